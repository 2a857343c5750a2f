/*
 * Handles one BRouter attempt inside a retry sequence driven by retryRoute. Both outcomes post
 * retryRoute again on the UI handler, with the same inputs and attempt plus one. An error first
 * adds failedIndex to the MapScreen's skipped collection.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;

import java.util.List;

/**
 * Callback for BRouter retry. Moves to next point on success,
 * retries next point on error (skipping this one).
 */
public class RouteRetryCallback implements BRouterClient.RouteCallback {
    public final List avoids;
    public final GpxRoute route;
    public final GpxFile file;
    public final String profile;
    public final String adventureType;
    public final List viaPoints;
    public final int heading;
    public final List waypoints;
    public final int attempt, failedIndex;
    public final MapScreen outer;
    public RouteRetryCallback(MapScreen outer, GpxFile file, GpxRoute route, List avoids, List viaPoints, String profile, String adventureType, int heading, List waypoints, int attempt, int failedIndex) {
        this.file = file; this.route = route; this.avoids = avoids; this.viaPoints = viaPoints; this.profile = profile; this.adventureType = adventureType; this.heading = heading; this.waypoints = waypoints; this.attempt = attempt; this.failedIndex = failedIndex; this.outer = outer;}

    /**
     * The returned points and instructions are not stored here. Success only advances the attempt
     * counter.
     */
    @Override public void onRoute(List points, List instructions) {
        // Success: continue with the next point
        MapScreen.getUiHandler(outer).post(() ->
                MapScreen.retryRoute(outer, file, route, avoids, viaPoints, profile, adventureType, heading, waypoints, attempt + 1));
    }

  /**
   * Distance reports are ignored in the retry flow.
   */
  @Override
  public void onDistance(double distance) {

  }

    @Override public void onError(String message) {
        // Failed — skip this point, try next
        MapScreen.getSkippedRoutes(outer).add(failedIndex);
        MapScreen.getUiHandler(outer).post(() ->
                MapScreen.retryRoute(outer, file, route, avoids, viaPoints, profile, adventureType, heading, waypoints, attempt + 1));
    }
}
