package com.renvaren.dmdplayground.devices.tpms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * TPMS scanner engine. Runs a polled scan cycle on a background thread:
 *   - scans for up to 59 s
 *   - idles for 15 s, then scans again
 *
 * start() kicks off the cycle, stop() tears it down. Callbacks arrive on
 * the BLE callback thread — parsing stays in TpmsHub so this layer is
 * pure IO.
 */
public final class TpmsScanner {

    public interface RawPacketListener {
        /** Called on BLE callback thread. {@code data} is 13-byte frame. */
        void onRawPacket(byte[] data, String scannerMac);
    }

    /**
     * Checks happen every 5 s, so real times round up. A scan ends 59 to about 64 s after it
     * starts, and the next one starts 15 to about 20 s after it stops.
     */
    private static final long SCAN_DURATION_MILLIS = 59_000;
    private static final long SCAN_GAP_MILLIS = 15_000;
    private static final long POLL_INTERVAL_MILLIS = 5_000;
    /**
     * Only advertisements carrying this service UUID are delivered to the callback.
     */
    public static final UUID serviceUuid = UUID.fromString("0000EEFD-0000-1000-8000-00805F9B34FB");

    // app Context (no Activity/Service reference).
    public final Context appContext;

    /*
     * Scan cycle state. All async work runs on a single background
     * HandlerThread (named "tpms-scan"); pollCycle() checks every 5 s
     * whether to stop or restart the scan.
     */
    public volatile boolean active;
    /**
     * Volatile because start() and stop() read these on the caller's thread while the worker
     * thread writes them.
     */
    public volatile boolean scanning;
    /**
     * Written only on the worker thread. 0 before the first toggle, so the first poll sees a huge
     * elapsed time.
     */
    public long lastToggleMillis;
    public RawPacketListener listener;
    public BluetoothLeScanner leScanner;
    /**
     * Static: one worker thread is shared by every TpmsScanner and is never quit.
     */
    public static final Handler workerHandler;
    static {
        HandlerThread t = new HandlerThread("tpms-scan");
        t.start();
        workerHandler = new Handler(t.getLooper());
    }

    public final Handler handler = workerHandler;
    public final Runnable pollTask = () -> pollCycle();

    public final ScanCallbackHandler callback = new ScanCallbackHandler(TpmsScanner.this);

    public static final class ScanCallbackHandler extends ScanCallback {
        /**
         * Weak, so the callback registered with the BLE scanner doesn't keep this scanner
         * reachable; results are dropped once it is collected.
         */
        public final WeakReference<TpmsScanner> ownerRef;

        public ScanCallbackHandler(TpmsScanner owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            TpmsScanner scanner = ownerRef.get();
            if (scanner != null) scanner.handleResult(result);
        }

