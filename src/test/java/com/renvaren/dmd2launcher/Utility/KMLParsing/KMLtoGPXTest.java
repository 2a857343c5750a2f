package com.renvaren.dmd2launcher.Utility.KMLParsing;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KMLtoGPXTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pointsBecomeWaypointsAndLinesTracks() throws Exception {
        File kml = tmp.newFile("trip.kml");
        Files.write(kml.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Fuel &amp; food</name><Point><coordinates>-9.14,38.72,50</coordinates></Point></Placemark>"
                + "<Placemark><name>Coast</name><LineString><coordinates>-9.14,38.72 -9.15,38.73</coordinates></LineString></Placemark>"
                + "</Document></kml>").getBytes(StandardCharsets.UTF_8));

        KMLtoGPX.convert(kml.getAbsolutePath(), ".gpx");

        String gpx = new String(Files.readAllBytes(new File(tmp.getRoot(), "trip.gpx").toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx.contains("<wpt lat=\"38.72\" lon=\"-9.14\"><ele>50.0</ele><name>Fuel &amp; food</name>"));
        assertTrue(gpx.contains("<trk><name>Coast</name>"));
        assertTrue(gpx.contains("<trkpt lat=\"38.73\" lon=\"-9.15\">"));
    }

    @Test
    public void anUpperCaseKmlIsKeptBesideItsGpx() throws Exception {
        File kml = tmp.newFile("TRIP.KML");
        Files.write(kml.toPath(), ("<kml><Document><Placemark><name>Pass</name><Point><coordinates>7.1,46.2</coordinates></Point></Placemark>"
                + "</Document></kml>").getBytes(StandardCharsets.UTF_8));

        KMLtoGPX.convert(kml.getAbsolutePath(), ".gpx");

        assertTrue(new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8).startsWith("<kml>"));
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "TRIP.gpx").toPath()), StandardCharsets.UTF_8).contains("<wpt"));
    }
}
