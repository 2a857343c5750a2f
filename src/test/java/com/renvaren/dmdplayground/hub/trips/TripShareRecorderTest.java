package com.renvaren.dmdplayground.hub.trips;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shared live trip records the rider's fixes, skipping inaccurate ones and jumps. */
@RunWith(RobolectricTestRunner.class)
public class TripShareRecorderTest {

    private static final double M = 1 / 111_195.0; // one metre of latitude, in degrees

    private static TripShareRecorder.Fix fix(double north, float accuracy, long t) {
        return new TripShareRecorder.Fix(45 + north * M, 7, Double.NaN, 10f, Float.NaN, accuracy, t);
    }

    @Test
    public void inaccurateFixesAndJumpsAreLeftOut() {
        long[] now = {0};
        TripShareRecorder rec = new TripShareRecorder(() -> now[0]);
        rec.onFix(fix(0, 5, 0)); // not live yet
        rec.start();
        rec.onFix(fix(0, 5, 1000));
        rec.onFix(fix(50, 5, 2000));
        rec.onFix(fix(100, 40, 3000));  // too inaccurate on a straight road
        rec.onFix(fix(700, 5, 4000));   // a 650 m jump: re-anchors, adds nothing
        rec.onFix(fix(750, 5, 5000));
        now[0] = 6000;
        rec.finish();

        TripShareRecorder.Stats stats = rec.getStats();
        assertEquals(TripShareRecorder.State.FINISHED, rec.getState());
        assertEquals(3, stats.points);
        assertEquals(100, stats.distanceM, 1);
        assertEquals(6000, stats.totalMs); // the clock starts at 0
    }
}
