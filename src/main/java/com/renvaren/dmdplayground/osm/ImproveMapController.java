/*
 * Coordinates the map-improvement feature. It keeps settings in a private SharedPreferences file,
 * records missing-track lines point by point, stores and updates submissions in FixDatabase,
 * uploads them through ChangesetUploader and OsmApiClient, and runs the OAuth PKCE sign-in.
 * Database work and uploads are queued on the single mapExecutor thread, so a read queued after a
 * write sees that write. Note requests use noteExecutor and server switch checks use
 * switchExecutor. Recording state is guarded by the instance monitor, and buffered points are
 * written in batches. Results reach callers through listeners and ResultListener callbacks posted
 * to the main thread.
 */
package com.renvaren.dmdplayground.osm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.renvaren.dmdplayground.utils.HttpClientHolder;
import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Owner of everything "Improve the map": settings, missing-track recordings, notes, uploads and
 * OSM sign-in.
 *
 * Most database work runs on one background thread (mapExecutor). Recording a track appends its
 * points there too.
 */
public final class ImproveMapController {

    /**
     * Receives an outcome on the main thread. On success, value is set and error is null. On
     * failure, error holds either a short code such as "signin", "offline" or "short", or a
     * message taken from the server.
     */
    public interface ResultListener { void onResult(Object value, String error); }
    /**
     * Called on the main thread by notifyMapChanged, once the database tasks queued before the
     * change have run.
     */
    public interface MapListener    { void onMapChanged(); }
    /**
     * Gets the recording flag and the metres recorded so far, always on the main thread.
     */
    public interface StateListener  { void onState(boolean recording, double meters); }
    /** Tells the UI when the saved / held counts change. */
    public interface CountListener  { void onCountsChanged(int saved, int closed); }

    /**
     * Volatile, so the unlocked read in getInstance sees a controller that another thread has
     * fully built and published.
     */
    public static volatile ImproveMapController instance;

