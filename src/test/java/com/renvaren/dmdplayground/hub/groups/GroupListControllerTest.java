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
import com.renvaren.dmdplayground.hub.LocalHub;
import com.renvaren.dmdplayground.hub.ViewSearch;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 45, the active group's screen from MainActivity's start (as the remote's "view active group" opens it):
 *  riders nearby to invite, the invite link made and revoked, and the group's title edited on the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class GroupListControllerTest {

    private LocalHub hub;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (hub != null) hub.stop();
    }

    private boolean sent(String action, String value) {
        for (String r : hub.requests) if (r.startsWith("POST ") && r.contains("/groups") && r.contains(action) && r.contains(value)) return true;
        return false;
    }

    @Test
    public void theGroupScreenInvitesNearbyRidersAndManagesItsLinkAndTitle() throws Exception {
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
        hub.byRequest = r -> r.contains("list_nearby_invitees")
                ? new Object[] {200, "{\"success\":true,\"nearby\":[{\"user_id\":\"u77\",\"name\":\"Anna\",\"distance_m\":300}]}"}
                : r.contains("generate_invite_link")
                ? new Object[] {200, "{\"success\":true,\"link\":{\"token\":\"t9\",\"share_url\":\"https://hub.example/join/t9\"}}"}
                : null;
        Context app = RuntimeEnvironment.getApplication();
        LocalHub.signIn("u1");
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
        LocalHub.await(() -> screen.locationProvider.getLastLocation() != null);

        screen.showGroup("g1", "Alpine Riders");
        screen.openGroupEditor(null);
        View page = screen.groupScreen.getView();
        assertTrue(page.isAttachedToWindow());
        LocalHub.await(() -> ViewSearch.text(page, "Anna, 300 m") != null);
        assertTrue(sent("list_nearby_invitees", "46.5"));

        // A nearby rider is invited by a tap.
        ViewSearch.text(page, "Anna, 300 m").performClick();
        LocalHub.await(() -> sent("invite_member", "u77"));
        assertTrue(sent("invite_member", "u77"));

        // A typed invitee id goes out only from six characters on (trimmed).
        EditText invitee = (EditText) ViewSearch.first(page, v -> v instanceof EditText);
        View send = ViewSearch.text(page, controller.get().getString(com.renvaren.dmdplayground.ResourceIds2.sendInviteLabel));
        invitee.setText(" abc12 ");
        send.performClick();
        invitee.setText("rider42");
        send.performClick();
        LocalHub.await(() -> sent("invite_member", "rider42"));
        assertTrue(sent("invite_member", "rider42"));
        assertFalse(sent("invite_member", "abc12"));

        // The invite link is made, shown, and revoked: the create button comes back.
        ViewSearch.text(page, "Create invite link").performClick();
        LocalHub.await(() -> ViewSearch.text(page, "https://hub.example/join/t9") != null);
        ViewSearch.text(page, "Revoke link").performClick();
        LocalHub.await(() -> sent("revoke_invite_link", "t9") && ViewSearch.text(page, "Create invite link") != null);
        assertTrue(sent("revoke_invite_link", "t9"));
        assertEquals(null, ViewSearch.text(page, "https://hub.example/join/t9"));

        // The title edited and saved on the hub shows on the screen.
        ViewSearch.text(page, "Edit group").performClick();
        ViewSearch.text(page, "Alpine Riders", EditText.class).setText("Alpine Crew");
        ViewSearch.text(page, "Save").performClick();
        LocalHub.await(() -> sent("update_group", "Alpine Crew") && ViewSearch.text(page, "Alpine Crew") != null);
        assertNotNull(ViewSearch.text(page, "Alpine Crew"));
    }
}
