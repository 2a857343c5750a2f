package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Speed → colour mapping for track segments, estimated from point timestamps.
 */
@SuppressWarnings("unused")
public abstract class SpeedColors {
    /**
     * One colour per threshold index; colorForSpeed indexes this by threshold position, so both
     * arrays must stay the same length.
     */
    public static final int[] surfaceColors = new int[] {
            0xFF2563EB, // blue
            0xFF06B6D4, // cyan
            0xFF22C55E, // green
            0xFFFFD600, // yellow
            0xFFFF9800, // orange
            0xFFEF4444  // red
    };

    public static final int[] speedThresholdsMph = new int[] { 0, 30, 60, 90, 115, 140 };
    public static final int[] speedThresholdsKph = new int[] { 0, 20, 40, 55,  70,  85 };

    /**
     * Per-track segment colours (a null entry for a track without usable timestamps) plus the
     * speed range of the scale used.
     */
    public static final class ColorSegments {
        public final List<int[]> segments;
        public final int          minSpeed;
        public final int          maxSpeed;
        public final boolean      metric;
        public ColorSegments(List<int[]> segments, int minSpeed, int maxSpeed, boolean metric) {
            this.segments = segments;
            this.minSpeed = minSpeed;
            this.maxSpeed = maxSpeed;
            this.metric   = metric;
        }
    }

    /**
     * Compute the per-segment colours for every track. Returns {@code null} if no track has a
     * usable timestamp sequence.
     */
    @androidx.annotation.Nullable
    public static ColorSegments buildSegments(List<List<GpxPoint>> tracks, boolean metric) {
        if (tracks == null || tracks.isEmpty()) return null;
        double[] thresholds = speedThresholds(metric);
        List<int[]> all = new ArrayList<>(tracks.size());
        boolean anyColored = false;
        for (List<GpxPoint> pts : tracks) {
            int[] cols = segmentColors(pts, thresholds);
            if (cols != null) anyColored = true;
            all.add(cols); // null entry → no colours for this track
        }
        if (!anyColored) return null;
        int min = metric ? speedThresholdsMph[0]
                : speedThresholdsKph[0];
        int max = metric ? speedThresholdsMph[speedThresholdsMph.length - 1]
                : speedThresholdsKph[speedThresholdsKph.length - 1];
        return new ColorSegments(all, min, max, metric);
    }

