/*
 * Callback receiving vehicle speed readings as integer values.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorSpeed
{
    void sendSpeed(int value);
}
