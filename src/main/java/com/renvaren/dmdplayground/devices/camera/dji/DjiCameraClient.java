package com.renvaren.dmdplayground.devices.camera.dji;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Drives the camera protocol over a {@link DjiTransport}: connection handshake
 * (HANDSHAKING -> READY), status subscribe and status-push tracking, the record toggle
 * command, correlated request/response with timeouts, an optional wake-then-connect path
 * and an opt-in keep-alive re-subscribe.  Frames go through {@link FrameCodec}, payloads
 * through {@link DjiPayloads}.
 */
public class DjiCameraClient {

    /**
     * All methods are posted to the main-thread handler, never called inline.
     */
    public interface ClientCallback {
        void onStateChanged(State state);
        void onRecordingChanged(boolean recording);
        void onStatusChanged(int status);
        void onModeChanged(int mode);
        void onError(String message);
        void onDisconnected();
    }

    public enum State { IDLE, CONNECTING, HANDSHAKING, READY, CLOSED }

    private static final int DEFAULT_TIMEOUT_MS = 3000;
    private static final int SUBSCRIBE_INTERVAL = 20;
    /**
     * Counted from startHandshake, which itself runs 2000 ms after the transport connects.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 30000;
    /** Period of the opt-in status re-subscribe while READY. */
    private static final long KEEP_ALIVE_MS = 20_000;
    /** How long we wait after starting a wake for the camera to reach READY. */
    private static final long WAKE_TIMEOUT_MS = 15_000;
    /** If no status push arrives within this window while READY, the camera is treated as disconnected. */
    private static final long STATUS_FRESHNESS_MS = 5_000;
    private static final int DEFAULT_DEVICE_ID = 0x12345678;

    /** Pairing key stamped into the camera-connection request. */
    private static final byte[] PAIRING_KEY = {
            0, 0, 0, 0, 0, 0
    };

    /**
     * A pending-request record. Holds the per-request timeout runnable alongside the
     * callback so {@link #handleFrame} can cancel the timeout when the response arrives.
     */
    public static final class PendingRequest {
        public final Runnable runnable;
        public final ResponseCallback callback;
        public PendingRequest(Runnable r, ResponseCallback cb) {
            this.runnable = r;
            this.callback = cb;
        }
    }

    /* ===== fields ===== */
    public final DjiTransport transport;
    /** Advertises the target MAC to wake the camera before connecting. */
    public final DjiWakeAdvertiser wakeAdvertiser;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Random random = new Random();

    /**
     * Keyed by message id and guarded by synchronizing on the map itself. A response and a timeout
     * race to remove the entry, and only the winner acts.
     */
    public final Map<Integer, PendingRequest> pending = new HashMap<>();

    public ClientCallback listener;
    public State state = State.IDLE;
    /**
     * Incremented for every frame sent. It is never reset, not even by disconnect.
     */
    public int sequence = 1;
    public int handshakeNonce;

    public volatile boolean recording = false;
    /** Last mode byte reported in a status push (payload[37]).  See {@link DjiPayloads#parseStatusCode}. */
    public volatile int mode = -1;
    /** Last value reported at payload[23..26] of a status push.  See {@link DjiPayloads#parseCounter}. */
    public volatile int status = -1;

    public volatile boolean recordOnReady = false;
    /**
     * Set by {@link #toggleRecording} when not connected; once {@code state} reaches
     * {@link State#READY} the record command is issued.
     */
    public volatile boolean reconnectPending = false;

    /** OPT-IN periodic status re-subscribe; disabled by default. */
    public volatile boolean keepAliveEnabled = false;

    public Runnable keepAliveTask;

    /**
     * Cancellable timer that declares the camera "disconnected" if no status-push has
     * arrived for {@link #STATUS_FRESHNESS_MS}.  Started on reaching READY; reset every time
     * a status-push is received.  When it fires it disconnects.
     */
    public Runnable statusTimeout;

    /**
     * True while a wake-then-connect is under way; suppresses the disconnect notification
     * when the state drops to CLOSED/IDLE during it.
     */
    public volatile boolean wakeInProgress = false;