    /**
     * Application context taken in getInstance; it outlives any one screen.
     */
    public final Context appContext;
    /**
     * The "improve_map" preferences file. It holds the user's choices, the cached server switches
     * and their last check times, and the trace consent.
     */
    public final SharedPreferences prefs;
    /**
     * Account store used here for the token, the account's server, the pending login, the traces
     * flag and the changeset count.
     */
    public final OsmAccount trackStore;
    /**
     * Single daemon thread, so tasks run one at a time in the order they were queued. The
     * controller relies on this order so that count refreshes and lookups queued after a write see
     * that write.
     */
    public final ExecutorService mapExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "improve-map");
        t.setDaemon(true);
        return t;
    });
    /**
     * Posts every listener and callback delivery onto the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write lists, so the main thread can iterate them without a
     * ConcurrentModificationException while another thread adds or removes a listener.
     */
    public final List<MapListener> mapListeners = new CopyOnWriteArrayList<>();
    public final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    // Server switch checks run on their own thread.
    public final ExecutorService switchExecutor = Executors.newSingleThreadExecutor(r -> {
        // A separate thread, so a slow network read here never holds up the database tasks queued
        // on mapExecutor.
        Thread t = new Thread(r, "ImproveMapSwitch");
        t.setDaemon(true);
        return t;
    });

    // In-memory recording state.
    public volatile boolean recording;
    /**
     * Sum of the step lengths accepted by appendPoint, in metres. It is volatile because
     * appendPoint and getRecordedDistance read it outside the lock.
     */
    public volatile double recordedDistance;
    /**
     * Stays -1 until the insertFix queued in startRecording returns the row id. While it is not
     * positive, flushPendingPoints writes nothing and keeps buffering.
     */
    public long currentTrackId = -1L;
    /**
     * Position in the stored segment of the first buffered point. Each flushed batch advances it
     * by the batch size.
     */
    public int pendingIndex;
    /**
     * Points buffered until they can be flushed. Read and written only while holding this object's
     * monitor.
     */
    public final List<TrackUtils.TrackPoint> pendingPoints = new ArrayList<>();
    /**
     * Distance last pushed to state listeners. appendPoint reports again only once the distance
     * has grown 25 m past it.
     */
    public double lastReportedDistance;
    /**
     * GPS time of the first point, measured from the point's own timestamp rather than the wall
     * clock. Used for the three-hour ceiling.
     */
    public long recordingStartMs;
    /**
     * Previous accepted point. Each new point is measured from it and checked for a usable step
     * against it.
     */
    public TrackUtils.TrackPoint lastPoint;

    /**
     * Receive saved and held counts whenever notifyCountChanged runs.
     */
    public final List<CountListener> countListeners = new CopyOnWriteArrayList<>();

    /**
     * Registering queues a count refresh right away, so the new listener gets current numbers.
     * Every listener already registered is told again as well.
     */
    public void addCountListener(CountListener listener)    { countListeners.add(listener); notifyCountChanged(); }
    public void removeCountListener(CountListener listener) { countListeners.remove(listener); }

    /**
     * Single daemon thread for note fetches and note comments, kept apart from the database queue.
     */
    public final ExecutorService noteExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "improve-map-notes");
        t.setDaemon(true);
        return t;
    });

    /**
     * Told, on the main thread, when a map layer is switched on or off.
     */
    public interface LayerListener { void onVisibilityChanged(boolean visible); }

    /**
     * Registered with addIfAbsent, so registering the same listener twice leaves one entry and one
     * callback per change.
     */
    public final CopyOnWriteArrayList<LayerListener> notesLayerListeners = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<LayerListener> myPlacesLayerListeners = new CopyOnWriteArrayList<>();

    public void addNotesLayerListener(LayerListener listener)  { notesLayerListeners.addIfAbsent(listener); }
    public void removeNotesLayerListener(LayerListener listener) { notesLayerListeners.remove(listener); }
    public void addMyPlacesLayerListener(LayerListener listener)  { myPlacesLayerListeners.addIfAbsent(listener); }
    public void removeMyPlacesLayerListener(LayerListener listener) { myPlacesLayerListeners.remove(listener); }

    /**
     * Queued as the first task on mapExecutor, so any recording left unfinished by an earlier run
     * is settled before every database task queued later.
     */
    public ImproveMapController(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences("improve_map", Context.MODE_PRIVATE);
        this.trackStore = new OsmAccount(appContext);
        // Finish recordings left over from an earlier run.
        mapExecutor.execute(this::resumeMissingTracks);
    }

    /**
     * Double-checked locking: the fast path reads the volatile field without locking. Only the
     * first call builds the controller, and it stores the application context, not the context
     * passed in.
     */
    public static ImproveMapController getInstance(Context context) {
        ImproveMapController local = instance;
        if (local != null) return local;
        synchronized (ImproveMapController.class) {
            if (instance == null) {
                instance = new ImproveMapController(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Looked up on each call through FixDatabase's own getInstance.
     */
    public FixDatabase getTrackDb() { return FixDatabase.getInstance(appContext); }

    // ---- settings ----------------------------------------------------------

    public OsmEnvironment getServer() {
        // Reads the stored server name, defaulting to the LIVE environment when nothing has been
        // chosen.
        return OsmEnvironment.fromName(prefs.getString("server", OsmEnvironment.LIVE.name()));
    }

    /**
     * True when the selected environment reports itself as configured.
     */
    public boolean isLiveServer() { return getServer().isConfigured(); }

    /**
     * Returns the stored family only when it is one of the two known values. Otherwise the family
     * is derived from the last vehicle ridden: "ATV" gives "four_wheels", while an empty answer
     * gives "motorcycle".
     */
    public String getVehicleFamily() {
        String stored = prefs.getString("vehicle_family", null);
        if ("motorcycle".equals(stored) || "four_wheels".equals(stored)) return stored;
        return isFourWheelVehicle(getLastVehicleRidden()) ? "four_wheels" : "motorcycle";
    }

    /**
     * Stores the chosen vehicle family.
     *
     * <p>@see #getVehicleFamily() */
    public void setVehicleFamily(String family) {
        prefs.edit().putString("vehicle_family", family).apply();
    }

    /**
     * Null counts as two-wheeled. Matches ATV and SSV exactly, and anything starting with "4x4",
     * so "4x4 Van" is four-wheeled.
     */
    public static boolean isFourWheelVehicle(String lastVehicle) {
        if (lastVehicle == null) return false;
        return "ATV".equals(lastVehicle) || "SSV".equals(lastVehicle) || lastVehicle.startsWith("4x4");
    }

    /**
     * Reads another preferences file. The empty-string default lets callers use startsWith without
     * a null check.
     */
    public String getLastVehicleRidden() {
        return appContext.getSharedPreferences("gpx_recorder_answers", Context.MODE_PRIVATE)
                .getString("last_vehicle_ridden", "");
    }

    /**
     * A motorcycle family always gives "motorcycle". For four wheels, "SSV" maps to
     * "side-by-side", names starting with "4x4 Van" or "4x4 Big" map to "4x4 van", and any other
     * last vehicle, including an empty one, gives "4x4".
     */
    public String getVehicleType() {
        String family = getVehicleFamily();
        String lastVehicle = getLastVehicleRidden();
        if (!"four_wheels".equals(family)) return "motorcycle";
        if ("ATV".equals(lastVehicle)) return "ATV";
        if ("SSV".equals(lastVehicle)) return "side-by-side";
        if (lastVehicle.startsWith("4x4 Van") || lastVehicle.startsWith("4x4 Big")) return "4x4 van";
        return "4x4";
    }

    /**
     * Three states: null when no choice was ever stored, otherwise the stored true or false.
     */
    public Boolean getTraceConsent() {
        if (!prefs.contains("trace_consent")) return null;
        return prefs.getBoolean("trace_consent", false);
    }

    /**
     * Reads the flag cached by refreshPlacesSwitch, which is false until the first successful
     * fetch.
     */
    public boolean isPlacesLive() { return prefs.getBoolean("places_live", false) || isPlacesDisabled(); }
    public boolean isPlacesDisabled() { return false; }
    /**
     * Parses the type list cached by refreshPlacesSwitch. Before any fetch, it parses an empty
     * string.
     */
    public List getPlaceTypes() {
        if (isPlacesDisabled()) return null;
        return PauseSettings.parseTypeList(prefs.getString("places_types", ""));
    }

    /**
     * Builds the snapshot that ChangesetUploader receives as placeMatchOptions. It holds whether
     * places are active, the cached paused value (stored in trackId), the allowed types, the time,
     * and the notes that count as tracked.
     */
    public EditDecider.TrackingState buildPlacesState(long nowMs) {
        EditDecider.TrackingState state = new EditDecider.TrackingState();
        state.active = isPlacesLive() || isPlacesDisabled();
        state.trackId = isPlacesDisabled() ? null : prefs.getString("places_paused", null);
        state.allowedTypes = getPlaceTypes();
        state.currentTime = nowMs;
        List<double[]> recent = new ArrayList<>();
        for (SurveyRecord nf : getTrackDb().listPlaceNotes()) {
            // A sent note counts only when it created a node (nodeId > 0). An unsent one counts
            // when it is still unsubmitted and pinned.
            boolean tracked = "sent".equals(nf.status) ? nf.nodeId > 0 : (!nf.submitted && nf.pinned);
            if (!tracked) continue;
            // Each entry is {lat, lon, time, id, sentFlag}. The time falls back to rideId when
            // endTime is not positive: endTime 0 with rideId 7 gives 7.0.
            recent.add(new double[]{nf.latitude, nf.longitude,
                    nf.endTime > 0 ? (double) nf.endTime : (double) nf.rideId,
                    nf.id, "sent".equals(nf.status) ? 1.0 : 0.0});
        }
        state.recentPoints = recent;
        return state;
    }

    /** Pulls the current Places Mode switch settings off the server, at most every six hours. */
    public void refreshPlacesSwitch(ResultListener callback) {
        // Runs on switchExecutor, so a slow server never delays database work.
        switchExecutor.execute(() -> {
            long now = System.currentTimeMillis();
            // Six hours is 21,600,000 ms. With no stored check time the default is 0, so the first
            // call always fetches.
            if (now - prefs.getLong("places_checked_ms", 0L) >= 6 * 60 * 60 * 1000L) {
                // Try-with-resources closes the response on every path. FORCE_NETWORK skips the
                // HTTP cache, so an old copy never resets the switch.
                try (Response response = HttpClientHolder.getClient().newCall(new Request.Builder()
                        .url("https://app.mapswitch.example/improve-map/places.json")
                        .header("User-Agent", OsmEnvironment.getUserAgent())
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .get().build()).execute()) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful()
                            && body != null) {
                        // A good reply replaces the enabled flag, paused value and types together,
                        // and stamps the check time.
                        PauseSettings settings = PauseSettings.parse(body.string());
                        prefs.edit().putBoolean("places_live", settings.enabled)
                                .putString("places_paused", settings.paused)
                                .putString("places_types", settings.types)
                                .putLong("places_checked_ms", now).apply();
                    } else if (response.code() == 404) {
                        // A 404 switches places off and stamps the time, so the check waits six
                        // hours. Other failures leave the time unchanged, so the next call
                        // retries.
                        prefs.edit().putBoolean("places_live", false)
                                .putLong("places_checked_ms", now).apply();
                    }
                } catch (Exception e) {
                    // Any exception, including a parse failure, is only logged. The callback then
                    // gets the flag already stored.
                    android.util.Log.w("ImproveMap", "Places switch not read: " + e.getMessage());
                }
            }
            // Always reached, so the caller gets a result whether or not a fetch happened, and
            // never an error.
            deliverResult(callback, isPlacesLive(), null);
        });
    }

    /** Pulls the current suggestions switch settings off the server, at most every six hours. */
    public void refreshSuggestSwitch(ResultListener callback) {
        // Same pattern as refreshPlacesSwitch, with its own check time, so each switch is fetched
        // on its own six-hour schedule.
        switchExecutor.execute(() -> {
            long now = System.currentTimeMillis();
            if (now - prefs.getLong("suggest_checked_ms", 0L) >= 6 * 60 * 60 * 1000L) {
                try (Response response = HttpClientHolder.getClient().newCall(new Request.Builder()
                        .url("https://app.mapswitch.example/improve-map/suggestions.json")
                        .header("User-Agent", OsmEnvironment.getUserAgent())
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .get().build()).execute()) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful()
                            && body != null) {
                        // A good reply replaces the enabled flag and the paused zones, and stamps
                        // the check time.
                        PauseZones zones = PauseZones.parse(body.string());
                        prefs.edit().putBoolean("suggest_live", zones.enabled)
                                .putString("suggest_paused", zones.paused)
                                .putLong("suggest_checked_ms", now).apply();
                    } else if (response.code() == 404) {
                        // A 404 turns suggestions off for the next six hours. Other failures retry
                        // on the next call.
                        prefs.edit().putBoolean("suggest_live", false)
                                .putLong("suggest_checked_ms", now).apply();
                    }
                } catch (Exception e) {
                    Log.w("ImproveMap", "Suggestions switch not read: " + e.getMessage());
                }
            }
            // Delivers the stored flag on every path, fetched or not.
            deliverResult(callback, isSuggestLive(), null);
        });
    }

    /**
     * Defaults to shown; the notes layer below defaults to hidden.
     */
    public boolean isMyPlacesLayerOn() { return prefs.getBoolean("my_places_layer", true); }

    /**
     * The value is stored first, then listeners are told on the main thread, so a listener that
     * reads isMyPlacesLayerOn sees the new value.
     */
    public void setMyPlacesLayerVisible(boolean visible) {
        prefs.edit().putBoolean("my_places_layer", visible).apply();
        mainHandler.post(() -> { for (LayerListener l : myPlacesLayerListeners) l.onVisibilityChanged(visible); });
    }

    public boolean isNotesLayerOn() { return prefs.getBoolean("notes_layer", false); }

    /**
     * Same order as the places layer: store, then notify on the main thread.
     */
    public void setNotesLayerVisible(boolean visible) {
        prefs.edit().putBoolean("notes_layer", visible).apply();
        mainHandler.post(() -> { for (LayerListener l : notesLayerListeners) l.onVisibilityChanged(visible); });
    }

    public boolean isModeOn() {
        return prefs.getBoolean("mode_on", false);
    }

    /**
     * Turning the mode off also clears the stored trail on mapExecutor. Turning it on stores the
     * flag only.
     */
    public void setModeOn(boolean on) {
        prefs.edit().putBoolean("mode_on", on).apply();
        if (!on) mapExecutor.execute(() -> getTrackDb().clearTrail());
    }

    public boolean isSuggestLive() { return prefs.getBoolean("suggest_live", false); }

    /**
     * Passes the cached paused-zone value, or null before any fetch, straight to
     * PauseZones.isInPausedZone.
     */
    public boolean isSuggestionInArea(double lat, double lon) {
        return PauseZones.isInPausedZone(prefs.getString("suggest_paused", null), lat, lon);
    }

    public String getSuggestNotify() {
        // Any missing or unknown stored value falls back to "voice".
        String stored = prefs.getString("suggest_notify", "voice");
        return "popup".equals(stored) || "off".equals(stored) ? stored : "voice";
    }

    public void setSuggestNotify(String mode) {prefs.edit().putString("suggest_notify", mode).apply();}

    // ---- listeners ---------------------------------------------------------

    public void addMapListener(MapListener listener)      { mapListeners.add(listener); }
    /**
     * Captures the current state at registration and posts it, so the new listener starts with one
     * callback carrying the present values.
     */
    public void addStateListener(StateListener listener)  {
        stateListeners.add(listener);
        boolean recordingNow = recording;
        double distanceNow = recordedDistance;
        mainHandler.post(() -> listener.onState(recordingNow, distanceNow));
    }

    public void removeStateListener(StateListener listener) { stateListeners.remove(listener); }

    /**
     * Skipped when nobody listens. It hops through mapExecutor first, so listeners are called only
     * after database writes queued earlier have finished.
     */
    public void notifyMapChanged() {
        if (mapListeners.isEmpty()) return;
        mapExecutor.execute(() -> mainHandler.post(() -> { for (MapListener l : mapListeners) l.onMapChanged(); }));
    }

    /**
     * Both counts are queried on mapExecutor after earlier queued writes, then handed to the
     * listeners on the main thread. The second value is countHeldUnconfirmed.
     */
    public final void notifyCountChanged() {
        if (countListeners.isEmpty()) return;
        mapExecutor.execute(() -> {
            int saved = getTrackDb().countSaved();
            int sent = getTrackDb().countHeldUnconfirmed();
            mainHandler.post(() -> { for (CountListener l : countListeners) l.onCountsChanged(saved, sent); });
        });
    }

    /**
     * Stores the reported distance for the 25 m check in appendPoint, then posts a copy of both
     * values.
     */
    public final void notifyStateChanged() {
        boolean r = recording;
        double m = recordedDistance;
        lastReportedDistance = m;
        mainHandler.post(() -> { for (StateListener l : stateListeners) l.onState(r, m); });
    }

    // ---- submissions -------------------------------------------------------

    public void loadCounts(ResultListener callback) {
        // Delivers an int[] of {saved count, held-unconfirmed count}.
        mapExecutor.execute(() -> deliverResult(callback, new int[]{
                getTrackDb().countSaved(), getTrackDb().countHeldUnconfirmed()}, null));
    }

    public void loadTracks(ResultListener callback) {
        mapExecutor.execute(() -> deliverResult(callback, getTrackDb().listPlaceNotes(), null));
    }

    /**
     * Queries on the calling thread, unlike the load methods, which go through mapExecutor.
     */
    public List getAllTracks() { return getTrackDb().listClosedPlaceNotes(); }

    public void loadTrackById(int rideId, ResultListener callback) {
        mapExecutor.execute(() -> deliverResult(callback, getTrackDb().listRecent(rideId), null));
    }

    /**
     * The delete and the refreshes after it share mapExecutor's queue, so the new counts already
     * leave out the deleted row.
     */
    public void deleteTrack(long rideId) {
        mapExecutor.execute(() -> getTrackDb().deleteFix(rideId));
        notifyCountChanged();
        notifyMapChanged();
    }

    /**
     * Delivers the new row id as a Long. The count refresh is queued after the insert, so it
     * includes the new row.
     */
    public void saveTrack(SurveyRecord submission, ResultListener callback) {
        mapExecutor.execute(() -> {
            long rideId = getTrackDb().insertFix(submission);
            deliverResult(callback, Long.valueOf(rideId), null);
        });
        notifyCountChanged();
    }

    /** Saves a place to add, with no GPS line behind it. */
    public void addPlace(SurveyRecord submission, ResultListener callback) {
        // Kind and issue are set before the row is queued for insert.
        submission.kind = "note";
        submission.issue = "place_add";
        saveTrack(submission, callback);
        notifyMapChanged();
    }

    /** Saves a feature note with no GPS line behind it. */
    public void addNote(SurveyRecord submission, String noteType, ResultListener callback) {
        // The caller's noteType becomes the issue, and the map refresh is queued after the insert.
        submission.kind = "note";
        submission.issue = noteType;
        saveTrack(submission, callback);
        notifyMapChanged();
    }

    /** Saves a feature note like {@link #addNote} but leaves the map listeners alone. */
    public void addNoteSilently(SurveyRecord submission, String noteType, ResultListener callback) {
        submission.kind = "note";
        submission.issue = noteType;
        saveTrack(submission, callback);
    }

    /** Web page of the note or changeset a sent submission produced. */
    public static String getWebLink(SurveyRecord submission) {
        // The submission's author field holds the server name. A positive noteId links to the note
        // page; otherwise the changeset page is used. For example, noteId 0 with changesetId 42
        // gives webBase + "/changeset/42".
        OsmEnvironment env = OsmEnvironment.fromName(submission.author);
        if (submission.noteId > 0L) return env.webBase + "/note/" + submission.noteId;
        return env.webBase + "/changeset/" + submission.changesetId;
    }

    /** True for a submission that reached the server within the last twelve hours. */
    public static boolean isRecentlySent(SurveyRecord submission, long nowMs) {
        // Twelve hours is 43,200,000 ms. Notes count as sent with a note id, a created node or an
        // uploaded trace; everything else needs a changeset.
        return "sent".equals(submission.status)
                && (submission.isNote()
                        ? submission.noteId > 0L || submission.nodeId > 0L
                                || submission.traceId > 0L
                        : submission.changesetId != 0L)
                && nowMs - submission.endTime < 12 * 60 * 60 * 1000L;
    }

    // ---- missing track -----------------------------------------------------

    public void startRecordingFromPoints(SurveyRecord submission, List<TrackUtils.TrackPoint> points, ResultListener callback) {
        // An empty or null list returns without any callback.
        if (points == null || points.isEmpty()) return;
        // The lock is held while the recording starts and the rest of the points are replayed, so
        // no other point can interleave. startRecording's own synchronized method re-enters this
        // monitor. Points after the first still pass through appendPoint's step check.
        synchronized (this) {
            if (recording) return;
            startRecording(submission, points.get(0), callback);
            for (int i = 1; i < points.size(); i++) appendPoint(points.get(i));
        }
        notifyStateChanged();
    }

    /** Saves an already recorded line as a missing-track note. */
    public void finishMissingTrack(SurveyRecord submission, List<TrackUtils.TrackPoint> points, ResultListener callback) {
        // With fewer than two points there is no line, so the submission is saved as it stands,
        // with kind and issue left unchanged.
        if (points == null || points.size() < 2) { saveTrack(submission, callback); return; }
        // Copied, so later changes to the caller's list do not reach the queued write.
        List<TrackUtils.TrackPoint> trailCopy = new ArrayList<>(points);
        TrackUtils.TrackPoint first = trailCopy.get(0);
        TrackUtils.TrackPoint last = trailCopy.get(trailCopy.size() - 1);
        submission.kind = "note";
        submission.issue = "missing_track";
        submission.status = "saved";
        // The start point goes in latitude/longitude and the end point in the
        // elevationGain/elevationLoss fields, the same layout finishTrack uses.
        submission.latitude = first.lat;
        submission.longitude = first.lon;
        submission.distance = TrackUtils.trackLength(trailCopy);
        submission.elevationGain = last.lat;
        submission.elevationLoss = last.lon;
        // The segment is written at index 0 once the insert has supplied the row id. The count
        // refresh below is queued after both writes.
        mapExecutor.execute(() -> {
            long fixId = getTrackDb().insertFix(submission);
            getTrackDb().insertSegment(fixId, 0, trailCopy);
            deliverResult(callback, fixId, null);
        });
        notifyCountChanged();
    }

    /**
     * Once a consent choice is stored, false is delivered without touching the database. Otherwise
     * the result is true when any saved submission is a missing track.
     */
    public void hasUploadedTrack(ResultListener callback) {
        if (getTraceConsent() != null) {
            deliverResult(callback, Boolean.FALSE, null);
            return;
        }
        mapExecutor.execute(() -> {
            boolean uploaded = false;
            for (SurveyRecord nf : getTrackDb().listSaved()) {
                if (nf.isMissingTrack()) { uploaded = true; break; }
            }
            deliverResult(callback, uploaded, null);
        });
    }

    /**
     * Synchronized and a no-op while recording. It resets all recording state and buffers the
     * first point, then queues the row insert. When the id comes back, it is adopted and the
     * buffer flushed only if recording is still on. A cancel or stop before then writes through
     * getLastOpenTrack instead, since its task is queued after this insert.
     */
    public synchronized void startRecording(SurveyRecord submission, TrackUtils.TrackPoint firstPoint, ResultListener callback) {
        if (recording) return;
        submission.kind = "note";
        submission.issue = "missing_track";
        submission.status = "recording";
        recording = true;
        recordedDistance = 0;
        currentTrackId = -1L;
        pendingIndex = 0;
        recordingStartMs = firstPoint.timeMillis;
        lastPoint = firstPoint;
        pendingPoints.clear();
        pendingPoints.add(firstPoint);
        mapExecutor.execute(() -> {
            long id = getTrackDb().insertFix(submission);
            synchronized (ImproveMapController.this) {
                if (recording) {
                    currentTrackId = id;
                    flushPendingPoints();
                }
            }
            deliverResult(callback, Long.valueOf(id), null);
        });
        notifyStateChanged();
    }

    /**
     * Adds one GPS point while a line is recording.
     *
     *<p>@return true once the line reaches the 30 km / 3 h ceiling, so the caller can finish it */
    public boolean appendPoint(TrackUtils.TrackPoint point) {
        // A quick unlocked check skips the lock when idle. The same check is repeated under the
        // lock, because another thread may stop recording in between.
        if (!recording) return false;
        boolean atCeiling;
        synchronized (this) {
            // A step rejected by TrackUtils.isUsableStep is dropped without changing the distance
            // or lastPoint.
            if (!recording || !TrackUtils.isUsableStep(lastPoint, point)) return false;
            recordedDistance += OsmGeoMath.distanceMeters(lastPoint.lat, lastPoint.lon, point.lat, point.lon);
            lastPoint = point;
            pendingPoints.add(point);
            // A batch is written every 10 buffered points. Before the row id is known, the flush
            // does nothing, and the buffer keeps growing.
            if (pendingPoints.size() >= 10) flushPendingPoints();
            // The ceiling is 30,000 m or 10,800,000 ms of GPS time. For example, 29,990 m plus a
            // 15 m step returns true.
            atCeiling = recordedDistance >= 30_000
                    || point.timeMillis - recordingStartMs >= 3 * 60 * 60 * 1000L;
        }
        // Checked outside the lock. Last reported 100 m and now 126 m triggers a report; 120 m
        // does not.
        if (recordedDistance - lastReportedDistance >= 25) notifyStateChanged();
        return atCeiling;
    }

    public double getRecordedDistance() { return recordedDistance; }

    public boolean isRecording() { return recording; }

    /** Ends recording and throws the line away. */
    public void cancelRecording() {
        // Only the in-memory state is reset under the lock; currentTrackId is reset by the next
        // startRecording.
        synchronized (this) {
            if (!recording) return;
            recording = false;
            recordedDistance = 0;
            lastPoint = null;
            pendingPoints.clear();
        }
        notifyStateChanged();
        // Deletes the newest row still marked "recording". The task is queued after any pending
        // insert and segment writes, so it finds the row and removes it with them.
        mapExecutor.execute(() -> {
            SurveyRecord submission = getLastOpenTrack();
            if (submission != null) getTrackDb().deleteFix(submission.id);
        });
    }

    /** Ends recording and keeps the line as saved when it is long enough. */
    public void stopRecording(ResultListener callback) {
        List<TrackUtils.TrackPoint> tail;
        int tailIndex;
        TrackUtils.TrackPoint last;
        double meters;
        // Everything needed afterward is copied under the lock, so the database task below works
        // from a fixed snapshot.
        synchronized (this) {
            // The callback gets error "none" when nothing is recording.
            if (!recording) { deliverResult(callback, null, "none"); return; }
            recording = false;
            // Once the row id is known, this writes the remaining buffered points and leaves the
            // tail empty. If the insert has not returned yet, nothing is written, and every
            // buffered point becomes the tail, starting at pendingIndex 0.
            flushPendingPoints();
            tail = new ArrayList<>(pendingPoints);
            tailIndex = pendingIndex;
            last = lastPoint;
            meters = recordedDistance;
            recordedDistance = 0;
            lastPoint = null;
            pendingPoints.clear();
        }
        notifyStateChanged();
        mapExecutor.execute(() -> {
            SurveyRecord submission = getLastOpenTrack();
            if (submission == null) {
                deliverResult(callback, null, "none");
                return;
            }
            // The tail goes to the row found by getLastOpenTrack, which covers the case where the
            // id never reached currentTrackId.
            if (!tail.isEmpty()) getTrackDb().insertSegment(submission.id, tailIndex, tail);
            finishTrack(submission, meters, last);
            // A saved line is delivered as the submission. A dropped one is delivered as null with
            // error "short".
            deliverResult(callback, "saved".equals(submission.status) ? submission : null,
                    "saved".equals(submission.status) ? null : "short");
            notifyCountChanged();
        });
    }

    /**
     * Runs first on mapExecutor after construction. Each row still marked "recording" is judged by
     * the length and last point of its stored segment. An exception is logged and stops the loop,
     * leaving the remaining rows as they are.
     */
    public final void resumeMissingTracks() {
        try {
            for (SurveyRecord nf : getTrackDb().listRecording()) {
                List<TrackUtils.TrackPoint> trail = getTrackDb().getSegment(nf.id);
                finishTrack(nf, TrackUtils.trackLength(trail),
                        trail.isEmpty() ? null : trail.get(trail.size() - 1));
            }
        } catch (Exception e) {
            android.util.Log.w("ImproveMap", "Leftover missing-track recordings not finished: " + e.getMessage());
        }
    }

    /**
     * Takes the last entry in the order FixDatabase's listRecording returns; null when none is
     * open.
     */
    public final SurveyRecord getLastOpenTrack() {
        List<SurveyRecord> open = getTrackDb().listRecording();
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    /** Keeps lines of at least 50 m with an end point as saved; deletes the rest. */
    public final void finishTrack(SurveyRecord submission, double meters, TrackUtils.TrackPoint last) {
        // Runs on the calling thread; the callers here run it on mapExecutor. For example, 49 m
        // deletes the row and marks it "dropped", and so does a line without an end point.
        if (meters < 50 || last == null) {
            getTrackDb().deleteFix(submission.id);
            submission.status = "dropped";
            return;
        }
        submission.status = "saved";
        submission.distance = meters;
        submission.elevationGain = last.lat;
        submission.elevationLoss = last.lon;
        getTrackDb().updateFix(submission);
    }

    // ---- edit-decider map feed --------------------------------------------

    public void recordPoint(long rideId, double lat, double lon) {
        // Ignored while the mode is off; otherwise the trail point is written on mapExecutor.
        if (!isModeOn()) return;
        mapExecutor.execute(() -> getTrackDb().insertTrail(rideId, lat, lon));
    }

    /**
     * Callers hold this object's monitor. The batch copy and index are taken before the buffer is
     * cleared, so each batch keeps its own start. For example, index 10 with 10 points writes at
     * 10 and moves the index to 20.
     */
    public final void flushPendingPoints() {
        if (currentTrackId <= 0 || pendingPoints.isEmpty()) return;
        long rideId = currentTrackId;
        int startIndex = pendingIndex;
        List<TrackUtils.TrackPoint> batch = new ArrayList<>(pendingPoints);
        pendingIndex += batch.size();
        pendingPoints.clear();
        mapExecutor.execute(() -> getTrackDb().insertSegment(rideId, startIndex, batch));
    }

    // ---- upload ------------------------------------------------------------

    public final void deliverResult(ResultListener callback, Object value, String error) {
        // A null callback is ignored. Delivery is always posted, so the callback runs later on the
        // main thread, even when called from it.
        if (callback != null) mainHandler.post(() -> callback.onResult(value, error));
    }

    /** Uploads every saved submission with the signed-in account. */
    public void uploadPendingTracks(ResultListener callback) {
        // Runs on mapExecutor. Without a stored token it delivers "signin"; with nothing saved it
        // delivers an empty UploadResult.
        mapExecutor.execute(() -> {
            String token = trackStore.getToken();
            if (token.isEmpty()) {
                deliverResult(callback, null, "signin");
                return;
            }
            FixDatabase fixDb = getTrackDb();
            List<SurveyRecord> saved = fixDb.listSaved();
            if (saved.isEmpty()) {
                deliverResult(callback, new ChangesetUploader.UploadResult(), null);
                return;
            }
            OsmEnvironment env = trackStore.getServer();
            ChangesetUploader.UploadOptions options = new ChangesetUploader.UploadOptions();
            options.generator = OsmEnvironment.getAppVersion();
            options.appVersion = ChangesetTags.languageTag(Locale.getDefault());
            int uploadCount = trackStore.getChangesetCount();
            // Review is requested while the account has counted fewer than five changesets.
            options.reviewRequested = uploadCount < 5;
            options.mode = env.name();
            options.timestamp = System.currentTimeMillis();
            options.rideType = getVehicleType();
            // gpxEnabled is true only when consent is explicitly true. gpxAllowed is TRUE or null,
            // never false.
            options.gpxEnabled = Boolean.TRUE.equals(getTraceConsent());
            Boolean account = trackStore.getTraces();
            options.gpxAllowed = Boolean.TRUE.equals(account) ? Boolean.TRUE : null;
            options.trackUrl = env.webBase;
            options.userName = trackStore.getDisplayName();
            options.placeMatchOptions = buildPlacesState(options.timestamp);
            // The trail and segment lookups run against fixDb on this thread while
            // ChangesetUploader processes the list.
            com.renvaren.dmdplayground.osm.ChangesetUploader.UploadResult result = ChangesetUploader.processChanges(
                    saved, new OsmApiClient(env, token),
                    (rideId, uploadedAt) -> fixDb.getTrail(rideId, uploadedAt),
                    id -> fixDb.getSegment(id), options);
            // Every submission is written back, whatever ChangesetUploader did with it.
            for (SurveyRecord nf : saved) fixDb.updateFix(nf);
            if (result.gpxWritable != null) trackStore.setTraces(result.gpxWritable);
            // The account's changeset count goes up once for each changeset id in the result.
            for (int i = 0; i < result.changesetIds.size(); i++) trackStore.incrementChangesets();
            // An unauthorized API error signs the account out, so the next upload asks for
            // sign-in.
            if (result.apiError != null && result.apiError.isUnauthorized()) trackStore.signOut();
            // deleteStale gets this upload's timestamp, and the counts and map refresh after it.
            fixDb.deleteStale(options.timestamp);
            deliverResult(callback, result, null);
            notifyCountChanged();
            notifyMapChanged();
        });
    }

    public void uploadTrack(SurveyRecord submission, ResultListener callback) {
        // Sends the one submission through ChangesetUploader.undoSentChanges and writes the
        // changed submission back. The callback gets the changeset id, or "signin", "server", the
        // API message or "offline".
        mapExecutor.execute(() -> {
            String token = trackStore.getToken();
            if (token.isEmpty()) {
                deliverResult(callback, null, "signin");
                return;
            }
            OsmEnvironment env = trackStore.getServer();
            // A submission made on another server is refused; one with a null author is accepted.
            if (submission.author != null && !submission.author.equals(env.name())) {
                deliverResult(callback, null, "server");
                return;
            }
            ChangesetUploader.UploadOptions options = new ChangesetUploader.UploadOptions();
            options.generator = OsmEnvironment.getAppVersion();
            options.appVersion = ChangesetTags.languageTag(Locale.getDefault());
            options.mode = env.name();
            options.rideType = getVehicleType();
            try {
                long changesetId = ChangesetUploader.undoSentChanges(
                        Collections.singletonList(submission),
                        new OsmApiClient(env, token), options);
                getTrackDb().updateFix(submission);
                // Only a positive changeset id adds to the account's changeset count.
                if (changesetId > 0) trackStore.incrementChangesets();
                if (submission.isWarning() || submission.isFeatureNote()) notifyMapChanged();
                deliverResult(callback, Long.valueOf(changesetId), null);
                notifyCountChanged();
            } catch (OsmApiClient.ApiException e) {
                // An unauthorized error also forgets the account before the error is delivered.
                if (e.isUnauthorized()) trackStore.signOut();
                deliverResult(callback, null, e.getMessage());
            } catch (IOException e) {
                deliverResult(callback, null, "offline");
            }
        });
    }

    /** Rechecks up to 20 sent submissions against the server; delivers true when any status changed. */
    public void refreshSentStatus(ResultListener callback) {
        mapExecutor.execute(() -> {
            // Checks submissions sent between 60 days and 1 hour ago, at most 20 per run.
            long now = System.currentTimeMillis();
            List<SurveyRecord> sent = getTrackDb().listRepliesToCheck(
                    now - 60L * 24 * 60 * 60 * 1000, now - 60 * 60 * 1000L, 20);
            // Keyed by server plus note or changeset id, so several submissions sharing one
            // changeset cost a single request.
            Map<String, RemoteStatus.Snapshot> cache = new HashMap<>();
            boolean changed = false;
            for (SurveyRecord submission : sent) {
                OsmEnvironment env = OsmEnvironment.fromName(submission.author);
                boolean isNote = submission.noteId > 0L;
                String key = env.name() + (isNote
                        ? ":note:" + submission.noteId
                        : ":changeset:" + submission.changesetId);
                RemoteStatus.Snapshot snapshot;
                try {
                    if (cache.containsKey(key)) {
                        snapshot = cache.get(key);
                    } else {
                        // A null token means the reads go out without a signed-in account.
                        OsmApiClient client = new OsmApiClient(env, null);
                        if (isNote) {
                            snapshot = RemoteStatus.fromNote(client.getNote(submission.noteId));
                        } else {
                            snapshot = RemoteStatus.fromChangeset(client.getChangeset(submission.changesetId));
                        }
                        cache.put(key, snapshot);
                    }
                } catch (OsmApiClient.ApiException e) {
                    // Gone from the server counts as a status; other errors skip this one.
                    if (e.statusCode != 404 && e.statusCode != 410) continue;
                    // A null snapshot stands for an item gone from the server and is compared like
                    // any other status.
                    snapshot = null;
                } catch (IOException e) {
                    // A network failure ends the loop. Submissions already handled stay updated,
                    // and the changed flag gathered so far is still delivered.
                    break;
                }
                if (RemoteStatus.hasChanged(snapshot, submission.remoteStatus, submission.remoteComment,
                        submission.remoteChangedAt, submission.remoteClosed)) {
                    submission.remoteStatus = snapshot != null ? snapshot.status : null;
                    submission.remoteComment = snapshot != null ? snapshot.comment : null;
                    submission.remoteChangedAt = snapshot != null ? snapshot.changedAt : 0L;
                    submission.remoteClosed = snapshot != null && snapshot.closed;
                    changed = true;
                }
                // The check time is stamped on every submission that reached this point, changed
                // or not. Skipped ones keep their old time.
                submission.remoteCheckedAt = now;
                getTrackDb().updateFix(submission);
            }
            deliverResult(callback, changed, null);
        });
    }

    /** Unpins a submission and sets it back to saved. */
    public void discardTrack(SurveyRecord submission) {
        // The submission's fields are changed on mapExecutor just before its write. The count
        // refresh is queued after that write.
        mapExecutor.execute(() -> {
            submission.submitted = true;
            submission.pinned = false;
            submission.status = "saved";
            submission.editDetail = null;
            getTrackDb().updateFix(submission);
        });
        notifyCountChanged();
        // Only warnings and feature notes trigger a map refresh.
        if (submission.isWarning() || submission.isFeatureNote()) notifyMapChanged();
    }

    /** Pins a submission and marks it dirty. */
    public void selectTrack(SurveyRecord submission) {
        // The fields change on mapExecutor, and the count refresh queued after it sees the update.
        mapExecutor.execute(() -> {
            submission.pinned = true;
            submission.dirty = true;
            getTrackDb().updateFix(submission);
        });
        notifyCountChanged();
    }

    /** Keeps a submission pinned, or deletes it. */
    public void setTrackSelected(SurveyRecord submission, boolean selected) {
        // True keeps the row pinned and clears dirty; false deletes it. Both are queued before the
        // refreshes below.
        mapExecutor.execute(() -> {
            if (selected) {
                submission.pinned = true;
                submission.dirty = false;
                getTrackDb().updateFix(submission);
            } else {
                getTrackDb().deleteFix(submission.id);
            }
        });
        notifyCountChanged();
        if (submission.isWarning() || submission.isFeatureNote()) notifyMapChanged();
    }

    /** Fetches one note from the current server. */
    public void fetchNote(long id, ResultListener callback) {
        // The server is picked on the calling thread, so a sign-in change after this call does not
        // affect the request.
        OsmEnvironment env = getCurrentServer();
        noteExecutor.execute(() -> {
            try {
                deliverResult(callback, new OsmApiClient(env, null).getNote(id), null);
            } catch (OsmApiClient.ApiException e) { deliverResult(callback, null, e.getMessage());
            } catch (IOException e) { deliverResult(callback, null, "offline"); }
        });
    }

    public void fetchNotesInBounds(double[] bounds, ResultListener callback) {
        OsmEnvironment env = getCurrentServer();
        noteExecutor.execute(() -> {
            try {
                // Passes the four bounds entries in array order, plus the fixed arguments 7 and
                // 100, to findNotes.
                deliverResult(callback,
                        new OsmApiClient(env, null).findNotes(bounds[0], bounds[1], bounds[2], bounds[3], 7, 100),
                        null);
            } catch (OsmApiClient.ApiException e) { deliverResult(callback, null, e.getMessage());
            } catch (IOException e) { deliverResult(callback, null, "offline"); }
        });
    }

    /** Comments on a note, or closes it with the comment when resolve is set. */
    public void commentOnNote(long noteId, String message, boolean resolve, ResultListener callback) {
        noteExecutor.execute(() -> {
            String token = trackStore.getToken();
            if (token.isEmpty()) {
                deliverResult(callback, null, "signin");
                return;
            }
            OsmApiClient client = new OsmApiClient(trackStore.getServer(), token);
            // FetchState.withFooter's result is what gets sent. A null result is still allowed
            // when resolving, but otherwise ends with "empty".
            String footer = FetchState.withFooter(message);
            try {
                OsmXml.Note note;
                if (resolve) {
                    // Closing returns no note, so the note is fetched again afterward to deliver
                    // its new state.
                    client.closeNote(noteId, footer);
                    note = client.getNote(noteId);
                } else if (footer != null) {
                    note = client.addNoteComment(noteId, footer);
                } else {
                    deliverResult(callback, null, "empty");
                    return;
                }
                deliverResult(callback, note, null);
            } catch (OsmApiClient.ApiException e) {
                // An unauthorized error forgets the account and reports "signin". Other errors
                // prefer the server's errorMessage over the exception text.
                if (e.isUnauthorized()) {
                    trackStore.signOut();
                    deliverResult(callback, null, "signin");
                } else {
                    deliverResult(callback, null,
                            e.errorMessage.isEmpty() ? e.getMessage() : e.errorMessage);
                }
            } catch (IOException e) {
                deliverResult(callback, null, "offline");
            }
        });
    }

    public final OsmEnvironment getCurrentServer() {
        // Uses the account's server when signed in, otherwise the server chosen in settings.
        return trackStore.isSignedIn() ? trackStore.getServer() : getServer();
    }

    // ---- sign-in -----------------------------------------------------------

    public String createOAuthUrl() {
        // Each call makes a new PKCE pair and state, and stores them with the server as the
        // pending login. handleOAuthCallback reads them back to check the state and exchange the
        // code.
        OsmEnvironment env = getServer();
        SecureRandom random = new SecureRandom();
        OAuthUtil.PkcePair pair = OAuthUtil.generatePkce(random);
        String state = OAuthUtil.generateState(random);
        trackStore.savePendingLogin(env, pair.verifier, state);
        return OAuthUtil.buildAuthorizeUrl(env, env.clientId, OsmEnvironment.getRedirectUri(),
                "read_prefs write_api write_notes write_gpx", state, pair.challenge);
    }

    public static boolean isServerUrl(String url) {
        // A prefix match against the redirect URI; null is false.
        return url != null && url.startsWith(OsmEnvironment.getRedirectUri());
    }

    /** Expires every cookie of the OSM sign-in pages so the next sign-in starts fresh. */
    public static void clearOsmCookies() {
        try {
            // For each environment, the cookie header is split on ";" and the name before the
            // first "=" is taken, so "a=1; b=2" yields a and b. Each name is expired with
            // Max-Age=0.
            CookieManager manager = CookieManager.getInstance();
            for (OsmEnvironment env : OsmEnvironment.values()) {
                String existing = manager.getCookie(env.webBase);
                if (existing == null || existing.isEmpty()) continue;
                String host = Uri.parse(env.webBase).getHost();
                for (String pair : existing.split(";")) {
                    String name = pair.split("=", 2)[0].trim();
                    if (name.isEmpty()) continue;
                    manager.setCookie(env.webBase, name + "=; Max-Age=0; Path=/");
                    if (host != null) {
                        // Also expire the copy set for the host's domain.
                        manager.setCookie(env.webBase,
                                name + "=; Max-Age=0; Path=/; Domain=" + host);
                    }
                }
            }
            // Flush writes the expirations to storage. Any exception from the CookieManager is
            // only logged.
            manager.flush();
        } catch (Exception e) {
            android.util.Log.w("ImproveMap", "OSM sign-in page cookies not cleared: " + e.getMessage());
        }
    }

    public boolean openInBrowser(Context context, String url) {
        try {
            // CATEGORY_BROWSABLE limits matches to browsable handlers. FLAG_ACTIVITY_NEW_TASK lets
            // a non-Activity context start it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // False when no app can open the link or starting it fails for another reason.
            return false;
        } catch (Exception e) {
            android.util.Log.w("ImproveMap", "Could not open the browser: " + e.getMessage());
            return false;
        }
    }

    public boolean openUrl(Context context, String url) { return openInBrowser(context, url); }

    /** The sign-in redirect (OsmEnvironment.getRedirectUri) that the browser hands back as a VIEW link. */
    public static boolean isImproveLink(Uri uri) {
        return uri != null
                && "com.renvaren.dmd2launcher".equals(uri.getScheme())
                && uri.getPath() != null
                && uri.getPath().startsWith("/osm-oauth");
    }

    public void handleOAuthCallback(Uri uri, ResultListener callback) {
        // The query parameters are read on the calling thread; the exchange runs on mapExecutor
        // after the pending-login reads.
        String error = uri.getQueryParameter("error");
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        mapExecutor.execute(() -> {
            String pendingState = trackStore.getPendingState();
            String verifier = trackStore.getPendingVerifier();
            OsmEnvironment env = trackStore.getPendingServer();
            if (error != null) {
                trackStore.clearPendingLogin();
                // An error from the server clears the pending login. access_denied becomes
                // "denied"; other error codes pass through.
                deliverResult(callback, null, "access_denied".equals(error) ? "denied" : error);
                return;
            }
            // A missing code or state, or a state that does not match the pending one, gives
            // "state" and leaves the pending login in place.
            if (code == null || state == null || pendingState.isEmpty() || !state.equals(pendingState)) {
                deliverResult(callback, null, "state");
                return;
            }
            try {
                // The code and saved verifier are exchanged for a token, the user's details are
                // fetched with it, and the account is stored. On success the display name is
                // delivered; a failed save gives "storage".
                OsmApiClient.TokenReply token = OsmApiClient.requestToken(
                        env, code, verifier, OsmEnvironment.getRedirectUri(), env.clientId);
                OsmApiClient.UserDetails user = new OsmApiClient(env, token.accessToken).getUserDetails();
                if (!trackStore.saveLogin(env, token.accessToken, token.scope, user)) {
                    deliverResult(callback, null, "storage");
                    return;
                }
                deliverResult(callback, user.displayName, null);
            } catch (OsmApiClient.ApiException e) {
                // API errors clear the pending login and report the server message, or else the
                // HTTP status as text. Any other failure reports "network" and keeps it.
                trackStore.clearPendingLogin();
                deliverResult(callback, null,
                        e.errorMessage.isEmpty() ? String.valueOf(e.statusCode) : e.errorMessage);
            } catch (Exception e) {
                deliverResult(callback, null, "network");
            }
        });
    }

    public OsmAccount getTrackStore() { return trackStore; }

    public void setTraceConsent(boolean allowed) {
        // Once stored, hasUploadedTrack returns false without querying the database.
        prefs.edit().putBoolean("trace_consent", allowed).apply();
    }

    /** Revokes the token where possible, forgets the account and clears the sign-in cookies. */
    public void signOut(Runnable onDone) {
        // Revoking is tried only when there is a token and the server has a client id. A failed
        // revoke is logged, and the local sign-out still happens.
        mapExecutor.execute(() -> {
            String token = trackStore.getToken();
            OsmEnvironment env = trackStore.getServer();
            if (!token.isEmpty() && env.hasClientId()) {
                try {
                    OsmApiClient.revokeToken(env, token, env.clientId);
                } catch (Exception e) {
                    android.util.Log.w("ImproveMap", "OSM token revoke failed (forgotten here anyway): " + e.getMessage());
                }
            }
            trackStore.signOut();
            // The cookies are cleared on the main thread, and onDone runs after them there.
            mainHandler.post(() -> {
                clearOsmCookies();
                if (onDone != null) onDone.run();
            });
        });
    }
}
