package com.renvaren.dmdplayground.map;

/**
 * Anti-flicker state machines for auto-zoom's automatic track, isolated for unit testing:
 * speed-bracket hysteresis + dwell, and band-POSITION snapping + dwell.
 * No Android/GPS/MapLibre dependencies — it only sees a speed or an altitude.
 *
 * <p>The bracket only changes once a crossing clears the hysteresis margin and then holds
 * through its dwell. The band position is snapped to eighths, and any change to the
 * snapped position is held through the dwell as well.
 */
final class AutoZoomSpeedGate {

    /** Hysteresis margin around bracket crossings. */
    static final float SPEED_HYSTERESIS = 1.5f;

    /** Band-position snap granularity: eighths. */
    static final double BAND_POS_STEP = 0.125;

    private int bracket = -1;
    private int pendingBracket = -1;
    /** Instant the pending bracket first differed from the active one. */
    private long pendingBracketSinceMs;

    private double bandPos;
    private double pendingBandPos = -1;
    private long pendingBandPosSinceMs;

    /**
     * Map a filtered speed through the bracket table with hysteresis and dwell. A lower
     * bracket must hold for {@code lowerDwellMs} before it takes effect; raises use
     * {@code upDwellMs}. First reading snaps instantly.
     */
    int bracket(float speedMs, float[] bracketSpeedMs, long nowMs, long upDwellMs, long lowerDwellMs) {
        // Speeds above every edge land in bracket length, so valid brackets run 0..length.
        int candidate = bracketSpeedMs.length;
        for (int i = 0; i < bracketSpeedMs.length; i++) {
            if (speedMs <= bracketSpeedMs[i]) { candidate = i; break; }
        }
        // A negative bracket means no reading since construction or reset().
        if (bracket < 0) {
            bracket = candidate;
            pendingBracket = -1;
            return bracket;
        }

        // a crossing only counts once it clears the hysteresis margin past the active
        // bracket's edge — otherwise stick with the active bracket
        int target = candidate;
        // Raising needs speed above the active bracket's upper edge plus SPEED_HYSTERESIS, and
        // lowering needs speed below the next-lower edge minus it. With edges {5, 10, 20} and
        // bracket 1 active, 11 m/s stays in bracket 1 and 11.6 moves to 2. The direction checks
        // come first, so bracket - 1 is never read at bracket 0, and index bracket is never read
        // at the top bracket.
        if (!(target > bracket && speedMs > bracketSpeedMs[bracket] + SPEED_HYSTERESIS)
                && !(target < bracket && speedMs < bracketSpeedMs[bracket - 1] - SPEED_HYSTERESIS)) target = bracket;

        if (target == bracket) {                 // settled — drop any pending change
            pendingBracket = -1;
            return bracket;
        }
        boolean lowering = target < bracket;
        // The dwell start is kept while the pending change keeps its direction, even if its target
        // bracket shifts. It restarts only when there was no pending change or the direction
        // flipped.
        if (pendingBracket < 0 || (pendingBracket > bracket) == lowering) {
            pendingBracketSinceMs = nowMs;       // a NEW pending direction starts its own dwell
        }
        pendingBracket = target;
        // A target that skips brackets is applied in one step once the dwell passes.
        if (nowMs - pendingBracketSinceMs >= (lowering ? lowerDwellMs : upDwellMs)) {
            bracket = target;
            pendingBracket = -1;
        }
        return bracket;
    }

    /**
     * Snap a band position into eighths of the top band and apply a change only once it
     * holds for the dwell: {@code upDwellMs} when higher, {@code lowerDwellMs} when lower.
     * While a change is pending the ACTIVE position never moves.
     */
    double bandPosition(float value, float[] bands, long nowMs, long upDwellMs, long lowerDwellMs) {
        float lo = bands[bands.length - 2], hi = bands[bands.length - 1];
        // Only the top band (the last two entries) is used, so bands needs at least two entries.
        // Example: lo=100, hi=200, value=160 gives 0.6, which snaps to 5 × 0.125 = 0.625. Values
        // outside the band clamp to 0 or 1.
        double target = Math.round(Math.max(0, Math.min(1, (value - lo) / (hi - lo))) / BAND_POS_STEP)
                        * BAND_POS_STEP;
        // An exact double comparison is fine here, because every snapped value is a multiple of
        // 0.125 and stored exactly.
        if (target == bandPos) {                 // settled — drop any pending change
            pendingBandPos = -1;
            return bandPos;
        }
        boolean up = target > bandPos;
        // -1 works as "no pending" because snapped targets are never below 0. As with brackets, a
        // flip in direction restarts the dwell.
        if (pendingBandPos < 0 || (pendingBandPos > bandPos) != up) {
            pendingBandPosSinceMs = nowMs;       // a NEW pending direction starts its own dwell
        }
        pendingBandPos = target;
        if (nowMs - pendingBandPosSinceMs >= (up ? upDwellMs : lowerDwellMs)) {
            bandPos = target;
            pendingBandPos = -1;
        }
        return bandPos;
    }

    /** Reset the band position to its base and drop any pending band change. */
    void resetBand() {
        // Unlike the bracket, the band position has no instant first snap. It starts at 0, and
        // every move away from 0 waits out its dwell.
        bandPos = 0;
        pendingBandPos = -1;
    }

    /**
     * After this the next bracket() call snaps instantly again.
     */
    void reset() {
        bracket = -1;
        pendingBracket = -1;
        resetBand();
    }

    /** Drop pending dwells without rebasing. */
    void dropPending() { pendingBracket = -1; pendingBandPos = -1; }

    /** True while a bracket or band-position change is held back by its dwell. */
    boolean hasPending() { return pendingBracket >= 0 || pendingBandPos >= 0; }
}
