package com.renvaren.dmdplayground.hub.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvaren.dmdplayground.hub.ViewSearch;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.server.HubAccounts;
import standin.server.TestServer;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The active group's screen from MainActivity's start (as the remote's "view active group" opens it):
 *  riders nearby to invite, the invite link made and revoked, and the group's title edited on the hub (its stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class GroupListControllerTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        TestServer.stop();
    }

    /** The riders invited to the group, as the hub lists them. */
    private static String invites(String token, String group) {
        return hub(token, "/groups/" + group, "{}").getAsJsonObject("group").getAsJsonArray("invites").toString();
    }

    /** The invite link shown on the page, or null. */
    private static View link(View page) {
        return ViewSearch.first(page, v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().startsWith("https://hub.navapp.example/api/group-join.php?t="));
    }

    /** The hub's answer to the rider's request (as their web page sends it). */
    private static JsonObject hub(String token, String path, String json) {
        return JsonParser.parseString(new String(TestServer.send("POST", "https://api.service.example/api/ios" + path, token,
                "application/json", json).body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void theGroupScreenInvitesNearbyRidersAndManagesItsLinkAndTitle() throws Exception {
        Parameters.THREADED_INIT = true;
        TestServer.start();
        // Anna, another rider, shares her position 300 m away; Bo has an account.
        String anna = TestServer.service(HubAccounts.class).open("Anna", "anna@example.org", "pw2")[0];
        TestServer.send("POST", "https://api.service.example/api/ios/location-update", anna, "application/json",
                "{\"data\":{\"location\":\"46.5027,11.3\",\"share_location\":true}}");
        String bo = TestServer.service(HubAccounts.class).open("Bo", "bo@example.org", "pw3")[2];
        Context app = RuntimeEnvironment.getApplication();
        String token = TestServer.signIn()[0];
        String group = hub(token, "/groups", "{\"action\":\"create_group\",\"name\":\"Alpine Riders\"}")
                .getAsJsonObject("group").get("id").getAsString();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapScreen screen = controller.get().moduleManager;
        java.lang.reflect.Field gps = com.renvaren.dmdplayground.map.LocationProvider.class.getDeclaredField("gpsThread");
        gps.setAccessible(true);
        Looper gpsLooper = ((android.os.HandlerThread) gps.get(screen.locationProvider)).getLooper();
        shadowOf(gpsLooper).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(11.3);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(gpsLooper).idle();
        TestServer.await(() -> screen.locationProvider.getLastLocation() != null);

        screen.showGroup(group, "Alpine Riders");
        screen.openGroupEditor(null);
        View page = screen.groupScreen.getView();
        assertTrue(page.isAttachedToWindow());
        TestServer.await(() -> ViewSearch.text(page, "Anna, 300 m") != null);

        // A nearby rider is invited by a tap.
        ViewSearch.text(page, "Anna, 300 m").performClick();
        TestServer.await(() -> invites(token, group).contains("100001"));
        assertTrue(invites(token, group).contains("100001"));

        // A typed invitee id goes out only from six characters on (trimmed).
        EditText invitee = (EditText) ViewSearch.first(page, v -> v instanceof EditText);
        View send = ViewSearch.text(page, controller.get().getString(com.renvaren.dmdplayground.ResourceIds2.sendInviteLabel));
        invitee.setText(" abc12 ");
        send.performClick();
        invitee.setText(bo);
        send.performClick();
        TestServer.await(() -> invites(token, group).contains(bo));
        assertEquals("[\"100001\",\"" + bo + "\"]", invites(token, group));

        // The invite link is made, shown, and revoked: the create button comes back.
        ViewSearch.text(page, "Create invite link").performClick();
        TestServer.await(() -> link(page) != null);
        assertTrue(hub(token, "/groups/" + group, "{\"action\":\"list_invite_links\"}").toString()
                .contains(((android.widget.TextView) link(page)).getText().toString()));
        ViewSearch.text(page, "Revoke link").performClick();
        TestServer.await(() -> ViewSearch.text(page, "Create invite link") != null);
        assertEquals(0, hub(token, "/groups/" + group, "{\"action\":\"list_invite_links\"}").getAsJsonArray("links").size());
        assertEquals(null, link(page));

        // The title edited and saved on the hub shows on the screen.
        ViewSearch.text(page, "Edit group").performClick();
        ViewSearch.text(page, "Alpine Riders", EditText.class).setText("Alpine Crew");
        ViewSearch.text(page, "Save").performClick();
        TestServer.await(() -> ViewSearch.text(page, "Alpine Crew") != null);
        assertEquals("Alpine Crew", hub(token, "/groups/" + group, "{}").getAsJsonObject("group").get("name").getAsString());
        assertNotNull(ViewSearch.text(page, "Alpine Crew"));
    }
}
