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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forest-fire and emergency alerts for the Valencian region, built from the public
 * Generalitat Valenciana 112 data ({@code wpr.112cv.gva.es}).
 *
 * Fetched together and cached for 30 minutes:
 * <ul>
 *   <li>{@code /previfoc} — per-forecast-zone {@code nact} (active) and
 *       {@code npre} (prevision) levels, mapped onto a 3×3 grid.</li>
 *   <li>{@code /static/zonas} / {@code /datos/fenomenos} — zone and phenomenon
 *       names, localized.</li>
 *   <li>{@code /avisosmeteorologicos} / {@code /emergencias} — the current
 *       weather warnings and emergencies.</li>
 * </ul>
 *
 * Locations are matched to forecast zones through the municipality boundaries
 * ({@link MunicipalityBoundaries#loadMunicipalities}), which also supply the rings
 * drawn by the danger layer.
 *
 * The route check is section-by-section: the route is walked in order, resolving
 * each vertex's municipality from the boundaries, and only the vertices on a zone
 * with an active row of 3 are flagged.
 */
public class CvAlertManager {

    private static final String TAG = "CvAlerts";
    private static final String URL_PREVIFOC =
            "https://wpr.112cv.gva.es/external/api/storage/descargar/json/previfoc";
    private static final String URL_WARNINGS =
            "https://wpr.112cv.gva.es/external/api/storage/descargar/json/avisosmeteorologicos";
    private static final String URL_EMERGENCIES =
            "https://wpr.112cv.gva.es/external/api/storage/descargar/json/emergencias";
    private static final String URL_STATIC_ZONES =
            "https://wpr.112cv.gva.es/external/api/storage/descargar/json/static/zonas";
    private static final String URL_PHENOMENA =
            "https://wpr.112cv.gva.es/external/api/storage/descargar/json/datos/fenomenos";

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long CACHE_MS = 30 * 60 * 1000L;
    private static final String PREF_CV_MASTER_AUTO = "cv_master_auto_done";

    public final Context context;
    public final SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Object lock = new Object();

    // --- cached data ---
    /** forecast-zone id -> activity (current level + prevision, both 3×3). */
    public Map<Integer, ZoneActivity> activityByZone = new HashMap<>();
    public List<AlertItem> warnings = new ArrayList<>();
    public List<AlertItem> emergencies = new ArrayList<>();
    public Map<Integer, String> zoneNames = new HashMap<>();
    public Map<Integer, String> phenomenonNames = new HashMap<>();
    public long lastLoadTime = 0;
    public boolean loadFailed = false;

    /** Published copy of {@link #activityByZone} for lock-free {@link #activityAt}. */
    public volatile Map<Integer, ZoneActivity> activitySnapshot = java.util.Collections.emptyMap();
    /** Published zone boundaries so {@link #activityAt} stays lock-free. */
    public volatile List<MunicipalityBoundaries.Municipality> zoneIndexCache = null;

    // =====================================================================
    // Result types
    // =====================================================================

    /** Resolved forecast activity for one fire-prevention zone. */
    public static final class ZoneActivity {
        public final int activeRow;
        public final int previsionRow;
        /** Position within the row: 0=left, 1=center, 2=right. */
        public final int activeColumn;
        public final int previsionColumn;
        /**
         * Both codes use the 1..9 grid. For example, nact 8 gives activeRow 3 and activeColumn 1,
         * and npre 0 gives previsionRow 0 and previsionColumn 0.
         */
        public ZoneActivity(int nact, int npre) {
            activeRow = gridRow(nact);
            previsionRow = gridRow(npre);
            activeColumn = gridColumn(nact);
            previsionColumn = gridColumn(npre);
        }
    }

    public static final class AlertItem {
        public final int zoneId;
        public final String text;
        public final int level;
        public AlertItem(int zoneId, String text, int level) {
            this.zoneId = zoneId;
            this.text = text;
            this.level = level;
        }
    }

    /** Summary handed to the startup briefing. */
    public static class Briefing {
        public boolean inRegion;
        public boolean alertsEnabled;
        public boolean dataReady;
        public String zoneName;        // municipality
        public String zoneDescription; // forecast zone name
        public int activeLevel;        // 0..3 (3×3 row)
        public int previsionLevel;
        /** position within the active row: 0=left, 1=center, 2=right */
        public int activeRowLevel;
        /** counts across all active forecast zones this cycle */
        public int redZoneCount;
        public int orangeZoneCount;
        public final List<AlertItem> warnings = new ArrayList<>();
        public final List<AlertItem> emergencies = new ArrayList<>();
    }

    /** Summary of the section-by-section route check. */
    public static class RouteCheckResult {
        public boolean checked;          // section check actually ran (enabled + live data)
        public boolean inDanger;         // some vertex inside the region
        public boolean stale;            // last refresh failed
        public final List<String> zoneNames = new ArrayList<>();
        /** [lat, lng] of route vertices on a forecast zone with active row 3 */
        public final List<double[]> dangerPoints = new ArrayList<>();
    }

    public interface BriefingCallback { void onBriefing(Briefing briefing); }
    public interface RouteCheckCallback { void onRouteChecked(RouteCheckResult result); }
    /** Danger-layer rings for the map, with one color per ring. */
    public interface DangerLayerCallback {
        void onDangerLayer(List<double[]> rings, List<Integer> colors, boolean hasData);
    }
    /** Wildfire incidents for the map: [lat, lng] per point + their municipalities. */
    public interface IncidentsCallback {
        void onIncidents(List<double[]> points, List<String> municipalities);
    }

    public CvAlertManager(Context context) {
        // The application context is kept because queued tasks can outlive any Activity that
        // created the manager.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("cv_alerts", Context.MODE_PRIVATE);
    }

    // =====================================================================
    // Zone danger layer
    // =====================================================================

    /** Color for an active row 1..3; transparent otherwise. */
    public static int dangerColor(int level) {
        // Level 1 maps to green here, but requestDangerLayer draws only levels 2 and 3.
        switch (level) {
            case 1: return 0xFFA4CC87;      // green
            case 2: return 0xFFFF9800;      // orange
            case 3: return 0xFFFF0000;      // red
            default: return 0x00000000;
        }
    }

    /** Forecast-zone activity row 0..3 at a point, for the live map tint. */
    public int activityAt(double lat, double lon) {
        // Lock-free: this reads only the two volatile fields, so it returns 0 until loadZones and
        // a successful refreshData have both run.
        List<MunicipalityBoundaries.Municipality> index = zoneIndexCache;
        if (index == null) return 0;
        MunicipalityBoundaries.Municipality m =
                MunicipalityBoundaries.findMunicipality(index, lat, lon);
        if (m == null) return 0;
        ZoneActivity a = activitySnapshot.get(m.fireZoneP);
        // Rows are 0..3. A 0 also covers points outside every municipality and zones missing from
        // the forecast.
        return a == null ? 0 : a.activeRow;
    }

    /**
     * Off-thread: refresh the forecast if stale and emit the boundary rings of every
     * municipality whose forecast zone has an active row of 2 or more, each colored
     * by that row.
     */
    public void requestDangerLayer(final DangerLayerCallback callback) {
        executor.execute(() -> {
            List<double[]> rings = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();
            boolean hasData = false;
            try {
                refreshData();
                Map<Integer, ZoneActivity> snapshot;
                // Inside the lambda this is the CvAlertManager, so this is the same monitor
                // refreshData commits under.
                synchronized (this) {
                    snapshot = new HashMap<>(activityByZone);
                    // hasData is false on an empty forecast or after a failed refresh, even though
                    // older cached zones may still be drawn.
                    hasData = !snapshot.isEmpty() && !loadFailed;
                }
                List<MunicipalityBoundaries.Municipality> index = loadZones();
                for (MunicipalityBoundaries.Municipality m : index) {
                    ZoneActivity z = snapshot.get(m.fireZoneP);
                    if (z == null) continue;
                    // Only rows 2 and above are drawn.
                    if (z.activeRow < 2) continue;
                    int color = dangerColor(z.activeRow);
                    // The ring arrays are shared with the municipality index, not copied, so
                    // receivers must not modify them.
                    for (double[] ring : m.rings) {
                        rings.add(ring);
                        colors.add(color);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "danger layer failed: " + e.getMessage());
            }
            final List<double[]> r = rings;
            final List<Integer> cl = colors;
            final boolean ok = hasData;
            // The callback always runs on the main thread, even after a failure, with whatever
            // rings were gathered up to that point.
            mainHandler.post(() -> callback.onDangerLayer(r, cl, ok));
        });
    }

    /**
     * Off-thread: fetch the live wildfire incidents from the 112CV storage
     * (geojson incidentes). Keeps "Incendio > Vegetación", drops "Quema Controlada",
     * keeps only points inside the region; one [lat, lng] per feature with its
     * municipality.
     */
    public void requestIncidents(final IncidentsCallback callback) {
        executor.execute(() -> {
            List<double[]> points = new ArrayList<>();
            List<String> muns = new ArrayList<>();
            try {
                byte[] raw = download("https://wpr.112cv.gva.es/external/api/storage/descargar/geojson/incidentes/incidente.geojson");
                JSONObject fc = new JSONObject(new String(raw, "UTF-8"));
                collectIncidents(fc, points, muns);
                Log.d(TAG, "wildfire incidents: " + points.size());
            } catch (Exception e) {
                Log.w(TAG, "incidents fetch failed: " + e.getMessage());
            }
            final List<double[]> p = points;
            final List<String> m = muns;
            mainHandler.post(() -> callback.onIncidents(p, m));
        });
    }

    /** Municipality name at a point, or null when unknown. */
    public String municipalityNameAt(double lat, double lon) {
        MunicipalityBoundaries.Municipality m =
                MunicipalityBoundaries.findMunicipality(zoneIndexCache, lat, lon);
        if (m == null) return null;
        return m.name;
    }

    /** Background: preload the boundaries and the feeds. */
    public void warmUp() {
        executor.execute(() -> {
            try {
                loadZones();
                refreshData();
            } catch (Exception e) {
                Log.w(TAG, "warm-up failed: " + e.getMessage());
            }
        });
    }

    public void shutdown() {
        // shutdownNow interrupts the running task and drops the queued ones, so their callbacks
        // are never posted.
        executor.shutdownNow();
    }

    // =====================================================================
    // Settings
    // =====================================================================

    public boolean isAlertsEnabled() {
        return getPrefBool("cv_alerts_enabled", false);
    }
    public void setAlertsEnabled(boolean enabled) {
        putPrefBool("cv_alerts_enabled", enabled);
        // Manual toggle counts as the user decision — the auto-enable never
        // overrides it afterwards.
        putPrefBool(PREF_CV_MASTER_AUTO, true);
    }

    /** Map toggles for the danger zones and the live wildfire incidents. */
    public boolean isDangerMapEnabled() { return getPrefBool("cv_danger_map", true); }
    public void setDangerMapEnabled(boolean enabled) { putPrefBool("cv_danger_map", enabled); }
    public boolean isIncidentsMapEnabled() { return getPrefBool("cv_incidents_map", false); }
    public void setIncidentsMapEnabled(boolean enabled) { putPrefBool("cv_incidents_map", enabled); }

    /** One-time: inside the Valencian region, turn the alerts on unless the user
     *  already set them. Returns whether they were switched on. */
    public boolean autoEnableAlerts(double lat, double lon) {
        // The done flag is set on any pass inside the region but not outside it, so a later call
        // made inside the region can still enable alerts.
        if (getPrefBool(PREF_CV_MASTER_AUTO, false)) return false;
        if (!isInRegion(lat, lon)) return false;
        boolean changed = false;
        // Any stored value, including an explicit false, counts as the user's choice and is left
        // as it is.
        if (!prefs.contains(prefKey("cv_alerts_enabled"))) {
            putPrefBool("cv_alerts_enabled", true);
            changed = true;
        }
        putPrefBool(PREF_CV_MASTER_AUTO, true);
        return changed;
    }

    public boolean isRouteAlertsEnabled() {
        return getPrefBool("cv_route_alerts", true);
    }
    public void setRouteAlertsEnabled(boolean enabled) {
        putPrefBool("cv_route_alerts", enabled);
    }

    public boolean isStartupBriefEnabled() {
        return getPrefBool("cv_startup_brief", true);
    }
    public void setStartupBriefEnabled(boolean enabled) {
        putPrefBool("cv_startup_brief", enabled);
    }

    /** Day key on which the startup brief stays hidden. */
    public String getBriefHideDay() {
        return prefs.getString(prefKey("cv_brief_hide_day"), "");
    }
    public void setBriefHideDay(String dayKey) {
        prefs.edit().putString(prefKey("cv_brief_hide_day"), dayKey == null ? "" : dayKey).apply();
    }

    public final String prefKey(String name) {
        return com.renvaren.dmdplayground.profile.ProfileManager
                .getInstance(context).scopedActiveKey(name);
    }
    public final boolean getPrefBool(String name, boolean defaultValue) {
        return prefs.getBoolean(prefKey(name), defaultValue);
    }

    public final void putPrefBool(String name, boolean value) {
        prefs.edit().putBoolean(prefKey(name), value).apply();
    }

    // =====================================================================
    // Startup briefing
    // =====================================================================

    public void requestBriefing(final double lat, final double lon, final BriefingCallback callback) {
        executor.execute(() -> {
            Briefing b = new Briefing();
            try {
                b.inRegion = isInRegion(lat, lon);
                b.alertsEnabled = isAlertsEnabled();
                // Outside the region or with alerts off, only inRegion and alertsEnabled are set.
                // Every other field keeps its default.
                if (b.inRegion && b.alertsEnabled) {
                    refreshData();
                    List<MunicipalityBoundaries.Municipality> index = loadZones();
                    MunicipalityBoundaries.Municipality m =
                            MunicipalityBoundaries.findMunicipality(index, lat, lon);
                    synchronized (this) {
                        // After a failed refresh the briefing still carries the older cached
                        // levels and alerts, with dataReady false.
                        b.dataReady = !activityByZone.isEmpty() && !loadFailed;
                        // Counts across every forecast zone: red = active row 3,
                        // orange = active row 2.
                        for (ZoneActivity z : activityByZone.values()) {
                            if (z.activeRow >= 3) b.redZoneCount++;
                            else if (z.activeRow == 2) b.orangeZoneCount++;
                        }
                        if (m != null) {
                            b.zoneName = m.name;
                            ZoneActivity z = activityByZone.get(m.fireZoneP);
                            // zoneDescription stays null when the forecast zone has no name. The
                            // levels stay 0 when the zone has no forecast row.
                            b.zoneDescription = zoneNames.containsKey(m.fireZoneP)
                                    ? zoneNames.get(m.fireZoneP) : null;
                            if (z != null) {
                                b.activeLevel = z.activeRow;
                                b.previsionLevel = z.previsionRow;
                                // activeRowLevel holds the column, 0..2, not a row.
                                b.activeRowLevel = z.activeColumn;
                            }
                        }
                        b.warnings.addAll(warnings);
                        b.emergencies.addAll(emergencies);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "briefing failed: " + e.getMessage());
            }
            mainHandler.post(() -> callback.onBriefing(b));
        });
    }

    // =====================================================================
    // Section-by-section route check
    // =====================================================================

    /**
     * Walks the route in order, resolving each vertex's municipality and flagging
     * the vertices on a forecast zone with active row 3.
     */
    public void checkRoute(final List<double[]> routePoints, final RouteCheckCallback callback) {
        executor.execute(() -> {
            RouteCheckResult r = new RouteCheckResult();
            try {
                if (routePoints != null) {
                    for (double[] p : routePoints) {
                        // This first pass only finds whether any vertex lies in the rough region
                        // box. Without one, no feed is fetched and checked stays false.
                        if (p != null && p.length >= 2 && isInRegion(p[0], p[1])) {
                            r.inDanger = true;
                            break;
                        }
                    }
                    if (r.inDanger && isAlertsEnabled() && isRouteAlertsEnabled()) {
                        r.checked = true;
                        refreshData();
                        Map<Integer, ZoneActivity> activity;
                        synchronized (this) {
                            activity = new HashMap<>(activityByZone);
                            // The check still runs on the older cache when the refresh failed. The
                            // stale flag lets the caller say so.
                            r.stale = loadFailed;
                        }
                        List<MunicipalityBoundaries.Municipality> index = loadZones();
                        Set<String> seen = new HashSet<>();
                        MunicipalityBoundaries.Municipality last = null;
                        // This is a second pass over the same list. Vertices outside the box are
                        // skipped even if a municipality could be found there.
                        for (double[] p : routePoints) {
                            if (p == null || p.length < 2 || !isInRegion(p[0], p[1])) continue;
                            // Consecutive vertices mostly sit in the same
                            // district: only re-query the index when out of it.
                            if (last == null || !last.containsPoint(p[0], p[1])) {
                                last = MunicipalityBoundaries.findMunicipality(index, p[0], p[1]);
                            }
                            if (last == null) continue;
                            ZoneActivity z = activity.get(last.fireZoneP);
                            if (z == null || z.activeRow < 3) continue;
                            // The point is stored as a two-element copy, so later changes to the
                            // caller's arrays don't reach the result and any extra entries are
                            // dropped.
                            r.dangerPoints.add(new double[]{p[0], p[1]});
                            // zoneNames gets one municipality name per district: the first one met
                            // on the route in that district.
                            if (seen.add(last.district)) r.zoneNames.add(last.name);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "route check failed: " + e.getMessage());
            }
            mainHandler.post(() -> callback.onRouteChecked(r));
        });
    }

    // =====================================================================
    // Data refresh
    // =====================================================================

    /**
     * Off the main thread: fetch the feeds and parse them into the cache.
     * A no-op while the cache is still fresh and successful.
     */
    public final void refreshData() {
        synchronized (this) {
            if (isFresh()) return;
        }
        // One loader at a time: concurrent callers (briefing + route check + the
        // map's danger layer) would each re-download the same feeds.
        synchronized (lock) {
            Map<Integer, String> zones;
            Map<Integer, String> phenomena;
            synchronized (this) {
                // Checked again after the wait, because the thread that held lock may have just
                // finished a load. This keeps concurrent callers to one download.
                if (isFresh()) return;
                zones = zoneNames;
                phenomena = phenomenonNames;
            }
            List<AlertItem> freshWarnings = new ArrayList<>();
            List<AlertItem> freshEmergencies = new ArrayList<>();

            // The names and the forecast are mandatory; warnings and emergencies
            // are best-effort.
            Map<Integer, ZoneActivity> activity;
            try {
                // Names are fetched only while their map is empty, so after the first success each
                // cycle downloads just the forecast and the two alert feeds.
                if (zones.isEmpty()) {
                    zones = parseZones(new JSONArray(fetchText(URL_STATIC_ZONES)));
                }
                if (phenomena.isEmpty()) {
                    phenomena = parsePhenomena(new JSONArray(fetchText(URL_PHENOMENA)));
                }
                JSONObject previfoc = new JSONObject(fetchText(URL_PREVIFOC));
                activity = parseActivity(previfoc);
            } catch (Exception e) {
                // loadFailed makes isFresh false, so the next call retries, and readers report the
                // older cache as stale or not ready. Names fetched in this attempt are dropped
                // along with it.
                synchronized (this) { loadFailed = true; } // keep whatever we had
                Log.w(TAG, "GVA 112 fetch failed: " + e.getMessage());
                return;
            }

            // Best-effort feeds.
            try {
                // A failed best-effort feed leaves its list empty, and that empty list replaces
                // the previous one at the commit below.
                JSONObject w = new JSONObject(fetchText(URL_WARNINGS));
                freshWarnings = parseAlerts(w, zones, phenomena, true);
            } catch (Exception e) {
                Log.w(TAG, "weather warnings failed: " + e.getMessage());
            }
            try {
                JSONObject em = new JSONObject(fetchText(URL_EMERGENCIES));
                freshEmergencies = parseAlerts(em, zones, phenomena, false);
            } catch (Exception e) {
                Log.w(TAG, "emergencies failed: " + e.getMessage());
            }

            // Everything is committed in one block, so readers holding the monitor never see
            // names, forecast and alerts from different loads.
            synchronized (this) {
                zoneNames = zones;
                phenomenonNames = phenomena;
                activityByZone = activity;
                warnings = freshWarnings;
                emergencies = freshEmergencies;
                lastLoadTime = System.currentTimeMillis();
                loadFailed = false;
            }
            // This is an unmodifiable copy that activityAt reads without locking. It is published
            // after the monitor is released.
            activitySnapshot = java.util.Collections.unmodifiableMap(new HashMap<>(activity));
            Log.d(TAG, "loaded: " + activity.size() + " Previfoc zones, "
                    + freshWarnings.size() + " warnings, " + freshEmergencies.size()
                    + " emergencies");
        } // synchronized (lock)
    }

    public final boolean isFresh() {
        // Callers hold the monitor of this. An empty forecast is never fresh, so a feed with no
        // "z1" zones is fetched again on every call even though loadFailed is cleared.
        return !activityByZone.isEmpty() && !loadFailed
                && (System.currentTimeMillis() - lastLoadTime) < CACHE_MS;
    }

    public final List<MunicipalityBoundaries.Municipality> loadZones() {
        List<MunicipalityBoundaries.Municipality> index =
                MunicipalityBoundaries.loadMunicipalities(context);
        zoneIndexCache = index;
        return index;
    }

    // =====================================================================
    // Networking
    // =====================================================================

    public static String fetchText(String url) throws Exception {
        return new String(download(url), "UTF-8");
    }

    public static byte[] download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 20 s applies to connecting and 20 s to each read, not to the whole download.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        conn.setRequestProperty("Accept", "application/json");
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 fails the fetch. The caller's catch decides whether that
            // is fatal.
            if (code != 200) {
                throw new Exception("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is buffered in memory before it is returned.
            byte[] buf = new byte[8192];
            while (true) {
                int read = in.read(buf);
                if (read == -1) {
                    return out.toByteArray();
                }
                out.write(buf, 0, read);
            }
        } finally {
            conn.disconnect();
        }
    }

    // =====================================================================
    // Parsing
    // =====================================================================

    /** previfoc.json: {@code {"z1": [ {"id":..,"nact":..,"npre":..}, ... ]}}. */
    public static Map<Integer, ZoneActivity> parseActivity(JSONObject json) {
        Map<Integer, ZoneActivity> out = new HashMap<>();
        JSONArray z1 = json.optJSONArray("z1");
        if (z1 == null) return out;
        for (int i = 0; i < z1.length(); i++) {
            JSONObject z = z1.optJSONObject(i);
            if (z == null || !z.has("id")) continue;
            // Duplicate ids keep the last entry. A missing nact or npre becomes 0, which is row 0.
            out.put(z.optInt("id"), new ZoneActivity(z.optInt("nact", 0),
                    z.optInt("npre", 0)));
        }
        return out;
    }

    /** static/zonas: fire-prevention zone {ID_ZONA -> localized description}. */
    public static Map<Integer, String> parseZones(JSONArray arr) {
        Map<Integer, String> out = new HashMap<>();
        boolean ca = isCatalan();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject z = arr.optJSONObject(i);
            if (z == null) continue;
            // Catalan locales use the Valencian text and fall back to Spanish when it is blank.
            String name = z.optString(ca ? "DESCRIPCION_VA" : "DESCRIPCION_ES", "").trim();
            if (name.isEmpty()) name = z.optString("DESCRIPCION_ES", "").trim();
            // A missing ID_ZONA becomes key 0, and later entries with the same id overwrite
            // earlier ones.
            out.put(z.optInt("ID_ZONA"), name);
        }
        return out;
    }

    /** datos/fenomenos: phenomenon {id -> localized description}. */
    public static Map<Integer, String> parsePhenomena(JSONArray arr) {
        Map<Integer, String> out = new HashMap<>();
        boolean ca = isCatalan();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject f = arr.optJSONObject(i);
            if (f == null) continue;
            String name = f.optString(ca ? "descripcionVa" : "descripcionEs", "").trim();
            if (name.isEmpty()) name = f.optString("descripcionEs", "").trim();
            out.put(f.optInt("id"), name);
        }
        return out;
    }

    /**
     * avisosmeteorologicos.json / emergencias.json:
     * {@code {"z2": {"<zoneId>": [ {"fen":phen,"sit":code}, ... ]}}}.
     * Weather codes 10..13 and emergency codes 14..17 both map to levels 0..3;
     * one item per zone and phenomenon, keeping the highest level, sorted by level
     * descending.
     */
    public static List<AlertItem> parseAlerts(JSONObject json, Map<Integer, String> zones,
                                              Map<Integer, String> phenomena, boolean weather) {
        Map<String, AlertItem> out = new LinkedHashMap<>();
        JSONObject z2 = json.optJSONObject("z2");
        if (z2 != null) {
            Iterator<String> keys = z2.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                int zoneId;
                // Keys are trimmed, so " 12" is zone 12. Non-numeric keys are skipped.
                try { zoneId = Integer.parseInt(k.trim()); }
                catch (NumberFormatException ignore) { continue; }
                JSONArray warns = z2.optJSONArray(k);
                if (warns == null) continue;
                for (int i = 0; i < warns.length(); i++) {
                    JSONObject w = warns.optJSONObject(i);
                    if (w == null) continue;
                    int sit = w.optInt("sit", 0);
                    // Weather sit 12 and emergency sit 16 both give level 2. Any other code gives
                    // -1, and the item is skipped.
                    int level = weather ? levelIndex(sit) : legacyLevelIndex(sit);
                    if (level < 0) continue;
                    // Weather warnings of level 0 are dropped.
                    if (weather && level < 1) continue;
                    int fen = w.optInt("fen", 0);
                    // Unknown zones fall back to their numeric id. A known zone with an empty
                    // description yields empty zone text.
                    String zone = zones.containsKey(zoneId) ? zones.get(zoneId)
                            : String.valueOf(zoneId);
                    String fenTxt = phenomena.containsKey(fen) ? phenomena.get(fen) : "";
                    String text = fenTxt.isEmpty() ? zone : (zone + " \u2014 " + fenTxt);
                    // Items are deduplicated per zone and phenomenon. On equal levels the first
                    // item seen is kept, since only a strictly higher level replaces it.
                    String key = zoneId + "|" + fen;
                    AlertItem prev = out.get(key);
                    if (prev == null || level > prev.level) {
                        out.put(key, new AlertItem(zoneId, text, level));
                    }
                }
            }
        }
        List<AlertItem> list = new ArrayList<>(out.values());
        // Subtraction cannot overflow because levels are 0..3. List.sort is stable, so equal
        // levels keep their first-seen order.
        list.sort((a, b) -> b.level - a.level);
        return list;
    }

    /**
     * incidente.geojson: adds the center of every "Incendio > Vegetación" feature
     * that is not a "Quema Controlada" and lies inside the region, plus its
     * municipality.
     */
    public static void collectIncidents(JSONObject json, List<double[]> points,
                                        List<String> municipalities) {
        JSONArray features = json.optJSONArray("features");
        if (features == null) return;
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.optJSONObject(i);
            if (feature == null) continue;
            JSONObject props = feature.optJSONObject("properties");
            JSONObject desc = props == null ? null : props.optJSONObject("description");
            String text = desc == null ? "" : desc.optString("es", "");
            // A feature without properties has empty text and never passes this test, so props is
            // non-null below.
            if (text.startsWith("Incendio > Vegetaci\u00f3n") && !text.contains("Quema Controlada")) {
                double[] center = geometryCenter(feature.optJSONObject("geometry"));
                if (center != null && isInRegion(center[0], center[1])) {
                    points.add(center);
                    // points and municipalities grow together, so index i in one matches index i
                    // in the other.
                    municipalities.add(props.optString("municipio", ""));
                }
            }
        }
    }

    /** [lat, lng] center of a GeoJSON geometry's bounding box, or null. */
    public static double[] geometryCenter(JSONObject geometry) {
        if (geometry == null) return null;
        JSONArray coords = geometry.optJSONArray("coordinates");
        if (coords == null) return null;
        // {minX, minY, maxX, maxY}
        double[] bounds = {180.0, 90.0, -180.0, -90.0};
        expandBounds(coords, bounds);
        double minX = bounds[0];
        double maxX = bounds[2];
        if (minX > maxX) return null;
        // GeoJSON stores [lng, lat], so the result is swapped: a Point [-0.4, 39.5] gives [39.5,
        // -0.4].
        return new double[]{(bounds[1] + bounds[3]) / 2.0, (minX + maxX) / 2.0};
    }

    /** Grows {minX, minY, maxX, maxY} over a nested GeoJSON coordinate array. */
    public static void expandBounds(JSONArray arr, double[] bounds) {
        // A leaf is a position: at least two entries, the first of which is not an array. Altitude
        // or other extra entries are ignored.
        if (arr.length() >= 2 && !(arr.opt(0) instanceof JSONArray)) {
            double x = arr.optDouble(0);
            double y = arr.optDouble(1);
            // optDouble yields NaN for non-numeric entries, so such positions leave the bounds
            // untouched.
            if (!Double.isNaN(x) && !Double.isNaN(y)) {
                bounds[0] = Math.min(bounds[0], x);
                bounds[1] = Math.min(bounds[1], y);
                bounds[2] = Math.max(bounds[2], x);
                bounds[3] = Math.max(bounds[3], y);
            }
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONArray child = arr.optJSONArray(i);
            if (child != null) {
                expandBounds(child, bounds);
            }
        }
    }

    // =====================================================================
    // Formatting helpers
    // =====================================================================

    public static boolean isCatalan() {
        return "ca".equals(Locale.getDefault().getLanguage());
    }

    /** Rough bounding box of the Valencian region. */
    public static boolean isInRegion(double lat, double lon) {
        // Points on the edges count as inside.
        return lat >= 37.8 && lat <= 40.82 && lon >= -1.55 && lon <= 0.72;
    }

    /**
     * 3×3 row of a forecast level code: 1/2/3 -> row 1, 4/5/6 -> row 2,
     * 7/8/9 -> row 3. 0 when outside 1..9.
     */
    public static int gridRow(int code) {
        // For example, 5 gives (4 / 3) + 1 = 2. Codes outside 1..9 give 0, which no valid code
        // produces.
        return (code < 1 || code > 9) ? 0 : ((code - 1) / 3) + 1;
    }

    /**
     * Position within the row: 0=left, 1=center, 2=right. 0 when outside
     * 1..9.
     */
    public static int gridColumn(int code) {
        // For example, 5 gives 4 % 3 = 1 (center) and 9 gives 2. Out-of-range codes also give 0,
        // the same as left, so check gridRow before trusting the column.
        return (code < 1 || code > 9) ? 0 : ((code - 1) % 3);
    }

    /** Emergency codes 14..17 -> 0,1,2,3 ; -1 otherwise. */
    public static int legacyLevelIndex(int code) {
        return (code < 14 || code > 17) ? -1 : (code - 14);
    }

    /** Weather sit codes 10..13 -> 0,1,2,3 ; -1 otherwise. */
    public static int levelIndex(int code) {
        switch (code) {
            case 10: return 0;
            case 11: return 1;
            case 12: return 2;
            case 13: return 3;
            default: return -1;
        }
    }

    /** 1=yellow, 2=orange, 3=red, anything else green. */
    public static int warningColor(int level) {
        // Unlike dangerColor, level 0 and any unknown level come back as opaque green.
        switch (level) {
            case 1: return 0xFFFFD600;
            case 2: return 0xFFFF9800;
            case 3: return 0xFFFF0000;
            default: return 0xFFA4CC87;
        }
    }

}
