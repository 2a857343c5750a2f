/*
 * Runs a rider's own trip on the main thread through the states IDLE, LIVE, PAUSED, ENDING and
 * back to IDLE. GPS fixes go into a track recorder and from there into a file-backed outbox of
 * points and queued intents, which pumpOutbox sends one hub call at a time; the busy flag marks
 * the call in flight. Each answer goes to handleOutboxSuccess or handleOutboxFailure, which
 * remove, re-queue or retry the head and then pump again. persistState, saveOutbox and the
 * recorder snapshot write through one io thread so that restoreState can rebuild a trip after the
 * process is killed. With no own trip, a separate companion queue drained by drainCompanion sends
 * this phone's items to the account's trip on another unit. The chat buffer follows whichever trip
 * chatTripId names, and Handler timers drive stats, point pushes and status polls until resetTrip
 * cancels them.
 */
package com.renvaren.dmdplayground.hub.trips;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.AppServices;
import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.signature.PersonalTracker;
import com.renvaren.dmdplayground.map.AltitudeFilter;
import com.renvaren.dmdplayground.map.LocationProvider;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;
import com.renvaren.dmdplayground.utils.MslAltitudeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The heart of trip sharing: owns the live trip's state machine, records the
 * route, queues every hub interaction that must not be lost (start, points,
 * end, items, chat) in a durable outbox, and survives the app being killed
 * mid-ride. A second, phone-side queue carries companion items for a trip
 * running on another unit.
 *
 * <p>All fields are read and written on the main thread; file and
 * SharedPreferences IO goes to {@link #ioExecutor} and posts its results back.
 */
public final class TripShareManager {

    /**
     * Log tag, also used by GuardedExecutor when it drops a task after shutdown.
     */
    private static final String TAG = "TripShare";

    // region State

    public final Context appContext;
    /**
     * Hub client for every trip call; refreshStatus also compares its getDeviceId with the trip's
     * owner to detect that another unit took the trip over.
     */
    public final HubApiService hub;
    /**
     * Supplies the user id that partitions the companion queue and the token checks that gate
     * startTrip, pumpOutbox (needsReauth) and drainCompanion.
     */
    public final HubSessionStore session;
    /**
     * Own-trip state written by persistState and transitionTo and read back by restoreState;
     * resetTrip wipes it but carries the listing_consent_ack flag over.
     */
    public final SharedPreferences statePrefs;
    /**
     * Holds seen_<tripId> chat read marks; saveChatSeen removes every mark but the current trip's,
     * so at most one survives a save.
     */
    public final SharedPreferences chatPrefs;
    /**
     * Cache of the companion trip with the account id and time it was seen; restoreCompanion
     * reuses it only for the same account within a day.
     */
    public final SharedPreferences companionPrefs;
    /**
     * Working directory for outbox.txt, recorder.snap, track_<key>.gpx.gz exports and staged
     * route_, photo_ and cphoto_ files.
     */
    public final File storageDir;

    /**
     * Io work posts its results here, so field changes stay on the main thread that the rest of
     * the class assumes.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Latest snapshot handed to the writer thread; a newer one makes older writes moot.
    public final AtomicReference<TripTrackRecorder.TripSnapshot> snapshotRef = new AtomicReference<>();
    // Single writer thread: serialized file + SharedPreferences writes, off the main thread.
    public final GuardedExecutor ioExecutor =
            new GuardedExecutor(Executors.newSingleThreadExecutor(
                    runnable -> new Thread(runnable, "trip-share-io")));

    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback without
     * disturbing the loop that is calling it.
     */
    public final CopyOnWriteArrayList<TripListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Changed through setActive; while false startTrip refuses to begin a trip.
     */
    public volatile boolean active = true;
    /**
     * Set only by destroy; once true, pumpOutbox, drainCompanion, fetchChat and the companion
     * entry points start no new work.
     */
    public boolean closed = false;

    /**
     * Volatile so readers off the main thread see the latest value; transitionTo changes it with
     * persistence and notifications, while restoreState assigns it directly.
     */
    public volatile TripState state = TripState.IDLE;

    /**
     * Hex form of the start time in milliseconds, set by startTrip. It keys the trip's intents
     * until the server id arrives and is much shorter than the 24-character ids the code treats as
     * server ids.
     */
    public String localId = "";
    public String title = "";
    public JSONObject privacy = new JSONObject();
    /**
     * Start time reused by the start intent, forceClaim's re-sent start and defaultTitle.
     */
    public long startedAt;

    /**
     * Server id from the start answer; null until the start succeeds. pumpOutbox sends points only
     * once it is set.
     */
    public String tripId;
    /**
     * Token and the two URLs below come from the start answer; refreshStatus updates them from
     * later status reads.
     */
    public String token;
    public String shareUrl;
    public String quickAddUrl;

    /** Last finished trip's track, kept for the library progress mark. */
    public List lastTrack;
    /**
     * Server id and title that belong to lastTrack, so markLibraryProgress uses the cached track
     * only for the matching trip.
     */
    public String lastTrackTripId;
    public String lastTrackTitle = "";

    /**
     * Last viewer count; a change across zero restarts the push timer (see updateViewers).
     */
    public int viewers;
    /**
     * Listing flag of the own trip; server answers override it only while no set_listed intent is
     * queued.
     */
    public boolean listed;
    /**
     * Time of the last persistState; pollTask writes again once 30 s pass without one.
     */
    public long lastTouch;

    /**
     * Recorder of the own trip; null when idle and after restoring a trip in ENDING.
     */
    public TripTrackRecorder recorder;
    /**
     * File-backed queue of points and intents. restoreState opens it from outbox.txt during
     * construction and nothing here sets it back to null.
     */
    public TripRecorder outbox;
    /**
     * Optional altitude filter whose estimate onLocationFix passes to the recorder beside the raw
     * GPS altitude.
     */
    public AltitudeFilter elevation;

    /**
     * Items of the own trip as the server returned them; refreshItems replaces the list and
     * upsertItem merges single answers by id.
     */
    public final List<JSONObject> items = new ArrayList<>();
    /**
     * True once refreshItems succeeded for the current trip; retryNow fetches again while it is
     * false.
     */
    public boolean itemsLoaded;
    /** Trip status read just before the server ended the trip. */
    public JSONObject endedTrip;
    /**
     * Messages, read mark and fetch watermark of the trip chatTripId names; refreshSeen switches
     * it between trips.
     */
    public final TripEventBuffer chat = new TripEventBuffer();
    /**
     * The own trip's chat switch, as last decided locally or accepted from the server.
     */
    public boolean chatOn;
    /** Did the rider ever set the chat flag explicitly? */
    public boolean chatExplicit;
    /**
     * With chatRepoll this keeps one chat fetch in flight: a request during a fetch only sets
     * chatRepoll, and the running fetch starts one more when it ends.
     */
    public boolean chatFetching;
    public boolean chatRepoll;

    /**
     * True while one own-outbox hub call, or the file read before it, is in flight; pumpOutbox
     * does nothing while it is set.
     */
    public boolean busy;
    /**
     * Consecutive failed attempts; drives the backoff in scheduleRetry and the stalled check in
     * publishPending, and goes back to 0 on any success.
     */
    public int retryCount;
    public long lastRetryAt;
    /**
     * Last stalled verdict computed by publishPending.
     */
    public boolean stalled;
    /**
     * Last start failure as "code error message", logged when an unsent trip is dropped.
     */
    public String lastStartError;

    /**
     * Summary of the own route (name, len_m, optional n, rev, pending) built by routeInfo or taken
     * from the server; it never holds the points.
     */
    public JSONObject route;
    /**
     * Source of the lists returned by getRouteChoices.
     */
    public RouteProvider routeProvider;
    /**
     * Bumped by setRoute and clearRoute; staged route work compares the value it captured, so only
     * the newest request gets queued.
     */
    public int routeGeneration;

    /** Companion queue: items sent from this phone to a trip recorded elsewhere. */
    public CompanionOutbox companionOutbox;
    /**
     * One companion call at a time; cleared by onCompanionResult and when the manager closes
     * during a photo read.
     */
    public boolean companionBusy;
    /**
     * Consecutive companion retries passed to CompanionOutbox.retryDelay; reset on acceptance, on
     * foreground, on a fresh companion read and by retryNow.
     */
    public int companionRetries;
    /**
     * Set by a retryable companion failure and cleared on acceptance, on refusal or when the queue
     * is found empty; reported only while entries remain.
     */
    public boolean companionOffline;
    /** Callbacks for queued companion entries, by client id. */
    public final Map<String, ActionCallback> companionCallbacks = new HashMap<>();
    /** The companion trip as last read from the hub (or the local cache). */
    public JSONObject currentTrip;
    /**
     * True while currentTrip came from the cache rather than a fresh read; applyCompanionTrip
     * clears it.
     */
    public boolean restored;

    /**
     * Last GPS fix, kept even with no trip running; NaN until the first fix.
     */
    public double lastLat = Double.NaN;
    public double lastLon = Double.NaN;
    /**
     * Wall time of that fix; getLastPosition ignores the fix once it is 10 minutes old.
     */
    public long lastFixAt;

    /**
     * Receives places for My Locations and recorder waypoints in addPlace.
     */
    public PlaceSink placeSink;
    /**
     * Receives the GPX of trips the server never saw, from dropUnsentTrip and restoreEndingTrip.
     */
    public GpxLibraryHook gpxLibrary;

    /**
     * Companion retry timer; it is removed before each new drain or reschedule, so at most one is
     * pending.
     */
    public final Runnable companionRetryTask = this::drainCompanion;

    public final LocationProvider.LocationListener2 locationListener = new LocationProvider.LocationListener2() {
        // Only location fixes matter here; status and stop events are ignored.
        @Override
        public void onStatus(boolean hasLocation, float accuracy) {}

        @Override
        public void onStopped() {}

        @Override
        public void onLocation(Location location) {
            onLocationFix(location);
        }
    };

    public final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while a trip is active, reporting live stats, and stops itself by
            // not reposting once no trip is active.
            if (!isTripActive()) return;
            TripTrackRecorder.TripSummary summary = recorder != null ? recorder.getSummary() : null;
            if (summary != null) {
                for (TripListener l : listeners) l.onStats(summary);
            }
            // Safety net only: normal operation writes on every transition.
            if (System.currentTimeMillis() - lastTouch >= 30000L && state != TripState.ENDING) {
                persistState(false);
            }
            // startTimers and resetTrip remove this task before they schedule or clear timers, so
            // it never runs twice in parallel.
            mainHandler.postDelayed(this, 1000L);
        }
    };

    /** One callback for both duties (rolling push + status sync). */
    public final Runnable pushTask = new Runnable() {
        @Override
        public void run() {
            // Stops itself once the state leaves LIVE, since nothing reposts it; startTimers
            // restarts it. Recorded points move into the outbox before the pump so this push
            // carries them.
            if (state == TripState.LIVE && recorder != null && outbox != null) {
                outbox.addPoints(recorder.drainPending());
                boolean pointsIdle = outbox.getPointCount() == 0 && outbox.getEventCount() == 0;
                pumpOutbox();
                // With nothing to push, the status read keeps viewers and state current.
                if (pointsIdle) fetchStatus();
                // 10 s while watched, 30 s otherwise (pollIntervalMs).
                mainHandler.postDelayed(this, pollIntervalMs());
            }
        }
    };

    /** Status sync while paused. */
    public final Runnable pauseTask = new Runnable() {
        @Override
        public void run() {
            // Polls every 60 s and, like pushTask, lapses as soon as the state changes.
            if (state == TripState.PAUSED) {
                fetchStatus();
                mainHandler.postDelayed(this, 60000L);
            }
        }
    };

    /**
     * Backoff timer from scheduleRetry; onForeground removes it and pumps at once.
     */
    public final Runnable retryTask = this::pumpOutbox;

    // endregion

    public TripShareManager(Context context, HubApiService hub, HubSessionStore session) {
        // Keeps the application context, which stays valid for the manager's whole life.
        appContext = context.getApplicationContext();
        this.hub = hub;
        this.session = session;
        statePrefs = appContext.getSharedPreferences("trip_share_state", Context.MODE_PRIVATE);
        chatPrefs = appContext.getSharedPreferences("trip_chat", Context.MODE_PRIVATE);
        companionPrefs = appContext.getSharedPreferences("trip_companion", Context.MODE_PRIVATE);
        // Created up front because staging writes and the outbox file both assume the directory
        // exists.
        storageDir = new File(appContext.getFilesDir(), "trip_share");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // restoreState runs before restoreCompanion so the latter's isTripActive check sees a
        // restored own trip and skips the companion cache.
        restoreState();
        restoreCompanion();
    }

    // region JSON helpers

    /** The device name in a "... on &lt;device&gt;" refusal message. */
    public static String textAfterOn(String message) {
        // Takes the text after the last " on ": "Trip running on Shed tablet" gives "Shed tablet";
        // a null message or no match gives "".
        int index;
        if (message != null) {
            index = message.lastIndexOf(" on ");
        } else {
            index = -1;
        }
        if (index >= 0) {
            return message.substring(index + 4).trim();
        }
        return "";
    }

    /**
     * Null or non-numeric input returns def, so parseLongOr("12x", 0) gives 0.
     */
    public static long parseLongOr(String s, long def) {
        if (s != null) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Values are rounded to one decimal: a distance of 1234.56 m gives Math.round(12345.6) =
     * 12346, then 1234.6. A null summary gives an empty object, and a JSON failure leaves the
     * fields written so far.
     */
    public static JSONObject statsToJson(TripTrackRecorder.TripSummary summary) {
        JSONObject json = new JSONObject();
        if (summary != null) {
            try {
                json.put("distance_m", Math.round(summary.distance * 10.0) / 10.0);
                json.put("total_ms", summary.elapsedMillis);
                json.put("moving_ms", summary.movingMillis);
                json.put("stopped_ms", summary.pausedMillis);
                json.put("avg_kmh", Math.round(summary.averageSpeed * 10.0F) / 10.0);
                json.put("max_kmh", Math.round(summary.maxSpeed * 10.0F) / 10.0);
                json.put("elev_gain_m", Math.round(summary.ascent * 10.0F) / 10.0);
                json.put("elev_loss_m", Math.round(summary.descent * 10.0F) / 10.0);
                json.put("cur_kmh", Math.round(summary.currentSpeed * 10.0F) / 10.0);
                json.put("cur_alt_m", Math.round(summary.altitude * 10.0) / 10.0);
                json.put("points", summary.pointCount);
                json.put("segments", summary.segmentCount);
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    /**
     * Coordinates keep six decimals, so 48.12345678 becomes 48.123457; optional values that are
     * NaN are left out, since JSONObject refuses NaN numbers.
     */
    public static JSONObject pointToJson(TripTrackRecorder.TripMarker point) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("t", point.time);
        json.put("lat", Math.round(point.latitude * 1E06) / 1E06);
        json.put("lon", Math.round(point.longitude * 1E06) / 1E06);
        if (!Double.isNaN(point.altitude)) {
            json.put("alt", Math.round(point.altitude * 10.0) / 10.0);
        }
        if (!Float.isNaN(point.speedKmh)) {
            json.put("kmh", Math.round(point.speedKmh * 10.0F) / 10.0);
        }
        if (!Float.isNaN(point.speed)) {
            json.put("hdg", Math.round(point.speed * 10.0F) / 10.0);
        }
        if (!Float.isNaN(point.distance)) {
            json.put("acc", Math.round(point.distance * 10.0F) / 10.0);
        }
        // seq orders the points; pushPoints prunes the outbox by it once the server acknowledges a
        // batch.
        json.put("seq", point.sequence);
        json.put("seg", point.segment);
        return json;
    }

    public static String routeToJson(String name, String source, List points) {
        // Builds the body later posted as set_route: each point contributes its first two values
        // rounded to six decimals. A JSON failure leaves a partial object.
        JSONObject json = new JSONObject();
        try {
            json.put("name", name == null ? "" : name);
            json.put("source", source);
            JSONArray array = new JSONArray();
            // The caller must pass a List of double[]; the cast is unchecked.
            for (double[] point : (List<double[]>) points) {
                JSONArray pair = new JSONArray();
                pair.put(Math.round(point[0] * 1E06) / 1E06);
                pair.put(Math.round(point[1] * 1E06) / 1E06);
                array.put(pair);
            }
            json.put("pts", array);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /** Reason shown for a failed call: transport error, server code, or its message. */
    public static String errorReason(int code, String error, String message) {
        // Code 0 marks a failure with no HTTP answer, reported as "transport"; otherwise the
        // server's error code wins over the message, so (403, "no_access", "Forbidden") gives
        // "no_access".
        if (code == 0) {
            return "transport";
        }
        if (error != null && !error.isEmpty()) {
            return error;
        }
        if (message != null) {
            return message;
        }
        return "";
    }

    public static JSONObject routeInfo(String name, double lengthM, int pointCount, String rev, boolean pending) {
        // Length is rounded to whole metres, n appears only for a positive count, rev only when
        // known, and pending marks a route the server has not confirmed yet.
        JSONObject json = new JSONObject();
        try {
            json.put("name", name == null ? "" : name);
            json.put("len_m", Math.round(lengthM));
            if (pointCount > 0) {
                json.put("n", pointCount);
            }
            if (rev != null) {
                json.put("rev", rev);
            }
            if (pending) {
                json.put("pending", true);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    // endregion

    public void addVideoItem(double lat, double lon, String videoId, String text, ActionCallback onDone) {
        // Companion path only: the current companion trip must have a 24-character id. Coordinates
        // are sent only when both are numbers, and the entry goes through the companion queue
        // rather than a direct call.
        String id = getCurrentTripId();
        if (id != null && id.length() == 24 && videoId != null) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("type", "video");
            params.put("t", String.valueOf(System.currentTimeMillis()));
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                params.put("lat", String.valueOf(lat));
                params.put("lon", String.valueOf(lon));
            }
            params.put("text", text == null ? "" : text);
            params.put("video_url", YouTubeUtils.watchUrl(videoId));
            queueCompanionEntry("add_item", id, params, onDone);
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public void listTrips(Consumer<JSONArray> onTrips, Consumer<String> onError) {
        // Reads one page of the account's trips; a missing trips array becomes empty, and failures
        // pass only the message on.
        hub.getTrip("action=list&page=1", new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray trips = json.optJSONArray("trips");
                if (onTrips != null) {
                    onTrips.accept(trips == null ? new JSONArray() : trips);
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {
                if (onError != null) {
                    onError.accept(message);
                }
            }
        });
    }

    public final void uploadGpx(TripRecorder.TripEvent event) {
        // Runs when this intent heads the outbox. A staged file that is gone can never be sent, so
        // the intent is dropped and the pump moves on.
        File file = new File(event.getParamOrDefault("path", ""));
        if (!file.isFile()) {
            Log.w(TAG, "gpx upload: staged file missing " + file);
            outbox.removeEvent(event);
            saveOutbox();
            pumpOutbox();
            return;
        }
        // The running trip's server id wins; an intent left from an earlier trip falls back to the
        // id it carries.
        String id = tripId;
        if (id == null) {
            id = event.tripId;
        }
        if (id != null && id.length() == 24) {
            // Set before the io hop so no other pump starts a call while the file is being read.
            busy = true;
            final String targetId = id;
            ioExecutor.execute(() -> {
                byte[] data = null;
                try {
                    data = Files.readAllBytes(file.toPath());
                } catch (IOException ignored) {
                }
                // A read failure leaves null, which the main thread handles like a missing file.
                final byte[] bytes = data;
                mainHandler.post(() -> {
                    if (bytes == null) {
                        Log.w(TAG, "gpx upload: unreadable " + file);
                        busy = false;
                        outbox.removeEvent(event);
                        saveOutbox();
                        pumpOutbox();
                        return;
                    }
                    Log.i(TAG, "gpx upload: " + bytes.length + " bytes for " + targetId);
                    // Missing or malformed counts fall back to 0 rather than failing the upload.
                    int points = 0;
                    try {
                        points = Integer.parseInt(event.getParamOrDefault("points", "0"));
                    } catch (NumberFormatException ignored) {
                    }
                    int rawBytes = 0;
                    try {
                        rawBytes = Integer.parseInt(event.getParamOrDefault("bytes_raw", "0"));
                    } catch (NumberFormatException ignored) {
                    }
                    hub.uploadGpx(targetId, bytes, points, rawBytes, new HubApiService.JsonResultCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            busy = false;
                            retryCount = 0;
                            // The library copy the hub made of the track counts as ridden.
                            JSONObject gpx = json.optJSONObject("gpx");
                            if (gpx != null) {
                                markLibraryProgress(gpx.optString("library_gpx_id", ""), targetId);
                            }
                            // The staged file is deleted only after the hub accepted it, so a
                            // failed upload can be retried from the same file.
                            outbox.removeEvent(event);
                            ioExecutor.execute(file::delete);
                            saveOutbox();
                            publishPending();
                            pumpOutbox();
                        }

                        @Override
                        public void onFailure(String message, int code, String error) {
                            busy = false;
                            // Failure goes through the shared classification: retried with
                            // backoff, or dropped as refused.
                            handleOutboxFailure(event, message, code, error);
                        }
                    });
                });
            });
            return;
        }
        // Without a server id the intent stays at the head, and pumpOutbox lands here again on its
        // next pass.
        Log.w(TAG, "gpx upload: no trip id yet");
        publishPending();
    }

    public void clearCompanionRoute(ActionCallback onDone) {
        // Needs a 24-character companion trip id. On success the cached trip loses its route only
        // if the companion trip is still the one the request named.
        String id = getCurrentTripId();
        if (id != null && id.length() == 24) {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "clear_route");
                body.put("trip_id", id);
            } catch (JSONException e) {
                return;
            }
            hub.postTrip(body, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    if (currentTrip != null && id.equals(getCurrentTripId())) {
                        currentTrip.remove("route");
                        saveTripCache(currentTrip);
                    }
                    for (TripListener l : listeners) {
                        l.onRouteChanged();
                    }
                    if (onDone != null) {
                        onDone.onDone(true, null);
                    }
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    if (onDone != null) {
                        onDone.onDone(false, message);
                    }
                }
            });
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public void refreshItems() {
        // Reads the own trip's items; an answer that arrives after the trip changed is ignored.
        String id = tripId;
        if (id == null) {
            return;
        }
        hub.getTrip("action=get&trip_id=" + id, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (id.equals(tripId)) {
                    JSONArray array = json.optJSONArray("items");
                    // The list is replaced as a whole; null entries in the array are skipped.
                    items.clear();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.optJSONObject(i);
                            if (item != null) {
                                items.add(item);
                            }
                        }
                    }
                    itemsLoaded = true;
                    for (TripListener l : listeners) {
                        l.onItemsChanged();
                    }
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {}
        });
    }

    public final void uploadMedia(TripRecorder.TripEvent event) {
        // Same flow as uploadGpx: a missing or unreadable staged photo is dropped, the read
        // happens on the io thread, and busy covers the whole span.
        File file = new File(event.getParamOrDefault("path", ""));
        if (!file.isFile()) {
            outbox.removeEvent(event);
            saveOutbox();
            pumpOutbox();
            return;
        }
        String id = tripId;
        if (id == null) {
            id = event.tripId;
        }
        if (id != null && id.length() == 24) {
            busy = true;
            final String targetId = id;
            ioExecutor.execute(() -> {
                byte[] data = null;
                try {
                    data = Files.readAllBytes(file.toPath());
                } catch (IOException ignored) {
                }
                final byte[] bytes = data;
                mainHandler.post(() -> {
                    if (bytes == null) {
                        busy = false;
                        outbox.removeEvent(event);
                        saveOutbox();
                        pumpOutbox();
                        return;
                    }
                    // One parse failure stops the rest: if t is malformed, lat and lon stay 0.0.
                    double lon = 0.0;
                    long time = 0L;
                    double lat = 0.0;
                    try {
                        time = Long.parseLong(event.getParamOrDefault("t", "0"));
                        lat = Double.parseDouble(event.getParamOrDefault("lat", "0"));
                        lon = Double.parseDouble(event.getParamOrDefault("lon", "0"));
                    } catch (NumberFormatException ignored) {
                    }
                    // Tagged with source "unit"; sendCompanionPhoto sends the same call with
                    // "phone".
                    hub.uploadMedia(targetId, null, time, lat, lon, event.getParamOrDefault("text", ""), "unit",
                            event.getParam("cid"), bytes, new HubApiService.JsonResultCallback() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    busy = false;
                                    retryCount = 0;
                                    // The staged copy goes only after the upload succeeded.
                                    ioExecutor.execute(file::delete);
                                    handleOutboxSuccess(event, json);
                                }

                                @Override
                                public void onFailure(String message, int code, String error) {
                                    busy = false;
                                    handleOutboxFailure(event, message, code, error);
                                }
                            });
                });
            });
            return;
        }
        publishPending();
    }

    // region Companion log

    public final void queueCompanionEntry(String type, String id, Map<String, String> params, ActionCallback onDone) {
        // Refuses after destroy. alreadyOffline is read before the enqueue, so the new entry does
        // not count toward the existing backlog.
        if (!closed && companionOutbox != null) {
            String uid = session != null ? session.getUserId() : null;
            // Already offline with a backlog: say so now instead of waiting for the send.
            boolean alreadyOffline = companionOffline && companionOutbox.countPending(uid) > 0;
            TripRecorder.TripEvent event = companionOutbox.enqueue(type, id, System.currentTimeMillis(), params, uid);
            saveCompanion();
            Log.i(TAG, "companion " + type + " queued for " + id + " (" + companionOutbox.countPending(uid) + " pending)");
            // With a backlog already failing, the caller hears "queued_offline" at once; otherwise
            // the callback waits, keyed by the entry's cid, until onCompanionResult answers it.
            if (onDone != null) {
                if (alreadyOffline) {
                    onDone.onDone(true, "queued_offline");
                } else {
                    companionCallbacks.put(event.getParam("cid"), onDone);
                }
            }
            // Listeners get the new count first; drainCompanion then sends the head if nothing is
            // in flight.
            publishCompanionPending();
            drainCompanion();
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    // endregion

    public void markChatRead() {
        // Saves and notifies only when the read mark actually moved.
        if (chat.advanceReadMark()) {
            saveChatSeen();
            notifyChatChanged();
        }
    }

    public final void onEndedByServer(String reason, String detail) {
        // Ends the own trip after the server reported it over; listeners hear of it only after the
        // local reset.
        Log.w(TAG, "trip ended by server: " + reason);
        boolean takenOver = "trip_taken_over".equals(reason);
        // The ended status, id and title are taken first because resetTrip clears them.
        JSONObject ended = endedTrip;
        endedTrip = null;
        String endedId = tripId;
        String endedTitle = title == null ? "" : title;
        // A recorder already finished, as after finishTrip, is not finished twice.
        if (recorder != null && recorder.getState() != TripTrackRecorder.TripState.FINISHED) {
            recorder.finish();
        }
        // A trip taken over by another unit keeps its track there; otherwise upload ours.
        if (!takenOver) {
            // The upload_gpx intent carries the 24-character server id, so after resetTrip(true)
            // clears tripId, pumpOutbox still sends it from the kept outbox.
            if (recorder != null && outbox != null && tripId != null) {
                TripTrackRecorder.TripSummary summary = recorder.getSummary();
                exportGpx(path -> {
                    if (path != null) {
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("path", path);
                        params.put("points", String.valueOf(summary.pointCount));
                        outbox.recordEvent(new TripRecorder.TripEvent("upload_gpx", tripId,
                                System.currentTimeMillis(), params));
                    }
                    resetTrip(true);
                    for (TripListener l : listeners) {
                        l.onEndedByServer(reason, detail);
                    }
                    notifyPurgeIfPending(ended, endedId, endedTitle);
                    pumpOutbox();
                });
                return;
            }
        }
        // A takeover, or a trip with nothing to upload: reset while keeping the queued intents.
        resetTrip(false);
        for (TripListener l : listeners) {
            l.onEndedByServer(reason, detail);
        }
        notifyPurgeIfPending(ended, endedId, endedTitle);
    }

    public void endCompanionTrip(boolean makePublic, ActionCallback onDone) {
        // Ends the companion trip directly with keep and keep_gpx always true and reveal_now
        // false; only visibility follows the caller.
        String id = getCurrentTripId();
        if (id == null) {
            if (onDone != null) {
                onDone.onDone(false, "no trip");
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", "end");
            body.put("trip_id", id);
            body.put("t", System.currentTimeMillis());
            body.put("keep", true);
            body.put("keep_gpx", true);
            body.put("visibility", makePublic ? "public" : "private");
            body.put("reveal_now", false);
        } catch (JSONException e) {
            return;
        }
        hub.postTrip(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Success clears the companion trip locally; failure re-reads it so the shown
                // state matches the server.
                applyCompanionTrip(null);
                if (onDone != null) {
                    onDone.onDone(true, null);
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {
                refreshCompanion(null);
                if (onDone != null) {
                    onDone.onDone(false, message);
                }
            }
        });
    }

    /** Marks the library GPX the hub created for a finished trip with the ridden track. */
    public final void markLibraryProgress(String gpxId, String forTripId) {
        // Needs a 24-character library GPX id. The track comes from the live recorder if it still
        // records that trip, else from lastTrack if it belongs to it, in which case moving time is
        // 0 and lastTrackTitle is used.
        if (gpxId != null && gpxId.length() == 24 && forTripId != null) {
            String trackTitle = title;
            if (trackTitle == null) {
                trackTitle = "";
            }
            List segments;
            long movingSeconds;
            if (recorder != null && forTripId.equals(tripId)) {
                segments = recorder.copySegments();
                movingSeconds = recorder.getSummary().movingMillis / 1000L;
            } else {
                movingSeconds = 0L;
                if (forTripId.equals(lastTrackTripId)) {
                    segments = lastTrack;
                    trackTitle = lastTrackTitle;
                } else {
                    segments = null;
                }
            }
            if (segments != null && !segments.isEmpty()) {
                // Any Throwable is caught so a failed mark cannot break the end or upload flow
                // that called this.
                try {
                    AppServices services = DMDApplication.getServices();
                    PersonalTracker tracker = services != null ? services.getPersonalTracker() : null;
                    if (tracker != null) {
                        tracker.markCompleted(PersonalTracker.hubKey(gpxId), trackTitle, segments,
                                System.currentTimeMillis(), movingSeconds);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "progress mark failed: " + t.getMessage());
                }
            } else {
                Log.i(TAG, "progress mark skipped: no track kept for ".concat(forTripId));
            }
        }
    }

    /** Reads the trip's final status (for the purge notice), then ends it locally. */
    public final void refreshTripThen(String reason, String detail) {
        // With "not_found" the trip is already gone, so no status read is tried. Either way
        // onEndedByServer runs, with endedTrip set only if the read returned a trip.
        if (tripId != null && !"not_found".equals(reason)) {
            hub.getTrip("action=status&trip_id=" + tripId, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    endedTrip = json.optJSONObject("trip");
                    onEndedByServer(reason, detail);
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    onEndedByServer(reason, detail);
                }
            });
            return;
        }
        onEndedByServer(reason, detail);
    }

    public void fetchCompanionItems(Consumer<JSONArray> onItems) {
        // No trip gives an empty array and a failure gives null, so callers can tell the two
        // apart; onItems must not be null.
        String id = getCurrentTripId();
        if (id == null) {
            onItems.accept(new JSONArray());
            return;
        }
        hub.getTrip("action=get&trip_id=".concat(id), new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray array = json.optJSONArray("items");
                onItems.accept(array == null ? new JSONArray() : array);
            }

            @Override
            public void onFailure(String message, int code, String error) {
                onItems.accept(null);
            }
        });
    }

    /** Tells listeners an ended, unkept trip is scheduled for purge. */
    public final void notifyPurgeIfPending(JSONObject trip, String id, String fallbackTitle) {
        if (trip != null && id != null) {
            // Fires only for state "ended", not kept and a positive purge_at; a non-empty server
            // title replaces the fallback.
            boolean ended = "ended".equals(trip.optString("state", ""));
            boolean kept = trip.optBoolean("kept", false);
            boolean purgeScheduled = !trip.isNull("purge_at") && trip.optLong("purge_at", 0L) > 0L;
            if (ended && !kept && purgeScheduled) {
                String tripTitle = trip.optString("title", "");
                if (!tripTitle.isEmpty()) {
                    fallbackTitle = tripTitle;
                }
                for (TripListener l : listeners) {
                    l.onPurgePending(id, fallbackTitle);
                }
            }
        }
    }

    public void provideElevationSource(AltitudeFilter filter) {
        elevation = filter;
    }

    public void setCompanionChat(boolean enabled, ActionCallback onDone) {
        // Direct, unqueued call for the companion trip; the returned chat object replaces the
        // cached one only if the companion trip is still the same.
        String id = getCurrentTripId();
        if (id != null) {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "set_chat");
                body.put("trip_id", id);
                body.put("enabled", enabled);
            } catch (JSONException e) {
                if (onDone != null) {
                    onDone.onDone(false, e.getMessage());
                }
                return;
            }
            hub.postTrip(body, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    JSONObject chatJson = json.optJSONObject("chat");
                    if (chatJson != null && currentTrip != null && id.equals(getCurrentTripId())) {
                        try {
                            currentTrip.put("chat", chatJson);
                        } catch (JSONException ignored) {
                        }
                    }
                    notifyChatChanged();
                    if (onDone != null) {
                        onDone.onDone(true, null);
                    }
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    if (onDone != null) {
                        onDone.onDone(false, errorReason(code, error, message));
                    }
                }
            });
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public final void notifyChatChanged() {
        for (TripListener l : listeners) {
            l.onChatChanged();
        }
    }

    public void setChatEnabled(boolean enabled) {
        // Own trip only, and not while ENDING. The flag changes at once, and the intent replaces
        // any unsent set_chat, so only the last toggle reaches the server.
        if (isTripActive() && outbox != null && state != TripState.ENDING) {
            chatOn = enabled;
            // From now on the choice counts as explicit, so a later listing no longer opens chat
            // by itself.
            chatExplicit = true;
            persistState(false);
            notifyChatChanged();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("enabled", enabled ? "1" : "0");
            outbox.removeEventsOfType("set_chat");
            outbox.recordEvent(new TripRecorder.TripEvent("set_chat", currentKey(), System.currentTimeMillis(), params));
            saveOutbox();
            pumpOutbox();
        }
    }

    public void setCompanionListed(boolean listedNow, boolean consent, ActionCallback onDone) {
        // Companion listing, sent directly; a consent_required failure is passed on as that exact
        // code rather than the message.
        String id = getCurrentTripId();
        if (id != null) {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "set_listed");
                body.put("trip_id", id);
                body.put("listed", listedNow);
                if (consent) {
                    body.put("consent", true);
                }
            } catch (JSONException e) {
                if (onDone != null) {
                    onDone.onDone(false, e.getMessage());
                }
                return;
            }
            hub.postTrip(body, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // A confirmed listing records that consent was given; the cached trip takes
                    // the server's value, defaulting to the requested one.
                    if (json.optBoolean("listed", listedNow)) {
                        statePrefs.edit().putBoolean("listing_consent_ack", true).apply();
                    }
                    if (currentTrip != null) {
                        try {
                            currentTrip.put("listed", json.optBoolean("listed", listedNow));
                        } catch (JSONException ignored) {
                        }
                    }
                    if (onDone != null) {
                        onDone.onDone(true, null);
                    }
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    if ("consent_required".equals(error)) {
                        if (onDone != null) {
                            onDone.onDone(false, "consent_required");
                        }
                    } else if (onDone != null) {
                        onDone.onDone(false, message);
                    }
                }
            });
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public final void publishCompanionPending() {
        // Offline is reported only while entries remain.
        int count = getCompanionPendingCount();
        boolean offline = companionOffline && count > 0;
        for (TripListener l : listeners) {
            l.onCompanionPending(count, offline);
        }
    }

    public final void applyCompanionTrip(JSONObject trip) {
        // Old id, state and chat are read before currentTrip is replaced.
        JSONObject earlier = currentTrip;
        String tripBefore = earlier != null ? earlier.optString("id", "") : "";
        String stateBefore = earlier != null ? earlier.optString("state", "") : "";
        String tripAfter = trip != null ? trip.optString("id", "") : "";
        String stateAfter = trip != null ? trip.optString("state", "") : "";
        JSONObject oldChat = earlier != null ? earlier.optJSONObject("chat") : null;
        currentTrip = trip;
        restored = false;
        saveTripCache(trip);
        // Listeners hear onTripUpdated only when the id or state changed, not on every poll.
        if (!tripBefore.equals(tripAfter) || !stateBefore.equals(stateAfter)) {
            for (TripListener l : listeners) {
                l.onTripUpdated(trip);
            }
        }
        // Chat follows the companion trip only when no own trip runs; an own trip's chat is keyed
        // by tripId instead.
        if (!isTripActive()) {
            refreshSeen();
            JSONObject newChat = trip != null ? trip.optJSONObject("chat") : null;
            // Example: chat disabled before and enabled now triggers a chat notice; a new seq can
            // then start a fetch through onChatSeq.
            boolean wasOn = oldChat != null && oldChat.optBoolean("enabled", false);
            if (newChat != null && newChat.optBoolean("enabled", false) != wasOn) {
                notifyChatChanged();
            }
            if (newChat != null) {
                onChatSeq(newChat.optLong("seq", -1L));
            }
        }
    }

    public void pauseCompanionTrip(boolean pause, ActionCallback onDone) {
        // pause true sends "pause", false sends "resume"; the companion trip is re-read after
        // either outcome.
        String id = getCurrentTripId();
        if (id == null) {
            if (onDone != null) {
                onDone.onDone(false, "no trip");
            }
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("action", pause ? "pause" : "resume");
            body.put("trip_id", id);
            body.put("t", System.currentTimeMillis());
        } catch (JSONException e) {
            return;
        }
        hub.postTrip(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                refreshCompanion(null);
                if (onDone != null) {
                    onDone.onDone(true, null);
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {
                refreshCompanion(null);
                if (onDone != null) {
                    onDone.onDone(false, message);
                }
            }
        });
    }

    public final void publishPending() {
        // Stalled when points have waited more than 90 s since the last delivery, or when a retry
        // happened in the last 2 minutes while intents wait. Example: retryCount 2, last retry 30
        // s ago, one intent queued gives stalled.
        if (outbox != null) {
            long now = System.currentTimeMillis();
            boolean isStalled;
            if (outbox.getPointCount() > 0 && now - outbox.getLastDeliveryAt() > 90000L
                    || retryCount > 0 && now - lastRetryAt < 120000L && outbox.getEventCount() > 0) {
                isStalled = true;
            } else {
                isStalled = false;
            }
            stalled = isStalled;
            // Listeners get the counts on each call, changed or not.
            for (TripListener l : listeners) {
                l.onPendingChanged(outbox.getPointCount(), outbox.getEventCount(), isStalled);
            }
        }
    }

    public void setActive(boolean enabled) {
        active = enabled;
    }

    public void setCompanionRoute(RouteChoice choice, ActionCallback onDone) {
        // Needs a 24-character companion trip id and a usable route; any source other than "nav"
        // goes as "gpx". Simplification and encoding run on the io thread, the post on the main
        // thread.
        String id = getCurrentTripId();
        if (id != null && id.length() == 24 && choice != null) {
            List points = RouteGeometry.parse(choice.points);
            if (RouteGeometry.isUsable(points)) {
                String name = choice.name;
                String source = !"nav".equals(choice.source) ? "gpx" : "nav";
                ioExecutor.execute(() -> {
                    String data = routeToJson(name, source, RouteGeometry.simplify(points, 3000));
                    mainHandler.post(() -> {
                        JSONObject body;
                        try {
                            body = new JSONObject(data);
                            body.put("action", "set_route");
                            body.put("trip_id", id);
                        } catch (JSONException e) {
                            if (onDone != null) {
                                onDone.onDone(false, e.getMessage());
                            }
                            return;
                        }
                        hub.postTrip(body, new HubApiService.JsonResultCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                JSONObject newRoute = json.optJSONObject("route");
                                // The new route is cached only if the companion trip has not
                                // changed meanwhile.
                                if (newRoute != null && currentTrip != null && id.equals(getCurrentTripId())) {
                                    try {
                                        currentTrip.put("route", newRoute);
                                    } catch (JSONException ignored) {
                                    }
                                    saveTripCache(currentTrip);
                                }
                                for (TripListener l : listeners) {
                                    l.onRouteChanged();
                                }
                                if (onDone != null) {
                                    onDone.onDone(true, null);
                                }
                            }

                            @Override
                            public void onFailure(String message, int code, String error) {
                                if (onDone != null) {
                                    onDone.onDone(false, message);
                                }
                            }
                        });
                    });
                });
                return;
            }
            // An unusable route fails with "bad_route" before any network call.
            if (onDone != null) {
                onDone.onDone(false, "bad_route");
            }
        } else if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public final void onChatSeq(long seq) {
        // A negative seq means the answer carried none. shouldAccept decides whether the sequence
        // is new enough to fetch.
        if (seq >= 0L) {
            refreshSeen();
            if (chat.shouldAccept(seq)) {
                fetchChat();
            }
        }
    }

    public void setListed(boolean listedNow, boolean consent) {
        // Sends even when already listed, so a repeat that adds consent can go out; only unlisting
        // an unlisted trip is skipped. Example: listed true and listedNow true is sent; false and
        // false is ignored.
        if (isTripActive() && outbox != null && state != TripState.ENDING && (listed != listedNow || listedNow)) {
            listed = listedNow;
            // Listing opens chat unless the rider decided about chat already.
            boolean openChat = listedNow && !chatExplicit && !chatOn;
            if (openChat) {
                chatOn = true;
            }
            // Local state changes before the server answers; handleOutboxSuccess and
            // handleOutboxFailure reconcile it later.
            persistState(false);
            for (TripListener l : listeners) {
                l.onListedChanged(listed);
            }
            if (openChat) {
                notifyChatChanged();
            }
            Map<String, String> params = new LinkedHashMap<>();
            params.put("listed", listedNow ? "1" : "0");
            if (consent) {
                params.put("consent", "1");
            }
            // Only the newest listing request stays queued.
            outbox.removeEventsOfType("set_listed");
            outbox.recordEvent(new TripRecorder.TripEvent("set_listed", currentKey(), System.currentTimeMillis(), params));
            saveOutbox();
            pumpOutbox();
        }
    }

    public void deleteChatMessage(String messageId, ActionCallback onDone) {
        // Direct call against the chat's trip; the local copy is removed only if the chat still
        // shows that trip.
        String key = chat.getKey();
        if (key != null && messageId != null) {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "chat_delete");
                body.put("trip_id", key);
                body.put("id", messageId);
            } catch (JSONException e) {
                if (onDone != null) {
                    onDone.onDone(false, e.getMessage());
                }
                return;
            }
            hub.postTrip(body, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    if (key.equals(chat.getKey()) && chat.removeById(messageId)) {
                        notifyChatChanged();
                    }
                    if (onDone != null) {
                        onDone.onDone(true, null);
                    }
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    // The chat is gone already: the message is as good as deleted.
                    if ("trip_chat_gone".equals(error)) {
                        if (key.equals(chat.getKey()) && chat.removeById(messageId)) {
                            notifyChatChanged();
                        }
                        if (onDone != null) {
                            onDone.onDone(true, null);
                        }
                    } else if (onDone != null) {
                        onDone.onDone(false, errorReason(code, error, message));
                    }
                }
            });
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public final void onCompanionResult(TripRecorder.TripEvent event, int code, String error, String message) {
        // Handles every companion answer on the main thread, including local failures reported as
        // code 400.
        String detail = message;
        // Cleared first so a drain started below can send the next entry.
        companionBusy = false;
        if (!closed && companionOutbox != null) {
            CompanionOutbox.DeliveryStatus outcome = CompanionOutbox.classify(code, error);
            String kind;
            if ("upload_media".equals(event.type)) {
                kind = "photo";
            } else {
                kind = event.getParamOrDefault("type", "message");
            }
            // The waiting callback is taken out before the switch, so each caller is answered at
            // most once.
            ActionCallback callback = companionCallbacks.remove(event.getParamOrDefault("cid", ""));
            // 0: accepted; 1 and 2: try again later; anything else: refused for good.
            switch (outcome.ordinal()) {
                case 0: {
                    Log.i(TAG, "companion " + kind + " added to " + event.tripId);
                    // Accepted: retries and the offline flag reset, the staged photo is deleted,
                    // the queue is saved and the next entry is sent.
                    companionOutbox.save(event);
                    companionRetries = 0;
                    companionOffline = false;
                    deleteUploadedFile(event);
                    saveCompanion();
                    if (callback != null) {
                        callback.onDone(true, null);
                    }
                    for (TripListener l : listeners) {
                        l.onItemsChanged();
                    }
                    publishCompanionPending();
                    drainCompanion();
                    break;
                }
                case 1:
                case 2: {
                    // Retryable: the entry stays queued with one more attempt, the caller hears
                    // "queued_offline", and a single retry is scheduled after retryDelay.
                    event.uploadAttempts++;
                    companionRetries++;
                    companionOffline = true;
                    saveCompanion();
                    long delay = CompanionOutbox.retryDelay(outcome, companionRetries);
                    Log.i(TAG, "companion " + kind + " not sent (" + code + " " + error + "), retry in "
                            + delay / 1000L + " s");
                    if (callback != null) {
                        callback.onDone(true, "queued_offline");
                    }
                    publishCompanionPending();
                    mainHandler.removeCallbacks(companionRetryTask);
                    mainHandler.postDelayed(companionRetryTask, delay);
                    return;
                }
                default: {
                    Log.w(TAG, "companion " + kind + " refused for good: " + code + " " + error + " " + message);
                    companionOutbox.save(event);
                    companionOffline = false;
                    saveCompanion();
                    // An empty message falls back to the error code for the reason listeners see.
                    if (message == null || message.isEmpty()) {
                        detail = error;
                    }
                    if ("upload_media".equals(event.type)) {
                        File file = new File(event.getParamOrDefault("path", ""));
                        long takenAt = parseLongOr(event.getParam("t"), 0L);
                        boolean inGallery = "1".equals(event.getParam("in_gallery"));
                        String reason = detail;
                        // A refused photo is kept in the gallery before its staged copy goes.
                        ioExecutor.execute(() -> {
                            // A photo already in the gallery counts as saved without copying;
                            // otherwise it is copied only if the staged file still exists. The
                            // staged file is deleted in both cases.
                            boolean saved = inGallery || file.isFile() && TripSharePhoto.saveToGallery(appContext, file, takenAt);
                            file.delete();
                            mainHandler.post(() -> {
                                for (TripListener l : listeners) {
                                    l.onCompanionRefused(kind, reason, saved);
                                }
                                if (callback != null) {
                                    callback.onDone(false, "refused_told");
                                }
                            });
                        });
                    } else {
                        for (TripListener l : listeners) {
                            l.onCompanionRefused(kind, detail, false);
                        }
                        if (callback != null) {
                            callback.onDone(false, "refused_told");
                        }
                    }
                    publishCompanionPending();
                    drainCompanion();
                    return;
                }
            }
        }
    }

    public void setTripListed(String id, boolean listedNow, boolean consent, ActionCallback onDone) {
        // Works on any trip id; the own listing flag follows only when the id is the running
        // trip's and the server value differs.
        if (id != null && !id.isEmpty()) {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "set_listed");
                body.put("trip_id", id);
                body.put("listed", listedNow);
                if (consent) {
                    body.put("consent", true);
                }
            } catch (JSONException e) {
                if (onDone != null) {
                    onDone.onDone(false, e.getMessage());
                }
                return;
            }
            hub.postTrip(body, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    boolean serverListed = json.optBoolean("listed", listedNow);
                    if (serverListed) {
                        statePrefs.edit().putBoolean("listing_consent_ack", true).apply();
                    }
                    if (id.equals(tripId) && serverListed != listed) {
                        listed = serverListed;
                        persistState(false);
                        for (TripListener l : listeners) {
                            l.onListedChanged(listed);
                        }
                    }
                    if (onDone != null) {
                        onDone.onDone(true, null);
                    }
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    if ("consent_required".equals(error)) {
                        if (onDone != null) {
                            onDone.onDone(false, "consent_required");
                        }
                    } else if (onDone != null) {
                        onDone.onDone(false, message);
                    }
                }
            });
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public void deleteItem(String itemId, Runnable onDone, Consumer<String> onError) {
        // Direct call. On success every local item with that id is removed, iterating backward so
        // removals do not skip entries.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "delete_item");
            body.put("item_id", itemId);
        } catch (JSONException e) {
            return;
        }
        hub.postTrip(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (itemId.equals(items.get(i).optString("id"))) {
                        items.remove(i);
                    }
                }
                for (TripListener l : listeners) {
                    l.onItemsChanged();
                }
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {
                if (onError != null) {
                    onError.accept(message);
                }
            }
        });
    }

    public final void onLocationFix(Location location) {
        // Null fixes are ignored; lastLat and lastLon update even when no trip is running.
        if (location != null) {
            lastLat = location.getLatitude();
            lastLon = location.getLongitude();
            lastFixAt = System.currentTimeMillis();
            if (recorder != null) {
                // Altitude is converted through MslAltitudeHelper when present, else NaN; the fix
                // time falls back to the wall clock when the location has none.
                double alt = location.hasAltitude() ? MslAltitudeHelper.getAltitudeMeters(location) : Double.NaN;
                long time = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
                // Without a filter estimate the sample uses the raw altitude, accuracy 4.0 and
                // segment 0.
                AltitudeFilter.AltitudeEstimate est = elevation != null
                        ? elevation.estimate(SystemClock.elapsedRealtime()) : null;
                float speed = location.hasSpeed() ? location.getSpeed() : Float.NaN;
                float bearing = location.hasBearing() ? location.getBearing() : Float.NaN;
                float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
                recorder.addSample(new TripTrackRecorder.LocationSample(location.getLatitude(), location.getLongitude(),
                        alt, speed, bearing, accuracy, time, est != null ? est.altitude : alt,
                        est != null ? est.accuracy : 4.0, est != null ? est.segment : 0));
                // New points move into the outbox at once, so the next push, persistState or
                // saveOutbox includes them.
                if (recorder.getPointCount() > 0 && outbox != null) {
                    outbox.addPoints(recorder.drainPending());
                }
            }
        }
    }

    public void setGpxLibrary(GpxLibraryHook hook) {
        gpxLibrary = hook;
    }

    public final void deleteUploadedFile(TripRecorder.TripEvent event) {
        // Only staged photos have a file to delete here.
        if (!"upload_media".equals(event.type)) {
            return;
        }
        File file = new File(event.getParamOrDefault("path", ""));
        ioExecutor.execute(file::delete);
    }

    // region Outbox pump

    public final void handleOutboxSuccess(TripRecorder.TripEvent event, JSONObject json) {
        // The intent leaves the queue before the per-type handling; the start case may put it
        // back.
        outbox.removeEvent(event);
        switch (event.type) {
            case "set_listed": {
                // The server's answer wins; a missing "listed" keeps the local value.
                boolean serverListed = json.optBoolean("listed", listed);
                if (serverListed != listed) {
                    listed = serverListed;
                    for (TripListener l : listeners) {
                        l.onListedChanged(listed);
                    }
                }
                // Listing opens chat unless the rider already chose, the same rule setListed
                // applies.
                if (listed && !chatExplicit && !chatOn) {
                    chatOn = true;
                    notifyChatChanged();
                }
                if (listed) {
                    statePrefs.edit().putBoolean("listing_consent_ack", true).apply();
                }
                persistState(false);
                break;
            }
            case "upload_media":
            case "add_item": {
                // The returned item is merged by id; listeners get both the single item and a list
                // refresh.
                JSONObject item = json.optJSONObject("item");
                if (item != null) {
                    upsertItem(item);
                    for (TripListener l : listeners) {
                        l.onItemAdded(item);
                        l.onItemsChanged();
                    }
                }
                break;
            }
            case "clear_route":
            case "set_route":
                // Set and clear share handling; a missing route in the answer clears the local
                // one.
                applyRoute(json.optJSONObject("route"));
                break;
            case "end":
            case "discard": {
                // The hub's library copy of the ended trip gets the ridden-track mark.
                String gpxId = json.optString("library_gpx_id", "");
                if (!gpxId.isEmpty()) {
                    String eventTripId = event.tripId;
                    markLibraryProgress(gpxId, eventTripId == null ? tripId : eventTripId);
                }
                saveOutbox();
                // An end or discard of another trip (a kept one, or an unwanted server copy) leaves
                // the running trip alone.
                if (event.tripId.equals(tripId) || event.tripId.equals(localId)) {
                    resetTrip(true);
                }
                break;
            }
            case "start": {
                // Adopted only for the trip still waiting on its start: not idle, no server id
                // yet, and a matching local id. The ids and URLs are stored and a snapshot is
                // written.
                if (state != TripState.IDLE && tripId == null && localId.equals(event.tripId)) {
                    lastStartError = null;
                    tripId = json.optString("trip_id", null);
                    token = json.optString("token", null);
                    shareUrl = json.optString("share_url", null);
                    quickAddUrl = json.optString("quick_add_url", null);
                    if (tripId != null && !tripId.isEmpty()) {
                        persistState(true);
                        for (TripListener l : listeners) {
                            l.onStateChanged(state);
                        }
                        // With the id known, items, the chat key and the chat flags are loaded for
                        // the new trip.
                        refreshItems();
                        refreshSeen();
                        JSONObject started = json.optJSONObject("trip");
                        if (started != null) {
                            applyChat(started.optJSONObject("chat"));
                        }
                        break;
                    }
                    // No id in the answer: put the start back and retry.
                    outbox.recordEvent(event);
                    scheduleRetry();
                    return;
                }
                // The local trip was dropped while the start was in flight: discard the server's copy.
                String adopt = json.optString("trip_id", "");
                Log.i(TAG, "start answered for a trip given up on this unit: discarding " + adopt);
                // A discard with keep_gpx 0 is queued only when the answer holds a 24-character
                // id; otherwise there is nothing to discard.
                if (adopt.length() == 24) {
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("keep_gpx", "0");
                    outbox.recordEvent(new TripRecorder.TripEvent("discard", adopt, System.currentTimeMillis(), params));
                }
                saveOutbox();
                publishPending();
                pumpOutbox();
                return;
            }
            case "set_chat":
                applyChat(json.optJSONObject("chat"));
                break;
            default:
                break;
        }
        // Shared tail: viewers from the answer, save, report, then pump the next intent.
        updateViewers(json.optInt("viewers", viewers));
        saveOutbox();
        publishPending();
        pumpOutbox();
    }

    // endregion

    public void setPlaceSink(PlaceSink sink) {
        placeSink = sink;
    }

    public void destroy() {
        // closed goes first so callbacks arriving later start no work. The state and companion
        // writes are submitted before shutdown, which still runs submitted tasks; GuardedExecutor
        // drops anything submitted after it.
        closed = true;
        mainHandler.removeCallbacksAndMessages(null);
        persistState(false);
        saveCompanion();
        listeners.clear();
        ioExecutor.shutdown();
    }

    public final void handleOutboxFailure(TripRecorder.TripEvent event, String message, int code, String error) {
        // Start failures keep the error for logging; repeated transport failures are logged only
        // on the first attempt.
        if ("start".equals(event.type)) {
            lastStartError = code + " " + error + " " + message;
            if (event.uploadAttempts == 0 || code != 0) {
                Log.i(TAG, "start not accepted (attempt " + (event.uploadAttempts + 1) + "): " + lastStartError);
            }
            // The start belongs to a trip this unit no longer runs.
            if (state == TripState.IDLE || tripId != null || !localId.equals(event.tripId)) {
                outbox.removeEvent(event);
                saveOutbox();
                pumpOutbox();
                return;
            }
        }
        // Code 0 (no answer), 429 and 5xx are retried with backoff; any other code refuses the
        // intent.
        if (code != 0 && code != 429 && code < 500) {
            // A dead login is not a verdict on the intent: keep it until signed in again.
            if (code == 401 && needsReauth()) {
                // No retry is scheduled and the intent stays at the head until a pump runs with a
                // stored token.
                publishPending();
                return;
            }
            Log.w(TAG, "intent " + event.type + " refused: " + code + " " + error + " " + message);
            switch (event.type) {
                case "set_listed":
                    // A refused listing means unlisted. With consent_required the stored consent
                    // is also cleared, listeners get onConsentReset, and chat closes unless the
                    // rider set it explicitly.
                    outbox.removeEvent(event);
                    if ("consent_required".equals(error)) {
                        listed = false;
                        if (!chatExplicit && chatOn) {
                            chatOn = false;
                            notifyChatChanged();
                        }
                        statePrefs.edit().putBoolean("listing_consent_ack", false).apply();
                        persistState(false);
                        for (TripListener l : listeners) {
                            l.onListedChanged(false);
                            l.onConsentReset();
                        }
                        saveOutbox();
                        pumpOutbox();
                        return;
                    }
                    listed = false;
                    persistState(false);
                    for (TripListener l : listeners) {
                        l.onListedChanged(false);
                    }
                    break;
                case "clear_route":
                case "set_route":
                    // A refused route is dropped with its staged file; the local summary clears
                    // only if no other route change is queued.
                    outbox.removeEvent(event);
                    if ("set_route".equals(event.type)) {
                        File file = new File(event.getParamOrDefault("path", ""));
                        ioExecutor.execute(file::delete);
                    }
                    if (!hasRouteIntent()) {
                        route = null;
                        persistState(false);
                        for (TripListener l : listeners) {
                            l.onRouteChanged();
                        }
                    }
                    break;
                case "resume":
                case "pause": {
                    // A refused pause or resume is dropped; only trip_not_live or 404 means the
                    // trip itself is over, which then ends it after a status read.
                    outbox.removeEvent(event);
                    if (!"trip_not_live".equals(error) && code != 404) {
                        break;
                    }
                    refreshTripThen(code == 404 ? "not_found" : "trip_not_live", "");
                    return;
                }
                case "end":
                case "discard":
                    // A refused end or discard still finishes the trip here, keeping the rest of
                    // the queue; one for another trip leaves the running trip alone.
                    outbox.removeEvent(event);
                    // The save happens before the reset so the trimmed queue is written first.
                    saveOutbox();
                    if (event.tripId.equals(tripId) || event.tripId.equals(localId)) {
                        resetTrip(true);
                    }
                    pumpOutbox();
                    return;
                case "start":
                    // On trip_active_elsewhere the local trip keeps running and listeners get the
                    // other unit's name; forceClaim can then queue a new start. Any other refusal
                    // resets the trip, clearing the whole outbox.
                    outbox.removeEvent(event);
                    saveOutbox();
                    if ("trip_active_elsewhere".equals(error)) {
                        for (TripListener l : listeners) {
                            l.onActiveElsewhere(textAfterOn(message));
                        }
                    } else {
                        resetTrip(false);
                        for (TripListener l : listeners) {
                            l.onStartRefused(message, error);
                        }
                    }
                    return;
                default:
                    outbox.removeEvent(event);
                    break;
            }
            saveOutbox();
            pumpOutbox();
            return;
        }
        // Retryable: one more attempt is counted, the queue saved and a backoff scheduled; the
        // intent stays at the head.
        event.uploadAttempts++;
        saveOutbox();
        scheduleRetry();
    }

    public boolean setRoute(RouteChoice choice) {
        // Returns false without a running trip, while ENDING, without a choice, or when the points
        // are unusable; true means staging started, not that the route was queued.
        if (isTripActive() && outbox != null && state != TripState.ENDING && choice != null) {
            List points = RouteGeometry.parse(choice.points);
            if (!RouteGeometry.isUsable(points)) {
                return false;
            }
            String name = choice.name;
            String source = "nav";
            if (!"nav".equals(choice.source)) {
                source = "gpx";
            }
            // A newer route request supersedes this one while it is being staged.
            int generation = ++routeGeneration;
            // Named by the current millisecond; cleanRouteFiles later deletes any route_*.json no
            // queued intent refers to.
            File file = new File(storageDir, "route_" + System.currentTimeMillis() + ".json");
            // Listeners see a pending summary at once, using the choice's own length and no point
            // count.
            route = routeInfo(name, choice.lengthM, 0, null, true);
            persistState(false);
            for (TripListener l : listeners) {
                l.onRouteChanged();
            }
            String routeSource = source;
            ioExecutor.execute(() -> {
                List simplified = RouteGeometry.simplify(points, 3000);
                String data = routeToJson(name, routeSource, simplified);
                boolean staged = false;
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                    staged = true;
                } catch (IOException e) {
                    Log.w(TAG, "route stage failed: " + e.getMessage());
                    file.delete();
                }
                // Point count and length come from the simplified route that is uploaded, not the
                // original choice.
                int size = simplified.size();
                double length = RouteGeometry.lengthMeters(simplified);
                final boolean ok = staged;
                mainHandler.post(() -> {
                    // Queued only if staging worked, no newer request came, and the trip still
                    // runs with an outbox; otherwise the staged file is deleted.
                    if (ok && generation == routeGeneration && isTripActive() && outbox != null) {
                        // Older route intents and their files go first, so at most one route
                        // change waits in the queue.
                        dropStaleRouteIntents();
                        Map<String, String> params = new LinkedHashMap<>();
                        params.put("path", file.getPath());
                        params.put("name", name);
                        outbox.recordEvent(new TripRecorder.TripEvent("set_route", currentKey(),
                                System.currentTimeMillis(), params));
                        route = routeInfo(name, length, size, null, true);
                        persistState(false);
                        for (TripListener l : listeners) {
                            l.onRouteChanged();
                        }
                        pumpOutbox();
                        return;
                    }
                    file.delete();
                });
            });
            return true;
        }
        return false;
    }

    public void retryNow() {
        // Manual retry: resets both backoffs, pumps both queues, and reloads items if they never
        // loaded.
        retryCount = 0;
        pumpOutbox();
        if (isTripActive() && !itemsLoaded) {
            refreshItems();
        }
        companionRetries = 0;
        mainHandler.removeCallbacks(companionRetryTask);
        drainCompanion();
    }

    public void setRouteProvider(RouteProvider provider) {
        routeProvider = provider;
    }

    public void discardTrip(boolean keepGpx) {
        // Needs a running trip. Without a server id the trip is dropped locally; otherwise the
        // last points move to the outbox and the trip enters ENDING.
        if (isTripActive() && recorder != null && outbox != null) {
            if (state != TripState.ENDING) {
                recorder.finish();
            }
            if (tripId == null) {
                dropUnsentTrip("discard", keepGpx);
                return;
            }
            outbox.addPoints(recorder.drainPending());
            transitionTo(TripState.ENDING);
            TripTrackRecorder.TripSummary summary = recorder.getSummary();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("keep_gpx", keepGpx ? "1" : "0");
            // The GPX upload is recorded before the discard, both under the same key, once the io
            // export has finished.
            if (keepGpx) {
                exportGpx(path -> {
                    if (path != null) {
                        Map<String, String> gpxParams = new LinkedHashMap<>();
                        gpxParams.put("path", path);
                        gpxParams.put("points", String.valueOf(summary.pointCount));
                        outbox.recordEvent(new TripRecorder.TripEvent("upload_gpx", currentKey(),
                                System.currentTimeMillis(), gpxParams));
                    }
                    outbox.recordEvent(new TripRecorder.TripEvent("discard", currentKey(),
                            System.currentTimeMillis(), params));
                    persistState(true);
                    pumpOutbox();
                });
                return;
            }
            outbox.recordEvent(new TripRecorder.TripEvent("discard", currentKey(), System.currentTimeMillis(), params));
            persistState(true);
            pumpOutbox();
        }
    }

    public void onForeground() {
        // Coming back to the foreground resets both backoffs, re-reads the trip status and tries
        // both queues at once.
        if (closed) {
            return;
        }
        retryCount = 0;
        mainHandler.removeCallbacks(retryTask);
        refreshStatus();
        pumpOutbox();
        companionRetries = 0;
        mainHandler.removeCallbacks(companionRetryTask);
        drainCompanion();
    }

    public final void transitionTo(TripState newState) {
        // Nothing happens for the same state. Only the state name is written here; listeners hear
        // onStateChanged and, for IDLE, onIdle.
        if (state != newState) {
            state = newState;
            String name = newState.name();
            ioExecutor.execute(() -> statePrefs.edit().putString("state", name).commit());
            for (TripListener l : listeners) {
                l.onStateChanged(newState);
            }
            if (newState == TripState.IDLE) {
                for (TripListener l : listeners) {
                    l.onIdle();
                }
            }
        }
    }

    public void discardTripOnServer(String id, boolean keepGpx, Runnable onDone, Consumer<String> onError) {
        // Direct discard of any trip by id, outside the outbox; on success the library copy is
        // marked.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "discard");
            body.put("trip_id", id);
            body.put("keep_gpx", keepGpx);
        } catch (JSONException e) {
            return;
        }
        hub.postTrip(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                markLibraryProgress(json.optString("library_gpx_id", ""), id);
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {
                if (onError != null) {
                    onError.accept(message);
                }
            }
        });
    }

    public final void updateViewers(int count) {
        // Restarts the push timer when the trip becomes watched or unwatched. Example: 0 to 3
        // viewers while LIVE brings the next push from up to 30 s away to 10 s.
        int previous = viewers;
        if (count != previous) {
            boolean wasWatched = previous > 0;
            viewers = count;
            for (TripListener l : listeners) {
                l.onViewers(count);
            }
            // Watched trips push faster: restart the push timer when that flips.
            if (state == TripState.LIVE && wasWatched != (count > 0)) {
                mainHandler.removeCallbacks(pushTask);
                mainHandler.postDelayed(pushTask, pollIntervalMs());
            }
        }
    }

    public final void sendLifecycle(String type) {
        if (outbox == null) {
            return;
        }
        // Points recorded before the change leave the recorder first; startTimers then swaps the
        // push timer for the pause timer or back.
        outbox.addPoints(recorder.drainPending());
        Map<String, String> params = new LinkedHashMap<>();
        params.put("t", String.valueOf(System.currentTimeMillis()));
        outbox.recordEvent(new TripRecorder.TripEvent(type, currentKey(), System.currentTimeMillis(), params));
        persistState(true);
        startTimers();
        pumpOutbox();
    }

    /** Local pause: stop recording and tell the hub. */
    public void pause() {
        // Only from LIVE with a recorder; the local state changes before the hub hears of it.
        if (state == TripState.LIVE) {
            if (recorder != null) {
                recorder.pause();
                transitionTo(TripState.PAUSED);
                sendLifecycle("pause");
            }
        }
    }

    public final boolean needsReauth() {
        // No session or no stored token means hub calls cannot succeed, so the pumps hold the
        // queues instead of counting retries.
        return session == null || !session.hasStoredToken();
    }

    /** Drops queued route changes (and their staged files) before a newer one. */
    public final void dropStaleRouteIntents() {
        // Iterates over a copy because removeEvent changes the outbox's list.
        if (outbox == null) {
            return;
        }
        ArrayList<TripRecorder.TripEvent> snapshot = new ArrayList<>(outbox.getEvents());
        for (TripRecorder.TripEvent event : snapshot) {
            if (!"set_route".equals(event.type) && !"clear_route".equals(event.type)) {
                continue;
            }
            if ("set_route".equals(event.type)) {
                File file = new File(event.getParamOrDefault("path", ""));
                ioExecutor.execute(file::delete);
            }
            outbox.removeEvent(event);
        }
        saveOutbox();
    }

    public int getCompanionPendingCount() {
        // Counts only entries of the signed-in account.
        if (companionOutbox != null) {
            return companionOutbox.countPending(session != null ? session.getUserId() : null);
        }
        return 0;
    }

    // region Queued actions

    /**
     * Start a trip; the intent is queued and pumped immediately.
     *
     * @param forceClaim true when replacing a trip this user runs on another unit
     * @param chatOn     the rider's chat toggle; null leaves the server default
     */
    public boolean startTrip(String rawTitle, JSONObject priv, boolean forceClaim, Boolean chatOn) {
        // Only from IDLE, while active and before destroy, with a valid token; false in every
        // other case.
        if (!closed && state == TripState.IDLE && active) {
            if (session != null && session.hasValidToken()) {
                title = rawTitle != null ? rawTitle.trim() : "";
                privacy = priv == null ? new JSONObject() : priv;
                startedAt = System.currentTimeMillis();
                // Long.toHexString(255) gives "ff"; current millisecond times give about 11 hex
                // characters.
                localId = Long.toHexString(startedAt);
                tripId = null;
                token = null;
                shareUrl = null;
                quickAddUrl = null;
                viewers = 0;
                listed = false;
                // A null toggle leaves chat off locally, not explicit, and sends no chat param, so
                // the server decides.
                this.chatOn = chatOn != null && chatOn;
                chatExplicit = chatOn != null;
                recorder = new TripTrackRecorder();
                recorder.start();
                // The outbox always lives in the same file; intents kept from the previous trip stay
                // queued ahead of the new start. Only those with a server id can still be sent; the
                // rest would wait for a start that never comes, blocking the new one.
                if (outbox == null) {
                    outbox = new TripRecorder(new File(storageDir, "outbox.txt"));
                }
                outbox.events.removeIf(e -> e.tripId == null || e.tripId.length() != 24);
                Map<String, String> params = new LinkedHashMap<>();
                params.put("title", title);
                params.put("privacy", privacy.toString());
                params.put("t", String.valueOf(startedAt));
                if (forceClaim) {
                    params.put("force_claim", "1");
                }
                if (chatOn != null) {
                    params.put("chat", chatOn ? "1" : "0");
                }
                // The start is keyed by the local id; handleOutboxSuccess matches its answer
                // against localId.
                outbox.recordEvent(new TripRecorder.TripEvent("start", localId, startedAt, params));
                // LIVE is set before persistState so the saved state reads LIVE and the snapshot
                // gets written.
                transitionTo(TripState.LIVE);
                persistState(true);
                startTimers();
                pumpOutbox();
                return true;
            }
        }
        return false;
    }

    // endregion

    /** Drops the queued intents of the local trip and their staged files. */
    public final void clearLocalTrip() {
        if (outbox != null) {
            // Removes the local trip's intents; their staged files are deleted on the io thread,
            // but only paths inside storageDir.
            if (localId != null && !localId.isEmpty()) {
                List<TripRecorder.TripEvent> removed = outbox.removeEventsForTrip(localId);
                String prefix = storageDir.getPath() + File.separator;
                ioExecutor.execute(() -> {
                    for (TripRecorder.TripEvent event : removed) {
                        String path = event.getParam("path");
                        if (path != null && path.startsWith(prefix)) {
                            new File(path).delete();
                        }
                    }
                });
                saveOutbox();
            }
        }
    }

    public List getCompanionPending() {
        // No queue gives an empty list.
        if (companionOutbox == null) {
            return new ArrayList<>();
        }
        return companionOutbox.findAll(session != null ? session.getUserId() : null);
    }

    public void fetchChat() {
        // Re-keys the chat first so the fetch targets the trip shown now.
        refreshSeen();
        String key = chat.getKey();
        if (key != null && !closed) {
            // A fetch is already running: mark a follow-up instead of sending a second request.
            if (chatFetching) {
                chatRepoll = true;
                return;
            }
            chatFetching = true;
            chatRepoll = false;
            // Asks only for messages after the buffer's watermark.
            hub.getTrip("action=chat&trip_id=" + key + "&after=" + chat.getWatermark(), new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Answers for a trip no longer shown are ignored; the key switch already reset
                    // chatFetching.
                    if (key.equals(chat.getKey())) {
                        chatFetching = false;
                        JSONArray messages = json.optJSONArray("messages");
                        JSONObject chatJson = json.optJSONObject("chat");
                        chat.applyPage(messages, json.optJSONArray("gone"),
                                chatJson != null ? chatJson.optLong("seq", -1L) : -1L);
                        if (chatJson != null) {
                            // While recording, the server's flags replace the local ones when they
                            // differ; for a companion trip the chat object goes into the cached
                            // trip.
                            if (isTripActive()) {
                                boolean enabled = chatJson.optBoolean("enabled", chatOn);
                                boolean explicit = chatJson.optBoolean("explicit", chatExplicit);
                                // A queued set_chat wins over what the server still says.
                                if ((outbox == null || !outbox.hasEvent("set_chat"))
                                        && (enabled != chatOn || explicit != chatExplicit)) {
                                    chatOn = enabled;
                                    chatExplicit = explicit;
                                    persistState(false);
                                }
                            } else if (currentTrip != null) {
                                try {
                                    currentTrip.put("chat", chatJson);
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                        notifyChatChanged();
                        // Another page follows at once when a repoll was requested or the page
                        // came back full.
                        if (chatRepoll || TripEventBuffer.isFullPage(messages)) {
                            fetchChat();
                        }
                    }
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    if (key.equals(chat.getKey())) {
                        chatFetching = false;
                        // After a failure a pending repoll is retried in 5 s; otherwise fetching
                        // waits for the next trigger.
                        if (chatRepoll) {
                            mainHandler.postDelayed(TripShareManager.this::fetchChat, 5000L);
                        }
                    }
                }
            });
        }
    }

    public List<TripRecorder.TripEvent> getPendingUploadItems() {
        // Queued items and photos, read from the current outbox.
        List<TripRecorder.TripEvent> pending = new ArrayList<>();
        if (outbox != null) {
            for (TripRecorder.TripEvent event : outbox.getEvents()) {
                if (!"add_item".equals(event.type) && !"upload_media".equals(event.type)) {
                    continue;
                }
                pending.add(event);
            }
        }
        return pending;
    }

    /** Deletes staged route files no queued intent refers to. */
    public final void cleanRouteFiles() {
        // Referenced paths are collected on the main thread; the directory scan and deletes run on
        // the io thread.
        Set<String> referenced = new HashSet<>();
        for (TripRecorder.TripEvent event : outbox.getEvents()) {
            if ("set_route".equals(event.type)) {
                referenced.add(event.getParamOrDefault("path", ""));
            }
        }
        ioExecutor.execute(() -> {
            File[] files = storageDir.listFiles((dir, name) -> name.startsWith("route_") && name.endsWith(".json"));
            if (files != null) {
                for (File file : files) {
                    if (!referenced.contains(file.getPath())) {
                        file.delete();
                    }
                }
            }
        });
    }

    /**
     * End the trip. Recording stops, the track is exported for upload and the
     * end intent carries the rider's decisions and final stats.
     */
    public void finishTrip(boolean keep, boolean keepGpx, boolean makePublic, boolean revealNow) {
        // Only while active and not yet ENDING, so a second call does nothing.
        if (isTripActive() && recorder != null && outbox != null) {
            if (state != TripState.ENDING) {
                recorder.finish();
                // No server id: the trip never reached the hub, so it is dropped locally, with the
                // GPX kept in the library if asked.
                if (tripId == null) {
                    dropUnsentTrip("finish", keepGpx);
                    return;
                }
                outbox.addPoints(recorder.drainPending());
                transitionTo(TripState.ENDING);
                // Stats are frozen now and travel with the end intent as final_stats.
                TripTrackRecorder.TripSummary summary = recorder.getSummary();
                Map<String, String> params = new LinkedHashMap<>();
                params.put("t", String.valueOf(System.currentTimeMillis()));
                params.put("keep", keep ? "1" : "0");
                params.put("keep_gpx", keepGpx ? "1" : "0");
                params.put("visibility", makePublic ? "public" : "private");
                params.put("reveal_now", revealNow ? "1" : "0");
                params.put("final_stats", statsToJson(summary).toString());
                // The GPX upload is recorded before the end under the same key once the io export
                // is done; a failed export queues the end alone.
                exportGpx(path -> {
                    if (path != null) {
                        Map<String, String> gpxParams = new LinkedHashMap<>();
                        gpxParams.put("path", path);
                        gpxParams.put("points", String.valueOf(summary.pointCount));
                        outbox.recordEvent(new TripRecorder.TripEvent("upload_gpx", currentKey(),
                                System.currentTimeMillis(), gpxParams));
                    }
                    outbox.recordEvent(new TripRecorder.TripEvent("end", currentKey(), System.currentTimeMillis(), params));
                    persistState(true);
                    pumpOutbox();
                });
            }
        }
    }

    /** Writes the trip state on the io thread; the recorder snapshot too when asked or while recording. */
    public final void persistState(boolean snapshotTrack) {
        // Values are copied on the main thread so the io write sees one consistent set even if
        // fields change meanwhile; lastTouch marks the write for pollTask.
        lastTouch = System.currentTimeMillis();
        String stateName = state.name();
        String tId = tripId;
        String tok = token;
        String shUrl = shareUrl;
        String qUrl = quickAddUrl;
        String ttl = title;
        String priv = privacy.toString();
        String lId = localId;
        long started = startedAt;
        boolean lst = listed;
        boolean cOn = chatOn;
        boolean cExplicit = chatExplicit;
        JSONObject rt = route;
        String routeStr = rt != null ? rt.toString() : null;
        ioExecutor.execute(() -> statePrefs.edit()
                .putString("state", stateName)
                .putString("trip_id", tId)
                .putString("token", tok)
                .putString("share_url", shUrl)
                .putString("quick_add_url", qUrl)
                .putString("title", ttl)
                .putString("privacy", priv)
                .putBoolean("listed", lst)
                .putBoolean("chat_on", cOn)
                .putBoolean("chat_explicit", cExplicit)
                .putString("route", routeStr)
                .putLong("started_at", started)
                .putString("local_id", lId)
                .commit());
        // The outbox text is written with each state write.
        saveOutbox();
        // The recorder snapshot is written when asked or while LIVE or PAUSED.
        if (recorder != null && (snapshotTrack || state == TripState.LIVE || state == TripState.PAUSED)) {
            TripTrackRecorder.TripSnapshot snap = recorder.snapshot();
            if (snap != null) {
                File snapshotFile = new File(storageDir, "recorder.snap");
                snapshotRef.set(snap);
                ioExecutor.execute(() -> {
                    // A newer snapshot is queued behind this one: skip the stale write.
                    if (snapshotRef.get() != snap) {
                        return;
                    }
                    TripRecorder.writeAtomically(snapshotFile, writer -> TripFileCodec.writeTrip(snap, writer));
                    // The slot is cleared only if no newer snapshot replaced it meanwhile.
                    snapshotRef.compareAndSet(snap, null);
                });
            }
        }
    }

    /** Points the chat buffer at the current trip, restoring its read mark. */
    public final void refreshSeen() {
        // Local ids never key the chat: anything not 24 characters long becomes null, which
        // empties the chat. switchKey loads the stored read mark, and a real switch resets the
        // fetch flags.
        String key = chatTripId();
        if (key != null && key.length() != 24) {
            key = null;
        }
        if (chat.switchKey(key, key != null ? chatPrefs.getLong("seen_".concat(key), 0L) : 0L)) {
            chatFetching = false;
            chatRepoll = false;
            notifyChatChanged();
        }
    }

    /** Watched trips push every 10 s, unwatched ones every 30 s. */
    public final long pollIntervalMs() {
        // Any viewer at all gives the faster 10 s interval.
        if (viewers > 0) {
            return 10000L;
        }
        return 30000L;
    }

    /** Keeps only the current trip's chat read mark. */
    public final void saveChatSeen() {
        // Without a chat key nothing is saved; on the io thread the marks of other trips are
        // removed and this one written.
        String key = chat.getKey();
        if (key == null) {
            return;
        }
        long seen = chat.getReadMark();
        ioExecutor.execute(() -> {
            SharedPreferences.Editor editor = chatPrefs.edit();
            for (String k : chatPrefs.getAll().keySet()) {
                if (k.startsWith("seen_") && !k.equals("seen_" + key)) {
                    editor.remove(k);
                }
            }
            editor.putLong("seen_" + key, seen).commit();
        });
    }

    /** Queues a fresh start that claims the trip from whichever unit holds it. */
    public void forceClaim() {
        // Re-sends a start with the same local id and original start time plus force_claim; chat
        // goes along only if explicit. Local fields stay unchanged.
        if (state != TripState.IDLE && outbox != null && recorder != null) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("title", title);
            params.put("privacy", privacy.toString());
            params.put("t", String.valueOf(startedAt));
            params.put("force_claim", "1");
            if (chatExplicit) {
                params.put("chat", !chatOn ? "0" : "1");
            }
            outbox.recordEvent(new TripRecorder.TripEvent("start", localId, System.currentTimeMillis(), params));
            saveOutbox();
            pumpOutbox();
        }
    }

    public List getChatMessages() {
        return chat.getEntries();
    }

    public final void saveCompanion() {
        // Written on the io thread like the outbox.
        if (companionOutbox == null) {
            return;
        }
        String data = companionOutbox.getOutboxPath();
        File file = companionOutbox.getFile();
        ioExecutor.execute(() -> TripRecorder.writeText(file, data));
    }

    /** Server id once known, the local id before that. */
    public final String currentKey() {
        // Used as the key of each new intent, so intents queued before the start answer carry the
        // local id.
        if (tripId != null) {
            return tripId;
        }
        return localId;
    }

    public int getUnreadChatCount() {
        return chat.countNewFromOthers();
    }

    /** Caches the companion trip for this account, or clears the cache. */
    public final void saveTripCache(JSONObject trip) {
        // A null trip clears the companion prefs entirely; otherwise the trip is stored with the
        // time and user id restoreCompanion checks.
        String data = trip != null ? trip.toString() : null;
        String uid = session != null ? session.getUserId() : null;
        long now = System.currentTimeMillis();
        ioExecutor.execute(() -> {
            SharedPreferences.Editor editor = companionPrefs.edit();
            if (data == null) {
                editor.clear();
            } else {
                editor.putString("trip", data).putLong("seen_at", now).putString("uid", uid == null ? "" : uid);
            }
            editor.commit();
        });
    }

    public void updateItem(String itemId, String text, Boolean hidden, JSONObject loc, Runnable onDone,
            Consumer<String> onError) {
        // Direct update sending only the fields given. The answer is merged into local items only
        // while an own trip runs; listeners are told either way.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "update_item");
            body.put("item_id", itemId);
            if (text != null) {
                body.put("text", text);
            }
            if (hidden != null) {
                body.put("hidden", hidden);
            }
            if (loc != null) {
                body.put("loc", loc);
            }
        } catch (JSONException e) {
            return;
        }
        hub.postTrip(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject item = json.optJSONObject("item");
                if (item != null && isTripActive()) {
                    upsertItem(item);
                }
                for (TripListener l : listeners) {
                    l.onItemsChanged();
                }
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {
                if (onError != null) {
                    onError.accept(message);
                }
            }
        });
    }

    public JSONObject getCompanionRoute() {
        // A route without a rev is treated as none.
        JSONObject routeJson = currentTrip != null ? currentTrip.optJSONObject("route") : null;
        if (routeJson != null && routeJson.optString("rev", "").length() > 0) {
            return routeJson;
        }
        return null;
    }

    public final void saveOutbox() {
        // Serialized on the main thread and written on the io thread; with one io thread the
        // writes land in call order, so the newest text is written last.
        if (outbox == null) {
            return;
        }
        String data = outbox.serialize();
        File file = outbox.getFile();
        ioExecutor.execute(() -> TripRecorder.writeText(file, data));
    }

    /** Writes the recorded track as .gpx.gz on the io thread; the callback gets its path or null. */
    public final void exportGpx(GpxPathCallback callback) {
        // Without a recorder the callback gets null at once; otherwise it gets the path, or null
        // on failure, on the main thread.
        if (recorder == null) {
            callback.onPathReady(null);
            return;
        }
        GpxFile gpx = recorder.toGpxTrack(defaultTitle());
        // Named by currentKey, so restoreEndingTrip finds a local-id export as
        // track_<localId>.gpx.gz.
        File file = new File(storageDir, "track_" + currentKey() + ".gpx.gz");
        ioExecutor.execute(() -> {
            String path = null;
            try {
                byte[] gpxBytes = GpxWriter.toGpxBytes(gpx);
                try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
                    out.write(gpxBytes);
                }
                path = file.getPath();
                Log.i(TAG, "trip GPX written: " + gpxBytes.length + " bytes \u2192 " + file.getName());
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "trip GPX write failed: " + e.getMessage());
                // A partly written file is deleted.
                file.delete();
            }
            String result = path;
            mainHandler.post(() -> callback.onPathReady(result));
        });
    }

    public JSONObject getCurrentTrip() {
        return currentTrip;
    }

    public String getCurrentTripId() {
        // Null without a companion trip or when it has no id.
        if (currentTrip != null) {
            return currentTrip.optString("id", null);
        }
        return null;
    }

    /** Post a chat message to the current trip. */
    public void postChat(String text, ActionCallback onDone) {
        // Re-keys the chat first and needs a chat key and non-blank text; the source is "unit"
        // while recording, else "phone".
        refreshSeen();
        String key = chat.getKey();
        String trimmed;
        if (text != null) {
            trimmed = text.trim();
        } else {
            trimmed = "";
        }
        if (key != null && !trimmed.isEmpty()) {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "chat_post");
                body.put("trip_id", key);
                body.put("text", trimmed);
                body.put("source", isTripActive() ? "unit" : "phone");
            } catch (JSONException e) {
                if (onDone != null) {
                    onDone.onDone(false, e.getMessage());
                }
                return;
            }
            hub.postTrip(body, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The posted message is added and marks the chat read only if it still shows
                    // that trip.
                    if (key.equals(chat.getKey())) {
                        chat.add(json.optJSONObject("message"));
                        saveChatSeen();
                        notifyChatChanged();
                    }
                    if (onDone != null) {
                        onDone.onDone(true, null);
                    }
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    if (onDone != null) {
                        onDone.onDone(false, errorReason(code, error, message));
                    }
                }
            });
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public void addItem(String type, double lat, double lon, String text, String locName, String locCategory,
            String hubId) {
        // Forwards with waypoint false.
        addItem(type, lat, lon, text, locName, locCategory, hubId, false);
    }

    public int getDelayMinutes() {
        // delay_min from the privacy settings, 0 when absent.
        return privacy.optInt("delay_min", 0);
    }

    /**
     * Delivers the outbox one step at a time: pending points first once the
     * trip has a server id, else the head intent. Nothing runs while a call is
     * in flight.
     */
    public void pumpOutbox() {
        // Nothing after destroy, during a call, or without a queue.
        if (!closed && !busy && outbox != null) {
            // Without a token nothing is sent; the queue only reports its size.
            if (needsReauth()) {
                publishPending();
                return;
            }
            TripRecorder.TripEvent head = outbox.getFirstEvent();
            boolean isStart = head != null && "start".equals(head.type);
            // Points go first once the trip has a server id, unless a start heads the queue, which
            // must go before anything else.
            if (tripId != null && !isStart && outbox.getPointCount() > 0) {
                pushPoints();
                return;
            }
            // Empty queue: just report.
            if (head == null) {
                publishPending();
                return;
            }
            String headTripId = head.tripId;
            boolean hasServerId = headTripId != null && headTripId.length() == 24;
            // Intents of a trip without a server id wait for the start.
            if (tripId == null && !isStart && !hasServerId) {
                // Stays at the head until the start answer supplies tripId.
                publishPending();
                return;
            }
            Log.v(TAG, "pump \u2192 " + head.type + " trip=" + head.tripId + " attempts=" + head.uploadAttempts);
            // sendIntent sets busy, directly or after a file read.
            sendIntent(head);
        }
    }

    public void addItem(String type, double lat, double lon, String text, String locName, String locCategory,
            String hubId, boolean waypoint) {
        // Forwards with no description, symbol or GPX category.
        addItem(type, lat, lon, text, locName, locCategory, hubId, waypoint, null, null, null);
    }

    public List<JSONObject> getItems() {
        // A copy, so callers cannot change the manager's list.
        return new ArrayList<>(items);
    }

    /** Sends the next companion entry for the signed-in account, one at a time. */
    public final void drainCompanion() {
        // One entry at a time, for the signed-in account; an empty queue clears the offline flag.
        if (!closed && !companionBusy && companionOutbox != null) {
            String uid = session != null ? session.getUserId() : null;
            TripRecorder.TripEvent next = companionOutbox.findFirst(uid);
            if (next == null) {
                companionOffline = false;
                return;
            }
            // Without a stored token nothing is sent and no retry is scheduled; refreshCompanion,
            // onForeground or retryNow start the next attempt.
            if (session != null && session.hasStoredToken()) {
                mainHandler.removeCallbacks(companionRetryTask);
                companionBusy = true;
                if ("upload_media".equals(next.type)) {
                    sendCompanionPhoto(next);
                    return;
                }
                sendCompanionItem(next);
            }
        }
    }

    public void addItem(String type, double lat, double lon, String text, String locName, String locCategory,
            String hubId, boolean waypoint, String description, String symbol, String gpxCategory) {
        // With no own trip but a known companion trip, the item goes to the companion queue
        // stamped with the current time.
        if (!isTripActive() && currentTrip != null) {
            addCompanionItem(type, lat, lon, 0L, text, locName, locCategory, hubId, waypoint, description, symbol,
                    gpxCategory, null);
            return;
        }
        // Own trip: queued unless ENDING; location fields are added only for type "location", and
        // empty optional strings are left out.
        if (isTripActive() && outbox != null && state != TripState.ENDING) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("type", type);
            params.put("t", String.valueOf(System.currentTimeMillis()));
            params.put("lat", String.valueOf(lat));
            params.put("lon", String.valueOf(lon));
            params.put("text", text != null ? text : "");
            if ("location".equals(type)) {
                params.put("loc_name", locName != null ? locName : "");
                params.put("loc_category", locCategory != null ? locCategory : "");
                if (hubId != null) {
                    params.put("loc_hub_id", hubId);
                }
                if (waypoint) {
                    params.put("loc_waypoint", "1");
                }
                if (description != null && !description.isEmpty()) {
                    params.put("loc_desc", description);
                }
                if (symbol != null && !symbol.isEmpty()) {
                    params.put("loc_sym", symbol);
                }
                if (gpxCategory != null && !gpxCategory.isEmpty()) {
                    params.put("loc_cat", gpxCategory);
                }
            }
            // A random client id travels with the item as client_id.
            params.put("cid", CompanionOutbox.randomId());
            outbox.recordEvent(new TripRecorder.TripEvent("add_item", currentKey(), System.currentTimeMillis(), params));
            saveOutbox();
            pumpOutbox();
        }
    }

    public JSONObject getRoute() {
        // Returns a copy through a string round trip, so callers cannot change the stored summary;
        // a parse failure gives null.
        if (route == null) {
            return null;
        }
        try {
            return new JSONObject(route.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** Queues a note about why the app restarted mid-trip. */
    public final void recordRestart(long lostMs) {
        // Needs a queue. Reads the last exit report, builds a restart note under the current key
        // and saves it; the pump sends it later.
        if (outbox == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            ExitInfoUtils.ExitReport exit = ExitInfoUtils.lastExitReport(ExitInfoUtils.historicalExits(appContext),
                    lostMs, ExitInfoUtils.bootEpochMillis(), now);
            Map<String, String> params = new LinkedHashMap<>();
            params.put("t", String.valueOf(now));
            params.put("rid", "r" + now);
            params.put("reason", exit.reasonName);
            if (exit.timestamp > 0L) {
                params.put("exit_at", String.valueOf(exit.timestamp));
            }
            if (lostMs > 0L) {
                params.put("gap_ms", String.valueOf(exit.uptimeMillis));
            }
            params.put("rebooted", exit.reboot ? "1" : "0");
            if (exit.importance > 0) {
                params.put("importance", String.valueOf(exit.importance));
            }
            if (exit.description != null) {
                params.put("desc", exit.description);
            }
            outbox.recordEvent(new TripRecorder.TripEvent("restart", currentKey(), now, params));
            saveOutbox();
            Log.i(TAG, "restart note: " + exit.reasonName + (exit.reboot ? " (rebooted)" : "") + ", gap "
                    + exit.uptimeMillis / 60000L + " min");
        } catch (RuntimeException e) {
            Log.w(TAG, "restart note skipped", e);
        }
    }

    public void addListener(TripListener listener) {
        // Null is ignored and duplicates are not added.
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public List getTrackSegments() {
        // Copied from the recorder; null when no recorder exists.
        if (recorder != null) {
            return recorder.copySegments();
        }
        return null;
    }

    /** Full status sync for the running trip: ended, taken over, or current values. */
    public final void refreshStatus() {
        // Only with a server id, a running trip and a token.
        if (tripId != null && isTripActive() && !needsReauth()) {
            hub.getTrip("action=status&trip_id=" + tripId, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // No trip means not_found; "ended" means trip_not_live with the status kept
                    // for the purge notice; another device id means a takeover named by
                    // device_name. Otherwise the server's values are adopted and persisted.
                    JSONObject trip = json.optJSONObject("trip");
                    if (trip == null) {
                        onEndedByServer("not_found", "");
                        return;
                    }
                    String serverState = trip.optString("state", "");
                    if ("ended".equals(serverState)) {
                        endedTrip = trip;
                        onEndedByServer("trip_not_live", "");
                        return;
                    }
                    String owner = trip.optString("device_id", "");
                    if (!owner.isEmpty() && !owner.equals(hub.getDeviceId())) {
                        onEndedByServer("trip_taken_over", trip.optString("device_name", ""));
                        return;
                    }
                    updateViewers(trip.optInt("viewers", 0));
                    // Missing values keep the current ones.
                    shareUrl = trip.optString("share_url", shareUrl);
                    quickAddUrl = trip.optString("quick_add_url", quickAddUrl);
                    token = trip.optString("token", token);
                    applyState(serverState);
                    applyChat(trip.optJSONObject("chat"));
                    applyRoute(trip.optJSONObject("route"));
                    persistState(false);
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    // Only 404 ends the trip; other failures wait for the next read.
                    if (code == 404) {
                        onEndedByServer("not_found", "");
                    }
                }
            });
        }
    }

    public void addPhoto(double lat, double lon, String text, byte[] jpeg, long takenAt) {
        // Needs a running trip not in ENDING and non-empty bytes. Params are fixed now; the file
        // is written on the io thread and the intent queued only after the write succeeded.
        if (isTripActive() && outbox != null && state != TripState.ENDING && jpeg != null && jpeg.length != 0) {
            File file = new File(storageDir, "photo_" + System.currentTimeMillis() + ".jpg");
            Map<String, String> params = new LinkedHashMap<>();
            params.put("path", file.getPath());
            params.put("t", String.valueOf(takenAt <= 0L ? System.currentTimeMillis() : takenAt));
            params.put("lat", String.valueOf(lat));
            params.put("lon", String.valueOf(lon));
            params.put("text", text == null ? "" : text);
            params.put("cid", CompanionOutbox.randomId());
            ioExecutor.execute(() -> {
                boolean staged = false;
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(jpeg);
                    staged = true;
                } catch (IOException e) {
                    Log.w(TAG, "photo stage failed: " + e.getMessage());
                }
                boolean ok = staged;
                mainHandler.post(() -> {
                    if (ok) {
                        // The outbox is read again after the hop; without one nothing is queued.
                        TripRecorder current = outbox;
                        if (current == null) {
                            return;
                        }
                        current.recordEvent(new TripRecorder.TripEvent("upload_media", currentKey(),
                                System.currentTimeMillis(), params));
                        saveOutbox();
                        pumpOutbox();
                    }
                });
            });
        }
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /** Re-reads which trip this account has running elsewhere (companion mode). */
    public void refreshCompanion(Runnable onDone) {
        // After destroy only the callback runs.
        if (closed) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // Only without an own trip and with a stored token is the account's trip read; in every
        // other case the companion trip is cleared.
        if (!isTripActive()) {
            if (session != null && session.hasStoredToken()) {
                hub.getTrip("action=status", new HubApiService.JsonResultCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (closed) {
                            if (onDone != null) {
                                onDone.run();
                            }
                            return;
                        }
                        JSONObject trip = json.optJSONObject("trip");
                        String tripState = "";
                        if (trip != null) {
                            tripState = trip.optString("state", "");
                        }
                        // Only live or paused trips are adopted; an ended trip or none clears the
                        // companion trip.
                        applyCompanionTrip(trip == null || !"live".equals(tripState) && !"paused".equals(tripState)
                                ? null : trip);
                        // A fresh read also resets the companion backoff and sends queued entries
                        // at once.
                        if (companionOutbox != null && !companionOutbox.isEmpty() && !companionBusy) {
                            companionRetries = 0;
                            mainHandler.removeCallbacks(companionRetryTask);
                            drainCompanion();
                        }
                        if (onDone != null) {
                            onDone.run();
                        }
                    }

                    @Override
                    public void onFailure(String message, int code, String error) {
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
                return;
            }
        }
        applyCompanionTrip(null);
        if (onDone != null) {
            onDone.run();
        }
    }

    public boolean addVideo(double lat, double lon, String url, String text) {
        // False when the URL yields no video id, and also when no trip of either kind can take it.
        // A companion trip gets it through addVideoItem, the own trip as a queued add_item.
        String videoId = YouTubeUtils.extractVideoId(url);
        if (videoId == null) {
            return false;
        }
        if (!isTripActive() && currentTrip != null) {
            addVideoItem(lat, lon, videoId, text, null);
            return true;
        }
        if (isTripActive() && outbox != null && state != TripState.ENDING) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("type", "video");
            params.put("t", String.valueOf(System.currentTimeMillis()));
            params.put("lat", String.valueOf(lat));
            params.put("lon", String.valueOf(lon));
            params.put("text", text != null ? text : "");
            params.put("video_url", YouTubeUtils.watchUrl(videoId));
            params.put("cid", CompanionOutbox.randomId());
            outbox.recordEvent(new TripRecorder.TripEvent("add_item", currentKey(), System.currentTimeMillis(), params));
            saveOutbox();
            pumpOutbox();
            return true;
        }
        return false;
    }

    public long getStartedAt() {
        return startedAt;
    }

    /** Light status read between pushes: viewers, state, listing and chat. */
    public final void fetchStatus() {
        // Skipped while another own call is in flight, before the trip has a server id, and after
        // destroy.
        if (tripId != null && !busy && !closed) {
            hub.getTrip("action=status&trip_id=" + tripId, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    JSONObject trip = json.optJSONObject("trip");
                    if (trip == null) {
                        Log.w(TAG, "status: trip is gone from the server");
                        onEndedByServer("not_found", "");
                        return;
                    }
                    if ("ended".equals(trip.optString("state"))) {
                        endedTrip = trip;
                        onEndedByServer("trip_not_live", "");
                        return;
                    }
                    // Unlike refreshStatus this does not check the owning device, the URLs or the
                    // route, but it does follow the listing flag.
                    updateViewers(trip.optInt("viewers", viewers));
                    applyState(trip.optString("state", ""));
                    applyListed(trip);
                    applyChat(trip.optJSONObject("chat"));
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    if (code == 404) {
                        onEndedByServer("not_found", "");
                    }
                }
            });
        }
    }

    public final void applyChat(JSONObject chatJson) {
        // A null chat object changes nothing; the seq is checked even when a queued set_chat holds
        // the flags.
        if (chatJson == null) {
            return;
        }
        // A queued set_chat wins over what the server still says.
        if (outbox == null || !outbox.hasEvent("set_chat")) {
            boolean enabled = chatJson.optBoolean("enabled", chatOn);
            boolean explicit = chatJson.optBoolean("explicit", chatExplicit);
            if (enabled != chatOn || explicit != chatExplicit) {
                chatOn = enabled;
                chatExplicit = explicit;
                persistState(false);
                notifyChatChanged();
            }
        }
        onChatSeq(chatJson.optLong("seq", -1L));
    }

    public TripState getState() {
        return state;
    }

    public void removeListener(TripListener listener) {
        listeners.remove(listener);
    }

    public final void applyListed(JSONObject trip) {
        // Follows the server only when it sent a listed field and no set_listed is queued.
        if (trip != null) {
            if (outbox != null && !outbox.hasEvent("set_listed") && trip.has("listed")) {
                boolean serverListed = trip.optBoolean("listed", listed);
                if (serverListed != listed) {
                    Log.i(TAG, "server says listed=" + serverListed + " \u2192 following");
                    listed = serverListed;
                    persistState(false);
                    for (TripListener l : listeners) {
                        l.onListedChanged(listed);
                    }
                }
            }
        }
    }

    public TripTrackRecorder.TripSummary getSummary() {
        if (recorder != null) {
            return recorder.getSummary();
        }
        return null;
    }

    public void rename(String newTitle) {
        // Blank or unchanged titles are ignored; the new title is saved with a snapshot and queued
        // as rename.
        if (isTripActive() && outbox != null) {
            String trimmed;
            if (newTitle != null) {
                trimmed = newTitle.trim();
            } else {
                trimmed = "";
            }
            if (!trimmed.isEmpty() && !trimmed.equals(title)) {
                title = trimmed;
                persistState(true);
                Map<String, String> params = new LinkedHashMap<>();
                params.put("title", trimmed);
                outbox.recordEvent(new TripRecorder.TripEvent("rename", currentKey(), System.currentTimeMillis(), params));
                saveOutbox();
                pumpOutbox();
                // Listeners are told through onStateChanged with the unchanged state.
                for (TripListener l : listeners) {
                    l.onStateChanged(state);
                }
            }
        }
    }

    /** Adopts the server's route unless a local route change is still queued. */
    public final void applyRoute(JSONObject routeJson) {
        // Skipped while a set_route or clear_route is queued. A route without rev counts as none;
        // a change is a different rev or a route appearing or vanishing.
        if (!hasRouteIntent()) {
            if (routeJson == null || routeJson.optString("rev", "").length() <= 0) {
                routeJson = null;
            }
            String oldRev = route != null ? route.optString("rev", "") : "";
            String newRev = routeJson != null ? routeJson.optString("rev", "") : "";
            if (!oldRev.equals(newRev) || (route == null) != (routeJson == null)) {
                route = routeJson;
                persistState(false);
                for (TripListener l : listeners) {
                    l.onRouteChanged();
                }
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public final void upsertItem(JSONObject item) {
        // Replaces the entry with the same id or appends; items without an id all read as "" and
        // replace each other.
        String id = item.optString("id");
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).optString("id"))) {
                items.set(i, item);
                return;
            }
        }
        items.add(item);
    }

    /** Follows a pause or resume made on the server, unless one is queued here. */
    public final void applyState(String serverState) {
        // Needs a state, a recorder and a server id; any queued pause, resume or end means a local
        // decision is pending, so the server view is not followed.
        if (serverState != null && !serverState.isEmpty() && recorder != null && tripId != null) {
            if (outbox != null && !outbox.hasEvent("pause") && !outbox.hasEvent("resume")
                    && !outbox.hasEvent("end")) {
                if ("paused".equals(serverState) && state == TripState.LIVE) {
                    Log.i(TAG, "server says paused \u2192 pausing here");
                    // Following the server queues no pause intent, since the hub already has that
                    // state.
                    outbox.addPoints(recorder.drainPending());
                    recorder.pause();
                    transitionTo(TripState.PAUSED);
                    persistState(true);
                    startTimers();
                    pumpOutbox();
                    return;
                }
                if ("live".equals(serverState) && state == TripState.PAUSED) {
                    Log.i(TAG, "server says live \u2192 resuming here");
                    recorder.resume();
                    transitionTo(TripState.LIVE);
                    persistState(true);
                    startTimers();
                    pumpOutbox();
                }
            }
        }
    }

    public String getTripId() {
        return tripId;
    }

    // region Restore and cleanup

    public final void restoreState() {
        // An unknown saved state name falls back to IDLE.
        String saved = statePrefs.getString("state", TripState.IDLE.name());
        TripState restoredState;
        try {
            restoredState = TripState.valueOf(saved);
        } catch (IllegalArgumentException e) {
            restoredState = TripState.IDLE;
        }
        // The outbox opens before anything else because cleanRouteFiles and the later steps read
        // it.
        outbox = new TripRecorder(new File(storageDir, "outbox.txt"));
        cleanRouteFiles();
        // Idle: leftover intents from earlier trips are pumped after the constructor returns.
        if (restoredState == TripState.IDLE) {
            Log.i(TAG, "idle restore: " + outbox.getEventCount() + " leftover intent(s)");
            if (outbox.getEventCount() > 0) {
                mainHandler.post(this::pumpOutbox);
            }
            return;
        }
        // A trip in progress gets its persisted fields back before the recorder is rebuilt.
        tripId = statePrefs.getString("trip_id", null);
        token = statePrefs.getString("token", null);
        shareUrl = statePrefs.getString("share_url", null);
        quickAddUrl = statePrefs.getString("quick_add_url", null);
        title = statePrefs.getString("title", "");
        try {
            privacy = new JSONObject(statePrefs.getString("privacy", "{}"));
        } catch (JSONException e) {
            privacy = new JSONObject();
        }
        listed = statePrefs.getBoolean("listed", false);
        chatOn = statePrefs.getBoolean("chat_on", false);
        chatExplicit = statePrefs.getBoolean("chat_explicit", false);
        try {
            String routeStr = statePrefs.getString("route", null);
            route = routeStr != null ? new JSONObject(routeStr) : null;
        } catch (JSONException e) {
            route = null;
        }
        startedAt = statePrefs.getLong("started_at", 0L);
        localId = statePrefs.getString("local_id", "");
        state = restoredState;
        refreshSeen();
        File snapshotFile = new File(storageDir, "recorder.snap");
        TripTrackRecorder.TripSnapshot snapshot;
        if (snapshotFile.isFile()) {
            try (BufferedReader reader = Files.newBufferedReader(snapshotFile.toPath(), StandardCharsets.UTF_8)) {
                snapshot = TripFileCodec.readTrip(reader);
            } catch (IOException | RuntimeException e) {
                snapshot = null;
            }
        } else {
            snapshot = null;
        }
        // A snapshot rebuilds the recorder unless the trip is ENDING; a LIVE trip resumes
        // recording and queues a restart note.
        if (snapshot != null && restoredState != TripState.ENDING) {
            recorder = TripTrackRecorder.fromSnapshot(snapshot, System::currentTimeMillis);
            if (restoredState == TripState.LIVE) {
                recorder.resume();
                recordRestart(Math.max(snapshot.lastTime, snapshotFile.lastModified()));
            }
            Log.i(TAG, "restored " + restoredState + " trip " + currentKey() + " with "
                    + recorder.getSummary().pointCount + " points");
        } else {
            // Without a snapshot a LIVE or PAUSED trip cannot continue, so it is dropped locally
            // while its queued intents stay.
            if (restoredState != TripState.ENDING) {
                Log.w(TAG, "trip state " + restoredState + " without a snapshot; dropping the local trip");
                resetTrip(true);
                return;
            }
            // ENDING trips run without a recorder, and the queued end and upload finish them;
            // without a server id restoreEndingTrip takes over after construction.
            recorder = null;
            if (tripId == null) {
                mainHandler.post(this::restoreEndingTrip);
                return;
            }
        }
        // Timers start now; the status read and pump are posted so they run after the constructor
        // returns.
        startTimers();
        mainHandler.post(() -> {
            refreshStatus();
            pumpOutbox();
        });
    }

    // endregion

    public final String appVersion() {
        // Any failure gives "".
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public int getViewers() {
        return viewers;
    }

    /** Restores the companion queue and, for the same account within a day, the cached companion trip. */
    public final void restoreCompanion() {
        // Loads the companion queue; a non-empty queue is drained after construction.
        companionOutbox = new CompanionOutbox(storageDir);
        boolean empty = companionOutbox.isEmpty();
        if (!empty) {
            Log.i(TAG, "companion outbox restored: "
                    + companionOutbox.countPending(session != null ? session.getUserId() : null) + " pending");
            mainHandler.post(this::drainCompanion);
        }
        // The cached trip is reused only with no own trip, for the same account, seen within
        // 86,400,000 ms (24 hours), with a 24-character id and state live or paused.
        if (!isTripActive()) {
            String cached = companionPrefs.getString("trip", null);
            long seenAt = companionPrefs.getLong("seen_at", 0L);
            String uid = session != null ? session.getUserId() : null;
            if (cached != null && uid != null && uid.equals(companionPrefs.getString("uid", ""))
                    && System.currentTimeMillis() - seenAt <= 86400000L) {
                try {
                    JSONObject trip = new JSONObject(cached);
                    String tripState = trip.optString("state", "");
                    if (trip.optString("id", "").length() == 24 && ("live".equals(tripState) || "paused".equals(tripState))) {
                        currentTrip = trip;
                        restored = true;
                        refreshSeen();
                    }
                } catch (JSONException ignored) {
                }
            }
        }
    }

    public final void startTimers() {
        // All three timers are removed first, so repeated calls never double-schedule; pollTask
        // always starts, pushTask only when LIVE, pauseTask only when PAUSED.
        mainHandler.removeCallbacks(pollTask);
        mainHandler.removeCallbacks(pushTask);
        mainHandler.removeCallbacks(pauseTask);
        mainHandler.postDelayed(pollTask, 1000L);
        if (state == TripState.LIVE) {
            mainHandler.postDelayed(pushTask, pollIntervalMs());
        }
        if (state == TripState.PAUSED) {
            mainHandler.postDelayed(pauseTask, 60000L);
        }
    }

    public LocationProvider.LocationListener2 getLocationListener() {
        return locationListener;
    }

    /** Resume recording after a local pause. */
    public void resume() {
        // Only from PAUSED with a recorder; recording resumes before the hub hears of it.
        if (state == TripState.PAUSED) {
            if (recorder != null) {
                recorder.resume();
                transitionTo(TripState.LIVE);
                sendLifecycle("resume");
            }
        }
    }

    public void blockChatUser(String userId, ActionCallback onDone) {
        // Blocks a user on the chat's trip; that user's messages are removed locally only if the
        // chat still shows that trip.
        String key = chat.getKey();
        if (key != null && userId != null && !userId.isEmpty()) {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "chat_block");
                body.put("trip_id", key);
                body.put("user_id", userId);
            } catch (JSONException e) {
                if (onDone != null) {
                    onDone.onDone(false, e.getMessage());
                }
                return;
            }
            hub.postTrip(body, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    if (key.equals(chat.getKey()) && chat.removeByUser(userId) > 0) {
                        notifyChatChanged();
                    }
                    if (onDone != null) {
                        onDone.onDone(true, null);
                    }
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    if (onDone != null) {
                        onDone.onDone(false, errorReason(code, error, message));
                    }
                }
            });
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public final String defaultTitle() {
        // An empty title becomes "Trip " plus the start time as yyyy-MM-dd HH:mm in the device's
        // default time zone.
        if (title.isEmpty()) {
            return "Trip " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(startedAt));
        }
        return title;
    }

    public void rotateMedia(String itemId, int degrees, Runnable onDone, Consumer<String> onError) {
        // Direct rotation; the returned item is merged only while an own trip runs.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "rotate_media");
            body.put("item_id", itemId);
            body.put("degrees", degrees);
        } catch (JSONException e) {
            return;
        }
        hub.postTrip(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject item = json.optJSONObject("item");
                if (item != null && isTripActive()) {
                    upsertItem(item);
                }
                for (TripListener l : listeners) {
                    l.onItemsChanged();
                }
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {
                if (onError != null) {
                    onError.accept(message);
                }
            }
        });
    }

    /** Drops a trip whose start never reached the server. */
    public void cancelPendingStart() {
        // Only while no server id exists; resetTrip(false) also clears the whole outbox, including
        // intents kept from earlier trips.
        if (tripId != null) {
            return;
        }
        resetTrip(false);
    }

    public boolean hasListingConsent() {
        // The consent flag survives trips because resetTrip writes it back.
        return statePrefs.getBoolean("listing_consent_ack", false);
    }

    public boolean isTripActive() {
        return state == TripState.LIVE || state == TripState.PAUSED || state == TripState.ENDING;
    }

    public List getRouteChoices() {
        // A provider failure or null result becomes an empty list.
        RouteProvider provider = routeProvider;
        if (provider == null) {
            return new ArrayList<>();
        }
        try {
            List choices = provider.getChoices();
            if (choices != null) {
                return choices;
            }
            return new ArrayList<>();
        } catch (RuntimeException e) {
            Log.w(TAG, "route choices failed: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public boolean hasUnreadChat() {
        return chat.countNewFromOthers() > 0;
    }

    public boolean isChatEnabled() {
        // The own trip uses chatOn; otherwise the cached companion chat's enabled flag, false when
        // absent.
        if (isTripActive()) {
            return chatOn;
        }
        JSONObject chatJson = currentTrip != null ? currentTrip.optJSONObject("chat") : null;
        return chatJson != null && chatJson.optBoolean("enabled", false);
    }

    public final boolean hasRouteIntent() {
        return outbox != null && (outbox.hasEvent("set_route") || outbox.hasEvent("clear_route"));
    }

    /** The trip whose chat is shown: the own trip while recording, else the companion trip. */
    public final String chatTripId() {
        // While recording this is tripId, which is still null before the start answer.
        if (isTripActive()) {
            return tripId;
        }
        return getCurrentTripId();
    }

    public boolean isCompanionRestored() {
        return currentTrip != null && restored;
    }

    /** A trip restored in ENDING that never got a server id: keep its GPX locally if asked, then clear it. */
    public final void restoreEndingTrip() {
        // keep_gpx defaults to true; the last end or discard queued for the local id decides.
        boolean keepGpx = true;
        if (outbox != null) {
            for (TripRecorder.TripEvent event : outbox.getEvents()) {
                if (!localId.equals(event.tripId) || !"end".equals(event.type) && !"discard".equals(event.type)) {
                    continue;
                }
                keepGpx = "1".equals(event.getParamOrDefault("keep_gpx", "1"));
            }
        }
        // Same file name exportGpx used under the local key.
        File file = new File(storageDir, "track_" + localId + ".gpx.gz");
        String trackTitle = defaultTitle();
        Log.i(TAG, "restored ENDING trip " + localId + " has no server id: cleared on this unit, GPX "
                + (keepGpx && file.isFile() ? "to the library" : "dropped"));
        // The staged GPX is parsed on the io thread and saved and deleted only if it parsed and a
        // library hook exists. The local intents and trip are cleared either way.
        if (keepGpx && file.isFile()) {
            ioExecutor.execute(() -> {
                GpxFile gpx = null;
                try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
                    gpx = GpxParser.parseStream(in, trackTitle);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "staged trip GPX unreadable: " + e.getMessage());
                }
                GpxFile parsed = gpx;
                mainHandler.post(() -> {
                    if (parsed != null && gpxLibrary != null) {
                        saveToLibrary(parsed);
                        ioExecutor.execute(file::delete);
                    }
                    clearLocalTrip();
                    resetTrip(true);
                    pumpOutbox();
                });
            });
            return;
        }
        ioExecutor.execute(file::delete);
        clearLocalTrip();
        resetTrip(true);
        pumpOutbox();
    }

    public boolean isCompanionOffline() {
        return companionOffline && getCompanionPendingCount() > 0;
    }

    /** Adds a place to the trip, optionally to My Locations and as a recorder waypoint too. */
    public void addPlace(PlaceRequest place, ActionCallback onDone) {
        // The own trip needs a position; a companion trip does not.
        boolean hasPosition = !Double.isNaN(place.lat) && !Double.isNaN(place.lon);
        if (isTripActive() && !hasPosition) {
            if (onDone != null) {
                onDone.onDone(false, "no_position");
            }
            return;
        }
        // A null category is replaced with OTHER on the request itself.
        if (place.category == null) {
            place.category = TripPlaceCategory.OTHER;
        }
        String hubId;
        // My Locations gets the place only with a sink and a position; a failure leaves hubId
        // null.
        if (place.saveToMyLocations) {
            PlaceSink sink = placeSink;
            if (sink != null && hasPosition) {
                try {
                    hubId = sink.saveToMyLocations(place);
                } catch (Exception e) {
                    Log.w(TAG, "place \u2192 My Locations failed: " + e.getMessage());
                    hubId = null;
                }
            } else {
                hubId = null;
            }
        } else {
            hubId = null;
        }
        // A failed waypoint save is only logged.
        if (place.addWaypoint) {
            PlaceSink sink = placeSink;
            if (sink != null) {
                try {
                    sink.addRecorderWaypoint(place);
                } catch (Exception e) {
                    Log.w(TAG, "place \u2192 recorder waypoint failed: " + e.getMessage());
                }
            }
        }
        // A companion trip takes the place when no own trip runs; an own trip in ENDING gives "no
        // trip".
        if (!isTripActive() && currentTrip != null) {
            TripPlaceCategory category = place.category;
            addCompanionItem("location", place.lat, place.lon, 0L, "", place.name, category.id, hubId,
                    place.addWaypoint, place.description, category.sym, category.hubCategory, onDone);
            return;
        }
        if (isTripActive() && outbox != null && state != TripState.ENDING) {
            TripPlaceCategory category = place.category;
            addItem("location", place.lat, place.lon, "", place.name, category.id, hubId, place.addWaypoint,
                    place.description, category.sym, category.hubCategory);
            // The callback reports the place as queued, not delivered.
            if (onDone != null) {
                onDone.onDone(true, null);
            }
        } else if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public void clearRoute() {
        // The generation bump makes setRoute staging still in progress throw its result away;
        // older route intents are dropped, clear_route is queued and the summary clears at once.
        if (isTripActive() && outbox != null && state != TripState.ENDING) {
            routeGeneration++;
            dropStaleRouteIntents();
            outbox.recordEvent(new TripRecorder.TripEvent("clear_route", currentKey(), System.currentTimeMillis(),
                    new LinkedHashMap<>()));
            route = null;
            persistState(false);
            for (TripListener l : listeners) {
                l.onRouteChanged();
            }
            pumpOutbox();
        }
    }

    public boolean isCurrentTrip(String id) {
        return id != null && id.equals(tripId);
    }

    public final void saveToLibrary(GpxFile gpx) {
        // Without a hook the track is only logged as lost.
        GpxLibraryHook hook = gpxLibrary;
        if (hook == null) {
            Log.w(TAG, "no GPX library hook: unsent trip GPX not kept");
            return;
        }
        try {
            hook.saveTrip(gpx);
        } catch (RuntimeException e) {
            Log.w(TAG, "unsent trip GPX save failed: " + e.getMessage());
        }
    }

    /**
     * Returns to IDLE and forgets the local trip. The last track is kept in
     * memory for the library progress mark.
     *
     * @param keepOutbox false also clears the queued intents
     */
    public final void resetTrip(boolean keepOutbox) {
        // Timers stop first so none fires against half-cleared state.
        mainHandler.removeCallbacks(pollTask);
        mainHandler.removeCallbacks(pushTask);
        mainHandler.removeCallbacks(pauseTask);
        // The track is kept in memory only for a trip that got a server id and has recorded
        // segments.
        if (recorder != null && tripId != null) {
            List segments = recorder.copySegments();
            if (segments != null && !segments.isEmpty()) {
                lastTrack = segments;
                lastTrackTripId = tripId;
                lastTrackTitle = title == null ? "" : title;
            }
        }
        // Per-trip fields go back to their defaults; the companion fields and lastTrack stay.
        recorder = null;
        tripId = null;
        token = null;
        shareUrl = null;
        quickAddUrl = null;
        viewers = 0;
        title = "";
        privacy = new JSONObject();
        listed = false;
        chatOn = false;
        chatExplicit = false;
        route = null;
        startedAt = 0L;
        items.clear();
        itemsLoaded = false;
        // The chat re-keys to the companion trip or to none.
        refreshSeen();
        if (outbox != null) {
            if (!keepOutbox) {
                outbox.clear();
            }
            // Queued points are dropped in both modes: pruning through Long.MAX_VALUE covers every
            // sequence number.
            outbox.prunePoints(Long.MAX_VALUE);
            saveOutbox();
        }
        File snapshot = new File(storageDir, "recorder.snap");
        // The listing consent outlives the trip.
        boolean consentAck = statePrefs.getBoolean("listing_consent_ack", false);
        // On the single io thread this runs after writes already queued, so a pending persistState
        // cannot bring old state back afterwards.
        ioExecutor.execute(() -> {
            statePrefs.edit().clear().commit();
            if (consentAck) {
                statePrefs.edit().putBoolean("listing_consent_ack", true).commit();
            }
            snapshot.delete();
        });
        // The IDLE transition comes last, so listeners see a cleared manager.
        transitionTo(TripState.IDLE);
    }

    public boolean isListed() {
        return listed;
    }

    /** Backs off 5 s per failed try, up to a minute. */
    public final void scheduleRetry() {
        // The delay is 5 s times the retry count, capped at 60 s: counts 1, 3 and 12 give 5 s, 15
        // s and 60 s. Only one retry timer is pending at a time.
        retryCount++;
        lastRetryAt = System.currentTimeMillis();
        long delay = Math.min(60000L, retryCount * 5000L);
        mainHandler.removeCallbacks(retryTask);
        mainHandler.postDelayed(retryTask, delay);
        publishPending();
    }

    /** Clears a trip the server never knew; its track goes to the GPX library if asked. */
    public final void dropUnsentTrip(String reason, boolean keepGpx) {
        Log.i(TAG, "trip " + localId + " never reached the server (" + reason + "; start's last error: "
                + (lastStartError == null ? "none" : lastStartError) + "): cleared on this unit, GPX "
                + (keepGpx ? "to the library" : "dropped"));
        // The GPX is built before resetTrip drops the recorder, and only when points exist.
        GpxFile gpx;
        if (keepGpx && recorder != null && recorder.getSummary().pointCount > 0) {
            gpx = recorder.toGpxTrack(defaultTitle());
        } else {
            gpx = null;
        }
        // clearLocalTrip removes this trip's intents and files; resetTrip(true) then keeps the
        // rest of the queue.
        clearLocalTrip();
        resetTrip(true);
        if (gpx != null) {
            saveToLibrary(gpx);
        }
        pumpOutbox();
    }

    public boolean isLive() {
        return state == TripState.LIVE;
    }

    public final void sendCompanionItem(TripRecorder.TripEvent event) {
        // A malformed param counts as a 400 refusal, so the entry leaves the queue instead of
        // blocking it.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "add_item");
            body.put("trip_id", event.tripId);
            String type = event.getParamOrDefault("type", "message");
            body.put("type", type);
            body.put("t", Long.parseLong(event.getParamOrDefault("t", String.valueOf(System.currentTimeMillis()))));
            if (event.getParam("lat") != null && event.getParam("lon") != null) {
                body.put("lat", Double.parseDouble(event.getParam("lat")));
                body.put("lon", Double.parseDouble(event.getParam("lon")));
            }
            body.put("text", event.getParamOrDefault("text", ""));
            body.put("source", "phone");
            body.put("client_id", event.getParamOrDefault("cid", ""));
            if ("video".equals(type)) {
                body.put("video_url", event.getParamOrDefault("video_url", ""));
            }
            if ("location".equals(type)) {
                body.put("loc", locationJson(event));
            }
        } catch (JSONException | NumberFormatException e) {
            onCompanionResult(event, 400, "bad_request", e.getMessage());
            return;
        }
        hub.postTrip(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                onCompanionResult(event, 200, "", null);
            }

            @Override
            public void onFailure(String message, int code, String error) {
                onCompanionResult(event, code, error, message);
            }
        });
    }

    /** The "loc" object of a location item, built from the event's loc_* params. */
    private static JSONObject locationJson(TripRecorder.TripEvent event) throws JSONException {
        // Optional fields are added only when present; waypoint only when the param is "1".
        JSONObject loc = new JSONObject();
        loc.put("name", event.getParamOrDefault("loc_name", ""));
        loc.put("category", event.getParamOrDefault("loc_category", ""));
        if (event.getParam("loc_hub_id") != null) {
            loc.put("hub_location_id", event.getParam("loc_hub_id"));
        }
        if ("1".equals(event.getParam("loc_waypoint"))) {
            loc.put("waypoint", true);
        }
        if (event.getParam("loc_desc") != null) {
            loc.put("desc", event.getParam("loc_desc"));
        }
        if (event.getParam("loc_sym") != null) {
            loc.put("sym", event.getParam("loc_sym"));
        }
        if (event.getParam("loc_cat") != null) {
            loc.put("cat", event.getParam("loc_cat"));
        }
        return loc;
    }

    public void addCompanionItem(String type, double lat, double lon, long time, String text, String locName,
            String locCategory, String hubId, ActionCallback onDone) {
        // Forwards with waypoint false.
        addCompanionItem(type, lat, lon, time, text, locName, locCategory, hubId, false, onDone);
    }

    public boolean isStalled() {
        return stalled;
    }

    public final void sendCompanionPhoto(TripRecorder.TripEvent event) {
        // Read on the io thread; a missing file is reported as image_invalid, which the companion
        // queue treats by its classify rules.
        File file = new File(event.getParamOrDefault("path", ""));
        ioExecutor.execute(() -> {
            byte[] data = null;
            try {
                if (file.isFile()) {
                    data = Files.readAllBytes(file.toPath());
                }
            } catch (IOException ignored) {
            }
            byte[] bytes = data;
            mainHandler.post(() -> {
                // Closed during the read: only the busy slot is freed.
                if (closed) {
                    companionBusy = false;
                    return;
                }
                if (bytes == null) {
                    Log.w(TAG, "companion photo: staged file missing " + file);
                    onCompanionResult(event, 400, "image_invalid", "file missing");
                    return;
                }
                // A malformed t or coordinate falls back to now or NaN; the source is "phone".
                long time = System.currentTimeMillis();
                double lat = Double.NaN;
                double lon;
                try {
                    time = Long.parseLong(event.getParamOrDefault("t", String.valueOf(time)));
                    if (event.getParam("lat") != null && event.getParam("lon") != null) {
                        lat = Double.parseDouble(event.getParam("lat"));
                        lon = Double.parseDouble(event.getParam("lon"));
                    } else {
                        lon = Double.NaN;
                    }
                } catch (NumberFormatException e) {
                    lon = Double.NaN;
                }
                hub.uploadMedia(event.tripId, null, time, lat, lon, event.getParamOrDefault("text", ""), "phone",
                        event.getParam("cid"), bytes, new HubApiService.JsonResultCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                onCompanionResult(event, 200, "", null);
                            }

                            @Override
                            public void onFailure(String message, int code, String error) {
                                onCompanionResult(event, code, error, message);
                            }
                        });
            });
        });
    }

    public void addCompanionItem(String type, double lat, double lon, long time, String text, String locName,
            String locCategory, String hubId, boolean waypoint, ActionCallback onDone) {
        addCompanionItem(type, lat, lon, time, text, locName, locCategory, hubId, waypoint, null, null, null, onDone);
    }

    public boolean isItemsLoaded() {
        return itemsLoaded;
    }

    /** Builds the hub request for one queued intent and sends it. */
    public final void sendIntent(TripRecorder.TripEvent event) {
        // Three intent types have their own upload flows; the rest are built here and posted
        // directly.
        switch (event.type) {
            case "upload_media":
                uploadMedia(event);
                return;
            case "upload_gpx":
                uploadGpx(event);
                return;
            case "set_route":
                uploadRoute(event);
                return;
            default: {
                // A server id stored with the intent wins; an intent keyed by the local id uses the
                // current id.
                String id = event.tripId;
                // An intent queued before the start answer carries the local id, which this
                // replaces with the current server id.
                if (id == null || id.length() != 24) {
                    id = tripId;
                }
                JSONObject body = new JSONObject();
                try {
                    switch (event.type) {
                        case "set_listed":
                            body.put("action", "set_listed");
                            body.put("trip_id", id);
                            body.put("listed", "1".equals(event.getParam("listed")));
                            if ("1".equals(event.getParam("consent"))) {
                                body.put("consent", true);
                            }
                            break;
                        case "clear_route":
                            body.put("action", "clear_route");
                            body.put("trip_id", id);
                            break;
                        case "add_item":
                            body.put("action", "add_item");
                            body.put("trip_id", id);
                            body.put("type", event.getParamOrDefault("type", "message"));
                            body.put("t", Long.parseLong(event.getParamOrDefault("t", "0")));
                            body.put("lat", Double.parseDouble(event.getParamOrDefault("lat", "0")));
                            body.put("lon", Double.parseDouble(event.getParamOrDefault("lon", "0")));
                            body.put("text", event.getParamOrDefault("text", ""));
                            if (event.getParam("cid") != null) {
                                body.put("client_id", event.getParam("cid"));
                            }
                            if ("video".equals(event.getParam("type"))) {
                                body.put("video_url", event.getParamOrDefault("video_url", ""));
                            }
                            if ("location".equals(event.getParam("type"))) {
                                body.put("loc", locationJson(event));
                            }
                            break;
                        case "rename":
                            body.put("action", "rename");
                            body.put("trip_id", id);
                            body.put("title", event.getParamOrDefault("title", ""));
                            break;
                        case "resume":
                        case "pause":
                            body.put("action", event.type);
                            body.put("trip_id", id);
                            body.put("t", Long.parseLong(event.getParamOrDefault("t", "0")));
                            break;
                        case "end":
                            body.put("action", "end");
                            body.put("trip_id", id);
                            body.put("t", Long.parseLong(event.getParamOrDefault("t", "0")));
                            body.put("keep", "1".equals(event.getParam("keep")));
                            body.put("keep_gpx", "1".equals(event.getParam("keep_gpx")));
                            body.put("visibility", event.getParamOrDefault("visibility", "public"));
                            body.put("reveal_now", "1".equals(event.getParam("reveal_now")));
                            // final_stats was stored as JSON text in the event and is parsed back
                            // here.
                            body.put("final_stats", new JSONObject(event.getParamOrDefault("final_stats", "{}")));
                            break;
                        case "start":
                            body.put("action", "start");
                            body.put("title", event.getParamOrDefault("title", ""));
                            body.put("privacy", new JSONObject(event.getParamOrDefault("privacy", "{}")));
                            body.put("t", Long.parseLong(event.getParamOrDefault("t",
                                    String.valueOf(System.currentTimeMillis()))));
                            // The start carries this device's id and name; refreshStatus later
                            // compares the trip's owner against the same id.
                            body.put("device_id", hub.getDeviceId());
                            body.put("device_name", hub.getDeviceModel());
                            body.put("app_version", appVersion());
                            body.put("license_source", "app");
                            if ("1".equals(event.getParam("force_claim"))) {
                                body.put("force_claim", true);
                            }
                            if (event.getParam("chat") != null) {
                                body.put("chat", "1".equals(event.getParam("chat")));
                            }
                            break;
                        case "restart":
                            body.put("action", "restart");
                            body.put("trip_id", id);
                            body.put("t", Long.parseLong(event.getParamOrDefault("t", "0")));
                            body.put("rid", event.getParamOrDefault("rid", ""));
                            body.put("reason", event.getParamOrDefault("reason", "unknown"));
                            if (event.getParam("exit_at") != null) {
                                body.put("exit_at", Long.parseLong(event.getParam("exit_at")));
                            }
                            if (event.getParam("gap_ms") != null) {
                                body.put("gap_ms", Long.parseLong(event.getParam("gap_ms")));
                            }
                            body.put("rebooted", "1".equals(event.getParam("rebooted")));
                            if (event.getParam("importance") != null) {
                                body.put("importance", Integer.parseInt(event.getParam("importance")));
                            }
                            if (event.getParam("desc") != null) {
                                body.put("desc", event.getParam("desc"));
                            }
                            body.put("app_version", appVersion());
                            break;
                        case "set_chat":
                            body.put("action", "set_chat");
                            body.put("trip_id", id);
                            body.put("enabled", "1".equals(event.getParam("enabled")));
                            break;
                        case "discard":
                            body.put("action", "discard");
                            body.put("trip_id", id);
                            body.put("keep_gpx", "1".equals(event.getParam("keep_gpx")));
                            break;
                        default:
                            // Unknown intent: drop it so it cannot block the queue.
                            outbox.removeEvent(event);
                            // Saved and pumped so the next intent goes out straight away.
                            saveOutbox();
                            pumpOutbox();
                            return;
                    }
                } catch (JSONException | NumberFormatException e) {
                    outbox.removeEvent(event);
                    saveOutbox();
                    pumpOutbox();
                    return;
                }
                // busy stays set until the hub answers.
                busy = true;
                hub.postTrip(body, new HubApiService.JsonResultCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        busy = false;
                        retryCount = 0;
                        handleOutboxSuccess(event, json);
                    }

                    @Override
                    public void onFailure(String message, int code, String error) {
                        busy = false;
                        handleOutboxFailure(event, message, code, error);
                    }
                });
            }
        }
    }

    public void addCompanionItem(String type, double lat, double lon, long time, String text, String locName,
            String locCategory, String hubId, boolean waypoint, String description, String symbol,
            String gpxCategory, ActionCallback onDone) {
        // Needs a 24-character companion trip id; the time falls back to now and coordinates are
        // left out when not numbers.
        String id = getCurrentTripId();
        if (id != null && id.length() == 24) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("type", type);
            params.put("t", String.valueOf(time > 0L ? time : System.currentTimeMillis()));
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                params.put("lat", String.valueOf(lat));
                params.put("lon", String.valueOf(lon));
            }
            params.put("text", text != null ? text : "");
            if ("location".equals(type)) {
                params.put("loc_name", locName != null ? locName : "");
                params.put("loc_category", locCategory != null ? locCategory : "");
                if (hubId != null) {
                    params.put("loc_hub_id", hubId);
                }
                if (waypoint) {
                    params.put("loc_waypoint", "1");
                }
                if (description != null && !description.isEmpty()) {
                    params.put("loc_desc", description);
                }
                if (symbol != null && !symbol.isEmpty()) {
                    params.put("loc_sym", symbol);
                }
                if (gpxCategory != null && !gpxCategory.isEmpty()) {
                    params.put("loc_cat", gpxCategory);
                }
            }
            queueCompanionEntry("add_item", id, params, onDone);
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    public void keepTrip(String id, Runnable onDone, Consumer<String> onError) {
        // Keeps a trip as public; on success the library copy gets the progress mark.
        JSONObject body = new JSONObject();
        try {
            body.put("action", "keep");
            body.put("trip_id", id);
            body.put("visibility", "public");
        } catch (JSONException e) {
            return;
        }
        hub.postTrip(body, new HubApiService.JsonResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                markLibraryProgress(json.optString("library_gpx_id", ""), id);
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFailure(String message, int code, String error) {
                if (onError != null) {
                    onError.accept(message);
                }
            }
        });
    }

    /** Sends the next batch of recorded points with the current stats. */
    public final void pushPoints() {
        // Takes the head batch of queued points; an empty batch sends nothing.
        List<TripTrackRecorder.TripMarker> batch = outbox.getFirstPoints();
        if (!batch.isEmpty()) {
            JSONObject body = new JSONObject();
            try {
                body.put("action", "points");
                body.put("trip_id", tripId);
                body.put("device_id", hub.getDeviceId());
                // client_state tells the server whether this unit is live, paused or ending.
                body.put("client_state", state == TripState.LIVE ? "live" : state == TripState.PAUSED ? "paused" : "ending");
                if (recorder != null) {
                    body.put("stats", statsToJson(recorder.getSummary()));
                }
                JSONArray points = new JSONArray();
                for (TripTrackRecorder.TripMarker point : batch) {
                    points.put(pointToJson(point));
                }
                body.put("points", points);
            } catch (JSONException e) {
                return;
            }
            busy = true;
            // Highest sequence in the batch, used for pruning whatever the answer says.
            long lastSeq = batch.get(batch.size() - 1).sequence;
            hub.postTrip(body, new HubApiService.JsonResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    busy = false;
                    retryCount = 0;
                    // Prunes through the larger of ack_seq and the batch's last seq, so the sent
                    // batch always leaves: a batch ending at 120 with ack 115 prunes through 120,
                    // with ack 130 through 130.
                    long ackSeq = json.optLong("ack_seq", lastSeq);
                    outbox.prunePoints(Math.max(ackSeq, lastSeq));
                    updateViewers(json.optInt("viewers", viewers));
                    // The answer also carries viewers, the server's state and the chat sequence.
                    applyState(json.optString("trip_state", ""));
                    onChatSeq(json.optLong("chat_seq", -1L));
                    saveOutbox();
                    publishPending();
                    pumpOutbox();
                }

                @Override
                public void onFailure(String message, int code, String error) {
                    busy = false;
                    // Same classification as intents; trip_not_live, trip_taken_over or 404 end
                    // the trip after a status read.
                    if (code != 0 && code != 429 && code < 500) {
                        if (!"trip_not_live".equals(error) && !"trip_taken_over".equals(error) && code != 404) {
                            if (code == 401 && needsReauth()) {
                                publishPending();
                                return;
                            }
                            // Refused for good: drop the batch rather than block the queue.
                            Log.w(TAG, "points batch dropped: " + code + " " + error);
                            // Pruning through lastSeq removes only this batch; later points stay
                            // queued.
                            outbox.prunePoints(lastSeq);
                            saveOutbox();
                            pumpOutbox();
                            return;
                        }
                        refreshTripThen(code == 404 ? "not_found" : error, "");
                        return;
                    }
                    // Transport, 429 and 5xx failures keep the batch for the backoff retry.
                    scheduleRetry();
                }
            });
        }
    }

    public void addCompanionPhoto(byte[] jpeg, double lat, double lon, long takenAt, String text, boolean inGallery,
            ActionCallback onDone) {
        String id = getCurrentTripId();
        if (id != null && id.length() == 24 && jpeg != null && jpeg.length != 0) {
            // The file name adds the byte array's identity hash to the millisecond, so two photos
            // staged in the same millisecond get different files.
            long time = takenAt > 0L ? takenAt : System.currentTimeMillis();
            File file = new File(storageDir, "cphoto_" + System.currentTimeMillis() + "_"
                    + Integer.toHexString(System.identityHashCode(jpeg)) + ".jpg");
            Map<String, String> params = new LinkedHashMap<>();
            params.put("type", "photo");
            params.put("path", file.getPath());
            params.put("t", String.valueOf(time));
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                params.put("lat", String.valueOf(lat));
                params.put("lon", String.valueOf(lon));
            }
            params.put("text", text != null ? text : "");
            if (inGallery) {
                params.put("in_gallery", "1");
            }
            ioExecutor.execute(() -> {
                boolean staged = false;
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(jpeg);
                    staged = true;
                } catch (IOException e) {
                    Log.w(TAG, "companion photo stage failed: " + e.getMessage());
                    file.delete();
                }
                boolean ok = staged;
                mainHandler.post(() -> {
                    // A failed write reports "storage" and queues nothing.
                    if (!ok) {
                        if (onDone != null) {
                            onDone.onDone(false, "storage");
                        }
                        return;
                    }
                    queueCompanionEntry("upload_media", id, params, onDone);
                });
            });
            return;
        }
        if (onDone != null) {
            onDone.onDone(false, "no trip");
        }
    }

    /** Best-effort current position: last recorded point, else a GPS fix from the last 10 minutes. */
    public double[] getLastPosition() {
        // The last point of the last non-empty segment wins; else a fix under 600,000 ms (10
        // minutes) old; else null.
        List segments = getTrackSegments();
        if (segments != null) {
            for (int i = segments.size() - 1; i >= 0; i--) {
                List segment = (List) segments.get(i);
                if (!segment.isEmpty()) {
                    GpxPoint point = (GpxPoint) segment.get(segment.size() - 1);
                    return new double[]{point.getLatitude(), point.getLongitude()};
                }
            }
        }
        if (!Double.isNaN(lastLat) && System.currentTimeMillis() - lastFixAt < 600000L) {
            return new double[]{lastLat, lastLon};
        }
        return null;
    }

    public final void uploadRoute(TripRecorder.TripEvent event) {
        // Same pattern as uploadGpx; unreadable or unparsable text is treated as a 400 bad_route
        // refusal, which drops the route intent.
        File file = new File(event.getParamOrDefault("path", ""));
        if (!file.isFile()) {
            outbox.removeEvent(event);
            saveOutbox();
            pumpOutbox();
            return;
        }
        String id = tripId;
        if (id == null) {
            id = event.tripId;
        }
        if (id != null && id.length() == 24) {
            busy = true;
            final String targetId = id;
            ioExecutor.execute(() -> {
                String data = null;
                try {
                    data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (IOException ignored) {
                }
                final String routeData = data;
                mainHandler.post(() -> {
                    JSONObject body = null;
                    if (routeData != null) {
                        try {
                            JSONObject parsed = new JSONObject(routeData);
                            parsed.put("action", "set_route");
                            parsed.put("trip_id", targetId);
                            body = parsed;
                        } catch (JSONException ignored) {
                        }
                    }
                    if (body == null) {
                        busy = false;
                        handleOutboxFailure(event, "unreadable route", 400, "bad_route");
                    } else {
                        hub.postTrip(body, new HubApiService.JsonResultCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                busy = false;
                                retryCount = 0;
                                // The staged route is deleted only after the hub accepted it.
                                ioExecutor.execute(file::delete);
                                handleOutboxSuccess(event, json);
                            }

                            @Override
                            public void onFailure(String message, int code, String error) {
                                busy = false;
                                handleOutboxFailure(event, message, code, error);
                            }
                        });
                    }
                });
            });
            return;
        }
        // No id yet: the intent waits at the head.
        publishPending();
    }

    // region Inner types

    /** Runs io tasks on one thread; drops them quietly once the manager is destroyed. */
    public static final class GuardedExecutor implements Executor {
        /**
         * The wrapped single-thread executor; tasks run in submission order.
         */
        public final ExecutorService executor;

        public GuardedExecutor(ExecutorService executor) {
            this.executor = executor;
        }

        public static void logDropped() {
            Log.w(TAG, "io task dropped: manager destroyed");
        }

        @Override
        public void execute(Runnable runnable) {
            // After shutdown tasks are logged and dropped instead of throwing.
            if (executor.isShutdown()) {
                logDropped();
                return;
            }
            try {
                executor.execute(runnable);
            } catch (RejectedExecutionException e) {
                logDropped();
            }
        }

        public void shutdown() {
            // Tasks already submitted still run; later ones are dropped by execute.
            executor.shutdown();
        }
    }

    /** Trip lifecycle. LIVE, PAUSED and ENDING count as a trip in progress. */
    public enum TripState {
        /**
         * No own trip; companion mode and leftover intents can still run.
         */
        IDLE,
        LIVE,
        PAUSED,
        ENDING
    }

    public interface GpxPathCallback {
        /**
         * Receives the written file's path, or null when the export failed.
         */
        void onPathReady(String path);
    }

    public interface PlaceSink {
        /** Saves the place to My Locations; returns its hub id, or null. */
        String saveToMyLocations(PlaceRequest place);

        /**
         * Failures thrown here are caught and logged by addPlace.
         */
        void addRecorderWaypoint(PlaceRequest place);
    }

    public interface GpxLibraryHook {
        /**
         * Runtime failures are caught by saveToLibrary.
         */
        void saveTrip(GpxFile gpx);
    }

    public static final class PlaceRequest {
        /**
         * Saving to My Locations also needs a position and a PlaceSink.
         */
        public boolean saveToMyLocations;
        public boolean addWaypoint;
        public String name = "";
        public String description = "";
        public TripPlaceCategory category = TripPlaceCategory.OTHER;
        /**
         * NaN means no position, which the own trip refuses.
         */
        public double lat = Double.NaN;
        public double lon = Double.NaN;
    }

    public interface ActionCallback {
        /**
         * error is null on success, or a short code such as "no trip" or "queued_offline", or the
         * server's message.
         */
        void onDone(boolean ok, String error);
    }

    public interface TripListener {
        /**
         * Default methods let listeners handle only the events they care about.
         */
        default void onConsentReset() {}

        void onIdle();

        void onViewers(int count);

        void onPendingChanged(int points, int events, boolean stalled);

        default void onCompanionRefused(String kind, String reason, boolean savedToGallery) {}

        default void onListedChanged(boolean listed) {}

        default void onCompanionPending(int count, boolean offline) {}

        void onTripUpdated(JSONObject trip);

        default void onItemAdded(JSONObject item) {}

        void onStateChanged(TripState state);

        default void onPurgePending(String tripId, String title) {}

        default void onRouteChanged() {}

        default void onActiveElsewhere(String deviceName) {}

        void onEndedByServer(String reason, String detail);

        default void onItemsChanged() {}

        void onChatChanged();

        void onStartRefused(String message, String error);

        default void onStats(TripTrackRecorder.TripSummary summary) {}
    }

    public interface RouteProvider {
        /**
         * Null or a thrown RuntimeException is turned into an empty list by getRouteChoices.
         */
        List getChoices();
    }

    public static final class RouteChoice {
        public final String name;
        public final String source;
        public final List points;
        public final double lengthM;

        public RouteChoice(String name, String source, List points) {
            // A null name becomes "" and a null source "track", which setRoute sends as "gpx";
            // lengthM is computed once from the parsed points.
            this.name = name == null ? "" : name;
            this.source = source == null ? "track" : source;
            if (points == null) {
                points = new ArrayList<>();
            }
            this.points = points;
            lengthM = RouteGeometry.lengthMeters(RouteGeometry.parse(points));
        }
    }

    // endregion
}
