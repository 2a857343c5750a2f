/*
 * Callback receiving voltage readings as double values.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorVoltage
{
    void sendVoltage(double Target);
}
