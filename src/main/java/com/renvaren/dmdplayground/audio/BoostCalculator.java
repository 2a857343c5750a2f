package com.renvaren.dmdplayground.audio;

/**
 * Pure rules for the speed volume — no Android, no audio calls.
 *
 * The raise follows a line between two speeds. A move toward the curve has to hold for
 * {@link #HOLD_MS} before it is followed, one step at a time and at least
 * {@link #BASE_STEP_MS} apart, so riding near a threshold does not keep changing the level.
 */
public final class BoostCalculator {

    /** Minimum spacing between two steps. */
    static final long BASE_STEP_MS = 2_000;
    /** How long a curve move has to hold before it is followed. */
    private static final long HOLD_MS = 3_000;

    public float minSpeed;
    public float maxSpeed;
    public int maxSteps;

    public int boostLevel;
    public int pendingDirection;           // -1 lowering, +1 raising, 0 settled
    public long pendingSince;
    /**
     * Halved so the first step is not held back by BASE_STEP_MS and the subtraction cannot
     * overflow.
     */
    public long lastStepTime = Long.MIN_VALUE / 2;

    public BoostCalculator(float minSpeed, float maxSpeed, int maxSteps) {
        configure(minSpeed, maxSpeed, maxSteps);
    }

    /**
     * How many steps the rider's volume should be raised at this speed: none up to
     * {@code minSpeed}, all from {@code maxSpeed}, linear in between.
     */
    public static int proportionalSteps(float speedKmh, float minSpeed, float maxSpeed,
                                        int maxSteps) {
        if (maxSteps <= 0 || speedKmh <= minSpeed) return 0;
        // A curve with no width jumps straight to all steps once past minSpeed.
        if (maxSpeed <= minSpeed || speedKmh >= maxSpeed) return maxSteps;
        // Example: 50 to 120 km/h with 3 steps, at 85 km/h: 3 × 35 / 70 = 1.5, rounded to 2.
        return Math.round(maxSteps * (speedKmh - minSpeed) / (maxSpeed - minSpeed));
    }

    public int getBoostLevel() {
        return boostLevel;
    }

    /** Sets the curve's points and step limit, clamping the current boost to it. */
    public void configure(float minSpeed, float maxSpeed, int maxSteps) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.maxSteps = Math.max(0, maxSteps);
        if (boostLevel > this.maxSteps) boostLevel = this.maxSteps;
        // A pending move restarts its hold under the new curve.
        pendingDirection = 0;
    }

    /** A move toward the curve is waiting out its hold. */
    public boolean hasPendingStep() {
        return pendingDirection != 0;
    }

    public void reset() {
        boostLevel = 0;
        pendingDirection = 0;
    }

    /** Raises are judged this much below the speed and drops this much above it. */
    private static final float TARGET_MARGIN_KMH = 5f;

    /** The boost the curve asks for, with a margin either side so the level holds in between. */
    public int targetBoost(float speedKmh) {
        // Example: with the default curve and a boost of 2, the level holds from 80 km/h up to
        // about 113 km/h; below 80 it drops, and from about 113 it rises.
        int earned = proportionalSteps(speedKmh - TARGET_MARGIN_KMH,
                minSpeed, maxSpeed, maxSteps);
        if (earned > boostLevel) return earned;

        int hysteresis = proportionalSteps(speedKmh + TARGET_MARGIN_KMH,
                minSpeed, maxSpeed, maxSteps);
        return hysteresis < boostLevel ? hysteresis : boostLevel;
    }

    /**
     * Advance one step toward the curve at {@code nowMs}, once the move has held for
     * {@link #HOLD_MS} and the last step is at least {@link #BASE_STEP_MS} ago.
     */
    public int advance(float speedKmh, long nowMs) {
        int target = targetBoost(speedKmh);
        int direction = Integer.compare(target, boostLevel);

        if (direction == 0) {
            pendingDirection = 0;
            return boostLevel;
        }

        // A new direction starts its hold timer.
        if (direction != pendingDirection) {
            pendingDirection = direction;
            pendingSince = nowMs;
            return boostLevel;
        }

        boolean held = nowMs - pendingSince >= HOLD_MS
                && nowMs - lastStepTime >= BASE_STEP_MS;
        if (!held) return boostLevel;

        boostLevel += direction;
        lastStepTime = nowMs;
        // While steps remain in the same direction the hold stays met, so later steps wait only
        // BASE_STEP_MS.
        if (boostLevel == target) pendingDirection = 0;
        return boostLevel;
    }
}
