/*
 * Callback receiving each new air-fuel ratio reading as a double.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorAirFuel
{
    void sendAirFuelRatio(double value);
}
