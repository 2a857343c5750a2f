/*
 * Static geometry helpers for avoid zones, working in latitude and longitude degrees held as
 * parallel arrays, with expiry times in epoch seconds and 0 meaning no expiry. circlePolygon turns
 * a circle into a polygon for both drawing and route checks. intersectsRoute gathers zone polygons
 * and hands them to routeCrossesAny, which prunes by bounding box and then relies on
 * pointInPolygon and segmentsIntersect, the latter built on cross. Distances use a flat 111320
 * metres per degree, which is close only over short distances.
 */
package com.renvaren.dmdplayground.map.avoids;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

public abstract class AvoidGeometry {

    private static final int ONE_DAY_S = 24 * 60 * 60;
    private static final int ONE_WEEK_S = 7 * ONE_DAY_S;
    private static final int ONE_MONTH_S = 30 * ONE_DAY_S;

    public static final int[] AVOID_TYPE_CODES = new int[]{
            ResourceIds2.expiryNever,
            ResourceIds2.expiryOneDay,
            ResourceIds2.expiryOneWeek,
            ResourceIds2.expiryOneMonth
    };
    public static final int[] CORNER_INDEXES = new int[]{0, 1, 2, 3};

    /**
     * A zone with until of 0 or less never expires; otherwise it counts as expired from the second
     * until is reached, so until equal to nowSeconds is already expired.
     */
    public static boolean isExpired(AvoidZone zone, long nowSeconds) {
        return zone.until > 0 && zone.until <= nowSeconds;
    }

    /**
     * Maps an option index to an absolute expiry in epoch seconds: 1, 2 and 3 add a day, a week
     * and a 30-day month, and any other option returns 0, which isExpired reads as never expiring.
     * Example: option 2 at now 1000 gives 1000 + 604800 = 605800.
     */
    public static long expiryFrom(int option, long nowSeconds) {
        switch (option) {
            case 1:
                return nowSeconds + ONE_DAY_S;
            case 2:
                return nowSeconds + ONE_WEEK_S;
            case 3:
                return nowSeconds + ONE_MONTH_S;
            default:
                return 0L;
        }
    }

    /**
     * Any kind other than circle or road, null included, maps to the area type.
     */
    public static int typeCode(String kind) {
        if ("circle".equals(kind)) {
            return ResourceIds2.avoidTypeCircle;
        }
        if ("road".equals(kind)) {
            return ResourceIds2.avoidTypeRoad;
        }
        return ResourceIds2.avoidTypeArea;
    }

    /**
     * Null becomes an empty string, and whitespace is stripped before the cap, so the result holds
     * at most 80 characters.
     */
    public static String trimLabel(String label) {
        String clean = label == null ? "" : label.trim();
        return clean.length() > 80 ? clean.substring(0, 80) : clean;
    }

    /**
     * Always a circle of 60 metre radius at the given point, with mode block or avoid.
     */
    public static AvoidZone createAvoid(String id, double lat, double lon, boolean hardBlock) {
        return AvoidZone.createCircle(id, lat, lon, 60,
                hardBlock ? "block" : "avoid");
    }

    /**
     * Returns {minLat, minLon, maxLat, maxLon}, in that order. The start values are inverted world
     * extremes, so an empty vertex array leaves min above max. A circle's vertex pass reads its
     * stored points, and its radius is then added in degrees around them.
     */
    public static double[] boundingBox(AvoidZone zone) {
        double minLat = 90.0;
        double maxLat = -90.0;
        double minLon = 180.0;
        double maxLon = -180.0;
        for (int i = 0; i < zone.lats.length; i++) {
            minLat = Math.min(minLat, zone.lats[i]);
            maxLat = Math.max(maxLat, zone.lats[i]);
            minLon = Math.min(minLon, zone.lngs[i]);
            maxLon = Math.max(maxLon, zone.lngs[i]);
        }
        if ("circle".equals(zone.kind)) {
            // 111320 m per degree of latitude
            double dLat = zone.radiusM / 111320.0;
            // Longitude degrees shrink with cos(latitude); clamping at 0.05 keeps the division
            // finite near the poles. Example: 60 m at latitude 60 gives dLat about 0.00054 and
            // dLon about 0.00108, since cos is 0.5.
            double cosLat = Math.max(0.05, Math.cos(Math.toRadians(zone.lats[0])));
            double dLon = zone.radiusM / (111320.0 * cosLat);
            minLat -= dLat;
            maxLat += dLat;
            minLon -= dLon;
            maxLon += dLon;
        }
        return new double[]{minLat, minLon, maxLat, maxLon};
    }

