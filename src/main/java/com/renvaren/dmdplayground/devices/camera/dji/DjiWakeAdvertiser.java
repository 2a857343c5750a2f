package com.renvaren.dmdplayground.devices.camera.dji;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.PermissionChecker;

/**
 * Wakes a DJI camera by broadcasting a manufacturer-data advertisement that carries the
 * camera's MAC address (byte-reversed, after a one-byte prefix).  Android stops the
 * advertisement after {@link #WAKE_DURATION_MS}; a software stop follows 400 ms later.
 * Callers fall back to a plain connect when advertising isn't available.
 */
public final class DjiWakeAdvertiser {

    /** Manufacturer ID used for the wake advertisement's manufacturer-data field. */
    private static final int DJI_MANUFACTURER_ID = 0x4B57; // "KW"

    /** Prefix byte in front of the MAC bytes inside the manufacturer-data field. */
    private static final byte DATA_PREFIX = (byte) 0x50;

    /**
     * How long the wake advertisement stays on the air, passed to
     * {@link AdvertiseSettings.Builder#setTimeout}.  Our own {@code stopAdvertising()} is
     * scheduled 400 ms after it.
     */
    private static final long WAKE_DURATION_MS = 10_000;

    /** Dedicated thread for all advertiser ops (see {@link #stopAdvertising}). */
    public static final ExecutorService wakeExecutor = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread, so this executor never keeps the process alive. A single thread runs
        // start and stop calls in the order they were queued.
        Thread t = new Thread(r, "DjiWakeAdvOps");
        t.setDaemon(true);
        return t;
    });

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public BluetoothLeAdvertiser advertiser;
    public AdvertiseCallback callback;
    public Runnable timeoutTask;

    public DjiWakeAdvertiser(Context context) {
        // Keeps the application context, so this object never holds on to a shorter-lived Activity
        // context.
        this.context = context.getApplicationContext();
    }

    /**
     * Parse {@code "AA:BB:CC:DD:EE:FF"} into 6 bytes in <em>reversed</em> order.
     * Returns {@code null} on malformed input.
     */
    public static byte[] parseMac(String mac) {
        if (mac == null) return null;
        // Example: "AA:BB:CC:DD:EE:FF" gives {0xFF, 0xEE, 0xDD, 0xCC, 0xBB, 0xAA}. Anything other
        // than six colon-separated parts returns null.
        String[] parts = mac.split(":");
        if (parts.length != 6) return null;
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            int v;
            try {
                // Each part is trimmed and read as hex. An empty or non-hex part throws and
                // returns null.
                v = Integer.parseInt(parts[i].trim(), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            // parseInt accepts a sign, so "-1" and "100" parse as -1 and 256. This range check
            // rejects both.
            if (v < 0 || v > 0xFF) return null;
            out[5 - i] = (byte) v;
        }
        return out;
    }

    public final BluetoothAdapter findAdapter() {
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to the default adapter when the BluetoothManager service is unavailable.
        return mgr != null ? mgr.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public final boolean hasAdvertisePermission() {
        // BLUETOOTH_ADVERTISE is a runtime permission only from Android 12 (S). Older releases
        // need no runtime grant here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** {@code true} iff advertising can actually start on this device right now. */
    public boolean isAdvertisingAvailable() {
        if (!hasAdvertisePermission()) return false;
        BluetoothAdapter adapter = findAdapter();
        if (adapter == null || !adapter.isEnabled()) return false;
        try {
            // A null advertiser means this adapter cannot advertise right now. Any throw is also
            // reported as "not available".
            return adapter.getBluetoothLeAdvertiser() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Cancel any in-flight broadcast.
     *
     * <p>{@code stopAdvertising} must be called with the same {@link AdvertiseCallback} that
     * was passed to {@code startAdvertising}. We snapshot advertiser+callback locally, null
     * out the fields immediately (so nothing double-stops), and dispatch to a dedicated
     * executor rather than the main thread.
     */
    public void stopAdvertising() {
        // Cancels the scheduled stop, so an old timeout cannot later stop a newer advertisement.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        // Snapshots the advertiser and callback, then clears the fields at once. A second call
        // finds nulls and does nothing.
        final BluetoothLeAdvertiser a = advertiser;
        final AdvertiseCallback cb = callback;
        advertiser = null;
        callback = null;
        if (a == null || cb == null || !hasAdvertisePermission()) return;
        // Runs on the same single thread as startAdvertising, so this stop is queued behind a
        // pending start for the same callback.
        wakeExecutor.execute(() -> {
            try {
                a.stopAdvertising(cb);
            } catch (Throwable ignored) {
                // best-effort cleanup — we already gave up on this advertisement
            }
        });
    }

    /**
     * Broadcast the wake advertisement for the given camera {@code macAddress} for
     * {@link #WAKE_DURATION_MS} (~10 s), then stop.
     *
     * @return {@code true} if the broadcast was started, {@code false} if the MAC is malformed,
     *         BLE advertising isn't available, or the advertisement couldn't be built.
     */
    public boolean wake(String macAddress) {
        byte[] macBytes = parseMac(macAddress);
        if (macBytes == null) {
            Log.w("DJI-WAKE", "wake: bad MAC '" + macAddress + "'");
            return false;
        }
        if (!isAdvertisingAvailable()) {
            Log.w("DJI-WAKE", "wake: BLE advertising not available on this device");
            return false;
        }
        BluetoothAdapter adapter = findAdapter();
        final BluetoothLeAdvertiser a = adapter != null ? adapter.getBluetoothLeAdvertiser() : null;
        if (a == null) return false;

        // Ends any previous wake and its timeout before starting a new one.
        stopAdvertising();

        // Manufacturer-data field bytes: DATA_PREFIX then the 6 MAC bytes.
        final byte[] manuData = new byte[1 + macBytes.length];
        // Example: MAC "AA:BB:CC:DD:EE:FF" gives 7 bytes {0x50, 0xFF, 0xEE, 0xDD, 0xCC, 0xBB,
        // 0xAA}.
        manuData[0] = DATA_PREFIX;
        System.arraycopy(macBytes, 0, manuData, 1, macBytes.length);

        final AdvertiseData data;
        final AdvertiseSettings settings;
        // Builder errors are caught here and turned into a false return. setTimeout rejects values
        // above 180 000 ms; 10 000 fits.
        try {
            data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addManufacturerData(DJI_MANUFACTURER_ID, manuData)
                    .build();
            // Android's own advertise timeout; our software stop is scheduled 400 ms after it.
            settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .setTimeout((int) WAKE_DURATION_MS)
                    .build();
        } catch (Throwable t) {
            Log.w("DJI-WAKE", "wake: failed to build advertisement: " + t.getMessage());
            return false;
        }

        final AdvertiseCallback cb = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings s) {
                Log.i("DJI-WAKE", "wake broadcast started for " + macAddress + " (~" + (WAKE_DURATION_MS / 1000) + "s)");
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.w("DJI-WAKE", "wake broadcast failed, code=" + errorCode);
                // Drop our reference so stopAdvertising doesn't try to stop a callback
                // that was never actually registered.
                handler.post(() -> {
                    if (DjiWakeAdvertiser.this.callback == this) {
                        DjiWakeAdvertiser.this.callback = null;
                    }
                });
            }
        };

        // Set before the start is queued. A stopAdvertising issued in between still sees this
        // callback and queues its stop after the start.
        advertiser = a;
        callback = cb;
        wakeExecutor.execute(() -> {
            try {
                a.startAdvertising(settings, data, cb);
            } catch (Throwable t) {
                Log.w("DJI-WAKE", "wake: startAdvertising threw: " + t.getMessage());
                // Fields are cleared on the main thread. The identity check leaves a newer wake's
                // callback untouched.
                handler.post(() -> {
                    if (callback == cb) {
                        callback = null;
                        advertiser = null;
                    }
                });
            }
        });
        timeoutTask = this::stopAdvertising;
        // Fires at 10 000 + 400 = 10 400 ms, just after Android's own timeout has ended the
        // broadcast.
        handler.postDelayed(timeoutTask, WAKE_DURATION_MS + 400);
        // True means the start was queued, not that it succeeded. A later failure shows only in
        // the callback and the log.
        return true;
    }
}
