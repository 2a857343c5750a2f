/*
 * Wraps a BLE GATT connection to an OBD adapter as an InputStream and OutputStream pair. open runs
 * connect, which goes through GATT connect, an MTU request, service discovery, the choice of
 * endpoints by GattUtils.pick and the notification descriptor write; each step waits in
 * awaitCondition until a callback sets its flag under lock. The callback puts incoming
 * notifications into a growing ring buffer that BleInput drains. BleOutput splits writes into
 * chunkSize pieces, and sendChunk sends each piece and waits for its write callback. close sets
 * closed and wakes every waiter.
 */
package com.renvaren.dmdplayground.devices.remote.obd.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.ObdTranscript;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import unnamed.IoExceptions;

/** Presents a BLE OBD dongle as a plain pair of byte streams.
 *
 *  The GATT client is event driven where an InputStream is blocking.
 *  {@link #getInputStream()} bridges the two: notifications fill a ring that
 *  reads drain, so a response split across notifications is delivered as one
 *  stream of bytes.
 *
 *  Every GATT operation is issued one at a time and waits for its callback
 *  before the next is issued. */
public final class BleObdLink implements Closeable {

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902); writing it tells the
     * peripheral to start sending notifications or indications.
     */
    private static final UUID CLIENT_CONFIG_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * One stream object per link, so every caller of getInputStream shares the same ring buffer.
     */
    private final InputStream input = new BleInput();
    private final OutputStream output = new BleOutput();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Stays at default writes until connect picks a write type from the chosen characteristic's
     * properties.
     */
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    /**
     * 20 is the payload of the default 23-byte ATT MTU minus the 3-byte header; onMtuChanged
     * raises it when a larger MTU is granted.
     */
    private int chunkSize = 20;
    /**
     * Written and read only while holding lock, although it is declared above the guarded block.
     */
    private boolean closed;

    // Everything below is guarded by `lock`.
    private final Object lock = new Object();
    private boolean connected;
    private boolean servicesReady;
    private boolean descriptorReady;
    private boolean mtuReady;
    private boolean writeDone;
    private boolean disconnected;
    private int connectStatus;
    /**
     * Starts at -1 so that a wait ended by a disconnect, with no discovery callback, still fails
     * the GATT_SUCCESS check.
     */
    private int discoverStatus = -1;
    /**
     * Same -1 sentinel as discoverStatus: a wait woken by a disconnect leaves -1 here, so the
     * check after the descriptor wait fails with status -1.
     */
    private int descriptorStatus = -1;
    private int writeStatus;

    /**
     * Ring buffer: readHead is the oldest unread byte, rxCount the number unread, and the next
     * byte goes at (readHead + rxCount) % length.
     */
    private byte[] rxBuffer = new byte[4096];
    private int rxCount;
    private int readHead;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Callbacks arrive on a binder thread, so each one updates its fields under lock and
            // calls notifyAll to wake awaitCondition.
            synchronized (lock) {
                connectStatus = status;
                // A non-success status counts as a drop even when the new state is CONNECTED, so
                // the connect wait ends with an error instead of a false success.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    disconnected = true;
                    // Logs the drop only when the link had been up, so a failed first connect is
                    // not recorded as a lost link.
                    if (connected) {
                        ObdTranscript.logTagged("rx", "BLE link dropped (status " + status + ")");
                    }
                }
                lock.notifyAll();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (lock) {
                discoverStatus = status;
                servicesReady = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (lock) {
                descriptorStatus = status;
                descriptorReady = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            synchronized (lock) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // With the 247 requested in connect this gives 244-byte chunks; a failed
                    // exchange keeps the old chunkSize but still sets mtuReady, so the wait ends.
                    chunkSize = GattUtils.mtuPayload(mtu);
                }
                mtuReady = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (lock) {
                writeStatus = status;
                writeDone = true;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Pre-33 delivery; from 33 on the 3-arg variant below is used.
            if (Build.VERSION.SDK_INT >= 33) {
                return;
            }
            receive(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            receive(value);
        }
    };

    private BleObdLink() {}

    /** Connects and readies the link: the GATT is up, a larger MTU
     *  requested, services discovered, and the serial service's
     *  notifications armed.
     *
     *  @param cancelled checked by every wait, so a cancelled dial stops
     *      promptly instead of running out its timeouts */
    public static BleObdLink open(Context context, BluetoothDevice device, BooleanSupplier cancelled)
            throws IOException {
        // The link is created before connecting so that a failure can close it and release the
        // GATT handle that connectGatt may already have opened.
        BleObdLink link = new BleObdLink();
        try {
            link.connect(context, device, cancelled);
        } catch (IOException | RuntimeException e) {
            // close never throws, so the original exception is the one the caller sees.
            link.close();
            throw e;
        }
        return link;
    }

    // ---- connect -------------------------------------------------------

    private void connect(Context context, BluetoothDevice device, BooleanSupplier cancelled)
            throws IOException {
        BluetoothGatt g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (g == null) {
            IoExceptions.throwIoException("connectGatt returned null");
            return;
        }
        synchronized (lock) {
            gatt = g;
        }

        // Ends either way: through the success flag, or through the drop flag, which connectStatus
        // then explains.
        awaitCondition(() -> connected || disconnected, 12_000, cancelled, "BLE connect");
        synchronized (lock) {
            if (!connected) {
                throw new IOException("BLE connect failed (status " + connectStatus + ")");
            }
        }
        ObdTranscript.logTagged("connect", "BLE GATT connected");

        // Ask for a larger MTU. Where a stack refuses or never answers,
        // writes stay at the current chunk size.
        if (g.requestMtu(247)) {
            try {
                // Given 2 seconds; if it is granted, mtuPayload(247) = 244 bytes per write.
                awaitCondition(() -> mtuReady || disconnected, 2_000, cancelled, "MTU");
            } catch (IOException e) {
                // A timeout alone is tolerated, but if the link dropped while waiting the error is
                // passed on.
                if (isLost()) {
                    throw e;
                }
                Log.d("ObdGattLink", "MTU exchange timed out; using " + chunkSize + "-byte writes");
            }
        }

        if (!g.discoverServices()) {
            IoExceptions.throwIoException("discoverServices refused");
            return;
        }
        awaitCondition(() -> servicesReady || disconnected, 10_000, cancelled, "service discovery");
        synchronized (lock) {
            // servicesReady can be false here when the wait ended because of a disconnect.
            if (!servicesReady || discoverStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new IOException("BLE service discovery failed (status " + discoverStatus + ")");
            }
        }

        // Copies the live GATT objects into plain records because GattUtils.pick works on strings
        // and property flags.
        List<GattUtils.GattService> tree = new ArrayList<>();
        for (BluetoothGattService service : g.getServices()) {
            List<GattUtils.GattCharacteristic> chars = new ArrayList<>();
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                chars.add(new GattUtils.GattCharacteristic(
                        characteristic.getUuid().toString(), characteristic.getProperties()));
            }
            tree.add(new GattUtils.GattService(service.getUuid().toString(), chars));
        }
        GattUtils.Endpoints endpoints = GattUtils.pick(tree);
        if (endpoints == null) {
            throw new LinkException("no OBD serial service over BLE (" + tree.size() + " services)");
        }
        // The objects are looked up again by UUID because pick returns only lowercased strings;
        // UUID.fromString accepts them regardless of case.
        BluetoothGattService service = g.getService(UUID.fromString(endpoints.serviceUuid));
        BluetoothGattCharacteristic writeC = service != null
                ? service.getCharacteristic(UUID.fromString(endpoints.writeUuid)) : null;
        BluetoothGattCharacteristic notifyC = service != null
                ? service.getCharacteristic(UUID.fromString(endpoints.notifyUuid)) : null;
        if (writeC == null || notifyC == null) {
            throw new LinkException("serial characteristics vanished");
        }
        writeCharacteristic = writeC;
        // pick also accepts characteristics that only allow writes without response, so
        // acknowledged writes are used only when PROPERTY_WRITE is present.
        writeType = (writeC.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        ObdTranscript.logTagged("connect", "BLE serial: " + endpoints
                + ", " + chunkSize + "-byte writes"
                + (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ? " (no response)" : ""));

        // This enables delivery only on the local side; the descriptor write below asks the device
        // itself to send.
        if (!g.setCharacteristicNotification(notifyC, true)) {
            IoExceptions.throwIoException("setCharacteristicNotification refused");
            return;
        }
        BluetoothGattDescriptor descriptor = notifyC.getDescriptor(CLIENT_CONFIG_UUID);
        // Without the 0x2902 descriptor the remote side is not configured, and connect returns
        // with only local delivery enabled.
        if (descriptor != null) {
            // pick guarantees notify or indicate; notify is used when both are offered.
            byte[] value = (notifyC.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            boolean started;
            synchronized (lock) {
                // Cleared before the write is issued so that the wait sees only this write's
                // callback.
                descriptorReady = false;
            }
            if (Build.VERSION.SDK_INT >= 33) {
                started = g.writeDescriptor(descriptor, value)
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                //noinspection deprecation
                descriptor.setValue(value);
                //noinspection deprecation
                started = g.writeDescriptor(descriptor);
            }
            if (!started) {
                IoExceptions.throwIoException("enabling BLE notifications refused");
                return;
            }
            awaitCondition(() -> descriptorReady || disconnected, 3_000, cancelled,
                    "notification enable");
            synchronized (lock) {
                // Also covers a wait ended by a disconnect, because descriptorStatus then still
                // holds -1.
                if (descriptorStatus != BluetoothGatt.GATT_SUCCESS) {
                    throw new IOException("enabling BLE notifications failed (status "
                            + descriptorStatus + ")");
                }
            }
        }
    }

    // ---- the two streams -----------------------------------------------

    /** Bytes received as notifications. A read waits in short intervals and
     *  returns -1 once the buffer is empty and the link is closed or lost. */
    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    private boolean isLost() {
        synchronized (lock) {
            return disconnected;
        }
    }

    // ---- notifications in ---------------------------------------------

    private void receive(byte[] value) {
        // Empty or null notifications are ignored and do not wake readers.
        if (value == null || value.length == 0) {
            return;
        }
        synchronized (lock) {
            int needed = rxCount + value.length;
            // Example: 4000 bytes buffered in 4096 and 200 arrive; needed is 4200, so the buffer
            // doubles to 8192 and is copied with readHead reset to 0.
            if (needed > rxBuffer.length) {
                int newLength = rxBuffer.length;
                while (newLength < rxCount + value.length) {
                    newLength *= 2;
                }
                // This caps the buffer at 262144 bytes. Example: a full 262144 buffer holding
                // 262100 bytes gets 100 more; doubling would give 524288, so 56 bytes are dropped
                // instead.
                if (newLength > 256 * 1024) {
                    // A reader that stopped draining must not grow the
                    // buffer without bound; the oldest bytes are dropped.
                    int drop = (rxCount + value.length) - rxBuffer.length;
                    readHead = (readHead + drop) % rxBuffer.length;
                    rxCount -= Math.min(drop, rxCount);
                } else {
                    byte[] grown = new byte[newLength];
                    for (int i = 0; i < rxCount; i++) {
                        // Copies in read order, which unwraps the ring so the data starts at index
                        // 0 of the new array.
                        grown[i] = rxBuffer[(readHead + i) % rxBuffer.length];
                    }
                    rxBuffer = grown;
                    readHead = 0;
                }
            }
            for (byte b : value) {
                if (rxCount == rxBuffer.length) {
                    // Reached only when a single notification is longer than the whole buffer,
                    // after all old bytes were dropped.
                    break; // still full after the grow/drop above
                }
                rxBuffer[(readHead + rxCount) % rxBuffer.length] = b;
                rxCount++;
            }
            // Wakes a reader blocked in BleInput.read.
            lock.notifyAll();
        }
    }

    private final class BleInput extends InputStream {

        @Override
        public int read() throws IOException {
            synchronized (lock) {
                // Buffered bytes are returned even after a close or drop; -1 comes only once the
                // ring is empty.
                while (rxCount == 0) {
                    if (closed || disconnected) {
                        return -1;
                    }
                    try {
                        // The 100 ms bound rechecks closed and disconnected even if no notifyAll
                        // arrives.
                        lock.wait(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted");
                    }
                }
                // Masked to 0..255 so that byte 0xFF is not mistaken for the -1 end-of-stream
                // value.
                int value = rxBuffer[readHead] & 0xFF;
                readHead = (readHead + 1) % rxBuffer.length;
                rxCount--;
                return value;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            // Blocks only for the first byte, then takes what is already buffered.
            int first = read();
            if (first < 0) {
                return -1;
            }
            b[off] = (byte) first;
            int n = 1;
            synchronized (lock) {
                // Takes only bytes already buffered, so a request for 64 bytes with 10 waiting
                // returns 10 instead of blocking.
                while (n < len && rxCount > 0) {
                    b[off + n] = rxBuffer[readHead];
                    readHead = (readHead + 1) % rxBuffer.length;
                    rxCount--;
                    n++;
                }
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            synchronized (lock) {
                // Buffered bytes are reported even after a drop; the exceptions appear only once
                // the ring is empty.
                if (rxCount > 0) {
                    return rxCount;
                }
                if (closed) {
                    throw new IOException("BLE link closed");
                }
                if (disconnected) {
                    throw new IOException("BLE link lost");
                }
                return 0;
            }
        }

        @Override
        public void close() {
        }
    };

    // ---- writes out ----------------------------------------------------

    private final class BleOutput extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            int size;
            synchronized (lock) {
                // Read under lock because onMtuChanged may change it from the callback thread.
                size = chunkSize;
            }
            // Example: 50 bytes at chunkSize 20 go out as 20, 20 and 10, each waiting for its own
            // callback before the next starts.
            for (byte[] chunk : GattUtils.chunk(b, off, len, size)) {
                sendChunk(chunk);
            }
        }

        @Override
        public void close() {
        }
    };

    private void sendChunk(byte[] chunk) throws IOException {
        BluetoothGatt g;
        synchronized (lock) {
            if (closed || disconnected) {
                throw new IOException("BLE link lost");
            }
            g = gatt;
            // Reset before issuing the write so that a stale writeDone from the previous chunk
            // cannot end this wait.
            writeDone = false;
            writeStatus = BluetoothGatt.GATT_SUCCESS;
        }
        if (g == null || writeCharacteristic == null) {
            IoExceptions.throwIoException("Not connected");
            return;
        }

        // A refused write is retried a few times with a short back-off.
        int status = BluetoothGatt.GATT_FAILURE;
        // Up to 10 attempts with 10 ms sleeps between them, so about 90 ms of back-off before
        // giving up.
        for (int attempt = 0; attempt < 10 && status != BluetoothGatt.GATT_SUCCESS; attempt++) {
            if (Build.VERSION.SDK_INT >= 33) {
                status = g.writeCharacteristic(writeCharacteristic, chunk, writeType);
            } else {
                //noinspection deprecation
                writeCharacteristic.setWriteType(writeType);
                //noinspection deprecation
                writeCharacteristic.setValue(chunk);
                //noinspection deprecation
                status = g.writeCharacteristic(writeCharacteristic)
                        ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                break;
            }
            SystemClock.sleep(10);
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            IoExceptions.throwIoException("BLE write refused");
            return;
        }

        // A write without response waits only briefly for its callback, and
        // a callback that never comes is not fatal there.
        boolean quickWait = writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        try {
            // No cancel check is passed, so only close, a drop or the timeout ends this wait.
            awaitCondition(() -> writeDone || disconnected, quickWait ? 150 : 2_000, null, "BLE write");
        } catch (IOException e) {
            // For a write without response a timeout is ignored unless the link dropped.
            if (!quickWait || isLost()) {
                throw e;
            }
        }
        synchronized (lock) {
            if (disconnected) {
                throw new IOException("BLE link lost");
            }
            // When the quick wait timed out, writeDone is still false and the chunk counts as
            // sent.
            if (writeDone && writeStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new IOException("BLE write failed (status " + writeStatus + ")");
            }
        }
    }

    // ---- teardown ------------------------------------------------------

    @Override
    public void close() {
        BluetoothGatt g;
        synchronized (lock) {
            // A repeated close returns at once.
            if (closed) {
                return;
            }
            closed = true;
            g = gatt;
            // Cleared under lock so that a later sendChunk sees closed and does not use the
            // handle.
            gatt = null;
            // Wakes blocked readers and every awaitCondition loop, which then return -1 or throw
            // "BLE link closed".
            lock.notifyAll();
        }
        if (g != null) {
            try {
                // disconnect and close run outside the lock, and RuntimeExceptions are swallowed,
                // so close never throws.
                g.disconnect();
            } catch (RuntimeException ignored) {
            }
            try {
                g.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    // ---- waiting -------------------------------------------------------

    private interface Condition {
        boolean isDone();
    }

    /**
     * Called with lock free, because it takes lock itself; the condition lambdas therefore read
     * their fields under lock.
     */
    private void awaitCondition(Condition condition, long timeoutMillis, BooleanSupplier cancelled, String what)
            throws IOException {
        long deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        synchronized (lock) {
            // The condition is checked first, so a state already reached returns even after close,
            // cancel or the deadline.
            while (!condition.isDone()) {
                if (closed) {
                    throw new IOException("BLE link closed");
                }
                if (cancelled != null && cancelled.getAsBoolean()) {
                    throw new IOException("BLE dial cancelled");
                }
                // Uses elapsedRealtime, which keeps counting through device sleep and is not
                // affected by wall-clock changes.
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    throw new IOException(what + " timed out");
                }
                try {
                    // Bounded, so a missed notify can never strand a dial.
                    lock.wait(Math.min(remaining, 100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted");
                }
            }
        }
    }

    /**
     * A separate IOException type for a device with no usable serial service, so callers can tell
     * it apart from a connect or timeout failure.
     */
    public static final class LinkException extends IOException {
        public LinkException(String message) {
            super(message);
        }
    }
}
