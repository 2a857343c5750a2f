/*
 * Callback receiving throttle position readings as integer values.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorTBPosition
{
    void sendTBPos(int value);
}
