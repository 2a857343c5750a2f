/*
 * Callback receiving fuel rate readings as double values.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorFuelRate
{
    void sendFuelRate(double value);
}
