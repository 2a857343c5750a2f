package com.renvaren.dmd2_location.EGM96;

/**
 * Stand-in for the vendored EGM96 geoid library's point type (no registry serves that library):
 * a latitude and longitude in degrees.
 */
public class Location {
    private final double latitude;
    private final double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
