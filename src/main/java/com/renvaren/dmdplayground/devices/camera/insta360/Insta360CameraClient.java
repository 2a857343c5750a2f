package com.renvaren.dmdplayground.devices.camera.insta360;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melsatra.sdk.camera.api.CameraDevice;
import com.melsatra.sdk.camera.api.param.listener.BatteryListener;
import com.melsatra.sdk.camera.api.param.listener.BleWakeUpListener;
import com.melsatra.sdk.camera.api.param.listener.CaptureStatusListener;
import com.melsatra.sdk.camera.api.param.listener.DisconnectListener;
import com.melsatra.sdk.camera.api.param.listener.StorageStateListener;
import com.melsatra.sdk.camera.core.model.CameraType;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.capture.CameraCaptureStatus;
import com.melsatra.sdk.camera.core.model.option.BatteryData;
import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.melsatra.sdk.camera.core.model.option.StorageData;
import com.renvaren.dmdplayground.devices.camera.CameraBleExecutor;
import com.renvaren.dmdplayground.utils.BtUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Insta360 camera client over the Insta360 SDK, connecting over BLE.
 *
 * <p>SDK device creation, connect and wake-up calls are posted to
 * {@link CameraBleExecutor}. A connect attempt scans for the camera's live
 * advert and connects once it is found; if the camera has not shown up after a
 * short delay, a wake-up packet is broadcast using the camera type and serial
 * saved on an earlier successful connect.
 */
@SuppressLint("MissingPermission")
public final class Insta360CameraClient {

    private static final String TAG = "INSTA360-CLIENT";

    public enum State { IDLE, CONNECTING, READY, CLOSED }

    /** Overall watchdog for a connect attempt. */
    private static final long CONNECT_TIMEOUT_MS = 45_000;

    /** Once the live advert is found, give the connect path a fresh window. */
    private static final long CONNECT_AFTER_FOUND_TIMEOUT_MS = 40_000;

    /**
     * Delay after recording stops before we enter sleep (i.e. disconnect)
     * when sleep is allowed.
     */
    private static final long POST_RECORD_SLEEP_DELAY_MS = 3_000;

    /**
     * How long to wait for the camera to show up in the reconnect scan before
     * broadcasting a wake-up packet.
     */
    private static final long WAKE_FALLBACK_DELAY_MS = 4_000;

    /**
     * The SDK is a process-wide singleton: one {@link CameraDevice} owns the
     * native BLE connection. Arbitrate so exactly one client holds it at a time:
     * {@link #connectBle} claims it, and the current holder stands down via
     * {@link #onSdkOwnershipLost} when superseded.
     */
    private static volatile Insta360CameraClient sdkOwner;

    /** The SDK device currently held by {@link #sdkOwner}; see its javadoc. */
    private static volatile CameraDevice sdkDevice;

    private final Context appContext;
    private final SharedPreferences prefs;

    private static final String PREFS = "insta360_client";
    private static final String KEY_LAST_MODE = "last_capture_mode";
    private static final String KEY_HDR_RECORD = "hdr_record_enabled";
    private static final String KEY_HDR_VIDEO_PREFIX = "hdr_video_supported_";
    private static final String KEY_CAMERA_TYPE_PREFIX = "camera_type_";
    private static final String KEY_CAMERA_SERIAL_PREFIX = "camera_serial_";
    private static final String KEY_LENS_PREFIX = "lens_";

