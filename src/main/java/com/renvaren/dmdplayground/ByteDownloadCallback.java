package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.groups.GroupFile;
import com.renvaren.dmdplayground.hub.groups.GroupFilesView;

/**
 * Callback that receives the raw bytes of a single GPX file from the
 * HUB API and hands them to the owner on its worker.
 */
public class ByteDownloadCallback implements HubApiService.DownloadCallback {

    private final GroupFile file;

    private final GroupFilesView.GroupFilesProvider.ResultCallback callback;

    private final String name;

    private final MapScreen screen;

    public ByteDownloadCallback(MapScreen screen, String name, GroupFile file, GroupFilesView.GroupFilesProvider.ResultCallback callback) {
        this.name = name;
        this.file = file;
        this.callback = callback;
        this.screen = screen;
    }

    @Override public void onSuccess2(final byte[] bytes, String a, String b) {
        // The copy runs on the worker, off the callback thread. The two string arguments are not
        // used.
        screen.runOnWorker(screen, () -> screen.copyFileBytes(screen, name, file, bytes, callback));
    }

    @Override public void onError(final String error) {
        // The error is posted to the main handler, so the result callback runs on the main thread.
        screen.mainHandler(screen).post(() -> callback.onError(error));
    }
}
