package com.renvaren.dmdplayground.map;

/**
 * The speed-camera detector NavCore publishes for the navigation session. Its callers name only the
 * approach it reports (whether a camera is ahead and how far) and release(), which NavCore calls
 * when a new detector replaces it.
 */
public class SpeedCameraDetector {

    /** A camera ahead: active while approaching, with the distance left to it in metres. */
    public static final class Approach {
        public final boolean active;
        public final double distanceMeters;

        public Approach(boolean active, double distanceMeters) {
            this.active = active;
            this.distanceMeters = distanceMeters;
        }
    }

    public volatile Approach approach;

    /** Drops the approach it reported; the replaced detector reports none. */
    public void release() {
        approach = null;
    }
}
