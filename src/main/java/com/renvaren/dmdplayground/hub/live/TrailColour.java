/*
 * Turns a list of track points into one ARGB colour per consecutive point pair. Each point is an
 * array of time in milliseconds, latitude, longitude, segment id, and an optional altitude and
 * recorded speed. build checks which of speed, altitude and slope colouring the data supports,
 * then colours the requested one if it can. Speed and altitude pass through speeds, a three-point
 * median smooth, scale (which picks rounded legend bounds) and rampColors onto a 32-step ramp.
 * Slope is coloured per run of equal segment id by slopeColors, and perSegment splits the pair
 * colours back into per-run arrays.
 */
package com.renvaren.dmdplayground.hub.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Colours a trail by speed, altitude or slope, one colour per point pair. */
public final class TrailColour {
    private TrailColour() {}

    /**
     * Mode names accepted by build and stored in Result.mode.
     */
    public static final String PLAIN = "plain";
    public static final String SPEED = "speed";
    public static final String ALT = "alt";
    public static final String SLOPE = "slope";

    public static final int NONE = 0xFF8B96A5;      // plain / unknown segment

    // sequential ramp, low → high
    public static final int[] RAMP = {
        0xFFFFF28C, 0xFFFFDD77, 0xFFFFC761, 0xFFFEAE4A,
        0xFFFF9138, 0xFFFE7229, 0xFFFE5422, 0xFFFB351E, 0xFFF40D1F
    };

    // diverging slope (grade %), 8 anchors -30..+30
    public static final double[] SLOPE_PCT =   {-30, -15, -5, 0, 5, 15, 25, 30};
    public static final int[]    SLOPE_COLOR = {
        0xFF001070, 0xFF2563EB, 0xFF06B6D4, 0xFF22C55E,
        0xFFFFD600, 0xFFFF9800, 0xFFEF4444, 0xFF7F1D1D
    };

    /**
     * Number of discrete ramp colours that rampColors picks from.
     */
    static final int STEPS = 32;
    /**
     * Filled when the class loads; it is declared after RAMP so that array is already set when
     * steps reads it.
     */
    private static final int[] STEP_COLORS = steps();

    /**
     * Outcome of build: mode stays plain and pairColors stays null when nothing is coloured, lo
     * and hi are legend bounds in display units, below and above flag samples outside them, and
     * speed, alt and slope tell which modes the data supports.
     */
    public static final class Result {
        public String mode = PLAIN;
        public int[] pairColors;
        public int lo, hi;
        public boolean below, above, speed, alt, slope;
        public boolean any() { return speed || alt || slope; }
    }

    /**
     * Altitude is the optional fifth element; shorter arrays yield NaN, so they count as missing.
     */
    private static double alt(double[] p) { return p.length > 4 ? p[4] : Double.NaN; }
    /**
     * Element 3 is the segment id; runs are split wherever consecutive ids differ exactly.
     */
    private static double seg(List<double[]> pts, int i) { return pts.get(i)[3]; }
    private static final double KM_TO_MILES = 0.621371;
    private static final double METERS_TO_FEET = 3.28084;

    public static Result build(List<double[]> pts, String mode, boolean speedAvail,
                               boolean speedMetric, boolean altMetric) {
        Result r = new Result();
        int n = pts.size();
        // Fewer than two points means no pairs, so the default plain Result is returned.
        if (n < 2) return r;

        double[] speeds = speeds(pts);
        int goodSpeed = 0, goodAlt = 0;
        for (int i = 0; i < n; i++) {
            if (!Double.isNaN(speeds[i])) goodSpeed++;
            if (!Double.isNaN(alt(pts.get(i)))) goodAlt++;
        }
        r.speed = speedAvail && goodSpeed > 1;
        r.alt = goodAlt > 1;
        // Slope needs altitude on at least half the points, e.g. 5 of 10, and never fewer than
        // two.
        r.slope = goodAlt >= Math.max(2, n * 0.5);

        String requested = mode == null ? PLAIN : mode;
        // Only the three coloured modes can pass, and only when their data check passed; plain,
        // null or unknown modes return the plain Result with availability flags still set.
        boolean feasible = (!SPEED.equals(requested) || r.speed)
                && (!ALT.equals(requested) || r.alt)
                && (!SLOPE.equals(requested) || r.slope)
                && (SPEED.equals(requested) || ALT.equals(requested) || SLOPE.equals(requested));
        if (!feasible) return r;

        if (SLOPE.equals(requested)) {
            r.mode = SLOPE;
            r.pairColors = slopeColors(pts);
            return r;
        }
        boolean isSpd = SPEED.equals(requested);
        boolean isMetric = isSpd ? speedMetric : altMetric;
        double[] raw = new double[n];
        for (int i = 0; i < n; i++) raw[i] = isSpd ? speeds[i] : alt(pts.get(i));
        double[] vals = smooth(pts, raw);
        // If no usable value survives, mode stays plain and no colours are set.
        if (!scale(r, vals, isSpd, isMetric)) return r;
        r.mode = requested;
        // lo and hi are in display units; this factor lets rampColors convert them back to km/h or
        // metres.
        double scale = isSpd ? (isMetric ? 1.0 : KM_TO_MILES) : (isMetric ? 1.0 : METERS_TO_FEET);
        r.pairColors = rampColors(pts, vals, r, scale);
        return r;
    }

