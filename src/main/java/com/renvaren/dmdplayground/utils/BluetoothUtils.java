/*
 * Looks up the device's Bluetooth adapter through the system BluetoothManager and uses it to
 * report whether Bluetooth is on and to ask the user to turn it on. Both checks go through
 * getBluetoothAdapter, so a null context, a missing service or missing hardware all come out as
 * false.
 */
package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Small Bluetooth helpers.
 */
public abstract class BluetoothUtils {

    /** The system adapter, or null when the device has no Bluetooth hardware. */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (context == null) return null;
        // The service is looked up on the application context, not on the context passed in.
        BluetoothManager manager = (BluetoothManager) context.getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        try {
            // A null adapter short-circuits to false, so isEnabled is only called on real
            // hardware.
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            // If the adapter state cannot be read, Bluetooth is reported as off.
            return false;
        }
    }

    /** Ask the user to turn Bluetooth on; true when the request was started. */
        public static boolean requestBluetoothEnable(Activity activity, int requestCode) {
        if (activity == null) return false;
        BluetoothAdapter adapter = getBluetoothAdapter(activity);
        if (adapter == null) {
            Log.w("BtUtils", "promptEnable: no BT adapter on this device");
            return false;
        }
        try {
            // When Bluetooth is already on, no request starts, so the caller gets no result under
            // requestCode.
            if (adapter.isEnabled()) return false;
        } catch (SecurityException ignored) {
            // State cannot be read: ask anyway.
        }
        try {
            // The user's answer comes back to the activity's onActivityResult with requestCode.
            activity.startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
            return true;
        } catch (Exception e) {
            Log.w("BtUtils", "promptEnable failed (" + e.getClass().getSimpleName()
                    + "): " + e.getMessage());
            return false;
        }
    }
}
