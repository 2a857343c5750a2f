/*
 * Single callback that receives a speed value already formatted as text.
 */
package com.renvaren.dmd2_location.interfaces;

public interface SpeedInterface {
    void notifySpeed(String notifySpeed);
}
