package com.renvaren.dmd2launcher.Roadbook.OpenRally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenRallyParserTest {

    public static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0\">\n"
            + "<metadata><extensions><openrally:units>metric</openrally:units><openrally:distance>12.5</openrally:distance></extensions></metadata>\n"
            + "<wpt lat=\"38.70\" lon=\"-9.10\"><name>1</name><extensions>"
            + "<openrally:distance>0.00</openrally:distance><openrally:dss open=\"50\" clear=\"20\"/></extensions></wpt>\n"
            + "<wpt lat=\"38.71\" lon=\"-9.11\"><name>2</name><extensions>"
            + "<openrally:distance>2.40</openrally:distance><openrally:cap>275</openrally:cap><openrally:danger>3</openrally:danger>"
            + "<openrally:tulip>data:image/png;base64,iVBORw0KGgo=</openrally:tulip><openrally:fuel/></extensions></wpt>\n"
            + "<wpt lat=\"38.72\" lon=\"-9.12\"><extensions><openrally:distance>2.10</openrally:distance>"
            + "<openrally:notes><svg/></openrally:notes><openrally:wpm open=\"800\"/></extensions></wpt>\n"
            + "</gpx>";

    @Test
    public void parsesWaypointsWithPartialDistancesAndTypes() throws Exception {
        OpenRallyRoadbook roadbook = new OpenRallyParser().parse(new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)));

        assertEquals(3, roadbook.getEntryCount());
        assertEquals("metric", roadbook.getUnits());
        assertEquals(12.5f, roadbook.getTotalRouteDistance(), 1e-4);

        OpenRallyEntry dss = roadbook.getEntries().get(0);
        assertEquals(OpenRallyWaypointType.DSS, dss.getWaypointType());
        assertEquals(50, dss.getOpenRadius());
        assertEquals(20, dss.getClearRadius());
        assertEquals(38.70, dss.getLatitude(), 1e-9);

        OpenRallyEntry second = roadbook.getEntries().get(1);
        assertEquals(1, second.getIndex());
        assertEquals(2.4f, second.getPartialDistance(), 1e-4);
        assertEquals(275, second.getCap());
        assertEquals(3, second.getDangerLevel());
        assertEquals("iVBORw0KGgo=", second.getTulipData());
        assertTrue(second.hasFuel());

        // A distance going back gives a zero partial, and SVG notes are not kept.
        OpenRallyEntry third = roadbook.getEntries().get(2);
        assertEquals(0f, third.getPartialDistance(), 0);
        assertNull(third.getNotesData());
        assertEquals(800, third.getOpenRadius());
    }

    @Test
    public void detectorRecognisesOnlyOpenRallyFiles() throws Exception {
        File rally = File.createTempFile("rally", ".gpx");
        Files.write(rally.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        File plain = File.createTempFile("plain", ".gpx");
        Files.write(plain.toPath(), "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"1\" lon=\"2\"/></gpx>".getBytes(StandardCharsets.UTF_8));

        assertTrue(OpenRallyDetector.isOpenRallyGpx(rally));
        assertFalse(OpenRallyDetector.isOpenRallyGpx(plain));
        assertFalse(OpenRallyDetector.isOpenRallyGpx(new File(plain.getParent(), "missing.gpx")));
    }
}
