package com.renvaren.dmd2launcher.Dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;

/** A message with a progress bar (set through DMDDialog.setProgress) and one button. */
public class progress_one_button {
    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ConstraintLayout view, String title, String message, String button1, Drawable icon, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, title, message, icon, darkBackground);
        d.setProgress(0);
        d.button(1, button1, () -> output.dialogOutput(button1));
        return d;
    }
}
