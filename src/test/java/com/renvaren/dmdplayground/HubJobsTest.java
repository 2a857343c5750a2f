package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.Place;

import org.json.JSONObject;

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

/** The hub's background jobs from MainActivity's start: a signed-in start keeps the hub's places.
 *  The hub answers on this machine (LocalHub). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubJobsTest {

    private LocalHub hub;

    @Before
    public void setUp() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
    }

    @After
    public void tearDown() throws Exception {
        hub.stop();
    }

    /** Job 43: signed in, the start polls the hub's sync cursor; the moved "locations" cursor syncs the places. */
    @Test
    public void signedInStartSyncsTheHubPlacesWhenTheirCursorMoves() throws Exception {
        hub.answers.put("/api/ios/sync-cursor", new Object[] {200,
                "{\"success\":true,\"data\":{\"cursor\":{\"locations\":3}}}"});
        hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"locations\":[{\"id\":\"s1\","
                + "\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4,\"updated_at\":\"2024-05-01T10:00:00Z\"}]}"});
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            LocalHub.await(() -> screen.hubLocationStore.getByServerId("s1") != null);
            assertEquals("Pass top", screen.hubLocationStore.getByServerId("s1").getTitle());
        }
    }

    /** Job 43: a place quick-saved with a preset is stored under a local id, uploaded and kept under the hub's id. */
    @Test
    public void aQuickSavedPlaceIsStoredAndUploadedToTheHub() throws Exception {
        hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"data\":{\"id\":\"L9\"}}"});
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openLocation(46.5, 8.4);
            View panel = screen.quickSavePanel.getView();
            button(panel, "Camp").performClick();
            button(panel, "Save").performClick();
            assertNull(screen.quickSavePanel);
            LocalHub.await(() -> screen.hubLocationStore.getByServerId("L9") != null);
            Place saved = screen.hubLocationStore.getByServerId("L9");
            assertEquals("Camp", saved.getTitle());
            assertEquals("Wild Camping Spot", saved.getRawMainCategory());
            JSONObject sent = new JSONObject(hub.bodies.get("/api/ios/my-locations"));
            assertEquals("create", sent.getString("action"));
            assertEquals(46.5, sent.getDouble("latitude"), 1e-9);
            assertEquals("Wild Camping Spot", sent.getString("main_category"));
        }
    }

    /** Job 43's queue: a place saved while the network is lost waits, and goes up once the network is back. */
    @Test
    public void aPlaceSavedOfflineIsUploadedWhenTheNetworkComesBack() throws Exception {
        hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"data\":{\"id\":\"L7\"}}"});
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            ConnectivityManager cm = controller.get().getSystemService(ConnectivityManager.class);
            assertTrue(shadowOf(cm).getNetworkCallbacks().contains(screen.uploadsNetwork));
            screen.uploadsNetwork.onLost(null);
            LocalHub.await(() -> true);
            screen.openLocation(46.5, 8.4);
            button(screen.quickSavePanel.getView(), "Save").performClick();
            LocalHub.await(() -> true);
            assertNull(hub.hits.get("/api/ios/my-locations"));
            screen.uploadsNetwork.onAvailable(null);
            LocalHub.await(() -> screen.hubLocationStore.getByServerId("L7") != null);
            assertEquals("Saved place", screen.hubLocationStore.getByServerId("L7").getTitle());
        }
    }

    private static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
