package com.renvaren.dmdplayground.map.hybrid;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;

import java.util.List;

/**
 * A GPX track or Navigation route exposed as snap geometry. Holds references to the TrackLine's
 * own point list and distance array instead of copying them.
 */
public final class TrackSnapLine implements SnapLine {

    private final List<GpxPoint> points;
    private final double[] cum;
    private final int size;
    private final double total;
    private final boolean navigation;
    private final double hint;
    private final int hintDir;

    /** Returns null when the snapshot carries no usable geometry. */
    public static TrackSnapLine of(GpxProgressTracker.TrackLine s) {
        if (s == null || s.points == null || s.distances == null) return null;
        // Bounded by the shorter of points and distances, so every index below size is valid in
        // both.
        int size = Math.min(s.points.size(), s.distances.length);
        // Fewer than two vertices form no segment to snap onto.
        if (size < 2) return null;
        return new TrackSnapLine(s, size);
    }

    private TrackSnapLine(GpxProgressTracker.TrackLine s, int size) {
        this.points = s.points;
        this.cum = s.distances;
        this.size = size;
        // The distance at the last usable vertex, which may precede the array's end.
        this.total = s.distances[size - 1];
        this.navigation = s.isRoute;
        // A negative snapped distance means there is no hint.
        this.hint = s.position >= 0 ? s.position : Double.NaN;
        this.hintDir = s.direction;
    }

    @Override public int size() { return size; }
    @Override public double lat(int i) { return points.get(i).getLat(); }
    @Override public double lon(int i) { return points.get(i).getLon(); }
    @Override public double cum(int i) { return cum[i]; }
    @Override public double totalLength() { return total; }
    @Override public Kind kind() { return navigation ? Kind.NAVIGATION : Kind.GPX; }
    /**
     * The shared point list, so snap lines built from snapshots holding the same list report the
     * same identity.
     */
    @Override public Object identity() { return points; }
    /**
     * Navigation routes may only be followed forward; GPX tracks allow both directions.
     */
    @Override public int requiredDirection() { return navigation ? 1 : 0; }
    @Override public double hintAlongM() { return hint; }
    @Override public int hintDirection() { return hintDir; }
}
