/*
 * Builds an OpenRallyRoadbook by streaming a GPX document through a namespace-aware XmlPullParser.
 * The main loop in parse handles <metadata> and <wpt> start tags and passes over all other events.
 * Each reader method starts on its element's START_TAG and returns with the parser on that
 * element's own END_TAG, which keeps every caller in step. For each waypoint, the lat/lon
 * attributes, GPX children and openrally: elements are gathered into an OpenRallyEntry. Any
 * openrally: element is handled the same way whether it sits directly in <wpt> or inside
 * <extensions>. parse then assigns the entry's index and derives its partial distance from the
 * previous entry's cumulative distance. Text that cannot be read as a number becomes 0 instead of
 * failing the parse.
 */
package com.renvaren.dmd2launcher.Roadbook.OpenRally;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for OpenRally GPX extensions.
 * Parses the `gpx` → `wpt` → `extensions` block to extract all `openrally:` tags.
 */
public class OpenRallyParser {

    private static final String TAG = "OpenRallyParser";

    // XML Namespaces
    private static final String NS_GPX = "http://www.topografix.com/GPX/1/1";
    private static final String NS_OPENRALLY = "http://www.openrally.org/xmlschemas/GpxExtensions";

    // GPX tags
    private static final String TAG_GPX = "gpx";
    private static final String TAG_METADATA = "metadata";
    private static final String TAG_WPT = "wpt";
    private static final String TAG_NAME = "name";
    private static final String TAG_DESC = "desc";
    private static final String TAG_ELE = "ele";
    private static final String TAG_EXTENSIONS = "extensions";

    // OpenRally tags (prefixed)
    private static final String OR_DISTANCE = "distance";
    private static final String OR_CAP = "cap";
    private static final String OR_TULIP = "tulip";
    private static final String OR_NOTES = "notes";
    private static final String OR_DANGER = "danger";
    private static final String OR_SPEED = "speed";
    private static final String OR_UNITS = "units";
    private static final String OR_CHECKPOINT = "checkpoint";
    private static final String OR_DSS = "dss";
    private static final String OR_ASS = "ass";
    private static final String OR_WPS = "wps";
    private static final String OR_WPN = "wpn";
    private static final String OR_WPC = "wpc";
    private static final String OR_WPV = "wpv";
    private static final String OR_WPP = "wpp";
    private static final String OR_WPE = "wpe";
    private static final String OR_WPM = "wpm";
    private static final String OR_FUEL = "fuel";
    private static final String OR_SHOW_COORDINATES = "show_coordinates";
    private static final String OR_DZ = "dz";
    private static final String OR_FZ = "fz";

