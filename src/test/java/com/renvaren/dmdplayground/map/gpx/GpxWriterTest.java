package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An exported GPX file imports again as the same library entry. */
@RunWith(RobolectricTestRunner.class)
public class GpxWriterTest {

    private static GpxFile parse(byte[] xml) {
        return GpxParser.parseStream(new ByteArrayInputStream(xml), "t.gpx");
    }

    @Test
    public void exportedFileReadsBackAsTheSameFile() {
        GpxFile file = parse(("<?xml version=\"1.0\"?>\n"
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
                + "<trkpt lat=\"44.1\" lon=\"8.1\"/></trkseg></trk>\n"
                + "</gpx>").getBytes(StandardCharsets.UTF_8));
        file.setName("Alps trip");
        file.getRoutes().get(0).setUserColor("Blue");

        GpxFile back = parse(GpxWriter.toGpxBytes(file));

        assertNotNull(back);
        assertEquals("the rider's name for the file is exported", "Alps trip", back.getDisplayName());
        TrackWaypoint wp = back.getWaypoints().get(0);
        assertEquals("Pass", wp.getName());
        assertEquals(45.5, wp.getLatitude(), 1e-9);
        assertEquals(7.5, wp.getLongitude(), 1e-9);
        assertEquals(1200, wp.getElevation(), 1e-9);
        GpxRoute route = back.getRoutes().get(0);
        assertEquals("Climb", route.getName());
        assertEquals("via the col", route.getDescription());
        assertEquals("moto", route.getRoutingProfile());
        assertEquals("the rider's colour is the one exported", "Blue", route.getColor());
        assertTrue(route.isStraightLines());
        assertEquals(7.2, route.getPoints().get(1).getLongitude(), 1e-9);
        GpxTrack track = back.getTracks().get(0);
        assertEquals("Ride", track.getName());
        assertEquals(1714557600000L, track.getSegments().get(0).get(0).getTime());
        assertEquals(8.1, track.getSegments().get(0).get(1).getLongitude(), 1e-9);
    }

    @Test
    public void calculatedRouteTravelsOnlyWithItsInstructions() {
        GpxRoute route = new GpxRoute("Leg", Arrays.asList(point(45.0, 7.0), point(45.01, 7.0)));
        route.setCalculatedPoints(Arrays.asList(point(45.0, 7.0), point(45.005, 7.0), point(45.01, 7.0)));
        route.setRoutingProfile("road-fast");
        assertEquals("no instructions: nothing pre-rendered", "", GpxWriter.extensionsXml(route));

        route.setInstructionPoints(Arrays.asList(new InstructionPoint(45.005, 7.0, "Take exit 2")));
        String xml = GpxWriter.extensionsXml(route);
        assertTrue(xml, xml.startsWith("<dmd:PreRendered"));
        assertTrue(xml, xml.contains("type=\"ROUNDABOUT\" dist=\"556\" exit=\"2\""));

        route.getPoints().get(1).setEnabled(false);
        assertFalse("a line calculated through a skipped stage is not exported",
                GpxWriter.extensionsXml(route).contains("PreRendered"));
    }

    private static GpxPoint point(double lat, double lon) {
        return new GpxPoint(lat, lon, 0, 0, null);
    }
}
