package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Colouring a recorded track by the speed its timestamps give. */
@RunWith(RobolectricTestRunner.class)
public class SpeedColorsTest {

    /** Points 0.001° of latitude apart (about 111 m), {@code secondsApart} seconds apart. */
    private static List<GpxPoint> track(int n, long secondsApart) {
        List<GpxPoint> pts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            pts.add(new GpxPoint(45 + i * 0.001, 7, 0, secondsApart == 0 ? 0 : 1_000_000L + i * secondsApart * 1000L));
        }
        return pts;
    }

    @Test
    public void colorsEverySegmentOfATimedTrack() {
        double[] kmh = SpeedColors.speedThresholds(true);
        SpeedColors.ColorSegments out = SpeedColors.buildSegments(Collections.singletonList(track(6, 10)), true);
        assertNotNull(out);
        int[] colors = out.segments.get(0);
        assertEquals(5, colors.length);
        // 111 m every 10 s is 40 km/h.
        for (int c : colors) assertEquals(SpeedColors.colorForSpeed(kmh, 40), c);
    }

    @Test
    public void untimedOrImplausibleTracksGetNoColours() {
        assertNull(SpeedColors.buildSegments(Collections.singletonList(track(6, 0)), true));
        assertNull("over 250 km/h", SpeedColors.estimateSpeeds(track(6, 1)));
    }

    @Test
    public void colourIsClampedToTheScale() {
        double[] t = {0, 100};
        assertEquals(SpeedColors.colorForSpeed(t, 0), SpeedColors.colorForSpeed(t, -20));
        assertEquals(SpeedColors.surfaceColors[1] | 0xFF000000, SpeedColors.colorForSpeed(t, 500));
    }
}
