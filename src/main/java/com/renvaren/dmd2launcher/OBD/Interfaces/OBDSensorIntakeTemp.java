/*
 * Callback receiving intake temperature readings as whole numbers.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorIntakeTemp
{
    void sendIntakeTemp(int value);
}
