package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tracks the rider's personal coverage (current and best ever) of GPX files.
 *
 * Each file has a single {@link PersonalProgressState} that accumulates the
 * best coverage achieved against it (see
 * {@link PersonalProgressState#bestCoveragePct}).
 *
 * THREAD SAFETY
 * -------------
 * {@link PersonalProgressState} instances are mutated on the
 * {@code "PersonalProgress"} worker thread. The {@code rideTrack} buffer is
 * guarded by {@link #rideTrackLock}.
 *
 * When the GPX geometry changes between sessions, {@link #initActiveSession}
 * rebuilds the centerline from the live geometry.
 */
public final class PersonalProgressTracker {

    private static final String TAG = "PersonalTracker";

    /** Debounce window for state-changed disk writes. */
    private static final long SAVE_DEBOUNCE_MS = 5_000;

    /** Minimum spacing between consecutive track points to avoid GPS jitter. */
    private static final double RIDE_TRACK_GAP_M = 25.0;
    /** Cap on in-memory ride-track points (oldest are dropped). */
    private static final int RIDE_TRACK_MAX = 20_000;

    /** Listener notified when a rider's local coverage crosses threshold. */
    public interface CompletionListener {
        void onLocalCompletionReady(PersonalProgressState state);
    }

    /**
     * Listener notified every time persisted state changes — periodic
     * flushes (every {@value #SAVE_DEBOUNCE_MS} ms) plus completion-time
     * saves.
     */
    public interface ProgressUpdateListener {
        void onProgressPersisted(PersonalProgressState state);
    }

    /**
     * Callback delivered on the main thread with the result of an async
     * last-position query. {@code found} maps known keys → {@code {lat, lon,
     * ts, bestCoveragePct, coveredCount, totalSamples}}. {@code missingKeys}
     * lists keys the worker had no local state for.
     */
    public interface LastPositionQueryCallback {
        void onResult(Map<String, double[]> found, Set<String> missingKeys);
    }

    private final Context context;
    private final PersonalProgressStore store;

    /**
     * Dedicated background thread for all tracking work: bitmap mutation,
     * haversine, disk IO. The main thread only posts Runnables to it.
     */
    private final HandlerThread thread;
    private final Handler worker;

    /** Registered listeners — copy-on-write so addListener/removeListener are thread-safe. */
    private final CopyOnWriteArrayList<CompletionListener> listeners =
            new CopyOnWriteArrayList<>();

    /** Registered update listeners — notified on every persisted state change. */
    private final CopyOnWriteArrayList<ProgressUpdateListener> updateListeners =
            new CopyOnWriteArrayList<>();

    // ---- State maps: key = namespaced cache key ("hub:<id>" / "local:<id>") ----

    /**
     * Active sessions. Mutated from {@link #worker}; a {@link ConcurrentMap}
     * so other threads can read {@link #getActiveState()} /
     * {@link #getAllActiveStates()} without taking a lock.
     */
    private final ConcurrentMap<String, PersonalProgressState> activeStates =
            new ConcurrentHashMap<>();

    /** True if we should fire completion-ready for this key when threshold is crossed. */
    private final HashMap<String, Boolean> armedForCompletionFire = new HashMap<>();

    /** Wall-clock when the current navigation session began (per-key). */
    private final HashMap<String, Long> sessionStartedAtMs = new HashMap<>();

    /**
     * Cache key of the primary GPX. Drives which state
     * {@link #getActiveState()} returns; read from other threads — hence volatile.
     */
    private volatile String primaryFileKey = null;

    /** Whether the activity is in the foreground. GPS samples are dropped while it is not. */
    private boolean activityForeground = true;

    /** Last save timestamp (ms epoch) — used for the debounced flush. */
    private long lastSaveAtMs = 0;

    private final Runnable saveRunnable = this::saveAllStates;

    /** In-memory ride track. */
    private final Object rideTrackLock = new Object();
    private final ArrayDeque<double[]> rideTrack = new ArrayDeque<>();
    private double[] lastTrackPoint = null;

    /** Set true in {@link #destroy()}. */
    private volatile boolean destroyed = false;

    public PersonalProgressTracker(Context context) {
        // The application context is kept so the tracker does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.store = new PersonalProgressStore(this.context);
        thread = new HandlerThread("PersonalProgress");
        // Daemon, so this thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /**
     * Quit the worker thread and drop listeners and pending work.
     */
    public void destroy() {
        destroyed = true;
        listeners.clear();
        updateListeners.clear();
        // Pending posts are discarded, including a queued debounced save, so dirty coverage not
        // yet flushed is not written.
        worker.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }

    public boolean isDestroyed() { return destroyed; }

    public void addListener(CompletionListener listener) { listeners.addIfAbsent(listener); }
    public void removeListener(CompletionListener listener) { listeners.remove(listener); }

    public void addUpdateListener(ProgressUpdateListener listener) {
        updateListeners.addIfAbsent(listener);
    }

    public void removeUpdateListener(ProgressUpdateListener listener) {
        updateListeners.remove(listener);
    }

    public PersonalProgressStore getStore() { return store; }

    /**
     * Enqueue a Runnable on the worker thread. Fire-and-forget; null is ignored.
     */
    public void runOnWorker(Runnable r) {
        if (r != null) worker.post(r);
    }

    // ---- Public accessors (lock-free) ----------------------------------------------

    /**
     * State of the primary file, or {@code null} if no primary file is set
     * or it has no active session.
     */
    public PersonalProgressState getActiveState() {
        // primaryFileKey is read once so a concurrent setPrimaryFile cannot change it between the
        // null check and the lookup.
        String k = primaryFileKey;
        if (k == null) return null;
        return activeStates.get(k);
    }

    public void setPrimaryFile(String primaryFileKey) {
        this.primaryFileKey = primaryFileKey;
    }

    /** Unmodifiable view of all active sessions. */
    public Collection<PersonalProgressState> getAllActiveStates() {
        return Collections.unmodifiableCollection(activeStates.values());
    }

    // ---- GPX → key helpers --------------------------------------------------

    public static String keyFor(GpxFile gpx) {
        if (gpx == null) return null;
        String hubId = gpx.getHubGpxId();
        // A hub id takes precedence over a local id; with neither, the file has no key and is not
        // tracked.
        if (hubId != null && !hubId.isEmpty()) return "hub:" + hubId;
        String localId = gpx.getId();
        if (localId != null && !localId.isEmpty()) return "local:" + localId;
        return null;
    }

    public static String keyForHubGpxId(String hubGpxId) {
        if (hubGpxId == null || hubGpxId.isEmpty()) return null;
        return "hub:" + hubGpxId;
    }

    // ---- Lifecycle dispatch -------------------------------------------------

    /**
     * Called on navigation start. Initialises a PersonalProgressState for the
     * file — either preserving existing progress or building a fresh state.
     * Flatten + sampler work runs on the worker thread.
     */
    public void onNavigationStarted(GpxFile gpx) {
        if (gpx == null) return;
        String key = keyFor(gpx);
        if (key == null) return;
        final String fileName = gpx.getName();
        // The point lists are snapshotted on the calling thread; only flattening, sampling and
        // disk work go to the worker.
        final List<List<GpxPoint>> segments = CenterlineSampler.snapshotPointLists(gpx);
        worker.post(() -> initActiveSession(key, fileName, CenterlineSampler.flatten(segments)));
    }

    /**
     * Records a finished ride against a GPX: snaps coverage to 100% along the
     * geometry sampled from {@code pointLists}. Skips the nav-session
     * lifecycle entirely (no {@code sessionStartedAtMs}); instead it adopts
     * {@code capturedAtMs} and the duration directly.
     *
     * @param pointLists segmented geometry of the GPX; its samples become the
     *                   state's centerline.
     */
    public void markCompleted(String key, String fileName,
                              List<List<GpxPoint>> pointLists,
                              long capturedAtMs, long durationS) {
        if (key == null || pointLists == null || pointLists.isEmpty()) return;
        worker.post(() -> {
            List<double[]> points = CenterlineSampler.flatten(pointLists);
            List<CenterlineSampler.Sample> sampled = CenterlineSampler.sample(points);
            // Empty geometry leaves any stored state untouched.
            if (sampled.isEmpty()) return;

            PersonalProgressState state = activeStates.get(key);
            if (state == null) {
                state = store.load(key);
            }
            if (state == null) {
                state = new PersonalProgressState(key, fileName);
            }

            // Seconds; capturedAtMs is ms when supplied, else now.
            long nowS = System.currentTimeMillis() / 1000;
            long capturedAtS = capturedAtMs > 0 ? capturedAtMs / 1000 : nowS;

            state.centerlineSamples = sampled;
            state.initBitmapForSamples();
            // Snap fully along the sampled geometry.
            for (int i = 0; i < sampled.size(); i++) state.markCovered(i);
            state.bestCoveragePct = 100.0;
            // firstCapturedAt keeps the earliest known start. The ride start is capturedAtS minus
            // durationS, e.g. 10_000 - 3_600 = 6_400, and replaces the stored value only when it
            // is earlier.
            if (state.firstCapturedAt == 0
                    || (durationS > 0 && capturedAtS - durationS < state.firstCapturedAt)) {
                // Clamped to at least 1 because 0 means "unset" for firstCapturedAt.
                state.firstCapturedAt = durationS > 0
                        ? Math.max(1L, capturedAtS - durationS) : capturedAtS;
            }
            state.lastCapturedAt = Math.max(state.lastCapturedAt, capturedAtS);
            if (state.localCompletedAt == 0) state.localCompletedAt = capturedAtS;
            if (durationS > 0) {
                // Takes the larger duration rather than adding it, so recording the same ride
                // twice does not double the total.
                state.durationSAccumulated = Math.max(state.durationSAccumulated, durationS);
            }
            if (fileName != null && !fileName.isEmpty()) state.fileName = fileName;

            // Reached only when sampling produced samples; the last raw point becomes the last
            // position.
            double[] last = points.get(points.size() - 1);
            state.lastPosLat = last[0];
            state.lastPosLon = last[1];
            state.lastPosTs = capturedAtS;
            state.coverageDirty = true;

            store.save(state);
            Log.i(TAG, "markCompleted " + key + ": " + sampled.size() + " samples, 100%");
            // Notify update listeners of the newly covered state right away.
            fireProgressPersisted(state);
        });
    }

    private void initActiveSession(String key, String fileName, List<double[]> points) {
        PersonalProgressState existing = activeStates.get(key);
        if (existing != null) {
            // Already tracking: just restart the session.
            sessionStartedAtMs.put(key, System.currentTimeMillis());
            // Armed only if the threshold was not already reached when the session starts, so a
            // completion fires only on a crossing during this session.
            armedForCompletionFire.put(key, !existing.hasReachedThreshold());
            return;
        }

        PersonalProgressState state = store.load(key);
        // A brand-new state is saved at once so it exists on disk before any coverage arrives.
        if (state == null) {
            state = new PersonalProgressState(key, fileName);
            state.centerlineSamples = CenterlineSampler.sample(points);
            state.initBitmapForSamples();
            store.save(state);
            Log.d(TAG, "Initialised personal " + key + " with "
                    + state.totalSamples() + " centerline samples");
        } else if (!points.isEmpty()) {
            // If the GPX geometry changed, rebuild the centerline and
            // re-initialise the coverage bitmap.
            int oldCount = state.centerlineSamples != null ? state.centerlineSamples.size() : 0;
            List<CenterlineSampler.Sample> newCenterline = CenterlineSampler.sample(points);
            int newCount = newCenterline.size();
            // The centerline is rebuilt only when the sample count changes. A geometry change that
            // yields the same count keeps the old centerline and bitmap. A rebuild resets the
            // bitmap, but bestCoveragePct is kept.
            if (newCount > 0 && newCount != oldCount) {
                state.centerlineSamples = newCenterline;
                state.initBitmapForSamples();
                store.save(state);
                Log.d(TAG, "Rebuilt personal centerline for " + key
                        + " (" + newCount + " samples, was " + oldCount
                        + ") after geometry change");
            }
        }
        if (fileName != null && !fileName.isEmpty()) state.fileName = fileName;

        activeStates.put(key, state);
        sessionStartedAtMs.put(key, System.currentTimeMillis());
        armedForCompletionFire.put(key, !state.hasReachedThreshold());
    }

    /** Single-key stop. Does nothing when {@code stopKey} is null. */
    public void onNavigationStopped(String stopKey, long finalDurationS) {
        if (stopKey == null) return;
        worker.post(() -> {
            PersonalProgressState state = activeStates.remove(stopKey);
            if (state == null) return;
            sessionStartedAtMs.remove(stopKey);
            Boolean wasArmed = armedForCompletionFire.remove(stopKey);
            if (finalDurationS > 0) {
                // Stop adds this session's duration to the total, whereas markCompleted and
                // mergeServerSummary keep the larger value.
                state.durationSAccumulated += finalDurationS;
            }
            store.save(state);
            // Fires here only if the session is still armed. applyGpsUpdate disarms after firing,
            // so a completion is not reported twice for one session.
            if (state.hasReachedThreshold() && wasArmed != null && wasArmed) {
                fireCompletionReady(state);
            }
        });
    }

    /** Stops all active sessions. */
    public void onNavigationStopped(long finalDurationS) {
        worker.post(() -> {
            // Keys are copied because entries are removed from the map inside the loop.
            List<String> keys = new ArrayList<>(activeStates.keySet());
            for (String k : keys) {
                PersonalProgressState state = activeStates.remove(k);
                if (state == null) continue;
                sessionStartedAtMs.remove(k);
                Boolean wasArmed = armedForCompletionFire.remove(k);
                if (finalDurationS > 0) state.durationSAccumulated += finalDurationS;
                store.save(state);
                if (state.hasReachedThreshold() && wasArmed != null && wasArmed) {
                    fireCompletionReady(state);
                }
            }
        });
    }

    public void onActivityResumed() {
        // activityForeground is read and written only on the worker, so it needs no volatile.
        worker.post(() -> activityForeground = true);
    }

    public void onActivityPaused() {
        worker.post(() -> {
            activityForeground = false;
            // Dirty states are flushed while still foregrounded from the worker's view; later
            // fixes are dropped.
            saveAllStates();   // best-effort flush before we go to background
        });
    }

    // ---- GPS update + covered marking ---------------------------------------

    /**
     * Called on every raw GPS fix. Posts a small closure to the worker —
     * the calling thread does no tracker work here.
     */
    public void onGpsUpdate(Location loc) {
        if (loc == null) return;
        final double lat = loc.getLatitude();
        final double lon = loc.getLongitude();
        // A GPS fix without a time gives tsSec = 0, which the worker treats as "no timestamp".
        final long tsSec = loc.getTime() > 0 ? loc.getTime() / 1000 : 0;
        worker.post(() -> applyGpsUpdate(lat, lon, tsSec));
    }

    private void recordRidePoint(double lat, double lon) {
        synchronized (rideTrackLock) {
            double[] last = lastTrackPoint;
            if (last != null) {
                double dist = CenterlineSampler.haversineMeters(lat, lon, last[0], last[1]);
                // Distance is measured to the last kept point, not the last fix, so slow movement
                // still adds a point once it drifts 25 m away.
                if (dist < RIDE_TRACK_GAP_M) return;
            }
            double[] p = new double[]{lat, lon};
            lastTrackPoint = p;
            rideTrack.add(p);
            while (rideTrack.size() > RIDE_TRACK_MAX) rideTrack.removeFirst();
            Log.d("sigtrack", "[pp] ride track pt #" + rideTrack.size()
                    + " (" + String.format(Locale.US, "%.5f,%.5f", lat, lon) + ")");
        }
    }

    /** Snapshot the in-memory ride track as an array of [lat, lon] pairs. */
    public JSONArray getRideTrackSnapshot() {
        JSONArray arr = new JSONArray();
        synchronized (rideTrackLock) {
            for (double[] pt : rideTrack) {
                // On Android, JSONArray.put(double) throws for NaN or infinite values; such points
                // are skipped instead of failing the snapshot.
                try {
                    JSONArray c = new JSONArray();
                    c.put(pt[0]);
                    c.put(pt[1]);
                    arr.put(c);
                } catch (JSONException ignored) { }
            }
        }
        return arr;
    }

    private void applyGpsUpdate(double lat, double lon, long tsSec) {
        // While in the background, fixes are dropped entirely: no coverage and no ride-track
        // point.
        if (!activityForeground) return;
        if (activeStates.isEmpty()) return;

        recordRidePoint(lat, lon);

        // Iterate over a copy of the keys.
        HashSet<String> keys = new HashSet<>(activeStates.keySet());
        List<PersonalProgressState> completed = null;
        boolean dirtyAny = false;

        for (String k : keys) {
            PersonalProgressState state = activeStates.get(k);
            if (state == null) continue;
            boolean dirty = state.markCoveredNear(lat, lon);
            // Capture timestamps advance on every timed fix, even when no new sample was covered.
            if (tsSec > 0 && state.firstCapturedAt == 0) state.firstCapturedAt = tsSec;
            if (tsSec > 0) state.lastCapturedAt = tsSec;
            if (dirty) {
                // Track the latest progress sample.
                state.lastPosLat = lat;
                state.lastPosLon = lon;
                // Fall back to local clock when GPS lacked a timestamp.
                state.lastPosTs = tsSec > 0 ? tsSec : System.currentTimeMillis() / 1000;
                // Keep the all-time peak coverage up to date.
                double cur = state.coveragePct();
                if (cur > state.bestCoveragePct) state.bestCoveragePct = cur;
                dirtyAny = true;
                Boolean armed = armedForCompletionFire.get(k);
                // Disarmed before notifying, so each session reports completion once. The state is
                // saved right away rather than waiting for the debounced flush.
                if (armed != null && armed && state.hasReachedThreshold()) {
                    armedForCompletionFire.put(k, false);
                    if (state.localCompletedAt == 0) {
                        state.localCompletedAt = System.currentTimeMillis() / 1000;
                    }
                    store.save(state);
                    fireProgressPersisted(state);
                    if (completed == null) completed = new ArrayList<>();
                    completed.add(state);
                }
            }
        }

        // Debounced save: coalesce writes into at most one per
        // {@link #SAVE_DEBOUNCE_MS} instead of saving on every covered tick.
        if (dirtyAny) scheduleDebouncedSave();

        // Completion listeners run after the loop, so every state has been updated before any
        // listener sees one.
        if (completed != null) {
            for (PersonalProgressState st : completed) fireCompletionReady(st);
        }
    }

    /** Coalesce a {@code store.save} for any state with {@code coverageDirty=true}.
     *  Saves immediately if the last save is older than {@link #SAVE_DEBOUNCE_MS};
     *  otherwise re-arms a flush for when that window ends. */
    private void scheduleDebouncedSave() {
        long now = System.currentTimeMillis();
        // lastSaveAtMs starts at 0, so the first dirty tick saves immediately.
        if (now - lastSaveAtMs > SAVE_DEBOUNCE_MS) {
            saveAllStates();
            return;
        }
        // Cancelling and re-posting recomputes the delay from the same lastSaveAtMs, so the
        // deadline does not slide. For example, last save at 10_000 and now 12_000 gives a flush
        // in 3_000 ms.
        worker.removeCallbacks(saveRunnable);
        long remaining = SAVE_DEBOUNCE_MS - (now - lastSaveAtMs);
        worker.postDelayed(saveRunnable, remaining);
    }

    /**
     * Fold a last-position record from the server into the local state on
     * the worker, so it cannot race {@link #applyGpsUpdate}'s writes to the
     * same {@link PersonalProgressState}. Only adopts strictly newer
     * positions. An active state is updated in memory only; a state loaded
     * from disk is saved right away.
     */
    public void mergeServerLastPosition(String cacheKey, double lat, double lon, long ts) {
        if (cacheKey == null || cacheKey.isEmpty() || ts <= 0
                || Double.isNaN(lat) || Double.isNaN(lon)) return;
        worker.post(() -> {
            PersonalProgressState state = activeStates.get(cacheKey);
            boolean fromActive = (state != null);
            if (state == null) state = store.load(cacheKey);
            if (state == null) return;
            // Only strictly newer server positions replace the local one; an equal or older ts is
            // ignored.
            if (ts > state.lastPosTs) {
                state.lastPosLat = lat;
                state.lastPosLon = lon;
                state.lastPosTs = ts;
                // Persist only when the state isn't tracked live.
                if (!fromActive) store.save(state);
            }
        });
    }

    /** Fold the server's per-file aggregates (best coverage, total duration,
     *  first/last-seen, completion time, threshold) into the cached state on
     *  the worker — same thread-safety argument as
     *  {@link #mergeServerLastPosition}. */
    public void mergeServerSummary(String cacheKey,
                                   double serverBestPct,
                                   long serverDurationS,
                                   long serverFirstTs,
                                   long serverLastTs,
                                   long serverCompletedAt,
                                   int   serverThreshold) {
        if (cacheKey == null || cacheKey.isEmpty()) return;
        worker.post(() -> {
            PersonalProgressState state = activeStates.get(cacheKey);
            if (state == null) state = store.load(cacheKey);
            if (state == null) return;
            boolean dirty = false;
            // Each field takes the more advanced value: higher coverage, duration and last-seen
            // time, and earlier first-seen time. Re-applying the same summary changes nothing.
            if (serverBestPct > state.bestCoveragePct) { state.bestCoveragePct = serverBestPct; dirty = true; }
            if (serverDurationS > state.durationSAccumulated) {
                state.durationSAccumulated = serverDurationS; dirty = true;
            }
            if (serverFirstTs > 0 && (state.firstCapturedAt == 0 || serverFirstTs < state.firstCapturedAt)) {
                state.firstCapturedAt = serverFirstTs; dirty = true;
            }
            if (serverLastTs > state.lastCapturedAt) {
                state.lastCapturedAt = serverLastTs; dirty = true;
            }
            if (state.localCompletedAt == 0 && serverCompletedAt > 0) {
                state.localCompletedAt = serverCompletedAt; dirty = true;
            }
            // A threshold of 0 or less counts as unset.
            if (serverThreshold > 0 && state.threshold <= 0) {
                // Adopt the server threshold only when none is set locally.
                state.threshold = serverThreshold; dirty = true;
            }
            if (dirty) store.save(state);
        });
    }

    /**
     * Async last-position query. Active states and the disk store are
     * consulted on the worker thread. The callback fires on the main thread
     * with:
     *  - {@code found} — keys with a local lat/lon. Values are
     *    {@code double[6]: {lat, lon, ts, pct, covered, total}}.
     *  - {@code missing} — keys the worker had no local state for.
     *
     * Keys whose state has {@link PersonalProgressState#isLocallyCompleted()}
     * or no last position are excluded from both.
     */
    public void queryLastPositions(Collection<String> keys,
                                    LastPositionQueryCallback callback) {
        if (callback == null) return;
        // Keys are copied on the calling thread so the caller may change its collection after this
        // returns.
        final List<String> keysCopy = new ArrayList<>(
                keys == null ? Collections.emptyList() : keys);
        // Results are posted to the main looper whatever thread called this.
        final Handler main = new Handler(Looper.getMainLooper());
        worker.post(() -> {
            HashMap<String, double[]> found = new HashMap<>();
            HashSet<String> missing = new HashSet<>();
            for (String k : keysCopy) {
                if (k == null || k.isEmpty()) continue;
                PersonalProgressState state = activeStates.get(k);
                if (state == null) state = store.load(k);
                if (state == null) {
                    missing.add(k);
                    continue;
                }
                if (state.isLocallyCompleted()) continue;
                if (!state.hasLastPosition()) continue;
                // pct = max(best, current); covered/total are sample counts
                // scaled by 0.05.
                double pct   = Math.max(state.bestCoveragePct, state.coveragePct());
                // Example: 400 samples gives tot 20. With 100 covered and pct 40, cov = max(5, 20
                // * 40 / 100) = 8. This keeps cov in line with the best coverage even when the
                // current bitmap holds less.
                double thr   = state.totalSamples() * 0.05;
                double cov   = Math.max(state.coveredCount() * 0.05, thr * pct / 100.0);
                double tot   = thr;
                found.put(k, new double[]{ state.lastPosLat, state.lastPosLon,
                        state.lastPosTs, pct, cov, tot });
            }
            // The maps are handed to the main thread; the worker no longer touches them after this
            // post.
            main.post(() -> callback.onResult(found, missing));
        });
    }

    // ---- Save + completion ---------------------------------------------------

    private void saveAllStates() {
        if (activeStates.isEmpty()) return;
        boolean any = false;
        for (PersonalProgressState state : activeStates.values()) {
            if (!state.coverageDirty) continue;
            // The dirty flag is cleared only after a successful save, so a failed write is retried
            // at the next flush.
            if (store.save(state)) {
                state.coverageDirty = false;
                any = true;
                fireProgressPersisted(state);
            }
        }
        // The debounce window restarts only when something was actually written.
        if (any) lastSaveAtMs = System.currentTimeMillis();
    }

    private void fireProgressPersisted(PersonalProgressState state) {
        for (ProgressUpdateListener l : updateListeners) {
            // Throwable is caught so one failing listener neither skips the others nor ends the
            // worker thread.
            try { l.onProgressPersisted(state); }
            catch (Throwable t) { Log.w(TAG, "Update listener threw: " + t.getMessage()); }
        }
    }

    private void fireCompletionReady(PersonalProgressState state) {
        for (CompletionListener l : listeners) {
            try {
                l.onLocalCompletionReady(state);
            } catch (Throwable t) {
                Log.w(TAG, "Listener threw: " + t.getMessage());
            }
        }
    }
}
