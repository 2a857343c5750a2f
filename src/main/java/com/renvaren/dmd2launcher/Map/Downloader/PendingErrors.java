package com.renvaren.dmd2launcher.Map.Downloader;

import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader.MapDownloaderData;

/** A download error waiting for its dialog while another error dialog is open. */
public class PendingErrors {
    public final MapDownloaderData mapFile;
    public final int error;

    public PendingErrors(MapDownloaderData mapFile, int error) {
        this.mapFile = mapFile;
        this.error = error;
    }
}
