/*
 * Keeps a persisted set of track ids whose laps still need to be submitted to the HUB, and submits
 * each one's rider trail through SignatureTrackApi. Ids enter the set from onStateChanged, for any
 * state not yet server-completed, and from start(), which rescans stored states that meet the
 * server threshold. They leave it on success, on a non-retryable failure, or when the stored state
 * is missing or already completed. The pending set is stored in SharedPreferences, but attempt
 * counts and the in-flight set live only in memory, so a restarted process retries from the first
 * backoff step. Retries and network-triggered drains run on a main-looper handler.
 */
package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.hub.SignatureTrackApi;
import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Persistence queue for ride completions.
 *
 * Subscribes to SigTrackTracker state changes. When a tracked signature lap
 * is not yet completed on the server, submits the rider trail to the HUB via
 * SignatureTrackApi.submitCompletion().
 *
 * Reliability shape:
 *   - Backoff ladder 30 s … 24 h; permanent outages cap at 24 h.
 *   - ConnectivityManager re-fires when the network returns.
 *   - SharedPreferences-backed pending list; process death within backoff
 *     preserves the queue.
 *
 * The trail itself is loaded from SigTrackProgressStore; only the trackIds
 * go into SharedPreferences.
 */
public class SigTrackQueue implements SigTrackTracker.SigTrackListener {

    private static final String TAG = "SigTrackQueue";
    private static final String PREFS = "sig_track_queue";

    /**
     * Indexed by the number of earlier failures: attempt 0 waits 30 s, and attempt 7 or higher
     * always waits 24 h.
     */
    private static final long[] RETRY_DELAYS_MS = {
            30_000L,            // 30 s
            60_000L,            // 1 min
            120_000L,           // 2 min
            5 * 60_000L,        // 5 min
            15 * 60_000L,       // 15 min
            60 * 60_000L,       // 1 h
            6 * 60 * 60_000L,   // 6 h
            24 * 60 * 60_000L,  // 24 h (cap)
    };

    /** Optional sink the queue calls when the server reports the lap as
     *  completed. */
    public interface SuccessSink {
        /**
         * Called only when the server response marks the lap completed; an exception thrown here
         * is logged and ignored.
         */
        void onCompleted(SignatureTrackState state, SignatureTrackApi.CompletionResult result);
    }

    private final Context appContext;
    private final SignatureTrackApi api;
    private final SigTrackProgressStore store;
    private final SuccessSink successSink;
    private final SharedPreferences prefs;
    private final Handler handler;

    /**
     * Counts retryable failures per track. A present entry means the track is waiting on a
     * scheduled retry, and onStateChanged skips such tracks.
     */
    private final ConcurrentHashMap<String, Integer> attemptCounts = new ConcurrentHashMap<>();
    /**
     * Keeps a second submission of the same id from starting while one is outstanding; add returns
     * false when it is already present.
     */
    private final Set<String> inFlight = java.util.Collections.synchronizedSet(new HashSet<>());
    /**
     * Makes start and stop idempotent: a repeated call in the same state does nothing.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Sent as payload.appVersion with every submission.
     */
    private String clientVersion() {
        return "4.053";
    }

    public SigTrackQueue(Context context,
                         SignatureTrackApi api,
                         SigTrackProgressStore store,
                         SuccessSink successSink) {
        this.appContext = context.getApplicationContext();
        this.api = api;
        this.store = store;
        this.successSink = successSink;
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Delayed retries, the initial requeue and network-triggered drains all run on this
        // main-looper handler.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        if (!running.compareAndSet(false, true)) return;
        registerNetworkCallback();
        // Re-queue stored laps that meet the threshold but aren't server-completed yet.
        requeueStored();
    }

    public void stop() {
        if (!running.compareAndSet(true, false)) return;
        unregisterNetworkCallback();
        // Cancels scheduled retries and drains; pending ids stay in SharedPreferences for the next
        // start.
        handler.removeCallbacksAndMessages(null);
    }

    // ────────── SigTrackListener ──────────

    @Override
    public void onStateChanged(SignatureTrackState state) {
        if (state == null || state.trackId == null || state.trackId.isEmpty()) return;
        if (state.isServerCompleted()) return;
        // The id is persisted even when offline, so a later network callback or restart picks it
        // up.
        enqueue(state.trackId);
        if (!isOnline()) return;
        // Tracks waiting on a backoff retry are left to that retry.
        for (String trackId : loadPending()) {
            // Submits every pending id that is not in backoff, not only the one that changed.
            if (!attemptCounts.containsKey(trackId)) submit(trackId);
        }
    }

    // ────────── Internals ──────────

    private void enqueue(String trackId) {
        Set<String> pending = loadPending();
        // loadPending returns a copy, so the set must be written back; it is saved only when the
        // id is new.
        if (pending.add(trackId)) {
            savePending(pending);
            CrashReporter.addBreadcrumb("sigtrack", "queued completion " + trackId);
        }
    }

    private void drain() {
        if (!isOnline()) return;
        // Unlike onStateChanged, this also resubmits ids in backoff; the inFlight check still
        // prevents overlapping requests.
        for (String trackId : loadPending()) submit(trackId);
    }

