package com.renvaren.dmdplayground.map.gpx;

/**
 * GPX point-budget defence: Douglas-Peucker decimation.
 *
 * <p>Douglas-Peucker removes only near-collinear runs. A vertex that lies more than the tolerance
 * away from its chord is always kept, so turns and local extrema (min, max, summit) survive. If a
 * file is still above the hard cap afterwards, an every-Nth-point stride cap is applied as a
 * backstop.
 *
 * <p><b>Projection note:</b> lon/lat are projected to a local planar metre frame (equirectangular
 * around the first point's latitude). The perpendicular vertex-to-chord distance is measured in
 * metres and compared with {@link #DP_TOLERANCE_METERS}.
 *
 * <p>Track segments, route waypoints and calculated route points are all thinned. A track's
 * pre-rendered block is dropped when its point count changes.
 */
public final class GpxDecimator {

    /** Point-count threshold for oversized GPX files. */
    public static final int OVERSIZED_POINT_THRESHOLD = 50_000;

    /** Douglas-Peucker tolerance (metres). */
    public static final double DP_TOLERANCE_METERS = 1.0;

    /**
     * Safety backstop: if a file still has more points than this after D-P, it falls back to the
     * stride cap.
     */
    public static final int HARD_MAX_POINTS = 120_000;

    private GpxDecimator() { }

    /**
     * Decimate the raw {@link GpxFile} model in place, using the default tolerance and hard cap.
     * @return the total point count after decimation.
     */
    public static int decimateInPlace(GpxFile file) {
        return decimateInPlace(file, DP_TOLERANCE_METERS, HARD_MAX_POINTS);
    }

    /**
     * Same as {@link #decimateInPlace(GpxFile)}, with an explicit D-P tolerance (m, {@code <= 0} = no
     * D-P) and hard cap ({@code < 2} = no cap). Returns the total point count after decimation.
     *
     * <p>The surviving points are the original objects. A track whose point count changed loses its
     * pre-rendered block ({@link #dropBlockIfThinned}).
     */
    public static int decimateInPlace(GpxFile file, double toleranceMeters, int hardMaxPoints) {
        // A null file or one with no points returns 0 before any list is touched.
        if (file == null) return 0;
        int total = (int) file.countAllPoints();
        if (total == 0) return 0;

        // 1) Douglas-Peucker pass; a thinned track drops its pre-rendered block
        for (GpxTrack track : file.getTracks()) {
            // The count is taken before thinning so that dropBlockIfThinned can tell whether this
            // track changed.
            int before = track.countPoints();
            for (java.util.List<GpxPoint> segment : track.getSegments()) simplifyInPlace(segment, toleranceMeters);
            dropBlockIfThinned(track, before);
        }
        // Routes are thinned the same way, but their pre-rendered blocks are not touched here.
        for (GpxRoute route : file.getRoutes()) {
            simplifyInPlace(route.getPoints(), toleranceMeters);
            simplifyInPlace(route.getCalculatedPoints(), toleranceMeters);
        }

        // 2) stride backstop while still above the hard cap
        total = (int) file.countAllPoints();
        if (hardMaxPoints >= 2 && total > hardMaxPoints) {
            // Ceiling division. For example, 250,000 points with a cap of 120,000 gives (250,000 +
            // 119,999) / 120,000 = 3, so roughly every third point is kept.
            int step = (total + hardMaxPoints - 1) / hardMaxPoints;
            if (step >= 2) {
                for (GpxTrack track : file.getTracks()) {
                    int before = track.countPoints();
                    for (java.util.List<GpxPoint> segment : track.getSegments()) strideInPlace(segment, step);
                    dropBlockIfThinned(track, before);
                }
                for (GpxRoute route : file.getRoutes()) {
                    strideInPlace(route.getPoints(), step);
                    strideInPlace(route.getCalculatedPoints(), step);
                }
                return (int) file.countAllPoints();
            }
        }
        // This is the count after Douglas-Peucker, because the stride stage did not run.
        return total;
    }

    /** Drops the pre-rendered block if the track's point count changed. The block no longer
     *  describes the geometry, so the renderers must rebuild from the thinned segments. */
    private static void dropBlockIfThinned(GpxTrack track, int pointsBefore) {
        if (track.getStyle() != null && track.countPoints() != pointsBefore) {
            track.setTrackRender(null);
        }
    }

    /** In-flight trim of a growing list, once it holds at least {@code trimAt} points. First
     *  Douglas-Peucker at {@link #DP_TOLERANCE_METERS}, then a stride down to about
     *  {@code trimAt / 2} points (at least 2). Endpoints survive both stages, because D-P keeps the
     *  ends and the stride re-adds the final vertex.
     *  @return how many points were removed. */
    public static int trimInFlight(java.util.List<GpxPoint> points, int trimAt) {
        // With trimAt below 4 or a list still under trimAt, nothing is removed. trimAt / 2 then
        // never drops under 2.
        if (points == null || trimAt < 4 || points.size() < trimAt) return 0;
        int before = points.size();
        simplifyInPlace(points, DP_TOLERANCE_METERS);
        int keepTarget = Math.max(2, trimAt / 2);
        if (points.size() > keepTarget) {
            // Ceiling division. With trimAt 1,000 and 800 points left after D-P, keepTarget is 500
            // and step is (800 + 499) / 500 = 2, leaving about 401 points.
            int step = (points.size() + keepTarget - 1) / keepTarget;
            if (step >= 2) strideInPlace(points, step);
        }
        return before - points.size();
    }

