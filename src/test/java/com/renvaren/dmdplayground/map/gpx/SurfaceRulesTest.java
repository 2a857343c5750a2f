package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.oscim.core.GeoPoint;

/** The rules the surface display rests on: baked surface, reversed lines, unpaved runs, overlapping passes. */
public class SurfaceRulesTest {

    private static SurfaceSegment seg(int start, int end, String surface, boolean paved) {
        return new SurfaceSegment(start, end, surface, "track", null, null, paved, 1);
    }

    @Test
    public void bakedSurfaceAndItsReversal() {
        List<SurfaceSegment> baked = SurfaceRules.fromBaked(Arrays.asList(
                new RouteCandidate.Turn(0, 4, "asphalt", "primary", null, null, true, false),
                new RouteCandidate.Turn(4, 9, "gravel", "track", "grade3", "bad", false, false)));
        assertEquals("bad", baked.get(1).smoothness);
        assertTrue(baked.get(1).isUnpavedKnown());

        // On the line driven the other way (10 points) the gravel comes first, over points 0-5.
        List<SurfaceSegment> reversed = SurfaceRules.reversed(baked, 10);
        assertEquals("gravel", reversed.get(0).surface);
        assertEquals(0, reversed.get(0).startIdx);
        assertEquals(5, reversed.get(0).endIdx);
        assertEquals(5, reversed.get(1).startIdx);
        assertEquals(9, reversed.get(1).endIdx);
    }

    @Test
    public void unpavedRunsJoinNeighboursAndSkipPavedAndPointLikeStretches() {
        double[] cum = {0, 100, 200, 300, 300, 400, 500};
        List<SurfaceSegment> surface = Arrays.asList(seg(0, 1, "gravel", false), seg(1, 2, "dirt", false),
                seg(2, 3, "asphalt", true), seg(3, 4, "sand", false), seg(4, 6, "asphalt", true));
        List<SurfaceRules.Run> runs = SurfaceRules.unpavedRuns(surface, cum);
        assertEquals(1, runs.size());
        assertEquals(0, runs.get(0).firstSeg);
        assertEquals(1, runs.get(0).lastSeg);
    }

    @Test
    public void anOutAndBackLineOverlapsItselfAndAOneWayLineDoesNot() {
        List<GeoPoint> out = new ArrayList<>();
        for (int i = 0; i <= 20; i++) out.add(new GeoPoint(45.0, 7.0 + i * 0.0005));
        List<GeoPoint> outAndBack = new ArrayList<>(out);
        for (int i = 19; i >= 0; i--) outAndBack.add(new GeoPoint(45.00005, 7.0 + i * 0.0005));

        List<OverlapDetector.IntersectionPoint> found = OverlapDetector.detectSelfIntersections(
                new OverlapDetector.TrackGeometry("f", "t:0:0", outAndBack, 0), 25.0, 200.0);
        assertFalse(found.isEmpty());
        OverlapDetector.IntersectionPoint first = found.get(0);
        assertTrue(first.armAEndIdx < 21);
        assertTrue(first.armBStartIdx >= 21);
        assertTrue(OverlapDetector.detectSelfIntersections(
                new OverlapDetector.TrackGeometry("f", "t:0:0", out, 0), 25.0, 200.0).isEmpty());

        // Arms are drawn beside the line: 18 m to the right of an eastward line is south of it.
        GeoPoint shifted = OverlapDetector.computeOffsetPoints(out, 18.0).get(5);
        assertEquals(-18.0 / 111_320.0, shifted.getLatitude() - 45.0, 1e-6);
    }
}
