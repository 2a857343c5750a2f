package com.renvaren.dmdplayground.map.gpx;

/**
 * Hysteresis gate over a speed signal.
 * <p>
 * While inactive, it activates at once when {@code distanceThreshold} is
 * positive, speed is above {@code exitSpeed} and the distance value is at
 * least {@code distanceThreshold}; otherwise it activates after
 * {@code minCount} consecutive readings above
 * {@code max(minSpeed, speedFactor * floorSpeed)}.
 * While active, it deactivates as soon as speed drops below {@code exitSpeed}.
 */
public final class TurnDetector {
    public final double minSpeed;
    public final double exitSpeed;
    public final double speedFactor;
    public final int minCount;
    public final double distanceThreshold;
    public boolean active;
    public int count;

    public TurnDetector(double minSpeed, double exitSpeed, double speedFactor, int minCount,
                        double distanceThreshold) {
        this.minSpeed = minSpeed;
        this.exitSpeed = exitSpeed;
        this.speedFactor = speedFactor;
        this.minCount = minCount;
        this.distanceThreshold = distanceThreshold;
    }

    public TurnDetector() {
        // Activates after 3 readings above max(20, 2 x floorSpeed), or at once above 15 when the
        // distance is at least 30. Deactivates below 15.
        this(20.0, 15.0, 2.0, 3, 30.0);
    }

    /** Forward azimuth in [0,360) from (lat1,lon1) to (lat2,lon2). Equirectangular with
        the longitude delta scaled by the cosine of the mean latitude; treats the points
        as a straight line. NaN when both points are the same. */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        // Scaling by the cosine of the mean latitude makes longitude degrees comparable to
        // latitude degrees. At 60 degrees latitude, 1 degree of longitude counts as 0.5.
        double dLonM = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double dLatM = lat2 - lat1;
        // atan2(0, 0) would return 0 and read as due north, so identical points give NaN instead.
        if (dLonM == 0 && dLatM == 0) return Double.NaN;
        double b = Math.toDegrees(Math.atan2(dLonM, dLatM));
        // atan2 yields (-180, 180], and this shift maps it into [0, 360). For example, -90 becomes
        // 270.
        return (b + 360.0) % 360.0;
    }

    /** Signed difference from the prev-to-next bearing (reversed when exitTrkDirection is
        negative) to movementBearingDeg, signed by the side on which the exit reference point
        lies. NaN when movementBearingDeg is NaN, when the prev-to-cur and cur-to-next legs
        differ by more than 20 degrees, or when a needed bearing is undefined. */
    public static double turnAngle(double prevLat, double prevLon, double curLat, double curLon,
                                   double nextLat, double nextLon, int exitTrkDirection,
                                   double exitRefLat, double exitRefLon, double movementBearingDeg) {
        if (Double.isNaN(movementBearingDeg)) return Double.NaN;

        double sameRoadBearing = bearing(prevLat, prevLon, curLat, curLon);
        double nextNodeBearing = bearing(curLat, curLon, nextLat, nextLon);

        // The 20 degree check runs only when both legs are defined. A leg with coincident points
        // skips it.
        if (!Double.isNaN(sameRoadBearing) && !Double.isNaN(nextNodeBearing)
                && Math.abs(angleDiff(sameRoadBearing, nextNodeBearing)) > 20.0) {
            return Double.NaN;
        }

        double approachBearing = bearing(prevLat, prevLon, nextLat, nextLon);
        if (Double.isNaN(approachBearing)) return Double.NaN;
        // Reverses the reference direction when the track is followed backwards.
        if (exitTrkDirection < 0) approachBearing = (approachBearing + 180.0) % 360.0;
        double exitLegBearing = bearing(curLat, curLon, exitRefLat, exitRefLon);
        if (Double.isNaN(exitLegBearing)) return Double.NaN;
        // The sign is +1 when the exit leg is clockwise of the approach. Example: approach 0, exit
        // leg 90, movement 30 gives 30, and movement 330 gives -30. An exit leg exactly along the
        // approach gives signum 0, so the result is 0.
        return Math.signum(angleDiff(approachBearing, exitLegBearing))
                * angleDiff(approachBearing, movementBearingDeg);
    }

    /** Shortest signed difference b-a in degrees, normalized into (-180,180]. */
    public static double angleDiff(double a, double b) {
        // Java's % keeps the sign of the dividend, so adding 540 makes the value positive before
        // the second %. Example: a=350, b=10 gives 20; a=10, b=190 gives -180, which is then
        // mapped to 180.
        double d = ((b - a) % 360.0 + 540.0) % 360.0 - 180.0;
        return d == -180.0 ? 180.0 : d;
    }

    public void reset() {
        active = false;
        count = 0;
    }

    /**
     * A NaN distance skips immediate activation and falls through to counting. A NaN speed fails
     * every comparison: an active gate stays active and an inactive one resets its count.
     */
    public boolean update(double speed, float floorSpeed, double distanceFromTrkMetres) {
        if (active) {
            // A speed exactly equal to exitSpeed keeps the gate active.
            if (speed < exitSpeed) {
                active = false;
                count = 0;
            }
        } else if (distanceThreshold > 0.0 && speed > exitSpeed
                && !Double.isNaN(distanceFromTrkMetres)
                && distanceFromTrkMetres >= distanceThreshold) {
            // Immediate activation leaves count as it is. count is cleared when the gate
            // deactivates.
            active = true;
        } else {
            // Readings above the threshold must be consecutive; any reading
            // at or below it resets the count.
            double factorSpeed = speedFactor * floorSpeed;
            double threshold = Math.max(minSpeed, factorSpeed);
            if (speed > threshold) {
                count++;
                if (count >= minCount) {
                    active = true;
                }
            } else {
                count = 0;
            }
        }
        return active;
    }
}
