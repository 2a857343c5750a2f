/*
 * Keeps one GoPro BLE link alive and moves bytes over it, with setup on BackgroundRunner and
 * callbacks and write pacing on the main looper. connect resets state, closes any old GATT and
 * opens a new one. The connect callback starts service discovery, and discovery looks up the four
 * characteristics. The two CCCD writes then run one after another, and onReady fires last. Writes
 * wait in writeQueue and are sent one at a time; writeQueue's lock also guards writeInFlight.
 * Unexpected drops before notifications are up get retried by this class, and other drops reach
 * onDisconnected.
 */
package com.renvaren.dmdplayground.devices.camera.gopro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.devices.camera.BackgroundRunner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * Owns a single BLE connection to a GoPro and exposes the four GoPro GATT
 * characteristics as two virtual channels:
 *
 *  - COMMAND:  write on b5f90072, notifications on b5f90073
 *  - QUERY:    write on b5f90076, notifications on b5f90077
 *
 * GoProCamera chooses the channel per packet (commands/queries) via {@link Channel}.
 *
 * Writes are queued and sent one at a time with a fixed gap; enqueueChunked
 * splits a message into packets using GoProPacketFramer. Raw notification
 * fragments are handed to the callback. After services are discovered and
 * both CCCDs are subscribed, fires onReady().
 */
public class GoProBle {

    public static final UUID SERVICE_UUID            = UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_COMMAND_WRITE      = UUID.fromString("b5f90072-aa8d-11e3-9046-0002a5d5c51b");
    public static final UUID CHAR_COMMAND_NOTIFY     = UUID.fromString("b5f90073-aa8d-11e3-9046-0002a5d5c51b");
    public static final UUID CHAR_QUERY_WRITE        = UUID.fromString("b5f90076-aa8d-11e3-9046-0002a5d5c51b");
    public static final UUID CHAR_QUERY_NOTIFY       = UUID.fromString("b5f90077-aa8d-11e3-9046-0002a5d5c51b");
    /**
     * Standard Bluetooth client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns notifications on at the camera.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TAG = "GOPRO-BLE";

    /**
     * Picks the write characteristic in processWriteQueue and is derived from the notifying
     * characteristic in onCharacteristicChanged.
     */
    public enum Channel { COMMAND, QUERY }

    /**
     * Every method is posted to the main looper, never called on the binder thread that raised the
     * GATT event.
     */
    public interface BleCallback {
        void onReady();
        void onDisconnected();
        /**
         * One notification's bytes as received; splitting and reassembly are left to the caller.
         */
        void onData(Channel channel, byte[] rawNotificationFragment);
    }

    private final Context context;
    /**
     * Main-thread handler used for callback delivery, retry delays and the gaps between writes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BleCallback callback;
    /**
     * Volatile because it is set on the background runner and read from GATT callbacks and callers
     * of enqueueWrite.
     */
    private volatile BluetoothGatt gatt;

    private BluetoothGattCharacteristic commandWrite, commandNotify, queryWrite, queryNotify;

    private static final class WriteRequest {
        final byte[] payload;
        final Channel channel;
        WriteRequest(byte[] p, Channel c) { payload = p; channel = c; }
    }
    private final Deque<WriteRequest> writeQueue = new ArrayDeque<>();
    /**
     * Stays true through the gap after a write, so an enqueueWrite during that gap only queues and
     * does not start a second send chain.
     */
    private volatile boolean writeInFlight = false;

    private volatile String address;
    private int retryCount = 0;
    private boolean notificationsEnabled = false;
    private volatile boolean stopRequested = false;

    public GoProBle(Context context) {
        this.context = context.getApplicationContext();
    }

    // ── Connection ────────────────────────────────────────────
    public void connect(String mac) {
        // Cancels a retry still pending from an earlier connection so it cannot open a second
        // GATT.
        handler.removeCallbacks(connectRunnable);
        address = mac;
        retryCount = 0;
        notificationsEnabled = false;
        stopRequested = false;
        // resetGatt runs before connectGatt2 in the same task, so the old link is closed before
        // the new one is opened.
        BackgroundRunner.post(() -> { resetGatt(); connectGatt2(); });
    }

