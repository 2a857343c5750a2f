package com.renvaren.dmdplayground.hub.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.ResourceIds2;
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

import standin.server.TestServer;

/** From MainActivity's start: the hub's "live" tile lists the rides on air, and a ride opens on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class LivePaneTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        TestServer.stop();
    }

    private static GpxFile file(MapScreen screen, String name) {
        for (GpxFile f : screen.gpxStore.getAllFiles()) if (name.equals(f.getName())) return f;
        return null;
    }

    @Test
    public void theLiveTileListsRidesOnAirAndARideOpensOnTheMap() throws Exception {
        Parameters.THREADED_INIT = true;
        TestServer.start();
        // Bo shares a listed live trip with the hub from his device; this rider is signed in here.
        LiveApiTest.shareTrip("Alps crossing", "\"lat\":46.6,\"lon\":8.2");
        TestServer.signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MapScreen screen = activity.moduleManager;

        screen.enterHubMode();
        for (com.renvaren.dmdplayground.hub.HubMenuView.Tile t : screen.hubMenu.tiles)
            if (t.label.getText().toString().equals(activity.getString(ResourceIds2.title_leds_page_live))) t.container.performClick();
        assertNotNull(screen.livePane);
        View page = screen.livePane.getView();
        assertSame(page, activity.chromeHelper.getPrimaryPanel().getChildAt(0));
        TestServer.await(() -> ViewSearch.text(page, "Alps crossing") != null);

        // All riders: each live rider's position as a pin.
        ViewSearch.text(page, "All live riders on the map").performClick();
        GpxFile riders = file(screen, "Live rides");
        assertEquals("Bo", riders.getWaypoints().get(0).getName());

        // The ride: its trail as a track and the rider now as a pin, on the map.
        ((View) ViewSearch.text(page, "Alps crossing").getParent().getParent()).performClick();
        TestServer.await(() -> file(screen, "Alps crossing") != null);
        GpxFile ride = file(screen, "Alps crossing");
        assertNotNull(ride);
        assertEquals(1, ride.getTracks().size());
        assertEquals("the three positions sent", 3, ride.getTracks().get(0).getSegments().get(0).size());
        assertEquals("Bo", ride.getWaypoints().get(0).getName());
        assertEquals(BottomNavView.Tab.MAP, screen.getCurrentTab());
    }
}
