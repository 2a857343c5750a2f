/*
 * Checks a background re-route against the distance the active navigation reports as left, and
 * sets it as the ETA anchor only when the two agree. onDistance stores the routed distance first;
 * onRoute then posts the check to screen.mainHandler, which compares the route length with
 * etaState.remainingKm and clears screen.etaBusy whatever the result. onError also clears etaBusy,
 * and both paths run whenDone.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.planner.RoutingProfile;

import java.util.List;

public class EtaAnchorCallback implements BRouterClient.RouteCallback {

    public EtaAnchorCallback(MapScreen screen, String anchorKey, RoutingProfile profile, List<?> ahead,
                      Runnable whenDone) {
        this.anchorKey = anchorKey;
        this.profile = profile;
        this.ahead = ahead;
        this.whenDone = whenDone;
        this.screen = screen;
    }

    private final Runnable whenDone;
    private final List<?> ahead;
    private final String anchorKey;
    private final RoutingProfile profile;
    private final MapScreen screen;
    /**
     * -1 means no distance has been reported yet; onRoute then skips the anchor, because the check
     * needs a positive snapDist.
     */
    private double lastDistance = -1;

    @Override
    public void onRoute(List points, List details) {
        // Copied into a local so the posted lambda uses the value seen when the route arrived.
        double snapDist = lastDistance;
        screen.mainHandler.post(() -> {
            try {
                // The anchorKey match drops results for an anchor that is no longer the current
                // one in etaState.
                if (snapDist > 0 && screen.routeHelper != null && screen.etaState != null && screen.etaState.active
                    && anchorKey.equals(screen.etaState.anchorKey)) {
                    double met = MapScreen.routeLength(points);
                    double predicted = profile.estimateCost(snapDist, met);
                    double reported = screen.etaState.remainingKm * 1000.0;
                    // Example: with 10 km reported left, the bounds are 7,500 to 12,500 m, so an
                    // 11,000 m re-route is accepted and a 13,000 m one is discarded and logged.
                    boolean plausible = predicted > 0 && reported > 1
                            && met > reported * 0.75 && met < reported * 1.25;
                    if (plausible) {
                        screen.routeHelper.setEtaAnchor(anchorKey, predicted, reported);
                    } else if (predicted > 0) {
                        Log.w("NAV", "ETA anchor discarded: re-route " + Math.round(met)
                                + " m vs " + Math.round(reported) + " m left on the route ("
                                + ahead.size() + " route points)");
                    }
                }
            } finally {
                // In finally so the busy flag does not stay set if the check throws.
                screen.etaBusy = false;
            }
        });
        // Runs right after posting, before the posted check itself has run.
        whenDone.run();
    }

    @Override
    public void onDistance(double meters) {
        lastDistance = meters;
    }

    @Override
    public void onError(String message) {
        screen.mainHandler.post(() -> screen.etaBusy = false);
        whenDone.run();
    }
}
