/*
 * Drives the map camera and the location marker from incoming location fixes. onLocationChanged
 * sorts each fix into one of four cases: dropped while dead reckoning, first fix, near-stationary,
 * or moving. It updates the last-fix state, the bearing smoothing and the turn rate, then starts
 * or stops loops posted on main-looper handlers. The interpolation step runs about every 248 ms;
 * it projects the last fix forward on a turning-motion model, may replace that point with
 * snap-to-road output, track-line dead reckoning or a free coast, and then animates the camera
 * with auto zoom and tilt. Follow mode is cycled, persisted per profile in SharedPreferences, and
 * mirrored to listeners and the compass button.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker.TrackLine;
import com.renvaren.dmdplayground.map.hybrid.RoadLineSource;
import com.renvaren.dmdplayground.map.hybrid.SnapLine;
import com.renvaren.dmdplayground.map.hybrid.SnapToRoadHybrid;
import com.renvaren.dmdplayground.map.hybrid.TrackSnapLine;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.ZoomScaleLabels;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;

public class MapFollowManager {

    private static final String TAG = "MapFollowManager";

    private static final String PREFS_NAME = "DMDPlayground";
    private static final String KEY_FOLLOW_MODE = "map_follow_mode";

    /**
     * Default vertical pivot for bearing-up modes, in the viewport's -1..1 units, handed to
     * pivotAboveInset. computeVisibleAheadMeters uses the same 0.65 fraction of half the view
     * height as the distance ahead of the pivot.
     */
    static final float VIEWPORT_OFFSET_Y_BEARING = 0.65f;

    /**
     * Static and mutable, so setBaseTilt on any instance moves the bearing-up pivot for every
     * instance and for the static getter.
     */
    private static float baseTilt = VIEWPORT_OFFSET_Y_BEARING;

    private static final float VIEWPORT_OFFSET_Y_NORTH = 0.0f;
    private static final float VIEWPORT_CENTER_X = 0.0f;
    private static final float VIEWPORT_CENTER_Y = 0.0f;

    private static final float STATIONARY_SPEED_THRESHOLD = 1.0f;

    /**
     * Camera animations last 230 ms, less than the 248 ms step interval, so vtmAnimActive is
     * normally cleared again before the next interpolation step looks at it.
     */
    private static final int ANIMATE_DURATION_MS = 230;
    private static final int SNAP_TO_NORTH_MS = 300;
    private static final long TILT_ENTRY_ANIMATOR_MS = 300;

    /**
     * Hysteresis for holding the bearing on straight stretches. The hold engages when a fix
     * differs by 1.5° or less from the floating bearing and the smoothed turn rate is under
     * 1.5°/s. It releases at a 3° difference or on turning. Differences between 1.5° and 3° keep
     * whichever state is current.
     */
    private static final float BEARING_HOLD_ENGAGE_DEG = 1.5f;
    private static final float BEARING_HOLD_RELEASE_DEG = 3.0f;
    private static final float BEARING_HOLD_TURN_RATE_DEG_S = 1.5f;

    /**
     * Smoothed turn rates under 3°/s make extrapolateCtrv project in a straight line, so small
     * heading noise does not bend the predicted path.
     */
    private static final float TURN_RATE_DEADBAND_DEG_S = 3.0f;

    /**
     * Clamps each raw turn rate before smoothing, so one bad bearing jump between two close fixes
     * cannot produce an extreme curve.
     */
    private static final float TURN_RATE_CAP_DEG_S = 35.0f;

    /**
     * Weight of the new raw rate in the turn-rate average: a smoothed 10°/s and a raw 20°/s give
     * 15°/s.
     */
    private static final float TURN_RATE_EMA_ALPHA = 0.5f;

    private static final boolean CURVED_EXTRAPOLATION_ENABLED = true;

    /**
     * While stationary, each 50 ms tick moves the displayed bearing 6% of the way to the sensor
     * heading, and only when the gap is at least 0.3°. A 10° gap gives a 0.6° step.
     */
    private static final float STATIONARY_BEARING_DEADBAND_DEG = 0.3f;

    private static final float STATIONARY_GYRO_EMA_ALPHA = 0.06f;

    private static final long STATIONARY_BEARING_INTERVAL_MS = 50;

    /**
     * 0.278 m/s is about 1 km/h; below this speed the timer for magnetic-heading eligibility runs.
     */
    private static final float MAGNETIC_SENSOR_SPEED_THRESHOLD_MS = 0.278f;

    /**
     * Speed must stay below the threshold for 3 s before follow modes may use the magnetic heading
     * loop.
     */
    private static final long MAGNETIC_SENSOR_DELAY_MS = 3000;

    /**
     * Fixed tilt in degrees that travelTilt returns in BEARING_UP_3D.
     */
    private static final float BEARING_UP_3D_TILT = 55.0f;

    private static final boolean BEARING_HOLD_ENABLED = true;

    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private final org.oscim.map.Map vtmMap;

    /**
     * Checked inside posted callbacks and the map event listener, so work that is still queued
     * after dispose returns without touching the map or the button.
     */
    private volatile boolean destroyed = false;
    private final Context appContext;
    private final Handler mainHandler;
    private final SharedPreferences prefs;

    /**
     * Bound in the constructor and unbound in dispose; it records the user's tilt while in
     * bearing-up with the 3D mode disabled.
     */
    private org.oscim.map.Map.UpdateListener persistTiltListener;

    private MapLocationLayer locationLayer;

    private CompassFollowButton followButton;
    private BooleanSupplier bearingUp3DDisabledSupplier;

    private BooleanSupplier northUpDisabledSupplier;

    private BooleanSupplier useMagneticSensorSupplier;

    private BooleanSupplier memberFollowActiveSupplier;

    private BooleanSupplier touchSkipNorthSnapSupplier;

    private BooleanSupplier snapToRoadHybridSupplier;

    /**
     * Volatile because the map event listener and posted callbacks read it as well as the fix
     * path.
     */
    private volatile FollowMode currentMode = FollowMode.NOT_FOLLOWING;
    /**
     * Mode read from preferences at construction. It is applied on the first fix, or earlier by
     * applyRestoredFollowModeWithoutFix, and is cleared once used.
     */
    private FollowMode restoredMode = null;
    /**
     * Mode and map scale remembered when following is broken, so the next cycleFollowMode can
     * return to them; -1 means no scale was saved.
     */
    private FollowMode lastActiveMode = null;

    private double lastActiveScale = -1;

    private final CopyOnWriteArrayList<FollowModeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Handed from cycleFollowMode to the next setFollowMode, which copies and clears both fields,
     * so only that one mode change animates back to the saved scale.
     */
    private double pendingRestoreScale = -1;
    private boolean pendingRestorePosition = false;

    /**
     * State of the last accepted moving fix. Near-stationary fixes leave lastLat, lastLon and
     * lastBearing unchanged, so the stationary gate keeps measuring from the point where movement
     * stopped.
     */
    private double lastLat, lastLon;
    private float lastSpeed, lastBearing;
    private float lastAccuracy;
    private Location lastRealLocation;
    /**
     * Set from SystemClock.elapsedRealtime like every other millisecond stamp here; updateTurnRate
     * reads it as the time of the previous fix.
     */
    private long lastFixWallClockMs = 0;

    /**
     * Updated only for fixes that are not dropped, so isGpsStale sees the age of the last usable
     * fix.
     */
    private long lastReceivedLocationMs = 0;
    private boolean hasFirstFix = false;
    private boolean isStationary = false;

    /**
     * Zero means the speed is at or above the magnetic threshold. Otherwise it holds the time the
     * slow spell began.
     */
    private long magneticSensorEligibleSinceMs = 0;

    /**
     * Bearing that the next fix is smoothed from. Each interpolation step overwrites it with the
     * bearing actually shown.
     */
    private float lastFloatingBearing = 0;

    private boolean hasBearing = false;

    /**
     * Bearing currently drawn, fed by the interpolation steps or, while stationary, by the heading
     * sensor loop.
     */
    private float displayedBearing = 0;

    /**
     * Signed degrees per second, positive clockwise, averaged across fixes. It bends the
     * extrapolated path and decides whether the bearing hold may engage.
     */
    private float smoothedTurnRateDegPerS = 0;

    private boolean bearingHoldActive = false;

    /**
     * Up to BEARING_STEPS bearings that spread one fix's bearing change over consecutive steps.
     * Null while the bearing hold is active, and then the step keeps displayedBearing.
     */
    private float[] intermediateBearings = null;
    private int bearingStepIndex = 0;

    /**
     * Compared by identity with lastRealLocation to tell whether a new fix has arrived since the
     * previous step.
     */
    private Location lastUsedRealLocation = null;

    /**
     * How far ahead of the fix, in ms, the marker is projected. It is seeded with the fix age and
     * grows 250 ms per step.
     */
    private long extrapolationTimestampMs = 0;

    private static final float MAX_EXTRAPOLATION_TIME_S = 1.5f;

    /**
     * Mean metres per degree of latitude; extrapolation and projectMeters use it for a flat-earth
     * offset, with longitude scaled by cos(latitude).
     */
    private static final double METERS_PER_DEG_LAT = 111320.0;

    /**
     * A fix counts as near-stationary below 2 m/s when it lies within max(8 m, half its accuracy)
     * of the last moving fix. An accuracy of 30 m widens the gate to 15 m.
     */
    private static final float POSITION_GATE_ACCURACY_FACTOR = 0.5f;
    private static final float POSITION_GATE_SPEED_MS = 2.0f;
    private static final float STATIONARY_POSITION_GATE_M = 8.0f;

    /**
     * The age of a fix on arrival seeds the projection horizon, capped at 400 ms so an old fix
     * does not push the marker far ahead.
     */
    private static final boolean FIX_AGE_SEED_ENABLED = true;
    private static final long FIX_AGE_SEED_CAP_MS = 400;

    private static final boolean EXTRAP_CAP_ENABLED = true;

    /**
     * Fix age measured when the fix arrived; the first step after a new fix starts the projection
     * from this value.
     */
    private long fixAgeAtArrivalMs = 0;

    private Location extrapolationAnchor = null;

    private static final int CONSECUTIVE_HOLD_LIMIT = 2;

    private static final boolean HOLD_WHEN_BEHIND_ENABLED = false;
    private static final float HOLD_MIN_SPEED_MS = 1.5f;

    private static final boolean GUARD_NO_SKIP_ENABLED = true;
    private static final float BACKWARD_FIX_SAFETY_THRESHOLD_M = 25.0f;

    private static final boolean FULL_BEARING_SPLIT_ENABLED = true;
    /**
     * Dividing by steps + 0.2 makes the last intermediate bearing stop short of the target. With 4
     * steps the divisor is 4.2, so the last step covers 4/4.2, about 95%, of the change.
     */
    private static final float BEARING_SPLIT_DIVISOR_BIAS = 0.2f;

    private int consecutiveHoldCount = 0;

    /**
     * Ground metres per pixel at zoom 0 on the equator for 256-pixel tiles; halved for each zoom
     * level.
     */
    private static final double METERS_PER_PIXEL_AT_EQUATOR_Z0 = 156543.03;
    /**
     * Last interpolated marker pose, read by withDeadReckoning and the public getters. It is set
     * on the first fix, by jumpToPosition and by every step.
     */
    private double currentInterpLat, currentInterpLon;
    private float currentInterpBearing;
    private double recoverStartLat, recoverStartLon, recoverEndLat, recoverEndLon;

    /**
     * Snap-to-road engine. It is fed real fixes in feedSnapHybrid and stepped each interpolation
     * tick while the tunnel state is OFF.
     */
    private final SnapToRoadHybrid snapHybrid = new SnapToRoadHybrid();
    /**
     * Previous value of the snap setting, so snapHybridActive can detect a toggle.
     */
    private boolean snapHybridWasOn = false;

    private RoadLineSource snapRoadSource;

    private final FollowAutoResume autoResume = new FollowAutoResume();

    /**
     * Time of the last user interaction with the map; the auto-resume check needs 10 s of quiet
     * after it.
     */
    private long lastMapActivityMs = 0;

    private BooleanSupplier autoResumeFollowSupplier;

    private BooleanSupplier autoResumeHostGate;

    public boolean hasReceivedAnyFix() { return hasFirstFix; }

    public void setNorthUpModeDisabledSupplier(BooleanSupplier supplier) {
        this.northUpDisabledSupplier = supplier;
    }

    /**
     * A missing supplier counts as false, here and in the matching helpers below, so every mode
     * stays available until a supplier says otherwise.
     */
    private boolean isNorthUpModeDisabled() {
        return northUpDisabledSupplier != null && northUpDisabledSupplier.getAsBoolean();
    }

    public void setBearingUp3DDisabledSupplier(BooleanSupplier supplier) {
        this.bearingUp3DDisabledSupplier = supplier;
    }

    private boolean isBearingUp3DDisabled() {
        return bearingUp3DDisabledSupplier != null && bearingUp3DDisabledSupplier.getAsBoolean();
    }

    public void setUseMagneticSensorSupplier(BooleanSupplier supplier) {
        this.useMagneticSensorSupplier = supplier;
    }

    private boolean isUseMagneticSensorEnabled() {
        return useMagneticSensorSupplier != null && useMagneticSensorSupplier.getAsBoolean();
    }

    public void setSnapToRoadHybridSupplier(BooleanSupplier supplier) {
        this.snapToRoadHybridSupplier = supplier;
    }

    public void setSnapRoadSource(RoadLineSource source) {
        this.snapRoadSource = source;
        this.snapHybrid.setRoadSource(source);
    }

    /**
     * Has a side effect despite the getter shape: when the setting flips in either direction the
     * engine is reset, so state gathered under the old setting is not reused.
     */
    private boolean snapHybridActive() {
        boolean on = snapToRoadHybridSupplier != null && snapToRoadHybridSupplier.getAsBoolean();
        if (on != snapHybridWasOn) {
            snapHybridWasOn = on;
            snapHybrid.reset();
        }
        return on;
    }

    /**
     * Collects the tunnel track line and a road line near the fix, then passes the fix to the snap
     * engine with its capture time. Any event string the engine reports is logged; with debug
     * logging on, the road lookup and engine times are logged as well.
     */
    private void feedSnapHybrid(Location real, double lat, double lon, float speed,
                                float accuracy, long wallNow, boolean stationary) {
        long roadStartNs = SystemClock.elapsedRealtimeNanos();
        TrackLine snap = tunnelSnapshotProvider != null
                ? tunnelSnapshotProvider.getTunnelSnapshot() : null;
        TrackSnapLine track = TrackSnapLine.of(snap);
        boolean hasBearing = real.hasBearing();
        // Heading 0 is only a filler when the fix has no bearing; the hasBearing flag goes along
        // so the road source and the engine can ignore it.
        float heading = hasBearing ? real.getBearing() : 0f;
        SnapLine road = snapRoadSource != null
                ? snapRoadSource.roadFor(lat, lon, speed, heading, hasBearing) : null;
        long engineStartNs = SystemClock.elapsedRealtimeNanos();
        snapHybrid.onFix(lat, lon, speed, heading, hasBearing, accuracy,
                snapFixCaptureMs(real, wallNow), stationary, track, road);
        String ev = snapHybrid.takeEvent();
        if (ev != null) Log.i(TAG, "SnapHybrid " + ev);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format(Locale.ROOT,
                    "SnapHybrid road %.2f ms, engine %.2f ms, fix age %d ms | %s",
                    (engineStartNs - roadStartNs) / 1e6,
                    (SystemClock.elapsedRealtimeNanos() - engineStartNs) / 1e6,
                    wallNow - snapFixCaptureMs(real, wallNow), snapHybrid.describe()));
        }
    }

    /**
     * Capture time of the fix in elapsed-realtime ms, used when it is not in the future and at
     * most 5 s old; otherwise the arrival time is used. With wallNow 100000, a fix at 99200 gives
     * 99200, while a fix at 90000 is 10000 ms old and gives 100000.
     */
    private static long snapFixCaptureMs(Location real, long wallNow) {
        long nanos = real.getElapsedRealtimeNanos();
        if (nanos > 0) {
            long captureMs = nanos / 1000000L;
            if (captureMs <= wallNow && wallNow - captureMs <= 5000) {
                return captureMs;
            }
        }
        return wallNow;
    }

    public void setMemberFollowActiveSupplier(BooleanSupplier supplier) {
        this.memberFollowActiveSupplier = supplier;
    }

    private boolean isMemberFollowActive() {
        return memberFollowActiveSupplier != null && memberFollowActiveSupplier.getAsBoolean();
    }

    public void setAutoResumeFollowSupplier(BooleanSupplier supplier) {
        this.autoResumeFollowSupplier = supplier;
    }

    public void setAutoResumeHostGate(BooleanSupplier supplier) {
        this.autoResumeHostGate = supplier;
    }

    /**
     * Called on map gestures and whenever following stops, so auto resume waits for a quiet period
     * after the last touch.
     */
    public void markUserInteraction() {
        lastMapActivityMs = SystemClock.elapsedRealtime();
    }

    /**
     * Runs only while not following and with auto resume switched on; in every other case the
     * tracker is reset so it starts fresh later. autoResume.onFix decides from speed, the host
     * gate and the last interaction time whether to resume.
     */
    private void checkAutoResumeFollow(float speed, long fixMs) {
        if (currentMode != FollowMode.NOT_FOLLOWING || autoResumeFollowSupplier == null
                || !autoResumeFollowSupplier.getAsBoolean()) {
            autoResume.reset();
            return;
        }
        // The host gate lets the embedding screen veto resuming; a missing gate counts as a veto.
        boolean host = autoResumeHostGate != null && autoResumeHostGate.getAsBoolean();
        if (!autoResume.onFix(fixMs, speed, host, lastMapActivityMs)) return;

        // The state is checked again on the main thread, because the mode, the gate or a fresh
        // touch may have changed between the decision and the run.
        mainHandler.post(() -> {
            if (destroyed) return;
            if (currentMode != FollowMode.NOT_FOLLOWING) return;

            if (autoResumeHostGate == null || !autoResumeHostGate.getAsBoolean()) return;
            // Resumes only after at least 10 s without map interaction.
            if (SystemClock.elapsedRealtime() - lastMapActivityMs < 10000L) return;
            Log.i(TAG, "Follow resumed automatically (riding, map left alone; restores "
                    + lastActiveMode + ")");
            CrashReporter.breadcrumb("followResume", "auto (restores " + lastActiveMode + ")");

            cycleFollowMode(true);
        });
    }

    private boolean isBearingUp3DAvailable() {
        return !isBearingUp3DDisabled();
    }

    private boolean isTravelUp(FollowMode mode) {
        return mode == FollowMode.BEARING_UP || mode == FollowMode.BEARING_UP_3D;
    }

    /**
     * BEARING_UP_3D uses the fixed 55°. Otherwise, when the 3D mode is disabled, the remembered
     * bearing-up tilt is used, so plain bearing-up takes over as the tilted mode. In any other
     * case the camera stays flat at 0°.
     */
    private float travelTilt() {
        if (currentMode == FollowMode.BEARING_UP_3D) return BEARING_UP_3D_TILT;
        if (isBearingUp3DDisabled()) return lastBearingUpTilt;
        return 0f;
    }

    /**
     * Auto tilt runs in 3D, or in bearing-up when 3D is disabled, matching the modes in which
     * travelTilt is non-zero.
     */
    private boolean autoTiltAppliesToCurrentMode() {
        if (!autoTiltEnabled) return false;
        if (currentMode == FollowMode.BEARING_UP_3D) return true;
        return currentMode == FollowMode.BEARING_UP && isBearingUp3DDisabled();
    }

    /**
     * Both pivots are moved up by pivotAboveInset when bottom chrome covers part of the map view.
     */
    private float bearingPivotY() {
        return pivotAboveInset(baseTilt, mapViewHeightPx, bottomChromeInsetPx);
    }

    private float northPivotY() {
        return pivotAboveInset(VIEWPORT_OFFSET_Y_NORTH, mapViewHeightPx, bottomChromeInsetPx);
    }

    /**
     * Prefixes the key for the active profile; every write here uses a scoped key.
     */
    private String pk(String base) {
        return ProfileManager.getInstance(appContext).scopedActiveKey(base);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    /**
     * Reads the profile-scoped key first. Only for profile slot 0 does it fall back to the
     * unscoped key, so settings saved before keys were scoped stay visible in the first profile.
     * Other slots get the default.
     */
    private boolean readBool(String base, boolean def) {
        String key = pk(base);
        if (prefs.contains(key)) return prefs.getBoolean(key, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getBoolean(base, def);
        return def;
    }

    private float readFloat(String base, float def) {
        String key = pk(base);
        if (prefs.contains(key)) return prefs.getFloat(key, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getFloat(base, def);
        return def;
    }

    private int readInt(String base, int def) {
        String key = pk(base);
        if (prefs.contains(key)) return prefs.getInt(key, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getInt(base, def);
        return def;
    }

    private String readString(String base, String def) {
        String key = pk(base);
        if (prefs.contains(key)) return prefs.getString(key, def);
        if (isSlotZero() && prefs.contains(base)) return prefs.getString(base, def);
        return def;
    }

    /**
     * Captures the bearing-up tilt, switches and persists the mode, resets the tilt easing state,
     * and posts the camera move for the new mode to the main thread. Listeners and the button are
     * then updated from the calling thread.
     */
    public void setFollowMode(FollowMode mode) {
        FollowMode oldMode = currentMode;
        // When leaving plain bearing-up while 3D is disabled, the current tilt is remembered, but
        // only when no easing or entry animation is still changing it. Tilts of 0.5° or less are
        // not stored, so a flat camera does not erase the remembered tilt.
        if (oldMode == FollowMode.BEARING_UP && isBearingUp3DDisabled() && !manualTiltActive
                && SystemClock.elapsedRealtime() >= tiltAnimatorEndAt) {
            MapPosition cur = new MapPosition();
            vtmMap.getMapPosition(cur);
            float t = cur.getTilt();
            if (t > 0.5f) {
                lastBearingUpTilt = t;
                prefs.edit().putFloat(pk("map_last_bearing_up_tilt"), lastBearingUpTilt).apply();
            }
        }
        currentMode = mode;

        // Leaving follow counts as user interaction, so auto resume first waits out its quiet
        // period.
        if (mode == FollowMode.NOT_FOLLOWING) markUserInteraction();

        // North-up never runs the sensor heading loop; the other modes may start it when already
        // stationary, subject to the checks in startStationaryBearingLoop.
        if (mode == FollowMode.NORTH_UP) {
            stopStationaryBearingLoop();
        } else if (isStationary) {
            startStationaryBearingLoop();
        }
        saveFollowMode(mode);

        // Marks tilt as easing from an unknown start: the next applyAutoZoom seeds the start from
        // the map tilt. The posted branches for the follow modes then clear the flag and set the
        // start to the target.
        manualTiltActive = true;
        manualTiltCurrent = -1f;
        autoTiltCurrent = -1;
        // Copied into finals and cleared before posting, so a later setFollowMode that did not
        // come from cycleFollowMode cannot reuse the saved scale.
        final double targetScale = pendingRestoreScale;
        final boolean shouldRestoreScale = pendingRestorePosition;
        pendingRestoreScale = -1;
        pendingRestorePosition = false;
        // The camera work runs on the main looper, after the listeners and the button below have
        // been told.
        mainHandler.post(() -> {
            switch (mode) {
                case NOT_FOLLOWING:
                    // The free map is centred again on the middle of the view and the marker stops
                    // centring. The step loop keeps running so the marker still moves smoothly.
                    vtmMap.viewport().setMapViewCenter(VIEWPORT_CENTER_X, VIEWPORT_CENTER_Y);
                    if (locationLayer != null) {
                        locationLayer.setCenter(false);
                    }
                    if (hasFirstFix && !isStationary) {
                        startStepLoop();
                    }
                    break;

                case NORTH_UP: {

                    // North-up resets bearing and tilt to zero and snaps to the last fix if there
                    // is one. A restored scale takes a 500 ms animation; otherwise the faster
                    // north snap is used.
                    vtmMap.viewport().setMapViewCenter(VIEWPORT_CENTER_X, northPivotY());

                    MapPosition pos = new MapPosition();
                    vtmMap.getMapPosition(pos);
                    pos.setBearing(0f);
                    pos.setTilt(0);
                    if (hasFirstFix) pos.setPosition(lastLat, lastLon);
                    if (shouldRestoreScale && targetScale > 0) {
                        pos.setScale(targetScale);
                        vtmMap.animator().animateTo(500L, pos);
                    } else {
                        vtmMap.animator().animateTo(SNAP_TO_NORTH_MS, pos);
                    }
                    // tiltAnimatorEndAt stops the persisted-tilt listener and the tilt capture in
                    // setFollowMode from recording tilts that are still animating.
                    manualTiltActive = false;
                    manualTiltCurrent = 0f;
                    tiltAnimatorEndAt = SystemClock.elapsedRealtime() + SNAP_TO_NORTH_MS;

                    if (hasFirstFix && !isStationary) {
                        startStepLoop();
                    }
                    break;
                }

                case BEARING_UP:
                case BEARING_UP_3D: {

                    vtmMap.viewport().setMapViewCenter(VIEWPORT_CENTER_X, bearingPivotY());

                    // Three entries: with a saved scale and a fix, animate back to that scale over
                    // 500 ms; with a fix only, move to it with the mode tilt; with no fix yet,
                    // apply only the tilt.
                    if (shouldRestoreScale && targetScale > 0 && hasFirstFix) {
                        MapPosition restorePos = new MapPosition();
                        vtmMap.getMapPosition(restorePos);
                        restorePos.setPosition(lastLat, lastLon);
                        restorePos.setScale(targetScale);
                        // The camera bearing is the negated travel heading, the same convention
                        // used by every camera call in this class.
                        if (hasBearing) restorePos.setBearing(-displayedBearing);
                        restorePos.setTilt(travelTilt());
                        vtmMap.animator().animateTo(500L, restorePos);
                    } else if (hasFirstFix) {
                        MapPosition target = new MapPosition();
                        vtmMap.getMapPosition(target);
                        target.setPosition(lastLat, lastLon);
                        if (hasBearing) {
                            target.setBearing(-displayedBearing);
                        }
                        target.setTilt(travelTilt());
                        vtmMap.animator().animateTo(TILT_ENTRY_ANIMATOR_MS, target);
                    } else {
                        MapPosition target = new MapPosition();
                        vtmMap.getMapPosition(target);
                        target.setTilt(travelTilt());
                        vtmMap.animator().animateTo(TILT_ENTRY_ANIMATOR_MS, target);
                    }
                    manualTiltActive = false;
                    // The easing start is set to the target, so easing sees no gap once the entry
                    // animation completes.
                    manualTiltCurrent = travelTilt();
                    tiltAnimatorEndAt = SystemClock.elapsedRealtime() + TILT_ENTRY_ANIMATOR_MS;

                    if (hasFirstFix && !isStationary) {
                        startStepLoop();
                    }
                    break;
                }
            }
        });

        // Listeners are called on the calling thread, before the posted camera move above has run.
        for (FollowModeListener l : listeners) {
            l.onFollowModeChanged(mode);
        }

        if (followButton != null) {

            // A rotation lock set by toggleMapMode is lifted on any real mode change, and map
            // rotation is enabled again.
            if (oldMode != mode && followButton.altStyle) {
                followButton.setAltStyle(false);
                org.oscim.layers.AbstractMapEventLayer eventLayer = vtmMap.getEventLayer();
                if (eventLayer != null) eventLayer.enableRotation(true);
            }
            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);
            followButton.setBearing(pos.getBearing());
        }

        Log.d(TAG, "Follow mode: " + oldMode + " → " + mode);
    }

    public void setTouchSkipNorthSnapSupplier(BooleanSupplier supplier) {
        this.touchSkipNorthSnapSupplier = supplier;
    }

    public void resumeFromSupplier() {
        cycleFollowMode(touchSkipNorthSnapSupplier != null
                && touchSkipNorthSnapSupplier.getAsBoolean());
    }

    /**
     * Follow cycle: free leads to the last active mode or bearing-up; bearing-up leads to 3D if
     * available, else north-up; 3D leads to north-up, else bearing-up; north-up leads to
     * bearing-up. In bearing-up with both 3D and north-up disabled, the press changes nothing.
     */
    public void cycleFollowMode(boolean skipNorthSnapStep) {
        if (!skipNorthSnapStep && currentMode == FollowMode.NOT_FOLLOWING
                && vtmMap != null && !isMemberFollowActive()) {
            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);
            float b = pos.getBearing();
            // Brings any bearing into 0..360, so -30° becomes 330°; within 1° of north counts as
            // already north.
            float norm = ((b % 360f) + 360f) % 360f;
            // A rotated free map first snaps back to north before follow resumes.
            if (!(norm < 1f) && !(norm > 359f)) {
                pos.setBearing(0f);
                vtmMap.animator().animateTo(SNAP_TO_NORTH_MS, pos);
                return;
            }
        }
        switch (currentMode) {
            case NOT_FOLLOWING:
                // Restoring uses the saved mode once and clears it, so the next press from free
                // starts the cycle at bearing-up.
                if (lastActiveMode != null && lastActiveMode != FollowMode.NOT_FOLLOWING) {
                    FollowMode restoreTo = lastActiveMode;
                    double savedScale = lastActiveScale;
                    lastActiveMode = null;
                    lastActiveScale = -1;

                    // The saved scale is restored only once a fix exists, since the restore
                    // animation also moves to the last fix.
                    if (hasFirstFix && savedScale > 0) {
                        pendingRestoreScale = savedScale;
                        pendingRestorePosition = true;
                    }

                    // A mode that has been disabled since it was saved falls back to plain
                    // bearing-up.
                    if (restoreTo == FollowMode.NORTH_UP && isNorthUpModeDisabled()) {
                        restoreTo = FollowMode.BEARING_UP;
                    }

                    if (restoreTo == FollowMode.BEARING_UP_3D && !isBearingUp3DAvailable()) {
                        restoreTo = FollowMode.BEARING_UP;
                    }
                    setFollowMode(restoreTo);
                } else {

                    setFollowMode(FollowMode.BEARING_UP);
                }
                break;
            case BEARING_UP:

                if (isBearingUp3DAvailable()) {
                    setFollowMode(FollowMode.BEARING_UP_3D);
                } else if (!isNorthUpModeDisabled()) {
                    setFollowMode(FollowMode.NORTH_UP);
                }
                break;
            case BEARING_UP_3D:

                if (!isNorthUpModeDisabled()) {
                    setFollowMode(FollowMode.NORTH_UP);
                } else {
                    setFollowMode(FollowMode.BEARING_UP);
                }
                break;
            case NORTH_UP:

                setFollowMode(FollowMode.BEARING_UP);
                break;
        }
    }

    public void breakFollow() {
        breakFollowWithReason("unspecified");
    }

    public void pauseFollow(String source) {
        breakFollowWithReason(source);
    }

    /** Ends following without remembering the mode for the next resume. */
    public void stopFollow() {
        lastActiveMode = null;
        setFollowMode(FollowMode.NOT_FOLLOWING);
    }

    /**
     * Saves the mode and the current map scale so the next cycleFollowMode can restore them, then
     * stops following. When already free, only marker centring is switched off. The button gets
     * the live map bearing in both cases.
     */
    public void breakFollowWithReason(String source) {
        markUserInteraction();
        if (currentMode != FollowMode.NOT_FOLLOWING) {

            Log.i(TAG, "Follow broken by [" + source + "] (was " + currentMode + ")");
            CrashReporter.breadcrumb("followBreak", source + " (was " + currentMode + ")");
            lastActiveMode = currentMode;

            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);
            lastActiveScale = pos.scale;
            setFollowMode(FollowMode.NOT_FOLLOWING);
        } else {

            if (locationLayer != null) {
                locationLayer.setCenter(false);
            }
        }

        if (followButton != null) {
            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);
            followButton.setBearing(pos.getBearing());
        }
    }

    /**
     * Handles each new location fix and branches into four cases: dropped while dead reckoning,
     * first fix, near-stationary, or moving.
     */
    public void onLocationChanged(Location real) {
        double realLat = real.getLatitude();
        double realLon = real.getLongitude();

        // Feeds the fix latitude to the zoom scale labels, since ground metres per pixel change
        // with latitude.
        ZoomScaleLabels.setReferenceLatitude(realLat);
        float speed = real.hasSpeed() ? real.getSpeed() : 0;
        // A fix without bearing reuses the last floating bearing, so it does not pull the display
        // toward 0°.
        float trueBearing = real.hasBearing() ? real.getBearing() : lastFloatingBearing;
        float accuracy = real.hasAccuracy() ? real.getAccuracy() : 0f;
        long nowMs = SystemClock.elapsedRealtime();

        // A fix counts as degraded when its accuracy exceeds 50 m, or when it has grown more than
        // 1.5 times since the last fix and exceeds 22 m. Last 10 m and now 25 m is degraded; last
        // 20 m and now 28 m is not, because 28 is below 30.
        boolean rejectGate = accuracy > TUNNEL_STALE_ACCURACY_M
                || (lastAccuracy > 0
                && accuracy > lastAccuracy * TUNNEL_STALE_ACCURACY_GROWTH
                && accuracy > DR_DROP_GROWTH_FLOOR_M);

        // Degraded fixes are dropped only while moving at 10 km/h or more with dead reckoning on.
        // A dropped fix does not refresh lastReceivedLocationMs, so isGpsStale can soon start dead
        // reckoning, and the step loop keeps running to drive it.
        if (hasFirstFix && deadReckoningEnabled
                && lastSpeed >= DR_MIN_ENGAGE_SPEED_MS
                && rejectGate) {
            lastFixWasDropped = true;
            isStationary = false;
            if (!stepLoopActive) {
                startStepLoop();
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(
                        "GPS-lost fix dropped (acc=%.0fm lastAcc=%.0fm lastSpeed=%.1fm/s) — dead reckoning continues",
                        accuracy, lastAccuracy, lastSpeed));
            }
            return;
        }
        lastFixWasDropped = false;

        // Only fixes that are kept reach this point; isGpsStale measures the GPS age from this
        // stamp.
        lastReceivedLocationMs = nowMs;

        checkAutoResumeFollow(speed, nowMs);

        // Starts the slow-speed timer on the first slow fix and keeps it across later slow fixes.
        // A faster fix clears it and stops the sensor heading loop.
        if (speed < MAGNETIC_SENSOR_SPEED_THRESHOLD_MS) {
            if (magneticSensorEligibleSinceMs == 0) {
                magneticSensorEligibleSinceMs = nowMs;
            }
        } else {
            if (magneticSensorEligibleSinceMs != 0) {
                magneticSensorEligibleSinceMs = 0;
                stopStationaryBearingLoop();
            }
        }

        // A fix arriving during dead reckoning ends it according to how far the estimate drifted.
        if (tunnelState == TunnelState.ACTIVE
                && !Double.isNaN(tunnelLastInterpLat)
                && !Double.isNaN(tunnelLastInterpLon)) {
            double gapM = haversineMeters(tunnelLastInterpLat, tunnelLastInterpLon,
                    realLat, realLon);
            // A gap under 5 m blends over 150 ms, under 20 m over 500 ms, and under 50 m over 1500
            // ms; from 50 m the marker jumps straight back to GPS. A 12 m gap recovers over 500
            // ms.
            long abortDur = gapM < 5 ? 150
                    : gapM < 20 ? 500
                    : gapM < 50 ? 1500 : 0;
            if (abortDur > 0) {
                tunnelState = TunnelState.RECOVERING;
                recoverStartMs = nowMs;
                recoverDurationMs = abortDur;
                recoverStartLat = tunnelLastInterpLat;
                recoverStartLon = tunnelLastInterpLon;
                recoverEndLat = realLat;
                recoverEndLon = realLon;
                recoverStartBearing = tunnelLastBearing;
                recoverEndBearing = trueBearing;
            } else {
                tunnelState = TunnelState.OFF;
            }
        }

        // Uses lastLat and lastLon from the last moving fix, so a series of small drifts is
        // measured against one point rather than adding up.
        boolean nearStationary = hasFirstFix
                && speed < POSITION_GATE_SPEED_MS
                && haversineMeters(lastLat, lastLon, realLat, realLon)
                < Math.max(STATIONARY_POSITION_GATE_M, POSITION_GATE_ACCURACY_FACTOR * accuracy);

        // Seeds every position, bearing and interpolation field from the first fix, so later steps
        // and smoothing have a base.
        if (!hasFirstFix) {
            hasFirstFix = true;
            lastLat = realLat;
            lastLon = realLon;
            lastSpeed = speed;
            lastBearing = trueBearing;
            lastAccuracy = accuracy;
            lastRealLocation = real;
            lastFixWallClockMs = nowMs;
            lastFloatingBearing = trueBearing;
            displayedBearing = trueBearing;
            currentInterpLat = realLat;
            currentInterpLon = realLon;
            currentInterpBearing = trueBearing;
            hasBearing = real.hasBearing();
            smoothedTurnRateDegPerS = 0;
            bearingHoldActive = false;

            if (locationLayer != null) {
                locationLayer.setRealLocation(real);
                locationLayer.updatePosition(realLat, realLon, trueBearing, speed, accuracy);
            }

            // A saved mode takes effect on the first fix. The jump is posted after the mode's own
            // entry animation, so the camera lands on the fix at once instead of animating from
            // wherever the map was.
            if (restoredMode != null && restoredMode != FollowMode.NOT_FOLLOWING) {
                FollowMode toApply = restoredMode;
                if (restoredMode == FollowMode.BEARING_UP_3D && isBearingUp3DDisabled())
                    toApply = FollowMode.BEARING_UP;
                setFollowMode(toApply);
                restoredMode = null;

                jumpToPosition(realLat, realLon, trueBearing);

            } else if (currentMode != FollowMode.NOT_FOLLOWING) {

                jumpToPosition(realLat, realLon, trueBearing);
            }

            // The engine starts clean on the first fix, which is given to it as stationary.
            if (snapHybridActive()) {
                snapHybrid.reset();
                feedSnapHybrid(real, realLat, realLon, speed, accuracy, nowMs, true);
            }
            if (!isStationary) {
                startStepLoop();
            }
        } else if (nearStationary) {

            isStationary = true;
            lastSpeed = speed;
            lastAccuracy = accuracy;
            lastRealLocation = real;
            // Only speed, accuracy and timing are refreshed; the reference position stays put for
            // the next gate check.
            lastFixWallClockMs = nowMs;

            if (locationLayer != null) {
                locationLayer.setRealLocation(real);
                locationLayer.updateMotionState(speed, accuracy);
                locationLayer.setCenter(false);
            }

            // The marker freezes on the map while stationary; the next moving fix restarts the
            // step loop.
            stopStepLoop();

            if (snapHybridActive()) snapHybrid.onStationary(realLat, realLon, nowMs);

            // With auto zoom applying, the stationary auto-zoom loop moves the camera, so this
            // direct recentre is skipped.
            final boolean updateCamera = !stationaryAutoZoomApplies();
            if (currentMode != FollowMode.NOT_FOLLOWING && updateCamera) {
                mainHandler.post(() -> {
                    vtmMap.getMapPosition(reusablePos);
                    reusablePos.setPosition(realLat, realLon);
                    vtmMap.animator().animateTo(150L, reusablePos);
                });
            }

            startStationaryBearingLoop();

            if (stationaryAutoZoomApplies()) startStationaryAutoZoom(realLat, realLon);
        } else {

            // When movement resumes after standing, the bearings jump straight to the fix bearing,
            // so the display does not sweep from a sensor heading.
            boolean wasStationary = isStationary;
            isStationary = false;
            if (wasStationary) {
                stopStationaryBearingLoop();

                displayedBearing = trueBearing;
                lastFloatingBearing = trueBearing;

                bearingHoldActive = false;
            }

            float formulaBearing;
            if (real.hasBearing()) {

                // The faster the speed, the lower alpha and the more the fix bearing is damped.
                // From 90° toward 100° at 15 m/s, alpha is 0.75 and the result is 97.5°.
                float alpha;
                if (speed < 10) {
                    alpha = 0.85f;
                } else if (speed < 14) {
                    alpha = 0.80f;
                } else if (speed < 20) {
                    alpha = 0.75f;
                } else if (speed < 32) {
                    alpha = 0.70f;
                } else {
                    alpha = 0.65f;
                }

                formulaBearing = smoothBearing(lastFloatingBearing, trueBearing, alpha);
                // Set only here and on the first fix; a later fix without bearing does not clear
                // it.
                hasBearing = true;
            } else {
                formulaBearing = trueBearing;
            }

            // Must run before lastBearing and lastFixWallClockMs are overwritten below, because it
            // measures the change since the previous fix.
            updateTurnRate(trueBearing, nowMs, wasStationary, real.hasBearing());

            // Compares the raw fix bearing with the floating bearing; see the hysteresis constants
            // for the engage and release thresholds.
            if (real.hasBearing()) {
                float deltaFromLast = Math.abs(angleDiff(trueBearing, lastFloatingBearing));
                boolean turning = Math.abs(smoothedTurnRateDegPerS) >= BEARING_HOLD_TURN_RATE_DEG_S;
                if (bearingHoldActive) {

                    if (turning || deltaFromLast >= BEARING_HOLD_RELEASE_DEG) {
                        bearingHoldActive = false;
                        Log.i(TAG, String.format(
                                "BearingHold released (Δ=%.1f° ω=%.1f°/s)",
                                deltaFromLast, smoothedTurnRateDegPerS));
                    }
                } else {

                    if (!turning && deltaFromLast <= BEARING_HOLD_ENGAGE_DEG) {
                        bearingHoldActive = true;
                        Log.i(TAG, String.format(
                                "BearingHold engaged (Δ=%.1f° ω=%.1f°/s)",
                                deltaFromLast, smoothedTurnRateDegPerS));
                    }
                }
            } else {

                bearingHoldActive = false;
            }

            // While held, the step keeps the current displayed bearing, so small bearing noise on
            // a straight road does not wobble the map.
            if (bearingHoldActive) {

                intermediateBearings = null;
            } else {

                // Otherwise the path from the floating bearing to the smoothed target is split
                // into BEARING_STEPS parts, used one per step starting from index 0.
                intermediateBearings = getIntermediateBearings(
                        lastFloatingBearing, formulaBearing, BEARING_STEPS);
                bearingStepIndex = 0;
            }

            lastRealLocation = real;
            // The fix's age on arrival seeds the projection horizon on the next step.
            fixAgeAtArrivalMs = computeFixAgeMs(real);
            lastFixWallClockMs = nowMs;

            lastLat = realLat;
            lastLon = realLon;
            lastSpeed = speed;
            lastBearing = trueBearing;
            lastAccuracy = accuracy;

            if (locationLayer != null) {
                locationLayer.setRealLocation(real);
                locationLayer.updateMotionState(speed, accuracy);
                // The marker is centred only in a follow mode with speed above zero.
                boolean shouldCenter = isTravelUp(currentMode)
                        || currentMode == FollowMode.NORTH_UP;
                boolean actuallyMoving = speed > 0;
                if (shouldCenter && actuallyMoving) {

                    locationLayer.setCenter(true);
                } else {
                    locationLayer.setCenter(false);
                }
            }

            // The engine is told whether this fix ends a stationary spell.
            if (snapHybridActive()) {
                feedSnapHybrid(real, realLat, realLon, speed, accuracy, nowMs, wasStationary);
            }

            startStepLoop();
        }
    }

    /**
     * Does nothing when already running. It stops the sensor heading loop, since both loops write
     * displayedBearing and the camera. Removing callbacks first keeps the runnable from being
     * queued twice.
     */
    private void startStepLoop() {
        if (stepLoopActive) return;

        stopStationaryBearingLoop();
        stepLoopActive = true;
        stepHandler.removeCallbacks(stepRunnable);
        stepHandler.post(stepRunnable);
    }

    private void stopStepLoop() {
        stepLoopActive = false;
        stepHandler.removeCallbacks(stepRunnable);
    }

    /**
     * Starts the sensor heading loop only when every condition holds: a travel-up mode or free map
     * (never north-up), the magnetic setting on for travel-up, an available sensor, and, in follow
     * modes, 3 s below the slow speed.
     */
    private void startStationaryBearingLoop() {
        if (stationaryBearingLoopActive) return;
        if (!isTravelUp(currentMode) && currentMode != FollowMode.NOT_FOLLOWING) return;

        if (isTravelUp(currentMode) && !isUseMagneticSensorEnabled()) return;

        if (headingSensor == null || !headingSensor.isSensorAvailable()) return;

        if (currentMode != FollowMode.NOT_FOLLOWING && !isMagneticSensorEligible()) return;
        stationaryBearingLoopActive = true;
        stepHandler.removeCallbacks(stationaryBearingRunnable);
        stepHandler.post(stationaryBearingRunnable);
    }

    /**
     * Eligible after 3000 ms of slow speed: eligible since 10000 with now at 12500 is 2500 ms and
     * not yet eligible.
     */
    private boolean isMagneticSensorEligible() {
        if (magneticSensorEligibleSinceMs == 0) return false;
        return (SystemClock.elapsedRealtime() - magneticSensorEligibleSinceMs)
                >= MAGNETIC_SENSOR_DELAY_MS;
    }

    private void stopStationaryBearingLoop() {
        stationaryBearingLoopActive = false;
        stepHandler.removeCallbacks(stationaryBearingRunnable);
    }

    /**
     * One heading tick while standing. The loop ends itself when motion resumes, the mode no
     * longer wants sensor heading, or the sensor stops running.
     */
    private void runStationaryBearingTick() {
        if (!stationaryBearingLoopActive) return;

        boolean findPhone = currentMode == FollowMode.NOT_FOLLOWING
                || (isTravelUp(currentMode) && isUseMagneticSensorEnabled());
        if (!isStationary || !findPhone) {
            stationaryBearingLoopActive = false;
            return;
        }
        if (headingSensor == null || !headingSensor.isSensorAvailable()
                || !headingSensor.isRunning()) {

            stationaryBearingLoopActive = false;
            return;
        }

        // NaN means no reading yet; the tick is skipped but the loop keeps polling.
        float phoneAzimuth = headingSensor.getHeading();
        if (!Float.isNaN(phoneAzimuth)) {

            float delta = shortestArcDelta(displayedBearing, phoneAzimuth);
            if (Math.abs(delta) >= STATIONARY_BEARING_DEADBAND_DEG) {
                displayedBearing = normalizeBearing(
                        displayedBearing + STATIONARY_GYRO_EMA_ALPHA * delta);
            }

            // Only travel-up modes rotate the camera; on the free map just the marker bearing
            // follows the phone.
            if (isTravelUp(currentMode)) {
                vtmMap.getMapPosition(reusablePos);
                reusablePos.setPosition(lastLat, lastLon);
                reusablePos.setBearing(-displayedBearing);
                if (stationaryAutoZoomApplies()) {
                    applyZoomAndModeTilt(reusablePos);
                } else {
                    reusablePos.setTilt(travelTilt());
                }
                // The animation lasts one tick interval, so consecutive ticks join into a
                // continuous rotation.
                vtmMap.animator().animateTo(STATIONARY_BEARING_INTERVAL_MS, reusablePos);

                if (followButton != null) {
                    followButton.setBearing(-displayedBearing);
                }
            }

            if (followButton != null) {
                followButton.setTilt(displayedBearing);
            }
        }
        stepHandler.postDelayed(stationaryBearingRunnable, STATIONARY_BEARING_INTERVAL_MS);
    }

    /**
     * Held in fields so removeCallbacks gets the same instances that were posted; a new method
     * reference on each call would not match.
     */
    private final Runnable stepRunnable = this::runInterpolationStep;
    private final Runnable stationaryBearingRunnable = this::runStationaryBearingTick;
    private final Runnable stationaryAutoZoomRunnable = this::runStationaryAutoZoomTick;

    private volatile boolean stepLoopActive = false;
    private boolean stationaryBearingLoopActive = false;

    private boolean stationaryAutoZoomActive = false;
    private double stationaryLat, stationaryLon;

    /**
     * Auto zoom applies in any follow mode, north-up included.
     */
    private boolean stationaryAutoZoomApplies() {
        return autoZoomEnabled && currentMode != FollowMode.NOT_FOLLOWING;
    }

    /**
     * Updates the target point even when the loop is already running, so a newer stationary fix is
     * used.
     */
    private void startStationaryAutoZoom(double lat, double lon) {
        stationaryLat = lat;
        stationaryLon = lon;
        if (stationaryAutoZoomActive) return;
        stationaryAutoZoomActive = true;
        stepHandler.removeCallbacks(stationaryAutoZoomRunnable);
        stepHandler.post(stationaryAutoZoomRunnable);
    }

    private void stopStationaryAutoZoom() {
        stationaryAutoZoomActive = false;
        stepHandler.removeCallbacks(stationaryAutoZoomRunnable);
    }

    /**
     * Lets auto zoom and tilt settle while standing, without the step loop.
     */
    private void runStationaryAutoZoomTick() {
        if (!stationaryAutoZoomActive) return;
        // Stops when moving again, when the sensor heading loop is running (its ticks already
        // apply zoom and tilt), or when auto zoom no longer applies.
        if (!isStationary || stationaryBearingLoopActive || !stationaryAutoZoomApplies()) {
            stationaryAutoZoomActive = false;
            return;
        }

        // Waits while the previous camera animation runs, then animates again until everything has
        // settled.
        if (!vtmAnimActive) {
            animateFollowCamera(stationaryLat, stationaryLon, displayedBearing);
            if (autoZoomSettled()) {
                stationaryAutoZoomActive = false;
                return;
            }
        }
        stepHandler.postDelayed(stationaryAutoZoomRunnable, STEP_INTERVAL_MS);
    }

    /**
     * Settled means: paused by the user, or no pending speed change, zoom and tilt at their
     * targets, and tilt easing finished unless auto tilt owns the tilt.
     */
    private boolean autoZoomSettled() {
        if (isAutoZoomPaused()) return true;
        if (speedGate.hasPending()) return false;
        if (autoZoomEnabled && (autoZoomTarget < 0 || autoZoomCurrent != autoZoomTarget)) return false;
        if (autoTiltAppliesToCurrentMode()
                && (autoTiltTarget < 0 || autoTiltCurrent != autoTiltTarget)) return false;
        return !manualTiltActive || autoTiltEnabled;
    }

    /**
     * One interpolation frame. It projects the last fix forward, lets snap-to-road or dead
     * reckoning replace the point, picks the bearing, then updates the marker, camera and button,
     * and re-posts itself.
     */
    private void runInterpolationStep() {
        if (!stepLoopActive || lastRealLocation == null) {
            stepLoopActive = false;
            return;
        }

        long nowMs = SystemClock.elapsedRealtime();

        // On a new fix the anchor and hold count reset, and the horizon restarts at the fix's age
        // on arrival.
        if (lastUsedRealLocation != lastRealLocation) {
            extrapolationAnchor = null;
            consecutiveHoldCount = 0;

            extrapolationTimestampMs = fixAgeAtArrivalMs;
            lastUsedRealLocation = lastRealLocation;
        }

        // Advance the projection time by one step; the horizon is capped at MAX_EXTRAPOLATION_TIME_S.
        extrapolationTimestampMs += 250L;
        // A fix 300 ms old is projected 550 ms, then 800 ms, and so on. From the fifth step on,
        // the 1500 ms cap holds, so without new fixes the marker rests 1.5 s ahead of the last
        // fix.
        long timeToSkip = Math.min(extrapolationTimestampMs, (long) (MAX_EXTRAPOLATION_TIME_S * 1000f));
        Location base = extrapolationAnchor != null ? extrapolationAnchor : lastRealLocation;
        // The result is the shared reusableExtrapLocation, which later code in this step and the
        // next step overwrite.
        Location extrapolated = extrapolateLocation(base, timeToSkip);

        double curLat = extrapolated.getLatitude();
        double curLon = extrapolated.getLongitude();

        boolean hybridOn = false;
        // The snap engine steps only while track dead reckoning is off. A step that returns true
        // supplies the snapped position.
        if (tunnelState == TunnelState.OFF && snapHybridActive()) {
            // The engine may run its own outage estimate only when dead reckoning is enabled.
            snapHybrid.setOutageAllowed(deadReckoningEnabled);
            if (snapHybrid.step(nowMs)) {
                curLat = snapHybrid.getLat();
                curLon = snapHybrid.getLon();
                extrapolated.setLatitude(curLat);
                extrapolated.setLongitude(curLon);
                hybridOn = true;
            }
            String ev = snapHybrid.takeEvent();
            if (ev != null) Log.i(TAG, "SnapHybrid " + ev + " | " + snapHybrid.describe());
        }
        boolean hybridOutage = hybridOn && hybridDeadReckoning();

        TrackLine ts = tunnelSnapshotProvider != null
                ? tunnelSnapshotProvider.getTunnelSnapshot() : null;
        // A track snapshot is usable for following the line when it has at least two points and a
        // valid position, and is either a route or within 40 m of the track.
        boolean onLine = ts != null
                && ts.points != null && ts.points.size() >= 2
                && ts.position >= 0
                && (ts.isRoute || ts.offset <= DR_TRACK_MAX_CROSS_TRACK_M);

        // Track dead reckoning starts when GPS is stale while moving at 10 km/h or more, unless
        // the snap engine handles outages itself.
        if (tunnelState == TunnelState.OFF
                && deadReckoningEnabled
                && isGpsStale(nowMs)
                && !isStationary && lastSpeed >= DR_MIN_ENGAGE_SPEED_MS
                && !hybridOwnsOutages()) {
            tunnelState = TunnelState.ACTIVE;
            tunnelEngagedMs = nowMs;
            tunnelLastFrameMs = nowMs;
            tunnelBearingEma = displayedBearing;
            // On a usable line the estimate moves along it from the snapshot position in the
            // snapshot direction, defaulting to forward. Otherwise it coasts freely from the
            // current projected point, heading and turn rate.
            if (onLine) {
                tunnelFreeCoast = false;
                tunnelCumDistM = ts.position;
                tunnelDirSign = ts.direction != 0 ? ts.direction : +1;
            } else {
                tunnelFreeCoast = true;
                tunnelCumDistM = -1;
                coastLat = curLat;
                coastLon = curLon;
                coastBearing = tunnelBearingEma;
                coastTurnRateDegS = smoothedTurnRateDegPerS;
            }
            // Marks the marker as an estimate until recovery finishes.
            if (locationLayer != null) locationLayer.setEstimated(true);
        }

        if (tunnelState == TunnelState.ACTIVE) {
            // Frame time is capped at 0.5 s, so a delayed step does not jump the estimate far.
            double dtS = Math.min((nowMs - tunnelLastFrameMs) / 1000.0, 0.5);
            tunnelLastFrameMs = nowMs;

            if (!tunnelFreeCoast && onLine) {

                // Moves by speed times frame time: 20 m/s over 0.248 s advances 4.96 m along the
                // line.
                tunnelCumDistM += tunnelDirSign * lastSpeed * dtS;

                // At either end of a track that is not a route, the estimate switches to free
                // coast from the end point with no turn rate. A route is only clamped at its ends.
                boolean atEnd = (tunnelCumDistM <= 0.0)
                        || (tunnelCumDistM >= ts.length);
                tunnelCumDistM = Math.max(0.0, Math.min(tunnelCumDistM, ts.length));
                double[] ll = GpxProgressTracker.pointAtDistance(ts, tunnelCumDistM);
                if (ll != null) { curLat = ll[0]; curLon = ll[1]; }

                if (atEnd && !ts.isRoute) {
                    tunnelFreeCoast = true;
                    tunnelEngagedMs = nowMs;
                    coastLat = curLat;
                    coastLon = curLon;
                    coastBearing = displayedBearing;
                    coastTurnRateDegS = 0f;
                }
            } else {
                // Free coast heading comes from the magnetic sensor when allowed and available,
                // eased by 25% of the gap per step; otherwise from the turn rate at entry.
                boolean magOk = isUseMagneticSensorEnabled()
                        && headingSensor != null && headingSensor.isSensorAvailable()
                        && !Float.isNaN(headingSensor.getHeading());
                if (magOk) {

                    float azimuth = headingSensor.getHeading();
                    float d = shortestArcDelta(coastBearing, azimuth);
                    coastBearing = normalizeBearing(coastBearing + TUNNEL_TANGENT_EMA_ALPHA * d);
                    coastTurnRateDegS = 0f;
                } else {

                    // The turn rate decays by a quarter each step and is zeroed below 1°/s: 8°/s
                    // becomes 6, 4.5, 3.4 and so on, reaching zero after nine steps.
                    coastTurnRateDegS *= COAST_TURN_DECAY_PER_STEP;
                    if (Math.abs(coastTurnRateDegS) < 1.0f)
                        coastTurnRateDegS = 0f;
                    coastBearing = normalizeBearing(
                            coastBearing + (float) (coastTurnRateDegS * dtS));
                }
                // The coast speed is held for 90 s, then falls linearly to zero at 120 s; at 105 s
                // it is half the last speed.
                double decayed = lastSpeed * coastSpeedDecay(nowMs - tunnelEngagedMs);
                double stepDist = decayed * dtS;
                if (stepDist > 0 && !Double.isNaN(coastLat)) {
                    double[] ll = projectMeters(coastLat, coastLon, coastBearing, stepDist);
                    coastLat = ll[0];
                    coastLon = ll[1];
                }
                if (!Double.isNaN(coastLat)) {
                    curLat = coastLat;
                    curLon = coastLon;
                }
            }
            extrapolated.setLatitude(curLat);
            extrapolated.setLongitude(curLon);
            // Kept for the gap check when the next real fix arrives.
            tunnelLastInterpLat = curLat;
            tunnelLastInterpLon = curLon;
        } else if (tunnelState == TunnelState.RECOVERING) {
            // Recovery moves linearly from the last estimate to the new fix; at t = 0.5 the marker
            // is halfway. On completion the tunnel state turns OFF and the estimate flag clears.
            long elapsed = nowMs - recoverStartMs;
            float t = (float) elapsed / (float) recoverDurationMs;
            if (t >= 1.0f) {
                tunnelState = TunnelState.OFF;
                tunnelFreeCoast = false;
                curLat = recoverEndLat;
                curLon = recoverEndLon;
                tunnelLastInterpLat = Double.NaN;
                tunnelLastInterpLon = Double.NaN;
                if (locationLayer != null) locationLayer.setEstimated(false);
            } else {
                curLat = recoverStartLat + (recoverEndLat - recoverStartLat) * t;
                curLon = recoverStartLon + (recoverEndLon - recoverStartLon) * t;
            }
            extrapolated.setLatitude(curLat);
            extrapolated.setLongitude(curLon);
        } else if (tunnelState == TunnelState.OFF) {
            // With the tunnel state OFF, the marker's estimate flag simply shows whether the snap
            // engine is in an outage.
            tunnelLastInterpLat = Double.NaN;
            tunnelLastInterpLon = Double.NaN;
            tunnelFreeCoast = false;

            if (locationLayer != null) locationLayer.setEstimated(hybridOutage);
        }

        // While track dead reckoning or recovery sets the position, the snap engine is told about
        // it and its heading is not used this frame.
        if (tunnelState != TunnelState.OFF && snapHybridActive()) {
            snapHybrid.onExternalPosition(curLat, curLon, nowMs);
            hybridOn = false;
        }

        float actualInterpBearing;
        // The index moves on only on the free map or when no camera animation is running, so the
        // bearing sequence is not used up faster than the camera shows it. Once used up, the last
        // bearing is held.
        if (intermediateBearings != null && bearingStepIndex < intermediateBearings.length) {
            actualInterpBearing = intermediateBearings[bearingStepIndex];
            if (currentMode == FollowMode.NOT_FOLLOWING || !vtmAnimActive)
                bearingStepIndex++;
        } else if (intermediateBearings != null && intermediateBearings.length > 0) {
            actualInterpBearing = intermediateBearings[intermediateBearings.length - 1];
        } else {
            actualInterpBearing = displayedBearing;
        }

        // Recovery turns from the last estimated bearing to the fix bearing in step with the
        // position; during dead reckoning the bearing comes from the coast or the line tangent.
        if (tunnelState == TunnelState.RECOVERING && recoverDurationMs > 0) {
            long elapsed = nowMs - recoverStartMs;
            float t = Math.min(1.0f, (float) elapsed / (float) recoverDurationMs);
            actualInterpBearing = lerpAngle(recoverStartBearing, recoverEndBearing, t);
        } else if (tunnelState == TunnelState.ACTIVE) {
            actualInterpBearing = tunnelFreeCoast
                    ? coastBearing
                    : getTunnelModeBearing(ts, onLine, tunnelDirSign);
            tunnelLastBearing = actualInterpBearing;
        }

        // The snap engine may adjust the heading; a NaN override tells the marker to use its own
        // heading.
        if (hybridOn) {
            actualInterpBearing = snapHybrid.heading(actualInterpBearing);
        }
        if (locationLayer != null)
            locationLayer.setHeadingOverride(hybridOn ? actualInterpBearing : Float.NaN);

        // The floating bearing is set to what is shown, so the next fix smooths from the screen
        // state.
        displayedBearing = actualInterpBearing;
        extrapolated.setBearing(actualInterpBearing);
        lastFloatingBearing = actualInterpBearing;

        currentInterpLat = curLat;
        currentInterpLon = curLon;
        currentInterpBearing = actualInterpBearing;

        // Listeners hear of each step that moves along a line: track dead reckoning on a line, or
        // a snap outage that reports a line kind.
        if (deadReckonStepListener != null
                && ((tunnelState == TunnelState.ACTIVE && !tunnelFreeCoast && onLine)
                || (hybridOutage && snapHybrid.outageLineKind() != null))) {
            deadReckonStepListener.onDeadReckonStep();
        }
        if (locationLayer != null) {
            locationLayer.updateLocation(extrapolated);
        }

        // The camera follows only in a follow mode, and only when the previous animation has
        // finished.
        if (currentMode != FollowMode.NOT_FOLLOWING && !vtmAnimActive) {
            animateFollowCamera(curLat, curLon, actualInterpBearing);
        }

        // The button mirrors the camera bearing only in travel-up modes.
        if (followButton != null && isTravelUp(currentMode)) {
            followButton.setBearing(-actualInterpBearing);
        }

        if (followButton != null) {
            followButton.setTilt(actualInterpBearing);
        }

        // Re-posts only when no one stopped the loop during this step.
        if (stepLoopActive) {
            stepHandler.postDelayed(stepRunnable, STEP_INTERVAL_MS);
        }
    }

    /**
     * Points the camera at the position, turns it for the mode, applies zoom and tilt, and
     * animates for 230 ms. vtmAnimActive stays set until a timer clears it; the timer is restarted
     * on each call, so it tracks the latest animation.
     */
    private void animateFollowCamera(double lat, double lon, float bearing) {
        vtmMap.getMapPosition(reusablePos);
        reusablePos.setPosition(lat, lon);
        if (isTravelUp(currentMode)) {
            reusablePos.setBearing(-bearing);
        } else if (currentMode == FollowMode.NORTH_UP) {
            reusablePos.setBearing(0f);
        }
        applyZoomAndModeTilt(reusablePos);
        vtmAnimActive = true;
        vtmMap.animator().animateTo(ANIMATE_DURATION_MS, reusablePos);
        mainHandler.removeCallbacks(clearVtmAnimActiveRunnable);
        mainHandler.postDelayed(clearVtmAnimActiveRunnable, ANIMATE_DURATION_MS);
    }

    /**
     * Zoom is always handed to applyAutoZoom. A fixed mode tilt is set only when neither auto tilt
     * nor tilt easing is driving the tilt.
     */
    private void applyZoomAndModeTilt(MapPosition pos) {
        applyAutoZoom(pos);

        boolean hasActiveAutoTilt = autoTiltAppliesToCurrentMode();
        boolean respectManualTap = manualTiltActive && !autoTiltEnabled;
        if (hasActiveAutoTilt || respectManualTap) {
            return;
        }
        if (isTravelUp(currentMode)) {
            pos.setTilt(travelTilt());
        } else if (currentMode == FollowMode.NORTH_UP) {
            pos.setTilt(0f);
        }
    }

    /**
     * Moves the camera without animation. The interpolation pose is updated at once on the calling
     * thread, while the map move is posted.
     */
    private void jumpToPosition(double lat, double lon, float bearing) {
        currentInterpLat = lat;
        currentInterpLon = lon;
        currentInterpBearing = bearing;

        mainHandler.post(() -> {

            vtmMap.getMapPosition(reusablePos);
            reusablePos.setPosition(lat, lon);

            if (isTravelUp(currentMode)) {
                reusablePos.setBearing(-bearing);
            } else if (currentMode == FollowMode.NORTH_UP) {

                reusablePos.setBearing(0);
            }

            vtmMap.setMapPosition(reusablePos);
            vtmMap.updateMap(true);
        });
    }

    /**
     * Spreads a bearing change over the shortest arc in equal parts. From 350° to 10° the arc is
     * +20°, the part is 20/4.2 ≈ 4.76°, giving 354.76, 359.52, 4.29 and 9.05.
     */
    private static float[] getIntermediateBearings(float start, float end, int steps) {
        float[] bearings = new float[steps];
        float s = normalizeBearing(start);
        float e = normalizeBearing(end);

        float delta = (e - s + 360f) % 360f;
        if (delta > 180f) {
            delta -= 360f;
        }

        float angleStep = delta / (steps + BEARING_SPLIT_DIVISOR_BIAS);

        for (int i = 0; i < steps; i++) {
            bearings[i] = normalizeBearing(s + (i + 1) * angleStep);
        }
        return bearings;
    }

    /**
     * Brings any angle into [0, 360): -30 gives 330 and 370 gives 10.
     */
    private static float normalizeBearing(float b) {
        return ((b % 360f) + 360f) % 360f;
    }

    /**
     * Signed shortest turn from start to end, in (-180, 180]: 350 to 10 gives +20, and 10 to 350
     * gives -20.
     */
    private static float shortestArcDelta(float start, float end) {
        float delta = normalizeBearing(end - start);
        if (delta > 180f) delta -= 360f;
        return delta;
    }

    private static float smoothBearing(float current, float target, float alpha) {
        float delta = shortestArcDelta(current, target);
        float stepped = current + alpha * delta;
        return normalizeBearing(stepped);
    }

    /**
     * Turns by a fraction of the shortest arc and wraps into [0, 360): from 10° toward 350° at t =
     * 0.5 the result is 0°.
     */
    private static float lerpAngle(float start, float end, float t) {
        float delta = shortestArcDelta(start, end);
        float r = start + t * delta;

        if (r < 0f) r += 360f;
        return r % 360f;
    }

    /**
     * Age from the fix's elapsed-realtime stamp to now, clamped to 0..400 ms. A fix without a
     * stamp counts as age 0.
     */
    private static long computeFixAgeMs(Location real) {
        if (!FIX_AGE_SEED_ENABLED) return 0;
        long fixNanos = real.getElapsedRealtimeNanos();
        if (fixNanos <= 0) return 0;

        long ageMs = (SystemClock.elapsedRealtimeNanos() - fixNanos) / 1_000_000L;
        if (ageMs < 0) ageMs = 0;
        if (FIX_AGE_SEED_CAP_MS > 0 && ageMs > FIX_AGE_SEED_CAP_MS) ageMs = FIX_AGE_SEED_CAP_MS;
        return ageMs;
    }

    private final Location reusableExtrapLocation = new Location("extrap");

    /**
     * Without speed or bearing nothing can be projected, so the anchor itself is returned, copied
     * into the shared location.
     */
    private Location extrapolateLocation(Location anchor, long s) {
        if (anchor == null || !anchor.hasSpeed() || !anchor.hasBearing()) {
            if (anchor != null) reusableExtrapLocation.set(anchor);
            else reusableExtrapLocation.reset();
            return reusableExtrapLocation;
        }

        return extrapolateCtrv(anchor, s);
    }

    /**
     * Turn rate from the previous and current fix bearings. After a stationary spell or without a
     * bearing it is zeroed. When the gap between fixes is too short or too long to trust (0.05 s
     * or less, or over 3 s), the old rate is halved instead.
     */
    private void updateTurnRate(float trueBearing, long wallNow, boolean stationary, boolean hasBearing) {
        if (stationary || !hasBearing || lastFixWallClockMs <= 0) {
            smoothedTurnRateDegPerS = 0f;
            return;
        }
        float dt = (wallNow - lastFixWallClockMs) / 1000f;
        if (dt <= 0.05f || dt > 3.0f) {

            smoothedTurnRateDegPerS *= 0.5f;
            return;
        }
        // From 80° to 90° over 1 s the raw rate is 10°/s, and a previous average of 0 becomes
        // 5°/s.
        float delta = shortestArcDelta(lastBearing, trueBearing);
        float raw = delta / dt;
        if (raw > TURN_RATE_CAP_DEG_S) raw = TURN_RATE_CAP_DEG_S;
        if (raw < -TURN_RATE_CAP_DEG_S) raw = -TURN_RATE_CAP_DEG_S;
        smoothedTurnRateDegPerS += TURN_RATE_EMA_ALPHA * (raw - smoothedTurnRateDegPerS);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("TurnRate raw=%.1f°/s smoothed=%.1f°/s dt=%.2fs (Δbrg=%.1f°)",
                    raw, smoothedTurnRateDegPerS, dt, delta));
        }
    }

    /**
     * Constant turn rate and velocity projection. Below the deadband it is straight-line;
     * otherwise it follows a circular arc of radius speed/ω.
     */
    private Location extrapolateCtrv(Location anchor, long s) {
        final double dt = s / 1000.0;
        final double speedMs = anchor.getSpeed();
        final double headingDeg = anchor.getBearing();
        final double headingRad = Math.toRadians(headingDeg);

        final double fixLat = anchor.getLatitude();
        final double fixLon = anchor.getLongitude();

        double omegaRad = 0.0;
        float smoothedAbsRate = Math.abs(smoothedTurnRateDegPerS);
        if (smoothedAbsRate < TURN_RATE_DEADBAND_DEG_S) {

            omegaRad = 0.0;
        } else {

            omegaRad = Math.toRadians(smoothedTurnRateDegPerS);
        }

        double eastM;
        double northM;
        if (Math.abs(omegaRad) < 1e-9) {

            double distM = speedMs * dt;
            eastM = distM * Math.sin(headingRad);
            northM = distM * Math.cos(headingRad);
        } else {

            // At 10 m/s heading north with ω = 10°/s for 1 s, R is about 57.3 m, giving about 9.95
            // m north and 0.87 m east, a slight right-hand curve.
            double finalHeadingRad = headingRad + omegaRad * dt;
            double R = speedMs / omegaRad;
            eastM = R * (Math.cos(headingRad) - Math.cos(finalHeadingRad));
            northM = R * (Math.sin(finalHeadingRad) - Math.sin(headingRad));
        }

        // Flat-earth conversion of the metre offsets, with longitude scaled by cos(latitude); the
        // tiny clamp avoids dividing by zero at the poles.
        double newLat = fixLat + northM / METERS_PER_DEG_LAT;

        double cosLat = Math.cos(Math.toRadians(fixLat));
        if (Math.abs(cosLat) < 1e-9) cosLat = 1e-9;
        double newLon = fixLon + eastM / (METERS_PER_DEG_LAT * cosLat);

        reusableExtrapLocation.set(anchor);
        reusableExtrapLocation.setLatitude(newLat);
        reusableExtrapLocation.setLongitude(newLon);
        reusableExtrapLocation.setSpeed(anchor.getSpeed());
        reusableExtrapLocation.setBearing(anchor.getBearing());

        // The projected point keeps the anchor's speed and heading, and its time is moved forward
        // by the projection span.
        reusableExtrapLocation.setTime(anchor.getTime() + s);
        return reusableExtrapLocation;
    }

    /**
     * Four steps of 248 ms spread each fix's bearing change over about one second.
     */
    private static final int BEARING_STEPS = 4;
    private static final long STEP_INTERVAL_MS = 248;

    private static final float TUNNEL_GYRO_EMA_ALPHA = 0.25f;

    /**
     * OFF is normal GPS, ACTIVE is dead reckoning, and RECOVERING blends from the estimate back to
     * a fresh fix.
     */
    private enum TunnelState { OFF, ACTIVE, RECOVERING }

    private TunnelState tunnelState = TunnelState.OFF;

    /**
     * Distance along the track line in metres, or -1 while coasting freely.
     */
    private double tunnelCumDistM = -1;

    private long tunnelLastFrameMs = 0;

    /**
     * NaN whenever no estimate is running, so the fix handler skips the recovery gap check.
     */
    private double tunnelLastInterpLat = Double.NaN;
    private double tunnelLastInterpLon = Double.NaN;

    private float tunnelLastBearing = 0f;

    /**
     * Bearing average used on the line; it starts from the displayed bearing when dead reckoning
     * engages.
     */
    private float tunnelBearingEma = 0f;

    /**
     * Free coast projects from coastLat/coastLon, which are NaN until set and are then moved every
     * step.
     */
    private boolean tunnelFreeCoast = false;
    private double coastLat = Double.NaN;
    private double coastLon = Double.NaN;

    private float coastBearing = 0f;
    private float coastTurnRateDegS = 0f;
    private static final float COAST_TURN_DECAY_PER_STEP = 0.75f;

    /**
     * Start time of the current estimate phase; the coast speed decay measures from it, and it is
     * reset when a track end starts a free coast.
     */
    private long tunnelEngagedMs = 0;
    private static final long DR_DECAY_START_MS = 90_000L;
    private static final long DR_DECAY_END_MS   = 120_000L;

    /**
     * +1 moves toward increasing track distance and -1 toward decreasing; the tangent bearing is
     * reversed for -1.
     */
    private int tunnelDirSign = +1;

    /**
     * Tracks farther than 40 m across from the position are not followed, except routes.
     */
    private static final float DR_TRACK_MAX_CROSS_TRACK_M = 40f;

    /**
     * 2.777778 m/s is 10 km/h, the minimum last speed for dropping fixes or starting dead
     * reckoning.
     */
    private static final float DR_MIN_ENGAGE_SPEED_MS = 2.777778f;

    /**
     * The accuracy-growth rule drops a fix only above 22 m, so small accuracies that double do not
     * count.
     */
    private static final float DR_DROP_GROWTH_FLOOR_M = 22f;

    /**
     * Accuracy given to the synthetic locations from withDeadReckoning.
     */
    private static final float DR_SYNTHETIC_ACCURACY_M = 15f;

    private boolean deadReckoningEnabled = true;

    /**
     * True only while the latest fix was rejected; the next fix that is kept clears it.
     */
    private boolean lastFixWasDropped = false;

    private long recoverStartMs = 0;
    private long recoverDurationMs = 0;
    private float recoverStartBearing = 0f;
    private float recoverEndBearing = 0f;

    /**
     * Asked on every fix and step; a null snapshot or a snapshot with too few points leaves the
     * estimate coasting freely.
     */
    public interface TunnelSnapshotProvider {
        TrackLine getTunnelSnapshot();
    }

    private TunnelSnapshotProvider tunnelSnapshotProvider;

    private HeadingSensorFusion headingSensor;

    private static final boolean TURN_PREVIEW_ENABLED_DEFAULT = true;

    private static final double INSTRUCTION_PREVIEW_END_M = 50.0;

    private static final double INSTRUCTION_PREVIEW_END_KM =
            INSTRUCTION_PREVIEW_END_M / 1000.0;

    /**
     * Preview zoom-out stops at level 14, unless the base zoom is already lower.
     */
    private static final double INSTRUCTION_MIN_ZOOM = 14.0;

    /**
     * During a preview the tilt dips toward at most 25°, which flattens the view so more of the
     * road ahead fits.
     */
    private static final float INSTRUCTION_MIN_TILT = 25f;

    /**
     * Default largest preview zoom-out, in zoom levels.
     */
    private static final double INSTRUCTION_MAX_ZOOM_OUT = 2.0;

    private static final double INSTRUCTION_MAX_ZOOM_REDUCTION = 2.0;

    private static final float INSTRUCTION_PREVIEW_TILT = INSTRUCTION_MIN_TILT;

    private static final double INSTRUCTION_PREVIEW_START_KM = 0.35;

    private static final int TURN_PREVIEW_START_MIN_M = 150;

    private static final int TURN_PREVIEW_START_MAX_M = 800;

    private static final int TURN_PREVIEW_START_STEP_M = 50;

    private static final double TURN_PREVIEW_ZOOM_OUT_MIN = 0.0;

    private static final double TURN_PREVIEW_ZOOM_OUT_MAX = 4.0;

    private static final double TURN_PREVIEW_ZOOM_OUT_STEP = 0.5;

    /**
     * 16.67 m/s is about 60 km/h; above it the preview starts farther from the turn.
     */
    private static final float INSTRUCTION_PREVIEW_SPEED_THRESHOLD_MS = 16.67f;

    /**
     * Above 60 km/h the start distance is speed in km/h times (setting/350 × 6): with the 350 m
     * default at 100 km/h the preview starts at 600 m, and below 60 km/h it stays at 350 m.
     */
    private static final double INSTRUCTION_PREVIEW_BASE_M = 350.0;

    private static final double INSTRUCTION_PREVIEW_SPEED_FACTOR = 6.0;

    /**
     * Keeps the start distance between 150 m and 800 m.
     */
    private static double clampTurnPreviewStartM(double startM) {
        return Math.max((double) TURN_PREVIEW_START_MIN_M,
                Math.min((double) TURN_PREVIEW_START_MAX_M, startM));
    }

    /**
     * Keeps the preview zoom-out between 0 and 4 levels.
     */
    private static double clampTurnPreviewBrakeExtra(double extra) {
        return Math.max(0.0, Math.min(TURN_PREVIEW_ZOOM_OUT_MAX, extra));
    }

    public static boolean getTurnPreviewEnabledDefault() {
        return TURN_PREVIEW_ENABLED_DEFAULT;
    }

    public static int getTurnPreviewStartDefaultMeters() {
        return (int) INSTRUCTION_PREVIEW_BASE_M;
    }

    public static int getTurnPreviewStartMinMeters() {
        return TURN_PREVIEW_START_MIN_M;
    }

    public static int getTurnPreviewStartMaxMeters() {
        return TURN_PREVIEW_START_MAX_M;
    }

    public static int getTurnPreviewStartStepMeters() {
        return TURN_PREVIEW_START_STEP_M;
    }

    public static double getTurnPreviewZoomOutStep() {
        return TURN_PREVIEW_ZOOM_OUT_STEP;
    }

    public static double getTurnPreviewZoomOutMin() {
        return TURN_PREVIEW_ZOOM_OUT_MIN;
    }

    public static double getTurnPreviewZoomOutMax() {
        return TURN_PREVIEW_ZOOM_OUT_MAX;
    }

    public static double getTurnPreviewMaxZoomOutDefault() {
        return INSTRUCTION_MAX_ZOOM_OUT;
    }

    /**
     * Per-second fraction of the zoom gap closed, scaled by frame time as 1 - (1 - 0.65)^dt. At dt
     * 0.248 s this is about 0.23 per step.
     */
    private static final double ZOOM_LERP_FACTOR = 0.65;

    private static final double ZOOM_SNAP_THRESHOLD = 0.005;

    /**
     * Tilt eases faster: at dt 0.248 s about 0.43 of the gap closes per step.
     */
    private static final double TILT_LERP_FACTOR = 0.9;

    private static final float TILT_SNAP_THRESHOLD = 0.1f;

    /**
     * Zoom level while slow; the curve runs from this value down to the speed level.
     */
    private static final double AUTO_ZOOM_REST_DEFAULT = 19.0;

    /**
     * Speed brackets in m/s, about 35, 50 and 90 km/h; the last entry is replaced by the user's
     * top speed.
     */
    private static final float[] SPEED_THRESHOLDS = {9.72f, 13.8f, 25f};

    /**
     * Zoom and tilt per speed bracket; the static block below reduces them to shapes that any rest
     * and speed values can be stretched over.
     */
    private static final double[] ZOOM_BASE_DEFAULTS = {18.0, 17.5, 17.0, 16.0};

    private static final float[] TILT_DEFAULTS = {60f, 54f, 48f, 38f};

    private static final double[] AUTO_ZOOM_SHAPE = new double[ZOOM_BASE_DEFAULTS.length];

    private static final double[] AUTO_TILT_SHAPE = new double[TILT_DEFAULTS.length];

    // Normalise the default zoom/tilt tables into 0..1 shapes between their first and last entries.
    static {
        // The zoom shape is 0, 0.25, 0.5, 1 and the tilt shape is 0, 0.27, 0.55, 1, since tilt
        // falls by 6, 12 and 22° of its 22° span.
        double zoomSpan = ZOOM_BASE_DEFAULTS[ZOOM_BASE_DEFAULTS.length - 1] - ZOOM_BASE_DEFAULTS[0];
        for (int i = 0; i < ZOOM_BASE_DEFAULTS.length; i++) {
            AUTO_ZOOM_SHAPE[i] = (ZOOM_BASE_DEFAULTS[i] - ZOOM_BASE_DEFAULTS[0]) / zoomSpan;
        }
        float tiltSpan = TILT_DEFAULTS[TILT_DEFAULTS.length - 1] - TILT_DEFAULTS[0];
        for (int i = 0; i < TILT_DEFAULTS.length; i++) {
            AUTO_TILT_SHAPE[i] = (double) (TILT_DEFAULTS[i] - TILT_DEFAULTS[0]) / tiltSpan;
        }
    }

    /**
     * The default endpoints are the last zoom entry, 16, and the first and last tilts, 60° and
     * 38°.
     */
    private static final double AUTO_ZOOM_SPEED_DEFAULT =
            ZOOM_BASE_DEFAULTS[ZOOM_BASE_DEFAULTS.length - 1];

    private static final float AUTO_TILT_REST_DEFAULT = TILT_DEFAULTS[0];

    private static final float AUTO_TILT_SPEED_DEFAULT =
            TILT_DEFAULTS[TILT_DEFAULTS.length - 1];

    private static final float AUTO_TILT_DEG_MIN = 0f;

    private static final float AUTO_TILT_DEG_MAX = 60f;

    private static final double AUTO_ZOOM_LEVEL_MIN = 12.0;

    private static final double AUTO_ZOOM_LEVEL_MAX = 20.0;

    private static final double AUTO_ZOOM_LEVEL_STEP = 0.5;

    private static final int AUTO_ZOOM_IN_DELAY_MIN_S = 0;

    private static final int AUTO_ZOOM_IN_DELAY_MAX_S = 30;

    private static final int AUTO_ZOOM_IN_DELAY_DEFAULT_S = 8;

    /**
     * A faster bracket must hold for 1.5 s before zooming out; zooming back in waits for the
     * user's delay setting.
     */
    private static final long AUTO_ZOOM_OUT_DWELL_MS = 1500;

    private static final int AUTO_ZOOM_TOP_SPEED_MIN_KMH = 60;

    private static final int AUTO_ZOOM_TOP_SPEED_MAX_KMH = 200;

    private static final int AUTO_ZOOM_TOP_SPEED_STEP_KMH = 10;

    private static final int AUTO_ZOOM_PAUSE_MIN_S = 0;

    private static final int AUTO_ZOOM_PAUSE_MAX_S = 60;

    private static final int AUTO_ZOOM_PAUSE_DEFAULT_S = 10;

    /**
     * Base zoom change limit per second; maxZoomDeltaPerSec raises it for wider user curves.
     */
    private static final double MAX_ZOOM_DELTA_PER_SEC = 0.6;

    private boolean autoZoomEnabled = false;

    private boolean autoTiltEnabled = false;

    /**
     * -1 means unset: targets are computed again each frame, and a current value of -1 is seeded
     * from the live map on the next frame.
     */
    private double autoZoomTarget = -1;

    private double autoZoomCurrent = -1;

    private float autoTiltTarget = -1;

    private float autoTiltCurrent = -1;

    private long lastAutoZoomFrameTime = 0;

    /**
     * Decides the speed bracket with the dwell and hold times, and reports the position within the
     * top band.
     */
    private final AutoZoomSpeedGate speedGate = new AutoZoomSpeedGate();

    private int autoZoomInDelayS = AUTO_ZOOM_IN_DELAY_DEFAULT_S;

    /**
     * Copy per instance, because the top entry is replaced from the user's top speed.
     */
    private final float[] speedThresholds = SPEED_THRESHOLDS.clone();

    private int autoZoomTopSpeedKmh = getAutoZoomTopSpeedDefaultKmh();

    private double autoZoomRestLevel = AUTO_ZOOM_REST_DEFAULT;

    private double autoZoomSpeedLevel = AUTO_ZOOM_SPEED_DEFAULT;

    private float autoTiltRestDeg = AUTO_TILT_REST_DEFAULT;

    private float autoTiltSpeedDeg = AUTO_TILT_SPEED_DEFAULT;

    /**
     * Per-bracket zoom and tilt, rebuilt from the rest and speed settings by
     * rebuildAutoZoomCurves.
     */
    private final double[] zoomCurve = ZOOM_BASE_DEFAULTS.clone();

    private final float[] tiltCurve = TILT_DEFAULTS.clone();

    private boolean turnPreviewEnabled = TURN_PREVIEW_ENABLED_DEFAULT;

    private double turnPreviewStartM = INSTRUCTION_PREVIEW_BASE_M;

    private double turnPreviewMaxZoomOut = INSTRUCTION_MAX_ZOOM_OUT;

    private int autoZoomPauseS = AUTO_ZOOM_PAUSE_DEFAULT_S;

    /**
     * End of a user-requested auto-zoom pause in elapsed ms; 0 means not paused.
     */
    private long autoZoomPausedUntil = 0;

    private static final float TILT_MAP_ON_DEGREES = 48f;

    private boolean tiltMapOn = false;

    /**
     * Volatile since the map event listener writes it; 0 means bearing-up stays flat.
     */
    private volatile float lastBearingUpTilt = TILT_MAP_ON_DEGREES;

    /**
     * Until this time, tilt changes come from this manager's own animation and are not recorded.
     */
    private volatile long tiltAnimatorEndAt = 0L;

    /**
     * True while the tilt is easing toward the mode's tilt in applyAutoZoom; cleared when within
     * 0.1° of the target.
     */
    private boolean manualTiltActive = false;

    private float manualTiltCurrent = -1;

    /**
     * NaN and -1 mean no upcoming instruction, which disables the turn preview.
     */
    private double nextInstructionLat = Double.NaN;
    private double nextInstructionLon = Double.NaN;
    private double nextInstructionDistKm = -1;

    /**
     * Assumed height until layout reports the real one.
     */
    private int mapViewHeightPx = 800;
    private int bottomChromeInsetPx = 0;

    /**
     * Posted 230 ms after each follow animation to free the camera for the next step.
     */
    private final Runnable clearVtmAnimActiveRunnable = () -> vtmAnimActive = false;

    private org.oscim.map.Map.UpdateListener mapBearingListener;

    public static float getAutoTiltDegMin() { return AUTO_TILT_DEG_MIN; }

    public static float getAutoTiltDegMax() { return AUTO_TILT_DEG_MAX; }

    public static double getAutoZoomLevelMin() { return AUTO_ZOOM_LEVEL_MIN; }

    public static double getAutoZoomLevelMax() { return AUTO_ZOOM_LEVEL_MAX; }

    public static double getAutoZoomLevelStep() { return AUTO_ZOOM_LEVEL_STEP; }

    public static int getAutoZoomInDelayMinSeconds() { return AUTO_ZOOM_IN_DELAY_MIN_S; }

    public static int getAutoZoomInDelayMaxSeconds() { return AUTO_ZOOM_IN_DELAY_MAX_S; }

    public static int getAutoZoomInDelayDefaultSeconds() { return AUTO_ZOOM_IN_DELAY_DEFAULT_S; }

    public static int getAutoZoomTopSpeedMinKmh() { return AUTO_ZOOM_TOP_SPEED_MIN_KMH; }

    public static int getAutoZoomTopSpeedMaxKmh() { return AUTO_ZOOM_TOP_SPEED_MAX_KMH; }

    public static int getAutoZoomTopSpeedStepKmh() { return AUTO_ZOOM_TOP_SPEED_STEP_KMH; }

    public static int getAutoZoomPauseMinSeconds() { return AUTO_ZOOM_PAUSE_MIN_S; }

    public static int getAutoZoomPauseMaxSeconds() { return AUTO_ZOOM_PAUSE_MAX_S; }

    public static int getAutoZoomPauseDefaultSeconds() { return AUTO_ZOOM_PAUSE_DEFAULT_S; }

    public static double getAutoZoomRestDefault() { return AUTO_ZOOM_REST_DEFAULT; }

    public static double getAutoZoomSpeedDefault() { return AUTO_ZOOM_SPEED_DEFAULT; }

    public static float getAutoTiltRestDefault() { return AUTO_TILT_REST_DEFAULT; }

    public static float getAutoTiltSpeedDefault() { return AUTO_TILT_SPEED_DEFAULT; }

    /**
     * 25 m/s × 3.6 gives 90 km/h.
     */
    public static int getAutoZoomTopSpeedDefaultKmh() {
        return Math.round(SPEED_THRESHOLDS[SPEED_THRESHOLDS.length - 1] * 3.6f);
    }

    public int getAutoZoomTopSpeedKmh() { return autoZoomTopSpeedKmh; }

    /**
     * Snaps and clamps the value, moves the top bracket boundary to it, and persists it.
     */
    public void setAutoZoomTopSpeedKmh(int kmh) {
        autoZoomTopSpeedKmh = clampTopSpeedKmh(kmh);
        applyTopSpeedToThresholds();
        prefs.edit().putInt(pk("map_auto_zoom_top_speed_kmh"), autoZoomTopSpeedKmh).apply();
    }

    public static int[] getAutoZoomBracketSpeedsKmh() {
        return getAutoZoomBracketSpeedsKmh(getAutoZoomTopSpeedDefaultKmh());
    }

    /**
     * Bracket speeds for display, {35, 50, top}, with the top snapped to the 10 km/h steps.
     */
    public static int[] getAutoZoomBracketSpeedsKmh(int outerSpeedKmh) {
        int[] out = new int[SPEED_THRESHOLDS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = Math.round(SPEED_THRESHOLDS[i] * 3.6f);
        }
        out[out.length - 1] = clampTopSpeedKmh(outerSpeedKmh);
        return out;
    }

    /**
     * Rounds to the nearest 10 km/h, then clamps to 60..200: 87 gives 90, and 45 rounds to 50 and
     * clamps to 60.
     */
    private static int clampTopSpeedKmh(int kmh) {
        int steps = Math.round(kmh / (float) AUTO_ZOOM_TOP_SPEED_STEP_KMH);
        return Math.max(AUTO_ZOOM_TOP_SPEED_MIN_KMH,
                Math.min(AUTO_ZOOM_TOP_SPEED_MAX_KMH, steps * AUTO_ZOOM_TOP_SPEED_STEP_KMH));
    }

    /**
     * 90 km/h becomes 25 m/s; the gate is reset because the bracket boundaries moved.
     */
    private void applyTopSpeedToThresholds() {
        speedThresholds[speedThresholds.length - 1] = autoZoomTopSpeedKmh / 3.6f;
        speedGate.reset();
    }

    /**
     * Stretches the zoom shape between the two levels: rest 19 and speed 16 give 19, 18.25, 17.5
     * and 16.
     */
    public static double[] computeZoomCurve(double rest, double speed) {
        double[] out = new double[AUTO_ZOOM_SHAPE.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = rest + AUTO_ZOOM_SHAPE[i] * (speed - rest);
        }
        return out;
    }

    private static double clampZoomLevel(double z) {
        return Math.max(AUTO_ZOOM_LEVEL_MIN, Math.min(AUTO_ZOOM_LEVEL_MAX, z));
    }

    private static float clampTiltDeg(float t) {
        return Math.max(AUTO_TILT_DEG_MIN, Math.min(AUTO_TILT_DEG_MAX, t));
    }

    public static int getTurnPreviewGrowthSpeedKmh() {
        return Math.round(INSTRUCTION_PREVIEW_SPEED_THRESHOLD_MS * 3.6f);
    }

    /**
     * With base 350 m, 100 km/h gives 100 × 6 = 600 m, while 50 km/h stays at 350 m. The result is
     * never below the clamped base.
     */
    public static int computeTurnPreviewStartMeters(int basePreviewM, int speedKmh) {
        double startM = clampTurnPreviewStartM(basePreviewM);
        if (speedKmh <= getTurnPreviewGrowthSpeedKmh()) return (int) Math.round(startM);
        double scaled = speedKmh
                * (startM / INSTRUCTION_PREVIEW_BASE_M * INSTRUCTION_PREVIEW_SPEED_FACTOR);
        return (int) Math.round(Math.max(startM, scaled));
    }

    /**
     * The requested zoom-out is limited so it does not go below level 14: at base 15.5 a request
     * of 2 becomes 1.5, and at base 14 or below it becomes 0.
     */
    public static double computeTurnPreviewEffectiveZoomOut(double requestedExtra,
                                                             double baseMapZoom) {
        double extra = clampTurnPreviewBrakeExtra(requestedExtra);
        double cap = Math.max(0.0, baseMapZoom - INSTRUCTION_MIN_ZOOM);
        return Math.min(extra, cap);
    }

    public boolean isTurnPreviewEnabled() { return turnPreviewEnabled; }

    public void setTurnPreviewEnabled(boolean enabled) {
        turnPreviewEnabled = enabled;
        prefs.edit().putBoolean(pk("map_turn_preview"), enabled).apply();
    }

    public int getTurnPreviewStartMeters() {
        return (int) Math.round(turnPreviewStartM);
    }

    public void setTurnPreviewStartMeters(int meters) {
        turnPreviewStartM = clampTurnPreviewStartM(meters);
        prefs.edit().putInt(pk("map_turn_preview_start_m"),
                (int) Math.round(turnPreviewStartM)).apply();
    }

    public double getTurnPreviewMaxZoomOut() { return turnPreviewMaxZoomOut; }

    public void setTurnPreviewMaxZoomOut(double extra) {
        turnPreviewMaxZoomOut = clampTurnPreviewBrakeExtra(extra);
        prefs.edit().putFloat(pk("map_turn_preview_max_zoom_out"),
                (float) turnPreviewMaxZoomOut).apply();
    }

    /**
     * A pause setting of 0 disables pausing. The current zoom and tilt are cleared, so after the
     * pause they start again from whatever the user left.
     */
    public void pauseAutoZoom() {
        if (autoZoomPauseS <= 0) return;
        autoZoomPausedUntil = SystemClock.elapsedRealtime() + autoZoomPauseS * 1000L;

        autoZoomCurrent = -1;
        autoTiltCurrent = -1;
    }

    public int getAutoZoomPauseSeconds() { return autoZoomPauseS; }

    /**
     * Shortening the setting also shortens a pause already running, and 0 ends it at once.
     */
    public void setAutoZoomPauseSeconds(int seconds) {
        int clamped = Math.max(AUTO_ZOOM_PAUSE_MIN_S, Math.min(AUTO_ZOOM_PAUSE_MAX_S, seconds));
        autoZoomPauseS = clamped;
        if (clamped <= 0) autoZoomPausedUntil = 0;
        else autoZoomPausedUntil = Math.min(autoZoomPausedUntil,
                SystemClock.elapsedRealtime() + clamped * 1000L);
        prefs.edit().putInt(pk("map_auto_zoom_pause_s"), clamped).apply();
    }

    public boolean isAutoZoomPaused() {
        return autoZoomPausedUntil > 0
                && SystemClock.elapsedRealtime() < autoZoomPausedUntil;
    }

    /**
     * Resets every tuning value and the pause, rebuilds the thresholds and curves, and persists
     * them all in one edit. Enable flags are left unchanged.
     */
    public void resetAutoZoomTuningToDefaults() {
        autoZoomInDelayS = AUTO_ZOOM_IN_DELAY_DEFAULT_S;
        autoZoomTopSpeedKmh = getAutoZoomTopSpeedDefaultKmh();
        autoZoomRestLevel = AUTO_ZOOM_REST_DEFAULT;
        autoZoomSpeedLevel = AUTO_ZOOM_SPEED_DEFAULT;
        autoTiltRestDeg = AUTO_TILT_REST_DEFAULT;
        autoTiltSpeedDeg = AUTO_TILT_SPEED_DEFAULT;
        autoZoomPauseS = AUTO_ZOOM_PAUSE_DEFAULT_S;
        turnPreviewEnabled = TURN_PREVIEW_ENABLED_DEFAULT;
        turnPreviewStartM = INSTRUCTION_PREVIEW_BASE_M;
        turnPreviewMaxZoomOut = getTurnPreviewMaxZoomOutDefault();

        applyTopSpeedToThresholds();
        rebuildAutoZoomCurves();
        autoTiltCurrent = -1;
        autoZoomPausedUntil = 0;
        prefs.edit()
                .putInt(pk("map_auto_zoom_in_delay_s"), autoZoomInDelayS)
                .putInt(pk("map_auto_zoom_top_speed_kmh"), autoZoomTopSpeedKmh)
                .putFloat(pk("map_auto_zoom_rest_level"), (float) autoZoomRestLevel)
                .putFloat(pk("map_auto_zoom_speed_level"), (float) autoZoomSpeedLevel)
                .putFloat(pk("map_auto_tilt_rest_deg"), autoTiltRestDeg)
                .putFloat(pk("map_auto_tilt_speed_deg"), autoTiltSpeedDeg)
                .putInt(pk("map_auto_zoom_pause_s"), autoZoomPauseS)
                .putBoolean(pk("map_turn_preview"), turnPreviewEnabled)
                .putInt(pk("map_turn_preview_start_m"),
                        (int) Math.round(turnPreviewStartM))
                .putFloat(pk("map_turn_preview_max_zoom_out"),
                        (float) turnPreviewMaxZoomOut)
                .apply();
    }

    /**
     * Zoom uses computeZoomCurve; tilt is stretched the same way with the tilt shape.
     */
    private void rebuildAutoZoomCurves() {
        double[] curve = computeZoomCurve(autoZoomRestLevel, autoZoomSpeedLevel);
        System.arraycopy(curve, 0, zoomCurve, 0, curve.length);
        for (int i = 0; i < tiltCurve.length; i++) {
            tiltCurve[i] = (float) (autoTiltRestDeg
                    + AUTO_TILT_SHAPE[i] * (autoTiltSpeedDeg - autoTiltRestDeg));
        }
    }

    /**
     * Zoom level is log2 of scale: a scale of 65536 is level 16.
     */
    public double getCurrentMapZoomLevel() {
        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        return Math.log(pos.scale) / Math.log(2);
    }

    public double getAutoZoomRestLevel() { return autoZoomRestLevel; }

    public double getAutoZoomSpeedLevel() { return autoZoomSpeedLevel; }

    public float getAutoTiltRestDeg() { return autoTiltRestDeg; }

    public float getAutoTiltSpeedDeg() { return autoTiltSpeedDeg; }

    /**
     * The rest level cannot be below the speed level: with speed at 16, a request for 15 gives 16.
     */
    public void setAutoZoomRestLevel(double level) {
        autoZoomRestLevel = Math.max(autoZoomSpeedLevel, clampZoomLevel(level));
        rebuildAutoZoomCurves();
        prefs.edit().putFloat(pk("map_auto_zoom_rest_level"),
                (float) autoZoomRestLevel).apply();
    }

    /**
     * The speed level cannot exceed the rest level, which keeps the curve falling as speed rises.
     */
    public void setAutoZoomSpeedLevel(double level) {
        autoZoomSpeedLevel = Math.min(autoZoomRestLevel, clampZoomLevel(level));
        rebuildAutoZoomCurves();
        prefs.edit().putFloat(pk("map_auto_zoom_speed_level"),
                (float) autoZoomSpeedLevel).apply();
    }

    public void setAutoTiltRestDeg(float deg) {
        autoTiltRestDeg = clampTiltDeg(deg);
        rebuildAutoZoomCurves();
        autoTiltCurrent = -1;
        prefs.edit().putFloat(pk("map_auto_tilt_rest_deg"), autoTiltRestDeg).apply();
    }

    public void setAutoTiltSpeedDeg(float deg) {
        autoTiltSpeedDeg = clampTiltDeg(deg);
        rebuildAutoZoomCurves();
        autoTiltCurrent = -1;
        prefs.edit().putFloat(pk("map_auto_tilt_speed_deg"), autoTiltSpeedDeg).apply();
    }

    /**
     * Not persisted here; callers use saveAutoZoom. Turning it off clears the zoom state and eases
     * the tilt back to the mode tilt.
     */
    public void setAutoZoom(boolean enabled) {
        autoZoomEnabled = enabled;
        autoTiltCurrent = -1;
        if (!enabled) {

            autoZoomTarget = -1;
            autoZoomCurrent = -1;
            manualTiltActive = true;
            manualTiltCurrent = -1;
        }
    }

    public void saveAutoZoom(boolean enabled) {
        prefs.edit().putBoolean(pk("map_auto_zoom"), enabled).apply();
    }

    public boolean isAutoZoomEnabled() { return autoZoomEnabled; }

    public boolean isAutoZoom() { return isAutoZoomEnabled(); }

    /** Auto zoom drives the camera now: on, in a follow mode and not paused by the user. */
    public boolean isAutoZoomActive() {
        return stationaryAutoZoomApplies() && !isAutoZoomPaused();
    }

    /** A camera animation started by this manager is still running. */
    public boolean isCameraBusy() {
        return vtmAnimActive;
    }

    public int getAutoZoomInDelaySeconds() { return autoZoomInDelayS; }

    public void setAutoZoomInDelaySeconds(int seconds) {
        int clamped = Math.max(AUTO_ZOOM_IN_DELAY_MIN_S,
                Math.min(AUTO_ZOOM_IN_DELAY_MAX_S, seconds));
        autoZoomInDelayS = clamped;
        prefs.edit().putInt(pk("map_auto_zoom_in_delay_s"), clamped).apply();
    }

    /**
     * Turning it off discards the tilt state; the mode's fixed tilt applies again.
     */
    public void setAutoTiltEnabled(boolean enabled) {
        autoTiltEnabled = enabled;
        if (!enabled) {
            autoTiltTarget = -1;
            autoTiltCurrent = -1;
        }

        prefs.edit().putBoolean(pk("map_auto_tilt"), enabled).apply();
    }

    public boolean isAutoTiltEnabled() { return autoTiltEnabled; }

    /**
     * Switching on sets the remembered bearing-up tilt to 48°, and off sets it to flat; easing is
     * started so the camera moves there.
     */
    public void setTiltMapOn(boolean on) {
        tiltMapOn = on;
        lastBearingUpTilt = on ? TILT_MAP_ON_DEGREES : 0f;

        manualTiltActive = true;
        manualTiltCurrent = -1;
        prefs.edit().putBoolean(pk("map_tilt_map_on"), on)
                .putFloat(pk("map_last_bearing_up_tilt"), lastBearingUpTilt).apply();
    }

    public boolean isTiltMapOn() { return tiltMapOn; }

    /**
     * Loads every auto-camera setting for the active profile, clamping each value into range.
     */
    public void restoreAutoZoomPrefs() {
        autoZoomEnabled = readBool("map_auto_zoom", false);
        autoTiltEnabled = readBool("map_auto_tilt", false);
        autoZoomInDelayS = Math.max(AUTO_ZOOM_IN_DELAY_MIN_S,
                Math.min(AUTO_ZOOM_IN_DELAY_MAX_S,
                        readInt("map_auto_zoom_in_delay_s", AUTO_ZOOM_IN_DELAY_DEFAULT_S)));

        autoZoomTopSpeedKmh = clampTopSpeedKmh(readInt("map_auto_zoom_top_speed_kmh",
                getAutoZoomTopSpeedDefaultKmh()));
        applyTopSpeedToThresholds();
        autoZoomRestLevel = clampZoomLevel(
                readFloat("map_auto_zoom_rest_level", (float) AUTO_ZOOM_REST_DEFAULT));
        autoZoomSpeedLevel = clampZoomLevel(
                readFloat("map_auto_zoom_speed_level", (float) AUTO_ZOOM_SPEED_DEFAULT));
        // A speed level above the rest level would invert the curve, so both return to their
        // defaults.
        if (autoZoomSpeedLevel > autoZoomRestLevel) {

            autoZoomRestLevel = AUTO_ZOOM_REST_DEFAULT;
            autoZoomSpeedLevel = AUTO_ZOOM_SPEED_DEFAULT;
        }
        autoTiltRestDeg = clampTiltDeg(
                readFloat("map_auto_tilt_rest_deg", AUTO_TILT_REST_DEFAULT));
        autoTiltSpeedDeg = clampTiltDeg(
                readFloat("map_auto_tilt_speed_deg", AUTO_TILT_SPEED_DEFAULT));
        rebuildAutoZoomCurves();
        autoZoomPauseS = Math.max(AUTO_ZOOM_PAUSE_MIN_S,
                Math.min(AUTO_ZOOM_PAUSE_MAX_S,
                        readInt("map_auto_zoom_pause_s", AUTO_ZOOM_PAUSE_DEFAULT_S)));
        autoZoomPausedUntil = 0;
        turnPreviewEnabled = readBool("map_turn_preview", TURN_PREVIEW_ENABLED_DEFAULT);
        turnPreviewStartM = clampTurnPreviewStartM(
                readInt("map_turn_preview_start_m",
                        (int) Math.round(INSTRUCTION_PREVIEW_BASE_M)));
        turnPreviewMaxZoomOut = clampTurnPreviewBrakeExtra(readFloat(
                "map_turn_preview_max_zoom_out",
                (float) getTurnPreviewMaxZoomOutDefault()));
        tiltMapOn = readBool("map_tilt_map_on", false);
        deadReckoningEnabled = readBool("map_dead_reckoning", true);
        lastBearingUpTilt = readFloat("map_last_bearing_up_tilt",
                tiltMapOn ? TILT_MAP_ON_DEGREES : 0f);
        // When a tilt is remembered, easing starts on, so the first follow frames move the camera
        // to it.
        manualTiltActive = tiltMapOn || lastBearingUpTilt > 0.5f;
    }

    /**
     * A distance of 0 or less keeps the preview off.
     */
    public void setNextInstruction(double lat, double lon, double distanceKm) {
        nextInstructionLat = lat;
        nextInstructionLon = lon;
        nextInstructionDistKm = distanceKm;
    }

    public void clearNextInstruction() {
        nextInstructionLat = Double.NaN;
        nextInstructionLon = Double.NaN;
        nextInstructionDistKm = -1;
    }

    /**
     * The pivot depends on the height only when an inset is set, so without one nothing is
     * recomputed.
     */
    public void setMapViewHeight(int heightPx) {
        if (heightPx > 0 && heightPx != mapViewHeightPx) {
            mapViewHeightPx = heightPx;
            if (bottomChromeInsetPx > 0) reapplyViewportPivot();
        }
    }

    public void attachLayoutListener(View mapView) {
        if (mapView == null) return;
        mapView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or2, ob) -> {
            int h = b - t;
            // Reacts only to height changes, not to moves or width changes.
            if (h > 0 && h != (ob - ot)) setMapViewHeight(h);
        });
        setMapViewHeight(mapView.getHeight());
    }

    /** The track-up pivot (-1..1 of the view height) that bearing-up modes centre the marker on. */
    public void setBaseTilt(float pivot) {
        baseTilt = pivot;
        reapplyViewportPivot();
    }

    public static float getBaseTilt() {
        return baseTilt;
    }

    /**
     * Negative insets count as 0; an unchanged value does not recompute the pivot.
     */
    public void setBottomChromeInset(int bottomInsetPx) {
        int clamped = Math.max(0, bottomInsetPx);
        if (clamped == bottomChromeInsetPx) return;
        bottomChromeInsetPx = clamped;
        reapplyViewportPivot();
    }

    /**
     * Maps a pivot in -1..1 of the full view onto the part above the inset. Pivot 0.65 in a 1000
     * px view with a 200 px inset gives 1.65 × 800/1000 - 1 = 0.32. Invalid sizes return the pivot
     * unchanged.
     */
    static float pivotAboveInset(float marginCenterY, int viewHeightPx, int bottomInsetPx) {
        if (bottomInsetPx <= 0 || viewHeightPx <= 0 || bottomInsetPx >= viewHeightPx) {
            return marginCenterY;
        }
        float dataH = viewHeightPx - bottomInsetPx;
        float contentCenter = (marginCenterY + 1f) * dataH / viewHeightPx - 1f;
        return Math.max(-1f, Math.min(1f, contentCenter));
    }

    /**
     * Applies the pivot for the current mode on the main thread; the free map keeps its centre.
     */
    private void reapplyViewportPivot() {
        mainHandler.post(() -> {
            switch (currentMode) {
                case BEARING_UP:
                case BEARING_UP_3D:
                    vtmMap.viewport().setMapViewCenter(VIEWPORT_CENTER_X, bearingPivotY());
                    break;
                case NORTH_UP:
                    vtmMap.viewport().setMapViewCenter(VIEWPORT_CENTER_X, northPivotY());
                    break;
                default:
                    return;
            }
            vtmMap.updateMap(true);
        });
    }

    // Metres of map visible ahead of the bearing-up pivot at the given zoom and tilt.
    private double computeVisibleAheadMeters(double zoom, float tiltDeg, double mapLat) {
        // At zoom 17 on the equator, flat, in an 800 px view this is 260 px × 1.194 m ≈ 310 m. At
        // 60° tilt the stretch of 2 doubles it. The 0.3 floor caps the stretch at about 3.3 for
        // steep tilts.
        double mPerPxEq = METERS_PER_PIXEL_AT_EQUATOR_Z0 / Math.pow(2, zoom);
        double mPerPx = mPerPxEq * Math.cos(Math.toRadians(mapLat));
        double forwardStretch = 1.0 / Math.max(Math.cos(Math.toRadians(tiltDeg)), 0.3);
        return mapViewHeightPx * 0.65 * 0.5 * mPerPx * forwardStretch;
    }

    /**
     * Same rule as computeTurnPreviewStartMeters, using the user's start distance and the last fix
     * speed.
     */
    private double getPreviewStartMeters() {
        double spdKmh = lastSpeed * 3.6;
        double baseM = turnPreviewStartM;
        if (lastSpeed <= INSTRUCTION_PREVIEW_SPEED_THRESHOLD_MS) return baseM;
        double scaled = spdKmh
                * (baseM / INSTRUCTION_PREVIEW_BASE_M * INSTRUCTION_PREVIEW_SPEED_FACTOR);
        return Math.max(baseM, scaled);
    }

    /**
     * Picks zoom and tilt targets from speed, then adjusts them when a turn instruction is coming
     * up.
     */
    private void updateAutoZoomTargets() {
        long now = SystemClock.elapsedRealtime();
        long holdMs = autoZoomInDelayS * 1000L;

        // In the top two brackets, zoom and tilt slide between the last two curve entries by the
        // band position; below them, each bracket uses its own entry and the band is reset.
        int bracket = speedGate.bracket(lastSpeed, speedThresholds, now,
                AUTO_ZOOM_OUT_DWELL_MS, holdMs);
        int last = zoomCurve.length - 1;
        int lower = last - 1;
        double baseZoom;
        float baseTilt;
        if (bracket >= lower) {
            double fraction = speedGate.bandPosition(lastSpeed, speedThresholds, now,
                    AUTO_ZOOM_OUT_DWELL_MS, holdMs);
            baseZoom = zoomCurve[lower] + (zoomCurve[last] - zoomCurve[lower]) * fraction;
            baseTilt = (float) (tiltCurve[lower] + fraction * (tiltCurve[last] - tiltCurve[lower]));
        } else {
            speedGate.resetBand();
            baseZoom = zoomCurve[bracket];
            baseTilt = tiltCurve[bracket];
        }

        // Preview limits: zoom no lower than level 14 and tilt no higher than 25°, each unless the
        // base is already beyond.
        double zoomCap = Math.min(INSTRUCTION_MIN_ZOOM, baseZoom);
        float tiltCap  = Math.min(INSTRUCTION_MIN_TILT,  baseTilt);

        double distM = nextInstructionDistKm * 1000.0;
        double previewM = getPreviewStartMeters();
        // The preview runs between the start distance and 50 m before the instruction.
        boolean inPreview = turnPreviewEnabled
                && nextInstructionDistKm > 0
                && distM < previewM
                && distM > INSTRUCTION_PREVIEW_END_M;
        if (inPreview) {
            double span = previewM - INSTRUCTION_PREVIEW_END_M;
            double frac = Math.max(0, Math.min(1, (distM - INSTRUCTION_PREVIEW_END_M) / span));

            // The tilt dips along a sine: at the ends of the span it equals the base tilt, and
            // halfway it reaches the preview tilt.
            float tiltTarget = baseTilt + (tiltCap - baseTilt) * (float) Math.sin(frac * Math.PI);
            double visibleM = computeVisibleAheadMeters(baseZoom, tiltTarget, lastLat);
            // If the instruction already fits ahead at the base zoom, the zoom stays put and only
            // the tilt changes.
            if (distM <= visibleM) {
                autoZoomTarget = baseZoom;
                autoTiltTarget = tiltTarget;
            } else {

                // Zoom level at which the instruction point just fits in the visible area ahead.
                double forwardStretch = 1.0 / Math.max(Math.cos(Math.toRadians(tiltTarget)), 0.3);
                double zFit = Math.log(mapViewHeightPx * 0.65 * 0.5 * METERS_PER_PIXEL_AT_EQUATOR_Z0
                        * Math.cos(Math.toRadians(lastLat)) * forwardStretch / distM) / Math.log(2) + 0.15;
                // The fit zoom is used only to zoom out, by at most the user's maximum, and not
                // below the level-14 limit. At base 17 with a fit of 14.5 and a maximum of 2, the
                // target is 15.
                double brakeZoom = Math.min(zFit, baseZoom);

                brakeZoom = Math.max(brakeZoom, baseZoom - turnPreviewMaxZoomOut);
                autoZoomTarget = Math.max(brakeZoom, zoomCap);
                autoTiltTarget = tiltTarget;
            }
        } else {
            autoZoomTarget = baseZoom;
            autoTiltTarget = baseTilt;
        }
    }

    /**
     * A span of 2 levels in the defaults keeps 0.6/s; a curve from 19 down to 12 uses 7 levels and
     * allows 2.1/s.
     */
    private double maxZoomDeltaPerSec() {
        double span = Math.abs(ZOOM_BASE_DEFAULTS[0] - AUTO_ZOOM_SPEED_DEFAULT);
        double used = Math.abs(autoZoomRestLevel - autoZoomSpeedLevel);
        if (span <= 0 || used <= span) return MAX_ZOOM_DELTA_PER_SEC;
        return MAX_ZOOM_DELTA_PER_SEC * (used / span);
    }

    /**
     * Eases the camera zoom and tilt toward their targets by frame time and writes them into pos.
     */
    private void applyAutoZoom(MapPosition pos) {
        if (!autoZoomEnabled && !autoTiltEnabled && !manualTiltActive) return;
        boolean wantZoom = autoZoomEnabled;
        boolean wantAutoTilt = autoTiltAppliesToCurrentMode();
        boolean wantManualDrift = manualTiltActive && !autoTiltEnabled;

        long nowMs = SystemClock.elapsedRealtime();

        // While paused, the frame time is kept current so that the first frame after the pause
        // does not use a large dt.
        if (autoZoomPausedUntil > 0 && nowMs < autoZoomPausedUntil) {
            lastAutoZoomFrameTime = nowMs;
            return;
        }

        // The first frame assumes 0.125 s; later frames are capped at 0.5 s.
        float dt;
        if (lastAutoZoomFrameTime <= 0) {
            dt = 0.125f;
        } else {
            dt = Math.min((nowMs - lastAutoZoomFrameTime) / 1000.0f, 0.5f);
        }
        lastAutoZoomFrameTime = nowMs;

        updateAutoZoomTargets();

        if (wantZoom) {
            // Zoom starts from the live map scale, so the camera does not jump when auto zoom
            // engages or resumes.
            if (autoZoomCurrent < 0) autoZoomCurrent = Math.log(pos.scale) / Math.log(2);
            double diff = autoZoomTarget - autoZoomCurrent;
            if (Math.abs(diff) < ZOOM_SNAP_THRESHOLD) {
                autoZoomCurrent = autoZoomTarget;
            } else {
                double alpha = 1.0 - Math.pow(1.0 - ZOOM_LERP_FACTOR, dt);
                double step = diff * alpha;
                // At dt 0.248 s a single step may move at most 0.149 levels with the base limit.
                double cap = maxZoomDeltaPerSec() * dt;
                if (step > cap) step = cap;
                else if (step < -cap) step = -cap;
                autoZoomCurrent += step;
            }
            pos.setScale(Math.pow(2, autoZoomCurrent));
        }

        // Tilt has no rate cap; it relies only on the fast easing.
        if (wantAutoTilt) {
            if (autoTiltCurrent < 0) autoTiltCurrent = pos.getTilt();
            double alpha = 1.0 - Math.pow(1.0 - TILT_LERP_FACTOR, dt);
            float diff = autoTiltTarget - autoTiltCurrent;
            if (Math.abs(diff) < TILT_SNAP_THRESHOLD) {
                autoTiltCurrent = autoTiltTarget;
            } else {
                autoTiltCurrent += diff * (float) alpha;
            }
            pos.setTilt(autoTiltCurrent);
        }

        // Eases the tilt to flat in north-up and to travelTilt otherwise, then ends the easing
        // once within the snap threshold.
        if (wantManualDrift) {
            if (manualTiltCurrent < 0) manualTiltCurrent = pos.getTilt();
            float tiltTarget = (currentMode == FollowMode.NORTH_UP) ? 0f : travelTilt();
            double alpha = 1.0 - Math.pow(1.0 - TILT_LERP_FACTOR, dt);
            float diff = tiltTarget - manualTiltCurrent;
            if (Math.abs(diff) < TILT_SNAP_THRESHOLD) {
                manualTiltCurrent = tiltTarget;
                manualTiltActive = false;
            } else {
                manualTiltCurrent += diff * (float) alpha;
            }
            pos.setTilt(manualTiltCurrent);
        }
    }

    /**
     * Set by animateFollowCamera and cleared by its timer; the step and auto-zoom loops check it.
     */
    private volatile boolean vtmAnimActive = false;

    /**
     * Last bearing and mode sent to bearing listeners, for deduplicating map events.
     */
    private float lastPostedBearing = Float.NaN;
    private FollowMode lastPostedBearingMode = null;

    /**
     * Shared scratch position; every user of it runs on the main-looper handlers.
     */
    private final MapPosition reusablePos = new MapPosition();

    /**
     * Both handlers run on the main looper. Saved settings are loaded before the tilt listener is
     * bound.
     */
    public MapFollowManager(Context context, org.oscim.map.Map vtmMap) {
        this.vtmMap = vtmMap;
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.stepHandler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        restoreFollowMode();
        restoreAutoZoomPrefs();

        // In bearing-up with 3D disabled, or on the free map, a user tilt of at least 0.5° that
        // differs by 0.5° or more is remembered and persisted, outside this manager's own entry
        // animations.
        persistTiltListener = (e, pos) -> {

            if (!isBearingUp3DDisabled()) return;
            if (currentMode != FollowMode.BEARING_UP && currentMode != FollowMode.NOT_FOLLOWING) return;
            if (SystemClock.elapsedRealtime() < tiltAnimatorEndAt) return;
            float t = pos.getTilt();
            if (t < 0.5f) return;
            if (Math.abs(t - lastBearingUpTilt) < 0.5f) return;
            lastBearingUpTilt = t;
            prefs.edit().putFloat(pk("map_last_bearing_up_tilt"), lastBearingUpTilt).apply();
        };
        vtmMap.events.bind(persistTiltListener);
    }

    /**
     * Called on each dead-reckoning step along a line.
     */
    private DeadReckonStepListener deadReckonStepListener;

    public void setMarker(MapLocationLayer layer) {
        this.locationLayer = layer;
    }

    /**
     * Rebinding replaces the previous listener, so only one is bound. The dedupe state resets so
     * the first map event is always sent. The initial bearing is posted to the button.
     */
    public void setFollowButton(CompassFollowButton button) {
        this.followButton = button;
        if (button == null) return;

        if (mapBearingListener != null) {
            vtmMap.events.unbind(mapBearingListener);
            mapBearingListener = null;
        }
        lastPostedBearing = Float.NaN;
        lastPostedBearingMode = null;

        mapBearingListener = new MapBearingListener();
        vtmMap.events.bind(mapBearingListener);

        MapPosition initialPos = new MapPosition();
        vtmMap.getMapPosition(initialPos);
        float initialBearing = initialPos.getBearing();
        mainHandler.post(() -> {
            if (!destroyed && followButton != null)
                followButton.setBearing(initialBearing);
        });
    }

    public void toggleMapMode() {
        if (followButton == null || currentMode != FollowMode.NOT_FOLLOWING) return;

        boolean wasLocked = followButton.altStyle;
        followButton.setAltStyle(!wasLocked);

        org.oscim.layers.AbstractMapEventLayer eventLayer = vtmMap.getEventLayer();
        if (eventLayer != null) {
            // Rotation is enabled again only when the lock was on; turning the lock on disables
            // rotation.
            eventLayer.enableRotation(wasLocked);
        }
    }

    /**
     * Clears every dead-reckoning field and the projection state, and resets the snap engine when
     * it is on.
     */
    public void resetTunnelState() {
        tunnelState = TunnelState.OFF;
        tunnelCumDistM = -1;
        tunnelLastFrameMs = 0;
        tunnelLastInterpLat = Double.NaN;
        tunnelLastInterpLon = Double.NaN;
        tunnelBearingEma = 0f;

        tunnelFreeCoast = false;
        coastLat = Double.NaN;
        coastLon = Double.NaN;
        coastTurnRateDegS = 0f;
        tunnelEngagedMs = 0;
        tunnelDirSign = +1;

        // The projection restarts from zero on the next step.
        extrapolationTimestampMs = 0;
        extrapolationAnchor = null;
        consecutiveHoldCount = 0;
        if (snapHybridActive()) snapHybrid.reset();
        if (locationLayer != null) locationLayer.setEstimated(false);
    }

    /**
     * Treats the marker as standing still without a real stationary fix; the next moving fix
     * restarts the step loop.
     */
    public void onSimulationStopped() {
        isStationary = true;
        lastSpeed = 0f;

        stopStepLoop();

        extrapolationTimestampMs = 0;
        extrapolationAnchor = null;

        if (locationLayer != null) {
            locationLayer.updateMotionState(0f, lastAccuracy);
            locationLayer.setEstimated(false);
        }

        Log.d(TAG, "Simulation stopped — marker frozen until next real fix");
    }

    public interface FollowModeListener {

        void onFollowModeChanged(FollowMode newMode);
    }

    /** Told the map bearing on the map's thread, on the same 0.5° steps as the follow button. */
    public interface BearingListener {
        void onBearingChanged(float bearing);
    }

    /**
     * Notified from MapBearingListener on the map event thread.
     */
    private final CopyOnWriteArrayList<BearingListener> bearingListeners = new CopyOnWriteArrayList<>();

    /**
     * Unlike addListener, a listener added twice is called twice.
     */
    public void addFollowListener(BearingListener l) {
        if (l != null) bearingListeners.add(l);
    }

    /**
     * With the phone already standing still, a new sensor starts the heading loop at once.
     */
    public void setHeadingSensor(HeadingSensorFusion sensor) {
        this.headingSensor = sensor;

        if (sensor != null && isStationary
                && (isTravelUp(currentMode) || currentMode == FollowMode.NOT_FOLLOWING)) {
            startStationaryBearingLoop();
        }
    }

    public HeadingSensorFusion getHeadingSensor() {
        return headingSensor;
    }

    public void setTunnelSnapshotProvider(TunnelSnapshotProvider provider) {
        this.tunnelSnapshotProvider = provider;
    }

    public TunnelSnapshotProvider getTunnelSnapshotProvider() {
        return tunnelSnapshotProvider;
    }

    /**
     * Turning it off ends any running estimate; the setting is persisted for the active profile.
     */
    public void setDeadReckoningEnabled(boolean enabled) {
        this.deadReckoningEnabled = enabled;
        if (!enabled) {
            resetTunnelState();
        }

        prefs.edit().putBoolean(pk("map_dead_reckoning"), enabled).apply();
    }

    public boolean isDeadReckoningEnabled() {
        return deadReckoningEnabled;
    }

    /**
     * GPS counts as stale when there is no fix, or 2.5 s have passed without a kept fix. After 1 s
     * it is also stale when the last fix accuracy exceeds 50 m and is more than 1.5 times
     * lastAccuracy. A fix without accuracy counts as 100 m.
     */
    private boolean isGpsStale(long nowMs) {
        if (lastRealLocation == null) return true;

        long ageMs = nowMs - lastReceivedLocationMs;
        if (ageMs > TUNNEL_STALE_AGE_MS) return true;

        if (ageMs > TUNNEL_STALE_AGE_DEGRADED_MS) {
            float acc = lastRealLocation.hasAccuracy() ? lastRealLocation.getAccuracy() : 100f;
            if (acc > TUNNEL_STALE_ACCURACY_M && acc > lastAccuracy * TUNNEL_STALE_ACCURACY_GROWTH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Great-circle distance in metres on a sphere of mean Earth radius.
     */
    private static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * This assumes distances rises in step with points. The binary search finds the first
     * segment whose end distance is at least d, and it returns 0 for fewer than two points.
     */
    private static float tangentBearingAtCumDist(TrackLine ts, double d) {
        if (ts == null || ts.points == null || ts.points.size() < 2
                || ts.distances.length < 2) return 0f;
        int lo = 0, hi = ts.distances.length - 2;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (ts.distances[mid + 1] < d) lo = mid + 1;
            else hi = mid;
        }
        GpxPoint a = (GpxPoint) ts.points.get(lo);
        GpxPoint b = (GpxPoint) ts.points.get(lo + 1);

        // Flat-earth bearing for one segment: atan2(east, north) measures clockwise from north, so
        // a purely eastward segment gives 90°.
        double dLat = b.getLat() - a.getLat();
        double meanLat = (a.getLat() + b.getLat()) * 0.5;
        double dLon = (b.getLon() - a.getLon()) * Math.cos(Math.toRadians(meanLat));
        float bearing = (float) Math.toDegrees(Math.atan2(dLon, dLat));
        return bearing < 0 ? bearing + 360f : bearing;
    }

    /**
     * Off the line the last average is kept; on it the average moves a quarter of the way to the
     * tangent, so an average of 80° and a tangent of 100° give 85°.
     */
    private float getTunnelModeBearing(TrackLine ts, boolean onLine, int dirSign) {
        if (!onLine) {

            return tunnelBearingEma;
        }
        float lineBearing = tangentBearingAtCumDist(ts, tunnelCumDistM);
        // A reversed direction flips the tangent: 30° becomes 210°.
        if (dirSign < 0) lineBearing = (lineBearing + 180f) % 360f;
        float d = shortestArcDelta(tunnelBearingEma, lineBearing);
        tunnelBearingEma = (tunnelBearingEma + TUNNEL_TANGENT_EMA_ALPHA * d + 360f) % 360f;
        return tunnelBearingEma;
    }

    private static final float TUNNEL_TANGENT_EMA_ALPHA = 0.25f;

    private static final long TUNNEL_STALE_AGE_MS   = 2500;
    private static final long TUNNEL_STALE_AGE_DEGRADED_MS = 1000;
    private static final float TUNNEL_STALE_ACCURACY_M   = 50f;
    private static final float TUNNEL_STALE_ACCURACY_GROWTH = 1.5f;

    /**
     * Full speed for 90 s, then a linear fall to zero at 120 s: at 105 s the factor is 0.5.
     */
    private static double coastSpeedDecay(long sinceEngageMs) {
        if (sinceEngageMs <= DR_DECAY_START_MS) return 1.0;
        if (sinceEngageMs >= DR_DECAY_END_MS) return 0.0;
        return 1.0 - (double) (sinceEngageMs - DR_DECAY_START_MS)
                / (double) (DR_DECAY_END_MS - DR_DECAY_START_MS);
    }

    /**
     * Flat-earth step of distM along bearingDeg; 1000 m at 90° moves only east.
     */
    private static double[] projectMeters(double lat, double lon, double bearingDeg, double distM) {
        double brg = Math.toRadians(bearingDeg);
        double n = distM * Math.cos(brg);
        double e = distM * Math.sin(brg);
        double nLat = lat + n / METERS_PER_DEG_LAT;

        double cosLat = Math.cos(Math.toRadians(lat));
        if (Math.abs(cosLat) < 1e-6) cosLat = 1e-6;
        double nLon = lon + e / (cosLat * METERS_PER_DEG_LAT);
        return new double[]{nLat, nLon};
    }

    /**
     * True when the snap engine is on and reports that it handles outages; track dead reckoning
     * then stays off.
     */
    private boolean hybridOwnsOutages() {
        return snapHybridActive() && snapHybrid.ownsOutages();
    }

    private boolean hybridDeadReckoning() {
        return hybridOwnsOutages() && snapHybrid.isInOutage();
    }

    /**
     * A snap outage counts as on-route for a non-road line. On a road line it counts only when
     * there is no route snapshot.
     */
    private boolean hybridDeadReckoningOnRoute() {
        if (!hybridDeadReckoning()) return false;
        SnapLine.Kind kind = snapHybrid.outageLineKind();
        if (kind == null) return false;
        if (kind != SnapLine.Kind.ROAD) return true;
        TrackLine snap = tunnelSnapshotProvider != null
                ? tunnelSnapshotProvider.getTunnelSnapshot() : null;
        return snap == null || !snap.isRoute;
    }

    /**
     * True during track dead reckoning or a snap-engine outage.
     */
    public boolean isDeadReckoning() {
        return tunnelState == TunnelState.ACTIVE || hybridDeadReckoning();
    }

    public boolean isDeadReckoningOnRoute() {
        return (tunnelState == TunnelState.ACTIVE && !tunnelFreeCoast)
                || hybridDeadReckoningOnRoute();
    }

    public boolean isGpsDropped() {
        return lastFixWasDropped;
    }

    public interface DeadReckonStepListener {
        void onDeadReckonStep();
    }

    public void setDeadReckonStepListener(DeadReckonStepListener l) {
        this.deadReckonStepListener = l;
    }

    /**
     * Copies base, or creates an empty location, and puts in the interpolated pose with the last
     * speed (at least 0) and a 15 m accuracy. Returns null when the interpolated coordinates are
     * NaN.
     */
    public Location withDeadReckoning(Location base) {
        if (Double.isNaN(currentInterpLat) || Double.isNaN(currentInterpLon)) {
            return null;
        }
        Location loc = base != null ? new Location(base) : new Location("dr");
        loc.setLatitude(currentInterpLat);
        loc.setLongitude(currentInterpLon);
        loc.setBearing(currentInterpBearing);
        loc.setSpeed(Math.max(0f, lastSpeed));
        loc.setAccuracy(DR_SYNTHETIC_ACCURACY_M);
        return loc;
    }

    /**
     * Persisted as the strings in saveFollowMode.
     */
    public enum FollowMode {

        NOT_FOLLOWING,

        NORTH_UP,

        BEARING_UP,

        BEARING_UP_3D
    }

    public double getLastLat() {
        return lastLat;
    }

    public double getLastLon() {
        return lastLon;
    }

    /**
     * Coordinate 0 is taken as unset, so the last fix is returned instead; the free map always
     * uses the last fix.
     */
    public double getLatitude() {
        return (currentMode != FollowMode.NOT_FOLLOWING && currentInterpLat != 0) ? currentInterpLat : lastLat;
    }

    public double getLongitude() {
        return (currentMode != FollowMode.NOT_FOLLOWING && currentInterpLon != 0) ? currentInterpLon : lastLon;
    }

    public boolean hasPosition() {
        return hasFirstFix;
    }

    /**
     * Same remember-and-stop as breakFollowWithReason, but it does not mark an interaction itself
     * and does nothing when already free.
     */
    public void disableFollowWithRestore() {
        if (currentMode != FollowMode.NOT_FOLLOWING) {

            Log.i(TAG, "Follow broken by [disableFollowWithRestore/center-map] (was " + currentMode + ")");
            CrashReporter.breadcrumb("followBreak", "disableFollowWithRestore (was " + currentMode + ")");
            lastActiveMode = currentMode;
            MapPosition pos = new MapPosition();
            vtmMap.getMapPosition(pos);
            lastActiveScale = pos.scale;
            setFollowMode(FollowMode.NOT_FOLLOWING);
        }
    }

    /**
     * The strings must match the cases in restoreFollowMode.
     */
    private void saveFollowMode(FollowMode mode) {
        String value;
        switch (mode) {
            case NORTH_UP:
                value = "north_up";
                break;
            case BEARING_UP:
                value = "bearing_up";
                break;
            case BEARING_UP_3D:
                value = "bearing_up_3d";
                break;
            default:
                value = "not_following";
                break;
        }
        prefs.edit().putString(pk(KEY_FOLLOW_MODE), value).apply();
    }

    /**
     * With nothing saved the default is bearing-up. A saved free map or an unknown value means
     * nothing is restored.
     */
    private void restoreFollowMode() {
        String saved = readString(KEY_FOLLOW_MODE, "bearing_up");
        switch (saved) {
            case "north_up":
                restoredMode = FollowMode.NORTH_UP;
                break;
            case "bearing_up":
                restoredMode = FollowMode.BEARING_UP;
                break;
            case "bearing_up_3d":
                restoredMode = FollowMode.BEARING_UP_3D;
                break;
            default:
                restoredMode = null;
                break;
        }
        if (restoredMode != null) {
            Log.d(TAG, "Will restore follow mode: " + restoredMode + " after first GPS fix");
        }
    }

    /**
     * Lets the button show the saved mode before any fix. Because hasFirstFix is false the camera
     * does not move to a position, and restoredMode is cleared, so the first fix does not apply it
     * again.
     */
    public void applyRestoredFollowModeWithoutFix() {
        if (destroyed || hasFirstFix || restoredMode == null
                || restoredMode == FollowMode.NOT_FOLLOWING
                || currentMode != FollowMode.NOT_FOLLOWING) return;
        FollowMode mode = restoredMode;
        if (mode == FollowMode.BEARING_UP_3D && isBearingUp3DDisabled())
            mode = FollowMode.BEARING_UP;
        restoredMode = null;
        Log.i(TAG, "No fix yet — entering saved follow mode " + mode
                + " now so the button reflects it; the camera engages on the first fix.");
        setFollowMode(mode);
    }

    /**
     * Reloads settings and clears every zoom and tilt value so the next frame starts from the live
     * camera; the saved follow mode is queued again for restoring.
     */
    public void resetAutoCamera() {
        restoreAutoZoomPrefs();

        autoZoomTarget = -1;
        autoZoomCurrent = -1;
        autoTiltTarget = -1;
        autoTiltCurrent = -1;
        manualTiltCurrent = -1;
        restoreFollowMode();
    }

    /**
     * Stops all three loops without releasing listeners.
     */
    public void cancelPending() {
        stopStepLoop();
        stopStationaryBearingLoop();
        stopStationaryAutoZoom();
    }

    /**
     * Replaces every listener added earlier.
     */
    @Deprecated
    public void setListener(FollowModeListener l) {
        listeners.clear();
        if (l != null) listeners.add(l);
    }

    /**
     * Ignores null and duplicates.
     */
    public void addListener(FollowModeListener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(FollowModeListener l) {
        if (l != null) listeners.remove(l);
    }

    public FollowMode getFollowMode() {
        return currentMode;
    }

    public double getCurrentInterpLat() {
        return currentInterpLat;
    }

    public double getCurrentInterpLon() {
        return currentInterpLon;
    }

    public float getCurrentInterpBearing() {
        return currentInterpBearing;
    }

    public float getBearing() {
        return displayedBearing;
    }

    /**
     * Signed difference in [-180, 180): 10 and 350 give 20.
     */
    private static float angleDiff(float a, float b) {
        return (((a - b) % 360f) + 540f) % 360f - 180f;
    }

    /**
     * Marks the object as disposed first, so queued callbacks return early. It then clears both
     * handlers and unbinds the map listeners.
     */
    public void dispose() {
        destroyed = true;
        stopStepLoop();
        stepHandler.removeCallbacks(stationaryBearingRunnable);
        stopStationaryAutoZoom();
        stepHandler.removeCallbacksAndMessages(null);
        if (vtmMap != null && vtmMap.events != null) {
            try {
                if (persistTiltListener != null) {
                    vtmMap.events.unbind(persistTiltListener);
                    persistTiltListener = null;
                }
                if (mapBearingListener != null) {
                    vtmMap.events.unbind(mapBearingListener);
                    mapBearingListener = null;
                }
            } catch (Exception e) {

            }
        }
        mainHandler.removeCallbacks(clearVtmAnimActiveRunnable);
        mainHandler.removeCallbacksAndMessages(null);
        followButton = null;
    }

    /**
     * Runs the step, heading and auto-zoom loops on the main looper, alongside mainHandler.
     */
    private final Handler stepHandler;

    /**
     * Passes map bearing changes to listeners and the button, skipping changes under 0.5° unless
     * the mode has changed.
     */
    private class MapBearingListener implements org.oscim.map.Map.UpdateListener {
        @Override
        public void onMapEvent(Event e, MapPosition mapPosition) {
            if (destroyed) return;
            float bearing = mapPosition.getBearing();
            FollowMode mode = currentMode;
            // A mode change always passes, so the button updates even when the bearing barely
            // moved.
            if (mode == lastPostedBearingMode
                    && Math.abs(shortestArcDelta(lastPostedBearing, bearing)) < 0.5f) {
                return;
            }
            lastPostedBearingMode = mode;
            lastPostedBearing = bearing;
            for (BearingListener l : bearingListeners) l.onBearingChanged(bearing);
            mainHandler.post(() -> {
                if (destroyed || followButton == null) return;
                followButton.setBearing(bearing);
            });
        }
    }

}
