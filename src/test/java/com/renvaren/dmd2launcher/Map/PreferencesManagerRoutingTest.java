package com.renvaren.dmd2launcher.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Routing settings (routing and navigate-to) stored by PreferencesManager and read back. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerRoutingTest {

    private Context context;
    private SharedPreferences app;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void routeChoicesStoredInOneProfileAreReadBackByANewManagerOfThatProfile() {
        PreferencesManager first = new PreferencesManager(context, app, "ride");
        first.setProfileMode(2);
        first.setAvoidTolls(true);
        first.setOffRoadDifficulty(3);
        first.setRoutingRecalDistance("500");
        first.setLastKnownCalculatedLat(45.123456789);

        PreferencesManager again = new PreferencesManager(context, app, "ride");
        assertEquals(2, again.getProfileMode());
        assertTrue(again.getAvoidTolls());
        assertFalse(again.getAvoidMotorways());
        assertEquals(3, again.getOffRoadDifficulty());
        assertEquals(500, again.getRoutingRecalDistance());
        assertEquals(45.123456789, again.getLastKnownCalculatedLat(), 0.0);

        PreferencesManager other = new PreferencesManager(context, app, "commute");
        assertEquals(0, other.getProfileMode());
        assertFalse(other.getAvoidTolls());
        // the recalculation distance is app-wide, not per profile
        assertEquals(500, other.getRoutingRecalDistance());
    }

    @Test
    public void recalculationDistanceDefaultsTo250AndRejectsText() {
        PreferencesManager prefs = new PreferencesManager(context, app, "ride");
        assertEquals(250, prefs.getRoutingRecalDistance());
        prefs.setRoutingRecalDistance("far");
        try {
            prefs.getRoutingRecalDistance();
            throw new AssertionError("non-numeric distance was accepted");
        } catch (NumberFormatException expected) {
            // stored text that is not a number is refused
        }
    }

    @Test
    public void lastCalculatedProfileKeepsItsOwnKeySeparateFromTheCurrentChoice() {
        PreferencesManager prefs = new PreferencesManager(context, app, "ride");
        prefs.setLastCalculatedProfile(1);
        prefs.setProfileMode(4);
        assertEquals(1, prefs.getLastCalculatedProfile());
        assertEquals(4, prefs.getProfileMode());
        prefs.setLastKnownCalculatedLng(7.5);
        assertEquals(0.0, prefs.getLastKnownCalculatedLat(), 0.0);
        assertEquals(7.5, prefs.getLastKnownCalculatedLng(), 0.0);
    }
}
