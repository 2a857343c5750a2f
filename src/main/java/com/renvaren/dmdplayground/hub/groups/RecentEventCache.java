/*
 * Keeps up to 32 combined signature keys in insertion order and reports a match for each
 * remembered pair once, removing that entry as it does.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Recently remembered key pairs for de-duplication, each kept up to TTL_MS. */
public final class RecentEventCache {

    public static final class Entry {
        public final String key;
        public final long timestamp;

        public Entry(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long TTL_MS = 5 * 60 * 1000L;
    private static final int MAX_ENTRIES = 32;

    public final ArrayDeque<Entry> entries = new ArrayDeque<>();

    /**
     * Null signatures become empty strings, so (null, "x") and ("", "x") give the same key.
     */
    public static String combineKey(String enRouteSignature, String notificationSignature) {
        return (enRouteSignature != null ? enRouteSignature : "")
                + "\n" + (notificationSignature != null ? notificationSignature : "");
    }

    /** True (and consumes the entry) when the pair was remembered within TTL_MS; expired entries are dropped. */
    public boolean consumeKey(String enRouteSignature, String notificationSignature, long nowMs) {
        if (entries.isEmpty()) {
            return false;
        }
        String key = combineKey(enRouteSignature, notificationSignature);
        Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // Expired entries are dropped only during this scan, and only those before a match,
            // because the loop returns at the first match.
            if (nowMs - e.timestamp > TTL_MS) {
                it.remove();
                continue;
            }
            // Only the first matching entry is removed, so a pair remembered twice needs two calls
            // to consume both.
            if (e.key.equals(key)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public void remember(String enRouteSignature, String notificationSignature, long nowMs) {
        // When the deque is full, the oldest entries are evicted first, whatever their age.
        while (entries.size() >= MAX_ENTRIES) {
            entries.pollFirst();
        }
        entries.addLast(new Entry(combineKey(enRouteSignature, notificationSignature), nowMs));
    }
}
