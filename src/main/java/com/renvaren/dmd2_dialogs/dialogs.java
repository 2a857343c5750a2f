package com.renvaren.dmd2_dialogs;

import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_utils.ControllerManager;

/**
 * The dialog manager under the name the 2022 launcher uses, where a caller closes the dialog on
 * screen without holding its handle.
 */
public class dialogs extends DialogManager {

    public dialogs(LayoutInflater inflater, ConstraintLayout viewToAttach, ControllerManager controllerManager) {
        super(inflater, viewToAttach, controllerManager);
    }

    /** Closes the dialog on screen, the head of the queue; the next one is then shown. */
    public void closeDialog() {
        DMDDialog shown = getShownDialog();
        if (shown != null) {
            shown.close();
        }
    }
}
