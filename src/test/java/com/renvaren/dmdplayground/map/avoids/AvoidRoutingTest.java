package com.renvaren.dmdplayground.map.avoids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rider's avoid zones near a route go to the router as polygons; a block crossing it is flagged. */
@RunWith(RobolectricTestRunner.class)
public class AvoidRoutingTest {

    private BRouterClient.AvoidSource filter;

    @After
    public void clear() {
        BRouterClient.clearAvoidSource(filter);
        AvoidsManager.setDisabled(false);
        AvoidStore.instance = null;
    }

    @Test
    public void zonesOnTheRouteReachTheRouterAndFarOnesStayOut() {
        Context context = RuntimeEnvironment.getApplication();
        AvoidStore.instance = null;
        AvoidStore store = AvoidStore.getInstance(context);
        store.addItem(AvoidZone.createArea("Ford",
                new double[]{44.99, 44.99, 45.01, 45.01}, new double[]{7.04, 7.06, 7.06, 7.04}, AvoidZone.MODE_BLOCK));
        store.addItem(AvoidZone.createCircle("Far town", 50.0, 10.0, 1_000, AvoidZone.MODE_AVOID));

        filter = AvoidsManager.createRouteFilter(context);
        BRouterClient.setAvoidSource(filter);
        List<GpxPoint> route = Arrays.asList(new GpxPoint(45.0, 7.0), new GpxPoint(45.0, 7.1));

        List<Object> sink = new ArrayList<>();
        BRouterClient.collectAvoids(route, sink);
        assertEquals(1, sink.size());
        BRouterClient.NoGoArea area = (BRouterClient.NoGoArea) sink.get(0);
        assertTrue("a block is sent without a weight", Double.isNaN(area.radius));
        assertTrue(AvoidsManager.isAvoidingRoute());

        // With the blocks switched off, the zone is still avoided but no longer blocks.
        AvoidsManager.setDisabled(true);
        sink.clear();
        BRouterClient.collectAvoids(route, sink);
        assertEquals(1, sink.size());
        assertFalse(Double.isNaN(((BRouterClient.NoGoArea) sink.get(0)).radius));
        assertFalse(AvoidsManager.isAvoidingRoute());
    }
}
