package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import unnamed.BoundingBox;
import unnamed.GeoPoint;
import unnamed.InputChannelHolder;
import unnamed.Layer;
import com.renvaren.dmdplayground.map.gpx.MapConstants;
import unnamed.MapData;
import unnamed.RouteResult;
import unnamed.RouteSourceBase;
import unnamed.Wrapper;

// Owns one map database opened over a single file.
public class MapFileReader implements Closeable {

    public FileInputStream stream;
    public RouteSourceBase reader;
    public InputChannelHolder mapDatabase;

    // LRU cache of tiles at zoom 17 and above, keyed by read mode, zoom and
    // tile position.
    private static final int PAGE_CACHE_SIZE = 32;
    /**
     * Access order (third argument true) makes get() count as a use, so removeEldestEntry drops
     * the least recently used tile once a 33rd one is added. Capacity 64 at load 0.75 holds 48
     * entries, so this map never rehashes.
     */
    public final Map pageCache =
            new LinkedHashMap(64, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > PAGE_CACHE_SIZE;
                }
            };

    // True when the source's bounding box, if it has one, contains the point.
    public static boolean isRelevant(RouteSourceBase s, GeoPoint p) {
        return matchesFilter(s, p);
    }

    // Null-safe close of a reader list.
    public static void closeAll(List readers) {
        // A null list is ignored. Close failures are swallowed so one reader cannot stop the
        // others, and the caller's list is emptied afterwards.
        if (readers == null) return;
        for (int i = 0; i < readers.size(); i++) {
            try {
                MapFileReader r = (MapFileReader) readers.get(i);
                r.close();
            } catch (Exception ignored) {}
        }
        readers.clear();
    }

    public static boolean matchesFilter(RouteSourceBase s, GeoPoint waypoint) {
        // A null source never matches. A source without info or without a bounding box matches
        // every point, so it is always opened.
        if (s == null) return false;
        RouteResult info = s.getInfo();
        if (info == null) return true;
        BoundingBox bbox = info.boundingBox;
        if (bbox == null) return true;
        return bbox.contains(waypoint);
    }

    // Reader is usable only if it opened AND yielded a map database.
    public static MapFileReader open(RouteSourceBase s) {
        // Every failure returns null instead of throwing. Once the reader exists, failures go
        // through close() so the file handle is released.
        if (s == null) return null;
        String path = s.getValue("file");
        if (path == null || path.isEmpty()) return null;

        File f = new File(path);
        if (!f.exists() || !f.canRead()) return null;

        MapFileReader r = new MapFileReader();
        try {
            r.stream = new FileInputStream(f);
            r.reader = new RouteSourceBase();
            r.reader.setInput(r.stream);
            String lang = s.getValue("lang");
            if (lang != null && !lang.isEmpty()) r.reader.setLanguage(lang);
            r.reader.load();
            Layer holder = r.reader.getLayer();
            // Only one level of Wrapper is unwrapped; any other layer type leaves mapDatabase
            // null.
            if (holder instanceof Wrapper) {
                Layer inner = ((Wrapper) holder).getInner();
                if (inner instanceof InputChannelHolder) r.mapDatabase = (InputChannelHolder) inner;
            } else if (holder instanceof InputChannelHolder) {
                r.mapDatabase = (InputChannelHolder) holder;
            }
        } catch (Exception ex) {
            Log.v("SafeMapFileReader", "Failed to open " + path + ": " + ex.getMessage());
            r.close();
            return null;
        }

        // Loading can succeed without yielding an InputChannelHolder; such a reader cannot read
        // tiles and is discarded.
        if (r.mapDatabase == null) {
            r.close();
            return null;
        }
        return r;
    }

    // Opens every usable candidate.
    public static List openAll(List segments) {
        // Never returns null; sources that fail to open are left out. The caller owns the returned
        // readers and must close them, for example with closeAll.
        List readers = new ArrayList();
        if (segments == null) return readers;
        for (int i = 0; i < segments.size(); i++) {
            MapFileReader r = open((RouteSourceBase) segments.get(i));
            if (r != null) readers.add(r);
        }
        return readers;
    }

    // Opens only candidates whose bounding box covers the given point.
    public static List openAt(List segments, double waypointLat, double waypointLon) {
        List readers = new ArrayList(2);
        if (segments == null) return readers;
        GeoPoint p = new GeoPoint(waypointLat, waypointLon);
        for (int i = 0; i < segments.size(); i++) {
            RouteSourceBase segment = (RouteSourceBase) segments.get(i);
            if (!matchesFilter(segment, p)) continue;
            MapFileReader r = open(segment);
            if (r != null) readers.add(r);
        }
        return readers;
    }

    // Loads a tile range one tile at a time and merges the ways and nodes of
    // all tiles without duplicates; a single tile is returned as loaded.
    public static MapData loadRange(MapConstants upperLeft, MapConstants downRight,
                                    Function tileLoader) {
        // A single tile is returned as loaded, without copying or merging, and may be null. Ranges
        // are inclusive on both axes and use upperLeft's zoom. If a downRight coordinate is
        // smaller, no tile is loaded and an empty MapData comes back.
        if (upperLeft.tileX == downRight.tileX && upperLeft.tileY == downRight.tileY) {
            return (MapData) tileLoader.apply(upperLeft);
        }

        // LinkedHashSet keeps first-seen order and drops ways and nodes repeated across tiles, as
        // far as their equals and hashCode tell them apart.
        Set ways = new LinkedHashSet();
        Set nodes = new LinkedHashSet();

        for (int tx = upperLeft.tileX; tx <= downRight.tileX; tx++) {
            for (int ty = upperLeft.tileY; ty <= downRight.tileY; ty++) {
                MapData page = (MapData) tileLoader.apply(new MapConstants(tx, ty, upperLeft.zoom));
                if (page == null) continue;
                if (page.ways != null) ways.addAll(page.ways);
                if (page.nodes != null) nodes.addAll(page.nodes);
            }
        }

        MapData merged = new MapData();
        merged.ways.addAll(ways);
        merged.nodes.addAll(nodes);
        return merged;
    }

    // Reads one tile from the map database. Tiles below zoom 17 are read
    // directly; higher ones go through pageCache and are returned as copies.
    // Returns null when the database yields nothing for the tile.
    public final MapData loadTile(MapConstants tile, boolean alternate) {
        if (tile.zoom < 17) {
            return alternate ? mapDatabase.readTileAlt(tile) : mapDatabase.readTile(tile);
        }
        // Bit 62 holds the read mode, bits 56 to 61 the zoom, bits 28 to 55 tileX and bits 0 to 27
        // tileY. Keys stay distinct while zoom is below 64 and both coordinates are non-negative
        // and below 2^28. Example: alternate, zoom 17, tile (5, 9) gives
        // (1<<62)|(17<<56)|(5<<28)|9.
        long key = ((long) (alternate ? 1 : 0) << 62)
                | ((long) tile.zoom << 56)
                | ((long) tile.tileX << 28)
                | (long) tile.tileY;
        MapData cached = (MapData) pageCache.get(key);
        if (cached == null) {
            cached = alternate ? mapDatabase.readTileAlt(tile)
                               : mapDatabase.readTile(tile);
            // Null results are not cached, so an empty tile is read again on every call.
            if (cached == null) return null;
            pageCache.put(key, cached);
        }
        // Each call gets a fresh MapData; the way and node objects in it are still shared with the
        // cache.
        MapData out = new MapData();
        out.status = cached.status;
        // Copy the lists so callers cannot change the cached entry.
        if (cached.ways != null) out.ways.addAll(cached.ways);
        if (cached.nodes != null) out.nodes.addAll(cached.nodes);
        return out;
    }

    @Override
    public void close() {
        // Each resource is released and nulled on its own with errors ignored. That makes a second
        // close() harmless, and readRange and readRangeAlt return null afterwards.
        pageCache.clear();
        if (mapDatabase != null) {
            try { mapDatabase.close(); } catch (Exception ignored) {}
            mapDatabase = null;
        }
        if (reader != null) {
            try { reader.close(); } catch (Exception ignored) {}
            reader = null;
        }
        if (stream != null) {
            try { stream.close(); } catch (Exception ignored) {}
            stream = null;
        }
    }

    // Bounding box, null if the filter is unavailable.
    public BoundingBox getFilter() {
        if (reader == null || reader.getInfo() == null) return null;
        return reader.getInfo().boundingBox;
    }

    // Reads a tile range through readTile.
    public MapData readRange(MapConstants upperLeft, MapConstants downRight) {
        // loadTile does not check mapDatabase, so a closed or unopened reader is turned away here.
        if (mapDatabase == null) return null;
        return loadRange(upperLeft, downRight,
                (Function<MapConstants, MapData>) tile -> loadTile(tile, false));
    }

    // Reads a tile range through readTileAlt.
    public MapData readRangeAlt(MapConstants upperLeft, MapConstants downRight) {
        if (mapDatabase == null) return null;
        return loadRange(upperLeft, downRight,
                (Function<MapConstants, MapData>) tile -> loadTile(tile, true));
    }

    // Opens each source at most once, keyed by identity; sources that failed
    // to open are remembered as null.
    public static final class ReaderCache implements Closeable {
        /**
         * Keys compare by reference, so two distinct source objects are opened separately even if
         * they are equal.
         */
        public final Map cache = new IdentityHashMap();

        public List openVisible(List segments, double waypointLat, double waypointLon) {
            List readers = new ArrayList(2);
            if (segments == null) return readers;
            GeoPoint p = new GeoPoint(waypointLat, waypointLon);
            for (int i = 0; i < segments.size(); i++) {
                RouteSourceBase s = (RouteSourceBase) segments.get(i);
                if (!MapFileReader.isRelevant(s, p)) continue;
                MapFileReader r = (MapFileReader) cache.get(s);
                // get() returns null both for a failed open and for a source never tried.
                // containsKey tells them apart, so failures are not retried. Sources not relevant
                // to the point are neither opened nor cached.
                if (r == null && !cache.containsKey(s)) {
                    r = MapFileReader.open(s);
                    cache.put(s, r); // cache nulls too
                }
                if (r != null) readers.add(r);
            }
            return readers;
        }

        @Override
        public void close() {
            // The cache owns every reader it handed out. After close the map is empty and later
            // calls open the files again.
            for (Object r : cache.values()) {
                if (r == null) continue;
                try { ((MapFileReader) r).close(); } catch (Exception ignored) {}
            }
            cache.clear();
        }
    }
}
