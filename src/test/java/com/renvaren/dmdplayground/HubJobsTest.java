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
import com.renvaren.dmdplayground.hub.LocalHub;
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
        RidePhotoOutbox.instance = null;
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
        com.renvaren.dmdplayground.map.avoids.AvoidStore.instance = null;
        com.renvaren.dmdplayground.map.geopdf.GeoPdfStore.instance = null;
    }

    /** The hub's GeoPDF maps at the signed-in start: a map renamed on the hub follows, one no longer enabled for this app is removed. */
    @Test
    public void signedInStartFollowsTheHubsGeoPdfMaps() throws Exception {
        String kept = "aaaaaaaaaaaaaaaaaaaaaaaa";
        String dropped = "bbbbbbbbbbbbbbbbbbbbbbbb";
        hub.byRequest = r -> r.startsWith("GET /api/geopdf-maps.php") ? new Object[] {200, "{\"success\":true,\"maps\":["
                + "{\"id\":\"" + kept + "\",\"name\":\"Dolomites\"},{\"id\":\"" + dropped + "\",\"enabled\":{\"dmd2\":false}}]}"} : null;
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        com.renvaren.dmdplayground.map.geopdf.GeoPdfStore store =
                com.renvaren.dmdplayground.map.geopdf.GeoPdfStore.getInstance(RuntimeEnvironment.getApplication());
        com.renvaren.dmdplayground.map.geopdf.GeoReference georef = new com.renvaren.dmdplayground.map.geopdf.GeoReference(
                new double[] {1, 0, 0, 1, 0, 0}, new double[] {0, 0, 10, 10}, 10, 10);
        store.addEntry("p1", "Old name", "", georef, kept);
        store.addEntry("p2", "Switched off", "", georef, dropped);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            LocalHub.await(() -> "Dolomites".equals(store.findEntryById("p1").name) && store.findEntryById("p2") == null);
            assertEquals("Dolomites", store.findEntryById("p1").name);
            assertNull(store.findEntryById("p2"));
            assertEquals("Bearer tok", hub.auth.get("/api/geopdf-maps.php"));
        }
    }

    /** Job 40: a session the hub stops taking (three refused track downloads) asks the rider to sign in again; signing in (with the two-factor code the hub asks for) keeps the new session. */
    @Test
    public void anExpiredSessionAsksToSignInAgainAndTheSignInKeepsTheNewSession() throws Exception {
        hub.handler = (path, headers) -> "/api/ios/my-gpx".equals(path) && headers.getFirst("Content-Type") != null
                ? new Object[] {200, "{\"folders\":[],\"files\":[]}"}
                : path.endsWith("/content") && !"Bearer tok2".equals(headers.getFirst("Authorization")) ? new Object[] {403, "{}"} : null;
        StringBuilder files = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            files.append(i > 1 ? "," : "").append("{\"id\":\"g").append(i).append("\",\"title\":\"T").append(i)
                    .append("\",\"show_on_map\":true,\"tracks_count\":1,\"updated_at\":\"2024-05-01T10:00:00Z\"}");
        }
        hub.answers.put("/api/ios/my-gpx", new Object[] {200, "{\"folders\":[],\"files\":[" + files + "]}"});
        // The account asks for a two-factor code.
        hub.answers.put("/api/ios/auth/login", new Object[] {401, "{\"error\":\"Code needed\",\"error_code\":\"two_factor_required\",\"challenge\":\"ch1\"}"});
        hub.answers.put("/api/ios/auth/login-2fa", new Object[] {200, "{\"success\":true,\"data\":{\"token\":\"tok2\",\"refresh_token\":\"r2\"}}"});
        HubSessionStore session = new HubSessionStore(RuntimeEnvironment.getApplication());
        session.saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            LocalHub.await(() -> screen.reauthPrompt != null);
            assertTrue(session.needsReauth());
            text(screen.reauthPrompt.getView(), screen.activity.getString(R.string.hub_reauth_dialog_signin)).performClick();
            assertNull(screen.reauthPrompt);
            ViewGroup page = (ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
            ((android.widget.EditText) page.getChildAt(1)).setText("rider@example.org");
            ((android.widget.EditText) page.getChildAt(2)).setText("secret");
            page.getChildAt(5).performClick();
            LocalHub.await(() -> page.getChildAt(4).isShown());
            JSONObject login = new JSONObject(hub.bodies.get("/api/ios/auth/login"));
            assertEquals("rider@example.org", login.getString("email"));
            assertEquals("secret", login.getString("password"));
            assertNull(hub.bodies.get("/api/ios/auth/login-2fa"));
            ((android.widget.EditText) page.getChildAt(4)).setText("123456");
            page.getChildAt(5).performClick();
            LocalHub.await(() -> "tok2".equals(session.getAuthToken()));
            JSONObject verify = new JSONObject(hub.bodies.get("/api/ios/auth/login-2fa"));
            assertEquals("ch1", verify.getString("challenge"));
            assertEquals("123456", verify.getString("code"));
            assertEquals("r2", session.getRefreshToken());
            assertTrue(!session.needsReauth() && screen.hubMode);
            // Signed in again, the hub's GPX library is synced with the new session.
            LocalHub.await(() -> "Bearer tok2".equals(hub.auth.get("/api/ios/my-gpx")));
            assertEquals("Bearer tok2", hub.auth.get("/api/ios/my-gpx"));
        }
    }

    /** Job 44 navigate-to: a destination sent from the hub's web page reaches the signed-in start, which takes it and answers "accepted". */
    @Test
    public void aDestinationSentFromTheHubIsTakenAndAnswered() throws Exception {
        hub.byRequest = r -> r.startsWith("GET /api/ios/navigate-to") ? new Object[] {200, "{\"success\":true,\"data\":{"
                + "\"has_destination\":true,\"destination\":{\"id\":\"sp1\",\"lat\":41.15,\"lng\":-8.61,\"name\":\"Porto\"}}}"} : null;
        new HubSessionStore(RuntimeEnvironment.getApplication()).saveSession("tok", "r1", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            LocalHub.await(() -> hub.requests.stream().anyMatch(r -> r.startsWith("POST /api/ios/navigate-to")));
            assertEquals("sp1", screen.hubDestinationId);
            assertTrue(screen.hubNavActive);
            JSONObject answer = new JSONObject(hub.bodies.get("/api/ios/navigate-to"));
            assertEquals("accepted", answer.getString("action"));
            assertEquals("sp1", answer.getString("destination_id"));
        }
    }

    /** Job 44's navigate section: the hub's "services" tile lists the hub's services a page at a time, a repeated one once; a tapped service shows on the map; spots, routes, trail guides and the roadbook catalogue list the same way, a catalogue roadbook opening in the roadbook tab. */
    @Test
    public void theServicesTileListsTheHubsServicesAndATappedOneShowsOnTheMap() throws Exception {
        java.util.concurrent.atomic.AtomicInteger secondPages = new java.util.concurrent.atomic.AtomicInteger();
        hub.answers.put("/api/ios/roadbook/rb1/content", new Object[] {200, "<?xml version=\"1.0\"?><gpx version=\"1.1\">"
                + "<wpt lat=\"46.5\" lon=\"8.4\"><name>Start</name></wpt></gpx>"});
        hub.byRequest = r -> r.startsWith("GET /api/ios/signature-tracks?page=1&")
                ? new Object[] {200, "{\"items\":[{\"id\":\"t1\",\"title\":\"Ridge guide\"}]}"}
                : r.startsWith("GET /api/ios/roadbook-catalogue?page=1&")
                ? new Object[] {200, "{\"items\":[{\"roadbook_id\":\"rb1\",\"title\":\"Alpine tour\"}]}"}
                : r.startsWith("GET /api/ios/locations?page=1&") ? new Object[] {200, "{\"items\":[{\"id\":\"p1\",\"title\":\"Lake view\"}]}"}
                : r.startsWith("GET /api/ios/gpx?page=1&") ? new Object[] {200, "{\"items\":[{\"id\":\"r1\",\"title\":\"Passes\",\"distance_km\":120}]}"}
                : !r.startsWith("GET /api/ios/services?page=") ? null : r.contains("?page=2&") && secondPages.incrementAndGet() == 1
                ? new Object[] {500, "{}"} : r.contains("search=gar")
                ? new Object[] {200, "{\"items\":[{\"id\":\"s1\",\"title\":\"Garage\",\"latitude\":46.5,\"longitude\":8.4}]}"}
                : new Object[] {200, r.contains("?page=1&")
                ? "{\"items\":[{\"id\":\"s1\",\"title\":\"Garage\",\"latitude\":46.5,\"longitude\":8.4},"
                        + "{\"id\":\"s2\",\"title\":\"Tyres\",\"country\":\"CH\"}],\"has_more\":true}"
                : "{\"items\":[{\"id\":\"s2\",\"title\":\"Tyres\"},{\"id\":\"s3\",\"title\":\"Fuel\"}],\"has_more\":false}"};
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.enterHubMode();
            for (com.renvaren.dmdplayground.hub.HubMenuView.Tile t : screen.hubMenu.tiles) {
                if (t.label.getText().toString().equals(screen.activity.getString(ResourceIds2.hub_tile_services))) t.container.performClick();
            }
            View list = screen.chrome.getPrimaryPanel().getChildAt(0);
            LocalHub.await(() -> text(list, screen.activity.getString(R.string.hub_list_more)).isShown());
            // A page the hub fails to give is asked for again by "More".
            text(list, screen.activity.getString(R.string.hub_list_more)).performClick();
            LocalHub.await(() -> secondPages.get() == 1 && text(list, screen.activity.getString(R.string.hub_list_more)).isShown());
            assertEquals(2, ((ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(2)).getChildCount());
            text(list, screen.activity.getString(R.string.hub_list_more)).performClick();
            LocalHub.await(() -> text(list, "Fuel") != null);
            assertEquals(2, secondPages.get());
            assertEquals(hub.requests.toString(), 3, ((ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(2)).getChildCount());
            assertTrue(text(list, "Tyres\nCH") != null);
            // Typing in the search box lists the services matching it from the first page again.
            ViewGroup cards = (ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(2);
            ((android.widget.EditText) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildAt(1)).setText(" gar ");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            LocalHub.await(() -> cards.getChildCount() == 1);
            assertTrue(hub.requests.toString(), hub.requests.get(hub.requests.size() - 1).startsWith("GET /api/ios/services?page=1&search=gar&"));
            text(list, "Garage").performClick();
            // Its detail page puts it on the map.
            text(screen.chrome.getPrimaryPanel(), screen.activity.getString(R.string.hub_detail_show_on_map)).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(com.renvaren.dmdplayground.views.BottomNavView.Tab.MAP, screen.getCurrentTab());
            assertEquals(46.5, screen.mapModule.getMapController().getMapPosition().getLatitude(), 1e-6);
            // The section row lists the hub's spots and routes the same way.
            screen.openHubServices();
            ViewGroup frame = screen.chrome.getPrimaryPanel();
            text(frame, screen.activity.getString(R.string.hub_navigate_spots)).performClick();
            LocalHub.await(() -> text(frame, "Lake view") != null);
            assertTrue(hub.requests.toString(), text(frame, "Lake view") != null);
            text(frame, screen.activity.getString(R.string.hub_navigate_routes)).performClick();
            ViewGroup routes = (ViewGroup) ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(0)).getChildAt(2);
            LocalHub.await(() -> routes.getChildCount() == 1);
            assertTrue(((android.widget.TextView) routes.getChildAt(0)).getText().toString().startsWith("Passes\n"));
            text(frame, screen.activity.getString(R.string.hub_navigate_guides)).performClick();
            ViewGroup guides = (ViewGroup) ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(0)).getChildAt(2);
            LocalHub.await(() -> guides.getChildCount() == 1);
            assertTrue(((android.widget.TextView) guides.getChildAt(0)).getText().toString().startsWith("Ridge guide\n"));
            // A roadbook of the hub's catalogue is fetched and opened in the roadbook tab.
            text(frame, screen.activity.getString(R.string.hub_navigate_roadbooks)).performClick();
            LocalHub.await(() -> text(frame, "Alpine tour") != null);
            text(frame, "Alpine tour").performClick();
            java.io.File fetched = new java.io.File(screen.activity.getFilesDir(), "roadbook_hub/Alpine_tour.gpx");
            LocalHub.await(() -> screen.getCurrentTab() == com.renvaren.dmdplayground.views.BottomNavView.Tab.ROADBOOK);
            assertEquals(com.renvaren.dmdplayground.views.BottomNavView.Tab.ROADBOOK, screen.getCurrentTab());
            assertTrue(fetched.isFile());
        }
    }

    /**
     * Job 44's detail pages: a spot's card opens its page, filled from the hub by id with its picture; on the
     * rider's own spot a picked photo is added to it on the hub.
     */
    @Test
    public void aSpotsCardOpensItsDetailPageWhereTheOwnerAddsAPhoto() throws Exception {
        LocalHub.signIn("u1");
        hub.answers.put("/api/ios/locations", new Object[] {200, "{\"items\":[{\"id\":\"p1\",\"title\":\"Lake view\",\"user_id\":\"u1\"}]}"});
        hub.answers.put("/api/ios/locations/p1", new Object[] {200, "{\"data\":{\"id\":\"p1\",\"title\":\"Lake view\",\"user_id\":\"u1\","
                + "\"description\":\"<b>Calm</b> water\",\"images\":[\"" + hub.url("/img/p1.jpg") + "\"]}}"});
        hub.answers.put("/api/ios/my-locations", new Object[] {200, "{\"success\":true,\"image_url\":\"" + hub.url("/img/p1b.jpg") + "\"}"});
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openHubServices();
            ViewGroup frame = screen.chrome.getPrimaryPanel();
            text(frame, screen.activity.getString(R.string.hub_navigate_spots)).performClick();
            LocalHub.await(() -> text(frame, "Lake view") != null);
            text(frame, "Lake view").performClick();
            LocalHub.await(() -> text(frame, "Lake view\nCalm water") != null && hub.hits.containsKey("/img/p1.jpg"));
            assertTrue(hub.requests.toString(), text(frame, "Lake view\nCalm water") != null);
            assertTrue(hub.requests.toString(), hub.hits.containsKey("/img/p1.jpg"));
            text(frame, screen.activity.getString(R.string.hub_detail_add_photo)).performClick();
            controller.get().pendingPhotoCallback.onPhotoReceived(
                    new com.renvaren.dmdplayground.hub.GpxDetailView.Photo(new byte[] {1, 2, 3}, "p.jpg", "image/jpeg"));
            LocalHub.await(() -> hub.hits.containsKey("/img/p1b.jpg"));
            assertTrue(hub.bodies.get("/api/ios/my-locations").contains("upload_image"));
            assertTrue(hub.bodies.get("/api/ios/my-locations").contains("p1"));
            assertTrue(hub.hits.containsKey("/img/p1b.jpg"));
        }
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