        @Override
        public void onBatchScanResults(java.util.List<ScanResult> results) {
            TpmsScanner scanner = ownerRef.get();
            if (scanner != null && results != null) {
                for (ScanResult r : results) {
                    scanner.handleResult(r);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failure is only logged. scanning stays true, so the cycle waits out
            // SCAN_DURATION_MILLIS, stops, and retries after the gap.
            Log.w("TpmsScanner", "Scan failed: " + errorCode);
        }
    }

    public TpmsScanner(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public void setListener(RawPacketListener l) {
        listener = l;
    }

    /**
     * Enter the scan cycle: starts a scan on the worker thread and
     * schedules polling.
     */
    public void start() {
        // active is set on the calling thread before posting, so repeated start() calls queue only
        // one startup.
        if (active) return;
        active = true;
        Log.d("TpmsScanner", "start() — entering active cycle");
        handler.post(() -> {
            startScan();
            schedulePoll();
        });
    }

    /** Tear down. Stops scanning on the worker thread. */
    public void stop() {
        // Also proceeds when a scan is still running after active was cleared.
        if (!active && !scanning) return;
        active = false;
        // A start() runnable still queued runs before this stop. The poll it schedules then
        // returns early because active is false.
        handler.removeCallbacks(pollTask);
        handler.post(() -> stopScan());
    }

    // ---- Scan cycle -----------------------------------------------------

    public final void schedulePoll() {
        // Removing first keeps at most one pending poll.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, POLL_INTERVAL_MILLIS);
    }

    public final void pollCycle() {
        // Returning without rescheduling ends the poll loop.
        if (!active) return;
        long now = System.currentTimeMillis();
        long elapsed = now - lastToggleMillis;

        if (scanning) {
            if (elapsed >= SCAN_DURATION_MILLIS) {
                stopScan();
            }
        } else {
            if (elapsed >= SCAN_GAP_MILLIS) {
                startScan();
            }
        }
        schedulePoll();
    }

    /**
     * Register the scan callback. Returns true if the scanner is now
     * scanning (new scan OR already-running). Returns false if permission,
     * Bluetooth or the LE scanner is unavailable, or the scan could not be
     * started.
     */
    public final boolean startScan() {
        // An already running scan counts as success.
        if (scanning) return true;
        if (!hasScanPermission()) {
            Log.w("TpmsScanner", "BLUETOOTH_SCAN not granted — can't start scan");
            return false;
        }
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(
                Context.BLUETOOTH_SERVICE);
        if (bm == null) return false;
        BluetoothAdapter adapter = bm.getAdapter();
        // A failed start leaves lastToggleMillis unchanged, so the next poll, 5 s later, tries
        // again.
        if (adapter == null || !adapter.isEnabled()) return false;
        // Kept in the field because stopScan needs the same scanner instance.
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) return false;

        // Filter to TPMS service UUID so other BLE traffic doesn't wake
        // our callback.
        java.util.List<android.bluetooth.le.ScanFilter> filters =
                java.util.Collections.singletonList(
                        new android.bluetooth.le.ScanFilter.Builder()
                                .setServiceUuid(new android.os.ParcelUuid(serviceUuid))
                                .build());
        android.bluetooth.le.ScanSettings settings =
                new android.bluetooth.le.ScanSettings.Builder()
                        .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(android.bluetooth.le.ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .build();
        // Any exception counts as failure and leaves scanning false.
        try {
            leScanner.startScan(filters, settings, callback);
        } catch (Exception e) {
            Log.w("TpmsScanner", "startScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            return false;
        }
        scanning = true;
        // Starts the 59 s scan window measured by pollCycle.
        lastToggleMillis = System.currentTimeMillis();
        Log.d("TpmsScanner", "Scan started (filtered)");
        return true;
    }

    public final void stopScan() {
        // scanning is forced to false so the flag matches the situation even when there is nothing
        // to stop.
        if (!scanning || leScanner == null) {
            scanning = false;
            return;
        }
        try {
            leScanner.stopScan(callback);
        } catch (Exception e) {
            Log.w("TpmsScanner", "stopScan failed (" + e.getClass().getSimpleName() + "): " + e.getMessage());
        }
        // Cleared even when stopScan threw, so the next cycle attempts a fresh start.
        scanning = false;
        lastToggleMillis = System.currentTimeMillis();
        Log.d("TpmsScanner", "Scan stopped");
    }

    // ---- Permission check -----------------------------------------------

    /**
     * True if BLUETOOTH_SCAN is granted; always true below API 31.
     */
    public final boolean hasScanPermission() {
        // BLUETOOTH_SCAN is a runtime permission only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            return appContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true; // no BLUETOOTH_SCAN permission before API 31
    }

    // ---- BLE callback --------------------------------------------------

    public final void handleResult(ScanResult r) {
        if (r == null) return;
        byte[] payload = extractFrame(r.getScanRecord());
        if (payload == null) return;
        RawPacketListener l = listener;
        if (l != null) {
            // A result without a device passes a null address.
            l.onRawPacket(payload, r.getDevice() != null ? r.getDevice().getAddress() : null);
        }
    }

    /** The 13 bytes after the type byte of the first AD structure of length 14, or null. */
    public static byte[] extractFrame(ScanRecord record) {
        if (record == null) return null;
        byte[] raw = record.getBytes();
        if (raw == null) return null;
        for (int i = 0; i < raw.length; ) {
            // Each AD structure is a length byte followed by that many bytes (type plus data).
            // Length 0x0E at i covers i+1..i+14; the copy takes i+2..i+14, 13 bytes.
            int len = raw[i] & 0xFF;
            // A zero length marks the end of the significant part of the record.
            if (len == 0) break;
            if (i + len + 1 > raw.length) break;
            // The AD type byte is not checked; the first structure of this length is returned.
            if (len == 0x0E) {
                byte[] frame = new byte[13];
                System.arraycopy(raw, i + 2, frame, 0, 13);
                return frame;
            }
            i += len + 1;
        }
        return null;
    }
}
