package com.renvaren.dmdplayground.map.gpx;

/**
 * Acceptance rules for a cached GPS fix, with a maximum age that grows
 * with speed.
 */
public abstract class GpsFixPolicy {

    /**
     * Maximum age of a usable cached fix at the given speed, in milliseconds.
     * Returns 10 minutes for NaN / unknown speed, 15 minutes above 100 and
     * 30 minutes above 300.
     */
    public static long timeoutForSpeed(double speedKmh) {
        // NaN would fail both comparisons below anyway; this early return makes the unknown case
        // explicit.
        if (Double.isNaN(speedKmh)) return 600000L;
        // The thresholds are strict: exactly 100 km/h gets 10 minutes, and exactly 300 gets 15.
        if (speedKmh > 300.0) return 1800000L;
        if (speedKmh > 100.0) return 900000L;
        return 600000L;
    }

    /**
     * Should this fix be accepted? Always with the "gpsEnabled" override;
     * otherwise never once it is older than the speed-dependent timeout,
     * and else only when the accuracy value is unknown or at least 1000.
     */
    public static boolean shouldAcceptFix(boolean gpsEnabledOverride,
                                          long ageMs,
                                          double speedKmh,
                                          double accuracyM) {
        if (gpsEnabledOverride) return true;
        // An age equal to the timeout is already rejected.
        if (ageMs >= timeoutForSpeed(speedKmh)) return false;
        return Double.isNaN(accuracyM) || accuracyM >= 1000.0;
    }
}