    public volatile String cameraMac;

    /**
     * Length, first byte and second byte of the last status push, used only to log when they
     * change. -1 means none has been seen, so the first push always logs.
     */
    public int statusLength = -1;
    public int statusMode = -1;
    public int statusFlag = -1;

    /** Set when {@link #toggleRecording} starts a wake-and-connect; cleared on READY, wake timeout or close. */
    public volatile boolean wakeRequested = false;
    public Runnable wakeTimeout;
    public Runnable handshakeTimeout;

    /* ===== construction / wiring ===== */

    public DjiCameraClient(Context context) {
        transport = new DjiTransport(context);
        transport.setListener(transportListener);
        wakeAdvertiser = new DjiWakeAdvertiser(context);
    }

    /** Register the UI callback (or {@code null} to clear).  Events marshal onto the main thread. */
    public void setListener(ClientCallback listener) {
        this.listener = listener;
    }

    /** Remember the camera MAC; a null/empty input is ignored. */
    public void setCameraMac(String cameraMac) {
        if (cameraMac != null && !cameraMac.isEmpty()) {
            this.cameraMac = cameraMac;
        }
    }

    public void setRecordOnReady(boolean value) {
        this.recordOnReady = value;
    }

    /**
     * Enable/disable the periodic status re-subscribe while READY.
     * Off by default; enabling while READY starts it right away.
     */
    public void setKeepAliveEnabled(boolean enabled) {
        this.keepAliveEnabled = enabled;
        if (enabled) {
            if (state == State.READY) startKeepAlive();
        } else {
            cancelKeepAlive();
        }
    }

    public void connect(String macAddress) {
        connectInternal(macAddress, false);
    }

    public final void connectInternal(String macAddress, boolean wakeUp) {
        // Ignored unless IDLE or CLOSED, so repeat calls during a connect do nothing.
        if (state != State.IDLE && state != State.CLOSED) return;
        this.cameraMac = macAddress;
        changeState(State.CONNECTING);
        transport.connect(macAddress, wakeUp);
    }

    /** Cancel timers, drop pending requests, stop the keep-alive, and tear down the transport. */
    public void disconnect() {
        // Timers are cancelled and wakeInProgress cleared before going CLOSED. That lets
        // changeState clear the wake flags and notify.
        cancelHandshakeTimeout();
        cancelStatusTimeout();
        cancelWakeTimeout();
        cancelKeepAlive();
        wakeInProgress = false;
        if (wakeAdvertiser != null) wakeAdvertiser.stopAdvertising();
        synchronized (pending) {
            // Timeout runnables are removed before the map is cleared, so no onTimeout fires for
            // dropped requests.
            for (PendingRequest pr : pending.values()) handler.removeCallbacks(pr.runnable);
            pending.clear();
        }
        transport.disconnect();
        changeState(State.CLOSED);
    }

    /* ===== incoming-frame dispatch ===== */

    public final void handleFrame(FrameCodec.Frame frame) {
        // Matched by message id. A response arriving after its timeout finds no entry and is
        // dropped.
        if (frame.needsResponse()) {
            PendingRequest pr;
            synchronized (pending) { pr = pending.remove(frame.messageId); }
            if (pr != null) {
                handler.removeCallbacks(pr.runnable);
                pr.callback.onResponse(frame);
            }
            return;
        }
        // The camera's connection request is acted on only while HANDSHAKING.
        if (state == State.HANDSHAKING && frame.cmdSet == 0x00 && frame.cmdId == 0x19) {
            handlePairingRequest(frame);
            return;
        }
        // Status pushes outside READY are ignored, so they never start the freshness timer.
        if (state == State.READY && frame.cmdSet == 0x1D && frame.cmdId == 0x02) {
            handleStatusPush(frame);
        }
    }

    /* ===== handshake ===== */

