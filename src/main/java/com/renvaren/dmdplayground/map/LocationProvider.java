/*
 * Takes platform location fixes on a background HandlerThread, drops the ones that fail validation
 * or land far from the last trusted position, and turns each accepted fix into main-thread
 * listener callbacks, a throttled reverse geocode of the country and per-fix trip A/B and odometer
 * distance, altitude and max-speed accumulation. Trip time is counted separately by a
 * once-per-second ticker on the main looper, which reads the moving flag that fix processing
 * leaves behind. Trip values and the last location are written to SharedPreferences,
 * profile-scoped or in a store shared by all profiles, and generation counters make queued
 * background writes skip once a newer write has happened. Callers run start() and stop() around
 * use and destroy() once when done; the route simulator switches live fixes off and on through
 * beginSimulation and endSimulation.
 */
package com.renvaren.dmdplayground.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.renvaren.dmdplayground.map.views.TurnIcons;
import com.renvaren.dmdplayground.map.views.LaneIcons;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.BackgroundPrefsWriter;
import com.renvaren.dmdplayground.utils.MslAltitudeHelper;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import androidx.core.content.PermissionChecker;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;

/**
 * Fixes are received and processed on gpsThread, while trip controls, the ticker and every
 * listener callback run on the main looper through mainHandler, so the same trip fields are
 * touched from both threads.
 */
public class LocationProvider {

    // ============================================================
    // PREFERENCE KEYS
    // ============================================================
    private static final String TRIP_PREFS = "TripData";
    /**
     * Last trusted position, stored as floats by buildLocationEditor and read back by
     * restoreTrustedLocation at construction.
     */
    private static final String KEY_LAST_TRUSTED_LAT = "lastTrustedLat";
    private static final String KEY_LAST_TRUSTED_LON = "lastTrustedLon";
    private static final String KEY_LAST_TRUSTED_TIME = "lastTrustedTime";
    /**
     * Base names of the trip values; tripKey either scopes them to the active profile or leaves
     * them plain for the shared store, and their order in tripKeys fixes the array indices used by
     * buildTripEditors.
     */
    private static final String KEY_SELECTED_TRIP = "selectedTrip";
    private static final String KEY_TRIP_TOTAL_ODOMETER = "totalOdometer";
    /**
     * Each key ending in _MS holds a long written with TimeConverter.toMillis beside the matching
     * float key, and readers pass both to TimeConverter.resolveSeconds.
     */
    private static final String KEY_TRIP_TOTAL_ODOMETER_MS = "totalOdometerMm";
    private static final String KEY_TRIP_A_ACTIVE = "tripAActive";
    private static final String KEY_TRIP_A_PAUSED = "tripAPaused";
    private static final String KEY_TRIP_A_DISTANCE = "tripADistance";
    private static final String KEY_TRIP_A_DISTANCE_MS = "tripADistanceMm";
    private static final String KEY_TRIP_A_MAX_SPEED = "tripAMaxSpeed";
    private static final String KEY_TRIP_A_START_TIME = "tripAStartTime";
    private static final String KEY_TRIP_A_TOTAL_TIME = "tripATotalTime";
    private static final String KEY_TRIP_A_TRAVEL_TIME = "tripATravelTime";
    private static final String KEY_TRIP_A_STOPPED_TIME = "tripAStoppedTime";
    private static final String KEY_TRIP_A_ASCENT = "tripAAscent";
    private static final String KEY_TRIP_A_DESCENT = "tripADescent";
    private static final String KEY_TRIP_A_CLIMB_DIST = "tripAClimbDist";
    private static final String KEY_TRIP_A_DESCENT_DIST = "tripADescentDist";
    private static final String KEY_TRIP_B_ACTIVE = "tripBActive";
    private static final String KEY_TRIP_B_PAUSED = "tripBPaused";
    private static final String KEY_TRIP_B_DISTANCE = "tripBDistance";
    private static final String KEY_TRIP_B_DISTANCE_MS = "tripBDistanceMm";
    private static final String KEY_TRIP_B_MAX_SPEED = "tripBMaxSpeed";
    private static final String KEY_TRIP_B_START_TIME = "tripBStartTime";
    private static final String KEY_TRIP_B_TOTAL_TIME = "tripBTotalTime";
    private static final String KEY_TRIP_B_TRAVEL_TIME = "tripBTravelTime";
    private static final String KEY_TRIP_B_STOPPED_TIME = "tripBStoppedTime";
    private static final String KEY_TRIP_B_ASCENT = "tripBAscent";
    private static final String KEY_TRIP_B_DESCENT = "tripBDescent";
    private static final String KEY_TRIP_B_CLIMB_DIST = "tripBClimbDist";
    private static final String KEY_TRIP_B_DESCENT_DIST = "tripBDescentDist";

    // ============================================================
    // THREADS & CONTEXT
    // ============================================================
    private final Context context;
    /**
     * Bound to the main looper; every listener callback, the trip ticker and locationPost are
     * posted through it.
     */
    private final Handler mainHandler;
    /**
     * Volatile because destroy() nulls both from another thread; code that uses them copies them
     * into a local first and checks for null.
     */
    private volatile HandlerThread gpsThread;
    private volatile Handler gpsHandler;

    // ============================================================
    // GPS ENGINE
    //   - FusedLocationClient
    //   - LocationManager + LocationListener (platform, raw chipset GNSS)
    // ============================================================
    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private LocationListener platformListener;
    /**
     * The constructor sets this to true through initPlatformGps, so start() and stop() take the
     * LocationManager branch.
     */
    private boolean usePlatformGps = false; // false = FusedLocationClient, true = LocationManager

    /**
     * Holds SystemClock.elapsedRealtime of the last accepted GPS_PROVIDER fix; 0 means none yet,
     * which keeps the network-fix hold in the platform listener from applying.
     */
    private volatile long lastGpsFixMillis = 0;

    // ============================================================
    // BAROMETER
    // ============================================================
    private BarometerSensor barometer;

    /** Climb/descent altitude source shared by both trips (A and B). */
    private final AltitudeFilter altitudeFilter = new AltitudeFilter();
    /** Correction factor applied to every distance delta. */
    private float distanceCorrection = 1.0f;

    // ============================================================
    // STATE
    // ============================================================
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by destroy() and checked by callbacks that may still run from a queue afterwards.
     */
    private volatile boolean destroyed = false;

    // ============================================================
    // LISTENERS
    // ============================================================
    public interface LocationListener2 {
        void onLocation(Location location);

        /**
         * hasLocation false with accuracy -1 is posted when updates start and when staleCheck sees
         * 5 s without a fix; true carries the fix's accuracy.
         */
        void onStatus(boolean hasLocation, float accuracy);

        /**
         * Posted only when start() finds ACCESS_FINE_LOCATION missing.
         */
        void onStopped();
    }


    /**
     * Receives a snapshot of the currently selected trip's values.
     * Called on the main thread.
     */
    public interface PositionListener {
        /**
         * Receives a TripState built on the thread that produced it and then posted to the main
         * looper.
         */
        void onSnapshot(TripState snapshot);
    }


    /**
     * Snapshot of one trip's values.
     */
    public static class TripState {
        // ===================== Trip stats =====================
        public float distance;          // meters
        /**
         * The ticker adds every tick to totalTime and to exactly one of travelTime or stoppedTime,
         * and accumulateIdleTime only moves time between those two, so the ticks keep travel plus
         * stopped equal to total.
         */
        public long totalTime;          // ms
        public long travelTime;         // ms
        public long stoppedTime;        // ms
        /**
         * Derived in buildSnapshot from distance and the matching time; 0 when that time is 0.
         */
        public float movingAvgSpeed;    // km/h over travel time
        public float avgSpeed;          // km/h over total time
        public float maxSpeed;          // km/h

        // ===================== Altitude stats =====================
        public float ascent;
        /**
         * Filled by copyDistanceStats: ascent and descent from the tracker's forward and reverse
         * distance, climbDistance and descentDistance from its forward and reverse accumulations.
         */
        public float descent;
        public float climbDistance;
        public float descentDistance;

        // ===================== Runtime state =====================
        public boolean active;
        public boolean paused;

        // ===================== Source info =====================
        public int trip;                // selected trip (0 = A, 1 = B)
        public String label;            // "TRIP A" or "TRIP B"
    }

    /**
     * listener gets coalesced fixes through locationPost, while extraListener and debugListener
     * each get every accepted live fix in its own post.
     */
    private LocationListener2 listener;
    private LocationListener2 extraListener;
    private LocationListener2 debugListener;
    /**
     * When both are set, notifySnapshots hands the same TripState instance to both listeners.
     */
    private PositionListener snapshotListener;
    private PositionListener uiSnapshotListener;
    private TripSwitchListener tripSwitchListener;
    private TripTotalsListener totalsListener;

    public interface TripTotalsListener {
        /**
         * revision grows on setOdometer and on every loadTripData, so a receiver can tell a set or
         * reload apart from ordinary growth of the totals.
         */
        void onTotals(double odometerKm, float tripAKm, float tripBKm, long revision);
    }

    public interface TripSwitchListener {
        /**
         * Posted on the main looper with the trip index selectTrip just switched to.
         */
        void onTripSwitch(int newTrip);
    }

    // ============================================================
    // TRIP STATE
    // ============================================================
    private int selectedTrip = 0;

    // ---------------- TRIP A STATE ----------------
    private boolean tripAActive = false;
    private boolean tripAPaused = false;
    /**
     * Meters, kept as double so many small deltas don't lose precision; getters and snapshots
     * narrow it to float.
     */
    private double tripADistance = 0.0;
    /**
     * Wall-clock start of the trip; it is only stored, persisted and reloaded, and the durations
     * come from the ticker, not from this value.
     */
    private long tripAStartTime = 0;
    private long tripATotalTime = 0;
    private long tripATravelTime = 0;
    private long tripAStoppedTime = 0;
    /**
     * km/h; raised in processAccuracyFix only while trip A accumulates and the speed sample passes
     * the plausibility checks.
     */
    private float tripAMaxSpeed = 0;

    // ---------------- TRIP B STATE ----------------
    private boolean tripBActive = false;
    private boolean tripBPaused = false;
    /**
     * Same roles as the trip A fields; the two sets are updated independently, gated by
     * isTripBAccumulating.
     */
    private double tripBDistance = 0.0;
    private long tripBStartTime = 0;
    private long tripBTotalTime = 0;
    private long tripBTravelTime = 0;
    private long tripBStoppedTime = 0;
    private float tripBMaxSpeed = 0;

    /** Climb/descent tracker for Trip A. */
    private final DistanceTracker tripADistanceTracker = new DistanceTracker();
    /** Climb/descent tracker for Trip B. */
    private final DistanceTracker tripBDistanceTracker = new DistanceTracker();

    /**
     * When true, only the currently selected trip accumulates distance, time and
     * max speed. The other trip keeps its last value until it is selected again.
     */
    private boolean onlyIncrementActive = false;

    /**
     * When true, every profile shares one set of trip storage instead of keeping
     * its own trip A/B values.
     */
    private boolean shareTrips = false;
    /** Whether the trip values were already loaded from the shared store. */
    private boolean sharedLoaded = false;

