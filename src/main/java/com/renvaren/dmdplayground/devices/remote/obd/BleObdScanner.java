package com.renvaren.dmdplayground.devices.remote.obd;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.devices.DeviceScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * BLE + Classic Bluetooth scanner for OBD adapters.
 *
 * <p>{@link #start()} starts a BLE scan and a classic discovery on the scan handler; every
 * named device seen by the BLE scan, and every device reported by classic discovery, is passed
 * to the {@link Listener}. {@link #stop()} ends both.
 */
public final class BleObdScanner {

    private static final String TAG = "ObdScanner";

    public interface Listener {
        void onDeviceFound(String address, String name, int rssi, boolean isBle);
    }

    public final Context context;
    /**
     * start() and stop() post their work to this handler, so setup and teardown run in the order
     * they were requested.
     */
    public final Handler handler = DeviceScanner.getScanHandler();
    /**
     * A single callback instance is kept for the scanner's lifetime because stopScan identifies
     * the scan to end by the callback passed to startScan.
     */
    public final ScanResultCallback scanCallback = new ScanResultCallback(this);
    public BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;
    public BroadcastReceiver receiver;
    public Listener listener;
    /**
     * Volatile because start()/stop() may run on a different thread from the scan handler that
     * reads this in startScanning().
     */
    public volatile boolean scanning;

    public BleObdScanner(Context context) {
        // Keep the application context so we don't leak an Activity reference.
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener listener) { this.listener = listener;}

    /**
     * Begin a scan. Returns false if BLUETOOTH_SCAN is not granted, true if a scan is already
     * running or has been scheduled. The caller should call {@link #stop()} when done.
     */
    public boolean start() {
        // An active or pending scan is not posted again, so repeated start() calls do not register
        // a second receiver or begin a second scan.
        if (scanning) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        logPermissions();
        // Set before posting: if stop() clears it before startScanning runs, startScanning returns
        // at once and the posted stopScanning finds nothing to tear down.
        scanning = true;
        // Scanner state is set up and torn down on the scan handler.
        handler.post(this::startScanning);
        return true;
    }

    /** Cancel an in-progress scan. No-op if nothing is running. */
    public void stop() {
        // With no scan running, no teardown is posted.
        if (!scanning) return;
        scanning = false;
        handler.post(this::stopScanning);
    }


    public void startScanning() {
        if (!scanning) return;
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr == null) {
            scanning = false;
            return;
        }
        adapter = mgr.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "BluetoothAdapter null or disabled — cannot scan");
            scanning = false;
            return;
        }
        startBleScan();
        startClassicDiscovery();
    }

    public void stopScanning() {
        // Each teardown step has its own try so one failure (for example a SecurityException, or
        // Bluetooth switched off) does not skip the others; fields are nulled either way.
        try {
            if (scanner != null) scanner.stopScan(scanCallback);
        } catch (Exception ignored) {}
        scanner = null;
        if (receiver != null) {
            // unregisterReceiver throws if the receiver is not registered; that is swallowed so
            // stop stays repeatable.
            try { context.unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiver = null;
        }
        try {
            if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
        } catch (Exception ignored) {}
    }

    // ── Primitives ───────────────────────────────────────────────────────────

    public boolean hasScanPermission() {
        // Before Android 12 (S) BLUETOOTH_SCAN is not a runtime permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
               == PackageManager.PERMISSION_GRANTED;
    }

    public void logPermissions() {
        boolean scan = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
        boolean conn = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        boolean loc  = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "perms: SCAN=" + scan + " CONNECT=" + conn + " FINE_LOCATION=" + loc
                   + " sdk=" + Build.VERSION.SDK_INT);
    }

    /** Route a scan result to the listener. */
    public void deliverResult(ScanResult r) {
        if (r == null || r.getDevice() == null) return;
        BluetoothDevice device = r.getDevice();
        ScanRecord rec = r.getScanRecord();
        // The advertised name is preferred. The cached device name is the fallback, and reading it
        // can throw SecurityException on Android 12+ without BLUETOOTH_CONNECT.
        String name = rec != null ? rec.getDeviceName() : null;
        if (name == null) {
            try { name = device.getName(); } catch (SecurityException ignored) {}
        }
        // Only BLE results with a non-blank name (advertised or cached) are forwarded.
        if (name == null || name.isEmpty()) return;
        // Copied to a local so a concurrent setListener(null) between the check and the call
        // cannot cause a NullPointerException.
        Listener l = listener;
        if (l != null) l.onDeviceFound(device.getAddress(), name, r.getRssi(), true);
    }

    // ── BLE ──────────────────────────────────────────────────────────────────

    public void startBleScan() {
        // Null when Bluetooth is off. The BLE scan is then skipped, but classic discovery still
        // runs.
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;

        // A single empty filter: collect advertisements from every BLE device in range.
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().build());

        // LOW_LATENCY uses the highest scan duty cycle. ALL_MATCHES reports every advertisement,
        // so the listener sees the same device many times and must handle duplicates.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();

        try {
            scanner.startScan(filters, settings, scanCallback);
            Log.d(TAG, "BLE scan started");
        } catch (SecurityException e) {
            Log.w(TAG, "BLE startScan denied: " + e.getMessage());
        }
    }

    /**
     * {@link ScanCallback} implementation that forwards results to {@link #deliverResult}.
     *
     * <p>Holds only a {@link WeakReference} to the scanner, so a scanner that has gone away is
     * skipped.
     */
    public static final class ScanResultCallback extends ScanCallback {

        public final WeakReference<BleObdScanner> owner;

        public ScanResultCallback(BleObdScanner owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleObdScanner scanner = owner.get();
            // The scanner is already unreachable, so the result is dropped.
            if (scanner == null) return;
            BleObdScanner.processResult(scanner, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            BleObdScanner scanner = owner.get();
            if (scanner == null || results == null) return;
            for (ScanResult r : results) BleObdScanner.processResult(scanner, r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scanning flag is left as is, so stop() is still needed before a new start()
            // takes effect.
            Log.w(TAG, "BLE scan failed: " + errorCode);
        }
    }

    /** Lets the nested {@link ScanResultCallback} hand a result to {@link #deliverResult}. */
    public static void processResult(BleObdScanner scanner, ScanResult r) {
        scanner.deliverResult(r);
    }

    /**
     * The receiver is registered before startDiscovery so the first ACTION_FOUND broadcasts are
     * not missed.
     */
    public void startClassicDiscovery() {
        // Receiver for classic Bluetooth discovery events, forwarded to the listener like BLE results.
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                boolean isClassicFound = BluetoothDevice.ACTION_FOUND.equals(action);
                boolean isNameChanged  = BluetoothDevice.ACTION_NAME_CHANGED.equals(action);
                if (!isClassicFound && !isNameChanged) return;

                android.bluetooth.BluetoothDevice dev =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (dev == null) return;

                String name = null;
                try { name = dev.getName(); } catch (SecurityException ignored) {}
                // Unlike the BLE path, a classic device with no name is still reported on
                // ACTION_FOUND, with an empty name.
                if (name == null) name = "";

                // ACTION_FOUND is reported even without a name; a name change only with a name.
                if (!isClassicFound && name.isEmpty()) return;

                // ACTION_NAME_CHANGED carries no RSSI.
                short rssi = Short.MIN_VALUE;
                if (isClassicFound) {
                    // When the extra is absent, Short.MIN_VALUE (-32768) reaches the listener and
                    // stands for "no RSSI".
                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                }

                Listener l = listener;
                if (l != null) l.onDeviceFound(dev.getAddress(), name, (int) rssi, false);
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        // RECEIVER_EXPORTED exists from Android 13 (TIRAMISU). Older releases use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        try {
            // Any running discovery is cancelled first so a fresh inquiry begins. A false return
            // from startDiscovery is only logged.
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            boolean started = adapter.startDiscovery();
            Log.d(TAG, "Classic discovery started=" + started);
        } catch (Exception e) {
            Log.w(TAG, "startDiscovery failed (" + e.getClass().getSimpleName() + "): "
                       + e.getMessage());
        }
    }

}
