package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rider's colours for imported tracks and routes fill only what a file leaves uncoloured. */
@RunWith(RobolectricTestRunner.class)
public class ColorOverridesTest {

    private static GpxFile imported() {
        return GpxParser.parseStream(new ByteArrayInputStream(("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
                + "<rte><name>R</name><rtept lat=\"45.0\" lon=\"7.0\"/><rtept lat=\"45.1\" lon=\"7.0\"/></rte>"
                + "<trk><name>A</name><trkseg><trkpt lat=\"44.0\" lon=\"8.0\"/><trkpt lat=\"44.1\" lon=\"8.0\"/></trkseg></trk>"
                + "<trk><name>B</name><trkseg><trkpt lat=\"44.0\" lon=\"9.0\"/><trkpt lat=\"44.1\" lon=\"9.0\"/></trkseg></trk>"
                + "</gpx>").getBytes(StandardCharsets.UTF_8)), "import.gpx");
    }

    @Test
    public void overridesFillOnlyUncolouredLegsOfAnOrdinaryFile() {
        Context context = RuntimeEnvironment.getApplication();
        GpxFile file = imported();
        assertFalse("no override set: nothing changes", ColorOverrides.applyColorOverrides(context, file));

        ColorOverrides.setTrackColorOverride(context, "#FF0000");
        ColorOverrides.setRouteColorOverride(context, "#00FF00");
        file.getTracks().get(1).setTitle("#0000FF");
        assertTrue(ColorOverrides.applyColorOverrides(context, file));
        assertEquals("#FF0000", file.getTracks().get(0).getTitle());
        assertEquals("a file's own colour stays", "#0000FF", file.getTracks().get(1).getTitle());
        assertEquals("#00FF00", file.getRoutes().get(0).getUserColor());

        GpxFile navigating = imported();
        navigating.setNavigation(true);
        assertFalse(ColorOverrides.applyColorOverrides(context, navigating));
        assertNull(navigating.getTracks().get(0).getTitle());
    }
}