    /**
     * Great-circle distance between two coordinates, in metres (haversine formula).
     */
    public static double haversineMeters(GpxPoint a, GpxPoint b) {
        final double R = 6_371_000; // Earth's mean radius in metres
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude()  - a.getLongitude());
        double sin2Lat = Math.sin(dLat / 2), sin2Lon = Math.sin(dLon / 2);
        double h = sin2Lat * sin2Lat
                + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude()))
                * sin2Lon * sin2Lon;
        return 2 * R * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Speed buckets {@code {fromSegment, toSegment, km/h}}, or null if the timestamps can't be
     * trusted (too few present, or an implausible median speed).
     */
    public static List<double[]> estimateSpeeds(List<GpxPoint> pts) {
        int n = pts == null ? 0 : pts.size();
        if (n < 2) return null;
        long[] ts = new long[n];
        int withTs = 0;
        for (int i = 0; i < n; i++) {
            ts[i] = pts.get(i).getTime();
            if (ts[i] > 0) withTs++;
        }
        // At least half the points, and at least two, must carry a timestamp.
        if (withTs < Math.max(2, n * 0.5)) return null;

        double[] seg = new double[n - 1];
        for (int i = 0; i < n - 1; i++) seg[i] = haversineMeters(pts.get(i), pts.get(i + 1));
        List<double[]> buckets = new ArrayList<>();
        int start = 0;
        while (start < n - 1) {
            int end  = start;
            double acc = 0;
            // Extend the bucket until it covers at least 100 m.
            while (end < n - 1 && acc < 100) { acc += seg[end]; end++; }
            // Shrink to the nearest points that actually carry a timestamp.
            int sEff = start;
            while (sEff < end   && ts[sEff] <= 0) sEff++;
            int eEff = end;
            while (eEff >  sEff && ts[eEff] <= 0) eEff--;
            double speed = Double.NaN;
            // Untimed ends are trimmed. Fewer than two timed points in the bucket leave the speed
            // NaN.
            if (eEff > sEff) {
                double meters = 0;
                for (int i = sEff; i < eEff; i++) meters += seg[i];
                double dt = (ts[eEff] - ts[sEff]) / 1000.0;
                // m/s × 3.6 gives km/h: 100 m in 10 s is 36 km/h. Equal or decreasing timestamps
                // give NaN.
                speed = (dt > 0) ? (meters / dt) * 3.6 : Double.NaN;
                if (speed > 250) speed = Double.NaN; // sanity ceiling
            }
            // Unmeasurable buckets before the first measured one are dropped; the first bucket is
            // later stretched back to segment 0.
            if (Double.isNaN(speed) && !buckets.isEmpty()) {
                // forward-fill from the last measurable bucket
                speed = buckets.get(buckets.size() - 1)[2];
            }
            if (!Double.isNaN(speed)) {
                double[] last = buckets.isEmpty() ? null : buckets.get(buckets.size() - 1);
                // Only bit-identical speeds merge, mostly forward-filled runs.
                if (last != null && last[2] == speed) {
                    // Bucket bounds are segment indices, {from, to} with to exclusive.
                    last[1] = end;       // extend the previous run
                } else {
                    buckets.add(new double[] { start, end, speed });
                }
            }
            start = end;
        }
        if (buckets.isEmpty()) return null;
        buckets.get(0)[0] = 0;
        // An implausibly high median speed means the timestamps are unusable.
        double[] sorted = new double[buckets.size()];
        for (int i = 0; i < sorted.length; i++) sorted[i] = buckets.get(i)[2];
        Arrays.sort(sorted);
        // For an even count this takes the upper of the two middle values.
        if (sorted[sorted.length / 2] > 200) return null;
        // Median-of-three smoothing of the interior buckets
        if (buckets.size() > 2) {
            int bn = buckets.size();
            double[] sp = new double[bn];
            for (int i = 0; i < bn; i++) sp[i] = buckets.get(i)[2];
            for (int i = 1; i < bn - 1; i++) {
                // Median of previous, current and next, read from the unsmoothed copy: 10, 80, 12
                // gives 12. First and last buckets are left as they are.
                buckets.get(i)[2] = Math.max(Math.min(sp[i - 1], sp[i]),
                        Math.min(Math.max(sp[i - 1], sp[i]), sp[i + 1]));
            }
        }
        return buckets;
    }

    /**
     * Map a speed to a colour by clamping it into the threshold range and linearly interpolating
     * the R, G, B channels between the two surrounding {@link #surfaceColors}. Falls back to the
     * last colour when no band matches.
     */
    public static int colorForSpeed(double[] thresholds, double speed) {
        // After clamping, some band always matches ascending thresholds; a NaN speed fails every
        // comparison and gets the last colour.
        double v = Math.max(thresholds[0], Math.min(thresholds[thresholds.length - 1], speed));
        // Find the two thresholds around v
        int end = -1;
        for (int i = 0; i < thresholds.length - 1; i++) {
            if (v <= thresholds[i + 1]) { end = i + 1; break; }
        }
        if (end < 0) return surfaceColors[surfaceColors.length - 1];
        double prev  = thresholds[end - 1];
        double denom = thresholds[end] - prev;
        // Equal neighbouring thresholds give ratio 0 instead of dividing by zero.
        double ratio = (denom != 0) ? (v - prev) / denom : 0;
        int c0 = surfaceColors[end - 1];
        int c1 = surfaceColors[end];
        int r  = (int) Math.round(((c0 >> 16) & 0xFF) + (((c1 >> 16) & 0xFF) - ((c0 >> 16) & 0xFF)) * ratio);
        int g  = (int) Math.round(((c0 >>  8) & 0xFF) + (((c1 >>  8) & 0xFF) - ((c0 >>  8) & 0xFF)) * ratio);
        int b  = (int) Math.round((c0 & 0xFF) + ((c1 & 0xFF) - (c0 & 0xFF)) * ratio);
        // Alpha is always fully opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static int[] segmentColors(List<GpxPoint> pts, double[] thresholds) {
        List<double[]> buckets = estimateSpeeds(pts);
        if (buckets == null) return null;

        int segCount   = pts.size() - 1;
        int[] colors   = new int[segCount];
        for (double[] b : buckets) {
            // Rounded to the nearest 5 so small changes share a colour: 47 gives 45, 48 gives 50.
            double rounded = Math.round(b[2] / 5.0) * 5;
            int color = colorForSpeed(thresholds, rounded);
            int segFrom = (int) b[0];
            int segTo   = (int) b[1];
            for (int i = segFrom; i < segTo && i < segCount; i++) colors[i] = color;
        }
        return colors;
    }

    public static double[] speedThresholds(boolean metric) {
        int[] src = metric ? speedThresholdsMph : speedThresholdsKph;
        double[] out = new double[src.length];
        for (int i = 0; i < src.length; i++) {
            out[i] = metric ? src[i] : src[i] * 1.609344; // convert to km/h for analysis
        }
        return out;
    }

    public static double speedInUnit(int raw, boolean metric) {
        return metric ? raw : raw * 1.609344;
    }
}
