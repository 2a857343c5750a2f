/*
 * Holds what GpxParser reads from one GPX file: waypoints in document order, optional track
 * geometry, units, total distance and rules. The fields are public, and rules, file, trackPoints
 * and segmentStarts stay null until they are set.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Route {
    public RallyRules rules;
    public File file;
    /**
     * This list is final and is returned directly by getWaypoints, so callers that add or remove
     * entries change the route itself.
     */
    public final List<Waypoint> waypoints = new ArrayList<>();
    public List<double[]> trackPoints;

    public void addWaypoint(Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    /** Returns the waypoint at the given 0-based index; {@code null} when out of range. */
    public Waypoint getWaypoint(int index) {
        return (index >= 0 && index < waypoints.size()) ? waypoints.get(index) : null;
    }

    public int getWaypointCount() {
        return waypoints.size();
    }

    public RallyRules getRules() {
        return rules;
    }

    public File getFile() {
        return file;
    }

    public float totalDistance;
    /**
     * Holds the indices into trackPoints where the second and later track segments begin; it is
     * null when there is no track.
     */
    public List<Integer> segmentStarts;
    /**
     * This is the default when no units element is present. setUnits ignores null, so the default
     * survives a missing value.
     */
    public String units = "metric";

    public float getTotalDistance() {
        return totalDistance;
    }

    public List<double[]> getTrackPoints() {
        return trackPoints;
    }

    public List<Integer> getSegmentStarts() {
        return segmentStarts;
    }

    public String getUnits() {
        return units;
    }

    /**
     * Uses the same two-point threshold that readTrack applies before storing a track.
     */
    public boolean hasTrack() {
        return trackPoints != null && trackPoints.size() >= 2;
    }

    public void setRules(RallyRules rules) {
        this.rules = rules;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setTotalDistance(float totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setTrackPoints(List<double[]> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public void setSegmentStarts(List<Integer> segmentStarts) {
        this.segmentStarts = segmentStarts;
    }

    public void setUnits(String v) {
        if (v != null) units = v;
    }
}
