package com.renvaren.dmdplayground.map.gpx;

/**
 * Retry timer with exponential backoff: each counted failure moves the next attempt out by
 * 300 s, doubled for every earlier failure (exponent capped at 8) and limited to 1800 s.
 */
public final class BackoffTimer {

    private static final long BACKOFF_STEP_MILLIS = 300_000L;
    private static final long BACKOFF_MAX_MILLIS = 1_800_000L;
    private static final int BACKOFF_EXPONENT_CAP = 8;

    /** Failures counted since the last reset. */
    public int failureCount;

    /** Time at which the next attempt may proceed, or 0 when nothing is pending. */
    public long retryAtMillis;

    public boolean isBackingOff(long elapsedRealtime) {
        return remainingMillis(elapsedRealtime) > 0L;
    }

    /**
     * Record a failure only if {@code lastFailureElapsedRealtime} is set and at least 60 s
     * before {@code elapsedRealtime}.
     *
     * @param lastFailureElapsedRealtime the caller's record of its most recent failure (0 if none)
     * @return milliseconds remaining until the next attempt may proceed
     */
    public long recordFailure(long lastFailureElapsedRealtime, long elapsedRealtime) {
        // A failure only counts with a known previous failure at least 60 s earlier. Otherwise the
        // count and retry time are left unchanged.
        if (lastFailureElapsedRealtime <= 0L
                || elapsedRealtime - lastFailureElapsedRealtime < 60_000L) {
            return remainingMillis(elapsedRealtime);
        }

        // The count before the increment is the exponent. Failures give 300 s, 600 s, 1200 s, then
        // 1800 s from the fourth on. The cap keeps the shift small: 300000 << 8 = 76,800,000, well
        // inside a long.
        long exponent = Math.min(failureCount++, BACKOFF_EXPONENT_CAP);
        long backoff = Math.min(BACKOFF_MAX_MILLIS, BACKOFF_STEP_MILLIS << exponent);
        retryAtMillis = elapsedRealtime + backoff;
        return remainingMillis(elapsedRealtime);
    }

    /**
     * Unconditionally count a failure and push the retry time out by the current backoff,
     * never pulling an already later retry time forward.
     */
    public long extendBackoff(long elapsedRealtime) {
        long exponent = Math.min(failureCount++, BACKOFF_EXPONENT_CAP);
        long backoff = Math.min(BACKOFF_MAX_MILLIS, BACKOFF_STEP_MILLIS << exponent);
        retryAtMillis = Math.max(retryAtMillis, elapsedRealtime + backoff);
        return remainingMillis(elapsedRealtime);
    }

    public long remainingMillis(long elapsedRealtime) {
        // A retry time of 0 means nothing is pending. A time already passed gives 0, never a
        // negative value.
        return retryAtMillis > 0L ? Math.max(0L, retryAtMillis - elapsedRealtime) : 0L;
    }

    /** Clears the failure count and any pending retry time. */
    public void reset() {
        failureCount = 0;
        retryAtMillis = 0L;
    }
}
