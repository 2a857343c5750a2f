/*
 * Runs a Bluetooth LE scan for the cameras and reports each matching advertisement to a listener.
 * start() and stop() only flip the volatile scanning flag and post startScan or stopScan to a
 * shared scan handler. The platform calls therefore run on that handler's thread, and a stop made
 * before a posted start runs turns that start into a no-op. The platform callback reaches this
 * object through a weak reference and hands every result to handleResult. handleResult accepts a
 * device when it advertises one of the two service UUIDs or when its name matches a known prefix.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.renvaren.dmdplayground.devices.DeviceScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Insta360Scanner {

    public interface ScanListener {
        void onDeviceFound(String address, String name, int rssi, ScanResult result);
    }

    private static final String TAG = "Insta360Scanner";

    public static final UUID SERVICE_UUID_PRIMARY =
            UUID.fromString("0000ce80-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_UUID_SECONDARY =
            UUID.fromString("0000be80-0000-1000-8000-00805f9b34fb");

    /**
     * Each prefix matches case-insensitively and must be followed by the end of the name, a space,
     * '-', '_' or a digit.
     */
    public static final String[] NAME_PREFIXES = {
            "Insta360",
            "ONE X",
            "ONE RS",
            "X3", "X4", "X5", "X6",
            "Ace",
            "Go",
    };

    public final Context appContext;
    public final Handler handler;
    public final ScanResultCallback nativeCallback;
    public BluetoothLeScanner leScanner;
    public ScanListener listener;
    /**
     * Written both by the caller of start/stop and by the handler thread when a startup step
     * fails.
     */
    public volatile boolean scanning;

    public Insta360Scanner(Context context) {
        this.appContext     = context.getApplicationContext();
        this.nativeCallback = new ScanResultCallback(this);
        this.handler        = DeviceScanner.getScanHandler();
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public boolean start() {
        if (scanning) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        scanning = true;
        handler.post(this::startScan);
        return true;
    }

    public void stop() {
        if (!scanning) return;
        scanning = false;
        handler.post(this::stopScan);
    }

    public final void startScan() {
        // Checks the flag again because stop() may have run after this task was posted.
        if (!scanning) return;
        BluetoothManager mgr = (BluetoothManager) appContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Each missing piece (service, adapter, disabled adapter, LE scanner) clears the flag, so
        // a later start() can try again.
        if (mgr == null) { scanning = false; return; }
        BluetoothAdapter adapter = mgr.getAdapter();
        if (adapter == null || !adapter.isEnabled()) { scanning = false; return; }
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) { scanning = false; return; }

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID_PRIMARY))
                .build());
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID_SECONDARY))
                .build());
        // An empty ScanFilter matches every device, so advertisements without these UUIDs still
        // arrive, and handleResult does the real matching, including by name.
        filters.add(new ScanFilter.Builder().build());

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        try {
            leScanner.startScan(filters, settings, nativeCallback);
            Log.d(TAG, "Scan started");
        } catch (Exception e) {
            Log.w(TAG, "startScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            scanning = false;
        }
    }

    public final void stopScan() {
        // Reads the field once so a concurrent change cannot swap the scanner between the check
        // and the call; clearing it afterwards makes a second stopScan a no-op.
        BluetoothLeScanner scanner = leScanner;
        if (scanner == null) return;
        try {
            scanner.stopScan(nativeCallback);
        } catch (Exception e) {
            Log.w(TAG, "stopScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
        }
        leScanner = null;
        Log.d(TAG, "Scan stopped");
    }

    public final boolean hasScanPermission() {
        // Before API level S the runtime BLUETOOTH_SCAN permission does not exist, so there is
        // nothing to check.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return true;
        return appContext.checkSelfPermission(
                android.Manifest.permission.BLUETOOTH_SCAN)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public static final class ScanResultCallback extends ScanCallback {

        /**
         * Held weakly so the callback, which the platform keeps while scanning, does not keep the
         * scanner alive; once the scanner is collected, results are dropped.
         */
        public final WeakReference<Insta360Scanner> ownerRef;

        public ScanResultCallback(Insta360Scanner owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Insta360Scanner owner = ownerRef.get();
            if (owner != null) owner.handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Insta360Scanner owner = ownerRef.get();
            if (owner == null || results == null) return;
            for (ScanResult r : results) owner.handleResult(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "Scan failed: " + errorCode);
        }
    }

    public final void handleResult(ScanResult result) {
        if (result == null || result.getDevice() == null) return;

        ScanRecord record = result.getScanRecord();
        String name = record != null ? record.getDeviceName() : null;

        // The record is null-checked before each use because a result may carry no scan record;
        // either UUID is enough.
        boolean hasServiceUuid = record != null && record.getServiceUuids() != null &&
                (record.getServiceUuids().contains(new ParcelUuid(SERVICE_UUID_PRIMARY)) ||
                 record.getServiceUuids().contains(new ParcelUuid(SERVICE_UUID_SECONDARY)));

        boolean matchesName = name != null && isInsta360Name(name);

        if (!hasServiceUuid && !matchesName) return;

        ScanListener cb = listener;
        // The listener is read once, so a concurrent setListener(null) cannot lead to a call on
        // null; a device with no advertised name is reported under a fixed default name.
        if (cb != null) {
            cb.onDeviceFound(result.getDevice().getAddress(),
                             name != null ? name : "Insta360",
                             result.getRssi(),
                             result);
        }
    }

    public static boolean isInsta360Name(String name) {
        for (String prefix : NAME_PREFIXES) {
            // For example "x3-pro" and "X30" match the "X3" prefix, while "Gopher" fails because
            // 'p' follows "Go".
            if (name.regionMatches(true, 0, prefix, 0, prefix.length())
                    && (name.length() == prefix.length()
                        || name.charAt(prefix.length()) == ' '
                        || name.charAt(prefix.length()) == '-'
                        || name.charAt(prefix.length()) == '_'
                        || Character.isDigit(name.charAt(prefix.length())))) {
                return true;
            }
        }
        return false;
    }
}
