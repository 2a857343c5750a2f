/*
 * Turns a GPX stream into a Route by walking pull-parser events once. Top-level metadata, wpt and
 * trk start tags are handed to dedicated readers, and each reader consumes events up to its
 * element's end tag before returning control to the main loop. The readers track nesting with a
 * depth counter, so an element they do not understand is either descended into or skipped whole
 * with skipElement. Only after the whole document is read are distances scaled to kilometres,
 * because that decision compares waypoint distances with the track length and the track may come
 * after the waypoints. Leg distances are computed last, from the already scaled cumulative
 * distances.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lightweight reader for OpenRally GPX files. OpenRally elements are accepted directly inside
 * a waypoint or inside its {@code <extensions>} block, and optional
 * {@code <trk><trkseg><trkpt>} polyline data is read as track geometry.
 */
public abstract class GpxParser {

    /**
     * Parses an OpenRally GPX document, using the platform's built-in {@link Xml#newPullParser()}.
     */
    public static Route parseGpx(InputStream stream) throws IOException {
        // Neither this method nor parseGpxWithParser closes the stream, so the caller stays
        // responsible for closing it.
        return parseGpxWithParser(stream, Xml.newPullParser());
    }



    /**
     * Parses an OpenRally GPX document using a supplied {@link XmlPullParser}. The parser is
     * configured to process namespaces, then fed the stream; the returned {@link Route} is
     * populated with waypoints, rally rules, track geometry, and (in km) total distance.
     *
     * @throws IOException if the XML is malformed or cannot be read.
     */
    public static Route parseGpxWithParser(InputStream stream, XmlPullParser parser) throws IOException {
        try {
            // Namespace processing must be switched on before input is set. Without it
            // getNamespace would not return the URIs that the OpenRally and rules checks depend
            // on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect the encoding from the XML declaration or byte
            // order mark.
            parser.setInput(stream, null);

            Route route = new Route();
            // Right after setInput the event is START_DOCUMENT, so the loop starts before the root
            // element.
            int event = parser.getEventType();

            // Each reader returns with the parser on its element's END_TAG, so the next() at the
            // bottom moves past that element. Other start tags, such as gpx itself, just fall
            // through, which lets wpt and trk be found at any depth outside metadata.
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("metadata".equals(name)) {
                        readMetadata(parser, route);
                    } else if ("wpt".equals(name)) {
                        Waypoint waypoint = readWaypoint(parser);
                        if (waypoint != null) {
                            route.addWaypoint(waypoint);
                        }
                    } else if ("trk".equals(name)) {
                        readTrack(parser, route);
                    }
                }
                event = parser.next();
            }

            // Convert the distances to km when the route declares imperial units and its
            // distances were really written in miles
            float scale = getUnitScale(route);
            // Scaling waits until the whole document is read because getUnitScale needs the track,
            // which may follow the waypoints. Example: a factor of 1.609344 turns a cumulative 50
            // into 80.4672.
            if (scale != 1.0f) {
                route.setTotalDistance(route.getTotalDistance() * scale);
                for (Waypoint w : route.getWaypoints()) {
                    w.setDistance(w.getDistance() * scale);
                }
            }

