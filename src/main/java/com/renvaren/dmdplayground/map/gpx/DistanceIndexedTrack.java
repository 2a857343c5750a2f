package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Distance-indexed in-memory representation of a single GPX track or route.
 *
 * <p>All distances are in metres (haversine great-circle).
 */
public class DistanceIndexedTrack {

    // ── Nearest-point result ──────────────────────────────────────────────────

    /** Result of a {@link #nearestPoint(double, double)} query. */
    public static class NearestPoint {
        /** Distance from the query coordinate to the nearest point, in metres. */
        public final double distance;
        /**
         * Distance along the track at the nearest point, in metres, in travel direction.
         */
        public final double distanceAlong;
        /** Latitude of the nearest point on the track. */
        public final double pointX;
        /** Longitude of the nearest point on the track. */
        public final double pointY;

        public NearestPoint(double distance, double distanceAlong, double pointX, double pointY) {
            this.distance      = distance;
            this.distanceAlong = distanceAlong;
            this.pointX        = pointX;
            this.pointY        = pointY;
        }
    }

    // ── Parallel arrays (no GeoPoint per element) ─────────────────────────────

    public final double[]    xs;
    /**
     * xs holds latitudes and ys longitudes, index-aligned with the distance and break arrays.
     */
    public final double[]    ys;
    /**
     * {@code true} if distances given to and returned from the public queries are
     * measured from the end of the track. Set from {@link GpxTrack#isHighlighted()}.
     */
    public final boolean reversed;

    /**
     * {@code cumulativeDistances[i]} is the distance from point 0 to point {@code i},
     * in metres, not counting the jumps between segments.
     */
    public final double[]  cumulativeDistances;
    /**
     * breakFlags is true at the first point of every segment, including point 0.
     */
    public final boolean[] breakFlags;

    /** Total length of the track in metres. */
    public final double totalLength;

    // ── Construction ──────────────────────────────────────────────────────────

    /**
     * Builds a track from the specified source.
     *
     * <ul>
     *   <li>{@code isTrack == true}  — uses {@code file.getTracks().get(index)}.</li>
     *   <li>{@code isTrack == false} — uses {@code file.getRoutes().get(index)} (uses
     *       the route points if present, otherwise the points).</li>
     * </ul>
     */
    public DistanceIndexedTrack(GpxFile file, boolean isTrack, int index) {
        List<double[]> rawPoints = new ArrayList<double[]>();
        List<Integer> rawBreaks = new ArrayList<Integer>();

        // Only tracks can be reversed; routes always keep their order.
        boolean shouldReverse = false;
        if (file != null) {
            // A null file or an out-of-range index yields an empty track instead of an exception.
            if (isTrack && index >= 0 && index < file.getTracks().size()) {
                GpxTrack t = file.getTracks().get(index);
                shouldReverse = t.isHighlighted();
                List<List<GpxPoint>> segs = t.getSegments();
                for (int s = 0; segs != null && s < segs.size(); s++) {
                    appendSegment(rawPoints, rawBreaks, segs.get(s));
                }
            } else if (!isTrack && index >= 0 && index < file.getRoutes().size()) {
                GpxRoute r = file.getRoutes().get(index);
                List<GpxPoint> pts = r.hasCalculatedRoute() ? r.getCalculatedPoints() : r.getPoints();
                appendSegment(rawPoints, rawBreaks, pts);
            }
        }
        this.reversed = shouldReverse;

        int n = rawPoints.size();
        xs                  = new double[n];
        this.ys             = new double[n];
        cumulativeDistances = new double[n];
        breakFlags          = new boolean[n];

        for (int i = 0; i < n; i++) {
            double[] pt = rawPoints.get(i);
            xs[i] = pt[0];
            this.ys[i]= pt[1];
        }
        for (int i = 0; i < rawBreaks.size(); i++) {
            int bi = rawBreaks.get(i);
            if (bi >= 0 && bi < n) breakFlags[bi] = true;
        }

        double sum = 0.0;
        for (int i = 1; i < n; i++) {
            // The jump into a segment start is not added. If segment A ends at 500 m, B's first
            // point is also at 500 m.
            if (!breakFlags[i]) {
                sum += haversineDistance(xs[i - 1], ys[i - 1], xs[i], this.ys[i]);
            }
            cumulativeDistances[i] = sum;
        }
        // A single point gives length 0.
        totalLength = n > 0 ? cumulativeDistances[n - 1] : 0.0;
    }

