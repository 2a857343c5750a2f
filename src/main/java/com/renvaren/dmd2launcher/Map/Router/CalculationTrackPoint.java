/*
 * Immutable value pairing a distance with a track point index, which getClosestPointIndex returns
 * as given to the constructor.
 */
package com.renvaren.dmd2launcher.Map.Router;

public class CalculationTrackPoint {

    private final double distanceToMe;
    private final int pointIndex;

    public int getClosestPointIndex() {
        return pointIndex;
    }

    public double getDistanceToMe() {
        return distanceToMe;
    }

    public CalculationTrackPoint(double distanceToMe, int index) {
        this.distanceToMe = distanceToMe;
        this.pointIndex = index;
    }
}
