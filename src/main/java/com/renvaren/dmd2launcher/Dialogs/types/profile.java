package com.renvaren.dmd2launcher.Dialogs.types;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The six user profiles (names in the preferences "Profile1Name".."Profile6Name"). Button 1 loads
 * the picked profile (answers its number), button 2 edits its name ("Edit_Profile_<n>"), button 3
 * cancels ("[!X!]"). A long press on another profile than the current one deletes it
 * ("profile_was_deleted_<n>").
 */
public class profile {

    private static final int[] DEFAULT_NAMES = {R.string.manage_user_profiles_profile1, R.string.manage_user_profiles_profile2,
            R.string.manage_user_profiles_profile3, R.string.manage_user_profiles_profile4, R.string.manage_user_profiles_profile5,
            R.string.manage_user_profiles_profile6};

    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ConstraintLayout view, String title, String button1,
                                     String button2, String button3, boolean darkBackground, String lastProfileName,
                                     SharedPreferences preferences, boolean createNewFromRoot) {
        DialogBase d = new DialogBase(inflater, view, title, null, null, darkBackground);
        String[] picked = {lastProfileName};
        List<TextView> rows = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            String number = String.valueOf(i);
            String name = preferences.getString("Profile" + i + "Name", inflater.getContext().getString(DEFAULT_NAMES[i - 1]));
            TextView row = d.addRow(name, null);
            rows.add(row);
            DialogBase.mark(row, number.equals(lastProfileName));
            row.setOnClickListener(v -> {
                picked[0] = number;
                for (TextView r : rows) DialogBase.mark(r, r == v);
            });
            row.setOnLongClickListener(v -> {
                if (number.equals(lastProfileName)) return false;
                output.dialogOutput("profile_was_deleted_" + number);
                return true;
            });
        }
        d.button(1, button1, () -> output.dialogOutput(picked[0]));
        d.button(2, button2, () -> output.dialogOutput("Edit_Profile_" + picked[0]));
        d.button(3, button3, () -> output.dialogOutput("[!X!]"));
        return d;
    }
}
