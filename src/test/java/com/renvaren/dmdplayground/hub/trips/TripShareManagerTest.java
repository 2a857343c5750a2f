package com.renvaren.dmdplayground.hub.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.hub.signature.PersonalTracker;
import com.renvaren.dmdplayground.hub.signature.SignatureTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.HubTrips;
import standin.server.TestServer;

/** Live trip sharing from MainActivity's start: MapScreen's trip manager, its outbox and the hub's trip.php in the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class TripShareManagerTest {

    private String[] session;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MapScreen screen;
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        TestServer.start();
        session = TestServer.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The GPS starts in the refresh that follows the permission flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen = activity.moduleManager;
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestServer.stop();
    }

    private TripShareManager trips() {
        TripShareManager trips = MapScreen.getTripShareManager(screen);
        trips.addListener(new TripShareManager.TripListener() {
            @Override public void onIdle() { }
            @Override public void onViewers(int count) { }
            @Override public void onPendingChanged(int points, int events, boolean stalled) { }
            @Override public void onTripUpdated(JSONObject trip) { }
            @Override public void onStateChanged(TripShareManager.TripState state) { }
            @Override public void onEndedByServer(String reason, String detail) { }
            @Override public void onChatChanged() { }
            @Override public void onStartRefused(String message, String error) { told.add("refused " + error); }
            @Override public void onActiveElsewhere(String deviceName) { told.add("elsewhere " + deviceName); }
        });
        return trips;
    }

    /** A GPS fix through the program's location feed, 5 s after the last (the GPS hands on one a second at most). */
    private static void drive(TripShareManager trips, double lat, double lon, long time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setSpeed(12f);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestServer.await(() -> trips.lastLat == lat);
    }

    @Test
    public void aTripStartedFromTheMapIsSharedLiveAndItsTrackMarkedOnTheRidersProgress() throws Exception {
        TripShareManager trips = trips();

        assertTrue(trips.startTrip("Alps loop", null, false, null));
        TestServer.await(() -> trips.getTripId() != null);
        HubTrips.Trip trip = TestServer.service(HubTrips.class).trip(trips.getTripId());
        assertEquals("Alps loop", trip.json.get("title").getAsString());
        assertEquals(trip.json.get("share_url").getAsString(), trips.getShareUrl());

        // The rider moves on: the fixes reach the trip through MapScreen's feed and go out as points.
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) drive(trips, 46.0 + i * 0.0005, 7.0, t0 + i * 5_000L);
        trips.pumpOutbox();
        TestServer.await(() -> !trip.points.isEmpty());
        assertEquals(46.0, trip.points.get(0).get("lat").getAsDouble(), 1e-9);

        trips.finishTrip(true, true, true, false);
        TestServer.await(() -> trips.getState() == TripShareManager.TripState.IDLE);
        assertEquals("ended", trip.state());

        // The hub kept the trip as a library GPX: the ridden track is marked on the rider's progress.
        PersonalTracker tracker = DMDApplication.getServices().getPersonalTracker();
        SignatureTrack[] marked = new SignatureTrack[1];
        String libraryGpx = trip.json.get("library_gpx_id").getAsString();
        TestServer.await(() -> tracker.getStore().fileFor(PersonalTracker.hubKey(libraryGpx)).exists()
                && (marked[0] = tracker.getStore().load(PersonalTracker.hubKey(libraryGpx))) != null);
        assertNotNull(marked[0]);
        assertEquals(100.0, marked[0].bestCoveragePct, 0.0);
        assertEquals("Alps loop", marked[0].fileName);
    }

    @Test
    public void aStartActiveElsewhereKeepsTheTripForAClaim() throws Exception {
        // The rider's phone shares a trip already.
        byte[] phone = TestServer.send("POST", "https://api.service.example/api/ios/trip.php", session[0], "application/json",
                "{\"action\":\"start\",\"title\":\"Coast\",\"device_id\":\"p7\",\"device_name\":\"Pixel 7\"}").body;
        String phoneTrip = new JSONObject(new String(phone, java.nio.charset.StandardCharsets.UTF_8)).getString("trip_id");
        TripShareManager trips = trips();
        assertSame(trips, MapScreen.getTripShareManager(screen));

        assertTrue(trips.startTrip("Coast", null, false, null));
        TestServer.await(() -> !told.isEmpty());
        assertEquals("elsewhere Pixel 7", told.get(0));
        assertEquals(TripShareManager.TripState.LIVE, trips.getState());

        // The rider claims the trip for this unit: a start with force_claim takes the phone's trip over.
        trips.forceClaim();
        TestServer.await(() -> trips.getTripId() != null);
        assertEquals(phoneTrip, trips.getTripId());
        trips.discardTrip(false);
        TestServer.await(() -> trips.getState() == TripShareManager.TripState.IDLE);
        TestServer.await(() -> TestServer.service(HubTrips.class).trip(phoneTrip) == null);
        assertNull(TestServer.service(HubTrips.class).trip(phoneTrip));
    }
}