    public final void handlePairingRequest(FrameCodec.Frame frame) {
        DjiPayloads.ResponseHeader hdr = DjiPayloads.parseHeader(frame.payload);
        if (hdr == null) {
            reportLocalError("Invalid camera connection request");
            return;
        }
        // Only mode 0x02 with data 0 is accepted. The ack echoes hdr.flag and reuses the camera's
        // message id, so it pairs with that request.
        if (hdr.mode == 0x02 && hdr.data == 0x0000) {
            byte[] ack = DjiPayloads.buildControlCommand(DEFAULT_DEVICE_ID, 0x00, hdr.flag);
            byte[] buf = FrameCodec.encode((byte) 0x00, (byte) 0x19, (byte) 0x20, frame.messageId, ack);
            transport.write(buf);
            cancelHandshakeTimeout();
            // READY is reached here, not in the handshake response callback.
            changeState(State.READY);
            return;
        }
        reportLocalError("Camera rejected pairing (mode=" + hdr.mode + " data=" + hdr.data + ")");
        disconnect();
    }

    public final void startHandshake() {
        // Nonce is in 0..9999 and fits the 16-bit field it is written to.
        int nonce = handshakeNonce = random.nextInt(10000);
        sendRequest((byte) 0x00, (byte) 0x19,
                DjiPayloads.buildPairingRequest(DEFAULT_DEVICE_ID, PAIRING_KEY, 0, 0, nonce),
                new ResponseCallback() {
                    @Override
                    public void onResponse(FrameCodec.Frame frame) {
                        // The response can only reject. Success waits for the camera's own
                        // connection request.
                        Integer ret = DjiPayloads.parseHandshakeResult(frame.payload);
                        if (ret == null || ret != 0) {
                            reportLocalError("Handshake rejected (ret=" + ret + ")");
                            disconnect();
                            return;
                        }
                    }
                    // The 3000 ms per-request timeout is ignored. The handshake timer decides.
                    @Override public void onTimeout() { /* covered by the handshake timeout below */ }
                });
        handshakeTimeout = () -> {
            // Does nothing if the handshake already finished or the client was closed.
            if (state == State.HANDSHAKING) {
                reportLocalError("Handshake timed out");
                disconnect();
            }
        };
        handler.postDelayed(handshakeTimeout, HANDSHAKE_TIMEOUT_MS);
    }

    public final void cancelHandshakeTimeout() {
        if (handshakeTimeout != null) handler.removeCallbacks(handshakeTimeout);
        handshakeTimeout = null;
    }

    /* ===== status push + recording ===== */

    public final void subscribeStatus() {
        sendRequest((byte) 0x1D, (byte) 0x05,
                DjiPayloads.buildSubscribe((byte) 0x03, (byte) SUBSCRIBE_INTERVAL),
                new ResponseCallback() {
                    @Override
                    public void onResponse(FrameCodec.Frame frame) {
                        // An empty payload counts as -1 and is logged as a rejection. It is only
                        // logged; the connection stays up.
                        int ret = frame.payload != null && frame.payload.length > 0
                                ? (frame.payload[0] & 0xFF) : -1;
                        if (ret != 0) {
                            Log.w("DJI-CLIENT", "status subscribe rejected, ret=" + ret);
                        }
                    }
                    @Override public void onTimeout() { Log.w("DJI-CLIENT", "status subscribe timed out"); }
                });
    }

    /** Periodically re-send the status subscribe while READY, so the subscription stays fresh.  Started only when {@link #keepAliveEnabled}. */
    public final void startKeepAlive() {
        cancelKeepAlive();
        keepAliveTask = new Runnable() {
            @Override public void run() {
                // Stops rescheduling itself once READY is left or keep-alive is turned off.
                if (state != State.READY || !keepAliveEnabled) return;
                subscribeStatus();
                handler.postDelayed(this, KEEP_ALIVE_MS);
            }
        };
        // The first re-send comes after 20 s, because entering READY already subscribed once.
        handler.postDelayed(keepAliveTask, KEEP_ALIVE_MS);
    }

