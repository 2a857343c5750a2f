/*
 * Callbacks for map taps, long presses and the track-problem button.
 */
package com.renvaren.dmd2_map.Interfaces;

import org.oscim.core.GeoPoint;

public interface OverrideMapTap {
    void mapTap(GeoPoint geoPoint);

    void mapLongPress(GeoPoint geoPoint);

    void trackProblemButtonPress();
}
