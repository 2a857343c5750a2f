package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks a route line against its points: counts spokes (out-and-back
 * excursions of the line) and flags a line much longer than the points.
 */
public abstract class RouteComparison {

    /** "DMD", "DMD-osm", "DMD2", etc. case-insensitive match. */
    public static final Pattern dmdPattern =
            Pattern.compile("^\\s*DMD(\\b|\\d)", Pattern.CASE_INSENSITIVE);

    public static boolean isDmdName(String name) {
        // Leading whitespace is allowed; "DMD-osm" and "DMD2" match, "DMDX" does not.
        return name != null && dmdPattern.matcher(name).find();
    }

    /** Haversine distance in metres. */
    public static double distanceBetween(GpxPoint a, GpxPoint b) {
        return haversine(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    /** Haversine distance in metres between two {lat, lon} pairs. */
    public static double distanceBetweenCoords(double[] a, double[] b) {
        return haversine(a[0], a[1], b[0], b[1]);
    }

    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double sDlat = Math.sin(dLat / 2);
        double sDlon = Math.sin(dLon / 2);
        double a = sDlat * sDlat
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * sDlon * sDlon;
        // Clamped because rounding can push sqrt(a) above 1, where asin returns NaN.
        double c = 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
        // Mean Earth radius in metres.
        return 6_371_008.8 * c;
    }

    /** True when {@link #analyzeRoute} accepts the line. */
    public static boolean isAcceptable(List<GpxPoint> route, List<GpxPoint> reference) {
        return analyzeRoute(route, reference).ok;
    }

    /** True for an error that starts with "ROUTE_LINE_REFUSED: ". */
    public static boolean isRouteRefused(String error) {
        return error != null && error.startsWith("ROUTE_LINE_REFUSED: ");
    }

    /**
     * Verdict plus the evidence behind it.
     *
     * ok:      the line was accepted
     * reason:  "spokes" or "too_long"; null when {@code ok}
     * spokes:  spokes counted on the line
     * lineKm:  length of the line
     * pointKm: length of the points
     */
    public static final class RouteQualityResult {
        public final boolean ok;
        public final String reason;
        public final int spokes;
        public final double lineKm;
        public final double pointKm;

        public RouteQualityResult(boolean ok, String reason, int spokes, double lineKm, double pointKm) {
            this.ok = ok;
            this.reason = reason;
            this.spokes = spokes;
            this.lineKm = lineKm;
            this.pointKm = pointKm;
        }

        @Override
        public String toString() {
            double l = Math.round(lineKm * 10) / 10.0;
            double p = Math.round(pointKm * 10) / 10.0;
            return (ok ? "ok" : reason) + " (" + spokes + " spokes, line "
                    + l + " km for " + p + " km of points)";
        }
    }

    private static final double DETOUR_CHANNEL_M = 80.0;
    private static final double DETOUR_SCAN_STEP_M = 300.0;
    private static final double DETOUR_FOCUS_M = DETOUR_SCAN_STEP_M / 2;
    private static final double DETOUR_BRIDGE_M = 150.0;
    private static final double DETOUR_SPOKE_BRIDGED_M = 30.0;
    private static final double DETOUR_SPOKE_M = 180.0;
    /** Spokes closer than this along the line count as one. */
    private static final double DETOUR_MIN_SPACING_M = 600.0;

    public static RouteQualityResult analyzeRoute(List<GpxPoint> route, List<GpxPoint> reference) {
        // A null list counts as empty.
        List<GpxPoint> rt = route != null ? route : Collections.emptyList();
        List<GpxPoint> ref = reference != null ? reference : Collections.emptyList();
        double lineM = 0.0;
        for (int i = 1; i < rt.size(); i++) {
            lineM += distanceBetween(rt.get(i - 1), rt.get(i));
        }
        List<Double> refSteps = new ArrayList<>(Math.max(0, ref.size() - 1));
        double refM = 0.0;
        for (int i = 1; i < ref.size(); i++) {
            double d = distanceBetween(ref.get(i - 1), ref.get(i));
            refM += d;
            refSteps.add(d);
        }
        int spokes = countDetours(rt, ref);
        // A single spoke is tolerated; two or more reject the line.
        if (spokes > 1) {
            return new RouteQualityResult(false, "spokes", spokes, lineM / 1000.0, refM / 1000.0);
        }
        // Needs at least 20 points, e.g. a 100 m median step and 10 km of points reject a 21 km
        // line.
        if (ref.size() >= 20 && refM > 0) {
            Collections.sort(refSteps);
            // The upper median when the count is even.
            double median = refSteps.get(refSteps.size() / 2);
            // Densely spaced points, but a line more than twice as long.
            if (median < 300.0 && lineM > 2.0 * refM) {
                return new RouteQualityResult(false, "too_long", spokes, lineM / 1000.0, refM / 1000.0);
            }
        }
        return new RouteQualityResult(true, null, spokes, lineM / 1000.0, refM / 1000.0);
    }

    /**
     * The {lat, lon} at distance {@code targetCum} along {@code pts}, given
     * the cumulative distances {@code cum}; the search starts at {@code startFrom}.
     */
    public static double[] interpolatePoint(List<GpxPoint> pts, double[] cum, double targetCum, int startFrom) {
        int n = pts.size();
        int lo = 1;
        // Clamped to 1..n-1 so j-1 and j name a real segment; needs at least two points.
        int j = Math.max(lo, Math.min(n - 1, startFrom));
        while (j > lo && cum[j - 1] > targetCum) j--;
        while (j < n - 1 && cum[j] < targetCum) j++;
        // Targets before the start or past the end clamp frac to 0 or 1; a zero-length segment
        // yields its start point.
        double span = cum[j] - cum[j - 1];
        double frac = span > 0
                ? Math.max(0.0, Math.min(1.0, (targetCum - cum[j - 1]) / span)) : 0.0;
        GpxPoint a = pts.get(j - 1);
        GpxPoint b = pts.get(j);
        return new double[] {
                a.getLatitude() + (b.getLatitude() - a.getLatitude()) * frac,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * frac
        };
    }

    /**
     * Counts spokes: inner points of the line, at least 300 m from both
     * ends, where the line goes out and comes back on itself (the points
     * 300 m and 150 m before and after lie within 30 m of each other while
     * the point itself is at least 180 m from them), that are not within
     * 80 m of a reference point. Candidates less than 600 m apart count once.
     */
    public static int countDetours(List<GpxPoint> pts, List<GpxPoint> reference) {
        int n = pts.size();
        if (n < 3) return 0;
        double[] cum = new double[n];
        for (int i = 1; i < n; i++) {
            cum[i] = cum[i - 1] + distanceBetween(pts.get(i - 1), pts.get(i));
        }
        double total = cum[n - 1];
        int count = 0;
        double lastSpokeM = Double.NEGATIVE_INFINITY;
        scan:
        for (int j = 1; j < n - 1; j++) {
            // Both 300 m windows must fit inside the line.
            if (cum[j] < DETOUR_SCAN_STEP_M || total - cum[j] < DETOUR_SCAN_STEP_M) continue;
            GpxPoint cp = pts.get(j);
            double prevBit =
                    distanceBetween(pts.get(j - 1), cp);
            double nextBit =
                    distanceBetween(cp, pts.get(j + 1));
            // Only a point next to a leg of at least 150 m can be a spoke tip.
            if (Math.max(prevBit, nextBit) < DETOUR_BRIDGE_M) continue;
            double[] pA = interpolatePoint(pts, cum, cum[j] - DETOUR_SCAN_STEP_M, j);
            double[] pB = interpolatePoint(pts, cum, cum[j] + DETOUR_SCAN_STEP_M, j + 1);
            // The line must return to within 30 m of where it was 300 m earlier.
            if (distanceBetweenCoords(pA, pB) > DETOUR_SPOKE_BRIDGED_M) continue;
            double[] chord = {cp.getLatitude(), cp.getLongitude()};
            // The tip must lie at least 180 m out, so small wiggles are not counted.
            if (distanceBetweenCoords(pA, chord) < DETOUR_SPOKE_M
                    || distanceBetweenCoords(pB, chord) < DETOUR_SPOKE_M) continue;
            double half = DETOUR_FOCUS_M;
            // The same return must also hold at 150 m, so the line doubles back along its whole
            // length.
            if (distanceBetweenCoords(
                    interpolatePoint(pts, cum, cum[j] - half, j),
                    interpolatePoint(pts, cum, cum[j] + half, j + 1))
                    > DETOUR_SPOKE_BRIDGED_M) continue;
            // A spoke that follows reference points is not counted.
            for (GpxPoint refPoint : reference) {
                // The cheap degree box skips the haversine for far points before the exact 80 m
                // test.
                if (refPoint != null
                        && Math.abs(refPoint.getLatitude() - cp.getLatitude()) < 0.01
                        && Math.abs(refPoint.getLongitude() - cp.getLongitude()) < 0.012
                        && distanceBetween(refPoint, cp) < DETOUR_CHANNEL_M) {
                    continue scan;
                }
            }
            // lastSpokeM advances on every candidate, so a chain such as 1000, 1400 and 1800 m
            // counts once.
            if (cum[j] - lastSpokeM > DETOUR_MIN_SPACING_M) count++;
            lastSpokeM = cum[j];
        }
        return count;
    }

}
