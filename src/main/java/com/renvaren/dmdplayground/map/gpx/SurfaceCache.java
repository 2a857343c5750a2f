package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists {@link SurfaceSegment} lists across app restarts in SharedPreferences, with an
 * in-memory map and a small LRU in front of it.
 *
 * <p>Keys are built by {@link #surfaceKey} ({@code fileKey:r:routeIndex:hash}) and
 * {@link #trackKey} ({@code fileKey:t:start:end:hash}). The hash samples the point geometry, so
 * changed points give a new key and a cache miss. Each file keeps the list of its stored keys
 * under {@code __keys__fileKey}; a put supersedes older keys that share everything up to the last
 * colon, in memory and on disk.
 *
 * <p>When the stored format version differs from {@link #CACHE_VERSION}, all entries are wiped
 * once.
 */
public class SurfaceCache {

    private static final String TAG        = "SurfaceCache";
    private static final String PREFS_NAME = "DMDPlayground_SurfaceCache";
    private static final String KEYS_META_PREFIX = "__keys__";
    private static final String VERSION_KEY = "__cache_version__";

    /** Stored format version; a mismatch wipes all cached entries. */
    private static final int    CACHE_VERSION = 9;

    // ─── In-memory caches ────────────────────────────────────────────────────────

    /** In-memory cache: full key → unmodifiable segment list. */
    public final ConcurrentHashMap<String, List<SurfaceSegment>> memoryCache = new ConcurrentHashMap<>();
    /** Per-file update counters, part of the access stamp. */
    public final ConcurrentHashMap<String, Integer> keyHitCounts = new ConcurrentHashMap<>();
    /** Bumped by {@link #clearAll()}, part of the access stamp. */
    public volatile int cacheGeneration = 0;

    /** Access-order LRU cache holding at most 24 entries. */
    public final LinkedHashMap<String, List<SurfaceSegment>> lruCache =
            new LinkedHashMap<String, List<SurfaceSegment>>(32, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, List<SurfaceSegment>> eldest) {
                    // The map is in access order, so the least recently read or written entry is
                    // dropped once a 25th is added.
                    return size() > 24;
                }
            };

    // ─── Listener ────────────────────────────────────────────────────────────────

    public interface CacheListener { void onKeyUpdated(@Nullable String key); }
    public volatile CacheListener listener;

    // ─── Persistence ─────────────────────────────────────────────────────────────

    public final SharedPreferences prefs;
    public final ExecutorService  executor = Executors.newSingleThreadExecutor();

    public SurfaceCache(@NonNull Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int stored = prefs.getInt(VERSION_KEY, 0);
        // A store with no version reads as 0, which never equals CACHE_VERSION, so a fresh store
        // is also cleared and stamped.
        if (stored != CACHE_VERSION) {
            Log.d(TAG, "Cache version mismatch (stored=" + stored + ", current=" + CACHE_VERSION
                    + ") — clearing all cached surface data");
            prefs.edit().clear().putInt(VERSION_KEY, CACHE_VERSION).apply();
        }
    }

    /**
     * Synchronously returns the segment list stored under {@code key}, or {@code null} if there
     * is none. Checks memory, then the LRU, then prefs; a prefs hit is put into the LRU.
     */
    @Nullable
    public List<SurfaceSegment> getSegments(@Nullable String key) {
        if (key == null)  return null;

        // 1. In-memory hit
        List<SurfaceSegment> mem = memoryCache.get(key);
        if (mem != null) return mem;

        // 2. LRU hit
        synchronized (lruCache) {
            List<SurfaceSegment> lru = lruCache.get(key);
            if (lru != null) return lru;
        }

        // 3. Persistent prefs hit
        String json = prefs.getString(key, null);
        if (json == null) return null;

        try {
            // Wrapped so callers sharing this cached instance cannot modify it.
            List<SurfaceSegment> parsed = Collections.unmodifiableList(parseSegments(json));
            synchronized (lruCache) { lruCache.put(key, parsed); }
            return parsed;
        } catch (JSONException e) {
            Log.w(TAG, "Cache parse error for key " + key + ": " + e.getMessage());
            // A corrupt entry is deleted so later lookups miss instead of failing to parse again.
            runAsync(() -> prefs.edit().remove(key).apply());
            return null;
        }
    }

    /**
     * Matches the exact key in memory, the LRU and prefs; there is no prefix matching.
     */
    public boolean hasCached(@Nullable String fileKey) {
        if (fileKey == null) return false;
        if (memoryCache.containsKey(fileKey)) return true;
        synchronized (lruCache) { if (lruCache.containsKey(fileKey)) return true; }
        return prefs.contains(fileKey);
    }

    public void setListener(@Nullable CacheListener l) { this.listener = l; }

    /**
     * Returns a stamp that encodes both the per-key update count and the global cache generation;
     * a change means the cache changed for that key or was cleared.
     */
    public long getAccessStamp(@Nullable String fileKey) {
        Integer hit = fileKey != null ? keyHitCounts.get(fileKey) : null;
        // Generation in the high 32 bits, update count in the low 32. Generation 2 with count 5
        // gives 0x0000000200000005.
        return ((long) cacheGeneration << 32) | (hit != null ? hit : 0);
    }

    public final void onKeyUpdated(@Nullable String fileKey) {
        // The first update sets the count to 1. A null key (from clearAll) notifies without
        // counting.
        if (fileKey != null) keyHitCounts.merge(fileKey, 1, Integer::sum);
        CacheListener l = listener;
        if (l != null) l.onKeyUpdated(fileKey);
    }

    // ─── Write ───────────────────────────────────────────────────────────────────

    /**
     * Stores {@code cacheKey → segments} for {@code fileKey}. Writes to memory immediately, then
     * persists to SharedPreferences asynchronously and notifies the listener.
     *
     * <p>Any older key sharing the base of {@code cacheKey} (everything up to its last colon) is
     * superseded in memory and removed from disk.
     */
    public void putSegments(@Nullable String fileKey,
                            @Nullable String cacheKey,
                            @Nullable List<SurfaceSegment> segments) {
        // Empty lists are never stored, so a lookup for such a key always misses.
        if (fileKey == null || cacheKey == null || segments == null || segments.isEmpty()) return;

        String pathBase = baseKey(cacheKey);
        // ConcurrentHashMap allows removal while iterating its key set.
        for (String k : memoryCache.keySet()) {
            // The base ends with a colon, so "f:r:1:" does not match "f:r:10:…" and only true
            // siblings are superseded.
            if (!k.equals(cacheKey) && k.startsWith(pathBase)) memoryCache.remove(k);
        }
        // Copied so later changes to the caller's list do not reach the cache.
        memoryCache.put(cacheKey, Collections.unmodifiableList(new ArrayList<>(segments)));
        evictPrefix(pathBase);

        try {
            // Serialised now, on the caller's thread. If this throws, the memory entry stays but
            // nothing is written to disk and the listener is not told.
            String json = serializeSegments(segments);
            runAsync(() -> {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(cacheKey, json);
                // Drop every earlier key of this file with the same base on disk too.
                String metaKey   = KEYS_META_PREFIX + fileKey;
                // This read-modify-write of the key set runs on the single executor thread, so
                // puts for one file never interleave.
                Set<String> keys = readKeySet(metaKey);
                String diskBase  = baseKey(cacheKey);
                for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
                    String k = it.next();
                    if (!k.equals(cacheKey) && k.startsWith(diskBase)) {
                        ed.remove(k);
                        it.remove();
                    }
                }
                keys.add(cacheKey);
                ed.putString(metaKey, new JSONArray(keys).toString());
                ed.apply();
                // Evicted again because a getSegments between the first eviction and this write
                // can load an older disk entry into the LRU.
                evictPrefix(diskBase);
                Log.d(TAG, "Cached " + segments.size() + " segments for key: " + cacheKey);
                // The listener is called on the executor thread, not the caller's.
                onKeyUpdated(fileKey);
            });
        } catch (JSONException e) {
            Log.w(TAG, "Cache write error for key " + cacheKey + ": " + e.getMessage());
        }
    }

    // ─── Surface key helpers ──────────────────────────────────────────────────────

    /**
     * Returns a cache key for a route's surface data.
     * Format: {@code "fileKey:r:routeIndex:hash"}.
     */
    @NonNull
    public static String surfaceKey(@Nullable String fileKey, int routeIndex,
                                     @Nullable List<GpxPoint> routeSlice) {
        // A null fileKey gives an empty prefix, e.g. ":r:0:<hash>".
        return (fileKey != null ? fileKey : "") + ":r:" + routeIndex + ":" + segmentsHash(routeSlice);
    }

    /** Returns the base path up to and including the last colon. */
    @NonNull
    public static String baseKey(@NonNull String key) {
        int lastColon = key.lastIndexOf(':');
        // "abc:r:2:ff" gives "abc:r:2:". A key with no colon, or one only at index 0, is its own
        // base.
        return lastColon > 0 ? key.substring(0, lastColon + 1) : key;
    }

    /**
     * Hash of the point geometry: the point count plus five sampled coordinates. Changed points
     * give a different hash and therefore a different key.
     */
    @NonNull
    public static String segmentsHash(@Nullable List<GpxPoint> routeSlice) {
        int n = routeSlice != null ? routeSlice.size() : 0;
        // The point count is folded into the seed, so slices of different length differ even when
        // the sampled points match.
        long hash = 1_125_899_906_842_597L + n;
        if (n > 0) {
            // Only these five indices are hashed; for n = 10 they are 0, 2, 5, 7, 9. For n = 1 all
            // five are index 0. Changes between samples keep the same hash and key.
            int[] samples = {0, n / 4, n / 2, (n * 3) / 4, n - 1};
            for (int idx : samples) {
                GpxPoint p = routeSlice.get(idx);
                // Coordinates count to 1e-6 degree; smaller shifts do not change the hash.
                hash = hash * 31 + Math.round(p.getLatitude() * 1_000_000d);
                hash = hash * 31 + Math.round(p.getLongitude()  * 1_000_000d);
            }
        }
        // Hex digits contain no colon, so baseKey strips exactly the hash.
        return Long.toHexString(hash);
    }

    /**
     * Returns a cache key for a track slice.
     * Format: {@code "fileKey:t:start:end:hash"}.
     */
    @NonNull
    public static String trackKey(@Nullable String fileKey, int start, int end,
                                   @Nullable List<GpxPoint> routeSlice) {
        return (fileKey != null ? fileKey : "") + ":t:" + start + ":" + end
                + ":" + segmentsHash(routeSlice);
    }

    /** Deletes only the cache entries for the given file key, leaving other files untouched. */
    public void deleteForFile(@Nullable String fileKey) {
        if (fileKey == null) return;
        String prefix = fileKey + ":";
        // The prefix includes the colon so file "a" does not delete keys of file "ab".
        for (String k : memoryCache.keySet()) if (k.startsWith(prefix)) memoryCache.remove(k);
        evictPrefix(prefix);
        runAsync(() -> {
            String metaKey = KEYS_META_PREFIX + fileKey;
            Set<String> keys = readKeySet(metaKey);
            SharedPreferences.Editor ed = prefs.edit();
            // Only keys recorded in this file's key set are removed from disk.
            for (String k : keys) ed.remove(k);
            ed.remove(metaKey);
            ed.apply();
            // Evicted again in case a lookup reloaded a disk entry before this removal ran.
            evictPrefix(prefix);
            Log.d(TAG, "Deleted " + keys.size() + " cached entries for file: " + fileKey);
            onKeyUpdated(fileKey);
        });
    }

    /** Removes all LRU entries whose key starts with {@code prefix}, or clears all if null. */
    public final void evictPrefix(@Nullable String prefix) {
        synchronized (lruCache) {
            if (prefix != null) lruCache.keySet().removeIf(k -> k.startsWith(prefix));
            else                lruCache.clear();
        }
    }

    @NonNull
    public final Set<String> readKeySet(@NonNull String metaKey) {
        Set<String> keys = new HashSet<>();
        String json = prefs.getString(metaKey, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) keys.add(arr.getString(i));
            } catch (JSONException e) {
                Log.w(TAG, "Meta key parse error: " + e.getMessage());
            }
        }
        return keys;
    }

    /** Clears the entire cache from memory and disk. */
    public void clearAll() {
        // Memory and LRU are cleared now, disk later. A lookup in between can still read disk and
        // refill the LRU, hence the second eviction below.
        memoryCache.clear();
        evictPrefix(null);
        runAsync(() -> {
            // No key-sets to clean individually when wiping the whole store.
            prefs.edit().clear().putInt(VERSION_KEY, CACHE_VERSION).apply();
            evictPrefix(null);
            Log.d(TAG, "Cleared all surface cache");
            // Bumped after the wipe so every access stamp changes, even for keys never updated.
            cacheGeneration++;
            onKeyUpdated(null);
        });
    }

    public void shutdown() {
        // Tasks already queued still run; later runAsync calls are dropped.
        executor.shutdown();
    }

    // ─── Serialization ───────────────────────────────────────────────────────────

    // ─── Static helpers ──────────────────────────────────────────────────────────

    public final void runAsync(@NonNull Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
            // Executor already shut down.
        }
    }

    @NonNull
    public static String serializeSegments(@NonNull List<SurfaceSegment> segments) throws JSONException {
        JSONArray arr = new JSONArray();
        for (SurfaceSegment seg : segments) {
            JSONObject obj = new JSONObject();
            // "s", "e" and "p" are always written and read with getInt/getBoolean, so an entry
            // missing them fails to parse and is deleted on read. "u" is only written when true.
            obj.put("s", seg.startIdx);
            obj.put("e", seg.endIdx);
            if (seg.surface != null) obj.put("sf", seg.surface);
            if (seg.highway != null) obj.put("hw", seg.highway);
            if (seg.tracktype  != null) obj.put("tt", seg.tracktype);
            if (seg.smoothness != null) obj.put("sm", seg.smoothness);
            obj.put("p", seg.isPaved);
            // Written every time; the parser falls back to 1 only for entries without it.
            obj.put("sc", seg.sampleCount);
            if (seg.unknown) obj.put("u", true);
            arr.put(obj);
        }
        return arr.toString();
    }

    @NonNull
    public static List<SurfaceSegment> parseSegments(@NonNull String json) throws JSONException {
        JSONArray arr = new JSONArray(json);
        List<SurfaceSegment> result = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            result.add(new SurfaceSegment(
                    obj.getInt("s"), obj.getInt("e"),
                    obj.optString("sf", null),
                    obj.optString("hw", null),
                    obj.optString("tt", null),
                    obj.optString("sm", null),
                    obj.getBoolean("p"),
                    obj.optInt("sc", 1),
                    obj.optBoolean("u", false)));
        }
        return result;
    }
}
