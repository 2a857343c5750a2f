package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.views.MapPointInfoPanel;

/**
 * Point info panel listener for the split layout; marks the shared flag once
 * navigation or routing starts so the layout is not restored a second time.
 */
public class BubbleFlaggedCloseHandler implements MapPointInfoPanel.MapPointListener {

    public final Runnable afterBack;
    /**
     * One-element array, so this listener writes the same flag the caller holds and reads.
     */
    public final boolean[] handled;
    public final Runnable afterRoute;
    public final MapSearchHandler handler;

    /**
     * @param afterBack  called when the user presses Back without navigating
     * @param handled    set to true once navigation or routing starts
     * @param afterRoute run after a route has been started
     */
    public BubbleFlaggedCloseHandler(MapSearchHandler handler,
                                 Runnable afterBack,
                                 boolean[] handled,
                                 Runnable afterRoute) {
        this.afterBack = afterBack;
        this.handled = handled;
        this.afterRoute = afterRoute;
        this.handler=handler;
    }

    @Override
    public void onBack() {
        MapScreen.setPointCardOpen(handler.screen, false);
        MapScreen.setPointPanel(handler.screen, null);
        MapScreen.restoreSearchLayout(handler.screen);
        // Back does not set handled; only navigate and route do.
        afterBack.run();
        MapScreen.setPendingAction(handler.screen, null);
    }

    @Override
    public void onNavigate(double lat, double lon) {
        MapScreen.setPointCardOpen(handler.screen, false);
        MapScreen.setPointPanel(handler.screen, null);
        MapScreen.restoreSearchLayout(handler.screen);
        // Marked before the pending action is cleared, so the layout is not restored a second
        // time.
        handled[0] = true;
        MapScreen.setPendingAction(handler.screen, null);
        MapScreen.dismissSearchOverlays(handler.screen);
        MapScreen.startNavigationToPoint(handler.screen, lat, lon);
    }

    @Override
    public void onShowRoute(double lat, double lon) {
        MapScreen.showRouteTo(handler.screen, lat, lon);
    }

    @Override
    public void onAddWaypoint(double lat, double lon, String name) {
        boolean added = handler.screen.addWaypointAt(lat, lon, name);
        // The panel is null-checked before use; its label follows whether the waypoint was added.
        if (MapScreen.getPointPanel(handler.screen) != null) {
            MapScreen.getPointPanel(handler.screen).setUseAlternateLabel(added);
        }
    }

    @Override
    public void onSaveFavorite(double lat, double lon) {
        MapScreen.setPointCardOpen(handler.screen, false);
        MapScreen.setPointPanel(handler.screen, null);
        MapScreen.restoreSearchLayout(handler.screen);
        // As in navigate: mark handled and drop the pending action before the route starts.
        handled[0] = true;
        MapScreen.setPendingAction(handler.screen, null);
        MapScreen.dismissSearchOverlays(handler.screen);
        MapScreen.startRouteTo(handler.screen, lat, lon);
        // afterRoute is registered only after startRouteTo has been called.
        MapScreen.setAfterRouteAction(handler.screen, afterRoute);
    }

}
