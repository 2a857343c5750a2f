/*
 * Receives GPS quality data: whether altitude, speed, location and bearing accuracy are supported,
 * the accuracy value for each, and flags for a validated location and for movement.
 */
package com.renvaren.dmd2_location.interfaces;

public interface GPSPrecision {
    void setAltitudeAccuracyState(boolean supported);
    void setSpeedAccuracyState(boolean supported);
    void setLocationAccuracyState(boolean supported);
    void setBearingAccuracyState(boolean supported);
    void setAltitudeAccuracy(double accuracy);
    void setSpeedAccuracy(float accuracy);
    void setLocationAccuracyRadius(float accuracy);
    void setBearingAccuracy(float accuracy);
    void setLocationValidated(boolean validated);
    void setMoving(boolean moving);
}
