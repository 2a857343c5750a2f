/*
 * Immutable result of matching a position against a GPX track or route: the matched point, its
 * index in the route's point list, and two distances. RecalculationManager compares distanceToLine
 * with its 100 m threshold to decide whether to reroute.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;

import org.oscim.core.GeoPoint;

public class ClosestGeoPoint {
    private final GpxTrack gpxTrack;
    private final GpxRoute gpxRoute;
    private final GeoPoint geoPoint;
    /**
     * Index into the route's track point list; rerouting walks forward from here to pick a target
     * about 3 km ahead.
     */
    private final int pointIndex;

    public GpxTrack getGpxTrack() {
        return gpxTrack;
    }

    public GpxRoute getGpxRoute() {
        return gpxRoute;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public double getDistanceToLine() {
        return distanceToLine;
    }

    public double getDistanceToLineStart() {
        return distanceToLineStart;
    }

    private final double distanceToLine;
    private final double distanceToLineStart;

    /**
     * gpxTrack may be null, as when rerouting back to the original route, which also passes 0 for
     * distanceToLineStart.
     */
    public ClosestGeoPoint(GpxTrack gpxTrack, GpxRoute gpxRoute, GeoPoint geoPoint, double distanceToLine, double distanceToLineStart, int pointIndex) {
        this.gpxTrack = gpxTrack;
        this.gpxRoute = gpxRoute;
        this.geoPoint = geoPoint;
        this.distanceToLine = distanceToLine;
        this.distanceToLineStart = distanceToLineStart;

        this.pointIndex = pointIndex;
    }
}
