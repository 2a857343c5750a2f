package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.LocalHub;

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
}
