package com.renvaren.dmd2launcher.Dialogs.types;

import android.widget.EditText;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutPutButtonsAndText;

/** A text field with three buttons; every button answers its number (1, 2, 3) with the entered text. */
public class input_always_return_value_threebutton {
    public static dialogInput create(LayoutInflater inflater, dialogOutPutButtonsAndText output, ConstraintLayout view, String title, String message, String button1, String button2, String button3, String text, Drawable icon, boolean numbers, boolean setFromMessage, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, title, setFromMessage ? null : message, icon, darkBackground);
        EditText field = d.input(1, setFromMessage ? message : null, text, numbers, false);
        d.button(1, button1, () -> output.dialogOutput(1, DialogBase.text(field)));
        d.button(2, button2, () -> output.dialogOutput(2, DialogBase.text(field)));
        d.button(3, button3, () -> output.dialogOutput(3, DialogBase.text(field)));
        return d;
    }
}
