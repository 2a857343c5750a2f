/*
 * Callback receiving mass air flow readings as double values.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorMassAirFlow
{
    void sendMassAirFlow(double value);
}
