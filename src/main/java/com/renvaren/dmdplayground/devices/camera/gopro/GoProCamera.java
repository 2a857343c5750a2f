package com.renvaren.dmdplayground.devices.camera.gopro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Single, unified GoPro client (BLE-only).
 *
 * State machine:
 *   IDLE → CONNECTING → HANDSHAKING → READY ⇄ (recording toggle)
 *                                       ↓
 *                                     CLOSED
 *
 * Responsibilities:
 *  • Remember the camera's MAC and persist the last-set mode.
 *  • Connect via GoProBle, subscribe to status updates and re-apply the saved
 *    mode, then send a 90s keep-alive while not enabled.
 *  • Reassemble notification fragments and dispatch command and query
 *    responses; a subscribe/status response flips HANDSHAKING to READY.
 *  • Toggle recording, optionally waking a disconnected camera first; expose
 *    mode changes (sent to the camera once READY).
 *  • When enabled, disconnect 3s after recording stops.
 */
public final class GoProCamera {

    private static final String TAG = "GOPRO-CLIENT";
    /**
     * Holds the CaptureMode name; read back by loadSavedMode.
     */
    private static final String PREF_MODE = "last_mode";

    // ── Timing ─────────────────────────────────────────────
    private static final long CONNECT_TIMEOUT_MS       = 30_000;  // 30s GATT/handshake watchdog
    private static final long RECORD_STOP_GRACE_MS     = 3_000;
    private static final long KEEP_ALIVE_PERIOD_MS     = 90_000;

    // ── Status field ids ───────────────────────────────────
    private static final int STATUS_RECORDING          = 10;
    private static final int STATUS_ENCODING           = 33;
    private static final int STATUS_REMAINING_CAPACITY = 35;
    private static final int STATUS_BATTERY            = 70;

    // ── Mode codes sent with SET_MODE ──────────────────────
    private static final int MODE_CODE_VIDEO     = 1000;
    private static final int MODE_CODE_PHOTO     = 1001;
    private static final int MODE_CODE_TIMELAPSE = 1002;

    public enum CameraState { IDLE, CONNECTING, HANDSHAKING, READY, CLOSED }

    public enum CaptureMode { VIDEO, PHOTO, TIMELAPSE }

    // ── Listener API ───────────────────────────────────────
    public interface ClientListener {
        void onStateChanged(CameraState state);
        void onRecordingChanged(boolean recording);

        /** Battery percent. */
        void onBatteryChanged(int percent);

        default void onEncodingChanged(boolean encoding) {}

        /** Remaining capacity reported by the camera, or -1 if unreadable. */
        void onRemainingCapacityChanged(int seconds);

        void onModeChanged(CaptureMode mode);
        void onError(String message);
        void onUpdated();
    }

    // ── Core ───────────────────────────────────────────────
    private final Context context;
    private final SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final GoProBle ble;
    /**
     * One reassembler per channel, so fragments of command and query replies never mix.
     */
    private final GoProPacketFramer.PacketReassembler commandReassembler =
        new GoProPacketFramer.PacketReassembler();
    private final GoProPacketFramer.PacketReassembler responseReassembler =
        new GoProPacketFramer.PacketReassembler();

    // ── State ──────────────────────────────────────────────
    private volatile String savedAddress;   // MAC for the camera we manage
    private CameraState state = CameraState.IDLE;
    private volatile boolean recording = false;
    private volatile int batteryLevel = -1;
    private volatile int remainingCapacity = -1;
    private volatile boolean encoding = false;
    private volatile CaptureMode mode = CaptureMode.VIDEO;
    private volatile boolean enabled = false;

    /** When true, a disconnected/idle camera may be woken on a record request. */
    private volatile boolean wakeOnRecord = false;
    /** True while a wake-on-record connect is in flight. */
    private volatile boolean wakingToRecord = false;
    /** Auto-start recording the instant the GATT handshake completes (the wake). */
    private volatile boolean recordWhenReady = false;

    private ClientListener listener;

    public GoProCamera(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("gopro_client", Context.MODE_PRIVATE);

        this.ble = new GoProBle(this.context);
        this.ble.setCallback(gattListener);

        this.mode = loadSavedMode();
    }

