/*
 * Estimates the local sea-level pressure setting (QNH) in hectopascals for a device position. It
 * picks the closest airport from a fixed coordinate table, then downloads that station's latest
 * METAR from the aviationweather.gov data API. fetchQnhHpa resolves the station through
 * findNearestIcao, and fetchQnhHpaWithFallback tries the JSON format first and the raw text format
 * second, stopping at the first positive value. JSON bodies are searched across several shapes and
 * key names, ending in the same raw-text decoder used for the plain format. The airport table is
 * built lazily once and then only read, and network or parse failures reach callers only as null.
 */
package com.renvaren.dmd2launcher.LocationHandling;

import android.location.Location;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state; the only shared state is the static airport table, so every
 * instance gives the same results.
 */
public class QnhFetcher {
    /**
     * The station id and format are appended to this base as query parameters, e.g.
     * ?ids=LPPT&format=json.
     */
    private static final String BASE = "https://aviationweather.gov/api/data/metar";
    /**
     * Hectopascals per inch of mercury; a standard 29.92 inHg setting becomes about 1013.2 hPa.
     */
    private static final double INHG_TO_HPA = 33.8638866667;
    /**
     * Applied separately as the connect timeout and as the timeout for each blocking read, so one
     * request can take longer than 8 seconds in total.
     */
    private static final int TIMEOUT_MS = 8000;

    // Built-in airport index (ICAO, lat, lon)
    private static volatile List<AirportRec> AIRPORT_INDEX;

    // Public API: returns QNH in hPa (mb) or null if all attempts fail.
    public Double fetchQnhHpa(Location loc) {
        // A missing fix yields null at once, without any network request.
        if (loc == null) return null;
        String station = null;
        try {
            // Lookup errors are swallowed so that a failure here still falls through to the
            // default station below.
            station = findNearestIcao(loc.getLatitude(), loc.getLongitude());
        } catch (Exception ignored) {}
        // findNearestIcao returns null when no entry compares closer than Float.MAX_VALUE, for
        // example with NaN coordinates; the default keeps the network step going.
        if (station == null || station.isEmpty()) {
            // No nearest station found: fall back to Lisbon.
            station = "LPPT";
        }
        // Blocks for up to two HTTP round trips and returns null when both formats fail.
        return fetchQnhHpaWithFallback(station);
    }