    /**
     * Returns {lats, lons} with points vertices evenly spaced around the centre, using the same
     * clamped cosine as boundingBox. Example: 24 points step 15 degrees, and i = 6 sits at angle
     * pi/2, due north at lat + dLat. Zero points yields empty arrays.
     */
    public static double[][] circlePolygon(double lat,
                                           double lon,
                                           int radiusM,
                                           int points) {
        double[] poly0 = new double[points];
        double[] poly1 = new double[points];
        double dLat = radiusM / 111320.0;
        double cosLat = Math.max(0.05, Math.cos(Math.toRadians(lat)));
        double dLon = radiusM / (111320.0 * cosLat);
        for (int i = 0; i < points; i++) {
            double angle = 2.0 * Math.PI * i / points;
            poly0[i] = lat + dLat * Math.sin(angle);
            poly1[i] = lon + dLon * Math.cos(angle);
        }
        return new double[][]{poly0, poly1};
    }

    /**
     * Null zones means no crossing. Road zones are left out; circles become 24-vertex polygons and
     * other kinds pass their stored vertices as they are.
     */
    public static boolean intersectsRoute(double[] routeLats,
                                          double[] routeLons,
                                          List<AvoidZone> zones,
                                          long nowSeconds) {
        if (zones == null) {
            return false;
        }
        List<double[][]> polygons = new ArrayList<>();
        for (AvoidZone zone : zones) {
            if (!zone.isBlock() || !zone.isExpired(nowSeconds) || "road".equals(zone.kind)) {
                continue;
            }
            if ("circle".equals(zone.kind)) {
                polygons.add(circlePolygon(zone.lats[0], zone.lngs[0], zone.radiusM, 24));
            } else {
                polygons.add(new double[][]{zone.lats, zone.lngs});
            }
        }
        return routeCrossesAny(routeLats, routeLons, polygons);
    }

    /**
     * When blocking is not disabled, or zones is null, the same list instance comes back;
     * otherwise a new list in the same order holds each block zone's avoid-mode copy and other
     * zones unchanged.
     */
    public static List<AvoidZone> asAvoidances(List<AvoidZone> zones, boolean disableBlocking) {
        if (!disableBlocking || zones == null) {
            return zones;
        }
        List<AvoidZone> out = new ArrayList<>(zones.size());
        for (AvoidZone zone : zones) {
            out.add(zone.isBlock() ? zone.withMode("avoid") : zone);
        }
        return out;
    }

