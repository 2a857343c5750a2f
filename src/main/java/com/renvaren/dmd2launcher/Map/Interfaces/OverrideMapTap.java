/*
 * Lets a listener take over map taps and long presses, each given a geographic point, plus a
 * track-problem button press.
 */
package com.renvaren.dmd2launcher.Map.Interfaces;

import org.oscim.core.GeoPoint;

public interface OverrideMapTap {
    void mapTap(GeoPoint mapPoint);

    void mapLongPress(GeoPoint mapPoint);

    void trackProblemButtonPress();
}
