/*
 * Callback through which a compass source pushes each new azimuth reading.
 */
package com.renvaren.dmd2_map.CompassSensor;

public interface CompassInterface {
    void setAzimuth(float azimuth);
}
