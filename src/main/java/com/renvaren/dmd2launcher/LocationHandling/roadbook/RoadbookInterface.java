/*
 * Receives roadbook statistics: distances and top speed as floats, times as formatted strings,
 * average speed as a whole number.
 */
package com.renvaren.dmd2launcher.LocationHandling.roadbook;

public interface RoadbookInterface {

    void distanceTotal(float value);
    void distancePartial(float value);

    void maxSpeed(float value);

    void totalTime(String value);

    void travelTime(String value);

    void stopTime(String value);

    void avgSpeed(int value);
}
