/*
 * Sheet prompt callback: the positive button reopens the sheet 250 ms later on the main handler,
 * the negative skips it, the alternate does nothing, and dismissal is reported to the screen.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.views.DialogManager;

public class SheetCallback implements DialogManager.DialogCallback {
    private final MapScreen screen;

    public SheetCallback(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onPositive() {
        MapScreen.getMainHandler(screen).postDelayed(() -> MapScreen.reopenSheet(screen), 250);
    }

    @Override
    public void onAlternate() {}

    @Override
    public void onNegative() {
        MapScreen.skipSheet(screen);
    }

    @Override
    public void onDismiss() {
        MapScreen.onDialogDismissed(screen);
    }
}
