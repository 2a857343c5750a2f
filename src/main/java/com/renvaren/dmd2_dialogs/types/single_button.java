package com.renvaren.dmd2_dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;

/** One button; pressing it hands its label to the output. */
public class single_button {
    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, String button1, Drawable drawable, boolean allowOnBackDismiss) {
        return ButtonsDialog.create(inflater, output, viewToAttach, title, message, drawable, false, button1);
    }
}
