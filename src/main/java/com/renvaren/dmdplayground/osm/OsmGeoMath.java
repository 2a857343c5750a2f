package com.renvaren.dmdplayground.osm;

import com.renvaren.dmdplayground.osm.OsmStore.Way;

import java.util.List;

public abstract class OsmGeoMath {

    /** Ways farther than this from the fix, in metres, are not candidates. */
    private static final double MAX_SNAP_METERS = 25.0;
    /** Bearing difference, in degrees, above which a way is penalised. */
    private static final double MAX_BEARING_DIFF = 40.0;

    /**
     * Along-track length of a road section, projected onto its polyline: the
     * spread between the lowest and highest along-route offsets of the points.
     * Points farther than {@code maxOffsetM} from the way contribute nothing.
     */
    public static double projectedSpan(List<double[]> poly, List<double[]> points, double maxOffsetM) {
        if (points == null || points.isEmpty() || poly.size() < 2) {
            return Double.NaN;
        }
        double lo = Double.MAX_VALUE;
        // -1 works as a sentinel because along-route offsets are never negative. If it survives
        // the loop, no point lay within maxOffsetM.
        double hi = -1;
        for (double[] p : points) {
            Projection pr = projectOntoPolyline(poly, p[0], p[1]);
            if (pr.distance > maxOffsetM) {
                continue;
            }
            lo = Math.min(lo, pr.alongRoute);
            hi = Math.max(hi, pr.alongRoute);
        }
        if (hi < 0) {
            return Double.NaN;
        }
        // A single point within range gives a span of 0.
        return hi - lo;
    }

    /**
     * The start and end of a road section, projected onto its polyline. Returns
     * {@code {low, high}} points in along-route order, positioned by where the
     * points fall on the way. Returns {@code null} if nothing projects within
     * {@code maxOffsetM}.
     */
    public static double[][] projectedEndpoints(List<double[]> poly, List<double[]> points, double maxOffsetM) {
        if (points == null || points.isEmpty() || poly.size() < 2) {
            return null;
        }
        double lo = Double.MAX_VALUE;
        double hi = -1;
        for (double[] p : points) {
            Projection pr = projectOntoPolyline(poly, p[0], p[1]);
            if (pr.distance > maxOffsetM) {
                continue;
            }
            lo = Math.min(lo, pr.alongRoute);
            hi = Math.max(hi, pr.alongRoute);
        }
        if (hi < 0) {
            return null;
        }
        return new double[][]{pointAtDistance(poly, lo), pointAtDistance(poly, hi)};
    }

    /** A point a given along-route distance from the way's start. */
    public static double[] pointAtDistance(List<double[]> poly, double target) {
        double acc = 0;
        for (int i = 1; i < poly.size(); i++) {
            double[] b = poly.get(i - 1);
            double[] e = poly.get(i);
            double seg = distanceMeters(b[0], b[1], e[0], e[1]);
            // The last segment takes any target beyond the way's length. The clamp on frac then
            // pins the result to the final node, and a negative target pins it to the start.
            if (acc + seg >= target || i == poly.size() - 1) {
                double frac = seg > 0 ? Math.max(0, Math.min(1, (target - acc) / seg)) : 0;
                return new double[]{b[0] + (e[0] - b[0]) * frac, b[1] + (e[1] - b[1]) * frac};
            }
            acc += seg;
        }
        // This is reached only with fewer than two nodes. A single node comes back as a copy, and
        // an empty list throws.
        return poly.get(0).clone();
    }

