/*
 * Holds the result of matching a location against a route: the closest route point, its index in
 * the route, its distance to the current location, and a direction flag.
 */
package com.renvaren.dmd2_map.Router;

import org.oscim.core.GeoPoint;

public class CalculationRoutingPoint {
    private final GeoPoint closestPoint;
    private final double distanceToYourLocation;
    private final int pointIndex;
    /**
     * This is the only non-final field, so the direction flag can be changed through
     * setGoingBackwards after the point is built.
     */
    private boolean goingBackWards;

    public GeoPoint getClosestGeoPoint(){return closestPoint;}
    public int getClosestPointIndex(){return pointIndex;}
    public double getDistanceToYourLocation() {return distanceToYourLocation;}
    public boolean getIsGoingBackWards(){return goingBackWards;}
    public void setGoingBackwards(boolean goingBackWards){this.goingBackWards=goingBackWards;}

    public CalculationRoutingPoint (GeoPoint point, double distance, int pointIndex, boolean going_back) {
        closestPoint=point;
        distanceToYourLocation=distance;
        this.pointIndex =pointIndex;
        this.goingBackWards=going_back;
    }
}
