/*
 * Callback receiving ambient temperature readings as whole numbers.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorBMWAmbTemp
{
    void sendAmbientTemperature(int value);
}
