package com.renvaren.dmd2launcher.Map.Downloader;

/** One file of a map download: where it comes from and where it is written. */
public class DownloaderFile {
    public final String url;
    public final String localFilePath;

    public DownloaderFile(String url, String localFilePath) {
        this.url = url;
        this.localFilePath = localFilePath;
    }
}