    public Insta360CameraClient(@NonNull Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Main-thread handler for timers and main-thread hops. */
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean ownsSdk() {
        return sdkOwner == this;
    }

    /**
     * Claim the process-wide SDK session, displacing whichever client currently
     * holds it.
     */
    private void claimSdkOwnership() {
        // The new owner is recorded before the old one is told, so by the time the old client's
        // posted stand-down runs, its ownsSdk() is already false and any of its in-flight
        // callbacks stop at their ownership checks.
        Insta360CameraClient previous = sdkOwner;
        sdkOwner = this;
        if (previous != null && previous != this) {
            previous.onSdkOwnershipLost();
        }
    }

    /**
     * Another client claimed the SDK session: stand down completely, without
     * touching the shared device (disconnect/release here would tear down
     * *their* camera).
     */
    private void onSdkOwnershipLost() {
        // Runs on main so it cannot interleave with this client's own main-thread timers and state
        // changes. It deliberately skips disconnect() and releaseOwnDevice(), because the shared
        // SDK device now belongs to the new owner.
        main.post(() -> {
            main.removeCallbacks(connectTimeoutTask);
            // Passing false still cancels the delayed wake and the scan, but never sends
            // stopWakeUp to the SDK, which would act on the new owner's session.
            stopWakeUpBleIfActive0(false);
            // Bumping the generation makes every callback still queued for this client's attempt
            // fail isCurrentAttempt and drop out.
            connectGeneration++;
            // Cleared without release: the device reference may be the same SDK object the new
            // owner is using.
            device = null;
            pendingBleAddress = null;
            waking = false;
            pendingRecordOnReady = false;
            if (state == State.READY || state == State.CONNECTING) {
                Log.d(TAG, "SDK session claimed by another Insta360 — standing down");
                setState(State.CLOSED);
            }
            notifySleepStateChanged();
        });
    }

    public interface Listener {
        default void onStateChanged(@NonNull State state) {}
        default void onRecordingStateChanged(boolean recording) {}
        default void onBatteryLevelChanged(int percent) {}
        default void onBatteryChargingChanged(boolean charging) {}
        default void onStorageChanged(long freeBytes, long totalBytes) {}
        default void onSDCardStateChanged(boolean enabled) {}
        default void onFirmwareVersionChanged(@NonNull String version) {}
        default void onCaptureModeChanged(@NonNull Insta360Mode mode) {}
        default void onCaptureFinished(@NonNull String[] filePaths) {}
        default void onSleepStateChanged() {}
        default void onError(@NonNull String message) {}
    }

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    private Listener listener;
    private volatile State state = State.IDLE;
    private volatile boolean recording = false;
    private volatile int batteryPercent = -1;
    private volatile boolean batteryCharging = false;
    private volatile long storageFree = 0;
    private volatile long storageTotal = 0;
    private volatile boolean sdCardEnabled = false;
    /**
     * True once a camera storage reading has arrived since the current
     * connection was established, i.e. {@link #sdCardEnabled} reflects the
     * camera rather than a disconnect default.
     */
    private volatile boolean storageKnown = false;
    private volatile String firmwareVersion = "";
    private volatile String cameraType = "";
    private volatile String cameraSerial = "";

    private volatile List<Insta360Mode> supportedModes = Collections.emptyList();
    private volatile List<Insta360Lens> supportedLenses = Collections.emptyList();
    /** The lens the camera currently has active. */
    private volatile Insta360Lens cameraLens;

    /** Demand-tied BLE wake-up broadcast — see {@link #stopWakeUpBleIfActive}. */
    private volatile boolean wakeUpBleActive = false;

    private volatile String pendingBleAddress;
    private final Runnable connectTimeoutTask = this::onConnectTimeout;

    @Nullable private volatile CameraDevice device;

    /** Scanner for the camera's live advert; active only while a connect is in flight. */
    @Nullable private Insta360Scanner reconnectScanner;
    /** The BLE address the reconnect scanner is looking for. */
    @Nullable private volatile String scanTargetMac;

    /** MAC of the most recently connected or paired camera. Null until one is set. */
    @Nullable private volatile String lastConnectMac;

    /**
     * Monotonic id of the current connect attempt. Every completion — success,
     * failure, or "superseded by a disconnect/retry" — invalidates all earlier
     * attempts, so a stale attempt completing later cannot adopt a device.
     * Rejected devices are released on the SDK thread.
     */
    private volatile int connectGeneration = 0;

    /**
     * Whether the camera may be disconnected between interactions. When true,
     * an idle link is dropped right away and the link is dropped a few seconds
     * after recording stops. Clearing it reconnects immediately if we aren't
     * already.
     */
    private volatile boolean allowSleep = false;

    /**
     * When sleeping, a record press may first wake the camera and then start
     * recording.
     */
    private volatile boolean autoWakeOnRecord = false;

    /** Set only while an explicit sleep/wake reconnect is pending. */
    private volatile boolean waking = false;

    /** Run {@code toggleRecording()} again once the reconnect reaches READY. */
    private volatile boolean pendingRecordOnReady = false;

    private final Runnable postRecordSleepTask = this::maybeSleepAfterRecord;

    /**
     * Fired {@link #WAKE_FALLBACK_DELAY_MS} after {@link #connectBle}. If the
     * camera is still not connected, broadcast a wake-up packet to nudge it awake.
     */
    private final Runnable delayedWakeTask = () -> {
        if (state == State.CONNECTING && lastConnectMac != null) {
            Log.d(TAG, "Camera did not show up in 4s — broadcasting wake packet");
            tryWakeUpFromPrefs(lastConnectMac);
        }
    };

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public @NonNull State getState() { return state; }
    public boolean isRecording() { return recording; }
    public boolean isConnected() { return state == State.READY; }

    public int getBatteryPercent() { return batteryPercent; }
    public boolean isBatteryCharging() { return batteryCharging; }
    public long getStorageFreeBytes() { return storageFree; }
    public long getStorageTotalBytes() { return storageTotal; }
    public boolean isSdCardEnabled() { return sdCardEnabled; }
    public @NonNull String getFirmwareVersion() { return firmwareVersion; }
    public @NonNull String getCameraType() { return cameraType; }
    public @NonNull String getCameraSerial() { return cameraSerial; }
    /** Whether the camera may be disconnected between interactions. */
    public boolean isAllowSleep() { return allowSleep; }

    /** Whether wake-on-record is enabled. */
    public boolean isAutoWakeOnRecord() { return autoWakeOnRecord; }

    /** An explicit wake/record connect is in progress. */
    public boolean isWaking() { return waking; }

    /** Idle and eligible for auto-wake. */
    public boolean isSleeping() {
        // Sleeping only counts when wake-on-record is on and no explicit wake is already under
        // way.
        return autoWakeOnRecord && !waking
                && (state == State.CLOSED || state == State.IDLE);
    }

    /** Enable/disable the record-triggered wake for this camera. */
    public void setAutoWakeOnRecord(boolean enabled) {
        autoWakeOnRecord = enabled;
    }

    /** Supply the camera's MAC before any connect. */
    public void setPairedMac(@Nullable String mac) {
        // Null or empty values are ignored, so a known MAC is never overwritten with nothing.
        if (mac == null || mac.isEmpty()) return;
        lastConnectMac = normaliseMac(mac);
    }

    /** The single sleep/wake switch. */
    public void setAllowSleep(boolean allow) {
        // Repeating the same value is a no-op. No disconnect or reconnect happens, and no
        // sleep-state notification is sent.
        if (allowSleep == allow) return;
        allowSleep = allow;

        if (allow) {
            // Drop the link when it is not recording.
            if (!recording && (state == State.CONNECTING || state == State.READY)) {
                // While recording, the link stays up. setRecording(false) later schedules the
                // post-record sleep.
                disconnect();
            }
        } else {
            // Camera must stay awake. Cancel sleep-only timers and reconnect
            // immediately if the link was already dropped.
            main.removeCallbacks(postRecordSleepTask);
            // Pending wake flags are cleared too, because with sleep off there is nothing to wake
            // from.
            waking = false;
            pendingRecordOnReady = false;
            if ((state == State.CLOSED || state == State.IDLE)
                    && lastConnectMac != null) {
                connectBle(lastConnectMac);
            }
        }
        notifySleepStateChanged();
    }

    // ---------------------------------------------------------------------
    // Connection
    // ---------------------------------------------------------------------

    public void connect(@NonNull String address) {
        connectBle(address);
    }

    public void connectBle(@NonNull String address) {
        if (address == null || address.isEmpty()) {
            notifyError("connectBle: empty address");
            return;
        }
        // A second call while connecting or connected is dropped, so it cannot start a parallel
        // attempt.
        if (state == State.CONNECTING || state == State.READY) {
            Log.d(TAG, "connectBle: already " + state);
            return;
        }

        if (!BtUtils.isEnabled(appContext)) {
            notifyError("connectBle: Bluetooth is off");
            // setState is never reached on this path, so the one-shot wake flags must be cleared
            // here, or isWaking would stay true.
            if (waking || pendingRecordOnReady) {
                waking = false;
                pendingRecordOnReady = false;
                notifySleepStateChanged();
            }
            return;
        }

        // Claim the process-wide SDK session before anything else touches it
        // (see {@link #sdkOwner}).
        claimSdkOwnership();

        String mac = normaliseMac(address);
        pendingBleAddress = mac;
        lastConnectMac = mac;
        scanTargetMac = mac;
        // A fresh attempt supersedes anything still completing from the last one.
        final int generation = ++connectGeneration;
        setState(State.CONNECTING);
        // Overall watchdog. It is reset once the advert is found, so the limit counts from
        // whichever happened last.
        main.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);

        // SDK init and device creation run on the BLE executor. Before touching the SDK, the
        // generation is checked again, because a disconnect may land between posting and running.
        CameraBleExecutor.post(() -> {
            if (!isCurrentAttempt(generation)) return;
            try {
                Insta360SdkBridge.ensureInit((Application) appContext);

                // Release any previous SDK device before creating a new one.
                CameraDevice previous = sdkDevice;
                // The shared slot is cleared before releasing, so nothing reads a device that is
                // being released.
                sdkDevice = null;
                if (previous != null) safeRelease(previous);

                CameraDevice created = Insta360SdkBridge.newBleCamera();
                sdkDevice = created;
                // Creation can take time. If the attempt was superseded meanwhile, the fresh
                // device is released here rather than adopted, and the shared slot is emptied.
                if (!isCurrentAttempt(generation)) {
                    sdkDevice = null;
                    safeRelease(created);
                    return;
                }
                device = created;
            } catch (Throwable e) {
                // Errors are reported on main. failConnect ignores them if the generation has
                // already moved on.
                main.post(() -> failConnect(generation, "SDK unavailable: " + describe(e)));
            }
        });
        // Scan for the live advert in parallel and connect once it is found;
        // fall back to a wake-up broadcast if it does not show up in time.
        startReconnectScan(mac, generation);
        // Runs alongside the scan. If the camera is still CONNECTING after 4 s, delayedWakeTask
        // broadcasts a wake packet built from the saved type and serial.
        main.postDelayed(delayedWakeTask, WAKE_FALLBACK_DELAY_MS);
    }

