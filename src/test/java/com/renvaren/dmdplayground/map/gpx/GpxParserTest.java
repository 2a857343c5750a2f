package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reading GPX import rests on (the import itself: GpxLibraryStartTest): a GPX file into the library's model; a broken file is refused. */
@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {

    private static GpxFile parse(String xml) {
        return GpxParser.parseStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "t.gpx");
    }

    @Test
    public void importsTrackRouteAndWaypoint() {
        GpxFile file = parse("<?xml version=\"1.0\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns:gpxx=\"x\" xmlns:rumo=\"r\" xmlns:dmd=\"d\">\n"
                + "<metadata><name>Alps</name></metadata>\n"
                + "<wpt lat=\"45.5\" lon=\"7.5\"><ele>1200</ele><name>Pass</name></wpt>\n"
                + "<rte><name>Climb</name><desc>via the col</desc><extensions>"
                + "<gpxx:RouteExtension><gpxx:DisplayColor>Red</gpxx:DisplayColor></gpxx:RouteExtension>"
                + "<rumo:RouteExtension><rumo:RoutingProfile>moto</rumo:RoutingProfile></rumo:RouteExtension>"
                + "<dmd:Mode>straight</dmd:Mode></extensions>"
                + "<rtept lat=\"45.0\" lon=\"7.0\"/><rtept lat=\"45.2\" lon=\"7.2\"/></rte>\n"
                + "<trk><name>Ride</name><trkseg>"
                + "<trkpt lat=\"44.0\" lon=\"8.0\"><ele>10</ele><time>2024-05-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"44.1\" lon=\"8.1\"><time>2024-05-01T10:00:00.123456Z</time></trkpt></trkseg></trk>\n"
                + "</gpx>");
        assertNotNull(file);
        assertEquals("Alps", file.getDisplayName());

        TrackWaypoint wp = file.getWaypoints().get(0);
        assertEquals(45.5, wp.getLatitude(), 1e-9);
        assertEquals(7.5, wp.getLongitude(), 1e-9);
        assertEquals(1200, wp.getElevation(), 1e-9);

        GpxRoute route = file.getRoutes().get(0);
        assertEquals("Climb", route.getName());
        assertEquals("via the col", route.getDescription());
        assertEquals("moto", route.getRoutingProfile());
        assertNotNull(route.getColor());
        assertTrue(route.isStraightLines());
        assertEquals(2, route.getPoints().size());

        GpxTrack track = file.getTracks().get(0);
        assertEquals(2, track.countPoints());
        assertEquals(1714557600000L, track.getSegments().get(0).get(0).getTime());
        assertEquals(1714557600123L, track.getSegments().get(0).get(1).getTime());
        assertEquals(4, file.countPoints());
    }

    @Test
    public void brokenFileIsRefused() {
        assertNull(parse("<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"2\"></trk>"));
        assertNull(GpxParser.parseStream(null, "none"));
    }
}
