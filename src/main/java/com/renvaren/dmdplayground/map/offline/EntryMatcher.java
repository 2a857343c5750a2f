package com.renvaren.dmdplayground.map.offline;

import java.util.List;

/**
 * Entry-matching helpers for the download catalog.
 * Entries are matched by their id first; {@code path}/{@code url} then serve
 * only as a NON-EMPTY fallback. Empty strings are never treated as equal.
 */
public abstract class EntryMatcher {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /** Equal AND non-empty. Empty values are never a match. */
    public static boolean isSameNonEmpty(String a, String b) {
        return isNotEmpty(a) && a.equals(b);
    }

    /**
     * True if two maps refer to the same catalog entry. Id wins when BOTH maps
     * have a non-empty id; otherwise fall back to a non-empty {@code path} or
     * {@code url} match (empty strings never match each other).
     */
    public static boolean isSameEntry(OfflineMap a, OfflineMap b) {
        // Both arguments must be non-null unless they are the same reference.
        if (a == b) return true;
        String idA = a.getId();
        String idB = b.getId();
        // Differing ids mean different entries even if path or url match; an id present on only
        // one side is ignored.
        if (isNotEmpty(idA) && isNotEmpty(idB)) return idA.equals(idB);
        return isSameNonEmpty(a.getPath(), b.getPath()) || isSameNonEmpty(a.getUrl(), b.getUrl());
    }

    /**
     * Clears the linked map on every catalog entry that matches
     * {@code deleted}. Tolerates a null list, a null {@code deleted} and null
     * entries in the list. Returns how many were cleared.
     */
    public static int clearMatching(List<MapCatalogEntry> catalog, OfflineMap deleted) {
        int cleared = 0;
        if (catalog == null || deleted == null) return cleared;
        // Clears every matching entry, not just the first.
        for (MapCatalogEntry item : catalog) {
            if (item == null) continue;
            OfflineMap linked = item.getLinkedMap();
            if (linked != null && isSameEntry(linked, deleted)) {
                item.setLinkedMap(null);
                cleared++;
            }
        }
        return cleared;
    }
}
