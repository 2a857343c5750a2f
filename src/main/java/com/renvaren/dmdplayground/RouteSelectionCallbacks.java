/*
 * Handles the route info panel for one search. Going back restores the saved return-to-route flag
 * and refreshes the route view, and the location comes from the screen's last fix. Route changes
 * push points and trail colours to the pins, and mode changes start or clear a search along the
 * route.
 */
package com.renvaren.dmdplayground;

import android.location.Location;

import com.renvaren.dmdplayground.map.views.RouteInfoPanel2;

import java.util.List;

public class RouteSelectionCallbacks implements RouteInfoPanel2.PanelListener
{
    public final boolean returnToRoute;
    public final String query;
    public final boolean alongRoute;
    public final int radius;
    public final MapScreen screen;
    public RouteSelectionCallbacks(MapScreen screen, boolean returnToRoute, String query, boolean alongRoute, int radius) {
        this.returnToRoute = returnToRoute;
        this.query  = query;
        this.alongRoute = alongRoute;
        this.radius = radius;
        this.screen = screen;
    }

    @Override
    public void onBackPressed()
    {
        MapScreen.setReturnToRoute(screen, returnToRoute);
        MapScreen.refreshRouteView(screen);
    }
    @Override
    public Location getLocation() {
        // Returns null when no location source exists.
        return MapScreen.getLocationSource(screen) != null
                ? MapScreen.getLocationSource(screen).getLastLocation() : null;
    }

    @Override
    public void onRouteChanged(List<double[]> routePoints, List<String> trailCssColors)
    {
        if (MapScreen.getHubPlacePins(screen) == null) return;
        MapScreen.getHubPlacePins(screen).setRoutePoints(routePoints);
        MapScreen.getHubPlacePins(screen).setTrailColors(trailCssColors);
    }

    @Override
    public void onModeChanged(int newMode)
    {
        if (MapScreen.getHubPlacePins(screen) == null) return;
        // Mode 0 clears the along-route results. Any other mode searches with the query, the
        // alongRoute flag and the radius fixed at construction, and the stops are shown in the
        // info panel if it exists.
        if (newMode == 0) { MapScreen.getHubPlacePins(screen).clearAlongRouteSearch(); return; }
        MapScreen.getHubPlacePins(screen).searchAlongRoute(query, alongRoute, radius, stops -> {
            if (MapScreen.getInfoPanel(screen) != null) MapScreen.getInfoPanel(screen).showStops(stops);
        });
    }
}