    /** True if {@code generation} still owns the current attempt. */
    private boolean isCurrentAttempt(int generation) {
        // All three must hold: the newest attempt, still CONNECTING, and still holding the SDK. A
        // disconnect, failure, timeout or another client's claim each breaks one of them.
        return generation == connectGeneration
                && state == State.CONNECTING
                && ownsSdk();
    }

    /**
     * Scan for the camera's connectable advert and connect against it once
     * found. Only runs during a connect attempt; {@link #stopWakeUpBleIfActive}
     * stops it.
     */
    private void startReconnectScan(@NonNull String mac, int generation) {
        if (reconnectScanner == null) {
            reconnectScanner = new Insta360Scanner(appContext);
        }
        reconnectScanner.setCallback((scanMac, name, rssi, result) -> {
            String normalised = normaliseMac(scanMac);
            String expected = scanTargetMac;
            // Both sides are normalised and compared case-insensitively. Adverts from any other
            // camera are ignored.
            if (expected == null || !expected.equalsIgnoreCase(normalised)) return;
            // One-shot: stop scanning before connecting so it doesn't re-trigger.
            scanTargetMac = null;
            reconnectScanner.stop();
            Log.d(TAG, "Scanner found " + normalised + " (" + name + " rssi=" + rssi
                    + ") — connecting");
            stopWakeUpBleIfActive();
            // Give the connect a fresh watchdog window from this point.
            main.removeCallbacks(connectTimeoutTask);
            // Example: the advert is seen at 10 s. The 45 s timer posted at start is dropped, and
            // the attempt now fails at 10 + 40 = 50 s at the latest.
            main.postDelayed(connectTimeoutTask, CONNECT_AFTER_FOUND_TIMEOUT_MS);
            CameraBleExecutor.post(() -> {
                if (!isCurrentAttempt(generation)) return;
                CameraDevice current = device;
                // The device is null if SDK creation failed or the attempt was torn down. In
                // either case there is nothing to connect with.
                if (current == null) return;
                try {
                    Insta360SdkBridge.connect(current, Insta360SdkBridge.bleDeviceFrom(result),
                            err -> onConnectResult(generation, current, err));
                } catch (Throwable e) {
                    main.post(() -> failConnect(generation, "connect failed: " + describe(e)));
                }
            });
        });
        reconnectScanner.start();
        Log.d(TAG, "Reconnect scanner start requested for " + mac);
    }

    private void stopReconnectScan() {
        scanTargetMac = null;
        if (reconnectScanner != null) {
            reconnectScanner.stop();
        }
    }

