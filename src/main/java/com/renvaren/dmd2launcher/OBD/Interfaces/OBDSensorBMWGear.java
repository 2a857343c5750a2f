/*
 * Callback receiving the current gear as an integer value.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorBMWGear
{
    void setGear(int value);
}
