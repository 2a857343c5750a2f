/*
 * Immutable description of one curve ahead on a track: where it starts, its length, angle, points
 * and turn direction, plus a fixed-format string for logging.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;

public class Curve {
    private final double distanceToStart;
    private final double curveLength;
    private final double curveAngle;
    private final List<GeoPoint> curvePoints;
    private final String turnDirection;

    public Curve(double distanceToStart, double curveLength, double curveAngle, List<GeoPoint> curvePoints, String turnDirection) {
        this.distanceToStart = distanceToStart;
        this.curveLength = curveLength;
        this.curveAngle = curveAngle;
        this.curvePoints = curvePoints;
        this.turnDirection = turnDirection;
    }

    // Getters
    public double getDistanceToStart() { return distanceToStart; }
    public double getCurveLength() { return curveLength; }
    public double getCurveAngle() { return curveAngle; }
    /**
     * Returns the list given to the constructor, not a copy, so a caller's later changes show
     * here.
     */
    public List<GeoPoint> getCurvePoints() { return curvePoints; }
    public String getTurnDirection() { return turnDirection; }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator on any device locale, so 12.5 prints as
        // 12.50.
        return String.format(Locale.US, "Curve { distanceToStart=%.2f, curveLength=%.2f, angle=%.2f, direction=%s, points=%s }",
                distanceToStart, curveLength, curveAngle, turnDirection, curvePoints);
    }
}
