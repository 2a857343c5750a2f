/*
 * Turns location fixes, GNSS satellite status and device sensors into altitude, heading, speed and
 * accuracy readings, plus trip, odometer and fuel-distance totals, and pushes them as text or
 * numbers to registered listener lists. Location and GNSS callbacks, listener add and remove
 * tasks, the one-second trip timer and lifecycle work all run on one background HandlerThread, in
 * the order they were posted. Each fix goes through onUpdateAction, which corrects altitude first
 * and then notifies listeners, the roadbook and the trip totals. Sensor callbacks write volatile
 * heading and pressure fields that the fix path reads. onResume and onPause bracket use, and
 * onDestroy ends by quitting the thread.
 */
package com.renvaren.dmd2launcher.LocationHandling;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.location.altitude.AltitudeConverter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2_location.EGM96.egm96.Geoid;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.AccuracyInterface;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.AltitudeInterface;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.BaroListener;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.FuelRemaining;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.HeadingInterface;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.LocationUpdateInterface;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.MagneticBearingInterface;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.OdoListener;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.SpeedInterface;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.TripInterface;
import com.renvaren.dmd2launcher.LocationHandling.recorder.GpxRecorderManager;
import com.renvaren.dmd2launcher.LocationHandling.roadbook.RoadbookManager;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.BatteryLevelReporter;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * LocationDMD
 * <p>
 * Key goals:
 * - Prefer GPS; fall back to NETWORK, then PASSIVE, only if GPS is disabled.
 * - Heading: blend GPS bearing with the internal compass; the compass is only trusted when its accuracy is medium or high.
 * - Altitude: barometric (QNH based) when available, otherwise MSL conversion of the GNSS altitude.
 * - Keep trip, odometer and fuel distance totals.
 * <p>
 * Speed notes (important):
 * - `getSpeedMps()` returns the most recent RAW GPS speed (sensor/driver reported).
 * <p>
 * Heading notes (important):
 * - `deviceHeadingTrueDeg` (compass) is smoothed with a circular EMA.
 * - `deviceHeadingMagDeg` (magnetic) is provided for interfaces that want magnetic heading.
 */
public class LocationDMD implements BatteryLevelReporter.BatteryLevelListener {
    private static final String TAG = "LocationDMD";
    /**
     * Source of the Context, preference helper, main-thread handler and dialog manager used
     * throughout.
     */
    private final ModulesController modulesController;
    private final LocationManager locationManager;
    /**
     * Created on first use by the synchronized getter; TripUpdate passes it only the fixes that
     * count as trip movement.
     */
    private GpxRecorderManager gpxRecorderManager;
    private RoadbookManager roadbookManager;

    // Sats
    private volatile int satellitesInView = 0;
    /**
     * Both counts are written by gnssCallback on the background thread and read when building the
     * status text; volatile so the main-thread dialog refresh sees current values.
     */
    private volatile int satellitesUsedInFix = 0;

    // State
    private volatile String activeProvider = null;
    /**
     * Guards start and stop so a repeated resume does not register the listener twice, and a stop
     * without a start does nothing.
     */
    private volatile boolean isUpdating = false;

    // Diagnostics
    private volatile String lastWarningMsg = null;
    /**
     * Together with lastWarningMsg, this feeds the status text, which shows the error if one is
     * set, else the warning, else "None".
     */
    private volatile String lastErrorMsg = null;
    /**
     * Milliseconds between the last two fix arrivals; stays -1 until a second fix arrives, so
     * after a single fix the status still reads "(no location yet)" for the interval.
     */
    private volatile long lastUpdateIntervalMs = -1L;
    private volatile long lastUpdateTimeMs = -1L;

    // Last raw fix
    private volatile Location lastLocation = null;

    /**
     * Copy-on-write because its add and remove methods change it directly from the caller's thread
     * while sensor callbacks iterate it; each loop works on a snapshot.
     */
    private final CopyOnWriteArrayList<BaroListener> baroListeners = new CopyOnWriteArrayList<>();
    /**
     * Becomes true only after a QNH fetch returns a non-zero value; until then
     * pressureToAltitudeLocation never applies a barometric altitude.
     */
    volatile boolean gotBaroLoc = false;
    /**
     * Where the last successful QNH was fetched; a fix more than 50 km from it makes a new fetch
     * eligible.
     */
    private volatile Location lastBaroCheckLocation = null;
    /**
     * QNH in hPa used by hypsometricAltitude; starts at standard sea-level pressure and is
     * overwritten by the fetch thread.
     */
    private volatile double QnhValue = 1013.25;
    /**
     * Handler, executor and thread share the one background looper, so location callbacks,
     * listener-list edits and the trip timer never run at the same time as each other.
     */
    private final Handler bgHandler;
    private final Executor bgExecutor;
    private final HandlerThread bgThread;
    // Baro sensor + baro-derived altitude
    private SensorManager sensorManager = null;
    private Sensor pressureSensor = null;
    private Sensor temperatureSensor = null;
    private SensorEventListener sensorListener = null;
    /**
     * Latest pressure in hPa, written on every pressure event; 0 means no reading yet, which
     * pressureToAltitudeLocation treats as no barometer.
     */
    private float pressure = 0;
    /**
     * Time of the last throttled pressure notification, so it advances at most once a second;
     * pressure older than 10 s by this clock counts as stale.
     */
    private long lastPressureUpdate = 0;
    /**
     * ambTemp is in the display unit (Fahrenheit when the preference asks for it) while ambTempC
     * stays Celsius for the altitude equation; both start at 25.
     */
    private float ambTemp = 25;
    private float ambTempC = 25;
    private long lastambTempUpdate = 0;
    private int batLevel = 90;
    private int batTemperature = 30;
    private boolean batCharging = false;

    // HEADING (sensor)
    // =========================
    private Sensor rotationSensor = null;   // preferred
    private Sensor accelSensor = null;      // fallback
    private Sensor magSensor = null;        // fallback
    /**
     * Copies of the latest accelerometer and magnetometer samples for the fallback heading path;
     * cleared on pause so a new session waits for fresh samples.
     */
    private float[] lastAccel = null;
    private float[] lastMag = null;

    // =========================
    // --- Magnetic vs True Heading (latest reads)
    // =========================
    // Rotation matrix buffers (reused)
    private final float[] sensorR = new float[9];
    /**
     * These buffers and sensorR are shared by the rotation-vector and fallback paths; both run
     * inside the same sensor listener, whose events arrive one at a time on one looper.
     */
    private final float[] sensorAdjustedR = new float[9];
    private final float[] sensorOrientation = new float[3];
    // internal temps
    private final float[] sensorI = new float[9];
    // RAW magnetic heading (azimuth, not smoothed)
    private volatile float deviceHeadingDeg = Float.NaN;
    /**
     * Refreshed from GeomagneticField on fixes; stays 0 until the first fix, so headings before
     * then treat magnetic north as true north.
     */
    private volatile float magneticDeclinationDeg = 0f;       // East(+)/West(−)
    // MAG heading: smoothed TRUE heading minus declination
    private volatile float deviceHeadingMagDeg = Float.NaN;
    // Control rate of geomagnetic re-query
    private GeomagneticField geomagneticField = null;
    /**
     * Time of the last declination refresh; with the 60 s interval, declination is recomputed at
     * most once a minute, and again on the first fix after a pause clears the field.
     */
    private long lastGeomagUpdate = 0L;
    private static final long GEOMAG_UPDATE_INTERVAL_MS = 60_000L;

    // Moving heading
    private long lastMovingState = 0;

    // --- Per-fix altitude bookkeeping
    private Location lastAltitdeGotLocation = null;
    // Internal compass accuracy (0..3) – used to CAP heading trust
    private volatile int magAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    // Most recent TRUE heading (magnetic + declination), smoothed
    private volatile float deviceHeadingTrueDeg = Float.NaN;        // TRUE heading  (°True)

    /**
     * With alpha 0.25 each reading moves the averaged direction a quarter of the way toward
     * itself.
     */
    private final CircularEMA compassEma = new CircularEMA(0.25); // averaging = more smooth but more delay (0..1)

    // Location request bounds
    private static final long MIN_TIME_MS = 200;          // ask driver for ~200ms updates
    /**
     * Both request paths in requestUpdates use these bounds: a 200 ms interval and no distance
     * filter.
     */
    private static final float MIN_DISTANCE_M = 0;       // 0m distance filter to avoid buffering
    /**
     * Speeds at or below 1.5 m/s count as standing: speed shows 0, moving state is false, the GPS
     * bearing is ignored and no trip distance is added.
     */
    private final float minSpeed = 1.5f; // m/s movement threshold
    // Geoids / Altitude
    // Some roms work out altitude in a random way, so keep the last GOOD Value
    private double lastGoodAltitude = 0;
    /**
     * lastGoodAltitude above only ever receives values from -500 to under 8500 m, starting at 0,
     * and fills fixes that lack altitude or convert out of range; this stamp limits
     * AltitudeConverter calls to one per 2 s.
     */
    private long lastGetAltitudeRun = 0;
    // --- UI listeners
    private List<AccuracyInterface> accuracyListeners = null;
    /**
     * These lists stay null until the first add task runs on the background thread; every dispatch
     * loop checks for null and for empty first.
     */
    private List<SpeedInterface> speedListeners = null;
    private List<HeadingInterface> headingListeners = null;
    private List<AltitudeInterface> altitudeListeners = null;


