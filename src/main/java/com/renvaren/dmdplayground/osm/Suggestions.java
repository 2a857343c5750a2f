package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The loaded snapshot for the current area: every suggestion from the loaded tiles, queryable for
 * "is the rider on something that needs looking at" and "what is nearby".
 */
public final class Suggestions {

    public static final class Hit {
        public final Suggestion suggestion;
        /** Distance from the fix to the snapped point, metres. */
        public final double distanceM;

        Hit(Suggestion suggestion, double distanceM) {
            this.suggestion = suggestion;
            this.distanceM = distanceM;
        }
    }

    /** Maximum heading difference, in either direction, for the heading gate. */
    static final double ALIGN_DEG = 45;

    private final List<Suggestion> all = new ArrayList<>();
    /**
     * Keys drop the same feature arriving again from an overlapping tile.
     */
    private final Set<String> keys = new HashSet<>();
    // line[i] is the root index of the joined line suggestion i belongs to; null until computed.
    private int[] line;

    /** Call on the loading thread only. */
    public void add(Suggestion suggestion) {
        if (suggestion != null && keys.add(suggestion.key())) {
            all.add(suggestion);
            // Any new member invalidates the cached line grouping.
            line = null;
        }
    }

    public int size() {
        return all.size();
    }

    public List<Suggestion> all() {
        return Collections.unmodifiableList(all);
    }

    /**
     * @param headingDeg travel direction, or NaN when unknown
     * @return the nearest aligned suggestion within {@code radiusM}, or null
     */
    public Hit onIt(double lat, double lon, double headingDeg, double radiusM) {
        Hit best = null;
        for (Suggestion s : all) {
            // The bounding-box test rejects most suggestions before the per-edge scan.
            if (!s.near(lat, lon, radiusM)) continue;
            double[] n = s.nearest(lat, lon);
            double d = n[0];
            if (d > radiusM) continue;
            // Only a candidate that would win reaches the heading gate.
            if (best != null && d >= best.distanceM) continue;
            if (!Double.isNaN(headingDeg) && !alignedNear(s, (int) n[1], n[2], n[3], headingDeg)) continue;
            best = new Hit(s, n[0]);
        }
        return best;
    }

    /**
     * Heading gate: passes when the snapped edge is aligned, or a neighbouring edge is aligned and its
     * shared vertex lies within {@link #BEND_M} of the snapped point.
     */
    private static boolean alignedNear(Suggestion s, int edge, double snapLat, double snapLon,
            double headingDeg) {
        if (aligned(headingDeg, s.bearing(edge))) return true;
        // Near a bend, a fix may still run along the neighbouring edge. Edge > 0 ensures a
        // previous edge exists.
        if (edge > 0 && OsmGeoMath.distanceMeters(snapLat, snapLon, s.lat[edge], s.lon[edge]) <= BEND_M
                && aligned(headingDeg, s.bearing(edge - 1))) return true;
        // edge + 2 < length ensures edge + 1 ends at a real vertex.
        return edge + 2 < s.lat.length
                && OsmGeoMath.distanceMeters(snapLat, snapLon, s.lat[edge + 1], s.lon[edge + 1]) <= BEND_M
                && aligned(headingDeg, s.bearing(edge + 1));
    }

    /** Direction-agnostic: opposite headings count as aligned. */
    static boolean aligned(double headingDeg, double segmentBearingDeg) {
        // Mod 180 folds opposite directions together. Heading 350 against bearing 10 gives 340 %
        // 180 = 160, min(160, 20) = 20, so aligned.
        double diff = Math.abs(headingDeg - segmentBearingDeg) % 180;
        return Math.min(diff, 180 - diff) <= ALIGN_DEG;
    }

    /** Proximity vertex slop for the heading gate, metres. */
    static final double BEND_M = 8;