    /** Result of a connect attempt on the current device. */
    private void onConnectResult(int generation, @NonNull CameraDevice at,
                                 @Nullable Throwable error) {
        // The device check also rejects a result for a device object that was replaced, even if
        // the generation happened to match.
        if (!isCurrentAttempt(generation) || at != device) {
            Log.d(TAG, "connect result for an abandoned attempt — ignored");
            return;
        }
        if (error != null) {
            failConnect(generation, "Camera connect error: " + describe(error));
            return;
        }
        // From here on the watchdog must not fire. The wake broadcast and scan are no longer
        // needed.
        main.removeCallbacks(connectTimeoutTask);
        pendingBleAddress = null;
        stopWakeUpBleIfActive();

        // Listeners are registered before the snapshot, so events that arrive while the snapshot
        // is being read are not lost.
        registerDeviceListeners(at);
        Insta360SdkBridge.readSnapshot(at, (info, err) -> {
            if (!isCurrentAttempt(generation) || at != device) return;
            if (info != null) {
                applySnapshot(info);
            } else {
                Log.w(TAG, "camera snapshot failed: " + describe(err));
            }
            // Restore the user's last-picked lens when it differs from the
            // camera's current one. If the lens change is rejected, keep the
            // camera's current lens rather than failing the whole connect.
            Insta360Lens rememberedLens = storedLens();
            // The lens is switched only if it differs from the current one, is offered by this
            // model, and no recording is running. Otherwise the connect finishes with the camera's
            // lens.
            if (rememberedLens != null
                    && rememberedLens != cameraLens
                    && supportedLenses.contains(rememberedLens)
                    && !recording) {
                Insta360SdkBridge.setLens(at, rememberedLens.sdkMode, (newModes, lensErr) -> {
                    if (!isCurrentAttempt(generation) || at != device) return;
                    if (lensErr == null) {
                        cameraLens = rememberedLens;
                        supportedModes = toModes(newModes);
                    } else {
                        Log.w(TAG, "lens " + rememberedLens + " not applied: " + describe(lensErr));
                    }
                    // finishConnect is reached on both success and failure of the lens change, so
                    // a rejected lens never blocks READY.
                    finishConnect();
                });
                return;
            }

            finishConnect();
        });
    }

    private void finishConnect() {
        // The persisted mode is pushed before READY is set, so a pending wake-on-record, which
        // fires on READY, starts with that mode already requested.
        validatePersistedMode();

        setState(State.READY);
        publishState();
    }

    /** A connect attempt failed or timed out. */
    private void failConnect(int generation, @NonNull String message) {
        // Stale or already-settled attempts are ignored, so a late SDK error cannot close a
        // connection that has since reached READY.
        if (generation != connectGeneration || state != State.CONNECTING) return;
        main.removeCallbacks(connectTimeoutTask);
        pendingBleAddress = null;
        // Invalidate every handler still in flight for this attempt, and let go
        // of a device only if this client still owns the SDK session.
        ++connectGeneration;
        boolean owned = ownsSdk();
        // Without ownership, the SDK session belongs to another client. Its wake broadcast and
        // device are left alone.
        stopWakeUpBleIfActive0(owned);
        if (owned) releaseOwnDevice();
        notifyError(message);
        setState(State.CLOSED);
    }

    public void disconnect() {
        main.removeCallbacks(connectTimeoutTask);
        pendingBleAddress = null;
        // disconnect always advances the generation, even when idle, so any in-flight connect
        // continuation is discarded.
        ++connectGeneration;
        boolean owned = ownsSdk();
        stopWakeUpBleIfActive0(owned);
        if (owned) {
            // Ownership is given up so the next claimSdkOwnership finds no previous holder and
            // does not call onSdkOwnershipLost on this client.
            sdkOwner = null;
            releaseOwnDevice();
        }
        // Cleared even when not the owner, so this client never acts on a device it no longer
        // holds.
        device = null;
        setState(State.CLOSED);
    }

    /**
     * Release the current SDK device exactly once, on the SDK thread. Taking the
     * reference synchronously here means a racing disconnect can never
     * double-release it.
     */
    private void releaseOwnDevice() {
        // The field is read and nulled on the calling thread. A second caller then sees null and
        // returns, so the release is posted at most once.
        CameraDevice target = device;
        device = null;
        if (target == null) return;
        CameraBleExecutor.post(() -> {
            // The shared slot is cleared only if it still points at this device. A newer connect
            // may already have installed its own device there.
            if (sdkDevice == target) sdkDevice = null;
            safeRelease(target);
        });
    }

    private static void safeRelease(@NonNull CameraDevice target) {
        try {
            target.release();
        } catch (Throwable t) {
            Log.w(TAG, "camera release failed: " + describe(t));
        }
    }

    private void tryWakeUpFromPrefs(@Nullable String address) {
        if (address == null) return;
        String raw = prefs.getString(KEY_CAMERA_TYPE_PREFIX + address, null);
        String serial = prefs.getString(KEY_CAMERA_SERIAL_PREFIX + address, null);
        CameraType cameraType = Insta360SdkBridge.cameraTypeFor(raw);

        // A wake packet needs a known camera type and at least six serial characters. Otherwise
        // nothing is sent.
        if (cameraType == CameraType.UNKNOWN || serial == null || serial.length() < 6) {
            Log.d(TAG, "tryWakeUpFromPrefs: no usable type/serial for " + address);
            return;
        }
        // The wake-up packet carries the last six characters of the serial.
        String suffix = serial.substring(serial.length() - 6);
        // The current generation is captured, not incremented: the wake belongs to the attempt
        // already in progress.
        final int generation = connectGeneration;
        // Set before posting, so a stop that races the post still sends stopWakeUp.
        wakeUpBleActive = true;
        CameraBleExecutor.post(() -> {
            CameraDevice current = device;
            // If the attempt ended or the device was never created, no packet is sent. The active
            // flag is then cleared by the next stop.
            if (!isCurrentAttempt(generation) || current == null) return;
            try {
                current.bleWakeUp(cameraType, suffix, new BleWakeUpListener() {
                    @Override public void onWakeUpSuccess() {
                        Log.d(TAG, "Wake-up beacon up for " + cameraType + "/" + suffix);
                    }
                    @Override public void onWakeUpError(int code) {
                        Log.w(TAG, "wake-up broadcast failed (code " + code + ")");
                    }
                });
            } catch (Throwable t) {
                Log.w(TAG, "wake-up broadcast failed: " + describe(t));
            }
        });
    }

    /**
     * Cancels any pending (delayed) wake-up and the reconnect scan and, if we
     * have actually started a wake-up broadcast, stops it.
     */
    private void stopWakeUpBleIfActive() {
        stopWakeUpBleIfActive0(true);
    }

