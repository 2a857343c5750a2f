package com.renvaren.dmdplayground.recording;

import static org.junit.Assert.assertEquals;

import com.renvaren.dmdplayground.recording.StationaryGate.Verdict;

import org.junit.Test;

/** While stopped the recorder keeps the first slow point and drops the rest; no speed never counts as slow. */
public class StationaryGateTest {

    @Test
    public void keepsTheStopPointThenDropsUntilMovingAgain() {
        StationaryGate gate = new StationaryGate();
        assertEquals(Verdict.TRAVEL, gate.judge(true, 10f));
        assertEquals(Verdict.STOP, gate.judge(true, 0.5f));
        assertEquals(Verdict.DROP, gate.judge(true, 0.2f));
        assertEquals(Verdict.TRAVEL, gate.judge(false, 0f));
        assertEquals(Verdict.STOP, gate.judge(true, 1.3f));   // 4.7 km/h is still slow
        assertEquals(Verdict.TRAVEL, gate.judge(true, 1.4f));
    }
}
