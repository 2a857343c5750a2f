package com.renvaren.dmdplayground.roadbook.openrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An OpenRally GPX roadbook is read into cards; mile distances become km; a broken file is refused. */
@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {

    static final String HEAD = "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\""
            + " xmlns:openrally=\"http://www.openrally.org/xmlschemas/GpxExtensions/v1.0.3\">";

    static ByteArrayInputStream gpx(String body) {
        return new ByteArrayInputStream((HEAD + body).getBytes(StandardCharsets.UTF_8));
    }

    static final String CARDS =
            "<metadata><extensions><openrally:units>imperial</openrally:units></extensions></metadata>"
            + "<wpt lat=\"40.0\" lon=\"-8.0\"><name>1</name><extensions>"
            + "<openrally:dss/><openrally:distance>0</openrally:distance></extensions></wpt>"
            + "<wpt lat=\"40.1\" lon=\"-8.0\"><name>2</name><extensions>"
            + "<openrally:wpm/><openrally:cap>45</openrally:cap><openrally:danger>3</openrally:danger>"
            + "<openrally:distance>10</openrally:distance></extensions></wpt></gpx>";

    @Test
    public void readsCardsWithTheirLegsAndConvertsMiles() throws IOException {
        assertTrue(OpenRallyDetector.containsOpenRallyXml(HEAD + CARDS));
        Route route = GpxParser.parseGpx(gpx(CARDS));
        assertEquals(2, route.getWaypointCount());
        Waypoint second = route.getWaypoint(1);
        assertEquals(WaypointType.WPM, second.type);
        assertEquals(45, second.cap);
        assertEquals(3, second.danger);
        assertEquals(16.09344f, second.distance, 1e-4f);
        assertEquals(16.09344f, second.legDistance, 1e-4f);
    }

    @Test
    public void aTruncatedFileIsRefused() {
        try {
            GpxParser.parseGpx(gpx("<wpt lat=\"40.0\" lon=\"-8.0\"><name>1</na"));
            fail("a truncated roadbook parsed");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Malformed OpenRally XML"));
        }
    }
}
