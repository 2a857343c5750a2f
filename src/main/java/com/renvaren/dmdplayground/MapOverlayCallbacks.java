/*
 * Implements the report panel's callbacks by forwarding each one to MapScreen: closing returns to
 * the IMPROVE_MAP screen, sign-out goes through ImproveMapController, and location, point search
 * and deferred tasks come from the screen. onRefresh sets screen.busy and onSignIn clears it.
 */
package com.renvaren.dmdplayground;

import android.location.Location;

import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.osm.OsmPointSearcher;
import com.renvaren.dmdplayground.views.ReportPanel;

/**
 * Callback bridge for MapScreen.
 */
public class MapOverlayCallbacks implements ReportPanel.Callbacks {

    private final MapScreen screen;

    public MapOverlayCallbacks(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClose() {
        screen.openScreen("IMPROVE_MAP");
    }


    @Override
    public void onSignIn() {
        screen.busy = false;
    }

    @Override
    public void onSettings() {
        // Once sign-out completes, a toast confirms it and any trace recording is reset.
        ImproveMapController.getInstance(screen.activity).signOut(() -> {
            DMDApplication.showToast(screen.activity.getString(R.string.signed_out));
            if (screen.traceRecorder != null) screen.traceRecorder.resetRecording();
        });
    }

    @Override
    public Location getLocation() {
        // Null when the screen has no location source or the source has no last location.
        return screen.locationSource != null ? screen.locationSource.getLastLocation() : null;
    }

    @Override
    public void onRefresh() {
        screen.busy = true;
    }

    @Override
    public void post(Runnable task) {
        screen.runWhenReady(task);
    }

    @Override
    public void onShowOnMap(double lat, double lon) {
        // Any current map selection is cleared before the pin is shown and the point tracked;
        // without a touch host or map view this step is skipped.
        if (screen.touchHost != null && screen.touchHost.getMapView() != null) {
            screen.touchHost.getMapView().clearSelection();
        }
        screen.showPinAt(lat, lon);
        screen.trackPoint(lat, lon);
    }

    @Override
    public void onRouteTo(double lat, double lon) {
        screen.addPointAt(lat, lon);
    }

    @Override
    public OsmPointSearcher getOsmSearcher() {
        return screen.getPointSearcher();
    }
}
