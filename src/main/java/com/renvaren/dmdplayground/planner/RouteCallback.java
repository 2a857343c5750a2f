/*
 * Passes one routing response from the BRouter client to the listener, but only while the
 * response's generation still matches the owning DebouncedRouter's counter. That counter goes up
 * when a request fires, when a request is cancelled, and when a request has fewer than two
 * waypoints, so any of these makes this callback stale. A distance sent through onDistance is kept
 * and passed, with the measured path length, to the profile's cost estimate.
 */
package com.renvaren.dmdplayground.planner;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;

import java.util.List;

/**
 * Per-request BRouter callback. Guards against superseded generations,
 * records the distance reported before the route, and forwards the
 * resulting {@link Route} to the listener.
 */
 public class RouteCallback implements BRouterClient.RouteCallback {

        public final int generation;
        public final RoutingProfile profile;
        public final DebouncedRouter.RouteListener listener;
        public final DebouncedRouter owner;

        /**
         * A value of -1 means no distance has been reported yet; onRoute treats it as 0.
         */
        public double progress = -1;

    public RouteCallback(DebouncedRouter owner,int generation, RoutingProfile profile, DebouncedRouter.RouteListener listener) {
            this.generation = generation;
            this.profile = profile;
            this.listener = listener;
        this.owner = owner;
    }

        @Override
        public void onRoute(List routePoints, List messages) {
            if (generation != DebouncedRouter.getGeneration(owner).get()) {
                Log.d("PlannerRouter", "Stale routing callback (gen=" + generation
                        + " current=" + DebouncedRouter.getGeneration(owner).get() + ") — dropping");
                return;
            }
            double distance = Route.pathLength(routePoints);
            double currentProgress = progress;
            // The negated test also turns NaN into 0, not just zero or negative values; for
            // example, -1 with no onDistance call gives estimateCost(0, distance).
            if (!(currentProgress > 0)) {
                currentProgress = 0;
            }
            double cost = profile.estimateCost(currentProgress, distance);
            listener.onRouteResult(new Route(routePoints, messages, distance, cost, currentProgress));
        }

        @Override
        public void onDistance(double distance) {
            progress = distance;
        }

        @Override
        public void onError(String error) {
            // A stale error is dropped quietly, without the log line that onRoute writes.
            if (generation != DebouncedRouter.getGeneration(owner).get()) {
                return;
            }
            listener.onRouteError(error);
        }
    }
