/*
 * Finds a position in free text by trying a full Plus Code, then an MGRS reference, then a UTM
 * reference. The first one that decodes is returned as a labelled Coordinate. MGRS is reduced to a
 * UTM easting and northing, and both grid forms are projected to latitude and longitude by
 * utmToLatLng. Short Plus Codes are located separately by findShortPlusCode. They need a reference
 * position in recoverShortPlusCode, which encodes that position's prefix with encodePlusCode and
 * decodes the joined code. All members are static and stateless.
 */
package com.renvaren.dmdplayground.intake;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes Plus Codes (Open Location Code), MGRS and UTM references found in text.
 */
public abstract class LocationCodeParser {
    /**
     * These are the degree sizes of the first five Plus Code digit pairs, each 20 times finer than
     * the one before. encodePlusCode indexes this array once per pair, so it supports at most 10
     * characters.
     */
    public static final double[] plusCodeSteps = {20.0, 1.0, 0.05, 0.0025, 0.000125};

    /**
     * A full code has exactly eight alphabet characters before '+' and two to seven after it.
     */
    public static final Pattern fullPlusCodePattern = Pattern.compile("(?i)\\b([23456789CFGHJMPQRVWX]{8}\\+[23456789CFGHJMPQRVWX]{2,7})\\b");

    /**
     * A short code has four to six characters before '+' and two or three after it. Only the even
     * prefix lengths, four and six, pass recoverShortPlusCode.
     */
    public static final Pattern shortPlusCodePattern = Pattern.compile("(?i)\\b([23456789CFGHJMPQRVWX]{4,6}\\+[23456789CFGHJMPQRVWX]{2,3})\\b");

    /**
     * The groups are zone, latitude band, column letter, row letter and a digit run. There is also
     * an optional second digit run, used when easting and northing are written apart.
     */
    public static final Pattern mgrsPattern = Pattern.compile("(?i)\\b(\\d{1,2})\\s*([C-HJ-NP-X])\\s*([A-HJ-NP-Z])([A-HJ-NP-V])\\s*(\\d{2,10})(?:\\s+(\\d{1,5}))?\\b");

    /**
     * The groups are zone, band, a 5–7 digit easting and a 6–8 digit northing. The trailing E and
     * N are optional.
     */
    public static final Pattern utmPattern = Pattern.compile("(?i)\\b(\\d{1,2})\\s*([C-HJ-NP-X])\\s+(\\d{5,7})\\s*E?\\s+(\\d{6,8})\\s*N?\\b");

    public static final class Coordinate {
        public final double latitude;
        public final double longitude;
        public final String label;

