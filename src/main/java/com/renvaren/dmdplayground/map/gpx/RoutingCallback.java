/*
 * Carries the context of one routing request from the point it is submitted to the point the
 * router answers. Every value the manager needs is captured at construction, so the asynchronous
 * answer can be checked and applied without reading manager state that may have moved on. The
 * generation lets the manager discard answers from attempts that have since been superseded.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.util.List;

/**
 * The {@link BRouterClient.RouteCallback} for one routing chunk. Both outcomes first run
 * the submitter's completion runnable, then hand the result or the failure back to the
 * manager.
 */
final class RoutingCallback implements BRouterClient.RouteCallback {

    private final TrackNavManager manager;
    /**
     * Attempt number from the moment of the request. The manager ignores any outcome whose value
     * no longer equals its current generation.
     */
    private final int generation;
    private final String key;
    private final List<GpxPoint> trackPoints;
    private final double[] distances;
    private final double trackLength;
    private final int direction;
    private final double fromDistance;
    private final double toDistance;
    private final double[] sampleLats;
    private final double[] sampleLons;
    /**
     * Rider's track distance when the request started. On failure it is the fallback position for
     * the backoff when the rider has left that line.
     */
    private final double currentDistance;
    /**
     * True only when the request extends an existing window. A too-short result then parks that
     * window instead of scheduling a skip-forward retry.
     */
    private final boolean extend;
    private final Runnable done;

    RoutingCallback(TrackNavManager manager, Runnable done, int generation, String key,
                    List<GpxPoint> trackPoints, double[] distances, double trackLength,
                    int direction, double fromDistance, double toDistance, double[] sampleLats,
                    double[] sampleLons, double currentDistance, boolean extend) {
        this.done = done;
        this.generation = generation;
        this.key = key;
        this.trackPoints = trackPoints;
        this.distances = distances;
        this.trackLength = trackLength;
        this.direction = direction;
        this.fromDistance = fromDistance;
        this.toDistance = toDistance;
        this.sampleLats = sampleLats;
        this.sampleLons = sampleLons;
        this.currentDistance = currentDistance;
        this.extend = extend;
        this.manager = manager;
    }

    @Override
    public void onRoute(List<GpxPoint> routePoints, List<RouteInstruction> instructions) {
        // Running the completion runnable first frees the submitter, even if the following
        // validation throws.
        done.run();
        TrackNavManager.dispatchValidation(manager, generation, key, trackPoints, distances,
            trackLength, direction, fromDistance, toDistance, sampleLats, sampleLons,
            routePoints, instructions, currentDistance, extend);
    }

    @Override
    public void onError(String reason) {
        done.run();
        Log.d("TrackNavManager", "TBT routing failed: " + reason);
        TrackNavManager.postAttemptFailure(manager, generation, currentDistance, trackPoints,
            direction, reason);
    }
}
