package com.renvaren.dmdplayground.osm;

import java.util.Map;

/**
 * One community suggestion built from a decoded tile feature: a recorded line that is missing from the
 * map, or a track or path that needs more details.
 */
public final class Suggestion {

    public static final int MISSING_TRACK = 1;
    public static final int NEEDS_DETAILS = 2;

    /** Minimum rider count for a feature to become a suggestion. */
    public static final int MIN_RIDERS = 3;

    // Class codes as carried in the tile's "class" property
    static final int CLASS_TRACK = 6;
    static final int CLASS_PATH = 7;

    public final int kind;
    /** Polyline vertices, WGS84 degrees. */
    public final double[] lat;
    public final double[] lon;
    public final int riders;
    public final String last;    // "last" property of the feature, empty when absent
    public final int highway;    // class code, 0 for missing tracks
    public final double lengthM; // total polyline length

    final double minLat, maxLat, minLon, maxLon;

    Suggestion(int kind, double[] lat, double[] lon, int riders, String last, int highway) {
        this.kind = kind;
        this.lat = lat;
        this.lon = lon;
        this.riders = riders;
        this.last = last != null ? last : "";
        this.highway = highway;
        double len = 0;
        // Bounds start inverted (min at the world maximum, max at the minimum), so the first
        // vertex always replaces them. near() tests against this box.
        double minLa = 90, maxLa = -90, minLo = 180, maxLo = -180;
        for (int i = 0; i < lat.length; i++) {
            if (i > 0) {
                len += OsmGeoMath.distanceMeters(lat[i - 1], lon[i - 1], lat[i], lon[i]);
            }
            minLa = Math.min(minLa, lat[i]);
            maxLa = Math.max(maxLa, lat[i]);
            minLo = Math.min(minLo, lon[i]);
            maxLo = Math.max(maxLo, lon[i]);
        }
        this.lengthM = len;
        this.minLat = minLa;
        this.maxLat = maxLa;
        this.minLon = minLo;
        this.maxLon = maxLo;
    }

    /**
     * @return the suggestion for a decoded feature, or null when it has too few riders, is bridged, or
     *         is neither off the map nor a track or path with surface "0".
     */
    public static Suggestion of(Map<String, String> props, double[] lat, double[] lon) {
        // Fewer than two vertices give no edge, and nearest(), bearing() and endsMeet() all expect
        // at least one edge.
        if (props == null || lat == null || lat.length < 2) return null;
        int riders = intOf(props.get("riders"));
        if (riders < MIN_RIDERS) return null;
        // Bridged features are never suggested.
        if (intOf(props.get("bridged")) == 1) return null;

        String last = props.get("last");
        // Recording that matches no way on the map.
        if (intOf(props.get("offmap")) == 1) {
            return new Suggestion(MISSING_TRACK, lat, lon, riders, last, 0);
        }

        // Track or path with no surface information.
        int cls = intOf(props.get("class")) & 0x0f;
        if ((cls == CLASS_TRACK || cls == CLASS_PATH) && "0".equals(props.get("surf"))) {
            return new Suggestion(NEEDS_DETAILS, lat, lon, riders, last, cls);
        }
        return null;
    }

    /** Stable across overlapping tiles: same kind and (rounded) geometry. */
    String key() {
        StringBuilder sb = new StringBuilder().append(kind);
        // Samples about four vertices at 5-decimal rounding to keep keys cheap.
        for (int i = 0; i < lat.length; i += Math.max(1, lat.length / 4)) {
            sb.append(':').append(Math.round(lat[i] * 1e5)).append(',').append(Math.round(lon[i] * 1e5));
        }
        // The last latitude is appended so two lines that share sampled vertices but end apart
        // still get different keys.
        sb.append(':').append(Math.round(lat[lat.length - 1] * 1e5));
        return sb.toString();
    }

    boolean near(double lat0, double lon0, double radiusM) {
        // 111,320 m is one degree of latitude. Example: 15 m is about 0.000135°, and at latitude
        // 60 (cos 0.5) that becomes about 0.00027° of longitude.
        double dLat = radiusM / 111_320.0;
        // The 0.01 floor caps the longitude widening at 100× near the poles instead of dividing by
        // zero.
        double dLon = dLat / Math.max(0.01, Math.cos(Math.toRadians(lat0)));
        return lat0 >= minLat - dLat && lat0 <= maxLat + dLat
                && lon0 >= minLon - dLon && lon0 <= maxLon + dLon;
    }

    /**
     * Snap to the nearest polyline edge (local equirectangular projection).
     *
     * @return {distanceM, vertexIndex (edge from vertex [i] to [i+1]), snapLat, snapLon}
     */
    double[] nearest(double lat0, double lon0) {
        // The flat projection scales longitude by the rider's latitude. This holds for the short
        // distances that near() lets through.
        double refLat = Math.cos(Math.toRadians(lat0));
        double bestD = Double.MAX_VALUE, bestLat = lat[0], bestLon = lon[0];
        int bestIdx = 0;
        for (int i = 0; i + 1 < lat.length; i++) {
            double ax = (lon[i] - lon0) * refLat * 111_320.0, ay = (lat[i] - lat0) * 111_320.0;
            double bx = (lon[i + 1] - lon0) * refLat * 111_320.0, by = (lat[i + 1] - lat0) * 111_320.0;
            double dx = bx - ax, dy = by - ay, seg = dx * dx + dy * dy;
            // t is clamped to 0..1 so the snap stays on the edge. A zero-length edge snaps to its
            // first vertex.
            double t = seg > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / seg)) : 0;
            double px = ax + t * dx, py = ay + t * dy;
            double d = Math.hypot(px, py);
            if (d < bestD) {
                bestD = d;
                bestIdx = i;
                // The snap is interpolated in degrees with the same t, because the projection is
                // linear in both axes.
                bestLat = lat[i] + (lat[i + 1] - lat[i]) * t;
                bestLon = lon[i] + (lon[i + 1] - lon[i]) * t;
            }
        }
        return new double[]{bestD, bestIdx, bestLat, bestLon};
    }

    /** Travel direction along edge {@code i}, degrees 0..360. */
    double bearing(int i) {
        return bearingDeg(lat[i], lon[i], lat[i + 1], lon[i + 1]);
    }

    static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        // atan2(dx, dy), with east first, gives a compass bearing: 0 is north and 90 is east.
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double dy = lat2 - lat1;
        double b = Math.toDegrees(Math.atan2(dx, dy));
        return b < 0 ? b + 360 : b;
    }

    private static int intOf(String v) {
        if (v == null) return 0;
        try {
            // Parsing as a double accepts "3.0", and "3.7" truncates to 3. Absent or non-numeric
            // text gives 0, which fails MIN_RIDERS.
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
