package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/** Shown GPX tracks that share a corridor are found and drawn side by side. */
@RunWith(RobolectricTestRunner.class)
public class GpxRouteMathTest {

    /** A northbound line of 50 points, 20 m apart, at longitude {@code lon}. */
    private static List<GeoPoint> north(double lon) {
        List<GeoPoint> pts = new ArrayList<>();
        for (int i = 0; i < 50; i++) pts.add(new GeoPoint(45 + i * 0.00018, lon));
        return pts;
    }

    private static List<GeoPoint> south(double lon) {
        List<GeoPoint> pts = north(lon);
        Collections.reverse(pts);
        return pts;
    }

    @Test
    public void offsetMovesTheLineToTheRightOfTravel() {
        List<GeoPoint> line = north(7.0);
        List<GeoPoint> right = GpxRouteMath.offsetTrack(line, 10);
        assertEquals(line.size(), right.size());
        GeoPoint a = line.get(10), b = right.get(10);
        assertTrue("east of a northbound line", b.getLongitude() > a.getLongitude());
        assertEquals(10, GpxRouteMath.distanceMeters(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude()), 1);
    }

    @Test
    public void tracksRiddenTheSameWayOrApartGiveNoOverlap() {
        double fiveMetres = 5 / (111_320 * Math.cos(Math.toRadians(45)));
        List<GpxRouteMath.Track> sameWay = Arrays.asList(
                new GpxRouteMath.Track("a", "", north(7.0), 0),
                new GpxRouteMath.Track("b", "", north(7.0 + fiveMetres), 1));
        assertTrue("the same direction needs no offset pair", GpxRouteMath.findOverlaps(sameWay, 20).isEmpty());
        List<GpxRouteMath.Track> apart = Arrays.asList(
                new GpxRouteMath.Track("a", "", north(7.0), 0),
                new GpxRouteMath.Track("c", "", south(7.01), 1));
        assertTrue(GpxRouteMath.findOverlaps(apart, 20).isEmpty());
        assertTrue(GpxRouteMath.findOverlaps(sameWay.subList(0, 1), 20).isEmpty());
    }

    @Test
    public void tracksRiddenOppositeWaysOnOneCorridorPairAtBothEnds() {
        double fiveMetres = 5 / (111_320 * Math.cos(Math.toRadians(45)));
        List<GpxRouteMath.Track> opposite = Arrays.asList(
                new GpxRouteMath.Track("a", "", north(7.0), 0),
                new GpxRouteMath.Track("b", "", south(7.0 + fiveMetres), 1));
        List<GpxRouteMath.OverlapPair> pairs = GpxRouteMath.findOverlaps(opposite, 20);
        assertEquals(2, pairs.size());
        // a's first point lies beside b's last one, and a's last beside b's first
        assertEquals(0, pairs.get(0).trackA);
        assertEquals(49, pairs.get(0).trackB);
        assertEquals(49, pairs.get(1).trackA);
        assertEquals(0, pairs.get(1).trackB);
    }
}
