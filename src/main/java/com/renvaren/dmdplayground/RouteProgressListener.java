/*
 * Maps routing refresh progress onto the map screen's progress display. At completion it clears
 * that display and reacts only to all-succeeded or all-failed outcomes.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;

public class RouteProgressListener implements BRouterClient.RefreshListener {
    public final MapScreen screen;

    public RouteProgressListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onQueued(int totalSegments) {
        this.screen.updateRouteProgress(0, totalSegments);
    }

    @Override
    public void onProgress(int completed, int total, String label) {
        this.screen.updateRouteProgress(completed, total);
    }

    @Override
    public void onComplete(int succeeded, int failed) {
        this.screen.clearRouteProgressState();
        // Mixed results, or zero of both, only clear the progress state; for example, 3 succeeded
        // and 1 failed triggers neither branch.
        if (failed == 0 && succeeded > 0) {
            this.screen.onRouteRecalculating();
            MapScreen.getMainHandler(this.screen).post(() -> MapScreen.refreshRouteLegs(this.screen));
        } else if (succeeded == 0 && failed > 0) {
            this.screen.onRouteRecovered();
        }
    }
}
