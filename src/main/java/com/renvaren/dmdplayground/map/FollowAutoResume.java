package com.renvaren.dmdplayground.map;

/**
 * Auto re-engage gate for the map's follow mode, isolated for unit testing.
 *
 * After the user pans away, reel follow back in only once the moving gate
 * (sustained speed + open gate) has been met long enough AND we've been quiet
 * past the last pan by the quiet window.
 *
 * Pure state machine, no Android/GPS dependencies.
 */
final class FollowAutoResume {

    /** Speed must have been continuously above the threshold this long before we may resume. */
    static final long MOVING_MS = 3_000;
    /** After the gate opens or the user's last pan, stay detached at least this long. */
    static final long QUIET_MS = 10_000;
    /** Moving-gate speed threshold. */
    static final float MIN_SPEED_MS = 1.388889f;

    /**
     * 0 is used as the "unset" marker, so callers must pass timestamps above 0.
     */
    private long gateOpenSinceMs;   // 0 = gate currently closed
    private long movingSinceMs;     // 0 = not moving

    /**
     * Feed one GPS fix while the user is detached from follow. Returns true exactly
     * once, on the fix that should reel follow back in.
     *
     * @param now          time in ms
     * @param speedMs      effective speed for the moving gate
     * @param gateOpen     whether resuming is currently allowed
     * @param lastPanEndMs last user pan end (0 if none)
     */
    boolean onFix(long now, float speedMs, boolean gateOpen, long lastPanEndMs) {
        // Closing the gate resets its timer; dropping below the speed threshold resets the moving timer.
        if (!gateOpen) gateOpenSinceMs = 0; else if (gateOpenSinceMs == 0) gateOpenSinceMs = now;
        // 1.388889 m/s is 5 km/h.
        if (speedMs < MIN_SPEED_MS) movingSinceMs = 0; else if (movingSinceMs == 0) movingSinceMs = now;

        if (gateOpenSinceMs == 0 || movingSinceMs == 0) return false;       // gate closed or not moving
        if (now - movingSinceMs < MOVING_MS) return false;                   // moving-dwell not met
        // The quiet window counts from whichever came later, the gate opening or the last pan.
        // Example: gate open at 5 000 and pan ended at 8 000 means no resume before 18 000, even
        // though the moving dwell was met at 8 000.
        if (now - Math.max(gateOpenSinceMs, lastPanEndMs) < QUIET_MS) return false; // not quiet long enough
        // Clearing both timers makes this fire only once. If the caller keeps feeding fixes, both
        // timers start over.
        reset();
        return true;
    }

    /** Clear the timers so the next gate cycle re-dwells. */
    void reset() {
        gateOpenSinceMs = 0;
        movingSinceMs = 0;
    }
}
