package com.renvaren.dmd2launcher.Dialogs.types;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;

/**
 * Coordinates typed as text (any form CoordinatesParser reads). Each valid entry answers
 * "LAT:<lat>" and "LON:<lon>"; button 1 answers "GO" and button 2 "CANCEL". While a planned stop is
 * edited the dialog stays for further points.
 */
public class coordinateInsert {

    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ConstraintLayout view, String title, String message,
                                     String button1, String button2, boolean editingPlannedStop) {
        DialogBase d = new DialogBase(inflater, view, title, null, null, !editingPlannedStop);
        EditText field = d.input(1, message, "", false, false);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                double[] latLon = CoordinatesParser.tryParse(s.toString());
                if (latLon != null) {
                    output.dialogOutput("LAT:" + latLon[0]);
                    output.dialogOutput("LON:" + latLon[1]);
                }
            }
        });
        d.button(1, button1, () -> output.dialogOutput("GO"));
        d.button(2, button2, () -> output.dialogOutput("CANCEL"));
        return d;
    }
}
