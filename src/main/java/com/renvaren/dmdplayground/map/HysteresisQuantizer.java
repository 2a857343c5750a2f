package com.renvaren.dmdplayground.map;

/**
 * Two time-hysteresis helpers:
 * <ul>
 *   <li>{@link #smoothValue} — maps a raw value onto the 0..1 range between the last two
 *       thresholds, rounded to 1/8 steps; a new value is adopted only after it has persisted
 *       for the rising or falling hold time.</li>
 *   <li>{@link #stepLevel} — quantizes a raw value to one of {@code steps.length + 1} levels.
 *       A new level is adopted only when (a) the raw value beats the current level boundary
 *       by {@link #STEP_BANDWIDTH} and (b) that reading persisted for the matching hold time
 *       (a change of direction restarts the wait). A value back at the current level cancels
 *       any pending switch.</li>
 * </ul>
 */
public final class HysteresisQuantizer {
    /** Released value on 1/8 steps. */
    private static final double VALUE_STEP = 1.0 / 8.0;
    /** Required value distance (same unit as the steps array) for a {@link #stepLevel} boundary switch. */
    private static final float STEP_BANDWIDTH = 1.5f;

    public double value = 0f;                    // smoothValue: released value on the 1/8 grid
    public double candidateValue = -1.0;        // smoothValue: pending value, -1 = none
    public long valueStartMs = 0L;              // smoothValue: since when the candidate wins

    public int level = -1;                      // stepLevel: active level, -1 = uninitialized
    public int candidateLevel = -1;             // stepLevel: pending level
    public long levelStartMs = 0L;              // stepLevel: since when the candidate wins

    /**
     * Quantizes {@code raw} to the index of the first step it does not exceed, applying
     * the bandwidth and hold-time hysteresis.
     */
    public int stepLevel(float raw, float[] steps, long nowMs, long risingHoldMs, long fallingHoldMs) {
        // Steps must be ascending; a raw value above every step gives steps.length, e.g. steps
        // {10, 20} map 15 to 1 and 25 to 2.
        int nearest = steps.length;
        for (int i = 0; i < steps.length; i++) {
            if (raw <= steps[i]) {
                nearest = i;
                break;
            }
        }
        // The first call adopts the level at once, with no hold time.
        if (level < 0) {
            level = nearest;
            candidateLevel = -1;
            return level;
        }

        int target = level;
        // Example with steps {10, 20} at level 0: raw 11.5 stays, 11.6 becomes a candidate.
        // steps[level] stays in bounds because nothing can rise above steps.length, and level 0
        // cannot fall.
        if (nearest > level && raw > steps[level] + STEP_BANDWIDTH) {
            target = nearest;
        } else if (nearest < level && raw < steps[level - 1] - STEP_BANDWIDTH) {
            target = nearest;
        }

        if (target == level) {
            candidateLevel = -1;
            return level;
        }

        boolean rising = target > level;
        // The timer restarts only when there is no candidate or the direction flips; a different
        // target in the same direction keeps it.
        boolean newCandidate = candidateLevel < 0 || (candidateLevel > level) != rising;
        if (newCandidate) {
            levelStartMs = nowMs;
        }
        candidateLevel = target;
        long delay = rising ? risingHoldMs : fallingHoldMs;
        // A hold time of 0 switches on the same call.
        if (nowMs - levelStartMs >= delay) {
            level = target;
            candidateLevel = -1;
        }
        return level;
    }

    /**
     * Maps {@code raw} onto 0..1 between the last two thresholds, rounded to 1/8 steps,
     * and releases a changed value only after the rising or falling hold time.
     */
    public double smoothValue(float raw, float[] thresholds, long nowMs, long risingHoldMs, long fallingHoldMs) {
        float min = thresholds[thresholds.length - 2];
        float max = thresholds[thresholds.length - 1];
        // Example: the last two thresholds 10 and 20 with raw 14 give 0.4, which rounds to 3/8 =
        // 0.375.
        double want = Math.round(Math.max(0.0, Math.min(1.0, (raw - min) / (max - min))) / VALUE_STEP) * VALUE_STEP;

        // Exact comparison works because every value on the 1/8 grid is exactly representable.
        if (want == value) {
            candidateValue = -1.0;
            return value;
        }
        boolean rising = want > value;
        // -1 marks no candidate, since real values lie in 0..1.
        boolean newCandidate = candidateValue < 0.0 || ((candidateValue > value) != rising);
        if (newCandidate) {
            valueStartMs = nowMs;
        }
        candidateValue = want;
        if (nowMs - valueStartMs >= (rising ? risingHoldMs : fallingHoldMs)) {
            value = want;
            candidateValue = -1.0;
        }
        return value;
    }

    /** Whether a level or value switch is pending. */
    public boolean hasPendingChange() {
        return candidateLevel >= 0 || candidateValue >= 0.0;
    }

    /** Forgets every pending and active level and value. */
    public void reset() {
        // After reset the next stepLevel call adopts its level at once, but smoothValue still
        // waits out a hold starting from 0.
        level = -1;
        candidateLevel = -1;
        clearPendingValue();
    }

    /** Resets the smoothed value and drops its pending candidate. */
    public void clearPendingValue() {
        // Also sets the released value back to 0, not just the pending one.
        value = 0.0;
        candidateValue = -1.0;
    }
}