    /**
     * Builds the table lazily with double-checked locking: the unlocked first check skips the lock
     * once the table exists, and the second check inside the lock stops two racing threads from
     * both building it.
     */
    private static void ensureAirportIndex() {
        if (AIRPORT_INDEX != null) return;
        synchronized (QnhFetcher.class) {
            if (AIRPORT_INDEX != null) return;

            // The list is filled completely while still local and becomes visible only through the
            // volatile write at the end, so readers never see a partly built table.
            List<AirportRec> recs = new ArrayList<>();
            recs.add(new AirportRec("LPPT", 38.774200, -9.134200));
            recs.add(new AirportRec("KJFK", 40.641300, -73.778100));
            recs.add(new AirportRec("KLAX", 33.941600, -118.408500));
            recs.add(new AirportRec("KORD", 41.974200, -87.907300));
            recs.add(new AirportRec("KSFO", 37.618800, -122.375000));
            recs.add(new AirportRec("CYYZ", 43.677700, -79.624800));
            recs.add(new AirportRec("EGLL", 51.470000, -0.454300));
            recs.add(new AirportRec("LFPG", 49.009700, 2.547900));
            recs.add(new AirportRec("EDDF", 50.037900, 8.562200));
            recs.add(new AirportRec("EHAM", 52.310500, 4.768300));
            recs.add(new AirportRec("LEMD", 40.472200, -3.560800));
            recs.add(new AirportRec("LIRF", 41.800300, 12.238900));
            recs.add(new AirportRec("RJTT", 35.549400, 139.779800));
            recs.add(new AirportRec("RJAA", 35.764700, 140.386400));
            recs.add(new AirportRec("ZBAA", 40.079900, 116.603100));
            recs.add(new AirportRec("VHHH", 22.308000, 113.918500));
            recs.add(new AirportRec("WSSS", 1.364400, 103.991500));
            recs.add(new AirportRec("VIDP", 28.556200, 77.100000));
            recs.add(new AirportRec("YSSY", -33.939900, 151.175300));
            recs.add(new AirportRec("NZAA", -37.008200, 174.785000));
            recs.add(new AirportRec("FAOR", -26.133700, 28.242000));
            recs.add(new AirportRec("HKJK", -1.319200, 36.927500));
            recs.add(new AirportRec("DGAA", 5.605200, -0.166800));
            recs.add(new AirportRec("OMDB", 25.253200, 55.365700));
            recs.add(new AirportRec("OERK", 24.957600, 46.698800));
            recs.add(new AirportRec("OIIE", 35.416100, 51.152200));
            recs.add(new AirportRec("SBGR", -23.435600, -46.473100));
            recs.add(new AirportRec("SPJC", -12.021900, -77.114300));
            recs.add(new AirportRec("SAEZ", -34.822200, -58.535800));
            recs.add(new AirportRec("MMMX", 19.436100, -99.071900));
            recs.add(new AirportRec("CYVR", 49.194700, -123.179200));
            recs.add(new AirportRec("KATL", 33.640700, -84.427700));
            recs.add(new AirportRec("KMIA", 25.795900, -80.287000));
            recs.add(new AirportRec("KSEA", 47.450200, -122.308800));
            recs.add(new AirportRec("EHAM", 52.310500, 4.768300));
            recs.add(new AirportRec("KDFW", 32.899800, -97.040300));
            recs.add(new AirportRec("KDEN", 39.856100, -104.673700));
            recs.add(new AirportRec("KBOS", 42.365600, -71.009600));
            recs.add(new AirportRec("KIAD", 38.953100, -77.456500));
            recs.add(new AirportRec("KEWR", 40.689500, -74.174500));
            recs.add(new AirportRec("KPHX", 33.434300, -112.011600));
            recs.add(new AirportRec("KLAS", 36.084000, -115.153700));
            recs.add(new AirportRec("KMSP", 44.883000, -93.222300));
            recs.add(new AirportRec("KDTW", 42.216200, -83.355400));
            recs.add(new AirportRec("KCLT", 35.214000, -80.943100));
            recs.add(new AirportRec("KBNA", 36.126300, -86.677400));
            recs.add(new AirportRec("KPHL", 39.872900, -75.243700));
            recs.add(new AirportRec("KIAH", 29.990200, -95.336800));
            recs.add(new AirportRec("KSLC", 40.789900, -111.979100));
            recs.add(new AirportRec("KSAN", 32.733800, -117.193300));
            recs.add(new AirportRec("KMCO", 28.431200, -81.308100));
            recs.add(new AirportRec("KTPA", 27.975500, -82.533200));
            recs.add(new AirportRec("CYUL", 45.470600, -73.740800));
            recs.add(new AirportRec("CYYC", 51.113900, -114.020300));
            recs.add(new AirportRec("CYEG", 53.309700, -113.579700));
            recs.add(new AirportRec("MMUN", 21.036500, -86.877100));
            recs.add(new AirportRec("MMMY", 25.778500, -100.107000));
            recs.add(new AirportRec("MROC", 9.998200, -84.204100));
            recs.add(new AirportRec("SCEL", -33.392900, -70.785800));
            recs.add(new AirportRec("SEQM", 0.129200, -78.357500));
            recs.add(new AirportRec("SKBO", 4.701600, -74.146900));
            recs.add(new AirportRec("SBGL", -22.809000, -43.250600));
            recs.add(new AirportRec("SBBR", -15.871100, -47.918600));
            recs.add(new AirportRec("SUMU", -34.838400, -56.030800));
            recs.add(new AirportRec("EBBR", 50.901000, 4.484400));
            recs.add(new AirportRec("EDDM", 48.353800, 11.786100));
            recs.add(new AirportRec("LEBL", 41.297100, 2.078500));
            recs.add(new AirportRec("LTFM", 41.275300, 28.751900));
            recs.add(new AirportRec("LOWW", 48.110300, 16.569700));
            recs.add(new AirportRec("EKCH", 55.618100, 12.656000));
            recs.add(new AirportRec("EIDW", 53.421300, -6.270100));
            recs.add(new AirportRec("ESSA", 59.649800, 17.923700));
            recs.add(new AirportRec("ENGM", 60.193900, 11.100400));
            recs.add(new AirportRec("LPPR", 41.248100, -8.681400));
            recs.add(new AirportRec("LPFR", 37.017600, -7.968300));
            recs.add(new AirportRec("UUEE", 55.972600, 37.414600));
            recs.add(new AirportRec("LROP", 44.571100, 26.085000));
            recs.add(new AirportRec("LHBP", 47.436900, 19.255600));
            recs.add(new AirportRec("LBSF", 42.695200, 23.406200));
            recs.add(new AirportRec("OTHH", 25.273100, 51.608100));
            recs.add(new AirportRec("OMAA", 24.453900, 54.377300));
            recs.add(new AirportRec("OEJN", 21.679600, 39.156500));
            recs.add(new AirportRec("OKBK", 29.226600, 47.968900));
            recs.add(new AirportRec("OJAI", 31.722600, 35.993200));
            recs.add(new AirportRec("HECA", 30.121900, 31.405600));
            recs.add(new AirportRec("HSSS", 15.589500, 32.553200));
            recs.add(new AirportRec("RKSI", 37.460200, 126.440700));
            recs.add(new AirportRec("RCTP", 25.079700, 121.234000));
            recs.add(new AirportRec("ZSPD", 31.143400, 121.805000));
            recs.add(new AirportRec("ZGGG", 23.392400, 113.298800));
            recs.add(new AirportRec("VTBS", 13.681100, 100.747000));
            recs.add(new AirportRec("WMKK", 2.745600, 101.709900));
            recs.add(new AirportRec("VVTS", 10.818800, 106.651900));
            recs.add(new AirportRec("VABB", 19.089600, 72.865600));
            recs.add(new AirportRec("VECC", 22.654700, 88.446700));
            recs.add(new AirportRec("YMML", -37.669000, 144.841000));
            recs.add(new AirportRec("YBBN", -27.384200, 153.117500));
            recs.add(new AirportRec("YPPH", -31.940300, 115.967000));
            recs.add(new AirportRec("NZCH", -43.489400, 172.532000));
            recs.add(new AirportRec("NFFN", -17.755400, 177.443000));
            recs.add(new AirportRec("GMMN", 33.367500, -7.589900));
            recs.add(new AirportRec("DAAG", 36.691000, 3.215000));
            recs.add(new AirportRec("DTTA", 36.851000, 10.227000));
            recs.add(new AirportRec("FNLU", -8.858400, 13.231200));
            recs.add(new AirportRec("FZAA", -4.385700, 15.444600));
            recs.add(new AirportRec("HUEN", 0.042400, 32.443500));
            recs.add(new AirportRec("HRYR", -1.968600, 30.139500));
            recs.add(new AirportRec("GOBD", 14.671100, -17.073100));
            recs.add(new AirportRec("DNMM", 6.577400, 3.321200));

            // This volatile assignment publishes the table; after it the list is only read.
            AIRPORT_INDEX = recs;
        }
    }

