/*
 * Relays changes from a POI settings view back into the map screen. It updates the settings view
 * itself, the route search and the route controller, each only when that component exists.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.PoiSettingsView;

public class MapControlsListener implements PoiSettingsView.Listener {
    public final MapScreen screen;

    public MapControlsListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onBackClick() {
        // The flag is read before recordAction runs, so the decision uses its value from before
        // the AUTO_POI action was recorded. The search itself is posted to the main handler rather
        // than run inline.
        final boolean launchSearch = MapScreen.isAutoPoiPending(this.screen);
        MapScreen.recordAction(this.screen, "AUTO_POI");
        if (launchSearch) {
            MapScreen.getMainHandler(this.screen).post(() -> MapScreen.runPoiSearch(this.screen));
        }
    }

    @Override
    public void onFirstToggled(boolean enabled) {
        if (MapScreen.getPoiSettingsView(this.screen) != null) {
            MapScreen.getPoiSettingsView(this.screen).setPrimaryEnabled(enabled);
        }
        if (MapScreen.getRouteSearch(this.screen) != null) {
            // Search stays off while tracking is active, even when the toggle is on: enabled true
            // with tracking active gives false.
            boolean trackingActive = MapScreen.getTrackingState(this.screen) != null && MapScreen.getTrackingState(this.screen).isActive();
            MapScreen.getRouteSearch(this.screen).setSearchEnabled(enabled && !trackingActive);
        }
    }

    @Override
    public void onZoomChanged(int value) {
        if (MapScreen.getRouteController(this.screen) != null) {
            MapScreen.getRouteController(this.screen).setZoom(value);
        }
    }

    @Override
    public void onSecondToggled(boolean enabled) {
        if (MapScreen.getPoiSettingsView(this.screen) != null) {
            MapScreen.getPoiSettingsView(this.screen).setSecondaryEnabled(enabled);
        }
    }

    @Override
    public void onRadiusChanged(int radius) {
        if (MapScreen.getRouteController(this.screen) != null) {
            MapScreen.getRouteController(this.screen).setRadius(radius);
            // The controller gets the new radius, then applyRadius is called with the screen's
            // stored radius setting rather than the radius argument.
            MapScreen.getRouteController(this.screen).applyRadius(MapScreen.getRadiusSetting(this.screen));
        }
    }

    @Override
    public void onValueChanged(int value, String mode) {
        if (MapScreen.getPoiSettingsView(this.screen) != null) {
            MapScreen.getPoiSettingsView(this.screen).setValue(value, mode);
        }
    }

    @Override
    public void onDistanceChanged(int distance) {
        if (MapScreen.getPoiSettingsView(this.screen) != null) {
            MapScreen.getPoiSettingsView(this.screen).setDistance(distance);
        }
    }
}
