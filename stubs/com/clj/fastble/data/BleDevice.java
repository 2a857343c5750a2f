// Stand-in for FastBle's com.clj.fastble.data.BleDevice (outside code no registry serves): one scanned BLE
// peripheral, as the camera bridge wraps a platform scan result before handing it to the camera SDK.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;

public class BleDevice {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestampNanos;

    public BleDevice(BluetoothDevice device, String name, int rssi, byte[] scanRecord, long timestampNanos,
                     SparseArray<byte[]> manufacturerData, List<ParcelUuid> serviceUuids, boolean connectable) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() { return device; }

    public String getName() { return name != null ? name : device != null ? device.getName() : null; }

    public String getMac() { return device != null ? device.getAddress() : null; }

    public int getRssi() { return rssi; }

    public byte[] getScanRecord() { return scanRecord; }

    public long getTimestampNanos() { return timestampNanos; }
}
