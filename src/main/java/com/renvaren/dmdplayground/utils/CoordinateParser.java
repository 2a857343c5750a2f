package com.renvaren.dmdplayground.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts a latitude/longitude pair from text.
 *
 * Supported formats (anywhere in the text; the DMS and degree-minute forms
 * accept a hemisphere letter before or after each axis):
 *
 * - Decimal pair:        -33.9145, 18.6170  /  -33.9145 18.6170
 * - Hemisphere decimal:  33.9145 S, 18.6170 E
 * - DMS:                 33 54 52.2 S, 18 37 2.1 E  /  33°54'52"S 18°37'02"E
 * - Degrees + decimal
 *   minutes:             33 54.870 S, 18 37.035 E
 * - URL parts:           @-33.91,18.61  / ?q=-33.91,18.61  / ?query=-33.91,18.61
 *
 * Coordinates are returned in decimal degrees with south latitudes and west
 * longitudes expressed as negatives.
 */
public abstract class CoordinateParser {

    // Two signed decimals separated by comma and/or whitespace. Both numbers
    // need a decimal point; the range is checked separately.
    public static final Pattern decimalPairPattern = Pattern.compile(
            "([+-]?\\d{1,2}\\.\\d+)[,\\s]+([+-]?\\d{1,3}\\.\\d+)");

    // Degrees/minutes/seconds with optional hemisphere letters. Three numeric
    // groups per axis (d, m, s) with anything in between (spaces, °, ', ").
    public static final Pattern dmsPattern = Pattern.compile(
            "(?i)\\b([NS])?\\s*(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2})[^0-9a-zA-Z.]+(\\d{1,2}(?:\\.\\d+)?)[\\s°'\"′″]*([NS])?\\b"
                    + ".*?"
                    + "\\b([EW])?\\s*(\\d{1,3})[^0-9a-zA-Z]+(\\d{1,2})[^0-9a-zA-Z.]+(\\d{1,2}(?:\\.\\d+)?)[\\s°'\"′″]*([EW])?\\b");

    // Degrees and decimal minutes, optional hemisphere before/after each axis.
    public static final Pattern degMinPattern = Pattern.compile(
            "(?i)\\b([NS])?\\s*(\\d{1,2})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)[\\s°'\"′″]*([NS])?\\b"
                    + ".*?"
                    + "\\b([EW])?\\s*(\\d{1,3})[^0-9a-zA-Z]+(\\d{1,2}(?:\\.\\d+)?)[\\s°'\"′″]*([EW])?\\b");

    public static final Pattern atSignPattern = Pattern.compile(
            "@\\s*([+-]?\\d{1,2}\\.\\d+)\\s*,\\s*([+-]?\\d{1,3}\\.\\d+)");

    /**
     * Matches the q= or query= parameter only after ? or &, e.g. "?q=-33.91,18.61" or
     * "&query=-33.91,18.61".
     */
    public static final Pattern queryParamPattern = Pattern.compile(
            "[?&](?:q|query)=\\s*([+-]?\\d{1,2}\\.\\d+)\\s*,\\s*([+-]?\\d{1,3}\\.\\d+)");

    // "33.9145 S, 18.6170 E" — decimal degrees with a hemisphere letter after
    // each number, optionally preceded by unit marks (°, ', ", ′, ″).
    public static final Pattern hemisphereDecimalPattern = Pattern.compile(
            "(?i)\\b(\\d{1,2}\\.\\d+)[\\s°'\"′″]*([NS])[,\\s]+(\\d{1,3}\\.\\d+)[\\s°'\"′″]*([EW])\\b");

    /**
     * Whether {@code text} has the shape of a coordinate: a number with a
     * decimal point, a degree, minute or second mark after a digit, a
     * hemisphere letter next to a digit, or an @ / q= / query= URL part.
     */
    public static boolean looksLikeCoordinate(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }

        // (?s) lets the match run across line breaks, so a coordinate on a later line still
        // counts.
        if (trimmed.matches("(?s).*\\d\\.\\d.*")) {
            return true;
        }

        if (trimmed.indexOf('°') >= 0 || trimmed.matches("(?s).*\\d\\s*['\"′″].*")) {
            return true;
        }

        // A hemisphere letter must touch a digit and not be part of a word, so "5 Street" and
        // "Routes 5" are rejected.
        if (trimmed.matches("(?is).*\\d\\s*[NSEW](?![a-z]).*")
                || trimmed.matches("(?is).*(?<![a-z'’])[NSEW]\\s*\\d.*")) {
            return true;
        }