    /**
     * Douglas-Peucker over the geo points' coordinates, without touching the source. Returns the
     * source list itself when nothing is dropped (no allocation). Otherwise it returns a new list
     * holding the surviving GeoPoint objects.
     */
    public static java.util.List<org.oscim.core.GeoPoint> dpDecimateGeo(java.util.List<org.oscim.core.GeoPoint> geo, double toleranceMeters) {
        int n = geo == null ? 0 : geo.size();
        if (n < 3 || toleranceMeters <= 0) return geo;
        double refLat = geo.get(0).getLatitude();
        // One degree of latitude is taken as 111,320 m. Longitude degrees shrink by cos(refLat) in
        // this equirectangular frame, which is anchored at the first point.
        double mPerDegLat = 111320.0;
        double mPerDegLng = mPerDegLat * Math.cos(Math.toRadians(refLat));
        double[] px = new double[n], py = new double[n];
        for (int i = 0; i < n; i++) {
            px[i] = geo.get(i).getLongitude() * mPerDegLng;
            py[i] = geo.get(i).getLatitude() * mPerDegLat;
        }
        boolean[] keep = dpKeepMask(px, py, toleranceMeters);
        int kept = 0;
        for (boolean b : keep) if (b) kept++;
        // If every point survives, the caller gets back the same list instance.
        if (kept >= n) return geo;                       // untouched → shared, zero allocation
        java.util.List<org.oscim.core.GeoPoint> out = new java.util.ArrayList<>(kept);
        for (int i = 0; i < n; i++) if (keep[i]) out.add(geo.get(i));
        return out;
    }

    /** D-P survivor mask over planar metre coords ({@code true} = keep), iterative with an explicit
     *  stack. Every point farther than {@code tolerance} (m) from its chord is kept, so local extrema
     *  survive. For a degenerate chord the distance is measured from its start point. */
    private static boolean[] dpKeepMask(double[] px, double[] py, double tolerance) {
        int n = px.length;
        boolean[] keep = new boolean[n];
        if (n == 0) return keep;
        // Both endpoints are always kept, so a thinned line still spans the same start and end.
        keep[0] = true;
        keep[n - 1] = true;
        java.util.ArrayDeque<int[]> stack = new java.util.ArrayDeque<>();
        stack.push(new int[]{0, n - 1});
        while (!stack.isEmpty()) {
            int[] seg = stack.pop();
            int s = seg[0], e = seg[1];
            // A span with no interior points has nothing to test.
            if (e - s < 2) continue;
            double ax = px[s], ay = py[s];
            double dx = px[e] - ax, dy = py[e] - ay;
            double lenSq = dx * dx + dy * dy;
            // The chord counts as degenerate below 1e-9 m² squared length, for example a closed
            // loop whose start equals its end. Distance is then measured from the start point.
            boolean degenerate = lenSq < 1e-9;
            double maxDist = -1;
            int maxIdx = -1;
            for (int i = s + 1; i < e; i++) {
                double pdx = px[i] - ax, pdy = py[i] - ay;
                // Squared distance or the raw cross-product magnitude is compared here, so only
                // the single maximum needs a sqrt or division below.
                double dist = degenerate ? (pdx * pdx + pdy * pdy) : Math.abs(pdx * dy - pdy * dx);
                if (dist > maxDist) { maxDist = dist; maxIdx = i; }
            }
            if (maxIdx == -1) continue;
            // The cross product divided by the chord length is the perpendicular distance in
            // metres.
            double dist = degenerate ? Math.sqrt(maxDist) : (maxDist / Math.sqrt(lenSq));
            // The comparison is strict, so a point exactly at the tolerance is dropped.
            if (dist > tolerance) {
                keep[maxIdx] = true;
                stack.push(new int[]{s, maxIdx});
                stack.push(new int[]{maxIdx, e});
            }
        }
        return keep;
    }

    /** Runs Douglas-Peucker on one point list in place. */
    private static void simplifyInPlace(java.util.List<GpxPoint> points, double tolerance) {
        int n = points == null ? 0 : points.size();
        if (n < 3 || tolerance <= 0) return;
        double refLat = points.get(0).getLat();
        double mPerDegLat = 111_320.0;
        double mPerDegLng = 111_320.0 * Math.cos(Math.toRadians(refLat));
        double[] px = new double[n], py = new double[n];
        for (int i = 0; i < n; i++) {
            px[i] = points.get(i).getLon() * mPerDegLng;
            py[i] = points.get(i).getLat() * mPerDegLat;
        }
        boolean[] keep = dpKeepMask(px, py, tolerance);
        // This is only a capacity guess, and the list grows if more points survive.
        java.util.List<GpxPoint> out = new java.util.ArrayList<>(n / 4 + 2);
        for (int i = 0; i < n; i++) if (keep[i]) out.add(points.get(i));
        // Clearing and refilling keeps the caller's list object, so references held by the track
        // or route see the thinned points.
        points.clear();
        points.addAll(out);
    }

    /** Keep every {@code step}-th point, always retaining the last point (closure). In place. */
    private static void strideInPlace(java.util.List<GpxPoint> points, int step) {
        // Lists of at most 2 points are left as they are.
        if (points == null || step < 2 || points.size() <= 2) return;
        int n = points.size();
        java.util.List<GpxPoint> kept = new java.util.ArrayList<>(n / step + 2);
        // Indices 0, step, 2·step … are kept. For example, 10 points with step 3 keep 0, 3, 6 and
        // 9.
        for (int i = 0; i < n; i += step) kept.add(points.get(i));
        GpxPoint last = points.get(n - 1);
        // This is a reference comparison. The last point is added only when the stride did not
        // already land on it.
        if (kept.get(kept.size() - 1) != last) kept.add(last);
        points.clear();
        points.addAll(kept);
    }
}
