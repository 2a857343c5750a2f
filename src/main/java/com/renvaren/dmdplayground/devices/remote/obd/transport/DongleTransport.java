package com.renvaren.dmdplayground.devices.remote.obd.transport;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener.ConnectionState;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The link to an ELM327 adapter: dials it over Bluetooth Classic (SPP) or, for a BLE-only
 * adapter, over {@link BleObdLink}; carries the text commands and the replies up to the
 * {@code '>'} prompt on one I/O thread; and reports IDLE → CONNECTING → INITIALIZING → READY,
 * or DISCONNECTED / ERROR, to its state listener.
 */
public final class DongleTransport {

    /** Serial Port Profile, the service an SPP OBD adapter offers. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** What a scanned device is by its class bits, when it is not an adapter. */
    public enum DongleKind { PHONE, COMPUTER, WEARABLE }

    public final Context context;
    public final Handler ioHandler;
    public volatile ConnectionStateListener stateListener;
    public volatile ConnectionState state = ConnectionState.IDLE;
    public volatile long stateSince = System.currentTimeMillis();
    public volatile long lastIoTime = System.currentTimeMillis();
    public volatile BluetoothSocket socket;
    public volatile Closeable link;
    public volatile InputStream in;
    public volatile OutputStream out;

    public DongleTransport(Context context) {
        this.context = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("ObdIo");
        thread.start();
        ioHandler = new Handler(thread.getLooper());
    }

    public void setStateListener(ConnectionStateListener l) { stateListener = l; }

    public ConnectionState getState() { return state; }

    public long getStateAgeMs() { return System.currentTimeMillis() - stateSince; }

    public long getIdleMs() { return System.currentTimeMillis() - lastIoTime; }

    public final void setState(ConnectionState newState, String detail) {
        state = newState;
        stateSince = System.currentTimeMillis();
        ConnectionStateListener l = stateListener;
        if (l != null) l.onStateChanged(newState, detail);
    }

    /** Runs a request on the I/O thread, one at a time in post order. */
    public void execute(Runnable task) { ioHandler.post(task); }

    public boolean isConnected() {
        return in != null && out != null
                && (state == ConnectionState.INITIALIZING || state == ConnectionState.READY);
    }

    /** Called by the session once the ELM327 handshake is done. */
    public void markReady() { setState(ConnectionState.READY, null); }

    /** Opens the link to {@code address} (blocks); INITIALIZING once the streams are up. */
    @SuppressLint("MissingPermission")
    public void dial(String address) throws IOException {
        closeQuietly();
        setState(ConnectionState.CONNECTING, address);
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth is off");
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                BleObdLink ble = BleObdLink.open(context, device, () -> state != ConnectionState.CONNECTING);
                link = ble;
                in = ble.getInputStream();
                out = ble.getOutputStream();
            } else {
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket = s;
                link = s;
                s.connect();
                in = s.getInputStream();
                out = s.getOutputStream();
            }
        } catch (IOException | RuntimeException e) {
            closeQuietly();
            setState(ConnectionState.DISCONNECTED, e.getMessage());
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        lastIoTime = System.currentTimeMillis();
        setState(ConnectionState.INITIALIZING, null);
    }

    /** Sends one command line (a CR is added). */
    public void write(String command) throws IOException {
        writeBytes((command + "\r").getBytes(StandardCharsets.US_ASCII));
    }

    public final void writeBytes(byte[] bytes) throws IOException {
        OutputStream o = out;
        if (o == null) throw new IOException("Not connected");
        o.write(bytes);
        o.flush();
        lastIoTime = System.currentTimeMillis();
    }

    /** The reply up to the {@code '>'} prompt, without it, or what came before {@code timeoutMs}. */
    public String read(int timeoutMs) throws IOException {
        return readRaw(timeoutMs, 64 * 1024, true).trim();
    }

    /** Collects up to {@code maxBytes} for {@code timeoutMs}; with {@code stopAtPrompt}, ends at '>'. */
    public String readRaw(int timeoutMs, int maxBytes, boolean stopAtPrompt) throws IOException {
        InputStream i = in;
        if (i == null) throw new IOException("Not connected");
        StringBuilder sb = new StringBuilder();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end && sb.length() < maxBytes) {
            if (i.available() <= 0) {
                try {
                    Thread.sleep(4L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted");
                }
                continue;
            }
            int c = i.read();
            if (c < 0) throw new IOException("EOF");
            lastIoTime = System.currentTimeMillis();
            if (c == '>' && stopAtPrompt) break;
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Drops whatever the adapter has sent and nobody read. */
    public void flush() throws IOException {
        InputStream i = in;
        while (i != null && i.available() > 0 && i.read() >= 0) { }
    }

    /** Closes the link; with {@code powerDown} the adapter is first sent to low power (ATLP). */
    public void close(boolean powerDown) {
        if (powerDown && out != null) {
            try { write("ATLP"); } catch (IOException ignored) { }
        }
        closeQuietly();
        if (state != ConnectionState.IDLE && state != ConnectionState.DISCONNECTED) {
            setState(ConnectionState.DISCONNECTED, null);
        }
    }

    /** Drops the link after a failed handshake; the caller reports the error itself. */
    public void tearDown() {
        closeQuietly();
        state = ConnectionState.ERROR;
        stateSince = System.currentTimeMillis();
    }

    public final void closeQuietly() {
        Closeable l = link;
        link = null;
        socket = null;
        in = null;
        out = null;
        if (l != null) {
            try { l.close(); } catch (IOException ignored) { }
        }
    }

    // ---- Device classification for the picker ------------------------------------------------

    /** True when the advertised name is that of an OBD adapter. */
    public static boolean looksLikeObd(String name) {
        if (name == null) return false;
        String n = name.toUpperCase(Locale.ROOT);
        return n.contains("OBD") || n.contains("ELM") || n.contains("VLINK") || n.contains("V-LINK")
                || n.contains("VGATE") || n.contains("VEEPEAK") || n.contains("KONNWEI");
    }

    /** The kind of a device that is not an adapter, from its class bits; null when unknown. */
    public static DongleKind kindOf(int deviceClassRaw, String name) {
        if (deviceClassRaw < 0) return null;
        switch (deviceClassRaw & 0x1F00) {
            case BluetoothClass.Device.Major.PHONE: return DongleKind.PHONE;
            case BluetoothClass.Device.Major.COMPUTER: return DongleKind.COMPUTER;
            case BluetoothClass.Device.Major.WEARABLE:
            case BluetoothClass.Device.Major.HEALTH: return DongleKind.WEARABLE;
            default: return null;
        }
    }

    /** True for headsets, speakers and other audio devices. */
    public static boolean isAudio(int deviceClassRaw, String name) {
        return (deviceClassRaw & 0x1F00) == BluetoothClass.Device.Major.AUDIO_VIDEO;
    }
}
