/*
 * Decides whether a location fix is precise and plausible enough to use. isLocationUsable first
 * requires valid coordinates, then turns each value the Location lacks into NaN and hands them to
 * isValidFix. isValidFix rejects a horizontal or vertical accuracy above 50 m and an altitude
 * outside -550 to 9000 m, and it treats any NaN as no limit.
 */
package com.renvaren.dmdplayground.map;

import android.location.Location;

public abstract class LocationAccuracyValidator {

    private static final float MAX_HORIZONTAL_ACCURACY_METERS = 50f;
    private static final float MAX_VERTICAL_ACCURACY_METERS = 50f;
    private static final double MIN_PLAUSIBLE_ALTITUDE_METERS = -550.0;
    private static final double MAX_PLAUSIBLE_ALTITUDE_METERS = 9_000.0;

    public static boolean isValidFix(float accuracyMeters, float verticalAccuracyMeters, double altitudeMeters) {
        if (!Float.isNaN(accuracyMeters) && accuracyMeters > MAX_HORIZONTAL_ACCURACY_METERS) {
            return false;
        }
        if (!Float.isNaN(verticalAccuracyMeters) && verticalAccuracyMeters > MAX_VERTICAL_ACCURACY_METERS) {
            return false;
        }
        // A missing altitude passes, so accuracy 12 with vertical accuracy and altitude both NaN
        // returns true.
        if (Double.isNaN(altitudeMeters)) {
            return true;
        }
        return altitudeMeters >= MIN_PLAUSIBLE_ALTITUDE_METERS && altitudeMeters <= MAX_PLAUSIBLE_ALTITUDE_METERS;
    }

    public static boolean isLocationUsable(Location loc) {
        if (!LocationValidator.hasValidCoords(loc)) return false;
        float accuracy = loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN;
        float verticalAccuracy = loc.hasVerticalAccuracy()
                ? loc.getVerticalAccuracyMeters() : Float.NaN;
        double altitude = loc.hasAltitude() ? loc.getAltitude() : Double.NaN;
        return isValidFix(accuracy, verticalAccuracy, altitude);
    }
}
