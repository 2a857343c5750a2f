package com.renvaren.dmd2launcher.Map.Router;

import org.oscim.core.GeoPoint;

/**
 * Result of matching a position against an osmpath: the nearest point, its index in the path and
 * its distance. Only the backwards flag can change after construction.
 */
public class CalculationRoutingPoint

{



    /**
     * The geopoint in this osmpath where the minimum distance was found
     */
    private final GeoPoint closestPoint;
    /**
     * The point index in this osmpath to the geopoint where the minimum distance was found
     */
    private final int pointIndex;
    /**
     * The distance in meter from position to the closestWayPoint
     */
    private final double distanceToYourLocation;

    /**
     * The only mutable field. It is set by the constructor and can be changed later through
     * setGoingBackwards.
     */
    private boolean goingBackWards;

    public GeoPoint getClosestGeoPoint()
    {
        return closestPoint;
    }

    public int getClosestPointIndex() {
        return pointIndex;
    }

    public double getDistanceToYourLocation() {
        return distanceToYourLocation;
    }

    public boolean getIsGoingBackWards()
    {
        return goingBackWards;
    }

    public void setGoingBackwards(boolean backwards)
    {
        goingBackWards=backwards;
    }

    public CalculationRoutingPoint(GeoPoint closestPoint, double distanceToYourLcoation, int pointIndex, boolean backwards)
    {
        this.closestPoint=closestPoint;
        this.distanceToYourLocation=distanceToYourLcoation;
        this.pointIndex=pointIndex;
        goingBackWards=backwards;
    }
}
