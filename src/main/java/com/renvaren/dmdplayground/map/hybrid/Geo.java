package com.renvaren.dmdplayground.map.hybrid;

/**
 * Small-distance geodesy for snapping: haversine distances, bearings and angle sums in degrees,
 * and points, tangents and projections along a {@link SnapLine} by along-track metres.
 * Segments are handled in a local equirectangular frame, which is exact enough at the tens of
 * metres a snap works with.
 */
final class Geo {
    static final double EARTH_RADIUS_M = 6371008.8;
    private static final double M_PER_DEG_LAT = Math.PI * EARTH_RADIUS_M / 180.0;

    private Geo() {
    }

    /** The foot of a position on a line: where along it, how far off it and the segment's bearing. */
    static final class Projection {
        double alongM = Double.NaN;
        double crossM = Double.NaN;
        float segmentBearing = Float.NaN;

        boolean isValid() {
            return !Double.isNaN(alongM);
        }

        void clear() {
            alongM = Double.NaN;
            crossM = Double.NaN;
            segmentBearing = Float.NaN;
        }
    }

    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    static double metersPerDegLon(double lat) {
        return M_PER_DEG_LAT * Math.cos(Math.toRadians(lat));
    }

    /** Initial bearing from the first point to the second, 0..360 (0 = north). */
    static float bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return normalize((float) Math.toDegrees(Math.atan2(y, x)));
    }

    /** Any angle folded into 0..360. */
    static float normalize(float deg) {
        float d = deg % 360f;
        return d < 0 ? d + 360f : d;
    }

    /** The signed turn from {@code from} to {@code to}, in -180..180. */
    static float angleDiff(float from, float to) {
        float d = normalize(to - from);
        return d > 180f ? d - 360f : d;
    }

    /** {@code t} of the way from {@code from} to {@code to} along the shorter turn. */
    static float lerpAngle(float from, float to, float t) {
        return normalize(from + angleDiff(from, to) * t);
    }

    /** The point {@code distM} metres from a start on a bearing, as {lat, lon}. */
    static double[] offset(double lat, double lon, float bearingDeg, double distM) {
        double b = Math.toRadians(bearingDeg);
        double dLat = distM * Math.cos(b) / M_PER_DEG_LAT;
        double perLon = metersPerDegLon(lat);
        double dLon = perLon > 1e-9 ? distM * Math.sin(b) / perLon : 0.0;
        return new double[]{lat + dLat, lon + dLon};
    }

    /** Index of the segment that holds {@code along}: cum(i) <= along <= cum(i + 1). */
    private static int segmentAt(SnapLine line, double along) {
        int lo = 0;
        int hi = line.size() - 2;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (line.cum(mid) <= along) lo = mid; else hi = mid - 1;
        }
        return Math.max(0, lo);
    }

    /** The point at {@code along} metres from the start, clamped to the line, as {lat, lon}. */
    static double[] pointAt(SnapLine line, double along) {
        int n = line.size();
        if (n == 1) return new double[]{line.lat(0), line.lon(0)};
        double s = Math.max(0.0, Math.min(line.totalLength(), along));
        int i = segmentAt(line, s);
        double len = line.cum(i + 1) - line.cum(i);
        double t = len > 0 ? (s - line.cum(i)) / len : 0.0;
        return new double[]{line.lat(i) + (line.lat(i + 1) - line.lat(i)) * t,
                line.lon(i) + (line.lon(i + 1) - line.lon(i)) * t};
    }

    /** Bearing of the segment under {@code along}. */
    static float tangentAt(SnapLine line, double along) {
        if (line.size() < 2) return 0f;
        int i = segmentAt(line, Math.max(0.0, Math.min(line.totalLength(), along)));
        // A zero-length segment takes the bearing of the next one that has length.
        int j = i;
        while (j < line.size() - 2 && line.cum(j + 1) - line.cum(j) <= 0) j++;
        return bearingDeg(line.lat(j), line.lon(j), line.lat(j + 1), line.lon(j + 1));
    }

    static void project(SnapLine line, double lat, double lon, double minAlong, double maxAlong,
                        Projection out) {
        project(line, lat, lon, minAlong, maxAlong, Double.NaN, 0.0, out);
    }

    /**
     * Nearest point of the line between {@code minAlong} and {@code maxAlong}. With a centre, each
     * candidate also pays {@code weight} metres per metre along the line away from it, so a held
     * position wins over an equally close stretch elsewhere. An empty window leaves {@code out}
     * invalid.
     */
    static void project(SnapLine line, double lat, double lon, double minAlong, double maxAlong,
                        double centerAlong, double weight, Projection out) {
        out.clear();
        int n = line.size();
        if (n < 2 || maxAlong < 0 || minAlong > line.totalLength() || minAlong > maxAlong) return;
        double perLon = metersPerDegLon(lat);
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n - 1; i++) {
            double c0 = line.cum(i);
            double c1 = line.cum(i + 1);
            if (c1 < minAlong || c0 > maxAlong) continue;
            // segment in metres, relative to the position
            double ax = (line.lon(i) - lon) * perLon;
            double ay = (line.lat(i) - lat) * M_PER_DEG_LAT;
            double bx = (line.lon(i + 1) - lon) * perLon;
            double by = (line.lat(i + 1) - lat) * M_PER_DEG_LAT;
            double dx = bx - ax;
            double dy = by - ay;
            double len2 = dx * dx + dy * dy;
            double t = len2 > 0 ? -(ax * dx + ay * dy) / len2 : 0.0;
            double segLen = c1 - c0;
            // keep the foot inside both the segment and the window
            double tMin = segLen > 0 ? Math.max(0.0, (minAlong - c0) / segLen) : 0.0;
            double tMax = segLen > 0 ? Math.min(1.0, (maxAlong - c0) / segLen) : 1.0;
            t = Math.max(tMin, Math.min(tMax, t));
            double fx = ax + dx * t;
            double fy = ay + dy * t;
            double cross = Math.sqrt(fx * fx + fy * fy);
            double along = c0 + segLen * t;
            double cost = cross;
            if (!Double.isNaN(centerAlong) && weight > 0) cost += weight * Math.abs(along - centerAlong);
            if (cost < best) {
                best = cost;
                out.alongM = along;
                out.crossM = cross;
                out.segmentBearing = bearingDeg(line.lat(i), line.lon(i), line.lat(i + 1), line.lon(i + 1));
            }
        }
    }
}
