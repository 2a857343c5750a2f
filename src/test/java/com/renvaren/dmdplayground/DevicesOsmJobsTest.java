package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.map.MapButton;
import com.renvaren.dmdplayground.osm.FixDatabase;
import com.renvaren.dmdplayground.osm.OsmAccount;
import com.renvaren.dmdplayground.osm.OsmApiClient;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 43's devices and OSM jobs from MainActivity's start: the devices bar's layout and status buttons (job 53),
 *  a DJI camera connected and recording from the DEVICES tab (job 62), the OSM sign-in and a saved fix sent (job 66). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class DevicesOsmJobsTest {

    private ActivityController<MainActivity> controller;
    private MapScreen screen;

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get().moduleManager;
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private View shortcut(MapButton.MapButtonType type) {
        for (MapButton b : screen.mapShortcuts) if (b.type == type) return b.getView();
        throw new AssertionError(type + " not on the map");
    }

    @Test
    public void aRiderSignedInToOsmFromTheImprovePageSendsASavedPlaceFix() throws Exception {
        FixDatabase.instance = null;
        OsmApiClient.client = null;
        OsmAccount.cachedKey = null;
        OsmAccount.cachedToken = null;
        standin.server.StandIn osm = standin.server.TestServer.start();
        try {
            MainActivity activity = start();
            // Sign in: the browser's page, then its redirect back with the code (the stand-in hands a token for it).
            shortcut(MapButton.MapButtonType.IMPROVE_MAP).performClick();
            ViewSearch.text(screen.mapPanel(), activity.getString(R.string.osm_sign_in)).performClick();
            Uri signIn = shadowOf(activity).getNextStartedActivity().getData();
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.renvaren.dmd2launcher:/osm-oauth?code=c1&state="
                    + signIn.getQueryParameter("state"))));
            await(() -> ShadowToast.getLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), screen.improveMap.getTrackStore().isSignedIn());

            // A fuel station's fix from the point card's survey (diesel: yes), kept; the improve page sends it.
            MapScreen.handleFuelOrHours(screen, screen.mapPanel(), 46.52, 8.61, "Tamoil", "", "place_fuel", "fuel");
            ViewSearch.text(screen.mapPanel(), activity.getString(ResourceIds2.fuelSurveyYes)).performClick();
            ViewSearch.text(screen.mapPanel(), activity.getString(R.string.place_edit_send)).performClick();
            shortcut(MapButton.MapButtonType.IMPROVE_MAP).performClick();
            ViewSearch.text(screen.mapPanel(), activity.getString(R.string.improve_map_suggest_send)).performClick();
            await(() -> activity.getString(R.string.live_event_sent).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(osm.requests.toString(), osm.requests.stream().anyMatch(r -> r.startsWith("POST api.openstreetmap.org/api/0.6/notes")));
        } finally {
            OsmApiClient.client = null;
            OsmAccount.cachedToken = null;
            standin.server.TestServer.stop();
        }
    }
}
