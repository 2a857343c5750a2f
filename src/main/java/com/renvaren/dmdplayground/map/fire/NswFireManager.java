/*
 * Fetches two NSW RFS open-data feeds, a major-incidents GeoJSON and a fire-danger-district XML,
 * on one background thread and keeps the parsed incidents and districts in lists guarded by the
 * instance lock. Refresh is the single fetch path: it returns early while the data is under 15
 * minutes old, and loadIncidents and loadBriefing both call it before copying or summarising the
 * lists, then post the result to the main thread. The briefing counts districts by danger level
 * and fire ban and finds the incident nearest to a map position. Settings live in one
 * SharedPreferences file under keys scoped to the active profile.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NSW fire data + startup-brief logic. Fetches NSW RFS open data
 * (major incidents GeoJSON + fire danger districts XML) on a background
 * thread, caches for 15 min, and computes the startup briefing.
 *
 * The briefing is gated by the master switch and by a lat/lon bounding box.
 */
public class NswFireManager {

    private static final String TAG = "NswFire";

    private static final String URL_INCIDENTS =
            "https://www.rfs.nsw.gov.au/feeds/majorIncidents.json";
    private static final String URL_DISTRICTS =
            "https://www.rfs.nsw.gov.au/feeds/fdrToban.xml";

    /**
     * 15 × 60 × 1000 = 900000 ms. isCacheValid compares this against the time since lastFetchTime.
     */
    private static final long CACHE_MS = 15 * 60 * 1000L;

    // Rough NSW bounding box (for auto-enable + region gate).
    private static final double N_LAT = -28.1, S_LAT = -37.6;
    /**
     * Latitudes are negative, so S_LAT is the lower bound: -33.9 lies inside the box, while -27.5
     * is north of it.
     */
    private static final double W_LON = 140.9, E_LON = 153.7;

    public static class Incident {
        public String title, category, type, status, size, councilArea;
        public double lat, lon;
        /**
         * Set by levelForCategory from the category text, and turned into a map colour by
         * colorForLevel.
         */
        public int level; // 0 other, 1 adv, 2 watch, 3 emergency
        /** Polygon rings ([lon,lat,lon,lat,...]); null when the geometry has none. */
        public List<double[]> polygons;
    }

    public static class District {
        public String name;
        public String dangerLevel;   // e.g. "HIGH", "EXTREME", "CATASTROPHIC"
        public boolean fireBanToday;
    }

    /** Startup briefing result. */
    public static class Briefing {
        public boolean inRegion;
        public boolean masterEnabled;
        public boolean hasData;                      // network ok + fetched
        public int severeCount;                      // EXTREME/CATASTROPHIC districts
        public int highCount;                        // HIGH districts
        public int fireBanCount;                     // districts under fire ban
        public boolean hasCatastrophe;               // any CATASTROPHIC
        public final List<String> alertDistricts = new ArrayList<>();
        public final List<String> banDistricts = new ArrayList<>();
        public int incidentCount;                    // all loaded incidents
        public String nearestTitle;                  // nearest fire (if any)
        public String nearestCategory;
        public double nearestDistanceKm;
        public int total() { return severeCount + highCount; }
    }

    public interface BriefingCallback { void onBriefing(Briefing b); }
    public interface IncidentsCallback { void onLoaded(List<Incident> incidents); }

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With a single worker, refreshes started by loadIncidents and loadBriefing run one after
     * another, never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Both lists are changed only inside synchronized(this). Callers of loadIncidents get a copy,
     * not the list itself.
     */
    public final List<Incident> incidents = new ArrayList<>();
    public final List<District> districts = new ArrayList<>();
    /**
     * Starts at 0, so the first isCacheValid check finds the data stale.
     */
    public long lastFetchTime = 0;
    public boolean fetchFailed = false;

    public NswFireManager(Context context) {
        // The application context is kept, not the caller's, and the prefs file is opened once
        // here.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("nsw_fire", Context.MODE_PRIVATE);
    }

    // --- enable/settings ---

    // ---- per-profile preferences ------------------------------------
    // Every getter/setter resolves the key through the active profile on
    // each access, so a profile switch changes the settings in place.
    public final String prefKey(String base) {
        return com.renvaren.dmdplayground.profile.ProfileManager.getInstance(context).scopedActiveKey(base);
    }

    public final boolean getBool(String base, boolean def) {
        return prefs.getBoolean(prefKey(base), def);
    }

