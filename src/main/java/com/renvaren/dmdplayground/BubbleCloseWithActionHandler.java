/*
 * Handles point info panel actions when the panel has replaced the secondary layout's content
 * while the screen held a pending layout action. Back closes the card and restores the search
 * layout, then runs afterBack and clears the screen's pending action; unlike BubbleCloseHandler it
 * does not dismiss search overlays. Navigate and save-favorite clear the pending action before
 * dismissing overlays and starting navigation or a route.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.MapPointInfoPanel;

/**
 * Point info panel listener used when the panel replaced the content of a layout
 * that has a pending action; going back runs that action again.
 */
public class BubbleCloseWithActionHandler implements MapPointInfoPanel.MapPointListener {

    /**
     * Supplied as the pending layout action that the screen held when the panel was shown.
     */
    public final Runnable afterBack;
    public final Runnable afterRoute;
    public final MapSearchHandler handler;

    /**
     * @param afterBack  run when the panel is closed with back
     * @param afterRoute run after a route has been started
     */
    public BubbleCloseWithActionHandler(MapSearchHandler handler,
                                        Runnable afterBack,
                                        Runnable afterRoute) {
        this.afterBack = afterBack;
        this.afterRoute = afterRoute;
        this.handler=handler;
    }

    @Override
    public void onBack() {
        MapScreen.setPointCardOpen(handler.screen, false);
        MapScreen.setPointPanel(handler.screen, null);
        MapScreen.restoreSearchLayout(handler.screen);
        // afterBack runs before the pending action is cleared, so any pending action it sets is
        // also cleared by the next call.
        afterBack.run();
        MapScreen.setPendingAction(handler.screen, null);
    }

    @Override
    public void onNavigate(double lat, double lon) {
        MapScreen.setPointCardOpen(handler.screen, false);
        MapScreen.setPointPanel(handler.screen, null);
        MapScreen.restoreSearchLayout(handler.screen);
        // Clearing the pending action here means afterBack is never run on the navigate path.
        MapScreen.setPendingAction(handler.screen, null);
        MapScreen.dismissSearchOverlays(handler.screen);
        MapScreen.startNavigationToPoint(handler.screen, lat, lon);
    }

    @Override
    public void onShowRoute(double lat, double lon) {
        // Only shows the route; the card, layout and pending action are left unchanged.
        MapScreen.showRouteTo(handler.screen, lat, lon);
    }

    @Override
    public void onAddWaypoint(double lat, double lon, String name) {
        // The panel label follows whether the screen accepted the waypoint; the panel is re-read
        // and null-checked.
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
        MapScreen.setPendingAction(handler.screen, null);
        MapScreen.dismissSearchOverlays(handler.screen);
        MapScreen.startRouteTo(handler.screen, lat, lon);
        MapScreen.setAfterRouteAction(handler.screen, afterRoute);
    }
}
