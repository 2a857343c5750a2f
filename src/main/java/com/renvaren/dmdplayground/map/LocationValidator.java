/*
 * Screens locations for usable coordinates: acceptFix rejects null silently, and for NaN or
 * out-of-range latitude or longitude it logs a warning at most once per minute before rejecting.
 */
package com.renvaren.dmdplayground.map;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

public abstract class LocationValidator {

    private static final String TAG = "GPS";
    private static final long LOG_INTERVAL_MS = 60_000L;

    /**
     * Starts far below any elapsed-realtime value, so the first dropped location is always logged.
     */
    public static volatile long lastDropLogMillis = -4611686018427387904L;

    public static boolean isValidLatLon(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    public static boolean hasValidCoords(Location location) {
        return location != null && isValidLatLon(location.getLatitude(), location.getLongitude());
    }

    public static boolean acceptFix(Location location, String source) {
        if (location == null) return false;
        // Bounds are inclusive, so latitude 90 and longitude -180 or 180 pass.
        if (hasValidCoords(location)) return true;

        // Log dropped fixes at most once per interval
        long now = SystemClock.elapsedRealtime();
        if (now - lastDropLogMillis >= LOG_INTERVAL_MS) {
            lastDropLogMillis = now;
            Log.w(TAG, "Dropped out-of-range fix from " + source + " (" + location.getProvider() + "): " + location.getLatitude() + ", " + location.getLongitude());
        }
        return false;
    }
}
