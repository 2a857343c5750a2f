/*
 * Callback receiving the fuel level reading as an integer.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorFuel
{
    void sendFuelLevel(int value);
}
