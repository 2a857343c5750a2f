package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import standin.server.TestServer;

/** Group rides from MainActivity's start, answered by the server stand-in (stubs/standin/server). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class GroupRideJobsTest {

    private static final String API = "https://api.service.example/api/ios";
    private static final double LAT = 46.5, LON = 8.4;

    @Before
    public void setUp() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        TestServer.start();
    }

    @After
    public void tearDown() {
        standin.server.TestServer.stop();
        com.renvaren.dmdplayground.hub.SessionExpiredBus.reset();
        com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox.instance = null;
        com.renvaren.dmdplayground.map.avoids.AvoidStore.instance = null;
        com.renvaren.dmdplayground.map.geopdf.GeoPdfStore.instance = null;
    }

    /** What the hub answers to a request of a rider's (as their own device or web page sends it); GET without a body. */
    private static JsonObject hub(String token, String path, String json) {
        return JsonParser.parseString(new String(TestServer.send(json == null ? "GET" : "POST", API + path, token,
                "application/json", json).body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A rider's device shares their position (metres north of LAT, LON), asking for help or not. */
    private static void share(String token, int metresNorth, boolean help) {
        hub(token, "/location-update", "{\"location\":\"" + (LAT + metresNorth / 111_320.0) + "," + LON
                + "\",\"share_location\":true,\"help\":" + help + "}");
    }

    /** The main looper's clock runs on (the group is polled every 0.9 s of it) until done holds, 10 s at most. */
    private static boolean ride(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Ann (signed in on this device) rides in her group with two riders who joined through its invite link and share
     * their positions 1 and 2 km north of her: their tokens.
     */
    private static String[] groupWithTwoRiders(String ann) {
        String group = hub(ann, "/groups", "{\"action\":\"create_group\",\"name\":\"Alpine Riders\"}")
                .getAsJsonObject("group").get("id").getAsString();
        String token = hub(ann, "/groups/" + group, "{\"action\":\"generate_invite_link\"}").getAsJsonObject("link")
                .get("token").getAsString();
        String bob = TestServer.service(HubAccounts.class).open("Bob", "bob@example.org", "pw2")[0];
        String cid = TestServer.service(HubAccounts.class).open("Cid", "cid@example.org", "pw3")[0];
        for (String rider : new String[] {bob, cid}) hub(rider, "/groups", "{\"action\":\"join_invite_link\",\"token\":\"" + token + "\"}");
        share(bob, 1000, false);
        share(cid, 2000, false);
        return new String[] {group, bob, cid};
    }

    /** A group-join link that the group's owner shared is opened on the device; the rider joins its group, which becomes the active one. */
    @Test
    public void anInviteLinkJoinsItsGroup() throws Exception {
        TestServer.signIn();
        String bob = TestServer.service(HubAccounts.class).open("Bob", "bob@example.org", "pw2")[0];
        String group = hub(bob, "/groups", "{\"action\":\"create_group\",\"name\":\"Alpine Riders\"}")
                .getAsJsonObject("group").get("id").getAsString();
        String link = hub(bob, "/groups/" + group, "{\"action\":\"generate_invite_link\"}").getAsJsonObject("link")
                .get("share_url").getAsString();
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup()) {
            MapScreen screen = controller.get().moduleManager;
            TestServer.await(() -> group.equals(screen.groupSession.getActiveGroupId()));
            assertEquals(group, screen.groupSession.getActiveGroupId());
            assertEquals("Alpine Riders", screen.groupSession.getActiveGroupName());
            assertEquals(2, hub(bob, "/groups/" + group, null).getAsJsonArray("members").size());
        }
    }

    /** The hub's group riding a track (data/hub/groups.json) is joined by its link; its poll puts the track on the map. */
    @Test
    public void aJoinedGroupsActiveTrackShowsOnTheMap() throws Exception {
        TestServer.signIn();
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("https://hub.navapp.example/api/group-join.php?t=alpsride"));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup()) {
            com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager map = controller.get().moduleManager.gpxLayers;
            assertTrue(ride(() -> map.getGroupActiveGpxFile() != null && map.isFileDrawn(map.getGroupActiveGpxFile().getId())));
        }
    }

    /**
     * The group ridden in on the last run is polled at start; its two riders show as markers on the map, a
     * drawing of theirs shows too, and a tap on it opens its actions.
     */
    @Test
    public void theRestoredGroupsRidersAndTheirDrawingShowOnTheMap() throws Exception {
        String[] ride = groupWithTwoRiders(TestServer.signIn()[0]);
        hub(ride[1], "/groups/" + ride[0] + "/drawings", "{\"action\":\"save\",\"drawing_type\":\"marker\","
                + "\"drawing_data\":{\"lat\":46.6,\"lng\":8.5},\"title\":\"Camp\",\"color\":\"#ef4444\"}");
        RuntimeEnvironment.getApplication().getSharedPreferences("hub_group_state", Context.MODE_PRIVATE).edit()
                .putString("active_group_id", ride[0]).putString("active_group_name", "Alpine Riders").commit();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            assertTrue(ride(() -> screen.gpxLayers.getGroupMemberMarkerLayer() != null
                    && screen.gpxLayers.getGroupMemberMarkerLayer().getItemList().size() == 2
                    && screen.gpxLayers.getGroupDrawings().size() == 1));
            String drawing = screen.gpxLayers.getGroupDrawings().get(0).getId();

            screen.mapModule.moveTo(46.6, 8.5, 15);
            shadowOf(Looper.getMainLooper()).idle();
            // A tap just above the drawing's point, on its pin.
            org.oscim.core.Point pin = new org.oscim.core.Point();
            screen.mapModule.getMapController().viewport().toScreenPoint(new org.oscim.core.GeoPoint(46.6, 8.5), false, pin);
            View map = screen.mapModule.getMapView();
            long down = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, (float) pin.x, (float) pin.y - 10, 0);
                map.dispatchTouchEvent(e);
                e.recycle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(drawing, screen.groupDrawings.getDrawingId());
        }
    }

    /** With the far-away alert on, a rider of the group 35 km away flashes the group alert, and one asking for help the help alert. */
    @Test
    public void aRiderFarAwayAndARiderAskingForHelpRaiseTheGroupAlerts() throws Exception {
        String[] ride = groupWithTwoRiders(TestServer.signIn()[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MapScreen screen = controller.get().moduleManager;
            // The GPS starts in the refresh that follows the permission flow; Ann's fix comes in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(LAT);
            fix.setLongitude(LON);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            assertTrue(ride(() -> screen.locationProvider.getLastLocation() != null));
            screen.alerts.getSettings().setGroupFarWarn(true);
            screen.showGroup(ride[0], "Alpine Riders");
            assertTrue(ride(() -> screen.gpxLayers.getGroupMemberMarkerLayer() != null
                    && screen.gpxLayers.getGroupMemberMarkerLayer().getItemList().size() == 2));

            share(ride[1], 35_000, false);
            assertTrue(ride(() -> screen.alarmFlash.animator != null && screen.alarmFlash.glow.color == 0xFFFF9800));
            share(ride[2], 2000, true);
            assertTrue(ride(() -> screen.alarmFlash.glow.color == 0xFFFF3B30));
        }
    }
}
