/*
 * Converts raw numbers into display strings: byte counts into binary-scaled sizes, meters and
 * meters per second into metric or imperial distances and speeds, second counts into clock-style
 * durations, epoch milliseconds into locale-ordered dates, and time differences into a count of
 * one unit. Formatter and Calendar objects live in ThreadLocals, so each thread reuses its own
 * instance instead of sharing one mutable object. distanceFromMetersToStringRounded relies on
 * cleanText to snap values to a fixed table, and calculateTimeAgoByTimeGranularity uses
 * TimeGranularity for both its thresholds and its division. Imperial output switches between yards
 * and feet by the default locale's country.
 */
package com.renvaren.dmd2launcher.Utils;

import android.content.Context;

import com.renvaren.dmd2launcher.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Conversions {
    /**
     * Binary multiples kept as doubles so that the divisions in bytes2String yield fractions
     * before rounding, e.g. 1536 / SPACE_KB = 1.5.
     */
    public static final double SPACE_KB = 1024;
    public static final double SPACE_MB = 1024 * SPACE_KB;
    public static final double SPACE_GB = 1024 * SPACE_MB;
    public static final double SPACE_TB = 1024 * SPACE_GB;
    /**
     * One Calendar per thread, created on first use and reused by getCalendar.
     */
    private static final ThreadLocal<Calendar> CALENDAR = ThreadLocal.withInitial(Calendar::getInstance);

    /**
     * Returns an instance of {@link Calendar} with the specified time in milliseconds.
     * The same object is reused in each thread.
     *
     * @param milliSeconds Date represented as milliseconds
     * @return The provided date
     */
    private static Calendar getCalendar(final long milliSeconds) {
        // Because the instance is shared within the thread, the returned Calendar is overwritten
        // by the next call; the date methods call getTime() straight away, which produces a
        // separate Date.
        final Calendar calendar = CALENDAR.get();
        calendar.setTimeInMillis(milliSeconds);
        return calendar;
    }


    /**
     * Per-thread DecimalFormat with no fraction digits, so every size in bytes2String is a whole
     * number written with the default locale's symbols.
     */
    private static final ThreadLocal<DecimalFormat> BYTES_FORMAT = ThreadLocal.withInitial(() -> {
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(0);
        return format;
    });

    /**
     * Picks the largest unit that keeps the value at least 1 and rounds with the format's default
     * half-even rounding: 1536 gives 1.5 and then "2KB", 3,000,000 gives 2.86 and then "3MB";
     * negative sizes fall into the Byte(s) branch.
     */
    public static String bytes2String(final long sizeInBytes) {
        final NumberFormat format = BYTES_FORMAT.get();
        try {
            if (sizeInBytes < SPACE_KB) {
                return format.format(sizeInBytes) + " Byte(s)";
            } else if (sizeInBytes < SPACE_MB) {
                return format.format(sizeInBytes / SPACE_KB) + "KB";
            } else if (sizeInBytes < SPACE_GB) {
                return format.format(sizeInBytes / SPACE_MB) + "MB";
            } else if (sizeInBytes < SPACE_TB) {
                return format.format(sizeInBytes / SPACE_GB) + "GB";
            } else {
                return format.format(sizeInBytes / SPACE_TB) + "TB";
            }
        } catch (Exception e) {
            // Any formatting failure falls back to the plain byte count without unit scaling.
            return sizeInBytes + " Byte(s)";

        }
    }

    /**
     * Treats the input as meters per second: multiplying by 3600/1000 gives km/h, and dividing by
     * 1.609344 km per mile gives mph; the cast truncates, so 10 m/s gives 36 km/h or 22 mph (from
     * 22.37).
     */
    public static int speedFromMeters(float meters, boolean ForceUnitsMiles) {
        if (!ForceUnitsMiles){
            return (int) (meters * 3600f / 1000f);
        } else {
            return (int) (meters * 3600f / 1000f / 1.609344);
        }
    }

    /**
     * Same conversion and truncation as speedFromMeters with the unit label appended, e.g. 10
     * gives "36 Km/h" or "22 Mph".
     */
    public static String speedFromMetersWithLabel(float meters, boolean ForceUnitsMiles) {
        if (!ForceUnitsMiles){
            return (int) (meters * 3600f / 1000f)+" Km/h";
        } else {
            return (int) (meters * 3600f / 1000f / 1.609344)+" Mph";
        }
    }

    /**
     * Input is already km/h; the miles branch multiplies by miles per kilometer and truncates, so
     * 100 gives "62".
     */
    public static String speedKmNoLabel(int kph, boolean ForceUnitsMiles) {
        if (!ForceUnitsMiles){
            return ""+kph;
        } else {
            return ""+(int) (kph *0.621371192);
        }
    }

    /**
     * Per-thread fixed-pattern formats; output uses the default locale's decimal separator, which
     * may be a comma.
     */
    private static final ThreadLocal<DecimalFormat> ONE_DECIMAL_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("0.0"));
    private static final ThreadLocal<DecimalFormat> TWO_DECIMAL_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("0.00"));


    /**
     * Meters to kilometers or miles, always with two decimals and no unit label: 1234.5 m gives
     * "1.23" km or "0.77" mi (from 0.7671).
     */
    public static String distanceMetersTwoDecimals(double distanceInMeters, boolean ForceUnitsMiles) {
        if (!ForceUnitsMiles){
            return TWO_DECIMAL_FORMAT.get().format(distanceInMeters * 0.001);
        } else {
            return  TWO_DECIMAL_FORMAT.get().format(distanceInMeters * 0.000621371192);

        }

    }

    /**
     * One-decimal form of distanceMetersTwoDecimals taking a float: 1234.5 m gives "1.2" km or
     * "0.8" mi.
     */
    public static String distanceMetersOneDecimal(float distanceInMeters, boolean ForceUnitsMiles) {
        if (!ForceUnitsMiles){
            return ONE_DECIMAL_FORMAT.get().format(distanceInMeters * 0.001);
        } else {
            return ONE_DECIMAL_FORMAT.get().format(distanceInMeters * 0.000621371192);
        }
    }
    /**
     * Chooses unit and precision by magnitude. Metric: under 1000 m prints meters, with one
     * decimal below 8 m, otherwise kilometers with one decimal. Imperial: under half a mile prints
     * yards when the default country contains UK or GB, feet otherwise, and longer distances print
     * miles. Units are appended without a space and only when DrawUnits is set, and Locale.US
     * keeps the decimal point a dot. Example: 500 m imperial outside the UK is 1640 ft, which is
     * at least 1000, so it prints "0.31Mi".
     */
    public static String distanceFromMetersToString(double distanceInMeters, boolean ForceUnitsMiles, boolean DrawUnits) {
        String UnitString = "";
        if (!ForceUnitsMiles){
            if (distanceInMeters < 1000) {
                if (DrawUnits) {
                    UnitString = "m";
                }
                if (distanceInMeters<8){
                    return String.format(Locale.US, "%.1f", distanceInMeters) + UnitString;
                }
                return String.format(Locale.US, "%.0f", distanceInMeters) + UnitString;
            } else {
                if (DrawUnits) {
                    UnitString = "Km";
                }
                return String.format(Locale.US, "%.1f", distanceInMeters * 0.001) + UnitString;
            }

        } else {

            if (DrawUnits) {
                UnitString = "Mi";
            }
            double UnitValue;
            UnitValue = distanceInMeters * 0.000621371192; //covert to Miles

            // Half a mile is about 880 yards or 2640 feet, so this branch switches to the smaller
            // unit only for short distances.
            if (UnitValue < 0.5) {
                if ((Locale.getDefault().getCountry().contains("UK")) || (Locale.getDefault().getCountry().contains("GB"))) { //Show yards
                    UnitValue = distanceInMeters * 1.0936133; //covert to yards
                    if (UnitValue < 1000) {
                        if (DrawUnits) {
                            UnitString = "yd";
                        }
                        return String.format(Locale.US, "%.0f", UnitValue) + UnitString;
                    } else {
                        return String.format(Locale.US, "%.2f", distanceInMeters * 0.000621371192) + UnitString;
                    }

                } else { //show Feet
                    UnitValue = distanceInMeters * 3.2808399; //covert to Feet
                    if (UnitValue < 1000) {
                        if (DrawUnits) {
                            UnitString = "ft";
                        }
                        return String.format(Locale.US, "%.0f", UnitValue) + UnitString;
                    } else {
                        // UnitString still holds "Mi" from above, so feet counts of 1000 or more
                        // print as miles with two decimals, e.g. 400 m is 1312 ft and prints
                        // "0.25Mi".
                        return String.format(Locale.US, "%.2f", distanceInMeters * 0.000621371192) + UnitString;
                    }                }
            } else {
                // From half a mile up, values below 1 keep two decimals (0.75) and larger ones one
                // decimal (1.2).
                if (UnitValue < 1) {
                    return String.format(Locale.US, "%.2f", UnitValue) + UnitString;
                } else {
                    return String.format(Locale.US, "%.1f", UnitValue) + UnitString;
                }

            }

        }
    }

    /**
     * Rounds a positive value to a friendly number: below 5 it keeps at most one decimal,
     * otherwise it snaps to the nearest entry of a fixed table, scaled by powers of ten above the
     * table's top. Examples: 3.0 gives "3", 2.4 gives "2.4", 600 gives "500" (500 is 100 away, 800
     * is 200 away), 123456 gives "100000".
     */
    public static String cleanText(double n) {
        // Zero and negative inputs return "0" before any table lookup.
        if (n<=0) return "0";
        double[] d = {5., 10., 25., 50., 100., 200.,300., 400., 500., 800.,1000., 2000., 3000., 4000., 5000., 8000., 10000., 15000., 20000., 30000.,40000., 50000., 80000.};

        if (n < d[0]) {
            String s=String.format(Locale.US, "%.1f", n);
            // After %.1f formatting, ".0" appears only when the first decimal is zero, so whole
            // results drop the decimal: 4.96 formats as "5.0" and returns "5".
            if (s.contains(".0")){
                return String.format(Locale.US, "%.0f", n);
            } else {
                return s;
            }
        }
//scale down by powers of ten until the value fits the table
        double magnitude = 1;
        // Example: 123456 becomes 12345.6 with magnitude 10; the loop keeps dividing until the
        // value is at most 80000.
        while (n > d[d.length - 1]) {
            n /= 10;
            magnitude *= 10;
        }
//pick the closest table value, preferring the larger one on ties
        double r = d[0];
        double min_diff = Math.abs(n - r);
        for (int i = 1; i < d.length; i++) {
            double diff = Math.abs(n - d[i]);
            if (diff < min_diff) {
                r = d[i];
                min_diff = diff;
            } else if (diff == min_diff && d[i] > r) {
                // Example: 7.5 is 2.5 away from both 5 and 10, so 10 is chosen.
                r = d[i];
            }
        }
        // %.0f drops the fraction from the rescaled table value.
        return String.format(Locale.US, "%.0f", r * magnitude);
    }


    /**
     * Same unit choice as distanceFromMetersToString, but values pass through cleanText and units
     * get a leading space, and from half a mile up there is no further precision split. Examples:
     * 1500 m metric gives "1.5 Km", 12345 m gives "10 Km", 1300 m imperial is 0.81 mi and gives
     * "0.8 Mi".
     */
    public static String distanceFromMetersToStringRounded(double distanceInMeters, boolean ForceUnitsMiles, boolean DrawUnits) {
        String UnitString = "";
        if (!ForceUnitsMiles){
            if (distanceInMeters < 1000) {
                if (DrawUnits) {
                    UnitString = " m";
                }

                return cleanText(distanceInMeters) + UnitString;
            } else {
                if (DrawUnits) {
                    UnitString = " Km";
                }
                return cleanText(distanceInMeters * 0.001) + UnitString;
            }

        } else {

            if (DrawUnits) {
                UnitString = " Mi";
            }
            double UnitValue;
            UnitValue = distanceInMeters * 0.000621371192; //covert to Miles

            if (UnitValue < 0.5) {
                if ((Locale.getDefault().getCountry().contains("UK")) || (Locale.getDefault().getCountry().contains("GB"))) { //Show yards
                    UnitValue = distanceInMeters * 1.0936133; //covert to yards
                    if (UnitValue < 1000) {
                        if (DrawUnits) {
                            UnitString = " yd";
                        }
                        return cleanText(UnitValue) + UnitString;
                    } else {
                        return cleanText(distanceInMeters * 0.000621371192) + UnitString;
                    }

                } else { //show Feet
                    UnitValue = distanceInMeters * 3.2808399; //covert to Feet
                    if (UnitValue < 1000) {
                        if (DrawUnits) {
                            UnitString = " ft";
                        }
                        return cleanText(UnitValue) + UnitString;
                    } else {
                        // UnitString stays " Mi" here, so a feet count of 1000 or more is shown as
                        // rounded miles, e.g. 400 m is 0.2485 mi and gives "0.2 Mi".
                        return cleanText(distanceInMeters * 0.000621371192) + UnitString;
                    }
                }
            } else {
                    return cleanText(UnitValue) + UnitString;
            }

        }
    }

    /**
     * Hours are not wrapped at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00"; no Locale is
     * passed, so digits follow the default locale.
     */
    public static String timeFromSecondsToHourMinuteSecond(long seconds) { //return in format hh:mm:ss
        return String.format("%02d:%02d:%02d", TimeUnit.SECONDS.toHours(seconds),TimeUnit.SECONDS.toMinutes(seconds) % 60, seconds % 60);

    }

    public static String timeFromSecondsToHourMinutes(long seconds) { //return in format hh:mm
        // Seconds beyond the last full minute are dropped, so 3725 gives "01:02"; Locale.UK keeps
        // the digits ASCII.
        return String.format(Locale.UK,"%02d:%02d", seconds / 3600, (seconds % 3600) / 60);
    }

    /**
     * Fixed unit lengths in milliseconds; months count as 30 days, years as 365 days and decades
     * as 3650 days, regardless of the calendar.
     */
    public enum TimeGranularity {
        SECONDS {
            @Override
            public long toMillis() {
                return TimeUnit.SECONDS.toMillis(1);
            }
        },
        MINUTES {
            @Override
            public long toMillis() {
                return TimeUnit.MINUTES.toMillis(1);
            }
        },
        HOURS {
            @Override
            public long toMillis() {
                return TimeUnit.HOURS.toMillis(1);
            }
        },
        DAYS {
            @Override
            public long toMillis() {
                return TimeUnit.DAYS.toMillis(1);
            }
        },
        WEEKS {
            @Override
            public long toMillis() {
                return TimeUnit.DAYS.toMillis(7);
            }
        },
        MONTHS {
            @Override
            public long toMillis() {
                return TimeUnit.DAYS.toMillis(30);
            }
        },
        YEARS {
            @Override
            public long toMillis() {
                return TimeUnit.DAYS.toMillis(365);
            }
        },
        DECADES {
            @Override
            public long toMillis() {
                return TimeUnit.DAYS.toMillis(365) * 10;
            }
        };

        /**
         * Get millisecond of this time granularity.
         * For example:
         * <p>
         * MINUTES.toMillis() = 60000
         *
         * @return millisecond of <code>this</code> time granularity
         */
        public abstract long toMillis();
    }

    // Date & time formats
    public static String getDateFromLongMs(final long milliSeconds, final boolean use24HourFormat) {
        // Day-first order unless the default locale's country contains "US", where month comes
        // first; the 12-hour patterns add the AM/PM marker.
        final String DATE_FORMAT = use24HourFormat ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy hh:mm:ss a";
        final String DATE_FORMAT_US = use24HourFormat ? "MM/dd/yyyy HH:mm:ss" : "MM/dd/yyyy hh:mm:ss a";
        final String format;
        if (Locale.getDefault().getCountry().contains("US")) {
            format = DATE_FORMAT_US;
        } else {
            format = DATE_FORMAT;
        }
        // A new SimpleDateFormat is built per call, formatting in the default time zone with the
        // default locale's month and marker texts.
        final SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return localSimpleDateFormat.format(getCalendar(milliSeconds).getTime());
    }

    public static String getShortDateFromLongMs(final long milliSeconds) {
        // Non-US output pairs the day with the full month name, while US output is numeric month
        // then day.
        final String DATE_FORMAT = "dd/MMMM";
        final String DATE_FORMAT_US = "MM/dd";
        final String format;
        if (Locale.getDefault().getCountry().contains("US")) {
            format = DATE_FORMAT_US;
        } else {
            format = DATE_FORMAT;
        }
        final SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return localSimpleDateFormat.format(getCalendar(milliSeconds).getTime());
    }

    public static String getShortDateFromLongMsWithYear(final long milliSeconds) {
        // Two-digit year first outside the US, month first in the US.
        final String DATE_FORMAT = "yy/MM/dd";
        final String DATE_FORMAT_US = "MM/dd/yy";
        final String format;
        if (Locale.getDefault().getCountry().contains("US")) {
            format = DATE_FORMAT_US;
        } else {
            format = DATE_FORMAT;
        }
        final SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return localSimpleDateFormat.format(getCalendar(milliSeconds).getTime());
    }

    public static String getHoursFromLongMs(final long milliSeconds, final boolean use24HourFormat) {
        final String format = use24HourFormat ? "HH:mm:ss" : "hh:mm:ss a";
        // Locale.US keeps the AM/PM marker in English whatever the device language; the pattern
        // has no date part.
        final SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(format, Locale.US);
        return localSimpleDateFormat.format(getCalendar(milliSeconds).getTime());
    }

    /**
     * Returns the given time difference as a string in its largest whole unit,
     * e.g. "2 hours".
     *
     * @param context used to look up the unit labels
     * @param timeDifferenceMillis time difference in milliseconds
     * @return the amount followed by the unit label
     */
    public static String calculateTimeAgoByTimeGranularity(Context context, long timeDifferenceMillis) {

        Conversions.TimeGranularity timeGranularity;
        String timeGranularityString;
        // Each threshold is the next larger unit, so anything under one minute counts in seconds
        // and anything of a day or more counts in days; negative differences also take the seconds
        // branch.
        if (timeDifferenceMillis < Conversions.TimeGranularity.MINUTES.toMillis()) {
            timeGranularity = Conversions.TimeGranularity.SECONDS;
            timeGranularityString = context.getString(R.string.seconds);

        } else if (timeDifferenceMillis < Conversions.TimeGranularity.HOURS.toMillis()) {
            timeGranularity = Conversions.TimeGranularity.MINUTES;
            timeGranularityString = context.getString(R.string.minutes);

        } else if (timeDifferenceMillis < Conversions.TimeGranularity.DAYS.toMillis()) {
            timeGranularity = Conversions.TimeGranularity.HOURS;
            timeGranularityString = context.getString(R.string.hours);

        } else {
            timeGranularity = Conversions.TimeGranularity.DAYS;
            timeGranularityString = context.getString(R.string.days);

        }
        // Integer division truncates: 90,000 ms is in the minutes range and gives 1 followed by
        // the minutes label, and 7,200,000 ms gives 2 followed by the hours label.
        return ((timeDifferenceMillis / timeGranularity.toMillis()) + " " + timeGranularityString);

    }


}
