/*
 * Per-download status callback that receives a dependent, a message text and a percent.
 */
package com.renvaren.dmd2_downloader;

public interface DownloadListener {
    void downloading(String dependent, String filename, int progress);
}
