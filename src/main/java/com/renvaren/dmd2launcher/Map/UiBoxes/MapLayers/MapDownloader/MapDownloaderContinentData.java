/*
 * Holds a continent name, fixed at construction, and a mutable update count that the continent
 * grid shows as a badge and resets to zero when the continent is opened.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

public class MapDownloaderContinentData {

    public String getName() {
        return name;
    }

    public int getUpdateCount() {
        return updates;
    }

    public void setUpdateCount(int updates) {
        this.updates = updates;
    }

    private final String name ;
    private int updates;

    public MapDownloaderContinentData(String name, int updates) {
        this.name = name;
        this.updates = updates;
    }

}
