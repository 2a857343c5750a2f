package com.renvaren.dmdplayground.hub.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.hub.ViewSearch;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.HubTrips;
import standin.server.TestServer;

/** The rider's trip panel from MainActivity's start: the map's trip-share button, the panel, the hub's trip.php in the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class TripTrackerTest {

    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MapScreen screen;
    private TripShareManager trips;

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        TestServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        TestServer.signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen = activity.moduleManager;
        trips = MapScreen.getTripShareManager(screen);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestServer.stop();
    }

    /** The trip the stand-in holds for the program's running trip. */
    private HubTrips.Trip served() {
        return TestServer.service(HubTrips.class).trip(trips.getTripId());
    }

    /** The map's trip-share button opens the panel, whose start shares a trip. */
    private View openPanelAndStart() throws Exception {
        // Once the map is ready, its trip-share button stands on the map tab.
        TestServer.await(() -> screen.mapModule.getTripShareButton().getView().isShown());
        assertTrue(screen.mapModule.getTripShareButton().getView().isShown());
        screen.mapModule.getTripShareButton().button.performClick();
        View panel = screen.tripPanel.getView();
        assertNotNull(panel.getParent());
        ViewSearch.text(panel, "Start a live trip").performClick();
        TestServer.await(() -> trips.getTripId() != null);
        return panel;
    }

    /** The panel's start shares the trip (its link shown, the button live), a long tap on the button pauses and resumes it, the panel's end ends it. */
    @Test
    public void theMapsTripShareButtonOpensThePanelThatStartsPausesAndEndsALiveTrip() throws Exception {
        View panel = openPanelAndStart();
        // The trip, untitled, is named by its start.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        assertTrue(ViewSearch.first(panel, v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText()
                .toString().matches("(?s)Trip " + today + ".*" + java.util.regex.Pattern.quote(trips.getShareUrl()))) != null);
        HubTrips.Trip trip = served();
        assertEquals(trip.json.get("share_url").getAsString(), trips.getShareUrl());

        com.renvaren.dmdplayground.map.TripShareButton shortcut = screen.mapModule.getTripShareButton();
        assertEquals(com.renvaren.dmdplayground.map.TripShareButton.ShareState.LIVE, shortcut.state);
        shortcut.button.performLongClick();
        assertEquals(TripShareManager.TripState.PAUSED, trips.getState());
        assertEquals(com.renvaren.dmdplayground.map.TripShareButton.ShareState.PAUSED, shortcut.state);
        shortcut.button.performLongClick();
        assertEquals(TripShareManager.TripState.LIVE, trips.getState());

        ViewSearch.text(panel, "End the live trip").performClick();
        TestServer.await(() -> trips.getState() == TripShareManager.TripState.IDLE);
        assertEquals("ended", trip.state());
        assertNotNull(ViewSearch.text(panel, "Start a live trip"));
        assertEquals(com.renvaren.dmdplayground.map.TripShareButton.ShareState.NEUTRAL, shortcut.state);
    }

    /** Signed out of the hub while the trip runs, the panel's 30 s refresh asks the rider once to end it; the answer ends it here, its end on the hub waiting for a sign-in. */
    @Test
    public void signedOutWhileLiveTheRiderIsAskedOnceToEndTheTrip() throws Exception {
        openPanelAndStart();
        screen.hubSession.clearSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are signed out of the hub: the trip can no longer be shared.", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> trips.getState() == TripShareManager.TripState.ENDING);
        assertEquals(TripShareManager.TripState.ENDING, trips.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("live", served().state());
    }

    /** A photo goes to the trip it was picked for (at the rider's place when it has none); once that trip ended, it is refused. */
    @Test
    public void aPhotoIsAddedOnlyToTheTripItWasPickedFor() throws Exception {
        // The GPS hands on one fix a second at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.0);
        fix.setLongitude(7.0);
        fix.setAccuracy(5f);
        fix.setSpeed(12f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestServer.await(() -> screen.locationProvider.getLastLocation() != null);
        View panel = openPanelAndStart();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        GpxDetailView.Photo photo = new GpxDetailView.Photo(jpeg.toByteArray(), "p.jpg", "image/jpeg");

        ViewSearch.text(panel, "Add a photo").performClick();
        activity.pendingPhotoCallback.onPhotoReceived(photo);
        TestServer.await(() -> "Photo added to the trip.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Photo added to the trip.", ShadowToast.getTextOfLatestToast());
        HubTrips.Trip trip = served();
        TestServer.await(() -> trip.items.size() == 1);
        assertEquals("photo", trip.items.get(0).get("type").getAsString());
        assertEquals(46.0, trip.items.get(0).get("lat").getAsDouble(), 0.0);

        ViewSearch.text(panel, "Add a photo").performClick();
        GpxDetailView.PhotoCallback picked = activity.pendingPhotoCallback;
        ViewSearch.text(panel, "End the live trip").performClick();
        TestServer.await(() -> trips.getState() == TripShareManager.TripState.IDLE);
        picked.onPhotoReceived(photo);
        TestServer.await(() -> !"Photo added to the trip.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The photo was not added"));
        assertEquals(1, trip.items.size());
    }
}
