package com.renvaren.dmdplayground.map;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-tier cache keyed by string. The object tier holds decoded objects and is
 * bounded by entry count; the byte tier holds raw bytes and is bounded by their
 * total size. Both tiers evict the least recently used entries first.
 */
public final class TwoTierCache {

    /** Turns raw bytes into the cached object. */
    public interface ByteDecoder {
        /** May return null; a null result is not cached. */
        Object decode(byte[] bytes);
    }

    public final int maxDiskBytes;
    public final int maxMemEntries;

    public final LinkedHashMap<String, Object> memCache =
            new LinkedHashMap<>(16, 0.75f, /* accessOrder */ true);
    public final LinkedHashMap<String, byte[]> diskCache =
            new LinkedHashMap<>(64, 0.75f, /* accessOrder */ true);
    public int diskSize;
    public int loadCount;

    public TwoTierCache() {
        this(8, 1024 * 1024);
    }

    public TwoTierCache(int maxMemEntries, int maxDiskBytes) {
        // At least one entry, so the object just decoded in getOrLoad is never evicted by its own
        // insert.
        this.maxMemEntries = Math.max(1, maxMemEntries);
        // With zero, only zero-length arrays pass the size check in putBytes.
        this.maxDiskBytes = Math.max(0, maxDiskBytes);
    }

    /** Returns the cached object (no decode) or null. */
    public synchronized Object getMemory(String key) {
        // The map is access-ordered, so a hit also marks the entry most recently used.
        return memCache.get(key);
    }

    /** Returns the object — RAM hit, else decode from `bytes` and cache. */
    public synchronized Object getOrLoad(String key, byte[] bytes, ByteDecoder decoder) {
        Object hit = memCache.get(key);
        if (hit != null) return hit;
        Object decoded = decoder.decode(bytes);
        // Counts every decode attempt, including ones that return null.
        loadCount++;
        if (decoded != null) {
            memCache.put(key, decoded);
            // LRU eviction.
            Iterator<Map.Entry<String, Object>> it = memCache.entrySet().iterator();
            // The new entry sits at the tail, so removing from the head drops the oldest entries
            // first.
            while (memCache.size() > maxMemEntries && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        return decoded;
    }

    /** Stores raw bytes in the byte tier; null arrays and arrays above the size limit are ignored. */
    public synchronized void putBytes(String key, byte[] bytes) {
        if (bytes == null || bytes.length > maxDiskBytes) return;
        byte[] prev = diskCache.put(key, bytes);
        // Replacing a key subtracts its old length, so diskSize stays the sum of all stored
        // arrays.
        if (prev != null) diskSize -= prev.length;
        diskSize += bytes.length;

        // LRU eviction by removing head entries until the bytes fit.
        Iterator<Map.Entry<String, byte[]>> it = diskCache.entrySet().iterator();
        // Every other entry comes before the new one in access order, and the new array is at most
        // maxDiskBytes, so the total fits by the time the loop reaches it.
        while (diskSize > maxDiskBytes && it.hasNext()) {
            Map.Entry<String, byte[]> e = it.next();
            if (e.getKey().equals(key)) break;  // stop at the entry we just wrote
            diskSize -= e.getValue().length;
            it.remove();
        }
    }

    public synchronized byte[] getBytes(String key) {
        return diskCache.get(key);
    }
}
