package com.renvaren.dmdplayground.devices.fuel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The fuel range drained by the bike's odometer, kept per profile across restarts. */
@RunWith(RobolectricTestRunner.class)
public class FuelSimulatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void odometerDrainsTheRangeAndTheLevelSurvivesARestart() {
        FuelSimulator fuel = new FuelSimulator(context);
        int[] changes = {0};
        fuel.addListener(() -> changes[0]++);
        fuel.setCapacityKm(300);
        fuel.onOdometerUpdate(10_000, 1);                  // first reading only anchors
        assertEquals(300, fuel.getRemainingKm(), 1e-6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        fuel.onOdometerUpdate(10_002.5, 1);
        assertEquals(297.5, fuel.getRemainingKm(), 1e-6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes[0] >= 2);

        FuelSimulator again = new FuelSimulator(context);
        assertEquals(297.5, again.getRemainingKm(), 1e-3);
        assertEquals(297.5 / 300, again.getRemainingFraction(), 1e-4);
    }

    @Test
    public void jumpsSessionChangesAndEmptyTankDoNotOverDrain() {
        FuelSimulator fuel = new FuelSimulator(context);
        fuel.setCapacityKm(100);
        fuel.onOdometerUpdate(500, 1);
        fuel.onOdometerUpdate(520, 1);                     // 20 km at once: re-anchored, level kept
        assertEquals(100, fuel.getRemainingKm(), 1e-6);
        fuel.onOdometerUpdate(5, 2);                       // new session (odometer set): anchors
        assertEquals(100, fuel.getRemainingKm(), 1e-6);
        fuel.onOdometerUpdate(4, 2);                       // backwards: re-anchored
        assertEquals(100, fuel.getRemainingKm(), 1e-6);
        fuel.setRemainingKm(1.0);
        fuel.onOdometerUpdate(4.9, 2);
        assertEquals(0.1, fuel.getRemainingKm(), 1e-6);
        fuel.onOdometerUpdate(5.8, 2);
        assertEquals("bottoms out at empty", 0, fuel.getRemainingKm(), 0);
        fuel.setRemainingKm(500);
        assertEquals("capped at capacity", 100, fuel.getRemainingKm(), 0);
        fuel.reset();
        assertFalse(fuel.hasCapacity());
    }

    @Test
    public void plausibleJumpGrowsWithElapsedTime() {
        assertTrue(PlausibilityCheck.isPlausibleJump(1.0, 0));
        assertFalse(PlausibilityCheck.isPlausibleJump(1.01, 5_000));
        assertTrue(PlausibilityCheck.isPlausibleJump(3.0, 30_000));
        assertFalse(PlausibilityCheck.isPlausibleJump(0, 30_000));
    }
}
