package com.renvaren.dmdplayground.map.hybrid;

/**
 * A line to snap onto, exposed through indexed geometry.
 */
public interface SnapLine {

    /**
     * Vertex count; indices for lat, lon and cum run from 0 to size() - 1.
     */
    int size();

    double lat(int i);

    double lon(int i);

    /** Cumulative along-track meters at vertex {@code i}. */
    double cum(int i);

    double totalLength();

    Kind kind();

    /** Identity of the underlying geometry collection. */
    Object identity();

    /** Travel-direction policy: 0 allows both directions, +1 forward only. */
    int requiredDirection();

    /**
     * Previously snapped along-track position on this line, or NaN when there is none.
     */
    default double hintAlongM() {
        return Double.NaN;
    }

    /** Direction hint paired with {@link #hintAlongM()}. */
    default int hintDirection() {
        // 0 means no direction hint.
        return 0;
    }

    enum Kind { GPX, NAVIGATION, ROAD }
}
