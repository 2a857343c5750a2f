/*
 * Maps a dialog's buttons onto the map screen's confirmed or declined action, and reports
 * dismissal back to the screen.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.views.DialogManager;

public class ConfirmCallback implements DialogManager.DialogCallback {
    private final boolean confirm;
    private final MapScreen screen;

    public ConfirmCallback(MapScreen screen, boolean confirm) {
        this.confirm = confirm;
        this.screen = screen;
    }

    @Override
    public void onPositive() {
        applyChoice(confirm);
    }

    @Override
    public void onNegative() {
        applyChoice(!confirm);
    }

    /**
     * Both buttons funnel through here, and onNegative passes the flag inverted. So with confirm
     * false, the positive button declines and the negative button confirms.
     */
    public final void applyChoice(boolean confirm) {
        if (confirm) {
            MapScreen.applyConfirmed(screen);
        } else {
            MapScreen.applyDeclined(screen);
        }
    }

    @Override
    public void onDismiss() {
        MapScreen.onDialogDismissed(screen);
    }
}
