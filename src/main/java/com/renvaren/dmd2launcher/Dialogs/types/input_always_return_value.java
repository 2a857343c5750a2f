package com.renvaren.dmd2launcher.Dialogs.types;

import android.widget.EditText;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutPutButtonsAndText;

/** A text field with two buttons; every button answers its number (1, 2) with the entered text. */
public class input_always_return_value {
    public static dialogInput create(LayoutInflater inflater, dialogOutPutButtonsAndText output, ConstraintLayout view, String title, String message, String button1, String button2, String text, Drawable icon, boolean numbers, boolean setFromMessage, boolean darkBackground) {
        return input_always_return_value_threebutton.create(inflater, output, view, title, message, button1, button2, null, text, icon, numbers, setFromMessage, darkBackground);
    }
}
