package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Recently sent or heard LoRa chat lines, used to recognise their echoes.
 *
 * <p>Keyed by {@code sender + "\n" + text} with an arrival timestamp. A consumed entry
 * is removed, so echoing the same line twice later counts twice; otherwise an entry is
 * retired after the window. FIFO-capped so the log can't grow without bound.
 */
public final class LoraChatEchoLog {

    /** How long an entry can still match an echo. */
    static final long WINDOW_MS = 5 * 60_000L;
    /** Past this, the oldest entry is dropped. */
    static final int MAX_ENTRIES = 32;

    private static final class Entry {
        final String key;
        final long atMs;
        Entry(String key, long atMs) { this.key = key; this.atMs = atMs; }
    }

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    /** Remember a sent/heard message so its echo can be dropped. */
    public void note(String sender, String text, long nowMs) {
        while (entries.size() >= MAX_ENTRIES) entries.pollFirst();
        entries.addLast(new Entry(key(sender, text), nowMs));
    }

    /**
     * True (and the entry retired) if {@code sender: text} matches a recent entry.
     * Expired entries are pruned on the way past.
     */
    public boolean consume(String sender, String text, long nowMs) {
        if (entries.isEmpty()) return false;
        String key = key(sender, text);
        Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // Expiry is checked before matching, so a stale entry never matches. An entry noted at
            // t=0 still matches at t=300000 but not at t=300001. Entries after a match are not
            // pruned.
            if (nowMs - e.atMs > WINDOW_MS) { it.remove(); continue; }
            if (e.key.equals(key)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    int size() { return entries.size(); }

    private static String key(String sender, String text) {
        // A null sender or text is keyed the same as an empty one.
        return (sender == null ? "" : sender) + "\n" + (text == null ? "" : text);
    }
}
