/*
 * Callback receiving oil temperature readings as whole numbers.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorOilTemp
{
    void sendOilTemp(int value);
}
