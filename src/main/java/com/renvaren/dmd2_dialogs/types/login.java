package com.renvaren.dmd2_dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renvaren.dmd2_dialogs.interfaces.dialogInput;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutputLogin;

/** User name and password fields; the first button logs in, the second cancels. */
public class login extends DialogView {
    private final dialogOutputLogin output;

    private login(LayoutInflater inflater, dialogOutputLogin output, ViewGroup viewToAttach, String title, String message, String button1, String button2, Drawable drawable) {
        super(inflater, viewToAttach, title, message, drawable, button1, button2);
        this.output = output;
        showInput(input, "", false);
        showInput(input2, "", true);
    }

    public static dialogInput create(LayoutInflater inflater, dialogOutputLogin output, ViewGroup viewToAttach, String title, String message, String button1, String button2, Drawable drawable, boolean allowOnBackDismiss) {
        return new login(inflater, output, viewToAttach, title, message, button1, button2, drawable);
    }

    @Override
    void pressed(int index, String label) {
        if (output == null) {
            return;
        }
        if (index == 0) {
            output.pressedButtonLogin(input.getText().toString(), input2.getText().toString());
        } else {
            output.pressedCancel();
        }
    }
}
