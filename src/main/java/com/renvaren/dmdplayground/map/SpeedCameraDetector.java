package com.renvaren.dmdplayground.map;

/**
 * The speed-camera warning NavCore holds across screens. Its callers read only the approach state
 * (the speed panel and the position marker) and release it when NavCore replaces it.
 */
public class SpeedCameraDetector {

    /** A camera being approached: active while it lies ahead, at distanceMeters. */
    public static class Approach {
        public final boolean active;
        public final double distanceMeters;

        public Approach(boolean active, double distanceMeters) {
            this.active = active;
            this.distanceMeters = distanceMeters;
        }
    }

    /** Holds nothing beyond its own fields: releasing it frees no other resource. */
    public void release() {
    }
}
