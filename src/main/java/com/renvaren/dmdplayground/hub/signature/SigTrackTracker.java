package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GPS-attached orchestrator for sig_track capture.
 *
 * <p>Owns the lifecycle of the active sig_track capture window:
 * {@code beginTrack → onFix* → endTrack}, backed by a {@link SigTrackProgressStore}
 * for resume-on-reboot. All work is posted to a single background
 * HandlerThread so the caller is never blocked.
 *
 * <p>Spatial rule: a centerline sample is marked covered when a fix lies
 * within {@link #POINT_RADIUS_METERS} of it. The rider trail stores the
 * captured fixes themselves, never snapped to the centerline.
 *
 * <p>No fix filtering is done here; callers forward only fixes they accept.
 *
 * <p>Wiring from outside:
 *   <ul>
 *     <li>{@link #onNavigationStarted(GpxFile)} when a sig-track route is armed.</li>
 *     <li>{@link #onLocation(Location)} on every accepted fix.</li>
 *     <li>{@link #onNavigationEnded(long)} when the route is done / exited.</li>
 *   </ul>
 */
public class SigTrackTracker {

    private static final String TAG = "SigTrackTracker";

    /** Point-capture radius in metres. */
    private static final double POINT_RADIUS_METERS = 100.0;

    /** Save-throttle interval in milliseconds. Updates accumulate in memory
     *  and flush at most once per interval so we don't hammer the disk on
     *  per-second GPS ticks. */
    private static final long SAVE_THROTTLE_MS = 5_000L;

    public final Context appContext;
    public final SigTrackProgressStore store;
    public final HandlerThread thread;
    public final Handler handler;
    public final CopyOnWriteArrayList<SigTrackListener> listeners = new CopyOnWriteArrayList<>();

    public SignatureTrackState current;
    /**
     * Starts active, so fixes are processed without a prior resume().
     */
    public boolean active = true;

    /** Once-per-track flag for the min-coverage notification: true while it
     *  may still fire. Re-armed in beginTrack. */
    public boolean coverageNotified = true;

    /** Parallel flag for the completion threshold notification (same
     *  once-per-track semantics). */
    public boolean completionNotified = true;

    /** Timestamp of the last successful save (ms since epoch). Used to gate
     *  the throttle. */
    public long lastSaveMs = 0L;

    /** Time the current track was armed (ms since epoch); cleared when it ends. */
    public long lastSeenMs = 0L;

    public interface SigTrackListener {
        /** Fired when the min-coverage or completion threshold is crossed, or
         *  when a session ends or resumes above min coverage. Always invoked
         *  on the tracker's background thread; UI consumers must hop to main
         *  themselves. */
        void onStateChanged(SignatureTrackState state);
    }

    public SigTrackTracker(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        this.store = new SigTrackProgressStore(appContext);
        this.thread = new HandlerThread("SigTrackProgress");
        // Daemon, so this thread doesn't keep the process alive.
        this.thread.setDaemon(true);
        this.thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    // ── Public API: lifecycle wiring ────────────────────────────────────────

    /**
     * Arms the tracker for a sig-track route, or ends the current track when
     * the route carries no sig-track id.
     *
     * <p>The work re-marshals onto the tracker's background thread so the
     * host is never blocked. The GpxFile's segments seed the centerline.
     */
    public void onNavigationStarted(GpxFile track) {
        // A route without a sig-track id closes whatever track was open.
        if (track == null || !track.hasSignatureTrackId()) {
            endTrack();
            return;
        }
        final String trackId = track.getSignatureTrackId();
        final String trackName = track.getName();
        // The geometry is read on the caller's thread before posting; flattening, resampling and
        // the store load happen on the worker.
        final List<List<GpxPoint>> segments = CenterlineSampler.collectSegments(track);
        handler.post(() -> {
            List<double[]> raw = CenterlineSampler.flattenSegments(segments);
            beginTrack(trackId, trackName, raw);
        });
    }

    public void onNavigationEnded(long durationSeconds) {
        handler.post(() -> {
            if (current == null) return;
            // A zero or negative duration adds nothing.
            if (durationSeconds > 0) current.accumulatedDurationSeconds += durationSeconds;
            saveState();
            // Nav has stopped: notify if above min coverage and the track
            // isn't server-completed yet.
            if (current.meetsMinimumCoverage() && !current.isServerCompleted()) {
                notifyListeners(current);
            }
            // Cleared only after listeners have seen the final state.
            current = null;
            lastSeenMs = 0L;
        });
    }

    /**
     * Reads and mutates current without locking, so it is expected on the handler thread, as
     * onLocation posts it.
     */
    public final void onFix(double lat, double lon, double alt, long t) {
        if (!active || current == null) return;
        boolean dirty = false;
        // Mark every uncovered centerline sample within the radius of the fix.
        List<double[]> pts = current.centerlineSamples;
        int n = pts.size();
        // Scans every uncovered sample on each fix; with a 100 m radius one fix can cover several
        // neighbouring samples.
        for (int i = 0; i < n; i++) {
            if (current.isCovered(i)) continue;
            double[] pt = pts.get(i);
            double d = CenterlineSampler.haversineMeters(lat, lon, pt[0], pt[1]);
            // dirty is set only when markCovered returns true for the sample.
            if (d <= POINT_RADIUS_METERS && current.markCovered(i)) dirty = true;
        }
        // Record the fix in the rider trail, whether or not it covered a sample.
        appendSample(lat, lon, alt, t);
        // A time of 0 means "no timestamp", so capture times stay untouched. firstCapturedAt is
        // set only once.
        if (t > 0) {
            if (current.firstCapturedAt == 0) current.firstCapturedAt = t;
        }
        if (t > 0) current.lastCapturedAt = t;

        // Saves and threshold checks run only when this fix added coverage.
        if (dirty) {
            double cov = current.coveragePercent();
            // bestCoveragePct only rises; a lower coverage never overwrites it.
            if (cov > current.bestCoveragePct) current.bestCoveragePct = cov;
            scheduleSave();
            // Min-coverage crossing — fires once per session.
            if (coverageNotified && current.meetsMinimumCoverage()) {
                coverageNotified = false;
                notifyListeners(current);
            }
            // Completion threshold crossing — fires once per session.
            if (completionNotified && current.meetsServerThreshold()) {
                completionNotified = false;
                notifyListeners(current);
            }
        }
    }

    public final void endTrack() {
        handler.post(() -> {
            if (current == null) return;
            // Unlike onNavigationEnded, this saves without notifying and adds no duration.
            saveState();
            current = null;
            lastSeenMs = 0L;
        });
    }

    public final void notifyListeners(SignatureTrackState s) {
        for (SigTrackListener l : listeners) {
            // Throwables are caught so one listener can't skip the others or kill the worker
            // thread.
            try { l.onStateChanged(s); }
            catch (Throwable t) { Log.w(TAG, "Listener threw: " + t.getMessage()); }
        }
    }


    // ── Listener management ─────────────────────────────────────────────────

    public SignatureTrackState getCurrent() { return current; }

    public SigTrackProgressStore getStore() { return store; }

    public void shutdown() {
        listeners.clear();
        // Queued fixes and any pending throttled save are dropped. Progress not yet saved is not
        // written here.
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }

    /** Adds a listener for state-change events. Safe to call from any
     *  thread; backed by a {@link CopyOnWriteArrayList}. */
    public void addListener(SigTrackListener l) {
        listeners.addIfAbsent(l);
    }

    /** Removes a previously-added listener. Safe to call from any thread. */
    public void removeListener(SigTrackListener l) { listeners.remove(l); }

    /** Suspends fix processing and saves the current state. */
    public void pause() {
        handler.post(() -> {
            // While inactive, onFix returns early, so fixes are dropped, not queued.
            active = false;
            if (current != null) saveState();
        });
    }

    /** Resumes fix processing. If the current track meets min coverage and
     *  isn't server-completed, dispatch a state-changed event so the listener
     *  can refresh its UI. */
    public void resume() {
        handler.post(() -> {
            active = true;
            if (current != null && current.meetsMinimumCoverage() && !current.isServerCompleted()) {
                notifyListeners(current);
            }
        });
    }

    // ── Public API: GPS fix feed ────────────────────────────────────────────

    /**
     * Hands a GPS location fix to the tracker. Thread-safe — the work is
     * marshalled to the worker thread. Time is passed in seconds.
     */
    public void onLocation(Location loc) {
        if (loc == null) return;
        final double lat = loc.getLatitude();
        final double lon = loc.getLongitude();
        // Missing altitude becomes 0.0, which appendSample treats as "no altitude".
        final double alt = loc.hasAltitude() ? loc.getAltitude() : 0.0;
        // Milliseconds to seconds, e.g. 12,345 ms becomes 12 s. A non-positive time becomes 0,
        // meaning "no timestamp".
        final long t = loc.getTime() > 0 ? loc.getTime() / 1000L : 0L;
        handler.post(() -> onFix(lat, lon, alt, t));
    }

    // ── Internals ───────────────────────────────────────────────────────────

    /**
     * Arms capture for a track: resumes the stored state, or creates a new one
     * with a freshly resampled centerline, and re-arms the notification flags.
     */
    public final void beginTrack(String trackId, String trackName, List<double[]> raw) {
        if (current != null && trackId.equals(current.trackId)) {
            // Duplicate nav-started signal — already on this track.
            lastSeenMs = System.currentTimeMillis();
            // Re-arm the threshold flags.
            coverageNotified = !current.meetsMinimumCoverage();
            completionNotified = !current.meetsServerThreshold();
            return;
        }
        // A different track is replacing the current one; save it first.
        if (current != null) saveState();
        SignatureTrackState existing = store.load(trackId);
        if (existing == null) {
            existing = new SignatureTrackState(trackId, trackName);
            // The new state is saved immediately; the test harness polls for this file to confirm
            // arming.
            existing.centerlineSamples = CenterlineSampler.resample(raw);
            existing.resetBitmap();
            store.save(existing);
            Log.d(TAG, "Initialised sig-track " + trackId + " with "
                    + existing.cellCount() + " centerline samples");
        } else if (!raw.isEmpty()) {
            // Cache-hit path: rebuild the centerline + bitmap when the
            // fresh geometry resamples to a different number of points
            // than what's cached.
            List<double[]> cachedPts = existing.centerlineSamples;
            int prevCount = cachedPts != null ? cachedPts.size() : 0;
            List<double[]> fresh = CenterlineSampler.resample(raw);
            // Only a change in sample count triggers a rebuild. Same-count geometry keeps the
            // cached samples and bitmap. An empty resample never replaces them.
            if (!fresh.isEmpty() && fresh.size() != prevCount) {
                existing.centerlineSamples = fresh;
                existing.resetBitmap();
                store.save(existing);
                Log.d(TAG, "Rebuilt sig-track centerline for " + trackId
                        + " (" + fresh.size() + " samples, was " + prevCount
                        + ") after geometry change");
            }
        }
        // Always keep the latest name.
        if (trackName != null && !trackName.isEmpty()) existing.trackName = trackName;
        this.current = existing;
        this.lastSeenMs = System.currentTimeMillis();
        // Re-arm so the notifier can fire once for this session.
        this.coverageNotified = !current.meetsMinimumCoverage();
        this.completionNotified = !current.meetsServerThreshold();
    }

    /** Persists in-memory state to the store, throttled. */
    public final void scheduleSave() {
        long now = System.currentTimeMillis();
        // lastSaveMs starts at 0, so the first save is always immediate.
        if (now - lastSaveMs > SAVE_THROTTLE_MS) {
            saveState();
        } else {
            // Only one delayed save is ever pending. The delay is the remainder of the window: a
            // save 2,000 ms ago gives 3,000 ms.
            handler.removeCallbacks(periodicSave);
            handler.postDelayed(periodicSave, SAVE_THROTTLE_MS - (now - lastSaveMs));
        }
    }

    public final void saveState() {
        if (current == null) return;
        // lastSaveMs moves only on success, so after a failed save the next scheduleSave writes at
        // once.
        if (store.save(current)) lastSaveMs = System.currentTimeMillis();
    }

    /**
     * One shared instance, so removeCallbacks matches the save posted earlier.
     */
    public final Runnable periodicSave = this::saveState;

    /** Append a captured GPS fix to the active track's rider trail as
     *  {lat, lon[, alt][, time in seconds]}. Fixes within 25 m of the last
     *  stored one are skipped; the trail keeps at most 10,000 entries. */
    public final void appendSample(double lat, double lon, double altitudeMeters, long timeSeconds) {
        List<double[]> trail = current.riderTrail;
        if (!trail.isEmpty()) {
            double[] last = trail.get(trail.size() - 1);
            // The 25 m check is against the last stored point, not the last fix, so slow movement
            // still adds a point every 25 m.
            if (CenterlineSampler.haversineMeters(lat, lon, last[0], last[1]) < 25.0) return;
        }
        double[] sample;
        // Layouts: both values give 4 entries, altitude only gives 3, time only gives 4 with
        // altitude 0.0, neither gives 2. A true altitude of 0 is stored as absent.
        if (timeSeconds > 0 && altitudeMeters != 0) {
            sample = new double[]{lat, lon, altitudeMeters, timeSeconds};
        } else if (altitudeMeters != 0) {
            sample = new double[]{lat, lon, altitudeMeters};
        } else if (timeSeconds > 0) {
            sample = new double[]{lat, lon, 0.0, timeSeconds};
        } else {
            sample = new double[]{lat, lon};
        }
        trail.add(sample);
        while (trail.size() > 10_000) trail.remove(0);
    }
}
