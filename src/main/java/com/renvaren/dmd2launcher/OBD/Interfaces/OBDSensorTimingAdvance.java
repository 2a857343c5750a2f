/*
 * Callback receiving timing advance readings as double values.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface OBDSensorTimingAdvance
{
    void sendTimingAdvance(double value);
}
