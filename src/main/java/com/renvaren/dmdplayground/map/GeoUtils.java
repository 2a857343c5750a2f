package com.renvaren.dmdplayground.map;

import android.location.Location;

/** Distance checks of LocationProvider's far-fix filter. */
public final class GeoUtils {

    private static final double EARTH_RADIUS_M = 6_371_008.8;
    /** A fix within this distance of the trusted one is always near (network fixes can be kilometres off). */
    private static final double NEAR_RADIUS_M = 5_000;
    /** Faster than anything the device rides on, so a fix that far after that long is still reachable. */
    private static final double MAX_TRAVEL_SPEED_MPS = 300;

    private GeoUtils() {}

    /** Great-circle distance in metres. */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * True when the fix could have been reached from the trusted one: within NEAR_RADIUS_M, or within
     * what MAX_TRAVEL_SPEED_MPS covers in the time between the two fixes. No trusted fix: every fix is near.
     */
    public static boolean isNearby(Location trusted, Location fix) {
        if (trusted == null) return true;
        double distance = distanceMeters(trusted.getLatitude(), trusted.getLongitude(), fix.getLatitude(), fix.getLongitude());
        double elapsedSeconds = Math.max(0, fix.getTime() - trusted.getTime()) / 1000.0;
        return distance <= NEAR_RADIUS_M + elapsedSeconds * MAX_TRAVEL_SPEED_MPS;
    }
}
