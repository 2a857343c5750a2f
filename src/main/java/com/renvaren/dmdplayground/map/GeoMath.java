package com.renvaren.dmdplayground.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Geographic and path helpers, plus a batched splitter that divides a path into side pieces.
 */
public abstract class GeoMath {

    /** A bearing (0..360, 0 = north) from point A to point B in degrees. */
    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double dLng = Math.toRadians(lng2 - lng1);
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double y = Math.sin(dLng) * Math.cos(lat2Rad);
        double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(dLng);
        // atan2 gives -180..180 degrees. Adding 360 and taking % 360 maps that to [0, 360); for
        // example, -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /**
     * Returns 0 when {@code altSide} is 0 or a bearing is NaN. Otherwise the two bearings count as
     * the same direction when they differ by less than 90 degrees; the result is 2 when that agrees
     * with the sign of {@code altSide}, else 1.
     */
    public static int sideOfPath(int altSide, double altBearing, double bearingToTarget) {
        if (altSide == 0 || Double.isNaN(altBearing) || Double.isNaN(bearingToTarget)) return 0;
        // Wraps the difference into [-180, 180). Example: target 10 and path 350 give (10 - 350 +
        // 540) % 360 - 180 = 20, which counts as the same direction.
        double diff = (bearingToTarget - altBearing + 540.0) % 360.0 - 180.0;
        boolean sameDirection = Math.abs(diff) < 90.0;
        int direction = sameDirection ? 1 : -1;
        // Example: altSide -1 with an opposite heading gives -1 * -1 = 1 > 0, so 2. altSide 1 with
        // an opposite heading gives 1.
        return (altSide * direction > 0) ? 2 : 1;
    }

    /**
     * Fingerprint of the path geometry for cache keys: point count, first point, last point and the
     * rounded total distance.
     */
    public static String describe(double[] lat, double[] lng, double[] distances) {
        // Needs at least one point and distances as long as lat; an empty array throws here.
        int n = lat.length;
        int last = n - 1;
        StringBuilder sb = new StringBuilder();
        sb.append(n).append('|')
                .append(lat[0]).append(',').append(lng[0]).append('|')
                .append(lat[last]).append(',').append(lng[last]).append('|')
                .append(Math.round(distances[last]));
        return sb.toString();
    }

    /**
     * Interpolates the position {@code targetDistance} metres along the path, clamped to the
     * path's distance range. Returns null when the path is null or empty.
     */
    public static double[] interpolateAt(double[] lat, double[] lng, double[] distances, double targetDistance) {
        if (lat == null || lat.length == 0) return null;
        double lastDist = distances[distances.length - 1];
        // Assumes distances ascend. Example: with distances 0..300, a target of -5 becomes 0 and
        // 400 becomes 300.
        double clamped = Math.max(distances[0], Math.min(lastDist, targetDistance));
        return SpeedLimitDetector.pointAlong(lat, lng, distances, 0, clamped);
    }

    /**
     * Geometrie van een pad dat precies tussen {@code fromDist} en {@code toDist} meter van de
     * start valt, begrensd door interpolatie op beide grenspunten.
     */
    public static List<double[]> sliceBetween(double[] lat, double[] lng, double[] distances,
                                               double fromDist, double toDist) {
        List<double[]> out = new ArrayList<>();
        double[] start = SpeedLimitDetector.pointAlong(lat, lng, distances, 0, fromDist);
        if (start != null) out.add(start);
        for (int j = 0; j < distances.length; j++) {
            // Strict bounds keep a vertex lying exactly on fromDist or toDist from being added
            // next to the interpolated end point.
            if (distances[j] > fromDist && distances[j] < toDist) {
                out.add(new double[]{lat[j], lng[j]});
            }
        }
        double[] end = SpeedLimitDetector.pointAlong(lat, lng, distances, 0, toDist);
        if (end != null) out.add(end);
        return out;
    }

    /**
     * Walks a path in steps of {@value #STEP_DISTANCE_M} m along its distance, classifies each
     * sample through a {@link SegmentClassifier} and collects the runs on side 1 and side 2 as
     * {@link PathPiece}s. Work is done in batches via {@link #advance}; it stops at the end of the
     * path or after {@value #MAX_POINTS} samples.
     */
    public static final class PathSplitter {
        /** Sample limit. */
        private static final int MAX_POINTS = 20_000;

        /**
         * Samples lie at 0, 25, 50, ... m, so a 110 m path gets samples 0..100. The 20 000 sample
         * limit covers 500 km.
         */
        private static final double STEP_DISTANCE_M = 25.0;

        /** Distance before and after a sample used for its heading. */
        private static final double HINT_DISTANCE_M = 12.0;

        /** Margin added at both ends of a closed piece. */
        private static final double EDGE_MARGIN_M = 12.5;

