/*
 * Discovers GoPro cameras over BLE and reports each matching advertisement to a listener. start()
 * and stop() flip the volatile scanning flag on the caller's thread and post startScan or stopScan
 * to the shared scan handler, so the real system calls run in the handler's order. startScan
 * rechecks the flag, so a stop() that lands before the posted start runs turns it into a no-op.
 * Results arrive through ScanResultCallback, which holds the scanner weakly and forwards to
 * handleResult; handleResult filters by service UUID or name prefix. Because every match is
 * delivered, the same device can be reported many times.
 */
package com.renvaren.dmdplayground.devices.camera.gopro;

import android.Manifest;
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

/**
 * Android {@link BluetoothLeScanner}-backed GoPro discovery scanner.
 *
 * Accepts devices that advertise the GoPro service UUID or whose advertised
 * name starts with "GoPro". Scan start and stop are posted to the shared
 * {@link DeviceScanner#getScanHandler()} handler.
 */
public final class GoproScanner {

    public interface DeviceListener {
        void onDeviceFound(String address, String name, int rssi);
    }

    /**
     * Wrapped as ParcelUuid so it can be compared by equals with the entries of
     * ScanRecord.getServiceUuids().
     */
    public static final ParcelUuid SERVICE_UUID = new ParcelUuid(GoProBle.SERVICE_UUID);
    public static final String[]   NAME_PREFIXES = { "GoPro" };

    public final Context  appContext;
    /**
     * Taken once at construction; all scanner start and stop work runs on this handler's thread.
     */
    public final Handler  handler = DeviceScanner.getScanHandler();

    public DeviceListener      listener;
    /**
     * Volatile because start() and stop() may write it from other threads while startScan reads it
     * on the handler thread.
     */
    public volatile boolean    scanning;
    /**
     * Assigned in startScan before the system scan is requested and cleared in stopScan.
     */
    public BluetoothLeScanner  leScanner;

    /**
     * One instance for the scanner's lifetime, because Android identifies a running scan by its
     * callback object, so stopScan must pass the same one startScan registered.
     */
    public final ScanResultCallback scanCallback = new ScanResultCallback(this);

    public GoproScanner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Start scanning. Safe to call from any thread.
     * Returns {@code false} if {@code BLUETOOTH_SCAN} is not granted (API 31+).
     */
    public boolean start() {
        // A repeated start() while a scan is requested posts nothing, so the callback is never
        // registered twice.
        if (scanning) return true;
        if (!hasScanPermission()) {
            Log.w("GoproScanner", "BLUETOOTH_SCAN not granted");
            return false;
        }
        scanning = true;
        handler.post(this::startScan);
        return true;
    }

    /** Stop scanning. Safe to call from any thread. */
    public void stop() {
        if (!scanning) return;
        scanning = false;
        handler.post(this::stopScan);
    }

    public final void startScan() {
        // A stop() between posting and running has already cleared the flag, so nothing is
        // started.
        if (!scanning) return;
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Each early exit clears the flag so a later start() can try again.
        if (bm == null) { scanning = false; return; }
        BluetoothAdapter adapter = bm.getAdapter();
        if (adapter == null || !adapter.isEnabled()) { scanning = false; return; }
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) { scanning = false; return; }

        // Android treats the filters as alternatives, and the empty one matches any advertisement,
        // so the real filtering happens in handleResult.
        List<ScanFilter> filters = new ArrayList<>();
        // Service UUID filter
        filters.add(new ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build());
        // Empty filter: also deliver devices that can only be matched by name
        filters.add(new ScanFilter.Builder().build());

        // All matches with aggressive matching: each advertisement is delivered, so the listener
        // gets repeated reports with fresh RSSI values.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
        try {
            leScanner.startScan(filters, settings, scanCallback);
            Log.d("GoproScanner", "Scan started");
        } catch (Exception e) {
            Log.w("GoproScanner", "startScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            // Clearing the flag lets the next start() post a new attempt.
            scanning = false;
        }
    }

    public final void stopScan() {
        // Returns early when no scan was set up or it was already stopped.
        if (leScanner == null) return;
        try { leScanner.stopScan(scanCallback); } catch (Exception e) {
            Log.w("GoproScanner", "stopScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
        }
        // Cleared so a second stopScan call returns at the check above.
        leScanner = null;
        Log.d("GoproScanner", "Scan stopped");
    }

    public final void handleResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;

        ScanRecord record = result.getScanRecord();
        String name = (record != null) ? record.getDeviceName() : null;

        boolean uuidMatch = (record != null
                && record.getServiceUuids() != null
                && record.getServiceUuids().contains(SERVICE_UUID));
        boolean nameMatch = (name != null && matchesName(name));

        // Accept if the service UUID or the name matched
        if (!uuidMatch && !nameMatch) return;

        // Read once into a local so the null check and the call use the same reference.
        DeviceListener l = listener;
        if (l != null) {
            // A device matched only by UUID may advertise no name; it is then reported as "GoPro".
            l.onDeviceFound(result.getDevice().getAddress(), name != null ? name : "GoPro", result.getRssi());
        }
    }

    /**
     * Case-insensitive prefix match that also needs the prefix to end the name or be followed by a
     * space, hyphen, underscore or digit. Example: "GoPro 1234", "gopro-x" and "GoPro" match;
     * "GoProfile" fails on 'f'. The name must not be null.
     */
    public static boolean matchesName(String name) {
        for (String prefix : NAME_PREFIXES) {
            if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
                if (name.length() == prefix.length()) return true;
                char next = name.charAt(prefix.length());
                if (next == ' ' || next == '-' || next == '_' || Character.isDigit(next)) return true;
            }
        }
        return false;
    }

    public final boolean hasScanPermission() {
        // BLUETOOTH_SCAN exists only from API 31, so older releases need no runtime check here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static final class ScanResultCallback extends ScanCallback {
        /**
         * Weak so the registered callback does not keep the scanner alive; once it is collected,
         * results are dropped.
         */
        public final WeakReference<GoproScanner> scannerRef;

        public ScanResultCallback(GoproScanner scanner) {
            this.scannerRef = new WeakReference<>(scanner);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            GoproScanner s = scannerRef.get();
            if (s != null) s.handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            GoproScanner s = scannerRef.get();
            if (s == null || results == null) return;
            for (ScanResult r : results) s.handleResult(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scanning flag is left unchanged here, so a later start() returns true without
            // posting until stop() is called.
            Log.w("GoproScanner", "Scan failed: " + errorCode);
        }
    }
}