    /**
     * Suggestions within {@code radiusM} of the rider, one per joined line, nearest first, at most
     * {@code max}. Each entry carries the closest member of its line plus the line's summed length and
     * highest rider count.
     */
    public List<Near> nearby(double lat, double lon, double radiusM, int max) {
        // Roots are suggestion indices, so arrays of size n, indexed by root, hold one slot per
        // line.
        int[] grp = lines();
        int n = all.size();
        double[] best = new double[n];
        double[][] bestN = new double[n][];
        int[] bestS = new int[n];
        double[] lineLenM = new double[n];
        int[] lineRiders = new int[n];
        Arrays.fill(best, Double.MAX_VALUE);
        for (int i = 0; i < n; i++) {
            Suggestion s = all.get(i);
            int g = grp[i];
            // Length and riders are summed over every member, even ones out of range, so totals
            // cover the whole line.
            lineLenM[g] += s.lengthM;
            if (s.riders > lineRiders[g]) lineRiders[g] = s.riders;
            if (!s.near(lat, lon, radiusM)) continue;
            double[] c = s.nearest(lat, lon);
            if (c[0] <= radiusM && c[0] < best[g]) {
                best[g] = c[0];
                bestN[g] = c;
                bestS[g] = i;
            }
        }
        List<Near> out = new ArrayList<>();
        for (int g = 0; g < n; g++) {
            if (bestN[g] == null) continue;
            Suggestion s = all.get(bestS[g]);
            // The bearing runs from the rider to the snapped point, not along the suggestion.
            out.add(new Near(s, bestN[g][0],
                    Suggestion.bearingDeg(lat, lon, bestN[g][2], bestN[g][3]), bestN[g][2], bestN[g][3],
                    lineLenM[g], lineRiders[g]));
        }
        Collections.sort(out, (a, b) -> Double.compare(a.distanceM, b.distanceM));
        // Copied so the caller does not hold a view onto the larger list.
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    /**
     * Compute the line grouping once after bulk add and before any reads, on the thread that added.
     * Idempotent if nothing changed.
     */
    public void prepare() {
        lines();
    }

    /** Union-find over suggestions of the same kind whose ends meet. */
    private int[] lines() {
        // The cache is reused only while its size matches. add() also clears it.
        if (line != null && line.length == all.size()) return line;
        int n = all.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        // Every same-kind pair is compared, so the cost grows with n².
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                Suggestion a = all.get(i), b = all.get(j);
                if (a.kind != b.kind) continue;
                if (!endsMeet(a, b)) continue;
                int ri = find(parent, i), rj = find(parent, j);
                // The smaller root wins, so each line's root is its lowest index.
                if (ri != rj) parent[Math.max(ri, rj)] = Math.min(ri, rj);
            }
        }
        // After flattening, line[i] is the root directly, with no further lookups.
        for (int i = 0; i < n; i++) parent[i] = find(parent, i);
        line = parent;
        return parent;
    }

    /**
     * Path halving: each step points a node at its grandparent, shortening later searches.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }

    /** Ends this close join two suggestions into one line, metres. */
    static final double JOIN_M = 25;

    private static boolean endsMeet(Suggestion a, Suggestion b) {
        // Only endpoints are compared. Lines that touch mid-way are not joined.
        int ae = a.lat.length - 1, be = b.lat.length - 1;
        double[][] x = {{a.lat[0], a.lon[0]}, {a.lat[ae], a.lon[ae]}};
        double[][] y = {{b.lat[0], b.lon[0]}, {b.lat[be], b.lon[be]}};
        for (double[] p : x)
            for (double[] q : y)
                if (OsmGeoMath.distanceMeters(p[0], p[1], q[0], q[1]) <= JOIN_M) return true;
        return false;
    }

    /** One nearby entry: a suggestion, its proximity, and the nearest point on it. */
    public static final class Near {
        public final Suggestion suggestion;
        /** Kind of the suggestion. */
        public final int kind;
        /** Rider-to-suggestion distance, metres. */
        public final double distanceM;
        /** Compass bearing rider→suggestion, degrees 0..360. */
        public final double bearingDeg;
        /** Nearest point on the suggestion, WGS84 degrees. */
        public final double lat, lon;
        /** Summed length of every suggestion in this line, metres. */
        public final double lengthM;
        /** Highest rider count among them. */
        public final int riders;

        Near(Suggestion s, double distanceM, double bearingDeg, double lat, double lon, double lengthM,
                int riders) {
            this.suggestion = s;
            this.kind = s.kind;
            this.distanceM = distanceM;
            this.bearingDeg = bearingDeg;
            this.lat = lat;
            this.lon = lon;
            this.lengthM = lengthM;
            this.riders = riders;
        }
    }
}