    /** See {@link #stopWakeUpBleIfActive}. */
    private void stopWakeUpBleIfActive0(boolean releaseDevice) {
        main.removeCallbacks(delayedWakeTask);
        stopReconnectScan();
        // Cancelling the timer and scan is always done. stopWakeUp reaches the SDK only when a
        // broadcast was actually started.
        if (!wakeUpBleActive) return;
        wakeUpBleActive = false;
        // On the abandon path the SDK belongs to the new owner — never touch it.
        if (!releaseDevice) return;
        CameraBleExecutor.post(Insta360SdkBridge::stopWakeUp);
    }

    // ---------------------------------------------------------------------
    // Capture mode
    // ---------------------------------------------------------------------

    public @NonNull Insta360Mode getCaptureMode() {
        return getLastPersistedMode();
    }

    /**
     * The mode is persisted even when offline. validatePersistedMode pushes it on the next
     * connect.
     */
    public void setCaptureMode(@Nullable Insta360Mode mode) {
        if (mode == null) return;
        // The mode is saved before the listener is told, so getCaptureMode already returns the new
        // mode inside onCaptureModeChanged.
        saveLastMode(mode);
        Listener l = listener;
        if (l != null) main.post(() -> l.onCaptureModeChanged(mode));

        // Apply immediately if idle + ready.
        if (state == State.READY && !recording) {
            pushModeToCamera(mode);
        }
    }

    public @NonNull List<Insta360Mode> getSupportedCaptureModes() {
        return supportedModes;
    }

    /** The lenses this camera offers — empty for single-lens cameras. */
    public @NonNull List<Insta360Lens> getSupportedLenses() {
        return supportedLenses;
    }

    /** The lens currently in use: the user's remembered pick, else the camera's. */
    public @Nullable Insta360Lens getLens() {
        Insta360Lens stored = storedLens();
        if (stored != null) return stored;
        return cameraLens;
    }

    /**
     * Remember {@code lens} for this camera and, when connected and idle, switch
     * to it now: the mode list is re-read and the persisted capture mode is
     * re-applied. Safe to call pre-connect.
     */
    public void setLens(@Nullable Insta360Lens lens, @Nullable Runnable onApplied) {
        if (lens == null) return;
        // The lens is stored per camera MAC. With no MAC yet, it is not persisted.
        String key = lastConnectMac;
        if (key != null) {
            prefs.edit().putString(KEY_LENS_PREFIX + key, lens.name()).apply();
        }

        CameraDevice current = device;
        // When offline, busy or recording, only the stored pick changes. The restore step in
        // onConnectResult applies it on the next connect.
        if (state != State.READY || current == null || recording) {
            // Offline: picked up by the restore-on-connect path.
            if (onApplied != null) main.post(onApplied);
            return;
        }
        final int generation = connectGeneration;
        Insta360SdkBridge.setLens(current, lens.sdkMode, (modes, err) -> {
            // A result for a superseded connection or a replaced device is dropped, and in that
            // case onApplied is never called.
            if (generation != connectGeneration || current != device) return;
            if (err != null) {
                notifyError("setLens " + lens + " failed: " + describe(err));
            } else {
                cameraLens = lens;
                supportedModes = toModes(modes);
                validatePersistedMode();
            }
            if (onApplied != null) onApplied.run();
        });
    }

    /** The user's stored lens pick for the current camera. */
    private @Nullable Insta360Lens storedLens() {
        String key = lastConnectMac;
        if (key == null) return null;
        return Insta360Lens.fromStored(prefs.getString(KEY_LENS_PREFIX + key, null));
    }

    /**
     * The lens SDK mode to push alongside a capture mode, or null when the
     * current selection should be left untouched (single-lens cameras, or a
     * stored lens this model does not offer).
     */
    private @Nullable SensorMode chosenLensSdk() {
        Insta360Lens stored = storedLens();
        // A stored lens this model does not offer yields null, so applyMode leaves the camera's
        // lens unchanged.
        if (stored == null || !supportedLenses.contains(stored)) return null;
        return stored.sdkMode;
    }

    /** User preference: request HDR video when recording from normal video mode. */
    public boolean isHdrRecordEnabled() {
        return prefs.getBoolean(KEY_HDR_RECORD, false);
    }

