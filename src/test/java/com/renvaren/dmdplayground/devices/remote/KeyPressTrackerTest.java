package com.renvaren.dmdplayground.devices.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Learning a remote key as a press, a long press or a double tap. */
public class KeyPressTrackerTest {

    @Test
    public void shortTapFiresPressButNotLongPress() {
        KeyPressTracker t = new KeyPressTracker();
        t.arm(3, KeyPressTracker.PressType.PRESS, 0);
        assertFalse(t.handleEvent(true, 3, 100));
        assertTrue(t.handleEvent(false, 3, 899));
        assertFalse("firing disarms", t.isArmed(900));

        t.arm(3, KeyPressTracker.PressType.LONG_PRESS, 1000);
        t.handleEvent(true, 3, 1000);
        assertFalse(t.handleEvent(false, 3, 1799));
    }

    @Test
    public void holdOfEightHundredMillisIsALongPress() {
        KeyPressTracker t = new KeyPressTracker();
        t.arm(2, KeyPressTracker.PressType.LONG_PRESS, 0);
        t.handleEvent(true, 2, 1000);
        assertTrue(t.handleEvent(false, 2, 1800));
    }

    @Test
    public void doubleTapFiresOnSecondPressWithinThreeHundredMillis() {
        KeyPressTracker t = new KeyPressTracker();
        t.arm(1, KeyPressTracker.PressType.DOUBLE_TAP, 0);
        t.handleEvent(true, 1, 800);
        t.handleEvent(false, 1, 1000);
        assertTrue(t.handleEvent(true, 1, 1300));

        t.arm(1, KeyPressTracker.PressType.DOUBLE_TAP, 2000);
        t.handleEvent(true, 1, 2000);
        t.handleEvent(false, 1, 2100);
        assertFalse("too late", t.handleEvent(true, 1, 2401));
        t.handleEvent(false, 1, 3300);                 // a long hold clears the window
        assertFalse(t.handleEvent(true, 1, 3400));
    }

    @Test
    public void otherSlotsBadArmsAndExpiredArmsAreIgnored() {
        KeyPressTracker t = new KeyPressTracker();
        t.arm(1, KeyPressTracker.PressType.PRESS, 0);
        t.handleEvent(true, 2, 10);
        assertFalse(t.handleEvent(false, 2, 20));
        assertFalse("release without press", t.handleEvent(false, 1, 30));
        t.arm(0, KeyPressTracker.PressType.PRESS, 0);
        assertFalse(t.isArmed(1));
        t.arm(1, KeyPressTracker.PressType.PRESS, 0);
        assertFalse("four hours later", t.isArmed(4L * 3600_000L + 1));
    }
}
