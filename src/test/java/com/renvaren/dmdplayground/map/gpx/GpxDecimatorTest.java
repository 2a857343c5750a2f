package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Oversized imports are thinned, keeping the shape and both ends. */
@RunWith(RobolectricTestRunner.class)
public class GpxDecimatorTest {

    @Test
    public void oversizedSegmentIsTrimmedWhileParsing() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><trkseg>");
        int count = 60_000;
        for (int i = 0; i < count; i++) {
            // A zigzag of ~8 m across the line, so Douglas-Peucker keeps it and the stride has to thin it.
            xml.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.5f\"/>", 45 + i * 1e-5, 7 + (i % 2) * 1e-4));
        }
        xml.append("</trkseg></trk></gpx>");
        GpxFile file = GpxParser.parseStream(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)), "big.gpx");

        List<GpxPoint> seg = file.getTracks().get(0).getSegments().get(0);
        assertTrue("thinned: " + seg.size(), seg.size() < 50_000 && seg.size() > 25_000);
        assertEquals(45.0, seg.get(0).getLat(), 1e-9);
        assertEquals(45 + (count - 1) * 1e-5, seg.get(seg.size() - 1).getLat(), 1e-7);
    }

    @Test
    public void straightLinesCollapseToTheirEndsAndTheCapStridesTheRest() {
        List<GpxPoint> stages = new ArrayList<>();
        List<GpxPoint> line = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            stages.add(new GpxPoint(45 + i * 1e-4, 7.0));
            line.add(new GpxPoint(45.0, 7 + i * 1e-4));
        }
        GpxRoute route = new GpxRoute("r", stages);
        route.setCalculatedPoints(line);
        GpxPoint last = line.get(99);
        GpxFile straight = new GpxFile("s", "s", "file:///s.gpx", true, 1L, new ArrayList<>(),
                new ArrayList<>(Arrays.asList(route)), new ArrayList<>(), null);
        assertEquals(4, GpxDecimator.decimateInPlace(straight));
        assertSame("the surviving points are the originals", last, route.getCalculatedPoints().get(1));

        List<List<GpxPoint>> segs = new ArrayList<>();
        List<GpxPoint> zigzag = new ArrayList<>();
        for (int i = 0; i < 10; i++) zigzag.add(new GpxPoint(45 + i * 1e-3, 7 + (i % 2) * 1e-3));
        segs.add(zigzag);
        GpxFile capped = new GpxFile("c", "c", "file:///c.gpx", true, 1L,
                new ArrayList<>(Arrays.asList(new GpxTrack("t", segs))), new ArrayList<>(), new ArrayList<>(), null);
        // No Douglas-Peucker, cap 4: every third point stays (0, 3, 6, 9).
        assertEquals(4, GpxDecimator.decimateInPlace(capped, 0, 4));
        assertEquals(45 + 9e-3, zigzag.get(3).getLat(), 1e-9);
        assertEquals(45 + 3e-3, zigzag.get(1).getLat(), 1e-9);
    }
}