    /** Persist the HDR request and, when safe, immediately apply it. */
    public void setHdrRecordEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_HDR_RECORD, enabled).apply();
        // HDR only affects RECORD_NORMAL, so the mode is re-pushed only when that mode is selected
        // and the camera is idle.
        if (state == State.READY && !recording
                && getCaptureMode() == Insta360Mode.RECORD_NORMAL) {
            pushModeToCamera(Insta360Mode.RECORD_NORMAL);
        }
    }

    /** Persisted per-camera HDR support cache, populated after a mode apply. */
    public boolean isHdrVideoSupported() {
        String mac = lastConnectMac;
        return mac != null && prefs.getBoolean(KEY_HDR_VIDEO_PREFIX + mac, false);
    }

    private void rememberHdrVideoSupport(boolean enabled) {
        String mac = lastConnectMac;
        if (mac != null) {
            prefs.edit().putBoolean(KEY_HDR_VIDEO_PREFIX + mac, enabled).apply();
        }
        // If the camera reports no HDR video support, the user's HDR request is turned off as
        // well, and listeners get the mode again so they can refresh.
        if (!enabled && isHdrRecordEnabled()) {
            prefs.edit().putBoolean(KEY_HDR_RECORD, false).apply();
            Listener l = listener;
            if (l != null) l.onCaptureModeChanged(getCaptureMode());
        }
    }

    private boolean hdrWantedFor(@NonNull Insta360Mode mode) {
        return mode == Insta360Mode.RECORD_NORMAL && isHdrRecordEnabled();
    }

    /** Start/stop recording based on current mode. */
    public void toggleRecording() {
        Log.d(TAG, "toggleRecording() — state=" + state + " recording=" + recording
                + " sdCard=" + sdCardEnabled + " mode=" + getCaptureMode());
        if (state != State.READY) {
            // Wake-on-record: reconnect a closed camera and record once READY.
            if ((state == State.CLOSED || state == State.IDLE)) {
                if (lastConnectMac == null) {
                    notifyError("wake-on-record: no saved MAC for this camera");
                    return;
                }
                // Both flags are set before connectBle. Its READY transition in setState then sees
                // pendingRecordOnReady and re-runs this method.
                pendingRecordOnReady = true;
                waking = true;
                notifySleepStateChanged();
                connectBle(lastConnectMac);
                return;
            }
            notifyError("toggleRecording: camera not ready (" + state + ")");
            return;
        }
        if (recording) {
            stopWork();
        } else {
            startWork();
        }
    }

    /**
     * True while READY when the SDK device is gone or reports itself
     * disconnected. False if the check itself throws.
     */
    public boolean isLinkReportedDead() {
        if (state != State.READY) return false;
        CameraDevice current = device;
        // A READY state without a device counts as dead. A throwing check counts as alive, so
        // errors never force a teardown.
        if (current == null) return true;
        try {
            return !current.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    public void startWork() {
        Insta360Mode mode = getCaptureMode();
        Log.d(TAG, "startWork() — sdCard=" + sdCardEnabled + " mode=" + mode);
        CameraDevice current = device;
        if (state != State.READY || current == null) {
            notifyError("startWork: camera not ready");
            return;
        }
        // Only refuse when a storage reading has actually said there is no card.
        if (storageKnown && !sdCardEnabled) {
            notifyError("startWork: SD card not present");
            return;
        }
        List<Insta360Mode> supportedModes = this.supportedModes;
        if (!mode.isSdkCaptureSupported()
                || (!supportedModes.isEmpty() && !supportedModes.contains(mode))) {
            notifyError("Mode " + mode + " not supported by this camera. Supported: "
                    + supportedModes);
            return;
        }
        // Re-apply the mode on every start so the latest selection wins.
        final int generation = connectGeneration;
        Insta360SdkBridge.applyMode(current, chosenLensSdk(), mode.sdkMode, hdrWantedFor(mode),
                (hdrSupported, err) -> {
            if (generation != connectGeneration || current != device) return;
            if (hdrSupported != null) rememberHdrVideoSupport(hdrSupported);
            // A failed mode change does not stop capture. Recording starts in whatever mode the
            // camera is in.
            if (err != null) {
                notifyError("startWork: could not set " + mode + ": " + describe(err));
            }
            Insta360SdkBridge.startCapture(current, captureError -> {
                if (captureError != null) {
                    notifyError("startWork error: " + describe(captureError));
                    return;
                }
                // The capture status listener also flips the flag; for
                // continuous modes set it here too.
                if (mode.isContinuous()) {
                    setRecording(true);
                }
            });
        });
    }

    public void stopWork() {
        Insta360Mode mode = getCaptureMode();
        Log.d(TAG, "stopWork() — mode=" + mode);
        CameraDevice current = device;
        if (state != State.READY || current == null) {
            notifyError("stopWork: camera not ready");
            return;
        }
        Insta360SdkBridge.stopCapture(current, error -> {
            if (error != null) {
                notifyError("stopWork error: " + describe(error));
                return;
            }
            setRecording(false);
        });
    }

    // ---------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------

    private void registerDeviceListeners(@NonNull CameraDevice d) {
        d.registerDisconnectListener(new DisconnectListener() {
            @Override public void onDisconnect(Throwable err) {
                // Callbacks from a released or superseded device, or arriving after another client
                // took the SDK, are ignored.
                if (d != device || !ownsSdk()) return; // a dropped superseded/abandoned camera is not ours
                // Treat every transport drop as terminal: invalidate in-flight
                // continuations, release our handle, and close.
                String reason = describe(err);
                Log.w(TAG, "camera link dropped: " + reason);
                // The generation is bumped before release, so pending snapshot or mode callbacks
                // for this link are discarded.
                ++connectGeneration;
                stopWakeUpBleIfActive();
                releaseOwnDevice();
                setRecording(false);
                setState(State.CLOSED);
            }
        });

        d.getSystem().registerBatteryListener(new BatteryListener() {
            @Override public void onBatteryLevelChange(BatteryData data) {
                if (d != device || !ownsSdk()) return;
                if (data != null) {
                    applyBattery(Insta360SdkBridge.batteryPercent(data), data.isCharging());
                }
            }
            @Override public void onLowBatteryWarning() {
                if (d == device && ownsSdk()) {
                    notifyError("Camera battery low");
                }
            }
        });

        d.getSystem().registerStorageStatusListener(new StorageStateListener() {
            @Override public void onStorageStateListChanged(List<StorageData> states) {
                if (d != device || !ownsSdk()) return;
                Insta360SdkBridge.Storage storage = Insta360SdkBridge.pickStorage(states);
                if (storage != null) applyStorage(storage);
            }
        });

        d.getCapture().registerCaptureStatusListener(new CaptureStatusListener() {
            @Override public void onCaptureStarting(FunctionMode m) {
                if (d != device || !ownsSdk()) return;
                Log.d(TAG, "onCaptureStarting " + m);
                setRecording(true);
            }
            @Override public void onCaptureWorking(FunctionMode m) {
                if (d != device || !ownsSdk()) return;
                Log.d(TAG, "onCaptureWorking " + m);
                setRecording(true);
            }
            @Override public void onCaptureStopping(FunctionMode m) {
                Log.d(TAG, "onCaptureStopping " + m);
            }
            @Override public void onCaptureFinish(FunctionMode m, List<String> files) {
                if (d != device || !ownsSdk()) return;
                Log.d(TAG, "onCaptureFinish " + m + " — "
                        + (files == null ? 0 : files.size()) + " file(s)");
                setRecording(false);
                Listener l = listener;
                if (l != null) {
                    // A null file list is reported as an empty array, never null.
                    String[] paths = files != null ? files.toArray(new String[0]) : new String[0];
                    l.onCaptureFinished(paths);
                }
            }
            @Override public void onCaptureError(FunctionMode m, Throwable err) {
                if (d != device || !ownsSdk()) return;
                Log.w(TAG, "onCaptureError " + m + ": " + describe(err));
                setRecording(false);
                notifyError("Capture error: " + describe(err));
            }
            @Override public void onCaptureTimeChanged(FunctionMode m, long seconds) {
                Log.v(TAG, "onCaptureTimeChanged " + seconds);
            }
            @Override public void onCaptureCountChanged(FunctionMode m, int count) {
                Log.v(TAG, "onCaptureCountChanged " + count);
            }
            @Override public void onCaptureSubStatusChanged(FunctionMode m,
                                                            CameraCaptureStatus.SubStatus status) {
                Log.v(TAG, "onCaptureSubStatusChanged " + status);
            }
        });
    }

    // ---------------------------------------------------------------------
    // State mutators
    // ---------------------------------------------------------------------

    private void applyBattery(int percent, boolean charging) {
        batteryPercent = percent;
        // The change is computed before overwriting, so onBatteryChargingChanged fires only on a
        // real flip. The level is reported every time.
        boolean chargingChanged = batteryCharging != charging;
        batteryCharging = charging;
        Listener l = listener;
        if (l != null) {
            l.onBatteryLevelChanged(percent);
            if (chargingChanged) l.onBatteryChargingChanged(charging);
        }
    }

    private void applyStorage(@NonNull Insta360SdkBridge.Storage storage) {
        storageFree = storage.freeBytes;
        storageTotal = storage.totalBytes;
        // The first reading after a connect always reports the card state, even if it matches the
        // disconnect default.
        boolean cardChanged = !storageKnown || sdCardEnabled != storage.cardPresent;
        sdCardEnabled = storage.cardPresent;
        storageKnown = true;
        Listener l = listener;
        if (l != null) {
            l.onStorageChanged(storageFree, storageTotal);
            if (cardChanged) l.onSDCardStateChanged(sdCardEnabled);
        }
    }

    private void setRecording(boolean value) {
        // Always flip the flag and invoke listeners on main.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> setRecording(value));
            return;
        }
        if (recording == value) return;
        recording = value;
        Listener l = listener;
        if (l != null) l.onRecordingStateChanged(value);
        // After recording ends, schedule a disconnect if sleep is allowed.
        if (!value && allowSleep) {
            // Repeated stops keep a single pending timer. Example: a stop at t, then another at t
            // + 2 s, leaves one disconnect due at t + 5 s.
            main.removeCallbacks(postRecordSleepTask);
            main.postDelayed(postRecordSleepTask, POST_RECORD_SLEEP_DELAY_MS);
        }
    }

    /**
     * Fired POST_RECORD_SLEEP_DELAY_MS after recording stops. Disconnects if
     * sleep is still allowed and we're not actively capturing again.
     */
    private void maybeSleepAfterRecord() {
        if (!allowSleep || recording) return;
        // Already closed or idle means there is nothing to drop.
        if (state != State.READY && state != State.CONNECTING) return;
        disconnect();
    }

    /** Connect timed out: fail the current attempt. */
    private void onConnectTimeout() {
        if (state != State.CONNECTING) return;
        failConnect(connectGeneration, "Connect timed out");
    }

    private void applySnapshot(@NonNull Insta360SdkBridge.Snapshot info) {
        // A negative percent means the snapshot had no battery reading, so the last known values
        // are kept.
        if (info.batteryPercent >= 0) {
            batteryPercent = info.batteryPercent;
            batteryCharging = info.charging;
        }
        if (info.storage != null) {
            storageFree = info.storage.freeBytes;
            storageTotal = info.storage.totalBytes;
            sdCardEnabled = info.storage.cardPresent;
            storageKnown = true;
        }
        if (!info.firmware.equals(firmwareVersion)) {
            firmwareVersion = info.firmware;
            Listener l = listener;
            // An empty firmware string is stored but not announced.
            if (l != null && !info.firmware.isEmpty()) l.onFirmwareVersionChanged(info.firmware);
        }
        cameraType = info.cameraType;
        cameraSerial = info.serial;
        supportedModes = toModes(info.supportedModes);

        // Only offer the selector when there is a real choice.
        List<Insta360Lens> lenses = new ArrayList<>();
        for (SensorMode sdk : info.supportedLenses) {
            Insta360Lens lens = Insta360Lens.fromSdk(sdk);
            if (lens != null) lenses.add(lens);
        }
        // A single-lens camera gives an empty list, which hides the selector, and chosenLensSdk
        // then returns null.
        supportedLenses = lenses.size() > 1
                ? Collections.unmodifiableList(lenses) : Collections.emptyList();
        cameraLens = Insta360Lens.fromSdk(info.currentLens);

        // Adopt the camera's current capture state.
        setRecording(info.working);

        // Remember type/serial so a later wake-up can use them.
        String mac = lastConnectMac;
        // The values are saved only when both type and serial are present. tryWakeUpFromPrefs
        // needs both.
        if (mac != null && !info.cameraType.isEmpty() && !info.serial.isEmpty()) {
            prefs.edit()
                    .putString(KEY_CAMERA_TYPE_PREFIX + mac, info.cameraType)
                    .putString(KEY_CAMERA_SERIAL_PREFIX + mac, info.serial)
                    .apply();
            Log.d(TAG, "Saved wake-up info for " + mac + ": "
                    + info.cameraType + " / " + info.serial);
        }
    }

    /**
     * Push the persisted capture mode to the camera, falling back to a
     * supported mode when the camera does not offer it.
     */
    private void validatePersistedMode() {
        List<Insta360Mode> supported = supportedModes;
        Log.d(TAG, "Supported capture modes: " + supported);

        Insta360Mode persisted = getLastPersistedMode();
        // A persisted HDR_RECORD is converted to RECORD_NORMAL with the HDR preference set, and
        // both are saved.
        if (persisted == Insta360Mode.HDR_RECORD) {
            persisted = Insta360Mode.RECORD_NORMAL;
            saveLastMode(persisted);
            prefs.edit().putBoolean(KEY_HDR_RECORD, true).apply();
        }
        // An empty list means nothing is known, so the persisted mode is pushed unchanged rather
        // than replaced.
        if (supported.isEmpty() || supported.contains(persisted)) {
            if (supported.isEmpty()) {
                Log.w(TAG, "validatePersistedMode: supported list empty, keeping " + persisted);
            }
            pushModeToCamera(persisted);
            return;
        }

        // Fallback order: RECORD_NORMAL, then the first user-selectable RECORD* mode, then any
        // user-selectable mode, then the first listed mode.
        Insta360Mode fallback = null;
        if (supported.contains(Insta360Mode.RECORD_NORMAL)) fallback = Insta360Mode.RECORD_NORMAL;
        if (fallback == null) {
            for (Insta360Mode m : supported) {
                if (Insta360Modes.isUserSelectable(m) && m.name().startsWith("RECORD")) {
                    fallback = m;
                    break;
                }
            }
        }
        if (fallback == null) {
            for (Insta360Mode m : supported) {
                if (Insta360Modes.isUserSelectable(m)) {
                    fallback = m;
                    break;
                }
            }
        }
        // supported is non-empty here, because the empty case returned above, so get(0) cannot
        // fail.
        if (fallback == null) fallback = supported.get(0);

        Log.w(TAG, "Persisted mode " + persisted + " not supported — falling back to " + fallback);
        saveLastMode(fallback);
        pushModeToCamera(fallback);

        Listener l = listener;
        if (l != null) l.onCaptureModeChanged(fallback);
    }

    /** Push the mode (and chosen lens / HDR request) to the camera when idle. */
    private void pushModeToCamera(@Nullable Insta360Mode mode) {
        CameraDevice current = device;
        // Mode pushes are skipped while recording. startWork re-applies the mode on the next start
        // instead.
        if (current == null || mode == null || recording) return;
        final int generation = connectGeneration;
        Insta360SdkBridge.applyMode(current, chosenLensSdk(), mode.sdkMode, hdrWantedFor(mode), (hdrSupported, err) -> {
            if (generation != connectGeneration || current != device) return;
            if (hdrSupported != null) rememberHdrVideoSupport(hdrSupported);
            if (err != null) {
                Log.w(TAG, "pushModeToCamera " + mode + " failed: " + describe(err));
            }
        });
    }

    private void publishState() {
        Listener l = listener;
        if (l == null) return;
        l.onBatteryLevelChanged(batteryPercent);
        l.onBatteryChargingChanged(batteryCharging);
        l.onStorageChanged(storageFree, storageTotal);
        l.onSDCardStateChanged(sdCardEnabled);
        if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
            l.onFirmwareVersionChanged(firmwareVersion);
        }
        Insta360Mode mode = getCaptureMode();
        if (mode != null) l.onCaptureModeChanged(mode);
    }

    private void setState(@NonNull State newState) {
        if (state == newState) return;
        state = newState;
        Log.d(TAG, "State → " + newState);
        // On close, per-connection knowledge is reset, so a stale card state or stale mode/lens
        // lists cannot gate the next connection.
        if (newState == State.CLOSED || newState == State.IDLE) {
            storageKnown = false;
            supportedModes = Collections.emptyList();
            supportedLenses = Collections.emptyList();
            cameraLens = null;
        }
        Listener l = listener;
        if (l != null) l.onStateChanged(newState);
        // An auto-wake that was in flight finished: start the recording the
        // user asked for, or clear the one-shot flags if the connect failed.
        if (newState == State.READY && pendingRecordOnReady) {
            pendingRecordOnReady = false;
            waking = false;
            notifySleepStateChanged();
            // Run after this state change completes.
            main.post(this::toggleRecording);
        } else if ((newState == State.CLOSED || newState == State.IDLE)
                && (waking || pendingRecordOnReady)) {
            waking = false;
            pendingRecordOnReady = false;
            notifySleepStateChanged();
        }
    }

    private void notifySleepStateChanged() {
        Listener l = listener;
        if (l != null) main.post(l::onSleepStateChanged);
    }

    private void notifyError(@NonNull String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> notifyError(message));
            return;
        }
        Log.w(TAG, message);
        Listener l = listener;
        if (l != null) l.onError(message);
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private static @NonNull List<Insta360Mode> toModes(@Nullable List<FunctionMode> source) {
        List<Insta360Mode> out = new ArrayList<>();
        // A null source gives an empty list. SDK modes with no Insta360Mode mapping are dropped.
        if (source == null) return Collections.unmodifiableList(out);
        for (FunctionMode fm : source) {
            Insta360Mode m = Insta360Mode.fromSdk(fm);
            if (m != null) out.add(m);
        }
        return Collections.unmodifiableList(out);
    }

    private @NonNull Insta360Mode getLastPersistedMode() {
        // With nothing stored, or an unrecognised value, RECORD_NORMAL is used.
        return Insta360Mode.fromStored(prefs.getString(KEY_LAST_MODE, null), Insta360Mode.RECORD_NORMAL);
    }

    private void saveLastMode(@NonNull Insta360Mode mode) {
        prefs.edit().putString(KEY_LAST_MODE, mode.name()).apply();
    }

    private static @NonNull String describe(@Nullable Throwable t) {
        if (t == null) return "unknown";
        String msg = t.getMessage();
        // Example: an exception of class IOException with message "timeout" gives "IOException:
        // timeout". Without a message, just the class name.
        return t.getClass().getSimpleName() + (msg != null ? ": " + msg : "");
    }

    private static @Nullable String normaliseMac(@Nullable String mac) {
        return mac == null ? null : mac.trim().toUpperCase();
    }
}