    public static void appendSegment(List<double[]> rawPoints, List<Integer> rawBreaks,
                                      List<GpxPoint> segPts) {
        if (segPts == null) return;
        boolean first = true;
        for (GpxPoint pt : segPts) {
            // Null points are skipped, and a segment of only nulls adds no break.
            if (pt == null) continue;
            if (first) {
                rawBreaks.add(rawPoints.size()); // this segment's first point is a segment start
                first = false;
            }
            rawPoints.add(new double[]{pt.getLatitude(), pt.getLongitude()});
        }
    }

    // ── Geometry helpers ──────────────────────────────────────────────────────

    /**
     * Haversine great-circle distance between two coordinates in metres.
     *
     * @param lat1 first point latitude
     * @param lon1 first point longitude
     * @param lat2 second point latitude
     * @param lon2 second point longitude
     * @return distance in metres
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6_371_000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // R is the mean Earth radius, so one degree of latitude is about 111,195 m.
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public final double clampDistance(double d) {
        return d < 0 ? 0 : (d > totalLength ? totalLength : d);
    }

    // ── Public queries ────────────────────────────────────────────────────────

    /**
     * Total length of this track in metres.
     *
     * @return total length, or {@code 0} if the track has fewer than two points.
     */
    public double getTotalLength() {
        return totalLength;
    }

    /**
     * {@code true} when this track carries fewer than two points and therefore has no
     * usable line geometry (single-point tracks, empty tracks).
     */
    public boolean isDegenerate() {
        return xs.length < 2;
    }

    // ── distance -> pos ──────────────────────────────────────────────────────

    /**
     * Coordinate at {@code target} metres from the track start, linearly interpolated
     * within the containing segment. Returns the last point when {@code target} lies
     * beyond it, and {@code null} for an empty track.
     */
    public final double[] pointAtDistance(double target) {
        int  n = xs.length;
        for (int i = 1; i < n; i++) {
            // Expects target >= 0; pointsBetween clamps first. A negative target would extrapolate
            // before point 0.
            if (cumulativeDistances[i] >= target) {
                double segLen  = cumulativeDistances[i] - cumulativeDistances[i - 1];
                // Across a break or at duplicate points segLen is 0, so the earlier point is
                // returned.
                double t = segLen > 0 ? (target - cumulativeDistances[i - 1]) / segLen : 0.0;
                return new double[]{
                        xs[i - 1] + t * (xs[i] - xs[i - 1]),
                        ys[i - 1] + t * (ys[i] - ys[i - 1])
                };
            }
        }
        return n > 0 ? new double[]{xs[n - 1], ys[n - 1]} : null;
    }

    // ── Nearest point ─────────────────────────────────────────────────────────

