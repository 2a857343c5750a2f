/*
 * Lets a dialog ask its host to close, navigate, share location or change group.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes;

public interface DialogCloseCallback {
    void close();
    void backToDialogRoot();
    void showGroupSettings();

    void changeShareLocationStatus(boolean status);

    void changeGroup();
}
