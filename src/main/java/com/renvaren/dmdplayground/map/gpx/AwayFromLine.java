package com.renvaren.dmdplayground.map.gpx;

/**
 * Latched "the rider has gone away from the planned line".
 *
 * The state latches either when the rider, already beyond {@link #exitM},
 * is heading away from the line by at least {@link #headingAwayDeg}, or
 * after {@link #fixes} consecutive fixes further from the line than the
 * larger of {@link #enterM} and {@link #accuracyFactor} × GPS accuracy.
 * It releases once the rider is back within {@link #exitM}.
 *
 * <p>Pure/static math, no Android framework deps.</p>
 */
public final class AwayFromLine {

    public static final double CHORD_HALF_M = 15.0;
    /** Largest bend between the two halves of the chord for which the line
     * direction is still trusted. */
    public static final double MAX_BEND_DEG = 20.0;

    private boolean away;
    /** Consecutive fixes beyond the distance threshold. */
    private int over;

    public final double enterM;
    public final double exitM;
    public final double accuracyFactor;
    public final int fixes;
    /** Heading-away threshold in degrees; 0 or less disables the heading
     * latch. */
    public final double headingAwayDeg;

    public AwayFromLine() {
        // The defaults are enter 20 m, exit 15 m, 2 × accuracy, 3 fixes and 30°.
        this(20.0, 15.0, 2.0, 3, 30.0);
    }

    public AwayFromLine(double enterM, double exitM, double accuracyFactor, int fixes,
                        double headingAwayDeg) {
        this.enterM = enterM;
        this.exitM = exitM;
        this.accuracyFactor = accuracyFactor;
        this.fixes = fixes;
        this.headingAwayDeg = headingAwayDeg;
    }

    public boolean update(double straightM, float accuracy, double courseAwayDeg) {
        if (away) {
            // Release needs to be below exitM, which is lower than enterM by default, so the state
            // does not flicker around one distance.
            if (straightM < exitM) {
                away = false;
                over = 0;
            }
        } else if (headingAwayDeg > 0
                && straightM > exitM
                && !Double.isNaN(courseAwayDeg)
                && courseAwayDeg >= headingAwayDeg) {
            // The heading latch skips the fix count. It fires only beyond exitM, so it cannot
            // re-latch in the same range that releases.
            away = true;
        } else {
            // Poor GPS raises the bar. At 15 m accuracy the threshold is max(20, 30) = 30 m.
            double base = Math.max(enterM, accuracyFactor * accuracy);
            if (straightM > base) {
                over++;
                if (over >= fixes) {
                    away = true;
                }
            } else {
                // One fix inside the threshold restarts the count, so the fixes must be
                // consecutive.
                over = 0;
            }
        }
        return away;
    }

    public boolean isAway() {
        return away;
    }

    public void reset() {
        away = false;
        over = 0;
    }

    /* ── pure math ── */

    /**
     * How far (degrees) the rider's bearing turns away from the line, signed
     * so that positive means towards the rider's side of the line. The line
     * direction is taken from the chord A→B (reversed when
     * {@code direction} is negative); NaN when the chord bends more than
     * {@link #MAX_BEND_DEG} at M, or when a bearing can't be computed.
     */
    public static double courseAway(double aLat, double aLon, double mLat, double mLon,
                                    double bLat, double bLon, int direction,
                                    double riderLat, double riderLon, double riderBearing) {
        if (Double.isNaN(riderBearing)) return Double.NaN;

        double first = bearing(aLat, aLon, mLat, mLon);
        double second = bearing(mLat, mLon, bLat, bLon);
        // The bend check is skipped when M coincides with A or B, because then one half has no
        // bearing.
        if (!Double.isNaN(first) && !Double.isNaN(second)
                && Math.abs(diff(first, second)) > MAX_BEND_DEG) {
            return Double.NaN;
        }
        double line = bearing(aLat, aLon, bLat, bLon);
        if (Double.isNaN(line)) return Double.NaN;
        if (direction < 0) {
            line = (line + 180.0) % 360.0;
        }
        double toRider = bearing(mLat, mLon, riderLat, riderLon);
        if (Double.isNaN(toRider)) return Double.NaN;
        // The sign of the rider's side makes "away" positive on either side. With the line at 0°,
        // a rider to the east heading 45° gives +45, and a rider to the west heading 315° also
        // gives +45. A rider exactly on the line gives 0.
        return Math.signum(diff(line, toRider)) * diff(line, riderBearing);
    }

    /** Flat-earth bearing in [0, 360) degrees; NaN for identical points. */
    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        // Longitude is shrunk by the cosine of the mean latitude, which is only adequate over
        // short distances.
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double dy = lat2 - lat1;
        if (dx == 0.0 && dy == 0.0) {
            return Double.NaN;
        }
        // atan2(dx, dy) measures clockwise from north. Example: due east gives 90.
        return (Math.toDegrees(Math.atan2(dx, dy)) + 360.0) % 360.0;
    }

    private static double diff(double chord, double peer) {
        /* Signed difference in (-180, 180]; -180 maps to +180. */
        double d = ((peer - chord) % 360.0 + 540.0) % 360.0 - 180.0;
        // Example: diff(350, 10) = ((−340 % 360) + 540) % 360 − 180 = 20.
        return d == -180.0 ? 180.0 : d;
    }
}
