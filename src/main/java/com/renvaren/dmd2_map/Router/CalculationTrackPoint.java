/*
 * An immutable pair of a track point index and a distance. Unlike CalculationRoutingPoint, it
 * carries no coordinate.
 */
package com.renvaren.dmd2_map.Router;

public class CalculationTrackPoint {
    private final double distanceToMe;
    private final int pointIndex;

    public int getClosestPointIndex(){return pointIndex;}
    public double getDistanceToMe() {return distanceToMe;}

    public CalculationTrackPoint (double distance, int pointIndex) {
        distanceToMe=distance;
        this.pointIndex =pointIndex;
    }
}
