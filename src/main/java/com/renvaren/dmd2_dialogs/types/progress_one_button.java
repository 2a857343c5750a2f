package com.renvaren.dmd2_dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;

/** A progress bar (0-100, set through setProgress) over one button. */
public class progress_one_button {
    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, String button1, Drawable drawable, boolean allowOnBackDismiss, boolean controllerPresent) {
        ButtonsDialog dialog = ButtonsDialog.create(inflater, output, viewToAttach, title, message, drawable, controllerPresent, button1);
        dialog.progress.setVisibility(View.VISIBLE);
        dialog.progress.setProgress(0);
        return dialog;
    }
}
