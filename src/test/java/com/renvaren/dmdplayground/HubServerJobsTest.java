package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.ViewSearch;

import java.nio.charset.StandardCharsets;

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

/** The hub's server jobs from MainActivity's start, answered by the server stand-in (stubs/standin/server). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubServerJobsTest {

    private static final String API = "https://api.service.example/api/ios";
    private StandIn server;
    private String token;

    @Before
    public void setUp() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        // The map's work left by earlier tests runs out on its own extractor thread: the hub pins, built on that
        // thread, wait on no earlier test's work.
        com.renvaren.dmdplayground.map.gpx.SurfaceDataExtractor.shutdown();
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        standin.server.TestServer.stop();
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
        com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox.instance = null;
        com.renvaren.dmdplayground.map.avoids.AvoidStore.instance = null;
        com.renvaren.dmdplayground.map.geopdf.GeoPdfStore.instance = null;
    }

    /** A rider with a hub account, signed in on this device before the program starts. */
    private void signIn() {
        token = TestServer.signIn()[0];
    }

    /** What the hub answers to a request of the rider's (as another of its devices or its web page sends it). */
    private JsonObject hub(String method, String path, String json) {
        return JsonParser.parseString(new String(TestServer.send(method, API + path, token, "application/json", json).body,
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A GPX file of two track points uploaded to the rider's hub library from its web page; the hub's id. */
    private String upload(String name, Integer folder) {
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>" + name + "</name><trkseg>"
                + "<trkpt lat=\"46.5\" lon=\"8.4\"/><trkpt lat=\"46.6\" lon=\"8.5\"/></trkseg></trk></gpx>";
        String form = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n"
                + (folder != null ? "--b\r\nContent-Disposition: form-data; name=\"folder_id\"\r\n\r\n" + folder + "\r\n" : "")
                + "--b\r\nContent-Disposition: form-data; name=\"gpx_file\"; filename=\"" + name + ".gpx\"\r\n\r\n" + gpx + "\r\n--b--\r\n";
        return JsonParser.parseString(new String(TestServer.send("POST", API + "/my-gpx", token, "multipart/form-data; boundary=b", form).body,
                StandardCharsets.UTF_8)).getAsJsonObject().get("gpx_id").getAsString();
    }

    /** The cards of the hub's list page shown in frame. */
    private static ViewGroup cards(ViewGroup frame) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(0)).getChildAt(2);
    }

    private static View startingWith(View root, String text) {
        return ViewSearch.first(root, v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().startsWith(text));
    }

    private static Button button(View root, String label) {
        return ViewSearch.text(root, label, Button.class);
    }

    /** Register: signed out, the hub's GPX library asks to sign in; a new account is created there and the rider is signed in. */
    @Test
    public void signedOutTheGpxLibraryOpensTheSignInPageWhereANewAccountIsCreated() throws Exception {
        HubSessionStore session = new HubSessionStore(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openHubGpx();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ViewGroup page = (ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
            View create = ViewSearch.text(page, screen.activity.getString(R.string.hub_register));
            create.performClick();
            ((EditText) page.getChildAt(0)).setText("Ann");
            ((EditText) page.getChildAt(1)).setText("ann@example.org");
            ((EditText) page.getChildAt(2)).setText("pw1");
            ((EditText) page.getChildAt(3)).setText("pw1");
            create.performClick();
            TestServer.await(() -> session.getAuthToken() != null);
            assertTrue(screen.hubMode);
            HubAccounts accounts = TestServer.service(HubAccounts.class);
            assertNotNull(accounts.byId("100001"));
            assertEquals("Ann", accounts.byId("100001").name);
        }
    }

    /** Signed in, the start polls the hub's sync cursor; a place saved on the hub's web page moved it, and is synced. */
    @Test
    public void signedInStartSyncsTheHubPlacesWhenTheirCursorMoves() throws Exception {
        signIn();
        hub("POST", "/my-locations", "{\"action\":\"create\",\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4}");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> screen.hubLocationStore.getByServerId("1001") != null);
            assertEquals("Pass top", screen.hubLocationStore.getByServerId("1001").getTitle());
        }
    }

    /** Two places quick-saved with presets are stored under local ids, uploaded, kept under the hub's ids and listed by the hub. */
    @Test
    public void quickSavedPlacesAreUploadedAndListedByTheHub() throws Exception {
        signIn();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openLocation(46.5, 8.4);
            button(screen.quickSavePanel.getView(), "Camp").performClick();
            button(screen.quickSavePanel.getView(), "Save").performClick();
            assertNull(screen.quickSavePanel);
            screen.openLocation(46.6, 8.5);
            button(screen.quickSavePanel.getView(), "Save").performClick();
            TestServer.await(() -> screen.hubLocationStore.getByServerId("1002") != null);
            assertEquals("Camp", screen.hubLocationStore.getByServerId("1001").getTitle());
            assertEquals("Wild Camping Spot", screen.hubLocationStore.getByServerId("1001").getRawMainCategory());
            String listed = hub("GET", "/my-locations", null).get("locations").toString();
            assertTrue(listed, listed.contains("\"title\":\"Camp\"") && listed.contains("\"title\":\"Saved place\""));
        }
    }

    /** Sharing a place: the quick-save panel's Share keeps the place and opens its page in the hub; leaving the page goes back to the map on the place. */
    @Test
    public void aSharedPlaceIsKeptAndItsPageOpensInTheHub() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openLocation(46.5, 8.4);
            button(screen.quickSavePanel.getView(), "Camp").performClick();
            button(screen.quickSavePanel.getView(), "Share").performClick();
            assertNull(screen.quickSavePanel);
            assertEquals("Camp", screen.hubLocationStore.getPendingUploads().get(0).getTitle());
            assertTrue(screen.hubMode);
            View page = screen.chrome.getPrimaryPanel().getChildAt(0);
            assertEquals("Camp", ((EditText) ViewSearch.first(page, v -> v instanceof EditText)).getText().toString());
            ViewSearch.text(page, "Cancel").performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(com.renvaren.dmdplayground.views.BottomNavView.Tab.MAP, screen.getCurrentTab());
            assertEquals(46.5, screen.mapModule.getMapController().getMapPosition().getLatitude(), 1e-6);
        }
    }

    /**
     * The place editor: a shared place, taken by the hub while its page is open, is renamed, given a
     * photo and made public; the hub's nearby places are shown first, then the edit and the photo are kept by the hub.
     */
    @Test
    public void aSharedPlaceIsEditedAndMadePublicAfterTheNearbyPlacesAreShown() throws Exception {
        signIn();
        hub("POST", "/my-locations", "{\"action\":\"create\",\"title\":\"Old camp\",\"latitude\":46.502,\"longitude\":8.4}");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openLocation(46.5, 8.4);
            button(screen.quickSavePanel.getView(), "Camp").performClick();
            button(screen.quickSavePanel.getView(), "Share").performClick();
            View page = screen.chrome.getPrimaryPanel().getChildAt(0);
            TestServer.await(() -> screen.hubLocationStore.getByServerId("1002") != null);
            ((EditText) ViewSearch.first(page, v -> v instanceof EditText)).setText("Lake camp");
            ViewSearch.first(page, v -> "Photo 1".contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())).performClick();
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
            controller.get().pendingPhotoCallback.onPhotoReceived(
                    new com.renvaren.dmdplayground.hub.GpxDetailView.Photo(jpeg.toByteArray(), "p.jpg", "image/jpeg"));
            ((CheckBox) ViewSearch.first(page, v -> v instanceof CheckBox)).setChecked(true);
            ViewSearch.text(page, "Save").performClick();
            ViewGroup frame = screen.chrome.getPrimaryPanel();
            TestServer.await(() -> ViewSearch.text(frame, "OK") != null);
            assertNotNull(ViewSearch.first(frame, v -> v instanceof android.widget.TextView
                    && ((android.widget.TextView) v).getText().toString().contains("Old camp")));
            ViewSearch.text(frame, "OK").performClick();
            TestServer.await(() -> hub("GET", "/locations/1002", null).getAsJsonObject("data").has("image1_url"));
            JsonObject place = hub("GET", "/locations/1002", null).getAsJsonObject("data");
            assertEquals("Lake camp", place.get("title").getAsString());
            assertTrue(place.get("is_public").getAsBoolean());
            assertEquals(com.renvaren.dmdplayground.views.BottomNavView.Tab.MAP, screen.getCurrentTab());
        }
    }

    /** The place editor offline: the edit of a place still waiting for the network goes up with the place. */
    @Test
    public void anEditOfAPlaceWaitingOfflineGoesUpWithIt() throws Exception {
        signIn();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.uploadsNetwork.onLost(null);
            TestServer.await(() -> true);
            screen.openLocation(46.5, 8.4);
            button(screen.quickSavePanel.getView(), "Share").performClick();
            View page = screen.chrome.getPrimaryPanel().getChildAt(0);
            ((EditText) ViewSearch.first(page, v -> v instanceof EditText)).setText("Ford");
            ViewSearch.text(page, "Save").performClick();
            assertNull(page.getParent());
            screen.uploadsNetwork.onAvailable(null);
            TestServer.await(() -> screen.hubLocationStore.getByServerId("1001") != null);
            assertEquals("Ford", hub("GET", "/locations/1001", null).getAsJsonObject("data").get("title").getAsString());
        }
    }

    /** The places' upload queue: a place saved while the network is lost waits, and goes up once the network is back. */
    @Test
    public void aPlaceSavedOfflineIsUploadedWhenTheNetworkComesBack() throws Exception {
        signIn();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            android.net.ConnectivityManager cm = controller.get().getSystemService(android.net.ConnectivityManager.class);
            assertTrue(shadowOf(cm).getNetworkCallbacks().contains(screen.uploadsNetwork));
            screen.uploadsNetwork.onLost(null);
            TestServer.await(() -> true);
            screen.openLocation(46.5, 8.4);
            button(screen.quickSavePanel.getView(), "Save").performClick();
            TestServer.await(() -> true);
            assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("POST") && r.contains("/my-locations")));
            screen.uploadsNetwork.onAvailable(null);
            TestServer.await(() -> screen.hubLocationStore.getByServerId("1001") != null);
            assertEquals("Saved place", screen.hubLocationStore.getByServerId("1001").getTitle());
        }
    }

    /** Signed in, the start crawls the rider's hub GPX library and imports the files shown on the map. */
    @Test
    public void signedInStartImportsTheRidersHubGpxFiles() throws Exception {
        signIn();
        String first = upload("Alps loop", null);
        String second = upload("Lake run", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> hubFile(screen, second) != null && !screen.hubGpxSync.isSyncing());
            assertEquals(2, hubFile(screen, first).countPoints());
            assertEquals(2, hubFile(screen, second).countPoints());
        }
    }

    /** While the map is open, a file uploaded to the hub is drawn and listed in the library at the next sync (the
     *  rider back in the program); replaced on the hub, it is drawn again with its new lines; deleted there, it goes. */
    @Test
    public void aHubFileSyncedWhileTheMapIsOpenIsDrawnListedRedrawnAndRemoved() throws Exception {
        signIn();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> !screen.hubGpxSync.isSyncing());
            screen.mapToolbar.layersButton.performClick();
            String id = upload("Alps loop", null);
            controller.pause().resume();
            TestServer.await(() -> hubFile(screen, id) != null && screen.gpxLayers.isFileDrawn(hubFile(screen, id).getId()));
            assertNotNull(ViewSearch.text(screen.folderView, "Alps loop"));
            String first = hubFile(screen, id).getId();
            String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Alps loop</name><trkseg><trkpt lat=\"46.5\" lon=\"8.4\"/>"
                    + "<trkpt lat=\"46.6\" lon=\"8.5\"/><trkpt lat=\"46.7\" lon=\"8.6\"/></trkseg></trk></gpx>";
            TestServer.send("POST", API + "/my-gpx", token, "multipart/form-data; boundary=b", "--b\r\nContent-Disposition: form-data; "
                    + "name=\"action\"\r\n\r\nreplace_file\r\n--b\r\nContent-Disposition: form-data; name=\"gpx_id\"\r\n\r\n" + id
                    + "\r\n--b\r\nContent-Disposition: form-data; name=\"gpx_file\"; filename=\"Alps loop.gpx\"\r\n\r\n" + gpx + "\r\n--b--\r\n");
            TestServer.await(() -> !screen.hubGpxSync.isSyncing());
            controller.pause().resume();
            TestServer.await(() -> hubFile(screen, id).countPoints() == 3 && screen.gpxLayers.isFileDrawn(hubFile(screen, id).getId()));
            assertFalse(screen.gpxLayers.isFileDrawn(first));
            String second = hubFile(screen, id).getId();
            hub("POST", "/my-gpx", "{\"action\":\"delete\",\"gpx_id\":\"" + id + "\"}");
            TestServer.await(() -> !screen.hubGpxSync.isSyncing());
            controller.pause().resume();
            TestServer.await(() -> hubFile(screen, id) == null && !screen.gpxLayers.isFileDrawn(second));
            assertFalse(screen.gpxLayers.isFileDrawn(second));
            assertNull(ViewSearch.text(screen.folderView, "Alps loop"));
        }
    }

    /** A hub file collected on the hub while the map is open is drawn and listed at the next sync; let go on the
     *  hub, it leaves the map and the library at the one after. */
    @Test
    public void aCollectedHubFileLetGoWhileTheMapIsOpenLeavesTheMap() throws Exception {
        signIn();
        String id = "64b0c0ffee00000000005101";
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> !screen.hubGpxSync.isSyncing());
            screen.mapToolbar.layersButton.performClick();
            hub("POST", "/gpx-collection", "{\"action\":\"toggle\",\"gpx_id\":\"" + id + "\"}");
            controller.pause().resume();
            TestServer.await(() -> hubFile(screen, id) != null && screen.gpxLayers.isFileDrawn(hubFile(screen, id).getId()));
            assertNotNull(ViewSearch.text(screen.folderView, "Alpine Ridge Guide"));
            String local = hubFile(screen, id).getId();
            TestServer.await(() -> !screen.hubGpxSync.isSyncing());
            hub("POST", "/gpx-collection", "{\"action\":\"toggle\",\"gpx_id\":\"" + id + "\"}");
            controller.pause().resume();
            TestServer.await(() -> !screen.gpxLayers.isFileDrawn(local) && ViewSearch.text(screen.folderView, "Alpine Ridge Guide") == null);
            assertFalse(screen.gpxLayers.isFileDrawn(local));
            assertNull(ViewSearch.text(screen.folderView, "Alpine Ridge Guide"));
        }
    }

    /**
     * The hub's GPX library page: the "gpx" tile lists the rider's folders and files; a folder opens its
     * own list, a file its page, where a swatch sets its colour, a new share link is copied and listed, and a
     * description with flagged words is saved only once the warning is confirmed.
     */
    @Test
    public void theGpxTileListsTheRidersHubGpxAndAFilesPageSetsItsColourShareLinkAndDetails() throws Exception {
        signIn();
        int alps = hub("POST", "/my-gpx", "{\"action\":\"create_folder\",\"name\":\"Alps\"}").get("folder_id").getAsInt();
        upload("Pass", alps);
        String loop = upload("Loop", null);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            ViewGroup frame = screen.chrome.getPrimaryPanel();
            screen.enterHubMode();
            for (com.renvaren.dmdplayground.hub.HubMenuView.Tile t : screen.hubMenu.tiles) {
                if (t.label.getText().toString().equals(screen.activity.getString(ResourceIds2.hub_tile_gpx))) t.container.performClick();
            }
            TestServer.await(() -> ViewSearch.text(frame, "Alps /") != null);
            ViewSearch.text(frame, "Alps /").performClick();
            TestServer.await(() -> ViewSearch.text(frame, "Pass") != null);
            screen.openHubGpx();
            TestServer.await(() -> ViewSearch.text(frame, "Loop") != null);
            ViewSearch.text(frame, "Loop").performClick();
            ViewGroup page = (ViewGroup) frame.getChildAt(0);

            ((ViewGroup) page.getChildAt(1)).getChildAt(1).performClick();
            TestServer.await(() -> hub("GET", "/gpx/" + loop, null).getAsJsonObject("data").has("color"));
            assertEquals("#FF0000", hub("GET", "/gpx/" + loop, null).getAsJsonObject("data").get("color").getAsString());

            ViewSearch.text(page, screen.activity.getString(R.string.hub_gpx_new_share_link)).performClick();
            android.content.ClipboardManager clip = screen.activity.getSystemService(android.content.ClipboardManager.class);
            TestServer.await(() -> clip.getPrimaryClip() != null);
            String link = hub("POST", "/my-gpx", "{\"action\":\"list_share_links\",\"gpx_id\":\"" + loop + "\"}")
                    .getAsJsonArray("links").get(0).getAsJsonObject().get("share_url").getAsString();
            assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());

            ((EditText) page.getChildAt(4)).setText("Race pace loop");
            ViewSearch.text(page, screen.activity.getString(R.string.quick_save_save)).performClick();
            TestServer.await(() -> ViewSearch.text(frame, "OK") != null);
            assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("POST") && r.contains("my-gpx") && r.contains("update")));
            ViewSearch.text(frame, "OK").performClick();
            TestServer.await(() -> hub("GET", "/gpx/" + loop, null).getAsJsonObject("data").toString().contains("Race pace loop"));
            assertTrue(hub("GET", "/gpx/" + loop, null).getAsJsonObject("data").toString().contains("Race pace loop"));
        }
    }

    /** A recording saved while signed in goes up into the hub's "My Recordings" and keeps the hub's id. */
    @Test
    public void aSavedRecordingIsUploadedToTheHubsRecordingsFolder() throws Exception {
        signIn();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> screen.gpxStore.isCacheLoaded());
            screen.recordingManager.startRecording();
            for (int i = 0; i < 3; i++) screen.recordingManager.onLocation(fix(41.0 + i * 0.0005, -8.0, i * 2000L));
            com.renvaren.dmdplayground.map.gpx.GpxFile saved = screen.recordingManager.finish("Morning ride");
            TestServer.await(() -> saved.getHubGpxId() != null);
            assertEquals(saved.getHubGpxId(), screen.gpxStore.findById(saved.getId()).getHubGpxId());
            JsonObject root = hub("GET", "/my-gpx", null);
            JsonObject folder = root.getAsJsonArray("folders").get(0).getAsJsonObject();
            assertEquals("My Recordings", folder.get("name").getAsString());
            JsonObject file = hub("GET", "/my-gpx?folder_id=" + folder.get("id").getAsInt(), null).getAsJsonArray("files").get(0).getAsJsonObject();
            assertEquals(saved.getHubGpxId(), file.get("id").getAsString());
            assertEquals(41.0, file.get("first_point_lat").getAsDouble(), 1e-9);
        }
    }

    /** Avoid zones follow the hub account: the signed-in start pulls the zones saved from another device (routing reads them), and a zone added on the unit is pushed and kept by the hub. */
    @Test
    public void signedInStartPullsTheHubsAvoidZonesAndPushesANewOne() throws Exception {
        signIn();
        hub("POST", "/route-avoids", "{\"item\":{\"id\":\"av_1\",\"kind\":\"circle\",\"name\":\"Roadworks\",\"radius_m\":300,"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[8.4,46.5]},\"updated_at\":1}}");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            com.renvaren.dmdplayground.map.avoids.AvoidStore store =
                    com.renvaren.dmdplayground.map.avoids.AvoidStore.getInstance(controller.get());
            TestServer.await(() -> store.getItem("av_1") != null);
            assertEquals("Roadworks", store.getItem("av_1").name);
            assertEquals(1, store.getRev());
            store.addItem(com.renvaren.dmdplayground.map.avoids.AvoidZone.createCircle("Ford", 46.6, 8.5, 100, "block"));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
            TestServer.await(() -> store.getPendingItems().isEmpty());
            String held = hub("GET", "/route-avoids", null).getAsJsonArray("items").toString();
            assertTrue(held, held.contains("\"name\":\"Ford\"") && held.contains("\"name\":\"Roadworks\""));
        }
    }

    /** A ride photo taken on the unit is queued and sent to the hub, which lists it among the rider's ride photos. */
    @Test
    public void aRidePhotoQueuedOnTheUnitIsSentToTheHub() throws Exception {
        signIn();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox outbox =
                    com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox.getInstance(controller.get());
            outbox.addPhoto(jpeg.toByteArray(), System.currentTimeMillis(), 46.5, 8.4, null);
            TestServer.await(() -> hub("GET", "/my-gpx?action=list_ride_photos", null).getAsJsonArray("attachments").size() == 1
                    && outbox.getPendingCount() == 0);
            assertEquals(0, outbox.getPendingCount());
            JsonObject photo = hub("GET", "/my-gpx?action=list_ride_photos", null).getAsJsonArray("attachments").get(0).getAsJsonObject();
            assertEquals(46.5, photo.get("lat").getAsDouble(), 1e-6);
            assertEquals(jpeg.size(), photo.get("bytes").getAsInt());
        }
    }

    /** Navigate-to: a destination sent from the hub's web page reaches the signed-in start, which takes it and answers "accepted". */
    @Test
    public void aDestinationSentFromTheHubIsTakenAndAnswered() throws Exception {
        signIn();
        String id = hub("POST", "/navigate-to", "{\"action\":\"send\",\"lat\":41.15,\"lng\":-8.61,\"name\":\"Porto\"}")
                .getAsJsonObject("data").get("id").getAsString();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> !hub("GET", "/navigate-to", null).getAsJsonObject("data").get("has_destination").getAsBoolean());
            assertEquals(id, screen.hubDestinationId);
            assertTrue(screen.hubNavActive);
            assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST") && r.contains("/navigate-to")));
        }
    }

    /** The navigate section: the "services" tile lists the hub's services directory and searches it; a tapped service shows on the map; spots, routes, trail guides and the roadbook catalogue list the same way, a catalogue roadbook opening in the roadbook tab. */
    @Test
    public void theServicesTileListsTheHubsServicesAndATappedOneShowsOnTheMap() throws Exception {
        signIn();
        hub("POST", "/my-locations", "{\"action\":\"create\",\"title\":\"Lake view\",\"latitude\":46.5,\"longitude\":8.4,\"public\":true}");
        String passes = upload("Passes", null);
        hub("POST", "/my-gpx", "{\"action\":\"update_details\",\"gpx_id\":\"" + passes + "\",\"is_public\":true}");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.enterHubMode();
            for (com.renvaren.dmdplayground.hub.HubMenuView.Tile t : screen.hubMenu.tiles) {
                if (t.label.getText().toString().equals(screen.activity.getString(ResourceIds2.hub_tile_services))) t.container.performClick();
            }
            ViewGroup frame = screen.chrome.getPrimaryPanel();
            TestServer.await(() -> cards(frame).getChildCount() == 4);
            assertNotNull(startingWith(frame, "Tyre Point Furka"));
            // The section row lists the hub's spots (public places), routes (public GPX files) and trail guides the same way.
            ViewSearch.text(frame, screen.activity.getString(R.string.hub_navigate_spots)).performClick();
            TestServer.await(() -> ViewSearch.text(frame, "Lake view") != null);
            ViewSearch.text(frame, screen.activity.getString(R.string.hub_navigate_routes)).performClick();
            TestServer.await(() -> cards(frame).getChildCount() == 1);
            assertNotNull(startingWith(cards(frame), "Passes\n"));
            ViewSearch.text(frame, screen.activity.getString(R.string.hub_navigate_guides)).performClick();
            TestServer.await(() -> cards(frame).getChildCount() == 2);
            assertNotNull(startingWith(cards(frame), "Alpine Ridge Guide\n"));
            // Typing in the search box lists the services matching it from the first page again.
            // The section row's tab, not the page's title of the same word.
            ViewSearch.first(frame, v -> v.hasOnClickListeners() && v instanceof android.widget.TextView
                    && ((android.widget.TextView) v).getText().toString().equals(screen.activity.getString(R.string.hub_navigate_services))).performClick();
            TestServer.await(() -> cards(frame).getChildCount() == 4);
            ((EditText) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildAt(1)).setText(" alp ");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            TestServer.await(() -> cards(frame).getChildCount() == 2); // "Garage Alpina Moto" and "Fuel stop Oberalp"
            startingWith(frame, "Garage Alpina Moto").performClick();
            ViewSearch.text(frame, screen.activity.getString(R.string.hub_detail_show_on_map)).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(com.renvaren.dmdplayground.views.BottomNavView.Tab.MAP, screen.getCurrentTab());
            assertEquals(46.6357, screen.mapModule.getMapController().getMapPosition().getLatitude(), 1e-6);
            // A roadbook of the hub's catalogue is fetched and opened in the roadbook tab.
            screen.openHubServices();
            ViewSearch.text(frame, screen.activity.getString(R.string.hub_navigate_roadbooks)).performClick();
            TestServer.await(() -> ViewSearch.text(frame, "Alpine tour") != null);
            ViewSearch.text(frame, "Alpine tour").performClick();
            java.io.File fetched = new java.io.File(screen.activity.getFilesDir(), "roadbook_hub/Alpine_tour.gpx");
            TestServer.await(() -> screen.getCurrentTab() == com.renvaren.dmdplayground.views.BottomNavView.Tab.ROADBOOK);
            assertTrue(fetched.isFile());
        }
    }

    /**
     * The navigate section's detail pages: a spot's card opens its page, filled from the hub by id with its picture; on the
     * rider's own spot a picked photo is added to it on the hub.
     */
    @Test
    public void aSpotsCardOpensItsDetailPageWhereTheOwnerAddsAPhoto() throws Exception {
        signIn();
        hub("POST", "/my-locations", "{\"action\":\"create\",\"title\":\"Lake view\",\"description\":\"<b>Calm</b> water\","
                + "\"latitude\":46.5,\"longitude\":8.4,\"public\":true}");
        String form = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload_image\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"location_id\"\r\n\r\n1001\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"is_primary\"\r\n\r\n1\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.jpg\"\r\n\r\nJPEG\r\n--b--\r\n";
        TestServer.send("POST", API + "/my-locations", token, "multipart/form-data; boundary=b", form);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openHubServices();
            ViewGroup frame = screen.chrome.getPrimaryPanel();
            ViewSearch.text(frame, screen.activity.getString(R.string.hub_navigate_spots)).performClick();
            TestServer.await(() -> ViewSearch.text(frame, "Lake view") != null);
            ViewSearch.text(frame, "Lake view").performClick();
            TestServer.await(() -> ViewSearch.text(frame, "Lake view\nCalm water") != null
                    && server.requests.contains("GET places.example/uploads/locations/1001_1.jpg"));
            assertNotNull(ViewSearch.text(frame, "Lake view\nCalm water"));
            ViewSearch.text(frame, screen.activity.getString(R.string.hub_detail_add_photo)).performClick();
            controller.get().pendingPhotoCallback.onPhotoReceived(
                    new com.renvaren.dmdplayground.hub.GpxDetailView.Photo(new byte[] {1, 2, 3}, "p.jpg", "image/jpeg"));
            TestServer.await(() -> hub("GET", "/locations/1001", null).getAsJsonObject("data").getAsJsonArray("images").size() == 2);
            assertEquals(2, hub("GET", "/locations/1001", null).getAsJsonObject("data").getAsJsonArray("images").size());
        }
    }

    /** The hub's GeoPDF maps (data/hub/geopdf-maps.json) at the signed-in start: a map renamed on the hub follows, one no longer enabled for this app is removed. */
    @Test
    public void signedInStartFollowsTheHubsGeoPdfMaps() throws Exception {
        signIn();
        com.renvaren.dmdplayground.map.geopdf.GeoPdfStore store =
                com.renvaren.dmdplayground.map.geopdf.GeoPdfStore.getInstance(RuntimeEnvironment.getApplication());
        com.renvaren.dmdplayground.map.geopdf.GeoReference georef = new com.renvaren.dmdplayground.map.geopdf.GeoReference(
                new double[] {1, 0, 0, 1, 0, 0}, new double[] {0, 0, 10, 10}, 10, 10);
        store.addEntry("p1", "Old name", "", georef, "5f1c2a9e8b7d6c5b4a392817");
        store.addEntry("p2", "Switched off", "", georef, "6a2b3c4d5e6f708192a3b4c5");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            TestServer.await(() -> "Dolomites".equals(store.findEntryById("p1").name) && store.findEntryById("p2") == null);
            assertEquals("Dolomites", store.findEntryById("p1").name);
            assertNull(store.findEntryById("p2"));
        }
    }

    /** The places a signed-in start syncs from the hub are pinned on the map (their photos
     *  fetched for the pins), but those the rider hides; once the rider hides the last one on the hub's web page, no pin stays. */
    @Test
    public void theSyncedHubPlacesShownOnTheMapArePinned() throws Exception {
        signIn();
        hub("POST", "/my-locations", "{\"action\":\"create\",\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4}");
        hub("POST", "/my-locations", "{\"action\":\"create\",\"title\":\"Old camp\",\"latitude\":46.6,\"longitude\":8.5,\"show_on_map\":false}");
        String form = "--b\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload_image\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"location_id\"\r\n\r\n1001\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"is_primary\"\r\n\r\n1\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.jpg\"\r\n\r\nJPEG\r\n--b--\r\n";
        TestServer.send("POST", API + "/my-locations", token, "multipart/form-data; boundary=b", form);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            // The sync delivers its places again once their photos are in, each time on a new layer: the pins are read
            // as the map shows them once the photo was fetched.
            java.util.List<String> pinned = new java.util.ArrayList<>();
            TestServer.await(() -> {
                org.oscim.layers.marker.ItemizedLayer pins = screen.gpxLayers.getHubLocationMarkerLayer();
                pinned.clear();
                for (int i = 0; pins != null && i < pins.size(); i++) {
                    pinned.add(((org.oscim.layers.marker.MarkerItem) pins.getItemList().get(i)).getTitle());
                }
                return !pinned.isEmpty() && server.requests.contains("GET places.example/uploads/locations/1001_1.jpg");
            });
            assertEquals(java.util.Collections.singletonList("Pass top"), pinned);
            assertTrue(server.requests.contains("GET places.example/uploads/locations/1001_1.jpg"));

            hub("POST", "/my-locations", "{\"action\":\"toggle_show_on_map\",\"location_id\":\"1001\",\"show_on_map\":false}");
            screen.hubCursor.fetchOnce();
            TestServer.await(() -> screen.gpxLayers.getHubLocationMarkerLayer() == null);
            assertNull(screen.gpxLayers.getHubLocationMarkerLayer());
        }
    }

    /** The signed-in rider joined an event of the hub that is on now (data/hub/events.json); the start puts its GPX on the map and shows its card, and signing out takes it off. */
    @Test
    public void anEventOnNowPutsItsGpxOnTheMapShowsItsCardAndSignOutTakesItOff() throws Exception {
        signIn();
        hub("POST", "/event-attendance", "{\"action\":\"toggle\",\"event_id\":\"e1\"}");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            View content = controller.get().findViewById(android.R.id.content);
            TestServer.await(() -> hubFile(screen, "64b0c0ffee0000000000e101") != null && startingWith(content, "Day 1 route: On the map") != null);
            assertTrue(hubFile(screen, "64b0c0ffee0000000000e101").isVisible());
            assertNotNull(ViewSearch.first(content, v -> v instanceof android.widget.TextView
                    && ((android.widget.TextView) v).getText().toString().contains("Alps Rally has started")));
            assertEquals(1, MapScreen.getEventDay(screen).events().size());
            MapScreen.getEventDay(screen).onSignedOut();
            assertTrue(!hubFile(screen, "64b0c0ffee0000000000e101").isVisible() && MapScreen.getEventDay(screen).events().isEmpty());
        }
    }

    /** LoRa: on a trusted DMD unit a group shown asks the hub for the LoRa keys of the rider's groups, and keeps them. */
    @Test
    public void onATrustedUnitAGroupShownGetsItsLoraKey() throws Exception {
        org.robolectric.shadows.ShadowBuild.setManufacturer("Topicon");
        org.robolectric.shadows.ShadowBuild.setModel("T865");
        signIn();
        String group = hub("POST", "/groups", "{\"action\":\"create_group\",\"name\":\"Sunday ride\"}").getAsJsonObject("group").get("id").getAsString();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.showGroup(group, "Sunday ride");
            com.renvaren.dmdplayground.hub.lora.LoraGroupKeyManager keys = screen.groupSession.memberSync;
            TestServer.await(() -> keys.getKey(group) != null);
            JsonObject held = JsonParser.parseString(new String(TestServer.send("POST", "https://api.trailnet.example/api/lora_key.php", token,
                    "application/json", "{\"group_id\":\"" + group + "\"}").body, StandardCharsets.UTF_8)).getAsJsonObject();
            assertEquals(held.get("key").getAsString(), keys.getKey(group).key);
            assertEquals(1, keys.getKey(group).keyVersion);
        } finally {
            com.renvaren.dmdplayground.license.DeviceTrust.cachedVerdict = null;   // the unit's trust and serial are kept for the process
            com.renvaren.dmdplayground.license.DeviceSerial.cachedSerial = null;
        }
    }

    /** A signature track's GPX collected on the hub is synced with its track id, so following it (its details' Open) arms the signature-track capture. */
    @Test
    public void aCollectedSignatureTrackFromTheHubArmsItsTrackerWhenFollowed() throws Exception {
        signIn();
        hub("POST", "/gpx-collection", "{\"action\":\"toggle\",\"gpx_id\":\"64b0c0ffee00000000005101\"}");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> hubFile(screen, "64b0c0ffee00000000005101") != null);
            screen.showRouteDetails(hubFile(screen, "64b0c0ffee00000000005101"));
            ViewSearch.text(screen.routeDetails, screen.activity.getString(R.string.route_details_open)).performClick();
            TestServer.await(() -> screen.sigTracks.getCurrent() != null);
            assertEquals("t1", screen.sigTracks.getCurrent().trackId);
        } finally {
            com.renvaren.dmdplayground.nav.NavCore.instance().stop();
            com.renvaren.dmdplayground.nav.NavCore.instance().listeners.clear();
        }
    }

    /** Signing in after a signed-out start pulls the rider's personal progress, as a signed-in start does. */
    @Test
    public void signingInPullsTheRidersPersonalProgress() throws Exception {
        token = TestServer.service(HubAccounts.class).open("Ann", "ann@example.org", "pw1")[0];
        String pass = upload("Pass road", null);
        // A ride of the rider's other device on the file, sent to the progress server.
        TestServer.send("POST", "https://sync.trailhub.example/api/personal-progress-sync/", token, "application/json",
                "{\"action\":\"sync\",\"file_key\":\"hub:" + pass + "\",\"hub_gpx_id\":\"" + pass + "\",\"file_name\":\"Pass road\",\"gps_track\":[[46.5,8.4]]}");
        com.renvaren.dmdplayground.hub.signature.PersonalProgressStore store =
                new com.renvaren.dmdplayground.hub.signature.PersonalProgressStore(RuntimeEnvironment.getApplication());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            screen.openHubSignIn();
            ViewGroup page = (ViewGroup) screen.chrome.getPrimaryPanel().getChildAt(0);
            ((EditText) page.getChildAt(1)).setText("ann@example.org");
            ((EditText) page.getChildAt(2)).setText("pw1");
            page.getChildAt(5).performClick();
            TestServer.await(() -> store.fileFor("hub:" + pass).exists());
            assertEquals("Pass road", store.load("hub:" + pass).fileName);
        } finally {
            DMDApplication.getServices().getPersonalTracker().shutdown();
        }
    }

    /** A file uploaded to the rider's hub while the map is open is drawn at the periodic sync's next run (every 60 s), with no pause. */
    @Test
    public void aHubFileUploadedWhileTheMapIsOpenIsDrawnByThePeriodicSync() throws Exception {
        signIn();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> !screen.hubGpxSync.isSyncing());
            String id = upload("Alps loop", null);
            java.util.function.BooleanSupplier drawn = () -> hubFile(screen, id) != null && screen.gpxLayers.isFileDrawn(hubFile(screen, id).getId());
            for (long end = System.currentTimeMillis() + 70_000L; !drawn.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertTrue(drawn.getAsBoolean());
        }
    }

    private static android.location.Location fix(double lat, double lon, long ms) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setSpeed(11f);
        l.setTime(System.currentTimeMillis() + ms);
        l.setElapsedRealtimeNanos((android.os.SystemClock.elapsedRealtime() + ms) * 1_000_000L);
        return l;
    }

    private static com.renvaren.dmdplayground.map.gpx.GpxFile hubFile(MapScreen screen, String hubId) {
        for (com.renvaren.dmdplayground.map.gpx.GpxFile f : screen.gpxStore.getAllFiles()) if (hubId.equals(f.getHubGpxId())) return f;
        return null;
    }
}