    public void disconnect() {
        // Makes connectGatt2 return early and keeps onConnectionStateChange from scheduling a
        // retry.
        stopRequested = true;
        handler.removeCallbacks(connectRunnable);
        BackgroundRunner.post(this::resetGatt);
    }

    private void resetGatt() {
        BluetoothGatt old = gatt;
        gatt = null;
        commandWrite = commandNotify = queryWrite = queryNotify = null;
        // Dropping queued packets and clearing the flag means the next enqueueWrite starts a fresh
        // chain. A processWriteQueue already posted finds gatt null and just clears the flag.
        synchronized (writeQueue) {
            writeQueue.clear();
            writeInFlight = false;
        }
        if (old != null) {
            // Each teardown step is wrapped on its own, so a throw in one still lets the others
            // run.
            try { refreshGattCache(old); } catch (Exception ignored) { }
            try { old.disconnect(); }      catch (Exception ignored) { }
            try { old.close(); }           catch (Exception ignored) { }
        }
    }

    /**
     * The delayed retry fires on the main handler but hops back to BackgroundRunner to open the
     * connection.
     */
    private final Runnable connectRunnable = () -> BackgroundRunner.post(this::connectGatt2);

    private void connectGatt2() {
        if (stopRequested) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) return;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect is true and LE transport is forced.
        gatt = device.connectGatt(context, true, gattCallback,
            BluetoothDevice.TRANSPORT_LE);
    }

    // ── GATT callback ─────────────────────────────────────────
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "GATT connected, discovering services");
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "GATT disconnected (status=" + status + ")");
                // At most two retries of a failed connect before notifications are up.
                boolean willRetry = !stopRequested
                    && !notificationsEnabled
                    && status != 0
                    && address != null
                    && (retryCount + 1) < 3;

                resetGatt();

                if (willRetry) {
                    retryCount++;
                    Log.i(TAG, "connect failed (status=" + status + "), retry "
                        + retryCount + "/2 in 700ms");
                    handler.postDelayed(connectRunnable, 700);
                    return;
                }
                BleCallback cb = callback;
                if (cb != null) handler.post(() -> cb.onDisconnected());
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            Log.i(TAG, "MTU → " + mtu + " (status=" + status + ")");
            // Discovery runs again after any MTU change, so onServicesDiscovered can be reached
            // twice.
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "service discovery failed: " + status);
                return;
            }
            BluetoothGattService svc = g.getService(SERVICE_UUID);
            if (svc == null) {
                Log.w(TAG, "FEA6 service not found on " + g.getDevice().getAddress());
                return;
            }
            commandWrite  = svc.getCharacteristic(CHAR_COMMAND_WRITE);
            commandNotify = svc.getCharacteristic(CHAR_COMMAND_NOTIFY);
            queryWrite    = svc.getCharacteristic(CHAR_QUERY_WRITE);
            queryNotify   = svc.getCharacteristic(CHAR_QUERY_NOTIFY);

            // If any one characteristic is missing, setup stops here, and onReady never fires for
            // this link.
            if (commandWrite == null || commandNotify == null
                || queryWrite == null || queryNotify == null) {
                Log.w(TAG, "One of the GoPro GATT characteristics is missing");
                return;
            }
            // Only the command CCCD is written now. The query CCCD is written from
            // onDescriptorWrite, so only one descriptor write is outstanding at a time.
            enableNotifications(g, commandNotify);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g,
                                      BluetoothGattDescriptor d, int status) {
            if (!CLIENT_CHARACTERISTIC_CONFIG.equals(d.getUuid())) return;
            UUID cUuid = d.getCharacteristic().getUuid();

            if (CHAR_COMMAND_NOTIFY.equals(cUuid)) {
                enableNotifications(g, queryNotify);
            } else if (CHAR_QUERY_NOTIFY.equals(cUuid)) {
                // Setting this blocks further retries for this link, and retryCount goes back to
                // zero for the next failure sequence.
                notificationsEnabled = true;
                retryCount = 0;
                BleCallback cb = callback;
                if (cb != null) handler.post(() -> cb.onReady());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g,
                                            BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            // Empty notifications are dropped and never reach onData.
            if (value == null || value.length == 0) return;
            Channel ch;
            if (CHAR_COMMAND_NOTIFY.equals(c.getUuid())) {
                ch = Channel.COMMAND;
            } else if (CHAR_QUERY_NOTIFY.equals(c.getUuid())) {
                ch = Channel.QUERY;
            } else {
                return;
            }
            BleCallback cb = callback;
            if (cb != null) {
                final Channel channel = ch;
                final byte[] data = value;
                // The array handed to the callback is the one getValue returned at this moment.
                handler.post(() -> cb.onData(channel, data));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g,
                                          BluetoothGattCharacteristic c, int status) {
            // Not used: writes are paced by a fixed gap (see processWriteQueue).
        }
    };

    private void enableNotifications(BluetoothGatt g, BluetoothGattCharacteristic c) {
        g.setCharacteristicNotification(c, true);
        // If the descriptor is absent, no onDescriptorWrite follows, so the subscribe chain and
        // onReady never happen.
        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (d != null) {
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(d);
        }
    }

    // ── Public write API ──────────────────────────────────────
    public void setCallback(BleCallback cb) { callback = cb; }

    /**
     * Queue a single write on the given channel. The payload is written straight as-is;
     * use GoProPacketFramer.splitIntoPackets to break a long payload into packets.
     */
    public void enqueueWrite(Channel channel, byte[] payload) {
        // Null or empty payloads are ignored and never take a queue slot.
        if (payload == null || payload.length == 0) return;
        synchronized (writeQueue) {
            writeQueue.add(new WriteRequest(payload, channel));
            // Called with the lock held; the monitor is reentrant, so processWriteQueue can take
            // it again on this thread.
            if (!writeInFlight) processWriteQueue();
        }
    }

    /** Enqueue a multi-packet message built via GoProPacketFramer.splitIntoPackets. */
    public void enqueueChunked(Channel channel, byte[] message) {
        // Packets are queued in order, each as its own write, so they go out in sequence with the
        // fixed gap between them.
        for (byte[] packet : GoProPacketFramer.splitIntoPackets(message)) {
            enqueueWrite(channel, packet);
        }
    }

    private void processWriteQueue() {
        synchronized (writeQueue) {
            BluetoothGatt g = gatt;
            // When the queue is empty or the link is gone, clearing the flag lets the next
            // enqueueWrite restart sending.
            if (writeQueue.isEmpty() || g == null) {
                writeInFlight = false;
                return;
            }
            WriteRequest req = writeQueue.pollFirst();
            BluetoothGattCharacteristic target =
                req.channel == Channel.COMMAND ? commandWrite : queryWrite;
            // The request already taken is dropped here. Later ones stay queued until the next
            // enqueueWrite starts a new chain.
            if (target == null) {
                Log.w(TAG, "write target characteristic missing for " + req.channel);
                writeInFlight = false;
                return;
            }
            writeInFlight = true;

            target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            target.setValue(req.payload);
            // On a false return the packet goes back to the head, which keeps the order, and
            // sending tries again after 50 ms. There is no limit on how many times this repeats.
            if (!g.writeCharacteristic(target)) {
                Log.w(TAG, "writeCharacteristic returned false, retrying after gap");
                writeQueue.addFirst(req);
                handler.postDelayed(this::processWriteQueue, 50);
                return;
            }
            // Fixed gap before the next queued write.
            handler.postDelayed(this::processWriteQueue, 15);
        }
    }

    private void refreshGattCache(BluetoothGatt g) {
        try {
            // Looks up a public no-argument method named refresh on the runtime class and calls
            // it. Any failure, including the method not existing, is ignored.
            java.lang.reflect.Method m = g.getClass().getMethod("refresh");
            m.invoke(g);
        } catch (Throwable ignored) { }
    }
}
