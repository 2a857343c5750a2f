package com.renvaren.dmd2launcher.Dialogs.interfaces;

import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

/** What DMDDialog drives on a dialog type. */
public interface dialogInput {
    void show();
    void closeDialog();
    void setMessage(String text);
    void hideButtons();
    void showButtons();
    void setProgress(int progress);
    void controllerAction(RemoteControllerKeys.controllerKeyTypes key);
}
