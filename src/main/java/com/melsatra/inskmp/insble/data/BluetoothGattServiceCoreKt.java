/*
 * Runs a handler on each element of an object expected to be a List of
 * BluetoothGattCharacteristicCore, printing an error and returning early when it is not a List.
 */
package com.melsatra.inskmp.insble.data;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class BluetoothGattServiceCoreKt {
    public static final void forEachItem(Object obj, Function1 handler) {
        List list = obj instanceof List ? (List) obj : null;
        if (list == null) {
            System.out.println((Object) "InsLibBle kt forEachJsArrayCharacteristic error, jsArrayCharacteristic not List<BluetoothGattCharacteristicCore>?");
            return;
        }
        Iterator it = list.iterator();
        while (it.hasNext()) {
            // An element of another type throws ClassCastException and stops iteration partway,
            // while null elements reach the handler unchanged.
            BluetoothGattCharacteristicCore characteristic = (BluetoothGattCharacteristicCore) it.next();
            handler.invoke(characteristic);
        }
    }
}
