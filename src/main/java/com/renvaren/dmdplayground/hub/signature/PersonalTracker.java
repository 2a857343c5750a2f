/*
 * Keeps per-track personal coverage records, keyed as hub: or local: strings, and updates them
 * from GPS fixes. Most public methods check their arguments on the caller's thread and then post
 * the real work to a private HandlerThread. As a result, activeTracks, completedFlags, lastSeenMs,
 * enabled and lastSaveMs are only touched from that one thread, while the ride-point buffer is
 * guarded by lock so ridePointsJson can read it from any thread. A track counts for fixes only
 * after seedFromGpx activates it. onFix then marks nearby centerline samples, detects the first
 * crossing of the completion threshold and batches saves through a five-second throttle. endTrack
 * removes a track from the active set, adds the ride duration and persists it; listeners are
 * called on the background thread.
 */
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns per-track personal lap progress.
 * - Each SignatureTrack carries its persisted centerline.
 * - All match mutations happen on this tracker's own background handler.
 *   Callers post fix updates onto it; the tracker is the single writer
 *   to its active SignatureTrack instances and progress store.
 */
public final class PersonalTracker {

    /**
     * Receives a track the first time its coverage meets the threshold after beginTrack, from
     * onFix during the ride or from endTrack if onFix did not report it; called on the tracker
     * thread.
     */
    public interface CompletedListener {
        void onCompleted(SignatureTrack track);
    }

    /**
     * Called on the tracker thread after markCompleted, after a completion in onFix, and for each
     * dirty track that saveDirty manages to write.
     */
    public interface UpdateListener {
        void onUpdate(SignatureTrack track);
    }

    private final PersonalProgressStore store;
    private final Context appContext;
    private final CopyOnWriteArrayList<CompletedListener> completedListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<UpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    /**
     * Tracks activated for the current ride; inserted and removed only from runnables on the
     * tracker thread.
     */
    private final ConcurrentMap<String, SignatureTrack> activeTracks = new ConcurrentHashMap<>();
    /**
     * True means the track was below its threshold when it was activated and its completion has
     * not yet been reported; onFix sets it to false on the crossing so the event fires once.
     */
    private final HashMap<String, Boolean> completedFlags = new HashMap<>();
    /**
     * Time each active track was last activated; written and removed in step with activeTracks.
     */
    private final HashMap<String, Long> lastSeenMs = new HashMap<>();
    private volatile String ownerId = null;
    /**
     * Changed only through posted runnables, so it is read and written solely on the tracker
     * thread; onFix drops fixes while it is false.
     */
    private boolean enabled = true;
    /**
     * Wall-clock ms of the last saveDirty pass that persisted something; scheduleSave measures its
     * five-second window from it, and 0 makes the first save immediate.
     */
    private long lastSaveMs = 0;
    /**
     * A single instance, so scheduleSave can cancel a pending delayed save with removeCallbacks
     * before posting a new one.
     */
    private final Runnable saveRunnable = () -> saveDirty();

    private final HandlerThread thread;
    private final Handler handler;

    // Ride track — GPS fixes accumulated since the tracker was created,
    // thinned by distance. Each point is [lat, lon].
    private final Object lock = new Object();
    /**
     * Bounded by MAX_RIDE_POINTS; the oldest point is dropped once the cap is passed.
     */
    private final ArrayDeque<double[]> ridePoints = new ArrayDeque<>();
    /**
     * The last point kept, not the last fix received, so slow drift accumulates until it is 25 m
     * from the kept point.
     */
    private double[] lastPoint = null;
    private static final double DIST_FILTER_M = 25.0;
    private static final int MAX_RIDE_POINTS = 20_000;
    /**
     * Volatile so a shutdown() on one thread is seen by isShutdown() callers on others.
     */
    private volatile boolean shutdownFlag = false;

    /** Resolve the canonical PP key for a GPX. HUB-backed routes
     *  use hub:{gpxId}; other GPX and local tracks use local:{fileId}. */
    public static String keyFor(GpxFile gpx) {
        if (gpx == null) return null;
        String hubId = gpx.getHubGpxId();
        // The hub id wins over the local id: a GPX with hub id "abc" and id "f1" maps to
        // "hub:abc"; the result is null when both ids are null or empty.
        if (hubId != null && !hubId.isEmpty()) return "hub:" + hubId;
        String localId = gpx.getId();
        if (localId != null && !localId.isEmpty()) return "local:" + localId;
        return null;
    }

