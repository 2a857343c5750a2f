package com.renvaren.dmdplayground.intake.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.intake.convert.ConvertResult.FailureReason;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each shared format's reader turns a small file into a GPX and refuses a broken or empty one. */
@RunWith(RobolectricTestRunner.class)
public class IntakeFormatsTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void geoJsonLinesAndPointsBecomeTracksAndWaypoints() {
        GpxFile gpx = GeoJsonReader.readGeoJson(text("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Pass\"},\"geometry\":{\"type\":\"LineString\","
                + "\"coordinates\":[[7.0,45.0],[7.1,45.1],[7.2,45.2]]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Hut\"},\"geometry\":{\"type\":\"Point\","
                + "\"coordinates\":[7.3,45.3]}}]}"), "alps.geojson").gpx;
        assertEquals("Pass", gpx.getTracks().get(0).getName());
        assertEquals(3, gpx.getTracks().get(0).getSegments().get(0).size());
        assertEquals(45.3, gpx.getWaypoints().get(0).getLatitude(), 1e-9);
        assertEquals(FailureReason.MALFORMED, GeoJsonReader.readGeoJson(text("{\"type\":\"Feature"), "x.geojson").failure);
        assertEquals(FailureReason.EMPTY, GeoJsonReader.readGeoJson(text("{\"type\":\"Polygon\"}"), "x.geojson").failure);
    }

    @Test
    public void tcxLapsBecomeSegmentsOfOneTrackAndATruncatedFileIsMalformed() {
        String head = "<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">"
                + "<Courses><Course><Name>Loop</Name>";
        StringBuilder laps = new StringBuilder();
        for (int lap = 0; lap < 2; lap++) {
            laps.append("<Lap><Track>");
            for (int i = 0; i < 2; i++) {
                laps.append("<Trackpoint><Position><LatitudeDegrees>").append(40 + lap + i / 10.0)
                        .append("</LatitudeDegrees><LongitudeDegrees>-8</LongitudeDegrees></Position></Trackpoint>");
            }
            laps.append("</Track></Lap>");
        }
        ConvertResult r = TcxToGpxConverter.parseTcx(text(head + laps + "</Course></Courses></TrainingCenterDatabase>"), "loop.tcx");
        assertEquals("Loop", r.gpx.getTracks().get(0).getName());
        assertEquals(2, r.gpx.getTracks().get(0).getSegments().size());
        ConvertResult cut = TcxToGpxConverter.parseTcx(text(head + "<Lap><Track><Trackpoint>"), "loop.tcx");
        assertNull(cut.gpx);
        assertEquals(FailureReason.MALFORMED, cut.failure);
    }

    @Test
    public void itnStopsBecomeARouteWithNamedWaypointsAndOneStopIsEmpty() {
        ConvertResult r = ItnReader.readItn(text("-800000|4000000|Start|4|\n\n-810000|4010000||2|\nbad line\n"), "trip.itn");
        assertEquals(2, r.gpx.getRoutes().get(0).getPoints().size());
        assertEquals(1, r.gpx.getWaypoints().size());
        assertEquals(40.1, r.gpx.getRoutes().get(0).getPoints().get(1).getLatitude(), 1e-9);
        assertEquals(FailureReason.EMPTY, ItnReader.readItn(text("-800000|4000000|Start|4|\n"), "one.itn").failure);
    }

    @Test
    public void csvColumnsAreFoundByTheirHeaderWhateverTheSeparator() {
        ConvertResult r = CsvParser.parse(text("\uFEFFName;Breite;Lange\nFuel;45,5;7,25\n;46;7\n"), "poi.csv");
        assertEquals(2, r.gpx.getWaypoints().size());
        assertEquals("Fuel", r.gpx.getWaypoints().get(0).getName());
        assertEquals(7.25, r.gpx.getWaypoints().get(0).getLongitude(), 1e-9);
        assertEquals(FailureReason.EMPTY, CsvParser.parse(text("a,b\n1,2\n"), "poi.csv").failure);
    }

    @Test
    public void kmzMergesItsKmlEntriesAndAnArchiveWithoutKmlIsEmpty() throws Exception {
        String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>%s</name>"
                + "<Point><coordinates>-8.%d,40.0</coordinates></Point></Placemark></Document></kml>";
        File kmz = zip("trip.kmz", "doc.kml", String.format(kml, "A", 1), "more/b.kml", String.format(kml, "B", 2));
        GpxFile gpx = KmzReader.readKmz(kmz, "trip.kmz").gpx;
        assertEquals(2, gpx.getWaypoints().size());
        assertEquals("A", gpx.getWaypoints().get(0).getName());
        assertEquals(FailureReason.EMPTY, KmzReader.readKmz(zip("pics.kmz", "a.png", "x"), "pics.kmz").failure);
    }

    private File zip(String name, String... entries) throws Exception {
        File file = dir.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }
}
