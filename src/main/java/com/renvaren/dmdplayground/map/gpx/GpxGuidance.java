package com.renvaren.dmdplayground.map.gpx;

/** Guidance along a GPX route: only its state record, as the map's destination cards read it. */
public class GpxGuidance {

    public static class GpxState {
        /** A route is followed and its values hold. */
        public boolean valid;
        /** The route is being built again (rerouting): the values are stale. */
        public boolean rebuilding;
        /** Kilometres left to the destination. */
        public double distance;
        /** Seconds to the destination, as MapOverlayPrefs.formatEta reads it. */
        public long etaMillis;
    }
}
