package com.renvaren.dmd2launcher;

import static com.renvaren.dmd2launcher.MainTest.settle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The home's slots and the launcher's start, as a rider reaches them from Main (and the legacy start's
 *  map download): a favourite place, a second configured system widget, the stand-in's map files and
 *  the crash reports. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main")
public class LauncherSlotsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences profilePrefs() {
        return app.getSharedPreferences(app.getPackageName() + "_1_preferences", Context.MODE_PRIVATE);
    }

    private static ModulesController controllerOf(Main main) {
        return ReflectionHelpers.callInstanceMethod(main, "getModulesController");
    }

    /** Starts Main with the GPS on and fine location granted, so LocationDMD takes the fixes. */
    private ActivityController<Main> startWithGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(Main.class).setup();
    }

    /** Rides north at 12 m/s, one fix each step, letting the shell take each. */
    private void ride(int fixes) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < fixes; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(38.72 + i * 0.0002);
            l.setLongitude(-9.14);
            l.setSpeed(12f);
            l.setAccuracy(4f);
            l.setAltitude(50);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            settle(() -> false);
        }
    }

    private static View shown(View v, java.util.function.Predicate<View> match) {
        if (!v.isShown()) return null;
        View found = match.test(v) ? v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View in = shown(((ViewGroup) v).getChildAt(i), match);
                if (in != null) found = in;
            }
        }
        return found;
    }

    private static View shownView(Main main, int id) {
        return shown(main.getWindow().getDecorView(), v -> v.getId() == id);
    }

    private static View shownText(Main main, String text) {
        return shown(main.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void aFavouritePlacePickedAfterSomeFixesStartsTheNavigation() throws Exception {
        // Favourite apps (id 4) on the left, so the map is not on the home; favourite places (id 15) on
        // the right, and a saved place, Sintra Palace.
        profilePrefs().edit().putInt("main_left_widget_1", 4).putInt("main_right_widget_1", 15).commit();
        try (ActivityController<Main> controller = startWithGps()) {
            Main main = controller.get();
            MapInstance map = controllerOf(main).getMap().getMapInstance();
            assertTrue(settle(() -> map.mapInited));
            EntityLocations palace = new EntityLocations();
            palace.setTitle("Sintra Palace");
            palace.setLatitude(38.7976);
            palace.setLongitude(-9.3906);
            CompletableFuture.runAsync(() -> map.getDatabase().daoEntityLocations().insert(palace)).get();
            View places = main.findViewById(R.id.right_widget_container);
            assertTrue(settle(() -> places.findViewById(R.id.app1_icon) != null && places.findViewById(R.id.app1_icon).hasOnClickListeners()));
            // The empty slot offers My Locations; the rider picks the palace, rides a little, then taps it.
            places.findViewById(R.id.app1_icon).performClick();
            assertTrue(settle(() -> shownView(main, R.id.appsGrid) instanceof GridView && ((GridView) shownView(main, R.id.appsGrid)).getCount() == 1));
            ((GridView) shownView(main, R.id.appsGrid)).performItemClick(null, 0, 0);
            assertTrue(settle(() -> "Sintra Palace".contentEquals(((TextView) places.findViewById(R.id.app1_name)).getText())));
            ride(4);
            places.findViewById(R.id.app1_icon).performClick();
            assertTrue(settle(() -> map.getTripPlannerState()
                    || shownText(main, app.getString(R.string.map_navigation_selection_dialog_title)) != null));
        }
    }
}