    /**
     * Immutable station code plus position in decimal degrees, with south latitudes and west
     * longitudes negative, as the entries above show.
     */
    private static final class AirportRec {
        final String icao; final double lat; final double lon;
        AirportRec(String i, double la, double lo) { icao=i; lat=la; lon=lo; }
    }

    /**
     * Scans the whole table, measuring from the given point to each station with
     * Location.distanceTo and keeping the smallest. The strict comparison keeps the earlier entry
     * on ties. For example, a point in Porto is nearer LPPR than LPPT, so LPPR is returned.
     */
    public String findNearestIcao(double lat, double lon) {
        ensureAirportIndex();
        if (AIRPORT_INDEX == null || AIRPORT_INDEX.isEmpty()) return null;
        // Two scratch Location objects are reused for the whole scan instead of allocating one per
        // station.
        Location here = new Location("here"); here.setLatitude(lat); here.setLongitude(lon);
        Location tmp = new Location("tmp");
        float best = Float.MAX_VALUE; String bestIcao = null;
        for (AirportRec r : AIRPORT_INDEX) {
            tmp.setLatitude(r.lat); tmp.setLongitude(r.lon);
            float d = here.distanceTo(tmp);
            if (d < best) { best = d; bestIcao = r.icao; }
        }
        return bestIcao;
    }

