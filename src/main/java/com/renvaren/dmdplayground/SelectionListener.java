/*
 * Handles the overlay selection panel by keeping the map screen's selected overlay set, the
 * overlay manager and the saved selection in step. Clearing a non-empty selection may go through a
 * confirmation dialog, whose callback reaches back through the mapScreen field.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.OverlaySelectionPanel;

public class SelectionListener implements OverlaySelectionPanel.OverlayListener {
    /**
     * Package-private so that ClearConfirmListener can reach the map screen.
     */
    final MapScreen mapScreen;

    public SelectionListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public void onOverlayChanged(String key, boolean enabled) {
        if (enabled) mapScreen.getSelectedOverlays().add(key);
        else mapScreen.getSelectedOverlays().remove(key);
        if (mapScreen.getOverlayManager() != null) mapScreen.getOverlayManager().setOverlayEnabled(key, enabled);
        mapScreen.applyOverlaySelection();
        mapScreen.saveOverlaySelection();
    }

    @Override
    public void onBackRequested() {
        // Back closes the panel only when nothing is selected; otherwise it clears the selection
        // and refreshes without closing.
        if (mapScreen.getSelectedOverlays().isEmpty()) {
            mapScreen.closeOverlayPanel();
        } else {
            mapScreen.getSelectedOverlays().clear();
            mapScreen.refreshOverlays();
        }
    }

    @Override
    public void onMoreRequested() {
        // The dialog is shown only if the manager has visible overlays and a dialog manager
        // exists; otherwise the selection is cleared at once.
        if (mapScreen.getOverlayManager() != null && mapScreen.getOverlayManager().hasVisibleOverlays()
                && mapScreen.getDialogManager() != null) {
            mapScreen.getDialogManager().showConfirmDialog(mapScreen.getDialogContext(),
                    mapScreen.getContext().getString(ResourceIds2.overlayDialogTitle),
                    mapScreen.getContext().getString(ResourceIds2.overlayDialogMessage),
                    mapScreen.getContext().getString(ResourceIds2.overlayDialogPositive),
                    mapScreen.getContext().getString(ResourceIds2.overlayDialogNegative),
                    new ClearConfirmListener(this));
        } else {
            mapScreen.getSelectedOverlays().clear();
            mapScreen.refreshOverlays();
        }
    }

    @Override
    public void onHideAllChanged(boolean enabled) {
        if (mapScreen.getOverlayManager() != null) mapScreen.getOverlayManager().setHideAll(enabled);
    }
}
