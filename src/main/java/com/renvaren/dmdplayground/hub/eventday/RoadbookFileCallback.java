/*
 * Finishes the version-checked PDF download that EventDay.downloadEventFile starts: it stores the
 * file, then on EventDay's main-looper handler clears the in-flight key and either refreshes or
 * throttles a retry. The in-flight set and the failure-time map it updates belong to EventDay, so
 * downloadEventFile skips a key while it is in flight or for two minutes after a recorded failure.
 */
package com.renvaren.dmdplayground.hub.eventday;

import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.io.File;

/** Version-checked download (PDF). */
public class RoadbookFileCallback implements HubApiService.FileSizeCallback {
    public final Event.EventFile eventFile;
    public final String fileKey;
    public final String unitKey;
    public final EventDay owner;

    public RoadbookFileCallback(EventDay owner, Event.EventFile eventFile,
            String fileKey, String fetchUnit) {
        this.eventFile = eventFile;
        this.fileKey = fileKey;
        this.unitKey = fetchUnit;
        this.owner = owner;
    }

    @Override
    public void onSuccess(File file, long length) {
        EventDayStore store = EventDay.getStore(owner);
        // no reported version: fall back to the file's own
        boolean ok = store.storeDownloaded(eventFile,
                length > 0 ? length : eventFile.version);
        // The shared sets are changed in a post to EventDay's main-looper handler; storing above
        // runs on the calling thread.
        EventDay.getHandler(owner).post(() -> {
            EventDay.getInFlightDownloads(owner).remove(fileKey);
            if (!ok) {
                // not stored: throttle the re-ask
                EventDay.getFetchTimes(owner).put(fileKey, SystemClock.elapsedRealtime());
                return;
            }
            EventDay.getFetchTimes(owner).remove(fileKey);
            // Refreshes only if the unit current when the download started is still current; a
            // null unitKey never refreshes and falls through to markStale.
            if (!EventDay.isStopped(owner) && unitKey != null && unitKey.equals(EventDay.getHost(owner).getUnitKey())) {
                Log.d(EventDay.TAG, "event file " + fileKey + " ready on the unit");
                EventDay.runRefreshOf(owner);
                return;
            }
            // stopped or another unit while the download was in flight
            EventDay.getStore(owner).markStale(eventFile);
        });
    }

    @Override
    public void onError(String error) {
        EventDay.getInFlightDownloads(owner).remove(fileKey);
        // Unlike onSuccess, this changes the shared sets directly on the calling thread.
        EventDay.getFetchTimes(owner).put(fileKey, SystemClock.elapsedRealtime());
        Log.w(EventDay.TAG, "event file " + fileKey + " download failed: " + error);
    }
}
