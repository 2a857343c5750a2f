package com.renvaren.dmdplayground.hub.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.renvaren.dmdplayground.hub.LocalHub;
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

/** Job 47, live trip sharing from MainActivity's start: MapScreen's trip manager, its outbox and the hub's trip.php here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class TripShareManagerTest {

    private static final String TRIP_PATH = "/api/ios/trip.php";
    private static final String TRIP_ID = "0123456789abcdef01234567";
    private static final String LIBRARY_GPX = "76543210fedcba9876543210";

    private LocalHub hub;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MapScreen screen;
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Parameters.THREADED_INIT = true;
        hub = new LocalHub();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The GPS starts in the refresh that follows the permission flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen = activity.moduleManager;
        // Signed in to the hub, as the sign-in leaves the session and the service.
        screen.hubSession.saveSession("tok", "refresh", null);
        screen.hubApi.setAccessToken("tok");
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        hub.stop();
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
        LocalHub.await(() -> trips.lastLat == lat);
    }

    private boolean sent(String action) {
        for (String r : hub.requests) if (r.startsWith("POST " + TRIP_PATH) && r.contains("\"action\":\"" + action + "\"")) return true;
        return false;
    }

    @Test
    public void aTripStartedFromTheMapIsSharedLiveAndItsTrackMarkedOnTheRidersProgress() throws Exception {
        hub.answers.put(TRIP_PATH, new Object[] {200, "{\"success\":true,\"trip_id\":\"" + TRIP_ID
                + "\",\"token\":\"tt\",\"share_url\":\"https://share.example/tt\",\"library_gpx_id\":\"" + LIBRARY_GPX + "\"}"});
        TripShareManager trips = trips();

        assertTrue(trips.startTrip("Alps loop", null, false, null));
        LocalHub.await(() -> TRIP_ID.equals(trips.getTripId()));
        assertEquals("https://share.example/tt", trips.getShareUrl());
        assertTrue(sent("start"));

        // The rider moves on: the fixes reach the trip through MapScreen's feed and go out as points.
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) drive(trips, 46.0 + i * 0.0005, 7.0, t0 + i * 5_000L);
        trips.pumpOutbox();
        LocalHub.await(() -> sent("points"));
        assertTrue(sent("points"));

        trips.finishTrip(true, true, true, false);
        LocalHub.await(() -> trips.getState() == TripShareManager.TripState.IDLE);
        assertTrue(sent("end"));

        // The hub kept the trip as a library GPX: the ridden track is marked on the rider's progress.
        PersonalTracker tracker = DMDApplication.getServices().getPersonalTracker();
        SignatureTrack[] marked = new SignatureTrack[1];
        LocalHub.await(() -> (marked[0] = tracker.getStore().load(PersonalTracker.hubKey(LIBRARY_GPX))) != null);
        assertNotNull(marked[0]);
        assertEquals(100.0, marked[0].bestCoveragePct, 0.0);
        assertEquals("Alps loop", marked[0].fileName);
    }

    @Test
    public void aStartActiveElsewhereKeepsTheTripForAClaimWhileOtherRefusalsDropIt() throws Exception {
        hub.answers.put(TRIP_PATH, new Object[] {409,
                "{\"error\":\"Trip already live on Pixel 7\",\"error_code\":\"trip_active_elsewhere\"}"});
        TripShareManager trips = trips();
        assertSame(trips, MapScreen.getTripShareManager(screen));

        assertTrue(trips.startTrip("Coast", null, false, null));
        LocalHub.await(() -> !told.isEmpty());
        assertEquals("elsewhere Pixel 7", told.get(0));
        assertEquals(TripShareManager.TripState.LIVE, trips.getState());

        // The rider claims the trip for this unit: a start with force_claim, adopted this time.
        hub.answers.put(TRIP_PATH, new Object[] {200, "{\"success\":true,\"trip_id\":\"" + TRIP_ID + "\"}"});
        trips.forceClaim();
        LocalHub.await(() -> TRIP_ID.equals(trips.getTripId()));
        assertTrue(sent("start") && hub.requests.stream().anyMatch(r -> r.contains("\"force_claim\":true")));
        trips.discardTrip(false);
        LocalHub.await(() -> trips.getState() == TripShareManager.TripState.IDLE);

        // Any other refusal clears the local trip.
        hub.answers.put(TRIP_PATH, new Object[] {403, "{\"error\":\"No licence\",\"error_code\":\"license_required\"}"});
        assertTrue(trips.startTrip("Coast", null, false, null));
        LocalHub.await(() -> told.size() > 1);
        assertEquals("refused license_required", told.get(1));
        assertEquals(TripShareManager.TripState.IDLE, trips.getState());
    }
}
