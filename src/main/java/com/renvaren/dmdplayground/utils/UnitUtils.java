/*
 * Converts internal metric values (km, km/h, °C, metres, scaled bar, hPa) into the user's units
 * and formats them as text. A single shared instance is created by init; the static formatters
 * reach it through getInstance, which throws until then. Unit choices come from profile-scoped
 * SharedPreferences keys resolved through ProfileManager when the user has overridden them, and
 * otherwise from the device locale's country. Speed and altitude set to "auto" follow the distance
 * choice. A GPS country code, persisted separately, decides left-hand traffic. Rounding uses local
 * half-away-from-zero helpers with the locale's decimal separator.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


/**
 * Utilidades de conversión de unidades con detección automática de región.
 * <p>
 * Inicializar con {@link #init(Context)} antes de usar cualquier método estático.
 */
public class UnitUtils {

    /**
     * Matched by exact equality against Locale.getDefault().getCountry() in detectDefaults; a
     * listed country gets miles and Fahrenheit.
     */
    public static final String[] imperialCountries = {"US", "LR", "MM"};
    /**
     * Checked only after the imperial list misses; these countries keep kilometres but switch to
     * Fahrenheit.
     */
    public static final String[] metricFahrenheitCountries = {"BS", "BZ", "KY", "PW"};
    /**
     * Consulted only by isYardDistance, which returns false for metric distance; short imperial
     * distances in these locales show yards instead of feet.
     */
    public static final String[] yardCountries = {"GB"};

    // Countries that drive on the left-hand side of the road
    public static final String[] leftHandTrafficCountries = {
            "AG", "AU", "BB", "BD", "BN", "BS", "BT", "BW", "CY", "DM",
            "FJ", "GB", "GD", "GY", "HK", "ID", "IE", "IN", "JM", "JP",
            "KE", "KI", "KN", "LC", "LK", "LS", "MO", "MT", "MU", "MV",
            "MW", "MY", "MZ", "NA", "NP", "NZ", "PG", "PK", "SB", "SC",
            "SG", "SR", "SZ", "TH", "TL", "TO", "TT", "TV", "TZ", "UG",
            "VC", "WS", "ZA", "ZM", "ZW"
    };

    /**
     * Drives distance, and also speed and altitude while speedUnit or altitudeUnit is "auto"; it
     * also selects hPa versus inHg for atmospheric pressure.
     */
    public boolean metricDistance;
    public boolean celsius;
    public boolean use24hTime;
    /**
     * Once true and persisted, loadPreferences reads the stored unit flags instead of detecting
     * them from the locale.
     */
    public boolean userUnitOverride;
    /**
     * Volatile so a value written by setGpsCountryCode on one thread is seen by isLeftHandTraffic
     * on another; empty means no GPS country is known.
     */
    public volatile String gpsCountryCode;

    /** "auto", "m" or "ft" */
    public String altitudeUnit = "auto";
    /** "bar", "psi", or "kpa" */
    public String pressureUnit = "bar";
    /** "kmh", "mph", or "auto" (falls back to metricDistance) */
    public String speedUnit = "auto";

    // Decimal separator cache (recalculated when locale changes)
    public char decimalSeparator;
    /**
     * Locale that decimalSeparator was computed for; getDecimalSeparator compares the current
     * default against it to decide whether to recompute.
     */
    public Locale locale;

    public final Context appContext;
    public final SharedPreferences prefs;

    public static UnitUtils instance;

    /**
     * Keeps the application context rather than the given one, and fills the separator cache
     * before loadPreferences runs, which needs appContext for ProfileManager and DateFormat.
     */
    public UnitUtils(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("unit_utils_prefs", Context.MODE_PRIVATE);
        this.decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        this.locale = Locale.getDefault();
        loadPreferences();
    }

