package com.renvaren.dmdplayground.map;

/**
 * Decides whether the user is moving — debounced speed thresholds plus a
 * GPS-spike filter.
 *
 * <p>Start and stop thresholds differ (5.0 km/h to start, 3.0 km/h to stop) so that
 * riding slowly near the start threshold does not make the state oscillate. A movement
 * phase is confirmed only after 3 s above the start threshold; one sub-stop reading ends it.
 */
public final class MotionDetector {
    /** Start threshold for a movement phase (km/h). */
    private static final float START_KMH = 5.0f;
    /** Stop threshold (km/h) — below the start threshold (avoids oscillation). */
    private static final float STOP_KMH = 3.0f;
    /** Continuous movement above {@link #START_KMH} required before a phase counts as moving. */
    private static final long CONFIRM_MS = 3_000L;
    /** Plausibility limit for GPS speed jumps (m/s²). */
    private static final float MAX_ACCEL_MPS2 = 15.0f;

    /**
     * About 1.39 m/s for starting; the stop threshold is about 0.83 m/s.
     */
    private static final float START_MPS = START_KMH / 3.6f;
    private static final float STOP_MPS = STOP_KMH / 3.6f;

    public boolean moving = false;
    public long movingSinceMs = -1L;
    public float lastSpeedMps = 0f;
    public long lastSpeedMs = -1L;
    public boolean speedPlausible = false;

    public boolean isMoving() {
        return moving;
    }

    /** True when the last speed reading passed the plausibility check. */
    public boolean isSpeedPlausible() {
        return speedPlausible;
    }

    /** Above the start threshold but not yet confirmed as moving. */
    public boolean isPendingMove() {
        // -1 means no pending phase; any time at or after 0 means one is being timed.
        return !moving && movingSinceMs >= 0f;
    }

    /** Back to standstill, forgetting all pending movement timing. */
    public void reset() {
        moving = false;
        movingSinceMs = -1L;
        lastSpeedMs = -1L;
        speedPlausible = false;
    }

    public boolean updateSpeed(float speedMps, long gpsMs) {
        float dtSec = 0f;
        // On the first reading dtSec stays 0, so that reading is never plausible.
        if (lastSpeedMs >= 0f) {
            // The gap is floored at 1 s, e.g. a 200 ms gap still allows a rise of up to 15 m/s.
            dtSec = Math.max(1.0f, (gpsMs - lastSpeedMs) / 1000.0f);
        }
        speedPlausible = speedMps < 100.0f
                && dtSec > 0f
                && (speedMps - lastSpeedMps) <= dtSec * MAX_ACCEL_MPS2;
        lastSpeedMps = speedMps;
        lastSpeedMs = gpsMs;

        // Plausibility does not affect the movement state.
        if (moving) {
            if (speedMps < STOP_MPS) {
                moving = false;
                movingSinceMs = -1L;
            }
            return moving;
        }

        if (speedMps >= START_MPS) {
            if (movingSinceMs < 0L) {
                movingSinceMs = gpsMs;
            }
            // Timing starts at the first reading above the threshold, e.g. readings at 0, 1000,
            // 2000 and 3000 ms confirm at 3000.
            if ((gpsMs - movingSinceMs) >= CONFIRM_MS) {
                moving = true;
                movingSinceMs = -1L;
            }
        } else {
            // Any reading below the start threshold before confirmation restarts the wait, even
            // one above the stop threshold.
            movingSinceMs = -1L;
        }
        return moving;
    }
}
