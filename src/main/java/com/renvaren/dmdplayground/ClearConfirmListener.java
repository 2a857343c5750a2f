/*
 * Dialog callback for the clear-overlays confirmation: the negative button switches hide-all off
 * and empties the selected overlay set, and showing the dialog does nothing.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.views.DialogManager;

public class ClearConfirmListener implements DialogManager.DialogCallback {
    private final SelectionListener selectionListener;

    public ClearConfirmListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onNegative() {
        // Deselect everything and turn hide-all off
        selectionListener.mapScreen.getOverlayManager().setHideAll(false);
        // Clearing the set and refreshing are queued on the main handler, so they run after
        // hide-all has already been turned off.
        selectionListener.mapScreen.getMainHandler().post(() -> {
            selectionListener.mapScreen.getSelectedOverlays().clear();
            selectionListener.mapScreen.refreshOverlays();
        });
    }
}
