/*
 * Stores five values given at construction. When onResolved receives a catalog entry, it hands
 * them with that entry to the static MapScreen.handleAreaResolved, and it keeps no other state.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.offline.MapAreaResolver;
import com.renvaren.dmdplayground.map.offline.MapCatalogEntry;

import java.util.List;

/**
 * Forwards a resolved catalog entry, together with the captured arguments,
 * to {@link MapScreen#handleAreaResolved}.
 */
public final class RegionTileListener
implements MapAreaResolver.AreaCallback {
    public final        MapScreen owner;
    public final        int zoomLevel;
    public final        String regionName;
    public final        String regionPath;
    /**
     * Raw List stored by reference, so changes the caller makes later are seen by the handler.
     */
    public final        List tileList;

    public RegionTileListener(MapScreen owner,
                               int    zoomLevel,
                               String regionName,
                               String regionPath,
                               List   tileList) {
        this.owner      = owner;
        this.zoomLevel  = zoomLevel;
        this.regionName = regionName;
        this.regionPath = regionPath;
        this.tileList   = tileList;
    }
    @Override
    public final void onResolved(MapCatalogEntry catalogEntry) {
        // The handler is static, so the owning screen is passed as its first argument.
        MapScreen.handleAreaResolved(this.owner, this.zoomLevel, this.regionName, this.regionPath, this.tileList, catalogEntry);
    }
}
