package com.renvaren.dmdplayground.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

/**
 * Internet over Bluetooth from the rider's phone (BT-PAN): when a device that offers network
 * access (the NAP service) bonds or connects, the PAN profile is asked to join it. The profile's
 * connect is a system call: where the app lacks that privilege the request is refused, logged,
 * and nothing else changes.
 */
public final class BluetoothPanAccess {

    public static final ParcelUuid NAP = ParcelUuid.fromString("00001116-0000-1000-8000-00805f9b34fb");

    private BluetoothPanAccess() { }

    public static void handleDeviceConnected(Context context, BluetoothDevice device) {
        ParcelUuid[] uuids;
        try {
            uuids = device.getUuids();
        } catch (SecurityException e) {
            return;   // no Bluetooth connect permission: the device's services can't be read
        }
        if (uuids == null || !java.util.Arrays.asList(uuids).contains(NAP)) return;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) return;
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override public void onServiceConnected(int profile, BluetoothProfile pan) {
                try {
                    pan.getClass().getMethod("connect", BluetoothDevice.class).invoke(pan, device);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Log.i("BluetoothPan", "PAN connect refused: " + e);
                }
                adapter.closeProfileProxy(profile, pan);
            }
            @Override public void onServiceDisconnected(int profile) { }
        }, BluetoothProfile.PAN);
    }
}
