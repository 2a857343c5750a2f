package com.renvaren.dmd2_dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_utils.ControllerManager;

/**
 * A text field prefilled with text, over two buttons. The first button hands the typed text to the
 * output, the second its own label. With isTextAcceptedRegex an empty or blank text is not
 * accepted and the first button does nothing.
 */
public class input_two_button extends DialogView {
    private final dialogOutput output;
    private final boolean isTextAcceptedRegex;

    private input_two_button(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, String text, String button1, String button2, Drawable drawable, boolean isTextAcceptedRegex) {
        super(inflater, viewToAttach, title, message, drawable, button1, button2);
        this.output = output;
        this.isTextAcceptedRegex = isTextAcceptedRegex;
        showInput(input, text, false);
    }

    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ViewGroup viewToAttach, String title, String message, String button1, String button2, String text, Drawable drawable, boolean allowOnBackDismiss, boolean isTextAcceptedRegex, boolean controllerPresent, boolean candidatePoints) {
        input_two_button dialog = new input_two_button(inflater, output, viewToAttach, title, message, text, button1, button2, drawable, isTextAcceptedRegex);
        if (controllerPresent) {
            dialog.controllerAction(ControllerManager.controllerKeys.right);
        }
        return dialog;
    }

    @Override
    void pressed(int index, String label) {
        if (output == null) {
            return;
        }
        if (index == 0) {
            String text = input.getText().toString();
            if (isTextAcceptedRegex && text.trim().isEmpty()) {
                return;
            }
            output.dialogOutput(text);
        } else {
            output.dialogOutput(label);
        }
    }
}
