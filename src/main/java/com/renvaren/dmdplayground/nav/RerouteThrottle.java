package com.renvaren.dmdplayground.nav;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.map.gpx.BackoffTimer;

/**
 * Reroute throttle guard: prevents runaway retries after failed route calculations.
 *
 * Tracks the last attempt timestamp and position, and throttles new attempts until
 * the rider has moved sufficiently far and enough time has passed.
 */
public final class RerouteThrottle {

    private static final int MAX_RETRIES = 3;
    private static final long MIN_REROUTE_INTERVAL_MS = 15_000L; // 15 seconds
    private static final float MIN_REROUTE_DISTANCE_M = 200.0f;  // 200 meters

    /** Measures the distance from the rider's position to a point. */
    public interface DistanceMeter {
        /** @return meters from the rider to (lat2,lon2) */
        float distanceTo(double lat2, double lon2);
    }

    public long lastAttemptMs = 0L;
    /**
     * NaN marks "no recorded attempt"; isThrottled never throttles then.
     */
    public double lastLat = Double.NaN;
    public double lastLon = Double.NaN;

    // Exponential backoff for failed attempts.
    public final BackoffTimer timer = new BackoffTimer();

    // Auto-retry circuit breaker: after MAX_RETRIES failures automatic retries
    // pause until the rider has moved AUTO_RETRY_REARM_DISTANCE_M from the
    // position where they paused.
    public int failures = 0;
    public double pausedLat = Double.NaN;
    public double pausedLon = Double.NaN;
    private static final float AUTO_RETRY_REARM_DISTANCE_M = 200.0f;

    /** Records the time and position of a reroute attempt. */
    public void recordAttempt(long nowMs, double lat, double lon) {
        // From here on, isThrottled needs both 15 s and 200 m before the next attempt.
        this.lastAttemptMs = nowMs;
        this.lastLat = lat;
        this.lastLon = lon;
    }

    @NonNull public BackoffTimer getTimer() { return timer; }

    public void recordPause(double lat, double lon) {
        // The only way to set a pause point for shouldRetry to re-arm from; pauseRetries does not
        // set one.
        this.pausedLat = lat;
        this.pausedLon = lon;
    }

    /** Disarm the auto-retry circuit breaker and wipe its state (and the backoff schedule). */
    public void resetState() {
        this.failures = 0;
        // The last attempt's time and position are not touched.
        this.timer.reset();
        this.pausedLat = Double.NaN;
        this.pausedLon = Double.NaN;
    }

    /** Records a failure with the backoff timer and returns its delay. Moves
     *  {@link #lastAttemptMs} to {@code nowMs} only when it already holds a recorded time;
     *  0 means "no prior attempt" and stays as it is. */
    public long elapsedSince(long nowMs) {
        // recordFailure gets the previous attempt time, before it is moved to nowMs.
        long delay = timer.recordFailure(lastAttemptMs, nowMs);
        if (lastAttemptMs > 0) {
            lastAttemptMs = nowMs;
        }
        return delay;
    }

    /**
     * Forgets the last attempt's time and position and resets the backoff timer, so the
     * next deviation may reroute at once.
     */
    public void clearAttempts() {
        // failures and the pause point stay as they are.
        this.lastAttemptMs = 0L;
        this.lastLat = Double.NaN;
        this.lastLon = Double.NaN;
        timer.reset();
    }

    /**
     * Marks the retry budget as used up; automatic retries stay paused until the rider
     * moves {@link #AUTO_RETRY_REARM_DISTANCE_M} from the paused position (see
     * {@link #shouldRetry}).
     */
    public void pauseRetries() {
        // Without recordPause, pausedLat stays NaN and shouldRetry returns false until resetState.
        this.failures = MAX_RETRIES;
    }

    /**
     * Track consecutive failures and re-arm on rider movement past the
     * threshold. After MAX attempts on the same position the breaker
     * trips and stops auto-retries until the rider moves AUTO_RETRY_REARM_DISTANCE_M.
     * Returns true when the caller is allowed to fire one more attempt;
     * increments the failure counter as a side effect so retries can't
     * exceed the budget.
     *
     * @param now       current time (ms) used for the throttle / backoff window checks
     * @param geo       position helper for measuring rider movement against the throttle window
     * @param currentLat current rider latitude — snapshotted as the pause point when the breaker trips
     * @param currentLon current rider longitude
     */
    public boolean shouldRetry(long now, DistanceMeter geo, double currentLat, double currentLon) {
        // Backoff window still open? Then no retry — no failure charge, no pause.
        if (timer.isBackingOff(now)) return false;
        // Probe without logging; a throttled call charges no failure either.
        if (isThrottled(now, geo, false)) return false;

        // Re-arm path: once the rider has moved far enough from the paused
        // position, start a fresh budget.
        if (failures >= MAX_RETRIES) {
            if (Double.isNaN(pausedLat)) return false; // not paused
            if (geo.distanceTo(pausedLat, pausedLon) < AUTO_RETRY_REARM_DISTANCE_M) {
                return false;
            }
            android.util.Log.d("NAV", "Rider moved since the retry budget ran out \u2014 re-arming");
            failures = 0;
            pausedLat = Double.NaN;
            pausedLon = Double.NaN;
        }

        // The call that reaches MAX_RETRIES is still allowed: with 3, the third call returns true
        // and stores the pause point, and the fourth returns false.
        failures++;
        if (failures >= MAX_RETRIES) {
            pausedLat = currentLat;
            pausedLon = currentLon;
            android.util.Log.w("NAV", "Initial nav calc failed " + failures
                    + "x \u2014 pausing auto-retry until the rider moves");
        }
        return true;
    }

    /**
     * Returns true if this off-route detection should be ignored due to throttle.
     * Throttled if EITHER condition is true:
     *   - Distance from last attempt < MIN_REROUTE_DISTANCE_M
     *   - Time since last attempt < MIN_REROUTE_INTERVAL_MS
     *
     * @param now           current time in ms
     * @param geo           position helper for measuring rider movement
     * @param logThrottled  true to Log.d on throttle hits; false for probe calls (e.g. from
     *                      {@link #shouldRetry}).
     */
    public boolean isThrottled(long now, DistanceMeter geo, boolean logThrottled) {
        // A zero time or NaN position counts as no prior attempt.
        if (lastAttemptMs <= 0 || Double.isNaN(lastLat)) {
            return false; // First attempt, never throttled
        }

        float distM = geo.distanceTo(lastLat, lastLon);
        long elapsed = now - lastAttemptMs;
        boolean tooClose = distM < MIN_REROUTE_DISTANCE_M;
        boolean tooSoon  = elapsed < MIN_REROUTE_INTERVAL_MS;

        // 20 s and 150 m since the last attempt throttles as too close; 10 s and 500 m as too
        // soon.
        if (tooSoon || tooClose) {
            if (logThrottled) {
                android.util.Log.d("NAV", "Reroute throttled"
                        + " \u2014 " + (int) distM + "m and " + elapsed + "ms since last attempt"
                        + (tooSoon  ? " [too soon]"  : "")
                        + (tooClose ? " [too close]" : ""));
            }
            return true; // Either condition met -> throttle
        }
        return false;
    }
}