    /**
     * Wall-clock time of the last processed fix or of the last trip start, resume or reset.
     */
    private long lastUpdateMillis = 0;
    /**
     * The position returned by getLastLocation; written by live fixes, the simulator, platform
     * seeding, restoreLastKnown and endSimulation, and saved by persistLastLocation.
     */
    private Location lastLocation;

    /**
     * Anchor for the next distance delta; hasPrevious false means previousElapsed is not valid
     * yet, so the next delta gets a 0 ms interval and no idle credit.
     */
    private Location previousLocation = null;
    private boolean hasPrevious = false;

    // ============================================================
    // MOTION / MONOTONIC CLOCK
    // ============================================================
    /** Elapsed-realtime (monotonic) time of the previously processed fix. */
    private long previousElapsed = 0;
    /** Decides whether the vehicle counts as moving or stopped. */
    private final MotionDetector motionDetector = new MotionDetector();
    /** Whether the last processed fix counted as moving. */
    private boolean moving = false;
    /** Wall-clock timestamp of the last trip-time tick. */
    private long lastTickMillis = 0;
    /** Main-thread ticker that accumulates trip, travel and stopped time once per
     *  second while a trip is running. */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            // With lastTickMillis 10 000 and now 11 020, dt is 1 020 ms; after a 40 s suspend dt
            // would be 40 000 and the next line cuts it to 1 000.
            long dt = lastTickMillis > 0 ? now - lastTickMillis : 0;
            lastTickMillis = now;
            if (dt > 5000) dt = 1000; // large gap (e.g. suspend): count one tick only

            if (dt > 0) {
                if (isTripAAccumulating()) {
                    tripATotalTime += dt;
                    // moving is whatever the last processed fix decided, so every tick between two
                    // fixes counts toward that state.
                    if (moving) tripATravelTime += dt; else tripAStoppedTime += dt;
                }
                if (isTripBAccumulating()) {
                    tripBTotalTime += dt;
                    if (moving) tripBTravelTime += dt; else tripBStoppedTime += dt;
                }
            }
            // Sent on every tick even when no trip accumulated, so listeners keep getting regular
            // snapshots until the ticker stops.
            notifySnapshots();
            // Shares lastSaveMillis with fix processing, so the background save happens at most
            // every 30 s across both paths.
            if (now - lastSaveMillis >= SAVE_INTERVAL_MS) {
                persistTripsAsync();
                lastSaveMillis = now;
            }
            // Keep ticking only while a trip is running
            if (isTripAAccumulating() || isTripBAccumulating()) {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    // ============================================================
    // LOCATION CONSUMPTION
    // ============================================================

    /** Last fix that passed the usability check; reference for far-fix detection. */
    private volatile Location lastTrustedLocation;

    // ============================================================
    // REVERSE GEOCODING
    // ============================================================
    private Geocoder geocoder;
    /**
     * NaN until the first successful geocode; with lastGeocodeLon it is the center of the 5 km
     * skip radius in reverseGeocode.
     */
    private volatile double lastGeocodeLat = Double.NaN;
    /**
     * Elapsed-realtime of the last failed geocode; 0 means no failure is holding back the next
     * request.
     */
    private volatile long geocodeFailedElapsed = 0L;
    private volatile double lastGeocodeLon = Double.NaN;
    /**
     * Allows one geocode request at a time; every outcome path clears it again.
     */
    private final AtomicBoolean geocodeInFlight = new AtomicBoolean(false);

    /**
     * Accepts a live location into the pipeline.
     */
    private void acceptLocation(Location glitchy) {
        // While the route simulator drives the position, live fixes are held.
        if (simulationRunning) return;
        // Gates run in order: simulation hold, LocationValidator, then distance from the last
        // trusted fix; a fix rejected here changes neither the displayed location, the stale timer
        // nor any trip value.
        if (!LocationValidator.acceptFix(glitchy, "live")) return;
        if (!isTrustedFix(glitchy, "live")) return;

        // A fix can be accepted for display and trips without becoming the trusted reference; only
        // fixes the accuracy validator calls usable move that reference.
        if (LocationAccuracyValidator.isLocationUsable(glitchy)) {
            lastTrustedLocation = glitchy;
        }
        lastLocation = glitchy;
        // Resetting lastFixElapsed and fixTimedOut lets staleCheck report a timeout again after
        // the next 5 s gap.
        lastFixElapsed = SystemClock.elapsedRealtime();
        fixTimedOut = false;
        if (LocationManager.GPS_PROVIDER.equals(glitchy.getProvider())) {
            // Only GPS_PROVIDER fixes start the 8 s window during which the platform listener
            // drops network fixes.
            lastGpsFixMillis = lastFixElapsed;
        }
        // Writes the fix at most once per 10 s in the background, so frequent fixes don't each hit
        // storage.
        persistLocationThrottled(glitchy);

        {
            float gpsAcc = glitchy.getAccuracy();
            Locale rootLocale = Locale.ROOT;
            // Formats with Locale.ROOT so the log always uses a decimal point, whatever the device
            // language.
            Log.d("GPS", String.format(rootLocale, "Location: %.6f, %.6f, Accuracy: %.1fm (%s%s, vAcc %s)",
                    glitchy.getLatitude(), glitchy.getLongitude(), gpsAcc,
                    glitchy.getProvider(), isMock(glitchy) ? ", mock" : "",
                    glitchy.hasVerticalAccuracy()
                            ? String.format(rootLocale, "%.1fm", glitchy.getVerticalAccuracyMeters()) : "none"));
            // Reverse-geocode the fix to detect the country (throttled, asynchronous).
            if (LocationAccuracyValidator.isLocationUsable(glitchy)) {
                // Only usable fixes are geocoded, so a coarse fix can't flip the drive-side
                // country setting.
                reverseGeocode(glitchy);
            }
        }
        float accuracy = glitchy.getAccuracy();
        // Runs on the thread that delivered the fix; trip distance, altitude and max speed are
        // updated here, before listeners are notified.
        processAccuracyFix(glitchy, accuracy);

        if (listener != null) {
            // Coalesce onLocation callbacks on the main thread: the runnable reads
            // the latest snapshot when it runs.
            snapshotLocation = new Location(glitchy);
            // removeCallbacks followed by post keeps at most one locationPost queued; if three
            // fixes arrive before the main looper runs it, the listener sees only the newest,
            // once.
            mainHandler.removeCallbacks(locationPost);
            mainHandler.post(locationPost);
        }
        // Clearing simulated reopens the shouldNotifyLive gate that endSimulation left closed.
        simulated = false; // a real live fix supersedes any previous simulation
        LocationListener2 extra = extraListener;
        if (extra != null) {
            // Each post captures its own fix, so extra and debug listeners see every accepted fix,
            // not just the newest.
            mainHandler.post(() -> extra.onLocation(glitchy));
        }
        LocationListener2 debug = debugListener;
        if (debug != null) {
            mainHandler.post(() -> debug.onLocation(glitchy));
        }
    }

    /** Updates the displayed location and notifies the listeners, bypassing all trip
     *  accumulation. */
    public void onSimulatedLocation(Location glitchy) {
        // Simulated fixes skip the trusted-distance check and all trip accumulation; only the
        // display and listeners change.
        if (!LocationValidator.acceptFix(glitchy, "simulator")) return;
        lastLocation = glitchy;
        simulated = true;
        // A fix without accuracy is reported as 3 m to onStatus.
        float acc = glitchy.hasAccuracy() ? glitchy.getAccuracy() : 3.0f;
        // Listeners are called directly on the calling thread, unlike the posted callbacks of the
        // live path.
        if (listener != null) {
            listener.onLocation(glitchy);
            listener.onStatus(true, acc);
        }
        // extra and debug listeners go through shouldNotifyExtra and isDebuggable here, while the
        // live path posts to them whenever they are set.
        if (extraListener != null && shouldNotifyExtra())
            extraListener.onLocation(glitchy);
        if (debugListener != null && isDebuggable())
            debugListener.onLocation(glitchy);
        if (uiSnapshotListener != null) {
            uiSnapshotListener.onSnapshot(currentSnapshot());
        }
    }

    /** True when the location is mock/simulated according to the platform. */
    public static boolean isMock(Location location) {
        // Location.isMock exists from API 31; older releases offer isFromMockProvider.
        if (Build.VERSION.SDK_INT >= 31) {
            return location.isMock();
        }
        return location.isFromMockProvider();
    }

    // ============================================================
    // FIX TIMEOUT
    // ============================================================
    private long lastFixElapsed = 0;

    /**
     * Set once staleCheck has reported a timeout, so the status is posted once per gap instead of
     * every 2 s.
     */
    private boolean fixTimedOut = false;
    private final Runnable staleCheck = new Runnable() {
        @Override
        public void run() {
            // Repeats every 2 s on gpsHandler while running; it stops when destroyed or stopped,
            // and stop() also removes it from the queue.
            if (destroyed || !running.get()) return;
            if (!fixTimedOut &&
                    SystemClock.elapsedRealtime() - lastFixElapsed > 5000) {
                fixTimedOut = true;
                LocationListener2 l = listener;
                if (l != null)
                    mainHandler.post(() -> l.onStatus(false, -1f));
            }
            Handler h = gpsHandler;
            if (h != null)
                h.postDelayed(this, 2000);
        }
    };

    // ============================================================
    // POSITION CACHE
    // ============================================================

    /** Elapsed-realtime of the last throttled position write. */
    private volatile long lastPersistMillis = 0;

    // ============================================================
    // INIT
    // ============================================================
    public LocationProvider(Context context) {
        // Builds the main handler and GPS thread first, then the platform listener, then reads
        // preferences, so trip data and the restored location are ready before any start().
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());

        // Separate thread for GPS callbacks
        gpsThread = new HandlerThread("GpsBackground");
        gpsThread.start();
        gpsHandler = new Handler(gpsThread.getLooper());

        initPlatformGps();

        onlyIncrementActive = TripResetPrefs.isOnlyIncrementActive(context);
        distanceCorrection = TripResetPrefs.getDistanceCorrection(context);
        shareTrips = TripSharing.isShareTrips(context);
        // loadTripData runs before restoreLastKnown and may already schedule the ticker when a
        // persisted trip is running.
        loadTripData();
        restoreLastKnown();
    }

    private void initPlatformGps() {
        // Always chooses the LocationManager path; the fused client is not created here.
        usePlatformGps = true; // always use platform GPS
        Log.i("GPS", "Using platform LocationManager (raw chipset GPS preferred over fused)");
        initPlatformListener();
    }

