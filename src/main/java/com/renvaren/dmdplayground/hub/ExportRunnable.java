/*
 * Wraps one HubGpxSync.finishImport call in a Runnable, so it can be handed to anything that takes
 * a Runnable. Owner, flag, track and share are captured at construction and replayed on every run.
 */
package com.renvaren.dmdplayground.hub;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

/**
 * Runnable that calls {@link HubGpxSync#finishImport} with the captured
 * arguments and no callback.
 */
public final class ExportRunnable implements Runnable {
    private final boolean flag;
    private final GpxShare share;
    private final HubGpxSync owner;
    private final GpxFile track;

    public ExportRunnable(final HubGpxSync owner,
                          final boolean flag,
                          final GpxFile track,
                          final GpxShare shareApi,
                          final HubGpxSync.ImportCallback cb) {
        this.owner = owner;
        this.flag = flag;
        this.track = track;
        this.share = shareApi;
    }

    @Override
    public final void run() {
        // Each run repeats the same call with the same captured values; nothing changes between
        // runs.
        HubGpxSync.finishImport(this.owner, this.flag, this.track, this.share, null);
    }
}
