package com.renvaren.dmd2launcher.Dialogs.types;

import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A list of tags to pick, one at a time unless allowMultiplePreselection; with an add-button text
 * a new tag can be typed and added. The two buttons answer their label with the picked tags.
 */
public class tag_selection {

    public interface TagSelectionOutput {
        void pressedButton(String button, List<String> selectedTags);
    }

    public static dialogInput create(LayoutInflater inflater, TagSelectionOutput output, ConstraintLayout view, String button1, String button2,
                                     List<String> givenTags, Set<String> preselectedTags, String addButtonText,
                                     boolean allowMultiplePreselection, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, null, null, null, darkBackground);
        List<String> tags = new ArrayList<>(givenTags);
        List<String> selected = new ArrayList<>();
        List<TextView> rows = new ArrayList<>();
        for (String tag : tags) addTag(d, tag, selected, rows, allowMultiplePreselection);
        if (preselectedTags != null) {
            for (int i = 0; i < tags.size(); i++) {
                if (preselectedTags.contains(tags.get(i)) && (allowMultiplePreselection || selected.isEmpty())) {
                    selected.add(tags.get(i));
                    DialogBase.mark(rows.get(i), true);
                }
            }
        }
        if (addButtonText != null) {
            EditText field = d.input(1, addButtonText, "", false, false);
            d.button(3, addButtonText, () -> {
                String tag = DialogBase.text(field).trim();
                if (!tag.isEmpty() && !tags.contains(tag)) {
                    tags.add(tag);
                    addTag(d, tag, selected, rows, true).performClick();
                    field.setText("");
                }
            });
        }
        d.button(1, button1, () -> output.pressedButton(button1, new ArrayList<>(selected)));
        d.button(2, button2, () -> output.pressedButton(button2, new ArrayList<>(selected)));
        return d;
    }

    private static TextView addTag(DialogBase d, String tag, List<String> selected, List<TextView> rows, boolean multiple) {
        TextView row = d.addRow(tag, null);
        rows.add(row);
        row.setOnClickListener(v -> {
            if (selected.remove(tag)) {
                DialogBase.mark(row, false);
                return;
            }
            if (!multiple) {
                selected.clear();
                for (TextView r : rows) DialogBase.mark(r, false);
            }
            selected.add(tag);
            DialogBase.mark(row, true);
        });
        return row;
    }
}
