/*
 * Holds a planned route's point lists and totals, replacing a null list with an empty one. Its
 * static great-circle helpers sum meters along a list of GPX points.
 */
package com.renvaren.dmdplayground.planner;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.Collections;
import java.util.List;

/**
 * A planned route: its road-following {@code points}, its {@code waypoints}
 * and the totals that come with them.
 */
public class Route {
    public final List points;
    public final List waypoints;
    public final double distance;
    public final double time;
    public final double climb;

    public Route(List points, List waypoints, double distance, double time) {
        this(points, waypoints, distance, time, time);
    }

    public Route(List points, List waypoints, double distance, double time, double climb) {
        // Null lists become empty lists, so hasPoints never meets null. A non-null list is stored
        // as given, not copied.
        this.points = points == null ? Collections.emptyList() : points;
        this.waypoints = waypoints == null ? Collections.emptyList() : waypoints;
        this.distance = distance;
        this.time = time;
        this.climb = climb;
    }

    /** Sum of the great-circle distances in meters between consecutive points. */
    public static double pathLength(List waypoints) {
        // A null list or one with fewer than two points gives 0. Every element must be a GpxPoint,
        // or the cast throws ClassCastException.
        double sum = 0;
        if (waypoints == null || waypoints.size() < 2) return sum;
        for (int i = 1; i < waypoints.size(); i++) {
            GpxPoint p0 = (GpxPoint) waypoints.get(i - 1);
            GpxPoint p1 = (GpxPoint) waypoints.get(i);
            sum += haversine(p0.getLatitude(), p0.getLongitude(), p1.getLatitude(), p1.getLongitude());
        }
        return sum;
    }

    /**
     * Haversine distance in meters on a sphere of radius 6,371,000 m, with inputs in degrees. For
     * example, (0,0) to (1,0), one degree along a meridian, gives about 111,195 m.
     */
    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371000d;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public double getDistance() { return distance; }

    public List getWaypoints() { return waypoints; }

    public List getPoints() { return points; }

    public double getClimb() { return climb; }

    public double getTime() { return time; }

    /** Whether there is a road route to draw. */
    public boolean hasPoints() { return !points.isEmpty(); }
}
