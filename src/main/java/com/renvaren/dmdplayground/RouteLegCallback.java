/*
 * Receives the routing result for one span of legs during route repair and feeds it back into the
 * repair loop. It then calls repairRouteLegs again with the same shared legs, queue, profile and
 * avoid key so repair continues. Each leg update happens in a lambda posted to the main handler,
 * except the distance set in onDistance.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.RouteMatchUtils;

import java.util.ArrayDeque;
import java.util.List;

public class RouteLegCallback implements BRouterClient.RouteCallback {
    public final MapScreen screen;
    public final String avoidKey;
    public final int endLeg;
    public final List legs;
    public final MapScreen.RouteLeg leg;
    public final GpxFile file;
    public final GpxRoute route;
    public final List pending;
    public final ArrayDeque queue;
    public final String profile;
    public final int startLeg;

    public RouteLegCallback(MapScreen screen, MapScreen.RouteLeg routeLeg, int startLeg, int endLeg, List legs, GpxFile file, GpxRoute gpxRoute, List pending, ArrayDeque arrayDeque, String profile, String avoidKey) {
        this.leg = routeLeg;
        this.startLeg = startLeg;
        this.endLeg = endLeg;
        this.legs = legs;
        this.file = file;
        this.route = gpxRoute;
        this.pending = pending;
        this.queue = arrayDeque;
        this.profile = profile;
        this.avoidKey = avoidKey;
        this.screen = screen;
    }

    @Override
    public void onRoute(final List points, final List waypoints) {
        MapScreen.getMainHandler(this.screen).post(() -> {   this.leg.points = points;
        this.leg.waypoints = waypoints;
        this.leg.failed = false;
        // Legs inside the span are covered by this route
        for (int i = this.startLeg + 1; i < this.endLeg; i++) {
           ((MapScreen.RouteLeg) this.legs.get(i)).covered = true;
        }
        MapScreen.repairRouteLegs(this.screen, this.file, this.route, this.pending, this.legs, this.queue, this.profile, this.avoidKey);
   });
    }

    @Override
    public void onDistance(double meters) {
        // Set directly on the calling thread, unlike the posted updates in onRoute and onError.
        this.leg.distance = meters;
    }

    @Override
    public void onError(final String message) {
        // A span of two or more legs is split in two and retried. A single-leg span (end minus
        // start equal to 1) is marked failed with the message.
        MapScreen.getMainHandler(this.screen).post(() -> { if ((this.endLeg - this.startLeg) >= 2) {
            Log.d("RouteRepair", "Legs " + this.startLeg + "-" + this.endLeg + " failed, splitting: " + message);
            this.leg.distance = -1.0d;
            // Retry both halves before anything else in the queue
            int[][] halves = RouteMatchUtils.splitLeg(this.startLeg, this.endLeg);
            // Pushed in reverse order so halves[0] ends up at the head of the queue, ahead of
            // halves[1].
            this.queue.addFirst(halves[1]);
            this.queue.addFirst(halves[0]);
        } else {
            Log.d("RouteRepair", "Segment " + this.leg.index + " failed: " + message);
            this.leg.failed = true;
            this.leg.error = message;
        }
        // Called after either branch, so repair continues whether the span was split or marked
        // failed.
        MapScreen.repairRouteLegs(this.screen, this.file, this.route, this.pending, this.legs, this.queue, this.profile, this.avoidKey);
   });
    }
}
