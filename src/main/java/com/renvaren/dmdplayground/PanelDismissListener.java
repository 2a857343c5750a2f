/*
 * Dialog callback that stores a follow-up action and performs it when the dialog is dismissed. The
 * positive and negative buttons only put a Runnable in slot 0 of the shared array. onDismiss first
 * collapses the side panel when asked, then runs and clears that stored action.
 */
package com.renvaren.dmdplayground;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.views.DialogManager;

public class PanelDismissListener implements DialogManager.DialogCallback {
    /**
     * One-element array shared with the creator; slot 0 holds the pending follow-up or null.
     */
    public final Runnable[] pendingAction;

    public final double latitude;

    public final double longitude;

    public final boolean collapsePanel;

    public final FrameLayout sidePanel;

    public final FrameLayout mainPanel;

    public final MapScreen screen;

    public PanelDismissListener(MapScreen mapScreen, Runnable[] runnableArr, double latitude, double longitude, boolean collapsePanel, FrameLayout sidePanel, FrameLayout mainPanel) {
        this.pendingAction = runnableArr;
        this.latitude = latitude;
        this.longitude = longitude;
        this.collapsePanel = collapsePanel;
        this.sidePanel = sidePanel;
        this.mainPanel = mainPanel;
        this.screen = mapScreen;
    }

    @Override
    public void onPositive() {
        // The panel container is fetched again inside the action, after clearPanelState, rather
        // than reusing a panel captured earlier.
        this.pendingAction[0] = () -> { MapScreen.clearPanelState(this.screen);
        FrameLayout freshPanel = MapScreen.getPanelHost(this.screen).getContainer();
        MapScreen.showLocationDialogAt(this.screen, freshPanel, this.latitude, this.longitude);
   };
    }

    @Override
    public void onAlternate() {}

    @Override
    public void onNegative() {
        this.pendingAction[0] = () -> MapScreen.startLocationAction(this.screen, this.latitude, this.longitude);
    }

    @Override
    public void onDismiss() {
        if (this.collapsePanel) {
            this.sidePanel.removeAllViews();
            // 8 is View.GONE. The main panel then gets layout weight 2.0 and is relaid before
            // restoreSplitWeights runs.
            this.sidePanel.setVisibility(8);
            ((LinearLayout.LayoutParams) this.mainPanel.getLayoutParams()).weight = 2.0f;
            this.mainPanel.requestLayout();
            MapScreen.restoreSplitWeights(this.screen);
        }
        // The chosen action runs only once the dialog is gone
        if (this.pendingAction[0] != null) {
            this.pendingAction[0].run();
            this.pendingAction[0] = null;
        }
    }
}
