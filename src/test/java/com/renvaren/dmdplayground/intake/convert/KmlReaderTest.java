package com.renvaren.dmdplayground.intake.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shared KML becomes a GPX with its lines as tracks and its points as waypoints; broken or link-only files are refused. */
@RunWith(RobolectricTestRunner.class)
public class KmlReaderTest {

    static ConvertResult read(String kml) {
        return KmlReader.readKml(new ByteArrayInputStream(kml.getBytes(StandardCharsets.UTF_8)), "trip.kml");
    }

    static final String HEAD = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>";

    @Test
    public void linesBecomeTracksAndPointsWaypoints() {
        ConvertResult r = read(HEAD
                + "<Placemark><name>Pass road</name><LineString><coordinates>"
                + "-8.10,40.00,300 -8.11,40.01,320 -8.12,40.02</coordinates></LineString></Placemark>"
                + "<Placemark><name>Cafe</name><Point><coordinates>-8.2,40.5</coordinates></Point></Placemark>"
                + "</Document></kml>");
        assertTrue(r.isSuccess());
        GpxFile gpx = r.gpx;
        assertEquals("trip", gpx.getName());
        assertEquals(1, gpx.getTracks().size());
        assertEquals("Pass road", gpx.getTracks().get(0).getName());
        assertEquals(3, gpx.getTracks().get(0).getSegments().get(0).size());
        TrackWaypoint cafe = gpx.getWaypoints().get(0);
        assertEquals("Cafe", cafe.getName());
        assertEquals(40.5, cafe.getLatitude(), 1e-9);
        assertEquals(-8.2, cafe.getLongitude(), 1e-9);
    }

    @Test
    public void aTruncatedFileIsMalformedAndALinkOnlyFileSaysSo() {
        ConvertResult broken = read(HEAD + "<Placemark><name>Pass</name><LineString><coordinates>-8.1,40");
        assertNull(broken.gpx);
        assertEquals(ConvertResult.FailureReason.MALFORMED, broken.failure);
        ConvertResult link = read(HEAD + "<NetworkLink><Link><href>http://x/y.kml</href></Link></NetworkLink></Document></kml>");
        assertEquals(ConvertResult.FailureReason.NETWORK_LINK_ONLY, link.failure);
    }
}
