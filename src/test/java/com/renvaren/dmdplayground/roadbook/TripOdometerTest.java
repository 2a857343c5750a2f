package com.renvaren.dmdplayground.roadbook;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The roadbook trip odometer counts GPS distance through the rider's correction factor, ignoring stops and jumps. */
@RunWith(RobolectricTestRunner.class)
public class TripOdometerTest {

    static Location fix(double lat, float speed, long seconds) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(-8.0);
        l.setAccuracy(5f);
        l.setSpeed(speed);
        l.setElapsedRealtimeNanos((1 + seconds) * 1_000_000_000L);
        return l;
    }

    @Test
    public void countsCorrectedDistanceButNotStandingStillOrAJump() {
        Context app = RuntimeEnvironment.getApplication();
        new RoadbookPrefs(app).setCorrectionFactor(1.1f);
        TripOdometer odo = new TripOdometer(app);
        odo.onLocation(fix(40.000, 20f, 0));
        odo.onLocation(fix(40.009, 20f, 50));     // about 1 km
        float km = odo.getTotalKm();
        assertEquals(1.0007f / 1.1f, km, 0.01f);
        assertEquals(km, odo.getPartialKm(), 0f);

        odo.onLocation(fix(40.010, 0f, 60));      // stopped: not counted
        odo.onLocation(fix(40.460, 20f, 70));     // 50 km in 10 s: a GPS jump
        assertEquals(km, odo.getTotalKm(), 0f);

        odo.resetPartial();
        assertEquals(0f, odo.getPartialKm(), 0f);
        assertEquals(km, new TripOdometer(app).getTotalKm(), 0f);
    }
}
