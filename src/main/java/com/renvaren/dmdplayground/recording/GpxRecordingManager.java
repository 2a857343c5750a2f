/*
 * Records GPS fixes into a nested structure of tracks, segments and points, and moves it through
 * the IDLE, RECORDING and PAUSED states. Location callbacks drive everything: onLocation can
 * auto-start or auto-finish a recording, filters each fix, appends the point, and updates
 * distance, speed, elevation and moving time. About every 30 seconds, a deep copy of the state
 * goes to a single-thread executor, which writes it as JSON to preferences; restoreInterrupted
 * reads it back after a restart. finishInternal turns the lists into a GpxFile, trims any privacy
 * zone and saves it to the library, deferring the save until the library has loaded. Settings live
 * in SharedPreferences under keys scoped to the active profile, with a fallback to unscoped keys
 * for slot 0.
 */
package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.VehicleTypes;
import com.renvaren.dmdplayground.map.AltitudeFilter;
import com.renvaren.dmdplayground.map.DistanceTracker;
import com.renvaren.dmdplayground.map.LocationProvider;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.services.RecordingForegroundService;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.MslAltitudeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.oscim.core.GeoPoint;

/**
 * Manages GPX recording state: start, pause, resume, finish.
 */
public class GpxRecordingManager implements LocationProvider.LocationListener2 {

    /**
     * Supplied through setBackgroundGate; when one is set, isBackgroundEnabled asks it instead of
     * reading the stored preference.
     */
    public interface BackgroundRecordingGate {
        boolean isEnabled();
    }

    /**
     * Uses minute resolution, so two recordings named within the same minute get identical names.
     * Locale.US keeps the digits ASCII whatever the device language is, and the time zone is the
     * default one SimpleDateFormat picks up.
     */
    public static String formatRecordingName(long timestamp) {
        return "Rec_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date(timestamp));
    }

