/*
 * Receives Classic Bluetooth discovery broadcasts for one IPhoneScanner. Found-device broadcasts
 * are unpacked into device, class and RSSI and passed to the scanner's Classic result handling.
 * Discovery-finished broadcasts start discovery again on the scanner's handler, so it keeps
 * cycling until the scanner stops running.
 */
package com.renvaren.dmdplayground.devices.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * BroadcastReceiver for Classic Bluetooth discovery events. Forwards found
 * devices to the scanner and restarts discovery when it finishes while the
 * scanner is still running.
 */
public class DiscoveryReceiver extends BroadcastReceiver {
    public final IPhoneScanner scanner;

    public DiscoveryReceiver(IPhoneScanner scanner) { this.scanner = scanner; }

    @Override
    @SuppressLint("MissingPermission")
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device;
            BluetoothClass cls;
            // From API 33 the typed getParcelableExtra overload is used; older releases fall back
            // to the untyped form.
            if (Build.VERSION.SDK_INT >= 33 /* Tiramisu */) {
                device = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
                cls    = intent.getParcelableExtra(
                        BluetoothDevice.EXTRA_CLASS, BluetoothClass.class);
            } else {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                cls    = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
            }
            // Short.MIN_VALUE marks a missing RSSI, and the Classic handler later maps it to -127.
            short rssi = intent.getShortExtra(
                    BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            IPhoneScanner.dispatchClassicDevice(scanner, device, cls, rssi);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (IPhoneScanner.isRunning(scanner)) {
                IPhoneScanner.getHandler(scanner).post(() -> {
                    // Checked again because stop() may clear running between the broadcast and
                    // this posted task.
                    if (!IPhoneScanner.isRunning(DiscoveryReceiver.this.scanner)) return;
                    try {
                        IPhoneScanner.getAdapter(DiscoveryReceiver.this.scanner).startDiscovery();
                    } catch (Exception e) {
                        Log.w("IPhoneScanner", "Classic discovery re-kick failed ("
                                + e.getClass().getSimpleName() + "): " + e.getMessage());
                    }
                });
            }
        }
    }
}
