package com.renvaren.dmdplayground.nav;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Off-route reroute throttling and the auto-retry budget. */
@RunWith(RobolectricTestRunner.class)
public class RerouteThrottleTest {
    private float metres;
    private final RerouteThrottle.DistanceMeter geo = (lat, lon) -> metres;

    @Test
    public void throttlesUntilBothTimeAndDistanceHavePassed() {
        RerouteThrottle throttle = new RerouteThrottle();
        metres = 0f;
        assertFalse("first attempt", throttle.isThrottled(1_000L, geo, true));
        throttle.recordAttempt(1_000L, 45.0, 7.0);
        metres = 500f;
        assertTrue("too soon", throttle.isThrottled(11_000L, geo, true));
        metres = 150f;
        assertTrue("too close", throttle.isThrottled(21_000L, geo, true));
        metres = 250f;
        assertFalse(throttle.isThrottled(21_000L, geo, true));
        throttle.clearAttempts();
        metres = 0f;
        assertFalse("cleared", throttle.isThrottled(22_000L, geo, true));
    }

    @Test
    public void retryBudgetPausesAndRearmsAfterTheRiderMoves() {
        RerouteThrottle throttle = new RerouteThrottle();
        metres = 0f;
        assertTrue(throttle.shouldRetry(1L, geo, 45.0, 7.0));
        assertTrue(throttle.shouldRetry(2L, geo, 45.0, 7.0));
        assertTrue("the third call is still allowed", throttle.shouldRetry(3L, geo, 45.0, 7.0));
        assertFalse("budget used up", throttle.shouldRetry(4L, geo, 45.0, 7.0));
        metres = 199f;
        assertFalse(throttle.shouldRetry(5L, geo, 45.0, 7.0));
        metres = 201f;
        assertTrue("moved away from the pause point", throttle.shouldRetry(6L, geo, 45.01, 7.0));
    }

    @Test
    public void backoffBlocksRetriesAfterSpacedFailures() {
        RerouteThrottle throttle = new RerouteThrottle();
        throttle.recordAttempt(1_000L, 45.0, 7.0);
        metres = 1_000f;
        long delay = throttle.elapsedSince(100_000L);
        assertTrue(delay == 300_000L);
        assertFalse(throttle.shouldRetry(200_000L, geo, 45.0, 7.0));
        assertTrue(throttle.shouldRetry(400_001L, geo, 45.0, 7.0));
    }
}
