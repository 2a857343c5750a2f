/*
 * Turns a latitude and longitude into a country name, continent and state. reverseGeocode blocks
 * while it sends one GET request with the coordinates in the query string, reads the JSON reply
 * and takes country, country_code and state from its "address" object. The country code is
 * lowercased and looked up in a static table to get the continent label. reverseGeocodeAsync runs
 * that lookup on one shared background thread, so requests run one at a time in submission order.
 * regionForCountryName goes the other way, from an English country name to a continent label, by
 * using the same table.
 */
package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reverse-geocodes a GPS coordinate to country, continent and state via a
 * web service. The continent is resolved client-side from the country code.
 * Async results are delivered on the main thread.
 */
public abstract class ReverseGeocoder {

    /**
     * A single worker thread, so concurrent reverseGeocodeAsync calls queue behind each other
     * instead of running in parallel.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper when the class loads; callbacks are posted through it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built once when the class loads and only read afterwards.
     */
    public static final Map<String, String> countryRegions = buildRegionMap();

    /**
     * Keys are lowercase two-letter country codes, matching the lowercased country_code read in
     * reverseGeocode. put overwrites, so if a code appears in two arrays the later label wins; a
     * code in none of the arrays gives no region.
     */
    public static Map<String, String> buildRegionMap() {
        Map<String, String> map = new HashMap<>();
        String[] europe = {"ad","al","am","at","ax","az","ba","be","bg","by","ch","cy","cz","de","dk","ee","es","fi","fo","fr","gb","ge","gg","gi","gr","hr","hu","ie","im","is","it","je","li","lt","lu","lv","mc","md","me","mk","mt","nl","no","pl","pt","ro","rs","ru","se","si","sj","sk","sm","tr","ua","va","xk"};
        for (String c : europe) map.put(c, "Europe");
        String[] northAmerica = {"ag","ai","aw","bb","bl","bm","bq","bs","bz","ca","cr","cu","cw","dm","do","gd","gl","gp","gt","hn","ht","jm","kn","ky","lc","mf","mq","ms","mx","ni","pa","pm","pr","sv","sx","tc","tt","us","vc","vg","vi"};
        for (String c : northAmerica) map.put(c, "North America");
        String[] southAmerica = {"ar","bo","br","cl","co","ec","fk","gf","gs","gy","pe","py","sr","uy","ve"};
        for (String c : southAmerica) map.put(c, "South America");
        String[] asia = {"ae","af","bd","bh","bn","bt","cc","cn","cx","hk","id","il","in","io","iq","ir","jo","jp","kg","kh","kp","kr","kw","kz","la","lb","lk","mm","mn","mo","mv","my","np","om","ph","pk","ps","qa","sa","sg","sy","th","tj","tl","tm","tw","uz","vn","ye"};
        for (String c : asia) map.put(c, "Asia");
        String[] africa = {"ao","bf","bi","bj","bw","cd","cf","cg","ci","cm","cv","dj","dz","eg","eh","er","et","ga","gh","gm","gn","gq","gw","ke","km","lr","ls","ly","ma","mg","ml","mr","mu","mw","mz","na","ne","ng","re","rw","sc","sd","sh","sl","sn","so","ss","st","sz","td","tg","tn","tz","ug","yt","za","zm","zw"};
        for (String c : africa) map.put(c, "Africa");
        String[] australia = {"as","au","ck","fj","fm","gu","ki","mh","mp","nc","nf","nr","nu","nz","pf","pg","pn","pw","sb","tk","to","tv","um","vu","wf","ws"};
        for (String c : australia) map.put(c, "Australia");
        return map;
    }

    /**
     * Null arguments become "", so callers can test each field with isEmpty.
     */
    public static final class Place {
        public final String country;
        public final String region;
        public final String state;

        public Place(String country, String region) {
            this(country, region, "");
        }

        public Place(String country, String region, String state) {
            this.country = country != null ? country : "";
            this.region = region != null ? region : "";
            this.state = state != null ? state : "";
        }

        /**
         * state is ignored. A known country with an unmapped code still counts as known, because
         * only both fields being empty makes it unknown.
         */
        public boolean isUnknown() {
            return country.isEmpty() && region.isEmpty();
        }
    }

    public interface Callback2 {
        void onResult(Place place);
    }

    /**
     * With a null callback the lookup still runs and its result is discarded.
     */
    public static void reverseGeocodeAsync(double lat, double lon, Callback2 callback) {
        executor.execute(() -> {
            Place place = reverseGeocode(lat, lon);
            if (callback != null) {
                mainHandler.post(() -> callback.onResult(place));
            }
        });
    }

    /** Never null; an unknown place on any network or parse failure. */
    public static Place reverseGeocode(double lat, double lon) {
        HttpURLConnection connection = null;
        try {
            // Locale.US keeps the decimal point regardless of device locale: 48.137154 becomes
            // "48.13715", while a comma locale would produce "48,13715" and break the query.
            String normalized = String.format(
                    java.util.Locale.US,
                    "https://geocode.example/api/reverse_geocode.php?lat=%.5f&lon=%.5f&zoom=10&lang=en",
                    lat,
                    lon
            );
            URL url = new URL(normalized);
            connection = (HttpURLConnection) url.openConnection();
            // Must run before getResponseCode, which opens the connection; request setup after
            // that point is not allowed.
            com.renvaren.dmdplayground.utils.IntegrityChecker.addIntegrityHeaders(connection);
            connection.setRequestMethod("GET");
            // Connecting and reading each have their own 5-second limit, so a stalled server costs
            // up to about 10 seconds on the worker thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                Log.d("LocationGeocoder", "reverse geocode HTTP " + responseCode + " for " + lat + "," + lon);
                return new Place("", "");
            }

            StringBuilder response = new StringBuilder();
            // readLine drops line breaks, which does not matter for JSON parsing.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            JSONObject json = new JSONObject(response.toString());
            JSONObject address = json.optJSONObject("address");
            if (address == null) {
                return new Place("", "");
            }
            String country = address.optString("country", "");
            // Lowercased to match the table keys: "DE" becomes "de", which maps to "Europe".
            String countryCode = address.optString("country_code", "").toLowerCase(java.util.Locale.US);
            String region = countryRegions.get(countryCode);
            String state = address.optString("state", "");
            return new Place(country, region != null ? region : "", state);
        } catch (Exception e) {
            Log.d("LocationGeocoder", "reverse geocode failed: " + e.getMessage());
            return new Place("", "");
        } finally {
            // Runs on every return path, including the early returns for a non-200 status and a
            // missing address.
            if (connection != null) connection.disconnect();
        }
    }

    /** Continent for a country's English display name, or "" if unknown. */
    public static String regionForCountryName(String countryName) {
        // Linear scan that builds a Locale for each table code and compares its English display
        // name case-insensitively. For example, "germany" matches "de" and gives "Europe". A name
        // spelled differently from the platform's locale data gives "".
        if (countryName == null || countryName.isEmpty()) return "";
        for (Map.Entry<String, String> entry : countryRegions.entrySet()) {
            String iso = entry.getKey();
            Locale countryLocale = new Locale("", iso.toUpperCase(Locale.US));
            if (countryName.equalsIgnoreCase(countryLocale.getDisplayCountry(Locale.ENGLISH))) {
                return entry.getValue();
            }
        }
        return "";
    }
}
