package com.renvaren.dmdplayground.hub;

import android.os.SystemClock;
import android.util.Log;

/**
 * Process-wide "HUB looks sick right now" signal.
 *
 * Callers mark the HUB degraded with {@link #markDegraded()} and clear the
 * mark with {@link #clearDegraded()} once the HUB answers. While the mark is
 * active, views can paint cached content up front. The mark also decays on
 * its own after {@link #DEGRADED_WINDOW_MS}.
 */
public abstract class HubHealth {
    private static final String TAG = "HubHealth";

    /** How long a degraded mark lasts. */
    private static final long DEGRADED_WINDOW_MS = 60_000L;

    /** Monotonic clock deadline — immune to wall-clock jumps on the host. */
    public static volatile long degradedUntilMillis = 0L;

    /** True while we're in the degraded window. */
    public static boolean isDegraded() {
        // elapsedRealtime is always positive after boot, so the initial 0 deadline reads as not
        // degraded.
        return SystemClock.elapsedRealtime() < degradedUntilMillis;
    }

    /** Flip to degraded for the next {@link #DEGRADED_WINDOW_MS} ms. */
    public static void markDegraded() {
        // Read before the deadline is moved, so the warning is logged once per degraded episode
        // rather than on every call.
        boolean wasDegraded = isDegraded();
        // Each call slides the deadline to 60 s from now, so repeated failures keep the mark alive
        // indefinitely.
        degradedUntilMillis = SystemClock.elapsedRealtime() + DEGRADED_WINDOW_MS;
        if (!wasDegraded) {
            Log.w(TAG, "HUB marked degraded for " + DEGRADED_WINDOW_MS
                    + " ms — views will paint cached content up front");
        }
    }

    /** Clear the flag immediately — called when the HUB answers. */
    public static void clearDegraded() {
        if (isDegraded()) Log.d(TAG, "HUB answered — clearing degraded mark");
        // Setting 0 ends the window at once, whatever deadline was pending.
        degradedUntilMillis = 0L;
    }
}
