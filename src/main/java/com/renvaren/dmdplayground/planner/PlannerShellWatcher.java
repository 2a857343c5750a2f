package com.renvaren.dmdplayground.planner;

import android.util.Log;
import android.view.View;

/**
 * Watches the planner shell view and closes the planner once the shell has been detached
 * from its panel and left without a parent.
 *
 * <p>The check runs posted on the planner's handler rather than synchronously in
 * onViewDetachedFromWindow, so a shell that has been given a new parent by then is left
 * alone.</p>
 */
class PlannerShellWatcher implements View.OnAttachStateChangeListener {
    private final RoutePlanner planner;

    PlannerShellWatcher(RoutePlanner planner) {
        this.planner = planner;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Nothing to do on attach.
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Deferred one handler turn so that a shell given a new parent during the same detach pass
        // still has one when checked, and is kept.
        planner.getHandler().post(() -> {
            if (!planner.isEditorActive() || planner.getEditorState() == null) return;
            // Only the current editor's shell counts, and only when it now has no parent.
            if (planner.getEditorState().getShellView() == v && v.getParent() == null) {
                Log.w("PlannerModule", "Planner shell evicted from its panel — closing planner");
                planner.refreshWaypoints();
            }
        });
    }
}