    /**
     * Example: 3725500 ms becomes 3725 s, which is 1 h, 2 min and 5 s, giving "01:02:05". A
     * negative input is clamped to "00:00:00". Hours are not wrapped at 24, so 90000000 ms prints
     * as "25:00:00".
     */
    public static String formatDuration(long elapsedMs) {
        if (elapsedMs < 0) elapsedMs = 0;
        long seconds = elapsedMs / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, remainingSeconds);
    }

    /**
     * AFTER_STOPPING enables the stop-duration finish in onLocation and onAppResumed. The
     * day-change rotation in onLocation only checks isAutoRecordActive, so it applies in both
     * modes.
     */
    public enum AutoRecordMode {
        DAILY,
        AFTER_STOPPING;

        /**
         * Builds a new array on every call, in declaration order. Callers may modify it without
         * affecting other callers.
         */
        public static AutoRecordMode[] allAutoRecordModes() {
            return new AutoRecordMode[]{DAILY, AFTER_STOPPING};
        }
    }

    /**
     * Stored by name under "organize_mode"; getOrganizeMode falls back to NONE for a missing or
     * unknown name.
     */
    public enum OrganizeMode {
        NONE,
        MONTHLY,
        YEARLY;

        public static OrganizeMode[] allOrganizeModes() {
            return new OrganizeMode[]{NONE, MONTHLY, YEARLY};
        }
    }

    /**
     * Converted to milliseconds by getStopDurationMillis; HOUR_1 is the fallback for a missing or
     * unrecognised stored name.
     */
    public enum StopDuration {
        MIN_30,
        HOUR_1,
        HOUR_2,
        HOUR_5,
        HOUR_12;

        public static StopDuration[] allStopDurations() {
            return new StopDuration[]{MIN_30, HOUR_1, HOUR_2, HOUR_5, HOUR_12};
        }
    }

    /**
     * Chooses which timestamp names a finished file: START prefers the start time, END prefers the
     * last point's time (see pickTime).
     */
    public enum FileNameTime {
        START,
        END;

        public static FileNameTime[] allFileNameTimes() {
            return new FileNameTime[]{START, END};
        }
    }

    /**
     * Converted to meters by getIgnoreDistanceMeters. finishOrDiscard discards any recording
     * shorter than that distance, and OFF maps to 0 m.
     */
    public enum IgnoreDistance {
        OFF,
        KM_1,
        KM_5,
        KM_10;

        public static IgnoreDistance[] allIgnoreDistances() {
            return new IgnoreDistance[]{OFF, KM_1, KM_5, KM_10};
        }
    }

    /**
     * Converted to meters by radiusMeters (250 to 2000 m). buildDocument uses that radius around
     * the stored zone center to trim points and waypoints.
     */
    public enum PrivacyRadius {
        M_250,
        M_500,
        KM_1,
        KM_2;

        public static PrivacyRadius[] allPrivacyRadii() {
            return new PrivacyRadius[]{M_250, M_500, KM_1, KM_2};
        }
    }

    /**
     * A plain mutable value that buildStats creates fresh each time. Distance is in meters, speeds
     * in km/h, times in milliseconds, and altitude in meters from MslAltitudeHelper.
     */
    public static class RecordingStats {
        public long stoppedTime;
        public RecordingState state;
        public long elapsedTime;
        public long movingTime;
        public float distance;
        public int pointCount;
        public int trackCount;
        public float totalElevationGain;
        public float currentSpeed;
        public float averageSpeed;
        public int waypointCount;
        public double altitude;
        public float totalElevationLoss;
        public float maxSpeed;
    }

    /**
     * Callbacks run on whatever thread called into the manager. onStatsChanged is also called from
     * the main-looper tick, and onRecordingSaved may arrive later from library.runWhenLoaded.
     */
    public interface RecordingListener {
        void onStateChanged(RecordingState state);

        void onStatsChanged(RecordingStats stats);

        void onAutoStart();

        void onPointAdded(double lat, double lon);

        void onRecordingSaved(GpxFile file);
    }

    /**
     * Allowed moves: IDLE→RECORDING (start), RECORDING→PAUSED (pause), PAUSED→RECORDING (resume),
     * and any state→IDLE (finish or discard). restoreFromJson puts the manager in PAUSED.
     */
    public enum RecordingState {
        IDLE,
        RECORDING,
        PAUSED;

        public static RecordingState[] allStates() {
            return new RecordingState[]{IDLE, RECORDING, PAUSED};
        }
    }

    /**
     * Captured by createSnapshot on the caller's thread, so the save thread serialises copies and
     * never touches the live lists. movingTime is assigned after construction because the
     * constructor has no parameter for it.
     */
    public static final class RecordingSnapshot {
        public final String stateName;
        public final long startTime;
        public final long pauseTime;
        public final long totalPausedDuration;
        public final long savedAt;
        public final int dayOfYear;
        public final float totalDistance;
        public final float maxSpeed;
        public final float totalElevationGain;
        public final float totalElevationLoss;
        public final int pointCount;
        public final double lastElevation;
        public final List tracks;
        public final List trackNames;
        public final List waypoints;
        public long movingTime;

        /**
         * Stores its arguments as given; createSnapshot is what passes in freshly copied lists.
         */
        public RecordingSnapshot(String stateName, long startTime, long pauseTime,
                                 long totalPausedDuration, long savedAt, int dayOfYear,
                                 float totalDistance, float maxSpeed,
                                 float totalElevationGain, float totalElevationLoss,
                                 int pointCount, double lastElevation, List tracks,
                                 List trackNames, List waypoints) {
            this.stateName = stateName;
            this.startTime = startTime;
            this.pauseTime = pauseTime;
            this.totalPausedDuration = totalPausedDuration;
            this.savedAt = savedAt;
            this.dayOfYear = dayOfYear;
            this.totalDistance = totalDistance;
            this.maxSpeed = maxSpeed;
            this.totalElevationGain = totalElevationGain;
            this.totalElevationLoss = totalElevationLoss;
            this.pointCount = pointCount;
            this.lastElevation = lastElevation;
            this.tracks = tracks;
            this.trackNames = trackNames;
            this.waypoints = waypoints;
        }
    }

    /**
     * Each element is a List of segments, and each segment is a List of GpxPoint. New points
     * always go to the last segment of the last track.
     */
    public final List tracks = new ArrayList<>();

    /**
     * Runs parallel to tracks by index. buildDocument and snapshotToJson use "Track n" for any
     * index this list does not reach.
     */
    public final List trackNames = new ArrayList<>();

    /**
     * TrackWaypoint objects in insertion order. The index is the handle that getWaypoint,
     * replaceWaypoint and renameWaypoint use.
     */
    public final List waypoints = new ArrayList<>();

    /**
     * Accumulates elevation gain and loss. updateElevation copies its forward and reverse totals
     * into totalElevationGain and totalElevationLoss, and restoreFromJson seeds it through
     * setTotals.
     */
    public final DistanceTracker elevationFilter = new DistanceTracker();
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a lambda
     * that nothing else references could be collected.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    public final Context context;
    public final LocationProvider mapHost;
    public final GpxDataStore library;
    public final SharedPreferences prefs;
    /**
     * Bound to the main looper, so tickRunnable always runs on the main thread whichever thread
     * schedules it.
     */
    public final Handler handler;
    // Recording state
    public volatile RecordingState state = RecordingState.IDLE;
    /**
     * Wall-clock start in ms; 0 means no recording, and getElapsedTime then returns 0.
     */
    public long startTime;
    /**
     * Wall-clock time when the current pause began, or 0 when not paused. While paused,
     * getElapsedTime uses it as the end of the clock.
     */
    public long pauseTime;
    /**
     * Baseline for the 30-second checkpoint interval; set at start, on each autosave and in
     * resumeInterrupted.
     */
    public long lastAutoSaveTime;
    /**
     * onAppResumed resumes a paused recording only while this is true; start, pause and both
     * resume paths set it to false.
     */
    public boolean autoResumable;
    /**
     * Set when the app goes to background during recording, and mirrored to the
     * "recording_paused_at" preference so onAppResumed can measure the time spent in background.
     */
    public long pausedAt;
    /**
     * Sum of completed pauses. Example: a pause from 100000 to 160000 adds 60000 ms, which
     * getElapsedTime then subtracts.
     */
    public long totalPausedDuration;
    /**
     * Day of year when the recording started. When auto record is active and this differs from the
     * current day, onLocation rotates to a new file.
     */
    public int dayOfYear;
    /**
     * One Calendar reused for every day-of-year lookup; each use sets its time first, so no
     * earlier value leaks into a read.
     */
    public final Calendar calendar = Calendar.getInstance();
    /**
     * Incremented once per appended point. restoreFromJson takes it from the saved JSON rather
     * than recounting the lists.
     */
    public int pointCount;
    /**
     * Asked about each fix in onLocation; a DROP verdict skips the point. Reset at every start,
     * resume and new track.
     */
    public final StationaryGate gpsFilter = new StationaryGate();
    /**
     * In km/h, taken from the latest fix even while idle, so auto-start and stats see live speed.
     */
    public float currentSpeed;
    public double currentAltitude;
    /**
     * Wall time of the last fix at 5 km/h or more. The AFTER_STOPPING checks compare the time
     * since then against the stop duration.
     */
    public long lastMovementTime;
    /**
     * Counts consecutive moving fixes while idle with auto record on. Reaching 10 starts a
     * recording, and any slower fix resets it to 0.
     */
    public int autoMoveCount;
    public boolean stale;
    // Listener
    public RecordingListener listener;
    /**
     * Holds only the newest snapshot. A later saveAsync replaces an unwritten one, and autoSaveNow
     * takes it with getAndSet(null), so extra queued tasks find null and return. Only the latest
     * state is written.
     */
    public final AtomicReference pendingSnapshot = new AtomicReference<>();
    /**
     * A single worker thread runs saves and clears strictly in submission order. The daemon flag
     * keeps it from holding the process open, and its priority sits one below normal.
     */
    public final ExecutorService saveExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "GpxRecSave");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
    public volatile BackgroundRecordingGate backgroundGate;
    /**
     * These two fields cache "auto_record_enabled" per profile slot. cachedPrefVersion stores the
     * slot the cache was read for, and setting it to -1 forces a re-read on the next
     * isAutoRecordActive call.
     */
    public volatile boolean autoRecordCache = false;
    public volatile int cachedPrefVersion = -1;
    /**
     * Milliseconds spent moving: the sum of gaps under 10 s between consecutive fixes where the
     * later fix was moving.
     */
    public long movingTime;
    /**
     * Wall time of the previous fix seen while recording, updated even when that fix is then
     * rejected; 0 means no earlier fix yet.
     */
    public long lastFixTime;
    /**
     * Re-posts itself every second while RECORDING, so elapsed time on screen advances between GPS
     * fixes. The first run in any other state returns without re-posting, which ends the loop;
     * cancelTicks also removes a pending run.
     */
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (state != RecordingState.RECORDING) return;
            if (listener != null) {
                listener.onStatsChanged(buildStats());
            }
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Meters summed between accepted consecutive points; it excludes jumps over 200 m and steps
     * under 1 m.
     */
    public float totalDistance;
    public float maxSpeed;
    public float totalElevationGain;
    public float totalElevationLoss;
    /**
     * The last fix used as the distance reference. null means the next point starts fresh and adds
     * no distance, which is why new segments and tracks clear it.
     */
    public Location lastLocation;
    /**
     * NaN means there is no reference bearing, so the next fix cannot be classed as turning.
     */
    public float lastBearing = Float.NaN;
    /**
     * NaN until a fix with altitude arrives. snapshotToJson writes it as -99999.0, and
     * restoreFromJson maps that back to NaN.
     */
    public double lastElevation;

    /**
     * Registers the preference listener and installs itself as the location provider's extra
     * listener; destroy undoes both. No recording state is loaded here, so restoreInterrupted has
     * to be called separately.
     */
    public GpxRecordingManager(Context context, LocationProvider locationProvider, GpxDataStore library) {
        this.prefListener = (preferences, key) -> {
            // A null key is passed when preferences are cleared; both that case and any key
            // beginning with "auto_record_enabled" invalidate the cached flag.
            if (key == null || key.startsWith("auto_record_enabled")) {
                cachedPrefVersion = -1;
            }
        };
        this.context = context;
        this.mapHost = locationProvider;
        this.library = library;
        this.prefs = context.getSharedPreferences("gpx_recording_state", Context.MODE_PRIVATE);
        this.handler = new Handler(Looper.getMainLooper());
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        locationProvider.setExtraListener(this);
    }

    /**
     * apply() updates the in-memory preferences at once, so the cache reset makes the very next
     * isAutoRecordActive see the new value. Disabling clears the move counter, so re-enabling
     * needs 10 fresh moving fixes.
     */
    public void setAutoRecordEnabled(boolean enabled) {
        prefs.edit().putBoolean(prefKey("auto_record_enabled"), enabled).apply();
        cachedPrefVersion = -1;
        if (!enabled) {
            autoMoveCount = 0;
        }
    }

    /**
     * The stored enum name is parsed here; a missing key gives "DAILY", and a name that no longer
     * matches a constant also falls back to DAILY instead of throwing.
     */
    public AutoRecordMode getAutoRecordMode() {
        String value = getPrefString("auto_record_mode", "DAILY");
        try {
            return AutoRecordMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return AutoRecordMode.DAILY;
        }
    }

    public void setAutoRecordMode(AutoRecordMode autoRecordMode) {
        prefs.edit().putString(prefKey("auto_record_mode"), autoRecordMode.name()).apply();
    }

    /**
     * Same parsing pattern as the other enum getters, with END as the fallback for a missing or
     * unknown name.
     */
    public FileNameTime getFileNameTime() {
        String value = getPrefString("file_name_time", "END");
        try {
            return FileNameTime.valueOf(value);
        } catch (IllegalArgumentException e) {
            return FileNameTime.END;
        }
    }

    public void setFileNameTime(FileNameTime fileNameTime) {
        prefs.edit().putString(prefKey("file_name_time"), fileNameTime.name()).apply();
    }

    /**
     * KM_1 is the fallback, so a profile that never set this discards auto-recordings under 1000
     * m.
     */
    public IgnoreDistance getIgnoreDistance() {
        String value = getPrefString("ignore_below_distance", "KM_1");
        try {
            return IgnoreDistance.valueOf(value);
        } catch (IllegalArgumentException e) {
            return IgnoreDistance.KM_1;
        }
    }

    /**
     * Example: KM_5 gives 5000 m. The default branch covers only a null enum, which
     * getIgnoreDistance never returns.
     */
    public float getIgnoreDistanceMeters() {
        switch (getIgnoreDistance()) {
            case OFF:
                return 0.0F;
            case KM_1:
                return 1000.0F;
            case KM_5:
                return 5000.0F;
            case KM_10:
                return 10000.0F;
            default:
                return 1000.0F;
        }
    }

    public void setIgnoreDistance(IgnoreDistance ignoreDistance) {
        prefs.edit().putString(prefKey("ignore_below_distance"), ignoreDistance.name()).apply();
    }

    /**
     * HOUR_1 is the fallback for a missing or unknown stored name.
     */
    public StopDuration getStopDurationValue() {
        String value = getPrefString("stop_duration", "HOUR_1");
        try {
            return StopDuration.valueOf(value);
        } catch (IllegalArgumentException e) {
            return StopDuration.HOUR_1;
        }
    }

    public void setStopDuration(StopDuration stopDuration) {
        prefs.edit().putString(prefKey("stop_duration"), stopDuration.name()).apply();
    }

    /**
     * NONE is the fallback for a missing or unknown stored name.
     */
    public OrganizeMode getOrganizeMode() {
        String value = getPrefString("organize_mode", "NONE");
        try {
            return OrganizeMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            return OrganizeMode.NONE;
        }
    }

    public void setOrganizeMode(OrganizeMode organizeMode) {
        prefs.edit().putString(prefKey("organize_mode"), organizeMode.name()).apply();
    }

    /**
     * M_500 is the fallback, so an unset radius means 500 m once a zone is enabled.
     */
    public PrivacyRadius getPrivacyRadius() {
        String value = getPrefString("privacy_zone_radius", "M_500");
        try {
            return PrivacyRadius.valueOf(value);
        } catch (IllegalArgumentException e) {
            return PrivacyRadius.M_500;
        }
    }

    /**
     * Coordinates are stored as Double.toString text so they round-trip at full precision through
     * parseDoubleOrNaN. All three keys are written in one editor, so they update together.
     */
    public void setPrivacyZone(double lat, double lon, String label) {
        prefs.edit().putString(prefKey("privacy_zone_lat"), Double.toString(lat))
                .putString(prefKey("privacy_zone_lon"), Double.toString(lon))
                .putString(prefKey("privacy_zone_label"), label).apply();
    }

    public void setPrivacyRadius(PrivacyRadius mode) {
        prefs.edit().putString(prefKey("privacy_zone_radius"), mode.name()).apply();
    }

    public void setPrivacyZoneEnabled(boolean on) {
        prefs.edit().putBoolean(prefKey("privacy_zone_enabled"), on).apply();
    }

    /**
     * Color.RED is returned until a color is stored for the active profile (or, in slot 0, under
     * the legacy key).
     */
    public int getPathColor() {
        return getPrefInt("recording_path_color", Color.RED);
    }

    public void setPathColor(int color) {
        prefs.edit().putInt(prefKey("recording_path_color"), color).apply();
    }

    public void setPathDashed(boolean on) {
        prefs.edit().putBoolean(prefKey("recording_path_dashed"), on).apply();
    }

    /**
     * Flattens every track and segment, in order, into one GeoPoint list for drawing; segment and
     * track boundaries are not kept. A new list is built on each call from the live lists.
     */
    public List buildPoints() {
        List points = new ArrayList<>();
        Iterator trackIter = tracks.iterator();
        while (trackIter.hasNext()) {
            List track = (List) trackIter.next();
            Iterator segIter = track.iterator();
            while (segIter.hasNext()) {
                List segment = (List) segIter.next();
                Iterator pointIter = segment.iterator();
                while (pointIter.hasNext()) {
                    GpxPoint pt = (GpxPoint) pointIter.next();
                    points.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                }
            }
        }
        return points;
    }

    public int getPathTransparency() {
        return getPrefInt("recording_path_transparency", 80);
    }

    public void setPathTransparency(int transparency) {
        prefs.edit().putInt(prefKey("recording_path_transparency"), transparency).apply();
    }

    public boolean isPathShown() {
        return getPrefBoolean("show_recording_path", true);
    }

    public void setShowPath(boolean show) {
        prefs.edit().putBoolean(prefKey("show_recording_path"), show).apply();
    }

    public boolean isPathDashed() {
        return getPrefBoolean("recording_path_dashed", false);
    }

    /**
     * Requires both the enabled flag and parsable stored coordinates; enabling without ever
     * calling setPrivacyZone keeps it inactive.
     */
    public boolean isPrivacyActive() {
        return getPrefBoolean("privacy_zone_enabled", false) && hasPrivacyZone();
    }

    /**
     * Either coordinate being absent or unparsable makes this false.
     */
    public boolean hasPrivacyZone() {
        return !Double.isNaN(getPrivacyLat()) && !Double.isNaN(getPrivacyLon());
    }

    public double getPrivacyLat() {
        return parseDoubleOrNaN(getPrefString("privacy_zone_lat", null));
    }

    /**
     * Example: null and "abc" both yield NaN; "47.5" yields 47.5. NaN serves as the "no value"
     * marker for the privacy coordinates.
     */
    public static double parseDoubleOrNaN(String value) {
        if (value == null) return Double.NaN;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    public double getPrivacyLon() {
        return parseDoubleOrNaN(getPrefString("privacy_zone_lon", null));
    }

    public String getPrivacyLabel() {
        return getPrefString("privacy_zone_label", null);
    }

    /**
     * The default branch is reached only for a null radius, and it returns the same 500 m as
     * M_500.
     */
    public static double radiusMeters(PrivacyRadius radius) {
        switch (radius) {
            case M_250:
                return 250.0D;
            case M_500:
                return 500.0D;
            case KM_1:
                return 1000.0D;
            case KM_2:
                return 2000.0D;
            default:
                return 500.0D;
        }
    }

    /**
     * Re-reads the preference whenever the active profile slot differs from the cached one, so a
     * profile switch takes effect on the next call. Within one slot, it relies on prefListener or
     * setAutoRecordEnabled resetting cachedPrefVersion.
     */
    public boolean isAutoRecordActive() {
        int activeSlot = ProfileManager.getInstance(context).getActiveSlot();
        if (activeSlot != cachedPrefVersion) {
            autoRecordCache = getPrefBoolean("auto_record_enabled", false);
            cachedPrefVersion = activeSlot;
        }
        return autoRecordCache;
    }

    /**
     * Example: MIN_30 gives 1800000 ms (30 × 60 × 1000). HOUR_1 shares the default branch, so any
     * unexpected value means one hour.
     */
    public long getStopDurationMillis() {
        switch (getStopDurationValue()) {
            case MIN_30:
                return 1800000L;
            case HOUR_1:
            default:
                return 3600000L;
            case HOUR_2:
                return 7200000L;
            case HOUR_5:
                return 18000000L;
            case HOUR_12:
                return 43200000L;
        }
    }

    public void setBackgroundGate(BackgroundRecordingGate backgroundGate) {
        this.backgroundGate = backgroundGate;
    }

    /**
     * A gate takes precedence; without one, background recording counts as enabled unless the
     * preference says otherwise.
     */
    public boolean isBackgroundEnabled() {
        BackgroundRecordingGate gate = backgroundGate;
        if (gate != null) {
            return gate.isEnabled();
        }
        return getPrefBoolean("background_recording_enabled", true);
    }

    /**
     * Slot 0 is the only profile that falls back to the unscoped key names written before keys
     * were scoped.
     */
    public final boolean isLegacyPrefs() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    // Key scoped to the active profile.
    public final String prefKey(String base) {
        return ProfileManager.getInstance(context).scopedActiveKey(base);
    }

    /**
     * Lookup order: the scoped key, then the bare key only in slot 0, then the default. Example:
     * with only "show_recording_path"=false stored, slot 0 reads false and slot 1 reads true. The
     * setters write scoped keys only.
     */
    public final boolean getPrefBoolean(String key, boolean defaultValue) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) {
            return prefs.getBoolean(scoped, defaultValue);
        }
        if (isLegacyPrefs() && prefs.contains(key)) {
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same scoped, then legacy, then default lookup as getPrefBoolean.
     */
    public final int getPrefInt(String key, int defaultValue) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) {
            return prefs.getInt(scoped, defaultValue);
        }
        if (isLegacyPrefs() && prefs.contains(key)) {
            return prefs.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same lookup order as getPrefBoolean; a scoped key stored with a null value returns null
     * rather than the default.
     */
    public final String getPrefString(String key, String defaultValue) {
        String scoped = prefKey(key);
        if (prefs.contains(scoped)) {
            return prefs.getString(scoped, defaultValue);
        }
        if (isLegacyPrefs() && prefs.contains(key)) {
            return prefs.getString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Values of 0 or below count as unset. Example: START with start=0 and end=5000 returns 5000;
     * with both at 0 it returns now.
     */
    public static long pickTime(FileNameTime fileNameTime, long start, long end, long now) {
        long primary;
        long secondary;
        if (fileNameTime == FileNameTime.START) {
            primary = start;
        } else {
            primary = end;
        }
        if (fileNameTime == FileNameTime.START) {
            secondary = end;
        } else {
            secondary = start;
        }
        if (primary > 0L) return primary;
        if (secondary > 0L) return secondary;
        return now;
    }

    /**
     * Walks tracks and segments backwards and skips empty segments, so a trailing empty segment
     * from a resume doesn't hide earlier points; 0 when there are no points at all.
     */
    public final long lastPointTime() {
        for (int i = tracks.size() - 1; i >= 0; i--) {
            List track = (List) tracks.get(i);
            for (int j = track.size() - 1; j >= 0; j--) {
                List segment = (List) track.get(j);
                if (!segment.isEmpty()) {
                    return ((GpxPoint) segment.get(segment.size() - 1)).getTime();
                }
            }
        }
        return 0L;
    }

    public RecordingState getState() {
        return state;
    }

    /**
     * True only while idle with auto record on for the active profile.
     */
    public boolean canAutoStart() {
        return state == RecordingState.IDLE && isAutoRecordActive();
    }

    /**
     * Starts a new recording.
     */
    public void startRecording() {
        // Ignored unless IDLE, so a repeated start cannot wipe a recording that is running or
        // paused.
        if (state != RecordingState.IDLE) return;
        // Breadcrumb for crash reports.
        try {
            // Wrapped so that any failure in crash reporting cannot prevent the recording from
            // starting.
            CrashReporter.addBreadcrumb("rec", "start");
        } catch (Throwable ignore) {
        }
        Log.d("GpxRecordingManager", "Starting recording");
        state = RecordingState.RECORDING;
        // lastMovementTime starts equal to startTime, so an AFTER_STOPPING recording that never
        // moves still ends one stop duration after it began.
        startTime = System.currentTimeMillis();
        lastMovementTime = startTime;
        pauseTime = 0;
        totalPausedDuration = 0;
        calendar.setTimeInMillis(System.currentTimeMillis());
        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        tracks.clear();
        trackNames.clear();
        waypoints.clear();
        // Start with one empty track
        List firstTrack = new ArrayList();
        firstTrack.add(new ArrayList()); // one segment
        tracks.add(firstTrack);
        trackNames.add("Track 1");
        totalDistance = 0;
        maxSpeed = 0;
        totalElevationGain = 0;
        totalElevationLoss = 0;
        // Both filters are reset here so nothing from a previous recording affects the new totals
        // or stop verdicts.
        elevationFilter.reset();
        pointCount = 0;
        lastLocation = null;
        gpsFilter.reset();
        lastElevation = Double.NaN;
        currentSpeed = 0;
        currentAltitude = 0;
        // Restarts the 30-second checkpoint interval from the moment of starting.
        lastAutoSaveTime = System.currentTimeMillis();
        autoResumable = false;
        // The notification is updated first, then state listeners, then stats; ticks start last
        // because tickRunnable only keeps running while state is RECORDING.
        updateNotification();
        notifyListener();
        notifyChanged();
        scheduleTicks();
    }

    /**
     * Pauses the current recording.
     */
    public void pauseRecording() {
        // Only a running recording can pause. The checkpoint is queued immediately, so a process
        // death during the pause restores a PAUSED state.
        if (state != RecordingState.RECORDING) return;
        Log.d("GpxRecordingManager", "Pausing recording");
        state = RecordingState.PAUSED;
        pauseTime = System.currentTimeMillis();
        autoResumable = false;
        saveAsync();
        cancelTicks();
        notifyListener();
        notifyChanged();
    }

    /**
     * Resumes a paused recording.
     */
    public void resumeRecording() {
        if (state != RecordingState.PAUSED) return;
        Log.d("GpxRecordingManager", "Resuming recording");
        // Example: paused at 100000 ms and resumed at 160000 ms adds 60000 ms to
        // totalPausedDuration.
        long pauseDuration = System.currentTimeMillis() - pauseTime;
        totalPausedDuration += pauseDuration;
        pauseTime = 0;
        state = RecordingState.RECORDING;
        autoResumable = false;
        // Start a new segment
        List segment = new ArrayList();
        ((List) tracks.get(tracks.size() - 1)).add(segment);
        // Clearing the last location stops the gap across the pause from being added to the
        // distance; the next fix opens the new segment.
        lastLocation = null;
        gpsFilter.reset();
        notifyListener();
        notifyChanged();
        scheduleTicks();
    }

    /** The same as resumeRecording (the quick actions' recorder call). */
    public void resume() {
        // Same guard and effect as resumeRecording.
        resumeRecording();
    }

    /** The record key: a running recording pauses, a paused one resumes, else one starts. */
    public void toggleRecording() {
        // IDLE is the only remaining state, so any other state starts a new recording.
        if (state == RecordingState.RECORDING) pauseRecording();
        else if (state == RecordingState.PAUSED) resumeRecording();
        else startRecording();
    }

    /**
     * Used after restoreInterrupted. Unlike resumeRecording, it tolerates an empty track list and
     * restarts the autosave timer. Because restoreFromJson sets pauseTime to the saved time, the
     * time the app was not running counts as paused.
     */
    public void resumeInterrupted() {
        if (state != RecordingState.PAUSED) return;
        Log.d("GpxRecordingManager", "Resuming interrupted recording (" + pointCount + " points)");
        long pausedDuration = System.currentTimeMillis() - pauseTime;
        totalPausedDuration += pausedDuration;
        pauseTime = 0;
        // A restored JSON without tracks leaves the list empty, so a new segment can only be added
        // when a track exists.
        if (!tracks.isEmpty()) {
            List segment = new ArrayList();
            ((List) tracks.get(tracks.size() - 1)).add(segment);
        }
        lastLocation = null;
        gpsFilter.reset();
        state = RecordingState.RECORDING;
        lastAutoSaveTime = System.currentTimeMillis();
        autoResumable = false;
        notifyListener();
        notifyChanged();
        scheduleTicks();
    }

    public void addWaypoint(String name, String symbol) {
        // Adds a non-highlighted waypoint with threshold 1000 and no label. Nothing happens when
        // idle or without a fix, and the caller gets no result to show it.
        addNavWaypoint(name, symbol, false, 1000, null);
    }

    /**
     * Adds a waypoint at current position with a specific category.
     */
    public void addWaypointWithSymbol(String name, String category, String symbol) {
        addWaypointAt(name, category, symbol, null);
    }

    /**
     * An explicit location takes precedence over the provider's last fix. An empty category
     * becomes null, and a null name becomes "Waypoint n", where n is the current count plus one.
     * Returns false when idle or when no fix exists.
     */
    public boolean addWaypointAt(String name, String category, String symbol, Location location) {
        if (state == RecordingState.IDLE) return false;
        Location loc = location != null ? location : mapHost.getLastLocation();
        if (loc == null) {
            Log.w("GpxRecordingManager", "Cannot add waypoint — no GPS location");
            return false;
        }
        TrackWaypoint wp = new TrackWaypoint(name != null ? name : "Waypoint " + (waypoints.size() + 1),
                category != null && !category.isEmpty() ? category : null,
                loc.getLatitude(),
                loc.getLongitude(),
                loc.hasAltitude() ? MslAltitudeHelper.getAltitudeMeters(loc) : 0,
                symbol);
        waypoints.add(wp);
        Log.d("GpxRecordingManager", "Added waypoint: " + wp.getName() + " sym=" + symbol);
        notifyChanged();
        return true;
    }

    /**
     * Like addWaypointAt but always at the last fix, with no category, and it sets the highlight,
     * threshold and label fields.
     */
    public void addNavWaypoint(String name, String symbol, boolean highlighted, int threshold, String label) {
        if (state == RecordingState.IDLE) return;
        Location loc = mapHost.getLastLocation();
        if (loc == null) {
            Log.w("GpxRecordingManager", "Cannot add waypoint — no GPS location");
            return;
        }
        TrackWaypoint wp = new TrackWaypoint(name != null ? name : "Waypoint " + (waypoints.size() + 1),
                null,
                loc.getLatitude(),
                loc.getLongitude(),
                loc.hasAltitude() ? MslAltitudeHelper.getAltitudeMeters(loc) : 0,
                symbol);
        wp.setHighlighted(highlighted);
        wp.setThreshold(threshold);
        wp.setLabel(label);
        waypoints.add(wp);
        Log.d("GpxRecordingManager", "Added waypoint: " + wp.getName() + " sym=" + symbol + " navCard=" + highlighted);
        notifyChanged();
    }

    /**
     * Adds a new track segment with optional name.
     */
    public void addTrack(String trackName) {
        // Allowed while paused too. The new track starts with one empty segment, and lastLocation
        // is cleared so no distance links it to the previous track.
        if (state != RecordingState.RECORDING && state != RecordingState.PAUSED) return;
        int trackNumber = tracks.size() + 1;
        String name;
        if (trackName != null && !trackName.trim().isEmpty()) {
            name = trackName.trim();
        } else {
            name = "Track " + trackNumber;
        }
        Log.d("GpxRecordingManager", "Adding new track: " + name);
        List newTrack = new ArrayList();
        newTrack.add(new ArrayList());
        tracks.add(newTrack);
        trackNames.add(name);
        lastLocation = null;
        gpsFilter.reset();
        notifyChanged();
    }

    /**
     * Finishes the recording, saves to library, and returns the file.
     */
    public GpxFile finish(String fileName) {
        // Finishes without metadata; the difficulty, off-road and labels fields of the file are
        // left as GpxFile sets them.
        return finishInternal(fileName, false, null, null, -1);
    }

    /**
     * Finishes recording with metadata (activity type, difficulty, off-road%).
     */
    public GpxFile finishWithMeta(String fileName, String activityType, String difficulty, int offRoadPercent) {
        return finishInternal(fileName, true, activityType, difficulty, offRoadPercent);
    }

    /**
     * Order matters: the state goes to IDLE before the file is built, so later fixes stop
     * appending. The file is saved before the checkpoint is cleared. resetState runs after
     * buildDocument; it only clears the outer lists, so the point lists already handed to the file
     * stay intact.
     */
    public final GpxFile finishInternal(String fileName, boolean withMeta,
                                        String activityType, String difficulty, int offRoadPercent) {
        if (state == RecordingState.IDLE) return null;
        try {
            int pts = 0;
            // Counts points across all segments for the crash breadcrumb; any failure here is
            // swallowed so finishing still proceeds.
            for (Object t : tracks) for (Object s : (List) t) pts += ((List) s).size();
            CrashReporter.addBreadcrumb("rec",
                    "finish tracks=" + tracks.size() + " points=" + pts + " wpts=" + waypoints.size());
        } catch (Throwable ignore) {
        }
        Log.d("GpxRecordingManager", "Finishing recording: " + fileName);
        // Folds an open pause into totalPausedDuration before the state turns IDLE.
        if (state == RecordingState.PAUSED && pauseTime > 0) {
            totalPausedDuration += System.currentTimeMillis() - pauseTime;
        }
        state = RecordingState.IDLE;
        GpxFile file = buildDocument(fileName);
        if (file != null) {
            file.setRecording(true);
            file.setVisible(false);
            // Only activity types that VehicleTypes recognises (index ≥ 0) are stored.
            if (VehicleTypes.indexOfType(activityType) >= 0) {
                file.setVehicleRidden(activityType);
            }
            if (withMeta) {
                // Only "Easy", "Medium" or "Hard" are kept, and any other value becomes null. An
                // off-road percentage outside 0..100 becomes -1; for example, 120 is stored as -1.
                file.setDifficulty(("Easy".equals(difficulty) || "Medium".equals(difficulty)
                        || "Hard".equals(difficulty)) ? difficulty : null);
                file.setOffRoadPercentage(offRoadPercent < 0 || offRoadPercent > 100 ? -1 : offRoadPercent);
                file.setLabelsVersion(2);
            }
        }
        // Deferral applies only on the main thread while the library cache is still loading. Any
        // other thread saves right away.
        boolean deferred = (file != null) && !library.isCacheLoaded()
                && Looper.myLooper() == Looper.getMainLooper();
        if (file != null && !deferred) {
            library.saveFile(file);
            Log.d("GpxRecordingManager", "Recording saved: " + fileName + " (" + pointCount + " points)");
        }
        RecordingForegroundService.requestStop(context);
        // Clear the saved checkpoint only once the file is written; a deferred
        // save clears it after the library has loaded.
        if (!deferred) clearSavedData();
        // Runs in both paths; the deferred lambda keeps its own reference to file, so clearing the
        // lists does not affect the pending save.
        resetState();
        notifyListener();
        if (deferred) {
            // The checkpoint is cleared only if the manager is still IDLE when the library loads;
            // if a new recording has started by then, its checkpoint is kept.
            library.runWhenLoaded(() -> {
                library.saveFile(file);
                Log.d("GpxRecordingManager", "Recording saved once the library loaded: " + file.getName());
                if (state == RecordingState.IDLE) clearSavedData();
                if (listener != null) listener.onRecordingSaved(file);
            });
        } else if (file != null && listener != null) {
            listener.onRecordingSaved(file);
        }
        return file;
    }

    /**
     * Discards the current recording without saving.
     */
    public void discardRecording() {
        // Unlike finishInternal this has no state guard, and the notification service is stopped
        // before the checkpoint and lists are cleared.
        Log.d("GpxRecordingManager", "Discarding recording");
        state = RecordingState.IDLE;
        RecordingForegroundService.requestStop(context);
        clearSavedData();
        resetState();
        notifyListener();
    }

    /**
     * Finishes the recording, or discards it when it is shorter than the
     * ignore distance or has fewer than two points.
     */
    public GpxFile finishOrDiscard(String fileName) {
        // Example with KM_1: 850 m is discarded, and 1200 m with a single point is also discarded.
        // Even with OFF (0 m) at least two points are needed.
        float ignoreMeters = getIgnoreDistanceMeters();
        if (totalDistance < ignoreMeters || pointCount < 2) {
            Log.d("GpxRecordingManager", "Auto-recording discarded: distance=" + totalDistance
                    + "m (threshold=" + ignoreMeters + "m)"
                    + ", points=" + pointCount);
            discardRecording();
            return null;
        }
        return finish(fileName);
    }

    /**
     * Gets the elapsed recording time in milliseconds (excluding paused time).
     */
    public final long getElapsedTime() {
        // Example: startTime 1000000, now 1600000 and 100000 ms paused give 500000 ms. While
        // paused, pauseTime stands in for now, so the value stops advancing.
        if (state == RecordingState.IDLE || startTime == 0) return 0;
        long now = state == RecordingState.PAUSED ? pauseTime : System.currentTimeMillis();
        return now - startTime - totalPausedDuration;
    }

    /**
     * Builds current recording stats snapshot.
     */
    public RecordingStats buildStats() {
        RecordingStats stats = new RecordingStats();
        stats.state = state;
        stats.elapsedTime = getElapsedTime();
        stats.movingTime = movingTime;
        // Clamped at 0 because movingTime is counted from fix gaps and can exceed the wall-clock
        // elapsed time, for example after restoring.
        stats.stoppedTime = Math.max(0L, stats.elapsedTime - stats.movingTime);
        stats.distance = totalDistance;
        // km divided by hours. Example: 12000 m over 3600000 ms of moving time gives 12 km/h; with
        // no moving time the average is 0.
        stats.averageSpeed = stats.movingTime > 0
                ? (totalDistance / 1000f) / (stats.movingTime / 3600000f) : 0f;
        stats.maxSpeed = maxSpeed;
        stats.pointCount = pointCount;
        stats.trackCount = tracks.size();
        stats.waypointCount = waypoints.size();
        stats.totalElevationGain = totalElevationGain;
        stats.totalElevationLoss = totalElevationLoss;
        stats.currentSpeed = currentSpeed;
        stats.altitude = currentAltitude;
        return stats;
    }

    /**
     * Returns the waypoints.
     */
    public List getWaypointList() {
        // Returns the live list, not a copy; changes made by the caller alter the recording
        // directly.
        return waypoints;
    }

    /**
     * Out-of-range indexes return null instead of throwing.
     */
    public TrackWaypoint getWaypoint(int index) {
        if (index >= 0 && index < waypoints.size()) {
            return (TrackWaypoint) waypoints.get(index);
        }
        return null;
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * Queues a final checkpoint before shutdown, so that task still runs. It then waits up to 1.2
     * s for pending writes and restores the interrupt flag if the wait is interrupted.
     */
    public void destroy() {
        autoSaveIfActive();
        cancelTicks();
        saveExecutor.shutdown();
        try {
            saveExecutor.awaitTermination(1200L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        try {
            prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        } catch (Throwable ignore) {
        }
        if (mapHost != null) {
            mapHost.setExtraListener(null);
        }
        listener = null;
        Log.d("GpxRecordingManager", "GpxRecordingManager destroyed");
    }

    /**
     * Differs from defaultRecordingName: with END, or before any start time is set, it uses the
     * current time instead of the last point's time.
     */
    public String currentRecordingName() {
        long now = System.currentTimeMillis();
        long time;
        if (getFileNameTime() == FileNameTime.START && startTime > 0) {
            time = startTime;
        } else {
            time = now;
        }
        return formatRecordingName(time);
    }


    @Override
    public void onStatus(boolean hasLocation, float accuracy) {
    }

    @Override
    public void onStopped() {
    }

    /**
     * Called on every GPS update. Handles auto-start, auto-finish and point
     * recording, including elevation samples.
     */
    @Override
    public void onLocation(Location location) {
        // Speed is converted from m/s to km/h (× 3.6). "Moving" means at least 1.388889 m/s, which
        // is 5 km/h; a fix without speed never counts as moving.
        currentSpeed = location.hasSpeed() ? location.getSpeed() * 3.6F : 0.0F;
        currentAltitude = location.hasAltitude() ? MslAltitudeHelper.getAltitudeMeters(location) : 0.0D;
        boolean moving = location.hasSpeed() && location.getSpeed() >= 1.388889F;
        if (moving) {
            lastMovementTime = System.currentTimeMillis();
        }
        // The 10 moving fixes must come in a row. After auto-start, the same fix continues below
        // and becomes the first point, since the state is now RECORDING.
        if (state == RecordingState.IDLE && isAutoRecordActive()) {
            if (moving) {
                ++autoMoveCount;
                if (autoMoveCount >= 10) {
                    Log.d("GpxRecordingManager", "Auto-recording triggered by movement");
                    autoMoveCount = 0;
                    startRecording();
                    if (listener != null) {
                        listener.onAutoStart();
                    }
                }
            } else {
                autoMoveCount = 0;
            }
        }
        // This check runs only when a non-moving fix arrives. Example with HOUR_1: a fix 65 min
        // after the last movement finishes or discards the recording, and the fix is not recorded.
        if (state == RecordingState.RECORDING && isAutoRecordActive() && getAutoRecordMode() == AutoRecordMode.AFTER_STOPPING && ! moving && lastMovementTime > 0L) {
            long stoppedFor = System.currentTimeMillis() - lastMovementTime;
            long threshold = getStopDurationMillis();
            if (stoppedFor > threshold) {
                Log.d("GpxRecordingManager", "Stop duration exceeded (" + stoppedFor / 60000L + " min > " + threshold / 60000L + " min) — finishing recording");
                String fileName = defaultRecordingName();
                finishOrDiscard(fileName);
                return;
            }
        }
        if (state == RecordingState.RECORDING) {
            long now = System.currentTimeMillis();
            // Example: fixes 1 s apart at 20 km/h add 1000 ms each. A 15 s gap, or a fix below 5
            // km/h, adds nothing.
            if (lastFixTime > 0L) {
                long dt = now - lastFixTime;
                if (dt > 0L && dt < 10000L && moving) {
                    movingTime += dt;
                }
            }
            lastFixTime = now;
            float bearing = Float.NaN;
            boolean turning = false;
            // A bearing change of 12° or more from the last accepted bearing counts as turning,
            // which raises the accepted accuracy from 15 m to 25 m.
            if (lastLocation != null) {
                bearing = lastLocation.bearingTo(location);
                if (!Float.isNaN(lastBearing) && Math.abs(angleDifference(bearing, lastBearing)) >= 12.0F) {
                    turning = true;
                }
            }
            float accuracyLimit = turning ? 25.0F : 15.0F;
            if (location.getAccuracy() > accuracyLimit) {
                return;
            }
            // Runs after the accuracy check, so the gate only sees fixes that passed it.
            if (gpsFilter.judge(location.hasSpeed(), location.getSpeed()) == StationaryGate.Verdict.DROP) {
                return;
            }
            // Day rotation happens in either auto-record mode. The old recording is finished or
            // discarded, a new one starts, and this fix is dropped.
            calendar.setTimeInMillis(System.currentTimeMillis());
            int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
            if (isAutoRecordActive() && currentDay != dayOfYear) {
                Log.d("GpxRecordingManager", "Day changed — rotating recording file");
                String fileName = defaultRecordingName();
                finishOrDiscard(fileName);
                startRecording();
                return;
            }
            // The point's timestamp is the device wall clock at processing time, not the fix's own
            // time.
            GpxPoint point = new GpxPoint(location.getLatitude(), location.getLongitude(), location.hasAltitude() ? MslAltitudeHelper.getAltitudeMeters(location) : 0.0, System.currentTimeMillis());
            float distance = 0.0F;
            if (lastLocation != null) {
                distance = lastLocation.distanceTo(location);
                // A jump over 200 m moves the reference to the new fix without recording it or
                // adding distance, and clears the bearing. A step under 1 m is skipped without
                // moving the reference, so small steps add up until one is 1 m or more from the
                // last accepted point.
                if (distance > 200.0F) {
                    lastLocation = location;
                    lastBearing = Float.NaN;
                    return;
                }
                if (distance < 1.0F) {
                    return;
                }
                totalDistance += distance;
            }
            if (location.hasAltitude()) {
                lastElevation = point.getElevation();
            }
            // The first point of a segment passes 0 m as its distance.
            updateElevation(location, distance);
            if (currentSpeed > maxSpeed) {
                maxSpeed = currentSpeed;
            }
            // Appends to the last segment of the last track, which startRecording, resume and
            // addTrack each create.
            List currentTrack = (List) tracks.get(tracks.size() - 1);
            List currentSegment = (List) currentTrack.get(currentTrack.size() - 1);
            currentSegment.add(point);
            pointCount++;
            lastLocation = location;
            lastBearing = bearing;
            if (listener != null) {
                listener.onPointAdded(point.getLatitude(), point.getLongitude());
            }
            // Example: a point at 31000 ms after the last save queues a checkpoint; one at 29000
            // ms does not.
            long interval = System.currentTimeMillis();
            if (interval - lastAutoSaveTime >= 30000L) {
                saveAsync();
                lastAutoSaveTime = interval;
            }
            notifyChanged();
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so the first step gives (-360, 360) and the
     * adjustments bring it into (-180, 180]. Example: 350 and 10 give 340, then -20; 10 and 350
     * give -340, then 20.
     */
    public static float angleDifference(float currentBearing, float referenceBearing) {
        float diff = (currentBearing - referenceBearing) % 360.0F;
        if (diff > 180.0F) {
            diff -= 360.0F;
        }
        if (diff <= -180.0F) {
            diff += 360.0F;
        }
        return diff;
    }

    /**
     * Adds a GPS point to the current segment of the current track.
     */
    public void onLocationUpdate(Location location) {
        // A second way in for fixes. It skips the auto-start, auto-finish, accuracy, gate and day
        // checks, uses lastElevation as the point altitude instead of the fix altitude, and takes
        // the next reference bearing from the fix itself.
        if (location == null || state != RecordingState.RECORDING) return;
        float speed = location.hasSpeed() ? location.getSpeed() * 3.6F : 0.0F;
        boolean moving = location.hasSpeed() && location.getSpeed() >= 1.388889F;
        // Store last known speed from GPS callbacks
        currentSpeed = speed;
        long nowFix = System.currentTimeMillis();
        if (lastFixTime > 0L) {
            long dt = nowFix - lastFixTime;
            if (dt > 0L && dt < 10000L && moving) movingTime += dt;
        }
        lastFixTime = nowFix;
        if (moving) lastMovementTime = nowFix;
        float dist = 0;
        if (lastLocation != null) {
            dist = lastLocation.distanceTo(location);
            // A jump over 200 m (probably signal loss) is not recorded
            if (dist > 200) {
                lastLocation = location;
                lastBearing = Float.NaN;
                return; // Skip this point and continue from this fix
            }
            // Skip points too close together
            if (dist < 1) {
                return;
            }
            totalDistance += dist;
        }
        // The point takes the last recorded elevation, or 0 when none exists yet.
        double altitude = !Double.isNaN(lastElevation) ? lastElevation : 0.0;
        GpxPoint point = new GpxPoint(location.getLatitude(), location.getLongitude(), altitude, nowFix);
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
        // Add point to current segment
        List tracks = (List) this.tracks.get(this.tracks.size() - 1);
        List lastSegment = (List) tracks.get(tracks.size() - 1);
        lastSegment.add(point);
        pointCount++;
        lastLocation = location;
        lastBearing = location.hasBearing() ? location.getBearing() : Float.NaN;
        if (listener != null) {
            listener.onPointAdded(point.getLatitude(), point.getLongitude());
        }
        // Auto-save periodically (every 30 seconds)
        if (nowFix - lastAutoSaveTime >= 30000) {
            saveAsync();
            lastAutoSaveTime = nowFix;
        }
        notifyChanged();
    }

    /**
     * With a provider-supplied AltitudeFilter, its estimate at the current elapsedRealtime feeds
     * the tracker. Otherwise the fix altitude (NaN when absent) is passed with 4.0 and 0 where the
     * estimate's accuracy and segment go. The totals are copied back after every update.
     */
    public final void updateElevation(Location location, float distanceMeters) {
        AltitudeFilter filter = mapHost != null ? mapHost.getAltitudeFilter() : null;
        if (filter != null) {
            AltitudeFilter.AltitudeEstimate estimate = filter.estimate(SystemClock.elapsedRealtime());
            elevationFilter.update(estimate.altitude, estimate.accuracy, estimate.segment, distanceMeters, true);
        } else {
            double altitude = location.hasAltitude() ? MslAltitudeHelper.getAltitudeMeters(location) : Double.NaN;
            elevationFilter.update(altitude, 4.0, 0, distanceMeters, true);
        }
        totalElevationGain = (float) elevationFilter.getForwardDistance();
        totalElevationLoss = (float) elevationFilter.getReverseDistance();
    }

    /**
     * Removing first ensures at most one tick is pending, even after repeated start or resume
     * calls.
     */
    public final void scheduleTicks() {
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, 1000L);
    }

    public final void cancelTicks() {
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Idle has nothing worth saving, so only running or paused recordings are checkpointed.
     */
    public void autoSaveIfActive() {
        if (state == RecordingState.RECORDING || state == RecordingState.PAUSED) {
            saveAsync();
        }
    }

    /**
     * The snapshot is taken on the caller's thread. If the executor has been shut down, the task
     * is rejected and the snapshot is never written.
     */
    public final void saveAsync() {
        pendingSnapshot.set(createSnapshot());
        try {
            saveExecutor.execute(this::autoSaveNow);
        } catch (RejectedExecutionException ignore) {
        }
    }

    /**
     * Copies down to the segment lists; GpxPoint and TrackWaypoint objects are shared with the
     * live state, not cloned.
     */
    public final RecordingSnapshot createSnapshot() {
        List tracksCopy = new ArrayList(tracks.size());
        Iterator trackIter = tracks.iterator();
        while (trackIter.hasNext()) {
            List track = (List) trackIter.next();
            List trackCopy = new ArrayList(track.size());
            Iterator segIter = track.iterator();
            while (segIter.hasNext()) {
                List segment = (List) segIter.next();
                trackCopy.add(new ArrayList(segment));
            }
            tracksCopy.add(trackCopy);
        }
        RecordingSnapshot snapshot = new RecordingSnapshot(state.name(), startTime, pauseTime, totalPausedDuration, System.currentTimeMillis(), dayOfYear, totalDistance, maxSpeed, totalElevationGain, totalElevationLoss, pointCount, lastElevation, tracksCopy, new ArrayList(trackNames), new ArrayList(waypoints));
        snapshot.movingTime = movingTime;
        return snapshot;
    }

    /**
     * Runs on the save thread. A null snapshot means a newer task already wrote it, or
     * clearSavedData cancelled it.
     */
    public final void autoSaveNow() {
        RecordingSnapshot snapshot = (RecordingSnapshot) pendingSnapshot.getAndSet(null);
        if (snapshot == null) return;
        try {
            JSONObject json = snapshotToJson(snapshot);
            String data = json.toString();
            // commit() not apply(): this runs on the single GpxRecSave thread,
            // and it must complete before a queued clearSavedData() can run.
            prefs.edit().putString("recording_data", data).commit();
            Log.d("GpxRecordingManager", "Auto-saved recording (" + snapshot.pointCount + " points)");
        } catch (JSONException e) {
            Log.e("GpxRecordingManager", "Failed to auto-save recording", e);
        } catch (Throwable t) {
            // Any other failure is logged instead of propagating to the worker thread.
            Log.e("GpxRecordingManager", "Unexpected error auto-saving recording", t);
        }
    }

    /**
     * Nulling the pending snapshot first makes an autosave already in the queue find nothing. When
     * the executor is shut down, the key is removed with apply() on the calling thread instead.
     */
    public final void clearSavedData() {
        pendingSnapshot.set(null);
        try {
            // On the same single-thread executor as autoSaveNow(), so FIFO order
            // guarantees no stale snapshot is written back after the clear.
            saveExecutor.execute(() -> prefs.edit().remove("recording_data").commit());
        } catch (RejectedExecutionException ignore) {
            prefs.edit().remove("recording_data").apply();
        }
    }

    /**
     * Checks for an interrupted recording and auto-resumes it or keeps it paused.
     */
    public void restoreInterrupted() {
        // The "recording_data" key is not profile-scoped, so an interrupted recording is found
        // whichever profile is active. Unparsable data is cleared so it is not retried on every
        // launch.
        String data = prefs.getString("recording_data", null);
        if (data == null) return;
        Log.d("GpxRecordingManager", "Found interrupted recording data");
        try {
            JSONObject json = new JSONObject(data);
            String savedState = json.optString("state", "PAUSED");
            restoreFromJson(json);
            // restoreFromJson always leaves the manager PAUSED; only a checkpoint saved while
            // RECORDING resumes automatically.
            if ("RECORDING".equals(savedState)) {
                Log.d("GpxRecordingManager", "Auto-resuming recording (" + pointCount + " points)");
                resumeInterrupted();
            } else {
                Log.d("GpxRecordingManager", "Restoring paused recording (" + pointCount + " points)");
                notifyListener();
                notifyChanged();
            }
        } catch (JSONException e) {
            Log.e("GpxRecordingManager", "Failed to restore recording", e);
            clearSavedData();
        }
    }

    /**
     * With END this prefers the last point's time, so a recording that sat idle at the end is
     * named after its final point.
     */
    public final String defaultRecordingName() {
        long time = pickTime(getFileNameTime(), startTime, lastPointTime(), System.currentTimeMillis());
        return formatRecordingName(time);
    }

    // --- App lifecycle: background/foreground recording support ---

    /**
     * Call when app goes to background.
     * Auto-saves the current recording state to preferences; recording stays active.
     */
    public void onAppPaused() {
        // Only the background time is noted and a checkpoint queued; the recording keeps running.
        if (state == RecordingState.RECORDING) {
            pausedAt = System.currentTimeMillis();
            prefs.edit().putLong("recording_paused_at", pausedAt).apply();
            Log.d("GpxRecordingManager", "App paused — recording stays active (always)");
            // Save current state to preferences
            saveAsync();
        }
    }

    /**
     * Call when app returns to foreground.
     * Auto-resumes if recording was interrupted by app background.
     */
    public void onAppResumed() {
        // Acts only on a PAUSED recording with autoResumable set. If auto record runs in
        // AFTER_STOPPING mode and the recorded background time exceeds the stop duration, the
        // recording is finished or discarded instead of resumed.
        if (state == RecordingState.PAUSED && autoResumable) {
            long backgroundDuration = 0;
            long savedPausedAt = prefs.getLong("recording_paused_at", 0);
            if (savedPausedAt > 0) {
                backgroundDuration = System.currentTimeMillis() - savedPausedAt;
            }
            // Check if background duration exceeds the stop duration — end recording
            if (isAutoRecordActive() && getAutoRecordMode() == AutoRecordMode.AFTER_STOPPING && savedPausedAt > 0L && backgroundDuration > getStopDurationMillis()) {
                Log.d("GpxRecordingManager", "App was backgrounded for " + backgroundDuration / 60000L + " min (threshold: " + getStopDurationMillis() / 60000L + " min) — finishing recording");
                String fileName = defaultRecordingName();
                finishOrDiscard(fileName);
                prefs.edit().remove("recording_paused_at").apply();
                return;
            }
            Log.d("GpxRecordingManager", "App resumed — auto-resuming recording (lifecycle)");
            resumeRecording();
            prefs.edit().remove("recording_paused_at").apply();
        }
    }

    /**
     * Category and elevation come from the old waypoint, and name falls back to the old name when
     * null. The constructor's last argument is what getDescription returns, which snapshotToJson
     * stores as "sym".
     */
    public void replaceWaypoint(int index, String newName, String symbol, double lat, double lon, boolean navCard, int threshold, String text) {
        if (index < 0 || index >= waypoints.size()) return;
        TrackWaypoint old = (TrackWaypoint) waypoints.get(index);
        String safeName = newName != null ? newName : old.getName();
        TrackWaypoint repl = new TrackWaypoint(safeName, old.getCategory(), lat, lon, old.getElevation(), symbol);
        // Nav-card attributes come from the arguments; the remaining ones are kept
        repl.setHighlighted(navCard);
        repl.setThreshold(threshold);
        repl.setLabel(text);
        repl.setSelected(old.isSelected());
        repl.setTimeOfDay(old.getTimeOfDay());
        repl.setDurationMinutes(old.getDurationMinutes());
        repl.setEnabled(old.isEnabled());
        waypoints.set(index, repl);
        Log.d("GpxRecordingManager", "Replaced waypoint at index " + index + ": " + repl.getName() + " navCard=" + navCard);
        notifyChanged();
    }

    /**
     * Changes the description of an existing waypoint, keeping every other
     * attribute (nav card, symbol, coordinates).
     */
    public void renameWaypoint(int index, String newName) {
        // Despite its name, this changes the category, the second constructor argument, which
        // snapshotToJson writes as "desc"; getName stays unchanged. Blank input clears it to null,
        // and an unchanged value is a no-op.
        if (index < 0 || index >= waypoints.size()) return;
        TrackWaypoint old = (TrackWaypoint) waypoints.get(index);
        String clean = newName != null && !newName.trim().isEmpty() ? newName.trim() : null;
        if (!Objects.equals(clean, old.getCategory())) {
            TrackWaypoint upd = new TrackWaypoint(old.getName(), clean, old.getLatitude(), old.getLongitude(), old.getElevation(), old.getDescription());
            upd.setHighlighted(old.isHighlighted());
            upd.setThreshold(old.getThreshold());
            upd.setLabel(old.getLabel());
            upd.setSelected(old.isSelected());
            upd.setTimeOfDay(old.getTimeOfDay());
            upd.setDurationMinutes(old.getDurationMinutes());
            upd.setEnabled(old.isEnabled());
            waypoints.set(index, upd);
            notifyChanged();
        }
    }

    /**
     * Reports only the state; statistics go through notifyChanged.
     */
    public final void notifyListener() {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Builds fresh stats for the listener and refreshes the foreground notification text.
     */
    public final void notifyChanged() {
        if (listener != null) {
            listener.onStatsChanged(buildStats());
        }
        updateNotification();
    }

    /**
     * Example: 1534 m with 42 points gives "1.5 km · 42 points"; 800 m gives "800 m · 42 points".
     * Idle recordings, or background recording being disabled, produce no update.
     */
    public final void updateNotification() {
        if (!isBackgroundEnabled() || state == RecordingState.IDLE) return;
        String title = context.getString(ResourceIds2.recordingNotificationTitle);
        String content;
        if (totalDistance >= 1000) {
            content = String.format(Locale.US, "%.1f km · %d points", totalDistance / 1000f, pointCount);
        } else {
            content = String.format(Locale.US, "%d m · %d points", (int) totalDistance, pointCount);
        }
        RecordingForegroundService.deferStart(context, title, content);
    }

    /**
     * A missing "startTime" or a malformed point array throws JSONException, which
     * restoreInterrupted handles by clearing the data. The saved state is not applied directly: a
     * RECORDING save uses savedAt as its pause start, so the downtime counts as paused.
     */
    public final void restoreFromJson(JSONObject json) throws JSONException {
        String savedState = json.optString("state", "PAUSED");
        long savedAtMs = json.optLong("savedAt", System.currentTimeMillis());
        startTime = json.getLong("startTime");
        totalPausedDuration = json.optLong("totalPausedDuration", 0);
        state = RecordingState.PAUSED;
        if ("RECORDING".equals(savedState)) {
            pauseTime = savedAtMs;
        } else {
            long storedPauseTime = json.optLong("pauseTime", 0);
            pauseTime = storedPauseTime > 0 ? storedPauseTime : savedAtMs;
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        // When dayOfYear is missing, today is assumed, so no day rotation happens on the next fix.
        dayOfYear = json.optInt("dayOfYear", calendar.get(Calendar.DAY_OF_YEAR));
        totalDistance = (float) json.optDouble("totalDistance", 0.0);
        maxSpeed = (float) json.optDouble("maxSpeed", 0.0);
        totalElevationGain = (float) json.optDouble("totalElevationGain", 0.0);
        totalElevationLoss = (float) json.optDouble("totalElevationLoss", 0.0);
        // Seeding the tracker keeps gain and loss continuing from the saved totals instead of
        // restarting at 0.
        elevationFilter.setTotals(totalElevationGain, totalElevationLoss, 0.0D, 0.0D);
        pointCount = json.optInt("pointCount", 0);
        movingTime = json.optLong("movingTime", 0);
        double storedLastElevation = json.optDouble("lastElevation", -99999.0);
        lastElevation = storedLastElevation == -99999.0 ? Double.NaN : storedLastElevation;
        tracks.clear();
        trackNames.clear();
        JSONArray tracksJson = json.optJSONArray("tracks");
        if (tracksJson != null) {
            for (int i = 0; i < tracksJson.length(); i++) {
                JSONObject trackJson = tracksJson.getJSONObject(i);
                trackNames.add(trackJson.optString("name", "Track " + (i + 1)));
                List segmentsList = new ArrayList();
                JSONArray segmentsJson = trackJson.optJSONArray("segments");
                if (segmentsJson != null) {
                    for (int s = 0; s < segmentsJson.length(); s++) {
                        JSONArray segmentJson = segmentsJson.getJSONArray(s);
                        List pointsList = new ArrayList();
                        for (int p = 0; p < segmentJson.length(); p++) {
                            // Each point is stored as [lat, lon, elevation, time], matching
                            // snapshotToJson.
                            JSONArray pt = segmentJson.getJSONArray(p);
                            pointsList.add(new GpxPoint(pt.getDouble(0), pt.getDouble(1), pt.getDouble(2), pt.getLong(3)));
                        }
                        segmentsList.add(pointsList);
                    }
                }
                tracks.add(segmentsList);
            }
        }
        waypoints.clear();
        JSONArray waypointsJson = json.optJSONArray("waypoints");
        if (waypointsJson != null) {
            for (int i = 0; i < waypointsJson.length(); i++) {
                JSONObject wp = waypointsJson.getJSONObject(i);
                String sym = wp.optString("sym", "");
                // An empty "sym" becomes null, and "desc" becomes the category. Missing flags keep
                // whatever the constructor set.
                TrackWaypoint restored = new TrackWaypoint(wp.optString("name", ""), wp.optString("desc", ""), wp.getDouble("lat"), wp.getDouble("lon"), wp.optDouble("ele", 0.0), sym.isEmpty() ? null : sym);
                restored.setHighlighted(wp.optBoolean("highlighted", restored.isHighlighted()));
                if (wp.has("threshold")) restored.setThreshold(wp.getInt("threshold"));
                if (wp.has("label")) restored.setLabel(wp.getString("label"));
                restored.setSelected(wp.optBoolean("selected", restored.isSelected()));
                restored.setEnabled(wp.optBoolean("enabled", restored.isEnabled()));
                waypoints.add(restored);
            }
        }
        Log.d("GpxRecordingManager", "Restored recording: " + pointCount + " points, " + tracks.size() + " tracks");
    }

    /**
     * Clears data and counters but leaves state, listener and preferences untouched; callers set
     * the state themselves.
     */
    public final void resetState() {
        cancelTicks();
        tracks.clear();
        trackNames.clear();
        waypoints.clear();
        totalDistance = 0;
        maxSpeed = 0;
        totalElevationGain = 0;
        totalElevationLoss = 0;
        elevationFilter.reset();
        pointCount = 0;
        lastLocation = null;
        gpsFilter.reset();
        lastBearing = Float.NaN;
        lastElevation = Double.NaN;
        currentSpeed = 0;
        currentAltitude = 0;
        startTime = 0;
        pauseTime = 0;
        totalPausedDuration = 0;
        autoMoveCount = 0;
        movingTime = 0;
        lastFixTime = 0;
        stale = false;
    }

    /**
     * The lastElevation field is written as -99999.0 when NaN because org.json rejects non-finite
     * numbers. The track, segment and point nesting and the waypoint keys mirror what
     * restoreFromJson reads.
     */
    public final JSONObject snapshotToJson(RecordingSnapshot snapshot) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("state", snapshot.stateName);
        json.put("startTime", snapshot.startTime);
        json.put("pauseTime", snapshot.pauseTime);
        json.put("totalPausedDuration", snapshot.totalPausedDuration);
        json.put("savedAt", snapshot.savedAt);
        json.put("dayOfYear", snapshot.dayOfYear);
        json.put("totalDistance", snapshot.totalDistance);
        json.put("maxSpeed", snapshot.maxSpeed);
        json.put("totalElevationGain", snapshot.totalElevationGain);
        json.put("totalElevationLoss", snapshot.totalElevationLoss);
        json.put("pointCount", snapshot.pointCount);
        json.put("movingTime", snapshot.movingTime);
        json.put("lastElevation", Double.isNaN(snapshot.lastElevation) ? -99999.0 : snapshot.lastElevation);
        JSONArray tracksArr = new JSONArray();
        for (int i = 0; i < snapshot.tracks.size(); i++) {
            JSONObject trackObj = new JSONObject();
            trackObj.put("name", i < snapshot.trackNames.size() ? snapshot.trackNames.get(i) : "Track " + (i + 1));
            JSONArray segmentsArr = new JSONArray();
            List segments = (List) snapshot.tracks.get(i);
            Iterator segIter = segments.iterator();
            while (segIter.hasNext()) {
                List points = (List) segIter.next();
                JSONArray pointsArr = new JSONArray();
                Iterator ptIter = points.iterator();
                while (ptIter.hasNext()) {
                    GpxPoint pt = (GpxPoint) ptIter.next();
                    JSONArray ptArr = new JSONArray();
                    ptArr.put(pt.getLatitude());
                    ptArr.put(pt.getLongitude());
                    ptArr.put(pt.getElevation());
                    ptArr.put(pt.getTime());
                    pointsArr.put(ptArr);
                }
                segmentsArr.put(pointsArr);
            }
            trackObj.put("segments", segmentsArr);
            tracksArr.put(trackObj);
        }
        json.put("tracks", tracksArr);
        JSONArray waypointsArr = new JSONArray();
        Iterator wpIter = snapshot.waypoints.iterator();
        while (wpIter.hasNext()) {
            TrackWaypoint wp = (TrackWaypoint) wpIter.next();
            JSONObject wpObj = new JSONObject();
            wpObj.put("name", wp.getName());
            wpObj.put("desc", wp.getCategory());
            wpObj.put("lat", wp.getLatitude());
            wpObj.put("lon", wp.getLongitude());
            wpObj.put("ele", wp.getElevation());
            wpObj.put("sym", wp.getDescription());
            wpObj.put("highlighted", wp.isHighlighted());
            wpObj.put("threshold", wp.getThreshold());
            wpObj.put("label", wp.getLabel());
            wpObj.put("selected", wp.isSelected());
            wpObj.put("enabled", wp.isEnabled());
            waypointsArr.put(wpObj);
        }
        json.put("waypoints", waypointsArr);
        return json;
    }

    /**
     * Returns null when there are no tracks, or when an active privacy zone removes every point.
     * Empty segments are dropped, and tracks left without points are omitted. Without a privacy
     * zone, a recording with no points still yields a file with no tracks. Waypoints are filtered
     * by the same center and radius.
     */
    public final GpxFile buildDocument(String fileName) {
        if (tracks.isEmpty()) return null;
        GpxFile file = new GpxFile(fileName, "");
        boolean active = isPrivacyActive();
        double centerLatitude = active ? getPrivacyLat() : 0.0D;
        double centerLongitude = active ? getPrivacyLon() : 0.0D;
        double radiusMeters = active ? radiusMeters(getPrivacyRadius()) : 0.0D;
        for (int trackIndex = 0; trackIndex < tracks.size(); ++trackIndex) {
            List rawSegments = (List) tracks.get(trackIndex);
            List sourceSegments = active ? GpxGeometry.trimPointsWithin(rawSegments, centerLatitude, centerLongitude, radiusMeters) : rawSegments;
            String currentName = trackIndex < trackNames.size() ? (String) trackNames.get(trackIndex) : "Track " + (trackIndex + 1);
            List segments = new ArrayList();
            Iterator segmentIterator = sourceSegments.iterator();
            while (segmentIterator.hasNext()) {
                List segment = (List) segmentIterator.next();
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
            if (!segments.isEmpty()) {
                GpxTrack track = new GpxTrack(currentName, segments, null);
                file.getTracks().add(track);
            }
        }
        List waypointSource = active ? GpxGeometry.removePointsWithin(waypoints, centerLatitude, centerLongitude, radiusMeters) : waypoints;
        file.getWaypoints().addAll(waypointSource);
        if (active && file.getTracks().isEmpty()) {
            Log.d("GpxRecordingManager", "Privacy Zone: the whole recording lay inside it; not saved");
            return null;
        }
        return file;
    }
}
