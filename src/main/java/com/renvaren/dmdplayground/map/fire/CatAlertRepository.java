/*
 * Downloads municipal fire-danger levels and closure polygons from ArcGIS query endpoints, caches
 * them for an hour, and tests points and routes against the closures; it also fetches wildfire
 * incident points and Meteoalarm warnings. Each asynchronous entry point queues a task on one
 * single-thread executor, does its network and parsing work there, and posts the result to its
 * callback through a main-looper Handler. ensureLoaded fills the shared cache under
 * synchronized(this), and loadLock keeps fetches to one at a time. It then publishes an immutable
 * closure list that closureNameAt reads without locking. Every preference key is scoped to the
 * active profile, so each profile has its own switches.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and caches the Catalan "Pla Alfa" data from ArcGIS FeatureServers:
 *
 *  - danger level per municipality (FeatureServer/0): field PERIL_M, keyed by CODIMUNI.
 *  - closure zones (FeatureServer/2, returned as GeoJSON in EPSG:4326 lon/lat):
 *    one feature per protected area, named by Espai_prot.
 *
 * Also reads wildfire incidents and Meteoalarm warnings. Network and parse failures
 * are logged; a failed load leaves the earlier cache in place.
 */
public class CatAlertRepository {

    /**
     * Asks only for CODIMUNI and PERIL_M, with no geometry; parseLevels expects the ArcGIS JSON
     * shape features[].attributes.
     */
    private static final String LEVELS_URL = "https://services7.arcgis.com/ZCqVt1fRXwwK6GF4/arcgis/rest/services/Pla_Alfa_Municipal_Avui_FL_alternatiu_VW/FeatureServer/0/query?where=1%3D1&outFields=CODIMUNI,PERIL_M&returnGeometry=false&f=json";
    /**
     * outSR=4326 makes each point geometry's x a longitude and y a latitude, which fetchIncidents
     * relies on when it swaps them into {lat, lon}.
     */
    private static final String WILDFIRE_URL = "https://services7.arcgis.com/ZCqVt1fRXwwK6GF4/arcgis/rest/services/ACTUACIONS_URGENTS_online_PRO_AMB_FASE_VIEW/FeatureServer/0/query?where=1%3D1&outFields=TAL_DESC_ALARMA1&returnGeometry=true&outSR=4326&f=json";
    /**
     * f=geojson returns features with "geometry" and "properties", the shape parseClosures reads;
     * coordinates arrive as [lon, lat].
     */
    private static final String ZONES_URL = "https://services7.arcgis.com/ZCqVt1fRXwwK6GF4/arcgis/rest/services/tancaments_pla_alfa_avui_VW/FeatureServer/2/query?where=1%3D1&outFields=Espai_prot&outSR=4326&f=geojson";
    /**
     * 3,600,000 ms; isCacheFresh compares the time since lastLoadTime against this.
     */
    private static final long TTL_MS = 60L * 60L * 1000L; // refresh the cache hourly

    // Meteoalarm geocodes whose warnings are reported in the briefing.
    public static final Set<String> ALERT_CODES = new HashSet<>(Arrays.asList(
            "ES178", "ES179", "ES180", "ES181", "ES182", "ES183", "ES184", "ES185", "ES186",
            "ES187", "ES188", "ES189", "ES190", "ES191", "ES192", "ES193",
            "ES867", "ES868", "ES869", "ES870", "ES890"));

    /**
     * Built on the executor by loadBriefing and handed to the callback on the main thread; when
     * the point is outside the area or alerts are off, every other field keeps its default (0,
     * false, null, empty).
     */
    public static class Briefing {
        /** Catalan Pla Alfa counts. */
        public int redCount, orangeCount;
        /**
         * True only when the cache holds at least one level and the last fetch did not fail.
         */
        public boolean levelsLoaded;
        public boolean inArea;
        public boolean alertsEnabled;
        /**
         * Every cached closure with a non-null name, in cache order; duplicate names are kept.
         */
        public final List<String> closureNames = new ArrayList<>();
        /**
         * Chosen by distance to the centre of each zone's bounding box, not to its outline; stays
         * null when there are no closures.
         */
        public String nearestClosure;     // nearest closure to the query point
        /**
         * Only meaningful when nearestClosure is set; otherwise it stays 0.
         */
        public double nearestDistance; // km
        /**
         * When the point lies in several zones, the last one in cache order wins.
         */
        public String currentClosure;     // closure the query point is inside, if any
        /** Meteoalarm warnings for the watched areas, most severe first. */
        public final List<String> warnings = new ArrayList<>();

