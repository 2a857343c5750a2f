/*
 * An immutable route calculation request: the profile, the toll and motorway options, the off-road
 * difficulty, the ordered point list and a preview flag. RouteCalculator queues these requests in
 * its pending list.
 */
package com.renvaren.dmd2_map.Router;

import java.util.List;

import org.oscim.core.GeoPoint;

public class PendingCalculation {
    private final RouteCalculator.CalcProfile calcProfile;
    private final boolean avoidTolls;
    private final boolean avoidMotorways;
    private final int offRoadDifficulty;
    /**
     * The list is stored as passed, not copied, so later changes to the caller's list show up
     * here.
     */
    private final List<GeoPoint> points;
    private final boolean previewResult;

    public RouteCalculator.CalcProfile getCalcProfile() { return calcProfile; }
    public boolean isAvoidTolls() {
        return avoidTolls;
    }
    public boolean isAvoidMotorways() {
        return avoidMotorways;
    }
    public int getOffRoadDifficulty() { return offRoadDifficulty; }
    public List<GeoPoint> getPoints() {
        return points;
    }
    /**
     * Throws IndexOutOfBoundsException on an empty list. For the two-point list built by
     * RouteCalculator, this returns the chosen destination.
     */
    public GeoPoint getDestinationPoint() { return points.get(points.size() - 1);}
    public boolean getShowPreview() {return previewResult;}

    public PendingCalculation(RouteCalculator.CalcProfile calcProfile, boolean avoidTolls, boolean avoidMotorways,
                              int offRoadDifficulty, List<GeoPoint> points, boolean previewResult) {
        this.calcProfile = calcProfile;
        this.avoidMotorways = avoidMotorways;
        this.avoidTolls = avoidTolls;
        this.offRoadDifficulty = offRoadDifficulty;
        this.points=points;
        this.previewResult=previewResult;
    }
}
