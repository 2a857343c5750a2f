/*
 * Forwards the four buttons of a route actions view to static map screen helpers for the
 * improve-report flow. Every handler first records the IMPROVE_REPORT action, and any report or
 * pending action a handler needs is read before that record call.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.RouteActionsView;

public class ImproveReportListener implements RouteActionsView.ActionListener {
    public final MapScreen screen;

    public ImproveReportListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onBack() {
        // The pending action is fetched before the record call and run after it, and only if one
        // was set.
        Runnable pending = MapScreen.getPendingAction(this.screen);
        MapScreen.recordAction(this.screen, "IMPROVE_REPORT");
        if (pending != null) {
            pending.run();
        }
    }

    @Override
    public void onPrimaryAction() {
        MapScreen.ImproveReport report = MapScreen.getImproveReport(this.screen);
        MapScreen.recordAction(this.screen, "IMPROVE_REPORT");
        MapScreen.sendImproveReport(this.screen, report);
    }

    @Override
    public void onSecondaryAction() {
        MapScreen.ImproveReport report = MapScreen.getImproveReport(this.screen);
        MapScreen.recordAction(this.screen, "IMPROVE_REPORT");
        MapScreen.shareImproveReport(this.screen, report);
    }

    @Override
    public void onCountTapped() {
        final MapScreen.ImproveReport report = MapScreen.getImproveReport(this.screen);
        final Runnable pending = MapScreen.getPendingAction(this.screen);
        MapScreen.recordAction(this.screen, "IMPROVE_REPORT");
        // The completion callback reuses the report and pending action captured above. The dismiss
        // on the next line runs as soon as submit returns, not inside that callback.
        MapScreen.submitImproveReport(this.screen, report, () -> MapScreen.finishImproveReport(this.screen, report, pending));
        MapScreen.dismissImproveReport(this.screen);
    }
}
