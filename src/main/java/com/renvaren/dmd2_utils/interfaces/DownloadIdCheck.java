package com.renvaren.dmd2_utils.interfaces;

/** Receives the downloader's status name of a saved download, or "NULL" when it knows none. */
public interface DownloadIdCheck {
    void DownloadStatus(String status);
}
