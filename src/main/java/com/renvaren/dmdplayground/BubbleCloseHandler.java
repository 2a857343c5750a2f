/*
 * Handles point info panel actions for a panel shown in the search panel's primary layout. Back,
 * navigate and save-favorite each close the card, clear the screen's point panel, restore the
 * search layout and dismiss search overlays before acting. Show-route and add-waypoint leave the
 * panel open. Every call reaches the screen through the search handler's screen field.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.MapPointInfoPanel;

/**
 * Close / back handler for a point info panel without a pending action.
 */
public class BubbleCloseHandler implements MapPointInfoPanel.MapPointListener {

    /**
     * Not run here; handed to the screen as its after-route action once a route has been started
     * from this panel.
     */
    public final Runnable afterRoute;
    public final MapSearchHandler handler;

    public BubbleCloseHandler(MapSearchHandler handler, Runnable afterRoute) {
        this.afterRoute = afterRoute;
        this.handler=handler;
    }

    @Override
    public void onBack() {
        MapScreen.setPointCardOpen(handler.screen, false);
        MapScreen.setPointPanel(handler.screen, null);
        MapScreen.restoreSearchLayout(handler.screen);
        MapScreen.dismissSearchOverlays(handler.screen);
    }

    @Override
    public void onNavigate(double lat, double lon) {
        MapScreen.setPointCardOpen(handler.screen, false);
        MapScreen.setPointPanel(handler.screen, null);
        MapScreen.restoreSearchLayout(handler.screen);
        MapScreen.dismissSearchOverlays(handler.screen);
        MapScreen.startNavigationToPoint(handler.screen, lat, lon);
    }

    @Override
    public void onShowRoute(double lat, double lon) {
        // Only shows the route: the card stays open and the layout is not restored.
        MapScreen.showRouteTo(handler.screen, lat, lon);
    }

    @Override
    public void onAddWaypoint(double lat, double lon, String name) {
        // The returned flag picks the panel label; the point panel is read again and null-checked
        // because the screen's panel can be null.
        boolean added = handler.screen.addWaypointAt(lat, lon, name);
        if (MapScreen.getPointPanel(handler.screen) != null) {
            MapScreen.getPointPanel(handler.screen).setUseAlternateLabel(added);
        }
    }

    @Override
    public void onSaveFavorite(double lat, double lon) {
        MapScreen.setPointCardOpen(handler.screen, false);
        MapScreen.setPointPanel(handler.screen, null);
        MapScreen.restoreSearchLayout(handler.screen);
        MapScreen.dismissSearchOverlays(handler.screen);
        // The route is started first, and only then is afterRoute registered on the screen.
        MapScreen.startRouteTo(handler.screen, lat, lon);
        MapScreen.setAfterRouteAction(handler.screen, afterRoute);
    }
}
