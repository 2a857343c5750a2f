/*
 * Opens private map-file readers for map tile sources and reads map data or labels for a rectangle
 * of tiles, returning null or empty lists instead of throwing when a file cannot be read. Each
 * reader owns its own input stream, tile source and database, and caches recent high-zoom tile
 * reads. open builds these, the read methods go through readTiles and recentTile, and close
 * releases them. The static helpers open one reader per source, or only for sources whose bounds
 * may contain a point, while Pool keeps one reader per source instance across calls and also
 * remembers failures.
 */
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

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;
import org.oscim.tiling.source.mapfile.MapReadResult;

/**
 * A non-throwing wrapper that opens its own {@link MapDatabase} reader for a
 * map file tile source. Open failures yield {@code null} instead of an
 * exception.
 */
public class SafeMapFileReader implements Closeable {

    private static final String TAG = "SafeMapFileReader";

    /**
     * Separate from the source passed to open: it is fed from this reader's own stream, and only
     * the options of the passed source are read.
     */
    private MapFileTileSource tileSource;

    private MapDatabase mapFile;
    /**
     * Owned by this reader and closed last in close.
     */
    private FileInputStream fileInputStream;

    private SafeMapFileReader() {
    }

    /**
     * Open the {@code .map} file behind a tile source. Returns {@code null} if it can't be read.
     */
    public static SafeMapFileReader open(MapFileTileSource tileSourcePassed) {
        if (tileSourcePassed == null) return null;

        // The file path and the "lang" option are the only settings copied from the passed source.
        String filePath = tileSourcePassed.getOption("file");
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }

        File file = new File(filePath);
        // A missing or unreadable file returns null before any stream is opened, so there is
        // nothing to release.
        if (!file.exists() || !file.canRead()) {
            return null;
        }

        SafeMapFileReader reader = new SafeMapFileReader();

