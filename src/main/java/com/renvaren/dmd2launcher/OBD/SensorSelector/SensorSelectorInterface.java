/*
 * Callback receiving the chosen sensor id for a given view slot.
 */
package com.renvaren.dmd2launcher.OBD.SensorSelector;

public interface SensorSelectorInterface
{
    void setSensor(int target, int id);
}
