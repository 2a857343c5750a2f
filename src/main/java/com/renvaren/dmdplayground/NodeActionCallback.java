/*
 * Forwards track, route and whole-file actions from the GPX summary panel to the map screen. Each
 * action wraps the caller's callback. When the action completes, that callback runs first, if
 * given, and then a refresh of the file is posted to the main handler.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.GpxSummaryPanel;

public class NodeActionCallback implements GpxSummaryPanel.TrackActionListener {
    private final MapScreen screen;

    public NodeActionCallback(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onTrackAction(com.renvaren.dmdplayground.map.gpx.GpxFile file,
                               com.renvaren.dmdplayground.map.gpx.GpxTrack track,
                               int trackIndex,
                               Runnable savedCallback) {
        // A track action passes null and -1 in the route slots; onRouteAction does the reverse for
        // the track slots, so only one item is set.
        MapScreen.applyGpxItemAction(screen, file, null, -1, track, trackIndex, () -> {
            if (savedCallback != null) savedCallback.run();
            MapScreen.getMainHandler(screen).post(() -> MapScreen.refreshGpxFile(screen, file));
        });
    }

    @Override
    public void onRouteAction(com.renvaren.dmdplayground.map.gpx.GpxFile file,
                               com.renvaren.dmdplayground.map.gpx.GpxRoute route,
                               int routeIndex,
                               Runnable savedCallback) {
        MapScreen.applyGpxItemAction(screen, file, route, routeIndex, null, -1, () -> {
            if (savedCallback != null) savedCallback.run();
            MapScreen.getMainHandler(screen).post(() -> MapScreen.refreshGpxFile(screen, file));
        });
    }

    @Override
    public void performAction(com.renvaren.dmdplayground.map.gpx.GpxFile file, Runnable savedCallback) {
        MapScreen.applyGpxFileAction(screen, file, () -> {
            if (savedCallback != null) savedCallback.run();
            MapScreen.getMainHandler(screen).post(() -> MapScreen.refreshGpxFile(screen, file));
        });
    }
}
