/*
 * Handles the buttons of a map point info panel by passing each one to a map screen helper, mostly
 * with the coordinates the panel reports. The coordinates and details given to the constructor are
 * used only by the deferred save in onSaveFavorite.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.MapPointInfoPanel;

import java.util.Map;

public class LocationPickerListener implements MapPointInfoPanel.MapPointListener {
    /**
     * Captured at construction and read only inside the runWhenReady callback of onSaveFavorite,
     * together with longitude and details.
     */
    public final double latitude;

    public final double longitude;

    public final Map details;

    public final MapScreen screen;

    public LocationPickerListener(MapScreen mapScreen, double latitude, double longitude, Map details) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.details = details;
        this.screen = mapScreen;
    }

    @Override
    public void onBack() {
        MapScreen.closePointInfo(this.screen);
    }

    @Override
    public void onNavigate(double latitude, double longitude) {
        MapScreen.dismissPointCard(this.screen);
        MapScreen.startNavigation(this.screen, latitude, longitude);
    }

    @Override
    public void onShowRoute(double latitude, double longitude) {
        MapScreen.showRouteFromPoint(this.screen, latitude, longitude);
    }

    @Override
    public void onCopyCoordinates(double latitude, double longitude) {
        // Acts only when an active route session exists and reports isActive. It then dismisses
        // the card and starts a route from the session's position to the tapped point.
        if (!(MapScreen.getActiveRouteSession(this.screen) == null || !MapScreen.getActiveRouteSession(this.screen).isActive() || MapScreen.getActiveRouteSession(this.screen) == null)) {
            MapScreen.dismissPointCard(this.screen);
            this.screen.startRouteFromPoint(MapScreen.getActiveRouteSession(this.screen).getLatitude(), MapScreen.getActiveRouteSession(this.screen).getLongitude(), latitude, longitude);
        }
    }

    @Override
    public void onCopyName(double latitude, double longitude, String name) {
        MapScreen.copyPointName(this.screen, latitude, longitude, name);
    }

    @Override
    public void onAddWaypoint(double latitude, double longitude, String name) {
        boolean added = this.screen.addWaypointAt(latitude, longitude, name);
        // The panel may be gone by now, so the add result is shown only if it still exists.
        if (MapScreen.getPointInfoPanel(this.screen) != null) {
            MapScreen.getPointInfoPanel(this.screen).setWaypointAdded(added);
        }
    }

    @Override
    public void onSaveFavorite(double latitude, double longitude) {
        MapScreen.saveFavoritePoint(this.screen, latitude, longitude);
        // The favorite is saved for the tapped point in every case. The extra location save runs
        // only when tryRecordAction returns true, and it is deferred through runWhenReady using
        // the constructor's coordinates.
        if (MapScreen.tryRecordAction(this.screen, "LOCATION_SAVE")) {
            MapScreen.runWhenReady(this.screen, () -> MapScreen.saveLocationPoint(this.screen, this.latitude, this.longitude, this.details));
        }
    }

    @Override
    public void onMoreInfo(double latitude, double longitude) {
        MapScreen.dismissPointCard(this.screen);
        MapScreen.openPointDetails(this.screen, latitude, longitude);
    }
}