    /**
     * Parse an OpenRally GPX file from an InputStream.
     *
     * @param inputStream the GPX file input stream
     * @return a populated OpenRallyRoadbook
     */
    public OpenRallyRoadbook parse(InputStream inputStream) throws XmlPullParserException, IOException {
        OpenRallyRoadbook roadbook = new OpenRallyRoadbook();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness is required. Without it, getNamespace returns empty and getName
        // includes the prefix, so no openrally element would be recognized.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        // A null encoding lets the parser take the charset from the XML declaration or byte-order
        // mark.
        parser.setInput(inputStream, null);

        int eventType = parser.getEventType();
        // index counts only entries that were added. previousCumulative starts at 0, so the first
        // entry's partial distance equals its cumulative distance.
        int index = 0;
        float previousCumulative = 0f;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();

                // Matched by local name only, so a <metadata> in any namespace is read.
                if (TAG_METADATA.equals(name)) {
                    readMetadata(parser, roadbook);
                } else if (TAG_WPT.equals(name)) {
                    OpenRallyEntry entry = readWaypoint(parser);
                    if (entry != null) {
                        entry.setIndex(index);

                        // Calculate partial distance from cumulative
                        float partial = entry.getCumulativeDistance() - previousCumulative;
                        // A decreasing distance is clamped to zero, but previousCumulative still
                        // moves. For cumulatives 12.5, 10.0, 15.0 the partials are 12.5, 0, then
                        // 5.0.
                        if (partial < 0f) partial = 0f;
                        entry.setPartialDistance(partial);
                        // A waypoint with no openrally:distance has cumulative 0. That gives it
                        // partial 0 and resets the baseline, so the next entry's partial equals
                        // its full cumulative distance.
                        previousCumulative = entry.getCumulativeDistance();

                        roadbook.addEntry(entry);
                        index++;
                    }
                }
            }
            // After a reader returns, the parser sits on the consumed element's END_TAG, so next()
            // moves past it.
            eventType = parser.next();
        }

        Log.i(TAG, "Parsed OpenRally roadbook: " + roadbook.getEntryCount()
                + " entries, units=" + roadbook.getUnits()
                + ", totalDistance=" + roadbook.getTotalRouteDistance());

        return roadbook;
    }

    private void readMetadata(XmlPullParser parser, OpenRallyRoadbook roadbook)
            throws XmlPullParserException, IOException {
        // depth starts at 1 for <metadata> itself. openrally children are consumed whole by
        // readText or skip and leave depth unchanged. Other children are descended into with
        // depth++, so openrally:units or openrally:distance nested inside them, for example inside
        // <extensions>, are still found. The loop ends on </metadata>.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String ns = parser.getNamespace();

                if (isOpenRallyNs(ns)) {
                    if (OR_UNITS.equals(name)) {
                        roadbook.setUnits(readText(parser));
                    } else if (OR_DISTANCE.equals(name)) {
                        // A missing or non-numeric total becomes 0.
                        roadbook.setTotalRouteDistance(parseFloat(readText(parser)));
                    } else {
                        skip(parser);
                    }
                } else {
                    // Descend into non-OpenRally children
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Read a single <wpt> element.
     */
    private OpenRallyEntry readWaypoint(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        OpenRallyEntry entry = new OpenRallyEntry();

        // Read attributes
        String latStr = parser.getAttributeValue(null, "lat");
        String lonStr = parser.getAttributeValue(null, "lon");
        // A missing attribute leaves 0.0, and parseDouble also gives 0.0 for non-numeric text.
        if (latStr != null) entry.setLatitude(parseDouble(latStr));
        if (lonStr != null) entry.setLongitude(parseDouble(lonStr));

        // Read children
        int depth = 1;
        // Every child START_TAG is consumed whole by one of the branches below, so only </wpt>
        // brings depth to zero.
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                String ns = parser.getNamespace();

                // openrally elements placed directly under <wpt> are accepted as well as those
                // inside <extensions>.
                if (isOpenRallyNs(ns)) {
                    readOpenRallyExtension(parser, entry, tagName);
                } else if (TAG_NAME.equals(tagName) && isGpxNs(ns)) {
                    entry.setName(readText(parser));
                } else if (TAG_DESC.equals(tagName) && isGpxNs(ns)) {
                    // The description text is read and discarded, so <desc> never reaches the
                    // entry.
                    readText(parser); // absorb <desc> for OpenRally files
                } else if (TAG_ELE.equals(tagName) && isGpxNs(ns)) {
                    entry.setElevation(parseFloat(readText(parser)));
                } else if (TAG_EXTENSIONS.equals(tagName)) {
                    // <extensions> is matched by local name in any namespace.
                    readExtensionsBlock(parser, entry);
                } else {
                    skip(parser);
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        // Returns an entry even when no child was recognized, leaving all fields at their
        // defaults.
        return entry;
    }

    /**
     * Read the <extensions> block within a <wpt>.
     * Dispatches each child tag to handle specific openrally: elements.
     */
    private void readExtensionsBlock(XmlPullParser parser, OpenRallyEntry entry)
            throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                String ns = parser.getNamespace();

                // A non-openrally child is skipped as a whole, including any openrally elements
                // nested inside it.
                if (isOpenRallyNs(ns)) {
                    readOpenRallyExtension(parser, entry, tagName);
                } else {
                    skip(parser);
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Handle a specific openrally:* extension tag.
     * Called after confirming the namespace matches openrally.org.
     */
    private void readOpenRallyExtension(XmlPullParser parser, OpenRallyEntry entry, String localName)
            throws XmlPullParserException, IOException {
        try {
            // With namespace awareness, getName gives the local name without the prefix, so these
            // cases match whatever prefix the file binds to the openrally namespace. Repeated
            // elements overwrite earlier values. For example, <dss open="50"> followed by <wpm
            // clear="20"> leaves type WPM, open 50 and clear 20.
            switch (localName) {
                case OR_DISTANCE:
                    entry.setCumulativeDistance(parseFloat(readText(parser)));
                    break;

                case OR_CAP:
                    entry.setCap(parseInt(readText(parser)));
                    break;

                case OR_TULIP:
                    entry.setTulipData(readImageData(parser));
                    break;

                case OR_NOTES:
                    entry.setNotesData(readImageData(parser));
                    break;

                case OR_DANGER:
                    entry.setDangerLevel(parseInt(readText(parser)));
                    break;

                case OR_SPEED:
                    entry.setSpeedLimit(parseInt(readText(parser)));
                    break;

                case OR_CHECKPOINT:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.CHECKPOINT);
                    break;

                case OR_DSS:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.DSS);
                    break;

                case OR_ASS:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.ASS);
                    break;

                case OR_WPS:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.WPS);
                    break;

                case OR_WPN:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.WPN);
                    break;

                case OR_WPC:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.WPC);
                    break;

                case OR_WPV:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.WPV);
                    break;

                case OR_WPP:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.WPP);
                    break;

                case OR_WPE:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.WPE);
                    break;

                case OR_WPM:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.WPM);
                    break;

                case OR_DZ:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.DZ);
                    break;

                case OR_FZ:
                    readWaypointTypeAttributes(parser, entry, OpenRallyWaypointType.FZ);
                    break;

                // fuel and show_coordinates are flags set just by being present; their content is
                // ignored and the waypoint type is left unchanged.
                case OR_FUEL:
                    entry.setHasFuel(true);
                    skip(parser);
                    break;

                case OR_SHOW_COORDINATES:
                    entry.setShowCoordinates(true);
                    skip(parser);
                    break;

                default:
                    // Unknown openrally tag — skip silently
                    skip(parser);
                    break;
            }
        } catch (Exception e) {
            // Only the exception message is logged, and the parser then tries to move on to the
            // end of the element so the caller's depth count stays balanced.
            Log.w(TAG, "Error parsing openrally:" + localName + ": " + e.getMessage());
            // Try to skip whatever we can
            try {
                skip(parser);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Read waypoint type with open/clear attributes.
     * Format: <openrally:dss open="50" clear="20"></openrally:dss>
     */
    private void readWaypointTypeAttributes(XmlPullParser parser, OpenRallyEntry entry,
                                            OpenRallyWaypointType type)
            throws XmlPullParserException, IOException {
        // The type is set before the attributes are read, so a type element without open or clear
        // still marks the waypoint.
        entry.setWaypointType(type);

        // Read attributes
        String openStr = parser.getAttributeValue(null, "open");
        String clearStr = parser.getAttributeValue(null, "clear");
        // Non-numeric attribute text is stored as 0 by parseInt.
        if (openStr != null) entry.setOpenRadius(parseInt(openStr));
        if (clearStr != null) entry.setClearRadius(parseInt(clearStr));

        // Skip children (should be empty/closing)
        skip(parser);
    }

    /**
     * Read image data from a <openrally:tulip> or <openrally:notes> element.
     * Strips a PNG or JPEG data URI prefix and returns the raw Base64 string.
     */
    private String readImageData(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Joins every TEXT and CDATA chunk, because a long Base64 payload can arrive split across
        // several events. Nested elements are skipped, not read.
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                skip(parser);
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        String data = sb.toString().trim();
        // Whitespace-only content returns null, so hasTulip and hasNotes report false.
        if (data.isEmpty()) {
            return null;
        }

        // Strip known prefixes
        if (data.startsWith(DATA_PNG_PREFIX)) {
            // The prefix check is case-sensitive. For example, "data:image/png;base64, XYZ"
            // becomes "XYZ", while any other non-SVG text is returned as it is.
            data = data.substring(DATA_PNG_PREFIX.length()).trim();
        } else if (data.startsWith(DATA_JPEG_PREFIX)) {
            data = data.substring(DATA_JPEG_PREFIX.length()).trim();
        } else if (data.startsWith("<svg") || data.startsWith("<SVG")) {
            // SVG data is not supported
            Log.d(TAG, "SVG tulip/notes content detected \u2014 not yet supported");
            // Only SVG arriving as text (escaped or CDATA) reaches this check, because an <svg>
            // child element is dropped by skip in the loop above.
            return null;
        }

        return data.isEmpty() ? null : data;
    }

    /**
     * Read text content of the current element.
     */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Nested child elements are skipped and only text at this level is kept. An empty element
        // gives "", which the numeric helpers turn into 0.
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                skip(parser);
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return sb.toString().trim();
    }

    /**
     * Skip the current element's children.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The parser must be on a START_TAG when this is called. It returns on the matching
        // END_TAG, counting nested elements so that inner end tags do not end the skip early.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    private boolean isOpenRallyNs(String ns) {
        // Matches any namespace URI that contains "openrally.org" anywhere, not just one exact
        // URI.
        return ns != null && ns.contains("openrally.org");
    }

    private boolean isGpxNs(String ns) {
        // A null or empty namespace counts as GPX, and so does the exact GPX 1.1 URI; any other
        // namespace, including GPX 1.0, does not.
        return ns == null || ns.isEmpty() || ns.equals(NS_GPX);
    }

    private static final String DATA_PNG_PREFIX = "data:image/png;base64,";
    private static final String DATA_JPEG_PREFIX = "data:image/jpeg;base64,";

    private float parseFloat(String s) {
        // Null, empty or malformed text all give 0. For example, "12,5" becomes 0f.
        try { return Float.parseFloat(s); } catch (Exception e) { return 0f; }
    }

    private double parseDouble(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0d; }
    }

    /**
     * Decimal text fails Integer.parseInt, so "90.0" becomes 0.
     */
    private int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }
}
