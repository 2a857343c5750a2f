/*
 * Finds sections of a track where the heading keeps turning to one side and describes each as a
 * Climb. findClimbs samples points every 10 m through GpxProgressTracker.pointAtDistance, turns
 * them into bearings and wrapped turn angles, smooths those, and grows sections from strong turns.
 * classifyGrade rates each section, and normalizedPath draws a unit-square outline of it. Despite
 * the names, gain is total degrees turned and radius a turn radius in metres; no elevation is
 * used.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TrackGeometry {

    /**
     * direction is the turn side, +1 or -1; the three distances are track distances of sample
     * nodes, and length is their span in metres. Category runs from 1 to 5, and profile holds x, y
     * pairs.
     */
    public static final class Climb {
        public final long id;
        public final double startDistance;
        public final double endDistance;
        public final int direction;
        public final double gain;
        public final double radius;
        public final double length;
        public final int category;
        public final float[] profile;
        public final double peakLat;
        public final double peakLon;
        public final double peakDistance;

        public Climb(long id, double startDistance, double endDistance, int direction, double gain, double radius,
                double length, int category, float[] profile,
                double peakLat, double peakLon, double peakDistance) {
            this.id = id;
            this.startDistance = startDistance;
            this.endDistance = endDistance;
            this.direction = direction;
            this.gain = gain;
            this.radius = radius;
            this.length = length;
            this.category = category;
            this.profile = profile;
            this.peakLat = peakLat;
            this.peakLon = peakLon;
            this.peakDistance = peakDistance;
        }
    }

    private static final double STEP_M = 10;
    /**
     * A section starts where the smoothed turn reaches 3.5 degrees per step and the next step
     * stays at 2.0 or more on the same side; 2.0 also keeps extending it, and an opposite turn of
     * 4.0 or more ends it.
     */
    private static final double STEEP_ON = 3.5;
    private static final double STEEP_OFF = 2.0;
    private static final double GAP_JOIN_DEG = 4.0;
    private static final double MIN_CLIMB_GAIN = 30;

    // Samples the track every STEP_M metres from fromDist and reports sections whose
    // smoothed heading change keeps turning to the same side.
    public static List<Climb> findClimbs(GpxProgressTracker.TrackLine line, int direction, double fromDist,
            double maxLength) {
        // An unusable line, fewer than 5 samples or a failed point lookup gives an empty list.
        if (line == null || line.points == null || line.points.size() < 2
                || line.distances == null || line.distances.length < 2) {
            return Collections.emptyList();
        }
        double from = Math.max(0, Math.min(line.length, fromDist));
        double until = direction >= 0
                ? Math.min(line.length, from + maxLength)
                : Math.max(0, from - maxLength);
        double span = Math.abs(until - from);
        // For example, 1000 m of room with maxLength 1000 gives n = 101 samples 10 m apart; the
        // sign of direction picks the side, and direction multiplies each step.
        int n = (int) (span / STEP_M) + 1;
        if (n < 5) {
            return Collections.emptyList();
        }

        double[] lats = new double[n];
        double[] lons = new double[n];
        for (int i = 0; i < n; i++) {
            double d = from + direction * (i * STEP_M);
            double[] point = GpxProgressTracker.pointAtDistance(line, d);
            if (point == null) {
                return Collections.emptyList();
            }
            lats[i] = point[0];
            lons[i] = point[1];
        }

        double[] hops = new double[n - 1];
        for (int i = 0; i < hops.length; i++) {
            hops[i] = bearing(lats[i], lons[i], lats[i + 1], lons[i + 1]);
        }
        if (hops.length - 1 < 3) {
            return Collections.emptyList();
        }

        // turn[k] is the heading change at node k + 1, in (-180, 180], so crossing north reads as
        // a small turn.
        double[] turn = new double[hops.length - 1];
        for (int i = 0; i < turn.length; i++) {
            turn[i] = wrapDegrees(hops[i + 1] - hops[i]);
        }
        // Moving average over up to two neighbours on each side.
        double[] smoothed = new double[turn.length];
        int half = 2;
        for (int i = 0; i < turn.length; i++) {
            int lo = Math.max(0, i - half);
            // hi is the last turn index, so windows shrink at the ends: index 0 averages
            // turn[0..2] over 3.
            int hi = Math.min(hops.length - 2, i + half);
            double sum = 0;
            for (int j = lo; j <= hi; j++) {
                sum += turn[j];
            }
            smoothed[i] = sum / (hi - lo + 1);
        }

        long stamp = System.identityHashCode(line.points);
        List<Climb> climbs = new ArrayList<>();
        // i stops at turn.length - 2 so that smoothed[i + 1] exists.
        for (int i = 0; i < hops.length - 2; i++) {
            if (Math.abs(smoothed[i]) < STEEP_ON || Math.abs(smoothed[i + 1]) < STEEP_OFF
                    || !sameSign(smoothed[i], smoothed[i + 1])) {
                continue;
            }
            int sign = smoothed[i] > 0 ? 1 : -1;
            double peak = Math.max(Math.abs(smoothed[i]), Math.abs(smoothed[i + 1]));
            int peakIndex = Math.abs(smoothed[i + 1]) > Math.abs(smoothed[i]) ? i + 1 : i;
            int end = i + 1;
            int gap = 0;
            // Three weak steps in a row end the section at the last strong step; weak steps
            // between strong ones stay inside it.
            for (int j = i + 2; j < turn.length; j++) {
                if (!sameSign(smoothed[j], sign) && Math.abs(smoothed[j]) >= GAP_JOIN_DEG) {
                    break;
                }
                if (sameSign(smoothed[j], sign) && Math.abs(smoothed[j]) >= STEEP_OFF) {
                    if (Math.abs(smoothed[j]) > peak) {
                        peak = Math.abs(smoothed[j]);
                        peakIndex = j;
                    }
                    end = j;
                    gap = 0;
                } else if (++gap > 2) {
                    break;
                }
            }

            // Sums the raw turns, not the smoothed ones, from i through end; below 30 degrees the
            // section is dropped and scanning resumes after end.
            double turned = 0;
            for (int j = i; j <= end; j++) {
                turned += turn[j];
            }
            double gain = Math.abs(turned);
            if (gain < MIN_CLIMB_GAIN) {
                i = end;
                continue;
            }

            // Node indices are turn indices plus one, and stopNode is capped at the last sample.
            int stopNode = Math.min(n - 1, end + 1);
            double startDistance = from + direction * (i + 1) * STEP_M;
            double endDistance = from + direction * stopNode * STEP_M;
            // Arc radius in metres for the peak turn per 10 m step, with the peak floored at 0.5
            // degrees: a 10 degree peak gives 10 / 0.1745 ≈ 57.3 m, which is grade 3 before any
            // turn bonus.
            double radius = STEP_M / Math.toRadians(Math.max(0.5, peak));
            int category = classifyGrade(radius, gain);
            float[] profile = normalizedPath(lats, lons, i + 1, stopNode, n);
            int peakNode = Math.min(n - 1, peakIndex + 1);
            double peakLat = lats[peakNode];
            double peakLon = lons[peakNode];
            double peakDistance = from + direction * peakNode * STEP_M;
            // Built from the points list's identity hash, the start step and a turn-side bit.
            long id = ((stamp * 31 + Math.round(startDistance / STEP_M)) * 2) + (sign > 0 ? 1 : 0);

            climbs.add(new Climb(id, startDistance, endDistance, sign, gain, radius,
                    (stopNode - (i + 1)) * STEP_M, category, profile,
                    peakLat, peakLon, peakDistance));
            // Resume scanning right after the detected section.
            i = end;
        }
        return climbs;
    }

    /**
     * A smaller radius gives a higher grade, and under 20 m or a 150 degree turn gives 5. A turn
     * of 100 degrees adds one, up to 5, so radius 80 with a 120 degree turn goes from 2 to 3.
     */
    public static int classifyGrade(double radius, double turned) {
        int grade;
        if (radius < 20 || turned >= 150) {
            grade = 5;
        } else if (radius < 35) {
            grade = 4;
        } else if (radius < 60) {
            grade = 3;
        } else if (radius < 100) {
            grade = 2;
        } else {
            grade = 1;
        }
        if (turned >= 100 && grade < 5) {
            grade++;
        }
        return grade;
    }

    // Projects the nodes around [from, to] into a unit square, rotated so the path starts along one axis.
    public static float[] normalizedPath(double[] lats, double[] lons, int from, int to, int n) {
        int lo = Math.max(0, from - 3);
        int hi = Math.min(n - 1, to + 3);
        int count = hi - lo + 1;
        if (count < 2) {
            return new float[0];
        }
        double originLat = lats[lo];
        double originLon = lons[lo];
        // Flat projection to metres at 111320 m per degree, with longitude scaled by the cosine of
        // the first node's latitude.
        double metresPerLon = 111320.0 * Math.cos(Math.toRadians(originLat));
        double[] eastWest = new double[count];
        double[] northSouth = new double[count];
        for (int i = 0; i < count; i++) {
            eastWest[i] = (lons[lo + i] - originLon) * metresPerLon;
            northSouth[i] = (lats[lo + i] - originLat) * 111320.0;
        }
        int headIndex = Math.min(2, count - 1);
        // Heading from the first node to the third, or to the last if there are fewer. After
        // rotation that heading lies along y (acrossTrack), and the output flip makes it point
        // toward smaller second coordinates.
        double bearing = Math.atan2(eastWest[headIndex] - eastWest[0], northSouth[headIndex] - northSouth[0]);
        double cosB = Math.cos(bearing);
        double sinB = Math.sin(bearing);
        double[] alongTrack = new double[count];
        double[] acrossTrack = new double[count];
        double minAlong = Double.MAX_VALUE;
        double maxAlong = -Double.MAX_VALUE;
        double minAcross = Double.MAX_VALUE;
        double maxAcross = -Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            double x = eastWest[i] * cosB - northSouth[i] * sinB;
            double y = eastWest[i] * sinB + northSouth[i] * cosB;
            alongTrack[i] = x;
            acrossTrack[i] = y;
            if (x < minAlong) {
                minAlong = x;
            }
            if (x > maxAlong) {
                maxAlong = x;
            }
            if (y < minAcross) {
                minAcross = y;
            }
            if (y > maxAcross) {
                maxAcross = y;
            }
        }
        // Both extents are scaled by the larger one, so proportions are kept and the shape is
        // centred on its shorter axis; the floor avoids dividing by zero when all nodes coincide.
        double widthA = Math.max(1e-6, maxAlong - minAlong);
        double widthB = Math.max(1e-6, maxAcross - minAcross);
        double scale = 1.0 / Math.max(widthA, widthB);
        double left = (1.0 - widthA * scale) / 2;
        double top = (1.0 - widthB * scale) / 2;
        float[] out = new float[count * 2];
        for (int i = 0; i < count; i++) {
            double u = left + (alongTrack[i] - minAlong) * scale;
            double v = top + (acrossTrack[i] - minAcross) * scale;
            out[i * 2] = (float) u;
            out[i * 2 + 1] = (float) (1.0 - v);
        }
        return out;
    }

    public static double wrapDegrees(double degrees) {
        // Java's remainder keeps the sign, so -190 becomes 170 and 350 becomes -10; results lie in
        // (-180, 180].
        double wrapped = degrees % 360;
        if (wrapped > 180) {
            wrapped -= 360;
        } else if (wrapped <= -180) {
            wrapped += 360;
        }
        return wrapped;
    }

    public static boolean sameSign(double a, double b) {
        return (a > 0 && b > 0) || (a < 0 && b < 0);
    }

    public static double bearing(double latA, double lonA, double latB, double lonB) {
        double deltaLon = lonB - lonA;
        double meanLat = Math.toRadians((latA + latB) / 2.0);
        // Flat approximation giving degrees clockwise from north, with the longitude difference
        // shrunk by the cosine of the mean latitude and moved into the 0 to 360 range.
        double degrees = Math.toDegrees(Math.atan2(deltaLon * Math.cos(meanLat), latB - latA));
        if (degrees < 0) {
            degrees += 360;
        }
        return degrees;
    }
}
