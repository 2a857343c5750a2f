package com.renvaren.dmdplayground.map.gpx;

/**
 * Persistent look-ahead escalator: each decision raises the rung (up to {@link #MAX_RUNG}), and the
 * look-ahead distance is the baseline times {@code MULTIPLIER^rung}. The rung resets on a source change
 * or after an idle gap longer than {@link #RESET_MS}.
 *
 * Pure Java — unit-testable.
 */
public final class NextPointLadder {
    public static final double MULTIPLIER = 4.0;
    public static final int MAX_RUNG = 3; //at most 64x the baseline
    public static final long RESET_MS = 600_000L; //10 min idle
    private int rung = 0;
    private String sourceKey = null;
    private long lastDecisionMs = 0L;
    /** Effective look-ahead = MULTIPLIER^rung x baseline distance. */
    public double lookAhead(double baseline, String sourceKey, long nowMs) {
        // Reset is checked only here, not in decided(). lastDecisionMs 0 means no decision yet, so
        // the first call never counts as idle. A null key always restarts at rung 0.
        if (sourceKey == null || !sourceKey.equals(this.sourceKey)
                || (lastDecisionMs > 0 && nowMs - lastDecisionMs > RESET_MS)) rung = 0; //source changed or idle too long
        // Example: baseline 500 at rung 2 gives 500 × 4² = 8000; rung 3 caps it at 64×.
        return baseline * Math.pow(MULTIPLIER, rung);
    }
    public int rung() { return rung; }
    /** A decision was made: remembers the source and time, and raises the rung up to MAX_RUNG. */
    public void decided(String sourceKey, long nowMs) { this.sourceKey = sourceKey; this.lastDecisionMs = nowMs; if (rung < MAX_RUNG) rung++; }
    public void reset() { rung = 0; sourceKey = null; lastDecisionMs = 0L; }
}
