package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds candidate missing roads on recorded routes that pass a given position.
 */
public final class MissingTrackFinder {

    private MissingTrackFinder() {}

    private static final double M_PER_DEG_LAT = 111_320.0;

    /** A run passes the position when one of its segments comes within this distance. */
    static final double NEAR_M = 30.0;

    /** Distance walked between two map probes. */
    static final double SAMPLE_M = 25.0;

    /** How far a run may stay on mapped roads before it must leave them. */
    static final double LEAD_M = 150.0;

    /** One recorded run. */
    public static final class Recording {
        public final String id;
        public final String name;
        public final long startMs;
        public final List<MissingTrack.Point> points;

        public Recording(String id, String name, long startMs, List<MissingTrack.Point> points) {
            this.id = id;
            this.name = name;
            this.startMs = startMs;
            // A null list of points becomes an empty list, so callers can iterate without
            // checking.
            this.points = points == null ? Collections.<MissingTrack.Point>emptyList() : points;
        }
    }

    /** Asks the map about a position. */
    public interface Roads {
        int NO_MAP = -1;   // no map data here
        int NO_ROAD = 0;   // no mapped road here
        int ROAD = 1;      // a mapped road here

        int at(double lat, double lon);
    }

    /** One candidate stretch of a recording. */
    public static final class Stretch {
        public final Recording recording;
        public final List<MissingTrack.Point> points;
        public final double lengthM;

        Stretch(Recording recording, List<MissingTrack.Point> points) {
            this.recording = recording;
            this.points = points;
            this.lengthM = MissingTrack.lengthM(points);
        }

        public MissingTrack.Point first() { return points.get(0); }
        public MissingTrack.Point last() { return points.get(points.size() - 1); }
    }

    /**
     * @return at most one stretch per recording, the longest, newest first
     */
    public static List<Stretch> find(List<Recording> rides, double lat, double lon, Roads map) {
        // Keyed by recording id, so recordings sharing an id compete for a single slot.
        Map<String, Stretch> byRide = new LinkedHashMap<>();
        for (Recording rec : rides) {
            List<MissingTrack.Point> pts = timed(rec.points);
            // Fewer than two usable fixes leave no segment that could pass the position.
            if (pts.size() < 2) continue;
            for (int at : passes(pts, lat, lon)) {
                Stretch s = around(rec, pts, at, map);
                if (s == null) continue;
                Stretch kept = byRide.get(rec.id);
                // On equal length the stretch found first is kept.
                if (kept == null || s.lengthM > kept.lengthM) byRide.put(rec.id, s);
            }
        }
        List<Stretch> out = new ArrayList<>(byRide.values());
        // Sorted by the stretch's first fix time, not by the recording's startMs.
        Collections.sort(out, (a, b) -> Long.compare(b.first().t, a.first().t));
        return out;
    }

    /** How many distinct recordings pass the position. */
    public static int passing(List<Recording> rides, double lat, double lon) {
        Set<String> ids = new HashSet<>();
        for (Recording rec : rides) {
            if (ids.contains(rec.id)) continue;
            if (!passes(timed(rec.points), lat, lon).isEmpty()) ids.add(rec.id);
        }
        return ids.size();
    }

    /** Only fixes worth keeping, and only those with a positive timestamp. */
    static List<MissingTrack.Point> timed(List<MissingTrack.Point> pts) {
        List<MissingTrack.Point> out = new ArrayList<>(pts.size());
        MissingTrack.Point last = null;
        for (MissingTrack.Point p : pts) {
            // Fixes without a positive time are dropped before keep(), so they never become the
            // reference for the step distance.
            if (p.t <= 0) continue;
            if (!MissingTrack.keep(last, p)) continue;
            out.add(p);
            last = p;
        }
        return out;
    }

    /** Indices of the nearest fix on every maximal run of segments near the position. */
    static List<Integer> passes(List<MissingTrack.Point> pts, double lat, double lon) {
        List<Integer> out = new ArrayList<>();
        int runBest = -1;
        double runBestDist = Double.MAX_VALUE;
        for (int i = 0; i + 1 < pts.size(); i++) {
            MissingTrack.Point a = pts.get(i), b = pts.get(i + 1);
            boolean near = segmentDistanceM(lat, lon, a, b) <= NEAR_M;
            if (near) {
                // On a near segment, whichever endpoint is closer to the position stands for it.
                int m = OsmWayMatcher.distanceM(lat, lon, a.lat, a.lon)
                        <= OsmWayMatcher.distanceM(lat, lon, b.lat, b.lon) ? i : i + 1;
                double d = OsmWayMatcher.distanceM(lat, lon, pts.get(m).lat, pts.get(m).lon);
                if (runBest < 0 || d < runBestDist) { runBest = m; runBestDist = d; }
            } else if (runBest >= 0) {
                out.add(runBest);
                runBest = -1;
                runBestDist = Double.MAX_VALUE;
            }
        }
        if (runBest >= 0) out.add(runBest);
        return out;
    }

