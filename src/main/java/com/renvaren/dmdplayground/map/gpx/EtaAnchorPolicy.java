/*
 * Decides whether a periodic refresh is due: force always wins; otherwise the elapsed time must
 * reach an interval picked from the remaining value, and the movement must be at least MIN_MOVE_M.
 */
package com.renvaren.dmdplayground.map.gpx;

public final class EtaAnchorPolicy {
    static final long NEAR_INTERVAL_MS = 10 * 60_000L;
    static final long MID_INTERVAL_MS = 15 * 60_000L;
    static final long FAR_INTERVAL_MS = 30 * 60_000L;
    static final double MIN_MOVE_M = 1_000.0;

    private EtaAnchorPolicy() {
    }

    public static boolean isDue(boolean force, long elapsedMs,
                                double remaining, double movedM) {
        if (force) {
            return true;
        }
        if (elapsedMs < intervalMs(remaining)) {
            return false;
        }
        // A NaN movement counts as due, so an unknown distance moved never blocks the refresh.
        return Double.isNaN(movedM) || movedM >= MIN_MOVE_M;
    }

    public static long intervalMs(double remaining) {
        if (Double.isNaN(remaining)) {
            return NEAR_INTERVAL_MS;
        }
        // Example: remaining 250 gives the mid band of 15 minutes; NaN or 100 and below gives 10
        // minutes.
        if (remaining > 300.0) {
            return FAR_INTERVAL_MS;
        }
        if (remaining > 100.0) {
            return MID_INTERVAL_MS;
        }
        return NEAR_INTERVAL_MS;
    }
}
