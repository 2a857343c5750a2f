/*
 * Builds a WMS GetMap query string for a PM2.5 composition layer and formats its UTC time
 * parameter; it also holds three constant int tables.
 */
package com.renvaren.dmdplayground.map;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class WmsTileUrls {
    public static final int[] palette = new int[]{-13500928, -13513216, -66048, -78336, -91904, -105372, -131072, -6815744, -3329794};
    public static final int[] bandThresholds = new int[]{12, 24, 36, 42, 48, 54, 59, 65, 71};
    public static final int[] hourSteps = new int[]{0, 2, 5, 8};

    /**
     * Returns only a query string, starting with "?", for a 256 px PNG tile in EPSG:3857. {BBOX}
     * stays literal, and time is inserted as given without encoding.
     */
    public static String buildTileUrl(String time) {
        return "?token=public&service=WMS&version=1.1.1&request=GetMap&layers=composition_pm2p5&styles=sh_all_pm2p5_defra_daqi&format=image/png&transparent=true&srs=EPSG:3857&width=256&height=256&bbox={BBOX}&time=" + time;
    }

    public static String formatForecastTime(long timeMillis) {
        // A UTC calendar keeps the date and hour independent of the device zone, and Locale.US
        // keeps the digits ASCII.
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        instance.setTimeInMillis(timeMillis);
        // Hour 14 becomes 12 and 23 becomes 21, and the month gets +1 because Calendar months
        // count from 0.
        int hour = instance.get(11);
        // Rounded down to the 3-hour forecast step
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:00:00Z", instance.get(1), Integer.valueOf(instance.get(2) + 1), instance.get(5), hour - (hour % 3));
    }
}
