package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Only static members; the class is never instantiated.
 */
public abstract class TcxToGpxConverter {

    /** Parses a TCX stream into a GPX-shaped file: activity laps with trackpoints become
     *  the track's segments, and Course Point placemarks become waypoints. Malformed XML
     *  fails; an activity with no trackpoints and no course points is treated as empty. */
    public static ConvertResult parseTcx(InputStream in, String fileName) {
        GpxFile gpx = new GpxFile(KmlReader.stripExtension(fileName), "tcx://" + fileName);
        List<List<GpxPoint>> segments = new ArrayList<>();
        List<GpxPoint> segment = new ArrayList<>();
        String activityName = null;
        try {
            XmlPullParser parser = TcxXmlReader.createParser(in);
            // Elements read up to their END_TAG by a helper are not counted in depth.
            int depth = 0;
            boolean done = false;
            // The loop reads the current event first and advances at the bottom, so the first pass
            // sees START_DOCUMENT and a helper's closing END_TAG is stepped over by the next()
            // below.
            while (!done) {
                int event = parser.getEventType();
                if (event == XmlPullParser.START_TAG) {
                    String name = TcxXmlReader.localName(parser.getName());
                    switch (name) {
                        // Unrecognised elements are counted so their END_TAG balances the
                        // decrement.
                        default -> depth++;
                        // Points without a valid coordinate are dropped, and they do not split the
                        // segment.
                        case "trackpoint" -> {
                            GpxPoint point = parseTrackPoint(parser);
                            if (point != null) segment.add(point);
                        }
                        case "coursepoint" -> {
                            TrackWaypoint waypoint = parseCoursePoint(parser);
                            if (waypoint != null) gpx.getWaypoints().add(waypoint);
                        }
                        // Course point names never reach this case, because parseCoursePoint
                        // consumes its own children.
                        case "name" -> {
                            // The first non-empty <Name> names the track; later ones are left unread.
                            if (activityName == null) {
                                // An empty <Name> is consumed to its END_TAG without counting
                                // depth, so the next one still gets a chance.
                                String text = TcxXmlReader.readText(parser);
                                if (!text.isEmpty()) {
                                    activityName = text;
                                }
                            } else {
                                // The text of a later <Name> passes as TEXT events and is ignored.
                                depth++;
                            }
                        }
                        // A track nested in a lap hits this twice, but the empty check keeps that
                        // from adding an empty segment.
                        case "lap", "track" -> {
                            depth++;
                            // A new lap or track starts a new segment.
                            if (!segment.isEmpty()) {
                                segments.add(segment);
                                segment = new ArrayList<>();
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    done = true;
                    // Skips the advance at the bottom, so nothing reads past END_DOCUMENT.
                    continue;
                }
                parser.next();
            }
            // An END_DOCUMENT with elements still open fails the same way as truncation inside a
            // helper.
            if (depth != 0) throw TcxXmlReader.truncatedError();
        } catch (Exception e) {
            Log.e("Intake", "TCX parse failed for " + fileName + ": " + e.getMessage(), e);
            return ConvertResult.failure(ConvertResult.FailureReason.MALFORMED);
        }
        // The last segment has no following lap or track to flush it.
        if (!segment.isEmpty()) segments.add(segment);

        // Drop segments with fewer than two points; keep the rest.
        segments.removeIf(s -> s.size() < 2);

        if (!segments.isEmpty()) {
            // All surviving segments go into one track.
            String trackName = activityName != null ? activityName : gpx.getName();
            gpx.getTracks().add(new GpxTrack(trackName, segments));
        }
        // A file with only course points still succeeds.
        if (gpx.getTracks().isEmpty() && gpx.getWaypoints().isEmpty()) {
            return ConvertResult.failure(ConvertResult.FailureReason.EMPTY);
        }
        Log.i("Intake", "TCX → GPX: " + segments.size() + " segment(s), "
                + gpx.getWaypoints().size() + " course point(s) from " + fileName);
        return ConvertResult.success(gpx);
    }

    /** Reads a {@code <CoursePoint>} placemark into a waypoint, or {@code null} when its
     *  {@code <Position>} has no valid coordinate. {@code <Name>} labels it, {@code
     *  <Notes>} and {@code <PointType>} say what it is; none of them is guaranteed. */
    public static TrackWaypoint parseCoursePoint(XmlPullParser parser) throws Exception {
        double lat = Double.NaN, lon = Double.NaN;
        String name = null, description = null, type = null;
        // Starts at 1 because the parser is on the <CoursePoint> START_TAG. Returns with the
        // parser on its matching END_TAG.
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) throw TcxXmlReader.truncatedError();
            if (event == XmlPullParser.START_TAG) {
                switch (TcxXmlReader.localName(parser.getName())) {
                    case "name" -> name = TcxXmlReader.readText(parser);
                    case "notes" -> description = TcxXmlReader.readText(parser);
                    case "pointtype" -> type = TcxXmlReader.readText(parser);
                    // Unparseable text gives NaN, which fails validation below. A repeated element
                    // overwrites the earlier value.
                    case "latitudedegrees" -> lat = TcxXmlReader.parseDouble(TcxXmlReader.readText(parser));
                    case "longitudedegrees" -> lon = TcxXmlReader.parseDouble(TcxXmlReader.readText(parser));
                    default -> depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        if (!TcxXmlReader.isValidCoordinate(lat, lon)) return null;
        // Notes is preferred as the description; PointType is the fallback.
        String label = description;
        // The label stays null when both are missing or empty.
        if (label == null || label.isEmpty()) label = type;
        // An empty <Name> stays empty. Only a missing one gets the default.
        return new TrackWaypoint(name != null ? name : "Course point", label, lat, lon, 0);
    }

    /** Reads a {@code <Trackpoint>} into a GPX point, or {@code null} when its
     *  {@code <Position>} has no valid coordinate. */
    public static GpxPoint parseTrackPoint(XmlPullParser parser) throws Exception {
        double lat = Double.NaN, lon = Double.NaN, ele = Double.NaN;
        long time = 0;
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) throw TcxXmlReader.truncatedError();
            if (event == XmlPullParser.START_TAG) {
                switch (TcxXmlReader.localName(parser.getName())) {
                    case "time" -> time = TcxXmlReader.parseTime(TcxXmlReader.readText(parser));
                    case "latitudedegrees" -> lat = TcxXmlReader.parseDouble(TcxXmlReader.readText(parser));
                    case "longitudedegrees" -> lon = TcxXmlReader.parseDouble(TcxXmlReader.readText(parser));
                    case "altitudemeters" -> ele = TcxXmlReader.parseDouble(TcxXmlReader.readText(parser));
                    default -> depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        // A trackpoint without a <Position>, for example one recording a pause, yields null.
        if (!TcxXmlReader.isValidCoordinate(lat, lon)) return null;
        // A missing altitude is stored as 0, the same as sea level. A missing time stays 0.
        return new GpxPoint(lat, lon, Double.isNaN(ele) ? 0 : ele, time);
    }

}
