package com.renvaren.dmdplayground.hub.signature;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.RouteMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Re-samples a route centerline at a fixed meter spacing.
 *
 * <p>GPX point density varies along a route, so measuring coverage by vertex
 * count would weight dense parts more than sparse ones. Fixed-spacing sampling
 * makes each sample represent the same slice of track.
 *
 * <p>Edge cases handled:
 * <ul>
 *   <li>Fewer than 2 source vertices → empty centerline.</li>
 *   <li>Zero or negative segment lengths → skipped (interpolation undefined).</li>
 *   <li>Spacing larger than the whole track → returns the start vertex only.</li>
 *   <li>Segments longer than 250 m → the far vertex is added as a sample and
 *       the spacing restarts from it.</li>
 *   <li>More than {@link #MAX_SAMPLES} samples → empty centerline.</li>
 * </ul>
 */
public abstract class CenterlineSampler {
    /**
     * Absolute safety ceiling on sample count. Hitting this cap aborts the
     * whole sample and returns an empty centerline rather than a truncated one.
     */
    private static final int MAX_SAMPLES = 25_000;

    /** Default sample spacing in meters. */
    public static final double DEFAULT_SPACING_M = 50.0;

    /**
     * Flattens every track point, then every route point, into one [lat, lon] list in file order.
     * Segment and route boundaries are not kept. A null file yields an empty list; null tracks,
     * segments, routes and points are skipped.
     */
    public static List<double[]> collectPoints(GpxFile file) {
        List<double[]> out = new ArrayList<>();
        if (file == null) return out;
        if (file.getTracks() != null) {
            for (GpxTrack t : file.getTracks()) {
                if (t == null || t.getSegments() == null) continue;
                for (List<GpxPoint> seg : t.getSegments()) {
                    if (seg == null) continue;
                    for (GpxPoint p : seg) {
                        if (p == null) continue;
                        out.add(new double[]{p.getLatitude(), p.getLongitude()});
                    }
                }
            }
        }
        if (file.getRoutes() != null) {
            for (GpxRoute r : file.getRoutes()) {
                if (r == null) continue;
                List<GpxPoint> pts = routePoints(r);
                if (pts == null) continue;
                for (GpxPoint p : pts) {
                    if (p == null) continue;
                    out.add(new double[]{p.getLatitude(), p.getLongitude()});
                }
            }
        }
        return out;
    }

    /**
     * Flatten a list of point segments into one {@code [lat, lon]} list,
     * skipping null segments and null points.
     */
    public static List<double[]> flattenSegments(List<List<GpxPoint>> segments) {
        if (segments == null) return new ArrayList<>();
        int total = 0;
        for (List<GpxPoint> seg : segments) {
            if (seg != null) total += seg.size();
        }
        List<double[]> out = new ArrayList<>(total);
        for (List<GpxPoint> seg : segments) {
            if (seg == null) continue;
            for (GpxPoint p : seg) {
                if (p == null) continue;
                out.add(new double[]{p.getLatitude(), p.getLongitude()});
            }
        }
        return out;
    }

    /**
     * Collect every track segment and every route in a file as its own list
     * of {@link GpxPoint}s, in file order. Unlike {@code collectPoints()},
     * which flattens everything into one list, this keeps the per-segment /
     * per-route grouping.
     */
    public static List<List<GpxPoint>> collectSegments(GpxFile file) {
        List<List<GpxPoint>> out = new ArrayList<>();
        if (file == null) return out;
        if (file.getTracks() != null) {
            for (GpxTrack t : file.getTracks()) {
                if (t == null || t.getSegments() == null) continue;
                for (List<GpxPoint> seg : t.getSegments()) {
                    // Empty segments and routes are dropped, so every returned list holds at least
                    // one point.
                    if (seg == null || seg.isEmpty()) continue;
                    out.add(new ArrayList<>(seg));     // copy to detach from file lifetime
                }
            }
        }
        if (file.getRoutes() != null) {
            for (GpxRoute r : file.getRoutes()) {
                if (r == null) continue;
                List<GpxPoint> pts = routePoints(r);
                if (pts == null || pts.isEmpty()) continue;
                out.add(new ArrayList<>(pts));
            }
        }
        return out;
    }

    /**
     * Points of a route: its route points if there are at least two, else the
     * matched track points, else its plain point list; null if none apply.
     */
    public static List<GpxPoint> routePoints(GpxRoute route) {
        // route must not be null. A single route point falls through to the matched track points,
        // but the plain point list is accepted even with one point.
        List<GpxPoint> routePoints = route.getRoutePoints();
        if (routePoints != null && routePoints.size() >= 2) {
            return routePoints;
        }

        RouteMatch trackInfo = route.getTrackInfo();
        if (trackInfo != null && trackInfo.hasPoints()) {
            return trackInfo.getPoints();
        }

        List<GpxPoint> fallback = route.getPoints();
        if (fallback != null && !fallback.isEmpty()) {
            return fallback;
        }

        return null;
    }

    /** Resample an ordered lat/lon vertex list at {@link #DEFAULT_SPACING_M}. */
    public static List<double[]> resample(List<double[]> source) {
        return resampleAt(source, DEFAULT_SPACING_M);
    }

    /**
     * Resample an ordered lat/lon vertex list at an explicit spacing.
     *
     * <p>Each {@code [lat, lon]} sample comes from linear interpolation between
     * two source vertices — not a great-circle path.
     *
     * <p>Distance not used up by one segment is carried into the next, so the
     * spacing stays even across vertices.
     *
     * @param source  ordered lat/lon vertex list (length ≥ 2)
     * @param spacing spacing in meters; must be &gt; 0
     */
    public static List<double[]> resampleAt(List<double[]> source, double spacing) {
        List<double[]> out = new ArrayList<>();
        // Fewer than two vertices or a non-positive spacing gives an empty list, not even the
        // start vertex.
        if (source == null || source.size() < 2) return out;
        if (spacing <= 0.0) return out;

        out.add(new double[]{source.get(0)[0], source.get(0)[1]});

        // carryMeters is the distance of the next sample and leftover the distance reached so far,
        // both measured from the start or the last long-segment restart. With spacing 50 and
        // segments of 30 m then 40 m, the first ends at 30 with no sample; the second spans
        // 30..70, places a sample at 50 (frac 0.5), and carryMeters becomes 100.
        double carryMeters = spacing;
        double leftover = 0.0;
        double prevLat = source.get(0)[0];
        double prevLon = source.get(0)[1];

        for (int i = 1; i < source.size(); i++) {
            // Checked before each source vertex, so samples added by the final segment come after
            // the last check.
            if (out.size() > MAX_SAMPLES) {
                Log.w("CenterlineSampler", "Centerline exceeds "
                        + MAX_SAMPLES + " samples — track too large for client-side "
                        + "signature tracking; skipping (server still judges any POST)");
                return new ArrayList<>();
            }
            double lat = source.get(i)[0];
            double lon = source.get(i)[1];
            // Length is in great-circle meters, while samples below are placed linearly in
            // degrees.
            double segLen = haversineMeters(prevLat, prevLon, lat, lon);
            // A duplicate vertex gives zero length, and skipping it avoids dividing by zero in
            // frac. A NaN coordinate makes segLen NaN, which passes every check without a sample
            // and leaves leftover NaN until a segment over 250 m resets it.
            if (segLen <= 0.0) {
                prevLat = lat;
                prevLon = lon;
                continue;
            }
            // A gap over 250 m gets no interpolated samples. The far vertex is its only sample,
            // and the counters restart so the next sample lies one spacing beyond it.
            if (segLen > 250.0) {
                out.add(new double[]{lat, lon});
                leftover = 0.0;
                carryMeters = spacing;
                prevLat = lat;
                prevLon = lon;
                continue;
            }

            double cursor = leftover;
            // carryMeters always exceeds cursor here, so frac is in (0, 1]. The <= lets a sample
            // fall exactly on the far vertex.
            while (carryMeters <= cursor + segLen) {
                double frac = (carryMeters - cursor) / segLen;
                double sampleLat = prevLat + frac * (lat - prevLat);
                double sampleLon = prevLon + frac * (lon - prevLon);
                out.add(new double[]{sampleLat, sampleLon});
                carryMeters += spacing;
            }
            leftover = cursor + segLen;
            prevLat = lat;
            prevLon = lon;
        }

        return out;
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------
    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double R = 6_371_000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
