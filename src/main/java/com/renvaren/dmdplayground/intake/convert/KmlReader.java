/*
 * Streams KML XML with a pull parser and turns placemark geometry into a GpxFile. readKml walks
 * the document and hands each Placemark to readPlacemark. readPlacemark gathers lines from
 * readCoordinates or readGxTrack plus point positions, then appends one track and any waypoints
 * when the placemark closes. readPlacemark, readCoordinates and readGxTrack each count depth from
 * their element's start tag and return on its matching end tag. A network link is skipped and
 * recorded only to choose the failure reason for an otherwise empty result.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pure-Java KML → {@link GpxFile} reader (no shell-out). Handles the Google
 * Earth export shapes that carry routes/points: {@code Placemark} elements
 * with a {@code LineString}, {@code LinearRing}, {@code gx:Track}, or
 * {@code Point}. Style, balloons, camera and ground overlays are ignored.
 */
public abstract class KmlReader {

    /**
     * Reads KML (already stripped from KMZ if needed) and maps it into a
     * {@link GpxFile}.
     *
     * @param input       KML XML byte stream.
     * @param displayName source name (as stored, to derive track names).
     */
    public static ConvertResult readKml(InputStream input, String displayName) {
        GpxFile gpx = new GpxFile(stripExtension(displayName), "kml://" + displayName);
        // Set when any NetworkLink is seen; it changes the failure reason only when nothing else
        // was imported.
        boolean networkLinkOnly = false;
        try {
            XmlPullParser parser = TcxXmlReader.createParser(input);
            // Counts open elements that were not handed to a helper; a non-zero value at end of
            // document means the XML was cut short.
            int depth = 0;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Names are compared as lowercase local names, so a prefixed element such as
                    // gx:Track arrives as "track".
                    String name = TcxXmlReader.localName(parser.getName());
                    // Placemark and NetworkLink leave depth unchanged because their handlers
                    // consume the element through its end tag.
                    if ("placemark".equals(name)) {
                        readPlacemark(parser, gpx);
                    } else if ("networklink".equals(name)) {
                        TcxXmlReader.skipElement(parser);
                        networkLinkOnly = true;
                    } else {
                        depth++;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                }
                event = parser.next();
            }
            if (depth != 0) {
                throw TcxXmlReader.truncatedError();
            }
        } catch (Exception e) {
            Log.e("Intake", "KML parse failed for " + displayName + ": " + e.getMessage(), e);
            return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
        }

