/*
 * Unwraps the platform BluetoothDevice from an object that is an Android ScanResult and gives null
 * for anything else.
 */
package com.melsatra.inskmp.insble.data;

import android.bluetooth.le.ScanResult;

public final class ScanResultCore_androidKt {
    public static final Object getNativeBleDevice(Object obj) {
        ScanResult scanResult = obj instanceof ScanResult ? (ScanResult) obj : null;
        if (scanResult != null) {
            return scanResult.getDevice();
        }
        return null;
    }
}
