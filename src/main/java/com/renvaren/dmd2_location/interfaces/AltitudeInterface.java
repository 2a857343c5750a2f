/*
 * Single callback that receives an altitude already formatted as a string.
 */
package com.renvaren.dmd2_location.interfaces;

public interface AltitudeInterface {
    void notifyAltitude(String altitude);
}
