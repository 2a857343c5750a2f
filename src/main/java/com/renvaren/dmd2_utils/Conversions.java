/*
 * Formats raw measurements for display. Byte counts become binary-scaled size labels, meters per
 * second become km/h or mph, meter distances become metric or imperial text, and second counts
 * become clock strings. Epoch milliseconds become locale-dependent date and time strings, and
 * elapsed milliseconds become a count plus a unit label. The conversion methods are static and
 * keep no state, and each call passes its own metric or imperial choice. Numeric formats pin
 * Locale.US or Locale.UK so decimals use a period. Imperial unit and date-order choices read the
 * default locale's country code, and distanceFromMetersToStringRounded passes its figures through
 * cleanText to coarsen them.
 */
package com.renvaren.dmd2_utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Conversions {


    /**
     * Binary multiples are held as doubles, so dividing a long byte count by them gives a
     * fractional result instead of integer division.
     */
    public static final double SPACE_KB = 1024;
    public static final double SPACE_MB = 1024 * SPACE_KB;
    public static final double SPACE_GB = 1024 * SPACE_MB;
    public static final double SPACE_TB = 1024 * SPACE_GB;

    public static String bytes2String(long sizeInBytes) {

        // DecimalFormat uses the default locale, so grouping separators vary. With no fraction
        // digits it rounds half-even: 1536 bytes is 1.5 KB and shows "2KB", and 2560 bytes, 2.5
        // KB, also shows "2KB".
        NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(0);

        try {
            // Negative sizes also land here and print as bytes; only this branch puts a space
            // before its unit.
            if (sizeInBytes < SPACE_KB) {
                return nf.format(sizeInBytes) + " Byte(s)";
            } else if (sizeInBytes < SPACE_MB) {
                return nf.format(sizeInBytes / SPACE_KB) + "KB";
            } else if (sizeInBytes < SPACE_GB) {
                return nf.format(sizeInBytes / SPACE_MB) + "MB";
            } else if (sizeInBytes < SPACE_TB) {
                return nf.format(sizeInBytes / SPACE_GB) + "GB";
            } else {
                return nf.format(sizeInBytes / SPACE_TB) + "TB";
            }
        } catch (Exception e) {
            // If formatting throws, the raw count is printed as bytes.
            return sizeInBytes + " Byte(s)";
        }

    }


    /**
     * Treats speed as meters per second: multiplying by 3600 and dividing by 1000 gives km/h, and
     * dividing that by 1.609344 gives mph. The int cast truncates toward zero, so 10 m/s gives "36
     * Km/h", or 22.37 truncated to "22 Mph".
     */
    public static String speedFromMetersWithLabel(float speed, boolean isImperial) {
        String speedText;
        if (!isImperial) {
            int val = (int) (((((speed * 3600)) / 1000)));
            speedText = val + " Km/h";
        } else {
            int val = (int) (((((speed * 3600) / 1000)) / 1.609344));
            speedText = val + " Mph";
        }
        return speedText;
    }

    /**
     * Same arithmetic as speedFromMetersWithLabel, without the label; change both together so
     * shown and numeric speeds match.
     */
    public static int speedFromMeters(float speed, boolean isImperial) {
        if (!isImperial) {
            int val = (int) (((((speed * 3600)) / 1000)));
            return val;
        } else {
            int val = (int) (((((speed * 3600) / 1000)) / 1.609344));
            return val;
        }

    }

    /**
     * Input is already in km/h; imperial multiplies by miles per kilometer and truncates, so 100
     * becomes "62".
     */
    public static String speedKmNoLabel(int speed, boolean isImperial) {
        String speedText;
        if (!isImperial) {
            speedText = speed+"";
        } else {
            int val = (int) (speed * 0.621371192);
            speedText = val+"";
        }
        return speedText;
    }



    /**
     * Locale.US pins a period as the decimal separator and no unit is attached: 1234.5 m gives
     * "1.23" km or "0.77" mi.
     */
    public static String distanceMetersTwoDecimals(double distMeter, boolean isImperial) {


        if (!isImperial) {
            return String.format(java.util.Locale.US,"%.2f", distMeter * 0.001); // km
        } else {
            return String.format(java.util.Locale.US,"%.2f", distMeter * 0.000621371192); // mi

        }

    }

    /**
     * Float input is widened for the multiply and rounded to one decimal, so 1234 m gives "1.2"
     * km.
     */
    public static String distanceMetersOneDecimal(float distMeter, boolean isImperial) {


        if (!isImperial) {
            return String.format(java.util.Locale.US,"%.1f", distMeter * 0.001); // km
        } else {
            return String.format(java.util.Locale.US,"%.1f", distMeter * 0.000621371192);
        }

    }

    /**
     * Under 1000 m, metric text shows one decimal below 8 m (7.46 gives "7.5 m") and whole meters
     * above that. From 1000 m it shows km to one decimal, so 2345 gives "2.3 Km". 999.6 m stays in
     * the meter branch and prints "1000 m". hasSign only drops the m, Km and Mi suffixes.
     */
    public static String distanceFromMetersToString(double newDistance, boolean isImperial, boolean hasSign) {

        String distanceText = "";
        if (!isImperial) {
            if (newDistance < 1000) {
                String sign = " m";
                if(!hasSign){
                    sign = "";
                }
                if(newDistance<8) {
                    distanceText = String.format(java.util.Locale.US,"%.1f", newDistance) + sign; //m
                }else{
                    distanceText = String.format(java.util.Locale.US,"%.0f", newDistance) + sign; //m
                }

            } else {
                String sign = " Km";
                if(!hasSign){
                    sign = "";
                }
                distanceText = String.format(java.util.Locale.US,"%.1f", newDistance * 0.001) + sign; // km
            }
        } else {
            String sign = " Mi";
            if(!hasSign){
                sign = "";
            }
            double distanceMi = newDistance * 0.000621371192;
            // Below half a mile, about 804.7 m, distances switch to yards when the default country
            // code contains UK or GB, and to feet otherwise.
            if (distanceMi < 0.5) {
                if (Locale.getDefault().getCountry().contains("UK") || Locale.getDefault().getCountry().contains("GB")) {
                    double distanceYards = newDistance * 1.0936133;
                    if (distanceYards < 1000) {
                        // the yard unit is always shown, even without a sign
                        sign = " yd";
                        distanceText = String.format(java.util.Locale.US,"%.0f", distanceYards) + sign; // yd
                    } else {
                        distanceText = String.format(java.util.Locale.US,"%.2f", distanceMi) + sign; // mi

                    }
                } else {
                    double distanceFt = newDistance * 3.2808399;
                    // 1000 ft is about 304.8 m, so from there up to half a mile non-UK text falls
                    // back to two-decimal miles: 500 m is 1640 ft and prints "0.31 Mi".
                    if (distanceFt < 1000) {
                        // the feet unit is always shown, even without a sign
                        sign = " ft";
                        distanceText = String.format(java.util.Locale.US,"%.0f", distanceFt) + sign; // ft
                    } else {
                        distanceText = String.format(java.util.Locale.US,"%.2f", distanceMi) + sign; // mi

                    }
                }
            } else if (distanceMi < 1) {
                distanceText = String.format(java.util.Locale.US,"%.2f", distanceMi) + sign; // mi

            } else {
                distanceText = String.format(java.util.Locale.US,"%.1f", distanceMi) + sign; // mi
            }
        }
        return distanceText;
    }

    /**
     * Above 10 the value is rounded to a whole number and then to tens, below 5 it keeps one
     * decimal, and from 5 to 10 it is a whole number.
     */
    public static String cleanText(double text){
        String completeText;
        completeText = String.format(java.util.Locale.US,"%.0f", text);
        // Rounds to tens by digit checks. A nonzero last digit with a tens digit of 5 or less is
        // cut to tens, so 47 becomes "40" and 155 becomes "150". A tens digit above 5 first adds
        // 11 to the value floored to tens, so 67 becomes 71 then "70", and 97 becomes 101 then
        // "100". The string has at least two digits here because the value exceeds 10.
        if (text>10){
            if(Integer.parseInt(""+completeText.charAt(completeText.length() - 1))>0 ){
                if(Integer.parseInt(""+completeText.charAt(completeText.length() - 2))>5){
                   completeText=String.valueOf(Long.parseLong(completeText) / 10 * 10 + 11);
                }
                completeText=completeText.substring(0, completeText.length() - 1)+"0";
            }

        } else if (text< 5){
            // One decimal, dropping a trailing ".0": 3.04 gives "3" and 2.46 gives "2.5".
            completeText = String.format(java.util.Locale.US,"%.1f", text);
            if(completeText.contains(".0")) {
                completeText = String.format(java.util.Locale.US, "%.0f", text);
            }
        }
        return completeText;
    }

    /**
     * Picks units like distanceFromMetersToString, but each figure goes through cleanText and
     * miles have no separate half-to-one-mile case. So 2345 m gives "2.3 Km", 850 m gives "850 m"
     * and 3000 m gives "1.9 Mi".
     */
    public static String distanceFromMetersToStringRounded(double newDistance, boolean isImperial, boolean hasSign) {

        String distanceText = "";
        if (!isImperial) {
            if (newDistance < 1000) {
                String sign = " m";
                if(!hasSign){
                    sign = "";
                }
                distanceText =  cleanText(newDistance)+ sign; //m
            } else {
                String sign = " Km";
                if(!hasSign){
                    sign = "";
                }
                distanceText =  cleanText(newDistance*0.001) + sign; // km
            }
        } else {
            String sign = " Mi";
            if(!hasSign){
                sign = "";
            }
            double distanceMi = newDistance * 0.000621371192;
            if (distanceMi < 0.5) {
                if (Locale.getDefault().getCountry().contains("UK") || Locale.getDefault().getCountry().contains("GB")) {
                    double distanceYards = newDistance * 1.0936133;
                    if (distanceYards < 1000) {
                        // the yard unit is always shown, even without a sign
                        sign = " yd";
                        distanceText =  cleanText(distanceYards)+ sign; // yd
                    } else {
                        distanceText = cleanText(distanceMi) + sign; // mi
                    }
                } else {
                    double distanceFt = newDistance * 3.2808399;
                    if (distanceFt < 1000) {
                        // the feet unit is always shown, even without a sign
                        sign = " ft";
                        distanceText =cleanText(distanceFt) + sign; // ft
                    } else {
                        distanceText =  cleanText(distanceMi) + sign; // mi
                    }
                }
            } else  {
                distanceText =  cleanText(distanceMi) + sign; // mi
            }
        }
        return distanceText;
    }

    /**
     * Hours do not wrap at 24: 3725 s gives "01:02:05" and 90000 s gives "25:00:00". Locale.UK
     * keeps ASCII digits.
     */
    public static String timeFromSecondsToHourMinuteSecond(long newTime){
        return String.format(java.util.Locale.UK, "%02d:%02d:%02d", newTime / 3600, (newTime % 3600) / 60, newTime % 60);
    }

    /**
     * Leftover seconds are dropped, so 3599 gives "00:59".
     */
    public static String timeFromSecondsToHourMinutes(long newTime){
        return String.format(java.util.Locale.UK, "%02d:%02d", newTime / 3600, (newTime % 3600) / 60);
    }

    /**
     * Dates are day-first unless the default country code contains US, which makes them
     * month-first; 12-hour patterns add an AM/PM marker. Calendar.getInstance applies the default
     * time zone, and marker text follows the default locale.
     */
    public static String getDateFromLongMs(long longDate, boolean isTwentyFourHs){
        String myFormat;
        if(!isTwentyFourHs) {
            myFormat = "dd/MM/yyyy hh:mm:ss a";
        }else{
            myFormat = "dd/MM/yyyy HH:mm:ss";
        }
        if (Locale.getDefault().getCountry().contains("US")){
            if(!isTwentyFourHs) {
                myFormat = "MM/dd/yyyy hh:mm:ss a";
            }else{
                myFormat = "MM/dd/yyyy HH:mm:ss";
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(longDate);
        return sdf.format(cal.getTime());
    }

    /**
     * "MMMM" prints the full month name in the default locale's language, while the US pattern is
     * numeric; no year is shown.
     */
    public static String getShortDateFromLongMs(long longDate){
        String newDate;
        String myFormat = "dd/MMMM";
        if (Locale.getDefault().getCountry().contains("US")){
            myFormat = "MM/dd";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(longDate);
        newDate= sdf.format(cal.getTime());
        return newDate;
    }


    /**
     * Two-digit year first, or month first for US.
     */
    public static String getShortDateFromLongMsWithYear(long longDate){
        String newDate;
        String myFormat = "yy/MM/dd";
        if (Locale.getDefault().getCountry().contains("US")){
            myFormat = "MM/dd/yy";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(longDate);
        newDate= sdf.format(cal.getTime());
        return newDate;
    }

    /**
     * Locale.US fixes the AM/PM marker text, while the hour comes from the default time zone.
     */
    public static String getHoursFromLongMs(long longDate, boolean isTwentyFourHs){
        String myFormat;
        if(!isTwentyFourHs) {
            myFormat = "hh:mm:ss a";
        }else{
            myFormat = "HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(longDate);
        return sdf.format(cal.getTime());
    }


    /**
     * Each constant gives the length of one unit in milliseconds; months, years and decades use a
     * fixed 30, 365 and 3650 days.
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
                return TimeUnit.DAYS.toMillis(365 * 10);
            }
        };

        public abstract long toMillis();
    }


    /**
     * Picks the largest unit up to days that does not exceed the elapsed time, then divides with
     * integer truncation. So 5,400,000 ms (90 minutes) gives 1 plus the hours label, and ten days
     * stays in days. Negative input falls into seconds and gives a negative count. The resource
     * label is appended as-is, whatever the count.
     */
    public static String calculateTimeAgoByTimeGranularity(Context context,long elapsedTime) {

        String timing;
        Conversions.TimeGranularity timeGranularity;

        if (elapsedTime < DateUtils.MINUTE_IN_MILLIS) {
            timing = context.getString(R.string.seconds);
            timeGranularity = Conversions.TimeGranularity.SECONDS;
        } else if (elapsedTime < DateUtils.HOUR_IN_MILLIS) {
            timing = context.getString(R.string.minutes);
            timeGranularity = Conversions.TimeGranularity.MINUTES;
        } else if (elapsedTime < DateUtils.DAY_IN_MILLIS) {
            timing = context.getString(R.string.hours);
            timeGranularity = Conversions.TimeGranularity.HOURS;
        } else {
            timing = context.getString(R.string.days);
            timeGranularity = Conversions.TimeGranularity.DAYS;
        }

        String postTime = elapsedTime / timeGranularity.toMillis() + " " + timing;
        return postTime;
    }


}
