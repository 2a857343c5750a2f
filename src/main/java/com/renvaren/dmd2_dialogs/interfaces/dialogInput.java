package com.renvaren.dmd2_dialogs.interfaces;

import com.renvaren.dmd2_utils.ControllerManager;

/**
 * The view side of a queued dialog, driven by DMDDialog.
 */
public interface dialogInput {
    void show();

    void closeDialog();

    void setMessage(String message);

    void hideButtons();

    void showButtons();

    void setProgress(int progress);

    void controllerAction(ControllerManager.controllerKeys key);
}