    /**
     * Creates the LocationManager-based listener, the path through which the raw
     * chipset GNSS (GPS_PROVIDER) is received.
     */
    private void initPlatformListener() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        platformListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Callbacks still queued on the GPS looper after destroy() or delivering null are
                // dropped.
                if (destroyed || location == null) return;
                // Ignore NETWORK_PROVIDER fixes for 8 s after a GPS_PROVIDER fix.
                if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                    // GPS fix at elapsed 50 000, network fix at 55 000: since is 5 000 < 8 000, so
                    // it is dropped; a network fix at 59 000 passes. With no GPS fix yet, network
                    // fixes always pass.
                    long since = SystemClock.elapsedRealtime() - lastGpsFixMillis;
                    if (lastGpsFixMillis != 0 && since < 8000) return;
                }
                acceptLocation(location);
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
    }

    // ============================================================
    // PERMISSION
    // ============================================================

    public boolean hasFinePermission() {
        // PermissionChecker reports PERMISSION_GRANTED only when the permission is granted, so any
        // other result counts as not granted.
        return PermissionChecker.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ============================================================
    // LISTENER REGISTRATION
    // ============================================================
    public void setListener(LocationListener2 l) {
        // Replacing the listener needs no removal step; locationPost and queued status posts read
        // the field when they run.
        listener = l;
        if (l != null) {
            Location last = lastLocation;
            // initialLocationDelivered is set only here and never cleared, so the stored location
            // is replayed to at most one listener during the provider's life.
            if (last != null && !initialLocationDelivered) {
                initialLocationDelivered = true;
                // The posted block reads the listener field when it runs, so a listener swapped in
                // meanwhile gets the replay instead.
                mainHandler.post(() -> {
                    LocationListener2 current = listener;
                    if (current != null) {
                        current.onLocation(last);
                        current.onStatus(true, last.getAccuracy());
                    }
                });
            }
        }
    }

    /** Whether the stored location has already been handed to a listener once. */
    private boolean initialLocationDelivered = false;

    public void setSnapshotListener(PositionListener l) {
        snapshotListener = l;
    }

    /**
     * Registers a second snapshot listener, separate from {@link #setSnapshotListener}.
     */
    public void setUiSnapshotListener(PositionListener l) {
        uiSnapshotListener = l;
    }

    public void setTotalsListener(TripTotalsListener l) {
        // Pushes the current totals right away, so a new listener doesn't wait for the next fix or
        // tick.
        totalsListener = l;
        if (l != null) notifyTotals();
    }

    private void notifyTotals() {
        if (totalsListener == null) return;
        // Values are captured on the calling thread before posting, so the callback reports the
        // totals as of this call.
        final double odometerKm = odometerMeters / 1000.0;
        final float aKm = (float) (tripADistance / 1000.0);
        final float bKm = (float) (tripBDistance / 1000.0);
        final long rev = odometerRevision;
        mainHandler.post(() -> {
            TripTotalsListener l = totalsListener;
            if (l != null) l.onTotals(odometerKm, aKm, bKm, rev);
        });
    }

    public void setTripSwitchListener(TripSwitchListener l) {
        tripSwitchListener = l;
    }

    public void setExtraListener(LocationListener2 l) {
        extraListener = l;
    }

    /** Debug listener: receives every accepted live fix. */
    public void setDebugListener(LocationListener2 l) {
        debugListener = l;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Enables/disables sharing trip A/B values across all profiles.
     */
    public void setShareTrips(boolean enabled) {
        // Writes before flipping the flag so the current values land in the store being left.
        if (shareTrips == enabled) return;
        if (enabled) {
            // While shareTrips is still false this writes the profile-scoped keys; after the flip
            // the second write fills the shared store with the same values.
            persistTrips(); // flush the current values to the profile keys first
            shareTrips = true;
            // Marking the shared store as loaded keeps loadTripData from reseeding the in-memory
            // values over the ones just written.
            sharedLoaded = true;
            persistTrips();
            lastSaveMillis = System.currentTimeMillis();
        } else {
            // Flushes to the shared store before leaving it, then reloadForActiveProfile replaces
            // memory with the profile's own values.
            persistTrips(); // still shared mode — writes the shared values
            shareTrips = false;
            sharedLoaded = false;
            reloadForActiveProfile();
        }
        TripSharing.setShareTrips(context, enabled);
        Log.d("GPS", "Share trips between profiles set to " + enabled);
    }

    public boolean isShareTrips() {
        return shareTrips;
    }

    private boolean isDefaultProfile() {
        // Slot 0 is the default profile, the only one allowed to fall back to unscoped keys in the
        // getXPref helpers.
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    /**
     * Extra listener notifications follow the same gate as live notifications.
     */
    public boolean shouldNotifyExtra() { return shouldNotifyLive(); }

    /** True for debuggable builds. */
    private Boolean debuggable;
    public boolean isDebuggable() {
        // Computed once and cached in the Boolean; any Throwable while reading the flags leaves it
        // false.
        if (debuggable == null) {
            boolean d = false;
            try {
                ApplicationInfo ai = context != null ? context.getApplicationInfo() : null;
                d = ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (Throwable ignored) { }
            debuggable = d;
        }
        return debuggable;
    }

    public int getSelectedTrip() {
        return selectedTrip;
    }

    public boolean isSelectedTripActive() {
        // Any selectedTrip other than 0 counts as trip B here and in the other selected-trip
        // controls.
        return selectedTrip == 0 ? tripAActive : tripBActive;
    }

    public boolean isSelectedTripPaused() {
        return selectedTrip == 0 ? tripAPaused : tripBPaused;
    }

    public void start() {
        // Only the first call while stopped proceeds; later calls log and return until stop() or a
        // failure resets running.
        if (!running.compareAndSet(false, true)) {
            Log.d("GPS", "GPS already running");
            return;
        }

        // The barometer starts on the main thread while location registration is posted to the GPS
        // thread, so the two proceed separately.
        mainHandler.post(this::startBarometer);

        // Location updates are requested on the GPS thread.
        gpsHandler.post(() -> {
            // gpsThread is null after destroy(); the start is then abandoned and running cleared.
            HandlerThread t = gpsThread;
            if (t == null) {
                running.set(false);
                return;
            }

            // Without permission, running and the barometer are rolled back so a later
            // onPermissionGranted can start again.
            if (!hasFinePermission()) {
                Log.w("GPS", "GPS permission not granted");
                LocationListener2 l = listener;
                if (l != null)
                    mainHandler.post(() -> l.onStopped());
                running.set(false);
                mainHandler.post(this::stopBarometer);
                return;
            }

            // Guard against destroy() arriving while we were in the queue
            if (destroyed) {
                running.set(false);
                return;
            }

            try {
                // Both providers are registered on the GPS thread's looper, so platformListener
                // and acceptLocation run on that thread.
                if (usePlatformGps)
                    requestPlatformUpdates(t);
                else
                    fusedClient.requestLocationUpdates(locationRequest, (LocationCallback) null, t.getLooper());
                Log.i("GPS", "GPS location updates started (source=" +
                        (usePlatformGps ? "platform GPS_PROVIDER" : "fused/GMS") + ")");

                LocationListener2 l = listener;
                // Tells the listener updates started with no fix yet; a later fix replaces this
                // with a positive status.
                if (l != null)
                    mainHandler.post(() -> l.onStatus(false, -1f));
                Handler h = gpsHandler;
                if (h != null) {
                    // The stale timer counts from now, so the first timeout can be reported 5 s
                    // after start even if no fix ever arrived.
                    lastFixElapsed = SystemClock.elapsedRealtime();
                    fixTimedOut = false;
                    h.removeCallbacks(staleCheck);
                    h.postDelayed(staleCheck, 2000);
                }

                if (usePlatformGps) {
                    // Shows the platform's cached position right away instead of waiting for the
                    // first live fix.
                    seedFromPlatformLastKnown();
                } else {
                    fusedClient.getLastLocation().addOnSuccessListener(loc -> {
                        // Only use as fallback if we have nothing newer
                        if (LocationValidator.acceptFix(loc, "fused last-known")
                                && isTrustedFix(loc, "fused last-known")
                                && (lastLocation == null || loc.getTime() > lastLocation.getTime())) {
                            // The fused last-known fix is used only when it passes both checks and
                            // is newer than the current location.
                            lastLocation = loc;
                            Log.d("GPS", String.format("Last-known location: %.6f, %.6f (age %ds)",
                                    loc.getLatitude(), loc.getLongitude(),
                                    (System.currentTimeMillis() - loc.getTime()) / 1000));
                            LocationListener2 current = listener;
                            if (current != null)
                                mainHandler.post(() -> {
                                    current.onLocation(loc);
                                    current.onStatus(true, loc.getAccuracy());
                                });
                        }
                    });
                }
            } catch (SecurityException e) {
                Log.e("GPS", "SecurityException starting GPS: " + e.getMessage());
                // Clearing running lets a later start() try again.
                running.set(false);
            }
        });
    }

    private void startBarometer() {
        // Posted from start(); stop() or destroy() may have run before it, so it checks again.
        if (destroyed || !running.get()) return;
        // Created once and reused; each pressure reading goes to altitudeFilter with the current
        // elapsed time.
        if (barometer == null)
            barometer = new BarometerSensor(context,
                    hPa -> altitudeFilter.updateBaro(hPa, SystemClock.elapsedRealtime()),
                    barometerPresent -> Log.d("GPS", barometerPresent
                            ? "Climb counting on the barometer"
                            : "Climb counting on GPS altitude (no barometer)"));
        // When start() returns false, climb counting relies on GPS altitude passed in by
        // trackAltitude.
        if (!barometer.start())
            Log.d("GPS", "Climb counting on GPS altitude (no barometer)");
    }

    /** The location permission was granted after the start: start (again), as start() gave up without it. */
    public void onPermissionGranted() {
        // start() does nothing if already running, so calling this while running is harmless.
        start();
    }

    public void stop() {
        // Only a running provider proceeds, so repeated stop() calls unregister once.
        if (running.compareAndSet(true, false)) {
            mainHandler.post(this::stopBarometer);
            Handler h = gpsHandler;
            if (h != null) {
                h.post(() -> {
                    if (usePlatformGps) {
                        if (locationManager != null && platformListener != null) {
                            try {
                                locationManager.removeUpdates(platformListener);
                            } catch (Throwable t) {
                                Log.w("GPS", "removeUpdates (platform) failed: " + t.getMessage());
                            }
                        }
                    } else {
                        fusedClient.removeLocationUpdates((LocationCallback) null);
                    }
                    h.removeCallbacks(staleCheck);
                    // Forgetting the previous fix and resetting the motion detector keeps the
                    // first delta after a restart from bridging the stopped period.
                    hasPrevious = false;
                    motionDetector.reset();
                    // Saves the final location right away instead of waiting for the throttled
                    // writer.
                    persistLastLocation();
                    Log.d("GPS", "GPS location updates stopped");
                });
            }
        }
    }

    /** Stops the barometer (main thread). */
    private void stopBarometer() {
        // Does nothing if the barometer was never created.
        if (barometer != null) barometer.stop();
    }

    private void requestPlatformUpdates(HandlerThread thread) {
        // Both GPS and network updates are requested every 500 ms with no minimum distance, each
        // in its own try, so a missing network provider doesn't block GPS.
        LocationManager lm = locationManager;
        if (lm == null) return;
        LocationListener l = platformListener;
        if (l == null || thread == null) return;
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500L, 0f, l, thread.getLooper());
        } catch (RuntimeException e) {
            Log.w("GPS", "GPS_PROVIDER unavailable: " + e);
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500L, 0f, platformListener,
                    thread.getLooper());
        } catch (RuntimeException e) {
            Log.w("GPS", "NETWORK_PROVIDER unavailable: " + e);
        }
    }

    /** Seeds {@link #lastLocation} from the platform's last-known GPS/network fixes. */
    private void seedFromPlatformLastKnown() {
        // Reads the cached fix of each provider and runs it through the same validator and
        // trusted-distance checks as live fixes.
        LocationManager lm = locationManager;
        if (lm == null) return;
        Location networkSeed = null;
        Location gpsFix = null;
        try {
            gpsFix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException | SecurityException ignored) { }
        Location networkFix = null;
        try {
            networkFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException | SecurityException ignored) { }
        if (!LocationValidator.acceptFix(gpsFix, "platform last-known")) gpsFix = null;
        if (!LocationValidator.acceptFix(networkFix, "platform last-known")) networkFix = null;
        // A GPS fix must pass the trusted check; a network fix is kept when it passes or when
        // there is none.
        if (gpsFix != null && !isTrustedFix(gpsFix, "platform last-known")) gpsFix = null;
        if (networkFix == null || isTrustedFix(networkFix, "platform last-known")) networkSeed = networkFix;
        // A GPS fix wins over a network fix whatever their age or accuracy.
        Location best = gpsFix != null ? gpsFix : networkSeed;
        if (best == null) return;

        if (lastLocation != null) {
            // Replace the current location only with a more accurate, or a newer and
            // not much less accurate, fix.
            boolean bothHaveAccuracy = best.hasAccuracy() && lastLocation.hasAccuracy();
            // Current at 10 m: a newer seed at 14 m replaces it (14 ≤ 15), a newer one at 16 m
            // does not, and a seed at 8 m replaces it even when older.
            boolean moreAccurate = bothHaveAccuracy && best.getAccuracy() < lastLocation.getAccuracy();
            boolean newer = best.getTime() > lastLocation.getTime();
            boolean accurateEnough = !bothHaveAccuracy
                    || best.getAccuracy() <= lastLocation.getAccuracy() * 1.5f;
            if (!moreAccurate && (!newer || !accurateEnough)) return;
        }
        lastLocation = best;
        Log.d("GPS", String.format("Platform last-known seed: %.6f, %.6f (%s, acc %.0fm, age %ds)",
                best.getLatitude(), best.getLongitude(), best.getProvider(),
                best.hasAccuracy() ? best.getAccuracy() : -1f,
                (System.currentTimeMillis() - best.getTime()) / 1000));
        // Delivered through a post with a captured copy, like the live path.
        LocationListener2 l = listener;
        if (l != null) {
            Location seed = best;
            mainHandler.post(() -> {
                l.onLocation(seed);
                l.onStatus(true, seed.getAccuracy());
            });
        }
    }

    /** Returns true when the fix is near the last trusted location; logs and returns false otherwise. */
    private boolean isTrustedFix(Location location, String source) {
        // GeoUtils.isNearby decides; when it declines, the fix is logged with its distance in km
        // from the trusted fix and false is returned.
        Location trusted = lastTrustedLocation;
        if (GeoUtils.isNearby(trusted, location)) return true;
        Log.w("GPS", String.format(Locale.ROOT,
                "Far fix held (%s): %.6f, %.6f, Accuracy: %.1fm (%s%s), %.0f km from the last trusted fix", source,
                location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : -1f, location.getProvider(),
                isMock(location) ? ", mock" : "",
                GeoUtils.distanceMeters(trusted.getLatitude(), trusted.getLongitude(),
                        location.getLatitude(), location.getLongitude()) / 1000.0));
        return false;
    }

    // ============================================================
    // REVERSE GEOCODING
    // ============================================================
    private void reverseGeocode(Location location) {
        // Skipped entirely on devices without a Geocoder backend.
        if (!Geocoder.isPresent()) return;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Skip while within 5 km of the last successfully geocoded position
        if (!Double.isNaN(lastGeocodeLat)) {
            // A fix 3 km from the last geocoded point returns here; one 6 km away goes on to the
            // failure and in-flight checks.
            float[] results = new float[1];
            Location.distanceBetween(lastGeocodeLat, lastGeocodeLon, latitude, longitude, results);
            if (results[0] < 5000f) return;
        }
        // Failure 40 s ago: skipped; 70 s ago: allowed. The compareAndSet also returns when a
        // request is already in flight.
        long failedAt = geocodeFailedElapsed;
        // Retry at most once a minute after a failure, one request at a time
        if ((failedAt != 0L && SystemClock.elapsedRealtime() - failedAt < 60000L)
                || !geocodeInFlight.compareAndSet(false, true)) {
            return;
        }
        if (geocoder == null) {
            // Created once in the English locale and reused for later requests.
            geocoder = new Geocoder(context, Locale.ENGLISH);
        }
        Geocoder coder = geocoder;
        // From API 33 the geocoder answers through a listener; onError records the failure time
        // and both callbacks clear the in-flight flag.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                coder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onError(String errorMessage) {
                        Log.d("GPS", "Reverse geocode failed: " + errorMessage);
                        geocodeFailedElapsed = SystemClock.elapsedRealtime();
                        geocodeInFlight.set(false);
                    }

                    @Override
                    public void onGeocode(List<Address> addresses) {
                        try {
                            onGeocodeResult(addresses, latitude, longitude);
                        } finally {
                            geocodeInFlight.set(false);
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                // The call threw before any callback could run, so the in-flight flag is cleared
                // here.
                Log.d("GPS", "Reverse geocode rejected: " + e.getMessage());
                geocodeInFlight.set(false);
            }
            return;
        }
        // Before API 33 getFromLocation blocks, so it runs on a daemon thread that can't keep the
        // process alive.
        Thread thread = new Thread(() -> {
            try {
                onGeocodeResult(coder.getFromLocation(latitude, longitude, 1), latitude, longitude);
            } catch (IOException | IllegalArgumentException e) {
                Log.d("GPS", "Reverse geocode failed: " + e.getMessage());
                geocodeFailedElapsed = SystemClock.elapsedRealtime();
            } finally {
                geocodeInFlight.set(false);
            }
        }, "GpsGeocodeFallback");
        thread.setDaemon(true);
        thread.start();
    }

    private void onGeocodeResult(List<Address> addresses, double latitude, double longitude) {
        // A result arriving after destroy() is dropped.
        if (destroyed) return;
        String countryCode = addresses != null && !addresses.isEmpty()
                ? addresses.get(0).getCountryCode() : null;
        // An empty result or a missing country code counts as a failure and starts the 60 s retry
        // wait without moving the skip radius.
        if (countryCode == null || countryCode.isEmpty()) {
            geocodeFailedElapsed = SystemClock.elapsedRealtime();
            return;
        }
        // Success clears the failure wait and moves the 5 km skip radius to this point.
        geocodeFailedElapsed = 0L;
        lastGeocodeLat = latitude;
        lastGeocodeLon = longitude;
        // setGpsCountryCode returning true means the drive side changed, so turn and lane icon
        // caches are cleared.
        if (UnitUtils.isInitialized() && UnitUtils.getInstance().setGpsCountryCode(countryCode)) {
            TurnIcons.clearCaches();
            LaneIcons.clearCache();
            Log.d("GPS", "Drive side flipped for country " + countryCode + " \u2014 cleared instruction icon cache");
        }
    }

    // ============================================================
    // TRIP ACCUMULATION
    // ============================================================

    /**
     * Accumulates trip distance from the given fix using a simple speed threshold.
     */
    public void processTripLocation(Location location) {
        // Moving means at least 3 km/h, i.e. 3 / 3.6 = 0.8333 m/s; a fix without speed counts as
        // stopped.
        if (location == null) return;

        float speed = location.hasSpeed()
                ? location.getSpeed()
                : 0f;

        // Moving at 3 km/h and above
        moving = speed >= 0.8333334f;

        if (previousLocation != null && moving) {
            float raw = previousLocation.distanceTo(location);
            // Deltas of 100 m or more between two fixes are ignored as jumps, and zero deltas add
            // nothing.
            if (raw > 0f && raw < 100f) {
                // A raw 40 m delta with a correction of 1.02 adds 40.8 m to each accumulating trip
                // and the odometer.
                double meters = (double) raw * distanceCorrection;
                if (isTripAAccumulating()) tripADistance += meters;
                if (isTripBAccumulating()) tripBDistance += meters;
                odometerMeters += meters;
            }
        }

        previousLocation = location;
        hasPrevious = true;
        previousElapsed = SystemClock.elapsedRealtime();

        lastUpdateMillis = System.currentTimeMillis();

        // Shares lastSaveMillis with the ticker, so saves stay about 30 s apart.
        if (lastUpdateMillis - lastSaveMillis >= SAVE_INTERVAL_MS) {
            persistTripsAsync();
            lastSaveMillis = lastUpdateMillis;
        }

        notifySnapshots();
    }

    public void toggleTrip() {
        // Toggles between 0 and 1; any other value counts as B here and switches to A.
        selectTrip(selectedTrip == 0 ? 1 : 0);
    }

    public void selectTrip(int trip) {
        // Selecting the current trip again does nothing: no save, no notification.
        if (trip != selectedTrip) {
            selectedTrip = trip;
            Log.d("GPS", "Selected trip changed to: " + (trip == 0 ? "A" : "B"));
            persistTrips();
            // In only-increment-active mode accumulation follows the selected trip, so the ticker
            // must be rechecked.
            scheduleTick();
            notifySnapshotListeners();
            TripSwitchListener switchListener = tripSwitchListener;
            // Posted, so the switch listener runs on the main looper after the snapshot post
            // already queued.
            if (switchListener != null)
                mainHandler.post(() -> switchListener.onTripSwitch(trip));
        }
    }

    public void setOnlyIncrementActive(boolean enabled) {
        // Setting the same value again changes nothing.
        if (onlyIncrementActive == enabled) return;
        onlyIncrementActive = enabled;
        Log.d("GPS", "Only-increment-active-trip set to " + enabled);
        scheduleTick();
        // Changing the mode can start or stop the ticker, since the accumulation gates depend on
        // it.
        notifySnapshotListeners();
    }

    public void startSelectedTrip() {
        if (selectedTrip == 0) {
            startTripA();
        } else {
            startTripB();
        }
    }

    public void togglePause() {
        if (selectedTrip == 0) {
            pauseTripA();
        } else {
            pauseTripB();
        }
    }

    public void resetSelectedTrip() {
        if (selectedTrip == 0) {
            resetTripA();
        } else {
            resetTripB();
        }
    }

    // ============================================================
    // TRIP A CONTROL
    // ============================================================
    private void startTripA() {
        // A new trip anchors distance at the current location; hasPrevious false gives the first
        // delta a 0 ms interval and no idle credit.
        if (!tripAActive) {
            tripAActive = true;
            tripAPaused = false;
            tripAStartTime = System.currentTimeMillis();
            lastUpdateMillis = System.currentTimeMillis();
            previousLocation = lastLocation;
            hasPrevious = false;
            Log.d("GPS", "Trip A started");
        } else if (tripAPaused) {
            // Resume only clears the pause; distance and times continue from their saved values.
            tripAPaused = false;
            lastUpdateMillis = System.currentTimeMillis();
            Log.d("GPS", "Trip A resumed");
        }
        // Every start or resume saves right away, restarts the ticker when needed and notifies
        // snapshot listeners.
        persistTrips();
        scheduleTick();
        notifySnapshotListeners();
    }

    /**
     * Restores the persisted last trusted location.
     */
    private void restoreTrustedLocation(SharedPreferences prefs) {
        // Without a saved trusted latitude, lastTrustedLocation stays unset until restoreLastKnown
        // or a live fix supplies one.
        if (!prefs.contains(KEY_LAST_TRUSTED_LAT)) return;

        float tLat = prefs.getFloat(KEY_LAST_TRUSTED_LAT, 0f);
        float tLon = prefs.getFloat(KEY_LAST_TRUSTED_LON, 0f);
        // NaN coordinates or exactly 0/0 count as never written.
        if (Float.isNaN(tLat) || Float.isNaN(tLon) || (tLat == 0f && tLon == 0f)) return;
        if (!LocationValidator.isValidLatLon((double) tLat, (double) tLon)) return;

        Location restored = new Location("persisted-trusted");
        restored.setLatitude(tLat);
        restored.setLongitude(tLon);
        restored.setTime(prefs.getLong(KEY_LAST_TRUSTED_TIME, 0L));
        // The saved trusted fix has no stored accuracy, so a fixed 50 m is assumed.
        restored.setAccuracy(50f);
        lastTrustedLocation = restored;
    }

    /**
     * Restores the persisted last-known fix into {@link #lastLocation}, unless it is
     * far from the last trusted location.
     */
    private void restoreLastKnown() {
        // Restores the trusted reference first, because the distance check below needs it.
        SharedPreferences prefs = context.getSharedPreferences(TRIP_PREFS, Context.MODE_PRIVATE);
        restoreTrustedLocation(prefs);
        if (!prefs.contains("lastKnownLat")) return;
        float lat = prefs.getFloat("lastKnownLat", 0f);
        float lon = prefs.getFloat("lastKnownLon", 0f);
        if (Float.isNaN(lat) || Float.isNaN(lon) || (lat == 0f && lon == 0f)) return; // corrupted / unset
        if (!LocationValidator.isValidLatLon((double) lat, (double) lon)) return;

        Location restored = new Location("persisted");
        restored.setLatitude(lat);
        restored.setLongitude(lon);
        // Missing accuracy defaults to 100 m and missing time to now; bearing and speed are set
        // only when their has-flags were saved.
        restored.setAccuracy(prefs.getFloat("lastKnownAccuracy", 100f));
        restored.setTime(prefs.getLong("lastKnownTime", System.currentTimeMillis()));
        if (prefs.getBoolean("lastKnownHasBearing", false))
            restored.setBearing(prefs.getFloat("lastKnownBearing", 0f));
        if (prefs.getBoolean("lastKnownHasSpeed", false))
            restored.setSpeed(prefs.getFloat("lastKnownSpeed", 0f));

        // Without a trusted position yet, an accurate persisted fix becomes the reference
        if (lastTrustedLocation == null && restored.getAccuracy() <= 50f) {
            // Only a persisted fix at 50 m or better can become the reference; a coarser one is
            // still restored but not trusted.
            lastTrustedLocation = restored;
        }

        // A persisted fix far from the trusted one is not shown; a copy of the trusted fix is
        // shown instead.
        if (!GeoUtils.isNearby(lastTrustedLocation, restored)) {
            Log.w("GPS", String.format(Locale.ROOT,
                    "Persisted last location %.6f, %.6f (\u00b1%.0fm) is far from the last trusted fix; not restored",
                    lat, lon, restored.getAccuracy()));
            lastLocation = new Location(lastTrustedLocation);
            return;
        }

        lastLocation = restored;
        Log.d("GPS", String.format("Loaded persisted last location: %.6f, %.6f (age %ds)",
                lat, lon, (System.currentTimeMillis() - restored.getTime()) / 1000));
    }

    private void pauseTripA() {
        // Pausing an inactive or already paused trip does nothing; the ticker stops itself on its
        // next run once no trip accumulates.
        if (tripAActive && !tripAPaused) {
            tripAPaused = true;
            Log.d("GPS", "Trip A paused");
            persistTrips();
            notifySnapshotListeners();
        }
    }

    /**
     * synchronized so the clearing doesn't interleave with the distance additions in
     * processAccuracyFix's synchronized block.
     */
    public synchronized void resetTripA() {
        // Reset also restarts: the trip becomes active and unpaused with zero totals and a fresh
        // start time.
        tripAActive = true;
        tripAPaused = false;
        tripADistance = 0.0;
        tripAMaxSpeed = 0;
        // Clears trip A's climb and descent totals together with distance.
        tripADistanceTracker.reset();
        tripAStartTime = System.currentTimeMillis();
        tripATotalTime = 0;
        tripATravelTime = 0;
        tripAStoppedTime = 0;
        lastUpdateMillis = System.currentTimeMillis();
        previousLocation = lastLocation;
        hasPrevious = false;
        Log.d("GPS", "Trip A reset and restarted");
        persistTrips();
        scheduleTick();
        notifySnapshotListeners();
    }

    // ============================================================
    // TRIP B CONTROL
    // ============================================================
    private void startTripB() {
        if (!tripBActive) {
            tripBActive = true;
            tripBPaused = false;
            tripBStartTime = System.currentTimeMillis();
            lastUpdateMillis = System.currentTimeMillis();
            previousLocation = lastLocation;
            hasPrevious = false;
            Log.d("GPS", "Trip B started");
        } else if (tripBPaused) {
            tripBPaused = false;
            lastUpdateMillis = System.currentTimeMillis();
            Log.d("GPS", "Trip B resumed");
        }
        persistTrips();
        scheduleTick();
        notifySnapshotListeners();
    }

    private void pauseTripB() {
        if (tripBActive && !tripBPaused) {
            tripBPaused = true;
            Log.d("GPS", "Trip B paused");
            persistTrips();
            notifySnapshotListeners();
        }
    }

    public synchronized void resetTripB() {
        tripBActive = true;
        tripBPaused = false;
        tripBDistance = 0.0;
        tripBMaxSpeed = 0;
        tripBDistanceTracker.reset();
        tripBStartTime = System.currentTimeMillis();
        tripBTotalTime = 0;
        tripBTravelTime = 0;
        tripBStoppedTime = 0;
        lastUpdateMillis = System.currentTimeMillis();
        previousLocation = lastLocation;
        hasPrevious = false;
        Log.d("GPS", "Trip B reset and restarted");
        persistTrips();
        scheduleTick();
        notifySnapshotListeners();
    }

    // ============================================================
    // ODOMETER CONTROL
    // ============================================================
    private double odometerMeters = 0.0;
    /** Bumped whenever the odometer is set or reloaded. */
    private volatile long odometerRevision = 0;
    private long lastSaveMillis = 0;

    /**
     * Sets the odometer to a value in kilometers and persists it.
     */
    public synchronized void setOdometer(double km) {
        // km to meters: 12 345.6 km becomes 12 345 600 m.
        odometerMeters = km * 1000.0;
        // The revision bump lets totals receivers tell this set apart from normal odometer growth.
        odometerRevision++;
        persistTrips();
        notifyTotals();
        Log.d("GPS", "Odometer set to: " + odometerMeters + "m");
    }

    public double getOdometerMeters() {
        return odometerMeters;
    }

    public float getTripADistance() {
        return (float) tripADistance;
    }

    public float getTripBDistance() {
        return (float) tripBDistance;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public AltitudeFilter getAltitudeFilter() {
        return altitudeFilter;
    }

    public long getOdometerRevision() {
        return odometerRevision;
    }

    /** Persists the trips now and restarts the periodic save interval. */
    public void resetTripSaveTimer() {
        persistTrips();
        lastSaveMillis = System.currentTimeMillis();
    }

    public TripState currentSnapshot() {
        return buildSnapshot(selectedTrip);
    }

    public void setDistanceCorrection(float c) {
        // The value is clamped by TripResetPrefs.clampCorrection before every later distance delta
        // is multiplied by it.
        distanceCorrection = TripResetPrefs.clampCorrection(c);
        Log.d("GPS", "Distance correction set to " + distanceCorrection);
    }

    /**
     * Builds a snapshot of one trip's current values.
     */
    public TripState buildSnapshot(int trip) {
        // Reads live fields without locking, so the snapshot reflects values at the moment of the
        // call.
        TripState s = new TripState();
        s.trip = trip;
        s.label = trip == 0 ? "TRIP A" : "TRIP B";
        if (trip == 0) {
            s.distance = (float) tripADistance;
            s.maxSpeed = tripAMaxSpeed;
            copyDistanceStats(s, tripADistanceTracker);
            s.totalTime = tripATotalTime;
            s.travelTime = tripATravelTime;
            s.stoppedTime = tripAStoppedTime;
            s.active = tripAActive;
            s.paused = tripAPaused;
        } else {
            s.distance = (float) tripBDistance;
            s.maxSpeed = tripBMaxSpeed;
            copyDistanceStats(s, tripBDistanceTracker);
            s.totalTime = tripBTotalTime;
            s.travelTime = tripBTravelTime;
            s.stoppedTime = tripBStoppedTime;
            s.active = tripBActive;
            s.paused = tripBPaused;
        }
        // Average speeds in km/h from distance and times.
        float km = s.distance / 1000f;
        // 12 000 m over 1 800 000 ms of travel: 12 km / 0.5 h = 24 km/h; zero travel time gives 0
        // instead of dividing by zero.
        s.movingAvgSpeed = s.travelTime > 0 ? km / (s.travelTime / 3_600_000f) : 0f;
        s.avgSpeed = s.totalTime > 0 ? km / (s.totalTime / 3_600_000f) : 0f;
        return s;
    }

    /** Copies one trip's climb/descent tracker state into the snapshot. */
    private static void copyDistanceStats(TripState s, DistanceTracker t) {
        // The tracker values are doubles and are narrowed to float for the snapshot.
        s.ascent = (float) t.getForwardDistance();
        s.descent = (float) t.getReverseDistance();
        s.climbDistance = (float) t.getForwardAccum();
        s.descentDistance = (float) t.getReverseAccum();
    }

    private void notifySnapshots() {
        // Checks which listeners exist up front and skips all work when none do.
        boolean hasSnapshot = snapshotListener != null;
        boolean hasUiSnapshot = uiSnapshotListener != null;
        boolean hasTotals = totalsListener != null;
        if (!hasSnapshot && !hasUiSnapshot && !hasTotals) return;
        // One snapshot is built on this thread and shared by both listeners.
        final TripState snapshot = hasSnapshot || hasUiSnapshot ? currentSnapshot() : null;
        final double odometerKm = hasTotals ? odometerMeters / 1000.0 : 0.0;
        final float tripAKm = hasTotals ? (float) (tripADistance / 1000.0) : 0f;
        final float tripBKm = hasTotals ? (float) (tripBDistance / 1000.0) : 0f;
        final long revision = odometerRevision;
        // Each listener field is read again inside the post; a listener cleared meanwhile is
        // skipped, one replaced meanwhile gets the captured values.
        mainHandler.post(() -> {
            if (hasSnapshot) {
                PositionListener l = snapshotListener;
                if (l != null) l.onSnapshot(snapshot);
            }
            if (hasUiSnapshot) {
                PositionListener l = uiSnapshotListener;
                if (l != null) l.onSnapshot(snapshot);
            }
            if (hasTotals) {
                TripTotalsListener l = totalsListener;
                if (l != null) l.onTotals(odometerKm, tripAKm, tripBKm, revision);
            }
        });
    }

    private void notifySnapshotListeners() {
        TripState snapshot = null;
        // While a post for this listener is pending, further calls add none, so the listener
        // receives the snapshot built by the earlier call.
        if (snapshotListener != null && !snapshotPending) {
            snapshot = currentSnapshot();
            final TripState snap = snapshot;
            snapshotPending = true;
            mainHandler.post(() -> {
                try {
                    PositionListener l = snapshotListener;
                    if (l != null) l.onSnapshot(snap);
                } finally {
                    snapshotPending = false;
                }
            });
        }
        if (uiSnapshotListener != null && !uiSnapshotPending) {
            // Reuses the snapshot built for the first listener when there is one, so both see the
            // same values.
            final TripState snap = snapshot != null ? snapshot : currentSnapshot();
            uiSnapshotPending = true;
            mainHandler.post(() -> {
                try {
                    PositionListener l = uiSnapshotListener;
                    if (l != null) l.onSnapshot(snap);
                } finally {
                    uiSnapshotPending = false;
                }
            });
        }
    }

    // Coalescing flags: at most one pending snapshot post per listener.
    private volatile boolean snapshotPending = false;
    /**
     * Cleared in finally, so an exception in a listener doesn't block later snapshots.
     */
    private volatile boolean uiSnapshotPending = false;

    // ============================================================
    // TRIP / PROFILE STORAGE
    // ============================================================

    /** Periodic persistence interval. */
    private static final long SAVE_INTERVAL_MS = 30_000L;

    /** Generation counters: a background write is skipped when a newer write happened. */
    private final AtomicLong tripWriteCounter = new AtomicLong();
    /**
     * persistLastLocation increments this, so throttled location writes queued before it skip
     * their commit.
     */
    private final AtomicLong locationWriteCounter = new AtomicLong();
    /**
     * Minimum elapsed time between two throttled location writes.
     */
    private static final long PERSIST_LOCATION_THROTTLE_MS = 10_000L;

    /**
     * Latest fix waiting for locationPost; overwritten by each accepted fix before the post is
     * replaced.
     */
    private volatile Location snapshotLocation;

    /**
     * Reads snapshotLocation and the listener when it runs, so it always delivers the newest fix
     * to the current listener.
     */
    private final Runnable locationPost = new Runnable() {
        @Override public void run() {
            Location loc = snapshotLocation;
            LocationListener2 l = listener;
            if (loc != null && l != null) {
                l.onLocation(loc);
                l.onStatus(true, loc.getAccuracy());
            }
        }
    };

    /** Cached storage keys for the current profile slot and sharing mode. */
    private String[] cachedTripKeys;
    /**
     * -1 matches no slot, so the first tripKeys call always builds the array.
     */
    private int keysSlot = -1;
    private boolean keysShared = false;

    private String profileKey(String base) {
        // ProfileManager turns the base name into a key for the active profile slot.
        return ProfileManager.getInstance(context).scopedActiveKey(base);
    }

    /** Storage key for a trip value: unscoped for shared keys while sharing, else profile-scoped. */
    private String tripKey(String base) {
        // While sharing, keys that TripSharing.isTripKey accepts stay plain; all others remain
        // profile-scoped.
        if (shareTrips && TripSharing.isTripKey(base)) {
            return base;
        }
        return profileKey(base);
    }

    private String[] tripKeys(int slot) {
        // The cache is rebuilt when the slot or sharing mode changes, because every key in it
        // depends on both.
        if (cachedTripKeys == null || keysSlot != slot || keysShared != shareTrips) {
            // Index order is relied on by buildTripEditors: 0 selected trip, 1 odometer, 2–8 trip
            // A, 9–15 trip B, 16 odometer long, 17–18 max speeds, 19–20 distance longs, 21–24 trip
            // A climb, 25–28 trip B climb.
            cachedTripKeys = new String[]{tripKey(KEY_SELECTED_TRIP), tripKey(KEY_TRIP_TOTAL_ODOMETER),
                    tripKey(KEY_TRIP_A_ACTIVE), tripKey(KEY_TRIP_A_PAUSED), tripKey(KEY_TRIP_A_DISTANCE),
                    tripKey(KEY_TRIP_A_START_TIME), tripKey(KEY_TRIP_A_TOTAL_TIME), tripKey(KEY_TRIP_A_TRAVEL_TIME),
                    tripKey(KEY_TRIP_A_STOPPED_TIME), tripKey(KEY_TRIP_B_ACTIVE), tripKey(KEY_TRIP_B_PAUSED),
                    tripKey(KEY_TRIP_B_DISTANCE), tripKey(KEY_TRIP_B_START_TIME), tripKey(KEY_TRIP_B_TOTAL_TIME),
                    tripKey(KEY_TRIP_B_TRAVEL_TIME), tripKey(KEY_TRIP_B_STOPPED_TIME),
                    tripKey(KEY_TRIP_TOTAL_ODOMETER_MS), tripKey(KEY_TRIP_A_MAX_SPEED), tripKey(KEY_TRIP_B_MAX_SPEED),
                    tripKey(KEY_TRIP_A_DISTANCE_MS), tripKey(KEY_TRIP_B_DISTANCE_MS), tripKey(KEY_TRIP_A_ASCENT),
                    tripKey(KEY_TRIP_A_DESCENT), tripKey(KEY_TRIP_A_CLIMB_DIST), tripKey(KEY_TRIP_A_DESCENT_DIST),
                    tripKey(KEY_TRIP_B_ASCENT), tripKey(KEY_TRIP_B_DESCENT), tripKey(KEY_TRIP_B_CLIMB_DIST),
                    tripKey(KEY_TRIP_B_DESCENT_DIST)};
            keysSlot = slot;
            keysShared = shareTrips;
        }
        return cachedTripKeys;
    }

    /**
     * Builds the editors holding all trip values: the odometer always goes to the
     * local store, the trips to the shared store while sharing is on.
     */
    private SharedPreferences.Editor[] buildTripEditors() {
        // Builds the editors on the calling thread from current values; callers decide whether to
        // apply them now or commit them later in the background.
        int slot = ProfileManager.getInstance(context).getActiveSlot();
        String[] keys = tripKeys(slot);
        SharedPreferences.Editor local = context.getSharedPreferences(TRIP_PREFS, Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor trips;
        if (shareTrips) {
            trips = TripSharing.getTripPrefs(context).edit();
        } else {
            trips = local;
        }
        // The odometer always goes to the local store, so it stays per device even when trips are
        // shared.
        local.putFloat(keys[1], (float) odometerMeters).putLong(keys[16], TimeConverter.toMillis(odometerMeters));
        trips.putInt(keys[0], selectedTrip)
                .putBoolean(keys[2], tripAActive)
                .putBoolean(keys[3], tripAPaused)
                .putFloat(keys[4], (float) tripADistance)
                .putLong(keys[19], TimeConverter.toMillis(tripADistance))
                .putFloat(keys[17], tripAMaxSpeed)
                .putLong(keys[5], tripAStartTime)
                .putLong(keys[6], tripATotalTime)
                .putLong(keys[7], tripATravelTime)
                .putLong(keys[8], tripAStoppedTime)
                .putFloat(keys[21], (float) tripADistanceTracker.getForwardDistance())
                .putFloat(keys[22], (float) tripADistanceTracker.getReverseDistance())
                .putFloat(keys[23], (float) tripADistanceTracker.getForwardAccum())
                .putFloat(keys[24], (float) tripADistanceTracker.getReverseAccum())
                .putBoolean(keys[9], tripBActive)
                .putBoolean(keys[10], tripBPaused)
                .putFloat(keys[11], (float) tripBDistance)
                .putLong(keys[20], TimeConverter.toMillis(tripBDistance))
                .putFloat(keys[18], tripBMaxSpeed)
                .putLong(keys[12], tripBStartTime)
                .putLong(keys[13], tripBTotalTime)
                .putLong(keys[14], tripBTravelTime)
                .putLong(keys[15], tripBStoppedTime)
                .putFloat(keys[25], (float) tripBDistanceTracker.getForwardDistance())
                .putFloat(keys[26], (float) tripBDistanceTracker.getReverseDistance())
                .putFloat(keys[27], (float) tripBDistanceTracker.getForwardAccum())
                .putFloat(keys[28], (float) tripBDistanceTracker.getReverseAccum());
        // The string is built only when DEBUG logging for the tag is enabled.
        if (Log.isLoggable("GPS", Log.DEBUG)) {
            Log.d("GPS", "Trip data saved (profile slot " + slot + (shareTrips ? ", shared trips" : "")
                    + ") - Odometer: " + odometerMeters + "m, A: " + tripADistance + "m, B: " + tripBDistance + "m");
        }
        // Returns two editors while sharing and one otherwise, so callers can loop over the result
        // without knowing the mode.
        if (trips != local) {
            return new SharedPreferences.Editor[]{local, trips};
        }
        return new SharedPreferences.Editor[]{local};
    }

    /** Builds an editor holding the given fix and the last trusted location. */
    private SharedPreferences.Editor buildLocationEditor(Location location) {
        // Floats keep about seven significant digits, so the stored coordinates are rounded.
        SharedPreferences.Editor editor = context.getSharedPreferences(TRIP_PREFS, Context.MODE_PRIVATE).edit()
                .putFloat("lastKnownLat", (float) location.getLatitude())
                .putFloat("lastKnownLon", (float) location.getLongitude())
                .putFloat("lastKnownAccuracy", location.getAccuracy())
                .putLong("lastKnownTime", location.getTime())
                .putBoolean("lastKnownHasBearing", location.hasBearing())
                .putBoolean("lastKnownHasSpeed", location.hasSpeed());
        if (location.hasBearing()) {
            editor.putFloat("lastKnownBearing", location.getBearing());
        }
        if (location.hasSpeed()) {
            editor.putFloat("lastKnownSpeed", location.getSpeed());
        }
        // The trusted reference is saved with every location write, so both restore together.
        Location trusted = lastTrustedLocation;
        if (trusted != null) {
            editor.putFloat(KEY_LAST_TRUSTED_LAT, (float) trusted.getLatitude())
                    .putFloat(KEY_LAST_TRUSTED_LON, (float) trusted.getLongitude())
                    .putLong(KEY_LAST_TRUSTED_TIME, trusted.getTime());
        }
        return editor;
    }

    /** Writes the last location, at most once per {@link #PERSIST_LOCATION_THROTTLE_MS}, in the background. */
    private void persistLocationThrottled(Location location) {
        // Called per accepted fix on the GPS thread.
        if (location == null) return;
        long now = SystemClock.elapsedRealtime();
        // Last write at elapsed 200 000: a fix at 206 000 is skipped, one at 210 000 is written
        // and becomes the new mark.
        if (lastPersistMillis != 0L && now - lastPersistMillis < PERSIST_LOCATION_THROTTLE_MS) return;
        lastPersistMillis = now;
        // The generation is read before queuing, so a persistLastLocation in between makes this
        // commit skip.
        long generation = locationWriteCounter.get();
        SharedPreferences.Editor editor = buildLocationEditor(location);
        BackgroundPrefsWriter.runInBackground(() -> {
            if (locationWriteCounter.get() == generation) {
                editor.commit();
            }
        });
    }

    /** Writes the last location immediately. */
    private void persistLastLocation() {
        // Does nothing when no location is known.
        Location last = lastLocation;
        if (last == null) return;
        lastPersistMillis = SystemClock.elapsedRealtime();
        // Invalidates every queued throttled write, so older data can't overwrite this one
        // afterwards.
        locationWriteCounter.incrementAndGet();
        // apply() queues the write asynchronously and returns at once.
        buildLocationEditor(last).apply();
    }

    /**
     * Reads a distance total, preferring the {@code msBase} long value over the
     * float stored at {@code base}.
     */
    private double getOdometerPref(SharedPreferences prefs,
                                   String base,
                                   String msBase) {
        // The float side uses the profile fallback rules of getFloatPref.
        float legacy = getFloatPref(prefs, base, 0f);
        // The long side is read only under the profile-scoped key, with no fallback to the
        // unscoped key.
        String msKey = profileKey(msBase);
        boolean hasMs = prefs.contains(msKey);
        long raw = hasMs ? prefs.getLong(msKey, 0L) : 0L;
        return TimeConverter.resolveSeconds(legacy, hasMs, raw);
    }

    // ============================================================
    // PROFILE-SCOPED PREFERENCE HELPERS
    //
    // Read the profile-scoped key; the default profile falls back to the
    // unscoped key.
    // ============================================================

    private boolean getBooleanPref(SharedPreferences prefs,
                                   String base, boolean def) {
        // Default profile, scoped key missing, unscoped key present: the unscoped value is
        // returned. Any other profile in that case gets def.
        String scoped = profileKey(base);
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, def);
        if (isDefaultProfile() && prefs.contains(base)) return prefs.getBoolean(base, def);
        return def;
    }

    private float getFloatPref(SharedPreferences prefs,
                               String base, float def) {
        String scoped = profileKey(base);
        if (prefs.contains(scoped)) return prefs.getFloat(scoped, def);
        if (isDefaultProfile() && prefs.contains(base)) return prefs.getFloat(base, def);
        return def;
    }

    private int getIntPref(SharedPreferences prefs,
                           String base, int def) {
        String scoped = profileKey(base);
        if (prefs.contains(scoped)) return prefs.getInt(scoped, def);
        if (isDefaultProfile() && prefs.contains(base)) return prefs.getInt(base, def);
        return def;
    }

    private long getLongPref(SharedPreferences prefs,
                             String base, long def) {
        String scoped = profileKey(base);
        if (prefs.contains(scoped)) return prefs.getLong(scoped, def);
        if (isDefaultProfile() && prefs.contains(base)) return prefs.getLong(base, def);
        return def;
    }

    /** Reads a trip value: plain keys from the shared store, profile-scoped otherwise. */
    private boolean getBooleanValue(SharedPreferences shared, String base, boolean def, boolean isShared) {
        // The shared store holds plain base keys, so it is read directly; otherwise the
        // profile-scoped helper with its fallback is used.
        return isShared ? shared.getBoolean(base, def) : getBooleanPref(shared, base, def);
    }

    private float getFloatValue(SharedPreferences shared, String base, float def, boolean isShared) {
        return isShared ? shared.getFloat(base, def) : getFloatPref(shared, base, def);
    }

    private long getLongValue(SharedPreferences shared, String base, long def, boolean isShared) {
        return isShared ? shared.getLong(base, def) : getLongPref(shared, base, def);
    }

    private int getIntValue(SharedPreferences shared, String base, int def, boolean isShared) {
        return isShared ? shared.getInt(base, def) : getIntPref(shared, base, def);
    }

    private double getDistanceValue(SharedPreferences shared, String floatKey, String msKey, boolean isShared) {
        // Shared reads pass both keys to resolveSeconds directly; profile reads go through
        // getOdometerPref.
        return isShared
                ? TimeConverter.resolveSeconds(shared.getFloat(floatKey, 0f), shared.contains(msKey), shared.getLong(msKey, 0L))
                : getOdometerPref(shared, floatKey, msKey);
    }

    /** True when the given trip should accumulate. In "only increment active trip"
     *  mode it is additionally gated to the currently selected trip. */
    private boolean isTripAAccumulating() {
        // Trip A active, not paused, B selected with only-increment-active on: false, so A keeps
        // its values until it is selected again.
        return tripAActive && !tripAPaused
                && (!onlyIncrementActive || selectedTrip == 0);
    }

    private boolean isTripBAccumulating() {
        return tripBActive && !tripBPaused
                && (!onlyIncrementActive || selectedTrip == 1);
    }

    /** Moves up to {@code dtMs} from stopped time to travel time for every
     *  accumulating trip, never more than the stopped time holds. */
    private void accumulateIdleTime(long dtMs) {
        if (isTripAAccumulating()) {
            // With dtMs 6 000 and 4 000 ms stopped, only 4 000 moves to travel and stopped becomes
            // 0, so stopped time never goes negative.
            long add = Math.min(dtMs, tripAStoppedTime);
            tripAStoppedTime -= add;
            tripATravelTime += add;
        }
        if (isTripBAccumulating()) {
            long add = Math.min(dtMs, tripBStoppedTime);
            tripBStoppedTime -= add;
            tripBTravelTime += add;
        }
    }

    // ============================================================
    // PROFILE RELOAD
    // ============================================================

    public void reloadForActiveProfile() {
        // Callers run this after a profile switch and after sharing is turned off.
        Log.d("GPS", "reloadForActiveProfile: reloading trip data for new profile");

        // Per-profile settings are reread before the trip values, so the ticker scheduled inside
        // loadTripData uses the new gating.
        onlyIncrementActive = TripResetPrefs.isOnlyIncrementActive(context);
        distanceCorrection = TripResetPrefs.getDistanceCorrection(context);

        loadTripData();

        // While sharing, loadTripData leaves the trip values in memory untouched, so the tick
        // clock is not reset.
        if (!shareTrips) lastTickMillis = System.currentTimeMillis();

        // Posted, so listeners are notified on the main looper after loading finishes.
        mainHandler.post(() -> {
            notifySnapshotListeners();
            notifyTotals();
        });
    }


    /** Releases the GPS thread and the platform LocationManager registration. */
    public void destroy() {
        // Saves before setting destroyed, so both writes still happen.
        persistTrips();
        persistLastLocation();
        destroyed = true;
        running.set(false);
        // Called directly, so destroy() is expected on the main thread, where the barometer lives.
        stopBarometer();
        LocationManager lm       = locationManager;
        LocationListener platLi = platformListener;
        boolean isPlat           = usePlatformGps;
        Handler h                = gpsHandler;
        HandlerThread t          = gpsThread;
        if (h != null && t != null) {
            // Drops queued work such as staleCheck before posting the unregistration as the only
            // remaining task.
            h.removeCallbacksAndMessages(null);
            if (isPlat && lm != null && platLi != null) {
                h.post(() -> {
                    try {
                        lm.removeUpdates(platLi);
                    } catch (Throwable t2) {
                        Log.w("GPS", "removeUpdates (platform) failed: " + t2.getMessage());
                    }
                });
            }
            // quitSafely still runs messages already due, so the removeUpdates posted just before
            // runs before the looper ends.
            t.quitSafely();
        } else if (isPlat && lm != null && platLi != null) {
            try {
                lm.removeUpdates(platLi);
            } catch (Throwable t2) {
                Log.w("GPS", "removeUpdates (platform) failed: " + t2.getMessage());
            }
        }
        // Nulling the fields makes later posts and a queued start() see a destroyed provider.
        gpsThread = null;
        gpsHandler = null;
        // Drops the ticker, locationPost and any pending listener callbacks.
        mainHandler.removeCallbacksAndMessages(null);
    }

    // ============================================================
    // INTERNALS
    // ============================================================
    private void processAccuracyFix(Location location, float accuracy) {
        // Wall clock for the save interval; elapsed realtime below for motion timing.
        long now = System.currentTimeMillis();

        // Altitude is fed for every accepted fix, including those too coarse for trip math.
        trackAltitude(location);

        // Trip math only for fixes with an accuracy of 25 m or better.
        if (accuracy <= 25f) {
            // A fix without speed is reported to the motion detector as 0 m/s.
            float speed = location.hasSpeed() ? location.getSpeed() : 0f;
            // Monotonic clock for distance deltas.
            long nowElapsed = SystemClock.elapsedRealtime();

            // The state before this update is kept to detect the stopped-to-moving transition.
            boolean movedBefore = motionDetector.isMoving();
            boolean nowMoving = motionDetector.updateSpeed(speed, nowElapsed);
            moving = nowMoving;
            // Moving-start transition: credit the stop just ended, capped at 6 s.
            if (nowMoving && !movedBefore && hasPrevious) {
                // Previous fix 10 s ago: idle is capped at 6 000 ms and, once the main looper runs
                // accumulateIdleTime, moved from stopped to travel time.
                long idleMs = Math.min(nowElapsed - previousElapsed, 6000L);
                // Posted so the time fields are changed on the main looper, where the ticker
                // changes them.
                if (idleMs > 0)
                    mainHandler.post(() -> accumulateIdleTime(idleMs));
            }
            double dt;
            // While motion is pending, no distance is added and the existing anchor stays, so the
            // first confirmed delta spans the whole pending stretch.
            if (motionDetector.isPendingMove()) {
                // Motion not confirmed yet: count no distance, only anchor a missing reference.
                if (!hasPrevious || previousLocation == null) {
                    previousLocation = location;
                    hasPrevious = true;
                    previousElapsed = nowElapsed;
                }
                dt = 0;
            } else {
                if (previousLocation != null) {
                    // Without hasPrevious the interval is 0, so SpeedFilter gets no elapsed time
                    // for the first delta.
                    long intervalMs = hasPrevious ? (nowElapsed - previousElapsed) : 0L;
                    // The accuracy circles of both fixes form the noise floor.
                    float accumulatedAccuracyM = previousLocation.getAccuracy() + accuracy;
                    // Previous accuracy 8 m and current 6 m give a 14 m noise floor for
                    // SpeedFilter; its result is then scaled by distanceCorrection.
                    dt = (double) SpeedFilter.filter(previousLocation.distanceTo(location), intervalMs,
                            nowMoving, accumulatedAccuracyM) * distanceCorrection;
                } else {
                    dt = 0;
                }

                // Synchronized with the reset methods so a reset can't interleave with these
                // additions.
                synchronized (this) {
                    if (isTripAAccumulating()) {
                        tripADistance += dt;
                    }
                    if (isTripBAccumulating()) {
                        tripBDistance += dt;
                    }
                    // The odometer never decreases; only positive deltas are added.
                    if (dt > 0) {
                        odometerMeters += dt;
                    }
                }

                // The anchor moves only after a confirmed delta, so pending stretches keep the
                // older anchor.
                previousLocation = location;
                hasPrevious = true;
                previousElapsed = nowElapsed;
            }

            // One altitude estimate feeds both trackers; each counts climb only while moving and
            // its own trip accumulates.
            AltitudeFilter.AltitudeEstimate est = altitudeFilter.estimate(nowElapsed);
            tripADistanceTracker.update(est.altitude, est.accuracy, est.segment, dt,
                    nowMoving && isTripAAccumulating());
            tripBDistanceTracker.update(est.altitude, est.accuracy, est.segment, dt,
                    nowMoving && isTripBAccumulating());

            // Max speed: skip samples whose reported speed error exceeds 3 m/s.
            if (nowMoving && location.hasSpeed()
                    && motionDetector.isSpeedPlausible()
                    && (!location.hasSpeedAccuracy() || !(location.getSpeedAccuracyMetersPerSecond() > 3.0f))) {
                // m/s to km/h: 25 m/s gives 90 km/h.
                float kmh = speed * 3.6f;
                if (isTripAAccumulating() && kmh > tripAMaxSpeed)
                    tripAMaxSpeed = kmh;
                if (isTripBAccumulating() && kmh > tripBMaxSpeed)
                    tripBMaxSpeed = kmh;
            }
        }

        // Set for every accepted fix, including coarse ones.
        lastUpdateMillis = now;

        // Coarse fixes also trigger the periodic save, since the timer check sits outside the
        // accuracy block.
        if (now - lastSaveMillis >= SAVE_INTERVAL_MS) {
            persistTripsAsync();
            lastSaveMillis = now;
        }

        // Coarse fixes still notify, so listeners see fresh totals even without new trip math.
        notifySnapshots();
    }

    /** Feeds the fix's MSL altitude and accuracies into the altitude filter. */
    private void trackAltitude(Location glitchy) {
        // Fixes without altitude leave the filter untouched.
        if (!glitchy.hasAltitude()) return;

        float verticalAccuracy = glitchy.hasVerticalAccuracy()
                ? glitchy.getVerticalAccuracyMeters() : Float.NaN;
        float horizontalAccuracy = glitchy.hasAccuracy()
                ? glitchy.getAccuracy() : Float.NaN;
        // MslAltitudeHelper supplies the altitude; missing accuracies are passed as NaN.
        altitudeFilter.updateGps(MslAltitudeHelper.getMslAltitude(glitchy),
                verticalAccuracy, horizontalAccuracy, SystemClock.elapsedRealtime());
    }

    /** Loads the odometer and trip state for the active profile, or from the
     *  shared store while trips are shared. */
    private void loadTripData() {
        // Bumping the generation first makes background trip writes still queued for the previous
        // profile skip their commit.
        tripWriteCounter.incrementAndGet();
        SharedPreferences prefs = context.getSharedPreferences(TRIP_PREFS, Context.MODE_PRIVATE);
        // The odometer is reloaded every time, even when the trip values stay in memory.
        odometerMeters = getOdometerPref(prefs, KEY_TRIP_TOTAL_ODOMETER, KEY_TRIP_TOTAL_ODOMETER_MS);
        // The revision tells totals receivers the odometer came from storage.
        odometerRevision++;

        // Profile mode reloads every time; shared mode loads only once, since the shared values
        // are already in memory after that.
        if (!shareTrips) {
            loadTripValues(prefs, /*isShared*/false);
        } else {
            if (!sharedLoaded) {
                // Seed from the profile store until the shared store has values.
                SharedPreferences shared = TripSharing.getTripPrefs(context);
                // The selected-trip key marks a shared store that has been written; until then the
                // values are seeded from the profile store with scoped keys.
                boolean seeded = shared.contains(KEY_SELECTED_TRIP);
                loadTripValues(seeded ? shared : prefs, /*isShared*/seeded);
                sharedLoaded = true;
            }
        }

        // A trip that is running after the load gets a fresh update time.
        if (tripAActive && !tripAPaused || tripBActive && !tripBPaused)
            lastUpdateMillis = System.currentTimeMillis();

        // Restarts or stops the ticker to match the loaded state.
        scheduleTick();
        // Loading counts as a save, so the next periodic write comes a full interval later.
        lastSaveMillis = System.currentTimeMillis();
        Log.d("GPS", "Trip data loaded (profile slot " + ProfileManager.getInstance(context).getActiveSlot() + ")"
                + " - Odometer: " + odometerMeters + "m, Selected: " + (selectedTrip == 0 ? "A" : "B")
                + ", A Distance: " + tripADistance + "m, B Distance: " + tripBDistance + "m");
    }

    /** Runs the once-per-second trip ticker while at least one trip accumulates. */
    private void scheduleTick() {
        // Removing first keeps a single ticker in the queue however often this is called.
        mainHandler.removeCallbacks(tickRunnable);
        if (!isTripAAccumulating() && !isTripBAccumulating()) return;
        // Resetting the tick clock makes the first tick measure about one second from now, not the
        // time since an older tick.
        lastTickMillis = System.currentTimeMillis();
        mainHandler.postDelayed(tickRunnable, 1000);
    }

    private void loadTripValues(SharedPreferences from, boolean isShared) {
        // Missing values default to trip A selected and zero totals.
        selectedTrip = getIntValue(from, KEY_SELECTED_TRIP, 0, isShared);
        // Both trips default to active and unpaused, so a fresh install starts counting without a
        // start action.
        tripAActive = getBooleanValue(from, KEY_TRIP_A_ACTIVE, true, isShared);
        tripAPaused = getBooleanValue(from, KEY_TRIP_A_PAUSED, false, isShared);
        tripADistance = getDistanceValue(from, KEY_TRIP_A_DISTANCE, KEY_TRIP_A_DISTANCE_MS, isShared);
        tripAMaxSpeed = getFloatValue(from, KEY_TRIP_A_MAX_SPEED, 0f, isShared);
        tripAStartTime = getLongValue(from, KEY_TRIP_A_START_TIME, 0L, isShared);
        tripATotalTime = getLongValue(from, KEY_TRIP_A_TOTAL_TIME, 0L, isShared);
        tripATravelTime = getLongValue(from, KEY_TRIP_A_TRAVEL_TIME, 0L, isShared);
        tripAStoppedTime = getLongValue(from, KEY_TRIP_A_STOPPED_TIME, 0L, isShared);
        tripADistanceTracker.setTotals(
                getFloatValue(from, KEY_TRIP_A_ASCENT, 0f, isShared),
                getFloatValue(from, KEY_TRIP_A_DESCENT, 0f, isShared),
                getFloatValue(from, KEY_TRIP_A_CLIMB_DIST, 0f, isShared),
                getFloatValue(from, KEY_TRIP_A_DESCENT_DIST, 0f, isShared));
        tripBActive = getBooleanValue(from, KEY_TRIP_B_ACTIVE, true, isShared);
        tripBPaused = getBooleanValue(from, KEY_TRIP_B_PAUSED, false, isShared);
        tripBDistance = getDistanceValue(from, KEY_TRIP_B_DISTANCE, KEY_TRIP_B_DISTANCE_MS, isShared);
        tripBMaxSpeed = getFloatValue(from, KEY_TRIP_B_MAX_SPEED, 0f, isShared);
        tripBStartTime = getLongValue(from, KEY_TRIP_B_START_TIME, 0L, isShared);
        tripBTotalTime = getLongValue(from, KEY_TRIP_B_TOTAL_TIME, 0L, isShared);
        tripBTravelTime = getLongValue(from, KEY_TRIP_B_TRAVEL_TIME, 0L, isShared);
        tripBStoppedTime = getLongValue(from, KEY_TRIP_B_STOPPED_TIME, 0L, isShared);
        tripBDistanceTracker.setTotals(
                getFloatValue(from, KEY_TRIP_B_ASCENT, 0f, isShared),
                getFloatValue(from, KEY_TRIP_B_DESCENT, 0f, isShared),
                getFloatValue(from, KEY_TRIP_B_CLIMB_DIST, 0f, isShared),
                getFloatValue(from, KEY_TRIP_B_DESCENT_DIST, 0f, isShared));
    }

    // ============================================================
    // PERSIST
    // ============================================================
    private void persistTrips() {
        // Incrementing the generation makes any queued persistTripsAsync commit skip, so it can't
        // overwrite this newer write.
        tripWriteCounter.incrementAndGet();
        persistTrips(buildTripEditors());
    }

    /** Applies the given editors asynchronously. */
    private void persistTrips(SharedPreferences.Editor[] targets) {
        // apply() queues each write without blocking the caller.
        for (SharedPreferences.Editor t : targets) t.apply();
    }

    /** Commits the trip values on a background thread, unless a newer write happened first. */
    private void persistTripsAsync() {
        // Editors are built now on this thread, so the background commit writes these values, not
        // later ones.
        long generation = tripWriteCounter.get();
        SharedPreferences.Editor[] editors = buildTripEditors();
        BackgroundPrefsWriter.runInBackground(() -> {
            // A persistTrips or loadTripData call after this one changes the generation, and this
            // commit is skipped.
            if (tripWriteCounter.get() == generation) {
                for (SharedPreferences.Editor editor : editors) {
                    editor.commit();
                }
            }
        });
    }

    // ============================================================
    // SIMULATION
    // ============================================================
    private boolean simulated = false;
    /** Set from the route simulator's start to its stop. */
    private volatile boolean simulationRunning = false;

    /**
     * True from beginSimulation, or from a simulated fix, until the next live fix is accepted.
     */
    public boolean isSimulated() { return simulated; }

    /** The route simulator starts: its fixes stand for the rider's until it ends. */
    public void beginSimulation() {
        // While simulationRunning is set, acceptLocation drops live fixes at its first check.
        simulationRunning = true;
        simulated = true;
    }

    /**
     * The route simulator stopped: live fixes come through again and the last real fix stands for
     * the rider's position until the next one (the live gate stays closed until then).
     */
    public void endSimulation() {
        simulationRunning = false;
        // The displayed location falls back to the last trusted live fix; simulated stays true, so
        // shouldNotifyLive stays closed until a live fix clears it.
        lastLocation = lastTrustedLocation;
    }

    /** Live notification gate: closed while a simulation runs, except in debuggable builds. */
    public boolean shouldNotifyLive() { return !simulated || isDebuggable(); }

}