    public final void cancelKeepAlive() {
        if (keepAliveTask != null) handler.removeCallbacks(keepAliveTask);
        keepAliveTask = null;
    }

    public final void handleStatusPush(FrameCodec.Frame frame) {
        // Every status push refreshes the freshness timeout — the camera is alive.
        resetStatusTimeout();

        byte[] p = frame.payload;
        int len = p != null ? p.length : -1;
        int proto0 = len > 0 ? p[0] & 0xFF : -1;
        int statusByte = len > 1 ? p[1] & 0xFF : -1;
        // Logs only when the push's length or first two bytes change, with up to 12 leading bytes
        // in hex.
        if (len != statusLength || proto0 != statusMode || statusByte != statusFlag) {
            statusLength = len;
            statusMode = proto0;
            statusFlag = statusByte;
            StringBuilder head = new StringBuilder();
            for (int i = 0; p != null && i < p.length && i < 12; i++) {
                if (i > 0) head.append(' ');
                head.append(String.format("%02x", p[i] & 0xFF));
            }
            Log.d("DJI-CLIENT", "status push changed: len=" + len
                    + " mode=0x" + Integer.toHexString(proto0)
                    + " status=0x" + Integer.toHexString(statusByte)
                    + " -> recording=" + (statusByte == 0x03)
                    + " head=[" + head + "]");
        }

        // Pushes shorter than 38 bytes give null from all three parsers. They leave recording,
        // mode and status unchanged but still reset the freshness timer.
        Boolean rec = DjiPayloads.parseRecording(frame.payload);
        if (rec != null && rec != this.recording) {
            this.recording = rec;
            boolean isRec = this.recording;
            ClientCallback cb = listener;
            if (cb != null) {
                handler.post(() -> cb.onRecordingChanged(isRec));
            }
        }

        Integer statusCode = DjiPayloads.parseStatusCode(frame.payload);
        if (statusCode != null && statusCode != mode) {
            mode = statusCode;
            int currentMode = mode;
            ClientCallback cb = listener;
            if (cb != null) {
                handler.post(() -> cb.onModeChanged(currentMode));
            }
        }

        Integer counter = DjiPayloads.parseCounter(frame.payload);
        if (counter != null && counter != status) {
            status = counter;
            int currentStatus = status;
            ClientCallback cb = listener;
            if (cb != null) {
                handler.post(() -> cb.onStatusChanged(currentStatus));
            }
        }
    }

    public int getMode() {
        return mode;
    }

    public int getStatus() {
        return status;
    }