    /**
     * Only the first call creates the instance; later calls, even with a different context, leave
     * it unchanged.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new UnitUtils(context);
        }
    }

    /**
     * Reloads the current unit preferences from SharedPreferences.
     */
    public void reloadPreferences() {
        loadPreferences();
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static UnitUtils getInstance() {
        if (instance != null) {
            return instance;
        }
        // Every static formatter goes through here, so calling one before init raises this
        // exception.
        throw new IllegalStateException("UnitUtils not initialized. Call init() first.");
    }

    // --- Static convenience methods ---

    public static String formatDistance(double km) {
        UnitUtils utils = getInstance();
        // Metric tiers: below 1 km whole metres (0.456 → "456 m"), below 100 km one decimal (12.34
        // → "12.3 km"), otherwise a whole number (250.6 → "251 km").
        if (utils.isMetricDistance()) {
            if (km < 1.0) {
                return (int) Math.round(km * 1000.0) + " m";
            }
            if (km < 100.0) {
                return utils.formatDecimal(km, 1) + " km";
            }
            return formatNumber(km) + " km";
        }
        // Imperial tiers work in miles; below 0.1 mi (about 161 m) the value switches to feet or
        // yards from the km figure, e.g. 0.1 km → 0.062 mi → "328 ft", or "109 yd" in a GB locale.
        double mi = 0.621371 * km;
        if (mi < 0.1) {
            if (utils.isYardDistance()) {
                return (int) Math.round(km * 1093.6133) + " yd";
            }
            return (int) Math.round(km * 3280.84) + " ft";
        }
        if (mi < 100.0) {
            return utils.formatDecimal(mi, 1) + " mi";
        }
        return formatNumber(mi) + " mi";
    }

    /**
     * Same tiers and factors as formatDistance, but returns the number and the unit separately.
     */
    public static String[] formatDistanceParts(double km) {
        UnitUtils utils = getInstance();
        if (utils.isMetricDistance()) {
            if (km < 1.0) {
                return new String[]{String.valueOf((int) Math.round(km * 1000.0)), "m"};
            }
            return new String[]{km < 100.0 ? utils.formatDecimal(km, 1) : formatNumber(km), "km"};
        }
        double mi = 0.621371 * km;
        if (mi < 0.1) {
            if (utils.isYardDistance()) {
                return new String[]{String.valueOf((int) Math.round(km * 1093.6133)), "yd"};
            }
            return new String[]{String.valueOf((int) Math.round(km * 3280.84)), "ft"};
        }
        return new String[]{mi < 100.0 ? utils.formatDecimal(mi, 1) : formatNumber(mi), "mi"};
    }

    public static String formatDistanceText(double km) {
        // Joins the two parts with a space, so its thresholds are those of
        // formatDistanceOrMilesParts, not formatDistance.
        String[] parts = formatDistanceOrMilesParts(km);
        return parts[0] + " " + parts[1];
    }

    public static String formatNumber(double value) {
        // Whole number with no grouping or locale separator, rounded half away from zero.
        return Long.toString(roundToLong(value));
    }

    public static String formatDate(long timestamp) {
        UnitUtils utils = getInstance();
        // The pattern from getTimeFormat holds only hours and minutes, so the result carries no
        // day or month; a new formatter is built for the current default locale on every call.
        SimpleDateFormat sdf = new SimpleDateFormat(utils.getTimeFormat(), Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    public static String[] formatDistanceOrMilesParts(double km) {
        UnitUtils utils = getInstance();
        double miles = utils.toDistanceUnit(km);
        // Below one user unit this falls back to formatDistanceParts (metres, feet, yards or
        // one-decimal miles); from one unit up the value is rounded to a whole number, e.g. 12.34
        // km → "12 km".
        if (miles < 1.0) {
            return formatDistanceParts(km);
        }
        return new String[]{formatNumber(miles), utils.getDistanceUnit()};
    }

    public static String formatDistanceWithUnit(double km) {
        return getInstance().distanceWithUnit(km);
    }

    public static String formatSpeedWithUnit(double kmh) {
        return getInstance().speedWithUnit(kmh);
    }

    public static String formatTemperature(double celsius) {
        return getInstance().temperatureWithUnit(celsius);
    }

    public static String formatAltitude(double meters) {
        return getInstance().formatAltitudeWithUnit(meters);
    }

    public String formatPressureValue(double bar) {
        // With the ×100 scaling done in formatPressureScaled, 2.2 becomes 220 here: psi gives 220
        // × 0.145038 = 31.9 → "32", kpa gives "220", and any other unit gives 2.2 → "2.2".
        if ("psi".equals(pressureUnit)) {
            return formatNumber(bar * 0.145038);
        }
        if ("kpa".equals(pressureUnit)) {
            return formatNumber(bar);
        }
        return formatDecimal(bar * 0.01, 1);
    }

    public static long roundToLong(double v) {
        // Adds 0.5 to the magnitude and truncates, so 2.5 → 3 and -2.5 → -3; values beyond the
        // long range saturate at Long.MAX_VALUE or Long.MIN_VALUE.
        if (v >= 0) return (long) (v + 0.5);
        return -(long) (-v + 0.5);
    }

    // --- Query methods ---

    /** A distance in the user's unit (km or miles) in km. */
    public double toKm(double value) {
        // Uses the factor 1.609344, while fromDistanceUnit uses 1.60934, so 10 mi gives 16.09344
        // km here and 16.0934 km there.
        return isMetricDistance() ? value : value * 1.609344;
    }

    public boolean isMetricDistance() {
        return metricDistance;
    }

    public boolean isSpeedMetric() {
        // An explicit "kmh" or "mph" wins; "auto" or any other stored string follows
        // metricDistance.
        if ("kmh".equals(speedUnit)) return true;
        if ("mph".equals(speedUnit)) return false;
        return metricDistance;
    }

    public boolean isCelsius() {
        return celsius;
    }

    public boolean isUse24hTime() {
        return use24hTime;
    }

    public String getDistanceUnit() {
        return metricDistance ? "km" : "mi";
    }

    public String getSpeedUnitLabel() {
        return isSpeedMetric() ? "km/h" : "mph";
    }

    public double toSpeedValue(double km) {
        // Takes a speed in km/h; 100 gives 62.1371 when speed is imperial.
        return isSpeedMetric() ? km : km * 0.621371;
    }

    public String getTemperatureUnit() {
        return celsius ? "C" : "F";
    }

    public String getTemperatureSymbol() {
        return "\u00B0" + getTemperatureUnit();
    }

    public String getTimeFormat() {
        // SimpleDateFormat patterns: "HH:mm" gives 14:05, "h:mm a" gives 2:05 PM.
        return use24hTime ? "HH:mm" : "h:mm a";
    }

    // --- Conversion methods ---

    /** Converts from km (metric) to the user's preferred distance unit. */
    public double toDistanceUnit(double km) {
        return metricDistance ? km : km * 0.621371;
    }

    /** Converts from the user's preferred distance unit back to km. */
    public double fromDistanceUnit(double value) {
        return metricDistance ? value : value * 1.60934;
    }

    /** Converts from Celsius (internal base) to the user's preferred temperature unit. */
    public double toFahrenheit(double celsiusValue) {
        // Returns the input unchanged when Celsius is preferred and converts only otherwise, e.g.
        // 20 → 68.
        return celsius ? celsiusValue : celsiusToFahrenheit(celsiusValue);
    }

    public static boolean isLeftHandTrafficCountry(String iso2Country) {
        // The match is case-sensitive, so a lowercase "gb" is not found; setGpsCountryCode
        // upper-cases codes before storing them.
        if (iso2Country == null || iso2Country.isEmpty()) return false;
        for (String lhd : leftHandTrafficCountries) {
            if (lhd.equals(iso2Country)) return true;
        }
        return false;
    }

    // --- Instance conversion convenience methods ---

    public String distanceWithUnit(double km) {
        double dist = toDistanceUnit(km);
        String label = getDistanceUnit();
        // Tiers in the user's unit: 3.456 → "3.46 km", 45.67 → "45.7 km", 123.4 → "123 km".
        if (dist < 10) {
            return formatDecimal(dist, 2) + " " + label;
        } else if (dist < 100) {
            return formatDecimal(dist, 1) + " " + label;
        } else {
            return formatNumber(dist) + " " + label;
        }
    }

    /** Formats a distance value (in km) as a number with decimal precision, without the unit label. */
    public String formatDistanceNumber(double km) {
        double value = toDistanceUnit(km);
        // Same tiers as distanceWithUnit, without the label.
        if (value < 10) {
            return formatDecimal(value, 2);
        } else if (value < 100) {
            return formatDecimal(value, 1);
        } else {
            return formatNumber(value);
        }
    }

    public String speedWithUnit(double kmh) {
        double value = toSpeedValue(kmh);
        String label = getSpeedUnitLabel();
        // Rounded to a whole number: 88.5 km/h shown in mph is 54.99 → "55 mph".
        return formatNumber(value) + " " + label;
    }

    public String temperatureWithUnit(double celsiusValue) {
        double temp = toFahrenheit(celsiusValue);
        // 21.6 °C with Fahrenheit selected is 70.88 → "71°F".
        String suffix = celsius ? "C" : "F";
        return formatNumber(temp) + "\u00B0" + suffix;
    }

    public boolean isMetricAltitude() {
        // An explicit "m" or "ft" wins; "auto" or an unknown string follows metricDistance.
        if ("m".equals(altitudeUnit)) return true;
        if ("ft".equals(altitudeUnit)) return false;
        return metricDistance;
    }

    public String getAltitudeUnit() {
        if ("m".equals(altitudeUnit)) return "m";
        if ("ft".equals(altitudeUnit)) return "ft";
        return metricDistance ? "m" : "ft";
    }

    /** Converts from meters (internal base) to the user's preferred altitude unit. */
    public double toAltitudeUnit(double meters) {
        // 1000 m becomes 3280.84, which formatAltitudeWithUnit shows as "3281 ft".
        return isMetricAltitude() ? meters : meters * 3.28084;
    }

    public String formatAltitudeWithUnit(double meters) {
        double value = toAltitudeUnit(meters);
        String label = getAltitudeUnit();
        return formatNumber(value) + " " + label;
    }

    public double convertPressure(double barScaled) {
        // Numeric counterpart of formatPressureValue with the same factors and no rounding.
        if ("psi".equals(pressureUnit)) return barScaled * 0.145038;
        if ("kpa".equals(pressureUnit)) return barScaled;
        return barScaled * 0.01;
    }

    public boolean isStatusBarDate() {
        // Read from preferences on every call; no field caches it.
        return getBooleanPref("status_bar_date", false);
    }

    public boolean isYardDistance() {
        if (metricDistance) return false;
        // Uses the device locale's country, not gpsCountryCode.
        String country = Locale.getDefault().getCountry();
        for (String yard : yardCountries) {
            if (yard.equals(country)) return true;
        }
        return false;
    }

    /**
     * Returns true if the GPS-detected country (or the device locale's country when none is
     * known) drives on the left-hand side of the road.
     */
    public boolean isLeftHandTraffic() {
        // The volatile field is read once so the null/empty check and the lookup see the same
        // value.
        String gpsIso = gpsCountryCode;
        String iso2 = (gpsIso != null && !gpsIso.isEmpty())
                ? gpsIso
                : Locale.getDefault().getCountry();
        return isLeftHandTrafficCountry(iso2);
    }

    /**
     * Stores the GPS-detected country code.
     * Returns true if this changed the result of {@link #isLeftHandTraffic()}.
     */
    public boolean setGpsCountryCode(String iso2) {
        // Null is ignored; an empty or blank string is still stored, after which isLeftHandTraffic
        // falls back to the locale country.
        if (iso2 == null) {
            return false;
        }
        // Trims and upper-cases, so " gb" is stored as "GB" and matches the tables.
        String normalized = iso2.trim().toUpperCase(Locale.ROOT);
        // Repeating the current code returns false without writing to preferences.
        if (normalized.equals(gpsCountryCode)) {
            return false;
        }
        // Captured before the field changes so the return value reports a flip, e.g. from an empty
        // code with a DE locale (right-hand) to "GB" returns true.
        boolean wasLeftHand = isLeftHandTraffic();
        gpsCountryCode = normalized;
        // Written under a fixed key, not through getPrefKey, so the GPS country is shared by all
        // profiles; loadPreferences reads it back the same way.
        prefs.edit().putString("gps_country_iso2", normalized).apply();
        return isLeftHandTraffic() != wasLeftHand;
    }

    public String formatPressureScaled(double barScaled) {
        // Multiplies by 100 before formatPressureValue, whose bar branch multiplies by 0.01 again,
        // so a bar value prints unchanged with one decimal.
        return formatPressureValue(barScaled * 100.0);
    }

    /** Formats an hPa value, as inHg with two decimals when not metric. */
    public String formatAtmosphericPressure(double hpa) {
        // 1013.25 hPa prints as "1013" in metric and as 29.92 inHg otherwise.
        return metricDistance ? formatNumber(hpa) : formatDecimal(hpa * 0.0295299830714, 2);
    }

    // --- Setters (user overrides) ---

    public void setMetricDistance(boolean metric) {
        // Writes to the active profile's keys and sets the override, which applies to all three
        // unit flags: after the next load, any flag never stored defaults to true, so a
        // locale-detected Fahrenheit turns into Celsius.
        this.metricDistance = metric;
        this.userUnitOverride = true;
        prefs.edit()
                .putBoolean(getPrefKey("use_metric_distance"), metric)
                .putBoolean(getPrefKey("user_unit_override"), true)
                .apply();
    }

    public void setCelsius(boolean cel) {
        this.celsius = cel;
        this.userUnitOverride = true;
        prefs.edit()
                .putBoolean(getPrefKey("use_celsius"), cel)
                .putBoolean(getPrefKey("user_unit_override"), true)
                .apply();
    }

    public void setUse24hTime(boolean use24h) {
        this.use24hTime = use24h;
        this.userUnitOverride = true;
        prefs.edit()
                .putBoolean(getPrefKey("use_24h_time"), use24h)
                .putBoolean(getPrefKey("user_unit_override"), true)
                .apply();
    }

    public void setStatusBarDate(boolean show) {
        // No field is kept; isStatusBarDate reads this key back on each call.
        prefs.edit().putBoolean(getPrefKey("status_bar_date"), show).apply();
    }

    public void setAltitudeUnit(boolean metric) {
        // After this call altitude no longer follows metricDistance until the stored value is
        // removed.
        this.altitudeUnit = metric ? "m" : "ft";
        prefs.edit().putString(getPrefKey("altitude_unit"), altitudeUnit).apply();
    }

    public void setPressureUnit(String unit) {
        // Null or unknown strings are stored as "bar".
        this.pressureUnit = ("psi".equals(unit) || "kpa".equals(unit) || "bar".equals(unit)) ? unit : "bar";
        prefs.edit().putString(getPrefKey("pressure_unit"), pressureUnit).apply();
    }

    public String getPressureUnit() {
        return pressureUnit;
    }

    public String getPressureUnitLabel() {
        return "psi".equals(pressureUnit) ? "PSI" : "kpa".equals(pressureUnit) ? "kPa" : "bar";
    }

    public String getPressureUnitName() {
        // Follows metricDistance, not pressureUnit, matching formatAtmosphericPressure.
        return metricDistance ? "hPa" : "inHg";
    }

    public double toBar(double pressureValue) {
        // Returns real bar from a value in the user's unit, so toBar(convertPressure(x)) is x/100
        // for all three units: 220 → 31.908 psi → 2.2 bar.
        if ("psi".equals(pressureUnit)) return pressureValue * 6.89476 * 0.01;
        if ("kpa".equals(pressureUnit)) return pressureValue * 0.01;
        return pressureValue;
    }

    public void setSpeedKmh(boolean kmh) {
        this.speedUnit = kmh ? "kmh" : "mph";
        // Stores an explicit unit, so speed stops following metricDistance.
        prefs.edit().putString(getPrefKey("speed_unit"), speedUnit).apply();
    }

    public double convertPressureScaled(double barScaled) {
        return convertPressure(barScaled * 100.0);
    }

    public String formatAltitudeValue(double meters) {
        return formatNumber(toAltitudeUnit(meters));
    }

    public String formatSpeedValue(double kmh) {
        return formatNumber(toSpeedValue(kmh));
    }

    public String formatTemperatureValue(double celsiusValue) {
        return formatNumber(toFahrenheit(celsiusValue));
    }

    // --- Helpers ---

    /** Loads all unit preferences from SharedPreferences. */
    public final void loadPreferences() {
        // The override flag is read first because it decides whether the three unit flags come
        // from storage or from detectDefaults.
        userUnitOverride = getBooleanPref("user_unit_override", false);
        if (userUnitOverride) {
            metricDistance = getBooleanPref("use_metric_distance", true);
            celsius = getBooleanPref("use_celsius", true);
            use24hTime = getBooleanPref("use_24h_time", true);
        } else {
            detectDefaults();
        }
        // Fixed key read directly, bypassing profile scoping and the legacy fallback; missing
        // means empty.
        gpsCountryCode = prefs.getString("gps_country_iso2", "");
        // Strings are loaded without validation; unknown values fall through to the final branch
        // of each comparison, which treats them like "auto" or "bar".
        altitudeUnit = getStringPref("altitude_unit", "auto");
        pressureUnit = getStringPref("pressure_unit", "bar");
        speedUnit = getStringPref("speed_unit", "auto");
    }

    /**
     * Detects default units based on the device locale.
     */
    public final void detectDefaults() {
        // With Locale.getDefault().getCountry() as "US", the result is miles and Fahrenheit; "BS"
        // gives kilometres and Fahrenheit; anything else, including an empty country, gives
        // kilometres and Celsius. The 24-hour flag always comes from the system setting.
        String country = Locale.getDefault().getCountry();
        metricDistance = true;
        celsius = true;
        use24hTime = DateFormat.is24HourFormat(appContext);

        for (String c : imperialCountries) {
            if (c.equals(country)) {
                metricDistance = false;
                celsius = false;
                return;
            }
        }

        for (String c : metricFahrenheitCountries) {
            if (c.equals(country)) {
                metricDistance = true;
                celsius = false;
                return;
            }
        }
    }

    public final boolean isLegacyMode() {
        // Slot 0 is the only profile allowed to read unscoped, pre-profile keys.
        return ProfileManager.getInstance(appContext).getActiveSlot() == 0;
    }

    public final String getPrefKey(String baseKey) {
        return ProfileManager.getInstance(appContext).scopedActiveKey(baseKey);
    }

    public final boolean getBooleanPref(String baseKey, boolean defaultValue) {
        String scopedKey = getPrefKey(baseKey);
        // The scoped key is checked first; the bare key is used only in slot 0, and otherwise the
        // default is returned.
        if (prefs.contains(scopedKey)) {
            return prefs.getBoolean(scopedKey, defaultValue);
        }
        if (isLegacyMode() && prefs.contains(baseKey)) {
            return prefs.getBoolean(baseKey, defaultValue);
        }
        return defaultValue;
    }

    public final String getStringPref(String baseKey, String defaultValue) {
        String scopedKey = getPrefKey(baseKey);
        // Same lookup order as getBooleanPref.
        if (prefs.contains(scopedKey)) {
            return prefs.getString(scopedKey, defaultValue);
        }
        if (isLegacyMode() && prefs.contains(baseKey)) {
            return prefs.getString(baseKey, defaultValue);
        }
        return defaultValue;
    }

    public final double celsiusToFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }

    // --- Locale-cached decimal separator ---

    public final char getDecimalSeparator() {
        Locale current = Locale.getDefault();
        // The separator is recomputed only when the default locale has changed since the last
        // call.
        if (!current.equals(locale)) {
            locale = current;
            decimalSeparator = DecimalFormatSymbols.getInstance(current).getDecimalSeparator();
        }
        return decimalSeparator;
    }

    /**
     * Formats a value with two decimals when {@code decimals} is 2, otherwise with one,
     * rounding half away from zero and using the locale's decimal separator.
     */
    public final String formatDecimal(double value, int decimals) {
        // Any decimals value other than 2 uses one decimal. 3.14159 with 2 gives scaled 314 →
        // "3.14"; -0.05 with 1 gives scaled -1, integer part 0 → "-0.1"; -0.04 with 1 rounds to 0
        // → "0.0".
        long scale = decimals == 2 ? 100L : 10L;
        long scaled;
        if (value >= 0.0) {
            scaled = (long) (value * scale + 0.5);
        } else {
            scaled = -(long) (-value * scale + 0.5);
        }
        long intPart = scaled / scale;
        // Math.abs is needed because Java's remainder keeps the sign of a negative scaled value.
        long fracPart = Math.abs(scaled % scale);
        StringBuilder result = new StringBuilder(12);
        // A negative value whose integer part is zero would otherwise lose its sign.
        if (scaled < 0L && intPart == 0L) {
            result.append('-');
        }
        result.append(intPart);
        result.append(getDecimalSeparator());
        // Pads the second digit, so scaled 305 gives "3.05" rather than "3.5".
        if (decimals == 2 && fracPart < 10L) {
            result.append('0');
        }
        return result.append(fracPart).toString();
    }
}
