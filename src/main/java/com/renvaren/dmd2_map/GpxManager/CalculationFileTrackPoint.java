/*
 * Bundles a GPX file, a track, a route, a point, its distance, its point index and a backwards
 * flag into one value object. All fields are set once in the constructor, and only the backwards
 * flag can change afterwards, through setGoingBackwards.
 */
package com.renvaren.dmd2_map.GpxManager;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;

import org.oscim.core.GeoPoint;

public class CalculationFileTrackPoint {
    private final GpxFile closestGpxFile;
    private final GpxTrack closestTrack;
    private final GpxRoute closestRoute;
    private final GeoPoint closestPoint;
    private final double distanceToYourLocation;
    private final int pointIndex;
    /**
     * The only non-final field; getIsGoingBackWards returns the constructor's value until
     * setGoingBackwards replaces it.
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

    public double getDistanceToYourLocation(){
        return distanceToYourLocation;
    }

    public boolean getIsGoingBackWards(){
        return goingBackWards;
    }

    public void setGoingBackwards(boolean value){
        goingBackWards=value;
    }

    /**
     * Arguments map one to one onto the fields in order, and none is checked, so a null file,
     * track, route or point is stored as given.
     */
    public CalculationFileTrackPoint(GpxFile gpxFile, GpxTrack gpxTrack, GpxRoute gpxRoute, GeoPoint geoPoint, double distance, int index, boolean goingBackWards) {
        closestGpxFile=gpxFile;
        closestTrack=gpxTrack;
        closestRoute=gpxRoute;
        closestPoint=geoPoint;
        distanceToYourLocation=distance;
        pointIndex=index;
        this.goingBackWards=goingBackWards;
    }
}
