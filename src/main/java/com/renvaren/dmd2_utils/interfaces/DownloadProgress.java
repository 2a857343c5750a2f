package com.renvaren.dmd2_utils.interfaces;

import com.renvaren.dmd2_utils.DownloadManager;

/** What a DownloadManager tells its owner about one download. */
public interface DownloadProgress {
    void DownloadStatus(DownloadManager.DownloadState downloadState);
    void DownloadMessage(String downloadMessage);
    void DownloadProgressValue(int downloadValue);
}