    static double[] speeds(List<double[]> pts) {
        int n = pts.size();
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            double[] p = pts.get(i);
            double calc = Double.NaN;
            // Speed is derived only from the previous point in the same segment, over a gap above
            // 0 and up to 60 seconds; metres per second times 3.6 gives km/h, and results above
            // 250 are discarded.
            if (i > 0 && pts.get(i - 1)[3] == p[3]) {
                double[] a = pts.get(i - 1);
                double dt = (p[0] - a[0]) / 1000.0;
                if (dt > 0 && dt <= 60) {
                    calc = distM(a[1], a[2], p[1], p[2]) / dt * 3.6;
                    if (calc > 250) calc = Double.NaN;
                }
            }
            // A recorded speed within 0..250 replaces the derived one, except a reading under 1
            // while the derived value exceeds 10, e.g. recorded 0 against derived 30 keeps 30.
            double rec = p.length > 5 ? p[5] : Double.NaN;
            if (!Double.isNaN(rec) && rec >= 0 && rec <= 250
                    && !(rec < 1 && !Double.isNaN(calc) && calc > 10)) calc = rec;
            out[i] = calc;
        }
        return out;
    }

    static double[] smooth(List<double[]> pts, double[] v) {
        int n = v.length;
        double[] out = new double[n];
        double[] buf = new double[3];
        for (int i = 0; i < n; i++) {
            int c = 0;
            for (int k = i - 1; k <= i + 1; k++) {
                // Window of the point and its two neighbours, skipping missing values and
                // neighbours in another segment.
                if (k < 0 || k >= n || Double.isNaN(v[k]) || seg(pts, k) != seg(pts, i)) continue;
                buf[c++] = v[k];
            }
            Arrays.sort(buf, 0, c);
            // Median of what remains: three values give the middle one, two are averaged, one is
            // kept, none leaves NaN.
            out[i] = c == 0 ? Double.NaN : (c == 2 ? (buf[0] + buf[1]) / 2.0 : buf[(c - 1) / 2]);
        }
        // Gaps are filled forward then backward within a segment, so a segment with any value ends
        // with no NaN, while a segment with none stays NaN.
        for (int i = 1; i < n; i++)
            if (Double.isNaN(out[i]) && seg(pts, i) == seg(pts, i - 1)) out[i] = out[i - 1];
        for (int i = n - 2; i >= 0; i--)
            if (Double.isNaN(out[i]) && seg(pts, i) == seg(pts, i + 1)) out[i] = out[i + 1];
        return out;
    }

    static boolean scale(Result result, double[] values, boolean speed, boolean metric) {
        double[] sample = new double[values.length];
        int sampleCount = 0;
        for (double value : values) {
            // Speeds below 3 km/h do not count toward the range.
            if (!Double.isNaN(value) && (!speed || value >= 3.0)) {
                sample[sampleCount++] = value;
            }
        }
        if (sampleCount == 0) return false;
        Arrays.sort(sample, 0, sampleCount);
        double factor = speed ? (metric ? 1.0 : KM_TO_MILES)
                : (metric ? 1.0 : METERS_TO_FEET);
        int step = speed ? 5 : (metric ? 50 : 200);
        int minimumRange = speed ? 20 : (metric ? 100 : 400);
        double loQuant = speed ? 0.05 : 0.02, hiQuant = speed ? 0.95 : 0.98;
        // Bounds come from the 5th and 95th percentiles for speed and the 2nd and 98th for
        // altitude, converted to display units; values beyond them show up in below and above
        // instead.
        double low = sample[(int) Math.round((sampleCount - 1) * loQuant)] * factor;
        double high = sample[(int) Math.round((sampleCount - 1) * hiQuant)] * factor;
        // Bounds are rounded outward to the step, e.g. speed 12.3 to 27.8 becomes 10 to 30.
        int lo = (int) Math.floor(low / step) * step;
        int hi = (int) Math.ceil(high / step) * step;
        // A range narrower than the minimum is widened around its centre, e.g. 10 to 25 km/h has
        // centre 17.5, so lo becomes floor(7.5/5)*5 = 5 and hi becomes 25.
        if (hi - lo < minimumRange) {
            lo = (int) Math.floor((((lo + hi) / 2.0) - minimumRange / 2.0) / step) * step;
            hi = lo + minimumRange;
        }
        // Speed legends never start below zero; the range is shifted up while keeping its width.
        if (speed && lo < 0) {
            hi -= lo;
            lo = 0;
        }
        // An odd number of steps gets one more, e.g. 10 to 45 (7 steps of 5) becomes 10 to 50.
        if (Math.round((hi - lo) / (double) step) % 2 != 0) {
            hi += step;
        }
        result.lo = lo;
        result.hi = hi;
        // The small tolerance keeps values sitting exactly on a bound after unit conversion from
        // being flagged.
        result.below = sample[0] < lo / factor - 1e-6;
        result.above = sample[sampleCount - 1] > hi / factor + 1e-6;
        return true;
    }

    static int[] rampColors(List<double[]> pts, double[] vals, Result r, double scale) {
        int n = pts.size();
        int[] out = new int[n - 1];
        // Legend bounds are converted back to the raw units of vals.
        double loD = r.lo / scale, hiD = r.hi / scale;
        int prev = Integer.MIN_VALUE;
        for (int i = 1; i < n; i++) {
            // A pair that crosses a segment change is uncoloured and resets the hysteresis.
            if (seg(pts, i) != seg(pts, i - 1)) { out[i - 1] = NONE; prev = Integer.MIN_VALUE; continue; }
            double a = vals[i - 1], b = vals[i];
            // The pair value is the mean of its two ends, or whichever end is known.
            double v = (!Double.isNaN(a) && !Double.isNaN(b)) ? (a + b) / 2.0
                    : (Double.isNaN(a) ? b : a);
            // Position on the 32-step ramp, clamped to 0..31, e.g. lo 10, hi 30, v 20 gives
            // round(0.5*31) = 16; -1 means no value.
            int step = Double.isNaN(v) ? -1
                : (int) Math.max(0, Math.min(STEPS - 1, Math.round((v - loD) / (hiD - loD) * (STEPS - 1))));
            // Hysteresis: a move of exactly one step keeps the previous step, while larger moves
            // and changes to or from no value are taken, e.g. steps 5, 6, 7 colour as 5, 5, 7.
            if (prev == Integer.MIN_VALUE || (prev != step && (step < 0 || prev < 0 || Math.abs(prev - step) != 1))) prev = step;
            out[i - 1] = prev < 0 ? NONE : STEP_COLORS[prev];
        }
        return out;
    }

    static int[] slopeColors(List<double[]> pts) {
        int n = pts.size();
        int[] out = new int[n - 1];
        // Pairs between segments, and runs that slopeSegment skips, stay neutral.
        Arrays.fill(out, NONE);
        int start = 0;
        for (int i = 1; i <= n; i++) {
            // Reaching i == n closes the last run; each run of equal consecutive segment ids is
            // coloured on its own, writing into the shared pair indexes of out.
            if (i >= n || seg(pts, i) != seg(pts, start)) {
                slopeSegment(pts, start, i, out);
                start = i;
            }
        }
        return out;
    }

    private static void slopeSegment(List<double[]> pts, int s, int e, int[] out) {
        int m = e - s;
        if (m < 2) return;
        double[] a = new double[m];
        int have = 0;
        for (int i = 0; i < m; i++) { a[i] = alt(pts.get(s + i)); if (!Double.isNaN(a[i])) have++; }
        // Same half-coverage rule as build, applied to this run alone.
        if (have < Math.max(2, m * 0.5)) return;
        double[] dist = new double[m - 1];
        for (int i = 0; i < m - 1; i++) {
            double[] p = pts.get(s + i), q = pts.get(s + i + 1);
            dist[i] = distM(p[1], p[2], q[1], q[2]);
        }
        // Missing altitudes are filled: leading ones copy the first known value, trailing ones the
        // last, and inner ones are interpolated by cumulative distance, e.g. known 100 m and 110 m
        // with the gap a quarter of the way along gives 102.5 m.
        if (have < m) {
            double[] cum = new double[m];
            for (int i = 1; i < m; i++) cum[i] = cum[i - 1] + dist[i - 1];
            int prevValid = -1;
            for (int i = 0; i <= m; i++) {
                if (i >= m || !Double.isNaN(a[i])) {
                    for (int k = prevValid + 1; k < i; k++) {
                        if (prevValid < 0) a[k] = a[i];
                        else if (i == m) a[k] = a[prevValid];
                        else {
                            double span = cum[i] - cum[prevValid];
                            a[k] = a[prevValid] + (a[i] - a[prevValid]) * (span > 0 ? (cum[k] - cum[prevValid]) / span : 0);
                        }
                    }
                    prevValid = i;
                }
            }
        }
        double[] grade = new double[dist.length];
        for (int i = 0; i < grade.length; i++)
            if (dist[i] >= 5) grade[i] = Math.max(-50, Math.min(50, (a[i + 1] - a[i]) / dist[i] * 100));
        double[] smooth = new double[grade.length];
        for (int i = 0; i < smooth.length; i++) {
            double sum = 0; int cnt = 0;
            // Five-pair moving average, shortened at the ends of the run.
            for (int k = Math.max(0, i - 2); k <= Math.min(m - 2, i + 2); k++) { sum += grade[k]; cnt++; }
            smooth[i] = sum / cnt;
        }
        for (int i = 0; i < smooth.length; ) {
            int j = i; double acc = 0, sum = 0;
            // Pairs are grouped until they cover at least 40 m, and the whole group gets one
            // colour from its distance-weighted mean grade; the 0.01 floor keeps acc above zero.
            while (j < smooth.length && acc < 40) { double w = Math.max(dist[j], 0.01); sum += smooth[j] * w; acc += w; j++; }
            // The group mean is clamped to ±30 and rounded to a whole percent before colouring.
            int color = slopeColor(Math.round(Math.max(-30, Math.min(30, sum / acc))));
            for (; i < j; i++) out[s + i] = color;
        }
    }

    // slope % → colour
    public static int slopeColor(double pct) {
        // The value is clamped to the anchor range, then blended between the two anchors around
        // it, e.g. 10% lies halfway between the 5% and 15% colours.
        pct = Math.max(SLOPE_PCT[0], Math.min(SLOPE_PCT[SLOPE_PCT.length - 1], pct));
        for (int i = 0; i < SLOPE_PCT.length - 1; i++) {
            if (pct <= SLOPE_PCT[i + 1]) {
                double t = (SLOPE_PCT[i + 1] - SLOPE_PCT[i]) > 0
                        ? (pct - SLOPE_PCT[i]) / (SLOPE_PCT[i + 1] - SLOPE_PCT[i]) : 0;
                return lerp(SLOPE_COLOR[i], SLOPE_COLOR[i + 1], t);
            }
        }
        return SLOPE_COLOR[SLOPE_COLOR.length - 1];
    }

    /**
     * Samples the nine-anchor ramp at 32 evenly spaced points, e.g. step 4 sits at 4/31*8 ≈ 1.03,
     * just past anchor 1; capping a at RAMP.length-2 lets the last step land on the final anchor
     * with t = 1.
     */
    private static int[] steps() {
        int[] out = new int[STEPS];
        for (int i = 0; i < STEPS; i++) {
            double f = i / (double) (STEPS - 1) * (RAMP.length - 1);
            int a = Math.min(RAMP.length - 2, (int) Math.floor(f));
            out[i] = lerp(RAMP[a], RAMP[a + 1], f - a);
        }
        return out;
    }

    /** Ramp colour for step {@code step} (0..STEPS-1). */
    static int stepColor(int step) {
        return STEP_COLORS[step];
    }

    /**
     * Blends red, green and blue linearly and rounds each; the result is always fully opaque,
     * whatever the alpha of the inputs.
     */
    private static int lerp(int c1, int c2, double t) {
        int r = (int) Math.round(((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * t);
        int b = (int) Math.round((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Great-circle distance in metres by the haversine formula with a mean earth radius.
     */
    static double distM(double lat1, double lon1, double lat2, double lon2) {
        double φ1 = Math.toRadians(lat1), φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2 - lat1), Δλ = Math.toRadians(lon2 - lon1);
        double h = Math.sin(Δφ / 2) * Math.sin(Δφ / 2)
                + Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
        return 2 * 6371008.8 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Per-segment colour arrays from pair colours (pair i spans points i..i+1). */
    public static List<int[]> perSegment(List<double[]> pts, int[] pairColors) {
        List<int[]> segs = new ArrayList<>();
        int n = pts.size(), s = 0;
        for (int i = 1; i <= n; i++) {
            if (i >= n || seg(pts, i) != seg(pts, s)) {
                // A run of points s..i-1 owns pairs s..i-2, so the copy leaves out the pair
                // bridging into the next run; single-point runs add no array.
                if (i - s >= 2) segs.add(Arrays.copyOfRange(pairColors, s, i - 1));
                s = i;
            }
        }
        return segs;
    }
}
