package com.renvaren.dmdplayground.map.offline;

import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.oscim.core.BoundingBox;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Cached bounding boxes of .map files, read from the map header.
 */
public abstract class Distances {

    /** Sentinel for "no usable bbox" (cached so such a file isn't
     *  read again). */
    public static final BoundingBox EMPTY_BOUNDS = new BoundingBox(0, 0, 1, 1);

    /**
     * ConcurrentHashMap rejects null values, hence the EMPTY_BOUNDS sentinel. Entries never
     * expire, so a .map added later is not seen for a path already cached as empty.
     */
    public static final Map boundsCache = new ConcurrentHashMap();

    /**
     * The bounding box of the .map file next to the given file, read
     * from the map header and cached per absolute path. Null when no
     * .map is found or its header yields none.
     */
    public static BoundingBox getBounds(File geocodeDb) {
        if (geocodeDb == null) return null;
        String key = geocodeDb.getAbsolutePath();
        // Two threads missing at once may both read the header. Both store a result, and the later
        // put wins.
        BoundingBox cached = (BoundingBox) boundsCache.get(key);
        if (cached != null) {
            return cached == EMPTY_BOUNDS ? null : cached;
        }
        File map = findMapFile(geocodeDb);
        BoundingBox bounds = map != null ? readBounds(map) : null;
        boundsCache.put(key, bounds != null ? bounds : EMPTY_BOUNDS);
        return bounds;
    }

    public static BoundingBox readBounds(File mapFile) {
        MapFileTileSource tsf = null;
        try {
            tsf = new MapFileTileSource();
            tsf.setMapFile(mapFile.getAbsolutePath());
            tsf.open();
            return tsf.getMapInfo() != null ? tsf.getMapInfo().boundingBox : null;
        } catch (Exception e) {
            Log.w("MapRegionBounds", "bbox read failed for "
                    + mapFile.getName() + ": " + e.getMessage());
            return null;
        } finally {
            // Close errors are ignored so that they cannot replace the returned result.
            if (tsf != null) try {
                tsf.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The first .map in the same folder whose name starts with the part
     * of the file name up to and including "__", or, when there is no
     * "__", with the file name minus its ".geocode.db" suffix.
     */
    public static File findMapFile(File geocodeDb) {
        File dir = geocodeDb.getParentFile();
        // Null for a bare file name with no parent path.
        if (dir == null) return null;
        String name = geocodeDb.getName();
        int sep = name.indexOf("__");
        // For example, "de__bayern.geocode.db" gives prefix "de__", matching any "de__*.map".
        // "bayern.geocode.db" gives base "bayern", which also matches "bayern-north.map".
        String prefix = sep >= 0 ? name.substring(0, sep + 2) : "";
        final String base;
        if (name.endsWith(".geocode.db")) {
            base = name.substring(0, name.length() - ".geocode.db".length());
        } else {
            base = name;
        }
        final String pre = prefix;
        File[] maps = dir.listFiles((d, n) -> n.endsWith(".map")
                && (pre.isEmpty() ? n.startsWith(base) : n.startsWith(pre)));
        // File.listFiles guarantees no order, so "first" is whichever match the file system lists
        // first.
        return maps != null && maps.length > 0 ? maps[0] : null;
    }
}
