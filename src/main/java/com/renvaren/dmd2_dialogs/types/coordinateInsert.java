package com.renvaren.dmd2_dialogs.types;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;

/**
 * Latitude and longitude fields. Each edit is reported as "LAT:text" or "LON:text"; the buttons
 * report "GO" and "CANCEL".
 */
public class coordinateInsert extends DialogView {
    private final dialogOutput output;

    private coordinateInsert(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, String positive, String negative) {
        super(inflater, viewToAttach, title, message, (Drawable) null, positive, negative);
        this.output = output;
        showInput(input, "", false);
        showInput(input2, "", false);
        input.setHint("LAT");
        input2.setHint("LON");
        report(input, "LAT:");
        report(input2, "LON:");
    }

    private void report(EditText field, String tag) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (output != null) {
                    output.dialogOutput(tag + s);
                }
            }
        });
    }

    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, String positiveButtonName, String negativeButtonName) {
        return new coordinateInsert(inflater, output, viewToAttach, title, message, positiveButtonName, negativeButtonName);
    }

    @Override
    void pressed(int index, String label) {
        if (output != null) {
            output.dialogOutput(index == 0 ? "GO" : "CANCEL");
        }
    }
}
