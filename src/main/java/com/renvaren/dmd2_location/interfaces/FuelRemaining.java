/*
 * Single callback that receives a remaining distance as a float.
 */
package com.renvaren.dmd2_location.interfaces;

public interface FuelRemaining {
    void notifyFuelRemaining(float distance);
}
