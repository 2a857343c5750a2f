/*
 * Receives MapListServer's result on the main thread: either a sorted list or an error.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader;

import java.util.List;

public interface MapListServerInterface {
    void ListReady(List<MapDownloaderData> serverMapList);
    void error();
}