        public final double[] lat;
        public final double[] lng;
        public final double[] distances;
        public final SegmentClassifier classifier;
        public final int size;

        // Continuation state across advance() calls for each side.
        public final EdgeState altEdge = new EdgeState();
        public final EdgeState oppEdge = new EdgeState();

        public final List<PathPiece> headingAlt = new ArrayList<>();
        public final List<PathPiece> headingOpp = new ArrayList<>();

        public double nextSampleDist = 0;
        public int startIndex = 0;
        public int samplePointCount = 0;
        /** Samples that the classifier reported as 4. */
        public int coveredSampleCount = 0;
        public boolean isFinishedFlag;

        public PathSplitter(double[] lat, double[] lng, double[] distances, SegmentClassifier classifier) {
            this.lat = lat;
            this.lng = lng;
            this.distances = distances;
            this.classifier = classifier;
            int n = lat != null ? lat.length : 0;
            // Fewer than two points, or null or mismatched arrays, give size 0 and a finished
            // splitter, so advance never touches the arrays.
            boolean valid = n >= 2 && lng != null && distances != null
                    && lng.length == n && distances.length == n;
            this.size = valid ? n : 0;
            isFinishedFlag = !valid;
        }

        public boolean isAtLimit() {
            return samplePointCount >= MAX_POINTS;
        }

        /** Takes up to {@code positions} further samples; finishes at the path's end or the sample limit. */
        public void advance(int positions) {
            if (isFinishedFlag) return;
            double totalDistance = distances[size - 1];
            for (int i = 0; i < positions; i++) {
                // The end is only noticed at the start of an iteration. After the last sample, one
                // more advance call is needed to close open pieces and finish.
                if (nextSampleDist > totalDistance || samplePointCount >= MAX_POINTS) {
                    closeEdge(altEdge, headingAlt);
                    closeEdge(oppEdge, headingOpp);
                    isFinishedFlag = true;
                    return;
                }
                // Sample positions only grow, so startIndex only moves forward. It stops at size -
                // 2, so startIndex + 1 stays a valid index.
                double samplePos = nextSampleDist;
                nextSampleDist += STEP_DISTANCE_M;
                samplePointCount++;

                while (startIndex < size - 2 && distances[startIndex + 1] < samplePos) startIndex++;

                // The sample point, and points a fixed distance either side of it for the heading.
                double[] before = SpeedLimitDetector.pointAlong(lat, lng, distances, startIndex, samplePos);
                // Look-ahead and look-back are clamped to [0, totalDistance], so near the ends the
                // heading spans less than 24 m.
                double[] past = SpeedLimitDetector.pointAlong(lat, lng, distances, startIndex, Math.min(totalDistance, samplePos + HINT_DISTANCE_M));
                double[] prev = SpeedLimitDetector.pointAlong(lat, lng, distances, startIndex, Math.max(0, samplePos - HINT_DISTANCE_M));
                // A sample without a point still counts toward the limit and moves the next sample
                // on.
                if (before == null) continue;
                float bearing = Float.NaN;
                if (past != null && prev != null && (past[0] != prev[0] || past[1] != prev[1])) {
                    bearing = (float) bearing(prev[0], prev[1], past[0], past[1]);
                }

                // Context points are only passed when they lie inside the path.
                double[] hintPast = (samplePos + HINT_DISTANCE_M <= totalDistance) ? past : null;
                // Hints are passed only when the full 12 m fits. Example: the sample at 0 has no
                // look-back, and the one at 25 looks back to 13.
                double[] hintPrev = (samplePos > HINT_DISTANCE_M) ? prev : null;

                int bits;
                if (Float.isNaN(bearing)) {
                    bits = 0;  // Bearing could not be determined — skip classification.
                } else {
                    SpeedLimitDetector.ScanProbe hint = new SpeedLimitDetector.ScanProbe(bearing, hintPrev, hintPast);
                    bits = classifier.classify(before[0], before[1], hint);
                }
                // A result of 4 is counted separately and otherwise treated as no side.
                if (bits == 4) {
                    coveredSampleCount++;
                    bits = 0;
                }
                // A result of 3 puts the sample on both sides.
                boolean onAlt = (bits & 1) != 0;
                boolean onOppUnfiltered = (bits & 2) != 0;

                // Only a sample with no side at all (no heading, 0 or 4) may be a tolerated gap. A
                // sample on the other side alone closes this side's piece at once.
                boolean contiguous = (bits == 0);
                updateEdge(altEdge, headingAlt, samplePos, onAlt, contiguous);
                updateEdge(oppEdge, headingOpp, samplePos, onOppUnfiltered, contiguous);
            }
        }

