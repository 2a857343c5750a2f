/*
 * Runs a BLE scan for DJI cameras and reports each matching advertisement to one listener as MAC,
 * name and RSSI. start and stop flip the volatile scanning flag on the caller's thread and post
 * the real scanner calls to the shared scan handler from DeviceScanner. The posted work rechecks
 * that flag before acting. Results pass from the platform into ResultCallback, which forwards them
 * through a weak reference to handleResult for the UUID-or-name match.
 */
package com.renvaren.dmdplayground.devices.camera.dji;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.renvaren.dmdplayground.devices.DeviceScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans BLE advertisements for DJI cameras, matching either by the
 * advertised service UUID (0xFFF0) or by a vendor name prefix.
 */
public final class DjiScanner {

    public interface DeviceListener {
        void onDeviceFound(String mac, String name, int rssi);
    }

    private static final String TAG = "DjiScanner";

    /** DJI camera service UUID. */
    public static final UUID SERVICE_UUID =
            UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");

    /** Device-name prefixes (case-insensitive) accepted as DJI cameras. */
    public static final String[] NAME_PREFIXES = {
            "OsmoAction",
            "Osmo Action",
            "Osmo 360",
            "OsmoPocket",
            "Pocket",
            "DJI"
    };

    /**
     * Case-insensitive prefix test anchored at index 0: "osmo action 4" matches "Osmo Action", but
     * "MyDJI" does not. The name must be non-null, and handleResult checks this before calling.
     */
    public static boolean matchesDeviceName(String name) {
        for (String prefix : NAME_PREFIXES) {
            if (name.regionMatches(true, 0, prefix, 0, prefix.length())) return true;
        }
        return false;
    }

    public final Context context;
    public final Handler handler;
    public BluetoothLeScanner scanner;
    public final ResultCallback callback = new ResultCallback(this);

    public DeviceListener listener;
    /**
     * Volatile because start and stop write it on the caller's thread, while startScan reads and
     * clears it on the handler thread.
     */
    public volatile boolean scanning;

    public DjiScanner(Context context) {
        this.context = context.getApplicationContext();
        this.handler = DeviceScanner.getScanHandler();
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /** Start scanning. No-op if already scanning. */
    public boolean start() {
        // Returns true whenever a scan is already requested, even though the posted startScan may
        // still fail later and clear the flag.
        if (scanning) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        // The flag is set before posting, so if stop() runs before the posted startScan, startScan
        // sees false and returns without scanning.
        scanning = true;
        handler.post(this::startScan);
        return true;
    }

    public void stop() {
        if (!scanning) return;
        scanning = false;
        handler.post(this::stopScan);
    }

    @SuppressLint("MissingPermission")
    public final void startScan() {
        if (!scanning) return;
        BluetoothManager btManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Each missing piece (service, enabled adapter, LE scanner) clears scanning so a later
        // start() can try again.
        if (btManager == null) { scanning = false; return; }
        BluetoothAdapter adapter = btManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) { scanning = false; return; }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { scanning = false; return; }

        // UUID filter plus an empty filter that lets every advertisement
        // through; handleResult does the actual matching.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        filters.add(new ScanFilter.Builder().build());

        // Low-latency, all-matches, aggressive settings report every matching advertisement as it
        // is seen, not just the first one per device.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
        try {
            scanner.startScan(filters, settings, callback);
            Log.d(TAG, "Scan started");
        } catch (Exception e) {
            Log.w(TAG, "startScan failed (" + e.getClass().getSimpleName() + "): "
                    + e.getMessage());
            scanning = false;
        }
    }

    @SuppressLint("MissingPermission")
    public final void stopScan() {
        if (scanner == null) return;
        try {
            scanner.stopScan(callback);
        } catch (Exception e) {
            Log.w(TAG, "stopScan failed (" + e.getClass().getSimpleName() + "): "
                    + e.getMessage());
        }
        // Cleared even when stopScan threw, so the next startScan fetches a fresh scanner.
        scanner = null;
        Log.d(TAG, "Scan stopped");
    }

    public final boolean hasScanPermission() {
        // Before Android 12 (API 31), BLUETOOTH_SCAN is not a runtime permission, so the check
        // passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final void handleResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        ScanRecord record = result.getScanRecord();
        String name = null;
        if (record != null) {
            name = record.getDeviceName();
        }
        // Either match is enough: an advertisement listing service FFF0 counts even with no name,
        // and a name match counts even without the UUID.
        boolean uuidMatch = record != null && record.getServiceUuids() != null
                && record.getServiceUuids().contains(new ParcelUuid(SERVICE_UUID));
        boolean nameMatch = name != null && matchesDeviceName(name);
        if (!uuidMatch && !nameMatch) return;
        if (listener != null) {
            // Unnamed UUID matches are reported as "DJI Camera".
            listener.onDeviceFound(result.getDevice().getAddress(),
                    name != null ? name : "DJI Camera",
                    result.getRssi());
        }
    }

    /** Scan callback holding the scanner only weakly. */
    public static final class ResultCallback extends ScanCallback {
        /**
         * Weak so the registered callback does not keep the scanner alive; once the scanner is
         * collected, results are dropped.
         */
        public final WeakReference<DjiScanner> scannerRef;

        public ResultCallback(DjiScanner scanner) {
            scannerRef = new WeakReference<>(scanner);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            DjiScanner scanner = scannerRef.get();
            if (scanner == null || results == null) return;
            for (ScanResult r : results) scanner.handleResult(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged. scanning stays true, so start() keeps returning true without rescanning
            // until stop() is called.
            Log.w(TAG, "Scan failed: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            DjiScanner scanner = scannerRef.get();
            if (scanner != null) scanner.handleResult(result);
        }
    }
}
