/*
 * Receives a profile proxy requested by the switcher's scan, reads the devices currently connected
 * on it, closes the proxy, and then hands each device to the switcher as a fresh connection. The
 * hand-off is posted to the switcher's handler, so it runs there in order with the switcher's
 * ticks.
 */
package com.renvaren.dmdplayground.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;

// Reports the devices already connected on a Bluetooth profile.
public class BluetoothProfileListener implements BluetoothProfile.ServiceListener{
    public final BluetoothAdapter adapter;
    public final AutoSwitcher owner;
    public BluetoothProfileListener(AutoSwitcher owner,BluetoothAdapter adapter){
        this.adapter=adapter;
        this.owner=owner;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        List<BluetoothDevice> connected = null;
        try {
            connected = proxy.getConnectedDevices();
        } catch (Throwable e) {
            Log.w("AutoProfileSwitch", "getConnectedDevices failed: " + e.getMessage());
        }
        // The proxy is closed even when reading the list failed, so a scan never leaves it open.
        try {
            adapter.closeProfileProxy(profile, proxy);
        } catch (Throwable ignore) {
        }
        // Null only when getConnectedDevices threw.
        if (connected == null) return;
        for (final BluetoothDevice device : connected) {
            AutoSwitcher.handlerOf(owner).post(() -> owner.onDeviceConnected(device, true));
        }
    }

    /**
     * Nothing to release, because the proxy is closed as soon as it connects.
     */
    @Override
    public void onServiceDisconnected(int profile) {

    }
}
