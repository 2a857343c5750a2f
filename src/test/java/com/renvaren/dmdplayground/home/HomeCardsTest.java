package com.renvaren.dmdplayground.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.devices.fuel.FuelSimulator;
import com.renvaren.dmdplayground.home.views.HomeRowStore;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 65 from MainActivity's start: the HOME tab shows the add-on cards the rider chose, fed by the saved devices. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HomeCardsTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void homeTabShowsTheChosenCardsFedByTheSavedFuelSimulator() {
        Context app = RuntimeEnvironment.getApplication();
        new FuelSimulator(app).setCapacityKm(300);
        new DeviceStore(app).addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.FUEL_SIMULATOR, "Fuel", ""));
        HomeRowStore.setCustomCards(app, true);
        HomeRowStore.setCards(app, Arrays.asList(HomeRowStore.HomeAddon.TRIP, HomeRowStore.HomeAddon.MEDIA),
                Arrays.asList(HomeRowStore.HomeAddon.OBD, HomeRowStore.HomeAddon.FUEL));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreen screen = controller.get().moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.HOME);
        HomeLayout home = screen.home;

        ViewGroup left = (ViewGroup) home.getColumnFrame(1).getChildAt(0);
        assertEquals(2, left.getChildCount());
        assertSame(home.getMediaPanel().getRootView(), left.getChildAt(1));
        assertSame(home.getInfoPanel().getRootView(), home.getColumnFrame(2).getChildAt(0));
        // OBD has no card view: the right column holds the fuel card alone, and it follows the
        // DEVICES tab's simulator.
        ViewGroup right = (ViewGroup) home.getColumnFrame(3).getChildAt(0);
        assertEquals(1, right.getChildCount());
        assertTrue(right.isShown());
        screen.devices.fuel.setRemainingKm(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(right, UnitUtils.formatDistanceOrMilesParts(120)[0]));
    }

    @Test
    public void withoutCustomCardsTheColumnsKeepShortcutsMediaAndIndicators() {
        HomeRowStore.setCards(RuntimeEnvironment.getApplication(), Collections.singletonList(HomeRowStore.HomeAddon.TRIP),
                Collections.emptyList());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        HomeLayout home = controller.get().moduleManager.home;
        assertSame(home.getPlayerPanel().getView(), home.getColumnFrame(1).getChildAt(0));
        assertSame(home.getInfoPanel().getRootView(), home.getColumnFrame(3).getChildAt(0));
    }
}
