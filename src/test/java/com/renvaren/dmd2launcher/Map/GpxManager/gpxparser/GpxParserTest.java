package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Gpx;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Route;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {

    private static Gpx parse(String body) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">" + body + "</gpx>";
        return new GpxParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsWaypointsTracksAndRoutesWithExtensions() throws Exception {
        Gpx gpx = parse(
                "<metadata><name>ignored</name></metadata>"
                + "<wpt lat=\"45.5\" lon=\"-7.25\"><ele>100</ele><name>Fuel</name><desc>d</desc><cmt>c</cmt><sym>gas_station</sym></wpt>"
                + "<trk><name>Day 1</name><number>2</number><extensions><gpxx:TrackExtension><gpxx:DisplayColor>Red</gpxx:DisplayColor></gpxx:TrackExtension></extensions>"
                + "<trkseg><trkpt lat=\"1\" lon=\"2\"/><trkpt lat=\"3\" lon=\"4\"><time>2020-01-01T00:00:00Z</time></trkpt></trkseg><trkseg><trkpt lat=\"5\" lon=\"6\"/></trkseg></trk>"
                + "<rte><name>R</name><extensions><advhub:RouteExtension xmlns:advhub=\"x\"><advhub:RoutingProfile>road-fun</advhub:RoutingProfile></advhub:RouteExtension></extensions>"
                + "<rtept lat=\"7\" lon=\"8\"><name>A</name></rtept><rtept lat=\"9\" lon=\"10\"/></rte>");

        assertEquals(1, gpx.getWayPoints().size());
        assertEquals(45.5, gpx.getWayPoints().get(0).getLatitude(), 0);
        assertEquals(-7.25, gpx.getWayPoints().get(0).getLongitude(), 0);
        assertEquals("Fuel", gpx.getWayPoints().get(0).getName());
        assertEquals("gas_station", gpx.getWayPoints().get(0).getSym());

        Track track = gpx.getTracks().get(0);
        assertEquals("Day 1", track.getTrackName());
        assertEquals(Integer.valueOf(2), track.getTrackNumber());
        assertEquals("Red", track.getTrackColor());
        assertEquals(2, track.getTrackSegments().size());
        assertEquals(3.0, track.getTrackSegments().get(0).getTrackPoints().get(1).getLatitude(), 0);

        Route route = gpx.getRoutes().get(0);
        assertEquals("road-fun", route.getRouteProfile());
        assertEquals(2, route.getRoutePoints().size());
        assertEquals("A", route.getRoutePoints().get(0).getName());
        assertNull(route.getRouteNumber());
    }

    @Test
    public void elementsWithoutExtensionsHaveNoColourOrProfile() throws Exception {
        Gpx gpx = parse("<trk><trkseg/></trk><rte/>");
        assertNull(gpx.getTracks().get(0).getTrackColor());
        assertNull(gpx.getRoutes().get(0).getRouteProfile());
        assertEquals(0, gpx.getRoutes().get(0).getRoutePoints().size());
    }

    @Test
    public void malformedFilesAreRefused() {
        assertThrows(XmlPullParserException.class, () -> parse("<wpt lat=\"1\"/>"));
        assertThrows(XmlPullParserException.class, () -> parse("<wpt lat=\"north\" lon=\"2\"/>"));
        assertThrows(XmlPullParserException.class, () -> parse("<trk><number>two</number></trk>"));
        assertThrows(XmlPullParserException.class, () -> new GpxParser().parse(new ByteArrayInputStream("<kml></kml>".getBytes())));
        assertThrows(XmlPullParserException.class, () -> new GpxParser().parse(new ByteArrayInputStream("<gpx><trk><name>x".getBytes())));
    }
}
