package com.renvaren.dmdplayground.devices.remote.obd;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

/**
 * Process-lifetime in-memory log of traffic to and from an OBD adapter.
 *
 * <p>Two channels:
 * <ul>
 *   <li>{@link #log(String)} always writes to a fixed-size rolling ring (oldest entries
 *       evicted), readable through {@link #recent(int)}.</li>
 *   <li>Between {@link #startCapture()} and {@link #stopCapture()} every line is also appended
 *       to a bounded string buffer; {@link #stopCapture()} returns its contents and clears it.</li>
 * </ul>
 *
 * <p>Ring and capture share the same lock.
 */
public abstract class ObdTranscript {

    /** Max ring entries. */
    private static final int RING_MAX = 300;

    /** Capture buffer cap in chars; further lines are counted as dropped. */
    private static final int CAPTURE_MAX_CHARS = 400_000;

    /** Shared lock for the ring and the capture buffer. */
    public static final Object lock = new Object();

    /**
     * ArrayDeque is not thread-safe. This code touches it and the capture fields only inside
     * synchronized (lock).
     */
    public static final Deque<TranscriptEntry> entries = new ArrayDeque<>(RING_MAX);

    /** True while a capture window is open. */
    public static boolean capturing = false;
    /** Wall-clock millis at capture start - subtracted from entry timestamp for the "+s.mmm" prefix. */
    public static long captureEpochMs = 0L;
    /** Buffered trace for the capture window; null when none has been started or it was drained
     *  via {@link #stopCapture()}. */
    public static StringBuilder captureBuf = null;
    /** Once the buffer hits the cap, we stop appending and count dropped entries so the final
     *  trace can note them. */
    public static int captureDropped = 0;

    public static final class TranscriptEntry {
        public final long timestamp;
        public final String message;
        public TranscriptEntry(long timestamp, String message) {
            this.timestamp = timestamp;
            this.message = message;
        }
    }

    /**
     * Append a line to the ring (always) and the capture buffer (only while a capture is open).
     */
    public static void log(String message) {
        long nowMs = System.currentTimeMillis();
        synchronized (lock) {
            // The ring is trimmed on every add, keeping the newest RING_MAX (300) entries.
            entries.addLast(new TranscriptEntry(nowMs, message));
            while (entries.size() > RING_MAX) entries.removeFirst();
            if (capturing && captureBuf != null) {
                // The cap is checked before appending, so the last written line can push the
                // buffer past CAPTURE_MAX_CHARS. Every later line is only counted.
                if (captureBuf.length() >= CAPTURE_MAX_CHARS) {
                    captureDropped++;
                    return;
                }
                long elapsed = nowMs - captureEpochMs;
                // Example: 65,432 ms after start gives "+ 65.432 ". Seconds pad to width 3 and
                // grow beyond 999.
                captureBuf.append(String.format(Locale.US, "+%3d.%03d ", elapsed / 1000L, elapsed % 1000L));
                captureBuf.append(message).append('\n');
            }
        }
    }

    // ── Capture window ───────────────────────────────────────────────────────────────────────

    /** Start a new capture; discards any prior buffered trace. Does NOT clear the ring. */
    public static void startCapture() {
        synchronized (lock) {
            capturing = true;
            captureEpochMs = System.currentTimeMillis();
            // Starts at 16K chars and grows up to the cap. Any previous undrained capture is
            // discarded.
            captureBuf = new StringBuilder(16 * 1024);
            captureDropped = 0;
        }
    }

    /**
     * Close the capture, return its contents as a string, and clear it. A second call with no
     * intervening {@link #startCapture()} returns the empty string.
     *
     * @return the full trace, or empty string if there is no buffered capture.
     */
    public static String stopCapture() {
        synchronized (lock) {
            capturing = false;
            // Already drained or never started: returns the empty string.
            if (captureBuf == null) return "";
            // The dropped-lines note is added after the cap, so the returned text can exceed
            // CAPTURE_MAX_CHARS.
            if (captureDropped > 0) {
                captureBuf.append("… transcript cap reached — ")
                          .append(captureDropped)
                          .append(" further entries dropped\n");
            }
            String s = captureBuf.toString();
            captureBuf = null;
            return s;
        }
    }

    // ── Convenience formatters for the bytes exchanged on the wire ───────────────────────────

    /** Escape CR/LF in protocol strings so lines stay one-line in the trace. */
    public static String escape(String s) {
        if (s == null) return "<null>";
        // Example: "41 0C\r\n" becomes "41 0C\\r\\n". Null becomes "<null>".
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }

    /** Log an outbound command: {@code → <cmd>}. */
    public static void logSent(String cmd) { log("→ " + escape(cmd)); }

    /** Log a reply: {@code ← (<ms> ms) <raw>}. */
    public static void logReply(String raw, long durationMs) {
        log("← (" + durationMs + " ms) " + escape(raw));
    }

    /** Log a failed read: {@code ✗ (<ms> ms) read failed: <err>}. */
    public static void logReadFailure(String err, long durationMs) {
        log("✗ (" + durationMs + " ms) read failed: " + escape(err));
    }

    /** Log a tagged line: {@code ≡ [<tag>] <text>}. */
    public static void logTagged(String tag, String text) {
        log("≡ [" + tag + "] " + escape(text));
    }


    // ── Recent-ring access ───────────────────────────────────────────────────────────────────

    /** Returns the most recent {@code max} entries as one string, each on its own line
     *  prefixed with its wall-clock time. */
    public static String recent(int max) {
        synchronized (lock) {
            // Example: with 300 entries and max 50, the first 250 are skipped, leaving the newest
            // 50, oldest first. max 0 yields "".
            int skip = Math.max(0, entries.size() - max);
            StringBuilder sb = new StringBuilder(Math.min(entries.size(), max) * 48);
            int idx = 0;
            for (TranscriptEntry entry : entries) {
                if (idx++ < skip) continue;
                sb.append(formatTime(entry.timestamp)).append(' ').append(entry.message).append('\n');
            }
            return sb.toString();
        }
    }

    public static String formatTime(long ts) {
        try {
            // SimpleDateFormat is not thread-safe, so one is made per call. It formats in the
            // device's default time zone.
            return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(ts));
        } catch (Throwable t) {
            return Long.toString(ts);
        }
    }
}
