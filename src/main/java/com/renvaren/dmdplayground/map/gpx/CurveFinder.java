package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the curves of a followed line from its geometry alone: the line is sampled every
 * {@link #STEP_METERS} along the travel direction, and each run of samples turning the same way
 * by {@link #MIN_STEP_TURN_DEG} or more a step is one curve once it turns {@link #MIN_CURVE_DEG}
 * in all. Samples sit on fixed track distances, so a curve keeps its id when it is found again
 * from a later position.
 */
public final class CurveFinder {

    static final double STEP_METERS = 10.0;
    static final double MIN_STEP_TURN_DEG = 4.0;
    static final double MIN_CURVE_DEG = 35.0;

    /** Category of a curve: how hard it is to ride. */
    public static final int GENTLE = 1, SHARP = 2, HAIRPIN = 3;

    private CurveFinder() {
    }

    /** One curve, its track distances given in travel order (start is reached first). */
    public static final class Curve {
        public final long id;
        public final double startDistance;
        public final double endDistance;
        /** Where the curve is left behind: its end. */
        public final double exitDistance;
        /** -1 left, 1 right, in the travel direction. */
        public final int turnDirection;
        /** Heading change in degrees (positive). */
        public final double angle;
        /** Mean radius in metres. */
        public final double radius;
        public final int category;
        /** Pace note: L or R and the category, e.g. "R3" for a right hairpin. */
        public final String label;
        /** The apex, the sample of the sharpest turn. */
        public final double latitude;
        public final double longitude;
        /** The curve's outline for its icon: x, y pairs in [-1, 1], entry heading pointing up. */
        public final float[] shape;

        Curve(long id, double startDistance, double endDistance, int turnDirection, double angle, double radius,
              double latitude, double longitude, float[] shape) {
            this.id = id;
            this.startDistance = startDistance;
            this.endDistance = endDistance;
            this.exitDistance = endDistance;
            this.turnDirection = turnDirection;
            this.angle = angle;
            this.radius = radius;
            this.category = angle >= 135.0 ? HAIRPIN : radius < 60.0 || angle >= 90.0 ? SHARP : GENTLE;
            this.label = (turnDirection < 0 ? "L" : "R") + category;
            this.latitude = latitude;
            this.longitude = longitude;
            this.shape = shape;
        }
    }

    /** The curves met going {@code direction} from track distance {@code from} over {@code span} metres. */
    public static List<Curve> findCurves(GpxProgressTracker.TrackLine line, int direction, double from, double span) {
        List<Curve> curves = new ArrayList<>();
        if (line == null || line.points == null || line.points.size() < 3 || direction == 0) return curves;
        int dir = direction > 0 ? 1 : -1;
        double start = Math.max(0.0, Math.min(line.length, from));
        double end = Math.max(0.0, Math.min(line.length, from + dir * span));
        // Samples on multiples of the step, so the same stretch gives the same samples from any start.
        long first = dir > 0 ? (long) Math.ceil(start / STEP_METERS) : (long) Math.floor(start / STEP_METERS);
        List<double[]> samples = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (long k = first; dir > 0 ? k * STEP_METERS <= end : k * STEP_METERS >= end; k += dir) {
            double[] p = GpxProgressTracker.pointAtDistance(line, k * STEP_METERS);
            if (p == null) break;
            samples.add(p);
            distances.add(k * STEP_METERS);
        }
        int n = samples.size();
        if (n < 3) return curves;
        double[] heading = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            heading[i] = GpxProgressTracker.bearingDeg(samples.get(i)[0], samples.get(i)[1],
                    samples.get(i + 1)[0], samples.get(i + 1)[1]);
        }
        // turn[i]: heading change at sample i + 1, right positive.
        double[] turn = new double[n - 2];
        for (int i = 0; i < n - 2; i++) {
            double d = heading[i + 1] - heading[i];
            while (d > 180.0) d -= 360.0;
            while (d < -180.0) d += 360.0;
            turn[i] = d;
        }
        int i = 0;
        while (i < turn.length) {
            int sign = (int) Math.signum(turn[i]);
            if (Math.abs(turn[i]) < MIN_STEP_TURN_DEG) {
                i++;
                continue;
            }
            int j = i;
            double total = 0.0;
            int apex = i;
            while (j < turn.length && Math.abs(turn[j]) >= MIN_STEP_TURN_DEG && Math.signum(turn[j]) == sign) {
                total += turn[j];
                if (Math.abs(turn[j]) > Math.abs(turn[apex])) apex = j;
                j++;
            }
            double angle = Math.abs(total);
            if (angle >= MIN_CURVE_DEG) {
                // The run turns at samples i + 1 .. j: it starts a step before and ends a step after.
                int s = i, e = Math.min(n - 1, j + 1);
                double length = Math.abs(distances.get(e) - distances.get(s));
                double radius = length / Math.toRadians(angle);
                double[] top = samples.get(apex + 1);
                long id = Math.round(distances.get(apex + 1) / STEP_METERS) * 2 + (dir > 0 ? 1 : 0);
                curves.add(new Curve(id, distances.get(s), distances.get(e), sign, angle, radius, top[0], top[1],
                        shape(samples.subList(s, e + 1), heading[s])));
            }
            i = j;
        }
        return curves;
    }

    /** The samples in metres around their centre, turned so that the entry heading points up, scaled into [-1, 1]. */
    private static float[] shape(List<double[]> pts, double entryHeading) {
        double lat0 = pts.get(0)[0], lon0 = pts.get(0)[1];
        double cos = Math.cos(Math.toRadians(lat0));
        double rot = Math.toRadians(entryHeading);
        double[] xs = new double[pts.size()], ys = new double[pts.size()];
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int k = 0; k < pts.size(); k++) {
            double east = (pts.get(k)[1] - lon0) * 111_320.0 * cos;
            double north = (pts.get(k)[0] - lat0) * 111_320.0;
            xs[k] = east * Math.cos(rot) - north * Math.sin(rot);
            ys[k] = east * Math.sin(rot) + north * Math.cos(rot);
            minX = Math.min(minX, xs[k]);
            maxX = Math.max(maxX, xs[k]);
            minY = Math.min(minY, ys[k]);
            maxY = Math.max(maxY, ys[k]);
        }
        double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        double half = Math.max(1e-9, Math.max(maxX - minX, maxY - minY) / 2);
        float[] out = new float[pts.size() * 2];
        for (int k = 0; k < pts.size(); k++) {
            out[2 * k] = (float) ((xs[k] - cx) / half);
            out[2 * k + 1] = (float) ((ys[k] - cy) / half);
        }
        return out;
    }
}
