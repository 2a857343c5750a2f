package com.renvaren.dmdplayground.hub.groups;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed geometry for one drawing.
 *
 * <p>The kinds understood are: a marker (point), a circle, a rectangle, a polyline (route) and a
 * polygon (area). Anything else - or anything that doesn't parse into valid coordinates - yields
 * null, which callers treat as "skip this drawing".
 */
public final class GroupDrawingShape {

    public final Drawing drawing;
    public final String type;
    /** Parallel arrays; a marker or circle has one vertex, a polyline/polygon has many. Never empty. */
    public final double[] lats;
    public final double[] lons;
    /** Metres; only meaningful for {@code circle}, zero otherwise. */
    public final double radiusM;

    private GroupDrawingShape(Drawing drawing, String type, double[] lats, double[] lons, double radiusM) {
        this.drawing = drawing;
        this.type = type;
        this.lats = lats;
        this.lons = lons;
        this.radiusM = radiusM;
    }

    /** Parse a drawing, or null when its type is unknown or its data has no valid geometry. */
    public static GroupDrawingShape of(Drawing drawing) {
        if (drawing == null) return null;
        String type = drawing.getDrawingType();
        String data = drawing.getDrawingData();
        // Blank data is rejected before parsing; any JSON or type error in the branches below is
        // caught and also yields null.
        if (type == null || data == null || data.trim().isEmpty()) return null;
        try {
            switch (type) {
                case "marker": {
                    JSONObject g = new JSONObject(data);
                    double lat = g.optDouble("lat", Double.NaN);
                    double lng = g.optDouble("lng", Double.NaN);
                    // Exactly 0,0 counts as an unset position and is rejected for markers and
                    // circles. Polyline vertices and rectangle edges are not checked for it.
                    if (!validPoint(lat, lng) || isNullIsland(lat, lng)) return null;
                    return new GroupDrawingShape(drawing, type, new double[]{lat}, new double[]{lng}, 0.0);
                }
                case "circle": {
                    // Centre and radius as top level fields: {"lat":..,"lng":..,"radius":..}.
                    JSONObject g = new JSONObject(data);
                    double lat = g.optDouble("lat", Double.NaN);
                    double lng = g.optDouble("lng", Double.NaN);
                    double radius = g.optDouble("radius", Double.NaN);
                    if (!validPoint(lat, lng) || isNullIsland(lat, lng)) return null;
                    // The radius must be finite and strictly positive. Zero, a negative value, NaN
                    // or infinity rejects the whole circle.
                    if (Double.isNaN(radius) || radius <= 0 || Double.isInfinite(radius)) return null;
                    return new GroupDrawingShape(drawing, type, new double[]{lat}, new double[]{lng}, radius);
                }
                case "rectangle": {
                    // Four corners spanning the north and south edges, in the order NW, NE, SE, SW.
                    JSONObject g = new JSONObject(data);
                    double north = g.optDouble("north", Double.NaN);
                    double south = g.optDouble("south", Double.NaN);
                    double east = g.optDouble("east", Double.NaN);
                    double west = g.optDouble("west", Double.NaN);
                    // Pairing the edges this way checks both latitudes against ±90 and both
                    // longitudes against ±180.
                    if (!validPoint(north, east) || !validPoint(south, west)) return null;
                    // Normalise rather than depend on which corner was given as which edge.
                    double n = Math.max(north, south);
                    double s = Math.min(north, south);
                    double e = Math.max(east, west);
                    double w = Math.min(east, west);
                    // A box with zero height or zero width has no interior and is rejected. For
                    // example, north=10 and south=20 normalise to n=20, s=10.
                    if (n == s || e == w) return null;
                    return new GroupDrawingShape(drawing, type,
                            new double[]{n, n, s, s},
                            new double[]{w, e, e, w}, 0.0);
                }
                case "polyline":
                case "polygon": {
                    // Entries that are not objects or are out of range are skipped rather than
                    // failing the shape. The arrays are sized for the worst case and trimmed to n
                    // afterwards.
                    JSONArray pts = new JSONArray(data);
                    double[] lats = new double[pts.length()];
                    double[] lons = new double[pts.length()];
                    int n = 0;
                    for (int i = 0; i < pts.length(); i++) {
                        JSONObject g = pts.optJSONObject(i);
                        if (g == null) continue;
                        double lat = g.optDouble("lat", Double.NaN);
                        double lng = g.optDouble("lng", Double.NaN);
                        if (!validPoint(lat, lng)) continue;
                        lats[n] = lat;
                        lons[n] = lng;
                        n++;
                    }
                    // A polygon needs three corners to be an area at all.
                    int needed = "polygon".equals(type) ? 3 : 2;
                    if (n < needed) return null;
                    return new GroupDrawingShape(drawing, type, trim(lats, n), trim(lons, n), 0.0);
                }
                default:
                    return null;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean validPoint(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) return false;
        return !(lat < -90 || lat > 90 || lng < -180 || lng > 180);
    }

    private static double[] trim(double[] values, int n) {
        // When nothing was skipped, the input array itself is returned and no copy is made.
        if (values.length == n) return values;
        double[] trimmed = new double[n];
        System.arraycopy(values, 0, trimmed, 0, n);
        return trimmed;
    }

    public boolean isMarker() { return "marker".equals(type); }
    public boolean isLine() { return "polyline".equals(type); }
    public boolean isCircle() { return "circle".equals(type); }
    /** Polygons, rectangles and circles - anything with an interior. */
    public boolean isArea() { return !isMarker() && !isLine(); }

    /**
     * The outline of an area as parallel lat/lng arrays. A circle is approximated as a closed
     * ring of {@code segments} vertices (at least eight) so the overlay can fill it as a polygon.
     * Null for any non-area type.
     */
    public double[][] ring(int segments) {
        if (!isArea()) return null;
        // of() only builds five types, so an area here is a polygon, rectangle or circle. A
        // rectangle's ring is its four corners, with the first corner not repeated.
        if (!isCircle()) {
            // A finished, closed area: the vertices are the ring.
            return new double[][]{lats, lons};
        }
        int n = Math.max(8, segments);
        double centreLat = lats[0];
        double centreLng = lons[0];
        // These are offsets in degrees. A 1000 m radius gives dLat ≈ 0.00898. At 60° latitude cos
        // is 0.5, so dLng ≈ 0.01797. The 1e-6 floor keeps the divisor non-zero at the poles.
        double dLat = radiusM / M_PER_DEG_LAT;
        double dLng = radiusM / (M_PER_DEG_LAT * Math.max(1e-6, Math.cos(Math.toRadians(centreLat))));
        double[] outLats = new double[n];
        double[] outLngs = new double[n];
        for (int i = 0; i < n; i++) {
            // The angle steps evenly from 0. Sine drives latitude and cosine drives longitude, so
            // vertex 0 lies due east of the centre.
            double a = 2.0 * Math.PI * i / n;
            outLats[i] = centreLat + Math.sin(a) * dLat;
            outLngs[i] = centreLng + Math.cos(a) * dLng;
        }
        return new double[][]{outLats, outLngs};
    }

    /** Bounding box as {minLat, minLng, maxLat, maxLng}, for framing the camera on a drawing. */
    public double[] bounds() {
        if (isCircle()) {
            // lats/lons are a single vertex here, not an extent.
            double dLat = radiusM / M_PER_DEG_LAT;
            double dLng = radiusM / (M_PER_DEG_LAT * Math.max(1e-6, Math.cos(Math.toRadians(lats[0]))));
            return new double[]{lats[0] - dLat, lons[0] - dLng, lats[0] + dLat, lons[0] + dLng};
        }
        // These starting values are replaced by the first vertex. The arrays are never empty, so
        // the starting values never reach the result.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (int i = 0; i < lats.length; i++) {
            minLat = Math.min(minLat, lats[i]);
            maxLat = Math.max(maxLat, lats[i]);
            minLng = Math.min(minLng, lons[i]);
            maxLng = Math.max(maxLng, lons[i]);
        }
        return new double[]{minLat, minLng, maxLat, maxLng};
    }

    /** The point of a marker or circle, otherwise the centre of the bounding box. */
    public double[] centre() {
        if (isMarker() || isCircle()) return new double[]{lats[0], lons[0]};
        double[] b = bounds();
        return new double[]{(b[0] + b[2]) / 2.0, (b[1] + b[3]) / 2.0};
    }

    /**
     * Where a car *at this position* should be steered for this drawing.
     *
     * <p>For anything but a polyline it is the centre. For a polyline it is the nearest point on
     * the line, or the first vertex when the position is unknown (NaN).
     */
    public double[] navigateTarget(double latitude, double longitude) {
        if (!isLine()) return centre();
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            // Without a position fix there is no leg to select; use the first vertex.
            return new double[]{lats[0], lons[0]};
        }
        return nearestPointOnLine(latitude, longitude);
    }

