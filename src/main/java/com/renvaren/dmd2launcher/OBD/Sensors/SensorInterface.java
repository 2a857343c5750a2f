/*
 * Receives each sensor reading for display, as text, an int or a double.
 */
package com.renvaren.dmd2launcher.OBD.Sensors;

public interface SensorInterface {
    void sendSensorValue(String value);
    void sendSensorValue(int value);
    void sendSensorValue(double value);
}