    /**
     * Fewer than two route points or null inputs never cross. Each polygon is bounded once, and
     * route segments whose box misses that bound are skipped cheaply; the rest are tested by end
     * point inside, then against every edge, returning on the first hit.
     */
    public static boolean routeCrossesAny(double[] routeLats,
                                          double[] routeLons,
                                          List<double[][]> polygons) {
        if (routeLats == null || routeLats.length < 2 || polygons == null) {
            return false;
        }
        for (double[][] polygon : polygons) {
            // Fewer than three vertices cannot enclose an area.
            if (polygon == null || polygon[0].length < 3) {
                continue;
            }
            double minLat = 90.0;
            double maxLat = -90.0;
            double minLon = 180.0;
            double maxLon = -180.0;
            for (int i = 0; i < polygon[0].length; i++) {
                minLat = Math.min(minLat, polygon[0][i]);
                maxLat = Math.max(maxLat, polygon[0][i]);
                minLon = Math.min(minLon, polygon[1][i]);
                maxLon = Math.max(maxLon, polygon[1][i]);
            }
            for (int j = 1; j < routeLats.length; j++) {
                double segMinLat = Math.min(routeLats[j - 1], routeLats[j]);
                double segMaxLat = Math.max(routeLats[j - 1], routeLats[j]);
                double segMinLon = Math.min(routeLons[j - 1], routeLons[j]);
                double segMaxLon = Math.max(routeLons[j - 1], routeLons[j]);
                if (segMaxLat < minLat || segMinLat > maxLat
                        || segMaxLon < minLon || segMinLon > maxLon) {
                    continue;
                }
                if (pointInPolygon(polygon[0], polygon[1], routeLats[j], routeLons[j])) {
                    return true;
                }
                // prev starts at the last vertex, so the first edge tested closes the ring from
                // last back to first.
                for (int k = 0, prev = polygon[0].length - 1; k < polygon[0].length; prev = k++) {
                    if (segmentsIntersect(routeLats[j - 1], routeLons[j - 1],
                            routeLats[j], routeLons[j],
                            polygon[0][prev], polygon[1][prev],
                            polygon[0][k], polygon[1][k])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * d1 and d2 give the sides of line CD that A and B lie on, d3 and d4 the sides of AB for C and
     * D. Products at or below zero mean opposite sides or touching, so shared endpoints count. The
     * last clause rejects A and B both lying on the line through CD.
     */
    public static boolean segmentsIntersect(double ax,
                                            double ay,
                                            double bx,
                                            double by,
                                            double cx,
                                            double cy,
                                            double dx,
                                            double dy) {
        double d1 = cross(cx, cy, dx, dy, ax, ay);
        double d2 = cross(cx, cy, dx, dy, bx, by);
        double d3 = cross(ax, ay, bx, by, cx, cy);
        double d4 = cross(ax, ay, bx, by, dx, dy);
        if (d1 * d2 <= 0 && d3 * d4 <= 0 && (d1 != 0 || d2 != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Z component of (A - O) x (B - O): positive when B turns counterclockwise from A around O,
     * negative when clockwise, zero when collinear.
     */
    public static double cross(double ox,
                               double oy,
                               double ax,
                               double ay,
                               double bx,
                               double by) {
        return (ax - ox) * (by - oy) - (ay - oy) * (bx - ox);
    }

    /**
     * Even-odd ray cast: each edge that straddles lat and crosses it at a greater longitude than
     * the point flips inside. The straddle test runs first, so the division never sees two equal
     * end latitudes.
     */
    public static boolean pointInPolygon(double[] lats,
                                         double[] lons,
                                         double lat,
                                         double lon) {
        boolean inside = false;
        int i = 0;
        for (int j = lats.length - 1; i < lats.length; j = i++) {
            if ((lats[i] > lat) != (lats[j] > lat)
                    && lon < (lons[j] - lons[i]) * (lat - lats[i]) / (lats[j] - lats[i]) + lons[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Keeps maxPoints vertices at evenly rounded indices, first and last included. Example: 10
     * vertices down to 4 gives indices 0, 3, 6, 9. When already small enough or maxPoints is under
     * 2, the input arrays themselves are returned.
     */
    public static double[][] decimatePolygon(double[] lats, double[] lons, int maxPoints) {
        if (lats.length <= maxPoints || maxPoints < 2) {
            return new double[][]{lats, lons};
        }
        double[] outLats = new double[maxPoints];
        double[] outLons = new double[maxPoints];
        for (int i = 0; i < maxPoints; i++) {
            int index = (int) Math.round((double) i * (lats.length - 1) / (double) (maxPoints - 1));
            outLats[i] = lats[index];
            outLons[i] = lons[index];
        }
        return new double[][]{outLats, outLons};
    }
}