    // =========================
    // TRIP VARIABLES
    // =========================
    private List<TripInterface> tripListeners = null;
    private List<FuelRemaining> fuelListeners = null;
    private List<OdoListener> odoListeners = null;
    /**
     * Trip average speed in km/h, recomputed by oneSecondTripTimer; 50 is used when there is no
     * data or the result is out of range.
     */
    private int AVERAGE_SPEED_VALUE = 50;
    /**
     * Anchor for trip distance; it moves only when a segment is counted, so distance is always
     * measured from the last counted point.
     */
    private Location lastTripLocationCheck = null;
    /**
     * Reposts itself one second after each run until stopTripTimer removes it; it shares the
     * background thread with TripUpdate, so trip totals are not written by both at once.
     */
    private final Runnable tripTimerRunnable = new Runnable() {
        @Override
        public void run() {
            oneSecondTripTimer();
            bgHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Created as copy-on-write on first add, because the sensor listener iterates it on a
     * different thread from the add and remove tasks.
     */
    private List<MagneticBearingInterface> magneticBearingInterfaces;
    // =========================
    // ALTITUDE / BATTERY
    // =========================
    private AltitudeConverter altitudeConverter;
    /**
     * Created on the first onResume and re-armed on each later one; onPause stops its receiver.
     */
    private BatteryLevelReporter batteryLevelReporter;
    // =========================
    // QNH
    // =========================
    private QnhFetcher qnhFetcher;
    /**
     * Time of the last QNH fetch attempt, successful or not; attempts are spaced at least 60 s
     * apart.
     */
    private long lastQnhFetch = 0;

    // =========================
    // SENSOR FUSION
    // =========================
    // Set once a rotation vector event arrives; disables the accel/mag fallback path
    private boolean gotRotationVect = false;

    // =========================
    //         CONSTRUCTOR
    // =========================
    public LocationDMD(ModulesController modulesController) {
        this.modulesController = modulesController;
        this.locationPreferences = new LocationPreferences(modulesController.getContext());
        this.locationManager = (LocationManager) modulesController.getContext().getSystemService(Context.LOCATION_SERVICE);

        // Background thread for LocationDMD work
        this.bgThread = new HandlerThread("LocationDMDThread", Process.THREAD_PRIORITY_BACKGROUND);

        // The thread must be started before getLooper, which waits until its looper exists.
        bgThread.start();
        this.bgHandler = new Handler(bgThread.getLooper());

        // Executor path (API 31+) on the same background looper to prevent main-thread stutters
        this.bgExecutor = bgHandler::post;

        // warm early-load
        bgHandler.post(Geoid::init);
        // Geoid loading and both manager constructions are queued ahead of anything onResume
        // posts, so they are finished before the first fix is handled on the same thread.
        bgHandler.post(this::getRoadbookManager);
        bgHandler.post(this::getGpxRecorderManager);
    }

    /**
     * Synchronized so callers on the main thread and on the background thread share one instance.
     */
    public synchronized GpxRecorderManager getGpxRecorderManager() {
        if (gpxRecorderManager == null) gpxRecorderManager = new GpxRecorderManager(modulesController.getContext());
        return gpxRecorderManager;
    }

    /**
     * Built on first use like the GPX manager but without locking; returns null while no Context
     * exists, and callers in this class check for that.
     */
    public RoadbookManager getRoadbookManager() {
        if (roadbookManager == null) {
            if (modulesController == null || modulesController.getContext() == null) return null;
            roadbookManager = new RoadbookManager(modulesController);
        }
        return roadbookManager;
    }

    public LocationPreferences getLocationPreferences() {
        return locationPreferences;
    }

    private final LocationPreferences locationPreferences;

    /**
     * magAccuracy is written only by accuracy callbacks for magnetic-field sensors and starts at
     * UNRELIABLE, so this stays false until such a callback reports medium or high. Both the blend
     * in onUpdateAction and the compass-only pushes in the sensor listener depend on it.
     */
    private boolean compassUsable() {
        // Only use internal compass when accuracy is good/high
        return magAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM; // 2..3 = good enough
    }

    /**
     * Blend GPS bearing (immediate, but jittery at low speed) with internal compass heading (smooth, but needs good cal).
     * Returns a single "true" heading to DISPLAY.
     */
    private float blendTrueHeading(float gpsTrueBearing, boolean gpsValid, float compassTrue, boolean compassGood, float speedMps) {

        // Hybrid: GPS bearing when moving fast, else compass
        if (gpsValid && speedMps > 5f) return gpsTrueBearing;

        // Below 5 m/s with a good compass, a missing GPS bearing leaves the smoothed compass
        // heading alone; otherwise the two are mixed.
        if (compassGood && !Float.isNaN(compassTrue)) {
            if (!gpsValid) return compassTrue;
            // compass weight fades out towards ~3 m/s
            float w = Math.max(0f, 1f - Math.min(speedMps / 3f, 1f));
            return slerpDegrees(gpsTrueBearing, compassTrue, w);
        }

        // With no usable compass the GPS bearing wins when valid; otherwise the compass value is
        // returned even if it is NaN, and the caller then sends nothing.
        return gpsValid ? gpsTrueBearing : compassTrue;
    }

    /**
     * Moves from a toward b by fraction w along the shorter arc: a 10°, b 350°, w 0.5 gives a diff
     * of 340, adjusted to -20, so the result is 0°.
     */
    private float slerpDegrees(float a, float b, float w) {
        float diff = normalizeDegrees(b - a);
        float adj = (diff > 180f) ? diff - 360f : diff; // shortest path
        return normalizeDegrees(a + w * adj);
    }

    // =========================
    // DISPLAY ROTATION HELPERS
    // =========================

    // Cache display rotation periodically to avoid repeated WindowManager calls
    private int cachedDisplayRotation = android.view.Surface.ROTATION_0;
    /**
     * Display rotation is re-read at most every 2 s; sensor events in between reuse
     * cachedDisplayRotation.
     */
    private long lastRotationCheckMs = 0L;
    private static final long ROTATION_CHECK_INTERVAL_MS = 2000L; // 2s

    /**
     * Remaps the rotation matrix so azimuth is measured against the screen's current up direction;
     * for ROTATION_90 the new X axis is the device Y axis and the new Y axis is device minus X.
     */
    private void applyDisplayRotationRemap(float[] R, float[] outR) {
        long now = System.currentTimeMillis();
        if (now - lastRotationCheckMs > ROTATION_CHECK_INTERVAL_MS) {
            lastRotationCheckMs = now;
            try {
                WindowManager wm = (WindowManager) modulesController.getContext().getSystemService(Context.WINDOW_SERVICE);
                Display d;
                // From API 30 the Context's own display is used; contexts without a display can
                // throw, and any failure keeps the previously cached rotation.
                if (Build.VERSION.SDK_INT >= 30) {
                    d = modulesController.getContext().getDisplay();
                } else {
                    //noinspection deprecation
                    d = wm != null ? wm.getDefaultDisplay() : null;
                }
                if (d != null) {
                    cachedDisplayRotation = d.getRotation();
                }
            } catch (Throwable ignored) {
            }
        }

        int axis1 = SensorManager.AXIS_X, axis2 = SensorManager.AXIS_Y;
        switch (cachedDisplayRotation) {
            case android.view.Surface.ROTATION_90:
                axis1 = SensorManager.AXIS_Y;
                axis2 = SensorManager.AXIS_MINUS_X;
                break;
            case android.view.Surface.ROTATION_180:
                axis1 = SensorManager.AXIS_MINUS_X;
                axis2 = SensorManager.AXIS_MINUS_Y;
                break;
            case android.view.Surface.ROTATION_270:
                axis1 = SensorManager.AXIS_MINUS_Y;
                axis2 = SensorManager.AXIS_X;
                break;
            case android.view.Surface.ROTATION_0:
            default:
                // defaults are already portrait-up
                break;
        }
        SensorManager.remapCoordinateSystem(R, axis1, axis2, outR);
    }

    // =========================
    //     LIFECYCLE + RESET
    // =========================
    public void onResume() {
        // Clear diagnostics
        lastWarningMsg = null;
        lastErrorMsg = null;


        // Ensure clean start each cycle
        bgHandler.post(() -> {
            // Sensor setup and trip bookkeeping run on the background thread; the tasks posted
            // after this one follow in order, so location updates start only after sensors are
            // registered.
            if (modulesController == null) return;
            Context context = modulesController.getContext();
            if (context == null) return;

            //TRIP RESETS
            boolean reset = false;
            // The stored trip timestamp advances only while moving faster than 3 m/s, so the
            // interval counts from the last movement; setting 6 resets once more than 21,600,000
            // ms (6 × 3,600,000) have passed. Values not listed never reset.
            if (modulesController.getPreferencesHelper().getAutoTripReset()) {
                switch (modulesController.getPreferencesHelper().getAutoTripResetTime()) {
                    case 6:// six hours
                        reset = System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp() > 21600000L;
                        // TripReset posts its own task, which runs after this one and skips the
                        // reset if the controller is no longer resumed at that moment.
                        if (reset) TripReset();
                        break;
                    case 12:// twelve hours
                        reset = System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp() > 43200000L;
                        if (reset) TripReset();
                        break;
                    case 24:// 24 hours
                        reset = System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp() > 86400000L;
                        if (reset) TripReset();
                        break;
                    case 48:// 48 hours
                        reset = System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp() > 86400000L * 2;
                        if (reset) TripReset();
                        break;
                    case 120: // five days
                        reset = System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp() > 86400000L * 5;
                        if (reset) TripReset();
                        break;
                }
            }

            // session bookkeeping is skipped when the trip was just reset
            if (!reset && getLocationPreferences().getLastSessionTime() != 0) {
                // ok so we closed the dmd down, sort out the trip time
                long timeOffRoad = (int) ((System.currentTimeMillis() - getLocationPreferences().getLastSessionTime()) / 1000L);
                //set total trip time including the time we were off
                long atotal = timeOffRoad + getLocationPreferences().getTripTotalTime();
                // The seconds spent paused are added to total trip time, so stop time includes
                // them; a 10-minute pause adds 600 s. Clearing the session time afterwards stops
                // the same gap being counted twice.
                getLocationPreferences().setTripTotalTime(atotal);
                getLocationPreferences().setLastSessionTime(0);
            }

            if (batteryLevelReporter == null)
                batteryLevelReporter = new BatteryLevelReporter(modulesController, this);
            batteryLevelReporter.resumeBatteryReceiver(context);

            // onPause nulls sensorManager, so each resume after a pause looks the sensors up
            // again.
            if (sensorManager == null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                // if null, try GEOMAGNETIC_ROTATION_VECTOR (no gyroscope needed)
                if (rotationSensor == null)
                    rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);

                // Fallback sensors for HEADING (used only when no rotation vector sensor exists)
                accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            }

            // One listener handles every sensor type by checking event.sensor.getType();
            // registerListener is given no Handler, so Android delivers these events on the main
            // looper rather than the background thread.
            if (sensorListener == null) {
                sensorListener = new SensorEventListener() {
                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            magAccuracy = accuracy;
                        }
                    }

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // Every pressure event updates the field, but listeners are notified at
                        // most once a second.
                        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                            SensorManager.getAltitude(event.values[0], SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
                            pressure = event.values[0];
                            if (System.currentTimeMillis() - lastPressureUpdate > 1000) {
                                if (baroListeners != null && !baroListeners.isEmpty()) {
                                    for (BaroListener baroListener : baroListeners) {
                                        baroListener.notifyBaroPressure(pressure);
                                    }
                                }
                                lastPressureUpdate = System.currentTimeMillis();
                            }
                        } else if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                            // ambTempC keeps Celsius for the altitude equation; for Fahrenheit
                            // ambTemp is truncated to whole degrees, so 21.7 °C gives 71.06 and is
                            // stored as 71.
                            ambTemp = event.values[0];
                            ambTempC = event.values[0];
                            if (modulesController.getPreferencesHelper().isUseFahrenheit()) {
                                ambTemp = (int) (1.8f * ambTemp + 32);
                            }
                            if (System.currentTimeMillis() - lastambTempUpdate > 1000) {
                                lastambTempUpdate = System.currentTimeMillis();
                                if (baroListeners != null && !baroListeners.isEmpty()) {
                                    for (BaroListener baroListener : baroListeners) {
                                        baroListener.notifyAmbientTemperature(ambTemp, false);
                                    }
                                }
                            }
                        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR
                                || event.sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
                            try {
                                SensorManager.getRotationMatrixFromVector(sensorR, event.values);
                                // Axis remap according to current display rotation
                                applyDisplayRotationRemap(sensorR, sensorAdjustedR);
                                SensorManager.getOrientation(sensorAdjustedR, sensorOrientation);
                                // Azimuth from getOrientation runs from -180° to 180°; negatives
                                // are shifted, so -30° becomes 330°.
                                float mag = (float) Math.toDegrees(sensorOrientation[0]);
                                if (mag < 0f) mag += 360f;
                                // True heading adds the East-positive declination: 350° magnetic
                                // with +15° gives 5° true.
                                float tru = normalizeDegrees(magneticDeclinationDeg + mag);

                                // RAW magnetic (no EMA)
                                deviceHeadingDeg = mag;

                                // TRUE continuous with EMA
                                deviceHeadingTrueDeg = compassEma.add(tru);

                                // MAGNETIC continuous with EMA
                                deviceHeadingMagDeg = normalizeDegrees(deviceHeadingTrueDeg - magneticDeclinationDeg);

                                gotRotationVect = true;

                                // updates for interfaces that want each tick
                                if (magneticBearingInterfaces != null && !magneticBearingInterfaces.isEmpty()) {
                                    for (MagneticBearingInterface magneticBearingInterface : magneticBearingInterfaces) {
                                        magneticBearingInterface.notifyHeading(deviceHeadingMagDeg);
                                    }
                                }
                                // Compass-only heading reaches heading listeners only when no fix
                                // has had a usable GPS bearing for 2.5 s and compass accuracy is
                                // medium or high; the text truncates, so 359.9° shows as "359°".
                                if (System.currentTimeMillis() - lastMovingState > 2500 && compassUsable() && !Float.isNaN(deviceHeadingTrueDeg)
                                        && headingListeners != null) {
                                    for (HeadingInterface headingInterface : headingListeners) {
                                        headingInterface.notifyHeadingFloat(deviceHeadingTrueDeg);
                                        headingInterface.notifyHeadingString(((int) deviceHeadingTrueDeg) + "°");
                                    }
                                }

                            } catch (Throwable ignored) { /* device quirk */ }
                        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // The framework may reuse event.values between events, so a copy is
                            // held until the next magnetometer sample needs it.
                            lastAccel = event.values.clone();

                        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            lastMag = event.values.clone();
                            // The fallback heading is computed only on magnetometer events, needs
                            // one accelerometer sample first, and is skipped entirely once any
                            // rotation-vector event has arrived.
                            if (lastAccel != null && !gotRotationVect) {
                                // getRotationMatrix returns false when the readings cannot give a
                                // matrix, for example in free fall, and that event is then
                                // dropped.
                                if (SensorManager.getRotationMatrix(sensorR, sensorI, lastAccel, lastMag)) {
                                    applyDisplayRotationRemap(sensorR, sensorAdjustedR); // keep portrait frame consistent
                                    SensorManager.getOrientation(sensorAdjustedR, sensorOrientation);
                                    float mag = (float) Math.toDegrees(sensorOrientation[0]);
                                    if (mag < 0f) mag += 360f;
                                    float tru = normalizeDegrees(magneticDeclinationDeg + mag);

                                    // RAW magnetic (no EMA)
                                    deviceHeadingDeg = mag;

                                    // TRUE continuous with EMA
                                    deviceHeadingTrueDeg = compassEma.add(tru);

                                    // MAGNETIC continuous with EMA
                                    deviceHeadingMagDeg = normalizeDegrees(deviceHeadingTrueDeg - magneticDeclinationDeg);

                                    // Push MAGNETIC update to interested interfaces
                                    if (magneticBearingInterfaces != null && !magneticBearingInterfaces.isEmpty()) {
                                        for (MagneticBearingInterface mbi : magneticBearingInterfaces) {
                                            mbi.notifyHeading(deviceHeadingMagDeg);
                                        }
                                    }
                                    if (System.currentTimeMillis() - lastMovingState > 2500 && compassUsable() && !Float.isNaN(deviceHeadingTrueDeg)
                                            && headingListeners != null) {
                                        for (HeadingInterface headingInterface : headingListeners) {
                                            headingInterface.notifyHeadingFloat(deviceHeadingTrueDeg);
                                            headingInterface.notifyHeadingString(((int) deviceHeadingTrueDeg) + "°");
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
            }

            // Register: normal rate for baro/temperature, UI rate for heading
            if (pressureSensor != null)
                sensorManager.registerListener(sensorListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            if (temperatureSensor != null)
                sensorManager.registerListener(sensorListener, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            // The accelerometer and magnetometer are registered only when no rotation-vector
            // sensor was found, so a session uses one heading path.
            if (rotationSensor != null) {
                sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                if (accelSensor != null)
                    sensorManager.registerListener(sensorListener, accelSensor, SensorManager.SENSOR_DELAY_UI);
                if (magSensor != null)
                    sensorManager.registerListener(sensorListener, magSensor, SensorManager.SENSOR_DELAY_UI);
            }
        });
        // Start updates & trip timer
        bgHandler.post(this::startLocationUpdatesInternal);
        // The trip timer starts here on the calling thread; its first tick runs one second later
        // on the background thread.
        startTripTimer();

        // GPX
        bgHandler.post(() -> {
            // GPX and roadbook resume are queued after the location startup task.
            if (modulesController != null) getGpxRecorderManager().onResume();
        });

        bgHandler.post(() -> {
            if (modulesController != null) {
                RoadbookManager rm = getRoadbookManager();
                if (rm != null) rm.onResume();
            }
        });
    }


    @Override
    public void ReportBattery(boolean charging, int level, double voltage, int temperature) {
        // Stores the latest charging state, level and temperature from BatteryLevelReporter;
        // voltage is not kept.
        batTemperature = temperature;
        batCharging = charging;
        batLevel = level;
    }

    /**
     * Sensor and location teardown is posted to the background thread, while the dialog refresh
     * and trip timer are stopped on the calling thread. The session timestamp written here lets
     * the next onResume add the paused time to the trip.
     */
    public void onPause() {
        bgHandler.post(() -> {
            Context context = null;
            if (modulesController != null) {
                context = modulesController.getContext();
            }
            if (batteryLevelReporter != null && context != null) {
                batteryLevelReporter.StopReceiver(context);
            }
            if (sensorManager != null) {
                if (sensorListener != null) {
                    // Nulling the manager, sensors and samples makes the next onResume look
                    // sensors up and build a fresh listener; clearing geomagneticField forces a
                    // declination refresh on the next fix.
                    sensorManager.unregisterListener(sensorListener);
                    sensorListener = null;
                    sensorManager = null;
                    pressureSensor = null;
                    temperatureSensor = null;
                    rotationSensor = null;
                    accelSensor = null;
                    magSensor = null;
                    lastAccel = null;
                    lastMag = null;
                    geomagneticField = null;
                }
            }

            getLocationPreferences().setLastSessionTime(System.currentTimeMillis());
            // Ensure full reset on background
            stopLocationUpdatesInternal();
        });
        // The status refresh is removed before its dialog closes; gpsStatusUpdater reposts only
        // while GPSStatus is non-null.
        modulesController.getMainThreadHandler().removeCallbacks(gpsStatusUpdater);
        if (GPSStatus != null) {
            GPSStatus.close();
            GPSStatus = null;
        }

        stopTripTimer();
        bgHandler.post(() -> getGpxRecorderManager().onPause());

        bgHandler.post(() -> {
            RoadbookManager rm = getRoadbookManager();
            if (rm != null) rm.onPause();
        });
    }


    /**
     * Every step is posted, so tasks already queued finish first; the last task clears listeners
     * and state and then quits the thread. quitSafely drops delayed messages not yet due, such as
     * a pending trip tick, and later posts are not run.
     */
    public void onDestroy() {
        bgHandler.post(() -> getGpxRecorderManager().onDestroy());
        bgHandler.post(() -> {
            RoadbookManager rm = getRoadbookManager();
            if (rm != null) rm.onDestroy();
        });

        // full stop
        bgHandler.post(this::stopLocationUpdatesInternal);

        bgHandler.post(() -> {
            // null critical refs (avoid leaks)
            lastLocation = null;
            activeProvider = null;

            lastWarningMsg = null;
            lastErrorMsg = null;
            locationUpdateInterfaces = null;
            accuracyListeners = null;
            speedListeners = null;
            headingListeners = null;
            altitudeListeners = null;
            // baroListeners is final, so it is emptied instead of set to null.
            baroListeners.clear();
            odoListeners = null;
            tripListeners = null;
            fuelListeners = null;
            magneticBearingInterfaces = null;
            batteryLevelReporter = null;
            lastBaroCheckLocation = null;
            altitudeConverter = null;
            qnhFetcher = null;
            lastAltitdeGotLocation = null;
            lastTripLocationCheck = null;

            isUpdating = false;
            // stop the HandlerThread to free resources
            try {
                bgThread.quitSafely();
            } catch (Throwable ignored) {
            }
        });
    }

    // =========================
    //     LOCATION MANAGEMENT
    // =========================
    @SuppressLint("MissingPermission")
    private synchronized void startLocationUpdatesInternal() {

        // Synchronized with the isUpdating guard, so repeated resumes register once; each other
        // early return and any exception leave isUpdating false, letting the next resume try
        // again.
        if (isUpdating) return;
        if (modulesController == null) return;
        Context context = modulesController.getContext();
        if (context == null) return;

        // A missing fine permission only records a warning; with coarse permission alone, updates
        // still start.
        if (!hasFineLocationPermission()) {
            logWarn("Missing ACCESS_FINE_LOCATION permission");
        }

        // ensure we have permission (runtime)
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // no permission -> bail
            return;
        }

        try {
            // register GNSS callback (optional, but nice)
            try {
                // The GNSS status callback is registered first and delivered on bgHandler; if no
                // provider turns out to be usable it is unregistered again before returning.
                locationManager.registerGnssStatusCallback(gnssCallback, bgHandler);
            } catch (Throwable t) {
                Log.w(TAG, "GNSS callback not available: " + t.getMessage());
            }

            // prefer GPS, fallback through supplied helper
            boolean gpsEnabled = safeIsProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsEnabled) {
                requestUpdates(LocationManager.GPS_PROVIDER);
            } else {
                String fallbackProvider = selectFallbackProvider();
                if (fallbackProvider == null) {
                    // no usable provider
                    logWarn("No location provider enabled");
                    //tell our accuracy listeners
                    if (accuracyListeners != null && !accuracyListeners.isEmpty()) {
                        // Accuracy listeners, when any exist, get the disabled notice; only when
                        // there are none is the system location settings screen opened.
                        for (AccuracyInterface accuracyInterface : accuracyListeners) {
                            accuracyInterface.notifyGPSdisabled();
                        }
                    } else {
                        //open location settings
                        try {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // NEW_TASK is needed because the Context here may not be an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Throwable ex) {
                            logError("Failed to open location settings", ex);
                        }
                    }
                    locationManager.unregisterGnssStatusCallback(gnssCallback);
                    return;
                }
                requestUpdates(fallbackProvider);
            }

            // try to seed UI with a last-known fix so something appears immediately
            trySeedLastKnown();

            // Set only after a provider was requested and a seed was tried, so a throw before this
            // point leaves a later retry possible.
            isUpdating = true;
        } catch (Throwable t) {
            logError("Failed to start location updates", t);
        }
    }


    /**
     * Removes the listener and the GNSS callback; the finally block clears the running flag and
     * provider even when removal fails, so a later start is not blocked.
     */
    private synchronized void stopLocationUpdatesInternal() {
        if (!isUpdating) return;
        try {
            // remove interest from LocationManager
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Throwable t) {
                Log.w(TAG, "removeUpdates failed: " + t.getMessage());
            }

            // unregister GNSS callback
            try {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } catch (Throwable t) {
                logError("Failed to start location updates", t);
            }

        } finally {
            isUpdating = false;
            activeProvider = null;
        }
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates(String provider) {
        if (modulesController == null || modulesController.getContext() == null) return;
        // activeProvider is recorded before the permission check, so the status text names this
        // provider even when the request below is skipped.
        activeProvider = provider;
        Context context = modulesController.getContext();
        if (context == null) return;

        // Check permission immediately before requesting updates
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Location Permission Missing");
            return;
        }

        // From API 31 the request uses bgExecutor, which posts callbacks onto bgHandler; the
        // legacy call passes the background looper, so fixes reach onLocationChanged on the
        // background thread either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            try {
                LocationRequest request = new LocationRequest.Builder(MIN_TIME_MS)
                        .setMinUpdateIntervalMillis(MIN_TIME_MS)
                        .setMinUpdateDistanceMeters(MIN_DISTANCE_M)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .build();
                locationManager.requestLocationUpdates(provider, request, bgExecutor, locationListener);
                return;
            } catch (Throwable t) {
                logError("Failed to start location updates", t);
                // fall through to legacy API
            }
        }
        // legacy API (API < 31, or when the request above failed)
        locationManager.requestLocationUpdates(
                provider,
                MIN_TIME_MS,
                MIN_DISTANCE_M,
                locationListener,
                bgThread.getLooper()
        );
    }


    /**
     * Fills lastLocation from cached system fixes without dispatching them, so listeners hear
     * nothing until a live fix arrives. The order is GPS, then fused (both only while GPS is
     * enabled), then passive. An exception, such as one for a provider the device doesn't know,
     * ends the search with lastLocation unchanged.
     */
    private void trySeedLastKnown() {
        try {
            Location seed = null;
            Context context = null;
            if (modulesController != null) {
                context = modulesController.getContext();
            }
            if (context == null) return;

            if (safeIsProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    seed = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (seed == null && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    seed = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
                }
            }
            if (seed == null && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                seed = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (seed != null) {
                lastLocation = seed;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to seed last known location: " + t.getMessage());
        }
    }

    private String selectFallbackProvider() {
        // prefer NETWORK, then PASSIVE
        if (safeIsProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
        if (safeIsProviderEnabled(LocationManager.PASSIVE_PROVIDER)) return LocationManager.PASSIVE_PROVIDER;
        return null;
    }

    /**
     * Any exception from isProviderEnabled, such as for an unknown provider name, reads as
     * disabled.
     */
    private boolean safeIsProviderEnabled(String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Used only to log a warning; the start path itself accepts coarse permission.
     */
    private boolean hasFineLocationPermission() {
        Context context = null;
        if (modulesController != null) {
            context = modulesController.getContext();
        }

        if (context == null) return false;
        try {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The stored message is what the status dialog shows under Error/Warning, unless an error is
     * also stored.
     */
    private void logWarn(String msg) {
        Log.w(TAG, msg);
        lastWarningMsg = msg;
    }

    /**
     * A null throwable leaves nothing after the colon.
     */
    private void logError(String msg, Throwable t) {
        String text = msg + ": " + (t != null ? t.getMessage() : "");
        Log.e(TAG, text);
        lastErrorMsg = text;
    }

    // =========================
    //          LISTENER
    // =========================
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            lastLocation = location;

            // The interval is measured between arrival times on this device, not between fix
            // timestamps; fixes arriving 1,000 ms apart show as "1.0s".
            long now = System.currentTimeMillis();
            if (lastUpdateTimeMs > 0) lastUpdateIntervalMs = now - lastUpdateTimeMs;
            lastUpdateTimeMs = now;

            // Dispatch runs before the declination refresh, so heading during this fix uses the
            // declination from earlier fixes, or 0 for the very first.
            onUpdateAction(location);
            updateGeomagneticDeclination(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Runs on bgHandler, so its reads of the listener lists happen on the same thread as their add
     * and remove tasks.
     */
    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
            int count = status.getSatelliteCount();
            int used = 0;
            // A fix counts as satellite-backed when at least 4 satellites were used; 9 in view
            // with 3 used gives no fix.
            for (int i = 0; i < count; i++) if (status.usedInFix(i)) used++;
            satellitesInView = count;
            satellitesUsedInFix = used;
            //see if we are in good signal
            hasGnssFix = satellitesUsedInFix >= 4;
            // Only a loss is pushed here: speed shows "0", accuracy shows no fix and moving is
            // false. A regained fix is reported by the next location update.
            if (!hasGnssFix) {
                //update listeners to lost fix
                if (speedListeners != null && !speedListeners.isEmpty()) {
                    for (SpeedInterface speedInterface : speedListeners) {
                        speedInterface.notifySpeed(getSpeedText(0f));
                    }
                }
                if (accuracyListeners != null && !accuracyListeners.isEmpty()) {
                    for (AccuracyInterface accuracyInterface : accuracyListeners) {
                        accuracyInterface.notifyNoGpsFix();
                    }
                }
                if (locationUpdateInterfaces != null && !locationUpdateInterfaces.isEmpty()) {
                    for (LocationUpdateInterface locationUpdateInterface : locationUpdateInterfaces) {
                        locationUpdateInterface.updateMovingState(false);
                    }
                }
            }
        }
    };

    /**
     * Set only by gnssCallback; while false, onUpdateAction reports no fix to accuracy listeners
     * even for fixes that state an accuracy.
     */
    private volatile boolean hasGnssFix = false;

    // =========================
    //     PUBLIC QUERIES
    // =========================
    public Location getLastLocation() {
        // Each read re-runs the last-known lookup, so a cached system fix, when one exists,
        // replaces the stored location before it is returned.
        trySeedLastKnown();
        return lastLocation;
    }

    public boolean hasFix() {
        // Without a satellite-backed fix, an accuracy of 15 m or better on the last location still
        // counts.
        if (hasGnssFix) return true;
        Location l = lastLocation;
        return l != null && l.hasAccuracy() && l.getAccuracy() <= 15f;
    }

    public float getAccuracyMeters() {
        Location l = lastLocation;
        // NaN marks an unknown accuracy, so it cannot be mistaken for 0 m.
        return (l != null && l.hasAccuracy()) ? l.getAccuracy() : Float.NaN;
    }

    /**
     * Returns the most recent RAW speed reported by the GPS fix (if any).
     * <p>
     * NOTE: This is the raw driver/sensor speed and can jitter at standstill.
     *
     * @return raw speed in m/s, or Float.NaN if unavailable.
     */
    public float getSpeedMps() {
        Location l = lastLocation;
        return (l != null && l.hasSpeed()) ? l.getSpeed() : Float.NaN;
    }

    public int getSatellitesInView() {
        return satellitesInView;
    }

    public int getSatellitesUsedInFix() {
        return satellitesUsedInFix;
    }

    /**
     * Reads volatile and plain fields without locking, so it can run on the background thread or
     * from the main-thread refresh. Locale.UK keeps a dot as the decimal separator.
     */
    private String buildGpsStatusMessage() {
        String prov = activeProvider != null ? activeProvider : "(none)";
        Location last = lastLocation;

        String intervalText = "(no location yet)";
        String accuracyText = "(unknown)";

        if (last != null) {
            if (lastUpdateIntervalMs > 0) {
                // 1,234 ms between fixes gives "1.2s".
                intervalText = String.format(Locale.UK, "%.1fs", (lastUpdateIntervalMs / 1000f));
            }
            if (last.hasAccuracy()) {
                accuracyText = String.format(Locale.UK, "%.1f m", last.getAccuracy());
            }
        }

        String errOrWarn;
        if (lastErrorMsg != null) {
            errOrWarn = lastErrorMsg;
        } else if (lastWarningMsg != null) {
            errOrWarn = lastWarningMsg;
        } else {
            errOrWarn = "None";
        }
        // Uses the same 1.5 m/s rule as onUpdateAction but also requires a satellite-backed fix.
        boolean movingValue = hasGnssFix && last != null && last.hasSpeed() && last.getSpeed() > minSpeed;
        return String.format(Locale.UK, "Provider: %s  |  Fix: %s  |  Moving: %s\nUpdate Interval: %s | Accuracy: %s  |  Sats: %d in view / %d used\nError/Warning: %s", prov, hasGnssFix, movingValue, intervalText, accuracyText, satellitesInView, satellitesUsedInFix, errOrWarn);
    }

    /**
     * Builds the text on the background thread, then shows the dialog on the main thread and
     * starts a one-second refresh; a second call replaces any dialog that is already open.
     */
    public void showStats() {
        Handler h = this.bgHandler;
        if (h == null) return;

        h.post(() -> {
            if (modulesController == null || modulesController.getContext() == null) return;
            try {
                // Removing the pending refresh first prevents two refresh loops for one dialog.
                modulesController.getMainThreadHandler().removeCallbacks(gpsStatusUpdater);
                String msg = "";
                try {
                    msg = buildGpsStatusMessage();
                } catch (Exception ignored) {
                }

                String finalMsg = msg;
                modulesController.getMainThreadHandler().post(() -> {
                    if (modulesController == null || modulesController.getContext() == null) return;
                    if (GPSStatus != null) {
                        GPSStatus.close();
                        GPSStatus = null;
                    }

                    try {
                        // The close action nulls the dialog and removes the refresh, which ends
                        // the loop in gpsStatusUpdater.
                        GPSStatus = modulesController.getDialogManager().oneButtonDialog(o -> {
                            if (GPSStatus != null) {
                                GPSStatus.close();
                                GPSStatus = null;
                            }
                            modulesController.getMainThreadHandler().removeCallbacks(gpsStatusUpdater);
                        }, "GPS STATUS", finalMsg, modulesController.getContext().getString(R.string.close), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_status_bar_icon_connectivity), true);
                        modulesController.getMainThreadHandler().postDelayed(gpsStatusUpdater, 1000);
                    } catch (Throwable t) {
                        logError("Failed to show stats dialog", t);
                    }
                });
            } catch (Throwable t) {
                logError("Failed to prepare stats dialog", t);
            }
        });
    }

    /**
     * Non-null exactly while the status dialog is open; gpsStatusUpdater keeps refreshing only
     * while it is set.
     */
    private DMDDialog GPSStatus = null;
    /**
     * Runs on the main-thread handler and rebuilds the text each second; if setMessage throws, the
     * dialog is closed and replaced by a two-button dialog showing the same text.
     */
    private final Runnable gpsStatusUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (GPSStatus != null) {
                    String upd = buildGpsStatusMessage();
                    boolean updated = false;
                    try {
                        GPSStatus.setMessage(upd);
                        updated = true;
                    } catch (Throwable ignored) {
                    }
                    if (!updated) {
                        // dialog could not be updated, recreate it
                        try {
                            GPSStatus.close();
                        } catch (Throwable ignored) {
                        }
                        GPSStatus = modulesController.getDialogManager().twoButtonDialog(o -> {
                            if (GPSStatus != null) {
                                GPSStatus.close();
                                GPSStatus = null;
                            }
                            modulesController.getMainThreadHandler().removeCallbacks(gpsStatusUpdater);
                        }, "GPS STATUS", upd, modulesController.getContext().getString(R.string.ok), modulesController.getContext().getString(R.string.cancel), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_status_bar_icon_connectivity), true);
                    }
                }
            } finally {
                if (GPSStatus != null) {
                    modulesController.getMainThreadHandler().postDelayed(this, 1000);
                }
            }
        }
    };

    // =========================
    // Magnetic Bearing LISTENERS
    public void interfaceAddMagneticBearing(MagneticBearingInterface magneticBearingInterface) {
        // List edits are posted to the background thread, the thread that also runs fix and GNSS
        // dispatch; adds ignore duplicates, and removes on a null or empty list do nothing. After
        // onDestroy quits the thread these posts no longer run.
        bgHandler.post(() -> {
            if (magneticBearingInterfaces == null) magneticBearingInterfaces = new CopyOnWriteArrayList<>();
            if (!magneticBearingInterfaces.contains(magneticBearingInterface))
                magneticBearingInterfaces.add(magneticBearingInterface);
        });
    }

    public void interfaceRemoveMagneticBearing(MagneticBearingInterface magneticBearingInterface) {
        bgHandler.post(() -> {
            if (magneticBearingInterfaces != null && !magneticBearingInterfaces.isEmpty())
                magneticBearingInterfaces.remove(magneticBearingInterface);
        });
    }

    // =========================
    // Location Updates
    // =========================
    private List<LocationUpdateInterface> locationUpdateInterfaces;

    public void interfaceAddLocationUpdates(LocationUpdateInterface locationUpdateInterface) {
        bgHandler.post(() -> {
            // A plain ArrayList is enough here because it is only edited and iterated on the
            // background thread.
            if (locationUpdateInterfaces == null) locationUpdateInterfaces = new ArrayList<>();
            if (!locationUpdateInterfaces.contains(locationUpdateInterface))
                locationUpdateInterfaces.add(locationUpdateInterface);
        });
    }

    public void interfaceRemoveLocationUpdates(LocationUpdateInterface locationUpdateInterface) {
        bgHandler.post(() -> {
            if (locationUpdateInterfaces != null && !locationUpdateInterfaces.isEmpty())
                locationUpdateInterfaces.remove(locationUpdateInterface);
        });
    }

    // =========================
    // ACCURACY LISTENERS
    public void interfaceAddAccuracy(AccuracyInterface accuracyInterface) {
        bgHandler.post(() -> {
            if (accuracyListeners == null) accuracyListeners = new ArrayList<>();
            if (!accuracyListeners.contains(accuracyInterface)) accuracyListeners.add(accuracyInterface);
        });
    }

    public void interfaceRemoveAccuracy(AccuracyInterface accuracyInterface) {
        bgHandler.post(() -> {
            if (accuracyListeners != null && !accuracyListeners.isEmpty()) accuracyListeners.remove(accuracyInterface);
        });
    }

    // =========================
    // SPEED LISTENERS
    public void interfaceAddSpeed(SpeedInterface speedInterface) {
        bgHandler.post(() -> {
            if (speedListeners == null) speedListeners = new ArrayList<>();
            if (!speedListeners.contains(speedInterface)) speedListeners.add(speedInterface);
        });
    }

    public void interfaceRemoveSpeed(SpeedInterface speedInterface) {
        bgHandler.post(() -> {
            if (speedListeners != null && !speedListeners.isEmpty()) speedListeners.remove(speedInterface);
        });
    }

    // =========================
    // HEADING LISTENERS
    public void interfaceAddHeading(HeadingInterface headingInterface) {
        bgHandler.post(() -> {
            // Copy-on-write for the same reason as the magnetic list: the sensor listener also
            // pushes compass heading to these listeners from another thread.
            if (headingListeners == null) headingListeners = new CopyOnWriteArrayList<>();
            if (!headingListeners.contains(headingInterface)) headingListeners.add(headingInterface);
        });
    }

    public void interfaceRemoveHeading(HeadingInterface headingInterface) {
        bgHandler.post(() -> {
            if (headingListeners != null && !headingListeners.isEmpty()) headingListeners.remove(headingInterface);
        });
    }

    // =========================
    // ALTITUDE LISTENERS
    public void interfaceAddAltitude(AltitudeInterface altitudeInterface) {
        bgHandler.post(() -> {
            if (altitudeListeners == null) altitudeListeners = new ArrayList<>();
            if (!altitudeListeners.contains(altitudeInterface)) altitudeListeners.add(altitudeInterface);
        });
    }

    public void interfaceRemoveAltitude(AltitudeInterface altitudeInterface) {
        bgHandler.post(() -> {
            if (altitudeListeners != null && !altitudeListeners.isEmpty()) altitudeListeners.remove(altitudeInterface);
        });
    }

    // BARO LISTENERS
    public List<BaroListener> getBaroListeners() {
        // Returns the live list itself, not a copy.
        return baroListeners;
    }

    public void interfaceAddBaroListener(BaroListener baroListener) {
        // Unlike the other lists, this edit is not posted; the copy-on-write list takes it
        // directly on the caller's thread.
        baroListeners.addIfAbsent(baroListener);
    }

    public void interfaceRemoveBaroListener(BaroListener baroListener) {
        baroListeners.remove(baroListener);
    }

    public void interfaceAddOdo(OdoListener odoListener) {
        bgHandler.post(() -> {
            if (odoListeners == null) odoListeners = new ArrayList<>();
            // A new odometer listener gets the current total at once, formatted to one decimal in
            // the chosen unit.
            if (!odoListeners.contains(odoListener)) {
                odoListeners.add(odoListener);
                //update odo
                if (getLocationPreferences() != null && modulesController.getPreferencesHelper() != null)
                    odoListener.setOdoDistance(Conversions.distanceMetersOneDecimal(
                            getLocationPreferences().getOdoTotal(),
                            modulesController.getPreferencesHelper().getUseMiles()));
            }
        });
    }

    public void interfaceRemoveOdo(OdoListener odoListener) {
        bgHandler.post(() -> {
            if (odoListeners != null && !odoListeners.isEmpty()) odoListeners.remove(odoListener);
        });
    }

    /**
     * @param wgs84Alt wgs84 altitude
     * @param lat      wgs84 lat
     * @param lon      wgs84 long
     * @return egm96 altitude
     */
    public double egm96Altitude(double wgs84Alt, double lat, double lon) {
        com.renvaren.dmd2_location.EGM96.Location loc = new com.renvaren.dmd2_location.EGM96.Location(lat, lon);
        // The geoid offset is subtracted from the ellipsoid height: 100 m with an offset of 47 m
        // gives 53 m.
        double h_offset = Geoid.getOffset(loc);
        // When the lookup returns either ±9999.99 value, the input height is passed back
        // unchanged.
        if (h_offset == -9999.99 || h_offset == 9999.99) {
            return wgs84Alt;
        }

        return wgs84Alt - h_offset;
    }

    private static final double RD = 287.05;   // J/(kg·K) dry air
    private static final double G0 = 9.80665;  // m/s²

    /**
     * Calculates altitude above *this same QNH reference* using barometric pressure.
     * <p>
     * p_hPa      : current pressure (hPa)
     * qnh_hPa    : QNH referenced to mean sea level (hPa)
     * tempC      : outside temperature in Celsius
     * <p>
     * Returns: altitude in meters relative to QNH datum.
     */
    public static double hypsometricAltitude(double p_hPa, double qnh_hPa, double tempC) {
        // convert to Pa
        double p = p_hPa * 100.0;
        // Only the ratio p0/p matters, so the unit scaling cancels. 900 hPa against QNH 1013.25
        // hPa at 15 °C gives (287.05 × 288.15 / 9.80665) × ln(1.1258), about 8434 × 0.1185 ≈ 1000
        // m. Equal pressures give 0, and pressure above QNH gives a negative height.
        double p0 = qnh_hPa * 100.0;

        // convert °C to K
        double T = tempC + 273.15;

        // Hypsometric equation
        return (RD * T / G0) * Math.log(p0 / p);
    }


    /**
     * Overwrites the fix's altitude in place; onUpdateAction calls it only for fixes that carry an
     * altitude.
     */
    private void pressureToAltitudeLocation(Location loc) {
        // Check if pressure is available
        if (pressure == 0 || System.currentTimeMillis() - lastPressureUpdate >= 10000) {
            // Without a fresh barometer, GNSS MSL altitude is used until a QNH has been obtained;
            // after that, the fix keeps the altitude its provider reported.
            if (!gotBaroLoc) loc.setAltitude(getMSLAltitude(loc));
            return;
        }
        //get QNH on a timer and only when internet is available
        if (System.currentTimeMillis() - lastQnhFetch > 60000 && CheckInternetStatus.isConnected(modulesController.getContext())) {
            //find out how far we have traveled since last QNH set, if more then 50Km have traveled, sort QNH
            double distance = 200000;
            // The 200 km default makes the first eligible call fetch; later fetches need more than
            // 50 km from the last successful QNH, plus 60 s since any attempt and a network
            // connection.
            if (lastBaroCheckLocation != null)
                distance = loc.distanceTo(lastBaroCheckLocation);
            if (distance > 50000) {
                if (qnhFetcher == null) {
                    qnhFetcher = new QnhFetcher();
                }
                // Stamped before the fetch, so a failed or zero result still waits 60 s before the
                // next attempt.
                lastQnhFetch = System.currentTimeMillis();
                final Location qnhLoc = new Location(loc);
                // The fetch runs on its own thread with a copy of the fix; its result only affects
                // later fixes, since this fix carries on at once with the QNH already held.
                new Thread(() -> {
                    try {
                        double ql = qnhFetcher.fetchQnhHpa(qnhLoc);
                        // A result of 0 is treated as no answer and changes nothing.
                        if (ql != 0) {
                            QnhValue = ql;
                            gotBaroLoc = true;
                            lastBaroCheckLocation = qnhLoc;
                        }
                    } catch (Exception e) {
                        Log.v("DMD2", "QNH Exception: " + e.getMessage());
                    }
                }, "QnhFetch").start();
            }
        }
        if (gotBaroLoc) {
            // Uses the latest pressure and the Celsius temperature against the fetched QNH.
            double baroAlt = hypsometricAltitude(pressure, QnhValue, ambTempC);

            // If GNSS MSL altitude is available and "sane", prefer it when deviation is large
            double mslAltitude = getMSLAltitude(loc);
            // An in-range GNSS MSL value more than 50 m away from the barometric one replaces it:
            // barometer 1,000 m and GNSS 940 m gives 940 m, while GNSS 980 m would keep 1,000 m.
            if (mslAltitude > -500 && mslAltitude < 8500 && Math.abs(baroAlt - mslAltitude) > 50) {
                baroAlt = mslAltitude;
            }
            loc.setAltitude(baroAlt);
            if (Build.VERSION.SDK_INT >= 34) {
                loc.setMslAltitudeMeters(baroAlt);
            }
        }
    }

    /**
     * Returns an MSL altitude for the fix and may also write it into the fix. From API 34 it uses
     * AltitudeConverter, throttled; below that it uses the EGM96 geoid lookup. Results outside
     * -500 to 8500 m give way to lastGoodAltitude.
     */
    private double getMSLAltitude(Location loc) {
        double mslAltitude;
        //pick our alt based off class of android
        if (Build.VERSION.SDK_INT >= 34) {
            if (altitudeConverter == null)
                altitudeConverter = new AltitudeConverter();
            //if its the same spot or close, just use the same number
            if ((lastAltitdeGotLocation == null || lastAltitdeGotLocation.distanceTo(loc) > 10) && System.currentTimeMillis() - lastGetAltitudeRun > 2000) {
                // Conversion runs only when the fix is over 10 m from the last converted one and 2
                // s have passed, otherwise the cached value is reused; addMslAltitudeToLocation
                // writes its result into the fix itself.
                try {
                    //use geoid info to go from wgs84 to msl
                    altitudeConverter.addMslAltitudeToLocation(modulesController.getContext(), loc);
                    // An in-range converter result becomes the new good altitude; otherwise the
                    // last good value is written into the fix instead, or, when that value is
                    // itself out of range, the EGM96 geoid is tried.
                    if (loc.hasMslAltitude() && loc.getMslAltitudeMeters() > -500 && loc.getMslAltitudeMeters() < 8500)
                        lastGoodAltitude = loc.getMslAltitudeMeters();
                    else if (lastGoodAltitude < -500 || lastGoodAltitude >= 8500) {
                        //information set may be corrupt use geoid if we can, its always right , but slow
                        double tempalt = egm96Altitude(loc.getAltitude(), loc.getLatitude(), loc.getLongitude());
                        if (tempalt >= -500 && tempalt < 8500) {
                            lastGoodAltitude = tempalt;
                            loc.setMslAltitudeMeters(lastGoodAltitude);
                        }
                    } else loc.setMslAltitudeMeters(lastGoodAltitude);
                    lastGetAltitudeRun = System.currentTimeMillis();
                    lastAltitdeGotLocation = loc;
                    mslAltitude = lastGoodAltitude;
                } catch (Exception ignored) {
                    // On any exception the raw provider altitude is returned and the throttle
                    // stamps are not advanced, so the next fix tries the conversion again.
                    mslAltitude = loc.getAltitude();
                }
            } else {
                if (lastGoodAltitude >= -500 && lastGoodAltitude < 8500) {
                    loc.setMslAltitudeMeters(lastGoodAltitude);
                    mslAltitude = lastGoodAltitude;
                } else
                    mslAltitude = loc.getAltitude();
            }
        } else {
            //use file info to go from wgs84 to msl, if we dont have any geoid file, this will not work
            mslAltitude = egm96Altitude(loc.getAltitude(), loc.getLatitude(), loc.getLongitude());
            // Below API 34 an in-range geoid result replaces the fix's altitude directly; an
            // out-of-range one leaves the fix as it is and returns the last good value.
            if (mslAltitude >= -500 && mslAltitude < 8500) {
                loc.setAltitude(mslAltitude);
                lastGoodAltitude = mslAltitude;
            } else
                mslAltitude = lastGoodAltitude;
        }
        return mslAltitude;
    }


    // =========================
    //    UPDATE DISPATCH
    // =========================

    private void onUpdateAction(Location location) {

        // Runs on the background thread for each fix. Altitude is corrected first so location,
        // altitude and roadbook consumers all see the corrected value; the listener steps run only
        // while the controller is resumed, but roadbook and trip updates run regardless.
        if (location == null ||
                modulesController == null ||
                modulesController.getPreferencesHelper() == null) return;


        // 1) Update altitude
        if (location.hasAltitude()) {
            pressureToAltitudeLocation(location);
        } else {
            // Filling in the altitude also makes hasAltitude true, so altitude listeners still get
            // a value for fixes that had none.
            location.setAltitude(lastGoodAltitude);
            if (Build.VERSION.SDK_INT >= 34) {
                location.setMslAltitudeMeters(lastGoodAltitude);
            }
        }
        // Stores the same object that listeners receive, now with corrected altitude.
        lastLocation = location;

        // 2) Moving state + location listeners
        if (modulesController.isResumed() && modulesController.getPreferencesHelper() != null) {
            if (locationUpdateInterfaces != null && !locationUpdateInterfaces.isEmpty()) {
                for (LocationUpdateInterface locationUpdateInterface : locationUpdateInterfaces) {
                    locationUpdateInterface.updateMovingState(location.hasSpeed() && location.getSpeed() > minSpeed);
                    locationUpdateInterface.updateLocation(location);
                }
            }
        }

        // 3) Accuracy notify
        if (modulesController.isResumed() && modulesController.getPreferencesHelper() != null) {
            if (accuracyListeners != null && !accuracyListeners.isEmpty() && location.hasAccuracy()) {
                // Bands are under 6 m good, 6 to 10 m medium and over 10 m bad, so 8 m is medium.
                // Without a satellite-backed fix, every accuracy listener hears no-fix instead.
                if (hasGnssFix) {
                    if (location.getAccuracy() < 6) {
                        for (AccuracyInterface accuracyInterface : accuracyListeners) {
                            accuracyInterface.notifyAccuracyGood(getAccuracyText(location.getAccuracy(), modulesController.getPreferencesHelper().getUseMiles()));
                        }
                    } else if (location.getAccuracy() <= 10) {
                        for (AccuracyInterface accuracyInterface : accuracyListeners) {
                            accuracyInterface.notifyAccuracyMedium(getAccuracyText(location.getAccuracy(), modulesController.getPreferencesHelper().getUseMiles()));
                        }
                    } else if (location.getAccuracy() > 10) {
                        for (AccuracyInterface accuracyInterface : accuracyListeners) {
                            accuracyInterface.notifyAccuracyBad(getAccuracyText(location.getAccuracy(), modulesController.getPreferencesHelper().getUseMiles()));
                        }
                    }
                } else {
                    for (AccuracyInterface accuracyInterface : accuracyListeners) {
                        accuracyInterface.notifyNoGpsFix();
                    }
                }
            }
        }

        // 4) Speed notify
        if (modulesController.isResumed() && modulesController.getPreferencesHelper() != null) {
            // Fixes with no speed are skipped; at or below 1.5 m/s listeners get "0".
            if (speedListeners != null && !speedListeners.isEmpty() && location.hasSpeed()) {
                // below the movement threshold report zero
                for (SpeedInterface speedInterface : speedListeners) {
                    if (location.hasSpeed() && location.getSpeed() > minSpeed) {
                        speedInterface.notifySpeed(getSpeedText(location.getSpeed()));
                    } else {
                        speedInterface.notifySpeed(getSpeedText(0f));
                    }

                }
            }
        }

        // 5) Heading notify
        if (modulesController.isResumed() && modulesController.getPreferencesHelper() != null) {
            if (headingListeners != null && !headingListeners.isEmpty()) {
                float gpsSpeed = location.hasSpeed() ? location.getSpeed() : 0f;
                // The GPS bearing counts only when present and above 1.5 m/s; with a usable
                // compass, 4 m/s gives the GPS bearing alone and 2 m/s mixes in one third of the
                // compass heading.
                boolean gpsGood = location.hasBearing() && gpsSpeed > minSpeed;
                float gpsTrue = gpsGood ? location.getBearing() : Float.NaN;
                // Marks the time so the sensor listener's compass-only pushes pause for 2.5 s.
                if (gpsGood )
                    lastMovingState = System.currentTimeMillis();
                float headingToShow = blendTrueHeading(gpsTrue, gpsGood, deviceHeadingTrueDeg,
                        compassUsable(), gpsSpeed);
                // A NaN result, such as no GPS bearing and no compass reading yet, sends nothing.
                if (!Float.isNaN(headingToShow)) {
                    for (HeadingInterface headingInterface : headingListeners) {
                        headingInterface.notifyHeadingFloat(headingToShow);
                        headingInterface.notifyHeadingString(((int) headingToShow) + "°");
                    }
                }

            }
        }

        // 6) Altitude notify
        if (Build.VERSION.SDK_INT >= 34) {
            if (modulesController.isResumed() && modulesController.getPreferencesHelper() != null) {
                if (altitudeListeners != null && !altitudeListeners.isEmpty() && location.hasAltitude()) {
                    for (AltitudeInterface altitudeInterface : altitudeListeners) {
                        // From API 34 the MSL value is preferred when the fix has one.
                        if (location.hasMslAltitude()) {
                            altitudeInterface.notifyAltitude(getAltitudeText(location.getMslAltitudeMeters()));
                        } else {
                            altitudeInterface.notifyAltitude(getAltitudeText(location.getAltitude()));
                        }
                    }
                }
            }
        } else {
            if (modulesController.isResumed() && modulesController.getPreferencesHelper() != null) {
                if (altitudeListeners != null && !altitudeListeners.isEmpty() && location.hasAltitude()) {
                    for (AltitudeInterface altitudeInterface : altitudeListeners) {
                        altitudeInterface.notifyAltitude(getAltitudeText(location.getAltitude()));
                    }
                }
            }
        }

        // The roadbook gets every fix, whether resumed or not.
        RoadbookManager rm = getRoadbookManager();
        if (rm != null) {
            rm.updateLocation(location);
        }

        //update the trip
        TripUpdate(location);
    }

    private String getAccuracyText(double accuracyMeters, boolean isMiles) {
        return Conversions.distanceFromMetersToString(accuracyMeters, isMiles, true);
    }

    /**
     * Speeds under 0.5 m/s read as "0", as does any call made while preferences are unavailable.
     */
    private String getSpeedText(float speed) {
        if (modulesController == null || modulesController.getPreferencesHelper() == null)
            return "0";
        if (speed < 0.5f)
            return "0";
        return "" + Conversions.speedFromMeters(speed, modulesController.getPreferencesHelper().getUseMiles());
    }

    /**
     * Rounds to whole units; the miles preference switches to feet, so 100 m gives "328ft".
     */
    private String getAltitudeText(double altitude) {
        if (modulesController.getPreferencesHelper().getUseMiles()) {
            //it's given us in meters, change it to Feet
            return Math.round((altitude * 3.280839895)) + "ft";
        } else {
            return Math.round(altitude) + "m";
        }
    }
    // =========================
    //      TRIP Interface
    // =========================

    public void startTripTimer() {
        // Removing first keeps repeated starts from running two one-second loops.
        bgHandler.removeCallbacks(tripTimerRunnable);
        bgHandler.postDelayed(tripTimerRunnable, 1000);
    }

    public void stopTripTimer() {
        bgHandler.removeCallbacks(tripTimerRunnable);
    }

    // Add interface to listeners
    public void interfaceAddTrip(TripInterface tripInterface) {
        // The add task does nothing while the controller is not resumed; a newly added listener
        // immediately gets the current distance and max speed.
        if (bgHandler != null) {
            bgHandler.post(() -> {
                if (modulesController == null || !modulesController.isResumed())
                    return;
                if (tripListeners == null)
                    tripListeners = new ArrayList<>();
                if (!tripListeners.contains(tripInterface)) {
                    tripListeners.add(tripInterface);
                    tripInterface.setTripDistance(
                            Conversions.distanceMetersOneDecimal(
                                    locationPreferences.getTripTotalDistance(),
                                    modulesController.getPreferencesHelper().getUseMiles()
                            )
                    );
                    tripInterface.setTripMaxSpeed(getTripMaxSpeedText());
                }
            });
        } else {
            if (modulesController == null || !modulesController.isResumed())
                return;
            if (tripListeners == null)
                tripListeners = new ArrayList<>();
            if (!tripListeners.contains(tripInterface)) {
                tripListeners.add(tripInterface);
            }
        }
    }

    // Remove interface listener
    public void interfaceRemoveTrip(TripInterface tripInterface) {
        if (bgHandler != null) {
            bgHandler.post(() -> {
                if (tripListeners != null && !tripListeners.isEmpty())
                    tripListeners.remove(tripInterface);
            });

        } else {            if (tripListeners != null && !tripListeners.isEmpty())
                tripListeners.remove(tripInterface);
        }
    }

    public void interfaceAddFuelRemaining(FuelRemaining fuelRemaining) {
        if (bgHandler != null) {
            bgHandler.post(() -> {
                if (fuelListeners == null)
                    fuelListeners = new ArrayList<>();
                // A newly added fuel listener immediately gets the stored fuel value.
                if (!fuelListeners.contains(fuelRemaining)) {
                    fuelListeners.add(fuelRemaining);
                    fuelRemaining.notifyFuelRemaining(getLocationPreferences().getFuelMileage());
                }
            });
        } else {
            if (modulesController == null || !modulesController.isResumed())
                return;
            if (fuelListeners == null)
                fuelListeners = new ArrayList<>();
            if (!fuelListeners.contains(fuelRemaining)) {
                fuelListeners.add(fuelRemaining);
            }
        }
    }

    public void interfaceRemoveFuelRemaining(FuelRemaining fuelRemaining) {
        if (bgHandler != null) {
            bgHandler.post(() -> {
                if (fuelListeners != null && !fuelListeners.isEmpty())
                    fuelListeners.remove(fuelRemaining);
            });

        } else {            if (fuelListeners != null && !fuelListeners.isEmpty())
            fuelListeners.remove(fuelRemaining);
        }
    }

    /**
     * Clears distance, max speed, total time and travel time, then pushes zero distance and a "0"
     * max speed to trip listeners; skipped if the controller is not resumed when the task runs.
     * The trip timestamp used for auto reset is left as it is.
     */
    public void TripReset() {

        if (bgHandler != null) {
            bgHandler.post(() -> {
                if (locationPreferences == null)
                    return;
                if (modulesController == null || !modulesController.isResumed())
                    return;
                locationPreferences.setTripTotalDistance(0f);
                locationPreferences.setTripMaxSpeed(0f);
                locationPreferences.setTripTotalTime(0);
                locationPreferences.setTripTravelTime(0);

                if (tripListeners != null && !tripListeners.isEmpty()) {
                    for (TripInterface tripInterface : tripListeners) {
                        if (tripInterface != null) {
                            tripInterface.setTripDistance(
                                    Conversions.distanceMetersOneDecimal(
                                            0f,
                                            modulesController.getPreferencesHelper().getUseMiles()
                                    )
                            );
                            tripInterface.setTripMaxSpeed(getTripMaxSpeedText());
                        }
                    }
                }
            });


        } else {
            if (locationPreferences == null)
                return;
            if (modulesController == null || !modulesController.isResumed())
                return;
            locationPreferences.setTripTotalDistance(0f);
            locationPreferences.setTripMaxSpeed(0f);
            locationPreferences.setTripTotalTime(0);
            locationPreferences.setTripTravelTime(0);
        }
    }

    public void OdoReset() {

        if (bgHandler != null) {
            bgHandler.post(() -> {
                // Listeners receive the total read back from preferences after the store.
                getLocationPreferences().setOdoDistance(0);
                //update listeners
                if (odoListeners != null && !odoListeners.isEmpty()) {
                    for (OdoListener odoListener : odoListeners) {
                        odoListener.setOdoDistance(Conversions.distanceMetersOneDecimal(
                                getLocationPreferences().getOdoTotal(),
                                modulesController.getPreferencesHelper().getUseMiles()));
                    }
                }
            });
        } else {
            getLocationPreferences().setOdoDistance(0);
        }
    }

    public void setOdoValue(float odoValue) {
        if (bgHandler != null) {
            bgHandler.post(() -> {
                getLocationPreferences().setOdoDistance(odoValue);
                //update listeners
                if (odoListeners != null && !odoListeners.isEmpty()) {
                    for (OdoListener odoListener : odoListeners) {
                        odoListener.setOdoDistance(Conversions.distanceMetersOneDecimal(
                                getLocationPreferences().getOdoTotal(),
                                modulesController.getPreferencesHelper().getUseMiles()));
                    }
                }
            });
        } else getLocationPreferences().setOdoDistance(odoValue);
    }

    public float getOdoValue() {
        if (locationPreferences != null) {
            return getLocationPreferences().getOdoTotal();
        }
        return 0;
    }

    public void FuelReset() {
        if (bgHandler != null) {
            bgHandler.post(() -> {
                getLocationPreferences().setFuelMileage(0f);
                //report to interfaces
                if (fuelListeners != null && !fuelListeners.isEmpty()) {
                    for (FuelRemaining fuelRemaining : fuelListeners) {
                        fuelRemaining.notifyFuelRemaining(getLocationPreferences().getFuelMileage());
                    }
                }
            });
        } else getLocationPreferences().setFuelMileage(0f);
    }

    public void setRemainingFuel(float fuelInMeters) {
        if (bgHandler != null) {
            bgHandler.post(() -> {
                // The value is a distance in metres, stored and then read back for listeners;
                // TripUpdate later adds each counted segment to it.
                getLocationPreferences().setFuelMileage(fuelInMeters);
                //report to interfaces
                if (fuelListeners != null && !fuelListeners.isEmpty()) {
                    for (FuelRemaining fuelRemaining : fuelListeners) {
                        fuelRemaining.notifyFuelRemaining(getLocationPreferences().getFuelMileage());
                    }
                }
            });
        } else getLocationPreferences().setFuelMileage(fuelInMeters);
    }

    public float getRemainingFuel() {
        if (locationPreferences != null) {
            return getLocationPreferences().getFuelMileage();
        }
        return 0f;
    }

    /**
     * Returns the km/h figure last computed by oneSecondTripTimer.
     */
    public int getAvgSpeed() {
        return AVERAGE_SPEED_VALUE;
    }

    /**
     * Adds the distance between counted fixes to the odometer, fuel and trip totals and records
     * the fix to GPX. The first fix after construction or onDestroy only sets the anchor.
     */
    private void TripUpdate(Location location) {
        if (modulesController == null || modulesController.getContext() == null) return;
        if (lastTripLocationCheck == null) {
            lastTripLocationCheck = location;
            return;
        }
        // A segment counts only above 1.5 m/s and, using the same 1.5 value, more than 1.5 m from
        // the anchor: a fix 12 m away at 8 m/s adds 12 m and becomes the new anchor. Slower fixes
        // leave the anchor in place.
        if (location.hasSpeed() && location.getSpeed() > minSpeed) {
            if (location.distanceTo(lastTripLocationCheck) > minSpeed) {
                float distance = location.distanceTo(lastTripLocationCheck);
                //update our GPX file
                getGpxRecorderManager().updateLocation(location);
                //update our odo
                getLocationPreferences().setOdoDistance(getLocationPreferences().getOdoTotal() + distance);
                //update listeners
                if (odoListeners != null && !odoListeners.isEmpty()) {
                    for (OdoListener odoListener : odoListeners) {
                        odoListener.setOdoDistance(Conversions.distanceMetersOneDecimal(
                                getLocationPreferences().getOdoTotal(),
                                modulesController.getPreferencesHelper().getUseMiles()));
                    }
                }

                if (modulesController.getPreferencesHelper().getUseCalculatedFuelLevel()) {
                    //calc fuel left
                    getLocationPreferences().setFuelMileage(getLocationPreferences().getFuelMileage() + distance);

                    if (fuelListeners != null && !fuelListeners.isEmpty()) {
                        // Listeners never see a negative fuel value.
                        float fuelLevelUse = Math.max(getLocationPreferences().getFuelMileage(), 0f);
                        for (FuelRemaining fuelRemaining : fuelListeners) {
                            fuelRemaining.notifyFuelRemaining(fuelLevelUse);
                        }
                    }
                }


                // Update trip max speed
                if (location.getSpeed() > getLocationPreferences().getTripMaxSpeed()) {
                    // Max speed is stored in m/s and formatted through getTripMaxSpeedText.
                    getLocationPreferences().setTripMaxSpeed(location.getSpeed());
                    //update listeners
                    if (tripListeners != null && !tripListeners.isEmpty()) {
                        for (TripInterface tripInterface : tripListeners) {
                            tripInterface.setTripMaxSpeed(getTripMaxSpeedText());
                        }
                    }
                }

                getLocationPreferences().setTripTotalDistance(getLocationPreferences().getTripTotalDistance() + distance);
                //update listeners
                if (tripListeners != null && !tripListeners.isEmpty()) {
                    for (TripInterface tripInterface : tripListeners) {
                        tripInterface.setTripDistance(Conversions.distanceMetersOneDecimal(getLocationPreferences().getTripTotalDistance(),
                                modulesController.getPreferencesHelper().getUseMiles()));
                    }
                }
                lastTripLocationCheck = location;
            }
        }
    }

    /**
     * Runs once a second on the background thread. Total time always grows by one; travel time and
     * the trip timestamp advance only when the last fix shows more than 3 m/s.
     */
    private void oneSecondTripTimer() {
        long newTotal = getLocationPreferences().getTripTotalTime() + 1;
        getLocationPreferences().setTripTotalTime(newTotal);

        long newTravel = getLocationPreferences().getTripTravelTime();
        if (lastLocation != null && lastLocation.hasSpeed() && lastLocation.getSpeed() > 3) {
            newTravel++;
            getLocationPreferences().setTripTravelTime(newTravel);
            getLocationPreferences().setLastTripTimeStamp(System.currentTimeMillis());
        }


        if (getLocationPreferences().getTripTravelTime() > 0 && getLocationPreferences().getTripTotalDistance() > 0) {
            // Average km/h is metres per travel second times 3.6: 18,000 m over 1,800 s gives 36.
            // Results over 350 fall back to 50, and exactly 0 leaves the previous average in
            // place.
            int val = (int) (((getLocationPreferences().getTripTotalDistance() / getLocationPreferences().getTripTravelTime()) * 3.6));
            if (val > 0)
                this.AVERAGE_SPEED_VALUE = val;
            if (val > 350)
                this.AVERAGE_SPEED_VALUE = 50;
            if (val < 0)
                this.AVERAGE_SPEED_VALUE = 50;
        } else {
            this.AVERAGE_SPEED_VALUE = 50;
        }

        if (tripListeners != null && !tripListeners.isEmpty()) {
            for (TripInterface tripInterface : tripListeners) {
                tripInterface.setTripTotalTime(Conversions.timeFromSecondsToHourMinuteSecond(newTotal));
                tripInterface.setTripTravelTime(Conversions.timeFromSecondsToHourMinuteSecond(newTravel));
                // Stop time is total time minus travel time.
                tripInterface.setTripStopTime(Conversions.timeFromSecondsToHourMinuteSecond(newTotal - newTravel));
                tripInterface.setAverageSpeed(Conversions.speedKmNoLabel(AVERAGE_SPEED_VALUE,
                        modulesController.getPreferencesHelper().getUseMiles()));
            }
        }
    }

    private String getTripMaxSpeedText() {
        // Below 0.2 m/s the max speed reads as "0".
        if (getLocationPreferences().getTripMaxSpeed() < 0.2) {
            return "0";
        } else {
            return "" + Conversions.speedFromMeters(getLocationPreferences().getTripMaxSpeed(), modulesController.getPreferencesHelper().getUseMiles());
        }
    }

    // =========================
    // TOOLS
    // =========================

    // Update geomagnetic declination at most once a minute
    private void updateGeomagneticDeclination(Location loc) {
        if (loc == null) return;
        long nowMs = System.currentTimeMillis();
        // Recomputed when no field exists yet or 60 s have passed; a fix without altitude uses 0
        // m.
        if (geomagneticField == null || (nowMs - lastGeomagUpdate) >= GEOMAG_UPDATE_INTERVAL_MS) {
            try {
                float alt = loc.hasAltitude() ? (float) loc.getAltitude() : 0f;
                geomagneticField = new GeomagneticField(
                        (float) loc.getLatitude(),
                        (float) loc.getLongitude(),
                        alt,
                        nowMs);
                magneticDeclinationDeg = geomagneticField.getDeclination();
                lastGeomagUpdate = nowMs;
            } catch (Throwable ignored) {
                // If declination calculation fails (rare), keep last known value
            }
        }
    }

    /**
     * Java's % keeps the sign, so negatives are lifted by 360: -30 gives 330, and 725 gives 5.
     */
    private static float normalizeDegrees(float deg) {
        float d = deg % 360f;
        if (d < 0f) d += 360f;
        return d;
    }

    // -----------------------------
    // Circular EMA helper
    private static final class CircularEMA {
        /**
         * Averages unit vectors instead of angles so readings on both sides of 0° don't pull
         * toward 180°; NaN marks the empty state.
         */
        private double cx = Double.NaN, cy = Double.NaN;
        private final double alpha;

        CircularEMA(double alpha) {
            this.alpha = alpha;
        }

        /**
         * From an average at 350°, a new 10° reading with alpha 0.25 gives about 355°, where a
         * plain average would give 265°. The first call returns its input normalised to 0..360. A
         * NaN input makes the stored vector NaN, so the next call starts afresh.
         */
        float add(float deg) {
            double r = Math.toRadians(deg);
            double x = Math.cos(r), y = Math.sin(r);
            if (Double.isNaN(cx)) {
                cx = x;
                cy = y;
            } else {
                cx = (1 - alpha) * cx + alpha * x;
                cy = (1 - alpha) * cy + alpha * y;
            }
            double hd = Math.toDegrees(Math.atan2(cy, cx));
            if (hd < 0) hd += 360.0;
            return (float) hd;
        }
    }
}
