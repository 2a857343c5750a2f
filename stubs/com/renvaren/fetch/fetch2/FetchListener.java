package com.renvaren.fetch.fetch2;

import com.renvaren.fetch.fetch2core.DownloadBlock;

import java.util.List;

/** Stand-in for the Fetch download library's listener (not served by a registry). Called on the main thread. */
public interface FetchListener {
    void onAdded(Download download);
    void onQueued(Download download, boolean waitingOnNetwork);
    void onWaitingNetwork(Download download);
    void onCompleted(Download download);
    void onError(Download download, Error error, Throwable throwable);
    void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);
    void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks);
    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);
    void onPaused(Download download);
    void onResumed(Download download);
    void onCancelled(Download download);
    void onRemoved(Download download);
    void onDeleted(Download download);
}
