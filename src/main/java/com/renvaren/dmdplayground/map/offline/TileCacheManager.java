package com.renvaren.dmdplayground.map.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.map.TileImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Protocol;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Tile cache backed by one MBTiles (SQLite) file per layer, stored in the
 * app's {@code files/tile_cache/} directory.
 *
 * <h3>Tables (in the same file)</h3>
 *
 * <b>{@code tiles} — LRU read/write cache</b>
 * <pre>
 *   zoom_level   INTEGER  PRIMARY KEY (part 1)
 *   tile_column  INTEGER  PRIMARY KEY (part 2)
 *   tile_row     INTEGER  PRIMARY KEY (part 3)
 *   tile_data    BLOB     NOT NULL
 *   last_access  INTEGER  NOT NULL          — epoch-ms for LRU ordering
 *   source       INTEGER  DEFAULT 0         — 0=auto-cache, 1=downloaded
 * </pre>
 *
 * <b>{@code downloaded_areas} — download metadata</b>
 * <pre>
 *   area_id         TEXT PRIMARY KEY
 *   name            TEXT NOT NULL
 *   min_lat         REAL, max_lat REAL
 *   min_lon         REAL, max_lon REAL
 *   zoom_min        INTEGER, zoom_max INTEGER
 *   tile_count      INTEGER
 *   size_bytes      INTEGER
 *   download_date   INTEGER
 *   enabled         INTEGER DEFAULT 1
 *   stopped         INTEGER DEFAULT 0
 *   done_tiles      INTEGER DEFAULT 0
 *   corridor        BLOB
 *   corridor_buffer REAL DEFAULT 0
 * </pre>
 *
 * <p>{@code tile_row} is stored in TMS order (Y=0 at south); callers use the
 * XYZ convention (Y=0 at north) and rows are flipped with {@link #flipY}.
 *
 * <h3>Threading</h3>
 * Background work (eviction, purges, deletes, {@code last_access} updates)
 * runs on a single-thread {@code ExecutorService}.
 * {@link #readTile} and {@link #writeTile} run synchronously on the caller's thread.
 */
public class TileCacheManager {

    private static final String TAG          = "TileCacheManager";

    /** File size per layer above which an LRU eviction pass is scheduled. */
    private static final long MAX_DISK_CACHE_BYTES = 1024L * 1024L * 1024L; // 1 GB

    /** Stored tile bytes that an eviction pass trims down to. */
    private static final long MAX_DISK_CACHE_TARGET_BYTES = 900L * 1024L * 1024L; // 900 MB

    /** Upper bound of delete batches per eviction pass. */
    private static final int MAX_EVICTION_PASSES = 20;

    /** Minimum time between two eviction passes of the same layer. */
    private static final long EVICTION_COOLDOWN_MS = 60_000;

    /** Minimum time between two {@code last_access} updates of the same tile. */
    private static final long LAST_ACCESS_UPDATE_INTERVAL_MS = 600_000;

    private static final int MAX_TILE_ZOOM = 24;

    /** How the tile coordinates are encoded in a provider's request. */
    public enum TileUrlFormat { ZXY, ZYX, WMS, TAGGED }

    public final File cacheDir;
    public final Context context;

    public TileCacheManager(Context context) {
        // Uses the application context so an Activity isn't kept alive. Tiles go under filesDir
        // rather than cacheDir, so the system doesn't clear downloaded tiles under storage
        // pressure.
        this.context  = context.getApplicationContext();
        this.cacheDir = new File(this.context.getFilesDir(), "tile_cache");
        if (!cacheDir.exists()) //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
    }

    public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int idx = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (column.equals(c.getString(idx))) return true;
            }
            return false;
        } finally {
            c.close();
        }
    }

    /** layer → open MBTiles database */
    public final Map<String, SQLiteDatabase> databases = new HashMap<>();
    /** Single background thread, so deletes and purges never overlap on the same DB. */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    /**
     * Layers that have an LRU-eviction pass queued or running on the executor.
     * While a layer is present here, further eviction requests are dropped.
     */
    public final Set<String> evictingLayers =
            ConcurrentHashMap.newKeySet();

    /**
     * Start time (uptimeMillis) of the last LRU eviction pass per layer;
     * enforces a cooldown between passes.
     */
    public final ConcurrentHashMap<String, Long>
            lastEvictionTimes = new ConcurrentHashMap<>();

    /** layer → list of disabled areas (enabled=0); tiles in these areas return null */
    public final Map<String, List<DownloadedArea>> disabledAreas = new HashMap<>();
    /**
     * volatile because it is set on the executor and on caller threads, and read in isTileDisabled
     * without a lock. It starts true so the first check loads the disabled areas.
     */
    public volatile boolean areasDirty = true;

    /**
     * (layer/zoom/x/y) keys found missing in offline mode, mapped to the
     * uptimeMillis at which the entry expires.
     */
    public final ConcurrentHashMap<String, Long> missCache =
            new ConcurrentHashMap<>();
    /** Coalescing for write-side {@code last_access} updates. See
     *  {@link #touchTile}. */
    public final ConcurrentHashMap<String, Long> lastAccessUpdates =
            new ConcurrentHashMap<>();
    /** Size at which {@link #missCache} and {@link #lastAccessUpdates} are cleared. */
    private static final int  MISS_CACHE_MAX_ENTRIES = 8_192;

    private static final long   HTTP_MISS_CACHE_TTL_MS = 60_000;

    // ── Internal helpers ──────────────────────────────────────────────────

    public static String tileKey(String layer, int z, int x, int y) {
        // Keys use the XYZ y, not the flipped TMS row; missCache and lastAccessUpdates must both
        // be keyed this way. Example: ("a", 5, 17, 11) gives "a/5/17/11".
        return layer + "/" + z + "/" + x + "/" + y;
    }

    /**
     * Converts between XYZ and TMS rows and is its own inverse. Example at zoom 3 (rows 0..7): y 0
     * ↔ 7, y 2 ↔ 5.
     */
    public static int flipY(int y, int zoom) {
        return (1 << zoom) - 1 - y;
    }

    /**
     * Deletes the entire MBTiles file for {@code layer} and resets its
     * in-memory caches, then posts {@code onDone} on the main thread.
     * For targeted deletions use {@link #clearAllAutoCache} or
     * {@link #deleteDownloadedAreaAndTiles}.
     */
    public void deleteLayerCache(String layer, Runnable onDone) {
        if (layer == null) return;
        executor.execute(() -> {
            try {
                boolean removed;
                synchronized (databases) {
                    // Closing and removing under the same lock as openDatabase means the next open
                    // gets a fresh handle on the new, empty file rather than the closed one.
                    SQLiteDatabase db = databases.remove(layer);
                    if (db != null && db.isOpen()) {
                        try { db.close(); } catch (Exception ignored) {}
                    }
                    File f = new File(cacheDir, layer + ".mbtiles");
                    removed = SQLiteDatabase.deleteDatabase(f);
                }
                areasDirty = true;
                // missCache is cleared for every layer, not just this one. The eviction gate and
                // cooldown are reset so the recreated file isn't held back by the old file's
                // state.
                missCache.clear();
                evictingLayers.remove(layer);
                lastEvictionTimes.remove(layer);
                Log.i(TAG, "Deleted cache file for " + layer + " (removed=" + removed + ")");
            } catch (Exception e) {
                Log.w(TAG, "deleteLayerCache failed for " + layer, e);
            }
            if (onDone != null) {
                new Handler(Looper.getMainLooper()).post(onDone);
            }
        });
    }

    /** Same as {@link #deleteLayerCache(String, Runnable)} without a callback. */
    public void deleteLayerCache(String layer) {
        deleteLayerCache(layer, null);
    }

    /**
     * Background LRU eviction: deletes the oldest auto-cache tiles (source=0)
     * in batches of 500 until the stored size drops to
     * {@link #MAX_DISK_CACHE_TARGET_BYTES}. Downloaded tiles (source=1) are
     * never deleted.
     *
     * <p>Gated by {@link #evictingLayers} so only one pass per layer is
     * queued/running at a time, and by a cooldown of
     * {@link #EVICTION_COOLDOWN_MS} between passes.
     */
    public final void scheduleLruEviction(String layer) {
        // add() is the atomic gate: only the caller that inserts the layer goes on. On the
        // cooldown path the layer must be removed again, or it would stay blocked for good.
        if (!evictingLayers.add(layer)) return;
        Long last = lastEvictionTimes.get(layer);
        long now = SystemClock.uptimeMillis();
        if (last != null && now - last < EVICTION_COOLDOWN_MS) {
            evictingLayers.remove(layer);
            return;
        }
        // The cooldown runs from the time the pass is queued, not from when it finishes. writeTile
        // triggers on file length while the loop counts tile bytes, so the cooldown also bounds
        // how often passes run while the file stays above 1 GB.
        lastEvictionTimes.put(layer, now);
        executor.execute(() -> {
            try {
                SQLiteDatabase db = openDatabase(layer);
                long before = sumTileBytes(db, null);
                long stored = before;
                int passes = 0;
                try (SQLiteStatement delete = db.compileStatement(
                        "DELETE FROM tiles WHERE rowid IN (  SELECT rowid FROM tiles WHERE source=0 ORDER BY last_access ASC LIMIT 500)")) {
                    // stored is an estimate. Each batch is summed with the same subquery just
                    // before it is deleted, then subtracted, instead of re-summing the whole
                    // table. At most 20 × 500 = 10,000 tiles go per pass. Zero deleted rows means
                    // only downloaded tiles (source=1) are left, so the loop ends even above the
                    // target.
                    while (stored > MAX_DISK_CACHE_TARGET_BYTES && passes < MAX_EVICTION_PASSES) {
                        // size of the batch that is about to be deleted
                        long batchBytes = sumTileBytes(db,
                                " WHERE rowid IN (  SELECT rowid FROM tiles WHERE source=0 ORDER BY last_access ASC LIMIT 500)");
                        if (delete.executeUpdateDelete() == 0) break;
                        defragDb(db);
                        stored -= batchBytes;
                        passes++;
                    }
                }
                Log.d(TAG, "LRU eviction for " + layer + ": " + passes + " passes, "
                        + before + " -> " + stored + " stored bytes");
            } catch (Exception e) {
                Log.w(TAG, "LRU eviction failed for " + layer, e);
            } finally {
                // Removing the layer in finally lets later requests through even when the pass
                // failed; the cooldown still applies to them.
                evictingLayers.remove(layer);
            }
        });
    }

    public void close() {
        // shutdown() doesn't wait for queued tasks. After it, methods that submit to the executor
        // have their tasks rejected. Only getAllDownloadedAreasAsync and renameDownloadedArea
        // check isShutdown first.
        executor.shutdown();
        synchronized (databases) {
            for (SQLiteDatabase db : databases.values()) {
                try { db.close(); } catch (Exception ignored) {}
            }
            databases.clear();
        }
    }

    /**
     * Deletes the auto-cached tiles (source=0) of every layer found on disk,
     * then posts {@code onDone} on the main thread.
     */
    public void clearAllAutoCache(Runnable onDone) {
        executor.execute(() -> {
            File[] files = cacheDir.listFiles(
                    (d, n) -> n.endsWith(".mbtiles"));
            if (files != null) {
                for (File f : files) {
                    String layer = f.getName().replace(".mbtiles", "");
                    // Each layer is handled on its own: one failure doesn't stop the rest, and
                    // onDone is always posted.
                    try {
                        SQLiteDatabase db = openDatabase(layer);
                        db.execSQL("DELETE FROM tiles WHERE source=0");
                        defragDb(db);
                        Log.d(TAG, "Auto-cache cleared for " + layer);
                    } catch (Exception e) {
                        Log.w(TAG, "clearAllAutoCache failed for " + layer, e);
                    }
                }
            }
            if (onDone != null)
                new Handler(Looper.getMainLooper()).post(onDone);
        });
    }

    /** Truncates the write-ahead log so freed space goes back to the file system. */
    private static void defragDb(SQLiteDatabase db) {
        // rawQuery doesn't run the statement until the cursor is stepped, so moveToFirst is what
        // actually executes the checkpoint.
        try (Cursor c = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
            if (c != null) c.moveToFirst();
        }
    }

    /**
     * Open (or create) the MBTiles database for {@code layer}, creating
     * missing tables and adding columns missing from older files.
     */
    public final SQLiteDatabase openDatabase(String layer) {
        // One shared handle per layer. The lock keeps two threads from opening two handles for the
        // same layer, and keeps a lookup from interleaving with deleteLayerCache's
        // close-and-remove.
        synchronized (databases) {
            SQLiteDatabase db = databases.get(layer);
            if (db != null && db.isOpen()) return db;
            db = SQLiteDatabase.openOrCreateDatabase(new File(cacheDir, layer + ".mbtiles"), null);
            // Write-ahead logging lets tile reads on the caller's thread proceed while the
            // executor writes. defragDb checkpoints this log.
            db.enableWriteAheadLogging();
            db.execSQL("CREATE TABLE IF NOT EXISTS tiles (  zoom_level  INTEGER NOT NULL,  tile_column INTEGER NOT NULL,  tile_row    INTEGER NOT NULL,  tile_data   BLOB    NOT NULL,  last_access INTEGER NOT NULL,  source      INTEGER NOT NULL DEFAULT 0,  PRIMARY KEY (zoom_level, tile_column, tile_row))");
            // Serves the ORDER BY last_access in the eviction subquery.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_tiles_lru ON tiles(last_access)");
            db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_areas (  area_id       TEXT PRIMARY KEY,  name          TEXT NOT NULL,  min_lat       REAL, max_lat REAL,  min_lon       REAL, max_lon REAL,  zoom_min      INTEGER, zoom_max INTEGER,  tile_count    INTEGER,  size_bytes    INTEGER,  download_date INTEGER,  enabled       INTEGER NOT NULL DEFAULT 1,  stopped         INTEGER NOT NULL DEFAULT 0,  done_tiles      INTEGER NOT NULL DEFAULT 0,  corridor        BLOB,  corridor_buffer REAL NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS metadata (name TEXT PRIMARY KEY, value TEXT)");
            // These ALTERs only run for files created before the columns existed; new files get
            // the columns from CREATE TABLE above. hasColumn needs the table to exist, so the
            // CREATEs come first.
            if (!hasColumn(db, "tiles", "source")) {
                db.execSQL("ALTER TABLE tiles ADD COLUMN source INTEGER NOT NULL DEFAULT 0");
            }
            if (!hasColumn(db, "downloaded_areas", "enabled")) {
                db.execSQL("ALTER TABLE downloaded_areas ADD COLUMN enabled INTEGER NOT NULL DEFAULT 1");
            }
            // The four area columns are added as one group keyed on stopped. A file that has
            // stopped is taken to have done_tiles, corridor and corridor_buffer too.
            if (!hasColumn(db, "downloaded_areas", "stopped")) {
                db.execSQL("ALTER TABLE downloaded_areas ADD COLUMN stopped INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE downloaded_areas ADD COLUMN done_tiles INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE downloaded_areas ADD COLUMN corridor BLOB");
                db.execSQL("ALTER TABLE downloaded_areas ADD COLUMN corridor_buffer REAL NOT NULL DEFAULT 0");
            }
            databases.put(layer, db);
            return db;
        }
    }

    /** Returns the total bytes of auto-cached tiles (source=0) for {@code layer}. */
    public long getAutoCacheBytes(String layer) {
        return sumTileBytesWhere(layer, "WHERE source=0");
    }

    // ── Downloaded areas: list, query, save, delete ──────────────────────

    /** Returns downloaded areas for {@code layer}, newest first. */
    public List<DownloadedArea> getDownloadedAreas(String layer) {
        List<DownloadedArea> result = new ArrayList<>();
        try {
            SQLiteDatabase db = openDatabase(layer);
            Cursor c = db.rawQuery(
                    "SELECT area_id, name, min_lat, max_lat, min_lon, max_lon, "
                    + "zoom_min, zoom_max, tile_count, size_bytes, download_date, "
                    + "COALESCE(enabled, 1), COALESCE(stopped, 0), COALESCE(done_tiles, 0) "
                    + "FROM downloaded_areas ORDER BY download_date DESC", null);
            try {
                while (c.moveToNext()) {
                    result.add(new DownloadedArea(
                            c.getString(0),  c.getString(1),
                            c.getDouble(2),  c.getDouble(3),
                            c.getDouble(4),  c.getDouble(5),
                            c.getInt(6),     c.getInt(7),
                            c.getInt(8),     c.getLong(9),
                            c.getLong(10),   c.getInt(11) == 1,
                            c.getInt(12) == 1, c.getInt(13)));
                }
            } finally { c.close(); }
        } catch (Exception e) {
            Log.w(TAG, "getDownloadedAreas failed for " + layer, e);
        }
        // On failure, the rows read so far are returned, possibly none.
        return result;
    }

    /**
     * Aggregates the auto-cache bytes (source=0) of every known layer.
     * Layers whose DB cannot be read count as 0.
     */
    public long getTotalCacheBytes() {
        File[] files = cacheDir.listFiles((d, n) -> n.endsWith(".mbtiles"));
        if (files == null) return 0L;
        long total = 0L;
        for (File f : files) {
            // Opens every layer's database, and each handle stays in databases afterwards.
            total += getAutoCacheBytes(f.getName().replace(".mbtiles", ""));
        }
        return total;
    }

    /** Map of all downloaded areas by layer key; layers without areas are left out. */
    public Map<String, List<DownloadedArea>> getDownloadedAreasByLayer() {
        Map<String, List<DownloadedArea>> result = new LinkedHashMap<>();
        File[] files = cacheDir.listFiles(
                (d, n) -> n.endsWith(".mbtiles"));
        if (files == null) return result;
        for (File f : files) {
            String layer = f.getName().replace(".mbtiles", "");
            List<DownloadedArea> areas = getDownloadedAreas(layer);
            if (!areas.isEmpty()) result.put(layer, areas);
        }
        return result;
    }

    /** Loads {@link #getDownloadedAreasByLayer} on the executor and delivers it on the main thread. */
    public void getAllDownloadedAreasAsync(AreasCallback callback) {
        if (callback == null || executor.isShutdown()) return;
        executor.execute(() -> {
            Map<String, List<DownloadedArea>> areas;
            try {
                areas = getDownloadedAreasByLayer();
            } catch (Throwable t) {
                Log.w(TAG, "getAllDownloadedAreasAsync failed", t);
                // On failure the callback is never invoked.
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onAreas(areas));
        });
    }

    /** Load disabled areas into memory (called with disabledAreas locked). */
    public final void loadDisabledAreas() {
        disabledAreas.clear();
        File[] files = cacheDir.listFiles((d, n) -> n.endsWith(".mbtiles"));
        if (files == null) return;
        for (File f : files) {
            String layer = f.getName().replace(".mbtiles", "");
            try {
                SQLiteDatabase db = openDatabase(layer);
                Cursor c = db.rawQuery(
                        "SELECT area_id, name, min_lat, max_lat, min_lon, max_lon, "
                        + "zoom_min, zoom_max, tile_count, size_bytes, download_date "
                        + "FROM downloaded_areas WHERE COALESCE(enabled, 1) = 0", null);
                List<DownloadedArea> list = new ArrayList<>();
                try {
                    while (c.moveToNext()) {
                        // The 12-argument constructor sets stopped=false and doneTiles=tileCount.
                        // isTileDisabled uses only the bounds and the zoom range.
                        list.add(new DownloadedArea(
                                c.getString(0), c.getString(1),
                                c.getDouble(2), c.getDouble(3),
                                c.getDouble(4), c.getDouble(5),
                                c.getInt(6),    c.getInt(7),
                                c.getInt(8),    c.getLong(9),
                                c.getLong(10),  false));
                    }
                } finally { c.close(); }
                if (!list.isEmpty()) disabledAreas.put(layer, list);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Route corridor stored with a downloaded area, together with its
     * buffer distance.
     */
    public static final class AreaCorridor {
        public final List<double[]> corridor;
        public final double corridorBuffer;
        public AreaCorridor(List<double[]> corridor, double corridorBuffer) {
            this.corridor = corridor;
            this.corridorBuffer = corridorBuffer;
        }
    }

    public interface AreasCallback { void onAreas(Map<String, List<DownloadedArea>> areas); }

    /** Sets the enabled flag of an area; the disabled-area and miss caches
     *  are invalidated so the change shows up immediately. */
    public void setAreaEnabled(String layer, String areaId, boolean enabled) {
        Log.i(TAG, "[OFFLINE] setAreaEnabled layer=" + layer
                + " area=" + areaId + " enabled=" + enabled);
        try {
            SQLiteDatabase db = openDatabase(layer);
            db.execSQL("UPDATE downloaded_areas SET enabled=? WHERE area_id=?",
                    new Object[]{ enabled ? 1 : 0, areaId });
            areasDirty = true;
            missCache.clear();
        } catch (Exception e) {
            Log.w(TAG, "setAreaEnabled failed for " + layer, e);
        }
    }

    /**
     * Async version: calls {@code done.onResult(anyEnabledAfter)} on the
     * main thread.
     */
    public void setAreaEnabledAsync(String layer, String areaId, boolean enabled,
                                    BooleanCallback done) {
        executor.execute(() -> {
            // This runs on the executor thread, so the re-read below sees the update. If the read
            // fails, the list is empty and the result is false.
            setAreaEnabled(layer, areaId, enabled);

            List<DownloadedArea> areas = getDownloadedAreas(layer);
            boolean anyEnabled = false;
            for (DownloadedArea a : areas) {
                if (a.enabled) { anyEnabled = true; break; }
            }
            if (done != null) {
                boolean result = anyEnabled;
                new Handler(Looper.getMainLooper()).post(
                        () -> done.onResult(result));
            }
        });
    }

    /** Renames a downloaded area on the executor, then posts {@code onDone} on the main thread. */
    public void renameDownloadedArea(String layer, String areaId, String newName, Runnable onDone) {
        // On a null name or a shut-down executor, onDone is never posted.
        if (newName == null || executor.isShutdown()) return;
        executor.execute(() -> {
            try {
                openDatabase(layer).execSQL("UPDATE downloaded_areas SET name=? WHERE area_id=?",
                        new Object[]{newName, areaId});
            } catch (Exception e) {
                Log.w(TAG, "renameDownloadedArea failed for " + layer, e);
            }
            if (onDone != null) {
                new Handler(Looper.getMainLooper()).post(onDone);
            }
        });
    }

    // ── Tile read / write ─────────────────────────────────────────────────

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * Sums LENGTH(tile_data) of the tiles matching {@code where}
     * ({@code null} or an SQL clause appended to the query).
     */
    public static long sumTileBytes(SQLiteDatabase db, String where) {
        try {
            String sql = "SELECT COALESCE(SUM(LENGTH(tile_data)), 0) FROM tiles "
                    + (where == null ? "" : where);
            try (Cursor c = db.rawQuery(sql, null)) {
                if (c.moveToFirst()) return c.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "sumTileBytes failed", e);
        }
        return 0L;
    }

    /** {@link #sumTileBytes} on the database of {@code layer}; 0 on failure. */
    public final long sumTileBytesWhere(String layer, String where) {
        try {
            return sumTileBytes(openDatabase(layer), where);
        } catch (Exception e) {
            Log.w(TAG, "sumTileBytes failed for " + layer, e);
            return 0L;
        }
    }

    /**
     * Inserts or replaces the metadata row of a downloaded area. An existing
     * row keeps its name and enabled state.
     */
    public void saveDownloadedArea(String layer, DownloadedArea area,
                               byte[] corridor, double corridorBuffer) {
        try {
            // The COALESCE subqueries are evaluated before INSERT OR REPLACE deletes the old row,
            // so an existing name and enabled flag survive. Every other column is overwritten,
            // including stopped, done_tiles and corridor; a null corridor clears a stored one. The
            // 18 placeholders take areaId three times, in the order of the array below.
            SQLiteDatabase db = openDatabase(layer);
            // preserve 'name' and 'enabled' if already present
            db.execSQL(
                    "INSERT OR REPLACE INTO downloaded_areas "
                    + "(area_id, name, min_lat, max_lat, min_lon, max_lon, "
                    + " zoom_min, zoom_max, tile_count, size_bytes, download_date, enabled, "
                    + " stopped, done_tiles, corridor, corridor_buffer) "
                    + "VALUES (?, "
                    + " COALESCE((SELECT name FROM downloaded_areas WHERE area_id=?), ?), "
                    + " ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                    + " COALESCE((SELECT enabled FROM downloaded_areas WHERE area_id=?), ?), "
                    + " ?, ?, ?, ?)",
                    new Object[]{
                            area.areaId, area.areaId, area.name,
                            area.minLat, area.maxLat, area.minLon, area.maxLon,
                            area.zoomMin, area.zoomMax, area.tileCount,
                            area.sizeBytes, area.downloadDate,
                            area.areaId, area.enabled ? 1 : 0,
                            area.stopped ? 1 : 0, area.doneTiles,
                            corridor, corridorBuffer });
            areasDirty = true;
        } catch (Exception e) {
            Log.w(TAG, "saveDownloadedArea failed for " + layer, e);
        }
    }

    /** Corridor of a downloaded area;
     *  {@code null} when none is stored or it can't be decoded. */
    public AreaCorridor getAreaCorridor(String layer, String areaId) {
        try {
            try (Cursor c = openDatabase(layer).rawQuery(
                    "SELECT corridor, COALESCE(corridor_buffer, 0) FROM downloaded_areas "
                    + "WHERE area_id=?", new String[]{areaId})) {
                if (c.moveToFirst() && !c.isNull(0)) {
                    List<double[]> pts = DoubleArrayCodec.decodeDoubleArrays(c.getBlob(0));
                    return pts == null ? null : new AreaCorridor(pts, c.getDouble(1));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getAreaCorridor failed for " + layer + " / " + areaId, e);
        }
        return null;
    }

    /** Looks up a cached tile and marks an auto-cached one as downloaded
     *  (source=1). Returns the tile's size in bytes, or -1 when it is absent
     *  or not a valid image; invalid tiles are deleted. */
    public int promoteOrGetCachedTile(String layer, int zoom, int x, int y) {
        try {
            SQLiteDatabase db = openDatabase(layer);
            int tmsY = flipY(y, zoom);
            try (Cursor c = db.rawQuery(
                    "SELECT source, LENGTH(tile_data), tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                    new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(tmsY)})) {
                if (c.moveToFirst()) {
                    int source = c.getInt(0);
                    int len    = c.getInt(1);
                    byte[] raw = c.getBlob(2);
                    // An invalid blob is deleted, so the tile counts as absent rather than staying
                    // in the cache.
                    if (!isImageBytes(raw)) {
                        db.execSQL("DELETE FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                                new Object[]{zoom, x, tmsY});
                        Log.w(TAG, "Deleted invalid cached tile " + layer + " z=" + zoom + " x=" + x + " y=" + y + " (bad magic bytes)");
                        return -1;
                    }
                    // After promotion the tile is exempt from LRU eviction and served in offline
                    // mode. Its miss entry is dropped so it shows at once.
                    if (source == 0) {
                        db.execSQL("UPDATE tiles SET source=1 WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                                new Object[]{zoom, x, tmsY});
                        missCache.remove(tileKey(layer, zoom, x, y));
                    }
                    return len;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "promoteOrGetCachedTile failed for " + layer, e);
        }
        return -1;
    }

    public static boolean isImageBytes(byte[] data) {
        // Four bytes are required even though the JPEG check reads only three.
        if (data == null || data.length < 4) return false;
        int b = data[0] & 0xFF;
        if (b == 0xFF && (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF) return true;   // JPEG
        if (b == 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47) return true;  // PNG
        if (b == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46) return true;  // WebP
        if (b == 0x47 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x38) return true;  // GIF
        return false;
    }

    /** Layers skipped by the small-tile stitch purge. */
    public static boolean isPurgeExempt(String layer) {
        switch (layer) {
            case "hillshading":
            case "maptiler_satellite":
            case "esri_satellite":
            case "france_ign":
            case "gps_traces":
                return true;
            default:
                return false;
        }
    }

    /** Drops every auto-cached tile (source=0) of the satellite layer, once;
     *  a metadata flag records that it was done. Downloaded tiles (source=1)
     *  are untouched. */
    public void purgeSatelliteSupersample() {
        executor.execute(() -> {
            try {
                SQLiteDatabase db = openDatabase("esri_satellite");
                try (Cursor c = db.rawQuery(
                        "SELECT value FROM metadata WHERE name='supersample_purge'", null)) {
                    if (c.moveToFirst()) return;   // already done
                }
                db.execSQL("DELETE FROM tiles WHERE source=0");
                // The flag is written only after the delete succeeds, so a failed delete is
                // retried on the next call. The flag lives in the layer's own file, so
                // deleteLayerCache removes it too.
                db.execSQL("INSERT OR REPLACE INTO metadata(name,value) VALUES('supersample_purge','1')");
                defragDb(db);
                Log.i(TAG, "One-time satellite auto-cache purge done (supersampling update)");
            } catch (Exception e) {
                Log.w(TAG, "Satellite supersample purge failed", e);
            }
        });
    }

    /** One-time purge of auto-cached tiles (source=0) at zoom 8 and above in
     *  every layer not exempt via {@link #isPurgeExempt}. Skipped when the
     *  tile size doesn't call for it; a marker file in the cache directory
     *  makes it run only once. */
    public void purgeSmallTileStitch(int tileSize) {
        if (TileImageUtils.isLargeTileSize(tileSize)) return;
        executor.execute(() -> {
            try {
                File marker = new File(cacheDir, ".stitch_small_tile_purge");
                // Checked on the executor, so calls queued before the first run still see the
                // marker that run creates.
                if (marker.exists()) return;
                int n = 0;
                File[] files = cacheDir.listFiles((d, name) -> name.endsWith(".mbtiles"));
                if (files != null) {
                    for (File f : files) {
                        String layer = f.getName().replace(".mbtiles", "");
                        if (isPurgeExempt(layer)) continue;
                        try {
                            SQLiteDatabase db = openDatabase(layer);
                            db.execSQL("DELETE FROM tiles WHERE source=0 AND zoom_level>=?",
                                    new Object[]{8});
                            defragDb(db);
                            n++;
                        } catch (Exception e) {
                            Log.w(TAG, "Small-tile stitch purge failed for " + layer, e);
                        }
                    }
                }
                // The marker is written even if some layers failed, so those layers are not
                // retried. It sits outside the .mbtiles files, so deleting a layer doesn't reset
                // it, and the listFiles filter never picks it up.
                if (!marker.createNewFile()) {
                    Log.w(TAG, "Small-tile stitch purge marker not written");
                }
                Log.i(TAG, "One-time small-tile stitch purge done (Tile.SIZE "
                        + tileSize + ", " + n + " layers)");
            } catch (Exception e) {
                Log.w(TAG, "Small-tile stitch purge failed", e);
            }
        });
    }

    /** Reads a downloaded tile (source=1); {@code null} if none or the area is disabled. */
    public byte[] readDownloadedTile(String layer, int zoom, int x, int y) {
        if (isTileDisabled(layer, zoom, x, y)) return null;
        try {
            SQLiteDatabase db = openDatabase(layer);
            int tmsY = flipY(y, zoom);
            try (Cursor c = db.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=? AND source=1",
                    new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(tmsY)})) {
                if (c.moveToFirst()) { byte[] d = c.getBlob(0); touchTile(layer, zoom, x, y, tmsY); return d; }
            }
        } catch (Exception e) {
            Log.w(TAG, "readDownloadedTile failed for " + layer + " z=" + zoom + " x=" + x + " y=" + y, e);
        }
        return null;
    }

    /** True when the tile lies inside a disabled area of {@code layer}.
     *  The disabled areas are reloaded first if they changed. */
    public final boolean isTileDisabled(String layer, int zoom, int x, int y) {
        // Fast path without the lock: nothing changed and this layer has no disabled areas.
        // areasDirty starts true, so the first call always loads.
        if (!areasDirty && !disabledAreas.containsKey(layer)) return false;
        synchronized (disabledAreas) {
            // Reloading happens lazily on the first check after any change that set areasDirty.
            // loadDisabledAreas relies on this lock being held.
            if (areasDirty) { loadDisabledAreas(); areasDirty = false; }
            List<DownloadedArea> areas = disabledAreas.get(layer);
            if (areas == null || areas.isEmpty()) return false;
            for (DownloadedArea a : areas) {
                if (zoom < a.zoomMin || zoom > a.zoomMax) continue;
                int xMin = lonToTileX(a.minLon, zoom);
                int xMax = lonToTileX(a.maxLon, zoom);
                // Tile Y grows southward, so the northern edge (maxLat) gives the smaller Y.
                // Example at zoom 1: lat 45 gives y 0, lat -45 gives y 1.
                int yMin = latToTileY(a.maxLat, zoom);
                int yMax = latToTileY(a.minLat, zoom);
                if (x >= xMin && x <= xMax && y >= yMin && y <= yMax) return true;
            }
            return false;
        }
    }

    /** True while a recorded offline miss for this tile has not expired. */
    public final boolean isMissCached(String layer, int zoom, int x, int y) {
        Long expiry = missCache.get(tileKey(layer, zoom, x, y));
        // Expiry uses uptimeMillis, so wall-clock changes neither stretch nor cut the 60 s window.
        return expiry != null && SystemClock.uptimeMillis() < expiry;
    }

    /** Records an offline miss for {@link #HTTP_MISS_CACHE_TTL_MS}. */
    public final void markMiss(String layer, int zoom, int x, int y) {
        // The map is cleared whole at 8,192 entries rather than trimmed. Expired entries are
        // otherwise only dropped when a downloaded tile is written or promoted.
        if (missCache.size() >= MISS_CACHE_MAX_ENTRIES) missCache.clear();
        missCache.put(tileKey(layer, zoom, x, y), SystemClock.uptimeMillis() + HTTP_MISS_CACHE_TTL_MS);
    }

    /**
     * Read a cached tile. Returns {@code null} on miss.
     * Updates {@code last_access} in a background write (fire-and-forget).
     */
    public byte[] readTile(String layer, int zoom, int x, int y) {
        if (isTileDisabled(layer, zoom, x, y)) return null;
        try {
            SQLiteDatabase db = openDatabase(layer);
            int tmsY = flipY(y, zoom);
            try (Cursor c = db.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                    new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(tmsY)})) {
                if (c.moveToFirst()) {
                    byte[] data = c.getBlob(0);
                    touchTile(layer, zoom, x, y, tmsY);
                    return data;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "readTile failed for " + layer + " z=" + zoom + " x=" + x + " y=" + y, e);
        }
        return null;
    }

    /**
     * Stores a tile. A downloaded tile is stored with source=1; an auto-cached
     * one keeps source=1 if the existing row was downloaded. Schedules an LRU
     * eviction when the layer's file grows beyond {@link #MAX_DISK_CACHE_BYTES}.
     */
    public void writeTile(String layer, int zoom, int x, int y, byte[] data, boolean downloaded) {
        try {
            SQLiteDatabase db = openDatabase(layer);
            int tmsY = flipY(y, zoom);
            long now = System.currentTimeMillis();
            int source;
            if (!downloaded) {
                // never demote a downloaded tile to auto-cache
                Cursor c = db.rawQuery(
                        "SELECT source FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                        new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(tmsY)});
                try {
                    source = c.moveToFirst() && c.getInt(0) == 1 ? 1 : 0;
                } finally { c.close(); }
            } else {
                source = 1;
            }
            if (downloaded) {
                Log.d(TAG, "writeTile DOWNLOADED layer=" + layer + " z=" + zoom + " x=" + x + " y=" + y
                        + " tmsY=" + tmsY + " bytes=" + data.length);
            }
            // INSERT OR REPLACE rewrites the whole row. The source looked up above is what keeps a
            // downloaded tile at 1, and so out of LRU eviction, when an auto-cache fetch refreshes
            // it. last_access is wall-clock milliseconds, the same clock touchTile writes, so LRU
            // order stays comparable.
            db.execSQL("INSERT OR REPLACE INTO tiles (zoom_level, tile_column, tile_row, tile_data, last_access, source) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{zoom, x, tmsY, data, now, source});
            // Only downloaded tiles clear a recorded miss, since offline mode serves nothing else.
            if (source == 1) {
                missCache.remove(tileKey(layer, zoom, x, y));
            }
            // Only the main file's length is checked, not the -wal file. The eviction measures
            // tile bytes, so it trims to 900 MB of tile data, not of file size.
            if (new File(cacheDir, layer + ".mbtiles").length() > MAX_DISK_CACHE_BYTES) {
                scheduleLruEviction(layer);
            }
        } catch (Exception e) {
            Log.w(TAG, "writeTile failed for " + layer, e);
        }
    }

    /**
     * Updates {@code last_access} of a tile on the executor, at most once per
     * {@link #LAST_ACCESS_UPDATE_INTERVAL_MS} per tile.
     */
    public final void touchTile(String layer, int zoom, int x, int y, int tmsY) {
        String key = tileKey(layer, zoom, x, y);
        long now = SystemClock.uptimeMillis();
        Long next = lastAccessUpdates.get(key);
        // Example: a tile touched at uptime 1,000 ms gets no further database write for reads
        // before 601,000 ms.
        if (next != null && now < next) return;
        // Clearing the whole map at 8,192 keys bounds memory. The only cost is one extra
        // last_access write for some tiles.
        if (lastAccessUpdates.size() >= MISS_CACHE_MAX_ENTRIES) lastAccessUpdates.clear();
        lastAccessUpdates.put(key, now + LAST_ACCESS_UPDATE_INTERVAL_MS);
        // The coalescing entry expires on uptimeMillis, but the stored last_access must be
        // wall-clock time to compare with the values writeTile inserts. Swapping either clock
        // would break the LRU order or the 10-minute spacing.
        long accessTime = System.currentTimeMillis();
        executor.execute(() -> {
            try {
                openDatabase(layer).execSQL(
                        "UPDATE tiles SET last_access=? WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                        new Object[]{accessTime, zoom, x, tmsY});
            } catch (Exception e) {
                Log.w(TAG, "Failed to update last_access", e);
            }
        });
    }

    /** Web Mercator tile Y (0 at north) of a latitude at the given zoom. */
    public static int latToTileY(double lat, int zoom) {
        double rad = Math.toRadians(lat);
        // Example: lat 0 gives 0.5 × 2^zoom, which is 1 at zoom 1.
        double y = (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * (1 << zoom);
        return (int) Math.floor(y);
    }

    /** Same check as {@link #isImageBytes}. */
    public static boolean isImage(byte[] data) {
        return isImageBytes(data);
    }

    /** Web Mercator tile X (0..2^zoom-1) of a longitude at the given zoom. */
    public static int lonToTileX(double lon, int zoom) {
        // Example: lon 0 at zoom 1 gives 180/360 × 2 = 1.
        return (int) Math.floor((lon + 180.0) / 360.0 * (1 << zoom));
    }

    // ── Tile coordinate extraction ────────────────────────────────────────

    /** Guesses the image MIME type from the tile URL; defaults to PNG. */
    public static String guessMimeType(String url) {
        String lower = url.toLowerCase();
        if (lower.contains(".png") || lower.contains("format=image/png"))
            return "image/png";
        if (lower.contains(".jpg") || lower.contains(".jpeg")
                || lower.contains("format=image/jpeg"))
            return "image/jpeg";
        return "image/png";
    }

    /**
     * Parses the BBOX of a WMS tile URL and converts it to {zoom, x, y}:
     * degrees for EPSG:4326, Web Mercator meters otherwise. Returns
     * {@code null} when the box can't be parsed or the zoom is out of range.
     */
    public static int[] parseBboxTile(String url) {
        try {
            String upper = url.toUpperCase(Locale.US);
            int start = upper.indexOf("BBOX=");
            if (start < 0) return null;
            start += 5;
            // BBOX= is found case-insensitively, but the value is cut from the original URL at the
            // same index.
            int end = url.indexOf('&', start);
            String bboxStr = end > 0 ? url.substring(start, end) : url.substring(start);
            String[] parts = bboxStr.split(",");
            if (parts.length != 4) return null;

            double xMin = Double.parseDouble(parts[0]);
            // miny is parsed only so that a non-numeric value fails the whole parse; the value
            // itself is unused.
            Double.parseDouble(parts[1]);
            double xMax = Double.parseDouble(parts[2]);
            double yMax = Double.parseDouble(parts[3]);
            double range = xMax - xMin;
            if (range <= 0) return null;

            // The CRS check is case-sensitive and also matches the percent-encoded colon.
            if (url.contains("EPSG:4326") || url.contains("EPSG%3A4326")) {
                // Tiles here are 360/2^zoom degrees on a side. Example: a width of 22.5 gives
                // 360/22.5 = 16, so zoom 4. xMin -112.5 gives x = 67.5/22.5 = 3, and a top edge of
                // 67.5 gives y = 22.5/22.5 = 1. Rounding absorbs floating-point noise in the box.
                double zoomF = Math.log(360.0 / range) / Math.log(2);
                int zoom = (int) Math.round(zoomF);
                // Checked before shifting so 1 << zoom stays within int. MAX_TILE_ZOOM of 24
                // allows at most 16,777,216 tiles per axis.
                if (zoom < 0 || zoom > MAX_TILE_ZOOM) return null;
                double res = 360.0 / (1 << zoom);
                int[] result = new int[3];
                result[0] = zoom;
                result[1] = (int) Math.round((xMin + 180.0) / res);
                result[2] = (int) Math.round((90.0 - yMax) / res);
                return result;
            } else {
                // 4.0075016686E07 is the full Web Mercator width in meters, twice the
                // 2.0037508343E07 offset from the origin to the edge. Example: a width of
                // 20,037,508.34 gives zoom 1; xMin 0 gives x 1; a top edge of 0 gives y 1.
                double zoomF = Math.log(4.0075016686E07 / range) / Math.log(2);
                int zoom = (int) Math.round(zoomF);
                if (zoom < 0 || zoom > MAX_TILE_ZOOM) return null;
                double res = 4.0075016686E07 / (1 << zoom);
                int[] result = new int[3];
                result[0] = zoom;
                result[1] = (int) Math.round((xMin + 2.0037508343E07) / res);
                result[2] = (int) Math.round((2.0037508343E07 - yMax) / res);
                return result;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts {zoom, x, y} of a tile request: from the last three path
     * segments for ZXY/ZYX, from the request's {@link TileTag} for TAGGED,
     * and from the tag or else the BBOX for WMS. {@code null} if not found.
     */
    public static int[] extractTileCoords(String url, Request req, TileUrlFormat format) {
        try {
            switch (format) {
                case ZXY:
                case ZYX: {
                    String path = url;
                    if (path.contains("?")) path = path.substring(0, path.indexOf('?'));
                    // The extension is cut only if the last dot comes after the last slash, so a
                    // dot in the host or a directory can't truncate the path. Example:
                    // .../5/17/11.png?k=v ends in segments 5, 17, 11, giving ZXY {5,17,11} and ZYX
                    // {5,11,17}.
                    if (path.lastIndexOf('.') > path.lastIndexOf('/')) {
                        path = path.substring(0, path.lastIndexOf('.'));
                    }
                    String[] segments = path.split("/");
                    if (segments.length >= 3) {
                        // A non-numeric segment throws, and the catch below turns that into null.
                        int last = Integer.parseInt(segments[segments.length - 1]);
                        int secondLast = Integer.parseInt(segments[segments.length - 2]);
                        int zoom = Integer.parseInt(segments[segments.length - 3]);
                        return format == TileUrlFormat.ZXY
                                ? new int[]{zoom, secondLast, last}
                                : new int[]{zoom, last, secondLast};
                    }
                    break;
                }
                case WMS: {
                    TileTag tag = req.tag(TileTag.class);
                    if (tag != null) return new int[]{tag.zoom, tag.x, tag.y};
                    int[] bbox = parseBboxTile(url);
                    if (bbox != null) return bbox;
                    break;
                }
                case TAGGED: {
                    TileTag tag = req.tag(TileTag.class);
                    if (tag != null) return new int[]{tag.zoom, tag.x, tag.y};
                    break;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Create a caching {@link Interceptor}:
     * <ol>
     *   <li>Extract tile coords from the request.</li>
     *   <li>Return the cached blob if present.</li>
     *   <li>On miss: fetch from HTTP, cache valid images, return.</li>
     * </ol>
     *
     * @param layer  Cache key of the layer
     * @param format Tile URL format of the provider
     */
    public Interceptor createCachingInterceptor(String layer, TileUrlFormat format) {
        return chain -> {
            Request req  = chain.request();
            String url   = req.url().toString();
            int[]    z_x_y = extractTileCoords(url, req, format);

            // ── Cache hit ────────────────────────────────────────────────
            if (z_x_y != null) {
                // readTile returns null for tiles inside a disabled area, so those are fetched
                // again. writeTile then keeps source=1 on the stored row.
                byte[] cached = readTile(layer, z_x_y[0], z_x_y[1], z_x_y[2]);
                if (cached != null) {
                    Log.d(TAG, "Cache HIT  layer=" + layer
                            + " z=" + z_x_y[0] + " x=" + z_x_y[1] + " y=" + z_x_y[2]
                            + " bytes=" + cached.length);
                    String mimeType = guessMimeType(url);
                    return new Response.Builder()
                            .request(req)
                            .protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK")
                            .body(ResponseBody.create(MediaType.parse(mimeType), cached))
                            .build();
                }
                Log.d(TAG, "Cache MISS layer=" + layer
                        + " z=" + z_x_y[0] + " x=" + z_x_y[1] + " y=" + z_x_y[2]);
            } else {
                Log.w(TAG, "Cannot parse tile coords (" + format + ") from: " + url);
            }

            // ── Network fetch ────────────────────────────────────────────
            Response response = chain.proceed(req);
            // If the coordinates couldn't be parsed, both the lookup and the write are skipped and
            // the response passes through unchanged.
            if (z_x_y != null && response.isSuccessful()
                    && response.body() != null) {
                try {
                    byte[] body = response.body().bytes();
                    // Only bytes that pass isImageBytes are written. Anything else is still
                    // returned but never cached.
                    if (isImageBytes(body)) {
                        writeTile(layer, z_x_y[0], z_x_y[1], z_x_y[2], body, false);
                    }
                    String mimeType = response.body().contentType() != null
                            ? response.body().contentType().toString()
                            : "image/png";
                    // The returned response carries the same bytes that were checked and cached.
                    return response.newBuilder()
                            .body(ResponseBody.create(MediaType.parse(mimeType), body))
                            .build();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to cache tile", e);
                }
            }
            return response;
        };
    }

    /**
     * Interceptor for offline mode: serves downloaded tiles only and answers
     * every other request with 204 No Content; misses are remembered for
     * {@link #HTTP_MISS_CACHE_TTL_MS}.
     */
    public Interceptor createOfflineInterceptor(String layer, TileUrlFormat format) {
        return chain -> {
            Request req   = chain.request();
            String url    = req.url().toString();
            int[]    z_x_y = extractTileCoords(url, req, format);

            if (z_x_y == null) {
                Log.i(TAG, "[OFFLINE] coord-extract FAILED layer=" + layer
                        + " fmt=" + format + " url=" + url);
            } else if (!isMissCached(layer, z_x_y[0], z_x_y[1], z_x_y[2])) {
                // A recorded miss skips this database lookup for 60 s.
                byte[] data = readDownloadedTile(layer, z_x_y[0], z_x_y[1], z_x_y[2]);
                if (data != null) {
                    Log.i(TAG, "[OFFLINE] HIT  layer=" + layer
                            + " z=" + z_x_y[0] + " x=" + z_x_y[1] + " y=" + z_x_y[2]
                            + " bytes=" + data.length);
                    String mimeType = guessMimeType(url);
                    return new Response.Builder()
                            .request(req)
                            .protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK")
                            .body(ResponseBody.create(MediaType.parse(mimeType), data))
                            .build();
                }
                // Tiles in disabled areas are recorded as misses too. setAreaEnabled clears
                // missCache, so a re-enabled area shows at once.
                markMiss(layer, z_x_y[0], z_x_y[1], z_x_y[2]);
                Log.i(TAG, "[OFFLINE] MISS layer=" + layer
                        + " z=" + z_x_y[0] + " x=" + z_x_y[1] + " y=" + z_x_y[2]);
            }

            // Every path ends in a locally built response. Misses, disabled areas and unparseable
            // URLs all get an empty 204 rather than an error.
            return new Response.Builder()
                    .request(req)
                    .protocol(Protocol.HTTP_1_1)
                    .code(204).message("No Content")
                    .body(ResponseBody.create(MediaType.parse("image/png"), new byte[]{}))
                    .build();
        };
    }

    /**
     * Deletes a downloaded area's row and its downloaded tiles (source=1)
     * within the area's bbox and zoom range, then posts {@code onDone} on the
     * main thread.
     */
    public void deleteDownloadedAreaAndTiles(String layer, String areaId, Runnable onDone) {
        executor.execute(() -> {
            try {
                SQLiteDatabase db = openDatabase(layer);
                Cursor ac = db.rawQuery(
                        "SELECT min_lat, max_lat, min_lon, max_lon, zoom_min, zoom_max "
                        + "FROM downloaded_areas WHERE area_id=?",
                        new String[]{areaId});
                if (ac.moveToFirst()) {
                    double minLat = ac.getDouble(0);
                    double maxLat = ac.getDouble(1);
                    double minLon = ac.getDouble(2);
                    double maxLon = ac.getDouble(3);
                    int zoomMin   = ac.getInt(4);
                    int zoomMax   = ac.getInt(5);
                    ac.close();
                    for (int z = zoomMin; z <= zoomMax; z++) {
                        int xMin = lonToTileX(minLon, z);
                        int xMax = lonToTileX(maxLon, z);
                        // stored rows are TMS: the southern edge gives the lower row
                        int rowMin = flipY(latToTileY(minLat, z), z);
                        // Example at zoom 2 (rows 0..3): Y 1 on the north edge and Y 2 on the
                        // south edge flip to rows 2 and 1, giving BETWEEN 1 AND 2.
                        int rowMax = flipY(latToTileY(maxLat, z), z);
                        db.execSQL(
                                "DELETE FROM tiles WHERE source=1   AND zoom_level=?   AND tile_column BETWEEN ? AND ?   AND tile_row    BETWEEN ? AND ?",
                                new Object[]{z, xMin, xMax, rowMin, rowMax});
                    }
                } else {
                    ac.close();
                }
                db.execSQL("DELETE FROM downloaded_areas WHERE area_id=?", new Object[]{areaId});
                defragDb(db);
                // Without this, a deleted disabled area would keep hiding tiles until some other
                // change set the flag.
                areasDirty = true;
            } catch (Exception e) {
                Log.w(TAG, "deleteDownloadedAreaAndTiles failed for " + layer + " / " + areaId, e);
            }
            if (onDone != null) {
                new Handler(Looper.getMainLooper()).post(onDone);
            }
        });
    }

    public static class DownloadedArea {
        public final String areaId;
        public final String name;
        public final double minLat, maxLat, minLon, maxLon;
        public final int    zoomMin, zoomMax;
        public final int    tileCount;
        public final long   sizeBytes;
        public final long   downloadDate;
        public final boolean enabled;
        public final boolean stopped;
        public final int     doneTiles;

        /**
         * For rows without progress data: stopped is false and doneTiles equals tileCount.
         */
        public DownloadedArea(String areaId, String name,
                       double minLat, double maxLat, double minLon, double maxLon,
                       int zoomMin, int zoomMax, int tileCount, long sizeBytes,
                       long downloadDate, boolean enabled) {
            this(areaId, name, minLat, maxLat, minLon, maxLon, zoomMin, zoomMax,
                    tileCount, sizeBytes, downloadDate, enabled, false, tileCount);
        }

        public DownloadedArea(String areaId, String name,
                       double minLat, double maxLat, double minLon, double maxLon,
                       int zoomMin, int zoomMax, int tileCount, long sizeBytes,
                       long downloadDate, boolean enabled,
                       boolean stopped, int doneTiles) {
            this.areaId   = areaId;
            this.name     = name;
            this.minLat   = minLat; this.maxLat = maxLat;
            this.minLon   = minLon; this.maxLon = maxLon;
            this.zoomMin  = zoomMin; this.zoomMax = zoomMax;
            this.tileCount  = tileCount;
            this.sizeBytes  = sizeBytes;
            this.downloadDate = downloadDate;
            this.enabled      = enabled;
            this.stopped      = stopped;
            this.doneTiles    = doneTiles;
        }

        /** Returns a copy with the given {@code enabled} state. */
        public DownloadedArea withEnabled(boolean en) {
            return new DownloadedArea(areaId, name, minLat, maxLat, minLon, maxLon,
                    zoomMin, zoomMax, tileCount, sizeBytes, downloadDate, en,
                    stopped, doneTiles);
        }
    }

    /** Tile coordinates attached to a request as its tag. */
    public static class TileTag {
        /**
         * y follows the XYZ convention. extractTileCoords passes it on unchanged, and readTile
         * flips it for storage.
         */
        public final int zoom;
        public final int x;
        public final int y;

        public TileTag(int zoom, int x, int y) {
            this.zoom = zoom;
            this.x = x;
            this.y = y;
        }
    }
}
