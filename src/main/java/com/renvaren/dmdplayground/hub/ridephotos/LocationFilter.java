package com.renvaren.dmdplayground.hub.ridephotos;

/**
 * Sanity rules for the last known fix that a ride photo is tagged with.
 */
public abstract class LocationFilter {

    /** Fixes with a wider accuracy radius are rejected. */
    private static final float MAX_ACCURACY_M = 200f;

    /** The oldest fix that is accepted. */
    private static final long MAX_AGE_MS = 2 * 60_000L;

    /**
     * Whether a last position may be stored with a photo. NaN, out-of-range coordinates, the 0/0
     * default, a missing or too wide accuracy and a stale fix are rejected.
     */
    public static boolean isUsableFix(double lat, double lon, boolean hasAccuracy,
                                      float accuracyMeters, long ageMillis) {
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return false;
        if (lat == 0.0 && lon == 0.0) return false; // typical "no fix yet" default
        // A negative accuracy is invalid; exactly 200 m still passes.
        if (!hasAccuracy || accuracyMeters < 0 || accuracyMeters > MAX_ACCURACY_M) return false;
        // The limit of 120_000 ms is inclusive.
        return ageMillis <= MAX_AGE_MS;
    }
}
