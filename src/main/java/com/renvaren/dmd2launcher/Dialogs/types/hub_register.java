package com.renvaren.dmd2launcher.Dialogs.types;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutputRegister;

/** Hub account sign-up: e-mail, display name, password twice; button 1 registers, button 3 cancels. */
public class hub_register {
    public static dialogInput create(LayoutInflater inflater, dialogOutputRegister output, ConstraintLayout view, String title,
                                     String button1, String button3, Drawable icon, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, title, null, icon, darkBackground);
        EditText email = d.input(1, "E-mail", "", false, false);
        EditText name = d.input(2, "Display name", "", false, false);
        EditText password = d.input(3, "Password", "", false, true);
        EditText confirm = d.input(4, "Confirm password", "", false, true);
        d.button(1, button1, () -> output.pressedButtonRegister(DialogBase.text(email).trim(), DialogBase.text(name).trim(),
                DialogBase.text(password), DialogBase.text(confirm)));
        d.button(3, button3, output::pressedCancel);
        return d;
    }
}