        /**
         * Counts names, so zones without a name are left out.
         */
        public int countClosures() { return closureNames.size(); }
        public int countSevere() { return redCount + orangeCount; }
    }

    /**
     * Always invoked on the main thread.
     */
    public interface BriefingCallback { void onBriefing(Briefing briefing); }

    /**
     * These raw keys are never stored as they are; prefKey scopes each one to the active profile
     * first.
     */
    private static final String KEY_HIDE_DAY = "cat_brief_hide_day";
    private static final String KEY_CLOSURES_MAP = "cat_closures_map";
    private static final String KEY_DANGER_MAP = "cat_danger_map";
    private static final String KEY_INCIDENTS_MAP = "cat_incidents_map";
    private static final String KEY_ALERTS_ENABLED = "cat_alerts_enabled";
    /**
     * Set once the one-time auto-enable has run or the user has chosen by hand; after that
     * autoEnableAlerts does nothing.
     */
    private static final String KEY_ALERTS_AUTO_DONE = "cat_master_auto_done";
    private static final String KEY_STARTUP_BRIEF = "cat_startup_brief";

    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Every callback is posted through this handler, so callers receive results on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs queued tasks one after another in submission order, so a
     * briefing or route check waits behind any load already in progress.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    // cache (guarded by synchronized(this))
    public final Map<String, Integer> levelsByMunicipality = new HashMap<>();
    /**
     * Guarded by this, like the levels map; readers copy it or iterate it only inside
     * synchronized(this).
     */
    public final List<Zone> closures = new ArrayList<>();
    /**
     * 0 means never loaded, so the cache starts stale.
     */
    public long lastLoadTime = 0;
    /**
     * Makes isCacheFresh false after a failed fetch, so the next forced call retries while the
     * older data stays in place.
     */
    public boolean loadFailed = false;
    /**
     * Held for the whole download so concurrent ensureLoaded calls wait instead of fetching twice;
     * the cache monitor is taken only briefly inside it, so readers are not blocked during network
     * I/O.
     */
    public final Object loadLock = new Object();

    // Immutable copy of the closures, published so closureNameAt reads it without locking.
    public volatile List<Zone> publishedClosures = Collections.emptyList();

    /**
     * Each point is {lat, lon}.
     */
    public interface IncidentsCallback { void onIncidents(List<double[]> points); }

    public CatAlertRepository(Context context) {
        // Keeps the application context so a long-lived repository does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        // One shared file for all profiles; separation comes from the scoped keys.
        this.prefs = this.context.getSharedPreferences("cat_alerts", Context.MODE_PRIVATE);
    }

    // === Point-in-polygon primitives ===

    public static class Zone {
        public String name; // Espai_prot of the closure
        /**
         * Ring coordinates alternate lon, lat, so x sits at even indexes and y at odd ones;
         * parseRing stores only the outer ring of each polygon.
         */
        public final List<double[]> rings = new ArrayList<>(); // each flat [lon,lat,...]
        /**
         * The bounds start inverted so the first extendBounds call overwrites them; a zone with no
         * rings keeps them and contains returns false for every point.
         */
        public double minLon = 180, minLat = 90, maxLon = -180, maxLat = -90;

        /**
         * Takes lat, lon, but rings store lon, lat, so the arguments are swapped when passed on.
         * The bounding-box test rejects most points cheaply, and a hit in any one ring counts.
         */
        public boolean contains(double lat, double lon) {
            if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat) return false;
            for (double[] r : rings) if (pointInRing(r, lon, lat)) return true;
            return false;
        }