    // ── Public API ─────────────────────────────────────────
    public CameraState getState() { return state; }
    public boolean isRecording()  { return recording; }
    /** True while a wake-on-record connect is in flight (start-trigger UI hint). */
    public boolean isWakingToRecord() { return wakingToRecord; }

    public void setSavedAddress(String address) {
        // Null or empty leaves the previous address in place.
        if (address != null && !address.isEmpty()) this.savedAddress = address;
    }
    public int      getBatteryLevel() { return batteryLevel; }
    /** Last reported remaining capacity, or -1 if not yet known. */
    public int      getRemainingCapacity() { return remainingCapacity; }
    public CaptureMode getMode()      { return mode; }
    public boolean  isEnabled()       { return enabled; }

    public void setListener(ClientListener l) { this.listener = l; }

    /** When true, idle/disconnected toggles of {@link #toggleRecording} will wake the
     *  currently-managed camera (via {@link #savedAddress}) instead of erroring. */
    public void setWakeOnRecord(boolean wake) { this.wakeOnRecord = wake; }

    public void setEnabled(boolean en) {
        // A repeated value does nothing, not even notifyUpdated.
        if (enabled == en) return;
        enabled = en;
        if (en) {
            // Drop any active connection unless recording.
            if (!recording && (state == CameraState.CONNECTING
                || state == CameraState.HANDSHAKING
                || state == CameraState.READY)) disconnect();
        } else {
            // Cancel a pending post-recording disconnect and clear wake-on-record flags.
            handler.removeCallbacks(reconnectRunnable);
            wakingToRecord = false;
            recordWhenReady = false;
            // Reconnect a closed camera if its address is known.
            if ((state == CameraState.CLOSED || state == CameraState.IDLE)
                    && savedAddress != null) connect(savedAddress);
        }
        notifyUpdated();
    }

    public void setMode(CaptureMode m) {
        if (m == null) return;
        // Stored and announced in any state; sent to the camera only while READY.
        saveMode(m);
        mode = m;
        ClientListener l = listener;
        if (l != null) handler.post(() -> l.onModeChanged(m));
        if (state == CameraState.READY) applyMode(m);
    }

