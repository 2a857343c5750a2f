/*
 * Forwards each action from the point info panel to MapScreen, passing along the container and
 * builder captured at construction where a handler needs them. Coordinates come from the panel
 * call itself, with one exception: onSaveFavorite's deferred save uses savedLat and savedLng,
 * fixed at construction, rather than the lat and lng it has just recorded.
 */
package com.renvaren.dmdplayground;

import android.widget.FrameLayout;

import com.renvaren.dmdplayground.map.gpx.PointTagLookup;
import com.renvaren.dmdplayground.map.views.MapPointInfoPanel;

import java.util.Map;

/* ── MapPointInfoPanel listener ────────────────────────────────────── */
public class MapPointInfoListener implements MapPointInfoPanel.MapPointListener {
  public MapPointInfoListener(MapScreen outer, double savedLat, double savedLng, FrameLayout container, PointTagLookup.GpxPointBuilder builder) { this.outer = outer; this.savedLat = savedLat; this.savedLng = savedLng; this.container = container; this.builder = builder; }
    @Override public void onLookup(double lat, double lng, boolean isHere) { MapScreen.onPoiLookup(outer, container, lat, lng, isHere); }
    @Override public void onBack() { MapScreen.onBackPressed(outer); }
    @Override public void onNavigate(double lat, double lng) {
        MapScreen.dismissPointInfo(outer);
        MapScreen.navigateTo(outer, lat, lng);
    }
    @Override public void onShowRoute(double lat, double lng) { MapScreen.showRouteTo(outer, lat, lng); }
    @Override public void onPlaceAction(double lat, double lng, String label,
                                            String address, String actionKey, boolean isOpen) {
            // place_here adds the place directly. place_fuel and place_hours go to the fuel/hours
            // handler together with the builder's category. Any other key, null included, goes to
            // the generic place handler.
            if ("place_here".equals(actionKey)) {
                MapScreen.addPlaceAction(outer, label, address, lat, lng, actionKey, null, true);
            } else if ("place_fuel".equals(actionKey)
                    || "place_hours".equals(actionKey)) {
                MapScreen.handleFuelOrHours(outer, container, lat, lng, label, address, actionKey, builder.category);
            } else {
                MapScreen.handlePlaceAction(outer, container, lat, lng, label, address, isOpen);
            }
        }
    @Override public void onCopyName(double lat, double lng, String name) {
        MapScreen.copyPlaceName(outer, lat, lng, name);
    }
    @Override public void onAddWaypoint(double lat, double lng, String name) {
        // The panel's waypoint state follows the result of addWaypointAt. The panel is fetched
        // again here rather than cached, and is skipped when null.
        boolean added = outer.addWaypointAt(lat, lng, name);
        if (MapScreen.getPointPanel(outer) != null) MapScreen.getPointPanel(outer).setWaypointAdded(added);
    }
    @Override public void onEditPoint(PointTagLookup.GpxPointBuilder point) {
        MapScreen.editPoint(outer, container, point);
    }
    @Override public void onSaveFavorite(double lat, double lng) {
        MapScreen.recordLocation(outer, lat, lng);
        // The location is recorded on every call. The save step runs only when the LOCATION_SAVE
        // flag is set, and it is deferred through runWhenReady.
        if (MapScreen.hasFlag(outer, "LOCATION_SAVE")) {
            MapScreen.runWhenReady(outer, () -> MapScreen.saveLocation(outer, savedLat, savedLng));
        }
    }
    @Override public void onMoreInfo(double lat, double lng) {
        // As in onNavigate, the point panel is dismissed before the next view is shown.
        MapScreen.dismissPointInfo(outer);
        MapScreen.showMoreInfo(outer, lat, lng);
    }
    @Override public void onRouteAction(double lat, double lng, String label,
                                        String address, Map extras, boolean isOpen) {
            MapScreen.handleRouteAction(outer, container, lat, lng, label, address, extras, isOpen);
        }
    /**
     * Values fixed at construction. Within this listener, savedLat and savedLng feed only the
     * deferred favorite save.
     */
    public final double savedLat, savedLng;
    public final FrameLayout container;
    public final PointTagLookup.GpxPointBuilder builder;
    public final MapScreen outer;
}
