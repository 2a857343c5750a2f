package com.renvaren.dmdplayground.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sustained-speed alarm fires after 30 s over the limit, repeats and clears. */
public class SustainedSpeedAlarmTest {

    static final class Recorder implements SustainedSpeedAlarm.Listener {
        int alarms, clears;
        @Override public void onAlarm(float kph) { alarms++; }
        @Override public void onClear() { clears++; }
    }

    @Test
    public void firesAfterThirtySecondsRepeatsEveryFiveMinutesAndClearsBelowTheLimit() {
        Recorder r = new Recorder();
        SustainedSpeedAlarm a = new SustainedSpeedAlarm(r);
        a.update(0, 110f, 100f);
        a.update(29_999, 110f, 100f);
        assertEquals(0, r.alarms);
        a.update(30_000, 110f, 100f);
        assertEquals(1, r.alarms);
        a.update(30_000 + 5 * 60_000L, 105f, 100f);
        assertEquals(2, r.alarms);
        a.update(400_000, 98f, 100f);        // not 3 below yet
        assertTrue(a.alarming);
        a.update(401_000, 97f, 100f);
        assertEquals(1, r.clears);
    }

    @Test
    public void aTickAtTheLimitOrAnUnknownSpeedRestartsTheStreak() {
        Recorder r = new Recorder();
        SustainedSpeedAlarm a = new SustainedSpeedAlarm(r);
        a.update(0, 110f, 100f);
        a.update(20_000, Float.NaN, 100f);
        a.update(25_000, 110f, 100f);
        a.update(40_000, 110f, 100f);
        assertEquals(0, r.alarms);
    }
}
