/*
 * Resolves a local emergency number from a country code. A static table keyed by lower-case
 * two-letter codes serves numberForCountry, which normalises its input and falls back to "112" for
 * null or unlisted codes. detectEmergencyNumber finds a country code on the device and passes it
 * to numberForCountry. The table is filled once in the static initialiser and is a public mutable
 * map, so any change a caller makes to it affects every later lookup.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Maps ISO country codes to the local emergency number, falling back to 112. */
public abstract class EmergencyNumbers {

    /**
     * Keys must be lower-case because numberForCountry lower-cases its input before the lookup, so
     * an upper-case key added here would never match. Values are strings so that leading zeros, as
     * in "000", are kept.
     */
    public static final Map<String, String> emergencyByCountry = new HashMap<>();
    static {
        emergencyByCountry.put("us", "911");   emergencyByCountry.put("ca", "911");
        emergencyByCountry.put("mx", "911");   emergencyByCountry.put("ar", "911");
        emergencyByCountry.put("pa", "911");   emergencyByCountry.put("cr", "911");
        emergencyByCountry.put("uy", "911");   emergencyByCountry.put("py", "911");
        emergencyByCountry.put("sv", "911");   emergencyByCountry.put("ec", "911");
        emergencyByCountry.put("do", "911");   emergencyByCountry.put("ph", "911");
        emergencyByCountry.put("gb", "999");   emergencyByCountry.put("ie", "112");
        emergencyByCountry.put("hk", "999");
        emergencyByCountry.put("my", "999");  emergencyByCountry.put("sg", "995");
        emergencyByCountry.put("ae", "999");  emergencyByCountry.put("qa", "999");
        emergencyByCountry.put("sa", "911");
        emergencyByCountry.put("au", "000"); emergencyByCountry.put("nz", "111");
        emergencyByCountry.put("za", "112");  emergencyByCountry.put("br", "190");
        emergencyByCountry.put("cl", "133");  emergencyByCountry.put("pe", "105");
        emergencyByCountry.put("co", "123");  emergencyByCountry.put("jp", "110");
        emergencyByCountry.put("kr", "112");  emergencyByCountry.put("cn", "110");
        emergencyByCountry.put("tw", "110");  emergencyByCountry.put("th", "191");
        emergencyByCountry.put("vn", "113");  emergencyByCountry.put("id", "112");
        emergencyByCountry.put("in", "112");  emergencyByCountry.put("il", "100");
        emergencyByCountry.put("eg", "122");  emergencyByCountry.put("ma", "190");
        emergencyByCountry.put("tn", "197");  emergencyByCountry.put("dz", "17");
        emergencyByCountry.put("ke", "999"); emergencyByCountry.put("ng", "112");
        emergencyByCountry.put("is", "112");
        emergencyByCountry.put("no", "112"); emergencyByCountry.put("ch", "112");
        emergencyByCountry.put("tr", "112");  emergencyByCountry.put("ru", "112");
        emergencyByCountry.put("ua", "112");
    }

    /** Given an ISO-3166 country code return the appropriate emergency response number. */
    public static String numberForCountry(String iso) {
        // A null code takes the same fallback as an unlisted one, so the result is never null.
        if (iso == null) return "112";
        // Trimming and lower-casing with Locale.ROOT make " AU " and "au" find the same entry and
        // both yield "000".
        String v = emergencyByCountry.get(iso.trim().toLowerCase(Locale.ROOT));
        return v != null ? v : "112";
    }

    /**
     * Best-effort country-based emergency number from the user's phone / locale.
     * Tries {@link TelephonyManager#getNetworkCountryIso()} first, then
     * {@code getSimCountryIso()}, and finally {@link Locale#getDefault()}'s country.
     * Falls back to {@code 112} when the country is not in the map.
     */
    public static String detectEmergencyNumber(Context ctx) {
        String iso = null;
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // getSystemService can return null where telephony is absent, hence the tm checks. The
            // SIM country is consulted only when the network country is null or empty.
            if (tm != null) iso = tm.getNetworkCountryIso();
            if ((iso == null || iso.isEmpty()) && tm != null) iso = tm.getSimCountryIso();
        } catch (RuntimeException ignored) {
            // No telephony available - fall through to locale.
        }
        // Reached both when the telephony calls threw and when both telephony codes came back
        // blank.
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        return numberForCountry(iso);
    }
}