    /**
     * The point on the polyline closest to the given position: a vertex, or the foot of a
     * perpendicular on a segment - whichever is nearer.
     *
     * <p>Cheap planar projection in a local frame, with longitude scaled by the cosine of the
     * given latitude.
     */
    public double[] nearestPointOnLine(double latitude, double longitude) {
        // The longitude scale is taken at the car's latitude and applied to every segment.
        double cosLat = Math.cos(Math.toRadians(latitude));
        double bestLat = lats[0];
        double bestLng = lons[0];
        double bestD2 = Double.MAX_VALUE;
        // Distances are compared squared, in (scaled) degrees.
        for (int i = 0; i + 1 < lats.length; i++) {
            // Work in a frame where the car is the origin, with longitude scaled to lat degrees
            // so one unit in x and one unit in y are the same distance.
            double ax = (lons[i] - longitude) * cosLat;
            double ay = lats[i] - latitude;
            double bx = (lons[i + 1] - longitude) * cosLat;
            double by = lats[i + 1] - latitude;
            double abx = bx - ax;
            double aby = by - ay;
            double len2 = abx * abx + aby * aby;
            // t is the car's projection onto A→B as a fraction of the segment. Clamping to [0,1]
            // keeps the foot on the segment, so an end vertex wins when the perpendicular falls
            // outside it. A repeated vertex (len2 = 0) uses A.
            double t = len2 <= 0.0 ? 0.0 : (-(ax * abx + ay * aby) / len2);
            if (t < 0.0) t = 0.0;
            else if (t > 1.0) t = 1.0;
            double px = ax + t * abx;
            double py = ay + t * aby;
            double d2 = px * px + py * py;
            if (d2 < bestD2) {
                bestD2 = d2;
                // Interpolating raw degrees with the same t gives the same point, because the
                // longitude scaling is linear.
                bestLat = lats[i] + t * (lats[i + 1] - lats[i]);
                bestLng = lons[i] + t * (lons[i + 1] - lons[i]);
            }
        }
        if (lats.length == 1) {
            return new double[]{lats[0], lons[0]};
        }
        return new double[]{bestLat, bestLng};
    }

    /** Great-circle distance in metres. */
    public static double distanceM(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // This is haversine. Clamping to 1 keeps asin defined when rounding pushes sqrt(a) just
        // above 1 for near-antipodal points.
        return 2 * EARTH_R * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private static boolean isNullIsland(double lat, double lng) {
        return lat == 0.0 && lng == 0.0;
    }

    private static final double EARTH_R = 6_371_000.0;

    /** Metres per degree of latitude. */
    private static final double M_PER_DEG_LAT = 111_320.0;
}