    // ---------- Internals ----------

    private static String httpGet(String url) throws IOException {
        // The cast assumes an https URL, which holds for every URL built from BASE.
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestProperty("Accept", "*/*");
        // getInputStream throws IOException for error statuses or timeouts. The exception
        // propagates to fetchQnhHpaWithFallback, which then moves on to the next format.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads the whole body into memory in 4 KB chunks until end of stream.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
            // ByteArrayOutputStream.toString(Charset) exists only from API 33; older devices
            // decode with the platform default charset, which is UTF-8 on Android.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return bos.toString(StandardCharsets.UTF_8);
            } else {
                return bos.toString();
            }
        } finally { c.disconnect(); }
    }

    // JSON parsing (best-effort across schemas)
    private static Double parseQnhFromJson(String body) throws JSONException {
        // nextValue reads the first JSON value of the body. A malformed body throws JSONException
        // to the caller, and a top-level value that is neither an array nor an object falls
        // through to null.
        Object root = new org.json.JSONTokener(body).nextValue();
        // A top-level array is treated as a list of reports; if none yields a value, the method
        // returns null without trying other shapes.
        if (root instanceof JSONArray) {
            Double v = traverseArrayForQnh((JSONArray) root);
            if (v != null) return v;
        } else if (root instanceof JSONObject) {
            JSONObject obj = (JSONObject) root;
            try {
                // Object roots are tried in order: a data array of reports, then GeoJSON-style
                // features whose properties hold a report, then the object's own fields.
                if (obj.has("data")) {
                    Object d = obj.get("data");
                    if (d instanceof JSONArray) {
                        Double v = traverseArrayForQnh((JSONArray) d);
                        if (v != null) return v;
                    }
                }
                if (obj.has("features")) {
                    // getJSONArray and getJSONObject throw when features or one of its items has
                    // another type. That error is rethrown unchecked and ends the parse, and
                    // fetchQnhHpaWithFallback catches it before trying the raw format.
                    JSONArray f = obj.getJSONArray("features");
                    for (int i = 0; i < f.length(); i++) {
                        JSONObject feat = f.getJSONObject(i);
                        if (feat.has("properties")) {
                            JSONObject props = feat.getJSONObject("properties");
                            Double v = qnhFromProps(props);
                            if (v != null) return v;
                        }
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Reached when neither wrapper held a usable value, so a flat single-report object
            // still works.
            Double v = qnhFromProps(obj);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Returns the value from the first element that is an object and yields a pressure; non-object
     * elements are skipped.
     */
    private static Double traverseArrayForQnh(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = null;
            try {
                Object x = arr.get(i);
                if (x instanceof JSONObject) o = (JSONObject) x;
                if (o != null) {
                    Double v = qnhFromProps(o);
                    if (v != null) return v;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Checks fields in a fixed priority: sea-level pressure already in hPa, then altimeter
     * settings in inches of mercury, then raw report text. A field that is missing, non-numeric or
     * not positive moves the search on to the next key instead of ending it.
     */
    private static Double qnhFromProps(JSONObject o) {
        if (o.has("sea_level_pressure_mb")) {
            try {
                double slp = o.getDouble("sea_level_pressure_mb");
                if (slp > 0) return slp; // hPa
            } catch (JSONException ignored) {}
        }
        // Values under these keys are returned as hPa without conversion.
        String[] slpKeys = {"slp_mb", "slp"};
        for (String k : slpKeys) {
            if (o.has(k)) {
                try {
                    double slp = o.getDouble(k);
                    if (slp > 0) return slp;
                } catch (JSONException ignored) {}
            }
        }
        // Converted from inHg, e.g. altim_in_hg 30.01 becomes 30.01 × 33.8639 ≈ 1016.3 hPa.
        String[] altimKeys = {"altim_in_hg", "altimeter_in_hg", "altimeter"};
        for (String k : altimKeys) {
            if (o.has(k)) {
                try {
                    double inhg = o.getDouble(k);
                    if (inhg > 0) return inhg * INHG_TO_HPA; // inHg -> hPa
                } catch (JSONException ignored) {}
            }
        }
        String[] rawKeys = {"raw_text", "raw", "metar"};
        for (String rk : rawKeys) {
            if (o.has(rk)) {
                // Whatever text results is passed to the text parser; if it finds no group, the
                // next raw key is tried.
                String raw = o.optString(rk, "");
                Double q = parseQnhFromRaw(raw);
                if (q != null) return q;
            }
        }
        return null;
    }

    /**
     * Decodes pressure groups from METAR text, reading only its first line, so in multi-line input
     * only the first report counts. Groups are tried in the order Q, A, SLP, and within each kind
     * the first match wins.
     */
    private static Double parseQnhFromRaw(String raw) {
        if (raw == null) return null;
        // split with a limit of 2 always returns at least one element, so this is the text up to
        // the first line break, or the whole string when there is none.
        String line = raw.split("\\r?\\n", 2).length > 0 ? raw.split("\\r?\\n", 2)[0] : raw;
        // QNH in hPa: Q0998
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\bQ(\\d{4})\\b").matcher(line);
        // Q groups are already in hPa: Q0998 becomes 998.0.
        if (m.find()) return Double.parseDouble(m.group(1));
        // US altimeter: A2992 (hundredths)
        m = java.util.regex.Pattern.compile("\\bA(\\d{4})\\b").matcher(line);
        // A groups are hundredths of an inch: A2992 becomes 29.92 × 33.8639 ≈ 1013.2 hPa.
        if (m.find()) return (Integer.parseInt(m.group(1)) / 100.0) * INHG_TO_HPA;
        // SLP: SLP123 -> 1012.3 hPa
        m = java.util.regex.Pattern.compile("\\bSLP(\\d{3})\\b").matcher(line);
        // The group carries only the last three digits in tenths, without the leading 9 or 10 of
        // the pressure.
        if (m.find()) {
            int slp = Integer.parseInt(m.group(1));
            // Values below 700 are read as 1000-plus and others as 900-plus: SLP123 gives 1012.3
            // and SLP985 gives 998.5.
            double hpa = (slp < 700) ? (1000.0 + slp / 10.0) : (900.0 + slp / 10.0);
            return hpa;
        }
        return null;
    }

    /**
     * Makes up to two requests for the station. The raw text request is sent only if the JSON
     * attempt threw or gave no positive value. Every exception, including unchecked ones from
     * parsing, is swallowed per attempt, so the result is either a positive hPa value or null.
     */
    public Double fetchQnhHpaWithFallback(String stationId) {
        try {
            // A null station id makes encoding throw, which, like any other failure here, moves on
            // to the next attempt and finally to null.
            String urlJson = BASE + "?ids=" + URLEncoder.encode(stationId, "UTF-8") + "&format=json";
            String json = httpGet(urlJson);
            Double qnh = parseQnhFromJson(json);
            if (qnh != null && qnh > 0) return qnh;
        } catch (Exception ignored) {}
        try {
            String urlRaw = BASE + "?ids=" + URLEncoder.encode(stationId, "UTF-8") + "&format=raw";
            String raw = httpGet(urlRaw);
            // Only the first line of the raw body is decoded.
            Double qnh = parseQnhFromRaw(raw);
            if (qnh != null && qnh > 0) return qnh;
        } catch (Exception ignored) {}
        return null;
    }
}
