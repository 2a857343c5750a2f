package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

/**
 * Listens for navigation destination location callbacks and starts
 * navigation when the request arrives from the HUB.
 */
public class NavDestinationListener implements HubApiService.LocationCallback {

    private final MapScreen screen;

    public NavDestinationListener(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onLocation(String id, double lat, double lon, String label) {
        // The request is ignored while navigation is suppressed or when the id is already the
        // current destination, so a repeated callback does not restart it. The id must not be
        // null.
        if (screen.isNavSuppressed(screen) || id.equals(screen.currentDestinationId(screen))) return;
        Log.d("HUB", "[NavDest] Destination found: " + label);
        // The active flag is set before navigation starts.
        screen.setNavActive(screen, true);
        screen.startNavigationTo(screen, id, lat, lon, label);
    }

    @Override
    public void onStart() {
    }

}
