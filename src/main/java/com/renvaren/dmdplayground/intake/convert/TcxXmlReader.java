package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** Pull-parser helpers. */
public abstract class TcxXmlReader {

    /** Strips any namespace prefix and lowercases an XML name, so matching is
     *  case-insensitive and works whether or not the document declares namespaces. */
    public static String localName(String xmlName) {
        // Null maps to "", which matches no case and falls into the default branch.
        if (xmlName == null) return "";
        int colon = xmlName.indexOf(':');
        String bare = colon >= 0 ? xmlName.substring(colon + 1) : xmlName;
        // Locale.ROOT keeps case folding independent of the device language, which matters for
        // letters like I. Example: "ns3:LatitudeDegrees" becomes "latitudedegrees".
        return bare.toLowerCase(Locale.ROOT);
    }

    /** Builds a namespace-unaware pull parser with DOCTYPE processing turned off where
     *  the parser allows it; a parser that refuses the feature is only logged. */
    public static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Without namespace awareness, getName returns prefixed names, which localName strips.
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        } catch (Exception e) {
            Log.d("Intake", "FEATURE_PROCESS_DOCDECL not settable: " + e.getMessage());
        }
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        return parser;
    }

    public static double parseDouble(String value) {
        // NaN stands for "absent", so callers can test with isValidCoordinate.
        if (value == null) return Double.NaN;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Best-effort ISO-8601 → epoch millis; 0 when absent or unparseable. Patterns
     *  ending in a literal {@code Z} are read as UTC; the forms without an offset use
     *  the default time zone. */
    public static long parseTime(String value) {
        if (value == null) return 0;
        String text = value.trim();
        if (text.isEmpty()) return 0;
        // SimpleDateFormat.parse(String) accepts a matching prefix and ignores the rest. Longer
        // patterns must come first, or "yyyy-MM-dd" would match a full timestamp and drop its
        // time. XXX also accepts a trailing Z.
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"
        };
        for (String pattern : patterns) {
            try {
                // A fresh formatter per attempt shares no state between calls or threads.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                if (pattern.endsWith("'Z'")) format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = format.parse(text);
                if (date != null) return date.getTime();
            } catch (Exception ignored) {
            }
        }
        // 0 is also the value for an absent time.
        return 0;
    }

    /** Reads the text content of the current tag, balancing nested tags so embedded
     *  markup (e.g. inside a {@code description}) is skipped rather than mistaken for
     *  structure. Leaves the parser on the element's END_TAG. */
    public static String readText(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        // Precondition: the parser is on the element's START_TAG.
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                // Text at every nesting level is appended; only the tags are dropped.
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw truncatedError();
            }
        }
        // An empty element yields "".
        return text.toString().trim();
    }

    /** Skips to the matching END_TAG of the element whose START_TAG the parser is on;
     *  does nothing when the current event is not a START_TAG. Throws if the document
     *  ends first. */
    public static void skipElement(XmlPullParser parser) throws Exception {
        if (parser.getEventType() != XmlPullParser.START_TAG) return;
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) throw truncatedError();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }

    /** The error for a document that ends while elements are still open. */
    public static Exception truncatedError() {
        return new EOFException("XML ends inside an open element (truncated file)");
    }

    public static boolean isValidCoordinate(double lat, double lon) {
        // Bounds are inclusive. Infinity from parseDouble fails the range check.
        return !Double.isNaN(lat) && !Double.isNaN(lon)
                && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }
}
