package com.renvaren.dmdplayground.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Speed-dependent volume boost. */
public class BoostCalculatorTest {

    @Test
    public void boostFollowsTheSpeedCurve() {
        assertEquals(0, BoostCalculator.proportionalSteps(50f, 50f, 120f, 3));
        assertEquals(2, BoostCalculator.proportionalSteps(85f, 50f, 120f, 3));
        assertEquals(3, BoostCalculator.proportionalSteps(130f, 50f, 120f, 3));
        assertEquals(3, BoostCalculator.proportionalSteps(51f, 50f, 50f, 3));
    }

    @Test
    public void aStepWaitsOutItsHoldAndTheLevelHoldsInsideTheMargin() {
        BoostCalculator c = new BoostCalculator(50f, 120f, 3);
        long t = 1_000_000L;
        assertEquals(0, c.advance(130f, t));            // starts the hold
        assertEquals(0, c.advance(130f, t + 10));       // still holding
        int raised = c.advance(130f, t + 60_000);
        assertEquals(1, raised);                        // one step at a time
        // Just below the speed that earned the level it is kept (hysteresis).
        c.boostLevel = 2;
        assertEquals(2, c.targetBoost(100f));
    }
}