    private void submit(String trackId) {
        // Returns if a request for this id is already outstanding.
        if (!inFlight.add(trackId)) return;

        SignatureTrackState state = store.load(trackId);
        if (state == null) {
            inFlight.remove(trackId);
            // A missing or already server-completed state is removed from the queue instead of
            // being sent.
            forgetTrack(trackId);
            return;
        }
        if (state.isServerCompleted()) {
            inFlight.remove(trackId);
            forgetTrack(trackId);
            return;
        }

        SignatureTrackApi.CompletionPayload payload = new SignatureTrackApi.CompletionPayload(
                state.trackId, new ArrayList<>(state.riderTrail));
        // Send the tracker's accumulated ride duration, clamped to int range.
        long liveDur = state.accumulatedDurationSeconds;
        if (liveDur > 0) {
            // Clamped to int range: any value above 2,147,483,647 is sent as that maximum.
            payload.durationSeconds = (int) Math.min(Integer.MAX_VALUE, liveDur);
        }
        // Ride start time, when known.
        long firstCap = state.firstCapturedAt;
        // capturedAt is left unset when the start time is unknown (0).
        if (firstCap > 0) payload.capturedAt = firstCap;
        payload.appVersion = clientVersion();

        // Record the attempt time and persist it before the request.
        state.lastPostAttemptAt = System.currentTimeMillis();
        // Persisted before the request, so the attempt time is recorded even if no callback ever
        // arrives.
        store.save(state);

        api.submitCompletion(payload, new SignatureTrackApi.CompletionListener() {
            @Override
            public void onSuccess(SignatureTrackApi.CompletionResult r) {
                // Cleared before handling, so a retry or the next drain can submit this id again.
                inFlight.remove(trackId);
                handleSuccess(state, r);
            }
            @Override
            public void onFailure(int httpCode, String error, boolean retryable) {
                inFlight.remove(trackId);
                handleFailure(trackId, httpCode, error, retryable);
            }
        });
    }

    private void handleSuccess(SignatureTrackState state, SignatureTrackApi.CompletionResult r) {
        // Apply the server's scalar view back into the local cache.
        state.serverThreshold = r.threshold;
        if (r.bestCoveragePct > state.bestCoveragePct) {
            state.bestCoveragePct = r.bestCoveragePct;
        }
        if (r.completed && r.completedAt != null) {
            state.serverCompletedAt = r.completedAt;
        }
        store.save(state);
        // Any success removes the id, even when the server reports the lap not completed; it is
        // sent again only after a new enqueue.
        forgetTrack(state.trackId);
        CrashReporter.addBreadcrumb("sigtrack", "completion ok " + state.trackId
                + " server_completed=" + r.completed + " cov=" + String.format(java.util.Locale.US, "%.1f", r.coveragePct));

        // Notify the sink only when the server reports the lap as completed.
        if (r.completed && successSink != null) {
            try { successSink.onCompleted(state, r); }
            catch (Throwable err) { Log.w(TAG, "SuccessSink threw: " + err.getMessage()); }
        }
    }

    private void handleFailure(String trackId, int httpCode, String error, boolean retryable) {
        // Non-retryable failures are dropped permanently, with no further attempts.
        if (!retryable) {
            CrashReporter.addBreadcrumb("sigtrack", "completion DROP " + trackId
                    + " http=" + httpCode + " err=" + error);
            forgetTrack(trackId);
            return;
        }
        int attempt = attemptCounts.getOrDefault(trackId, 0);
        // On the third failure attempt is 2, so the retry waits 120 s and the count becomes 3.
        long delay = RETRY_DELAYS_MS[Math.min(attempt, RETRY_DELAYS_MS.length - 1)];
        attemptCounts.put(trackId, attempt + 1);
        CrashReporter.addBreadcrumb("sigtrack", "completion retry " + trackId
                + " attempt=" + (attempt + 1) + " in=" + (delay / 1000) + "s http=" + httpCode);
        // Retries go through handler, so stop() cancels them.
        handler.postDelayed(() -> submit(trackId), delay);
    }

    private void requeueStored() {
        handler.post(() -> {
            for (SignatureTrackState state : store.loadAll()) {
                // Only stored laps that meet the server threshold and are not yet server-completed
                // are queued again, followed by one drain.
                if (state.isServerCompleted()) continue; // server already accepted
                if (!state.meetsServerThreshold()) continue;
                enqueue(state.trackId);
            }
            drain();
        });
    }

    private void forgetTrack(String trackId) {
        Set<String> pending = loadPending();
        if (pending.remove(trackId)) savePending(pending);
        attemptCounts.remove(trackId);
        // Clears the id from all three structures, ending both backoff and in-flight status.
        inFlight.remove(trackId);
    }

    private Set<String> loadPending() {
        Set<String> raw = prefs.getStringSet("pending_ids", null);
        // Copies the set because Android requires that a set returned by getStringSet is not
        // modified.
        return raw == null ? new LinkedHashSet<>() : new LinkedHashSet<>(raw);
    }

    private void savePending(Set<String> pending) {
        // apply writes asynchronously; the in-memory preferences update at once, so the next
        // loadPending sees the change.
        prefs.edit().putStringSet("pending_ids", pending).apply();
    }

    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    private void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // onAvailable is delivered off the main thread, so the drain is posted to the
                    // main handler.
                    handler.post(() -> drain());
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable t) {
            // If registration fails, nothing drains automatically when the network returns; queued
            // ids wait for a state change or a restart.
            networkCallback = null;
            Log.w(TAG, "Network callback registration failed: " + t.getMessage());
        }
    }

    private void unregisterNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || networkCallback == null) return;
        // Errors are ignored, and the field is cleared so a second stop() skips unregistering.
        try { cm.unregisterNetworkCallback(networkCallback); } catch (Throwable ignored) {}
        networkCallback = null;
    }
}
