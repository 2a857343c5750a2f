package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;

/**
 * Finds where lines run over each other: a line that comes back over itself (an out-and-back
 * stretch) and two lines of one file that share a stretch. Each such place is reported as two
 * arms, the index ranges of the two passes, so the map can draw them side by side with arrows.
 */
public final class OverlapDetector {

    private OverlapDetector() {
    }

    /** One drawn line: its file, its id within the file ("t:i:s" or "r:i"), points and colour. */
    public static final class TrackGeometry {
        public final String fileId;
        public final String trackId;
        public final List<GeoPoint> points;
        public final int color;

        public TrackGeometry(String fileId, String trackId, List<GeoPoint> points, int color) {
            this.fileId = fileId;
            this.trackId = trackId;
            this.points = points;
            this.color = color;
        }
    }

    /** Two passes over the same ground: arm A and arm B, each an inclusive point index range. */
    public static final class IntersectionPoint {
        public final String armAFileId;
        public final String armATrackId;
        public final int armAStartIdx;
        public final int armAEndIdx;
        public final String armBFileId;
        public final String armBTrackId;
        public final int armBStartIdx;
        public final int armBEndIdx;

        public IntersectionPoint(TrackGeometry a, int aStart, int aEnd, TrackGeometry b, int bStart, int bEnd) {
            armAFileId = a.fileId;
            armATrackId = a.trackId;
            armAStartIdx = aStart;
            armAEndIdx = aEnd;
            armBFileId = b.fileId;
            armBTrackId = b.trackId;
            armBStartIdx = bStart;
            armBEndIdx = bEnd;
        }
    }

    /**
     * Stretches where the line passes within {@code toleranceM} of a point of its own that lies
     * at least {@code minSeparationM} further along it.
     */
    public static List<IntersectionPoint> detectSelfIntersections(TrackGeometry g, double toleranceM,
                                                                  double minSeparationM) {
        double[] along = cumulative(g.points);
        Grid grid = new Grid(g.points, toleranceM);
        int[] match = new int[g.points.size()];
        for (int i = 0; i < match.length; i++) {
            final double here = along[i];
            match[i] = grid.nearest(g.points.get(i), toleranceM, j -> along[j] - here >= minSeparationM);
        }
        return runs(g, g, match);
    }

    /** Stretches where two lines of the list pass within {@code toleranceM} of each other. */
    public static List<IntersectionPoint> detectCrossIntersections(List<TrackGeometry> geometries, double toleranceM) {
        List<IntersectionPoint> out = new ArrayList<>();
        for (int a = 0; a < geometries.size(); a++) {
            for (int b = a + 1; b < geometries.size(); b++) {
                TrackGeometry ga = geometries.get(a), gb = geometries.get(b);
                Grid grid = new Grid(gb.points, toleranceM);
                int[] match = new int[ga.points.size()];
                for (int i = 0; i < match.length; i++) {
                    match[i] = grid.nearest(ga.points.get(i), toleranceM, j -> true);
                }
                out.addAll(runs(ga, gb, match));
            }
        }
        return out;
    }

    /** Each maximal run of matched points of a (of two points or more) with the range it matched in b. */
    private static List<IntersectionPoint> runs(TrackGeometry a, TrackGeometry b, int[] match) {
        List<IntersectionPoint> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= match.length; i++) {
            boolean hit = i < match.length && match[i] >= 0;
            if (hit && start < 0) start = i;
            if (!hit && start >= 0) {
                if (i - 1 > start) {
                    int lo = Integer.MAX_VALUE, hi = -1;
                    for (int k = start; k < i; k++) {
                        lo = Math.min(lo, match[k]);
                        hi = Math.max(hi, match[k]);
                    }
                    if (hi > lo) out.add(new IntersectionPoint(a, start, i - 1, b, lo, hi));
                }
                start = -1;
            }
        }
        return out;
    }

    /** The points moved {@code offsetM} metres to the right of the line's direction. */
    public static List<GeoPoint> computeOffsetPoints(List<GeoPoint> points, double offsetM) {
        List<GeoPoint> out = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            GeoPoint p = points.get(i);
            double right = Math.toRadians(computeBearingAtIndex(points, i) + 90.0);
            double dLat = offsetM * Math.cos(right) / 111_320.0;
            double dLon = offsetM * Math.sin(right) / (111_320.0 * Math.cos(Math.toRadians(p.getLatitude())));
            out.add(new GeoPoint(p.getLatitude() + dLat, p.getLongitude() + dLon));
        }
        return out;
    }

    /** Direction of travel at a point in degrees (0 = north), from its neighbours. */
    public static float computeBearingAtIndex(List<GeoPoint> points, int index) {
        if (points.size() < 2) return 0f;
        int from = Math.max(0, index - 1);
        int to = Math.min(points.size() - 1, index + 1);
        if (from == to) return 0f;
        GeoPoint a = points.get(from), b = points.get(to);
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
    }

    public static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        return SurfaceRules.haversineM(lat1, lon1, lat2, lon2);
    }

    private static double[] cumulative(List<GeoPoint> pts) {
        double[] along = new double[pts.size()];
        for (int i = 1; i < pts.size(); i++) {
            GeoPoint a = pts.get(i - 1), b = pts.get(i);
            along[i] = along[i - 1] + haversineM(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        }
        return along;
    }

    private interface IndexFilter {
        boolean accept(int index);
    }

    /** Points bucketed in cells about the tolerance wide, to look up near points without a full scan. */
    private static final class Grid {
        private final List<GeoPoint> points;
        private final double cellDeg;
        private final Map<Long, List<Integer>> cells = new HashMap<>();

        Grid(List<GeoPoint> points, double toleranceM) {
            this.points = points;
            this.cellDeg = Math.max(toleranceM / 111_320.0, 1e-6) * 2;
            for (int i = 0; i < points.size(); i++) {
                cells.computeIfAbsent(key(cell(points.get(i).getLatitude()), cell(points.get(i).getLongitude())),
                        k -> new ArrayList<>()).add(i);
            }
        }

        private long cell(double deg) {
            return (long) Math.floor(deg / cellDeg);
        }

        private static long key(long row, long col) {
            return (row << 32) ^ (col & 0xffffffffL);
        }

        /** Index of the nearest accepted point within the tolerance, or -1. */
        int nearest(GeoPoint p, double toleranceM, IndexFilter filter) {
            long row = cell(p.getLatitude()), col = cell(p.getLongitude());
            double cosLat = Math.cos(Math.toRadians(Math.min(90.0, Math.abs(p.getLatitude()) + cellDeg)));
            long span = Math.min((long) Math.ceil(180.0 / cellDeg),
                    Math.max(1L, (long) Math.ceil(toleranceM / (111_320.0 * cosLat) / cellDeg)));
            int best = -1;
            double bestD = toleranceM;
            for (long r = row - 1; r <= row + 1; r++) {
                for (long c = col - span; c <= col + span; c++) {
                    List<Integer> bucket = cells.get(key(r, c));
                    if (bucket == null) continue;
                    for (int j : bucket) {
                        if (!filter.accept(j)) continue;
                        GeoPoint q = points.get(j);
                        double d = haversineM(p.getLatitude(), p.getLongitude(), q.getLatitude(), q.getLongitude());
                        if (d <= bestD) {
                            bestD = d;
                            best = j;
                        }
                    }
                }
            }
            return best;
        }
    }
}
