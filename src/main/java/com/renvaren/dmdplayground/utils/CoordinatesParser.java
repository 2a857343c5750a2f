package com.renvaren.dmdplayground.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Coordinate parser for the manual coordinate entry dialog.
 *
 * Accepts (1) decimal degrees with a decimal-dot separator
 * ("51.50320,-0.12765" / "50.348329, 7.770833333");
 * (2) degrees + minutes + seconds ("40°26'24\" N 70°24'22\" W"); (3) degrees-and-minutes
 * without seconds ("40°26.4' N 70°24.366' W"); (4) Google Maps URLs carrying
 * the point in the path (.../@lat,lng,zoom) or query (?q=lat,lng /
 * ?query=lat,lng) - no network access; (5) decimal degrees with hemisphere
 * suffixes: "64.8378° N, 147.7164° W"; and (6) a loose number pair where the
 * decimal part is optional. South and West hemispheres yield negative values.
 */
public class CoordinatesParser {

    private static final String HEMI_GAP = "[\\s°'\"′″]*";

    // "-33.8327956, -63.2257216" | "50.348329, 7.770833333".
    private static final Pattern DECIMAL_DEGREES =
            Pattern.compile("([+-]?\\d{1,2}\\.\\d+)[,\\s]+([+-]?\\d{1,3}\\.\\d+)");

    // Degrees, minutes and seconds for both latitude and longitude, with optional hemisphere letters.
    private static final Pattern DMS_TWO = Pattern.compile(
            "(?i)\\b([NS])?\\s*(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2})[^0-9a-zA-Z.]+(\\d{1,2}(?:\\.\\d+)?)[\\s°'\"′″]*([NS])?\\b"
                    + ".*?\\b([EW])?\\s*(\\d{1,3})[^0-9a-zA-Z]+(\\d{1,2})[^0-9a-zA-Z.]+(\\d{1,2}(?:\\.\\d+)?)[\\s°'\"′″]*([EW])?\\b");

    // Degrees + decimal minutes: "40°26.4' N 70°24.366' W".
    private static final Pattern DM_TWO = Pattern.compile(
            "(?i)\\b([NS])?\\s*(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)[\\s°'\"′″]*([NS])?\\b"
                    + ".*?\\b([EW])?\\s*(\\d{1,3})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)[\\s°'\"′″]*([EW])?\\b");

    private static final Pattern GMAPS_AT =
            Pattern.compile("@\\s*([+-]?\\d{1,2}\\.\\d+)\\s*,\\s*([+-]?\\d{1,3}\\.\\d+)");
    private static final Pattern GMAPS_Q =
            Pattern.compile("[?&](?:q|query)=\\s*([+-]?\\d{1,2}\\.\\d+)\\s*,\\s*([+-]?\\d{1,3}\\.\\d+)");

    // Decimal degrees with hemisphere suffixes: "64.8378° N, 147.7164° W". Requires at least one fractional digit.
    private static final Pattern DECIMAL_WITH_HEMISPHERE =
            Pattern.compile("(?i)\\b(\\d{1,2}\\.\\d+)[\\s°'\"′″]*([NS])[,\\s]+(\\d{1,3}\\.\\d+)[\\s°'\"′″]*([EW])\\b");

    /**
     * Lightweight detector: true when the text may be coordinate input
     * (a decimal point, a degree sign, tick marks, a hemisphere letter next to a number, or a
     * Google Maps URL hint). Plain numbers without any of these ("2025") are ignored.
     */
    public static boolean looksLikeCoordinates(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        if (t.isEmpty()) {
            return false;
        }
        // (?s) lets pasted multi-line text match across line breaks.
        if (t.matches("(?s).*\\d\\.\\d.*")) {
            return true;   // decimal point
        }
        if (t.indexOf('°') >= 0) {
            return true;
        }
        if (t.matches("(?s).*\\d\\s*['\"′″].*")) {
            return true;   // degree/minute/second tick marks
        }
        // The lookarounds keep words from counting as markers. "2 North" fails on the following
        // 'o', and "Route 5" fails because the 'e' follows a letter.
        if (t.matches("(?is).*\\d\\s*[NSEW](?![a-z]).*") || t.matches("(?is).*(?<![a-z'’])[NSEW]\\s*\\d.*")) {
            return true;   // hemisphere marker attached to a degree value
        }
        String lower = t.toLowerCase(Locale.US);
        // Any '@' passes this cheap check. tryParse still decides whether a real pair is present.
        return lower.contains("@") || lower.contains("?q=") || lower.contains("?query=")
                || lower.contains("&q=") || lower.contains("&query=");
    }

    /**
     * Parse a coordinate string into {lat, lng} decimal degrees, or null when it
     * doesn't look like a coordinate pair.
     */
    public static double[] tryParse(String text) {
        // Null, empty and blank input never reaches the pattern chain.
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }

