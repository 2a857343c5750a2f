package com.renvaren.dmdplayground.devices.tpms;

/**
 * One decoded reading of a paired TPMS sensor, as the store keeps it: the sensor id, the name the
 * rider gave it, pressure (bar), temperature (°C), the status bits of the frame, the address of
 * the scanner that heard it and when.
 */
public final class SensorReading {
    public final String sensorId;
    public final String name;
    public final double pressure;
    public final int temperature;
    public final int status;
    public final String scannerMac;
    public final long timestamp;

    public SensorReading(String sensorId, String name, double pressure, int temperature,
                         int status, String scannerMac, long timestamp) {
        this.sensorId = sensorId;
        this.name = name;
        this.pressure = pressure;
        this.temperature = temperature;
        this.status = status;
        this.scannerMac = scannerMac;
        this.timestamp = timestamp;
    }

    /** The same reading under another name. */
    public SensorReading withName(String newName) {
        return new SensorReading(sensorId, newName, pressure, temperature, status, scannerMac, timestamp);
    }
}