    /** PP key for a remote HUB id, or null if blank. */
    public static String hubKey(String hubGpxId) {
        return (hubGpxId == null || hubGpxId.isEmpty()) ? null : "hub:" + hubGpxId;
    }

    public PersonalTracker(Context context) {
        // The store and the tracker keep only the application context, never the caller's possibly
        // shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.store = new PersonalProgressStore(appContext);
        this.thread = new HandlerThread("PersonalProgress");
        // As a daemon thread it does not keep the JVM alive on its own.
        this.thread.setDaemon(true);
        this.thread.start();
        // Every runnable posted to this handler runs on the one looper thread in FIFO order, which
        // is what serialises all record mutations.
        this.handler = new Handler(thread.getLooper());
    }

    public PersonalProgressStore getStore() { return store; }

    public void pauseTracking() {
        // Disabling and the flush run in one runnable, so no fix queued after the pause can dirty
        // a track before saveDirty writes.
        handler.post(() -> { enabled = false; saveDirty(); });
    }

    public void resumeTracking() {
        handler.post(() -> enabled = true);
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void addCompletedListener(CompletedListener listener) {
        // addIfAbsent keeps a listener registered twice from being called twice.
        completedListeners.addIfAbsent(listener);
    }

    public void removeCompletedListener(CompletedListener listener) {
        completedListeners.remove(listener);
    }

    public void addUpdateListener(UpdateListener listener) {
        updateListeners.addIfAbsent(listener);
    }

    public void removeUpdateListener(UpdateListener listener) {
        updateListeners.remove(listener);
    }

    /** Post a mutation onto the tracker's thread so it doesn't race local
     *  fix processing. */
    public void post(Runnable r) {
        if (r == null) return;
        handler.post(r);
    }

    /** True once {@link #shutdown()} has been called. Writers should bail
     *  rather than post mutations that will be silently dropped anyway. */
    public boolean isShutdown() { return shutdownFlag; }

    /** Replace the local centerline+bitmap with the ride GPX, mark every sample
     *  covered, set true-lap state, persist, and fire the update listener. */
    public void markCompleted(String trackId, String displayName, java.util.List<java.util.List<GpxPoint>> rideSegments,
                              long endedAtMs, long durationSec) {
        // Checked on the caller's thread; an empty ride changes nothing.
        if (trackId == null || rideSegments == null || rideSegments.isEmpty()) return;
        handler.post(() -> {
            java.util.List<double[]> flat = CenterlineSampler.flattenSegments(rideSegments);
            // Segments are flattened into one list and then resampled; if resampling yields
            // nothing, the record is left untouched.
            java.util.List<double[]> samples = CenterlineSampler.resample(flat);
            if (samples.isEmpty()) return;
            // Looks first in the in-memory active copy, then on disk, and otherwise creates a
            // fresh record.
            SignatureTrack t = activeTracks.get(trackId);
            if (t == null) t = store.load(trackId);
            if (t == null) t = new SignatureTrack(trackId, displayName);
            long now = System.currentTimeMillis() / 1000L;
            // endedAtMs of 0 or less falls back to the current time; all stored times are in
            // seconds.
            long endTs = endedAtMs > 0 ? endedAtMs / 1000L : now;
            t.centerline = samples;
            t.resetCoverage();
            // Coverage is cleared and then every sample is marked, so the record ends at full
            // coverage on the new centerline.
            for (int i = 0; i < samples.size(); i++) t.markCovered(i);
            t.bestCoveragePct = 100.0;
            // The start is replaced when it is unset or when this ride began earlier. For example,
            // with endTs 10,000 and duration 600 the start is 9,400: it replaces a stored 9,500
            // but not 9,000. Math.max(1) keeps the value nonzero, because 0 means unset.
            if (t.firstCapturedAt == 0 || (durationSec > 0 && endTs - durationSec < t.firstCapturedAt)) {
                t.firstCapturedAt = durationSec > 0 ? Math.max(1L, endTs - durationSec) : endTs;
            }
            // lastCapturedAt never moves backwards.
            t.lastCapturedAt = Math.max(t.lastCapturedAt, endTs);
            // The first local completion time is kept across later completions.
            if (t.localCompletedAt == 0) t.localCompletedAt = endTs;
            // Keeps the larger of the stored and ride durations, unlike endTrack, which adds.
            if (durationSec > 0) t.durationSeconds = Math.max(t.durationSeconds, durationSec);
            if (displayName != null && !displayName.isEmpty()) t.fileName = displayName;
            double[] last = flat.get(flat.size() - 1);
            t.lastPosLat = last[0]; t.lastPosLon = last[1]; t.lastPosTs = endTs;
            t.dirty = true;
            // Written at once instead of through scheduleSave, whether or not the track is active.
            store.save(t);
            Log.i("PersonalTracker", "markCompleted " + trackId + ": "
                    + samples.size() + " samples, 100%");
            notifyUpdated(t);
        });
    }

    /**
     * Record a single position fix for a track. Bumps lastPos* only if this
     * point is newer than what's stored; tracks that aren't active are
     * persisted right away.
     */
    public void updatePosition(String trackId, double lat, double lon, long timestampSec) {
        if (trackId == null || trackId.isEmpty()) return;
        if (timestampSec <= 0) return;
        // Fixes with no positive timestamp or with NaN coordinates are dropped before posting,
        // because the newer-than check below relies on the timestamp.
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        handler.post(() -> {
            SignatureTrack t = activeTracks.get(trackId);
            boolean isActive = t != null;
            if (t == null) t = store.load(trackId);
            // An unknown track id is ignored; no record is created here.
            if (t == null) return;
            // The timestamp must be strictly newer; a fix with an equal timestamp is ignored.
            if (timestampSec > t.lastPosTs) {
                t.lastPosLat = lat;
                t.lastPosLon = lon;
                t.lastPosTs = timestampSec;
                // Active tracks are not written here; the in-memory object carries the new
                // position into that track's next save, such as the one in endTrack.
                if (!isActive) store.save(t);
            }
        });
    }

    /**
     * Fold server-reported best/duration/capture times/threshold into the
     * local personal record. Only values that improve on the stored ones
     * are applied; the record is saved if anything changed.
     */
    public void mergeServerState(String trackId, double bestCoveragePct,
                                 long durationSec, long firstCapturedAt,
                                 long lastCapturedAt, long completedAt,
                                 int threshold) {
        if (trackId == null || trackId.isEmpty()) return;
        handler.post(() -> {
            SignatureTrack t = activeTracks.get(trackId);
            if (t == null) t = store.load(trackId);
            if (t == null) return;
            boolean dirty = false;
            // Coverage and duration only increase; firstCapturedAt takes the earliest nonzero
            // value, lastCapturedAt the latest, and completion time and threshold are filled only
            // when unset locally.
            if (bestCoveragePct > t.bestCoveragePct) { t.bestCoveragePct = bestCoveragePct; dirty = true; }
            if (durationSec > t.durationSeconds)     { t.durationSeconds = durationSec; dirty = true; }
            if (firstCapturedAt > 0 && (t.firstCapturedAt == 0 || firstCapturedAt < t.firstCapturedAt)) {
                t.firstCapturedAt = firstCapturedAt; dirty = true;
            }
            if (lastCapturedAt > t.lastCapturedAt)   { t.lastCapturedAt = lastCapturedAt; dirty = true; }
            if (t.localCompletedAt == 0 && completedAt > 0) { t.localCompletedAt = completedAt; dirty = true; }
            if (threshold > 0 && t.threshold <= 0)   { t.threshold = threshold; dirty = true; }
            // For an active track t is the in-memory object, so merged values also affect the live
            // ride, not just disk.
            if (dirty) store.save(t);
        });
    }

    /** Ensure an active record exists for a GPX, lazily loading or seeding it. */
    public void seedFromGpx(GpxFile gpx) {
        if (gpx == null) return;
        String key = keyFor(gpx);
        if (key == null) return;
        String fileName = gpx.getName();
        // Segments are gathered on the caller's thread; flattening and beginTrack run on the
        // tracker thread.
        java.util.List<java.util.List<GpxPoint>> segments = CenterlineSampler.collectSegments(gpx);
        handler.post(() -> beginTrack(key, fileName, CenterlineSampler.flattenSegments(segments)));
    }

    /** Stop considering {@code trackId} an active record (call on ride end). */
    public void endTrack(String trackId, long rideDurationSec) {
        if (trackId == null) return;
        handler.post(() -> {
            SignatureTrack trk = activeTracks.remove(trackId);
            if (trk != null) {
                lastSeenMs.remove(trackId);
                Boolean wasCompleted = completedFlags.remove(trackId);
                // Adds this ride's duration to the stored total; 0 or a negative value adds
                // nothing.
                if (rideDurationSec > 0) trk.durationSeconds += rideDurationSec;
                store.save(trk);
                // Reports a completion that onFix did not: the flag still being true means no
                // event has been fired for this activation.
                if (trk.isThresholdMet() && wasCompleted != null && wasCompleted) {
                    notifyCompleted(trk);
                }
            }
        });
    }

    public interface BatchCallback {
        /** Called on the main thread. `results` is keyed by trackId;
         *  `missing` holds the keys for which no record exists. */
        void onBatch(Map<String, double[]> results, Set<String> missing);
    }

    /** Stream every progressLite-shape entry for the supplied keys back to the
     *  main thread in one callback. Reads the in-memory activeTracks first; misses
     *  fall through to a disk load. */
    public void loadBatch(Collection<String> keys, BatchCallback callback) {
        if (callback == null) return;
        // Copies the keys on the caller's thread, so later changes to the caller's collection do
        // not affect the background loop; null becomes an empty batch.
        final java.util.List<String> snapshot = new java.util.ArrayList<>(
                keys == null ? java.util.Collections.<String>emptyList() : keys);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            HashMap<String, double[]> out = new HashMap<>();
            HashSet<String> missing = new HashSet<>();
            for (String tid : snapshot) {
                // Blank keys appear in neither results nor missing.
                if (tid == null || tid.isEmpty()) continue;
                SignatureTrack t = activeTracks.get(tid);
                if (t == null) t = store.load(tid);
                if (t == null) { missing.add(tid); continue; }
                // Completed laps and tracks without a last position are skipped.
                if (t.isCompleted() || !t.hasLastPosition()) continue;
                // Uses the higher of the best recorded coverage and the current coverage.
                double pct = Math.max(t.bestCoveragePct, t.coveragePercent());
                // For 50 covered of 200 samples with pct 40, th = max(50*0.05 = 2.5, 200*0.05*0.4
                // = 4.0) = 4.0.
                double th = Math.max(t.coveredCount() * 0.05, t.sampleCount() * 0.05 * pct / 100.0);
                // Layout is [lat, lon, lastPosTs as a double, pct, th, 5% of the sample count].
                out.put(tid, new double[]{
                        t.lastPosLat, t.lastPosLon, t.lastPosTs,
                        pct, th, t.sampleCount() * 0.05
                });
            }
            // The callback runs on the main looper with maps that were built fresh for this call.
            mainHandler.post(() -> callback.onBatch(out, missing));
        });
    }

    /** Feed a GPS fix from any source. Returns instantly; work happens on the
     *  tracker's own background thread. */
    public void onLocation(Location fix) {
        if (fix == null) return;
        final double lat = fix.getLatitude();
        final double lon = fix.getLongitude();
        // Location time is epoch milliseconds; a missing time becomes 0, so onFix skips capture
        // times and stamps lastPosTs with wall-clock time.
        final long ts = fix.getTime() > 0 ? fix.getTime() / 1000L : 0L;
        // Coordinates are read before posting, so later changes to the mutable Location do not
        // reach the background work.
        handler.post(() -> onFix(lat, lon, ts));
    }

    /** Snapshot of the accumulated ride path. Each entry is [lat, lon].
     *  Returned array is a copy so callers can hand it off off the
     *  tracker thread. */
    public org.json.JSONArray ridePointsJson() {
        org.json.JSONArray arr = new org.json.JSONArray();
        // Holding lock while building gives a consistent copy, even while appendRidePoint runs on
        // the tracker thread.
        synchronized (lock) {
            for (double[] p : ridePoints) {
                try {
                    org.json.JSONArray pt = new org.json.JSONArray();
                    pt.put(p[0]);
                    pt.put(p[1]);
                    arr.put(pt);
                } catch (org.json.JSONException ignored) {}
            }
        }
        return arr;
    }

    /** Drop all listeners and pending work and quit the tracker's background thread. */
    public void shutdown() {
        // Set first, so writers checking isShutdown stop posting as early as possible.
        shutdownFlag = true;
        completedListeners.clear();
        updateListeners.clear();
        // Every queued runnable, including a delayed saveRunnable, is discarded rather than run.
        handler.removeCallbacksAndMessages(null);
        // Once the looper quits, later handler.post calls are dropped.
        thread.quitSafely();
    }

    // ────────── Background-thread internals ──────────

    private void beginTrack(String trackId, String fileName, List<double[]> liveSegFlat) {
        SignatureTrack t = activeTracks.get(trackId);
        // Already active: only its timestamp and completion flag are refreshed; geometry and
        // coverage stay as they are.
        if (t != null) {
            lastSeenMs.put(trackId, System.currentTimeMillis());
            completedFlags.put(trackId, !t.isThresholdMet());
            return;
        }
        t = store.load(trackId);
        // Unknown track: it starts from the live geometry with no coverage and is saved at once.
        if (t == null) {
            t = new SignatureTrack(trackId, fileName);
            t.centerline = CenterlineSampler.resample(liveSegFlat);
            t.resetCoverage();
            store.save(t);
            Log.d("PersonalTracker", "Initialised personal " + trackId + " with "
                    + t.sampleCount() + " centerline samples");
        } else if (!liveSegFlat.isEmpty()) {
            int oldCount = t.centerline != null ? t.centerline.size() : 0;
            List<double[]> newCenterline = CenterlineSampler.resample(liveSegFlat);
            // Geometry change is detected only by a different sample count, and a rebuild discards
            // coverage. For example, a stored count of 120 and a new count of 135 trigger a
            // rebuild; the same count with moved points keeps the old centerline.
            if (!newCenterline.isEmpty() && newCenterline.size() != oldCount) {
                t.centerline = newCenterline;
                t.resetCoverage();
                store.save(t);
                Log.d("PersonalTracker", "Rebuilt personal centerline for " + trackId
                        + " (" + newCenterline.size() + " samples, was " + oldCount
                        + ") after geometry change");
            }
        }
        // Applied in memory after any save above, so it reaches disk with the track's next save.
        if (fileName != null && !fileName.isEmpty()) t.fileName = fileName;
        activeTracks.put(trackId, t);
        lastSeenMs.put(trackId, System.currentTimeMillis());
        // A track already at its threshold gets false here and fires no completion event during
        // this ride.
        completedFlags.put(trackId, !t.isThresholdMet());
    }

    private void onFix(double lat, double lon, long fixTimestampSec) {
        if (!enabled) return;
        // With no active track, fixes are ignored entirely, including for the ride-point buffer.
        if (activeTracks.isEmpty()) return;
        appendRidePoint(lat, lon);
        boolean dirtyAny = false;
        java.util.ArrayList<SignatureTrack> newlyComplete = null;

        // Iterates a snapshot of the keys and re-reads each entry, skipping any that is gone.
        for (String trackId : new HashSet<>(activeTracks.keySet())) {
            SignatureTrack t = activeTracks.get(trackId);
            if (t == null) continue;
            // Position, best coverage and the completion check are updated only when markNearby
            // reports a change; the capture times below advance on every timestamped fix
            // regardless.
            boolean updated = t.markNearby(lat, lon);
            if (fixTimestampSec > 0 && t.firstCapturedAt == 0) {
                t.firstCapturedAt = fixTimestampSec;
            }
            if (fixTimestampSec > 0) {
                t.lastCapturedAt = fixTimestampSec;
            }
            if (updated) {
                dirtyAny = true;
                t.lastPosLat = lat;
                t.lastPosLon = lon;
                // A fix without a time falls back to wall-clock seconds.
                t.lastPosTs = fixTimestampSec > 0 ? fixTimestampSec : (System.currentTimeMillis() / 1000L);
                double pct = t.coveragePercent();
                if (pct > t.bestCoveragePct) t.bestCoveragePct = pct;

                // Completion edge-detection.
                Boolean wasCompleted = completedFlags.get(trackId);
                // Rising edge: the flag is true and the threshold is now met, so the event fires
                // once and the flag is set to false to suppress repeats.
                if (wasCompleted != null && wasCompleted && t.isThresholdMet()) {
                    completedFlags.put(trackId, false);
                    if (t.localCompletedAt == 0) {
                        t.localCompletedAt = System.currentTimeMillis() / 1000L;
                    }
                    // A completion is written immediately rather than waiting for the throttled
                    // save.
                    store.save(t);
                    dirtyAny = true;
                    notifyUpdated(t);
                    if (newlyComplete == null) newlyComplete = new java.util.ArrayList<>();
                    newlyComplete.add(t);
                }
            }
        }

        // Other changes go through the throttle; saveDirty writes only tracks whose dirty flag is
        // set.
        if (dirtyAny) scheduleSave();

        // Completion listeners run after the loop and after save scheduling, once every active
        // track has processed this fix.
        if (newlyComplete != null) {
            for (SignatureTrack t : newlyComplete) notifyCompleted(t);
        }
    }

    private void appendRidePoint(double lat, double lon) {
        synchronized (lock) {
            // The first fix is always kept; after that, a fix 10 m from the kept point is dropped
            // and one 30 m away is kept.
            if (lastPoint != null && CenterlineSampler.haversineMeters(lat, lon, lastPoint[0], lastPoint[1]) < DIST_FILTER_M) {
                return;
            }
            lastPoint = new double[]{lat, lon};
            ridePoints.add(lastPoint);
            // On the 20,001st point the oldest is removed, so the size stays at 20,000.
            if (ridePoints.size() > MAX_RIDE_POINTS) ridePoints.removeFirst();
            Log.d("sigtrack", "[pp] ride track pt #" + ridePoints.size() + " (" +
                    String.format(java.util.Locale.US, "%.5f,%.5f", lat, lon) + ")");
        }
    }

    private void scheduleSave() {
        long now = System.currentTimeMillis();
        // With the last save at 0 ms and now at 2,000 ms, the save is delayed 3,000 ms; at 6,000
        // ms it runs at once. Rescheduling cancels the previous pending save, so a burst of fixes
        // collapses into one write.
        if (now - lastSaveMs > 5_000L) {
            saveDirty();
        } else {
            handler.removeCallbacks(saveRunnable);
            handler.postDelayed(saveRunnable, 5_000L - (now - lastSaveMs));
        }
    }

    private void saveDirty() {
        if (activeTracks.isEmpty()) return;
        boolean changed = false;
        for (SignatureTrack t : activeTracks.values()) {
            // dirty is cleared only when store.save reports success, so a failed write is tried
            // again on the next pass.
            if (t.dirty && store.save(t)) {
                t.dirty = false;
                changed = true;
                notifyUpdated(t);
            }
        }
        // The throttle window restarts only when something was actually written.
        if (changed) lastSaveMs = System.currentTimeMillis();
    }

    private void notifyCompleted(SignatureTrack t) {
        // Iterates a snapshot of the listener list; each call is isolated, so one throwing
        // listener does not stop the others.
        for (CompletedListener l : completedListeners) {
            try { l.onCompleted(t); } catch (Throwable err) {
                Log.w("PersonalTracker", "Listener threw: " + err.getMessage());
            }
        }
    }

    private void notifyUpdated(SignatureTrack t) {
        for (UpdateListener l : updateListeners) {
            try { l.onUpdate(t); } catch (Throwable err) {
                Log.w("PersonalTracker", "Update listener threw: " + err.getMessage());
            }
        }
    }
}
