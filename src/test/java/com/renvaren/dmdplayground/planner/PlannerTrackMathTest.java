package com.renvaren.dmdplayground.planner;

import static org.junit.Assert.assertEquals;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The planner's track geometry (lengths, nearest anchor, stutter clean-up). */
@RunWith(RobolectricTestRunner.class)
public class PlannerTrackMathTest {
    private static final double DEG_M = 6371000.0 * Math.PI / 180.0;

    @Test
    public void measuresAlongTheTrackAndFindsTheNearestPoint() {
        List<GpxPoint> track = Arrays.asList(new GpxPoint(0, 0), new GpxPoint(0, 0.01), new GpxPoint(0, 0.02));
        assertEquals(0.02 * DEG_M, PlannerTrackMath.lengthMeters(track), 0.5);
        double[] cum = PlannerTrackMath.cumulativeMeters(track);
        assertEquals(0.01 * DEG_M, cum[1], 0.5);
        assertEquals(1, PlannerTrackMath.nearestIndex(track, 0.001, 0.011));
        assertEquals(-1, PlannerTrackMath.nearestIndex(Arrays.<GpxPoint>asList(), 0, 0));
    }

    @Test
    public void dropRepeatsCollapsesDuplicatesAndBounces() {
        GpxPoint a = new GpxPoint(45, 7), b = new GpxPoint(45.001, 7), c = new GpxPoint(45.002, 7);
        assertEquals(Arrays.asList(a, b), PlannerTrackMath.dropRepeats(Arrays.asList(a, new GpxPoint(45, 7), b)));
        assertEquals(Arrays.asList(a, b), PlannerTrackMath.dropRepeats(Arrays.asList(a, b, a, b)));
        assertEquals(Arrays.asList(a, b, c), PlannerTrackMath.dropRepeats(Arrays.asList(a, b, c)));
    }
}
