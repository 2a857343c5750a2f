/*
 * Decorates a BRouterClient.RouteCallback so that cleanup runs after each terminal callback,
 * onRoute or onError, while onDistance and onMetadata pass straight through. The try/finally
 * blocks make cleanup run even when the delegate throws, and the exception still propagates to the
 * caller afterwards.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.RoadDistanceStats;

import java.util.List;

// Wraps a callback and runs the cleanup once the request finishes or fails.
public class CallbackWithCleanup implements BRouterClient.RouteCallback {
    public final MapScreen mapScreen;
    public final BRouterClient.RouteCallback delegate;
    public final Runnable cleanup;

    public CallbackWithCleanup(MapScreen mapScreen, BRouterClient.RouteCallback delegate, Runnable cleanup) {
        this.mapScreen = mapScreen;
        this.delegate = delegate;
        this.cleanup = cleanup;
    }

    @Override
    public void onRoute(List points, List instructions) {
        try {
            delegate.onRoute(points, instructions);
        } finally {
            cleanup.run();
        }
    }

    @Override
    public void onDistance(double meters) {
        // Intermediate results such as distance are forwarded without cleanup, so cleanup stays
        // pending until onRoute or onError arrives.
        delegate.onDistance(meters);
    }

    @Override
    public void onMetadata(RoadDistanceStats stats) {
        delegate.onMetadata(stats);
    }

    @Override
    public void onError(String message) {
        try {
            delegate.onError(message);
        } finally {
            cleanup.run();
        }
    }
}
