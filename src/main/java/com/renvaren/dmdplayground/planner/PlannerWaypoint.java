package com.renvaren.dmdplayground.planner;

import java.util.UUID;

import org.oscim.core.GeoPoint;

/**
 * A marker of the route planner: its position, label and a stable id. A copy keeps the id, so
 * undo/redo snapshots still find the same marker.
 */
public class PlannerWaypoint {
    private final String id;
    private final String name;
    private GeoPoint point;

    public PlannerWaypoint(GeoPoint point, String name) {
        this(UUID.randomUUID().toString(), point, name);
    }

    private PlannerWaypoint(String id, GeoPoint point, String name) {
        this.id = id;
        this.point = point;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public GeoPoint getPoint() { return point; }
    public void setPoint(GeoPoint point) { this.point = point; }
    public GeoPoint getGeoPoint() { return point; }
    public void setGeoPoint(GeoPoint point) { this.point = point; }
    public double getLatitude() { return point.getLatitude(); }
    public double getLongitude() { return point.getLongitude(); }

    public PlannerWaypoint copy() { return new PlannerWaypoint(id, point, name); }
}
