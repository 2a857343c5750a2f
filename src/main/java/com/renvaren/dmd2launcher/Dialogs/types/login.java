package com.renvaren.dmd2launcher.Dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutputLogin;

/** E-mail and password; button 1 logs in, button 2 asks to register, button 3 cancels. */
public class login {
    public static dialogInput create(LayoutInflater inflater, dialogOutputLogin output, ConstraintLayout view, String title, String message,
                                     String button1, String button2, String button3, Drawable icon, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, title, message, icon, darkBackground);
        EditText email = d.input(1, "E-mail", "", false, false);
        EditText password = d.input(2, "Password", "", false, true);
        d.button(1, button1, () -> output.pressedButtonLogin(DialogBase.text(email).trim(), DialogBase.text(password)));
        d.button(2, button2, output::pressedRegister);
        d.button(3, button3, output::pressedCancel);
        return d;
    }
}
