/*
 * Returns the device's BluetoothAdapter through the system BluetoothManager, or null when the
 * context is null or no manager is available; getAdapter() itself may also return null.
 */
package com.renvaren.dmd2launcher.Utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothUtil {

    public static BluetoothAdapter getBluetoothAdapter(Context context){
        if (context==null){
            return null;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager!=null){
            return bluetoothManager.getAdapter();
        }
        return null;
    }

}
