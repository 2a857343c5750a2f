/*
 * Callback receiving coolant temperature readings as whole numbers.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorCoolant
{
    void sendCoolantTemp(int value);
}
