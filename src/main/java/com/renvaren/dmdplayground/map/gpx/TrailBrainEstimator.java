package com.renvaren.dmdplayground.map.gpx;

/**
 * Off-route judgement of {@link GpxProgressTracker}. A fix counts as outside when its distance
 * from the line, less its accuracy, passes {@link #OFF_LIMIT_M}; the rider is off route after
 * {@link #CONFIRM_FIXES} outside fixes in a row, and back on route at the first fix within
 * {@link #ON_LIMIT_M}. The side offset, when known, replaces the distance to the line.
 */
public class TrailBrainEstimator {
    static final double OFF_LIMIT_M = 50.0;
    static final double ON_LIMIT_M = 30.0;
    static final int CONFIRM_FIXES = 3;

    private int outsideFixes;
    private boolean offRoute;

    public void reset() {
        outsideFixes = 0;
        offRoute = false;
    }

    /** Takes one fix and returns whether the rider is off route. */
    public boolean update(double distanceToLine, double accuracy, double sideOffset) {
        double distance = Double.isNaN(sideOffset) ? distanceToLine : Math.abs(sideOffset);
        if (Double.isNaN(distance)) return offRoute;
        double margin = distance - (accuracy > 0.0 ? accuracy : 0.0);
        if (margin > OFF_LIMIT_M) {
            if (++outsideFixes >= CONFIRM_FIXES) offRoute = true;
        } else {
            outsideFixes = 0;
            if (margin <= ON_LIMIT_M) offRoute = false;
        }
        return offRoute;
    }

    /**
     * Signed distance (m) of the rider at (lat, lon) from the line's local direction, from
     * (lat1, lon1) to (lat3, lon3) through (lat2, lon2): positive to the right of the direction
     * of travel ({@code direction} below 0 rides the line backwards).
     */
    public static double lateralOffset(double lat1, double lon1, double lat2, double lon2, double lat3,
            double lon3, int direction, double lat, double lon, double bearing) {
        double cos = Math.cos(Math.toRadians(lat2));
        double dx = (lon3 - lon1) * cos * 111320.0;
        double dy = (lat3 - lat1) * 111320.0;
        double length = Math.hypot(dx, dy);
        if (length == 0.0) return Double.NaN;
        double px = (lon - lon2) * cos * 111320.0;
        double py = (lat - lat2) * 111320.0;
        double right = (px * dy - py * dx) / length;
        return direction < 0 ? -right : right;
    }
}
