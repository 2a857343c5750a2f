package com.renvaren.dmd2launcher.Map.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;

/**
 * Wrapper for reading POI data from offline map files.
 *
 * This class manages its own FileInputStream and MapFile/MapFileTileSource instances,
 * independent from the tile source used for rendering.
 *
 * Usage:
 * 1. Create from MapFileTileSource to get file path
 * 2. Call readNamedItems() or readMapData() to read data for a tile range
 * 3. Call close() when done to release resources
 *
 * Thread Safety: This class is designed to be used from a single worker thread.
 * Multiple instances can be used concurrently from different threads.
 */
public class SafeMapFileReader implements Closeable {

    /**
     * The source, stream and MapFile belong to this reader alone. close() releases all three, and
     * each is null until opened.
     */
    private MapFileTileSource tileSource;
    private FileInputStream fileInputStream;
    private MapDatabase mapFile;

    private SafeMapFileReader() {
        // Private constructor - use open() factory method
    }

    /**
     * Opens a map file for safe reading.
     *
     * @param originalSource The original MapFileTileSource to extract file path from
     * @return A SafeMapFileReader instance, or null if failed to open
     */
    public static SafeMapFileReader open(MapFileTileSource originalSource) {
        // Every failure before the try block returns null without opening anything, so there is
        // nothing to release.
        if (originalSource == null) {
            return null;
        }

        // The path comes from the original source's "file" option. A null or empty value means
        // there is no file to reopen.
        String mapFilePath = originalSource.getOption("file");

        if (mapFilePath == null || mapFilePath.isEmpty()) {
            return null;
        }

        File mapFile = new File(mapFilePath);
        if (!mapFile.exists() || !mapFile.canRead()) {
            return null;
        }

        SafeMapFileReader reader = new SafeMapFileReader();

        try {
            // Create our own InputStream
            reader.fileInputStream = new FileInputStream(mapFile);

            // Create a new MapFileTileSource with our own InputStream
            reader.tileSource = new MapFileTileSource();

            // The new source reads through this reader's own stream, not the rendering source's,
            // so closing this reader leaves rendering untouched.
            reader.tileSource.setMapFileInputStream(reader.fileInputStream);

            // Copy settings from original
            if (originalSource.getMapInfo() != null) {
                String lang = originalSource.getOption("lang");
                if (lang != null && !lang.isEmpty()) {
                    reader.tileSource.setPreferredLanguage(lang);
                }
            }

            // Open to initialize the data source
            reader.tileSource.open();

            // Get the underlying MapFile for POI reading
            ITileDataSource dataSource = reader.tileSource.getDataSource();
            // The data source is either the MapFile itself or an OverzoomTileDataSource wrapping
            // it. Only the unwrapped MapFile is kept, because all reads go through MapFile
            // methods.
            if (dataSource instanceof MapDatabase) {
                reader.mapFile = (MapDatabase) dataSource;
            } else if (dataSource instanceof OverzoomTileDataSource) {
                // For overzoom, get the underlying MapFile
                Object underlying = ((OverzoomTileDataSource) dataSource).getDataSource();
                if (underlying instanceof MapDatabase) {
                    reader.mapFile = (MapDatabase) underlying;
                }
            }

            // Any other source shape gives no MapFile. The stream and source already opened are
            // released before returning null.
            if (reader.mapFile == null) {
                reader.close();
                return null;
            }

            return reader;

        } catch (Exception e) {
            Log.v("DMD2", "SafeMapFileReader: failed to open " + mapFilePath + ": " + e.getMessage());
            // close() null-checks every field, so a reader that failed partway releases only what
            // it created.
            reader.close();
            return null;
        }
    }

    /**
     * Opens multiple map files for safe reading.
     *
     * @param tileSources List of MapFileTileSources to open
     * @return List of SafeMapFileReader instances (may be smaller than input if some failed)
     */
    public static List<SafeMapFileReader> openAll(List<MapFileTileSource> tileSources) {
        // Never returns null. A null input, or every source failing, gives an empty list.
        List<SafeMapFileReader> readers = new ArrayList<>();

        if (tileSources == null) {
            return readers;
        }

        for (MapFileTileSource source : tileSources) {
            SafeMapFileReader reader = open(source);
            if (reader != null) {
                readers.add(reader);
            }
        }

        return readers;
    }

    // ==================== Cleanup ====================

    /**
     * Closes all SafeMapFileReaders and clears the list.
     */
    public static void closeAll(List<SafeMapFileReader> offlineMaps) {
        if (offlineMaps == null) {
            return;
        }

        for (SafeMapFileReader reader : offlineMaps) {
            try {
                reader.close();
            } catch (Exception e) {
                // Ignore errors during cleanup
            }
        }
        // Cleared after closing, so the caller's list holds no closed readers.
        offlineMaps.clear();
    }

    /**
     * Closes this reader and releases all resources.
     */
    @Override
    public void close() {
        // Released in the order MapFile, tile source, stream. Each step swallows its own failure
        // so the later ones still run. The fields are nulled, so a second close() does nothing and
        // later reads return null.
        if (mapFile != null) {
            try {
                mapFile.dispose();
            } catch (Exception e) {
                // Ignore
            }
            mapFile = null;
        }

        if (tileSource != null) {
            try {
                tileSource.close();
            } catch (Exception e) {
                // Ignore
            }
            tileSource = null;
        }

        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (Exception e) {
                // Ignore
            }
            fileInputStream = null;
        }
    }

    // ==================== POI Reading (Public API) ====================

    /**
     * Reads named items (POIs with names) in a tile range.
     *
     * @param upperLeft  Upper left tile of the area
     * @param lowerRight Lower right tile of the area
     * @return MapReadResult containing the POI data, or null if the reader is closed
     */
    public MapReadResult readNamedItems(Tile upperLeft, Tile lowerRight) {
        if (mapFile == null) {
            return null;
        }
        return mapFile.readLabels(upperLeft, lowerRight);
    }

    /**
     * Reads map data including labels for a tile range.
     *
     * @param upperLeft  Upper left tile of the area
     * @param lowerRight Lower right tile of the area
     * @return MapReadResult containing the map data, or null if the reader is closed
     */
    public MapReadResult readMapData(Tile upperLeft, Tile lowerRight) {
        if (mapFile == null) {
            return null;
        }
        return mapFile.readMapData(upperLeft, lowerRight);
    }

    // ==================== Accessors ====================

    /**
     * Gets the underlying MapFile for direct access if needed.
     *
     * @return The MapFile, or null if not available
     */
    public MapDatabase getMapFile() {
        return mapFile;
    }
}
