/*
 * Manages one BLE-connected camera through the SDK wrapper, from connecting through recording to
 * tearing down. connectBle claims the process-wide session, creates the device on the background
 * runner and starts a scan. A scan hit connects, and onConnectResult then registers the SDK
 * listeners, reads a status snapshot, may re-apply the saved lens and ends in onReady, which
 * validates the modes and goes READY. Every async step compares the connectAttempt it captured
 * with the current one, and the camera with cameraDevice, so work from an abandoned attempt or a
 * lost session is dropped. Capture mode, Road Mode, HDR, lens and wake-up data live in
 * SharedPreferences, partly keyed by camera address. While recording, GPS fixes are pushed once a
 * second, and the camera clock is set once per session.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import android.app.Application;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.melsatra.sdk.camera.api.CameraDevice;
import com.melsatra.sdk.camera.api.param.listener.BatteryListener;
import com.melsatra.sdk.camera.api.param.listener.CaptureStatusListener;
import com.melsatra.sdk.camera.api.param.listener.DisconnectListener;
import com.melsatra.sdk.camera.api.param.listener.StorageStateListener;
import com.melsatra.sdk.camera.core.model.CameraType;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.capture.CameraCaptureStatus;
import com.melsatra.sdk.camera.core.model.option.BatteryData;
import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.renvaren.dmdplayground.devices.camera.BackgroundRunner;
import com.renvaren.dmdplayground.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("ExtractMethodRecommender")
public final class Insta360Client {
    private static final String TAG = "INSTA360-CLIENT";

    // Only one client owns the SDK session at a time.
    @Nullable private static volatile Insta360Client activeInstance;
    // Device created by the SDK, kept so that a later connect can release it.
    @Nullable private static volatile CameraDevice pendingDevice;
    private final Context context;
    /**
     * Holds last_capture_mode, road_capture_mode, road_mode_enabled, hdr_record_enabled and
     * road_hdr_enabled, plus per-address keys for lens, camera type, serial and HDR video support.
     */
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts at IDLE. connectBle sets CONNECTING, onReady sets READY, and disconnect, failConnect,
     * a dropped link or a claimed session set CLOSED.
     */
    private volatile ConnectionState state = ConnectionState.IDLE;

    private volatile boolean recording = false;
    /**
     * -1 means no reading yet. applyStatus copies only non-negative levels, so a snapshot without
     * battery data keeps the previous value.
     */
    private volatile int batteryLevel = -1;
    private volatile boolean charging = false;
    private volatile long freeSpace = 0;
    private volatile long totalSpace = 0;
    private volatile boolean sdCardPresent = false;
    /**
     * Until a storage reading arrives, startWork does not block on a missing SD card, and
     * updateStorage always reports the SD flag the first time.
     */
    private volatile boolean storageKnown = false;
    private volatile String cameraModel = "";
    private volatile String cameraType = "";
    private volatile String cameraSerial = "";
    /**
     * An empty list means the modes are unknown. validatePersistedMode then keeps the stored mode,
     * and startWork accepts any capture-capable mode.
     */
    private volatile List<CaptureMode> captureModes = Collections.emptyList();
    /**
     * Filled only when the camera reports more than one lens. Otherwise it stays empty, and
     * getSensorMode returns null.
     */
    private volatile List<CameraLens> lensModes = Collections.emptyList();
    private volatile CameraLens currentLens;
    private volatile boolean roadCapable = false;
    /**
     * Set by applyPendingMode when a mode change arrives during a recording, and consumed by
     * setRecording(false) once the camera is free.
     */
    private volatile boolean modeChangePending = false;
    /**
     * True from the moment tryWakeUp posts a broadcast until cancelConnectWork clears it. Only
     * then can the SDK broadcast be stopped.
     */
    private volatile boolean wakeUpPending = false;
    private final Runnable connectTimeout = this::onConnectTimeout;
    /** Bumped per connect attempt; stale callbacks and queued work compare against it. */
    private volatile int connectAttempt = 0;
    /**
     * When true, the BLE link is kept down between recordings. Enabling it disconnects an idle
     * session, and each recording end schedules reconnectTask.
     */
    private volatile boolean keepAlive = false;
    private volatile boolean wakeOnRecord = false;
    /**
     * Set together with wakeRequested by toggleRecording when no session exists. setState clears
     * both when the session becomes READY or is lost.
     */
    private volatile boolean recordRequested = false;
    private volatile boolean wakeRequested = false;
    /**
     * retryConnect only disconnects, and only with keepAlive on and no recording running; it
     * starts no new connection.
     */
    private final Runnable reconnectTask = this::retryConnect;

    @Nullable private volatile CameraDevice cameraDevice;
    /**
     * Normalized address of the last camera. It survives disconnect, so toggleRecording and
     * setKeepAlive(false) can reconnect, and it keys the per-camera preferences.
     */
    private volatile String cameraAddress;
    @Nullable private volatile String connectingAddress;
    @Nullable private Insta360Scanner bleScanner;
    /**
     * Cleared by the first matching scan result, so only one result starts a GATT connect per
     * attempt. stopScan also clears it.
     */
    @Nullable private volatile String scanTargetAddress;
    @Nullable private volatile LocationSource locationSource;
    private volatile boolean gpsEnabled = true;
    /**
     * Reset at the start of each recording. It decides whether a fix is new enough to send and
     * whether the camera has refused GPS for this recording.
     */
    private final GpsSampleFilter gpsTracker = new GpsSampleFilter();
    private final Runnable gpsUpdateTask = this::pushGpsUpdate;
    /**
     * True while a pushGps call is outstanding, so one-second ticks skip sending instead of
     * stacking calls.
     */
    private boolean gpsPending = false;
    /**
     * Applied to every GPS sample through shiftTime. setGpsClockOffset stores it quantized.
     */
    private volatile long gpsClockOffset = 0;
    private final Runnable clockSyncTask = this::syncClock;
    /**
     * The connectAttempt whose session already had its clock set. -1 matches no attempt, and each
     * new attempt number allows one more sync.
     */
    private int lastClockSync = -1;

    /**
     * Posted 4 s after connectBle and removed by cancelConnectWork once the scan finds the camera
     * or the attempt ends.
     */
    private final Runnable wakeUpTask = () -> {
        // A connect that already succeeded, failed or was canceled leaves CONNECTING, so a late
        // run of this task broadcasts nothing.
        if (state != ConnectionState.CONNECTING || cameraAddress == null) {
            return;
        }
        Log.d(TAG, "Camera did not show up in 4s — broadcasting wake packet");
        tryWakeUp(cameraAddress);
    };

    /**
     * Each use copies the field into a local first, so a setListener(null) between the null check
     * and the call cannot throw.
     */
    @Nullable private CameraListener listener;

    public Insta360Client(Context context) {
        // The application context is kept because connectBle casts it to Application for SDK init.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("insta360_client", Context.MODE_PRIVATE);
    }

    private static String normalizeAddress(String address) {
        if (address == null) {
            return null;
        }
        // For example " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF", so the scan match and the
        // per-address preference keys agree however the address was typed.
        return address.trim().toUpperCase();
    }

    /** The Road Mode target when Road Mode is active and set, else the base mode. */
    private static CaptureMode chooseActiveMode(boolean roadCapable, boolean roadEnabled, CaptureMode base,
            CaptureMode road) {
        // All three conditions must hold. With Road Mode capable and enabled but no road mode
        // stored (road null), the base mode is returned.
        if (roadCapable && roadEnabled && road != null) {
            return road;
        }
        return base;
    }

    /** Keep the road mode if supported; else prefer the looper, else the given base mode. */
    private static CaptureMode resolveRoadMode(List<CaptureMode> supported, CaptureMode road, CaptureMode base) {
        // A null or empty list means support is unknown, so the road mode is kept. For example,
        // with supported [RECORD_NORMAL] and road absent from it, LOOPER_RECORDING is not in the
        // list either, so base is returned.
        if (supported != null && !supported.isEmpty() && !supported.contains(road)) {
            CaptureMode looper = CaptureMode.LOOPER_RECORDING;
            if (supported.contains(looper) && ModeListBuilder.isSupported(looper)) {
                return looper;
            }
            return base;
        }
        return road;
    }

    /**
     * Every failure is swallowed and logged, so a release on the background runner never aborts
     * the task that called it.
     */
    private static void releaseDevice(CameraDevice device) {
        try {
            device.release();
        } catch (Throwable e) {
            Log.w(TAG, "camera release failed: " + describeError(e));
        }
    }

    private static String describeError(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = error.getMessage();
        // For example, an exception of class IOException with message "timeout" gives
        // "IOException: timeout", and one without a message gives just "IOException".
        return error.getClass().getSimpleName().concat(message != null ? ": ".concat(message) : "");
    }

    public static long[] getGpsStats() {
        // A static call into the filter's class-level data; it reads nothing from any client
        // instance.
        return GpsSampleFilter.offsetSteps();
    }

    /** Whether the state says READY while the camera link is actually gone. */
    public boolean needsReconnect() {
        // Only a READY state can be stale. A null device counts as gone, but an exception from
        // isConnected counts as still connected.
        if (state != ConnectionState.READY) {
            return false;
        }
        CameraDevice camera = cameraDevice;
        if (camera == null) {
            return true;
        }
        try {
            return !camera.isConnected();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * If the persisted capture mode isn't in the camera's supported list, fall back to a
     * supported one and persist that.
     */
    private void validatePersistedMode() {
        // Runs after each connect (from onReady) and after each successful lens change, because
        // both replace captureModes.
        List<CaptureMode> supported = captureModes;
        Log.d(TAG, "Supported capture modes: " + supported);
        CaptureMode mode = loadCaptureMode();
        // Migrate HDR_RECORD: HDR is the record mode plus the HDR flag.
        if (mode == CaptureMode.HDR_RECORD) {
            mode = CaptureMode.RECORD_NORMAL;
            persistCaptureMode(mode);
            prefs.edit().putBoolean("hdr_record_enabled", true).apply();
        }
        // The fallback chain is RECORD_NORMAL, then the first RECORD-prefixed mode that
        // ModeListBuilder accepts, then the first mode it accepts, then the list's first entry.
        // For example, [LOOPER_RECORDING] gives LOOPER_RECORDING at the last or next-to-last step.
        if (!supported.isEmpty() && !supported.contains(mode)) {
            CaptureMode fallback = supported.contains(CaptureMode.RECORD_NORMAL)
                    ? CaptureMode.RECORD_NORMAL : null;
            if (fallback == null) {
                for (CaptureMode m : supported)
                    if (ModeListBuilder.isSupported(m) && m.name().startsWith("RECORD")) {      // Prefer something that starts with RECORD
                        fallback = m;
                        break;
                    }
            }
            if (fallback == null) { // Otherwise first supported
                for (CaptureMode m : supported) {
                    if (ModeListBuilder.isSupported(m)) {
                        fallback = m;
                        break;
                    }
                }
            }
            if (fallback == null) {
                // The list is non-empty here, so this last resort always yields a mode.
                fallback = supported.get(0);
            }
            Log.w(TAG, "Persisted mode " + mode + " not supported — falling back to " + fallback);
            persistCaptureMode(fallback);
            // Same check for the road-mode target.
            validateRoadMode(supported, fallback);
            // getCaptureMode, not fallback, is pushed, because with Road Mode active the road
            // target is the mode the camera should use.
            pushModeToCamera(getCaptureMode());
            CameraListener l = listener;
            if (l != null) l.onModeChanged(getCaptureMode());
            return;
        } else if (supported.isEmpty()) {
            Log.w(TAG, "validatePersistedMode: supported list empty, keeping " + mode);
        }
        // With the stored mode kept, the road target is still checked, and the active mode is
        // pushed so the camera matches the preferences.
        validateRoadMode(supported, mode);
        pushModeToCamera(getCaptureMode());
    }

    public boolean isRecording() {
        return recording;
    }

    /** Same check as validatePersistedMode, for the road-mode target. */
    private void validateRoadMode(List<CaptureMode> supported, CaptureMode base) {
        CaptureMode road = loadRoadMode();
        CaptureMode fallback = resolveRoadMode(supported, road, base);
        // resolveRoadMode returns the same object when the road mode is acceptable, so nothing is
        // written. Replacing the road mode also clears its HDR flag, because HDR applies only to
        // RECORD_NORMAL.
        if (fallback == road) return;
        Log.w(TAG, "Road mode " + road + " not supported — falling back to " + fallback);
        prefs.edit().putString("road_capture_mode", fallback.name())
                .putBoolean("road_hdr_enabled", false).apply();
    }

    public boolean isRoadHdrEnabled() {
        return prefs.getBoolean("road_hdr_enabled", false);
    }

    public boolean isRoadModeActive() {
        return roadCapable && isRoadModeEnabled();
    }

    public boolean isRoadModeEnabled() {
        return prefs.getBoolean("road_mode_enabled", false);
    }

    public boolean isRecordRequested() {
        return recordRequested;
    }

    private void retryConnect() {
        // A recording in progress keeps the link up; setRecording schedules this task again after
        // the recording ends.
        if (!keepAlive || recording) {
            return;
        }
        if (state == ConnectionState.READY || state == ConnectionState.CONNECTING) {
            disconnect();
        }
    }

    private void reportErrorText(String msg) {
        // Re-posting itself makes onError and the log call run on the main thread whichever SDK
        // thread reported the error.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> reportErrorText(msg));
            return;
        }
        Log.w(TAG, msg);
        CameraListener l = listener;
        if (l != null) l.onError(msg);
    }

    private void notifyListener() {
        CameraListener l = listener;
        // Posted, so onDataChanged reaches the listener on the main thread even when the state
        // change happened on a background thread.
        if (l != null) mainHandler.post(l::onDataChanged);
    }

    private void onConnectResult(int attempt, CameraDevice camera, @Nullable Throwable error) {
        // A connect result only applies to the attempt and device that produced it, and only
        // while this instance still owns the session.
        if (!isActive(attempt) || camera != cameraDevice) {
            Log.d(TAG, "connect result for an abandoned attempt — ignored");
            return;
        }
        if (error != null) {
            failConnect(attempt, "Camera connect error: " + describeError(error));
            return;
        }
        // On success the connect timeout, the wake-up timer, the scan and any wake broadcast all
        // stop before listeners are attached.
        mainHandler.removeCallbacks(connectTimeout);
        connectingAddress = null;
        cancelPending(); // stop the wake-up timer and the scan
        registerListeners(camera);
        // Battery, storage, name, modes and lens arrive together in one snapshot.
        Insta360Sdk.fetchStatus(camera, (status, statusError) -> {
            if (!isActive(attempt) || camera != cameraDevice) return;
            if (status != null) {
                applyStatus(status);
            } else {
                // Not fatal: the session is up, just not fully described yet.
                Log.w(TAG, "camera snapshot failed: " + describeError(statusError));
            }
            // Re-apply the lens only when it differs from what's applied:
            CameraLens selected = getSelectedLens();
            // The lens is applied only when this camera has a saved lens, that lens is not the one
            // reported as current, the camera offers it, and no recording runs. A successful
            // switch also replaces captureModes with the modes of the new lens.
            if (selected != null && selected != currentLens && lensModes.contains(selected)
                    && !recording) {
                Insta360Sdk.applyLensMode(camera, selected.sensorMode, (modes, err) -> {
                    if (!isActive(attempt) || camera != cameraDevice) return;
                    if (err == null) {
                        currentLens = selected;
                        captureModes = toCaptureModes(modes);
                    } else {
                        Log.w(TAG, "lens " + selected + " not applied: " + describeError(err));
                    }
                    // Readiness does not depend on the lens: a failed switch is logged and the
                    // session still goes READY.
                    onReady();
                });
            } else {
                onReady();
            }
        });
    }

    private void onConnectTimeout() {
        // failConnect gets the current attempt number, so its own stale-check always passes while
        // the state is CONNECTING.
        if (state != ConnectionState.CONNECTING) return;
        failConnect(connectAttempt, "Connect timed out");
    }

    /** Another Insta360 instance started the SDK in this process and has taken over the session. */
    private void onSessionClaimed() {
        // Posted, so the teardown runs on the main thread whichever thread the claiming instance
        // called connectBle from.
        mainHandler.post(() -> {
            mainHandler.removeCallbacks(connectTimeout);
            // false leaves any wake broadcast running, because stopWakeUp is a class-level SDK
            // call that would also hit the new owner's broadcast.
            cancelConnectWork(false);
            // Bumping the attempt makes queued background work and pending SDK callbacks of this
            // instance fail their checks.
            connectAttempt++;
            cameraDevice = null;      // detach abandoned callbacks from this instance
            connectingAddress = null;
            recordRequested = false;
            wakeRequested = false;
            // This instance no longer owns a session, so it must not report itself ready.
            if (state == ConnectionState.READY || state == ConnectionState.CONNECTING) {
                Log.d(TAG, "SDK session claimed by another Insta360 — standing down");
                setState(ConnectionState.CLOSED);
            }
            notifyListener();
        });
    }

    private boolean isCurrentSession() {
        return activeInstance == this;
    }

    /** Tell the listener the current value of everything it renders. */
    private void pushStateToListener() {
        // Called from onReady, so a listener attached mid-connect receives every cached value
        // once. An empty camera name is not sent.
        CameraListener l = listener;
        if (l == null) return;
        l.onBatteryChanged(batteryLevel);
        l.onChargingChanged(charging);
        l.onStorageChanged(freeSpace, totalSpace);
        l.onSdCardChanged(sdCardPresent);
        if (cameraModel != null && !cameraModel.isEmpty()) {
            l.onCameraNameChanged(cameraModel);
        }
        CaptureMode mode = getCaptureMode();
        if (mode != null) {
            l.onModeChanged(mode);
        }
    }

    /** Send the active mode to the camera, or defer it until the current recording ends. */
    private void applyPendingMode() {
        // Outside READY nothing is sent, because onReady pushes the active mode on the next
        // connect anyway.
        if (state != ConnectionState.READY) return;
        if (recording) {
            modeChangePending = true;
            return;
        }
        modeChangePending = false;
        pushModeToCamera(getCaptureMode());
    }

    private void announceActiveMode() {
        // Used when the Road Mode settings change which mode is active. The listener update is
        // posted, and the camera update goes through the deferral in applyPendingMode.
        CaptureMode mode = getCaptureMode();
        Log.d(TAG, "active mode now " + mode + (isRoadModeActive() ? " (Road Mode)" : ""));
        CameraListener l = listener;
        if (l != null) mainHandler.post(() -> l.onModeChanged(mode));
        applyPendingMode();
    }

    /** Tell the camera which capture mode the next recording should use. */
    private void pushModeToCamera(CaptureMode mode) {
        CameraDevice camera = cameraDevice;
        // Calls made during a recording are dropped here. Callers that must deliver later go
        // through applyPendingMode instead.
        if (camera == null || mode == null || recording) return;
        int attempt = connectAttempt;
        // The sensor mode is null unless the saved lens is one the camera offers. The callback
        // updates the stored HDR support whatever the outcome of the mode change.
        Insta360Sdk.setCaptureMode(camera, getSensorMode(), mode.functionMode,
                isHdrFor(mode), (hdrVideoSupported, err) -> {
                    if (attempt != connectAttempt || camera != cameraDevice) return; // stale session
                    if (hdrVideoSupported != null) {
                        updateHdrSupport(hdrVideoSupported);
                    }
                    if (err != null) {
                        Log.w(TAG, "pushModeToCamera " + mode + " failed: " + describeError(err));
                    }
                });
    }

    private void registerListeners(CameraDevice camera) {
        // Every listener registered here first checks that this device is still the current one
        // and that this instance owns the session, so a late event from an abandoned device
        // changes nothing.
        camera.registerDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(Throwable throwable) {
                if (camera != cameraDevice || !isCurrentSession()) return;
                Log.w(TAG, "camera link dropped: " + describeError(throwable));
                // The attempt is bumped before the cleanup, so callbacks still queued for the dead
                // session are already stale when they run.
                connectAttempt++;      // invalidate any in-flight work for the dead session
                cancelPending();
                releaseCamera();
                setRecording(false);
                setState(ConnectionState.CLOSED);
            }
        });

        // Pushed on battery changes; no polling needed.
        camera.getSystem().registerBatteryListener(new BatteryListener() {
            @Override
            public void onBatteryLevelChange(BatteryData batteryData) {
                if (camera != cameraDevice || !isCurrentSession()) return;
                if (batteryData != null) {
                    updateBattery(Insta360Sdk.batteryLevelOf(batteryData), batteryData.isCharging());
                }
            }

            @Override
            public void onLowBatteryWarning() {
                if (camera != cameraDevice || !isCurrentSession()) return;
                // The warning goes through reportErrorText and therefore reaches the listener as
                // an onError message on the main thread.
                reportErrorText("Camera battery low");
            }
        });

        // Storage listener delivers the whole slot list.
        camera.getSystem().registerStorageStatusListener(new StorageStateListener() {
            @Override
            public void onStorageStateListChanged(List changes) {
                if (camera != cameraDevice || !isCurrentSession()) return;
                // storageInfoOf reduces the slot list to one reading; a null result means no
                // usable reading, and the cached values stay.
                Insta360Sdk.StorageInfo storageInfo = Insta360Sdk.storageInfoOf(changes);
                if (storageInfo != null) {
                    updateStorage(storageInfo);
                }
            }
        });

        camera.getCapture().registerCaptureStatusListener(new CaptureStatusListener() {
            @Override
            public void onCaptureCountChanged(FunctionMode mode, int count) {
                // Count changes are only logged and do not touch the recording state.
                Log.v(TAG, "onCaptureCountChanged " + count);
            }

            @Override
            public void onCaptureError(FunctionMode mode, Throwable error) {
                if (camera != cameraDevice || !isCurrentSession()) return;
                Log.w(TAG, "onCaptureError " + mode + ": " + describeError(error));
                setRecording(false);
                reportErrorText("Capture error: " + describeError(error));
            }

            @Override
            public void onCaptureFinish(FunctionMode mode, @Nullable List files) {
                if (camera != cameraDevice || !isCurrentSession()) return;
                Log.d(TAG, "onCaptureFinish " + mode + " — " + (files == null ? 0 : files.size()) + " file(s)");
                setRecording(false);
                CameraListener l = listener;
                if (l != null) {
                    // Because the list is raw, toArray(none) is cast to String[]. A missing list
                    // is reported as an empty array, never as null.
                    String[] none = new String[0];
                    l.onFilesSaved(files != null ? (String[]) files.toArray(none) : none);
                }
            }

            @Override
            public void onCaptureStarting(FunctionMode mode) {
                if (camera != cameraDevice || !isCurrentSession()) return;
                Log.d(TAG, "onCaptureStarting " + mode);
                // Both onCaptureStarting and onCaptureWorking mark the recording as running, and
                // setRecording ignores the repeat.
                setRecording(true);
            }

            @Override
            public void onCaptureStopping(FunctionMode mode) {
                // Stopping is only logged; the recording ends on onCaptureFinish, onCaptureError
                // or a successful stopCapture.
                Log.d(TAG, "onCaptureStopping " + mode);
            }

            @Override
            public void onCaptureSubStatusChanged(FunctionMode mode, CameraCaptureStatus.SubStatus status) {
                Log.v(TAG, "onCaptureSubStatusChanged " + status);
            }

            @Override
            public void onCaptureTimeChanged(FunctionMode mode, long timeInMilliseconds) {
                Log.v(TAG, "onCaptureTimeChanged " + timeInMilliseconds);
            }

            @Override
            public void onCaptureWorking(FunctionMode mode) {
                if (camera != cameraDevice || !isCurrentSession()) return;
                Log.d(TAG, "onCaptureWorking " + mode);
                setRecording(true);
            }
        });
    }

    /** Record the latest battery reading and tell the listener. */
    private void updateBattery(int level, boolean isCharging) {
        // The level is reported every time, but charging only when it flips. For example, 80 then
        // 81 while charging sends two battery updates and no charging update.
        batteryLevel = level;
        boolean chargingChanged = charging != isCharging;
        charging = isCharging;
        CameraListener l = listener;
        if (l != null) {
            l.onBatteryChanged(level);
            if (chargingChanged) l.onChargingChanged(isCharging);
        }
    }

    /** Mirror a full snapshot into the cached fields. */
    private void applyStatus(Insta360Sdk.CameraStatus status) {
        // A negative level means the snapshot has no battery data, so both battery fields keep
        // their last values.
        if (status.batteryLevel >= 0) {
            batteryLevel = status.batteryLevel;
            charging = status.charging;
        }
        if (status.storage != null) {
            freeSpace = status.storage.freeSpace;
            totalSpace = status.storage.totalSpace;
            sdCardPresent = status.storage.sdCardPresent;
            storageKnown = true;
        }
        // cameraName must be non-null here because equals is called on it. The name is sent only
        // when it changed and is not empty.
        if (!status.cameraName.equals(cameraModel)) {
            cameraModel = status.cameraName;
            CameraListener l = listener;
            if (l != null && !status.cameraName.isEmpty()) {
                l.onCameraNameChanged(status.cameraName);
            }
        }
        cameraType = status.type;
        cameraSerial = status.serial;
        captureModes = toCaptureModes(status.modes);
        List<CameraLens> lenses = new ArrayList<>();
        for (SensorMode mode : status.lensModes) {
            CameraLens lens = CameraLens.fromSensorMode(mode);
            if (lens != null) lenses.add(lens);
        }
        // For example, a camera reporting one lens gets an empty list, so there is no lens choice
        // and getSensorMode returns null.
        lensModes = lenses.size() > 1 ? Collections.unmodifiableList(lenses) : Collections.emptyList();
        // The active lens as the camera reports it.
        currentLens = CameraLens.fromSensorMode(status.sensorMode);
        // The snapshot can show a recording already running, for example one started on the camera
        // itself, and setRecording then starts GPS tracking for it.
        setRecording(status.recording);
        // Remember what the camera told us about itself, so the wake-up broadcast of a future
        // session can name the camera without asking it.
        String addr = cameraAddress;
        // The wake-up data is stored only when both type and serial are known. tryWakeUp reads
        // these two keys for the same address.
        if (addr != null && !status.type.isEmpty() && !status.serial.isEmpty()) {
            prefs.edit()
                    .putString("camera_type_" + addr, status.type)
                    .putString("camera_serial_" + addr, status.serial)
                    .apply();
            Log.d(TAG, "Saved wake-up info for " + addr + ": " + status.type + " / " + status.serial);
        }
    }

    /** Release the camera off the main thread and forget the handle. */
    private void releaseCamera() {
        // The field is cleared first, so the listener checks reject this device at once while the
        // release itself runs on the background runner.
        final CameraDevice camera = cameraDevice;
        cameraDevice = null;
        if (camera == null) return;
        BackgroundRunner.post(() -> {
            // When connectBle parked this same device, clearing the field stops a later connect
            // from releasing it a second time.
            if (pendingDevice == camera) pendingDevice = null;
            releaseDevice(camera);
        });
    }

    /** Record the latest storage reading and tell the listener. */
    private void updateStorage(Insta360Sdk.StorageInfo info) {
        freeSpace = info.freeSpace;
        totalSpace = info.totalSpace;
        // The first reading after a connect always reports the SD flag, because setState cleared
        // storageKnown.
        boolean sdChanged = !storageKnown || sdCardPresent != info.sdCardPresent;
        sdCardPresent = info.sdCardPresent;
        storageKnown = true;
        CameraListener l = listener;
        if (l != null) {
            l.onStorageChanged(freeSpace, totalSpace);
            if (sdChanged) l.onSdCardChanged(sdCardPresent);
        }
    }

    /** Remember what the SDK said about HDR video, and drop an HDR selection it refuses. */
    private void updateHdrSupport(boolean supported) {
        // The per-address flag is what isHdrVideoSupported reads, even when no session is up.
        String addr = cameraAddress;
        if (addr != null) {
            prefs.edit().putBoolean("hdr_video_supported_" + addr, supported).apply();
        }
        // A refused selection is dropped rather than left to fail every recording start.
        if (!supported && (isHdrRecordEnabled() || isRoadHdrEnabled())) {
            prefs.edit().putBoolean("hdr_record_enabled", false)
                    .putBoolean("road_hdr_enabled", false).apply();
            CameraListener l = listener;
            if (l != null) l.onModeChanged(getCaptureMode());
        }
    }

    /** Map FunctionModes to CaptureModes, skipping unknown ones, as an unmodifiable list. */
    private static List<CaptureMode> toCaptureModes(@Nullable List<FunctionMode> modes) {
        // A null input gives an empty list, which callers treat as supported modes unknown.
        List<CaptureMode> out = new ArrayList<>();
        if (modes != null) {
            for (FunctionMode sm : modes) {
                CaptureMode m = CaptureMode.fromFunctionMode(sm);
                if (m != null) {
                    out.add(m);
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    private void setRecording(boolean value) {
        // The check of recording and the follow-up scheduling below assume main-thread access, so
        // calls from SDK threads are re-posted here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // All recording bookkeeping lives on the main thread.
            mainHandler.post(() -> setRecording(value));
            return;
        }
        if (recording != value) {
            recording = value;
            if (value) {
                // The reset happens only when a recording starts, so a GPS refusal seen in the
                // previous recording does not carry over.
                gpsTracker.reset();
            }
            // canRecordGps depends on recording, so the one-second GPS loop starts or stops here.
            updateGpsTask();
            CameraListener l = listener;
            if (l != null) l.onRecordingChanged(value);
            // A mode reselected mid-recording goes out the moment the camera is free again.
            if (!value && modeChangePending) applyPendingMode();
            // In keepAlive mode, drop the BLE link 3 s after a recording ends.
            if (!value && keepAlive) {
                mainHandler.removeCallbacks(reconnectTask);
                // Any earlier pending run is removed first, so only the latest recording end leads
                // to a disconnect.
                mainHandler.postDelayed(reconnectTask, 3000);
            }
        }
    }

    private void claimSession() {
        Insta360Client previous = activeInstance;
        activeInstance = this;
        // The previous owner is told only after activeInstance points here, so its own
        // isCurrentSession checks already fail while the teardown is queued.
        if (previous != null && previous != this) {
            previous.onSessionClaimed();
        }
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the task runs at once; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    public void connect(String address) {
        connectBle(address);
    }

    /**
     * Preconditions: a non-empty address, no session already CONNECTING or READY, and Bluetooth
     * on. Then device creation, scan, timeout and wake-up timer all start together.
     */
    public void connectBle(String address) {
        if (address == null || address.isEmpty()) {
            reportErrorText("connectBle: empty address");
            return;
        }
        if (state == ConnectionState.CONNECTING || state == ConnectionState.READY) {
            Log.d(TAG, "connectBle: already " + state);
            return;
        }
        if (!BluetoothUtils.isBluetoothEnabled(context)) {
            reportErrorText("connectBle: Bluetooth is off");
            // Pending wake and record requests cannot be met without Bluetooth, so they are
            // dropped and the listener is asked to re-read them.
            if (!recordRequested && !wakeRequested) {
                return;
            }
            recordRequested = false;
            wakeRequested = false;
            notifyListener();
            return;
        }
        claimSession();
        String normalized = normalizeAddress(address);
        connectingAddress = normalized;
        cameraAddress = normalized;
        scanTargetAddress = normalized;
        // The local copy is the attempt number every async step of this connect is compared
        // against.
        int attempt = connectAttempt + 1;
        connectAttempt = attempt;
        setState(ConnectionState.CONNECTING);
        // The 45 s timeout covers scanning and device creation. A scan hit replaces it with a 40 s
        // timeout for the GATT connect.
        mainHandler.postDelayed(connectTimeout, 45000);
        BackgroundRunner.post(() -> {
            if (!isActive(attempt)) {
                return;
            }
            try {
                Insta360Sdk.init((Application) context);
                // A device left from an earlier connect that never took ownership is released
                // before a new one is created.
                CameraDevice previous = pendingDevice;
                pendingDevice = null;
                if (previous != null) {
                    releaseDevice(previous);
                }
                CameraDevice device = Insta360Sdk.createCamera();
                pendingDevice = device;
                // The device is stored only when the attempt is still active; otherwise it is
                // released right away, and the parked copy is cleared.
                if (isActive(attempt)) {
                    cameraDevice = device;
                    return;
                }
                pendingDevice = null;
                releaseDevice(device);
            } catch (Throwable e) {
                // Init or creation failures end the attempt on the main thread with a readable
                // reason.
                mainHandler.post(() -> failConnect(attempt, "SDK unavailable: " + describeError(e)));
            }
        });
        // The scan starts at once, alongside device creation. If the camera is found before the
        // device exists, the connect step returns without connecting.
        startScan(normalized, attempt);
        mainHandler.postDelayed(wakeUpTask, 4000);
    }

    private void persistCaptureMode(CaptureMode mode) {
        prefs.edit().putString("last_capture_mode", mode.name()).apply();
    }

    /** Current time, corrected by the latest GPS fix when one is available. */
    private long getGpsCorrectedTime() {
        // The corrected time uses only fixes that carry an elapsed-realtime stamp; without one,
        // system time is returned unchanged.
        long now = System.currentTimeMillis();
        LocationSource source = locationSource;
        Location location = null;
        if (source != null) {
            try {
                location = source.getLocation();
            } catch (Throwable ignored) {
            }
        }
        if (location != null && location.getElapsedRealtimeNanos() > 0L) {
            // For example, a fix stamped 2,500,000,000 ns with elapsed realtime now 3,000,000,000
            // ns is 500 ms old.
            long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
            return GpsSampleFilter.offsetIfValid(location.getTime(), ageMs, now);
        }
        return now;
    }

    private void scheduleClockSync() {
        // Any earlier run is always removed, and a new one is scheduled only when a sync is still
        // due for this session.
        mainHandler.removeCallbacks(clockSyncTask);
        if (gpsEnabled && !recording && state == ConnectionState.READY && cameraDevice != null
                && lastClockSync != connectAttempt) {
            // The delay aims the sync at the next whole second of the corrected time.
            mainHandler.postDelayed(clockSyncTask, GpsSampleFilter.msToNextSecond(getGpsCorrectedTime()));
        }
    }

    @Nullable
    private GpsSampleFilter.GpsSample buildGpsSample() {
        // Returns null when there is no source, the source throws or there is no fix; callers send
        // no sample in that case.
        LocationSource source = locationSource;
        Location location;
        if (source != null) {
            try {
                location = source.getLocation();
            } catch (Throwable e) {
                return null;
            }
        } else {
            location = null;
        }
        if (location == null) {
            return null;
        }
        // The age comes from the monotonic clock when the fix has an elapsed-realtime stamp,
        // otherwise from the difference to the wall clock.
        long ageMs = location.getElapsedRealtimeNanos() > 0L
                ? (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L
                : System.currentTimeMillis() - location.getTime();
        // Altitude, speed and bearing are passed as null when the fix lacks them, and the sample
        // time is shifted by gpsClockOffset.
        return GpsSampleFilter.shiftTime(GpsSampleFilter.createSample(location.getLatitude(), location.getLongitude(),
                location.hasAltitude() ? Double.valueOf(location.getAltitude()) : null, location.getTime(), ageMs,
                location.hasSpeed() ? Double.valueOf(location.getSpeed()) : null,
                location.hasBearing() ? Double.valueOf(location.getBearing()) : null), gpsClockOffset);
    }

    public void setKeepAlive(boolean value) {
        // Setting the same value again does nothing, so repeated UI toggles cause no extra
        // disconnects or reconnects.
        if (keepAlive == value) return;
        keepAlive = value;
        if (value) {
            // Turning keepAlive on drops an idle link at once; during a recording the drop waits
            // for the recording to end.
            if (!recording && (state == ConnectionState.CONNECTING || state == ConnectionState.READY)) {
                disconnect();
            }
        } else {
            mainHandler.removeCallbacks(reconnectTask);
            recordRequested = false;
            wakeRequested = false;
            // Turning keepAlive off reconnects to the remembered camera, and drops any waiting
            // wake or record requests first.
            if ((state == ConnectionState.CLOSED || state == ConnectionState.IDLE) && cameraAddress != null) {
                connectBle(cameraAddress);
            }
        }
        notifyListener();
    }

    public void setWakeOnRecord(boolean value) {
        wakeOnRecord = value;
    }

    public void disconnect() {
        // disconnect is safe to call in any state, and bumping connectAttempt makes all in-flight
        // work of this client stale.
        mainHandler.removeCallbacks(connectTimeout);
        connectingAddress = null;
        connectAttempt++;
        // Only the owning instance clears activeInstance, releases the device and stops a wake
        // broadcast. A claimed instance only resets its own fields.
        boolean owned = isCurrentSession();
        cancelConnectWork(owned);
        if (owned) {
            activeInstance = null;
            releaseCamera();
        }
        cameraDevice = null;
        setState(ConnectionState.CLOSED);
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Select the Road Mode capture mode and whether it records in HDR (record mode only).
     */
    public void setRoadMode(CaptureMode mode, boolean hdr) {
        if (mode == null) return;
        prefs.edit()
                .putString("road_capture_mode", mode.name())
                .putBoolean("road_hdr_enabled", hdr && mode == CaptureMode.RECORD_NORMAL)
                .apply();
        // Only an active Road Mode changes what the camera should use, so otherwise only the
        // preference changes.
        if (isRoadModeActive()) announceActiveMode();
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * Road Mode preference. It only takes effect when {@link #setRoadCapable the camera
     * supports it}.
     */
    public void setRoadModeEnabled(boolean enabled) {
        // Whether it is enabled or disabled, the change is announced only when the camera is Road
        // Mode capable, because otherwise the active mode stays the same.
        if (enabled == isRoadModeEnabled()) return;
        prefs.edit().putBoolean("road_mode_enabled", enabled).apply();
        if (roadCapable) announceActiveMode();
    }

    public List<CaptureMode> getCaptureModes() {
        return captureModes;
    }

    public void setGpsEnabled(boolean value) {
        gpsEnabled = value;
        // The GPS loop is re-evaluated on the main thread, where its tasks are posted.
        runOnMain(this::updateGpsTask);
    }

    public List<CameraLens> getLensModes() {
        return lensModes;
    }

    /** Set the phone location source whose fixes are pushed to the camera during recording. */
    public void setLocationSource(@Nullable LocationSource source) {
        locationSource = source;
        // Replacing or clearing the source starts or stops the GPS loop through canRecordGps.
        runOnMain(this::updateGpsTask);
    }

    private void onReady() {
        // The modes are validated before READY, so a toggle that setState posts on readiness
        // already uses a supported mode. The clock sync comes after, because it requires READY.
        validatePersistedMode();
        setState(ConnectionState.READY);
        pushStateToListener();
        scheduleClockSync();
    }

    public void setGpsClockOffset(long offset) {
        // The stored value is the quantized one, and buildGpsSample applies it to every sample.
        gpsClockOffset = GpsSampleFilter.quantizeOffset(offset);
    }

    public CaptureMode getCaptureMode() {
        // With Road Mode capable and enabled and a road mode stored, the road mode is returned;
        // otherwise the persisted base mode.
        return chooseActiveMode(roadCapable, isRoadModeEnabled(), loadCaptureMode(), loadRoadMode());
    }

    public void setHdrRecordEnabled(boolean enabled) {
        prefs.edit().putBoolean("hdr_record_enabled", enabled).apply();
        // The HDR flag affects only RECORD_NORMAL outside Road Mode, so only then is the mode sent
        // again, or deferred during a recording.
        if (!isRoadModeActive() && getPersistedCaptureMode() == CaptureMode.RECORD_NORMAL) {
            applyPendingMode();
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /** Persist the lens for this camera and apply it now when the camera is idle. */
    public void setLens(CameraLens lens, @Nullable Runnable done) {
        // The lens is saved per camera even when no session is up; onConnectResult applies it on
        // the next connect.
        if (lens == null) return;
        String addr = cameraAddress;
        if (addr != null) {
            prefs.edit().putString("lens_" + addr, lens.name()).apply();
        }
        CameraDevice camera = cameraDevice;
        // When the lens cannot be applied now, done is still posted, so callers always get one
        // completion on the main thread.
        if (state == ConnectionState.READY && camera != null && !recording) {
            int attempt = connectAttempt;
            Insta360Sdk.applyLensMode(camera, lens.sensorMode, (modes, err) -> {
                if (attempt != connectAttempt || camera != cameraDevice) return;
                if (err != null) {
                    reportErrorText("setLens " + lens + " failed: " + describeError(err));
                } else {
                    currentLens = lens;
                    captureModes = toCaptureModes(modes);
                    // A new lens can change the supported modes, so the stored mode is validated
                    // and pushed again.
                    validatePersistedMode();
                }
                if (done != null) {
                    done.run();
                }
            });
            return;
        }
        if (done != null) {
            mainHandler.post(done);
        }
    }

    public CaptureMode getPersistedCaptureMode() {
        return loadCaptureMode();
    }

    private CaptureMode loadCaptureMode() {
        // RECORD_NORMAL is passed as the default for an unset key.
        return CaptureMode.fromName(prefs.getString("last_capture_mode", null), CaptureMode.RECORD_NORMAL);
    }

    public void setRoadCapable(boolean capable) {
        if (roadCapable != capable) {
            // Capability changes only matter when Road Mode is enabled, because only then does the
            // active mode switch.
            roadCapable = capable;
            if (isRoadModeEnabled()) {
                announceActiveMode();
            }
        }
    }

    public CameraLens getLens() {
        // The saved lens comes first, even when the camera does not offer it; otherwise the lens
        // the camera reports.
        CameraLens selected = getSelectedLens();
        if (selected != null) {
            return selected;
        }
        return currentLens;
    }

    public void setCameraAddress(String address) {
        // Null or empty input is ignored, so the last known address is kept.
        if (address != null && !address.isEmpty()) {
            cameraAddress = normalizeAddress(address);
        }
    }

    public CaptureMode loadRoadMode() {
        // LOOPER_RECORDING is passed as the default for an unset road mode.
        return CaptureMode.fromName(prefs.getString("road_capture_mode", null), CaptureMode.LOOPER_RECORDING);
    }

    private void setState(ConnectionState newState) {
        // A repeated state is ignored, so listeners and GPS re-evaluation fire only on real
        // transitions.
        if (state == newState) {
            return;
        }
        state = newState;
        Log.d(TAG, "State → " + newState);
        updateGpsTask();
        // Leaving a session drops the per-camera data, so a later camera starts with unknown
        // storage, modes and lens.
        if (newState == ConnectionState.CLOSED || newState == ConnectionState.IDLE) {
            storageKnown = false;
            captureModes = Collections.emptyList();
            lensModes = Collections.emptyList();
            currentLens = null;
        }
        CameraListener l = listener;
        if (l != null) {
            l.onStateChanged(newState);
        }
        // A toggle that woke the camera goes out the moment readiness arrives.
        if (newState == ConnectionState.READY && wakeRequested) {
            wakeRequested = false;
            recordRequested = false;
            notifyListener();
            // Posted rather than called, so the recording toggle runs after setState and the
            // caller that set READY have finished.
            mainHandler.post(this::toggleRecording);
        } else if ((newState == ConnectionState.CLOSED || newState == ConnectionState.IDLE)
                && (recordRequested || wakeRequested)) {
            // The session these requests waited for is gone.
            recordRequested = false;
            wakeRequested = false;
            notifyListener();
        }
    }

    private void startScan(String address, int attempt) {
        // One scanner is reused across attempts. Its listener is replaced each time, so it
        // captures the current attempt number.
        if (bleScanner == null) {
            bleScanner = new Insta360Scanner(context);
        }
        bleScanner.setListener((foundAddress, foundName, rssi, result) -> {
            String found = normalizeAddress(foundAddress);
            String target = scanTargetAddress;
            // Results for other devices are ignored, and so are all results after the target was
            // consumed.
            if (target == null || !target.equalsIgnoreCase(found)) return;
            // Consume the target before connecting. The timeout stays armed across the GATT wait.
            scanTargetAddress = null;
            bleScanner.stop();
            Log.d(TAG, "Scanner found " + found + " (" + foundName + " rssi=" + rssi + ") — connecting");
            // The camera was found, so the wake-up timer and any wake broadcast are no longer
            // needed.
            cancelPending();
            mainHandler.removeCallbacks(connectTimeout);
            mainHandler.postDelayed(connectTimeout, 40000);
            final ScanResult scanResult = result;
            BackgroundRunner.post(() -> {
                if (!isActive(attempt)) {
                    return;
                }
                CameraDevice camera = cameraDevice;
                // The device is still being created on the background runner, so there is nothing
                // to connect yet. The armed timeout ends the attempt.
                if (camera == null) return;
                try {
                    Insta360Sdk.connect(camera, Insta360Sdk.toConnectParams(scanResult),
                            error -> onConnectResult(attempt, camera, error));
                } catch (Throwable e) {
                    mainHandler.post(() -> failConnect(attempt, "connect failed: " + describeError(e)));
                }
            });
        });
        bleScanner.start();
        Log.d(TAG, "Reconnect scanner start requested for " + address);
    }

    /**
     * @return whether the phone location should currently be streamed to the camera: recording
     * with GPS enabled, a location source, a ready camera of this session, and GPS not refused.
     */
    private boolean canRecordGps() {
        // canRecordGps is checked at every GPS tick, so any condition turning false stops the loop
        // at the next tick.
        return recording && gpsEnabled && locationSource != null && state == ConnectionState.READY &&
                cameraDevice != null && isCurrentSession() && !gpsTracker.isStopped();
    }

    public void startWork() {
        // startWork refuses in three cases: no ready session, a known-missing SD card, or a mode
        // the camera does not list. Otherwise it sets the mode and then starts capture.
        CaptureMode mode = getCaptureMode();
        Log.d(TAG, "startWork() — sdCard=" + sdCardPresent + " mode=" + mode);
        CameraDevice camera = cameraDevice;
        if (state != ConnectionState.READY || camera == null) {
            reportErrorText("startWork: camera not ready");
            return;
        }
        if (storageKnown && !sdCardPresent) {
            reportErrorText("startWork: SD card not present");
            return;
        }
        List<CaptureMode> supported = captureModes;
        // With the supported list unknown, any capture-capable mode is tried.
        if (mode.supportsCapture() && (supported.isEmpty() || supported.contains(mode))) {
            int attempt = connectAttempt;
            Insta360Sdk.setCaptureMode(camera, getSensorMode(), mode.functionMode, isHdrFor(mode),
                    (hdrVideoSupported, err) -> {
                        if (attempt != connectAttempt || camera != cameraDevice) return;
                        if (hdrVideoSupported != null) {
                            updateHdrSupport(hdrVideoSupported);
                        }
                        if (err != null) {
                            reportErrorText("startWork: could not set " + mode + ": " + describeError(err));
                        }
                        // Capture is started even when setting the mode reported an error; that
                        // error is only reported. The start carries a GPS sample when GPS is
                        // enabled.
                        Insta360Sdk.startCapture(camera, gpsSampleIfEnabled(), startError -> {
                            if (startError != null) {
                                reportErrorText("startWork error: " + describeError(startError));
                                return;
                            }
                            // Only continuous modes mark the recording here; single captures
                            // depend on the capture-status listener.
                            if (mode.isContinuous()) {
                                setRecording(true);
                            }
                        });
                    });
            return;
        }
        reportErrorText("Mode " + mode + " not supported by this camera. Supported: " + supported);
    }

    @Nullable
    private GpsSampleFilter.GpsSample gpsSampleIfEnabled() {
        if (gpsEnabled) {
            return buildGpsSample();
        }
        return null;
    }

    private void stopScan() {
        scanTargetAddress = null;
        Insta360Scanner scanner = bleScanner;
        if (scanner != null) {
            scanner.stop();
        }
    }

    /** Push the latest fix to the camera once a second while recording. */
    private void pushGpsUpdate() {
        // The next tick is scheduled before checking gpsPending, so the loop keeps running while a
        // push is outstanding.
        if (!canRecordGps()) return;
        mainHandler.postDelayed(gpsUpdateTask, 1000);
        if (gpsPending) return;
        CameraDevice camera = cameraDevice;
        GpsSampleFilter.GpsSample sample = buildGpsSample();
        // Only fixes that the filter judges new are sent; a null sample or a repeated fix skips
        // this tick.
        if (camera != null && gpsTracker.isNewSample(sample)) {
            gpsPending = true;
            Insta360Sdk.pushGps(camera, sample, error -> {
                gpsPending = false;
                // When update returns false the camera is treated as refusing GPS and the
                // ticks stop for the rest of this recording.
                if (camera == cameraDevice && !gpsTracker.update(sample, error == null)) {
                    Log.w(TAG, "camera refuses GPS (" + describeError(error) + ") — no more GPS this recording");
                    mainHandler.removeCallbacks(gpsUpdateTask);
                }
            });
        }
    }

    private void cancelPending() {
        // true also stops a running wake broadcast; callers use this path once the attempt no
        // longer needs waking.
        cancelConnectWork(true);
    }

    private boolean isHdrFor(CaptureMode mode) {
        // HDR applies only to RECORD_NORMAL, using the road flag in Road Mode and the normal flag
        // otherwise. For example, LOOPER_RECORDING always gives false.
        if (mode != CaptureMode.RECORD_NORMAL) {
            return false;
        }
        if (isRoadModeActive()) {
            return isRoadHdrEnabled();
        }
        return isHdrRecordEnabled();
    }

    /** Stop the wake-up timer and the scan; stop a running wake broadcast only if asked to. */
    private void cancelConnectWork(boolean stopWakeUp) {
        // The timer and the scan are always stopped. A broadcast only counts as running after
        // tryWakeUp set wakeUpPending.
        mainHandler.removeCallbacks(wakeUpTask);
        stopScan();
        if (wakeUpPending) {
            wakeUpPending = false;
            if (stopWakeUp) {
                // The SDK stop call is made on the background runner, off the calling thread.
                BackgroundRunner.post(Insta360Sdk::stopWakeUp);
            }
        }
    }

    public boolean isHdrActive() {
        return isHdrFor(getCaptureMode());
    }

    public void stopWork() {
        Log.d(TAG, "stopWork() — mode=" + getPersistedCaptureMode());
        CameraDevice camera = cameraDevice;
        if (state == ConnectionState.READY && camera != null) {
            // A final GPS sample goes with the stop when GPS is enabled. A failed stop leaves
            // recording set.
            Insta360Sdk.stopCapture(camera, gpsSampleIfEnabled(), error -> {
                if (error != null) {
                    reportErrorText("stopWork error: " + describeError(error));
                    return;
                }
                setRecording(false);
            });
            return;
        }
        reportErrorText("stopWork: camera not ready");
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    @Nullable
    private CameraLens getSelectedLens() {
        String addr = cameraAddress;
        if (addr == null) {
            return null;
        }
        // Nothing is returned without a remembered address, because the lens is stored per camera.
        return CameraLens.fromName(prefs.getString("lens_" + addr, null));
    }

    @Nullable
    private SensorMode getSensorMode() {
        CameraLens lens = getSelectedLens();
        // The saved lens is used only when the connected camera offers it; otherwise null is
        // returned.
        if (lens != null && lensModes.contains(lens)) {
            return lens.sensorMode;
        }
        return null;
    }

    public boolean isCharging() {
        return charging;
    }

    /** Set the camera clock once per session, from the GPS-corrected time. */
    private void syncClock() {
        CameraDevice camera = cameraDevice;
        int attempt = connectAttempt;
        // The checks are repeated because conditions can change during the scheduling delay.
        if (camera == null || state != ConnectionState.READY || recording || !isCurrentSession()
                || lastClockSync == attempt) {
            return;
        }
        // The session is marked before the SDK call, so a failed set is not retried in this
        // session.
        lastClockSync = attempt;
        long now = getGpsCorrectedTime();
        long seconds = GpsSampleFilter.roundToSecond(now);
        // getOffset returns milliseconds, for example 7,200,000 for UTC+2, which becomes 7200 s.
        int zoneOffset = TimeZone.getDefault().getOffset(now) / 1000;
        Insta360Sdk.setCameraTime(camera, seconds, zoneOffset, error -> {
            if (error == null) {
                Log.d(TAG, "camera clock set to " + seconds + " s UTC, zone " + zoneOffset + " s (system clock "
                        + (System.currentTimeMillis() - now) + " ms off GPS)");
                return;
            }
            Log.w(TAG, "camera clock not set: " + describeError(error));
        });
    }

    public boolean isReady() {
        return state == ConnectionState.READY;
    }

    private boolean isActive(int attempt) {
        // true only while the same attempt is still CONNECTING and this instance owns the session,
        // so connect-path callbacks arriving after READY or teardown are rejected.
        return attempt == connectAttempt && state == ConnectionState.CONNECTING && isCurrentSession();
    }

    public void toggleRecording() {
        Log.d(TAG, "toggleRecording() — state=" + state + " recording=" + recording + " sdCard="
                + sdCardPresent + " mode=" + getCaptureMode());
        // Without a session, a CLOSED or IDLE client tries to wake and connect to the remembered
        // camera, and setState toggles recording once it reaches READY.
        if (state != ConnectionState.READY) {
            if (state != ConnectionState.CLOSED && state != ConnectionState.IDLE) {
                reportErrorText("toggleRecording: camera not ready (" + state + ")");
                return;
            }
            if (cameraAddress == null) {
                reportErrorText("wake-on-record: no saved MAC for this camera");
                return;
            }
            // Both flags are set before connecting, so a failure in connectBle can clear them and
            // tell the listener.
            wakeRequested = true;
            recordRequested = true;
            notifyListener();
            connectBle(cameraAddress);
            return;
        }
        if (recording) {
            stopWork();
            return;
        }
        startWork();
    }

    public boolean isHdrRecordEnabled() {
        return prefs.getBoolean("hdr_record_enabled", false);
    }

    /** Broadcast a BLE wake-up packet using the type and serial saved for this address. */
    private void tryWakeUp(String address) {
        // Nothing is broadcast unless a connect once stored the camera type and serial for this
        // address.
        if (address == null) {
            return;
        }
        String type = prefs.getString("camera_type_" + address, null);
        String serial = prefs.getString("camera_serial_" + address, null);
        CameraType wakeType = Insta360Sdk.cameraTypeOf(type);
        if (wakeType == CameraType.UNKNOWN || serial == null || serial.length() < 6) {
            Log.d(TAG, "tryWakeUpFromPrefs: no usable type/serial for " + address);
            return;
        }
        // For example, a saved serial "ABC1234567" gives the suffix "234567"; a serial shorter
        // than 6 characters was already rejected.
        String serialSuffix = serial.substring(serial.length() - 6);
        int attempt = connectAttempt;
        // The flag is set before posting, so cancelConnectWork sees a broadcast that is queued but
        // not yet started.
        wakeUpPending = true;
        BackgroundRunner.post(() -> {
            CameraDevice camera = cameraDevice;
            // The broadcast is skipped when the attempt ended or the device does not exist yet.
            if (isActive(attempt) && camera != null) {
                try {
                    camera.bleWakeUp(wakeType, serialSuffix, new WakeUpCallback(this, wakeType, serialSuffix));
                } catch (Throwable e) {
                    Log.w(TAG, "wake-up broadcast failed: " + describeError(e));
                }
            }
        });
    }

    public boolean isHdrVideoSupported() {
        String addr = cameraAddress;
        // false when no address is known or this camera never reported HDR video support.
        return addr != null && prefs.getBoolean("hdr_video_supported_" + addr, false);
    }

    private void updateGpsTask() {
        // The tick is always removed first, so at most one GPS loop runs; it restarts immediately
        // when GPS recording is possible.
        mainHandler.removeCallbacks(gpsUpdateTask);
        if (canRecordGps()) {
            mainHandler.post(gpsUpdateTask);
        }
    }

    public void setCaptureMode(CaptureMode mode) {
        if (mode == null) return;
        persistCaptureMode(mode);
        CameraListener l = listener;
        // The listener learns the new persisted mode even in Road Mode, where the camera keeps
        // using the road target.
        if (l != null) mainHandler.post(() -> l.onModeChanged(mode));
        // In Road Mode the persisted mode isn't the active one, so nothing sent to the camera
        // changes; otherwise it goes out now (or at the end of the current recording).
        if (!isRoadModeActive()) applyPendingMode();
    }

    /** Abandon a connect that failed or timed out. */
    private void failConnect(int attempt, String errorMessage) {
        // Calls for an older attempt, or after the state left CONNECTING, are ignored, so a late
        // timeout and an SDK error cannot both tear down.
        if (attempt != connectAttempt || state != ConnectionState.CONNECTING) return; // stale callback, or already canceled
        mainHandler.removeCallbacks(connectTimeout);
        connectingAddress = null;
        connectAttempt++; // invalidate the attempt and anything queued behind it on the main thread
        boolean owned = isCurrentSession();
        cancelConnectWork(owned); // stop the wake broadcast only if this instance owns the session
        if (owned) {
            releaseCamera();
        }
        // The error is reported before the state turns CLOSED, and the CLOSED transition then
        // clears any wake or record requests.
        reportErrorText(errorMessage);
        setState(ConnectionState.CLOSED);
    }

    public void setListener(@Nullable CameraListener listener) {
        this.listener = listener;
    }

    /**
     * Invoked on the main thread.
     */
    public interface CameraListener {
        void onStateChanged(ConnectionState state);

        void onRecordingChanged(boolean recording);

        void onModeChanged(CaptureMode mode);

        void onBatteryChanged(int percent);

        void onChargingChanged(boolean charging);

        void onStorageChanged(long freeSpaceBytes, long totalBytes);

        /** Optional: the SD-card slot changed (inserted/removed). */
        default void onSdCardChanged(boolean present) {
        }

        /** Optional: the recording's files were saved on the camera. */
        default void onFilesSaved(String[] files) {
        }

        /** Optional: the camera's model name was read. */
        default void onCameraNameChanged(String name) {
        }

        void onError(String message);

        /** State may have changed; re-read getters. */
        void onDataChanged();
    }

    /**
     * IDLE is only the initial state. setState treats IDLE and CLOSED alike as having no session.
     */
    public enum ConnectionState {IDLE, CONNECTING, READY, CLOSED}

    /** Supplies the latest Android location fix for GPS tagging. */
    public interface LocationSource {
        /**
         * Callers catch anything thrown here and treat it as having no fix.
         */
        @Nullable Location getLocation();
    }
}
