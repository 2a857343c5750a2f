/*
 * Holds one tagged polyline as parallel latitude and longitude arrays, with its length and
 * bounding box computed once in the constructor. fromTags decides from a tile feature's tags
 * whether a polyline becomes a segment, and of which kind. isNear gives a cheap box test against
 * those bounds, nearestPoint the exact search along each piece, and bearingAt and toKey read the
 * stored points.
 */
package com.renvaren.dmdplayground.osm;

import java.util.Map;

public final class TrackSegment {
    public final int kind;
    public final double[] lats;
    public final double[] lons;
    public final int riders;
    public final String lastTag;
    public final double lengthMeters;
    public final double minLat;
    public final double maxLat;
    public final double minLon;
    public final double maxLon;
    public final int trackClass;

    public TrackSegment(int k, double[] la, double[] lo, int r, String t, int tc) {
        this.kind = k;
        this.lats = la;
        this.lons = lo;
        this.riders = r;
        this.lastTag = t != null ? t : "";
        this.trackClass = tc;
        // The box starts inverted so the first point sets every bound. Empty arrays leave each
        // minimum above its maximum and the length at 0.
        double len = 0.0d;
        double a = 90.0d;
        double b = -90.0d;
        double c = 180.0d;
        double d = -180.0d;
        for (int i = 0; i < la.length; i++) {
            if (i > 0) {
                len += OsmGeoMath.distanceMeters(la[i - 1], lo[i - 1], la[i], lo[i]);
            }
            a = Math.min(a, la[i]);
            b = Math.max(b, la[i]);
            c = Math.min(c, lo[i]);
            d = Math.max(d, lo[i]);
        }
        this.lengthMeters = len;
        this.minLat = a;
        this.maxLat = b;
        this.minLon = c;
        this.maxLon = d;
    }

    /**
     * Flat approximation that scales the longitude difference by the cosine of the mid-latitude. 0
     * is north, angles run clockwise within [0, 360), and due east gives 90.
     */
    public static double bearing(double lat0, double lon0, double lat1, double lon1) {
        double midLat = Math.toRadians((lat0 + lat1) / 2.0d);
        double b = Math.toDegrees(Math.atan2((lon1 - lon0) * Math.cos(midLat), lat1 - lat0));
        return b < 0.0d ? b + 360.0d : b;
    }

    /**
     * Truncates toward zero: "3.7" gives 3 and "-2.9" gives -2. Null or unparseable text gives 0.
     */
    public static int parseIntOrZero(String v) {
        if (v == null) return 0;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns null for no tags, fewer than two points, under 3 riders or bridged=1. offmap=1 gives
     * kind 1 with class 0. Otherwise the low 4 bits of class must be 6 or 7 with surf "0" to give
     * kind 2; class "22", for example, gives 22 & 15 = 6.
     */
    public static TrackSegment fromTags(Map seg, double[] la, double[] lo) {
        if (seg == null || la == null || la.length < 2) return null;
        int riders = parseIntOrZero((String) seg.get("riders"));
        if (riders < 3) return null;
        String lastTag = (String) seg.get("last");
        if (parseIntOrZero((String) seg.get("bridged")) == 1) return null;
        if (parseIntOrZero((String) seg.get("offmap")) == 1) {
            return new TrackSegment(1, la, lo, riders, lastTag, 0);
        }
        int cls = parseIntOrZero((String) seg.get("class")) & 15;
        if ((cls == 6 || cls == 7) && "0".equals(seg.get("surf"))) {
            return new TrackSegment(2, la, lo, riders, lastTag, cls);
        }
        return null;
    }

    /**
     * i must be between 0 and length minus 2.
     */
    public double bearingAt(int i) {
        return bearing(this.lats[i], this.lons[i], this.lats[i + 1], this.lons[i + 1]);
    }

    /**
     * Builds the key from the kind, then every step-th point with step at least one quarter of the
     * point count, then the last latitude. Coordinates are rounded at 1e-5 degrees, about 1.1 m.
     * With 10 points the step is 2, so points 0, 2, 4, 6 and 8 are used.
     */
    public String toKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.kind);
        int step = Math.max(1, this.lats.length / 4);
        for (int i = 0; i < this.lats.length; i += step) {
            sb.append(':').append(Math.round(this.lats[i] * 100000.0d)).append(',').append(Math.round(this.lons[i] * 100000.0d));
        }
        sb.append(':').append(Math.round(this.lats[this.lats.length - 1] * 100000.0d));
        return sb.toString();
    }

    /**
     * Widens the box by the margin at 111320 m per degree of latitude, and widens longitude by
     * 1/cos(lat), with the cosine floored at 0.01 near the poles. 100 m at 60° gives dLat ≈
     * 0.000898 and dLon ≈ 0.001797.
     */
    public boolean isNear(double lat, double lon, double marginMeters) {
        double dLat = marginMeters / 111320.0d;
        double dLon = dLat / Math.max(0.01d, Math.cos(Math.toRadians(lat)));
        return lat >= this.minLat - dLat && lat <= this.maxLat + dLat && lon >= this.minLon - dLon && lon <= this.maxLon + dLon;
    }

    /**
     * Works on a flat metre grid centred on the query point and clamps the projection onto each
     * piece to its ends. Returns {distance in m, index of the piece, lat, lon}. A single-point
     * segment returns Double.MAX_VALUE and its first point.
     */
    public double[] nearestPoint(double lat, double lon) {
        double mLat = 111320.0d;
        double mLon = 111320.0d * Math.cos(Math.toRadians(lat));
        double bestDist = Double.MAX_VALUE;
        double bestLat = this.lats[0];
        double bestLon = this.lons[0];
        double bestSeg = 0.0d;
        for (int i = 0; i + 1 < this.lats.length; i++) {
            double ax = (this.lons[i] - lon) * mLon;
            double ay = (this.lats[i] - lat) * mLat;
            double bx = (this.lons[i + 1] - lon) * mLon;
            double by = (this.lats[i + 1] - lat) * mLat;
            double dx = bx - ax;
            double dy = by - ay;
            double len2 = (dx * dx) + (dy * dy);
            double t = len2 > 0.0d ? Math.max(0.0d, Math.min(1.0d, (-((ax * dx) + (ay * dy))) / len2)) : 0.0d;
            double d = Math.hypot(ax + (dx * t), ay + (dy * t));
            if (d < bestDist) {
                bestDist = d;
                bestSeg = i;
                bestLat = this.lats[i] + ((this.lats[i + 1] - this.lats[i]) * t);
                bestLon = this.lons[i] + ((this.lons[i + 1] - this.lons[i]) * t);
            }
        }
        return new double[]{bestDist, bestSeg, bestLat, bestLon};
    }
}
