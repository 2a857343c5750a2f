package com.renvaren.dmdplayground.recording;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared geometry helpers for GPX recording trimming.
 *
 * <p>These helpers operate on raw waypoints and recording segments.</p>
 */
public abstract class GpxGeometry {

    /** Mean Earth radius in meters. */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    /**
     * Calculate the distance between two lat/lon points using the haversine formula.
     *
     * @param lat1 first latitude
     * @param lon1 first longitude
     * @param lat2 second latitude
     * @param lon2 second longitude
     * @return distance in meters
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Haversine on a sphere of mean Earth radius: one degree of latitude is about 6371008.8 ×
        // π/180 ≈ 111195 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
        // Math.min stops rounding from pushing sqrt(a) just above 1, which would make asin return
        // NaN for near-antipodal points.
        double c = 2.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
        return EARTH_RADIUS_METERS * c;
    }

    /**
     * Check whether a point is within a radius around a center point.
     *
     * @param lat point latitude
     * @param lon point longitude
     * @param centerLat center latitude
     * @param centerLon center longitude
     * @param radiusMeters radius in meters
     * @return true when distance is less than or equal to the radius
     */
    public static boolean isWithinRadius(double lat, double lon,
            double centerLat, double centerLon, double radiusMeters) {
        // Inclusive: a point exactly on the radius counts as inside.
        return distanceMeters(lat, lon, centerLat, centerLon) <= radiusMeters;
    }

    /**
     * Remove raw waypoints inside a trim radius.
     *
     * @param points source waypoint list (may be null)
     * @param centerLat trim center latitude
     * @param centerLon trim center longitude
     * @param radiusMeters trim radius in meters
     * @return new list with points outside the radius
     */
    public static List removePointsWithin(List points, double centerLat,
            double centerLon, double radiusMeters) {
        List result = new ArrayList();
        if (points == null) {
            return result;
        }
        for (Object pointObj : points) {
            // Every element must be a TrackWaypoint, or the cast throws ClassCastException.
            TrackWaypoint point = (TrackWaypoint) pointObj;
            // A radius of 0 or less turns trimming off, and every point is kept.
            if (!(radiusMeters <= 0)
                    && isWithinRadius(point.getLatitude(), point.getLongitude(),
                            centerLat, centerLon, radiusMeters)) {
                continue;
            }
            result.add(point);
        }
        return result;
    }

    /**
     * Copy the non-empty recording segments and trim points within the radius
     * from the start of the first and the end of the last segment, dropping
     * segments that become empty.
     *
     * @param segments GPX recording segments (each segment is a list of points)
     * @param centerLat trim center latitude
     * @param centerLon trim center longitude
     * @param radiusMeters trim radius in meters
     * @return list of the remaining non-empty segments in order
     */
    public static List trimPointsWithin(List segments, double centerLat,
            double centerLon, double radiusMeters) {
        // Segments stay separate despite the name. Each one is copied so trimming never changes
        // the caller's lists, though the point objects are shared.
        List flattened = new ArrayList();
        if (segments == null) {
            return flattened;
        }
        for (Object segmentObj : segments) {
            List segment = (List) segmentObj;
            if (segment == null || segment.isEmpty()) {
                continue;
            }
            flattened.add(new ArrayList(segment));
        }
        // With no trimming the result is still the copied list with null and empty segments
        // removed.
        if (radiusMeters <= 0) {
            return flattened;
        }

        // Only a leading run inside the radius is cut; points in the middle that return to the
        // center are kept. A segment that empties is dropped, and trimming goes on into the next.
        while (!flattened.isEmpty()) {
            List first = (List) flattened.get(0);
            while (!first.isEmpty()
                    && isWithinRadius(((GpxPoint) first.get(0)).getLatitude(), ((GpxPoint) first.get(0)).getLongitude(),
                            centerLat, centerLon, radiusMeters)) {
                first.remove(0);
            }
            if (!first.isEmpty()) {
                break;
            }
            flattened.remove(0);
        }

        // Same from the end. If every point lies within the radius, the result is an empty list.
        while (!flattened.isEmpty()) {
            List last = (List) flattened.get(flattened.size() - 1);
            while (!last.isEmpty()) {
                GpxPoint point = (GpxPoint) last.get(last.size() - 1);
                if (!isWithinRadius(point.getLatitude(), point.getLongitude(), centerLat, centerLon, radiusMeters)) {
                    break;
                }
                last.remove(last.size() - 1);
            }
            if (!last.isEmpty()) {
                break;
            }
            flattened.remove(flattened.size() - 1);
        }

        return flattened;
    }
}
