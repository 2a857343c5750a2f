/*
 * Fetches weather and hazard warnings for a latitude/longitude, turns them into FeedItems with a
 * 0..4 severity and a relevance flag, and hands the list to a Listener. fetch first tries a
 * SharedPreferences cache. The cache is used when the last result is under an hour old and was
 * fetched within 50 km. Otherwise fetch reverse-geocodes the point to a country code and starts
 * one national JSON, XML or multi-step request, falling back to a Meteoalarm or GDACS feed. Every
 * network path parses its body, appends a blocking ReliefWeb disaster query, and then calls
 * cacheAndReturn, which stores the list with the point and time before reporting it. Relevance is
 * judged per item by polygon containment, admin-name substring matching or distance to area
 * points, while mapSeverityWord turns severity words and levels into the shared scale.
 */
package com.renvaren.dmd2launcher.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance owns one OkHttpClient and a lazily filled IPMA area table, but the cache lives in
 * one named preferences file, so every instance in the app reads and overwrites the same cached
 * result.
 */
public class AlertFetcher {

    // ====== CONFIG: fill in as needed ======
    private static final String AEMET_KEY        = "YOUR_AEMET_KEY";  // Spain OpenData
    /**
     * First step of a two-step fetch: this endpoint answers with JSON whose 'datos' field is the
     * URL of the CAP XML, and fetchAemet appends the key as the api_key query parameter.
     */
    private static final String AEMET_LAST_CAP   = "https://opendata.aemet.es/opendata/api/avisos_cap/ultimos";
    /**
     * Dataset name and version are spliced into both dataplatform paths in fetchKnmi, the file
     * listing and the per-file URL request.
     */
    private static final String KNMI_DATASET = "potential_weather_warnings_upcoming_week";
    private static final String KNMI_VERSION = "1";
    /**
     * Sent verbatim as the Authorization header on the two dataplatform calls, but not on the
     * temporary download URL.
     */
    private static final String KNMI_KEY = "YOUR_KNMI_KEY";
    // ====== SOURCES ======
    private static final String GB_ARCGIS_LAYER0 =
            "https://services.arcgis.com/Lq3V5RFuTBC9I7kv/ArcGIS/rest/services/Met_Office_National_Severe_Weather_Warning_Service_Live/FeatureServer/0";
    private static final String NZ_CAP_RSS       = "https://alerts.metservice.com/cap/rss";            // CAP RSS
    private static final String SG_CAP_ALERT_RSS = "https://www.weather.gov.sg/files/rss/rsscapalert/rsscapalert.xml"; // CAP RSS
    /**
     * The lower-case country slug from meteoalarmSlug is appended with no separator, e.g. AT gives
     * a URL ending in atom-austria.
     */
    private static final String MA_PREFIX        = "https://feeds.meteoalarm.org/feeds/meteoalarm-legacy-atom-";  // + slug
    private static final String FMI_ATOM_EN      = "https://alerts.fmi.fi/cap/feed/atom_en-GB.xml";     // weather CAP feed
    private static final String HKO_WARNING_SUMMARY = "https://rss.weather.gov.hk/rss/WeatherWarningSummaryv2.xml";
    /**
     * Downloaded at most once per successful load by ensureIpmaAreasLoaded; each row's
     * idAreaAviso, latitude and longitude feed ipmaAreas for the PT radius test.
     */
    private static final String IPMA_DISTRICTS_ISLANDS = "https://api.ipma.pt/open-data/distrits-islands.json"; // ids + lat/lon

    // Global crises (any hazard, not just flood)
    private static final String GDACS_RSS        = "https://www.gdacs.org/xml/rss.xml"; // global hazards
    /**
     * Queried synchronously in appendGlobalCrises, whatever country was chosen, for the 20 newest
     * disasters whose status is alert or current.
     */
    private static final String RELIEFWEB_DISASTERS = "https://api.reliefweb.int/v2/disasters"; // humanitarian

    // ====== Caching ======
    private static final long   CACHE_MAX_AGE_MS  = 60L * 60L * 1000L;  // 1 hour
    /**
     * Compared with haversineKm between the new point and the stored one using a strict less-than,
     * so exactly 50 km misses the cache.
     */
    private static final double CACHE_MAX_DIST_KM = 50.0;
    /**
     * Preferences file shared by clearCache, fetch and cacheAndReturn; all four keys below live in
     * it.
     */
    private static final String PREF              = "alert_fetcher_cache";
    private static final String K_LAST_TIME       = "last_time_ms";
    /**
     * Latitude and longitude are stored as raw long bits because SharedPreferences has no double
     * type; fetch turns them back with Double.longBitsToDouble.
     */
    private static final String K_LAST_LAT        = "last_lat";
    private static final String K_LAST_LON        = "last_lon";
    /**
     * A JSON array of objects with keys id, title, time, desc, sev, applies and source, written by
     * cacheAndReturn and read back by decodeCache; the two key sets must stay identical.
     */
    private static final String K_CACHE_JSON      = "cache_json"; // normalized items JSON

    // Australia
    private static final String BOM_NSW = "https://www.bom.gov.au/fwo/IDZ00054.warnings_nsw.xml";
    /**
     * The eight state feeds are picked in the AU branch of fetch from the geocoded admin area,
     * with NSW as the fallback.
     */
    private static final String BOM_VIC = "https://www.bom.gov.au/fwo/IDZ00059.warnings_vic.xml";
    private static final String BOM_QLD = "https://www.bom.gov.au/fwo/IDZ00056.warnings_qld.xml";
    private static final String BOM_WA = "https://www.bom.gov.au/fwo/IDZ00060.warnings_wa.xml";
    private static final String BOM_SA = "https://www.bom.gov.au/fwo/IDZ00057.warnings_sa.xml";
    private static final String BOM_TAS = "https://www.bom.gov.au/fwo/IDZ00058.warnings_tas.xml";
    private static final String BOM_NT = "https://www.bom.gov.au/fwo/IDZ00055.warnings_nt.xml";
    private static final String BOM_ACT = "https://www.bom.gov.au/fwo/IDZ00085.warnings_act.xml";

    // ====== Model ======
    public static class FeedItem {
        /**
         * Built by each parser, often with a prefix such as "gb|" or "rw|", or from an index such
         * as "nws|3" when the feed supplies none.
         */
        public final String id;           // stable id
        public final String title;
        /**
         * Copied as raw text from the feed and never parsed; empty for ReliefWeb items and KNMI
         * text lines.
         */
        public final String time;         // display string (ISO/GMT/raw)
        public final String description;
        /**
         * Clamped in the constructor, so 0 covers both the lowest level and any unknown or
         * unmatched severity.
         */
        public final int    severity;     // 0..4
        /**
         * Always true for US, NO, GB and ReliefWeb items, whose queries are already point-based or
         * global; the other parsers compute it.
         */
        public final boolean appliesHere; // true if likely relevant to this location
        /**
         * Source tag such as "US-NWS", "PT-IPMA", "AU:VIC" or "MA:AT"; also restored from the
         * cache.
         */
        public final String source;

        /**
         * Strings are stored as given, including null, while severity is forced into 0..4: 7
         * becomes 4 and -1 becomes 0.
         */
        public FeedItem(String id, String title, String time, String description, int severity, boolean appliesHere, String source) {
            this.id=id; this.title=title; this.time=time; this.description=description;
            this.severity=Math.max(0, Math.min(4, severity));
            this.appliesHere=appliesHere;
            this.source=source;
        }
    }

    /**
     * A cache hit is reported on the thread that called fetch; network results and errors arrive
     * on OkHttp callback threads, so a receiver that touches views has to switch threads itself.
     */
    public interface Listener {
        /**
         * fromCache is true only on the SharedPreferences path in fetch; cacheAndReturn always
         * passes false.
         */
        void onResult(List<FeedItem> items, boolean fromCache);
        void onError(String error);
    }

