package com.renvaren.dmdplayground.map.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The followed position is snapped onto the road the rider travels along. */
public class SnapToRoadHybridTest {

    private static final double LAT = 45.0;

    /** A straight road running east for about 2 km. */
    private static SnapLine eastRoad() {
        return new ArraySnapLine(new double[]{LAT, LAT, LAT}, new double[]{7.0, 7.0125, 7.025},
                SnapLine.Kind.ROAD, "road", 0);
    }

    @Test
    public void fixesBesideTheRoadAreDrawnOnTheRoad() {
        SnapToRoadHybrid snap = new SnapToRoadHybrid();
        SnapLine road = eastRoad();
        double northOffsetDeg = 5.0 / 111195.0; // 5 m north of the road
        long t = 1_000L;
        double lon = 7.002;
        for (int i = 0; i < 8; i++, t += 1000L) {
            snap.onFix(LAT + northOffsetDeg, lon, 15f, 90f, true, 4f, t, false, null, road);
            snap.step(t);
            lon += 15.0 / Geo.metersPerDegLon(LAT);
        }
        snap.step(t);
        assertEquals(SnapToRoadHybrid.Mode.ROAD, snap.getMode());
        assertEquals(LAT, snap.getLat(), 1.5 / 111195.0);
    }

    @Test
    public void projectionHonoursTheWindowAndTheHeldPosition() {
        SnapLine road = eastRoad();
        double total = road.totalLength();
        assertEquals(Geo.distanceM(LAT, 7.0, LAT, 7.025), total, 1e-3);
        double[] mid = Geo.pointAt(road, total / 2);
        Geo.Projection p = new Geo.Projection();
        Geo.project(road, mid[0] + 10.0 / 111195.0, mid[1], Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, p);
        assertTrue(p.isValid());
        assertEquals(total / 2, p.alongM, 0.5);
        assertEquals(10.0, p.crossM, 0.1);
        assertEquals(90f, p.segmentBearing, 0.1f);
        // a window that ends before the position keeps the foot at the window's end
        Geo.project(road, mid[0], mid[1], 0, 100, p);
        assertEquals(100, p.alongM, 0.5);
        // a window past the line's end gives no match
        Geo.project(road, mid[0], mid[1], total + 10, total + 50, p);
        assertFalse(p.isValid());
    }

    @Test
    public void anglesWrapAroundNorth() {
        assertEquals(20f, Geo.angleDiff(350f, 10f), 1e-4f);
        assertEquals(-20f, Geo.angleDiff(10f, 350f), 1e-4f);
        assertEquals(0f, Geo.lerpAngle(350f, 10f, 0.5f), 1e-4f);
        assertEquals(270f, Geo.normalize(-90f), 1e-4f);
        double[] north = Geo.offset(LAT, 7.0, 0f, 1000);
        assertEquals(1000, Geo.distanceM(LAT, 7.0, north[0], north[1]), 0.5);
    }
}
