package com.renvaren.dmdplayground.map.gpx;

/**
 * Exponential backoff for failures that keep hitting the same key.
 *
 * The backoff only grows while failures repeat for the same key within a
 * short window.
 */
public final class RetryTracker {

    public int attempts = 0;
    public String lastKey = null;
    public long lastTime = 0;

    // Record that a failure for key has just been handled.
    public void recordAttempt(String key, long now) {
        lastKey = key;
        lastTime = now;
        // Capped at 3, so the backoff never exceeds 64 times baseMs.
        if (attempts < 3) attempts++;
    }

    // baseMs * 4^attempts. A different key, or more than 10 minutes since the
    // last recorded attempt, resets the count first.
    public double scaledBackoff(double baseMs, String key, long now) {
        // Resets attempts as a side effect, so call this before recordAttempt for the same
        // failure. lastTime 0 means nothing has been recorded and skips the time check. Example:
        // two attempts at a base of 1000 ms give 16000 ms.
        if (key == null || !key.equals(lastKey) || (lastTime > 0 && now - lastTime > 600_000)) {
            attempts = 0;
        }
        return baseMs * Math.pow(4, attempts);
    }

    // Clear all state.
    public void reset() {
        attempts = 0;
        lastKey = null;
        lastTime = 0;
    }

    public int getAttempts() { return attempts; }
}
