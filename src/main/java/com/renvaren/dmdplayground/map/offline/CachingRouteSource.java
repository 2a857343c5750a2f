package com.renvaren.dmdplayground.map.offline;

import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

/**
 * MapFileTileSource that keeps the most recent non-null route in memory.
 * A fresh non-null result overwrites the held value, a null result falls back to it.
 */
public class CachingRouteSource extends MapFileTileSource {

    /**
     * Null until super.getMapInfo() first yields a route; volatile so every thread reads the latest
     * one.
     */
    public volatile MapInfo cachedRoute;

    @Override
    public MapInfo getMapInfo() {
        MapInfo computed = super.getMapInfo();
        if (computed != null) {
            cachedRoute = computed;
            return computed;
        }
        return cachedRoute;
    }
}
