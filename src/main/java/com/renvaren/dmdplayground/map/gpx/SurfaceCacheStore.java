package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent surface-classification cache.
 *
 * <p>Each entry stores one complete classified line (all segments from an OSM query)
 * in SharedPreferences under a line-specific key:
 * <ul>
 *   <li>Polyline: {@code {filename}:t:{trackIdx}:{segIdx}:{fingerprint}}</li>
 *   <li>Route: {@code {filename}:r:{routeIdx}:{fingerprint}}</li>
 * </ul>
 * The fingerprint is a hash of up to five sampled GPS points along the line — if the
 * line geometry changes, the fingerprint changes and the stale entry is ignored.
 *
 * <p>Per-file metadata ({@code __keys__} prefix) tracks which keys belong
 * to each file for efficient bulk cleanup on deletion.
 *
 * <p>All disk writes run on a single background thread; a small in-memory map
 * provides O(1) reads for recently classified lines.
 *
 * <p>A generation counter ({@link #getGeneration}) lets callers detect when
 * cache entries have changed.  Listeners can also register for
 * immediate change callbacks via {@link #setListener}.
 */
public class SurfaceCacheStore {

    private static final String TAG = "SurfaceCache";
    private static final String PREFS_NAME = "DMDPlayground_SurfaceCache";
    private static final String META_KEY_PREFIX = "__keys__";

    /** Bump this when the SurfaceSegment schema changes to auto-evict stale data. */
    private static final int CACHE_VERSION = 9;
    private static final String KEY_CACHE_VERSION = "__cache_version__";

    /**
     * Callback for when surface classification state changes for a file.
     */
    public interface Listener {
        /**
         * Called after a cache entry is stored, a file entry is removed, or the whole
         * cache is cleared ({@code fileName} is null then). Runs on the disk thread.
         */
        void onSurfaceChanged(String fileName);
    }

    private final SharedPreferences prefs;
    private final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();

    /** In-memory segment cache keyed by line cache key — avoids re-reading SharedPreferences. */
    private final ConcurrentHashMap<String, List<SurfaceSegment>> recent = new ConcurrentHashMap<>();

    /** Per-file generation counters — incremented each time a file's cache entries change. */
    private final ConcurrentHashMap<String, Integer> generations = new ConcurrentHashMap<>();
    private volatile int globalGeneration;

    /** Optional listener for surface classification change notifications. */
    private volatile Listener listener;

    public SurfaceCacheStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Check cache version — if stale, evict ALL surface data so that
        // all files (not just the one being parsed) are refreshed.
        int storedVersion = prefs.getInt(KEY_CACHE_VERSION, 0);
        if (storedVersion != CACHE_VERSION) {
            Log.d(TAG, "Cache version mismatch (stored=" + storedVersion
                    + ", current=" + CACHE_VERSION + ") — clearing all cached surface data");
            // SharedPreferences applies clear() before the puts of the same editor, so the version
            // marker survives. A fresh install reads 0 and also takes this path.
            prefs.edit().clear().putInt(KEY_CACHE_VERSION, CACHE_VERSION).apply();
        }
    }

    // ── Listener and generation ──────────────────────────────────────────────

    /** Register (or clear) a listener for surface change notifications. */
    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * Returns a composite generation for the given file.  Changes whenever
     * cache entries for the file are added/removed, or the whole cache is cleared.
     */
    public long getGeneration(String fileName) {
        Integer g = (fileName != null) ? generations.get(fileName) : null;
        // The high 32 bits hold the global clear count and the low 32 bits the per-file count. For
        // example, global 2 and file 3 give 0x0000000200000003, so a clearAll changes every file's
        // value.
        return ((long) globalGeneration << 32) | (g != null ? g : 0);
    }

    /**
     * Called after any cache mutation completes on the disk thread.
     * Bumps the generation counter and notifies the listener.
     */
    private void changed(String fileName) {
        if (fileName != null) {
            // merge is atomic, so the counter starts at 1 for a new file and never loses
            // increments.
            generations.merge(fileName, 1, Integer::sum);
        }
        Listener l = listener;
        if (l != null) {
            l.onSurfaceChanged(fileName);
        }
    }

    // ── Geometry fingerprinting ──────────────────────────────────────────────

    /**
     * Computes a geometry fingerprint from sparse sample points along a line.
     * Samples up to 5 evenly-spaced points so that changes anywhere along the
     * track (not just the endpoints) produce a different fingerprint.
     */
    public static String lineFingerprint(List<GpxPoint> points) {
        int n = points != null ? points.size() : 0;
        // The point count is folded into the seed, so lines with equal samples but different
        // lengths still get different fingerprints.
        long hash = 1125899906842597L + n;
        if (n > 0) {
            // Five sample indices, e.g. n=8 gives {0, 2, 4, 6, 7}. For n=1 every index is 0, so
            // the single point is hashed five times. Only n > 0 reaches here, so n - 1 is never
            // negative.
            int[] idx = {0, n / 4, n / 2, (n * 3) / 4, n - 1};
            for (int i : idx) {
                GpxPoint p = points.get(i);
                // Coordinates are rounded to 1e-6 degrees, so moves smaller than that leave the
                // fingerprint unchanged.
                hash = hash * 31 + Math.round(p.getLat() * 1e6);
                hash = hash * 31 + Math.round(p.getLon() * 1e6);
            }
        }
        return Long.toHexString(hash);
    }

    // ── Key builders ─────────────────────────────────────────────────────────

    public static String trackKey(String fileName, int trackIndex, int segIndex,
                                  List<GpxPoint> points) {
        return (fileName != null ? fileName : "") + ":t:" + trackIndex + ":" + segIndex
                + ":" + lineFingerprint(points);
    }

    public static String routeKey(String fileName, int routeIndex, List<GpxPoint> points) {
        return (fileName != null ? fileName : "") + ":r:" + routeIndex
                + ":" + lineFingerprint(points);
    }

    /**
     * Returns a prefix for a line key, used to find entries belonging to the same line.
     * For track keys: "file:t:idx:segIdx:" — for route keys: "file:r:idx:" (no segment).
     */
    private static String linePrefix(String lineKey) {
        int lastColon = lineKey.lastIndexOf(':');
        // For "f:t:0:1:ab12" this gives "f:t:0:1:", and for "f:r:2:ab12" it gives "f:r:2:". This
        // is every key of the same line whatever its fingerprint.
        return lastColon > 0 ? lineKey.substring(0, lastColon + 1) : lineKey;
    }

    // ── Cache read/write ─────────────────────────────────────────────────────

    /**
     * Returns the cached segments for a line, or {@code null} if not cached.
     * Thread-safe; checks in-memory map first, then falls back to SharedPreferences.
     */
    public List<SurfaceSegment> get(String lineCacheKey) {
        if (lineCacheKey == null) return null;

        List<SurfaceSegment> mem = recent.get(lineCacheKey);
        if (mem != null) return mem;

        // Entries read from disk are not copied into the in-memory map, so each miss parses the
        // JSON again.
        String json = prefs.getString(lineCacheKey, null);
        if (json == null) return null;

        try {
            return fromJson(json);
        } catch (JSONException e) {
            Log.w(TAG, "Cache parse error for key " + lineCacheKey + ": " + e.getMessage());
            // Remove the corrupted entry so it won't be retried
            submitDiskTask(() -> prefs.edit().remove(lineCacheKey).apply());
            return null;
        }
    }

    /**
     * Caches a line's segments, replacing any older entries stored for the same line
     * under a different fingerprint.
     */
    public void put(String fileName, String lineCacheKey, List<SurfaceSegment> segments) {
        if (fileName == null || lineCacheKey == null || segments == null || segments.isEmpty()) return;

        // Evict any previous caches for the same line
        String prefix = linePrefix(lineCacheKey);
        for (String oldKey : recent.keySet()) {
            if (!oldKey.equals(lineCacheKey) && oldKey.startsWith(prefix)) {
                recent.remove(oldKey);
            }
        }

        // Store an unmodifiable snapshot so callers can't mutate what we keep in memory
        recent.put(lineCacheKey, Collections.unmodifiableList(new ArrayList<>(segments)));

        try {
            // Serialised on the calling thread, so the disk task captures only the finished
            // string. A JSON failure skips the disk write but leaves the in-memory entry in place.
            String json = toJson(segments);
            submitDiskTask(() -> {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(lineCacheKey, json);

                // Remove any old SharedPreferences entries for the same line
                String metaKey = META_KEY_PREFIX + fileName;
                // The per-file index is read and rewritten inside the same editor as the entry.
                // This keeps the index and the stored lines committed together.
                Set<String> metaKeys = loadMetaKeys(metaKey);

                String pfx = linePrefix(lineCacheKey);
                Iterator<String> it = metaKeys.iterator();
                while (it.hasNext()) {
                    String oldKey = it.next();
                    if (!oldKey.equals(lineCacheKey) && oldKey.startsWith(pfx)) {
                        editor.remove(oldKey);
                        it.remove();
                    }
                }
                metaKeys.add(lineCacheKey);

                // The index must list every stored key of the file, because deleteFile finds disk
                // entries only through it.
                editor.putString(metaKey, new JSONArray(metaKeys).toString());
                editor.apply();

                Log.d(TAG, "Cached " + segments.size() + " segments for key: " + lineCacheKey);
                // Runs on the disk thread after apply(), so listeners see the new generation only
                // once the write has been queued.
                changed(fileName);
            });
        } catch (JSONException e) {
            Log.w(TAG, "Cache write error for key " + lineCacheKey + ": " + e.getMessage());
        }
    }

    /** Removes all cached entries for a file. */
    public void deleteFile(String fileName) {
        if (fileName == null) return;
        String prefix = fileName + ":";
        // Removing from a ConcurrentHashMap while iterating its key set is allowed; the iteration
        // is weakly consistent.
        for (String key : recent.keySet()) {
            if (key.startsWith(prefix)) {
                recent.remove(key);
            }
        }
        submitDiskTask(() -> {
            String metaKey = META_KEY_PREFIX + fileName;
            // Disk entries are found through the index, not by prefix, because SharedPreferences
            // has no prefix query.
            Set<String> keys = loadMetaKeys(metaKey);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.remove(metaKey);
            editor.apply();
            Log.d(TAG, "Deleted " + keys.size() + " cached entries for file: " + fileName);
            changed(fileName);
        });
    }

    /** Removes all cached surface data. */
    public void clearAll() {
        recent.clear();
        submitDiskTask(() -> {
            // The version key is written back so the next constructor does not clear the cache a
            // second time.
            prefs.edit().clear().putInt(KEY_CACHE_VERSION, CACHE_VERSION).apply();
            Log.d(TAG, "Cleared all surface cache");
            // Only the single disk thread writes this field, so increments are not lost between
            // writers.
            globalGeneration++;
            changed(null);
        });
    }

    // ── Background thread ────────────────────────────────────────────────────

    private void submitDiskTask(Runnable task) {
        try {
            // After onDestroy every disk task is dropped, so put still updates memory but nothing
            // is persisted.
            diskExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            // Only occurs if the executor has been shut down — discard the task
        }
    }

    /** Shuts down the background thread. */
    public void onDestroy() {
        diskExecutor.shutdown();
    }

    // ── JSON serialisation helpers ───────────────────────────────────────────

    private static String toJson(List<SurfaceSegment> segments) throws JSONException {
        JSONArray arr = new JSONArray();
        for (SurfaceSegment s : segments) {
            JSONObject o = new JSONObject();
            o.put("s",  s.startIdx);
            o.put("e",  s.endIdx);
            if (s.surface     != null) o.put("sf", s.surface);
            if (s.highway     != null) o.put("hw", s.highway);
            if (s.tracktype   != null) o.put("tt", s.tracktype);
            if (s.smoothness  != null) o.put("sm", s.smoothness);
            o.put("p",  s.isPaved);
            o.put("sc", s.sampleCount);
            if (s.unknown) o.put("u", true);
            arr.put(o);
        }
        return arr.toString();
    }

    private static List<SurfaceSegment> fromJson(String json) throws JSONException {
        JSONArray arr = new JSONArray(json);
        List<SurfaceSegment> result = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            result.add(new SurfaceSegment(
                    o.getInt("s"),
                    o.getInt("e"),
                    o.optString("sf", null),
                    o.optString("hw", null),
                    o.optString("tt", null),
                    o.optString("sm", null),
                    o.getBoolean("p"),
                    o.optInt("sc", 1),
                    o.optBoolean("u", false)));
        }
        return result;
    }

    /** Loads the set of line cache keys tracked for a given meta key. */
    private Set<String> loadMetaKeys(String metaKey) {
        Set<String> keys = new HashSet<>();
        String json = prefs.getString(metaKey, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    keys.add(arr.getString(i));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Meta key parse error: " + e.getMessage());
            }
        }
        // Never null. Missing or unparsable index data yields an empty set.
        return keys;
    }
}
