package com.renvaren.dmd2launcher.Dialogs.types;

import android.widget.EditText;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;

/**
 * A text field with a confirm and a cancel button. Confirm answers the entered text, cancel its
 * own label. With setFromMessage the message is the field's hint rather than a line of its own.
 */
public class input_two_button {
    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ConstraintLayout view, String title, String message, String confirm, String cancel, String text, Drawable icon, boolean numbers, boolean setFromMessage, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, title, setFromMessage ? null : message, icon, darkBackground);
        EditText field = d.input(1, setFromMessage ? message : null, text, numbers, false);
        d.button(1, confirm, () -> output.dialogOutput(DialogBase.text(field)));
        d.button(2, cancel, () -> output.dialogOutput(cancel));
        return d;
    }
}
