package com.renvaren.dmdplayground.map.gpx;

public abstract class SurfaceRules {
    public static boolean isSpeedAllowed(boolean isGpx, float speed) {
        // Non-GPX input always passes. For GPX, 50 is inclusive.
        return !isGpx || speed <= 50f;
    }

    public static boolean isSteepClimb(double slope, double distance) {
        return (distance >= 0) && (slope <= 50) && (distance > slope + 20);
    }

    public static boolean isFlatAndSlow(double slope, double distance) {
        // Slope must lie in [0, 0.01], inclusive.
        return (slope >= 0) && (slope <= 0.01) && (distance <= 50);
    }

    public static boolean isWithin30(double speed) {
        return (speed >= 0) && (speed <= 30);
    }

    public static double smaller(double a, double b) {
        return a > b ? b : a;
    }

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    public static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6_371_000.0 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
