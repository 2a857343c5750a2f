package com.renvaren.dmd2launcher.Map.GpxManager.gpxparser;

import android.util.Xml;

import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Extensions;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Gpx;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Point;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Route;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.RoutePoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Track;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackPoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackSegment;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads GPX 1.0/1.1 files: waypoints, routes and tracks with their name, cmt, desc, sym and number,
 * and the extensions the app writes (gpxx:DisplayColor, advhub:RoutingProfile, AdventureSettings, speed).
 * Unknown elements are skipped. Prefixed names are matched by their local part.
 */
public class GpxParser {

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        if (!"gpx".equals(local(parser.getName()))) {
            throw new XmlPullParserException("Not a GPX file: <" + parser.getName() + ">", parser, null);
        }
        Gpx gpx = new Gpx();
        while (nextChild(parser)) {
            switch (local(parser.getName())) {
                case "wpt":
                    gpx.getWayPoints().add(readPoint(parser, new WayPoint.Builder()));
                    break;
                case "rte":
                    gpx.getRoutes().add(readRoute(parser));
                    break;
                case "trk":
                    gpx.getTracks().add(readTrack(parser));
                    break;
                default:
                    skip(parser);
            }
        }
        return gpx;
    }

    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        Track.Builder builder = new Track.Builder();
        List<TrackSegment> segments = new ArrayList<>();
        while (nextChild(parser)) {
            switch (local(parser.getName())) {
                case "name": builder.setTrackName(readText(parser)); break;
                case "cmt": builder.setTrackCmt(readText(parser)); break;
                case "desc": builder.setTrackDesc(readText(parser)); break;
                case "number": builder.setTrackNumber(readInteger(parser)); break;
                case "extensions": builder.setExtensions(readExtensions(parser)); break;
                case "trkseg":
                    List<TrackPoint> points = new ArrayList<>();
                    while (nextChild(parser)) {
                        if ("trkpt".equals(local(parser.getName()))) {
                            points.add(readPoint(parser, new TrackPoint.Builder()));
                        } else {
                            skip(parser);
                        }
                    }
                    segments.add(new TrackSegment.Builder().setTrackPoints(points).build());
                    break;
                default:
                    skip(parser);
            }
        }
        return builder.setTrackSegments(segments).build();
    }

    private Route readRoute(XmlPullParser parser) throws XmlPullParserException, IOException {
        Route.Builder builder = new Route.Builder();
        List<RoutePoint> points = new ArrayList<>();
        while (nextChild(parser)) {
            switch (local(parser.getName())) {
                case "name": builder.setRouteName(readText(parser)); break;
                case "cmt": builder.setRouteCmt(readText(parser)); break;
                case "desc": builder.setRouteDesc(readText(parser)); break;
                case "number": builder.setRouteNumber(readInteger(parser)); break;
                case "extensions": builder.setExtensions(readExtensions(parser)); break;
                case "rtept": points.add(readPoint(parser, new RoutePoint.Builder())); break;
                default:
                    skip(parser);
            }
        }
        return builder.setRoutePoints(points).build();
    }

    private <P extends Point> P readPoint(XmlPullParser parser, Point.Builder<?> builder) throws XmlPullParserException, IOException {
        builder.setLatitude(readCoordinate(parser, "lat"));
        builder.setLongitude(readCoordinate(parser, "lon"));
        while (nextChild(parser)) {
            switch (local(parser.getName())) {
                case "name": builder.setName(readText(parser)); break;
                case "desc": builder.setDesc(readText(parser)); break;
                case "cmt": builder.setCmt(readText(parser)); break;
                case "sym": builder.setSym(readText(parser)); break;
                default:
                    skip(parser);
            }
        }
        @SuppressWarnings("unchecked")
        P point = (P) builder.build();
        return point;
    }

    /** Reads the leaves of an extensions element, whatever the schema that wraps them. */
    private Extensions readExtensions(XmlPullParser parser) throws XmlPullParserException, IOException {
        Extensions.Builder builder = new Extensions.Builder();
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unclosed extensions", parser, null);
            }
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return builder.build();
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (local(parser.getName())) {
                case "DisplayColor": builder.setColor(readText(parser)); break;
                case "RoutingProfile": builder.setRouteProfile(readText(parser)); break;
                case "AdventureSettings": builder.setAdventureSettings(readText(parser)); break;
                case "speed": builder.setSpeed(readDouble(parser, readText(parser))); break;
                default:
            }
        }
    }

    private Double readCoordinate(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            throw new XmlPullParserException("Point without " + name, parser, null);
        }
        return readDouble(parser, value);
    }

    private Double readDouble(XmlPullParser parser, String value) throws XmlPullParserException {
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Not a number: " + value, parser, e);
        }
    }

    private Integer readInteger(XmlPullParser parser) throws XmlPullParserException, IOException {
        String value = readText(parser);
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Not a number: " + value, parser, e);
        }
    }

    /** Text of the current element; leaves the parser on its end tag. */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return text.toString().trim();
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unclosed <" + parser.getName() + ">", parser, null);
            }
        }
    }

    /** Moves to the next child start tag of the current element; false at its end tag. */
    private boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if (event == XmlPullParser.END_TAG) {
                return false;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of GPX", parser, null);
            }
        }
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            skip(parser);
        }
    }

    private static String local(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
