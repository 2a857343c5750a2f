/*
 * Holds the inputs for one route calculation in final fields set once by the constructor: a
 * calculation profile, toll and motorway avoidance flags, an off-road difficulty level, the
 * ordered route points and a preview flag.
 */
package com.renvaren.dmd2launcher.Map.Router;

import java.util.List;

import org.oscim.core.GeoPoint;

public class PendingCalculation {

    private final RouteCalculator.CalcProfile calcProfile;

    public RouteCalculator.CalcProfile getCalcProfile() {
        return calcProfile;
    }

    public boolean isAvoidTolls() {
        return avoidTolls;
    }

    public boolean isAvoidMotorways() {
        return avoidMotorways;
    }

    public int getOffRoadDifficulty() {
        return offRoadDifficulty;
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    /**
     * The destination is the last entry of points, so the list must hold at least one point or
     * get(-1) throws.
     */
    public GeoPoint getDestinationPoint() {
        return points.get(points.size() - 1);
    }

    public boolean getShowPreview() {
        return previewResult;
    }

    private final boolean avoidTolls;
    private final boolean avoidMotorways;
    private final int offRoadDifficulty;
    private final List<GeoPoint> points;
    private final boolean previewResult;

    /**
     * The points list is stored by reference, so later changes the caller makes to it show here.
     */
    public PendingCalculation(RouteCalculator.CalcProfile calcProfile, boolean avoidTolls, boolean avoidMotorways, int offRoadDifficulty, List<GeoPoint> points, boolean previewResult) {
        this.calcProfile = calcProfile;
        this.avoidMotorways = avoidMotorways;
        this.avoidTolls = avoidTolls;
        this.offRoadDifficulty = offRoadDifficulty;
        this.points = points;
        this.previewResult = previewResult;
    }
}
