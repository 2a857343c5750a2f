package com.renvaren.dmdplayground.map.second;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.robolectric.RobolectricTestRunner;

/** The second map window frames a track with padding and a zoom that fits it. */
@RunWith(RobolectricTestRunner.class)
public class MapBoundsTest {

    @Test
    public void aTrackIsFramedWithPaddingAndAFittingZoom() {
        BoundingBox box = MapBounds.boundsOf(Arrays.asList(
                new LatLong(10.0, 20.0), null, new LatLong(11.0, 20.5)));
        assertEquals(9.88, box.minLatitude, 1e-9);
        assertEquals(11.12, box.maxLatitude, 1e-9);
        assertEquals(19.94, box.minLongitude, 1e-9);
        int wide = MapBounds.zoomFor(box, 1024, 512, 256, false);
        int square = MapBounds.zoomFor(box, 1024, 512, 256, true);
        assertTrue(square <= wide);
        assertEquals(11, MapBounds.zoomFor(box, 0, 512, 256, false));
        assertNull(MapBounds.boundsOf(Collections.singletonList((LatLong) null)));
    }
}
