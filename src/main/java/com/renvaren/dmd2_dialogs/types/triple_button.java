package com.renvaren.dmd2_dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;

/** Three buttons; with a controller present the first one starts highlighted. */
public class triple_button {
    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, String button1, String button2, String button3, Drawable drawable, boolean allowOnBackDismiss, boolean controllerPresent) {
        return ButtonsDialog.create(inflater, output, viewToAttach, title, message, drawable, controllerPresent, button1, button2, button3);
    }
}