        // Locale.US keeps the lowercasing independent of the device locale.
        String lower = trimmed.toLowerCase(Locale.US);
        return lower.contains("@") || lower.contains("?q=")
                || lower.contains("?query=") || lower.contains("&q=")
                || lower.contains("&query=");
    }

    /**
     * Parse the first coordinate pair found in {@code text}.
     *
     * @return double[]{latitude, longitude} in degrees, or null if no
     *         coordinate is found.
     */
    public static double[] parseCoordinate(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        // Order matters: the URL forms come first, so a URL is read from its marked part rather
        // than from the first loose number pair in it.
        double[] atSignResult = parseFirstPair(atSignPattern, trimmed);
        if (atSignResult != null) {
            return atSignResult;
        }

        double[] queryResult = parseFirstPair(queryParamPattern, trimmed);
        if (queryResult != null) {
            return queryResult;
        }

        double[] decimalResult = parseFirstPair(decimalPairPattern, trimmed);
        if (decimalResult != null) {
            return decimalResult;
        }

        Matcher hemisphereDecimal = hemisphereDecimalPattern.matcher(trimmed);
        if (hemisphereDecimal.find()) {
            // These groups are digits with a decimal point, so parsing cannot throw.
            double lat = Double.parseDouble(hemisphereDecimal.group(1));
            double lng = Double.parseDouble(hemisphereDecimal.group(3));

            // The letter sets the sign whatever it was: "33.9145 S" gives -33.9145.
            lat = applyHemisphere(lat, hemisphereDecimal.group(2));
            lng = applyHemisphere(lng, hemisphereDecimal.group(4));

            if (isValidCoordinate(lat, lng)) {
                return new double[]{lat, lng};
            }
        }

        // DMS is tried before degrees-minutes because degMinPattern also matches DMS text and
        // would misread its parts.
        Matcher dmsMatcher = dmsPattern.matcher(trimmed);
        if (dmsMatcher.find()) {
            double lat = dmsToDecimal(dmsMatcher.group(2), dmsMatcher.group(3), dmsMatcher.group(4));
            // A leading letter wins over a trailing one. With neither letter the value stays
            // positive, e.g. "33 54 52.2 S" gives 33 + 0.9 + 0.0145 = -33.9145.
            lat = applyHemisphere(lat, dmsMatcher.group(1) != null ? dmsMatcher.group(1) : dmsMatcher.group(5));

            double lng = dmsToDecimal(dmsMatcher.group(7), dmsMatcher.group(8), dmsMatcher.group(9));
            lng = applyHemisphere(lng, dmsMatcher.group(6) != null ? dmsMatcher.group(6) : dmsMatcher.group(10));

            if (isValidCoordinate(lat, lng)) {
                return new double[]{lat, lng};
            }
        }

        Matcher degMinMatcher = degMinPattern.matcher(trimmed);
        if (degMinMatcher.find()) {
            // "33 54.870" gives 33 + 54.87/60 = 33.9145.
            double lat = degMinToDecimal(degMinMatcher.group(2), degMinMatcher.group(3));
            lat = applyHemisphere(lat, degMinMatcher.group(1) != null ? degMinMatcher.group(1) : degMinMatcher.group(4));

            double lng = degMinToDecimal(degMinMatcher.group(6), degMinMatcher.group(7));
            lng = applyHemisphere(lng, degMinMatcher.group(5) != null ? degMinMatcher.group(5) : degMinMatcher.group(8));

            if (isValidCoordinate(lat, lng)) {
                return new double[]{lat, lng};
            }
        }

        // A loose last attempt: the first two numbers, decimal part optional,
        // tried only when nothing stricter matched.
        return parseFirstPair(
                Pattern.compile("([+-]?\\d{1,2}(?:\\.\\d+)?)[,\\s]+([+-]?\\d{1,3}(?:\\.\\d+)?)"),
                trimmed);
    }

    /**
     * Bounds are inclusive. NaN fails every comparison and is rejected.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    /**
     * Minutes and seconds are not range-checked. For example, "33", "54", "52.2" gives 33.9145.
     */
    public static double dmsToDecimal(String degrees, String minutes, String seconds) {
        return Double.parseDouble(degrees)
                + Double.parseDouble(minutes) / 60.0
                + Double.parseDouble(seconds) / 3600.0;
    }

    public static double degMinToDecimal(String degrees, String decimalMinutes) {
        return Double.parseDouble(degrees) + Double.parseDouble(decimalMinutes) / 60.0;
    }

    /**
     * A null letter keeps the sign the number already had. S or W forces negative, and any other
     * letter forces positive, so applyHemisphere(-12.5, "N") is 12.5.
     */
    public static double applyHemisphere(double value, String hemisphere) {
        if (hemisphere == null) {
            return value;
        }
        String h = hemisphere.trim().toUpperCase(Locale.US);
        return ("S".equals(h) || "W".equals(h)) ? -Math.abs(value) : Math.abs(value);
    }

    /**
     * Only the first match is tried. If it is out of range, null is returned without looking at
     * later matches. The pattern must have at least two groups.
     */
    public static double[] parseFirstPair(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            try {
                double lat = Double.parseDouble(matcher.group(1));
                double lng = Double.parseDouble(matcher.group(2));
                if (isValidCoordinate(lat, lng)) {
                    return new double[]{lat, lng};
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }
}
