/*
 * Picks stretches of a track where a per-point value runs high and returns them as inclusive
 * [start, end] index pairs. cumulativeDistances supplies flat-earth metres along the track, and
 * findSegments finds, merges, filters and widens runs by those distances. Values are read through
 * value, so NaN or missing entries count as 0.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackSegments {

    /**
     * Entry 0 is 0, and each point is [lat, lon]; each step uses a local flat projection at 111320
     * m per degree.
     */
    public static double[] cumulativeDistances(List<double[]> points) {
        int count = points.size();
        double[] out = new double[count];
        for (int i = 1; i < count; i++) {
            double[] a = points.get(i - 1);
            double[] b = points.get(i);
            double refLat = Math.toRadians((a[0] + b[0]) / 2.0);
            double dLat = (b[0] - a[0]) * 111320.0;
            double dLon = (b[1] - a[1]) * 111320.0 * Math.cos(refLat);
            out[i] = out[i - 1] + Math.sqrt(dLat * dLat + dLon * dLon);
        }
        return out;
    }

    // Finds runs with values of at least 8 that peak at 15 or more, joins runs less than 40 m apart,
    // drops those shorter than 20 m and widens the rest by about 10 m on each side.
    public static List<int[]> findSegments(List<double[]> trackPoints, double[] values) {
        List<int[]> segments = new ArrayList<>();
        if (trackPoints == null || values == null || trackPoints.size() < 2) {
            return segments;
        }
        int count = trackPoints.size();
        double[] cumulative = cumulativeDistances(trackPoints);

        List<int[]> runs = new ArrayList<>();
        for (int i = 0; i < count; ) {
            if (value(values, i) < 8.0) {
                i++;
                continue;
            }
            int start = i;
            double peak = 0;
            while (i < count && value(values, i) >= 8.0) {
                peak = Math.max(peak, value(values, i));
                i++;
            }
            if (peak >= 15.0) {
                runs.add(new int[]{start, i - 1});
            }
        }
        List<int[]> merged = new ArrayList<>();
        for (int[] run : runs) {
            int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // The gap is measured from the previous run's last point to this run's first point.
            if (last != null && cumulative[run[0]] - cumulative[last[1]] < 40.0) {
                last[1] = run[1];
            } else {
                merged.add(new int[]{run[0], run[1]});
            }
        }
        for (int[] run : merged) {
            if (cumulative[run[1]] - cumulative[run[0]] < 20.0) {
                continue;
            }
            int start = run[0];
            // With points every 5 m, a run starting at index 10 steps back to 8, which is within
            // 10 m, then one more to 7, 15 m away; the end is widened the same way.
            while (start > 0 && cumulative[run[0]] - cumulative[start - 1] <= 10.0) {
                start--;
            }
            if (start > 0) {
                start--;
            }
            int end = run[1];
            while (end < count - 1 && cumulative[end + 1] - cumulative[run[1]] <= 10.0) {
                end++;
            }
            if (end < count - 1) {
                end++;
            }
            int[] last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
            // Widened segments that overlap or share an index are joined.
            if (last != null && start <= last[1]) {
                last[1] = Math.max(last[1], end);
            } else {
                segments.add(new int[]{start, end});
            }
        }
        return segments;
    }

    /**
     * Indices past the array end read as 0, so a short values array ends runs early.
     */
    public static double value(double[] values, int index) {
        if (index >= values.length) {
            return 0;
        }
        double v = values[index];
        return Double.isNaN(v) ? 0 : v;
    }
}
