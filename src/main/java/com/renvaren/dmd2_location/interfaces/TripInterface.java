/*
 * Receives trip statistics, all as text: travel, stop and total time, average and maximum speed,
 * and distance.
 */
package com.renvaren.dmd2_location.interfaces;

public interface TripInterface {
    void setTripTravelTime(String time);
    void setTripStopTime(String time);
    void setAverageSpeed(String average);
    void setTripDistance(String distance);
    void setTripMaxSpeed(String speedMax);
    void setTripTotalTime(String time);
}