    public State getState() {
        return state;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Whether a wake-and-connect started by {@link #toggleRecording} is still outstanding. */
    public boolean isWakeRequested() {
        return wakeRequested;
    }

    /* ===== recording ===== */

    public void toggleRecording() {
        // With a known MAC, the record is deferred until READY. onDisconnected is sent only on the
        // first request while the wake is outstanding.
        if (state != State.READY) {
            if (cameraMac != null) {
                // Stash intent: when state reaches READY, changeState fires a deferred cmd=0x03.
                reconnectPending = true;
                if (!wakeRequested) {
                    wakeRequested = true;
                    notifyDisconnected();
                }
                wakeThenConnect(cameraMac);
                return;
            }
            reportLocalError("Not connected");
            return;
        }
        // Sends 0x01 while recording and 0x00 otherwise. The local flag flips only after a ret 0
        // reply.
        byte[] payload = DjiPayloads.buildRecordCommand(DEFAULT_DEVICE_ID,
                recording ? (byte) 0x01 : (byte) 0x00);
        sendRequest((byte) 0x1D, (byte) 0x03, payload, new ResponseCallback() {
            @Override
            public void onResponse(FrameCodec.Frame frame) {
                Integer ret = DjiPayloads.parseRecordResult(frame.payload);
                if (ret == null || ret != 0) {
                    reportLocalError("Record rejected (ret=" + ret + ")");
                    return;
                }
                recording = !recording;
                ClientCallback cb = listener;
                if (cb != null) {
                    boolean current = recording;
                    handler.post(() -> cb.onRecordingChanged(current));
                }
            }
            @Override public void onTimeout() { reportLocalError("Record command timed out"); }
        });
    }

    /**
     * Advertise a wake for the camera, then connect; falls back to a plain connect when the
     * phone can't advertise.
     */
    public final void wakeThenConnect(String macAddress) {
        if (wakeAdvertiser == null || !wakeAdvertiser.isAdvertisingAvailable()) {
            // No wake-up capability on this phone — fall back to a plain connect.
            Log.w("DJI-CLIENT", "wakeThenConnect: no advertiser — plain connect only");
            // Plain connect is only attempted from IDLE or CLOSED.
            if (state == State.IDLE || state == State.CLOSED) connectInternal(macAddress, false);
            return;
        }

        // Set before the CLOSED transition below, so that transition keeps wakeRequested and
        // reconnectPending.
        wakeInProgress = true;

        // Clear out any stale in-flight connection.
        if (state == State.CONNECTING || state == State.HANDSHAKING) {
            transport.disconnect();
            cancelHandshakeTimeout();
            changeState(State.CLOSED);
        }
        // The 15 s wake window starts here, before the connect and advertisement. The result of
        // wake() is not checked, so this timer also covers a failed broadcast.
        startWakeTimeout();
        changeState(State.CONNECTING);

        transport.wakeAccept(macAddress);

        // Kick off the wake advertisement carrying the MAC (~10 s).
        wakeAdvertiser.wake(macAddress);
    }

    public final void startWakeTimeout() {
        cancelWakeTimeout();
        wakeTimeout = () -> {
            wakeTimeout = null;
            wakeInProgress = false;
            // Without a pending toggle request, or once READY, it only clears wakeInProgress.
            if (!wakeRequested || state == State.READY) return;
            Log.w("DJI-CLIENT", "wake timed out — camera did not come up");
            wakeRequested = false;
            reconnectPending = false;
            notifyDisconnected();
            // Surface guidance so the user knows how to enable waking on the camera.
            reportLocalError("Couldn't wake the camera. Enable \u201cWake Up Camera\u201d on it "
                    + "(Settings \u2192 Bluetooth Remote Controller) and make sure it was on "
                    + "within the last few hours.");
            disconnect();
        };
        handler.postDelayed(wakeTimeout, WAKE_TIMEOUT_MS);
    }

    public final void cancelWakeTimeout() {
        if (wakeTimeout != null) handler.removeCallbacks(wakeTimeout);
        wakeTimeout = null;
    }

    /* ===== state transitions ===== */

    public final void changeState(State state) {
        // Same-state transitions are ignored: no callback and no side effects.
        if (this.state == state) return;
        Log.i("DJI-CLIENT", "state " + this.state + " -> " + state);
        State previous = this.state;
        this.state = state;
        ClientCallback cb = listener;
        if (cb != null) {
            handler.post(() -> cb.onStateChanged(state));
        }
        // Leaving READY stops the freshness and keep-alive timers. Mode and status go back to -1,
        // so the next push reports them again.
        if (previous == State.READY && state != State.READY) {
            cancelStatusTimeout();
            cancelKeepAlive();
            mode = -1;
            status = -1;
        }
        if (state == State.READY) {
            cancelWakeTimeout();
            // Captured before wakeRequested is cleared two lines below.
            boolean serverOriginated = wakeRequested;
            // A successful connect ends any wake in progress.
            wakeInProgress = false;
            wakeRequested = false;
            // The connection succeeded, so stop any still-running wake advertisement.
            if (wakeAdvertiser != null) wakeAdvertiser.stopAdvertising();
            subscribeStatus();
            resetStatusTimeout();
            // Keep-alive is opt-in (see setKeepAliveEnabled) — off by default.
            if (keepAliveEnabled) startKeepAlive();
            if (serverOriginated && !reconnectPending) notifyDisconnected();
        }
        if (state == State.READY && reconnectPending) {
            // Deferred record toggle: send cmd=0x03 now that the camera is ready.
            reconnectPending = false;
            notifyDisconnected();
            // Posted, not called, so toggleRecording runs after this transition completes and sees
            // READY.
            handler.post(this::toggleRecording);
            return;
        }
        // Dropped wake-or-connect outside a wake in progress: clear the pending flags.
        if ((state == State.CLOSED || state == State.IDLE)
                && (wakeRequested || reconnectPending) && !wakeInProgress) {
            wakeRequested = false;
            reconnectPending = false;
            notifyDisconnected();
        }
    }

    public final void notifyDisconnected() {
        ClientCallback cb = listener;
        if (cb != null) {
            handler.post(() -> cb.onDisconnected());
        }
    }

    /* ===== status-push freshness timeout ===== */

    /**
     * (Re)start the freshness timer. Disconnects if no status-push has been received
     * within {@link #STATUS_FRESHNESS_MS} while READY. Called on entering READY and on
     * every incoming status-push.
     */
    public final void resetStatusTimeout() {
        cancelStatusTimeout();
        statusTimeout = () -> {
            if (state == State.READY) {
                Log.w("DJI-CLIENT", "no status push for " + STATUS_FRESHNESS_MS
                        + "ms — treating camera as disconnected");
                disconnect();
            }
        };
        handler.postDelayed(statusTimeout, STATUS_FRESHNESS_MS);
    }

    public final void cancelStatusTimeout() {
        if (statusTimeout != null) handler.removeCallbacks(statusTimeout);
        statusTimeout = null;
    }

    public final void reportLocalError(String message) {
        Log.w("DJI-CLIENT", message);
        ClientCallback cb = listener;
        if (cb != null) handler.post(() -> cb.onError(message));
    }

    /* ===== request machinery ===== */

    public interface ResponseCallback {
        void onResponse(FrameCodec.Frame frame);
        void onTimeout();
    }

    public final void sendRequest(byte cmdSet, byte cmdId, byte[] payload, ResponseCallback cb) {
        // Flag value 2 is used for frames that expect a correlated reply, with a 3000 ms timeout.
        trackResponse(sendFrame(cmdSet, cmdId, (byte) 2, payload), cb, DEFAULT_TIMEOUT_MS);
    }

    public final int sendFrame(byte cmdSet, byte cmdId, byte flags, byte[] payload) {
        int msgId = sequence++;
        byte[] buf = FrameCodec.encode(cmdSet, cmdId, flags, msgId, payload);
        transport.write(buf);
        return msgId;
    }

    public final void trackResponse(int msgId, ResponseCallback cb, int timeoutMs) {
        // Removes the entry first. If the response already took it, onTimeout is skipped.
        final Runnable timeout = () -> {
            PendingRequest removed;
            synchronized (pending) { removed = pending.remove(msgId); }
            if (removed != null) cb.onTimeout();
        };
        synchronized (pending) { pending.put(msgId, new PendingRequest(timeout, cb)); }
        handler.postDelayed(timeout, timeoutMs);
    }

    /* ===== transport listener ===== */

    public final DjiTransport.Listener transportListener = new DjiTransport.Listener() {
        @Override
        public void onDisconnected() {
            cancelHandshakeTimeout();
            // Timeout runnables are left queued. They find no entry and do nothing.
            synchronized (pending) { pending.clear(); }
            changeState(State.CLOSED);
        }

        @Override
        public void onReady() {
            changeState(State.HANDSHAKING);
            // The handshake request goes out 2000 ms after the link comes up.
            cancelHandshakeTimeout();
            handshakeTimeout = DjiCameraClient.this::startHandshake;
            handler.postDelayed(handshakeTimeout, 2000);
        }

        @Override
        public void onPacket(byte[] buffer) {
            FrameCodec.Frame frame = FrameCodec.decode(buffer);
            if (frame == null) {
                Log.w("DJI-CLIENT", "Dropped malformed frame, " + buffer.length + " bytes");
                return;
            }
            handleFrame(frame);
        }
    };
}
