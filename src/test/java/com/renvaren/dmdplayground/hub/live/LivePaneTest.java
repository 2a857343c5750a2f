package com.renvaren.dmdplayground.hub.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.views.BottomNavView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 48 from MainActivity's start: the hub's "live" tile lists the rides on air, and a ride opens on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class LivePaneTest {

    private LocalHub hub;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (hub != null) hub.stop();
    }

    private static GpxFile file(MapScreen screen, String name) {
        for (GpxFile f : screen.gpxStore.getAllFiles()) if (name.equals(f.getName())) return f;
        return null;
    }

    @Test
    public void theLiveTileListsRidesOnAirAndARideOpensOnTheMap() throws Exception {
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
        hub.handler = (path, headers) -> {
            if (path.endsWith("/planner-session")) return new Object[] {200, "{\"success\":true,\"data\":{\"session_id\":\"s1\"}}"};
            if (path.equals("/api/trip-directory.php")) return new Object[] {200, "{\"live\":[{\"token\":\"t1\",\"title\":\"Alps crossing\","
                    + "\"state\":\"live\",\"rider\":{\"name\":\"Anna\"},\"position\":{\"lat\":46.6,\"lon\":8.2}}]}"};
            if (path.equals("/api/trip-live.php")) return new Object[] {200, "{\"trip\":{\"title\":\"Alps crossing\",\"state\":\"live\","
                    + "\"rider\":{\"name\":\"Anna\"}},\"position\":{\"lat\":46.6,\"lon\":8.2},"
                    + "\"trail\":[[10,46.5,8.1],[20,46.55,8.15],[30,46.6,8.2]]}"};
            return null;
        };
        LocalHub.signIn("u1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MapScreen screen = activity.moduleManager;

        LocalHub.tapTile(screen, ResourceIds2.title_leds_page_live);
        assertNotNull(screen.livePane);
        View page = screen.livePane.getView();
        assertSame(page, activity.chromeHelper.getPrimaryPanel().getChildAt(0));
        LocalHub.await(() -> ViewSearch.text(page, "Alps crossing") != null);

        // All riders: each live rider's position as a pin.
        ViewSearch.text(page, "All live riders on the map").performClick();
        GpxFile riders = file(screen, "Live rides");
        assertEquals("Anna", riders.getWaypoints().get(0).getName());

        // The ride: its trail as a track and the rider now as a pin, on the map.
        ((View) ViewSearch.text(page, "Alps crossing").getParent().getParent()).performClick();
        LocalHub.await(() -> file(screen, "Alps crossing") != null);
        GpxFile ride = file(screen, "Alps crossing");
        assertNotNull(ride);
        assertEquals(1, ride.getTracks().size());
        assertEquals("Anna", ride.getWaypoints().get(0).getName());
        assertEquals(BottomNavView.Tab.MAP, screen.getCurrentTab());
    }
}
