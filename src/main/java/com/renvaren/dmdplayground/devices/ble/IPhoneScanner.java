package com.renvaren.dmdplayground.devices.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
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
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.devices.DeviceScanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Passive scanner for nearby Apple devices (mac + name). No connections,
 * just discovery.
 *
 * <p>Detection runs two parallel scanners:</p>
 * <ul>
 *   <li><b>BLE LE-Scan</b> — catch-all filter, LOW_LATENCY+ALL_MATCHES so
 *       every result is seen.</li>
 *   <li><b>Classic Bluetooth Discovery</b> — restarted whenever it
 *       finishes while the scanner is still running.</li>
 * </ul>
 *
 * <p>Names containing <em>iPhone</em>, <em>iPad</em> or <em>iPod</em>
 * count as Apple names for both sources.</p>
 *
 * <p><b>Permissions.</b> {@link #start()} only checks {@code BLUETOOTH_SCAN}
 * (Android 12+); below Android 12 the check returns {@code true}.</p>
 */
public final class IPhoneScanner {

    private static final String TAG = "IPhoneScanner";

    /** Service UUID looked for in the advertised service solicitation UUIDs. */
    public static final UUID APPLE_SERVICE_UUID =
            UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");

    /** Substrings (case-insensitive) that flag an Apple device by its name. */
    public static final String[] APPLE_NAME_HINTS = {
            "iPhone", "iPad", "iPod"
    };

    /**
     * Called from both the BLE and the Classic path. A Classic hit without an RSSI in its
     * broadcast arrives here as -127.
     */
    public interface DeviceListener {
        void onDeviceFound(@NonNull String macAddress, @Nullable String displayName, int rssi);
    }

    @SuppressLint("StaticFieldLeak")
    public final Context context;
    /**
     * The same callback instance is passed to both startScan and stopScan, so this field is never
     * replaced. It holds the scanner only weakly.
     */
    public final ScanResultCallback scanCallback = new ScanResultCallback(this);
    public final Handler handler = DeviceScanner.getScanHandler();
    /** BLE-side scanner */
    public BluetoothLeScanner leScanner;
    /** Classic-Bluetooth discovery side */
    public BluetoothAdapter bluetoothAdapter;
    public BroadcastReceiver discoveryReceiver;
    public DeviceListener listener;
    /**
     * Set by start() and stop() on the caller's thread and read on the scan handler and in the
     * receiver. This lets a stop() issued before a posted start makes that start return early.
     */
    public volatile boolean running;

    /** MACs reported by Classic discovery this session. */
    public final Set<String> classicAddresses = new HashSet<>();
    /** MACs of Apple-like BLE devices this session; used for one-time logging
     *  and the heartbeat stats. */
    public final Set<String> appleAddresses = new HashSet<>();

    /**
     * MACs of Classic hits (Apple name or phone class). A BLE result for one
     * of these addresses is reported even without a service or name match.
     */
    public final Set<String> nameHitAddresses = new HashSet<>();
    /** Heartbeat counters for the log. */
    public int scanCount;
    public int appleHitCount;

    public IPhoneScanner(@NonNull Context context) {
        // Only the application context is kept, so holding this scanner does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public static boolean isRunning(IPhoneScanner scanner) {
        return scanner.running;
    }

    public static BluetoothAdapter getAdapter(IPhoneScanner scanner) {
        return scanner.bluetoothAdapter;
    }

    public static Handler getHandler(IPhoneScanner scanner) {
        return scanner.handler;
    }

    public static void dispatchClassicDevice(IPhoneScanner scanner, BluetoothDevice device,
                                             BluetoothClass cls, short rssi) {
        scanner.handleClassicResult(device, cls, rssi);
    }

    public static void dispatchBleResult(IPhoneScanner scanner, ScanResult result) {
        scanner.handleBleResult(result);
    }

    /** Set the callback that fires for reported devices. */
    public void setListener(@Nullable DeviceListener listener) {
        this.listener = listener;
    }

    /** Start scanning. Returns true if already running or scanning was
     *  scheduled, false if the scan permission is missing. */
    @SuppressLint("MissingPermission")
    public boolean start() {
        // A second start() is a no-op, and counters and sets are reset only on a real start.
        if (running) return true;
        if (!hasScanPermission()) {
            Log.w(TAG, "BLUETOOTH_SCAN not granted");
            return false;
        }
        logPermissions();
        scanCount = 0;
        appleHitCount = 0;
        appleAddresses.clear();
        classicAddresses.clear();
        nameHitAddresses.clear();
        // Set before posting so the running check at the top of startScanning passes.
        running = true;
        // The Bluetooth work runs on the scan handler, not on the caller's thread.
        handler.post(this::startScanning);
        return true;
    }

    public void stop() {
        if (!running) return;
        // Cleared before posting so a pending startScanning or discovery restart returns early.
        running = false;
        Log.d(TAG, "Scan stopping — total=" + scanCount
                + " appleHits=" + appleHitCount
                + " uniqueApple=" + appleAddresses.size());
        handler.post(this::stopScanning);
    }

    // ──────────────────────────────────────────────────────────────
    // Internal — runs on the scan handler
    // ──────────────────────────────────────────────────────────────

    /** Start both BLE-Scan and Classic-Discovery independently. */
    @SuppressLint("MissingPermission")
    public void startScanning() {
        // stop() may have run between start() posting this and it running.
        if (!running) return;
        BluetoothManager bm = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) {
            running = false;
            return;
        }
        bluetoothAdapter = bm.getAdapter();
        // Nothing is started here, so running is cleared and a later start() tries again.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.w(TAG, "BluetoothAdapter null or disabled — cannot scan");
            running = false;
            return;
        }

        boolean bleStarted     = startBleScan();
        boolean classicStarted = startClassicDiscovery();
        // Either side alone counts as a started scan.
        if (!bleStarted && !classicStarted) {
            Log.w(TAG, "Neither BLE scan nor Classic discovery started");
            running = false;
            stopScanning();
            return;
        }
        Log.d(TAG, "Scan started (ble=" + bleStarted
                + " classic=" + classicStarted + ")");
    }

    /** BLE LE-Scan side with a catch-all filter. */
    @SuppressLint("MissingPermission")
    public boolean startBleScan() {
        // Null while the adapter is off.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner == null) {
            Log.w(TAG, "BluetoothLeScanner null (adapter may be off) — BLE disabled");
            return false;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // An empty ScanFilter matches every advertisement. The Apple checks happen later in
        // handleBleResult.
        filters.add(new ScanFilter.Builder().build()); // catch-all

        // ALL_MATCHES delivers every advertisement, not only the first and lost events, so one
        // device can produce many results.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .build();
        try {
            leScanner.startScan(filters, settings, scanCallback);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "BLE startScan failed (" + e.getClass().getSimpleName()
                    + "): " + e.getMessage());
            return false;
        }
    }

    /** Classic Bluetooth discovery side. {@link DiscoveryReceiver} restarts
     *  discovery on {@link BluetoothAdapter#ACTION_DISCOVERY_FINISHED}. */
    @SuppressLint("MissingPermission")
    public boolean startClassicDiscovery() {
        // A new receiver is created on every start. stopScanning unregisters it and clears the
        // field.
        discoveryReceiver = new DiscoveryReceiver(this);
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // The flag overload of registerReceiver exists from API 33, so older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33 /* Tiramisu */) {
            context.registerReceiver(discoveryReceiver, f,
                    Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(discoveryReceiver, f);
        }

        try {
            // A discovery already in progress is cancelled so startDiscovery begins a fresh cycle.
            if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
            // The receiver stays registered even if this returns false, and stopScanning still
            // unregisters it.
            boolean started = bluetoothAdapter.startDiscovery();
            Log.d(TAG, "Classic discovery started=" + started);
            return started;
        } catch (Exception e) {
            Log.w(TAG, "Classic startDiscovery failed ("
                    + e.getClass().getSimpleName() + "): " + e.getMessage());
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public void stopScanning() {
        if (leScanner != null) {
            try {
                leScanner.stopScan(scanCallback);
            } catch (Exception e) {
                Log.w(TAG, "stopScan failed (" + e.getClass().getSimpleName()
                        + "): " + e.getMessage());
            }
        }
        leScanner = null;
        if (discoveryReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // ignored so the stop can finish.
            try { context.unregisterReceiver(discoveryReceiver); } catch (Exception ignored) { }
            discoveryReceiver = null;
        }
        try {
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch (Exception ignored) { }
        Log.d(TAG, "Scan stopped");
    }

    public boolean hasScanPermission() {
        // Below API 31 BLUETOOTH_SCAN is not a runtime permission, so it counts as granted.
        if (Build.VERSION.SDK_INT < 31 /* S */) return true;
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void logPermissions() {
        // Diagnostic only: these results are logged, never enforced.
        boolean scan    = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
        boolean connect = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        boolean fine    = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "perms: SCAN=" + scan + " CONNECT=" + connect
                + " FINE_LOCATION=" + fine + " sdk=" + Build.VERSION.SDK_INT);
    }

    /** Handles one BLE scan result from {@link ScanResultCallback}. */
    public void handleBleResult(@Nullable ScanResult result) {
        if (result == null || result.getDevice() == null) return;
        // Counts every non-null result, Apple or not, including repeats of the same device.
        scanCount++;

        ScanRecord record = result.getScanRecord();
        boolean isAppleByService = false;
        boolean isAppleByMfr = false;
        boolean isAppleByName = false;

        // 1) Service solicitation UUID (API 29+).
        if (record != null && Build.VERSION.SDK_INT >= 29
                && record.getServiceSolicitationUuids() != null
                && record.getServiceSolicitationUuids().contains(new ParcelUuid(APPLE_SERVICE_UUID))) {
            isAppleByService = true;
        }

        // 2) Apple manufacturer ID (0x004C == 76).
        if (record != null) {
            byte[] data = record.getManufacturerSpecificData(0x004C);
            // Any Apple manufacturer data counts, whatever its payload. On its own it never gets a
            // device reported.
            if (data != null) isAppleByMfr = true;
        }

        // 3) Advertised-name match: record name first, then the device name
        //    (may throw SecurityException without BLUETOOTH_CONNECT).
        String cachedName = null;
        if (record != null) {
            cachedName = record.getDeviceName();
        }
        // The device name is tried only when the advertisement carries no name. An empty
        // advertised name skips the fallback and then counts as no name.
        if (cachedName == null) {
            try {
                cachedName = result.getDevice().getName();
            } catch (SecurityException ignored) { }
        }
        boolean hasName = cachedName != null && !cachedName.isEmpty();
        if (hasName  && isAppleName(cachedName)) isAppleByName = true;

        // Heartbeat (every 30th scan result) so logcat shows the scanner is alive.
        if (scanCount % 30 == 1) {
            // This fires on results 1, 31, 61 and so on.
            Log.d(TAG, "scan heartbeat: total=" + scanCount
                    + " appleHits=" + appleHitCount
                    + " uniqueApple=" + appleAddresses.size());
        }

        // Keep only Apple-like devices.
        if (!(isAppleByService || isAppleByMfr || isAppleByName)) return;
        // Counts every Apple-like advertisement, so repeats inflate it. appleAddresses gives the
        // unique count.
        appleHitCount++;

        String addr = result.getDevice().getAddress();
        // add returns false for a known address, so each device is logged once per session.
        if (appleAddresses.add(addr)) {
            Log.d(TAG, "Apple-like device: mac=" + addr
                    + " name=" + (hasName ? cachedName : "<none>")
                    + " rssi=" + result.getRssi()
                    + " apple=" + isAppleByMfr
                    + " solicit=" + isAppleByService
                    + " nameMatch=" + isAppleByName);
        }
        // Only named devices are reported, and only on a service or name
        // match, or when Classic discovery already reported this address.
        if (!hasName) return;
        // A Classic hit makes this BLE address reportable even when its advertised name is not an
        // Apple name.
        if (isAppleByService || isAppleByName || nameHitAddresses.contains(addr)) {
            // The listener is read once into a local so a concurrent setListener(null) cannot null
            // it between the check and the call.
            DeviceListener l = this.listener;
            if (l != null) {
                l.onDeviceFound(addr, cachedName, result.getRssi());
            }
        }
    }

    /**
     * Handles a Classic discovery hit from {@link DiscoveryReceiver}.
     * A named device is reported if its name matches
     * {@link #APPLE_NAME_HINTS} or its major device class is PHONE.
     */
    public void handleClassicResult(@Nullable android.bluetooth.BluetoothDevice device,
                                    @Nullable BluetoothClass cls,
                                    short rssi) {
        if (device == null) return;
        String name = null;
        try {
            // Without BLUETOOTH_CONNECT on API 31+ this throws, and the whole hit is dropped.
            name = device.getName();
        } catch (SecurityException ignored) {
            // Name lookup not allowed; skip.
            return;
        }
        if (name == null || name.isEmpty()) return;
        boolean isAppleByName  = isAppleName(name);
        // The PHONE major class alone is enough, so any named phone passes, not only Apple ones.
        boolean isPhoneByClass = cls != null
                && cls.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE;
        if (!isAppleByName && !isPhoneByClass) return;

        String addr = device.getAddress();
        Log.d(TAG, "Classic iPhone hit: mac=" + addr
                + " name=" + name
                + " rssi=" + rssi
                + " nameMatch=" + isAppleByName
                + " phoneClass=" + isPhoneByClass
                + (cls != null
                    ? " major=0x" + Integer.toHexString(cls.getMajorDeviceClass())
                    : ""));
        DeviceListener l = this.listener;
        if (l != null) {
            // Short.MIN_VALUE means the broadcast had no RSSI. It is mapped to -127 so listeners
            // never see -32768.
            short safeRssi = rssi == Short.MIN_VALUE ? (short) -127 : rssi;
            // Addresses are recorded only while a listener is set. Without one, later BLE results
            // for this address do not get the Classic pass.
            classicAddresses.add(addr);
            nameHitAddresses.add(addr);
            l.onDeviceFound(addr, name, safeRssi);
        }
    }

    public static boolean isAppleName(@Nullable String name) {
        if (name == null) return false;
        // Locale.ROOT keeps the match independent of the device locale. For example, "MY IPHONE"
        // becomes "my iphone" and contains "iphone".
        String n = name.toLowerCase(java.util.Locale.ROOT);
        for (String hint : APPLE_NAME_HINTS) {
            if (n.contains(hint.toLowerCase(java.util.Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Receives the BLE scan callbacks. Holds the scanner through a
     * WeakReference.
     */
    public static final class ScanResultCallback extends ScanCallback {
        /**
         * Weak, so an active scan callback does not keep the scanner alive. Results arriving after
         * it is collected are dropped.
         */
        public final java.lang.ref.WeakReference<IPhoneScanner> scannerRef;

        public ScanResultCallback(IPhoneScanner scanner) {
            this.scannerRef = new java.lang.ref.WeakReference<>(scanner);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            IPhoneScanner s = scannerRef.get();
            if (s != null) s.handleBleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            IPhoneScanner s = scannerRef.get();
            if (s == null || results == null) return;
            // Each batched result goes through the same path as a single result.
            for (ScanResult r : results) s.handleBleResult(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged: running stays true and Classic discovery carries on.
            Log.w(TAG, "Scan failed: " + errorCode);
        }
    }

}
