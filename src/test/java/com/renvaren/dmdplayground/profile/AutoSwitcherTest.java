package com.renvaren.dmdplayground.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The auto-switcher's rules (its run from the start is in V4FeaturesStartTest): no switch countdown while riding; an unnamed slot
 *  is never activated. */
@RunWith(RobolectricTestRunner.class)
public class AutoSwitcherTest {

    final Context app = RuntimeEnvironment.getApplication();
    ProfileManager pm;
    Integer countdownSlot;
    String notice;

    final AutoSwitcher.SwitchHost host = new AutoSwitcher.SwitchHost() {
        @Override public boolean isBusy() { return false; }
        @Override public boolean isLocked() { return false; }
        @Override public boolean isAutoSwitchAllowed() { return true; }
        @Override public void switchToSlot(int slot) { pm.setActiveSlot(slot); }
        @Override public void showCountdown(int slot, String name, String detail) { countdownSlot = slot; }
        @Override public void clearCountdown() { countdownSlot = null; }
        @Override public void showNotice(String message) { notice = message; }
        @Override public boolean isExcluded(String address) { return false; }
    };

    @Before
    public void setUp() {
        ProfileManager.instance = null;
        pm = ProfileManager.getInstance(app);
        Profile track = new Profile(1);
        track.setName("Track");
        pm.saveProfile(track);
        new ProfileStore(app).save("AA:BB:CC:DD:EE:FF", true, 1, "Helmet");
    }

    @Test
    public void whileRidingItWaitsAndSaysSoInsteadOfCountingDown() {
        AutoSwitcher switcher = new AutoSwitcher(app, new Handler(Looper.getMainLooper()), host);
        switcher.onSpeedSample(60f);
        switcher.onConnection("AA:BB:CC:DD:EE:FF", null, true);
        ShadowLooper.idleMainLooper();
        assertNull(countdownSlot);
        assertEquals("Waiting for Helmet to connect (Track)", notice);
        assertEquals(0, pm.getActiveSlot());
        switcher.stop();
    }

    @Test
    public void anIdlePauseDropsTheCountdownAndTheResumeSwitchesAfterAll() {
        AutoSwitcher switcher = new AutoSwitcher(app, new Handler(Looper.getMainLooper()), host);
        switcher.onConnection("AA:BB:CC:DD:EE:FF", null, true);
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(1), countdownSlot);

        switcher.pause();
        assertNull(countdownSlot);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(countdownSlot);

        switcher.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(1), countdownSlot);
        switcher.evaluateSwitch();
        assertEquals(1, pm.getActiveSlot());
        switcher.stop();
    }

    @Test
    public void anUnnamedSlotIsNeverActivated() {
        pm.clearSlot(1);
        pm.setActiveSlot(1);
        assertEquals(0, pm.getActiveSlot());
    }
}
