/*
 * Computes the sun's elevation angle for a latitude, longitude and UTC instant with the NOAA
 * solar-position series. From that it derives a night test, and separately a rough zone longitude
 * from a time zone's raw offset. solarElevation converts the instant to Julian centuries since
 * J2000.0 and computes the sun's apparent longitude, its declination and the equation of time. It
 * then turns local true solar time into an hour angle and a zenith angle.
 */
package com.renvaren.dmdplayground.utils;

import java.util.TimeZone;

/** NOAA-style solar-position approximation. */
public abstract class SolarCalculator {
    /**
     * Solar elevation in degrees for the given position and UTC time in millis;
     * negative while the sun is below the horizon.
     */
    public static double solarElevation(
            double latitude,
            double longitude,
            long millis
    ) {
        // Converts Unix millis to days since J2000.0: the Unix epoch is Julian day 2440587.5 and
        // J2000.0 is Julian day 2451545, so the J2000.0 instant gives 0.
        double day = millis / 86_400_000D
                + 2_440_587.5D
                - 2_451_545D;
        // Julian centuries, the time unit the series coefficients use.
        double century = day / 36_525D;
        double meanLongitude = normalizeDegrees(
                280.46646D + century *
                        (36_000.76983D + 0.0003032D * century)
        );
        double eccentricity = 0.016708634D -
                century * (0.000042037D + 0.0000001267D * century);
        double meanAnomaly = 357.52911D + century *
                (35_999.05029D - 0.0001537D * century);
        double meanAnomalyRadians = Math.toRadians(meanAnomaly);
        double center = Math.sin(meanAnomalyRadians) *
                (1.914602D - century *
                        (0.004817D + 0.000014D * century)) +
                Math.sin(2D * meanAnomalyRadians) *
                        (0.019993D - 0.000101D * century) +
                Math.sin(3D * meanAnomalyRadians) * 0.000289D;
        double trueLongitude = meanLongitude + center;
        double omega = Math.toRadians(
                125.04D - 1_934.136D * century
        );
        double apparentLongitude = Math.toRadians(
                trueLongitude - 0.00569D -
                        0.00478D * Math.sin(omega)
        );
        double meanObliquity = 23D + (26D + (21.448D -
                century * (46.815D +
                        century * (0.00059D -
                                century * 0.001813D))) / 60D) / 60D;
        double obliquity = Math.toRadians(
                meanObliquity + 0.00256D * Math.cos(omega)
        );
        double declination = Math.asin(
                Math.sin(obliquity) *
                        Math.sin(apparentLongitude)
        );
        double varY = Math.tan(obliquity / 2D) *
                Math.tan(obliquity / 2D);
        double sunMeanLongitudeRadians = Math.toRadians(meanLongitude);
        // Equation of time in minutes: the bracket is in radians, and the factor 4 converts
        // degrees of rotation to minutes of time.
        double equationOfTime = 4D * Math.toDegrees(
                varY * Math.sin(2D * sunMeanLongitudeRadians) -
                        2D * eccentricity * Math.sin(meanAnomalyRadians) +
                        4D * eccentricity * varY *
                                Math.sin(meanAnomalyRadians) *
                                Math.cos(2D * sunMeanLongitudeRadians) -
                        0.5D * varY * varY *
                                Math.sin(4D * sunMeanLongitudeRadians) -
                        1.25D * eccentricity * eccentricity *
                                Math.sin(2D * meanAnomalyRadians)
        );
        // floorMod keeps the UTC minute of the day between 0 and 1440, even for instants before
        // the Unix epoch.
        double minutes = Math.floorMod(millis, 86_400_000L) / 60_000D;
        // Adds 4 minutes per degree of east longitude and wraps into 0 to 1440; the extra 1440
        // turns the negative remainders of % positive.
        double trueSolarMinutes = (((minutes + equationOfTime +
                4D * longitude) % 1_440D) + 1_440D) % 1_440D;
        // Solar noon, 720 minutes, gives hour angle 0; each minute is a quarter degree.
        double hourAngle = Math.toRadians(trueSolarMinutes / 4D - 180D);
        double latitudeRadians = Math.toRadians(latitude);
        // Clamped because rounding can push the cosine slightly past 1 or -1, where acos would
        // return NaN.
        double cosZenith = clamp(
                Math.sin(latitudeRadians) * Math.sin(declination) +
                        Math.cos(latitudeRadians) *
                                Math.cos(declination) *
                                Math.cos(hourAngle),
                -1D,
                1D
        );
        // Elevation is 90 minus the zenith; for example, latitude 0 with declination 0 at hour
        // angle 0 gives cosZenith 1 and elevation 90.
        return 90D - Math.toDegrees(Math.acos(cosZenith));
    }

    public static boolean isNightAt(
            double latitude,
            double longitude,
            long millis
    ) {
        // -0.833 degrees is the usual sunrise and sunset elevation, allowing for refraction and
        // the sun's radius, so twilight after sunset counts as night.
        return solarElevation(
                latitude,
                longitude,
                millis
        ) < -0.833D;
    }

    public static double getZoneLongitude(TimeZone timeZone) {
        // 15 degrees per hour of raw offset, ignoring daylight saving; for example, +5:30 gives
        // 82.5, and +14 gives 210, which wraps to -150.
        double longitude = timeZone.getRawOffset() / 3_600_000D * 15D;
        if (longitude > 180D) longitude -= 360D;
        if (longitude < -180D) longitude += 360D;
        return longitude;
    }

    public static double normalizeDegrees(double degrees) {
        // Java % keeps the sign, so -30 becomes -30, then 330, then stays 330.
        return ((degrees % 360D) + 360D) % 360D;
    }

    private static double clamp(
            double value,
            double min,
            double max
    ) {
        return Math.max(min, Math.min(max, value));
    }
}
