package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the parts of a track where the rider's recorded deviation from the
 * track marks a detour.
 *
 * <p>Inputs are absolute coordinates and the rider's deviation in metres per
 * track point.
 *
 * <p>Hysteresis: a detour run spans consecutive points whose deviation is at
 * least {@link #EXIT_M} and whose peak reaches {@link #ENTER_M}; runs
 * separated by less than {@link #JOIN_GAP_M} on the track are one detour;
 * runs shorter than {@link #MIN_RUN_M} are noise. Pure and static.
 */
public final class TrackNavRouteLine {

    /** A run counts as a detour only if its peak deviation reaches this. */
    static final double ENTER_M = 15.0;
    /** Below this the rider is back on the track. */
    static final double EXIT_M = 8.0;
    /** Detour runs separated by less track distance than this merge. */
    static final double JOIN_GAP_M = 40.0;
    /** Runt filter: shorter detour spans are dropped. */
    static final double MIN_RUN_M = 20.0;
    /** Runs are padded about this many metres along the track on each side. */
    static final double LEAD_M = 10.0;

    private TrackNavRouteLine() {}

    /**
     * Detour runs as {@code [start, end]} (inclusive) point-index pairs.
     *
     * @param absPoints [lat, lon] absolute coordinates, track order.
     * @param dev       rider deviation metres per point (aligned); shorter
     *                  than {@code absPoints} reads as 0.0. NaN reads as 0.0.
     */
    public static List<int[]> detourRuns(List<double[]> absPoints, double[] dev) {
        List<int[]> out = new ArrayList<>();
        // Fewer than two points give no distances, so the result is empty.
        if (absPoints == null || dev == null || absPoints.size() < 2) return out;
        int n = absPoints.size();
        double[] cum = cumulativeMeters(absPoints);

        // 1. Hysteresis run detection.
        List<int[]> raw = new ArrayList<>();
        int i = 0;
        while (i < n) {
            // A run starts at the first point at or above EXIT_M.
            if (dev(dev, i) < EXIT_M) { i++; continue; }
            int s = i;
            double peak = 0.0;
            while (i < n && dev(dev, i) >= EXIT_M) {
                peak = Math.max(peak, dev(dev, i));
                i++;
            }
            // A run that stays between EXIT_M and ENTER_M, e.g. 9, 12, 10, is never a detour.
            if (peak >= ENTER_M) {
                // i now sits on the first point below EXIT_M, so the run ends at i - 1.
                raw.add(new int[]{s, i - 1});
            }
        }

        // 2. Merge runs separated by < JOIN_GAP_M along the track.
        List<int[]> merged = new ArrayList<>();
        Iterator<int[]> it = raw.iterator();
        while (it.hasNext()) {
            int[] r = it.next();
            int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // The gap is measured from the previous run's end to this run's start. An end at 100 m
            // and a start at 130 m give a 30 m gap, so the runs merge.
            if (last != null && cum[r[0]] - cum[last[1]] < JOIN_GAP_M) {
                last[1] = r[1];
            } else {
                merged.add(new int[]{r[0], r[1]});
            }
        }

        // 3. Drop runt runs, pad by LEAD_M, clamp to index bounds, and merge
        //    runs whose padding overlaps.
        for (int[] r : merged) {
            // The runt check uses the unpadded run length.
            if (cum[r[1]] - cum[r[0]] < MIN_RUN_M) continue;
            int s = r[0];
            while (s > 0 && cum[r[0]] - cum[s - 1] <= LEAD_M) s--;
            // After the loop, this step takes in the first point more than LEAD_M back, so the
            // padding reaches at least LEAD_M unless the track starts first.
            if (s > 0) s--;
            int e = r[1];
            while (e < n - 1 && cum[e + 1] - cum[r[1]] <= LEAD_M) e++;
            if (e < n - 1) e++;
            int[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            // Runs whose padded ranges touch or overlap become one run.
            if (last != null && s <= last[1]) {
                last[1] = Math.max(last[1], e);
            } else {
                out.add(new int[]{s, e});
            }
        }
        return out;
    }

    private static double dev(double[] dev, int i) {
        // Missing or NaN deviation counts as being on the track.
        if (i >= dev.length) return 0.0;
        double d = dev[i];
        return Double.isNaN(d) ? 0.0 : d;
    }

    /**
     * Cumulative metres along an [lat, lon] polyline; {@code out[0] == 0}.
     * Local flat-earth approximation (111320 m/deg lat, longitude scaled by
     * cos of the mid-latitude).
     */
    static double[] cumulativeMeters(List<double[]> pts) {
        double[] cum = new double[pts.size()];
        for (int i = 1; i < cum.length; i++) {
            double[] a = pts.get(i - 1);
            double[] b = pts.get(i);
            // Longitude degrees shrink by the cosine of the latitude. 0.001 degrees of latitude is
            // about 111.32 m.
            double lat = Math.toRadians((a[0] + b[0]) / 2.0);
            double dy = (b[0] - a[0]) * 111320.0;
            double dx = (b[1] - a[1]) * 111320.0 * Math.cos(lat);
            cum[i] = cum[i - 1] + Math.sqrt(dx * dx + dy * dy);
        }
        return cum;
    }
}