        try {
            // From here on, any failure goes to the catch, which closes whatever was already
            // opened.
            reader.fileInputStream = new FileInputStream(file);

            reader.tileSource = new MapFileTileSource();
            reader.tileSource.setMapFileInputStream(reader.fileInputStream);

            String lang = tileSourcePassed.getOption("lang");
            if (lang != null && !lang.isEmpty()) {
                reader.tileSource.setPreferredLanguage(lang);
            }

            reader.tileSource.open();

            ITileDataSource ds = reader.tileSource.getDataSource();

            // The data source may wrap the MapDatabase in an OverzoomTileDataSource; only one level of
            // wrapping is unwrapped.
            if (ds instanceof OverzoomTileDataSource) {
                ITileDataSource inner = ((OverzoomTileDataSource) ds).getDataSource();

                if (inner instanceof MapDatabase) {
                    reader.mapFile = (MapDatabase) inner;
                }
            } else if (ds instanceof MapDatabase) {
                reader.mapFile = (MapDatabase) ds;
            }

            // Without a MapDatabase there is nothing to read, so the stream and tile source are
            // released and null is returned.
            if (reader.mapFile == null) {
                reader.close();
                return null;
            }

            return reader;

        } catch (Exception e) {
            // Logged at verbose level only; the caller sees just null.
            Log.v(TAG, "Failed to open " + filePath + ": " + e.getMessage());
            reader.close();
            return null;
        }
    }

    /**
     * Open a reader for every tile source, skipping ones that can't be opened.
     */
    public static List<SafeMapFileReader> openAll(List<MapFileTileSource> mapFileTileSources) {

        List<SafeMapFileReader> out = new ArrayList<>();
        // A null list gives an empty, modifiable list rather than null.
        if (mapFileTileSources == null) return out;

        for (MapFileTileSource tileSource : mapFileTileSources) {
            SafeMapFileReader r = open(tileSource);
            if (r != null) {
                out.add(r);
            }
        }

        return out;
    }

    public static List<SafeMapFileReader> openCovering(
            List<MapFileTileSource> srcs,
            double lat,
            double lon) {

        List<SafeMapFileReader> out = new ArrayList<>(2);

        if (srcs == null) return out;

        GeoPoint p = new GeoPoint(lat, lon);

        for (MapFileTileSource src : srcs) {
            // Sources that surely don't contain the point are skipped before any file is opened.
            if (!mayCover(src, p)) continue;

            SafeMapFileReader r = open(src);
            if (r != null) {
                out.add(r);
            }
        }

        return out;
    }

    private static boolean mayCover(
            MapFileTileSource src,
            GeoPoint p) {

        if (src == null) return false;

        MapInfo info = src.getMapInfo();

        // True when the source has no map info or no bounding box, so a source with unknown bounds
        // is still tried; only a point outside a known box gives false.
        return info == null
                || info.boundingBox == null
                || info.boundingBox.contains(p);
    }

    /**
     * Close every reader in the collection (safe on null entries).
     */
    public static void closeAll(List<SafeMapFileReader> readers) {
        if (readers == null) return;
        // A null entry throws inside the try and is swallowed, which is what makes null entries
        // harmless, and one failing reader doesn't stop the rest.
        for (SafeMapFileReader r : readers) {
            try {
                r.close();
            } catch (Exception ignore) {
            }
        }
        // The caller's list is emptied afterwards, so it must be modifiable.
        readers.clear();
    }

    public MapReadResult readNamedItems(Tile upperLeft, Tile lowerRight) {
        // After close, mapFile is null, so both read methods return null on a closed reader.
        if (mapFile == null) return null;
        // true selects readLabels and false selects readMapData for each tile in the range.
        return readTiles(upperLeft, lowerRight, tile -> recentTile(tile, true));
    }

    public MapReadResult readMapData(Tile upperLeft, Tile lowerRight) {
        if (mapFile == null) return null;
        return readTiles(upperLeft, lowerRight, tile -> recentTile(tile, false));
    }

    /**
     * Bounded LRU cache of recently read tiles at zoom
     * {@link #RECENT_TILES_MIN_ZOOM} and above. Callers get a copy of the
     * cached result.
     */
    private static final int RECENT_TILES = 32;
    private static final int RECENT_TILES_MIN_ZOOM = 17;
    /**
     * Access order is on, so each get moves the entry to the end, and removeEldestEntry drops the
     * least recently used entry once a 33rd is added.
     */
    private final Map<Long, MapReadResult> recentTiles =
            new LinkedHashMap<Long, MapReadResult>(
                    RECENT_TILES * 2, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Long, MapReadResult> eldest) {
                    return size() > RECENT_TILES;
                }
            };

    private MapReadResult recentTile(Tile tile, boolean namedOnly) {

        // Lower zooms bypass the cache and return the database's result itself, not a copy.
        if (tile.zoomLevel < RECENT_TILES_MIN_ZOOM) {
            return namedOnly ? mapFile.readLabels(tile) : mapFile.readMapData(tile);
        }

        long namedZoomShift = namedOnly ? 1L : 0L;

        // Packs the labels flag at bit 62, zoom from bit 56, tileX from bit 28 and tileY in the
        // low bits, so label and full reads of one tile don't collide. For example, zoom 17, x
        // 70000, y 45000 with labels gives (1<<62)|(17<<56)|(70000<<28)|45000; at zoom 17 both
        // coordinates stay below 2^17, inside their 28-bit fields.
        long key = (namedZoomShift << 62) | ((long) tile.zoomLevel << 56) | ((long) tile.tileX << 28) | tile.tileY;

        MapReadResult result = recentTiles.get(key);

        if (result == null) {
            result =
                    namedOnly ? mapFile.readLabels(tile) : mapFile.readMapData(tile);

            // A null read isn't cached, so the next call reads the file again.
            if (result == null) return null;
            recentTiles.put(key, result);
        }

        // The copy has its own lists, so a caller adding or removing items leaves the cached entry
        // alone, but the way and point objects inside are the same ones held in the cache.
        MapReadResult copy = new MapReadResult();
        copy.isWater = result.isWater;

        if (result.ways != null) {
            copy.ways.addAll(result.ways);
        }

        if (result.pointOfInterests != null) {
            copy.pointOfInterests.addAll(result.pointOfInterests);
        }

        return copy;
    }

    /**
     * Combine per-tile reader results into one {@link MapReadResult}.
     * <p>
     * Each tile in the range is read on its own and the results are
     * merged, dropping duplicate ways and points of interest.
     */
    static MapReadResult readTiles(
            Tile upperLeft,
            Tile lowerRight,
            Function<Tile, MapReadResult> tileReader) {

        // A one-tile range returns the reader's result as is, including isWater; the merged path
        // below leaves isWater at its default.
        if (upperLeft.tileX == lowerRight.tileX
                && upperLeft.tileY == lowerRight.tileY) {
            return tileReader.apply(upperLeft);
        }

        // Linked sets drop items equal to one already added and keep first-seen order, so a way
        // read from several tiles appears once only if its equals treats those copies as equal.
        Set ways = new LinkedHashSet<>();
        Set pois = new LinkedHashSet<>();

        // Both bounds are inclusive and every tile takes upperLeft's zoom: upperLeft (10,20) to
        // lowerRight (11,22) reads six tiles column by column, and an inverted range reads none
        // and returns an empty result.
        for (int x = upperLeft.tileX; x <= lowerRight.tileX; x++) {
            for (int y = upperLeft.tileY; y <= lowerRight.tileY; y++) {
                Tile tile = new Tile(x, y, upperLeft.zoomLevel);
                MapReadResult result = tileReader.apply(tile);
                // A tile that returns null is skipped instead of failing the whole read.
                if (result == null) continue;

                if (result.ways != null) ways.addAll(result.ways);
                if (result.pointOfInterests != null) {
                    pois.addAll(result.pointOfInterests);
                }
            }
        }

        MapReadResult out = new MapReadResult();
        out.ways.addAll(ways);
        out.pointOfInterests.addAll(pois);
        return out;
    }

    public MapDatabase getMapFile() {
        return mapFile;
    }

    public BoundingBox getBoundingBox() {
        // Reads the bounds from this reader's own opened source, so it returns null after close.
        if (tileSource == null || tileSource.getMapInfo() == null) return null;
        return tileSource.getMapInfo().boundingBox;
    }

    @Override
    public void close() {
        // Each resource is released in its own try and then nulled, so one failing close doesn't
        // skip the rest and a second close does nothing.
        recentTiles.clear();
        if (mapFile != null) {
            try {
                mapFile.dispose();
            } catch (Exception ignore) {
            }
            mapFile = null;
        }
        if (tileSource != null) {
            try {
                tileSource.close();
            } catch (Exception ignore) {
            }
            tileSource = null;
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (Exception ignore) {
            }
            fileInputStream = null;
        }
    }

    /**
     * Per-source pool of open {@link SafeMapFileReader}s, keyed by
     * {@link MapFileTileSource} instance.
     * <p>
     * A source that fails to open is remembered too, so it is not tried
     * again for the life of the pool.
     */
    public static final class Pool implements Closeable {

        /**
         * Identity keys give two equal but distinct source objects separate readers; a null value
         * marks a source that failed to open.
         */
        private final Map<MapFileTileSource, SafeMapFileReader> open = new IdentityHashMap<>();

        /** Readers covering {@code (lat, lon)}, opening lazily. */
        public List<SafeMapFileReader> covering(List<MapFileTileSource> srcs, double lat, double lon) {
            List<SafeMapFileReader> out = new ArrayList<>(2);
            if (srcs == null) {
                return out;
            }

            GeoPoint p = new GeoPoint(lat, lon);

            for (MapFileTileSource src : srcs) {
                if (!mayCover(src, p)) {
                    continue;
                }

                SafeMapFileReader r = open.get(src);
                if (r == null) {
                    // A present key with a null value is a remembered failure, so the file isn't
                    // tried again.
                    if (open.containsKey(src)) {
                        continue;
                    }

                    r = SafeMapFileReader.open(src);
                    // Stored even when null, so a failure is cached too.
                    open.put(src, r);

                    if (r == null) {
                        continue;
                    }
                }

                out.add(r);
            }

            return out;
        }

        @Override
        public void close() {
            for (SafeMapFileReader r : open.values()) {
                if (r == null) {
                    continue;
                }

                try {
                    r.close();
                } catch (Exception ignore) {
                }
            }

            // Clearing forgets failures as well, so a later covering call tries those sources
            // again.
            open.clear();
        }
    }

}
