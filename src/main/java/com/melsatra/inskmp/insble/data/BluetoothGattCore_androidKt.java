/*
 * Lookups on an untyped object treated as an Android BluetoothGatt, which convert platform
 * services into BluetoothGattServiceCore through InsBleExtensionKt. Each lookup returns null when
 * the object is not a BluetoothGatt. A service can be found by exact UUID or by a UUID substring,
 * or all services can be listed. The Continuation parameters give suspending-call signatures, but
 * every body returns directly without suspending.
 */
package com.melsatra.inskmp.insble.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.melsatra.inskmp.insble.InsBleExtensionKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

public final class BluetoothGattCore_androidKt {
    public static final Object getBluetoothGattService(Object obj, String str, Continuation continuation) {
        BluetoothGatt bluetoothGatt = obj instanceof BluetoothGatt ? (BluetoothGatt) obj : null;
        if (bluetoothGatt != null) {
            // UUID.fromString throws IllegalArgumentException when str is not in UUID form, so a
            // malformed id fails here instead of returning null.
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(str));
            if (service != null) {
                return InsBleExtensionKt.toBluetoothGattServiceCore(service);
            }
        }
        return null;
    }

    public static final Object getBluetoothGattService(Object obj, Continuation continuation) {
        BluetoothGatt bluetoothGatt = obj instanceof BluetoothGatt ? (BluetoothGatt) obj : null;
        List services = bluetoothGatt != null ? bluetoothGatt.getServices() : null;
        if (services == null) {
            return null;
        }
        // Services whose conversion gives null are dropped, so the list can be shorter than
        // getServices(). A gatt with no services yields an empty list, not null.
        ArrayList arrayList = new ArrayList();
        Iterator it = services.iterator();
        while (it.hasNext()) {
            BluetoothGattServiceCore bluetoothGattServiceCore = InsBleExtensionKt.toBluetoothGattServiceCore((BluetoothGattService) it.next());
            if (bluetoothGattServiceCore != null) {
                arrayList.add(bluetoothGattServiceCore);
            }
        }
        return arrayList;
    }

    public static final Object getGattServiceByIdContain(Object obj, String str, Continuation continuation) {
        BluetoothGatt bluetoothGatt = obj instanceof BluetoothGatt ? (BluetoothGatt) obj : null;
        List<BluetoothGattService> services = bluetoothGatt != null ? bluetoothGatt.getServices() : null;
        if (services != null) {
            for (BluetoothGattService bluetoothGattService : services) {
                String uuid = bluetoothGattService.getUuid().toString();
                // The match is case-sensitive and UUID.toString() is lower-case, so an upper-case
                // fragment never matches. The first service in getServices() order that contains
                // the fragment wins.
                if (StringsKt.contains((CharSequence) uuid, (CharSequence) str, false)) {
                    return InsBleExtensionKt.toBluetoothGattServiceCore(bluetoothGattService);
                }
            }
        }
        return null;
    }

    public static final void setPreferredPhy(Object obj) {
        BluetoothGatt bluetoothGatt = obj instanceof BluetoothGatt ? (BluetoothGatt) obj : null;
        if (bluetoothGatt != null) {
            // Passes the same value for the transmit and receive PHY and 0 for the options.
            // Nothing happens when obj is not a BluetoothGatt.
            bluetoothGatt.setPreferredPhy(2, 2, 0);
        }
    }
}