    public final void putBool(String base, boolean v) {
        prefs.edit().putBoolean(prefKey(base), v).apply();
    }

    public boolean isMasterEnabled() {
        return getBool("nsw_master_enabled", false);
    }

    public void setMasterEnabled(boolean enabled) {
        putBool("nsw_master_enabled", enabled);
        // Any explicit NSW-block choice counts as the user's decision (blocks
        // the one-shot auto-enable for this profile).
        putBool("nsw_master_auto_done", true);
    }

    public boolean isStartupBriefEnabled() { return getBool("nsw_startup_brief", true); }
    public void setStartupBriefEnabled(boolean enabled) { putBool("nsw_startup_brief", enabled); }

    public boolean isIncidentsMapEnabled() { return getBool("nsw_incidents_map", true); }
    public void setIncidentsMapEnabled(boolean enabled) { putBool("nsw_incidents_map", enabled); }

    /** Stored "don't show again" day for the startup brief. */
    public String getBriefHideDay() {
        // Returns an empty string when nothing is stored. The setter also stores an empty string
        // for null, so the two cases look alike.
        return prefs.getString(prefKey("nsw_brief_hide_day"), "");
    }
    public void setBriefHideDay(String localDay) {
        prefs.edit().putString(prefKey("nsw_brief_hide_day"), localDay == null ? "" : localDay).apply();
    }

    /**
     * One-shot auto-enable per profile: the first time a location inside NSW is
     * seen, the master switch is turned on if no value is stored for it yet.
     * Returns true only when it was turned on here.
     */
    public boolean autoEnableIfInside(double lat, double lon) {
        // A call made outside the box writes nothing, so a later call from inside NSW can still
        // enable the switch. Inside the box with a stored false, the stored value stands, the flag
        // is still set, and false is returned.
        if (getBool("nsw_master_auto_done", false)) return false; // already decided
        if (!isInNsw(lat, lon)) return false;                     // try again later
        boolean wasUnset = !prefs.contains(prefKey("nsw_master_enabled"));
        if (wasUnset) putBool("nsw_master_enabled", true);
        putBool("nsw_master_auto_done", true);
        return wasUnset;
    }

    public static boolean isInNsw(double lat, double lon) {
        return lat >= S_LAT && lat <= N_LAT && lon >= W_LON && lon <= E_LON;
    }

    // --- background work ---

    public void loadIncidents(final IncidentsCallback callback) {
        // Refresh runs first. The copy is then taken under the lock so a later parse cannot change
        // the list the callback holds. After a failed fetch, the callback still gets whatever
        // incidents are held, which may be stale or empty.
        executor.execute(() -> {
            refresh(true);
            final List<Incident> snapshot;
            synchronized (this) { snapshot = new ArrayList<>(incidents); }
            mainHandler.post(() -> callback.onLoaded(snapshot));
        });
    }

