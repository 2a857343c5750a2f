package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS fixes through the platform location manager: a fix too far from the trusted one is held. */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    private LocationProvider provider;

    @After
    public void destroy() {
        if (provider != null) provider.destroy();
    }

    private static Location fix(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1_000_000L);
        return l;
    }

    /** Sends the fix through the location manager; settle waits for the GPS thread and the main thread. */
    private static void send(LocationManager manager, Location location) throws InterruptedException {
        shadowOf(manager).simulateLocation(location);
        settle();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private final List<Location> delivered = new ArrayList<>();

    /** A provider with its GPS running and a listener that keeps what it is told. */
    private LocationManager startProvider() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        provider = new LocationProvider(app);
        provider.setListener(new LocationProvider.LocationListener2() {
            @Override public void onLocation(Location location) { delivered.add(location); }
            @Override public void onStatus(boolean hasLocation, float accuracy) {}
            @Override public void onStopped() {}
        });
        provider.start();
        settle();
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void aFixFarFromTheTrustedOneIsHeldUntilItCouldHaveBeenReached() throws Exception {
        LocationManager manager = startProvider();
        send(manager, fix(38.70, -9.14, 1_000_000L));
        assertEquals(1, delivered.size());

        // 300 km away one second later: a glitch, held.
        send(manager, fix(41.40, -9.14, 1_001_000L));
        assertEquals(1, delivered.size());
        assertEquals(38.70, provider.getLastLocation().getLatitude(), 1e-9);

        // Near the trusted fix: taken.
        send(manager, fix(38.71, -9.14, 1_002_000L));
        assertEquals(2, delivered.size());

        // The same far place two hours on could have been reached: taken.
        send(manager, fix(41.40, -9.14, 1_002_000L + 2 * 3600_000L));
        assertEquals(3, delivered.size());
        assertEquals(41.40, provider.getLastLocation().getLatitude(), 1e-9);
    }

    @Test
    public void whileTheRouteSimulatorRunsLiveFixesAreHeldAndTheRealFixComesBackAfter() throws Exception {
        LocationManager manager = startProvider();
        send(manager, fix(38.70, -9.14, 1_000_000L));

        provider.beginSimulation();
        provider.onSimulatedLocation(fix(45.0, 7.0, 1_001_000L));
        send(manager, fix(38.701, -9.14, 1_002_000L));
        assertEquals(45.0, provider.getLastLocation().getLatitude(), 1e-9);
        assertEquals(2, delivered.size());

        provider.endSimulation();
        assertEquals(38.70, provider.getLastLocation().getLatitude(), 1e-9);
        send(manager, fix(38.702, -9.14, 1_003_000L));
        assertEquals(38.702, provider.getLastLocation().getLatitude(), 1e-9);
        assertEquals(3, delivered.size());
    }

    @Test
    public void aTripsSavedClimbAndDescentComeBackAsSaved() {
        com.renvaren.dmdplayground.profile.ProfileManager.instance = null;   // an earlier test's profile singleton
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("TripData", Context.MODE_PRIVATE).edit()
                .putFloat("tripAAscent", 120f).putFloat("tripADescent", 80f)
                .putFloat("tripAClimbDist", 3000f).putFloat("tripADescentDist", 2000f).commit();
        provider = new LocationProvider(app);

        LocationProvider.TripState a = provider.buildSnapshot(0);
        assertEquals(120f, a.ascent, 0f);
        assertEquals(80f, a.descent, 0f);
        assertEquals(3000f, a.climbDistance, 0f);
        assertEquals(2000f, a.descentDistance, 0f);
    }
}
