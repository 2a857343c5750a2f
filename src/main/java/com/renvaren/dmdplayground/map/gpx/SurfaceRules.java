package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;

public abstract class SurfaceRules {
    public static boolean isSpeedAllowed(boolean isGpx, float speed) {
        // Non-GPX input always passes. For GPX, 50 is inclusive.
        return !isGpx || speed <= 50f;
    }

    public static boolean isSteepClimb(double slope, double distance) {
        return (distance >= 0) && (slope <= 50) && (distance > slope + 20);
    }

    public static boolean isFlatAndSlow(double slope, double distance) {
        // Slope must lie in [0, 0.01], inclusive.
        return (slope >= 0) && (slope <= 0.01) && (distance <= 50);
    }

    public static boolean isWithin30(double speed) {
        return (speed >= 0) && (speed <= 30);
    }

    public static double smaller(double a, double b) {
        return a > b ? b : a;
    }

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    public static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6_371_000.0 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** A run of consecutive unpaved surface segments, by index into the segment list. */
    public static final class Run {
        public final int firstSeg;
        public final int lastSeg;

        Run(int firstSeg, int lastSeg) {
            this.firstSeg = firstSeg;
            this.lastSeg = lastSeg;
        }
    }

    /**
     * Surface segments of baked pre-rendered data: the parsed turns (RouteCandidate.Turn) become
     * segments; segments pass as they are.
     */
    public static List<SurfaceSegment> fromBaked(List<?> baked) {
        List<SurfaceSegment> out = new ArrayList<>();
        if (baked == null) return out;
        for (Object o : baked) {
            if (o instanceof SurfaceSegment) {
                out.add((SurfaceSegment) o);
            } else if (o instanceof RouteCandidate.Turn) {
                RouteCandidate.Turn t = (RouteCandidate.Turn) o;
                out.add(new SurfaceSegment(t.startIndex, t.endIndex, t.surface, t.highway, t.tracktype,
                        t.extraTag, t.paved, 1, t.special));
            }
        }
        return out;
    }

    /** The segments of a line of {@code pointCount} points, indexed and ordered for the reversed line. */
    public static List<SurfaceSegment> reversed(List<SurfaceSegment> segments, int pointCount) {
        List<SurfaceSegment> out = new ArrayList<>(segments.size());
        int last = pointCount - 1;
        for (int i = segments.size() - 1; i >= 0; i--) {
            SurfaceSegment s = segments.get(i);
            out.add(new SurfaceSegment(last - s.endIdx, last - s.startIdx, s.surface, s.highway, s.tracktype,
                    s.smoothness, s.isPaved, s.sampleCount, s.unknown));
        }
        return out;
    }

    /**
     * Runs of consecutive known-unpaved segments that cover some distance on the line whose
     * cumulative distances are {@code cum}.
     */
    public static List<Run> unpavedRuns(List<SurfaceSegment> segments, double[] cum) {
        List<Run> runs = new ArrayList<>();
        int first = -1;
        for (int i = 0; i <= segments.size(); i++) {
            boolean unpaved = i < segments.size() && segments.get(i).isUnpavedKnown();
            if (unpaved && first < 0) first = i;
            if (!unpaved && first >= 0) {
                int start = Math.max(0, Math.min(cum.length - 1, segments.get(first).startIdx));
                int end = Math.max(0, Math.min(cum.length - 1, segments.get(i - 1).endIdx));
                if (cum[end] > cum[start]) runs.add(new Run(first, i - 1));
                first = -1;
            }
        }
        return runs;
    }
}
