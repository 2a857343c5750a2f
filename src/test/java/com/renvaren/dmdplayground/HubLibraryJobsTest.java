package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;

import com.google.gson.JsonParser;
import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.RouteCalcStartTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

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

import standin.server.StandIn;
import standin.server.TestServer;

/** The hub library, catalogue, adventure routing and hub places from MainActivity's start, answered by
 *  the server stand-in (stubs/standin/server). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubLibraryJobsTest {

    private static final String API = "https://api.service.example/api/ios";
    private StandIn server;
    private String token;

    @Before
    public void setUp() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        com.renvaren.dmdplayground.map.gpx.GpxLibraryStartTest.forgetSharedFileRoots();
        com.renvaren.dmdplayground.nav.NavCore.instance().stop();   // no navigation left by an earlier test
        com.renvaren.dmdplayground.nav.NavCore.instance().listeners.clear();
        com.renvaren.dmdplayground.map.gpx.RouterHealth.clearHostile();   // no router mark left by an earlier test
        // The map's work left by earlier tests runs out on its own extractor thread: the hub pins, built on that
        // thread, wait on no earlier test's work.
        com.renvaren.dmdplayground.map.gpx.SurfaceDataExtractor.shutdown();
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        RouteCalcStartTest.setOnline(null);
        TestServer.stop();
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
        com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox.instance = null;
        com.renvaren.dmdplayground.map.avoids.AvoidStore.instance = null;
        com.renvaren.dmdplayground.map.geopdf.GeoPdfStore.instance = null;
    }

    private String hub(String method, String path, String json) {
        return new String(TestServer.send(method, API + path, token, "application/json", json).body, StandardCharsets.UTF_8);
    }

    /** A GPX document picked from the phone and imported into the library; its file once the library holds it. */
    private static GpxFile importPicked(MapScreen screen, String name, String gpx) throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".gpx");
        Files.write(picked.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        TestServer.await(screen.gpxStore::isCacheLoaded);
        java.util.Set<String> before = new java.util.HashSet<>();
        for (GpxFile f : screen.gpxStore.getAllFiles()) before.add(f.getId());
        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        java.util.function.Supplier<GpxFile> added = () -> screen.gpxStore.getAllFiles().stream()
                .filter(f -> !before.contains(f.getId()) && screen.gpxStore.findById(f.getId()) != null).findFirst().orElse(null);
        TestServer.await(() -> added.get() != null);
        return added.get();
    }

    /** The route details' hub action sends a library file to the signed-in rider's hub, where the Tracks page
     *  lists it under the hub id the file keeps; the same action removes it from the hub again. */
    @Test
    public void theRouteDetailsHubActionUploadsALibraryFileAndRemovesItAgain() throws Exception {
        token = TestServer.signIn()[0];
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            GpxFile file = importPicked(screen, "pass", "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Pass climb</name>"
                    + "<trkseg><trkpt lat=\"46.5\" lon=\"8.4\"/><trkpt lat=\"46.6\" lon=\"8.5\"/></trkseg></trk></gpx>");
            screen.showRouteDetails(file);
            String action = screen.activity.getString(ResourceIds2.hubGpxTitle);
            ViewSearch.text(screen.routeDetails, action).performClick();
            // The library's file with a hub id (the hub sync may replace the local file by the hub's copy of it).
            java.util.function.Supplier<GpxFile> uploaded = () -> screen.gpxStore.getAllFiles().stream()
                    .filter(f -> f.getHubGpxId() != null).findFirst().orElse(null);
            TestServer.await(() -> uploaded.get() != null);
            String hubId = uploaded.get().getHubGpxId();
            assertNotNull(hubId);
            assertTrue(hub("GET", "/gpx/" + hubId, null).contains("\"title\":\"" + file.getName() + "\""));
            // The hub's Tracks page lists it.
            screen.enterHubMode();
            for (com.renvaren.dmdplayground.hub.HubMenuView.Tile t : screen.hubMenu.tiles) {
                if (t.label.getText().toString().equals(screen.activity.getString(ResourceIds2.hub_tile_gpx))) t.container.performClick();
            }
            ViewGroup frame = screen.chrome.getPrimaryPanel();
            TestServer.await(() -> ViewSearch.text(frame, file.getName()) != null);
            assertNotNull(ViewSearch.text(frame, file.getName()));
            // The same action on the file, which now has its hub id, removes it from the hub.
            screen.showRouteDetails(uploaded.get());
            ViewSearch.text(screen.routeDetails, action).performClick();
            TestServer.await(() -> uploaded.get() == null);
            assertNull(uploaded.get());
            assertEquals(0, JsonParser.parseString(hub("GET", "/my-gpx", null)).getAsJsonObject().getAsJsonArray("files").size());
        }
    }

    /** Every roadbook of the hub's catalogue (Services › Roadbooks) is asked for under its id and opens in the roadbook tab. */
    @Test
    public void everyCatalogueRoadbookOpensInTheRoadbookTab() throws Exception {
        token = TestServer.signIn()[0];
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            for (com.google.gson.JsonElement e : JsonParser.parseString(server.data("hub/roadbook-catalogue.json")).getAsJsonArray()) {
                String id = e.getAsJsonObject().get("id").getAsString(), title = e.getAsJsonObject().get("title").getAsString();
                screen.openHubServices();
                ViewGroup frame = screen.chrome.getPrimaryPanel();
                ViewSearch.text(frame, screen.activity.getString(R.string.hub_navigate_roadbooks)).performClick();
                TestServer.await(() -> ViewSearch.text(frame, title) != null);
                ViewSearch.text(frame, title).performClick();
                TestServer.await(() -> title.equals(screen.roadbook.getTitle()));
                assertEquals(title, screen.roadbook.getTitle());
                assertTrue(server.requests.toString(), server.requests.contains("GET api.service.example/api/ios/roadbook/" + id + "/content"));
            }
        }
    }

    /** An adventure route of an imported file is asked of the router with the profile the profile service issued. */
    @Test
    public void anAdventureRouteIsAskedWithItsIssuedProfile() throws Exception {
        RouteCalcStartTest.setOnline(true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            RouteCalcStartTest.setOnline(true);   // the network as the start left it: online
            importPicked(screen, "dirt", "<gpx><rte><name>Dirt</name><extensions><RoutingProfile>adventure-advanced</RoutingProfile>"
                    + "<AdventureSettings>{}</AdventureSettings></extensions><rtept lat=\"45.5\" lon=\"6.0\"></rtept>"
                    + "<rtept lat=\"45.54\" lon=\"6.0\"></rtept></rte></gpx>");
            TestServer.await(() -> RouteCalcStartTest.routeNamed(screen, "Dirt").hasCalculatedRoute());
            GpxRoute dirt = RouteCalcStartTest.routeNamed(screen, "Dirt");
            assertTrue(dirt.hasCalculatedRoute());
            assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.contains("/api/brouter?")
                    && r.matches(".*[?&]profile=adventure-[0-9a-f]{1,8}(&.*)?")));
        }
    }

    /** The hub places kept from an earlier start are pinned at the next start, though their cursor did not move. */
    @Test
    public void theStoredHubPlacesArePinnedAtTheNextStart() throws Exception {
        token = TestServer.signIn()[0];
        hub("POST", "/my-locations", "{\"action\":\"create\",\"title\":\"Pass top\",\"latitude\":46.5,\"longitude\":8.4}");
        hub("POST", "/my-locations", "{\"action\":\"create\",\"title\":\"Lake camp\",\"latitude\":46.6,\"longitude\":8.5}");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> screen.hubLocationStore.getByServerId("1002") != null);
            controller.pause().stop().destroy();
        }
        int before = server.requests.size();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> screen.gpxLayers.getHubLocationMarkerLayer() != null
                    && screen.gpxLayers.getHubLocationMarkerLayer().size() == 2);
            assertEquals(2, screen.gpxLayers.getHubLocationMarkerLayer().size());
            // The cursor stood still: the places were not fetched again.
            assertTrue(server.requests.stream().skip(before)
                    .noneMatch(r -> r.startsWith("GET") && r.contains("/my-locations")));
        }
    }
}