    /**
     * One client per instance, used both for enqueued calls and for the blocking ReliefWeb and
     * IPMA requests made inside callbacks.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Maps an idAreaAviso to its [lat, lon] points; a repeated id appends another point. The map
     * also serves as the lock object in ensureIpmaAreasLoaded.
     */
    private final ConcurrentHashMap<String, List<double[]>> ipmaAreas = new ConcurrentHashMap<>();
    /**
     * Volatile so the unlocked first check in ensureIpmaAreasLoaded sees a finished load; it stays
     * false after a failed load, so the next lookup downloads again.
     */
    private volatile boolean ipmaAreasLoaded = false;

    /**
     * Removing the time makes the next fetch read 0 as the last time, so its age check fails and
     * it goes to the network even for the same point.
     */
    public void clearCache(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sp.edit().remove(K_LAST_LAT).remove(K_LAST_LON).remove(K_LAST_TIME).remove(K_CACHE_JSON).apply();
    }

    /**
     * Cache check and reverse geocoding run synchronously on the caller's thread; after that at
     * most one asynchronous source request is started, chosen by the geocoded country.
     */
    public void fetch(Context ctx, double lat, double lon, Listener listener) {
        // Cache check
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long lastT = sp.getLong(K_LAST_TIME, 0L);
        // 9999 marks "no stored point": haversineKm returns Double.MAX_VALUE when its second point
        // exceeds 9000, so a first run never passes the distance check.
        double lastLat = Double.longBitsToDouble(sp.getLong(K_LAST_LAT, Double.doubleToRawLongBits(9999)));
        double lastLon = Double.longBitsToDouble(sp.getLong(K_LAST_LON, Double.doubleToRawLongBits(9999)));
        // Example: a result stored 59 minutes ago passes, at exactly 60 minutes the strict
        // comparison fails, and a missing time of 0 fails.
        boolean withinTime = (System.currentTimeMillis() - lastT) < CACHE_MAX_AGE_MS;
        // Example: a stored point 0.01 degrees of latitude away is about 1.1 km off and reuses the
        // cache; one 0.5 degrees away is about 56 km off and refetches.
        boolean withinDist = haversineKm(lat, lon, lastLat, lastLon) < CACHE_MAX_DIST_KM;

        if (withinTime && withinDist) {
            String cacheJson = sp.getString(K_CACHE_JSON, null);
            // A missing or blank JSON string, or one that decodeCache cannot parse, falls through
            // to a fresh network fetch rather than an error.
            if (!TextUtils.isEmpty(cacheJson)) {
                try {
                    List<FeedItem> cached = decodeCache(cacheJson);
                    // Returns before geocoding, so a cache hit makes no network or geocoder call
                    // at all.
                    listener.onResult(cached, true);
                    return;
                } catch (Exception ignored) { /* fall through to network */ }
            }
        }

        // Reverse geocode country & admin names
        String country = null, admin = null, subAdmin = null;
        // Any exception here, or an empty result, leaves country, admin and subAdmin null, which
        // routes to the global feed below.
        try {
            Geocoder gc = new Geocoder(ctx, Locale.getDefault());
            List<Address> addrs = gc.getFromLocation(lat, lon, 1);
            if (addrs != null && !addrs.isEmpty()) {
                Address a = addrs.get(0);
                // Upper-cased with Locale.ROOT before the switch, so lower-case codes still match.
                country  = a.getCountryCode(); // ISO-2
                admin    = a.getAdminArea();
                subAdmin = a.getSubAdminArea();
            }
        } catch (Exception ignored) {}

        // With no country, admin and subAdmin are null as well, so name matching never succeeds
        // and only polygon tests in the GDACS items can mark them as relevant.
        if (country == null) {
            // No country → use global crisis feed only
            String url = GDACS_RSS;
            fetchXml(sp, listener, url, "GDACS", lat, lon, admin, subAdmin);
            return;
        }

        // Countries with their own case never reach default, so DE, NL, NO, PT, ES, SE and GB use
        // their own sources even though isMeteoalarmCountry lists them.
        switch (country.toUpperCase(Locale.ROOT)) {
            case "US": {
                // Coordinates are joined with Double.toString, e.g. 40.7 and -74.0 give
                // point=40.7,-74.0.
                String url = "https://api.weather.gov/alerts?point=" + lat + "," + lon;
                fetchJson(sp, listener, url, "US", lat, lon, admin, subAdmin);
                break;
            }
            case "GB": {
                // Met Office National severe weather warnings (GB)
                // All warnings within a 100km radius of the point
                String params = "f=json" +
                        "&where=1%3D1" +                             // a GET must contain a WHERE clause
                        "&geometry=" + lon + "%2C" + lat +           // "lng,lat" = lon,lat
                        "&geometryType=esriGeometryPoint" +
                        "&inSR=4326" +
                        "&spatialRel=esriSpatialRelIntersects" +
                        "&distance=100000" +                         // 100 km
                        "&units=esriSRUnit_Meter" +
                        "&outFields=*,WarningType,WarningLevel,StartTime,EndTime,Headline,RegionName,Description";

                // The query asks for every feature whose geometry intersects a 100 km buffer
                // around the point, returned as JSON features with an attributes object that
                // parseGbArcGis reads.
                String url = GB_ARCGIS_LAYER0 + "/query?" + params;
                fetchJson(sp, listener, url, "GB", lat, lon, admin, subAdmin);
                break;
            }

            case "NO": {
                String url = "https://api.met.no/weatherapi/metalerts/2.0/current.json?lat="+lat+"&lon="+lon+"&lang=en";
                fetchJson(sp, listener, url, "NO", lat, lon, admin, subAdmin);
                break;
            }
            case "CA": {
                // Canada CAP Atom
                String url = "https://dd.meteo.gc.ca/alerts/cap/atom-en.xml";
                fetchXml(sp, listener, url, "CA", lat, lon, admin, subAdmin);
                break;
            }
            case "DE": {
                // DWD CAP
                String url = "https://www.dwd.de/DWD/warnungen/cap/LATEST_CAP_C_EDZW_LATEST_PVW_STATUS_PREMIUMDWD_en.xml";
                fetchXml(sp, listener, url, "DE", lat, lon, admin, subAdmin);
                break;
            }
            case "NZ": {
                // MetService CAP RSS
                fetchXml(sp, listener, NZ_CAP_RSS, "NZ", lat, lon, admin, subAdmin);
                break;
            }
            case "SG": {
                // MSS CAP RSS
                fetchXml(sp, listener, SG_CAP_ALERT_RSS, "SG", lat, lon, admin, subAdmin);
                break;
            }
            case "FI": {
                // FMI CAP Atom (general weather warnings)
                fetchXml(sp, listener, FMI_ATOM_EN, "FI", lat, lon, admin, subAdmin);
                break;
            }
            case "HK": {
                // HKO RSS (weather)
                fetchXml(sp, listener, HKO_WARNING_SUMMARY, "HK", lat, lon, admin, subAdmin);
                break;
            }
            case "SE": {
                // SMHI public warnings feed
                String url = "https://opendata-download-warnings.smhi.se/ibww/api/version/1/warning.json";
                fetchJson(sp, listener, url, "SE", lat, lon, admin, subAdmin);
                break;
            }
            case "PT": {
                // IPMA warnings + static mapping (idAreaAviso->lat/lon) to test distance
                fetchJson(sp, listener, "https://api.ipma.pt/open-data/forecast/warnings/warnings_www.json", "PT", lat, lon, admin, subAdmin);
                break;
            }
            case "ES": {
                // AEMET CAP last warnings; API key passed as query parameter
                fetchAemet(sp, listener, lat, lon, admin, subAdmin);
                break;
            }
            case "NL": {
                // NL (KNMI) weather alerts — uses Dataplatform v1
                fetchKnmi(sp, listener, lat, lon, admin, subAdmin);
                break;
            }
            case "AU": {
                // NSW is kept when geocoding fails, returns nothing, or the admin area matches
                // none of the names below.
                String state = "NSW";
                try {
                    Geocoder gc = new Geocoder(ctx, Locale.getDefault());
                    List<Address> addrs = gc.getFromLocation(lat, lon, 1);
                    if (addrs != null && !addrs.isEmpty()) {
                        String aa = addrs.get(0).getAdminArea() == null ? "" : addrs.get(0).getAdminArea().toLowerCase(Locale.ROOT);
                        // Substrings are tested in this order on the lower-cased admin area; the
                        // last branch also accepts any name containing the letters "act".
                        if (aa.contains("victoria")) state = "VIC";
                        else if (aa.contains("queensland")) state = "QLD";
                        else if (aa.contains("western australia")) state = "WA";
                        else if (aa.contains("south australia")) state = "SA";
                        else if (aa.contains("tasmania")) state = "TAS";
                        else if (aa.contains("northern territory")) state = "NT";
                        else if (aa.contains("australian capital territory") || aa.contains("act")) state = "ACT";
                    }
                } catch (Exception ignored) {}
                String url;
                switch (state) {
                    case "VIC" -> url = BOM_VIC;
                    case "QLD" -> url = BOM_QLD;
                    case "WA" -> url = BOM_WA;
                    case "SA" -> url = BOM_SA;
                    case "TAS" -> url = BOM_TAS;
                    case "NT" -> url = BOM_NT;
                    case "ACT" -> url = BOM_ACT;
                    default -> url = BOM_NSW;
                }
                // The "AU:" prefix makes parseRssAtomCap apply its title-based severity bump and
                // mapSeverityWord use its AU numeric branch.
                fetchXml(sp, listener, url, "AU:" + state, lat, lon, admin, subAdmin);
                break;
            }





            default:
                // Only codes without their own case get here: e.g. AT, FR or IT go to their
                // Meteoalarm feed, while a code outside the list, such as JP, gets GDACS.
                if (isMeteoalarmCountry(country)) {
                    fetchMeteoalarmCountry(sp, listener, country, lat, lon, admin, subAdmin);
                } else {
                    // Other countries -> global crisis feed only
                    fetchXml(sp, listener, GDACS_RSS, "GDACS", lat, lon, admin, subAdmin);
                }
        }
    }

