package com.renvaren.dmd2launcher.Dialogs.types;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogInput;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;

/** A message with three buttons; answers the pressed button's label. A link, when given, opens from the message. */
public class triple_button {
    public static dialogInput create(LayoutInflater inflater, dialogOutput output, ConstraintLayout view, String url, String title, String message, String button1, String button2, String button3, Drawable icon, boolean darkBackground) {
        DialogBase d = new DialogBase(inflater, view, title, message, icon, darkBackground);
        if (url != null && !url.isEmpty()) {
            d.message.setOnClickListener(v -> v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        }
        d.button(1, button1, () -> output.dialogOutput(button1));
        d.button(2, button2, () -> output.dialogOutput(button2));
        d.button(3, button3, () -> output.dialogOutput(button3));
        return d;
    }
}
