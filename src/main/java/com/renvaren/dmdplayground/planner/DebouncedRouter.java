package com.renvaren.dmdplayground.planner;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps {@link BRouterClient} with a short debounce so that rapid requests
 * coalesce into a single routing call against the full waypoint set.
 *
 * <p>Each request increments an internal generation counter; callbacks
 * tied to a superseded generation are dropped so that a slow earlier
 * response can't overwrite a newer result.
 */
public class DebouncedRouter {

    private static final long DEBOUNCE_MS = 300L;

    public final BRouterClient router;
    /**
     * Bound to the main looper, so the debounce runnable and pendingRunnable are only touched on
     * the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicInteger generation = new AtomicInteger();

    public Runnable pendingRunnable;

    public DebouncedRouter(BRouterClient router) {
        this.router = router;
    }

    /**
     * Lets RouteCallback compare its generation with the current one.
     */
    public static AtomicInteger getGeneration(DebouncedRouter router) {
        return router.generation;
    }

    /**
     * Cancel any pending debounced request without firing the listener.
     */
    public void cancelPending() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        // Bumping the generation also drops results from a request that has already been sent.
        generation.incrementAndGet();
    }

    /**
     * Schedule a routing request. Any previously scheduled request that
     * hasn't fired yet is cancelled; the new one fires
     * {@link #DEBOUNCE_MS} later against the current waypoints and the
     * profile's routing settings.
     *
     * <p>A null list or fewer than two waypoints posts a zero-distance,
     * zero-cost, empty route to the listener.
     */
    public void requestRoute(
            List<PlannerWaypoint> waypoints,
            RoutingProfile profile,
            RouteListener listener
    ) {
        if (waypoints == null || waypoints.size() < 2) {
            // Invalidates any in-flight request too. The empty route is posted rather than
            // delivered inline, so the listener always hears back on the main thread.
            generation.incrementAndGet();
            if (pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
            handler.post(() -> listener.onRouteResult(emptyResult()));
            return;
        }

        // The coordinates are copied now, with elevation and time set to 0, so the request routes
        // the waypoints as they were when asked.
        List<GpxPoint> points = new ArrayList<>(waypoints.size());
        for (PlannerWaypoint waypoint : waypoints) {
            points.add(new GpxPoint(waypoint.getPoint().getLatitude(), waypoint.getPoint().getLongitude(), 0.0, 0L));
        }

        RoutingProfile activeProfile = profile != null ? profile : RoutingProfile.defaultProfile();
        final String url = activeProfile.getProfile();
        final String options = activeProfile.getOptions();

        // Only the latest request within 300 ms is sent.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        pendingRunnable = () -> {
            // Cleared first so a later cancelPending does not try to remove a runnable that
            // already ran.
            pendingRunnable = null;
            // The generation is taken when the request fires. A callback stays current only until
            // the next fire, cancel or short request.
            final int currentGeneration = generation.incrementAndGet();
            listener.onRouteStarted();
            RouteCallback callback = new RouteCallback(this, currentGeneration, activeProfile, listener);
            // Non-empty profile options select the adventure routing call.
            if (options != null && !options.isEmpty()) {
                router.calculateAdventureRoute(points, url, options, callback);
            } else {
                router.calculateRoute(points, url, callback);
            }
        };

        handler.postDelayed(pendingRunnable, DEBOUNCE_MS);
    }

    public static Route emptyResult() {
        return new Route(Collections.emptyList(), Collections.emptyList(), 0.0, 0.0);
    }

    // -----------------------------------------------------------------
    // Listener

    public interface RouteListener {
        /**
         * Called when the debounced request is sent; no-op by default.
         */
        default void onRouteStarted() {}

        void onRouteResult(Route route);

        /**
         * Called when routing fails for the current request.
         */
        void onRouteError(String message);
    }

}
