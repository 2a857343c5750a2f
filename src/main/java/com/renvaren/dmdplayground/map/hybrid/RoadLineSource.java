package com.renvaren.dmdplayground.map.hybrid;

/** Source of road lines around a GPS fix. */
public interface RoadLineSource {
    /**
     * Road line near a fix, or null.
     */
    SnapLine roadFor(double lat, double lon, float bearingDeg, float speedKmh,
                     boolean prefetch);

    /**
     * Distance to the road network; {@link Double#NaN} when unknown (the default).
     */
    default double distanceToRoad(double lat, double lon, float bearingDeg, double maxDistanceM) {
        // Callers must test with Double.isNaN, since NaN fails every comparison.
        return Double.NaN;
    }
}