    /**
     * Finds the point on the track closest to {@code (lat, lon)} using a local
     * flat-earth approximation. Segments that start a new track segment are skipped.
     *
     * <p>Returns {@code null} for tracks with fewer than two points.
     *
     * @param lat query latitude
     * @param lon query longitude
     * @return {@link NearestPoint} or {@code null}
     */
    public NearestPoint nearestPoint(double lat, double lon) {
        int  n = xs.length;
        if (n < 2) return null;

        // Metres per degree of longitude at the query latitude.
        double cosPhi   = Math.cos(Math.toRadians(lat)) * 111320.0;
        // Coordinates are taken relative to the query, which sits at the origin. X runs along
        // latitude at 111,320 m per degree.
        double    perpX = xs[0], perpY = ys[0];
        double bestDistSq = Double.MAX_VALUE;
        double  bestAlong = 0;

        for (int i = 1; i < n; i++) {
            // A segment crossing a break joins two track segments and is not part of the track.
            if (breakFlags[i]) continue;
            double startY = (ys[i - 1] - lon) * cosPhi;
            double startX = (xs[i - 1] - lat) * 111320.0;
            double segY = (ys[i] - lon) * cosPhi - startY;
            double segX = (xs[i] - lat) * 111320.0 - startX;
            double lenSq = segY * segY + segX * segX;
            // This projects the origin onto the segment and is clamped to [0,1]. A zero-length
            // segment gives t = 0.
            double t  = lenSq > 0 ? -(startY * segY + startX * segX) / lenSq : 0;
            t  = t  < 0 ? 0 : (t > 1 ? 1 : t );
            double offY = startY + segY * t;
            double offX = startX + segX * t;
            double distSq = offY * offY + offX * offX;
            if (distSq < bestDistSq) {
                bestAlong  = cumulativeDistances[i - 1]
                        + t * (cumulativeDistances[i] - cumulativeDistances[i - 1]);
                perpY = ys[i - 1] + t * (ys[i] - ys[i - 1]);
                bestDistSq = distSq;
                perpX = xs[i - 1] + t * (xs[i] - xs[i - 1]);
            }
        }
        // This stays MAX_VALUE when every point starts a segment, e.g. all segments have one
        // point.
        if (bestDistSq == Double.MAX_VALUE) return null;
        // bestAlong is measured from the track start and is converted to travel direction here.
        return new NearestPoint(Math.sqrt(bestDistSq), distanceAt(bestAlong), perpX , perpY );
    }


    /**
     * Returns the track points between the distances {@code dA} and {@code dB}, with
     * interpolated end points, in travel order. Returns an empty list for tracks with
     * fewer than two points.
     */
    public List<GeoPoint> pointsBetween(double dA, double dB) {

        List<GeoPoint> result = new ArrayList<>();

        int n = xs.length;
        if(n < 2) return result;

        // Inputs are in travel direction and are converted and clamped, so the order of dA and dB
        // does not matter.
        dA = clampDistance(toTrackDistance(dA));
        dB = clampDistance(toTrackDistance(dB));
        double start = Math.min(dA,dB);
        double end = Math.max(dA,dB);
        // Equal distances give an empty list.
        if( end - start <= 0 ) return result;

        double[] sp = pointAtDistance(start);
        if (sp != null) result.add(new GeoPoint(sp[ 0], sp[ 1] ));
        for (int i = 0; i < n; i++) {
            // Strict bounds keep vertices lying exactly at start or end from duplicating the
            // interpolated end points.
            if (cumulativeDistances[i] > start && cumulativeDistances[i] < end) {
                result.add(new GeoPoint(xs[i], ys[i]));
            }
            if (cumulativeDistances[i] >= end) {
                break;
            }
        }

        double[] ep = pointAtDistance(end);
        if (ep != null) result.add(new GeoPoint(ep[ 0], ep[ 1] ));

        // Points are collected from the track start, then reversed into travel order.
        if (reversed) Collections.reverse(result);
        return result;
    }

    /**
     * Maps a distance from the track start into travel direction. Identity unless
     * {@link #reversed}.
     */
    public final double distanceAt(double along) {
        // This is its own inverse and matches toTrackDistance. With total 1000, 300 maps to 700
        // and back.
        return reversed ? (totalLength - along) : along;
    }

    /**
     * Maps a distance in travel direction to a distance from the track start. Identity
     * unless {@link #reversed}.
     */
    public final double toTrackDistance(double along) {
        return reversed ? (totalLength - along) : along;
    }

}
