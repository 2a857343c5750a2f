package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.renvaren.dmdplayground.utils.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map opens through MapModule, as MapScreen makes it. */
@RunWith(RobolectricTestRunner.class)
public class MapModuleTest {

    private static MapModule open(Activity activity) throws InterruptedException {
        // VTM's native library is not loaded on this JVM (see FollowModesTest).
        Parameters.THREADED_INIT = true;
        // As the program's start does before the map is made.
        DisplayUtils.init(activity);
        MapModule module = new MapModule(activity, true);
        // Tile setup runs on the module's background thread, then the layers on the main thread.
        for (int i = 0; i < 100 && !module.isMapReady(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return module;
    }

    @Test
    public void mapOpensAtTheSavedPositionWithFollowSystemAndKeepsItOnPause() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putLong("map_last_lat", Double.doubleToRawLongBits(45.5))
                .putLong("map_last_lon", Double.doubleToRawLongBits(6.25))
                .putInt("map_last_zoom", 10)
                .apply();

        MapModule module = open(activity);
        assertTrue(module.isMapReady());
        MapPosition pos = module.getMapController().getMapPosition();
        assertEquals(45.5, pos.getLatitude(), 1e-6);
        assertEquals(6.25, pos.getLongitude(), 1e-6);
        assertEquals(10, pos.getZoomLevel());
        assertNotNull(module.getMapView());
        assertNotNull(module.getFollowManager());
        assertNotNull(module.getFollowButton());
        assertNotNull(module.getActiveGroupButton());
        assertFalse(module.getShortcutButtons().isEmpty());

        module.resume();
        module.getMapController().setMapPosition(40.0, -3.5, 1 << 12);
        module.pause();
        module.saveMapPosition();
        module.destroy();
        assertFalse(module.isMapReady());

        MapModule reopened = open(activity);
        assertEquals(40.0, reopened.getMapController().getMapPosition().getLatitude(), 1e-6);
        reopened.destroy();
    }

    @Test
    public void implausibleSavedPositionFallsBackToTheLocationHint() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE).edit()
                .putLong("map_last_lat", Double.doubleToRawLongBits(0.0))
                .putLong("map_last_lon", Double.doubleToRawLongBits(0.0))
                .apply();
        MapModule module = open(activity);
        android.location.Location hint = new android.location.Location("gps");
        hint.setLatitude(38.7);
        hint.setLongitude(-9.1);
        module.setLastLocation(hint);
        module.restoreMapPosition();
        assertEquals(38.7, module.getMapController().getMapPosition().getLatitude(), 1e-6);
        module.destroy();
    }
}
