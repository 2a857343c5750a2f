package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Weather along the route samples the route every 100 km and grades what it finds. */
@RunWith(RobolectricTestRunner.class)
public class RouteWeatherTest {

    @Test
    public void aRouteIsSampledEvery100KmUpToItsDestinationAtAClampedSpeed() {
        // as MainActivity does at start
        UnitUtils.init(RuntimeEnvironment.getApplication());
        // about 305 km due north
        List<GpxPoint> route = Arrays.asList(new GpxPoint(40.0, 2.0), new GpxPoint(42.743, 2.0));
        long before = System.currentTimeMillis();
        List<RouteWeatherService.Checkpoint> points = new RouteWeatherService().buildCheckpoints(route, 0, 200);

        assertEquals(3, points.size());
        assertEquals(100.0, points.get(0).distanceKm, 1e-9);
        assertEquals(200.0, points.get(1).distanceKm, 1e-9);
        assertFalse(points.get(1).isDestination);
        RouteWeatherService.Checkpoint end = points.get(2);
        assertTrue(end.isDestination);
        assertEquals(42.743, end.lat, 1e-9);
        // 200 km/h is ridden as 160 km/h: 100 km in 37.5 minutes
        assertEquals(2_250_000, points.get(0).arrivalTimeMs - before, 1_000);
        // a third of the way along the straight line
        assertEquals(40.0 + 2.743 * 100 / end.distanceKm, points.get(0).lat, 1e-3);
    }

    @Test
    public void conditionsArePickedInPriorityOrderAndGraded() {
        assertEquals("storm", RouteWeatherService.conditionFor(3, 20, 10, 2.0, 0, 10_000, 800));
        assertEquals("wind", RouteWeatherService.conditionFor(71, 0, 75, 0, 1, 10_000, 0));
        assertEquals("snow", RouteWeatherService.conditionFor(71, 0, 55, 0, 1, 10_000, 0));
        assertEquals("fog", RouteWeatherService.conditionFor(1, 15, 10, 0, 0, 300, 0));
        assertNull(RouteWeatherService.conditionFor(1, 15, 10, 0, 0, 10_000, 0));
        assertEquals(2, RouteWeatherService.severityFor("wind", 75));
        assertEquals(1, RouteWeatherService.severityFor("wind", 55));
        assertEquals(0, RouteWeatherService.severityFor(null, 0));
    }
}
