/*
 * Immutable result object describing one point within loaded GPX data: the GpxFile, track and
 * route it belongs to, the GeoPoint itself, its index and a distance value. Only the backwards
 * flag can change after construction, through setGoingBackwards.
 */
package com.renvaren.dmd2launcher.Map.GpxManager;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;

import org.oscim.core.GeoPoint;

public class CalculationFileTrackPoint {
    private final GpxFile closestGpxFile;
    private final GpxTrack closestTrack;
    private final GpxRoute closestRoute;
    private final GeoPoint closestPoint;
    /**
     * Stored exactly as passed; the constructor parameter is called rounded, but no rounding
     * happens in this class.
     */
    private final double distanceToYourLocation;
    /**
     * Filled from the constructor argument closestValue and returned by getClosestPointIndex.
     */
    private final int pointIndex;
    /**
     * The one non-final field, so its value can differ from the one given to the constructor.
     */
    private boolean goingBackWards;

    public GpxFile getClosestGpxFile() {
        return closestGpxFile;
    }

    public GpxTrack getClosestGpxTrack() {
        return closestTrack;
    }

    public GpxRoute getClosestGpxRoute() {
        return closestRoute;
    }

    public GeoPoint getClosestGeoPoint() {
        return closestPoint;
    }

    public int getClosestPointIndex() {
        return pointIndex;
    }

    public double getDistanceToYourLocation() {
        return distanceToYourLocation;
    }

    public boolean getIsGoingBackWards(){
        return goingBackWards;
    }

    public void setGoingBackwards(boolean goingBackWards) {
        this.goingBackWards = goingBackWards;
    }

    public CalculationFileTrackPoint(GpxFile closestGpxFile,
                                     GpxTrack closestTrack,
                                     GpxRoute closestRoute,
                                     GeoPoint closestGeoPoint,
                                     double roundedDistanceToYourLocation,
                                     int closestValue,
                                     boolean goingBackWards) {
        this.closestGpxFile = closestGpxFile;
        this.closestTrack = closestTrack;
        this.closestRoute = closestRoute;
        this.closestPoint = closestGeoPoint;
        this.distanceToYourLocation = roundedDistanceToYourLocation;
        this.pointIndex = closestValue;
        this.goingBackWards = goingBackWards;
    }
}
