/*
 * The flag decides which button starts a refresh. With enabled true the positive button does, with
 * false the negative does; the other button does nothing, and the alternate opens refresh
 * settings.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.views.DialogManager;

public class RefreshCallback implements DialogManager.DialogCallback {
    private final boolean enabled;
    private final MapScreen screen;

    public RefreshCallback(MapScreen screen, boolean enabled) {
        this.enabled = enabled;
        this.screen = screen;
    }

    @Override
    public void onPositive() {
        scheduleRefresh(enabled);
    }

    @Override
    public void onNegative() {
        scheduleRefresh(!enabled);
    }

    @Override
    public void onAlternate() {
        MapScreen.openRefreshSettings(screen);
    }

    public final void scheduleRefresh(boolean shouldRefresh) {
        if (!shouldRefresh) {
            return;
        }
        // startRefresh runs 250 ms later on the main handler, not inline.
        MapScreen.getMainHandler(screen).postDelayed(() -> screen.startRefresh(), 250);
    }

    @Override
    public void onDismiss() {
        MapScreen.onDialogDismissed(screen);
    }
}
