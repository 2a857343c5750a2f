package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Normalized geometry for one {@link Drawing}.
 *
 * <p>Drawings carry a {@code drawing_type} plus a JSON {@code drawing_data}
 * blob. This type turns that into one consistent shape (marker / polyline /
 * polygon / rectangle, or a circle) so callers can render and interact with
 * markers and areas uniformly.
 */
public final class MapShape {
    public final Drawing drawing;
    public final String type;
    public final double[] lats;
    public final double[] lngs;
    /** Circle radius in metres; {@code 0} for every non-circle type. */
    public final double radius;

    public MapShape(Drawing drawing, String type, double[] lats, double[] lngs, double radius) {
        this.drawing = drawing;
        this.type = type;
        this.lats = lats;
        this.lngs = lngs;
        this.radius = radius;
    }

    public boolean isMarker()   { return "marker".equals(type); }
    public boolean isCircle()   { return "circle".equals(type); }
    public boolean isPolyline() { return "polyline".equals(type); }

    /** A filled area (polygon, rectangle or circle) rather than a line or pin. */
    public boolean isArea() { return !isMarker() && !isPolyline(); }

    /**
     * Parse a {@link Drawing} into a shape, or {@code null} when the type is
     * unknown or the payload is malformed / out of range.
     */
    public static MapShape fromDrawing(Drawing drawing) {
        // Yields null rather than throwing for a null drawing, an unknown type, or a payload that
        // is blank, unparseable or out of range.
        if (drawing == null) return null;
        String type = drawing.getDrawingType();
        String data = drawing.getDrawingData();
        if (type == null || data == null || data.trim().isEmpty()) return null;
        try {
            switch (type) {
                case "marker": {
                    JSONObject o = new JSONObject(data);
                    double lat = o.optDouble("lat", Double.NaN);
                    double lng = o.optDouble("lng", Double.NaN);
                    // A pin at exactly 0,0 is rejected. Polygon and polyline vertices get no such
                    // check.
                    if (!isValidLatLng(lat, lng) || isZero(lat, lng)) return null;
                    return new MapShape(drawing, type,
                            new double[]{lat}, new double[]{lng}, 0);
                }
                case "circle": {
                    JSONObject o = new JSONObject(data);
                    double lat = o.optDouble("lat", Double.NaN);
                    double lng = o.optDouble("lng", Double.NaN);
                    double radius = o.optDouble("radius", Double.NaN);
                    if (!isValidLatLng(lat, lng) || isZero(lat, lng)) return null;
                    // Written as !(radius > 0) so that a missing radius (NaN) is rejected along
                    // with zero and negatives.
                    if (!(radius > 0) || Double.isInfinite(radius)) return null;
                    return new MapShape(drawing, type,
                            new double[]{lat}, new double[]{lng}, radius);
                }
                case "rectangle": {
                    JSONObject o = new JSONObject(data);
                    double north = o.optDouble("north", Double.NaN);
                    double south = o.optDouble("south", Double.NaN);
                    double east  = o.optDouble("east", Double.NaN);
                    double west  = o.optDouble("west", Double.NaN);
                    if (!isValidLatLng(north, east) || !isValidLatLng(south, west)) return null;
                    // Min/max ordering accepts swapped edges. A west value greater than east is
                    // read as the span between them, not as a box wrapping across ±180.
                    double n = Math.max(north, south), s = Math.min(north, south);
                    double e = Math.max(east, west),  w = Math.min(east, west);
                    if (n == s || e == w) return null; // degenerate box draws nothing
                    // Corners go NW, NE, SE, SW and the first is not repeated. For example, n=10,
                    // s=5, e=3, w=1 gives (10,1) (10,3) (5,3) (5,1).
                    return new MapShape(drawing, type,
                            new double[]{n, n, s, s},
                            new double[]{w, e, e, w}, 0);
                }
                case "polygon":
                case "polyline": {
                    JSONArray arr = new JSONArray(data);
                    // Sized for every entry. Non-object or out-of-range points are skipped and the
                    // arrays are trimmed to n afterwards.
                    double[] lats = new double[arr.length()];
                    double[] lngs = new double[arr.length()];
                    int n = 0;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject p = arr.optJSONObject(i);
                        if (p == null) continue;
                        double lat = p.optDouble("lat", Double.NaN);
                        double lng = p.optDouble("lng", Double.NaN);
                        if (!isValidLatLng(lat, lng)) continue;
                        lats[n] = lat;
                        lngs[n] = lng;
                        n++;
                    }
                    // The minimum counts only the points that survived the checks above.
                    int minPoints = "polygon".equals(type) ? 3 : 2;
                    if (n < minPoints) return null;
                    return new MapShape(drawing, type, copyPrefix(lats, n), copyPrefix(lngs, n), 0);
                }
                default: return null;
            }
        } catch (Exception e) {
            // Also catches a payload with the wrong top-level JSON shape, such as an object for a
            // polygon.
            return null;
        }
    }

    /**
     * Closed ring (rectangle ring, polygon ring, or a tessellated circle).
     * {@code null} when this is not an area shape.
     */
    public double[][] outlinePoints(int circleSegments) {
        // Rings are not explicitly closed. Polygons and rectangles return the stored arrays
        // themselves.
        if (!isArea()) return null;
        if (!isCircle()) return new double[][]{lats, lngs};
        int segments = Math.max(8, circleSegments);
        double centerLat = lats[0], centerLng = lngs[0];
        // Uses about 111320 m per degree of latitude. Longitude is widened by 1/cos(lat): 1000 m
        // is about 0.00898° of latitude, and at 60° it is about 0.01797° of longitude. The 1e-6
        // floor avoids dividing by zero at the poles.
        double latDelta = radius / 111320.0;
        double cosLat = Math.max(1e-6, Math.cos(Math.toRadians(centerLat)));
        double lngDelta = radius / (cosLat * 111320.0);

        double[] circleLats = new double[segments];
        double[] circleLngs = new double[segments];
        for (int i = 0; i < segments; i++) {
            // At a=0 the point lies due east of the centre, and the points advance
            // counter-clockwise in lat/lng.
            double a = (Math.PI * 2 * i) / segments;
            circleLats[i] = centerLat + Math.sin(a) * latDelta;
            circleLngs[i] = centerLng + Math.cos(a) * lngDelta;
        }
        return new double[][]{circleLats, circleLngs};
    }

    /** Marker or circle position, otherwise the middle of the bounding box. */
    public double[] center() {
        if (isMarker() || isCircle()) return new double[]{lats[0], lngs[0]};
        double[] b = bounds();
        // This is the bounding-box middle, not the polygon centroid.
        return new double[]{(b[0] + b[2]) / 2.0, (b[1] + b[3]) / 2.0};
    }

    /**
     * Bounding box as {@code [minLat, minLng, maxLat, maxLng]}. A circle's
     * extent is approximated from its radius against latitude.
     */
    public double[] bounds() {
        if (isCircle()) {
            double dLat = radius / 111320.0;
            double dLng = radius / (111320.0 * Math.max(1e-6, Math.cos(Math.toRadians(lats[0]))));
            return new double[]{lats[0] - dLat, lngs[0] - dLng, lats[0] + dLat, lngs[0] + dLng};
        }
        // Built by fromDrawing, non-circle shapes always have points, so these sentinels are
        // always replaced.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (int i = 0; i < lats.length; i++) {
            minLat = Math.min(minLat, lats[i]); maxLat = Math.max(maxLat, lats[i]);
            minLng = Math.min(minLng, lngs[i]); maxLng = Math.max(maxLng, lngs[i]);
        }
        return new double[]{minLat, minLng, maxLat, maxLng};
    }

    /**
     * Representative point of this shape for a position: the nearest point
     * along a polyline (its first point when the position is unknown), or the
     * centre of any other shape.
     */
    public double[] snapTo(double lat, double lng) {
        if (!isPolyline()) return center();
        // An unknown position falls back to the polyline's first point.
        if (Double.isNaN(lat) || Double.isNaN(lng)) return new double[]{lats[0], lngs[0]};
        return nearestPoint(lat, lng);
    }

    /**
     * Nearest point on the polyline to a coordinate: planar segment projection
     * in a locally-scaled lat/lng space.
     */
    public double[] nearestPoint(double lat, double lng) {
        // Longitude differences are scaled by the query latitude's cosine. The squared values only
        // rank segments and are not metres.
        double cosLat = Math.cos(Math.toRadians(lat));
        double bestD2 = Double.MAX_VALUE;
        double bestLat = lats[0], bestLng = lngs[0];
        for (int i = 0; i + 1 < lats.length; i++) {
            // segment start relative to the query point
            double ax = (lngs[i] - lng) * cosLat, ay = lats[i] - lat;
            double dx = (lngs[i + 1] - lng) * cosLat - ax, dy = lats[i + 1] - lat - ay;
            double t = 0;
            double len2 = dx * dx + dy * dy;
            // t is where the query projects onto the segment. A zero-length segment keeps t=0, its
            // start point.
            if (len2 > 0) t = -(ax * dx + ay * dy) / len2;
            t = Math.max(0, Math.min(1, t));
            double qx = ax + dx * t;
            double qy = ay + dy * t;
            double d2 = qx * qx + qy * qy;
            if (d2 < bestD2) {
                bestD2 = d2;
                // The result is interpolated in raw lat/lng using the scaled-space t.
                bestLng = lngs[i] + t * (lngs[i + 1] - lngs[i]);
                bestLat = lats[i] + t * (lats[i + 1] - lats[i]);
            }
        }
        // A single point never enters the loop.
        if (lats.length == 1) {
            bestLat = lats[0]; bestLng = lngs[0];
        }
        return new double[]{bestLat, bestLng};
    }

    /**
     * Returns the input array itself when nothing needs trimming.
     */
    public static double[] copyPrefix(double[] arr, int n) {
        if (arr.length == n) return arr;
        double[] out = new double[n];
        System.arraycopy(arr, 0, out, 0, n);
        return out;
    }

    public static boolean isValidLatLng(double lat, double lng) {
        // Both bounds are inclusive.
        return !Double.isNaN(lat) && !Double.isNaN(lng)
                && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    public static boolean isZero(double lat, double lng) {
        return lat == 0.0 && lng == 0.0;
    }
}