        /**
         * Reads pairs, so it needs an even-length array; parseRing writes two values per point, so
         * n is always even.
         */
        public void extendBounds(double[] r) {
            for (int i = 0; i < r.length; i += 2) {
                if (r[i] < minLon) minLon = r[i];
                if (r[i] > maxLon) maxLon = r[i];
                if (r[i + 1] < minLat) minLat = r[i + 1];
                if (r[i + 1] > maxLat) maxLat = r[i + 1];
            }
        }

        /**
         * Ray casting. Each edge (j, i) that straddles the horizontal line through y and crosses
         * it to the right of x toggles inside; j starts at the last vertex so the closing edge is
         * included. The straddle test excludes horizontal edges, so the division never divides by
         * zero. Example: square (0,0),(2,0),(2,2),(0,2) with point (1,1): the two vertical edges
         * cross at x=2 and x=0, only 1<2 toggles, so the point is inside.
         */
        public static boolean pointInRing(double[] ring, double x, double y) {
            boolean inside = false;
            int n = ring.length / 2;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double xi = ring[2 * i], yi = ring[2 * i + 1];
                double xj = ring[2 * j], yj = ring[2 * j + 1];
                if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) inside = !inside;
            }
            return inside;
        }
    }

    // === Fetch + parse ===

    public static byte[] fetchBytes(String urlString) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        // Connect and read are each capped at 20 s, so a task can hold the single worker for up to
        // about 40 s per request.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an exception, so the caller's catch treats it like
            // a network failure.
            if (code != 200) throw new Exception("HTTP " + code);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
            return buffer.toByteArray();
        } finally {
            // Runs on success and failure alike.
            connection.disconnect();
        }
    }

    /**
     * Returns a new map and never touches the cache. A missing "features" array gives an empty
     * map, which isCacheFresh treats as not fresh. A repeated CODIMUNI overwrites the earlier
     * level.
     */
    public final Map<String, Integer> parseLevels(JSONObject root) throws JSONException {
        Map<String, Integer> levels = new HashMap<>();
        JSONArray features = root.optJSONArray("features");
        if (features == null) return levels;
        for (int i = 0; i < features.length(); i++) {
            JSONObject attributes = features.getJSONObject(i).optJSONObject("attributes");
            if (attributes == null) continue;
            String code = attributes.optString("CODIMUNI", "");
            if (code.isEmpty()) continue;
            // Without this skip, an explicit null would be stored as level 0.
            if (attributes.isNull("PERIL_M")) continue; // no level → not stored
            // A value that is present but not numeric becomes 0.
            int level = attributes.optInt("PERIL_M", 0);
            levels.put(code, level);
        }
        return levels;
    }

    /**
     * Returns new Zone objects and leaves the cache alone; a feature without geometry or
     * coordinates is skipped.
     */
    public final List<Zone> parseClosures(JSONObject root) throws JSONException {
        List<Zone> zones = new ArrayList<>();
        JSONArray features = root.optJSONArray("features");
        if (features == null) return zones;
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject geometry = feature.optJSONObject("geometry");
            if (geometry == null) continue;
            Zone zone = new Zone();
            JSONObject props = feature.optJSONObject("properties");
            // The name stays null when there are no properties, and is "" when the properties lack
            // Espai_prot.
            if (props != null) zone.name = props.optString("Espai_prot", "");
            String type = geometry.optString("type", "");
            JSONArray coordinates = geometry.optJSONArray("coordinates");
            if (coordinates == null) continue;
            if ("MultiPolygon".equals(type)) {
                // In a MultiPolygon each element is a polygon, an array of rings, so each one goes
                // through parseRing, which keeps only its first ring.
                for (int p = 0; p < coordinates.length(); p++) parseRing(zone, coordinates.optJSONArray(p));
            } else if ("Polygon".equals(type)) {
                // A Polygon's coordinates are already an array of rings; any other geometry type
                // adds no ring and is dropped below.
                parseRing(zone, coordinates);
            }
            if (!zone.rings.isEmpty()) zones.add(zone);
        }
        return zones;
    }

    public final void parseRing(Zone zone, JSONArray polygon) {
        // The polygon's first ring is its outer boundary, so any holes are ignored.
        if (polygon == null || polygon.length() == 0) return;
        JSONArray ring = polygon.optJSONArray(0);
        // A closed ring needs at least four positions (three corners plus the repeated first).
        if (ring == null || ring.length() < 4) return;
        // Sized for every position; malformed positions are skipped, so only the first n slots get
        // filled.
        double[] r = new double[ring.length() * 2];
        int n = 0;
        for (int i = 0; i < ring.length(); i++) {
            JSONArray point = ring.optJSONArray(i);
            if (point == null || point.length() < 2) continue;
            r[n++] = point.optDouble(0);
            r[n++] = point.optDouble(1);
        }
        // Checked again after the skips, because 8 doubles equal four valid points. Example: five
        // positions with two malformed give n=6, and the ring is dropped.
        if (n < 8) return;
        double[] trimmed = new double[n];
        System.arraycopy(r, 0, trimmed, 0, n);
        zone.rings.add(trimmed);
        zone.extendBounds(trimmed);
    }

    // === Cache / load ===

    public final boolean isCacheFresh() {
        // Callers hold this. The check is false on an empty level map, after the TTL, or after a
        // failed load, and any of these makes a forced ensureLoaded fetch again.
        return !levelsByMunicipality.isEmpty() && (System.currentTimeMillis() - lastLoadTime) < TTL_MS && !loadFailed;
    }

    /**
     * With force false it only checks and never fetches; every caller shown here passes true.
     */
    public final void ensureLoaded(boolean force) {
        synchronized (this) {
            // Fast path that skips loadLock when the data is fresh.
            if (isCacheFresh()) return;
        }
        if (!force) return;

        synchronized (loadLock) { // only one fetch at a time
            synchronized (this) {
                // Checked again after getting loadLock, so a thread that waited while another
                // fetched returns here instead of downloading again.
                if (isCacheFresh()) return;
            }
            Map<String, Integer> levels;
            List<Zone> parsedClosures;
            try {
                // Both responses are parsed before anything is replaced, so a failure in either
                // one leaves the old levels and closures untouched.
                levels = parseLevels(new JSONObject(new String(fetchBytes(LEVELS_URL), "UTF-8")));
                parsedClosures = parseClosures(new JSONObject(new String(fetchBytes(ZONES_URL), "UTF-8")));
            } catch (Exception e) {
                synchronized (this) {
                    loadFailed = true;
                }
                Log.w("PlaAlfa", "Pla Alfa fetch failed: " + e.getMessage());
                return; // keep whatever was cached before
            }
            // Swapped under this so readers see either the whole old set or the whole new one.
            synchronized (this) {
                levelsByMunicipality.clear();
                levelsByMunicipality.putAll(levels);
                closures.clear();
                closures.addAll(parsedClosures);
                lastLoadTime = System.currentTimeMillis();
                loadFailed = false;
            }
            // Publish an immutable copy for closureNameAt (never mutated afterwards).
            publishedClosures = Collections.unmodifiableList(new ArrayList<>(parsedClosures));
            Log.d("PlaAlfa", "loaded: " + levels.size() + " levels, " + parsedClosures.size() + " closures");
        }
    }

    // === Public API ===

    /** Closure name covering a point (from the already-fetched data), or null. No I/O. */
    public String closureNameAt(double lat, double lon) {
        // Returns the first matching zone's name in list order. A match on an unnamed zone also
        // returns null, and nothing matches until the first successful load.
        for (Zone z : publishedClosures) {
            if (z.contains(lat, lon)) return z.name;
        }
        return null;
    }

    public void fetchIncidents(IncidentsCallback callback) {
        // Queued behind any running load, since the executor has one thread.
        executor.execute(() -> {
            List<double[]> points = new ArrayList<>();
            try {
                JSONObject root = new JSONObject(new String(fetchBytes(WILDFIRE_URL), "UTF-8"));
                JSONArray features = root.optJSONArray("features");
                if (features != null) {
                    for (int i = 0; i < features.length(); i++) {
                        JSONObject geometry = features.getJSONObject(i).optJSONObject("geometry");
                        if (geometry == null) continue;
                        double x = geometry.optDouble("x", 0);
                        double y = geometry.optDouble("y", 0);
                        if (Math.abs(y) < 0.01) continue; // null island
                        if (!isInCatalonia(y, x)) continue; // only incidents in Catalonia
                        // Stored as {lat, lon}, the reverse of the service's x, y order.
                        points.add(new double[]{y, x});
                    }
                }
                Log.d("PlaAlfa", "wildfire incidents: " + points.size());
            } catch (Exception e) {
                Log.w("PlaAlfa", "incidents fetch failed: " + e.getMessage());
            }
            // Posted even after a failure, carrying whatever points were collected before the
            // error, possibly none.
            mainHandler.post(() -> callback.onIncidents(points));
        });
    }

    /**
     * A copy of the current Pla Alfa data for a map screen, detached from the live cache.
     * {@code levels} carries the municipality outlines for the level colouring.
     */
    public static class Snapshot {
        public Map<String, Integer> levelMap;
        /**
         * Filled from MunicipiBoundaries.getMunicipis; its element type is not fixed here.
         */
        public List<?> levels;
        /**
         * A new list, but its Zone objects are the cache's own instances, which the code here
         * never changes after parsing.
         */
        public List<Zone> closures;
        /**
         * False when no levels are loaded or the most recent fetch failed, even if older data was
         * copied.
         */
        public boolean ready;
    }

    public interface SnapshotCallback { void onSnapshot(Snapshot snapshot); }

    /**
     * Loads the Pla Alfa data if needed and posts a copy of it to the callback
     * on the main thread.
     */
    public void loadSnapshot(SnapshotCallback callback) {
        executor.execute(() -> {
            // May block this worker on the network for both requests.
            ensureLoaded(true);
            Snapshot snapshot = new Snapshot();
            synchronized (this) {
                // Copied under the lock, so later cache swaps don't affect the snapshot.
                snapshot.levelMap = new HashMap<>(levelsByMunicipality);
                snapshot.closures = new ArrayList<>(closures);
            }
            // Municipality outlines used to draw the level colours.
            snapshot.levels = com.renvaren.dmdplayground.map.fire.MunicipiBoundaries.getMunicipis(context);
            snapshot.ready = !snapshot.levelMap.isEmpty() && !loadFailed;
            mainHandler.post(() -> callback.onSnapshot(snapshot));
        });
    }

    /** Whether a point lies in a rough bounding box around Catalonia. */
    public static boolean isInCatalonia(double lat, double lon) {
        // A plain rectangle in degrees, so some points outside the region near its edges also
        // pass.
        return lat >= 40.45 && lat <= 42.95 && lon >= 0.10 && lon <= 3.40;
    }

    /**
     * Turns the master alert switch on once, the first time a point in Catalonia
     * is seen, unless the user has already set it.
     *
     * @return true when this call flipped the switch on.
     */
    public boolean autoEnableAlerts(double lat, double lon) {
        if (getPrefBool(KEY_ALERTS_AUTO_DONE, false)) return false;
        // Leaves the done flag unset, so a later fix inside the box tries again.
        if (!isInCatalonia(lat, lon)) return false; // ask again on the next fix
        boolean changed = false;
        // contains() tells "never set" apart from "set to false", so an earlier choice to turn
        // alerts off is not overridden.
        if (!prefs.contains(prefKey(KEY_ALERTS_ENABLED))) {
            // Only when the switch was never set for this profile.
            putPrefBool(KEY_ALERTS_ENABLED, true);
            changed = true;
        }
        // Marked done even when nothing changed, so this runs at most once per profile.
        putPrefBool(KEY_ALERTS_AUTO_DONE, true);
        return changed;
    }

    public boolean isStartupBriefEnabled() {
        // Defaults to on when never set.
        return getPrefBool(KEY_STARTUP_BRIEF, true);
    }

    public void setStartupBrief(boolean enabled) {
        putPrefBool(KEY_STARTUP_BRIEF, enabled);
    }

    /** Gathers everything for the briefing: area flag, red/orange counts, closures near (lat,lon), and weather warnings. */
    public void loadBriefing(double lat, double lon, BriefingCallback callback) {
        executor.execute(() -> {
            Briefing briefing = new Briefing();
            try {
                briefing.inArea = isInCatalonia(lat, lon);
                // The coordinates are passed on, but only the master switch decides.
                briefing.alertsEnabled = alertsEnabledFor(lat, lon);
                if (briefing.inArea && briefing.alertsEnabled) {
                    ensureLoaded(true);
                    // Read after the forced load, so it reflects this attempt's outcome.
                    briefing.levelsLoaded = !levelsByMunicipality.isEmpty() && !loadFailed;
                    synchronized (this) {
                        for (Integer level : levelsByMunicipality.values()) {
                            if (level == null) continue;
                            // Level 4 counts as red and level 3 as orange; all other levels are
                            // ignored.
                            if (level == 4) briefing.redCount++;
                            else if (level == 3) briefing.orangeCount++;
                        }
                        for (Zone zone : closures) {
                            if (zone.name != null) briefing.closureNames.add(zone.name);
                            if (zone.contains(lat, lon)) briefing.currentClosure = zone.name;
                            // Uses the bounding-box centre, so even a point inside a zone has a
                            // nonzero distance, and a large zone can look farther away than its
                            // edge is.
                            double dist = distanceKm(lat, lon, (zone.minLat + zone.maxLat) / 2.0, (zone.minLon + zone.maxLon) / 2.0);
                            if (briefing.nearestClosure == null || dist < briefing.nearestDistance) {
                                briefing.nearestClosure = zone.name;
                                briefing.nearestDistance = dist;
                            }
                        }
                    }
                    // Kept separate so a Meteoalarm failure still delivers the counts and
                    // closures.
                    try {
                        loadWarnings(briefing);
                    } catch (Exception e) {
                        Log.w("PlaAlfa", "meteoalarm failed: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.w("PlaAlfa", "briefing failed: " + e.getMessage());
            }
            // Always posted, with whatever was filled in before any exception.
            mainHandler.post(() -> callback.onBriefing(briefing));
        });
    }

    // --- Route closure check (navigation) ---

    public static class RouteCheck {
        /** Distinct protected-area names the route crosses. */
        public final List<String> closureNames = new ArrayList<>();
        /** [lat, lon] of each route point that falls INSIDE a closure polygon. */
        public final List<double[]> points = new ArrayList<>();
        public boolean onRoute; // a route point lies in Catalonia
        public boolean checked; // alerts and the closures map were on
        /**
         * Reflects only loadFailed; a successful but empty response still counts as loaded.
         */
        public boolean loaded; // true unless the Pla Alfa fetch failed
    }

    /**
     * Always invoked on the main thread.
     */
    public interface RouteCallback { void onRouteCheck(RouteCheck check); }

    /**
     * Checks route points ([lat, lon]) against the active closure polygons, loading
     * the Pla Alfa data if needed. Only routes with a point in Catalonia are checked.
     */
    public void checkRouteClosures(List<double[]> routePoints, RouteCallback callback) {
        executor.execute(() -> {
            RouteCheck check = new RouteCheck();
            try {
                if (routePoints != null) {
                    // The first route point inside the box serves as the sample; it only feeds
                    // alertsEnabledFor, and stays 0,0 when none is found.
                    double sampleLat = 0;
                    double sampleLon = 0;
                    for (double[] p : routePoints) {
                        if (p != null && p.length >= 2 && isInCatalonia(p[0], p[1])) {
                            sampleLat = p[0];
                            sampleLon = p[1];
                            check.onRoute = true;
                            break;
                        }
                    }
                    // A check needs a point in the area, the master switch on and the closures map
                    // enabled; otherwise it stays unchecked and nothing is fetched.
                    check.checked = check.onRoute && alertsEnabledFor(sampleLat, sampleLon) && isClosuresMapEnabled();
                    if (check.checked) {
                        ensureLoaded(true);
                        check.loaded = !loadFailed;
                        List<Zone> active;
                        synchronized (this) {
                            // Copied under the lock, then tested outside it, so slow polygon tests
                            // don't block other readers.
                            active = new ArrayList<>(closures);
                        }
                        Set<String> seen = new HashSet<>();
                        // Each route point is tested against the zones in order; the first hit
                        // records the point once and stops, so overlapping zones after it are not
                        // named for that point.
                        for (double[] p : routePoints) {
                            if (p == null || p.length < 2) continue;
                            for (Zone zone : active) {
                                if (zone.contains(p[0], p[1])) {
                                    check.points.add(new double[]{p[0], p[1]});
                                    // seen removes repeat names; unnamed zones add points but no
                                    // name.
                                    if (zone.name != null && seen.add(zone.name)) check.closureNames.add(zone.name);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("PlaAlfa", "closure route check failed: " + e.getMessage());
            }
            mainHandler.post(() -> callback.onRouteCheck(check));
        });
    }

    /**
     * Network and JSON errors propagate; loadBriefing catches them. Warnings are appended to the
     * briefing most severe first.
     */
    public final void loadWarnings(Briefing briefing) throws Exception {
        JSONObject root = new JSONObject(new String(fetchBytes("https://feeds.meteoalarm.org/api/v1/warnings/feeds-spain"), "UTF-8"));
        JSONArray list = root.optJSONArray("warnings");
        if (list == null) return;
        Map<String, int[]> bestSeverity = new LinkedHashMap<>();
        Map<String, String> textFor = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject alert = list.getJSONObject(i).optJSONObject("alert");
            if (alert == null) continue;
            JSONArray infos = alert.optJSONArray("info");
            if (infos == null) continue;
            // Defaults to the first info block and switches to the first one whose language starts
            // with "en".
            JSONObject info = infos.optJSONObject(0);
            for (int j = 0; j < infos.length(); j++) {
                JSONObject candidate = infos.optJSONObject(j);
                if (candidate != null && candidate.optString("language", "").startsWith("en")) {
                    info = candidate;
                    break;
                }
            }
            if (info == null) continue;
            JSONArray areas = info.optJSONArray("area");
            if (areas == null) continue;
            String areaName = "";
            boolean matched = false;
            // Stops at the first area that carries a watched geocode, and uses that area's
            // areaDesc.
            for (int j = 0; j < areas.length() && !matched; j++) {
                JSONObject area = areas.getJSONObject(j);
                JSONArray geocodes = area.optJSONArray("geocode");
                if (geocodes == null) continue;
                for (int k = 0; k < geocodes.length(); k++) {
                    String code = geocodes.getJSONObject(k).optString("value", "");
                    if (ALERT_CODES.contains(code)) {
                        matched = true;
                        areaName = area.optString("areaDesc", "");
                        break;
                    }
                }
            }
            if (!matched) continue;
            int severity = parseSeverity(info);
            // Warnings below the lowest level (no colour found) are skipped.
            if (severity < 1) continue;
            String event = formatEventName(info.optString("event", ""));
            // Repeats of the same event in the same area merge into one entry.
            String key = areaName + "|" + event;
            int[] best = bestSeverity.get(key);
            // A strict comparison, so on a tie the first warning's text stays.
            if (best == null || severity > best[0]) {
                bestSeverity.put(key, new int[]{severity});
                textFor.put(key, (areaName.isEmpty() ? "" : areaName + " — ") + event);
            }
        }
        List<String> keys = new ArrayList<>(bestSeverity.keySet());
        // Sorted by descending severity; the sort is stable, so ties keep the feed order held by
        // the LinkedHashMap. Example: A|Wind at 1 and B|Rain at 3 gives B|Rain first.
        Collections.sort(keys, (a, b) -> bestSeverity.get(b)[0] - bestSeverity.get(a)[0]);
        for (String key : keys) briefing.warnings.add(textFor.get(key));
    }

    /**
     * Returns on the first parameter whose lower-cased value mentions a colour (red 3, orange 2,
     * yellow 1), not the highest colour present; 0 when none matches or there are no parameters.
     */
    public static int parseSeverity(JSONObject info) {
        JSONArray parameters = info.optJSONArray("parameter");
        if (parameters == null) return 0;
        for (int i = 0; i < parameters.length(); i++) {
            JSONObject parameter = parameters.optJSONObject(i);
            String value = parameter.optString("value", "").toLowerCase();
            if (value.contains("red")) return 3;
            if (value.contains("orange")) return 2;
            if (value.contains("yellow")) return 1;
        }
        return 0;
    }

    public static String formatEventName(String event) {
        if (event == null) return "";
        // Removes one leading severity word, case-insensitively, along with the whitespace after
        // it.
        String t = event.trim().replaceFirst("(?i)^(minor|moderate|severe|extreme)\\s+", "");
        if (!t.isEmpty()) t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
        // The result never exceeds 48 characters: longer text becomes 47 characters plus an
        // ellipsis. Example: "moderate wind warning" becomes "Wind warning".
        if (t.length() > 48) return t.substring(0, 47) + "…";
        return t;
    }

    /** Approximate great-circle distance in km (equirectangular — fine for nearby points). */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // The longitude difference is scaled by the cosine of the mean latitude, and 6371 km is
        // used as the Earth's radius. Example: a one-degree latitude difference gives about 111.2
        // km.
        double meanLat = Math.toRadians((lat1 + lat2) / 2.0);
        double dx = Math.toRadians(lon2 - lon1) * Math.cos(meanLat);
        double dy = Math.toRadians(lat2 - lat1);
        return 6371.0 * Math.sqrt(dx * dx + dy * dy);
    }

    // --- Preferences (scoped to the active profile) ---

    public final String prefKey(String key) {
        // Every preference read and write goes through this, so switching the active profile
        // changes which values are seen.
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    public final boolean getPrefBool(String key, boolean def) {
        return prefs.getBoolean(prefKey(key), def);
    }

    public final void putPrefBool(String key, boolean value) {
        prefs.edit().putBoolean(prefKey(key), value).apply();
    }

    public String getBriefHideDay() { return prefs.getString(prefKey(KEY_HIDE_DAY), ""); }
    /**
     * null is stored as "", the same value an unset key returns.
     */
    public void setBriefHideDay(String dayKey) { prefs.edit().putString(prefKey(KEY_HIDE_DAY), dayKey == null ? "" : dayKey).apply(); }

    /**
     * Defaults to on when never set.
     */
    public boolean isClosuresMapEnabled() { return getPrefBool(KEY_CLOSURES_MAP, true); }
    public void setClosuresMapEnabled(boolean enabled) { putPrefBool(KEY_CLOSURES_MAP, enabled); }

    /** Master switch: whether alerts show at all (scoped to the active profile). */
    public boolean areAlertsEnabled() { return getPrefBool(KEY_ALERTS_ENABLED, false); }
    public void setAlertsEnabled(boolean enabled) {
        // Writing here also blocks any later auto-enable for this profile.
        putPrefBool(KEY_ALERTS_ENABLED, enabled);
        // A manual choice also ends the one-time auto-enable.
        putPrefBool(KEY_ALERTS_AUTO_DONE, true);
    }

    /** Whether alerts are on for the given place; currently only the master switch decides. */
    public boolean alertsEnabledFor(double lat, double lon) {
        // lat and lon are currently unused.
        return areAlertsEnabled();
    }

    /**
     * Defaults to off, as does the incidents map below.
     */
    public boolean isDangerMapEnabled() { return getPrefBool(KEY_DANGER_MAP, false); }
    public void setDangerMapEnabled(boolean enabled) { putPrefBool(KEY_DANGER_MAP, enabled); }

    public boolean isIncidentsMapEnabled() { return getPrefBool(KEY_INCIDENTS_MAP, false); }
    public void setIncidentsMapEnabled(boolean enabled) { putPrefBool(KEY_INCIDENTS_MAP, enabled); }

    /** Level → fill colour; 0 for levels without one. */
    public static int levelColor(int peril) {
        // Returns an ARGB int; 0 is fully transparent, so levels without a colour are not filled.
        switch (peril) {
            case 2: return 0xFFFC7A26; // orange
            case 3: return 0xFFF90202; // red
            case 4: return 0xFF900202; // dark red
            default: return 0;
        }
    }

    public void shutdown() {
        // Queued tasks are discarded and their callbacks never run; later execute calls are
        // rejected.
        executor.shutdownNow();
    }
}
