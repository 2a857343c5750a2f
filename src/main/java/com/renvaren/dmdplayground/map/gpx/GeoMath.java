package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * Pure geographic helpers for bearing and distance math. Takes
 * primitives/lists only (no UI classes).
 */
public abstract class GeoMath {

    /**
     * Initial bearing in degrees [0,360) from (lat1, lon1) to (lat2, lon2).
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double sinDl = Math.sin(dl);
        double cosDl = Math.cos(dl);
        double sinPhi1 = Math.sin(phi1);
        double sinPhi2 = Math.sin(phi2);
        double cosPhi1 = Math.cos(phi1);
        double cosPhi2 = Math.cos(phi2);
        // In this initial-bearing formula, y is the east component and x the north component.
        double y = sinDl * cosPhi2;
        double x = cosPhi1 * sinPhi2 - sinPhi1 * cosPhi2 * cosDl;
        double bearing = Math.toDegrees(Math.atan2(y, x));
        // atan2 yields (-180, 180]. Adding 360 and taking the remainder maps -90 to 270 and leaves
        // 90 at 90.
        bearing = (bearing + 360.0) % 360.0;
        return bearing;
    }

    /**
     * Absolute difference between two compass angles, normalised to [0, 180].
     */
    public static double angleDifference(double angle1, double angle2) {
        double diff = angle1 - angle2;
        // Adding 540 keeps differences down to -540 non-negative, and subtracting 180 folds the
        // result. Example: 350 and 10 give 880 % 360 = 160, then |160 - 180| = 20.
        diff = (diff + 540.0) % 360.0;
        diff = Math.abs(diff - 180.0);
        return diff;
    }

    /**
     * Good-enough geographic distance in metres between two lat/lon points
     * using a small-area flat approximation (111320 m per degree, cosine
     * correction on the longitude axis). Fine for short spans.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLatM = (lat2 - lat1) * 111320.0;
        // The mean latitude shrinks the east-west degree: at 60° one degree of longitude is about
        // 55660 m.
        double dLonM = (lon2 - lon1) * 111320.0 * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        return Math.hypot(dLatM, dLonM);
    }

    /**
     * Renderable integer heading in [0,360) derived from a location snapshot,
     * or null when the fix is unusable for bearing purposes (no bearing flag,
     * not moving fast enough, or bearing older than maxAgeMs). Callers pass
     * the already-sampled fields.
     *
     * @param hasBearing      Location.hasBearing() / equivalent
     * @param bearing         Location.getBearing()
     * @param hasSpeed        Location.hasSpeed()
     * @param speedMs         Location.getSpeed() in m/s
     * @param bearingAgeMs    age of the bearing; negative when the timestamp
     *                        sits in the future and must be rejected
     * @param minSpeedMs      minimum speed to trust the bearing
     * @param maxBearingAgeMs oldest acceptable bearing age
     */
    public static Integer headingIfValid(boolean hasBearing, float bearing,
                                 boolean hasSpeed, float speedMs,
                                 long bearingAgeMs,
                                 float minSpeedMs, long maxBearingAgeMs) {
        if (!hasBearing || !hasSpeed) return null;
        if (speedMs < minSpeedMs) return null;
        // Future timestamps (negative age) are rejected along with stale ones. An age of exactly
        // maxBearingAgeMs is still accepted.
        if (bearingAgeMs < 0 || bearingAgeMs > maxBearingAgeMs) return null;
        // Rounding before the modulo maps 359.6 to 0 rather than 360. The next line folds negative
        // values, so -10 becomes 350.
        int b = Math.round(bearing) % 360;
        if (b < 0) b += 360;
        return b;
    }

    /**
     * Bearing from the first point to the point where the accumulated path
     * has travelled at least {@code lookaheadMeters} (or the last point if
     * the path ends sooner). Returns null when fewer than two points or the
     * effective path is shorter than one metre.
     */
    public static Double bearingAfterDistance(List points, double lookaheadMeters) {
        if (points == null || points.size() < 2) return null;
        GpxPoint origin = (GpxPoint) points.get(0);
        double accumulated = 0.0;
        GpxPoint prev = origin;
        // Distance is summed along the path, but the bearing is taken straight from the origin to
        // the stopping point.
        for (int i = 1; i < points.size(); i++) {
            GpxPoint curr = (GpxPoint) points.get(i);
            accumulated += distanceMeters(prev.getLatitude(), prev.getLongitude(),
                    curr.getLatitude(), curr.getLongitude());
            if (accumulated >= lookaheadMeters || i == points.size() - 1) {
                // This is checked only where the loop stops, so a path under 1 m yields null even
                // when the lookahead is smaller.
                if (accumulated < 1.0) return null; // no real movement
                return bearing(origin.getLatitude(), origin.getLongitude(),
                        curr.getLatitude(), curr.getLongitude());
            }
            prev = curr;
        }
        return null;
    }
}
