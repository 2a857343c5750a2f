package com.renvaren.dmdplayground.osm;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers recorded points while riding and decides when to prompt about an off-road stretch.
 */
public final class TrackRecorder {

    /** Road verdict for the latest sample. */
    public enum RoadState { UNKNOWN, ON_ROAD, OFF_ROAD }

    /**
     * Capped at 4000 entries; length holds the summed distance along these points.
     */
    public final List<TrackUtils.TrackPoint> points = new ArrayList<>();
    public TrackUtils.TrackPoint lastPoint;
    public double length;
    public RoadState state = RoadState.UNKNOWN;
    public long deadline;
    public boolean notified;

    /** Anything shorter never prompts. */
    public boolean isLongOffRoad() {
        return state == RoadState.OFF_ROAD &&
            length >= 300.0;
    }

    /** Off-road with at least two recorded points covering 50 m or more. */
    public boolean isSubstantialOffRoad() {
        return state == RoadState.OFF_ROAD && points.size() >= 2 &&
            length >= 50.0;
    }

    /**
     * Records one location sample when it is a usable step from the last recorded point.
     *
     * @return true when the sample is accurate enough and, if a last point is set, at least
     *     4 s and 30 m away from it
     */
    public boolean addPoint(TrackUtils.TrackPoint point) {
        if (point == null) {
            return false;
        }
        TrackUtils.TrackPoint previous = points.isEmpty() ? null : points.get(points.size() - 1);
        // Storing is judged against the last stored point, while the return value below is judged
        // against lastPoint. A sample can therefore be stored yet return false, or the reverse.
        if (TrackUtils.isUsableStep(previous, point)) {
            if (previous != null) {
                length += OsmGeoMath.distanceMeters(
                        previous.lat, previous.lon, point.lat, point.lon);
            }
            points.add(point);
            // Only one point can be over the cap here, so trimPoints drops just the oldest.
            if (points.size() > 4000) {
                trimPoints();
            }
        }
        if (!Double.isNaN(point.accuracy) &&
            point.accuracy > 25.0) {
            return false;
        }
        // lastPoint changes only through setLastPoint and reset, never through addPoint.
        TrackUtils.TrackPoint priorPoint = lastPoint;
        if (priorPoint == null) {
            return true;
        }
        return point.timeMillis - priorPoint.timeMillis >= 4000 &&
            OsmGeoMath.distanceMeters(priorPoint.lat, priorPoint.lon,
                point.lat, point.lon) >= 30;
    }

    /**
     * Sets the road state for a sample and decides whether to prompt.
     *
     * @param usable the sample carries a fix the matcher can judge
     * @param onRoad the verdict for a usable sample
     * @return true when the dialog should be shown
     */
    public boolean onSample(TrackUtils.TrackPoint point, boolean usable, boolean onRoad,
                            long elapsedRealtime) {
        if (!usable) {
            state = RoadState.UNKNOWN;
            notified = false;
            // A non-off-road sample restarts the buffer here, so the next off-road stretch is
            // measured from the last fix before it.
            prependPoint(point);
            return false;
        }
        if (onRoad) {
            state = RoadState.ON_ROAD;
            notified = false;
            prependPoint(point);
            return false;
        }
        state = RoadState.OFF_ROAD;
        // notified allows one prompt per off-road stretch. Only a non-off-road sample or reset
        // clears it.
        if (!notified && elapsedRealtime >= deadline && !(length < 300.0)) {
            notified = true;
            return true;
        }
        return false;
    }

    /** Clears all recorded state. */
    public void reset() {
        state = RoadState.UNKNOWN;
        notified = false;
        points.clear();
        length = 0;
        lastPoint = null;
    }

    /** Restarts the buffer at the given point, keeping the points recorded after it. */
    public final void prependPoint(TrackUtils.TrackPoint point) {
        List<TrackUtils.TrackPoint> recordedSinceDialog = new ArrayList<>();
        for (TrackUtils.TrackPoint existing : points) {
            // Keeps strictly later points only; older points and those with the same timestamp are
            // dropped.
            if (existing.timeMillis > point.timeMillis) {
                recordedSinceDialog.add(existing);
            }
        }
        points.clear();
        points.add(point);
        points.addAll(recordedSinceDialog);
        length = TrackUtils.trackLength(points);
    }

    public void setLastPoint(TrackUtils.TrackPoint point) { lastPoint = point; }
    /** Holds back the next prompt for ten minutes from the given time. */
    public void setDeadline(long now) { deadline = now + 600000L; }
    public double getLength() { return length; }
    /**
     * Returns a copy, so callers cannot change the buffer.
     */
    public List<TrackUtils.TrackPoint> getPoints() { return new ArrayList<>(points); }

    /** Drops the oldest points beyond 4000 and recomputes the length. */
    public final void trimPoints() {
        while (points.size() > 4000) {
            // ArrayList.remove(0) shifts every remaining element.
            points.remove(0);
        }
        // Recomputed rather than adjusted, so length matches the trimmed buffer.
        length = TrackUtils.trackLength(points);
    }
}