    /** Planar distance between two points, in metres (short distances). */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = (lat2 - lat1) * 111_320.0;
        // Longitude degrees shrink with the cosine of latitude. At 60 degrees, 0.001 degrees of
        // longitude is about 55.7 m.
        double dLon = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0)) * 111_320.0;
        return Math.sqrt(dLat * dLat + dLon * dLon);
    }

    public static double polylineLength(List<double[]> poly) {
        double s = 0;
        for (int i = 1; i < poly.size(); i++) {
            s += distanceMeters(poly.get(i - 1)[0], poly.get(i - 1)[1], poly.get(i)[0], poly.get(i)[1]);
        }
        return s;
    }

    /** Smallest angle between two bearings, folding out direction: 180 degrees is the same road as 0. */
    public static double bearingDifference(double a, double b) {
        // For bearings 350 and 10, the difference 340 folds to 160 and then to 20.
        double d = Math.abs(a - b) % 180.0;
        return d > 90.0 ? 180.0 - d : d;
    }

    /**
     * The way nearest the recorded fix. The score adds penalties for a bearing
     * mismatch and for a different highway class to the distance, so the
     * nearest way is not always the winner.
     */
    public static WayMatch matchWay(OsmStore store, double lat, double lon,
                                    double headingDeg, String highwayClass) {
        double best = Double.MAX_VALUE;
        Way winner = null;
        double winnerDist = Double.NaN;
        double runnerUp = Double.MAX_VALUE;
        Way alternative = null;
        for (Way way : store.highwayWays()) {
            List<double[]> poly = store.nodeCoords(way);
            if (poly.size() < 2) {
                continue;
            }
            Projection p = projectOntoPolyline(poly, lat, lon);
            if (p.distance > MAX_SNAP_METERS) {
                continue;
            }
            double score = p.distance;
            // Bearing is only weighed when a heading is known.
            if (!Double.isNaN(headingDeg)
                    && bearingDifference(headingDeg, p.bearing) > MAX_BEARING_DIFF) {
                // The 30 penalty exceeds the 25 m snap radius. Between ways of the same class, one
                // against the heading always scores worse than any candidate along it.
                score += 30.0;
            }
            if (highwayClass != null && !highwayClass.equals(way.getTag("highway"))) {
                score += 6.0;
            }
            if (score < best) {
                // The displaced winner becomes the runner-up, so the second-best score stays
                // correct.
                runnerUp = best;
                alternative = winner;
                best = score;
                winner = way;
                winnerDist = p.distance;
            } else if (score < runnerUp) {
                runnerUp = score;
                alternative = way;
            }
        }
        if (winner == null) {
            return null;
        }
        // A near-tie between the two best scores marks the match as ambiguous.
        boolean ambiguous = alternative != null && (runnerUp - best) < 6.0;
        // winnerDist is the raw distance, not the penalised score.
        return new WayMatch(winner, winnerDist, ambiguous, ambiguous ? alternative : null);
    }

    /**
     * Result of projecting a position onto a way. {@code distance} is metres
     * from the way; {@code alongRoute} is metres from the way's start along its
     * own shape; {@code bearing} is the way's heading at the projection,
     * degrees 0 = north.
     */
    public static final class Projection {

        public double distance;
        public double alongRoute;
        public double bearing;
    }

    /** Result of matching a position to a way. */
    public static final class WayMatch {

        public final Way way;
        public final double distance;
        /** True when the runner-up way scored nearly as well as the winner. */
        public final boolean ambiguous;
        /** The runner-up way, when ambiguous. */
        public final Way alternative;

        public WayMatch(Way way, double distance, boolean ambiguous,
                        Way alternative) {
            this.way = way;
            this.distance = distance;
            this.ambiguous = ambiguous;
            this.alternative = alternative;
        }
    }

    /** Nearest point on a polyline to ({@code lat}, {@code lon}), with its along-route offset and bearing. */
    public static Projection projectOntoPolyline(List<double[]> poly, double lat, double lon) {
        // The projection uses a flat frame centred on the fix, so the fix is the origin and one
        // cosine serves every segment.
        double cosLat = Math.cos(Math.toRadians(lat));
        Projection result = new Projection();
        // If there are fewer than two nodes, distance stays MAX_VALUE and alongRoute and bearing
        // stay 0.
        result.distance = Double.MAX_VALUE;
        double before = 0;
        for (int i = 1; i < poly.size(); i++) {
            double[] b = poly.get(i - 1);
            double[] e = poly.get(i);
            double bx = (b[1] - lon) * cosLat * 111_320.0;
            double by = (b[0] - lat) * 111_320.0;
            double ex = (e[1] - lon) * cosLat * 111_320.0;
            double ey = (e[0] - lat) * 111_320.0;
            double dx = ex - bx;
            double dy = ey - by;
            double lenSq = dx * dx + dy * dy;
            // frac locates the foot of the perpendicular from the origin, clamped to the segment.
            // A zero-length segment yields its start point.
            double frac = lenSq > 0 ? Math.max(0, Math.min(1, -(bx * dx + by * dy) / lenSq)) : 0;
            double px = bx + frac * dx;
            double py = by + frac * dy;
            double d = Math.sqrt(px * px + py * py);
            double segLen = Math.sqrt(lenSq);
            // The strict comparison keeps the earlier segment on ties. At a shared vertex, the
            // earlier segment's offset and bearing are kept.
            if (d < result.distance) {
                result.distance = d;
                result.alongRoute = before + frac * segLen;
                // With x east and y north, atan2(dx, dy) measures clockwise from north. A segment
                // running due east gives 90.
                double brg = Math.toDegrees(Math.atan2(dx, dy));
                result.bearing = (brg + 360.0) % 360.0;
            }
            before += segLen;
        }
        return result;
    }

}
