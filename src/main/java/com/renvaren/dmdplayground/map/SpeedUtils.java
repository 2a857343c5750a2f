/*
 * Converts a location's speed to km/h, reporting 0 when it is missing, inaccurate or under 5 km/h.
 */
package com.renvaren.dmdplayground.map;

import android.location.Location;

public abstract class SpeedUtils {
    public static float filterSpeedKmh(float speedMps, float speedAccuracyMps, float positionAccuracyM) {
        if (Float.isNaN(speedMps)) {
            return 0.0f;
        }
        // A known speed accuracy (≥0) must be ≤3 m/s, else position accuracy must be ≤25 m, and -1
        // for unknown passes. 1 m/s is 3.6 km/h, so it gives 0.
        return ((speedAccuracyMps >= 0.0f ? speedAccuracyMps > 3.0f : positionAccuracyM > 25.0f) || speedMps * 3.6f < 5.0f) ? 0.0f : speedMps * 3.6f;
    }

    public static float locationSpeedKmh(Location location) {
        if (location == null || !location.hasSpeed()) {
            return 0.0f;
        }
        return filterSpeedKmh(location.getSpeed(), location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : -1.0f, location.hasAccuracy() ? location.getAccuracy() : -1.0f);
    }
}
