package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.LocalHub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The root package's hub handlers reached from MainActivity's start (the hub answers on this machine: LocalHub). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubHandlersStartTest {

    private LocalHub hub;

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
    }

    @After
    public void tearDown() throws Exception {
        hub.stop();
    }

    /** Job 43: the places a signed-in start syncs from the hub are pinned on the map (their photos
     *  fetched for the pins), but those the rider hides;
     *  once the hub's next sync hides them all, no pin stays. */
    @Test
    public void theSyncedHubPlacesShownOnTheMapArePinned() throws Exception {
        hub.answers.put("/api/ios/sync-cursor", new Object[] {200,
                "{\"success\":true,\"data\":{\"cursor\":{\"locations\":3}}}"});
        hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"locations\":["
                + "{\"id\":\"s1\",\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4,\"updated_at\":\"2024-05-01T10:00:00Z\","
                + "\"thumbnail\":\"" + hub.url("/img/t1.jpg") + "\"},"
                + "{\"id\":\"s2\",\"title\":\"Old camp\",\"latitude\":46.6,\"longitude\":8.5,\"show_on_map\":false,"
                + "\"updated_at\":\"2024-05-01T10:00:00Z\"}]}"});
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            LocalHub.await(() -> screen.gpxLayers.getHubLocationMarkerLayer() != null
                    && screen.gpxLayers.getHubLocationMarkerLayer().size() > 0);
            ItemizedLayer pins = screen.gpxLayers.getHubLocationMarkerLayer();
            assertEquals(1, pins.size());
            assertEquals("Pass top", ((MarkerItem) pins.getItemList().get(0)).getTitle());
            LocalHub.await(() -> hub.hits.containsKey("/img/t1.jpg")); // the pin's photo is fetched
            assertTrue(hub.hits.containsKey("/img/t1.jpg"));

            hub.answers.put("/api/ios/sync-cursor", new Object[] {200,
                    "{\"success\":true,\"data\":{\"cursor\":{\"locations\":4}}}"});
            hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"locations\":["
                    + "{\"id\":\"s1\",\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4,\"show_on_map\":false,"
                    + "\"updated_at\":\"2024-05-02T10:00:00Z\"}]}"});
            screen.hubCursor.fetchOnce();
            LocalHub.await(() -> screen.gpxLayers.getHubLocationMarkerLayer() == null);
            assertNull(screen.gpxLayers.getHubLocationMarkerLayer());
        }
    }
}
