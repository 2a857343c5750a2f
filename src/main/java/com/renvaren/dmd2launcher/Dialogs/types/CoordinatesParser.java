/*
 * Turns free-form text into a latitude/longitude pair by trying patterns in a fixed order and
 * returning the first in-range result. tryParse trims the input and tries, in turn, Google Maps
 * URL forms, signed decimals, decimals with hemisphere letters, degrees-minutes-seconds,
 * degrees-minutes and a loose number pair. It returns {lat, lon}, or null when the input is null
 * or nothing in range is found.
 */
package com.renvaren.dmd2launcher.Dialogs.types;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordinatesParser {

    /**
     * Both numbers need a fractional part, so whole numbers such as "45 120" fall through to later
     * patterns.
     */
    private static final Pattern DECIMAL_DEGREES =
            Pattern.compile("([+-]?\\d{1,2}\\.\\d+)[,\\s]+([+-]?\\d{1,3}\\.\\d+)");

    // Accepts many separators, optional N/S E/W hemispheres, and ignores degree symbols.
    private static final Pattern DMS_TWO =
            Pattern.compile(
                    "(?i)\\b" +
                            "([NS])?\\s*" +
                            "(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2})[^0-9a-zA-Z.]+(\\d{1,2}(?:\\.\\d+)?)[^0-9a-zA-Z]*([NS])?" +
                            "\\b" +
                            ".*?" +
                            "\\b" +
                            "([EW])?\\s*" +
                            "(\\d{1,3})[^0-9a-zA-Z]+(\\d{1,2})[^0-9a-zA-Z.]+(\\d{1,2}(?:\\.\\d+)?)[^0-9a-zA-Z]*([EW])?" +
                            "\\b"
            );

    /**
     * Groups 1 and 4 are leading and trailing N/S, 2 and 3 the latitude degrees and minutes, 5 and
     * 8 leading and trailing E/W, 6 and 7 the longitude parts; the lazy .*? lets any text sit
     * between the two coordinates.
     */
    private static final Pattern DM_TWO =
            Pattern.compile(
                    "(?i)\\b" +
                            "([NS])?\\s*" +
                            "(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)[^0-9a-zA-Z]*([NS])?" +
                            "\\b" +
                            ".*?" +
                            "\\b" +
                            "([EW])?\\s*" +
                            "(\\d{1,3})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)[^0-9a-zA-Z]*([EW])?" +
                            "\\b"
            );

    // Google Maps: https://www.google.com/maps/@lat,lon,zoom
    private static final Pattern GMAPS_AT =
            Pattern.compile("@\\s*([+-]?\\d{1,2}\\.\\d+)\\s*,\\s*([+-]?\\d{1,3}\\.\\d+)");

    // Google Maps: https://www.google.com/maps/search/?api=1&query=lat,lon
    private static final Pattern GMAPS_Q =
            Pattern.compile("[?&](?:q|query)=\\s*([+-]?\\d{1,2}\\.\\d+)\\s*,\\s*([+-]?\\d{1,3}\\.\\d+)");

    /**
     * The numbers are unsigned, so the sign comes only from the letters.
     */
    private static final Pattern DECIMAL_WITH_HEMISPHERE =
            Pattern.compile("(?i)\\b(\\d{1,2}\\.\\d+)\\s*([NS])[,\\s]+(\\d{1,3}\\.\\d+)\\s*([EW])\\b");

    static double[] tryParse(String s) {
        if (s == null) return null;
        String t = s.trim();

        double[] direct = matchDecimal(GMAPS_AT, t);
        if (direct != null) return direct;

        direct = matchDecimal(GMAPS_Q, t);
        if (direct != null) return direct;

        direct = matchDecimal(DECIMAL_DEGREES, t);
        if (direct != null) return direct;

        // Decimal degrees with N/S E/W markers after each coordinate (ex: 12.34567 N, 123.45678 W)
        Matcher dhm = DECIMAL_WITH_HEMISPHERE.matcher(t);
        if (dhm.find()) {
            double lat = Double.parseDouble(dhm.group(1));
            double lon = Double.parseDouble(dhm.group(3));
            lat = applyHemisphere(lat, dhm.group(2));
            lon = applyHemisphere(lon, dhm.group(4));
            if (valid(lat, lon)) return new double[]{lat, lon};
        }

        Matcher dms = DMS_TWO.matcher(t);
        if (dms.find()) {
            double lat = dmsToDecimal(dms.group(2), dms.group(3), dms.group(4));
            // A leading hemisphere letter wins over a trailing one. For example, 40 26 46 N 79 58
            // 56 W gives 40 + 26/60 + 46/3600 = 40.446111, and 79 + 58/60 + 56/3600 = 79.982222,
            // which W turns into -79.982222.
            lat = applyHemisphere(lat, dms.group(1) != null ? dms.group(1) : dms.group(5));

            double lon = dmsToDecimal(dms.group(7), dms.group(8), dms.group(9));
            lon = applyHemisphere(lon, dms.group(6) != null ? dms.group(6) : dms.group(10));

            if (valid(lat, lon)) return new double[]{lat, lon};
        }

        Matcher dm = DM_TWO.matcher(t);
        if (dm.find()) {
            double lat = dmToDecimal(dm.group(2), dm.group(3));
            lat = applyHemisphere(lat, dm.group(1) != null ? dm.group(1) : dm.group(4));

            double lon = dmToDecimal(dm.group(6), dm.group(7));
            lon = applyHemisphere(lon, dm.group(5) != null ? dm.group(5) : dm.group(8));

            if (valid(lat, lon)) return new double[]{lat, lon};
        }

        // Last fallback: any "lat lon" pair in ranges.
        direct = matchDecimal(Pattern.compile("([+-]?\\d{1,2}(?:\\.\\d+)?)[,\\s]+([+-]?\\d{1,3}(?:\\.\\d+)?)"), t);
        if (direct != null) return direct;

        return null;
    }

    /**
     * Only the first match is examined, so a later valid pair in the same text is never tried.
     * Returns null rather than throwing on no match, an unparsable value or an out-of-range pair.
     */
    private static double[] matchDecimal(Pattern p, String s) {
        Matcher m = p.matcher(s);
        if (m.find()) {
            try {
                double lat = Double.parseDouble(m.group(1));
                double lon = Double.parseDouble(m.group(2));
                if (valid(lat, lon)) return new double[]{lat, lon};
            } catch (NumberFormatException ignored) {}
        }
        return null;
    }

    private static double dmsToDecimal(String deg, String min, String sec) {
        double d = Double.parseDouble(deg);
        double m = Double.parseDouble(min);
        double s = Double.parseDouble(sec);
        return d + (m / 60.0) + (s / 3600.0);
    }

    private static double dmToDecimal(String deg, String min) {
        double d = Double.parseDouble(deg);
        double m = Double.parseDouble(min);
        return d + (m / 60.0);
    }

    /**
     * The letter overrides any existing sign: -12.5 with N gives 12.5, and 12.5 with S gives
     * -12.5.
     */
    private static double applyHemisphere(double value, String hemi) {
        if (hemi == null) return value;
        String h = hemi.trim().toUpperCase(Locale.US);
        if ("S".equals(h) || "W".equals(h)) return -Math.abs(value);
        return Math.abs(value); // N/E positive
    }

    /**
     * Bounds are inclusive, so exactly ±90 and ±180 pass.
     */
    private static boolean valid(double lat, double lon) {
        return lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon <= 180.0;
    }
}