        /**
         * Here the parameter distances is the sample position, and headingAlt is whichever list
         * belongs to the side.
         */
        public void updateEdge(EdgeState edgeState, List<PathPiece> headingAlt,
                               double distances, boolean onAlt, boolean contiguous) {
            if (onAlt) {
                if (edgeState.startDistance < 0) {
                    edgeState.startDistance = distances;
                }
                edgeState.endDistance = distances;
                edgeState.gapCount = 0;
            } else if (edgeState.startDistance >= 0) {
                // One gap sample without any side is tolerated; anything else closes the piece.
                if (contiguous && edgeState.gapCount < 1) {
                    // Example: on at 100 and 125, nothing at 150, on at 175 keeps one piece.
                    // Nothing at 150 and 175 closes it at 175, with its end still at 125.
                    edgeState.gapCount++;
                } else {
                    closeEdge(edgeState, headingAlt);
                }
            }
        }

        /** Finalize an open piece; no-op if none is open. */
        public void closeEdge(EdgeState edgeState, List<PathPiece> headingAlt) {
            if (edgeState.startDistance < 0) return;
            double totalDistance = distances[size - 1];
            // Widen the piece by a margin at both ends, within the path.
            double start = Math.max(0, edgeState.startDistance - EDGE_MARGIN_M);
            // Example: samples 100..150 give a stored piece [87.5, 162.5], 75 m long. A single
            // sample gives 25 m and is dropped; two samples give exactly 50 m and are kept.
            double end = Math.min(totalDistance, edgeState.endDistance + EDGE_MARGIN_M);
            // Reset before the length check, so a dropped piece still leaves the side closed.
            edgeState.startDistance = -1;
            edgeState.endDistance = -1;
            edgeState.gapCount = 0;
            // Pieces shorter than two steps are dropped.
            if (end - start < STEP_DISTANCE_M * 2) return;
            List<double[]> geometry = GeoMath.sliceBetween(lat, lng, distances, start, end);
            headingAlt.add(new PathPiece(start, end, geometry));
        }

        public SplitResult buildResult() {
            // Distance of the samples reported as 4, capped at the path length.
            double coveredDistance = 0;
            if (size > 0) {
                // Each covered sample counts as one 25 m step. Example: 5 covered samples on a 110
                // m path give min(110, 125) = 110.
                coveredDistance = Math.min(distances[size - 1], coveredSampleCount * STEP_DISTANCE_M);
            }
            // False while the walk is still running or when it stopped at the sample limit.
            return new SplitResult(headingAlt, headingOpp, isFinishedFlag && samplePointCount < MAX_POINTS, coveredDistance);
        }

        public boolean isFinished() {
            return isFinishedFlag;
        }

        /** State of one side's open piece; a start distance below 0 means no piece is open. */
        public static final class EdgeState {
            /**
             * Below 0 means no open piece; sample positions are never negative.
             */
            public double startDistance = -1L;
            public double endDistance = -1L;
            public int gapCount = 0;
        }
    }

    /** Classifies a sample point: bit 0 = side 1, bit 1 = side 2; 4 is counted separately. */
    public interface SegmentClassifier {
        /**
         * @param hint heading plus optional look-back/look-ahead points around the sample point.
         */
        int classify(double pointLat, double pointLng, SpeedLimitDetector.ScanProbe hint);
    }

    /** Pieces for side 1 and side 2 plus progress values. */
    public static final class SplitResult {
        public static final SplitResult EMPTY =
                new SplitResult(Collections.emptyList(), Collections.emptyList(), true, 0.0);

        public final List<PathPiece> headingAlt;
        public final List<PathPiece> headingOpp;
        /** True when the whole path was walked within the sample limit. */
        public final boolean isFinished;
        /** Distance of the samples reported as 4, capped at the path length. */
        public final double coveredDistance;

        public SplitResult(List<PathPiece> h0, List<PathPiece> h1, boolean isFinished, double coveredDistance) {
            this.headingAlt = h0;
            this.headingOpp = h1;
            this.isFinished = isFinished;
            this.coveredDistance = coveredDistance;
        }

        /** Sum of the pieces' lengths. */
        public static double sum(List<PathPiece> pieces) {
            double total = 0.0;
            for (PathPiece piece : pieces) {
                total += piece.length();
            }
            return total;
        }

        public double headingAltLength() {
            return sum(headingAlt);
        }

        public double headingOppLength() {
            return sum(headingOpp);
        }
    }

    /** A contiguous piece: [startDistance, endDistance] along the path with its point geometry. */
    public static final class PathPiece {
        public final double startDistance;
        public final double endDistance;
        public final List<double[]> points;

        public PathPiece(double startDistance, double endDistance, List<double[]> points) {
            this.startDistance = startDistance;
            this.endDistance = endDistance;
            this.points = points;
        }

        public double length() {
            return endDistance - startDistance;
        }
    }

}
