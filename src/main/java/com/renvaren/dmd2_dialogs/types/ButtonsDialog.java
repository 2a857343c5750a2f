package com.renvaren.dmd2_dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_utils.ControllerManager;

/** A dialog whose buttons hand their own label to the output. */
final class ButtonsDialog extends DialogView {
    private final dialogOutput output;

    private ButtonsDialog(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, Drawable drawable, String... labels) {
        super(inflater, viewToAttach, title, message, drawable, labels);
        this.output = output;
    }

    static ButtonsDialog create(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, Drawable drawable, boolean controllerPresent, String... labels) {
        ButtonsDialog dialog = new ButtonsDialog(inflater, output, viewToAttach, title, message, drawable, labels);
        if (controllerPresent) {
            dialog.controllerAction(ControllerManager.controllerKeys.right);
        }
        return dialog;
    }

    @Override
    void pressed(int index, String label) {
        if (output != null) {
            output.dialogOutput(label);
        }
    }
}
