/*
 * Merges personal progress rows from the server into PersonalProgressStore, inside a task posted
 * to the PersonalTracker. Rows whose "hub:" key already has a stub update that stub's position and
 * stats through the tracker. Other rows become new SignatureTrack stubs saved in the store. After
 * the loop it posts to the main handler to clear the pending pull ids and finish the pull. Both
 * the success and error paths first mark the pull as not running.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.PersonalProgressApi;
import com.renvaren.dmdplayground.hub.signature.PersonalProgressStore;
import com.renvaren.dmdplayground.hub.signature.PersonalTracker;
import com.renvaren.dmdplayground.hub.signature.SignatureTrack;

import java.util.List;

/**
 * Callback for the personal progress pull — merges the server rows
 * into local stubs.
 */
public class PersonalPullCallback implements PersonalProgressApi.RideListCallback {

    private final MapScreen screen;

    private final PersonalProgressStore store;

    public PersonalPullCallback(MapScreen screen, PersonalProgressStore store) {
        this.store = store;
        this.screen = screen;
    }

    @Override
    public void onRides(List rides) {
        // The running flag is cleared before the early returns, so an empty result or a missing
        // tracker still ends the running state, without clearing pending ids.
        screen.setPersonalPullRunning(screen, false);
        if (rides == null || rides.isEmpty()) {
            Log.i("sigtrack", "personal pull — server has 0 rows");
            return;
        }
        final PersonalTracker tracker = screen.personalTracker(screen);
        if (tracker == null) return;
        tracker.post(() -> {
            int created = 0;
            for (PersonalProgressApi.RideSummary r : (List<PersonalProgressApi.RideSummary>) rides) {
                // A shutdown tracker stops the loop mid-list and also skips the count log and the
                // main-thread finish.
                if (tracker.isShutdown()) return;
                // Rows that are null or have no key are skipped and are not counted as created.
                if (r == null || r.fileKey == null || r.fileKey.isEmpty()) continue;
                // Only community (hub:) keys are merged
                if (!r.fileKey.startsWith("hub:")) continue;
                // An existing stub is merged with the server state rather than replaced, and is
                // not counted as created.
                if (store.load(r.fileKey) != null) {
                    // Stub already exists — update its position and stats from the server.
                    if (r.hasLastPosition()) tracker.updatePosition(r.fileKey, r.lastLat, r.lastLon, r.lastTs);
                    tracker.mergeServerState(r.fileKey, r.bestCoveragePct, r.durationSeconds,
                            r.firstCapturedAt, r.lastCapturedAt, r.localCompletedAt, r.threshold);
                    continue;
                }
                SignatureTrack s = new SignatureTrack(r.fileKey, r.fileName);
                s.bestCoveragePct = r.bestCoveragePct;
                s.durationSeconds = r.durationSeconds;
                s.firstCapturedAt = r.firstCapturedAt;
                s.lastCapturedAt  = r.lastCapturedAt;
                s.localCompletedAt = r.localCompletedAt;
                // A server threshold of 0 or below falls back to 90.
                s.threshold = (r.threshold > 0) ? r.threshold : 90;
                if (r.hasLastPosition()) {
                    s.lastPosLat = r.lastLat; s.lastPosLon = r.lastLon; s.lastPosTs = r.lastTs;
                }
                store.save(s);
                created++;
            }
            final int createdFinal = created;
            // serverCount counts every row, skipped ones included. For example, 5 rows with 2
            // non-hub keys and 1 existing stub log 5 rows and 2 stubs created.
            final int serverCount = rides.size();
            Log.i("sigtrack", "personal pull — " + serverCount + " server row(s), "
                    + createdFinal + " stub(s) created");
            // Back on the main thread: clear the pending ids and finish the pull
            screen.mainHandler(screen).post(() -> {
                screen.pendingPullIds(screen).clear();
                screen.onPersonalPullFinished(screen);
            });
        });
    }

    @Override
    public void onError(int code, String message) {
        screen.setPersonalPullRunning(screen, false);
        // The error path clears the pending stubs, while the success path clears the pending pull
        // ids.
        screen.pendingPullStubs(screen).clear();
        Log.d("sigtrack", "personal pull failed (" + code + "): " + message);
    }
}
