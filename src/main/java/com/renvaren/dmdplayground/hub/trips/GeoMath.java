package com.renvaren.dmdplayground.hub.trips;

/**
 * Spherical geometry helpers. Bearings are measured in degrees clockwise from true north
 * (0..360); distances in meters on a spherical Earth model.
 */
public abstract class GeoMath {

    /** Earth mean radius in meters. */
    private static final double EARTH_RADIUS_M = 6371008.8;

    /** Initial great-circle bearing from point 1 to point 2, degrees clockwise from north (0..360). */
    public static double bearing(double originLat, double originLon, double destLat, double destLon) {
        double originLatRad = Math.toRadians(originLat);
        double destLatRad = Math.toRadians(destLat);
        double dLon = Math.toRadians(destLon - originLon);
        double y = Math.sin(dLon) * Math.cos(destLatRad);
        double x = Math.cos(originLatRad) * Math.sin(destLatRad)
                - Math.sin(originLatRad) * Math.cos(destLatRad) * Math.cos(dLon);
        // atan2 yields -180..180. Adding 360 and taking the remainder maps it to 0..360, so -90
        // becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** Smallest angle between two bearings, in degrees (0..180). */
    public static double angleDifference(double a, double b) {
        // Example: bearings 350 and 10 give 340, which folds to 20.
        double diff = Math.abs(a - b) % 360.0;
        return diff > 180.0 ? 360.0 - diff : diff;
    }

    /** Great-circle distance between two points, in meters (Earth's mean radius, spherical model). */
    public static double distanceMeters(double latA, double lonA, double latB, double lonB) {
        double phi1 = Math.toRadians(latA);
        double phi2 = Math.toRadians(latB);
        double dPhi = Math.toRadians(latB - latA);
        double dLambda = Math.toRadians(lonB - lonA);
        // Haversine term. The atan2 form stays accurate for very short and nearly antipodal
        // distances.
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        // Example: one degree of latitude gives about 111195 m.
        return EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