    // ── Connection ─────────────────────────────────────────
    public void connect(String mac) {
        if (mac == null || mac.isEmpty()) {
            reportError("connect: empty address");
            return;
        }
        // Only from IDLE or CLOSED; a connect while CONNECTING, HANDSHAKING or READY is ignored.
        if (state != CameraState.IDLE && state != CameraState.CLOSED) {
            Log.d(TAG, "connect: already " + state);
            return;
        }
        savedAddress = mac;
        setState(CameraState.CONNECTING);
        // The watchdog covers both CONNECTING and HANDSHAKING; it is cleared on READY, disconnect
        // or onDisconnected.
        handler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS);
        ble.connect(mac);
    }

    public void disconnect() {
        handler.removeCallbacks(connectTimeoutRunnable);
        handler.removeCallbacks(keepAliveRunnable);
        ble.disconnect();
        // CLOSED is set at once rather than waiting for the BLE callback.
        setState(CameraState.CLOSED);
    }

    private final Runnable connectTimeoutRunnable = () -> {
        if (state == CameraState.CONNECTING || state == CameraState.HANDSHAKING) {
            reportError("Connect timed out after 30s");
            disconnect();
        }
    };

    private void reconnectIfNeeded() {
        // Runs RECORD_STOP_GRACE_MS after recording stops; acts only if still enabled and
        // recording has not restarted.
        if (!enabled || recording) return;
        if (state == CameraState.READY || state == CameraState.CONNECTING
                || state == CameraState.HANDSHAKING) {
            disconnect();
        }
    }

    // ── BLE callbacks ──────────────────────────────────────
    private final GoProBle.BleCallback gattListener = new GoProBle.BleCallback() {

        @Override
        public void onReady() {
            // Both notification channels are subscribed here; READY waits for the subscribe reply.
            setState(CameraState.HANDSHAKING);

            // Sent on the QUERY channel so its reply, with id 0x53, comes back through
            // handleQueryResponse.
            ble.enqueueChunked(GoProBle.Channel.QUERY,
                GoProProtocol.buildSubscribe(
                    (byte) STATUS_RECORDING,
                    (byte) STATUS_BATTERY,
                    (byte) STATUS_ENCODING,
                    (byte) STATUS_REMAINING_CAPACITY));

            // Announce the last-set mode at handshake time; it is sent to the camera on READY.
            setMode(mode);
        }

        @Override
        public void onData(GoProBle.Channel ch, byte[] fragment) {
            GoProPacketFramer.PacketReassembler r = ch == GoProBle.Channel.COMMAND
                ? commandReassembler : responseReassembler;
            // Null until the last fragment of a message arrives.
            byte[] full = r.feed(fragment);
            if (full == null) return;
            if (ch == GoProBle.Channel.COMMAND) handleCommandResponse(full);
            else                                handleQueryResponse(full);
        }

        @Override
        public void onDisconnected() {
            // Both timers are cancelled so neither fires against the dropped link.
            handler.removeCallbacks(connectTimeoutRunnable);
            handler.removeCallbacks(keepAliveRunnable);
            setState(CameraState.CLOSED);
            // No auto-reconnect here: GoProBle owns GATT-level retries.
        }
    };

    // ── Message dispatch ───────────────────────────────────
    private void handleCommandResponse(byte[] data) {
        GoProProtocol.Response r = GoProProtocol.parseResponse(data);
        if (r == null) return;
        // A rejected command is only reported; state and the recording flag are unchanged.
        if (r.status != 0) {
            reportError("Command 0x" + Integer.toHexString(r.commandId)
                + " rejected (status=" + r.status + ")");
        }
    }

    private void handleQueryResponse(byte[] data) {
        // Shorter replies carry no full header; respId is the command id being answered.
        if (data.length < 2) return;
        int respId = data[0] & 0xFF;

        GoProProtocol.forEachEntry(data, (id, value) -> {
            switch (id) {
                case STATUS_RECORDING: {
                    setRecording(GoProProtocol.readUint8(value) == 1);
                    break;
                }
                case STATUS_BATTERY: {
                    int pct = GoProProtocol.readUint8(value);
                    // Excludes -1, which readUint8 returns for an empty value.
                    if (pct >= 0 && pct != batteryLevel) {
                        batteryLevel = pct;
                        ClientListener l = listener;
                        if (l != null) handler.post(() -> l.onBatteryChanged(pct));
                    }
                    break;
                }
                case STATUS_ENCODING: {
                    // Value 0 = encoding, anything else = not.
                    boolean enc = GoProProtocol.readUint8(value) == 0;
                    if (enc != encoding) {
                        encoding = enc;
                        ClientListener l = listener;
                        if (l != null) handler.post(() -> l.onEncodingChanged(enc));
                    }
                    break;
                }
                case STATUS_REMAINING_CAPACITY: {
                    // A value under 4 bytes gives -1, the listener's unreadable mark; values of
                    // 2^31 or more wrap negative in the int cast.
                    int sec = (int) GoProProtocol.readUint32(value);
                    if (sec != remainingCapacity) {
                        remainingCapacity = sec;
                        ClientListener l = listener;
                        if (l != null) handler.post(() -> l.onRemainingCapacityChanged(sec));
                    }
                    break;
                }
                default: break;
            }
        });

        // Either of these response ids completes the handshake.
        if (state == CameraState.HANDSHAKING
                && (respId == 0x53 || respId == 0x93)) {
            // Reached on a 0x53 or 0x93 reply while HANDSHAKING; the watchdog stops before going
            // READY.
            handler.removeCallbacks(connectTimeoutRunnable);
            setState(CameraState.READY);
            applyMode(mode);
            // First keep-alive 90 s after READY; keepAliveRunnable re-posts itself.
            handler.postDelayed(keepAliveRunnable, KEEP_ALIVE_PERIOD_MS);
        }
    }

    // ── State transitions ──────────────────────────────────
    private void setState(CameraState s) {
        // Same-state calls return here, so listeners and the wake checks below see only real
        // changes.
        if (state == s) return;
        state = s;
        Log.d(TAG, "State → " + s);
        ClientListener l = listener;
        if (l != null) handler.post(() -> l.onStateChanged(s));
        if (s == CameraState.READY && recordWhenReady) {
            // Wake-on-record complete: start recording on the freshly-ready link.
            recordWhenReady = false;
            wakingToRecord = false;
            notifyUpdated();
            // Posted so onStateChanged(READY) reaches the listener first; the return skips the
            // failure branch below.
            handler.post(this::toggleRecording);
            return;
        }
        if ((s == CameraState.CLOSED || s == CameraState.IDLE)
                && (wakingToRecord || recordWhenReady)) {
            // A wake-on-record connect failed — clear the pending flags.
            wakingToRecord = false;
            recordWhenReady = false;
            notifyUpdated();
        }
    }

    private void setRecording(boolean r) {
        // Repeated values return early, so status echoes do not restart the grace timer.
        if (recording == r) return;
        recording = r;
        ClientListener l = listener;
        if (l != null) handler.post(() -> l.onRecordingChanged(r));
        // Only while enabled; each stop restarts the timer.
        if (!r && enabled) {
            // Disconnect after a grace period once recording stops.
            handler.removeCallbacks(reconnectRunnable);
            handler.postDelayed(reconnectRunnable, RECORD_STOP_GRACE_MS);
        }
    }

    private final Runnable reconnectRunnable = this::reconnectIfNeeded;
    private final Runnable keepAliveRunnable = new Runnable() {
        @Override public void run() {
            // Once this returns without re-posting, keep-alives resume only after the next READY.
            if (state != CameraState.READY || enabled) return; // keep-alive only while not enabled
            ble.enqueueChunked(GoProBle.Channel.COMMAND, GoProProtocol.buildKeepAlive());
            handler.postDelayed(this, KEEP_ALIVE_PERIOD_MS);
        }
    };

    // ── Commands ───────────────────────────────────────────
    public void toggleRecording() {
        if (state != CameraState.READY) {
            // Camera isn't connected. If wake-on-record is armed for this camera,
            // connect now and start recording the moment the link comes up.
            if (wakeOnRecord && (state == CameraState.CLOSED || state == CameraState.IDLE)) {
                // Wake only from CLOSED or IDLE; CONNECTING or HANDSHAKING falls through to the
                // error below.
                if (savedAddress == null) {
                    reportError("wake-on-record: no saved MAC for this camera");
                    return;
                }
                // recordWhenReady starts the toggle on READY; setState clears both flags if the
                // link ends CLOSED or IDLE first.
                recordWhenReady = true;
                wakingToRecord = true;
                notifyUpdated();
                connect(savedAddress);
                return;
            }
            reportError("toggleRecording: camera not ready (" + state + ")");
            return;
        }
        // The local flag flips right after queuing, before the camera confirms; a later status 10
        // update overwrites it.
        boolean want = !recording;
        ble.enqueueChunked(GoProBle.Channel.COMMAND, GoProProtocol.buildRecordToggle(want));
        setRecording(want);
    }

    private void applyMode(CaptureMode m) {
        if (state != CameraState.READY) return;
        int code;
        switch (m) {
            case PHOTO:     code = MODE_CODE_PHOTO;     break;
            case TIMELAPSE: code = MODE_CODE_TIMELAPSE; break;
            case VIDEO:
            // Any other value falls back to the video code.
            default:        code = MODE_CODE_VIDEO;     break;
        }
        ble.enqueueChunked(GoProBle.Channel.COMMAND, GoProProtocol.buildSetMode(code));
    }

    private CaptureMode loadSavedMode() {
        String name = preferences.getString(PREF_MODE, CaptureMode.VIDEO.name());
        // A stored name that matches no constant falls back to VIDEO.
        try { return CaptureMode.valueOf(name); }
        catch (Throwable ignored) { return CaptureMode.VIDEO; }
    }
    private void saveMode(CaptureMode m) {
        // apply() writes asynchronously; the in-memory mode is set by the caller regardless.
        preferences.edit().putString(PREF_MODE, m.name()).apply();
    }

    private void notifyUpdated() {
        if (listener != null) handler.post(listener::onUpdated);
    }

    private void reportError(String msg) {
        Log.w(TAG, msg);
        ClientListener l = listener;
        if (l != null) handler.post(() -> l.onError(msg));
    }
}
