/*
 * Holds one continent's name, fixed at construction, and a changeable update count that
 * DialogContinentAdapter shows as a badge.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader;

public class MapDownloaderContinentData {
    private final String name;
    private int updates;

    public String getName() {
        return name;
    }

    public int getUpdateCount() {
        return updates;
    }
    public void setUpdateCount(int updates) {
        this.updates = updates;
    }

    public MapDownloaderContinentData(String name, int updates) {
        this.name = name;
        this.updates = updates;
    }
}
