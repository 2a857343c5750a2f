package com.renvaren.dmd2launcher.LocationHandling.interfaces;

/** Receives the barometer pressure (hPa) and the ambient temperature (°C, from the phone or a BMW box). */
public interface BaroListener {
    void notifyBaroPressure(float pressure);
    void notifyAmbientTemperature(float temperature, boolean isFromBMWBox);
}
