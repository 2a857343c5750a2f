package com.renvaren.dmdplayground.map;

/**
 * Filters implausible GPS speed readings.
 */
public abstract class SpeedFilter {

    /**
     * Returns the speed if the reading is accepted, otherwise 0.
     *
     * @param speedKmh      raw speed reading
     * @param elapsedMs     elapsed milliseconds, used for the plausibility cap and the 3 s wait
     * @param gpsHasFix     when true, any reading below the cap is accepted
     * @param avgSpeedKmh   speed required after 3 s when gpsHasFix is false (at least 50)
     * @return 0 if the reading is rejected, otherwise the original speed
     */
    public static float filter(float speedKmh, long elapsedMs, boolean gpsHasFix, float avgSpeedKmh) {
        // Non-positive (or NaN) readings give 0
        if (!(speedKmh > 0)) return 0;

        // Cap: reject readings at or above 100 per elapsed second (at least one second)
        if (speedKmh >= Math.max(1.0f, elapsedMs / 1000f) * 100f) {
            // The cap grows with elapsed time: 100 km/h up to one second, 250 at 2500 ms.
            return 0;
        }

        // Accept with a fix, or after 3 s once the speed reaches the threshold
        boolean isConfirmed = gpsHasFix
                || (elapsedMs > 3000L && speedKmh >= (avgSpeedKmh > 50f ? avgSpeedKmh : 50f));

        // Without a fix, averages below 50 still require at least 50 km/h.
        return isConfirmed ? speedKmh : 0;
    }
}
