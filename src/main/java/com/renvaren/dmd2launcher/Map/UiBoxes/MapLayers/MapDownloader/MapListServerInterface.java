/*
 * Callback pair receiving either the sorted server map list or a failure.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

import java.util.List;

public interface MapListServerInterface
{
    public void ListReady(List<MapDownloaderData> data);
    public void error();
}
