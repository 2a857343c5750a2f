package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.hub.Place;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.ByteArrayOutputStream;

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

import standin.server.HubAccounts;
import standin.server.StandIn;
import standin.server.TestServer;

/** The hub's background jobs from MainActivity's start: a signed-in start keeps the hub's places.
 *  The hub answers through the server stand-in (stubs/standin/server). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubJobsTest {

    private static final String API = "https://api.service.example/api/ios";
    private StandIn server;

    @Before
    public void setUp() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.stop();
        RidePhotoOutbox.instance = null;
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
        com.renvaren.dmdplayground.map.avoids.AvoidStore.instance = null;
        com.renvaren.dmdplayground.map.geopdf.GeoPdfStore.instance = null;
    }

    /** The hub service's calls pass the program's authenticator: an expired token is refreshed and the call sent again. */
    @Test
    public void anExpiredTokenOnTheHubServiceIsRefreshedAndTheCallRepeated() throws Exception {
        String token = TestServer.signIn()[0];
        TestServer.send("POST", API + "/my-locations", token, "application/json",
                "{\"action\":\"create\",\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4}");
        TestServer.service(HubAccounts.class).expireTokens();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> screen.hubLocationStore.getByServerId("1001") != null);
            assertEquals("Pass top", screen.hubLocationStore.getByServerId("1001").getTitle());
            assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("POST api.service.example/api/ios/auth/refresh")));
            assertTrue(!token.equals(screen.hubSession.getAuthToken()) && !screen.hubSession.needsReauth());
        }
    }


    /** A session the hub ended (the password changed on its web page) asks the rider to sign in again; signing in (with the two-factor code the hub mails) keeps the new session. */
    @Test
    public void anExpiredSessionAsksToSignInAgainAndTheSignInKeepsTheNewSession() throws Exception {
        TestServer.signIn();
        HubAccounts accounts = TestServer.service(HubAccounts.class);
        accounts.find("ann@example.org").twoFactor = true;
        accounts.endSessions();
        HubSessionStore session = new HubSessionStore(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> screen.reauthPrompt != null);
            assertTrue(session.needsReauth());
            text(screen.reauthPrompt.getView(), screen.activity.getString(R.string.hub_reauth_dialog_signin)).performClick();
            assertNull(screen.reauthPrompt);
            ViewGroup page = (ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
            ((android.widget.EditText) page.getChildAt(1)).setText("ann@example.org");
            ((android.widget.EditText) page.getChildAt(2)).setText("pw1");
            page.getChildAt(5).performClick();
            TestServer.await(() -> page.getChildAt(4).isShown());
            // While the rider reads the mailed code, the calls the program still sends with the ended session are answered
            // (an ended session's answer that came after the new sign-in would end that one too).
            java.util.function.LongSupplier hubCalls = () -> server.requests.stream().filter(r -> r.contains("api.trailnet.example")).count();
            for (long n = -1, i = 0; n != hubCalls.getAsLong() && i < 20; i++) {
                n = hubCalls.getAsLong();
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                Thread.sleep(500);
            }
            String dead = session.getAuthToken();
            ((android.widget.EditText) page.getChildAt(4)).setText(accounts.mailed.get("ann@example.org"));
            int before = server.requests.size();
            page.getChildAt(5).performClick();
            TestServer.await(() -> !dead.equals(session.getAuthToken()));
            assertTrue(!session.needsReauth() && screen.hubMode);
            // Signed in again, the hub's GPX library is synced with the new session, which the hub takes.
            TestServer.await(() -> server.requests.stream().skip(before).anyMatch(r -> r.contains("/api/ios/my-gpx")));
            assertTrue(server.requests.stream().skip(before).anyMatch(r -> r.contains("/api/ios/my-gpx")));
            assertEquals(200, TestServer.send("GET", API + "/sync-cursor", session.getAuthToken(), "application/json", null).status);
        }
    }

    /** A signed-in rider's start, ended and opened again, sends the stored token with its first hub request (the
     *  ROADBOOK tab's roadbook list): no sign-in prompt, and the tab lists the rider's hub roadbooks. */
    @Test
    public void aSignedInStartOpenedAgainAsksTheHubWithTheStoredToken() throws Exception {
        TestServer.signIn();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            MapScreen.selectTab(screen, com.renvaren.dmdplayground.views.BottomNavView.Tab.ROADBOOK);
            TestServer.await(() -> text(screen.roadbook.getContainer(), "Stage 2 notes") != null);
            assertTrue(text(screen.roadbook.getContainer(), "Stage 2 notes") != null);
            assertTrue(screen.reauthPrompt == null && !screen.hubSession.needsReauth());
        }
    }

    /** The hub home's "signature" tile lists the signature tracks; its "videos" tile lists the hub's videos, a tapped one opening its link. */
    @Test
    public void theSignatureAndVideosTilesListTheHubsTracksAndVideos() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            tapTile(screen, ResourceIds2.hub_tile_signature);
            ViewGroup frame = screen.chrome.getPrimaryPanel();
            java.util.function.Supplier<View> guide = () -> ViewSearch.first(frame, v -> v instanceof android.widget.TextView
                    && ((android.widget.TextView) v).getText().toString().startsWith("Alpine Ridge Guide\n"));
            TestServer.await(() -> guide.get() != null);
            assertTrue(server.requests.toString(), guide.get() != null);
            tapTile(screen, ResourceIds2.leds_events_panel_videos);
            TestServer.await(() -> text(frame, "Furka pass ride") != null);
            text(frame, "Furka pass ride").performClick();
            assertEquals("https://www.youtube.com/watch?v=furka01",
                    shadowOf(controller.get()).getNextStartedActivity().getData().toString());
        }
    }

    /** The hub's home page opened on the program's screen, and its tile with the label given tapped. */
    private static void tapTile(MapScreen screen, int label) {
        screen.enterHubMode();
        for (com.renvaren.dmdplayground.hub.HubMenuView.Tile t : screen.hubMenu.tiles)
            if (t.label.getText().toString().equals(screen.activity.getString(label))) t.container.performClick();
    }


    private static Location fix(double lat, double lon, long ms) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setSpeed(11f);
        l.setTime(System.currentTimeMillis() + ms);
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + ms) * 1_000_000L);
        return l;
    }

    private static GpxFile hubFile(MapScreen screen, String hubId) {
        for (GpxFile f : screen.gpxStore.getAllFiles()) if (hubId.equals(f.getHubGpxId())) return f;
        return null;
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

    private static View text(View view, String label) {
        if (view instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
