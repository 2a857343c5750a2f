/*
 * Helpers that take an untyped object, treat it as an Android BluetoothGattCharacteristic when it
 * is one, and otherwise return false, return the text "null", or do nothing. The property checks
 * mask getProperties() against fixed bits, and the UUID getters turn the characteristic's UUID, or
 * its service's UUID, into text.
 */
package com.melsatra.inskmp.insble.data;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public final class BluetoothGattCharacteristicCore_androidKt {
    public static final boolean canNotify(Object obj) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = obj instanceof BluetoothGattCharacteristic ? (BluetoothGattCharacteristic) obj : null;
        // A set masked bit makes the result positive, so > 0 works as a non-zero test here; any
        // object that is not a characteristic gives false.
        return bluetoothGattCharacteristic != null && (bluetoothGattCharacteristic.getProperties() & 16) > 0;
    }

    public static final boolean canReadAndWrite(Object obj) {
        int properties;
        BluetoothGattCharacteristic bluetoothGattCharacteristic = obj instanceof BluetoothGattCharacteristic ? (BluetoothGattCharacteristic) obj : null;
        // Both bits must be set: properties 10 (2|8) passes, while 2 or 8 alone fails. The
        // assignment inside the expression reads getProperties() only once.
        return bluetoothGattCharacteristic != null && ((properties = bluetoothGattCharacteristic.getProperties()) & 2) > 0 && (properties & 8) > 0;
    }

    public static final String getCharacterServiceUuid(Object obj) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = obj instanceof BluetoothGattCharacteristic ? (BluetoothGattCharacteristic) obj : null;
        BluetoothGattService service = bluetoothGattCharacteristic != null ? bluetoothGattCharacteristic.getService() : null;
        // String.valueOf turns a missing characteristic, service or UUID into the text "null", so
        // this method never returns a null reference.
        return String.valueOf(service != null ? service.getUuid() : null);
    }

    public static final String getCharacterUuid(Object obj) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = obj instanceof BluetoothGattCharacteristic ? (BluetoothGattCharacteristic) obj : null;
        return String.valueOf(bluetoothGattCharacteristic != null ? bluetoothGattCharacteristic.getUuid() : null);
    }

    public static final boolean isIndicate(Object obj) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = obj instanceof BluetoothGattCharacteristic ? (BluetoothGattCharacteristic) obj : null;
        return bluetoothGattCharacteristic != null && (bluetoothGattCharacteristic.getProperties() & 32) > 0;
    }

    public static final void setWriteType(Object obj, int i) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = obj instanceof BluetoothGattCharacteristic ? (BluetoothGattCharacteristic) obj : null;
        // An object that is not a characteristic is ignored with no error.
        if (bluetoothGattCharacteristic != null) {
            bluetoothGattCharacteristic.setWriteType(i);
        }
    }
}