            // Give every waypoint its distance from the previous one, computed as the
            // difference between consecutive cumulative distances.
            float previousDistance = 0.0f;
            // Must run after scaling so the legs are in km. Example: cumulative values 0, 12.5 and
            // 30 give legs 0, 12.5 and 17.5. A waypoint without a distance reads as 0, so its
            // negative leg is clamped to 0, and the next waypoint's leg becomes its whole
            // cumulative value.
            for (Waypoint w : route.getWaypoints()) {
                float leg = w.getDistance() - previousDistance;
                w.setLegDistance(leg < 0 ? 0.0f : leg);
                previousDistance = w.getDistance();
            }
            return route;
        } catch (XmlPullParserException exception) {
            // Callers only need to handle IOException; the parser error stays attached as the
            // cause.
            throw new IOException("Malformed OpenRally XML: " + exception.getMessage(), exception);
        }
    }

    /**
     * Reads metadata up to its end tag, taking units and total distance from OpenRally elements
     * and rally rules from a rules element in the DMD namespace. Elements in other namespaces are
     * descended into rather than skipped, so OpenRally elements nested inside a wrapper such as
     * extensions are still found.
     */
    public static void readMetadata(XmlPullParser parser, Route route) throws IOException, XmlPullParserException {
        // Starts at 1 for the metadata element itself. Handled elements are consumed whole, so
        // only descended-into elements change the depth, and the loop ends at the metadata end
        // tag.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            // Stops at the end of input, so a truncated document cannot keep the loop running.
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event == XmlPullParser.START_TAG) {
                if (isOpenRallyNamespace(parser.getNamespace())) {
                    String name = parser.getName();
                    if ("units".equals(name)) {
                        route.setUnits(readText(parser));
                    } else if ("distance".equals(name)) {
                        route.setTotalDistance(parseFloatSafe(readText(parser)));
                    } else {
                        skipElement(parser);
                    }
                } else if (isDmdNamespace(parser.getNamespace()) && "rules".equals(parser.getName())) {
                    // readRules only reads attributes and leaves the parser on the rules start
                    // tag, so skipElement is still needed to consume the content and end tag.
                    // Without it the rules end tag would lower the depth and end the metadata read
                    // early.
                    route.setRules(readRules(parser));
                    skipElement(parser);
                } else {
                    // Entering an unknown element raises the depth, and its own end tag brings it
                    // back down.
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Builds rules from the attributes of the current start tag without moving the parser. Each
     * absent or empty attribute keeps the RallyRules default because the current value is passed
     * as the fallback, so a bare rules element yields all defaults.
     */
    public static RallyRules readRules(XmlPullParser parser) {
        RallyRules rules = new RallyRules();
        String mode = parser.getAttributeValue(null, "mode");
        if (mode != null) {
            rules.setMode(mode);
        }
        rules.setAllowMap(readBooleanAttribute(parser, "allowMap", rules.isAllowMap()));
        rules.setShowPath(readBooleanAttribute(parser, "showPath", rules.isShowPath()));
        rules.setShowPosition(readBooleanAttribute(parser, "showPosition", rules.isShowPosition()));
        rules.setShowRadii(readBooleanAttribute(parser, "showRadii", rules.isShowRadii()));
        rules.setRevealWpm(readBooleanAttribute(parser, "revealWpm", rules.isRevealWpm()));
        rules.setVoice(readBooleanAttribute(parser, "voice", rules.isVoice()));
        rules.setPenalties(readBooleanAttribute(parser, "penalties", rules.isPenalties()));
        rules.setChrono(readBooleanAttribute(parser, "chrono", rules.isChrono()));
        rules.setOffCourse(readBooleanAttribute(parser, "offCourse", rules.isOffCourse()));
        // A non-numeric value is ignored here, and a zero or negative one is ignored by
        // setOffCourseM. Example: "250" sets 250, while "-5" and "abc" both keep 100.
        String offCourseM = parser.getAttributeValue(null, "offCourseM");
        if (offCourseM != null) {
            try {
                rules.setOffCourseM(Integer.parseInt(offCourseM.trim()));
            } catch (NumberFormatException ignored) {
                // keep the default
            }
        }
        rules.setAllowNavPoint(readBooleanAttribute(parser, "allowNavPoint", rules.isAllowNavPoint()));
        rules.setAllowFollow(readBooleanAttribute(parser, "allowFollow", rules.isAllowFollow()));
        // shortPink falls back to a literal true, which matches the field's initial value.
        rules.setShortPink(readBooleanAttribute(parser, "shortPink", true));
        return rules;
    }

    /**
     * Collects every trkpt of one trk as {lat, lon} pairs into a single flat list and records
     * where each later segment begins. Example: a first segment with 3 points and a second with 2
     * give five points and segmentStarts [3]. Index 0 is never recorded for the first segment,
     * because points is still empty when it opens.
     */
    public static void readTrack(XmlPullParser parser, Route route) throws IOException, XmlPullParserException {
        List<double[]> points = new ArrayList<>();
        List<Integer> segmentStarts = new ArrayList<>();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("trkseg".equals(name)) {
                    if (!points.isEmpty()) {
                        segmentStarts.add(points.size());
                    }
                } else if ("trkpt".equals(name)) {
                    String lat = parser.getAttributeValue(null, "lat");
                    String lon = parser.getAttributeValue(null, "lon");
                    // A trkpt that lacks a coordinate, or has a non-numeric one, is dropped rather
                    // than stored as 0.
                    if (lat != null && lon != null) {
                        try {
                            points.add(new double[]{Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim())});
                        } catch (NumberFormatException ignored) {
                            // skip this point
                        }
                    }
                }
                // Every start tag raises the depth, trkseg and trkpt included, because none of
                // them is consumed here. Their end tags bring it back down, and the trk end tag
                // ends the loop.
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        // With fewer than two points the route's track stays unset, which hasTrack and
        // getUnitScale both treat as having no track. A later trk with enough points replaces an
        // earlier one.
        if (points.size() >= 2) {
            route.setTrackPoints(points);
            route.setSegmentStarts(segmentStarts);
        }
    }

    /**
     * Reads one wpt element. lat and lon come from its attributes, with 0 for absent or unreadable
     * values. OpenRally elements may sit directly in the wpt or inside extensions, and any other
     * element is descended into so that OpenRally elements nested inside it are still seen.
     */
    public static Waypoint readWaypoint(XmlPullParser parser) throws IOException, XmlPullParserException {
        Waypoint waypoint = new Waypoint();
        waypoint.setLat(parseDoubleSafe(parser.getAttributeValue(null, "lat")));
        waypoint.setLon(parseDoubleSafe(parser.getAttributeValue(null, "lon")));

        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (isOpenRallyNamespace(parser.getNamespace())) {
                    // The namespace test comes first, so an OpenRally element named name or desc
                    // goes to readWaypointElement, where the default branch skips it.
                    readWaypointElement(parser, waypoint, name);
                } else if ("name".equals(name)) {
                    waypoint.setName(readText(parser));
                } else if ("desc".equals(name)) {
                    waypoint.setDesc(readText(parser));
                } else if ("ele".equals(name)) {
                    waypoint.setElevation(parseDoubleSafe(readText(parser)));
                } else if ("extensions".equals(name)) {
                    readExtensions(parser, waypoint);
                } else {
                    // Plain GPX children that are not listed above are entered rather than
                    // consumed. Their text events are ignored and their end tags restore the
                    // depth.
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return waypoint;
    }

    /**
     * Reads a waypoint's {@code <extensions>} block; OpenRally elements are applied, others skipped.
     */
    public static void readExtensions(XmlPullParser parser, Waypoint waypoint) throws IOException, XmlPullParserException {
        // Every child is consumed whole, so the depth only reaches 0 at the extensions end tag.
        // Unlike in readWaypoint, non-OpenRally children here are skipped together with their
        // subtrees, so OpenRally elements nested inside them are not read.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event == XmlPullParser.START_TAG) {
                if (isOpenRallyNamespace(parser.getNamespace())) {
                    readWaypointElement(parser, waypoint, parser.getName());
                } else {
                    skipElement(parser);
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Applies one OpenRally child of a waypoint, keyed by its local name, and leaves the parser on
     * that element's end tag. Text-bearing elements go through readText, while flag and type
     * elements go through skipElement. Each type element sets the waypoint type, so when there are
     * several the last one wins.
     */
    public static void readWaypointElement(XmlPullParser parser, Waypoint waypoint, String name)
            throws IOException, XmlPullParserException {
        switch (name) {
            case "dss":
                readTypedWaypoint(parser, waypoint, WaypointType.DSS);
                break;
            case "ass":
                readTypedWaypoint(parser, waypoint, WaypointType.ASS);
                break;
            case "wps":
                readTypedWaypoint(parser, waypoint, WaypointType.WPS);
                break;
            case "wpn":
                readTypedWaypoint(parser, waypoint, WaypointType.WPN);
                break;
            case "wpc":
                readTypedWaypoint(parser, waypoint, WaypointType.WPC);
                break;
            case "wpv":
                readTypedWaypoint(parser, waypoint, WaypointType.WPV);
                break;
            case "wpp":
                readTypedWaypoint(parser, waypoint, WaypointType.WPP);
                break;
            case "wpe":
                readTypedWaypoint(parser, waypoint, WaypointType.WPE);
                break;
            case "wpm":
                readTypedWaypoint(parser, waypoint, WaypointType.WPM);
                break;
            case "dz":
                readTypedWaypoint(parser, waypoint, WaypointType.DZ);
                break;
            case "fz":
                readTypedWaypoint(parser, waypoint, WaypointType.FZ);
                break;
            case "danger":
                waypoint.setDanger(parseIntSafe(readText(parser)));
                break;
            case "speed":
                waypoint.setSpeed(parseIntSafe(readText(parser)));
                break;
            case "cap":
                // Parsed as an Integer or null so that an absent or unreadable cap leaves hasCap
                // false, while a valid 0 still marks the waypoint as capped.
                Integer cap = parseIntegerOrNull(readText(parser));
                if (cap != null){
                    waypoint.setCap(cap);
                }
                break;
            case "notes":
                waypoint.setNotes(readText(parser));
                break;
            case "tulip":
                waypoint.setTulip(readText(parser));
                break;
            case "checkpoint":
                waypoint.setCheckpoint(true);
                // The open and clear attributes are read while the parser is still on the start
                // tag, before skipElement moves past it.
                readOpenClear(parser, waypoint);
                skipElement(parser);
                break;
            case "fuel":
                waypoint.setFuel(true);
                skipElement(parser);
                break;
            case "distance":
                // This is the cumulative distance from the start, in the file's units until
                // parseGpxWithParser scales it.
                waypoint.setDistance(parseFloatSafe(readText(parser)));
                break;
            case "allow_nav_point":
                waypoint.setAllowNavPoint(true);
                skipElement(parser);
                break;
            case "show_coordinates":
                waypoint.setShowCoordinates(true);
                skipElement(parser);
                break;
            default:
                skipElement(parser);
                break;
        }
    }

    /**
     * The attributes must be read before skipping, because once skipElement moves the parser off
     * the start tag, getAttributeValue no longer sees them.
     */
    public static void readTypedWaypoint(XmlPullParser parser, Waypoint waypoint, WaypointType type)
            throws IOException, XmlPullParserException {
        waypoint.setType(type);
        readOpenClear(parser, waypoint);
        skipElement(parser);
    }

    /**
     * Reads the {@code open}/{@code clear} attributes off the current element into the waypoint.
     */
    public static void readOpenClear(XmlPullParser parser, Waypoint waypoint) {
        String open = parser.getAttributeValue(null, "open");
        String clear = parser.getAttributeValue(null, "clear");
        // An absent attribute leaves the current value, while a present but unreadable one sets 0.
        if (open != null) {
            waypoint.setOpen(parseFloatSafe(open));
        }
        if (clear != null) {
            waypoint.setClear(parseFloatSafe(clear));
        }
    }

    /**
     * This is a substring test, so any namespace URI containing openrally.org matches, whatever
     * scheme or path it has.
     */
    public static boolean isOpenRallyNamespace(String namespace) {
        return namespace != null && namespace.contains("openrally.org");
    }

    /**
     * Uses the same substring test as isOpenRallyNamespace and is applied to the namespace of the
     * rules element.
     */
    public static boolean isDmdNamespace(String namespace) {
        return namespace != null && namespace.contains("dmdnavigation.com");
    }

    /**
     * Returns all TEXT and CDATA content of the current element, including that of nested
     * children, trimmed. It must be called on the start tag and leaves the parser on the end tag.
     * Example: notes holding " a ", a child with "b", then " " yields "a b". An empty element
     * yields "".
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return text.toString().trim();
    }

    /**
     * Consumes the current element and its subtree, starting on its START_TAG and ending on the
     * matching END_TAG. Counting depth keeps nested elements with the same name from ending the
     * skip early.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                return;
            }
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    public static boolean readBooleanAttribute(XmlPullParser parser, String name, boolean fallback) {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        // Only "1" or a case-insensitive "true" counts as true. Any other non-empty value, such as
        // "yes" or "0", gives false rather than the fallback, and because the value is not
        // trimmed, " true" is false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * Absent or unreadable values become 0, so callers cannot tell a missing value from 0.0.
     * Example: "12,5" throws inside and returns 0.
     */
    public static double parseDoubleSafe(String value) {
        if (value == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Float counterpart of parseDoubleSafe, with the same 0 fallback.
     */
    public static float parseFloatSafe(String value) {
        if (value == null) {
            return 0.0f;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception ignored) {
            return 0.0f;
        }
    }

    /**
     * Uses the same fallback for ints. A decimal such as "3.5" cannot be parsed here and gives 0.
     */
    public static int parseIntSafe(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Unlike parseIntSafe, this reports a missing or unreadable value as null, so callers can tell
     * it apart from 0.
     */
    public static Integer parseIntegerOrNull(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the factor by which this route's distances must be multiplied to get kilometres:
     * {@code 1} unless the units declare {@code imperial}/{@code miles}.
     *
     * <p>For such routes the final cumulative distance (or the total distance) is compared to the
     * track length in km: if it fits the track length read as km better than read as miles, the
     * distances are already in km and are left alone; otherwise they are taken as miles and
     * {@code 1.609344} is returned.
     */
    public static float getUnitScale(Route route) {
        String units = route.getUnits();
        // The check is case-insensitive, so "Imperial", "MILES" and "mile" all qualify. The
        // default "metric", or any other value, scales by 1.
        if (units == null || !units.toLowerCase(Locale.ROOT).matches(".*(imperial|mile).*")) {
            return 1.0f;
        }
        List<Waypoint> waypoints = route.getWaypoints();
        // The last waypoint's cumulative distance stands for the route length. When it is 0,
        // negative or NaN (the !(x > 0) test catches all three), the metadata total is used
        // instead.
        double routeDistance = waypoints.isEmpty() ? 0.0 : waypoints.get(waypoints.size() - 1).getDistance();
        if (!(routeDistance > 0)) {
            routeDistance = route.getTotalDistance();
        }
        double trackKm = (route.getTrackPoints() != null) ? computeTrackLength(route.getTrackPoints()) : 0.0;
        if (routeDistance > 0 && trackKm > 0) {
            // Errors are compared as log ratios, so an overshoot and an undershoot by the same
            // factor count the same. Example: a distance of 100 with a 161 km track gives about
            // 0.476 read as km and 0.0004 read as miles, so miles win. A distance of 160 gives
            // about 0.006 as km against 0.47 as miles, so km win.
            double asKmError = Math.abs(Math.log(routeDistance / trackKm));
            double asMilesError = Math.abs(Math.log(routeDistance * 1.609344 / trackKm));
            if (asKmError < asMilesError) {
                return 1.0f; // distances already in km
            }
        }
        // Also reached when there is no track or no positive distance, in which case the declared
        // imperial units are trusted.
        return 1.609344f; // distances in miles: convert to km
    }

    /**
     * Sums haversine great-circle distances between consecutive {lat, lon} points in degrees,
     * using the mean Earth radius in km. Fewer than two points give 0. All points are treated as
     * one line, so the jump between segments is counted too.
     */
    public static double computeTrackLength(List<double[]> points) {
        double totalKm = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] prev = points.get(i - 1);
            double[] curr = points.get(i);
            double lat1 = prev[0] * (Math.PI / 180.0);
            double lat2 = curr[0] * (Math.PI / 180.0);
            double dLat = (curr[0] - prev[0]) * (Math.PI / 180.0);
            double dLon = (curr[1] - prev[1]) * (Math.PI / 180.0);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            // Math.min holds the asin argument at 1 when rounding pushes sqrt(a) slightly above
            // it, which would otherwise give NaN.
            double c = 2 * Math.asin(Math.min(1, Math.sqrt(a)));
            totalKm += 6371.0088 * c;
        }
        return totalKm;
    }
}