        // 1. Google Maps URL hints (no network).
        double[] url;
        // The URL forms are tried first so that the pair anchored after '@' or q= wins over any
        // earlier number pair in the URL, which the plain decimal search would otherwise pick up.
        if ((url = matchDecimal(GMAPS_AT, t)) != null) {
            return url;
        }
        if ((url = matchDecimal(GMAPS_Q, t)) != null) {
            return url;
        }

        // 2. Plain decimal degrees (dot separator).
        double[] dec = matchDecimal(DECIMAL_DEGREES, t);
        // Input with hemisphere suffixes fails this pattern because a degree sign or letter sits
        // between the numbers, so it falls to step 2b.
        if (dec != null) {
            return dec;
        }

        // 2b. Decimal degrees with hemisphere suffixes: "64.8378° N, 147.7164° W".
        Matcher dh = DECIMAL_WITH_HEMISPHERE.matcher(t);
        if (dh.find()) {
            double a = Double.parseDouble(dh.group(1));
            double b = Double.parseDouble(dh.group(3));
            double lat = applyHemisphere(a, dh.group(2));
            double lng = applyHemisphere(b, dh.group(4));
            if (valid(lat, lng)) {
                return new double[]{lat, lng};
            }
        }

        // 3. Degrees / minutes / seconds pair.
        Matcher ms = DMS_TWO.matcher(t);
        // DMS must run before DM_TWO, which would also match DMS text but read the seconds as the
        // longitude's degrees.
        if (ms.find()) {
            double lat = dmsToDecimal(ms.group(2), ms.group(3), ms.group(4));
            // A hemisphere letter may come before or after the value. The prefix wins when both
            // are present.
            String latSign = ms.group(1) != null ? ms.group(1) : ms.group(5);
            lat = applyHemisphere(lat, latSign);

            // Example: 40°26'24" gives 40 + 26/60 + 24/3600 = 40.44.
            double lng = dmsToDecimal(ms.group(7), ms.group(8), ms.group(9));
            String lngSign = ms.group(6) != null ? ms.group(6) : ms.group(10);
            lng = applyHemisphere(lng, lngSign);

            // An out-of-range result does not return null. The later, looser patterns still get
            // their turn.
            if (valid(lat, lng)) {
                return new double[]{lat, lng};
            }
        }

        // 3b. Degrees + decimal minutes.
        Matcher dm = DM_TWO.matcher(t);
        if (dm.find()) {
            double lat = dmToDecimal(dm.group(2), dm.group(3));
            lat = applyHemisphere(lat, dm.group(1) != null ? dm.group(1) : dm.group(4));
            double lng = dmToDecimal(dm.group(6), dm.group(7));
            lng = applyHemisphere(lng, dm.group(5) != null ? dm.group(5) : dm.group(8));
            if (valid(lat, lng)) {
                return new double[]{lat, lng};
            }
        }

        // 4. Loose number pair; the decimal part is optional.
        double[] loose = matchDecimal(
                Pattern.compile("([+-]?\\d{1,2}(?:\\.\\d+)?)[,\\s]+([+-]?\\d{1,3}(?:\\.\\d+)?)"), t);
        // The loose pair is tried last because it accepts bare integers ("51 0" gives {51.0, 0.0})
        // and would swallow parts of the formatted inputs above.
        if (loose != null) {
            return loose;
        }

        return null;
    }

    /**
     * Only the first match is examined. If it is out of range, the result is null and later
     * matches in the same text are not tried.
     */
    private static double[] matchDecimal(Pattern pattern, String t) {
        Matcher m = pattern.matcher(t);
        if (m.find()) {
            try {
                double lat = Double.parseDouble(m.group(1));
                double lng = Double.parseDouble(m.group(2));
                if (valid(lat, lng)) {
                    return new double[]{lat, lng};
                }
            } catch (NumberFormatException ignore) {
                // fall through to the next pattern
            }
        }
        return null;
    }

    private static double dmsToDecimal(String d, String m, String s) {
        return Double.parseDouble(d) + Double.parseDouble(m) / 60.0 + Double.parseDouble(s) / 3600.0;
    }

    // Degrees + decimal minutes -> decimal degrees.
    private static double dmToDecimal(String d, String m) {
        // Example: 40°26.4' gives 40 + 26.4/60 = 40.44.
        return Double.parseDouble(d) + Double.parseDouble(m) / 60.0;
    }

    private static double applyHemisphere(double value, String hemisphere) {
        if (hemisphere == null) {
            return value;
        }
        // The patterns are case-insensitive, so a lowercase "s" or "w" must also count.
        String h = hemisphere.trim().toUpperCase(Locale.US);
        if ("S".equals(h) || "W".equals(h)) {
            // The hemisphere letter overrides any sign: "-33 S" stays -33 and "-33 N" becomes 33.
            return -Math.abs(value);
        }
        return Math.abs(value);
    }

    private static boolean valid(double lat, double lng) {
        // Bounds are inclusive, so ±90 and ±180 are accepted.
        return lat >= -90.0 && lat <= 90.0 && lng >= -180.0 && lng <= 180.0;
    }
}
