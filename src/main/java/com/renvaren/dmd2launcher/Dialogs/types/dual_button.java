package com.renvaren.dmd2launcher.Dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;

/** A message with two buttons; answers the pressed button's label. */
public class dual_button {
    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ConstraintLayout view, String title, String message, String button1, String button2, Drawable icon, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, title, message, icon, darkBackground);
        d.button(1, button1, () -> output.dialogOutput(button1));
        d.button(2, button2, () -> output.dialogOutput(button2));
        return d;
    }
}
