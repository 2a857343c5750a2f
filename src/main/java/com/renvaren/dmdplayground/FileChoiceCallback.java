/*
 * Dialog callback bound to one file: both buttons hand that file to the screen's file-choice
 * handler, the positive button with the last argument false and the negative with it true.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.views.DialogManager;

import java.io.File;

public class FileChoiceCallback implements DialogManager.DialogCallback {
    private final File file;
    private final MapScreen screen;

    public FileChoiceCallback(MapScreen screen, File file) {
        this.file = file;
        this.screen = screen;
    }

    @Override
    public void onPositive() {
        MapScreen.handleFileChoice(screen, file, false);
    }

    @Override
    public void onNegative() {
        MapScreen.handleFileChoice(screen, file, true);
    }
}
