package com.renvaren.dmdplayground.hub.liveevent;

import android.view.View;

/** One-shot: after the next layout pass, reapplies the pending scroll target and removes
 *  itself. */
final class ScrollRestoreListener implements View.OnLayoutChangeListener {
    private final LiveEventPanel panel;

    ScrollRestoreListener(LiveEventPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removed first so each registration handles one layout pass.
        LiveEventPanel.getContentLayout(panel).removeOnLayoutChangeListener(this);
        LiveEventPanel.getRoot(panel).post(() -> {
            // A negative pending scroll means no scroll target is pending.
            if (LiveEventPanel.isDestroyed(panel) || LiveEventPanel.getPendingScroll(panel) < 0) {
                return;
            }
            if (LiveEventPanel.getContentLayout(panel).isLayoutRequested()) {
                // Another pass is already coming; wait for it.
                LiveEventPanel.getContentLayout(panel).addOnLayoutChangeListener(LiveEventPanel.getLayoutListener(panel));
                return;
            }
            int target = LiveEventPanel.getPendingScroll(panel);
            // Cleared to -1 before scrolling so a later layout does not apply the target again.
            LiveEventPanel.setPendingScroll(panel, -1);
            LiveEventPanel.scrollForMode(panel, target);
        });
    }
}