    /**
     * Off the map, the stretch is the unmapped run on both sides of the pass. On a mapped road,
     * the longest stretch leaving the road within {@link #LEAD_M} in either direction.
     */
    private static Stretch around(Recording rec, List<MissingTrack.Point> pts, int pass, Roads map) {
        MissingTrack.Point p = pts.get(pass);
        int at = map.at(p.lat, p.lon);
        // Without map data nothing can be decided about this pass.
        if (at == Roads.NO_MAP) return null;
        if (at == Roads.NO_ROAD) {
            return stretch(rec, pts, runEnd(pts, pass, -1, map), runEnd(pts, pass, 1, map));
        }
        Stretch best = null;
        // Forward is tried first, so on equal length the forward stretch wins.
        for (int dir : new int[]{1, -1}) {
            int from = leaves(pts, pass, dir, map);
            if (from < 0) continue;
            Stretch s = stretch(rec, pts, from, runEnd(pts, from, dir, map));
            if (s != null && (best == null || s.lengthM > best.lengthM)) best = s;
        }
        return best;
    }

    /**
     * Walking from {@code pass} in {@code dir}, the last probed fix still on a road before the
     * first probe off it; -1 when the map is missing or no road is left within {@link #LEAD_M}.
     */
    static int leaves(List<MissingTrack.Point> pts, int pass, int dir, Roads map) {
        int at = pass;
        double off = 0;
        double sinceProbed = 0;
        for (int i = pass + dir; i >= 0 && i < pts.size(); i += dir) {
            double step = step(pts, i - dir, i);
            off += step;
            sinceProbed += step;
            boolean last = (i + dir < 0) || (i + dir >= pts.size());
            // The map is probed only after 25 m of walking, or at the list end. With fixes 8 m
            // apart, every fourth fix is probed.
            if (sinceProbed < SAMPLE_M && !last) continue;
            sinceProbed = 0;
            int state = map.at(pts.get(i).lat, pts.get(i).lon);
            if (state == Roads.NO_MAP) return -1;
            // Returns the last on-road probe, or the pass itself, so the stretch starts on the
            // road.
            if (state == Roads.NO_ROAD) return at;
            // Checked after the state, so a probe just past 150 m that finds no road still counts.
            if (off > LEAD_M) return -1;
            at = i;
        }
        return -1;
    }

    /**
     * Walks from a fix on unmapped ground in {@code dir} until a probe hits a road or the
     * walked distance reaches {@link MissingTrack#MAX_LENGTH_M}; a probe without map data ends
     * the run at the previous probe.
     */
    static int runEnd(List<MissingTrack.Point> pts, int pass, int dir, Roads map) {
        int at = pass;
        double seen = 0;
        double sinceProbed = 0;
        for (int i = pass + dir; i >= 0 && i < pts.size(); i += dir) {
            double step = step(pts, i - dir, i);
            seen += step;
            sinceProbed += step;
            boolean last = (i + dir < 0) || (i + dir >= pts.size());
            if (sinceProbed < SAMPLE_M && !last) continue;
            sinceProbed = 0;
            int state = map.at(pts.get(i).lat, pts.get(i).lon);
            if (state == Roads.NO_MAP) return at;
            // The probe that hits a road is included, so the stretch ends on the road.
            if (state == Roads.ROAD || seen >= MissingTrack.MAX_LENGTH_M) return i;
            at = i;
        }
        // Reaching the list end returns the last probed fix, which is the final fix because that
        // one is always probed.
        return at;
    }

    /** The stretch between two indices, or null when it is shorter than the minimum length. */
    private static Stretch stretch(Recording rec, List<MissingTrack.Point> pts, int from, int to) {
        int a = Math.min(from, to), b = Math.max(from, to);
        // Equal indices make a zero-length stretch, so null is returned.
        if (b <= a) return null;
        // Copied so the stretch does not share the caller's list.
        Stretch s = new Stretch(rec, new ArrayList<>(pts.subList(a, b + 1)));
        if (s.lengthM >= MissingTrack.MIN_LENGTH_M) return s;
        return null;
    }

    private static double step(List<MissingTrack.Point> pts, int a, int b) {
        return OsmWayMatcher.distanceM(pts.get(a).lat, pts.get(a).lon, pts.get(b).lat, pts.get(b).lon);
    }

    /** Planar metres from a point to a segment. */
    private static double segmentDistanceM(double lat, double lon, MissingTrack.Point a, MissingTrack.Point b) {
        double k = M_PER_DEG_LAT;
        // The cosine at the query latitude is used for both ends, which suits segments near the
        // position.
        double cos = Math.cos(Math.toRadians(lat));
        double ax = (a.lon - lon) * cos * k, ay = (a.lat - lat) * k;
        double bx = (b.lon - lon) * cos * k, by = (b.lat - lat) * k;
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // The projection is clamped to the segment. A zero-length segment measures to a.
        double t = len2 > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2)) : 0;
        return Math.hypot(ax + t * dx, ay + t * dy);
    }
}
