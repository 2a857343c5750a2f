package com.renvaren.dmdplayground.map.gpx;

import android.os.SystemClock;
import android.util.Log;

/**
 * A short-lived, process-wide "the router is broken, stop asking" mark. It expires on its own
 * after one minute, or is cleared as soon as the router answers again.
 */
public abstract class RouterHealth {

    private static final long HOSTILE_MS = 60_000L;

    /**
     * A deadline on the elapsedRealtime clock, so wall-clock changes do not affect it; 0 means not
     * hostile.
     */
    public static volatile long hostileUntilMillis;

    /** Whether a recent request proved the router unusable and it has not yet expired. */
    public static boolean isHostile() {
        return SystemClock.elapsedRealtime() < hostileUntilMillis;
    }

    /** Record that the router just failed, so following requests skip it for {@link #HOSTILE_MS}. */
    public static void markHostile() {
        boolean wasHostile = isHostile();
        // Each failure restarts the full minute from now; only the first of a run is logged.
        hostileUntilMillis = SystemClock.elapsedRealtime() + HOSTILE_MS;
        if (!wasHostile) {
            Log.w("RemoteRouterHealth", "Router marked hostile for "
                    + HOSTILE_MS + " ms — subsequent routes go straight to the offline engine");
        }
    }

    /** Called on any successful router response, so recovery is immediate. */
    public static void clearHostile() {
        if (isHostile()) Log.d("RemoteRouterHealth", "Router answered — clearing hostile mark");
        hostileUntilMillis = 0L;
    }

    /** Milliseconds until the mark expires (0 when not hostile). */
    public static long remainingHostileMillis() {
        // Clamped so an expired or cleared mark reports 0, never a negative value.
        return Math.max(0L, hostileUntilMillis - SystemClock.elapsedRealtime());
    }
}
