package com.renvaren.dmd2launcher.Libs.TPMS;

/** Receives each new reading of a tyre sensor (BLE TPMS or the BMW bus), and the reset of all. */
public interface tpmsListener {
    void updateSensor(TpmsSensor sensor);
    void resetAll();
}