        public Coordinate(double latitude, double longitude, String label) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.label = label;
        }
    }

    public static double clampLatitude(double latitude) {
        return Math.max(-90.0, Math.min(90.0, latitude));
    }

    /**
     * Wraps the value into [-180, 180), so 180 maps to -180 and 190 maps to -170.
     */
    public static double normalizeLongitude(double longitude) {
        while (longitude < -180.0)
            longitude += 360.0;
        while (longitude >= 180.0)
            longitude -= 360.0;
        return longitude;
    }

    /**
     * With no second run, the single run must have an even length of at least two. With two runs,
     * both must be the same length, so "1234" and "5678" give "12345678".
     */
    public static String combineDigits(String left, String right) {
        if (left == null) return null;
        if (right == null)
            return !(left.length() % 2 != 0 ||
                    left.length() < 2) ? left : null;
        return (left.length() == right.length()) ? (left + right) : null;
    }

    /**
     * Bands N and later count as the northern hemisphere. The label shows the easting and northing
     * truncated to whole metres.
     */
    public static Coordinate fromUtm(int zone, char band, double easting, double northing) {
        if (zone < 1 || zone > 60)
            return null;
        return utmToLatLng(zone, easting, northing, (band >= 'N'), "UTM " + zone + band + " " + (long)easting + " " + (long)northing);
    }

    /**
     * Each band spans 8 degrees from -80, so C gives -80, N gives 0 and X gives 72. An unknown
     * letter gives NaN.
     */
    public static double latitudeBandOffset(char band) {
        int index = "CDEFGHJKLMNPQRSTUVWX".indexOf(band);
        return (index < 0) ? Double.NaN : (index * 8 - 80);
    }

    // Approximate northing of a latitude; southern latitudes get the 10 000 km false northing.
    public static double northingOffset(double latitude) {
        return (latitude >= 0.0) ? (latitude * 110946.0) : (latitude * 110946.0 + 1.0E7);
    }

    /**
     * Worked example: 4QFJ 12345678. The digits split into halves of 4, and the multiplier is 10,
     * so the easting is 12340 plus the 5 centring offset, giving 12345, and the northing is 56785.
     * Zone 4 uses columns A–H, and F adds 600000 for an easting of 612345. Row J at index 8, plus
     * 500000 for an even zone, gives 1300000, for a northing of 1356785. Band Q sits at 16
     * degrees, and the northing is already above the threshold, so the result is projected as
     * northern.
     */
    public static Coordinate parseMgrs(String zoneText, String bandText, String set1Text, String set2Text, String digits) {
        try {
            int zone = Integer.parseInt(zoneText);
            if (zone < 1 || zone > 60)
                return null;
            char band = bandText.toUpperCase(Locale.ROOT).charAt(0);
            char set1 = set1Text.toUpperCase(Locale.ROOT).charAt(0);
            char set2 = set2Text.toUpperCase(Locale.ROOT).charAt(0);
            // The digit run must have an even, non-zero length so that easting and northing get
            // equal precision.
            if (digits.length() % 2 != 0 || digits.isEmpty())
                return null;
            int halfLength = digits.length() / 2;
            String eastingText = digits.substring(0, halfLength);
            String northingText = digits.substring(halfLength);
            // The multiplier scales the digits to metres. Adding half a unit afterwards places the
            // point at the centre of the square the digits name, not at its corner.
            double multiplier = Math.pow(10.0, (5 - halfLength));
            double easting = Long.parseLong(eastingText) * multiplier;
            double northing = Long.parseLong(northingText) * multiplier;
            double offset = multiplier / 2.0;
            easting += offset;
            northing += offset;
            // The column letter sets come in a cycle of three by zone, and the column index adds a
            // 100 km step.
            String columns = ((zone - 1) % 3 == 0) ? "ABCDEFGH" : (((zone - 1) % 3 == 1) ? "JKLMNPQR" : "STUVWXYZ");
            int column = columns.indexOf(set1);
            if (column < 0)
                return null;
            easting += (column + 1) * 100000.0;
            int row = "ABCDEFGHJKLMNPQRSTUV".indexOf(set2);
            if (row < 0)
                return null;
            // Row letters repeat every 2,000 km, so the band latitude is needed to restore the
            // full northing.
            northing += (row * 100000.0 + ((zone % 2 == 0) ? 500000.0 : 0.0)) % 2000000.0;
            double bandOffset = latitudeBandOffset(band);
            if (Double.isNaN(bandOffset))
                return null;
            // The northing is lifted in 2,000 km steps until it is no more than 1,000 km below the
            // band's approximate starting northing.
            double minimum = northingOffset(bandOffset);
            while (northing < minimum - 1000000.0)
                northing += 2000000.0;
            return utmToLatLng(zone, easting, northing, (band >= 'N'), "MGRS " + zone + band + set1 + set2 + " " + digits);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Worked example: "9C" gives latitude digit 7 and longitude digit 8 at a step of 20 degrees.
     * That makes -90+140=50 and -180+160=-20, and centring adds 10 to each for (60, -10).
     */
    public static Coordinate decodePlusCode(String code) {
        if (code == null)
            return null;
        String clean = code.toUpperCase(Locale.ROOT).replace(String.valueOf('+'), "");
        // Characters from the first '0' onward are padding and are discarded before decoding.
        int paddingStart = clean.indexOf('0');
        if (paddingStart >= 0)
            clean = clean.substring(0, paddingStart);
        if (clean.length() < 2)
            return null;
        // Only the first ten characters are read as latitude/longitude pairs. If the count is odd,
        // the missing longitude digit counts as 0.
        int pairs = Math.min(clean.length(), 10);
        double latitude = -90.0;
        double longitude = -180.0;
        double latitudeStep = 400.0;
        double longitudeStep = 400.0;
        for (int i = 0; i < pairs; i += 2) {
            latitudeStep /= 20.0;
            longitudeStep /= 20.0;
            int latitudeDigit = "23456789CFGHJMPQRVWX".indexOf(clean.charAt(i));
            int longitudeDigit = (i + 1 < clean.length()) ? "23456789CFGHJMPQRVWX".indexOf(clean.charAt(i + 1)) : 0;
            if (latitudeDigit < 0 || longitudeDigit < 0)
                return null;
            latitude += latitudeDigit * latitudeStep;
            longitude += longitudeDigit * longitudeStep;
        }
        // Grid refinement digits after the first ten characters: 5 rows by 4 columns each
        for (int i = pairs; i < clean.length(); i++) {
            // Each extra character splits the last cell into 5 rows and 4 columns, and its digit
            // index picks the row (digit/4) and column (digit%4).
            int digit = "23456789CFGHJMPQRVWX".indexOf(clean.charAt(i));
            if (digit < 0)
                return null;
            latitudeStep /= 5.0;
            longitudeStep /= 4.0;
            int row = digit / 4;
            int column = digit % 4;
            latitude += row * latitudeStep;
            longitude += column * longitudeStep;
        }
        // Half of the final step is added so the result is the centre of the decoded cell.
        latitude += latitudeStep / 2.0;
        longitude += longitudeStep / 2.0;
        return (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180.0) ? null : new Coordinate(latitude, longitude, "Plus Code " + code.toUpperCase(Locale.ROOT));
    }

    /**
     * The length must be 10 or less. An odd length drops the last character, and the result has no
     * '+'. Digits are clamped to 0–19, so a latitude of exactly 90 still encodes.
     */
    public static String encodePlusCode(double latitude, double longitude, int length) {
        StringBuilder output = new StringBuilder();
        double remainingLatitude = latitude + 90.0;
        double remainingLongitude = longitude + 180.0;
        for (int i = 0; i < length / 2; i++) {
            double step = plusCodeSteps[i];
            int latitudeDigit = (int)Math.floor(remainingLatitude / step);
            int longitudeDigit = (int)Math.floor(remainingLongitude / step);
            remainingLatitude -= latitudeDigit * step;
            remainingLongitude -= longitudeDigit * step;
            output.append("23456789CFGHJMPQRVWX".charAt(Math.max(0, Math.min(19, latitudeDigit))));
            output.append("23456789CFGHJMPQRVWX".charAt(Math.max(0, Math.min(19, longitudeDigit))));
        }
        return output.toString();
    }

    /**
     * Restores the missing leading characters of a short Plus Code from a
     * reference position, picking the match nearest to that position.
     */
    public static Coordinate recoverShortPlusCode(String shortCode, double referenceLatitude, double referenceLongitude) {
        if (shortCode == null)
            return null;
        String code = shortCode.toUpperCase(Locale.ROOT);
        int separator = code.indexOf('+');
        if (separator < 0)
            return null;
        // The characters missing before '+' must be an even count. Separator 4 gives 4 missing and
        // separator 2 gives 6, while 8 or more, or an odd count, returns null.
        int missingCharacters = 8 - separator;
        if (missingCharacters <= 0 || missingCharacters % 2 != 0)
            return null;
        // Four missing characters give a 1-degree cell, and six give 0.05 degrees.
        double neighbourhoodSize = Math.pow(20.0, (2 - missingCharacters / 2));
        double halfCell = neighbourhoodSize / 2.0;
        double latitude = clampLatitude(referenceLatitude);
        double longitude = normalizeLongitude(referenceLongitude);
        // The reference is floored to its cell, and its first missing characters are encoded and
        // prefixed to the short code. For example, a reference of (47.6, -122.3) with four missing
        // characters encodes the corner (47, -123).
        String referencePlusCode = encodePlusCode(Math.floor(latitude / neighbourhoodSize) * neighbourhoodSize, Math.floor(longitude / neighbourhoodSize) * neighbourhoodSize, missingCharacters) + code;
        Coordinate reference = decodePlusCode(referencePlusCode);
        if (reference == null)
            return null;
        double recoveredLatitude = reference.latitude;
        double recoveredLongitude = reference.longitude;
        // If the decoded point is more than half a cell from the reference, it moves one cell
        // toward the reference. Latitude moves only when it would stay within ±90.
        if (latitude + halfCell < recoveredLatitude && recoveredLatitude - neighbourhoodSize >= -90.0) {
            recoveredLatitude -= neighbourhoodSize;
        } else if (latitude - halfCell > recoveredLatitude && recoveredLatitude + neighbourhoodSize <= 90.0) {
            recoveredLatitude += neighbourhoodSize;
        }
        // Longitude moves one cell in the same way, but with no bound check.
        if (longitude + halfCell < recoveredLongitude) {
            recoveredLongitude -= neighbourhoodSize;
        } else if (longitude - halfCell > recoveredLongitude) {
            recoveredLongitude += neighbourhoodSize;
        }
        return new Coordinate(recoveredLatitude, recoveredLongitude, "Plus Code " + code);
    }

    /**
     * Returns null when a full code is present, so a full code is never mistaken for a short one.
     */
    public static String findShortPlusCode(String text) {
        if (text == null)
            return null;
        if (fullPlusCodePattern.matcher(text).find())
            return null;
        Matcher matcher = shortPlusCodePattern.matcher(text);
        return matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) : null;
    }

    /**
     * The three formats are tried in a fixed order. If a format matches but does not decode, the
     * search falls through to the next one.
     */
    public static Coordinate parseLocationText(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        Matcher plusCode = fullPlusCodePattern.matcher(text);
        if (plusCode.find()) {
            Coordinate coordinate = decodePlusCode(plusCode.group(1).toUpperCase(Locale.ROOT));
            if (coordinate != null)
                return coordinate;
        }
        Matcher mgrs = mgrsPattern.matcher(text);
        if (mgrs.find()) {
            String digits = combineDigits(mgrs.group(5), mgrs.group(6));
            if (digits != null) {
                Coordinate coordinate = parseMgrs(mgrs.group(1), mgrs.group(2), mgrs.group(3), mgrs.group(4), digits);
                if (coordinate != null)
                    return coordinate;
            }
        }
        Matcher utm = utmPattern.matcher(text);
        if (utm.find()) {
            // The UTM groups contain only digits, so the numeric parses cannot fail here.
            Coordinate coordinate = fromUtm(Integer.parseInt(utm.group(1)), utm.group(2).toUpperCase(Locale.ROOT).charAt(0), Double.parseDouble(utm.group(3)), Double.parseDouble(utm.group(4)));
            if (coordinate != null)
                return coordinate;
        }
        return null;
    }

    // Inverse transverse Mercator projection on the WGS84 ellipsoid.
    public static Coordinate utmToLatLng(int zone, double easting, double northing, boolean north, String label) {
        double squareEccentricity = 0.0066943799901413165;
        double secondSquareEccentricity = 0.006739496742276434;
        double scale = 0.9996;
        double semiMajorAxis = 6378137.0;
        // (1 - sqrt(1 - e^2)) / (1 + sqrt(1 - e^2))
        double e1 = (1.0 - Math.sqrt(0.9933056200098587)) / (1.0 + Math.sqrt(0.9933056200098587));
        // This removes the 500,000 m false easting, so x is measured from the central meridian.
        double x = easting - 500000.0;
        // Rectifying latitude: scaled northing over the meridian arc length per radian
        double mu = (north ? northing : (northing - 1.0E7)) / scale / 6367449.145960817;
        double footpointLatitude = mu + (3.0 * e1 / 2.0 - 27.0 * e1 * e1 * e1 / 32.0) *
                Math.sin(2.0 * mu) + (
                21.0 * e1 * e1 / 16.0 - 55.0 * e1 * e1 * e1 * e1 / 32.0) *
                Math.sin(4.0 * mu) +
                151.0 * e1 * e1 * e1 / 96.0 *
                Math.sin(6.0 * mu);
        double sinLatitude = Math.sin(footpointLatitude);
        double cosLatitude = Math.cos(footpointLatitude);
        double tanLatitude = Math.tan(footpointLatitude);
        double primeVerticalRadius = semiMajorAxis / Math.sqrt(1.0 - squareEccentricity * sinLatitude * sinLatitude);
        double tan2 = tanLatitude * tanLatitude;
        double eta2 = secondSquareEccentricity * cosLatitude * cosLatitude;
        // a * (1 - e^2) over (1 - e^2 sin^2)^1.5
        double meridionalRadius = 6335439.3272928195 / Math.pow(1.0 - squareEccentricity * sinLatitude * sinLatitude, 1.5);
        double d = x / (primeVerticalRadius * scale);
        // 0.0606… = 9 e'^2, 1.698… = 252 e'^2
        double latitude = footpointLatitude - (primeVerticalRadius * tanLatitude / meridionalRadius) * (
                d * d / 2.0 - (5.0 + 3.0 * tan2 + 10.0 * eta2 - 4.0 * eta2 * eta2 - 0.060655470680487905) * Math.pow(d, 4.0) / 24.0 + (
                61.0 + 90.0 * tan2 + 298.0 * eta2 + 45.0 * tan2 * tan2 - 1.6983531790536615 - 3.0 * eta2 * eta2) * Math.pow(d, 6.0) / 720.0);
        double longitude = (d - (1.0 + 2.0 * tan2 + eta2) * Math.pow(d, 3.0) / 6.0 + (5.0 - 2.0 * eta2 + 28.0 * tan2 - 3.0 * eta2 * eta2 + 8.0 * secondSquareEccentricity + 24.0 * tan2 * tan2) * Math.pow(d, 5.0) / 120.0) / cosLatitude;
        // The zone's central meridian is found from the zone number, so zone 1 gives -177 and zone
        // 31 gives 3.
        double centralMeridian = (zone - 1) * 6 - 177;
        latitude = Math.toDegrees(latitude);
        longitude = Math.toDegrees(longitude);
        longitude += centralMeridian;
        // Results outside valid latitude or longitude, for example from a far-off easting, are
        // returned as null.
        return (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180.0) ? null : new Coordinate(latitude, longitude, label);
    }
}
