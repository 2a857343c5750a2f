package com.renvaren.dmdplayground.devices.camera.dji;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.devices.camera.BackgroundRunner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;

/**
 * Per-camera cleartext-frame BLE link.
 *
 * <p>Owns a single GATT client session against a DJI camera. Requests an
 * MTU of 500, discovers service FFF0 and enables notifications on FFF4.
 * Outgoing frames are chunked to the live MTU.</p>
 *
 * <p>Threading: {@code connect/disconnect/wakeAccept} enqueue their work onto
 * the shared {@link BackgroundRunner}. Listener callbacks are dispatched
 * back to the main looper.</p>
 */
public class DjiTransport {

    public interface Listener {
        /** A complete cleartext frame was received. */
        void onPacket(byte[] frame);
        /** Service discovery is complete and notifications are enabled. */
        void onReady();
        /** The GATT connection was lost (or failed to come up). */
        void onDisconnected();
    }

    private static final String TAG = "DJI-BLE";

    // Notify (FFF4) carries the camera's responses; write (FFF5) carries
    // our commands.
    public static final UUID SERVICE_UUID    = uuidFromShort(0xFFF0);
    public static final UUID NOTIFY_UUID     = uuidFromShort(0xFFF4);
    public static final UUID WRITE_UUID      = uuidFromShort(0xFFF5);
    public static final UUID CCCD_UUID       = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static UUID uuidFromShort(int id) {
        // E.g. 0xFFF4 gives "0000fff4-0000-1000-8000-00805f9b34fb": the 16-bit id, zero-padded to
        // four hex digits, inside the Bluetooth base UUID.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Listener listener;

    public volatile BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeChar;
    public BluetoothGattCharacteristic notifyChar;
    /**
     * 23 is the default ATT MTU. Until onMtuChanged replaces it, write() sends 20-byte chunks (23
     * - 3).
     */
    public int mtu = 23;
    /** Auto-reconnect flag of the most recent central connect. */
    public volatile boolean autoReconnectRequested;

    // Per-connection write queue, sent in order. Drained by a
    // Handler.postDelayed chain on the main looper.
    public final Deque<byte[]> writeQueue = new ArrayDeque<>();
    /**
     * True while a drain chain is scheduled. write() starts a chain only when this is false, so at
     * most one chain runs at a time.
     */
    public volatile boolean writeInFlight;

    // Rolling reassembly buffer for incoming notifications. DJI
    // responses are framed in-band with a 0xAA magic + length, not
    // split at MTU boundaries, so a single packet may arrive as one
    // notification or many. We accumulate here and emit one full
    // frame at a time.
    public final byte[] rxBuffer = new byte[2048];
    /**
     * Count of valid bytes at the front of rxBuffer. Parsing always starts at index 0.
     */
    public int rxLength;

    // Wake-accept role. wakeAccept() opens a GATT server alongside the GATT
    // client; the server callback below picks up an incoming connection from
    // the target device and opens a client over it. wakeHandled keeps a
    // second incoming connection from being handled again.
    public volatile BluetoothGattServer gattServer;
    public volatile String targetAddress;
    public volatile boolean wakeHandled;

    public DjiTransport(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Open a GATT client to {@code mac}. Returns immediately; callbacks
     * fire on the main looper. Listener's onReady / onDisconnected are
     * the success/failure signals.
     */
    public void connect(String mac, boolean autoReconnect) {
        // Runs on the shared background thread, so connect, wake-accept and disconnect take effect
        // in the order they were called.
        BackgroundRunner.post(() -> connectNow(mac, autoReconnect));
    }

    /**
     * Wake / Accept — open a GATT server and, at the same time, a GATT
     * client to {@code mac}. If the device connects to our server first,
     * {@link #serverCallback} opens the client over that link.
     */
    public void wakeAccept(String mac) {
        BackgroundRunner.post(() -> startWakeAccept(mac));
    }

    /** Runs on the {@link BackgroundRunner}. See {@link #wakeAccept(String)}. */
    public final void startWakeAccept(String mac) {
        // Any server from an earlier wake-accept is closed before a new one is opened.
        closeServer();
        // wakeHandled is reset so this wake-accept can take exactly one incoming link.
        targetAddress = mac == null ? null : mac.toUpperCase(Locale.US);
        wakeHandled = false;

        // Open the GATT-server role first, then connect as central.
        BluetoothManager btManager = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            try {
                // On any failure gattServer stays null and only the central connect below is
                // tried.
                gattServer = btManager.openGattServer(context, serverCallback);
            } catch (Throwable t) {
                Log.w(TAG, "openGattServer threw: " + t.getMessage());
                gattServer = null;
            }
        }
        Log.i(TAG, gattServer != null
                ? "wake-accept: GATT server open + central connect (" + targetAddress + ")"
                : "wake-accept: no GATT-server role — central connect only");

        // Also try the central role.
        connectNow(mac, false);
    }

    /**
     * GATT-server callback. On an incoming connection from the target
     * device, drops the current client and opens a new GATT client to that
     * device, which then runs the normal gattCallback sequence.
     */
    public final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Only incoming connects are acted on; server-side disconnects are ignored here.
            if (device == null || newState != BluetoothProfile.STATE_CONNECTED) return;
            String fromMac = device.getAddress();
            Log.i(TAG, "wake-accept: incoming connection from " + fromMac
                    + " — camera connected to us");
            // Only act on it if it's the camera this pairing is actually
            // about — don't hijack someone else's BLE session.
            String target = targetAddress;
            // A null target, as after closeServer, accepts any device.
            if (target != null && !target.equalsIgnoreCase(fromMac)) {
                Log.w(TAG, "wake-accept: incoming " + fromMac + " is not our target ("
                        + target + ") — ignoring");
                return;
            }
            // Only the first matching incoming link opens a client. Later ones are ignored until
            // startWakeAccept or closeServer resets the flag.
            if (wakeHandled) return;
            wakeHandled = true;
            BackgroundRunner.post(() -> {
                // Drops the central attempt started by startWakeAccept, so only one client session
                // is held.
                releaseGatt();
                Log.i(TAG, "wake-accept: opening GATT client over the camera-initiated link");
                gatt = device.connectGatt(context, false, gattCallback,
                        android.bluetooth.BluetoothDevice.TRANSPORT_LE);
            });
        }
    };

    /**
     * Runs on the BackgroundRunner. Any previous session is released first, so this object never
     * holds two clients. Failures reach the listener as onDisconnected.
     */
    public final void connectNow(String mac, boolean autoReconnect) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            failConnect("no Bluetooth adapter");
            return;
        }
        releaseGatt();
        autoReconnectRequested = autoReconnect;
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        gatt = device.connectGatt(context, autoReconnect, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            failConnect("connectGatt returned null (adapter off?)");
        }
    }

    /**
     * Close the GATT-server role and tear down the client, on the
     * {@link BackgroundRunner}.
     */
    public void disconnect() {
        // Queued behind any earlier connect or wake-accept, so it tears down whatever they opened.
        BackgroundRunner.post(() -> {
            closeServer();
            releaseGatt();
        });
    }

    /** Close the GATT-server role and clear wake-accept state. */
    public final void closeServer() {
        BluetoothGattServer s = gattServer;
        gattServer = null;
        targetAddress = null;
        wakeHandled = false;
        if (s != null) {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Write a full DJI cleartext frame. Splits across multiple ATT
     * writes if the frame exceeds (MTU - 3); each chunk is a raw
     * contiguous-bytes split. Chunks are queued and sent by
     * {@link #drainWriteQueue}.
     */
    public void write(byte[] frame) {
        // Frames are dropped without error until service discovery has found FFF5, and again after
        // release.
        if (frame == null || frame.length == 0 || writeChar == null) return;
        // E.g. MTU 500 gives 497-byte chunks, so a 1000-byte frame goes out as 497 + 497 + 6. The
        // floor of 20 covers the default MTU of 23 and anything smaller.
        int maxChunk = Math.max(mtu - 3, 20);
        synchronized (writeQueue) {
            for (int off = 0; off < frame.length; off += maxChunk) {
                int chunk = Math.min(maxChunk, frame.length - off);
                byte[] slice = new byte[chunk];
                System.arraycopy(frame, off, slice, 0, chunk);
                writeQueue.add(slice);
            }
            // Called while holding the lock; drainWriteQueue takes the same monitor again, which
            // Java allows.
            if (!writeInFlight) drainWriteQueue();
        }
    }

    @SuppressLint("MissingPermission")
    public final void drainWriteQueue() {
        synchronized (writeQueue) {
            if (writeQueue.isEmpty() || writeChar == null || gatt == null) {
                writeInFlight = false;
                return;
            }
            writeInFlight = true;
            byte[] chunk = writeQueue.pollFirst();
            // Writes without response get no per-write acknowledgement, which is why the fixed
            // delays pace the queue instead of onCharacteristicWrite.
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            writeChar.setValue(chunk);
            boolean ok = gatt.writeCharacteristic(writeChar);
            if (!ok) {
                // Put the chunk back and retry it after a longer gap.
                writeQueue.addFirst(chunk);
                Log.w(TAG, "writeCharacteristic returned false, retrying after gap");
                mainHandler.postDelayed(this::drainWriteQueue, 50);
                return;
            }
            // Short gap before the next chunk.
            mainHandler.postDelayed(this::drainWriteQueue, 10);
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "GATT connected, requesting MTU");
                // Setup chain: connected, then MTU 500, then service discovery, then the FFF4 CCCD
                // write, then onReady. Each step starts from the previous step's callback.
                g.requestMtu(500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "GATT disconnected");
                Listener l = listener;
                // Unless auto-reconnect is pending or the wake-accept server is open, closes the
                // server role and releases the client on the background thread.
                // onDisconnected is posted to the main looper.
                if (!autoReconnectRequested && gattServer == null) disconnect();
                if (l != null) mainHandler.post(l::onDisconnected);
            }
        }

        @Override @SuppressLint("MissingPermission")
        public void onMtuChanged(BluetoothGatt g, int negotiated, int status) {
            // A failed negotiation falls back to 23, so writes use 20-byte chunks. Discovery
            // continues either way.
            mtu = (status == BluetoothGatt.GATT_SUCCESS) ? negotiated : 23;
            Log.i(TAG, "MTU negotiated: " + mtu);
            g.discoverServices();
        }

        @Override @SuppressLint("MissingPermission")
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // On a failed discovery, or a missing service or characteristic, no onReady is ever
            // posted.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            BluetoothGattService svc = g.getService(SERVICE_UUID);
            if (svc == null) {
                Log.w(TAG, "Service FFF0 not found on " + g.getDevice().getAddress());
                return;
            }
            writeChar  = svc.getCharacteristic(WRITE_UUID);
            notifyChar = svc.getCharacteristic(NOTIFY_UUID);
            if (writeChar == null || notifyChar == null) {
                Log.w(TAG, "Required characteristics missing");
                return;
            }
            g.setCharacteristicNotification(notifyChar, true);
            BluetoothGattDescriptor cccd = notifyChar.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // onReady comes only from this write's callback. If the CCCD is absent, onReady is
                // never posted.
                g.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // onReady is posted whatever the write status is.
            if (CCCD_UUID.equals(d.getUuid())) {
                Listener l = listener;
                if (l != null) mainHandler.post(l::onReady);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (NOTIFY_UUID.equals(c.getUuid())) {
                byte[] chunk = c.getValue();
                if (chunk != null && chunk.length > 0) processRx(chunk);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Pacing is handled by the drain timer.
        }
    };

    /**
     * Append an incoming chunk and emit any complete frames. DJI
     * frames start at byte 0 with magic {@code 0xAA} followed by the
     * length. We accumulate into {@link #rxBuffer} until at least one
     * full frame is present, post it to the listener on the main looper,
     * then loop in case more frames are queued.
     */
    public final void processRx(byte[] chunk) {
        // Bytes that do not fit in the remaining buffer space are discarded.
        int space = rxBuffer.length - rxLength;
        int n = Math.min(chunk.length, space);
        System.arraycopy(chunk, 0, rxBuffer, rxLength, n);
        rxLength += n;

        while (rxLength > 0) {
            // The buffer must always begin on a frame start. Anything else clears it, and parsing
            // resumes with the next chunk that begins with 0xAA.
            if ((rxBuffer[0] & 0xFF) != 0xAA) {
                // Bad magic — drop everything buffered.
                rxLength = 0;
                return;
            }
            // Need at least the magic + length (1 + 2 bytes).
            if (rxLength < 3) return;
            // The length covers the whole frame from the magic byte. The 18..1023 range keeps any
            // accepted frame inside the 2048-byte buffer.
            int frameLen = FrameCodec.readLength(rxBuffer, 0, rxLength);
            if (frameLen < 18 || frameLen > 1023) {
                // Sanity range — drop on weirdness rather than spin
                rxLength = 0;
                return;
            }
            if (rxLength < frameLen) return;

            byte[] frame = new byte[frameLen];
            System.arraycopy(rxBuffer, 0, frame, 0, frameLen);
            // E.g. with 50 bytes buffered and frameLen 30, the 20-byte tail moves to index 0 and
            // is parsed on the next pass of the loop.
            int remainder = rxLength - frameLen;
            if (remainder > 0) {
                System.arraycopy(rxBuffer, frameLen, rxBuffer, 0, remainder);
            }
            rxLength = remainder;

            Listener l = listener;
            // frame is a separate copy, so later shifts of rxBuffer do not change what the
            // listener receives.
            if (l != null) mainHandler.post(() -> l.onPacket(frame));
        }
    }

    @SuppressLint("MissingPermission")
    public final void releaseGatt() {
        // The fields are cleared before closing, so write() and drainWriteQueue see the session as
        // gone. Exceptions are ignored so that close still runs after disconnect.
        BluetoothGatt g = gatt;
        gatt = null;
        writeChar = null;
        notifyChar = null;
        synchronized (writeQueue) {
            writeQueue.clear();
            writeInFlight = false;
        }
        // Partial frames from the old link are discarded so they cannot merge with data from the
        // next one.
        rxLength = 0;
        if (g != null) {
            try { g.disconnect(); } catch (Exception ignored) {}
            try { g.close();      } catch (Exception ignored) {}
        }
    }

    /**
     * Reported as onDisconnected on the main looper, the same signal as a lost link.
     */
    public final void failConnect(String reason) {
        Log.w(TAG, "connect failed synchronously: " + reason);
        Listener l = listener;
        if (l != null) mainHandler.post(l::onDisconnected);
    }
}
