package com.renvaren.dmdplayground.map;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small, thread-safe two-level memo for over-zoom rendering: a count-bounded
 * LRU of decoded parents and a byte-bounded LRU of derived tile bytes.
 * A single tile larger than the byte cap is not retained.
 *
 * Generic over the parent type so it carries no platform dependency.
 */
final class OverZoomMemo<P> {

    /** Default cap on cached decoded parents. */
    static final int MAX_PARENTS = 8;

    /** Default byte cap on cached tile bytes (1 MB). */
    static final int MAX_TILE_BYTES = 1_024 * 1_024;

    /** Decodes a parent from its bytes. */
    interface Decoder<P> {
        /** Decode the parent. May return null; null is not cached. */
        P decode(byte[] png);
    }

    /**
     * tileBytes always equals the summed lengths of the arrays in tiles. Only putTile changes
     * either one.
     */
    private final int maxParents;
    private final int maxTileBytes;
    private final LinkedHashMap<String, P> parents;
    private final LinkedHashMap<String, byte[]> tiles;
    private int tileBytes;
    /** Total decoder invocations. */
    private int parentDecodes;

    OverZoomMemo(int maxParents, int maxTileBytes) {
        // At least one parent is always kept. A tile cap of 0 rejects every non-empty tile.
        this.maxParents = Math.max(1, maxParents);
        this.maxTileBytes = Math.max(0, maxTileBytes);
        // Access order means get moves an entry to the end, so iteration starts at the least
        // recently used entry. This is also why plain reads must hold the lock.
        this.parents = new LinkedHashMap<>(16, 0.75f, true);
        this.tiles = new LinkedHashMap<>(64, 0.75f, true);
    }

    OverZoomMemo() {
        this(MAX_PARENTS, MAX_TILE_BYTES);
    }

    /** The cached decoded parent, or null. Promotes to most-recent on hit. */
    synchronized P parent(String key) {
        return parents.get(key);
    }

    /**
     * Decoded parent for {@code key}, decoding via {@code decoder} on miss.
     * Returns null on decode failure; null results are not cached.
     */
    synchronized P parent(String key, byte[] png, Decoder<P> decoder) {
        P cached = parents.get(key);
        if (cached != null) return cached;
        // Decoding runs under the lock, so other callers wait for it. Failed decodes are counted
        // too.
        P decoded = decoder.decode(png);
        parentDecodes++;
        if (decoded != null) {
            parents.put(key, decoded);
            evictParentsOverBudget();
        }
        return decoded;
    }

    synchronized byte[] tile(String key) {
        return tiles.get(key);
    }

    /**
     * Stash a derived tile's bytes. Tiles larger than the whole byte cap
     * are not retained; otherwise LRU-evict until under the cap.
     */
    synchronized void putTile(String key, byte[] png) {
        if (png == null || png.length > maxTileBytes) return;
        // A replaced entry's old length is subtracted so the byte total stays exact. put also
        // moves the key to the end of the order.
        byte[] prev = tiles.put(key, png);
        if (prev != null) tileBytes -= prev.length;
        tileBytes += png.length;
        // Never evict the entry we just put.
        final java.util.Iterator<Map.Entry<String, byte[]>> it = tiles.entrySet().iterator();
        // Example: holding 900 KB, adding 200 KB gives 1.1 MB, so the oldest entries are dropped
        // until the total is at most 1 MB. The new entry is last and never larger than the cap, so
        // the loop ends before reaching it.
        while (tileBytes > maxTileBytes && it.hasNext()) {
            Map.Entry<String, byte[]> eldest = it.next();
            if (eldest.getKey().equals(key)) break;
            tileBytes -= eldest.getValue().length;
            it.remove();
        }
    }

    /**
     * The caller holds the lock. The head of values() is the least recently used parent, and it is
     * removed until the count is within maxParents.
     */
    private void evictParentsOverBudget() {
        while (parents.size() > maxParents) {
            java.util.Iterator<P> it = parents.values().iterator();
            if (!it.hasNext()) return;
            it.next();
            it.remove();
        }
    }

    // --- Observability. ---

    synchronized int parentDecodes() {
        return parentDecodes;
    }

    synchronized int parentCount() {
        return parents.size();
    }

    synchronized int tileBytes() {
        return tileBytes;
    }
}
