package com.renvaren.dmdplayground.map.views;

/**
 * Decides whether a tap on the search pin repeats the previous place. Coordinates match to a
 * tolerance rather than by ==.
 */
final class SearchZoomCycle {

    // ~1 cm.
    private static final double SAME_PLACE_DEG = 1e-7;

    /**
     * NaN makes isRepeat false until the first tap and again after reset, because every comparison
     * with NaN is false.
     */
    private double lastLat = Double.NaN;
    private double lastLon = Double.NaN;
    private boolean lastWasCloseUp;

    boolean isRepeat(double lat, double lon) {
        return Math.abs(lastLat - lat) < SAME_PLACE_DEG && Math.abs(lastLon - lon) < SAME_PLACE_DEG;
    }

    /** Records the tap and returns whether it is the close-up: a repeat of the previous place
     *  whose previous tap was not already a close-up. */
    boolean onTap(double lat, double lon) {
        // A third tap at the same place is not a close-up again, so repeated taps alternate
        // between normal and close-up.
        boolean closeUp = isRepeat(lat, lon) && !lastWasCloseUp;
        lastLat = lat;
        lastLon = lon;
        lastWasCloseUp = closeUp;
        return closeUp;
    }

    void reset() {
        lastLat = Double.NaN;
        lastLon = Double.NaN;
        lastWasCloseUp = false;
    }
}