    public void loadBriefing(final double mapLat, final double mapLon, final BriefingCallback callback) {
        executor.execute(() -> {
            // Every field starts at false, zero or null and keeps that value when the map is
            // outside NSW or the master switch is off; in that case no fetch is made. The callback
            // is posted even after an exception, so it always runs exactly once.
            Briefing b = new Briefing();
            try {
                b.inRegion = isInNsw(mapLat, mapLon);
                b.masterEnabled = isMasterEnabled();
                if (b.inRegion && b.masterEnabled) {
                    refresh(true);
                    // True only when the last attempt succeeded and at least one of the two lists
                    // holds entries.
                    b.hasData = !fetchFailed && (!districts.isEmpty() || !incidents.isEmpty());
                    synchronized (this) {
                        for (District d : districts) {
                            // Upper-casing makes the match case-insensitive. CATASTROPHIC is
                            // tested before EXTREME, and any level text containing HIGH counts as
                            // high. Districts that match none of these hit continue and are not
                            // added to alertDistricts.
                            String dl = d.dangerLevel == null ? "" : d.dangerLevel.toUpperCase();
                            if (dl.contains("CATASTROPHIC")) {
                                b.severeCount++;
                                b.hasCatastrophe = true;
                            } else if (dl.contains("EXTREME")) {
                                b.severeCount++;
                            } else if (dl.contains("HIGH")) {
                                b.highCount++;
                            } else {
                                continue;
                            }
                            if (d.name != null) b.alertDistricts.add(d.name);
                        }
                        // Fire bans are counted separately from danger level, so a district can
                        // appear in both name lists.
                        for (District d : districts) {
                            if (d.fireBanToday) {
                                b.fireBanCount++;
                                if (d.name != null) b.banDistricts.add(d.name);
                            }
                        }
                        b.incidentCount = incidents.size();
                        // The first incident always sets the nearest entry because nearestTitle
                        // starts null, and on equal distances the earlier incident is kept. With
                        // no incidents, nearestTitle stays null and nearestDistanceKm stays 0.
                        for (Incident in : incidents) {
                            double km = distanceKm(mapLat, mapLon, in.lat, in.lon);
                            if (b.nearestTitle == null || km < b.nearestDistanceKm) {
                                b.nearestDistanceKm = km;
                                b.nearestTitle = in.title;
                                b.nearestCategory = in.category;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "briefing failed: " + e.getMessage());
            }
            mainHandler.post(() -> callback.onBriefing(b));
        });
    }

    /**
     * After this, further load calls are rejected by the executor with a
     * RejectedExecutionException.
     */
    public void shutdown() { executor.shutdownNow(); }

    // --- fetch + parse (background thread) ---

    public final void refresh(boolean forceIfStale) {
        // When forceIfStale is false, this returns without fetching whether the cache is valid or
        // not. Both callers here pass true.
        synchronized (this) { if (isCacheValid()) return; }
        if (!forceIfStale) return;

        // Only one thread fetches at a time; others wait and reuse the result.
        synchronized (fetchLock) {
            // Re-check: a previous holder may have just refreshed.
            synchronized (this) { if (isCacheValid()) return; }
            String incJson;
            String distXml;
            try {
                // Both downloads must succeed before anything is parsed; if either fails, the
                // lists are left untouched. Setting fetchFailed makes isCacheValid false, so the
                // next call retries. The downloads run outside the instance lock, so readers are
                // not blocked during the 20-second timeouts.
                incJson = new String(download(URL_INCIDENTS), "UTF-8");
                distXml = new String(download(URL_DISTRICTS), "UTF-8");
            } catch (Exception e) {
                synchronized (this) { fetchFailed = true; }
                Log.w(TAG, "NSW fetch failed: " + e.getMessage());
                return;
            }
            synchronized (this) {
                // parseIncidents clears the list before it starts, so this copy lets a parse
                // failure put back the previous incidents.
                List<Incident> previousIncidents = new ArrayList<>(incidents);
                try {
                    parseIncidents(incJson);
                    parseDistricts(distXml);
                    // The timestamp moves only on success, so a failed parse does not extend the
                    // cache life.
                    lastFetchTime = System.currentTimeMillis();
                    fetchFailed = false;
                    Log.i(TAG, "loaded: " + incidents.size() + " incidents, " + districts.size() + " districts");
                } catch (Exception e) {
                    incidents.clear();
                    incidents.addAll(previousIncidents);
                    fetchFailed = true;
                    Log.w(TAG, "NSW parse failed: " + e.getMessage());
                }
            }
        }
    }

    public final Object fetchLock = new Object();

    /**
     * All three conditions must hold: at least one incident, data under 15 minutes old, and a
     * successful last attempt. With zero incidents the cache never counts as valid, so every
     * refresh downloads again.
     */
    public final boolean isCacheValid() {
        return !incidents.isEmpty()
                && (System.currentTimeMillis() - lastFetchTime < CACHE_MS)
                && !fetchFailed;
    }

    /**
     * The caller must hold the instance lock. The list is cleared first, and a JSONException is
     * thrown when the root is not valid JSON or a feature is not an object.
     */
    public final void parseIncidents(String json) throws JSONException {
        incidents.clear();
        JSONObject root = new JSONObject(json);
        JSONArray features = root.optJSONArray("features");
        if (features == null) return;
        for (int i = 0; i < features.length(); i++) {
            JSONObject f = features.getJSONObject(i);
            JSONObject props = f.optJSONObject("properties");
            if (props == null) continue;
            Map<String, String> desc = parseDescription(props.optString("description", ""));
            // Keep only confirmed fires — drop prescribed/planned burns (by
            // category + TYPE, not by title) and anything that is neither a
            // bushfire type nor an advice/watch/emergency category.
            if (!"Yes".equalsIgnoreCase(desc.get("FIRE"))) continue;
            String cat = props.optString("category", "");
            String type = desc.get("TYPE");
            if (isPlannedBurn(cat, type)) continue;
            // A feature is kept if its type is a bushfire or its category has a level from 1 to 3.
            // For example, a non-bushfire type with an "Advice" category is kept, but one whose
            // category names none of advice, watch or emergency is dropped.
            if (!isBushfire(type) && levelForCategory(cat) == 0) continue;
            double[] pt = pointFromGeometry(f.optJSONObject("geometry"));
            // Features without a point location are dropped even when they carry polygons.
            if (pt == null) continue;
            Incident in = new Incident();
            in.lat = pt[0];
            in.lon = pt[1];
            in.title = props.optString("title", "");
            in.category = props.optString("category", "");
            in.level = levelForCategory(in.category);
            in.type = desc.get("TYPE");
            in.status = desc.get("STATUS");
            in.size = desc.get("SIZE");
            in.councilArea = desc.get("COUNCIL AREA");
            // The same geometry is read a second time to gather any polygon outlines.
            in.polygons = parsePolygons(f.optJSONObject("geometry"));
            incidents.add(in);
        }
    }

    public final void parseDistricts(String xml) {
        districts.clear();
        if (xml == null) return;
        // DOTALL lets a block span several lines, and the lazy group stops at the first closing
        // tag. Districts without a Name are skipped below.
        Matcher m = Pattern.compile("<District>(.*?)</District>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            String block = m.group(1);
            District d = new District();
            d.name = extractTag(block, "Name");
            d.dangerLevel = extractTag(block, "DangerLevelToday");
            // A missing tag yields null, which counts as no fire ban.
            d.fireBanToday = "Yes".equalsIgnoreCase(extractTag(block, "FireBanToday"));
            if (d.name != null) districts.add(d);
        }
    }

    // --- helpers ---

    /** ARGB colour for an incident level (1 advice, 2 watch, 3 emergency, else other). */
    public static int colorForLevel(int level) {
        // The ARGB values are written as signed ints. Level 0 and any unlisted level share the
        // last colour.
        if (level == 1) return -340971;
        if (level == 2) return -888548;
        if (level == 3) return -3001046;
        return -6511697;
    }

    /** Levels: 1 advice, 2 watch, 3 emergency, 0 otherwise. */
    public static int levelForCategory(String category) {
        if (category == null) return 0;
        String c = category.toLowerCase();
        // Emergency is checked first, so "Emergency Warning" gives 3 even if watch or advice also
        // appear in the text.
        if (c.contains("emergency")) return 3;
        if (c.contains("watch")) return 2;
        if (c.contains("advice")) return 1;
        return 0;
    }

    /**
     * True for prescribed / planned burns. Matched on the GeoJSON category
     * ("Planned Burn") and the decoded TYPE ("…Hazard Reduction…"/"…Burn Off…"),
     * not the title.
     */
    public static boolean isPlannedBurn(String category, String type) {
        String c = category == null ? "" : category.toLowerCase();
        String t = type == null ? "" : type.toLowerCase();
        // A "Planned Burn" category is enough on its own. Otherwise the type decides: a type
        // containing "Hazard Reduction" returns true.
        if (c.contains("planned burn")) return true;
        return t.contains("hazard reduction") || t.contains("burn off")
                || t.contains("burn back") || t.contains("pile burn");
    }

    /** True when the decoded TYPE names a bush, grass, scrub or forest fire. */
    public static boolean isBushfire(String type) {
        if (type == null) return false;
        String t = type.toLowerCase();
        // Matching is by substring, so "Grass Fire" and "Scrub Fire" both return true.
        return t.contains("bush fire") || t.contains("bushfire") || t.contains("grass fire")
                || t.contains("grassfire") || t.contains("scrub") || t.contains("forest fire");
    }

    /**
     * A key is letters and spaces before a colon, and its value runs lazily up to the next "<br"
     * or the end of the input. "TYPE: Bush Fire <br />STATUS: Going" gives TYPE "Bush Fire" and
     * STATUS "Going".
     */
    public static final Pattern KEY_VALUE_PATTERN =
            Pattern.compile("([A-Z ]+):\\s*(.*?)(?=<br|$)", Pattern.CASE_INSENSITIVE);

    public static Map<String, String> parseDescription(String desc) {
        Map<String, String> map = new HashMap<>();
        if (desc == null) return map;
        Matcher m = KEY_VALUE_PATTERN.matcher(desc);
        while (m.find()) {
            // Keys are upper-cased, and a repeated key overwrites the earlier value.
            map.put(m.group(1).trim().toUpperCase(), m.group(2).trim());
        }
        return map;
    }

    /**
     * Incident location as [lat, lon]: a Point geometry, or the first Point found
     * inside a GeometryCollection; null otherwise.
     */
    public static double[] pointFromGeometry(JSONObject geom) {
        if (geom == null) return null;
        String type = geom.optString("type", "");
        if ("Point".equals(type)) {
            JSONArray c = geom.optJSONArray("coordinates");
            // GeoJSON stores [lon, lat], so the order is swapped here. optDouble yields NaN for
            // non-numeric entries.
            return (c != null && c.length() >= 2) ? new double[]{ c.optDouble(1), c.optDouble(0) } : null;
        }
        if ("GeometryCollection".equals(type)) {
            JSONArray geoms = geom.optJSONArray("geometries");
            if (geoms == null) return null;
            for (int i = 0; i < geoms.length(); i++) {
                // The search is depth-first, so points inside nested collections are found, and
                // the first one wins.
                double[] pt = pointFromGeometry(geoms.optJSONObject(i));
                if (pt != null) return pt;
            }
        }
        return null;
    }

    /** Polygon rings for the map as lon/lat pairs ([lon,lat,...]); null if none. */
    public static List<double[]> parsePolygons(JSONObject geom) {
        List<double[]> out = new ArrayList<>();
        collectPolygons(geom, out);
        // Returns null instead of an empty list, matching the Incident.polygons contract.
        return out.isEmpty() ? null : out;
    }

    public static void collectPolygons(JSONObject geom, List<double[]> out) {
        if (geom == null) return;
        String type = geom.optString("type", "");
        if ("Polygon".equals(type)) {
            addRings(geom.optJSONArray("coordinates"), out);
        } else if ("MultiPolygon".equals(type)) {
            JSONArray polys = geom.optJSONArray("coordinates");
            // The rings of every polygon, holes included, are appended as separate flat arrays.
            if (polys != null) for (int p = 0; p < polys.length(); p++) addRings(polys.optJSONArray(p), out);
        } else if ("GeometryCollection".equals(type)) {
            JSONArray geoms = geom.optJSONArray("geometries");
            if (geoms != null) for (int i = 0; i < geoms.length(); i++) collectPolygons(geoms.optJSONObject(i), out);
        }
    }

    /** Flatten each [lon,lat] ring of a polygon's coordinates to a [lon,lat,...] array. */
    public static void addRings(JSONArray rings, List<double[]> out) {
        if (rings == null) return;
        for (int r = 0; r < rings.length(); r++) {
            JSONArray ring = rings.optJSONArray(r);
            if (ring == null || ring.length() < 4) continue;
            double[] flat = new double[ring.length() * 2];
            int i = 0;
            for (int p = 0; p < ring.length(); p++) {
                JSONArray c = ring.optJSONArray(p);
                if (c == null || c.length() < 2) continue;
                flat[i++] = c.optDouble(0); // lon
                flat[i++] = c.optDouble(1); // lat
            }
            // Malformed coordinates are skipped, so fewer than four valid pairs drops the ring. A
            // 5-point ring with one bad point leaves i = 8, is kept, and is trimmed from 10 to 8
            // values.
            if (i < 8) continue;                 // need at least a triangle (4 coords)
            if (i < flat.length) flat = Arrays.copyOf(flat, i);
            out.add(flat);
        }
    }

    public static String extractTag(String block, String tag) {
        // The tag name is placed into the pattern as is. [^<]* matches only plain text, and only
        // the first occurrence is returned, trimmed.
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(block);
        return m.find() ? m.group(1).trim() : null;
    }

    /** Rough equirectangular distance in km. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0;
        // Longitude differences are scaled by the cosine of the mean latitude. One degree of
        // latitude gives about 111.2 km, and one degree of longitude at 33° gives about 93.3 km.
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return R * Math.sqrt(x * x + y * y);
    }

    public static byte[] download(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // The connect and read timeouts are 20 seconds each, and any response code other than 200
        // throws.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        try {
            if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
            return out.toByteArray();
        } finally {
            // Runs on success and on any thrown error, releasing the connection either way.
            conn.disconnect();
        }
    }
}
