package com.renvaren.dmdplayground.devices.powerbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the PowerBox sync and C2 input rest on. */
public class PowerBoxRulesTest {

    @Test
    public void c2RunsItsFunctionOnlyOnAKnownEdge() {
        assertEquals(1, PowerBoxRules.computeMode(0, true, 1, 4));
        assertEquals(4, PowerBoxRules.computeMode(1, false, 1, 4));
        assertEquals(0, PowerBoxRules.computeMode(1, true, 1, 4));   // no change
        assertEquals(0, PowerBoxRules.computeMode(-1, true, 1, 4));  // nothing stored yet
    }

    @Test
    public void profileMatchLeavesOutTheSwitchC2Drives() {
        int ignore = PowerBoxRules.computeVoltage(0, 3, 2);
        assertEquals(0b10, ignore);
        assertTrue(PowerBoxRules.matchesMasked(0b111, false, 0b101, false, ignore));
        assertFalse(PowerBoxRules.matchesMasked(0b111, false, 0b101, false, 0));
        assertFalse(PowerBoxRules.matchesMasked(0b101, true, 0b101, false, ignore));
        assertEquals(0, PowerBoxRules.computeVoltage(1, 2, 2));
    }

    @Test
    public void syncTakesOnlyTheNewerPartsOfTheSameRiderSlot() {
        PowerBoxRules.TransitionFlags f = PowerBoxRules.buildTransition(0, 10, 20, 30, 0, 11, 20, 29);
        assertTrue(f.rising);
        assertFalse(f.falling);
        assertFalse(f.increased);
        assertTrue(f.changed);   // our C2 state is newer: sent back
        PowerBoxRules.TransitionFlags other = PowerBoxRules.buildTransition(0, 10, 20, 30, 1, 99, 99, 99);
        assertFalse(other.rising || other.falling || other.increased || other.changed);
        assertEquals(101, PowerBoxRules.nextTimestamp(50, 100));
    }
}
