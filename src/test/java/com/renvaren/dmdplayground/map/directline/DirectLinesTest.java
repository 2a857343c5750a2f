package com.renvaren.dmdplayground.map.directline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Direct lines list their targets nearest first and tell when the rider nears one. */
@RunWith(RobolectricTestRunner.class)
public class DirectLinesTest {

    @Test
    public void targetsSortByDistanceAndNearingOneFiresOnce() {
        DirectLineManager lines = new DirectLineManager(RuntimeEnvironment.getApplication());
        List<Object[]> fired = new ArrayList<>();
        lines.setProximityLimits(true, 1000, 200);
        lines.setProximityListener((target, level, distance) -> fired.add(new Object[]{target, level}));
        DirectLineTarget far = lines.addCustomTarget(48.0, 2.0, "far");
        DirectLineTarget near = lines.addCustomTarget(48.1, 2.0, "near");

        lines.updateUserLocation(48.08, 2.0);
        List<?> byDistance = lines.getTargetsByDistance();
        assertSame(near, ((DirectLineManager.TargetDistance) byDistance.get(0)).target);
        assertSame(far, ((DirectLineManager.TargetDistance) byDistance.get(1)).target);
        // the first fix only seeds the levels
        assertEquals(0, fired.size());

        lines.updateUserLocation(48.099, 2.0);
        lines.updateUserLocation(48.0995, 2.0);
        assertEquals(1, fired.size());
        assertSame(near, fired.get(0)[0]);
        assertEquals(ProximityTracker.LEVEL_ARRIVED, fired.get(0)[1]);
    }
}
