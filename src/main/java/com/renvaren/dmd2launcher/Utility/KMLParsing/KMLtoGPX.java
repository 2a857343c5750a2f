package com.renvaren.dmd2launcher.Utility.KMLParsing;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a KML file (Google Earth / My Maps export, or the doc.kml of a .kmz) to GPX 1.1 beside
 * it, the ".kml" of its name replaced by the given extension: each Placemark with a Point becomes
 * a waypoint, each LineString a track, named after the Placemark.
 */
public class KMLtoGPX {

    private static final class Placemark {
        String name = "";
        String description = "";
        final List<double[]> point = new ArrayList<>();
        final List<List<double[]>> lines = new ArrayList<>();
    }

    public static void convert(String kmlPath, String extension) throws IOException {
        List<Placemark> placemarks;
        try (Reader in = new FileReader(kmlPath)) {
            placemarks = parse(in);
        } catch (XmlPullParserException e) {
            throw new IOException("Not a KML file: " + kmlPath, e);
        }
        boolean hasKml = kmlPath.regionMatches(true, kmlPath.length() - 4, ".kml", 0, 4);
        File out = new File((hasKml ? kmlPath.substring(0, kmlPath.length() - 4) : kmlPath) + extension);
        try (BufferedWriter w = new BufferedWriter(new FileWriter(out, false))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<gpx version=\"1.1\" creator=\"DMD2\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
            for (Placemark p : placemarks) {
                for (double[] c : p.point) {
                    w.write("  <wpt lat=\"" + c[1] + "\" lon=\"" + c[0] + "\">");
                    if (c.length > 2) w.write("<ele>" + c[2] + "</ele>");
                    w.write("<name>" + escape(p.name) + "</name><desc>" + escape(p.description) + "</desc></wpt>\n");
                }
            }
            for (Placemark p : placemarks) {
                if (p.lines.isEmpty()) continue;
                w.write("  <trk><name>" + escape(p.name) + "</name>\n");
                for (List<double[]> line : p.lines) {
                    w.write("    <trkseg>\n");
                    for (double[] c : line) {
                        w.write("      <trkpt lat=\"" + c[1] + "\" lon=\"" + c[0] + "\">");
                        if (c.length > 2) w.write("<ele>" + c[2] + "</ele>");
                        w.write("</trkpt>\n");
                    }
                    w.write("    </trkseg>\n");
                }
                w.write("  </trk>\n");
            }
            w.write("</gpx>\n");
        }
    }

    private static List<Placemark> parse(Reader in) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in);
        List<Placemark> result = new ArrayList<>();
        Placemark current = null;
        boolean inPoint = false, inLine = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                switch (tag) {
                    case "Placemark":
                        current = new Placemark();
                        break;
                    case "Point":
                        inPoint = true;
                        break;
                    case "LineString":
                        inLine = true;
                        break;
                    case "name":
                        if (current != null) current.name = parser.nextText().trim();
                        break;
                    case "description":
                        if (current != null) current.description = parser.nextText().trim();
                        break;
                    case "coordinates":
                        if (current == null) break;
                        List<double[]> coords = coordinates(parser.nextText());
                        if (inPoint) current.point.addAll(coords);
                        else if (inLine) current.lines.add(coords);
                        break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("Placemark".equals(tag) && current != null) {
                    result.add(current);
                    current = null;
                } else if ("Point".equals(tag)) {
                    inPoint = false;
                } else if ("LineString".equals(tag)) {
                    inLine = false;
                }
            }
        }
        return result;
    }

    /** KML writes "lon,lat[,alt]" tuples separated by white space. */
    private static List<double[]> coordinates(String text) {
        List<double[]> list = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            if (tuple.isEmpty()) continue;
            String[] parts = tuple.split(",");
            if (parts.length < 2) continue;
            double[] c = new double[Math.min(parts.length, 3)];
            for (int i = 0; i < c.length; i++) c[i] = Double.parseDouble(parts[i]);
            list.add(c);
        }
        return list;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
