package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How an OSM maxspeed tag becomes the limit shown and warned about. */
@RunWith(RobolectricTestRunner.class)
public class SpeedLimitRulesTest {

    @Test
    public void maxspeedValuesParseToKilometresPerHour() {
        assertEquals(50, SpeedLimitDetector.parseMaxSpeedValueKmh(" 50 "));
        assertEquals(48, SpeedLimitDetector.parseMaxSpeedValueKmh("30 mph"));
        assertEquals(5, SpeedLimitDetector.parseMaxSpeedValueKmh("walk"));
        assertEquals(-1, SpeedLimitDetector.parseMaxSpeedValueKmh("none"));
        assertEquals(-1, SpeedLimitDetector.parseMaxSpeedValueKmh("signals 80"));
        assertEquals(-1, SpeedLimitDetector.parseMaxSpeedValueKmh("RO:urban"));
        assertEquals(-1, SpeedLimitDetector.parseMaxSpeedValueKmh(null));
    }

    @Test
    public void onlyATaggedPositiveValueCountsAsFromTheTag() {
        SpeedLimitDetector.ResolvedLimit tagged =
                SpeedLimitDetector.resolveSpeedLimit(RuntimeEnvironment.getApplication(), "70", "primary");
        assertEquals(70, tagged.limitKmh);
        assertTrue(tagged.fromTag);
        SpeedLimitDetector.ResolvedLimit untagged =
                SpeedLimitDetector.resolveSpeedLimit(RuntimeEnvironment.getApplication(), "variable", "primary");
        assertEquals(-1, untagged.limitKmh);
        assertFalse(untagged.fromTag);
    }
}
