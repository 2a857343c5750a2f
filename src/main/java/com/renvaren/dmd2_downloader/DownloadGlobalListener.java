/*
 * Callbacks for whole-queue events, posted to the main thread by DownloadManager.
 */
package com.renvaren.dmd2_downloader;

public interface DownloadGlobalListener {
    void setGlobalProgress(int progress);
    void notifyDataChange();
    void ackComplete(String type, String url, String path);
}
