/*
 * Callback receiving engine RPM readings as integer values.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorRPM
{
    void sendRPM(int value);
}
