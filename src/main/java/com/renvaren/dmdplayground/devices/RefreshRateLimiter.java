package com.renvaren.dmdplayground.devices;

/**
 * Counts {@code refreshDevicesListNow()} calls and grid rebuilds per one-minute window,
 * so a refresh storm can be logged as one summary line.
 *
 * Behaviour:
 *   - the first call starts a window;
 *   - calls inside the window only increment the counters;
 *   - the first call after the window has run out returns one summary of the ended
 *     window and starts a new one.
 *
 * The caller passes {@code nowMs}. Returns the line to log, or null.
 */
public final class RefreshRateLimiter {
    private static final long WINDOW_MS = 60_000L;

    public long windowStart = -1L;
    public int calls;
    public int gridRebuilds;

    /**
     * Record one call. @return the summary line to log when a new window just opened
     * (covering the window that ended), else null.
     */
    public String recordCall(long nowMs, boolean gridRebuilt) {
        String summary = null;
        // -1 marks "no window yet". That lets a caller's clock start at 0.
        if (windowStart < 0L) {
            windowStart = nowMs;
        } else if (nowMs - windowStart >= WINDOW_MS) {
            // The summary counts only the ended window, and the current call goes into the new
            // one. For example, calls at 0, 10 000 and 30 000 followed by one at 61 000 give "3
            // calls (…) in 61 s", then calls is 1. The reported length is the real elapsed time
            // and can exceed 60 s after a quiet spell.
            summary = formatSummary(nowMs - windowStart);
            windowStart = nowMs;
            calls = 0;
            gridRebuilds = 0;
        }
        calls++;
        if (gridRebuilt) gridRebuilds++;
        return summary;
    }

    public final String formatSummary(long windowMs) {
        return "refreshDevicesListNow: " + calls + " calls (" + gridRebuilds
                + " grid rebuilds) in " + (windowMs / 1000L) + " s";
    }
}
