/*
 * Callback receiving the chosen sensor's ID, device address and slot.
 */
package com.renvaren.dmd2launcher.Libs.TPMS;

public interface SensorSelectorInterface {
    void sensorSelected(String sensorId, String sensorAddress, String slot);
}