    // ===== JSON fetch (NWS, MET.no, GB, SMHI, IPMA) =====
    private void fetchJson(SharedPreferences sp, Listener listener, String url, String srcTag, double lat, double lon, String admin, String subAdmin) {
        // Shared by the US, NO, GB, SE and PT sources. srcTag only selects the parser, and an
        // unknown tag yields an empty list that still gets ReliefWeb items and is cached.
        Request req = new Request.Builder().url(url)
                .header("User-Agent", "alerts-demo/1.0")
                .build();
        client.newCall(req).enqueue(new Callback() {
            // A transport failure reports the IOException message and caches nothing, so the
            // previous cache entry stays in place.
            @Override public void onFailure(Call call, IOException e) { listener.onError(e.getMessage()); }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                // try-with-resources closes the response and its body on every path, including the
                // early error returns.
                try (resp) {
                    // The whole body is read into a string before the status is checked.
                    String body = resp.body()!=null ? resp.body().string() : null;
                    // A non-2xx reply is reported as "HTTP " plus the code, e.g. "HTTP 503", and
                    // nothing is cached.
                    if (!resp.isSuccessful() || body==null) { listener.onError("HTTP "+resp.code()); return; }
                    List<FeedItem> out;
                    try {
                        switch (srcTag) {
                            case "US": out = parseNws(body); break;
                            case "NO": out = parseMetNorway(body); break;
                            case "GB": out = parseGbArcGis(body); break;
                            case "SE": out = parseSmhi(body, lat, lon, admin, subAdmin); break;
                            case "PT": out = parseIpma(body, lat, lon, admin, subAdmin); break;
                            default: out = new ArrayList<>();
                        }
                        // append global crises (ReliefWeb)
                        appendGlobalCrises(out);
                        // The parsed list and the ReliefWeb items are stored together, so a later
                        // cache hit returns both without querying ReliefWeb again.
                        cacheAndReturn(sp, url, lat, lon, out, listener);
                    } catch (Exception ex) { listener.onError("Parse error: " + ex.getMessage()); }
                }
            }
        });
    }


    // ===== XML fetch (CAP RSS/Atom) =====
    private void fetchXml(SharedPreferences sp, Listener listener, String url, String srcTag, double lat, double lon, String admin, String subAdmin) {
        // Every XML source goes through the one generic parser; srcTag changes only severity
        // mapping and the Australian bump, not which tags are read.
        Request req = new Request.Builder().url(url)
                .header("User-Agent", "alerts-demo/1.0")
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { listener.onError(e.getMessage()); }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                try (resp) {
                    String xml = resp.body()!=null ? resp.body().string() : null;
                    if (!resp.isSuccessful() || xml==null) { listener.onError("HTTP "+resp.code()); return; }
                    try {
                        // Any exception from the pull parser, e.g. a malformed document, becomes a
                        // single "Parse error" and nothing is cached.
                        List<FeedItem> out = parseRssAtomCap(xml, srcTag, lat, lon, admin, subAdmin);
                        appendGlobalCrises(out); // add ReliefWeb regardless of country
                        cacheAndReturn(sp, url, lat, lon, out, listener);
                    } catch (Exception ex) { listener.onError("Parse error: " + ex.getMessage()); }
                }
            }
        });
    }

    // ===== Meteoalarm (per country slug) =====
    private static boolean isMeteoalarmCountry(String iso2){
        // Null-safe and case-insensitive. Its list holds the same 36 codes that meteoalarmSlug
        // maps, so a true result here means the slug lookup will succeed.
        if (iso2 == null) return false;
        switch (iso2.toUpperCase(Locale.ROOT)){
            case "AT": case "BE": case "BG": case "BA": case "HR": case "CY": case "CZ":
            case "EE": case "FR": case "DE": case "GR": case "HU":
            case "IS": case "IE": case "IT": case "LV": case "LT": case "LU": case "MT":
            case "MD": case "ME": case "NL": case "MK": case "NO": case "PL": case "PT":
            case "RO": case "RS": case "SK": case "SI": case "ES": case "SE": case "CH":
            case "GB": case "IL": case "UA":
                return true;
            default: return false;
        }
    }
    /**
     * Not null-safe: a null code throws on toUpperCase. Unknown codes return null, which
     * fetchMeteoalarmCountry reports as an error.
     */
    private static String meteoalarmSlug(String iso2){
        switch (iso2.toUpperCase(Locale.ROOT)){
            case "AT": return "austria";
            case "BE": return "belgium";
            case "BG": return "bulgaria";
            case "BA": return "bosnia-herzegovina";
            case "HR": return "croatia";
            case "CY": return "cyprus";
            case "CZ": return "czechia";
            case "EE": return "estonia";
            case "FR": return "france";
            case "DE": return "germany";
            case "GR": return "greece";
            case "HU": return "hungary";
            case "IS": return "iceland";
            case "IE": return "ireland";
            case "IT": return "italy";
            case "LV": return "latvia";
            case "LT": return "lithuania";
            case "LU": return "luxembourg";
            case "MT": return "malta";
            case "MD": return "moldova";
            case "ME": return "montenegro";
            case "NL": return "netherlands";
            case "MK": return "republic-of-north-macedonia";
            case "NO": return "norway";
            case "PL": return "poland";
            case "PT": return "portugal";
            case "RO": return "romania";
            case "RS": return "serbia";
            case "SK": return "slovakia";
            case "SI": return "slovenia";
            case "ES": return "spain";
            case "SE": return "sweden";
            case "CH": return "switzerland";
            case "GB": return "united-kingdom";
            case "IL": return "israel";
            case "UA": return "ukraine";
            default:   return null;
        }
    }

    private void fetchMeteoalarmCountry(SharedPreferences sp, Listener listener, String iso2, double lat, double lon, String admin, String subAdmin){
        String slug = meteoalarmSlug(iso2);
        if (slug == null) { listener.onError("Meteoalarm: unsupported ISO2 " + iso2); return; }
        String url = MA_PREFIX + slug;
        // The tag becomes e.g. "MA:AT"; mapSeverityWord has no branch for it, so numeric awareness
        // levels pass through clamp unchanged.
        fetchXml(sp, listener, url, "MA:" + iso2.toUpperCase(Locale.ROOT), lat, lon, admin, subAdmin);
    }

    // ===== AEMET =====
    private void fetchAemet(SharedPreferences sp, Listener listener, double lat, double lon, String admin, String subAdmin){
        // Two chained requests: the first returns JSON whose "datos" field points at the XML, and
        // the second downloads and parses it. Any failure in either step ends with one
        // AEMET-prefixed onError, and a blank key stops before any request.
        if (isEmpty(AEMET_KEY)) { listener.onError("AEMET_KEY missing (Spain). Register for AEMET OpenData and set AEMET_KEY."); return; }
        Request req = new Request.Builder()
                .url(AEMET_LAST_CAP + "?api_key=" + AEMET_KEY)
                .header("User-Agent","alerts-demo/1.0")
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { listener.onError(e.getMessage()); }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                try (resp) {
                    String body = resp.body()!=null ? resp.body().string() : null;
                    if (!resp.isSuccessful() || body==null) { listener.onError("AEMET HTTP "+resp.code()); return; }
                    try {
                        JSONObject root = new JSONObject(body);
                        // With a null default, a missing "datos" field yields null, which the
                        // isEmpty check below turns into an error.
                        String datosUrl = root.optString("datos", null);
                        if (isEmpty(datosUrl)) { listener.onError("AEMET: no 'datos' URL returned."); return; }
                        Request r2 = new Request.Builder().url(datosUrl).header("User-Agent","alerts-demo/1.0").build();
                        client.newCall(r2).enqueue(new Callback() {
                            @Override public void onFailure(Call call, IOException e) { listener.onError(e.getMessage()); }
                            @Override public void onResponse(Call call, Response resp2) throws IOException {
                                try (resp2) {
                                    String xml = resp2.body()!=null ? resp2.body().string() : null;
                                    if (!resp2.isSuccessful() || xml==null) { listener.onError("AEMET data HTTP "+resp2.code()); return; }
                                    try {
                                        // Tag "ES" routes numeric awareness levels through the ES
                                        // branch of mapSeverityWord, which clamps them.
                                        List<FeedItem> items = parseRssAtomCap(xml, "ES", lat, lon, admin, subAdmin);
                                        appendGlobalCrises(items);
                                        // Caching happens only after the second request succeeds;
                                        // a failure in the first step leaves the old cache intact.
                                        cacheAndReturn(sp, datosUrl, lat, lon, items, listener);
                                    } catch (Exception ex) { listener.onError("AEMET parse error: " + ex.getMessage()); }
                                }
                            }
                        });
                    } catch (Exception ex) { listener.onError("AEMET prefetch parse: " + ex.getMessage()); }
                }
            }
        });
    }

    // ===== KNMI (NL, potential weather warnings) =====
    private void fetchKnmi(SharedPreferences sp, Listener listener,
                           double lat, double lon, String admin, String subAdmin) {
        // Three chained requests: list the newest file, ask for its temporary download URL, then
        // download and parse it. Each step can end the chain with its own KNMI-prefixed onError.
        if (isEmpty(KNMI_KEY)) {
            listener.onError("KNMI_KEY missing (Netherlands). Create an API key and set KNMI_KEY.");
            return;
        }

        // 1) list newest file for this dataset
        String listUrl = "https://api.dataplatform.knmi.nl/open-data/v1/datasets/"
                + KNMI_DATASET + "/versions/" + KNMI_VERSION
                + "/files?sorting=desc&maxKeys=1";

        Request req1 = new Request.Builder()
                .url(listUrl)
                .header("Authorization", KNMI_KEY)
                .header("User-Agent", "alerts-demo/1.0")
                .build();

        client.newCall(req1).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { listener.onError(e.getMessage()); }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                try (resp) {
                    String body = resp.body()!=null ? resp.body().string() : null;
                    if (!resp.isSuccessful() || body == null) { listener.onError("KNMI list HTTP " + resp.code()); return; }
                    try {
                        JSONObject root = new JSONObject(body);
                        JSONArray files = root.optJSONArray("files");
                        if (files == null || files.length() == 0) { listener.onError("KNMI: no files."); return; }
                        // Because the listing is sorted descending with maxKeys=1, element 0 is
                        // the newest file.
                        JSONObject first = files.getJSONObject(0);
                        String fileName = first.optString("filename", null);
                        if (fileName == null) { listener.onError("KNMI: invalid file metadata."); return; }

                        // 2) get temporary download URL for the file
                        String urlUrl = "https://api.dataplatform.knmi.nl/open-data/v1/datasets/"
                                + KNMI_DATASET + "/versions/" + KNMI_VERSION
                                + "/files/" + fileName + "/url";

                        // The file name goes into the path without encoding, exactly as the
                        // listing returned it.
                        Request req2 = new Request.Builder()
                                .url(urlUrl)
                                .header("Authorization", KNMI_KEY)
                                .header("User-Agent", "alerts-demo/1.0")
                                .build();

                        client.newCall(req2).enqueue(new Callback() {
                            @Override public void onFailure(Call call, IOException e) { listener.onError(e.getMessage()); }
                            @Override public void onResponse(Call call, Response resp2) throws IOException {
                                try (resp2) {
                                    String body2 = resp2.body()!=null ? resp2.body().string() : null;
                                    if (!resp2.isSuccessful() || body2 == null) { listener.onError("KNMI URL HTTP " + resp2.code()); return; }
                                    try {
                                        JSONObject o2 = new JSONObject(body2);
                                        String dl = o2.optString("temporaryDownloadUrl", null);
                                        if (isEmpty(dl)) { listener.onError("KNMI: no download URL."); return; }

                                        // 3) download file and parse (JSON/XML/TXT)
                                        Request req3 = new Request.Builder()
                                                .url(dl)
                                                .header("User-Agent", "alerts-demo/1.0")
                                                .build();

                                        // The temporary URL is fetched without the Authorization
                                        // header; the format of the file it returns is detected by
                                        // parseKnmiGenericFile.
                                        client.newCall(req3).enqueue(new Callback() {
                                            @Override public void onFailure(Call call, IOException e) { listener.onError(e.getMessage()); }
                                            @Override public void onResponse(Call call, Response resp3) throws IOException {
                                                try (resp3) {
                                                    String fileBody = resp3.body()!=null ? resp3.body().string() : null;
                                                    if (!resp3.isSuccessful() || fileBody == null) { listener.onError("KNMI file HTTP " + resp3.code()); return; }
                                                    try {
                                                        // admin and subAdmin only matter for the XML and
                                                        // text formats; the JSON path tests geometry alone.
                                                        List<FeedItem> items = parseKnmiGenericFile(fileBody, lat, lon, admin, subAdmin);
                                                        appendGlobalCrises(items);
                                                        cacheAndReturn(sp, dl, lat, lon, items, listener);
                                                    } catch (Exception ex) {
                                                        listener.onError("KNMI parse error: " + ex.getMessage());
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception ex2) { listener.onError("KNMI URL parse: " + ex2.getMessage()); }
                                }
                            }
                        });

                    } catch (Exception ex) { listener.onError("KNMI list parse: " + ex.getMessage()); }
                }
            }
        });
    }

    // ===== Global crisis feed (ReliefWeb) =====
    private void appendGlobalCrises(List<FeedItem> out){
        // ReliefWeb disasters (last items)
        try {
            // Runs a blocking execute on the calling thread, which in this class is always an
            // OkHttp callback thread. Every exception, non-2xx reply or missing "data" array is
            // swallowed, so the list comes back unchanged rather than failing the whole fetch.
            String url = RELIEFWEB_DISASTERS
                    + "?appname=dmd2launcher"
                    + "&sort[]=date.created:desc"
                    + "&limit=20"
                    + "&filter[operator]=OR"
                    + "&filter[conditions][0][field]=status"
                    + "&filter[conditions][0][value]=alert"
                    + "&filter[conditions][1][field]=status"
                    + "&filter[conditions][1][value]=current";

            Request req2 = new Request.Builder()
                    .url(url)
                    .header("User-Agent","alerts-demo/1.0")
                    .build();

            try (Response resp2 = client.newCall(req2).execute()) {
                String json = resp2.body()!=null ? resp2.body().string() : null;
                if (resp2.isSuccessful() && json!=null) {
                    JSONArray data = new JSONObject(json).optJSONArray("data");
                    if (data!=null){
                        for (int i=0;i<data.length();i++){
                            JSONObject it = data.getJSONObject(i);
                            // The ReliefWeb id is prefixed with "rw|" so it cannot collide with
                            // ids from the national parsers.
                            String id = it.optString("id","");
                            JSONObject f = it.optJSONObject("fields");
                            String name = "Global crisis";
                            if (f!=null) name = f.optString("name", name);
                            String time = "";
                            String desc = (f!=null)? f.optString("description","") : "";
                            // Each ReliefWeb item gets severity 0, an empty time and appliesHere
                            // true, because the query is global and not filtered by location.
                            out.add(new FeedItem("rw|"+id, name, time, desc, 0, true, "ReliefWeb"));
                        }
                    }
                }
            }
        } catch (Exception ignored){}
    }

    // ===== Cache helpers =====
    private void cacheAndReturn(SharedPreferences sp, String url, double lat, double lon,
                                List<FeedItem> items, Listener listener) {
        // Serialises the items, stores them with the point and the current time, and only then
        // reports them; the JSON keys written here must match those read in decodeCache.
        try {
            JSONArray arr = new JSONArray();
            for (FeedItem f : items) {
                JSONObject o = new JSONObject();
                o.put("id", f.id);
                o.put("title", f.title);
                o.put("time", f.time);
                o.put("desc", f.description);
                o.put("sev", f.severity);
                o.put("applies", f.appliesHere);
                o.put("source", f.source);
                arr.put(o);
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a fetch right after this already sees the new cache.
            sp.edit()
                    .putLong(K_LAST_TIME, System.currentTimeMillis())
                    .putLong(K_LAST_LAT, Double.doubleToRawLongBits(lat))
                    .putLong(K_LAST_LON, Double.doubleToRawLongBits(lon))
                    .putString(K_CACHE_JSON, arr.toString())
                    .apply();
            // Inside the try, so an exception thrown by the listener's onResult is also caught and
            // reported through onError.
            listener.onResult(items, false);
        } catch (Exception ex) {
            listener.onError("Cache error: " + ex.getMessage());
        }
    }
    
    /**
     * Missing fields fall back to defaults, with applies defaulting to true and sev to 0, which
     * the constructor clamps. A non-array string or a non-object element throws, and fetch treats
     * that as a cache miss.
     */
    private List<FeedItem> decodeCache(String json) throws Exception {
        JSONArray arr = new JSONArray(json);
        List<FeedItem> out = new ArrayList<>();
        for (int i=0;i<arr.length();i++){
            JSONObject o = arr.getJSONObject(i);
            out.add(new FeedItem(
                    o.optString("id", ""),
                    o.optString("title", ""),
                    o.optString("time", ""),
                    o.optString("desc", ""),
                    o.optInt("sev", 0),
                    o.optBoolean("applies", true),
                    o.optString("source","")
            ));
        }
        return out;
    }

    // ===== JSON parsers for non-CAP sources =====
    // NWS (US) GeoJSON
    private List<FeedItem> parseNws(String geojson) throws Exception {
        // Reads the GeoJSON "features" array and takes fields from each feature's properties,
        // using fallbacks id, then uri, then "nws|" plus index, and headline, then event. Features
        // without properties are skipped, and every item applies because the request already
        // targets the point.
        JSONObject root = new JSONObject(geojson);
        JSONArray features = root.optJSONArray("features");
        List<FeedItem> out = new ArrayList<>();
        if (features == null) return out;
        for (int i=0;i<features.length();i++){
            JSONObject f = features.getJSONObject(i);
            JSONObject p = f.optJSONObject("properties");
            if (p == null) continue;
            String id = p.optString("id", p.optString("uri", "nws|"+i));
            String title = p.optString("headline", p.optString("event", "Alert"));
            String time = p.optString("effective", p.optString("sent",""));
            String desc = p.optString("description","");
            // Only the word is mapped, with no numeric fallback: "Severe" gives 3, while
            // "Unknown", being non-empty and unmatched, gives 0.
            int sev = mapSeverityWord(p.optString("severity","unknown"), null, "US");
            out.add(new FeedItem(id, title, time, desc, sev, true, "US-NWS"));
        }
        return out;
    }

    // MET Norway metalerts 2.0 JSON
    private List<FeedItem> parseMetNorway(String json) throws Exception {
        // Same GeoJSON shape as parseNws, but the id comes from the feature itself rather than its
        // properties, and a missing effective time leaves the time empty.
        JSONObject root = new JSONObject(json);
        JSONArray features = root.optJSONArray("features");
        List<FeedItem> out = new ArrayList<>();
        if (features == null) return out;
        for (int i=0;i<features.length();i++){
            JSONObject f = features.getJSONObject(i);
            JSONObject p = f.optJSONObject("properties");
            if (p==null) continue;
            String id = f.optString("id", "metno|"+i);
            String title = p.optString("headline", p.optString("event","Alert"));
            String time = p.optString("effective","");
            String desc = p.optString("description","");
            int sev = mapSeverityWord(p.optString("severity",""), null, "NO");
            out.add(new FeedItem(id, title, time, desc, sev, true, "MET-NO"));
        }
        return out;
    }

    // GB ArcGIS JSON (Met Office live severe weather warnings)
    private List<FeedItem> parseGbArcGis(String json) throws Exception {
        // Reads ArcGIS "features", each with an "attributes" object. The id joins OBJECTID (or
        // GlobalID) with StartTime, so the same object at different start times yields different
        // ids.
        JSONObject root = new JSONObject(json);
        JSONArray feats = root.optJSONArray("features");
        List<FeedItem> out = new ArrayList<>();
        if (feats == null) return out;
        for (int i=0;i<feats.length();i++){
            JSONObject fel = feats.getJSONObject(i);
            JSONObject attr = fel.optJSONObject("attributes");
            if (attr == null) continue;
            String id    = "gb|" + attr.optString("OBJECTID", attr.optString("GlobalID","")) + "|" + attr.optString("StartTime","");
            String title = attr.optString("Headline", attr.optString("WarningType","Warning"));
            String time  = attr.optString("StartTime","");
            String desc  = attr.optString("Description","");
            String level = attr.optString("WarningLevel", "");
            // An empty word forces the level path: a numeric WarningLevel n becomes n+1, e.g. 2
            // gives 3, while colour text such as "Yellow" is mapped by name to 2.
            int sev      = mapSeverityWord("", level, "GB");
            out.add(new FeedItem(id, title, time, desc, sev, true, "GB-MetOffice"));
        }
        return out;
    }

    // SMHI JSON
    private List<FeedItem> parseSmhi(String json, double lat, double lon, String admin, String subAdmin) throws Exception {
        // Reads the top-level "warning" array. Relevance is first an admin-name match on
        // description plus title, then, only if that fails, a 50 km radius test against any
        // coordinates found on the warning.
        JSONObject root = new JSONObject(json);
        JSONArray warnings = root.optJSONArray("warning");
        List<FeedItem> out = new ArrayList<>();
        if (warnings == null) return out;
        for (int i = 0; i < warnings.length(); i++) {
            JSONObject o = warnings.getJSONObject(i);
            String id = o.optString("id", o.optString("identifier", "smhi|" + i));
            String title = o.optString("headline", o.optString("event", "Warning"));
            String time = o.optString("issueTime", "");
            String desc = o.optString("description", "");
            int sev = mapSeverityWord(o.optString("severity", ""), null, "SE");

            // Try admin name match
            boolean applies = nameMatches(desc + " " + title, admin, subAdmin);

            // If still false, try to use any lat/lon present in the payload
            if (!applies) {
                // NaN marks a missing coordinate; optDouble itself returns NaN for absent or
                // non-numeric values, so the has checks only skip lookups.
                double olat = Double.NaN, olon = Double.NaN;
                try {
                    if (o.has("lat")) olat = o.optDouble("lat");
                } catch (Throwable ignored) {}
                try {
                    if (o.has("lon")) olon = o.optDouble("lon");
                } catch (Throwable ignored) {}
                try {
                    if (Double.isNaN(olat) && o.has("latitude")) olat = o.optDouble("latitude");
                } catch (Throwable ignored) {}
                try {
                    if (Double.isNaN(olon) && o.has("longitude")) olon = o.optDouble("longitude");
                } catch (Throwable ignored) {}
                // GeoJSON styles
                try {
                    // The geometry is consulted only while either coordinate is still missing, and
                    // only a Point type; its [lon, lat] order is swapped into olat and olon.
                    if ((Double.isNaN(olat) || Double.isNaN(olon)) && o.has("geometry")) {
                        JSONObject geom = o.optJSONObject("geometry");
                        if (geom != null && "Point".equalsIgnoreCase(geom.optString("type", ""))) {
                            JSONArray coords = geom.optJSONArray("coordinates");
                            if (coords != null && coords.length() >= 2) {
                                olon = coords.optDouble(0, Double.NaN); // GeoJSON = [lon, lat]
                                olat = coords.optDouble(1, Double.NaN);
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                // Without both coordinates applies stays false. Example: a warning point 30 km
                // away gives true, one 60 km away gives false.
                if (!Double.isNaN(olat) && !Double.isNaN(olon)) {
                    applies = (haversineKm(lat, lon, olat, olon) < 50.0);
                }
            }

            out.add(new FeedItem(id, title, time, desc, sev, applies, "SE-SMHI"));
        }
        return out;
    }


    // IPMA JSON (uses coords map to evaluate border radius)
    private List<FeedItem> parseIpma(String json, double lat, double lon, String admin, String subAdmin) throws Exception {
        // Parses a top-level JSON array of warnings. The id joins area, awareness type and start
        // time with "|". Relevance is a name match on description, title and area id, then a 50 km
        // radius test against that area's points from the IPMA table.
        JSONArray arr = new JSONArray(json);
        List<FeedItem> out = new ArrayList<>();

        for (int i=0;i<arr.length();i++){
            JSONObject o = arr.getJSONObject(i);
            String idAreas = o.optString("idAreaAviso","");
            String id = idAreas+"|"+o.optString("awarenessTypeID","")+"|"+o.optString("startTime","");
            String title = o.optString("awarenessTypeName","Warning");
            String time = o.optString("startTime","");
            String desc = o.optString("text","");
            String ipmaSev = o.optString("awarenessLevelID","");
            // The level is passed both as the word and as the tag, so colour words decide it, e.g.
            // "yellow" gives 2 and "orange" gives 3. Any other non-empty value returns 0 from the
            // word checks before the numeric fallback is reached.
            int sev = mapSeverityWord(ipmaSev, ipmaSev /* pass word for named check */, "PT");

            // District string match fallback
            boolean applies = nameMatches(desc + " " + title + " " + o.optString("idAreaAviso",""), admin, subAdmin);

            // If not matched by name and we have district geometry table, test radius
            if (!applies) {
                // The first lookup may trigger a blocking download of the area table on this
                // thread. An unknown or blank id gives an empty list, so applies stays false.
                List<double[]> poly = getIpmaAreaPoints(o.optString("idAreaAviso",""));
                for (double[] p : poly) {
                    if (haversineKm(lat, lon, p[0], p[1]) < 50.0) { applies = true; break; }
                }
            }

            out.add(new FeedItem(id, title, time, desc, sev, applies, "PT-IPMA"));
        }
        return out;
    }

    // Generic KNMI file: try JSON → XML → TXT
    private List<FeedItem> parseKnmiGenericFile(String body, double lat, double lon, String admin, String subAdmin) {
// JSON?
        List<FeedItem> out = new ArrayList<>();
        // Detects the format from the first non-space character: "{" tries parseKnmiJson, "<"
        // tries the CAP/RSS parser, and anything else, or a failed attempt, falls through to
        // line-by-line text. A blank body returns an empty list.
        if (!isEmpty(body)) {
            String trimmed = body.trim();
            if (trimmed.startsWith("{")) {
                try {
                    out.addAll(parseKnmiJson(trimmed, lat, lon));
                    return out;

                } catch (Exception ignored) {
                }
            }
// XML?
            if (trimmed.startsWith("<")) {
                try {
                    out.addAll(parseRssAtomCap(body, "NL", lat, lon, admin, subAdmin));
                    return out;
                } catch (Exception ignored) {
                }
            }
// TXT?
            String[] lines = body.split("\n");
            int c = 0;
            // Text mode keeps at most the first 10 non-empty lines. Ids use the raw line index, so
            // skipped blank lines leave gaps, e.g. knmi|0 then knmi|2.
            for (int i = 0; i < lines.length && c < 10; i++) {
                String line = lines[i].trim();
                if (line.isEmpty()) continue;
                boolean applies = nameMatches(line, admin, subAdmin);
                // The line is non-empty here, so only its words decide severity, e.g. a line
                // containing "orange" gives 3 and one with no colour or CAP word gives 0.
                int sev = mapSeverityWord(line, null, "NL");
                out.add(new FeedItem("knmi|" + i, line, "", line, sev, applies, "NL-KNMI"));
                c++;
            }
        }
        return out;
    }

    /**
     * Reads a "warnings" array. The title falls back from headline_en to description_en, then
     * phenomenon, then "(no title)", and the numeric level is clamped, e.g. 6 becomes 4.
     */
    private List<FeedItem> parseKnmiJson(String json, double lat, double lon) throws Exception {
        List<FeedItem> out = new ArrayList<>();
        JSONObject root = new JSONObject(json);
        JSONArray warnings = root.optJSONArray("warnings");
        if (warnings == null) return out;

        for (int i = 0; i < warnings.length(); i++) {
            JSONObject w = warnings.optJSONObject(i);
            if (w == null) continue;
            String id = w.optString("published_warning_uuid", "knmi|" + i);
            String title = w.optString("headline_en", "");
            String desc = w.optString("description_en", "");
            if (isEmpty(title) && !isEmpty(desc)) title = desc;
            if (isEmpty(title)) title = w.optString("phenomenon", "(no title)");
            String onset = w.optString("onset", "");
            int level = w.optInt("level", 0);
            String sev = String.valueOf(clamp(level));

            // polygon (GeoJSON-like). We’ll do a light radius test if outer ring present.
            List<double[]> poly = new ArrayList<>();
            JSONObject area = w.optJSONObject("area");
            if (area != null) {
                // area.coordinates is read as a GeoJSON polygon: only the first, outer ring is
                // used, and each [lon, lat] pair is flipped into [lat, lon] as pointInPolygon and
                // haversineKm expect.
                JSONArray coords = area.optJSONArray("coordinates");
                if (coords != null && coords.length() > 0) {
                    JSONArray ring = coords.optJSONArray(0); // exterior ring
                    if (ring != null) {
                        for (int j = 0; j < ring.length(); j++) {
                            JSONArray pt = ring.optJSONArray(j);
                            if (pt != null && pt.length() >= 2) {
                                // getDouble throws on a non-numeric value, failing the whole JSON
                                // parse, and parseKnmiGenericFile then falls back to text mode.
                                double lon2 = pt.getDouble(0);
                                double lat2 = pt.getDouble(1);
                                poly.add(new double[]{lat2, lon2});
                            }
                        }
                    }
                }
            }

            // With fewer than 3 points, such as no area at all, the warning never applies.
            boolean applies = false;
            if (poly.size() >= 3) {
                // true spatial test: is your point inside the warning polygon?
                applies = pointInPolygon(lon, lat, poly);

                // fallback (if you want some “close” tolerance): within 100 km of your point
                if (!applies) {
                    for (double[] p : poly) {
                        // The tolerance here is 100 km of any vertex, twice the 50 km used for
                        // SMHI and IPMA.
                        if (haversineKm(lat, lon, p[0], p[1]) < 100.0) {
                            applies = true;
                            break;
                        }
                    }
                }
            }

            out.add(new FeedItem(id, title, onset, desc, Integer.parseInt(sev), applies, "NL-KNMI"));
        }

        return out;
    }


    // CAP/GeoRSS/Atom
    private List<FeedItem> parseRssAtomCap(String xml, String srcTag, double lat, double lon, String admin, String subAdmin) throws Exception {
        // Makes a single streaming pass. An opening item, entry or alert tag starts a record and
        // clears every collected field, matching child tags fill those fields, and the closing tag
        // turns them into a FeedItem. Tags are matched case-insensitively by local name or
        // prefix:name, and tags outside a record, such as a channel title, are ignored.
        List<FeedItem> out = new ArrayList<>();
        XmlPullParserFactory f = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getPrefix return e.g. "cap" for cap:severity, which the q name
        // below relies on.
        f.setNamespaceAware(true);
        XmlPullParser p = f.newPullParser();
        p.setInput(new StringReader(xml));

        int ev = p.getEventType();
        boolean inItem = false;
        String id=null,title=null,time=null,desc=null,sevWord=null,severityLevel=null,areaDesc=null,polyStr=null;
        List<double[]> polyPts = null;

        // Parse RSS 'item', Atom 'entry' and CAP 'alert'
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = p.getName();
                String ns = p.getPrefix();
                // Example: <cap:headline> gives tag "headline" and q "cap:headline"; with no
                // prefix, q equals tag.
                String q = ns!=null && !ns.isEmpty() ? (ns+":"+tag) : tag;

                if (eq(tag,"item") || eq(tag,"entry") || eq(tag,"alert")) {
                    // A fresh polygon list per record keeps points from one record out of the
                    // next.
                    inItem = true; id=title=time=desc=sevWord=severityLevel=areaDesc=null; polyStr=null; polyPts=new ArrayList<>();
                } else if (inItem) {
                    // Each field is overwritten, so the last matching child wins, e.g. a record
                    // with several title or time tags keeps the final one.
                    if (eq(tag,"id") || eq(tag,"guid") || eq(q,"cap:identifier")) { id = nextText(p); }
                    else if (eq(tag,"title") || eq(q,"cap:headline")) { title = nextText(p); }
                    else if (eq(tag,"updated") || eq(tag,"pubDate") || eq(tag,"effective") || eq(tag,"sent")) { time = nextText(p); }
                    else if (eq(tag,"description") || eq(tag,"summary") || eq(q,"cap:description")) { desc = nextText(p); }
                    else if (eq(tag,"severity") || eq(q,"cap:severity")) { sevWord = nextText(p); } // Minor/Moderate/Severe/Extreme
                    else if (eq(tag,"awareness_level") || eq(q,"meteoalarm:awareness_level")) { // e.g. "1; Green; Minor"
                        // Example: "1; Green; Minor" sets severityLevel to "1" and, only if no
                        // severity word was seen yet, sevWord to "Green", which maps to 1.
                        String v = nextText(p); if (v!=null) {
                            String[] parts = v.split(";");
                            if (parts.length>0) { severityLevel = parts[0].trim(); }
                            if (parts.length>1 && (sevWord==null || sevWord.isEmpty())) { sevWord = parts[1].trim(); }
                        }
                    }
                    else if (eq(tag,"areaDesc") || eq(q,"cap:areaDesc")) { areaDesc = nextText(p); }
                    else if (eq(tag,"polygon") || eq(q,"cap:polygon")) {
                        // parseCapPolygon returns null for fewer than 3 valid points, so such
                        // polygons add nothing. Several polygon tags in one record are merged into
                        // a single point list.
                        polyStr = nextText(p); // "lat,lon lat,lon ..."
                        List<double[]> pts = parseCapPolygon(polyStr);
                        if (pts != null) polyPts.addAll(pts);
                    }
                }
            } else if (ev == XmlPullParser.END_TAG) {
                String tag = p.getName();
                // Any closing item, entry or alert emits an item, so nested ones each produce
                // their own; inItem turns false until the next opening tag.
                if (eq(tag,"item") || eq(tag,"entry") || eq(tag,"alert")) {
                    inItem = false;
                    // The id falls back to the title, then to "item#" plus the current count, e.g.
                    // the third item with neither gives item#2.
                    String rid    = nz(id, nz(title, "item#"+out.size()));
                    String rtitle = nz(title, "(no title)");
                    String rtime  = nz(time, "");
                    String rdesc  = nz(desc, "");

                    String sevText = nz(sevWord, "");
                    // The word is tried first; severityLevel from awareness_level is used only
                    // when no word was found.
                    int sev = mapSeverityWord(sevText, severityLevel, srcTag);


                    boolean applies = false;

                    // Prefer polygon inclusion
                    if (polyPts != null && polyPts.size() >= 3) {
                        // Polygon containment is tested first; note the argument order is lon,
                        // then lat.
                        applies = pointInPolygon(lon, lat, polyPts);
                    }

                    // If no polygon match, try areaDesc/district/municipality names
                    if (!applies && !isEmpty(areaDesc)) {
                        // Name matching runs only when areaDesc is non-blank, but then searches
                        // areaDesc, description and title together.
                        applies = nameMatches(areaDesc + " " + rdesc + " " + rtitle, admin, subAdmin);
                    }

                    // If still false, accept any polygon point within 100 km
                    if (!applies && polyPts != null && !polyPts.isEmpty()) {
                        for (double[] pt : polyPts) {
                            // Last resort: any vertex of the merged polygon within 100 km of the
                            // point marks the item as relevant.
                            if (haversineKm(lat, lon, pt[0], pt[1]) < 100.0) { applies = true; break; }
                        }
                    }
                    //AUSTRALIA
                    if (srcTag.startsWith("AU:")) {
                        // For Australian feeds only, a severity of 0 with "severe" anywhere in the
                        // title is raised to 3; non-zero severities and other sources are left as
                        // mapped.
                        int fixSev = sev;
                        // If level text in title contains “Severe”, bump to 3 if still 0
                        if ((fixSev == 0) && rtitle.toLowerCase(Locale.ROOT).contains("severe")) fixSev = 3;
                        out.add(new FeedItem(rid.trim(), rtitle.trim(), rtime, rdesc, fixSev, applies, srcTag));
                    } else {
                        out.add(new FeedItem(rid.trim(), rtitle.trim(), rtime, rdesc, sev, applies, srcTag));
                    }
                }
            }
            // After nextText the parser rests on the child's end tag, so next() moves on without
            // losing the following sibling.
            ev = p.next();
        }
        return out;
    }

    // ===== IPMA district centroids loader =====
    private void ensureIpmaAreasLoaded() {
        // Double-checked lazy load using the volatile flag and a lock on ipmaAreas; the blocking
        // download runs on the calling thread. The flag is set only after a parse completes, so an
        // HTTP failure, a null body, an unparseable reply or any thrown error leave it false and
        // the next call downloads again.
        if (ipmaAreasLoaded) return;

        synchronized (ipmaAreas) {
            if (ipmaAreasLoaded) return;

            try {
                Request req = new Request.Builder()
                        .url(IPMA_DISTRICTS_ISLANDS)
                        .header("User-Agent", "alerts-demo/1.0")
                        .build();

                try (Response resp = client.newCall(req).execute()) {
                    if (!resp.isSuccessful()) {
                        Log.v("IPMA_AREAS", "HTTP failed: " + resp.code());
                        return;
                    }

                    String body = resp.body() != null ? resp.body().string() : null;
                    if (body == null) {
                        Log.v("IPMA_AREAS", "HTTP failed: " + resp.code());
                        return;
                    }

                    JSONArray arr = null;

                    // Response looks like: [ {...}, {...} ]
                    try {
                        // Accepts either a bare array or an object with a "data" array; if the
                        // object parse also throws, the outer handler swallows it.
                        arr = new JSONArray(body);
                    } catch (Throwable ignored) {
                        arr = new JSONObject(body).optJSONArray("data");
                    }
                    if (arr == null) {
                        return;
                    }

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;

                        // Rows missing any of the three fields are skipped, and a row whose
                        // coordinates fail to parse is dropped on its own without stopping the
                        // loop.
                        String id  = o.optString("idAreaAviso", null);
                        String latS = o.optString("latitude", null);
                        String lonS = o.optString("longitude", null);
                        if (id == null || latS == null || lonS == null) continue;

                        try {
                            double latv = Double.parseDouble(latS);
                            double lonv = Double.parseDouble(lonS);
                            // computeIfAbsent appends, so several rows sharing one id give that
                            // area several points for the radius test.
                            ipmaAreas.computeIfAbsent(id, k -> new ArrayList<>()).add(new double[]{latv, lonv});
                        } catch (Throwable ignored) {}
                    }

                    ipmaAreasLoaded = true;
                    Log.v("IPMA_AREAS", "Loaded points for " + ipmaAreas.size()+ " areas");
                }
            } catch (Throwable ignored) {
                // keep defaults; we will fall back to name matching
            }
        }
    }

    /**
     * A blank id returns early without triggering the table download. Otherwise the list stored in
     * the map is returned as is, and callers only read it.
     */
    private List<double[]> getIpmaAreaPoints(String idAreaAviso) {
        if (idAreaAviso == null || idAreaAviso.trim().isEmpty()) {
            return Collections.emptyList();
        }
        ensureIpmaAreasLoaded();
        List<double[]> pts = ipmaAreas.get(idAreaAviso);
        return (pts != null) ? pts : Collections.emptyList();
    }



    // ===== Utils: precise point-in-polygon (lat/lon in degrees) =====
    private static boolean pointInPolygon(double lon, double lat, List<double[]> polyLatLon){
        // Ray casting on lon/lat
        boolean inside = false;
        // Even-odd ray casting on degrees treated as planar. For each edge (i, j) that straddles
        // the point's latitude, inside flips when the edge crosses east of the point, and j=i++
        // closes the ring from the last vertex back to the first. The 1e-12 keeps the division
        // finite. Example: a square with corners (0,0), (0,1), (1,1), (1,0) as [lat, lon] and a
        // point at lat 0.5, lon 0.5: only the edge from (0,1) to (1,1) crosses east, at lon 1, so
        // there is one flip and the point is inside.
        for (int i=0, j=polyLatLon.size()-1; i<polyLatLon.size(); j=i++){
            double lati = polyLatLon.get(i)[0], loni = polyLatLon.get(i)[1];
            double latj = polyLatLon.get(j)[0], lonj = polyLatLon.get(j)[1];
            boolean intersect = ((lati > lat) != (latj > lat)) &&
                    (lon < (lonj - loni) * (lat - lati) / (latj - lati + 1e-12) + loni);
            if (intersect) inside = !inside;
        }
        return inside;
    }

    // Parse CAP polygon text "lat,lon lat,lon ..."
    private static List<double[]> parseCapPolygon(String s){
        // Splits on whitespace into "lat,lon" pairs, dropping tokens without exactly one comma or
        // with unparsable numbers. Example: "10,20 11,20 11,21 10,20" gives four points, while
        // "10,20 11,20" gives null because fewer than 3 survive.
        if (isEmpty(s)) return null;
        // Split by whitespace
        String[] parts = s.trim().split("\\s+");
        List<double[]> out = new ArrayList<>();
        for (String pp : parts){
            String[] ll = pp.split(",");
            if (ll.length==2) {
                try { out.add(new double[]{ Double.parseDouble(ll[0]), Double.parseDouble(ll[1]) }); }
                catch (Exception ignored){}
            }
        }
        return out.size()>=3 ? out : null;
    }

    // Name matching (admin + subAdmin)
    private static boolean nameMatches(String hay, String admin, String subAdmin){
        // Case-insensitive substring test of admin, then subAdmin, against the text; blank names
        // are skipped. Example: admin "Lisboa" matches "Aviso amarelo para Lisboa".
        if (isEmpty(hay)) return false;
        String h = hay.toLowerCase(Locale.ROOT);

        if (!isEmpty(admin) && h.contains(admin.toLowerCase(Locale.ROOT))) return true;
        return !isEmpty(subAdmin) && h.contains(subAdmin.toLowerCase(Locale.ROOT));
    }

    // Map text/number to 0..4
    private static int mapSeverityWord(String word, String awarenessTag, String srcTag){
        // Word checks come first, ordered from most to least severe, so a word containing both
        // "severe" and "moderate" gives 3. "red" must be a whole word, while the others match
        // anywhere. A non-empty word that matches nothing returns 0 at once, so awarenessTag is
        // consulted only when the word is blank.
        String w = word==null? "" : word.trim().toLowerCase(Locale.ROOT);
        if (w.toLowerCase().contains("extreme") || w.matches("(?s).*\\bred\\b.*")) return 4;
        if (w.toLowerCase().contains("severe") || w.toLowerCase().contains("orange")) return 3;
        if (w.toLowerCase().contains("moderate") || w.toLowerCase().contains("yellow")) return 2;
        if (w.toLowerCase().contains("minor") || w.toLowerCase().contains("green")) return 1;
        if (!w.isEmpty()) return 0;

        // numeric level fallback
        int lvlNum = -1;
        if (awarenessTag != null) {
            // The tag is first read as an integer; if that fails, its text is checked below for
            // colour names in English and Portuguese and for CAP severity words.
            try { lvlNum = Integer.parseInt(awarenessTag.trim()); } catch (Exception ignored) {}
        }
        if (lvlNum == -1 && awarenessTag != null) {
            String t = awarenessTag.trim().toLowerCase(Locale.ROOT);
            if (t.contains("red") || t.contains("vermelho") || t.contains("extreme")) return 4;
            if (t.contains("orange") || t.contains("laranja") || t.contains("severe")) return 3;
            if (t.contains("yellow") || t.contains("amarelo") || t.contains("moderate")) return 2;
            if (t.contains("green") || t.contains("verde") || t.contains("minor")) return 1;
        }
        // GB levels shift up by one, e.g. 2 becomes 3; a parsed level of 4 would give 5, which is
        // clamped to 4.
        if ("GB".equals(srcTag) && lvlNum >= 0) return clamp(lvlNum + 1);
        // Every tag other than GB ends in clamp(lvlNum), e.g. "7" gives 4. A parsed negative
        // number skips both the text check and these branches and falls to 0.
        if ("PT".equals(srcTag) && lvlNum >= 0) return clamp(lvlNum);
        if ("DK".equals(srcTag) && lvlNum >= 0) return clamp(lvlNum);
        if (srcTag != null && srcTag.startsWith("AU:") && lvlNum >= 0) return clamp(lvlNum);
        if ("NL".equals(srcTag) && lvlNum >= 0) return clamp(lvlNum);
        if ("ES".equals(srcTag) && lvlNum >= 0) return clamp(lvlNum);
        if (lvlNum >= 0) return clamp(lvlNum);

        return 0;
    }

    /**
     * Same bounds as the FeedItem constructor; used for numeric levels and KNMI levels.
     */
    private static int clamp(int v){ return Math.max(0, Math.min(4, v)); }
    /**
     * Null-safe only for the first argument, which is always a tag name in this class.
     */
    private static boolean eq(String a, String b){ return a!=null && a.equalsIgnoreCase(b); }
    /**
     * XmlPullParser.nextText reads text-only content and leaves the parser on the element's end
     * tag. Any exception, such as markup nested inside the element, becomes an empty string
     * instead of aborting the feed.
     */
    private static String nextText(XmlPullParser p){
        try { return p.nextText(); } catch (Exception e){ return ""; }
    }
    /**
     * Blank or null gives the default; any other value is returned untrimmed.
     */
    private static String nz(String s, String def){ return (s==null || s.trim().isEmpty())? def : s; }
    /**
     * Whitespace-only strings count as empty, so a key or name made only of spaces is treated as
     * missing.
     */
    private static boolean isEmpty(String s){ return s==null || s.trim().isEmpty(); }

    // Haversine distance (km)
    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        // Only the second point is checked against the 9000 marker, matching how fetch passes the
        // stored point last. R is the mean Earth radius in km. Example: (0,0) to (0,1) gives a =
        // sin²(0.5°) ≈ 7.615e-5, c ≈ 0.017453 rad, and about 111.19 km.
        if (lat2 > 9000 || lon2 > 9000) return Double.MAX_VALUE; // guard sentinel
        double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c;
    }
}