        // This reader never adds routes, so tracks plus waypoints decide emptiness.
        // NETWORK_LINK_ONLY lets callers tell a file with only a link apart from a truly empty
        // one.
        if (gpx.getTracks().size() + gpx.getWaypoints().size() == 0) {
            return ConvertResult.failure(networkLinkOnly
                    ? ConvertResult.FailureReason.NETWORK_LINK_ONLY
                    : ConvertResult.FailureReason.EMPTY);
        }
        Log.i("Intake", "KML → GPX: " + gpx.getTracks().size() + " track(s), "
                + gpx.getWaypoints().size() + " waypoint(s) from " + displayName);
        return ConvertResult.success(gpx);
    }

    /**
     * Parses one Placemark, routing its geometry into a track (LineString /
     * LinearRing / gx:Track) or a waypoint (Point).
     */
    public static void readPlacemark(XmlPullParser parser, GpxFile gpx)
            throws Exception {
        String placemarkName = null;
        String description = null;
        List<List<GpxPoint>> lines = new ArrayList<>();
        List<GpxPoint> pointGeometries = new ArrayList<>();

        // Starts at 1 because the parser sits on the Placemark start tag; the loop ends on its
        // matching end tag.
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            // Reaching end of document inside a placemark means truncated input, which readKml
            // reports as MALFORMED.
            if (event == XmlPullParser.END_DOCUMENT) {
                throw TcxXmlReader.truncatedError();
            }
            if (event == XmlPullParser.START_TAG) {
                String name = TcxXmlReader.localName(parser.getName());
                switch (name) {
                    // Handled cases leave depth unchanged, so each helper must consume its element
                    // through the matching end tag. Unhandled elements such as MultiGeometry raise
                    // depth, and their children are still visited, so nested geometries are found.
                    case "name":
                        // A later name element overwrites an earlier one.
                        placemarkName = TcxXmlReader.readText(parser);
                        break;
                    case "description":
                        description = TcxXmlReader.readText(parser);
                        break;
                    case "linestring":
                    case "linearring": {
                        List<GpxPoint> line = readCoordinates(parser, name);
                        if (line.size() >= 2) {
                            lines.add(line);
                        }
                        break;
                    }
                    // A gx:Track with one point becomes a waypoint instead of being lost; an empty
                    // one adds nothing.
                    case "track": {
                        List<GpxPoint> line = readGxTrack(parser);
                        if (line.size() >= 2) {
                            lines.add(line);
                        } else if (line.size() == 1) {
                            pointGeometries.addAll(line);
                        }
                        break;
                    }
                    case "point":
                        // Every position in the Point's coordinates is taken, so a Point that
                        // lists several tuples yields several waypoints.
                        pointGeometries.addAll(readCoordinates(parser, name));
                        break;
                    default:
                        depth++;
                        break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        // A blank or missing placemark name falls back to the GpxFile name.
        String trackName = (placemarkName != null && !placemarkName.trim().isEmpty())
                ? placemarkName.trim()
                : gpx.getName();

        // All lines of one placemark go into a single track as separate segments.
        if (!lines.isEmpty()) {
            GpxTrack track = new GpxTrack(trackName, lines);
            if (description != null && !description.isEmpty()) {
                track.setDescription(description);
            }
            gpx.getTracks().add(track);
        }
        for (int i = 0, n = pointGeometries.size(); i < n; i++) {
            GpxPoint point = pointGeometries.get(i);
            // Waypoints share the placemark's name and description, so a placemark with both a
            // line and a point gives a track and a waypoint of the same name.
            gpx.getWaypoints().add(new TrackWaypoint(
                    trackName,
                    description,
                    point.getLatitude(), point.getLongitude(), point.getElevation()));
        }
    }

    /**
     * Reads a {@code LineString/coordinates} or {@code LinearRing/coordinates}
     * block into geo points (KML is "lon,lat[,alt]" sequences).
     */
    public static List<GpxPoint> readCoordinates(XmlPullParser parser, String parentName)
            throws Exception {
        List<GpxPoint> out = new ArrayList<>();
        // Starts at 1 on the parent geometry's start tag and returns on its matching end tag.
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw TcxXmlReader.truncatedError();
            }
            if (event == XmlPullParser.START_TAG) {
                String name = TcxXmlReader.localName(parser.getName());
                if ("coordinates".equals(name)) {
                    // Several coordinates elements under one geometry are joined in document
                    // order.
                    out.addAll(parseCoordinateString(TcxXmlReader.readText(parser)));
                } else {
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return out;
    }

    /**
     * Parses a KML coordinate blob ("lon,lat[,alt] lon,lat[,alt] …"), where
     * tuples are separated by whitespace and components by commas.
     */
    public static List<GpxPoint> parseCoordinateString(String blob) {
        List<GpxPoint> out = new ArrayList<>();
        if (blob == null || blob.trim().isEmpty()) {
            return out;
        }
        // Splitting on runs of whitespace handles newlines and indentation; e.g. "1.5,47.2,300\n
        // 1.6,47.3" gives two points, the second with elevation 0.
        String[] tuples = blob.trim().split("\\s+");
        for (int i = 0; i < tuples.length; i++) {
            String tuple = tuples[i];
            if (tuple.isEmpty()) {
                continue;
            }
            String[] parts = tuple.split(",");
            if (parts.length < 2) {
                continue;
            }
            double lon = TcxXmlReader.parseDouble(parts[0]);
            double lat = TcxXmlReader.parseDouble(parts[1]);
            // Altitude is optional, and any NaN altitude is stored as 0 below; timestamps are 0
            // because plain coordinates carry none.
            double ele = parts.length >= 3 ? TcxXmlReader.parseDouble(parts[2]) : 0d;
            if (!TcxXmlReader.isValidCoordinate(lat, lon)) {
                continue;
            }
            out.add(new GpxPoint(lat, lon, Double.isNaN(ele) ? 0d : ele, 0L));
        }
        return out;
    }

    /**
     * Reads a {@code gx:Track}: alternating {@code when} (timestamps) and
     * {@code gx:coord} (lon lat alt) children. Timestamps are matched to
     * coordinates by index.
     */
    public static List<GpxPoint> readGxTrack(XmlPullParser parser) throws Exception {
        List<Long> times = new ArrayList<>();
        List<double[]> coords = new ArrayList<>();
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw TcxXmlReader.truncatedError();
            }
            if (event == XmlPullParser.START_TAG) {
                String name = TcxXmlReader.localName(parser.getName());
                if ("when".equals(name)) {
                    // Times are stored in the order they appear, and that order must match the
                    // gx:coord order for the pairing below.
                    times.add(TcxXmlReader.parseTime(TcxXmlReader.readText(parser)));
                } else if ("coord".equals(name)) {
                    // gx:coord separates components with spaces rather than commas; e.g. "-122.2
                    // 37.4 150" gives lon -122.2, lat 37.4, alt 150.
                    String[] parts = TcxXmlReader.readText(parser).trim().split("\\s+");
                    if (parts.length >= 2) {
                        double lon = TcxXmlReader.parseDouble(parts[0]);
                        double lat = TcxXmlReader.parseDouble(parts[1]);
                        double ele = parts.length >= 3 ? TcxXmlReader.parseDouble(parts[2]) : 0d;
                        if (TcxXmlReader.isValidCoordinate(lat, lon)) {
                            coords.add(new double[]{lat, lon, Double.isNaN(ele) ? 0d : ele});
                        }
                    }
                } else {
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        List<GpxPoint> out = new ArrayList<>(coords.size());
        for (int i = 0; i < coords.size(); i++) {
            double[] c = coords.get(i);
            // Times pair with coordinates by position. Coordinates past the last time get
            // timestamp 0, e.g. three coords and two whens leave the third at 0.
            long ts = i < times.size() ? times.get(i) : 0L;
            out.add(new GpxPoint(c[0], c[1], c[2], ts));
        }
        return out;
    }

    /**
     * Strips the trailing extension from a name, e.g. "route.kml" -> "route".
     */
    public static String stripExtension(String name) {
        if (name == null || name.isEmpty()) {
            // Null or empty names become "Imported", so each converted file gets a name.
            return "Imported";
        }
        // Uses the last dot, so "a.b.kml" becomes "a.b". A leading dot (index 0), as in ".kml",
        // keeps the whole name, so the result is never empty.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
