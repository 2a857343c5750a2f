/*
 * Collects alerts for one point or along a GPX route from APPS zones (FireZoneChecker), RCM fire
 * danger (FireRiskForecast), IPMA warnings and ANEPC incidents, and merges them into one
 * AlertResult sorted by severity. The public load and check methods queue their work on a single
 * background executor and post the outcome back through a main-thread Handler. Which sources run,
 * and the master toggle, are read from SharedPreferences keys scoped to the active profile through
 * profileKey. In each collect pass the APPS step runs first so its zone names can label fire
 * danger alerts, and finalizeAlerts runs last.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Aggregates alerts from APPS zones, IPMA fire danger (RCM), IPMA weather warnings
 * and ANEPC incidents for a single point or along a route.
 */
public class FireAlertManager {

    private static final String TAG = "PtAlerts";

    /**
     * Category of an alert, not its rank: list order comes from Alert.severity, so the enum order
     * plays no part in sorting.
     */
    public enum AlertLevel {
        APPS_PROHIBITED, APPS_INFO, APPS_VERIFY, FIRE_DANGER, WEATHER_WARNING, INCIDENT;
    }

    /**
     * Plain record filled by the add*Alert creators below; fields a creator does not set keep
     * their defaults.
     */
    public static class Alert {
        public AlertLevel category;
        public int severity;
        public String title;
        public String description;
        public String source;
        /**
         * Weather alerts set both coordinates to 0, so they carry no map position.
         */
        public double lat;
        public double lon;
        /**
         * Stays -1 except in APPS alerts, where addAppsAlert stores the zone's routeIndex here.
         */
        public int riskCode = -1;
        /**
         * Set from the APPS ban code or the RCM level; -1 for incidents and weather warnings.
         */
        public int dangerLevel = -1;
        /**
         * Only incident alerts fill this, from the incident's detail field.
         */
        public String detailUrl;
        /**
         * Only weather alerts set this, to the warning's start in milliseconds; other alerts keep
         * 0.
         */
        public long timestamp;
    }

    /**
     * When inCoverage is false, available only mirrors the master toggle and the alert list stays
     * empty; staleSources is set if any enabled source reports stale data, appsStale only when the
     * APPS check is uncertain.
     */
    public static class AlertResult {
        public boolean inCoverage;
        public boolean available;
        public boolean prohibited;
        public int maxSeverity;
        public final List<Alert> alerts = new ArrayList<>();
        /**
         * Starts empty so the isEmpty checks work; the first source to fill it wins, so the APPS
         * note takes precedence over the forecast date.
         */
        public String dataDate = "";
        public boolean staleSources;
        public boolean appsStale;

        /**
         * Counts alerts rather than reading the prohibited flag, giving one per prohibited zone
         * that was added.
         */
        public int countProhibited() {
            int n = 0;
            for (Alert a : alerts) if (a.category == AlertLevel.APPS_PROHIBITED) n++;
            return n;
        }
    }

    /**
     * Application context, so the long-lived executor tasks hold no Activity.
     */
    public final Context appContext;
    /**
     * Every callback is posted here, so callers receive results on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread: tasks submitted by this class run one at a time in submission order and never
     * overlap on the sub-managers.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One preferences file; the keys inside are scoped per profile by profileKey.
     */
    public final SharedPreferences prefs;

    // Sub-managers
    public final FireRiskForecast fireDangerStore = new FireRiskForecast();
    public final FireAppsCache dicoCounter = new FireAppsCache();
    /**
     * Built in the constructor because it needs the context as well as the two stores, which field
     * initialisers have already created by then.
     */
    public final FireZoneChecker appsChecker;
    public final FireWarningRepository ipmaWarnings = new FireWarningRepository();
    public final AnepcIncidentCache anepcIncidents = new AnepcIncidentCache();

    /**
     * -1 until autoEnableAlerts first records a profile; volatile so a value written on one thread
     * is seen by the others.
     */
    public volatile int lastProfileId = -1;

    public FireAlertManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("pt_alerts", Context.MODE_PRIVATE);
        this.appsChecker = new FireZoneChecker(appContext, fireDangerStore, dicoCounter);
    }

    // ===== Callbacks =====

    public interface ResultCallback {
        /**
         * The check methods post one of these to the main thread for each request that reaches the
         * executor.
         */
        void onResult(AlertResult result);
        /**
         * The message comes from the exception and can be null.
         */
        void onError(String message);
    }

    // ===== Public API: per-source enable flags =====

    public boolean isAppsEnabled() { return getPrefBool("pt_apps_enabled", true); }
    /**
     * Like every flag in this block, stored under a profile-scoped key: sources, the no-ride
     * overlay and the startup briefing default to on, the danger map and fire pins to off.
     */
    public void setAppsEnabled(boolean enabled) { putPrefBool("pt_apps_enabled", enabled); }

    public boolean isFireDangerEnabled() { return getPrefBool("pt_firedanger_enabled", true); }
    public void setFireDangerEnabled(boolean enabled) { putPrefBool("pt_firedanger_enabled", enabled); }

    public boolean isAnepcEnabled() { return getPrefBool("pt_anepc_enabled", true); }
    public void setAnepcEnabled(boolean enabled) { putPrefBool("pt_anepc_enabled", enabled); }

    public boolean isIpmaWarnEnabled() { return getPrefBool("pt_ipmawarn_enabled", true); }
    public void setIpmaWarnEnabled(boolean enabled) { putPrefBool("pt_ipmawarn_enabled", enabled); }

    public boolean isDangerMapEnabled() { return getPrefBool("pt_danger_map", false); }
    public void setDangerMapEnabled(boolean enabled) { putPrefBool("pt_danger_map", enabled); }

    public boolean isFirePinsMapEnabled() { return getPrefBool("pt_fire_pins_map", false); }
    public void setFirePinsMapEnabled(boolean enabled) { putPrefBool("pt_fire_pins_map", enabled); }

    public boolean isNoRideOverlayEnabled() { return getPrefBool("pt_noride_overlay_enabled", true); }
    public void setNoRideOverlayEnabled(boolean enabled) { putPrefBool("pt_noride_overlay_enabled", enabled); }

    public boolean isStartupBriefingEnabled() { return getPrefBool("pt_startup_briefing", true); }
    public void setStartupBriefingEnabled(boolean enabled) { putPrefBool("pt_startup_briefing", enabled); }

    public String getHiddenBriefDay() {
        // Returns an empty string both when nothing was ever stored and when the day was cleared
        // with null.
        return prefs.getString(profileKey("pt_brief_hide_day"), "");
    }
    public void setBriefHideDay(String day) {
        prefs.edit().putString(profileKey("pt_brief_hide_day"), day == null ? "" : day).apply();
    }

    // ===== Per-profile master toggle =====

    public boolean isAlertsEnabled() { return getPrefBool("pt_alerts_enabled", false); }
    /**
     * Also marks auto-enable as done, so a manual choice in this profile is never overridden later
     * by autoEnableAlerts.
     */
    public void setAlertsEnabled(boolean enabled) {
        putPrefBool("pt_alerts_enabled", enabled);
        putPrefBool("pt_master_auto_done", true);
    }

    /**
     * Coordinates are ignored; the answer is the active profile's master toggle, which is why
     * collectRoute can pass (0, 0).
     */
    public boolean isAlertsEnabledAt(double lat, double lon) { return isAlertsEnabled(); }

    /**
     * Auto-enables the master alerts toggle once per profile when inside coverage.
     * - Re-runs auto-enable when active profile id changed.
     * - Subsequent calls within the same profile are no-ops.
     * Returns true when the toggle was switched on by this call.
     */
    public boolean autoEnableAlerts(double lat, double lon) {
        // Nothing is recorded when outside coverage, so a later call from inside coverage can
        // still act.
        if (!isInCoverage(lat, lon)) return false;
        int currentProfile = com.renvaren.dmdplayground.profile.ProfileManager.getInstance(appContext).getActiveSlot();
        // Same profile as the last handled call: no preference reads at all.
        if (currentProfile == lastProfileId) return false;
        // Already done for this profile, for example by a manual setAlertsEnabled: remember the
        // profile and leave the toggle as it is.
        if (getPrefBool("pt_master_auto_done", false)) {
            lastProfileId = currentProfile;
            return false;
        }
        boolean acted = false;
        // Switches on only if the profile has no stored value, so an explicit earlier false
        // survives. Example: new slot 2, in coverage, no keys stored, so the toggle becomes true
        // and the call returns true; a second call returns false at the profile check.
        if (!prefs.contains(profileKey("pt_alerts_enabled"))) {
            putPrefBool("pt_alerts_enabled", true);
            acted = true;
        }
        // Marked done even when nothing changed, so later profile switches back to this slot stop
        // at the check above.
        putPrefBool("pt_master_auto_done", true);
        lastProfileId = currentProfile;
        return acted;
    }

    // ===== Per-profile pref helpers =====

    public final String profileKey(String key) {
        // The stored key depends on the profile active at the moment of the call, so reads and
        // writes follow profile switches.
        return com.renvaren.dmdplayground.profile.ProfileManager.getInstance(appContext)
                .scopedActiveKey(key);
    }

    public final boolean getPrefBool(String key, boolean def) {
        return prefs.getBoolean(profileKey(key), def);
    }

    public final void putPrefBool(String key, boolean value) {
        prefs.edit().putBoolean(profileKey(key), value).apply();
    }

    // ===== Route / nearby checks =====

    public void checkRoute(List<GpxPoint> points, ResultCallback cb) {
        // Always asks the sources to fetch fresh warnings.
        checkRouteAsync(points, true, cb);
    }

    public void checkRouteAsync(List<GpxPoint> points, boolean fetchWarnings, ResultCallback cb) {
        if (points == null || points.isEmpty()) {
            // Posted rather than called directly, so the callback arrives asynchronously on both
            // the error and success paths.
            mainHandler.post(() -> cb.onError("Empty route"));
            return;
        }
        // Copied on the caller's thread so later changes to the caller's list do not affect the
        // background run; the GpxPoint objects themselves are shared.
        final List<GpxPoint> route = new ArrayList<>(points);
        executor.execute(() -> {
            try {
                AlertResult result = collectRoute(route, fetchWarnings);
                mainHandler.post(() -> cb.onResult(result));
            } catch (Exception e) {
                Log.w(TAG, "checkRoute error: " + e.getMessage());
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public final AlertResult collectRoute(List<GpxPoint> points, boolean fetchWarnings) {
        AlertResult result = new AlertResult();
        // Coverage, fire danger, warnings and incidents all work on these samples; only the APPS
        // check below gets the original points.
        List<double[]> routePts = sampleRoute(points);

        List<double[]> inCfrPts = new ArrayList<>();
        for (double[] p : routePts) {
            if (isInCoverage(p[0], p[1])) inCfrPts.add(p);
        }
        // No sample in coverage: report availability from the master toggle and skip every source.
        if (inCfrPts.isEmpty()) {
            result.inCoverage = false;
            result.available = isAlertsEnabledAt(0, 0);
            return result;
        }

        result.inCoverage = true;
        result.available = isAlertsEnabledAt(inCfrPts.get(0)[0], inCfrPts.get(0)[1]);
        if (!result.available) return result;

        // Filled by the APPS step with zone id to municipality name, then used by the fire danger
        // step to name municipalities; when APPS is disabled it stays empty and names come from
        // fireDangerStore.
        Map<String, String> zoneMunicipio = new HashMap<>();

        if (isAppsEnabled()) {
            FireZoneChecker.RouteCheck check = appsChecker.checkRoute(appContext, points, fetchWarnings);
            if (check.stale) result.staleSources = true;
            if (check.uncertain) result.appsStale = true;
            if (result.dataDate.isEmpty()) result.dataDate = check.note;
            for (FireZoneChecker.ZoneDetail zone : check.zones) {
                if (zone.id != null && zone.municipio != null) zoneMunicipio.put(zone.id, zone.municipio);
                // PROHIBITED gives severity 4, ALLOWED_TODAY gives 2, INSIDE_APPS_INFO gives an
                // APPS_VERIFY alert of 2 only when the ban code counts as severe; any other status
                // adds nothing.
                if (zone.status == FireZoneChecker.ZoneStatus.PROHIBITED) {
                    result.prohibited = true;
                    addAppsAlert(result, AlertLevel.APPS_PROHIBITED, 4, "Circulação proibida", zone);
                } else if (zone.status == FireZoneChecker.ZoneStatus.ALLOWED_TODAY) {
                    addAppsAlert(result, AlertLevel.APPS_INFO, 2, "Zona APPS — hoje sem perigo muito elevado", zone);
                } else if (zone.status == FireZoneChecker.ZoneStatus.INSIDE_APPS_INFO) {
                    if (FireRiskForecast.isSevere(zone.banCode)) {
                        addAppsAlert(result, AlertLevel.APPS_VERIFY, 2, "Zona APPS sem condicionamento de circulação", zone);
                    }
                }
            }
        }

        if (isFireDangerEnabled()) {
            fireDangerStore.refresh(appContext, fetchWarnings);
            if (result.dataDate.isEmpty()) result.dataDate = fireDangerStore.getForecastDate();
            if (fireDangerStore.isStale()) result.staleSources = true;
            // Thinned to about 300 points before the per-point municipality lookups; for example
            // 1200 in-coverage samples give a step of 4, keeping indices 0, 4, …, 1196.
            addFireDangerAlerts(result, thinPoints(inCfrPts, 300), zoneMunicipio);
        }

        if (isIpmaWarnEnabled()) {
            ipmaWarnings.loadWarnings(appContext, fetchWarnings);
            if (ipmaWarnings.isStale()) result.staleSources = true;
            // Unlike the fire danger step, warnings and incidents search along every in-coverage
            // sample without thinning.
            List<FireWarningRepository.Warning> dist = ipmaWarnings.findWarningsAlong(inCfrPts, 40.0, 2);
            for (FireWarningRepository.Warning w : dist) addWeatherAlert(result, w);
        }

        if (isAnepcEnabled()) {
            anepcIncidents.loadIncidents(appContext, fetchWarnings);
            if (anepcIncidents.isStale()) result.staleSources = true;
            List<AnepcIncidentCache.Incident> anepc = anepcIncidents.findWithin(inCfrPts, 12.0);
            for (AnepcIncidentCache.Incident inc : anepc) addIncidentAlert(result, inc);
        }

        // Must follow every source, since it derives maxSeverity from and reorders the complete
        // list.
        finalizeAlerts(result);
        Log.d(TAG, "Route alerts: " + result.alerts.size()
                + " (prohibited=" + result.prohibited + ", sev=" + result.maxSeverity
                + ", stale=" + result.staleSources + ")");
        return result;
    }

    public void loadNearbyAlerts(double lat, double lon, boolean fetchWarnings, ResultCallback cb) {
        // Same threading and error path as checkRouteAsync, but with no input check.
        executor.execute(() -> {
            try {
                AlertResult result = collectNearby(lat, lon, fetchWarnings);
                mainHandler.post(() -> cb.onResult(result));
            } catch (Exception e) {
                Log.w(TAG, "nearby error: " + e.getMessage());
                mainHandler.post(() -> cb.onError(e.getMessage()));
            }
        });
    }

    public final AlertResult collectNearby(double lat, double lon, boolean fetchWarnings) {
        AlertResult result = new AlertResult();

        if (!isInCoverage(lat, lon)) {
            result.inCoverage = false;
            result.available = isAlertsEnabledAt(lat, lon);
            return result;
        }
        result.inCoverage = true;
        // Computed the same way in both branches; only an in-coverage point goes on to query the
        // sources.
        result.available = isAlertsEnabledAt(lat, lon);
        if (!result.available) return result;

        // A one-element corridor lets addFireDangerAlerts serve both the route and point cases.
        List<double[]> oneCfr = new ArrayList<>(1);
        oneCfr.add(new double[]{lat, lon});
        Map<String, String> zoneMunicipio = new HashMap<>();

        if (isAppsEnabled()) {
            FireZoneChecker.PointCheck check = appsChecker.checkPoint(appContext, lat, lon, fetchWarnings);
            if (check.stale) result.staleSources = true;
            if (check.uncertain) result.appsStale = true;
            if (result.dataDate.isEmpty()) result.dataDate = check.note;
            // A null zone means the point lies in no APPS zone, so only the staleness flags and
            // date are taken.
            if (check.zone != null) {
                FireZoneChecker.ZoneDetail z = check.zone;
                if (z.id != null && z.municipio != null) zoneMunicipio.put(z.id, z.municipio);
                // Unlike the route check, INSIDE_APPS_INFO adds no alert here, and the status
                // comes from the check rather than the zone.
                if (check.status == FireZoneChecker.ZoneStatus.PROHIBITED) {
                    result.prohibited = true;
                    addAppsAlert(result, AlertLevel.APPS_PROHIBITED, 4, "Circulação proibida", check.zone);
                } else if (check.status == FireZoneChecker.ZoneStatus.ALLOWED_TODAY) {
                    addAppsAlert(result, AlertLevel.APPS_INFO, 2, "Zona APPS (hoje permitido)", check.zone);
                }
            }
        }

        if (isFireDangerEnabled()) {
            fireDangerStore.refresh(appContext, fetchWarnings);
            if (result.dataDate.isEmpty()) result.dataDate = fireDangerStore.getForecastDate();
            if (fireDangerStore.isStale()) result.staleSources = true;
            addFireDangerAlerts(result, oneCfr, zoneMunicipio);
        }

        if (isIpmaWarnEnabled()) {
            ipmaWarnings.loadWarnings(appContext, fetchWarnings);
            if (ipmaWarnings.isStale()) result.staleSources = true;
            for (FireWarningRepository.Warning w : ipmaWarnings.findWarningsNear(lat, lon, 40.0, 2)) {
                addWeatherAlert(result, w);
            }
        }

        if (isAnepcEnabled()) {
            anepcIncidents.loadIncidents(appContext, fetchWarnings);
            if (anepcIncidents.isStale()) result.staleSources = true;
            for (AnepcIncidentCache.Incident inc : anepcIncidents.findNear(lat, lon, 12.0)) {
                addIncidentAlert(result, inc);
            }
        }

        finalizeAlerts(result);
        return result;
    }

    public final void finalizeAlerts(AlertResult result) {
        int max = 0;
        // Stays 0 when the list is empty.
        for (Alert a : result.alerts) if (a.severity > max) max = a.severity;
        result.maxSeverity = max;
        // Descending by severity; List.sort is stable, so equal severities keep insertion order:
        // APPS, fire danger, weather, incidents.
        result.alerts.sort((a, b) -> Integer.compare(b.severity, a.severity));
    }

    // ===== Public API delegating to sub-managers =====

    public interface LayerCallback { void onResult(DangerLayer layer); }

    /**
     * Fields stay null when loading fails before they are set; dangerDate then remains empty.
     */
    public static class DangerLayer {
        public List<double[]> pins;
        public Map<String, Integer> dangerZones;
        public String dangerDate = "";
    }

    public void loadDangerLayer(LayerCallback cb) {
        executor.execute(() -> {
            DangerLayer layer = new DangerLayer();
            try {
                // Every branch posts a layer, so the callback always fires, possibly with null
                // fields after a logged failure.
                fireDangerStore.refresh(appContext, true);
                layer.dangerZones = fireDangerStore.levelsSnapshot();
                layer.dangerDate = fireDangerStore.getForecastDate();
                layer.pins = ConcelhoBoundaries.getConcelhos(appContext);
            } catch (Exception e) {
                Log.w(TAG, "danger layer data failed: " + e.getMessage());
            }
            mainHandler.post(() -> cb.onResult(layer));
        });
    }

    public void loadDicoFilter(DicoCallback cb) {
        executor.execute(() -> {
            // Fallback kept if refresh or filter building throws; it is the same clause
            // buildDicoFilter returns for an empty list.
            String filter = "dico IN ('__none__')";
            try {
                fireDangerStore.refresh(appContext, true);
                // Level 4 and above, that is "Muito Elevado" or "Máximo" per dangerLevelLabel.
                filter = buildDicoFilter(fireDangerStore.municipalitiesAtLeast(4));
            } catch (Exception ignore) {}
            final String f = filter;
            mainHandler.post(() -> cb.onResult(f));
        });
    }

    public interface DicoCallback { void onResult(String dicoFilter); }

    public static String buildDicoFilter(List<String> dicos) {
        // The art_68c condition is added only when at least one code is given. Example: ["A",
        // "B'C"] gives art_68c LIKE 'Aplicam%' AND dico IN ('A','B''C').
        if (dicos == null || dicos.isEmpty()) return "dico IN ('__none__')";
        StringBuilder sb = new StringBuilder("art_68c LIKE 'Aplicam%' AND dico IN (");
        for (int i = 0; i < dicos.size(); i++) {
            if (i > 0) sb.append(',');
            // Quotes are doubled so a value cannot break out of the literal
            String dico = String.valueOf(dicos.get(i)).replace("'", "''");
            sb.append('\'').append(dico).append('\'');
        }
        sb.append(')');
        return sb.toString();
    }

    public interface ActiveFiresCallback { void onResult(List<double[]> pinPoints, List<String> pinTooltips); }

    public void loadActiveFires(ActiveFiresCallback cb) {
        executor.execute(() -> {
            List<double[]> pins = new ArrayList<>();
            List<String> tooltips = new ArrayList<>();
            try {
                // Fetches incidents, then keeps only active fires inside coverage; pins and
                // tooltips are parallel lists matched by index.
                anepcIncidents.loadIncidents(appContext, true);
                List<AnepcIncidentCache.Incident> actives = anepcIncidents.getActiveFires();
                for (AnepcIncidentCache.Incident inc : actives) {
                    if (!isInCoverage(inc.lat, inc.lon)) continue;
                    pins.add(new double[]{inc.lat, inc.lon});
                    // Joins nature, location and detail with " · ", skipping empty or null parts,
                    // so the separator never leads the text.
                    StringBuilder tip = new StringBuilder();
                    if (inc.nature != null && !inc.nature.isEmpty()) tip.append(inc.nature);
                    if (inc.location != null && !inc.location.isEmpty()) {
                        if (tip.length() > 0) tip.append(" · ");
                        tip.append(inc.location);
                    }
                    if (inc.detail != null && !inc.detail.isEmpty()) {
                        if (tip.length() > 0) tip.append(" · ");
                        tip.append(inc.detail);
                    }
                    tooltips.add(tip.toString());
                }
            } catch (Exception e) {
                // Whatever was gathered before the failure is still posted.
                Log.w(TAG, "active fires load failed: " + e.getMessage());
            }
            mainHandler.post(() -> cb.onResult(pins, tooltips));
        });
    }

    public void shutdown() {
        // Interrupts the running task and drops queued ones, whose callbacks then never fire;
        // later submissions are rejected by the executor.
        executor.shutdownNow();
    }

    // ===== Briefing =====
    public static class Briefing {
        public boolean inCoverage;
        public boolean alertsEnabled;
        public boolean hasFireDanger;
        public boolean staleFireData;
        /**
         * Municipalities at level 4 and at level 5 in the current forecast.
         */
        public int highCount;
        public int maxCount;
        public FireRiskForecast.NearestResult forecast;
        public String dangerDate = "";
        /**
         * -1 when there is no fire danger data or APPS is disabled, 0 when no municipality is at
         * level 4 or 5, otherwise the hit count for the level-4-and-above filter.
         */
        public int appsCode = -1;
        public int totalCount() { return highCount + maxCount; }
    }

    public interface BriefingCallback { void onResult(Briefing result); }

    public void loadBriefing(double lat, double lon, BriefingCallback cb) {
        executor.execute(() -> {
            Briefing result = new Briefing();
            try {
                result.inCoverage = isInCoverage(lat, lon);
                result.alertsEnabled = isAlertsEnabledAt(lat, lon);
                // Outside coverage or with alerts off, only these two flags are filled before
                // posting.
                if (!result.inCoverage || !result.alertsEnabled) {
                    mainHandler.post(() -> cb.onResult(result));
                    return;
                }
                // The return value of refresh decides whether the rest of the briefing has data.
                result.hasFireDanger = fireDangerStore.refresh(appContext, true);
                result.staleFireData = fireDangerStore.isStale();
                result.dangerDate = fireDangerStore.getForecastDate();
                result.highCount = fireDangerStore.countAtLevel(4);
                result.maxCount = fireDangerStore.countAtLevel(5);
                result.forecast = fireDangerStore.findNearest(appContext, lat, lon, 4);
                if (!result.hasFireDanger) {
                    result.appsCode = -1;
                } else if (result.totalCount() == 0) {
                    result.appsCode = 0;
                } else if (isAppsEnabled()) {
                    String filter = buildDicoFilter(fireDangerStore.municipalitiesAtLeast(4));
                    result.appsCode = FireAppsCache.countHits(filter);
                }
            } catch (Exception e) {
                // On failure the partly filled briefing is still posted below.
                Log.w(TAG, "briefing failed: " + e.getMessage());
            }
            mainHandler.post(() -> cb.onResult(result));
        });
    }

    // ===== Alert creators =====

    public final void addAppsAlert(AlertResult result, AlertLevel cat, int severity,
                                   String title, FireZoneChecker.ZoneDetail zone) {
        Alert a = new Alert();
        a.category = cat;
        a.severity = severity;
        a.title = title;
        // Ban codes outside 1–5 show as "—".
        a.description = zone.municipio + " · Perigo " + dangerLevelLabel(zone.banCode);
        a.source = "APPS";
        a.lat = zone.lat;
        a.lon = zone.lon;
        a.riskCode = zone.routeIndex;
        a.dangerLevel = zone.banCode;
        result.alerts.add(a);
    }

    /** Generate FIRE_DANGER alerts for the municipalities under the given points (level 3 and above). */
    public final void addFireDangerAlerts(AlertResult result, List<double[]> corridorPts,
                                          Map<String, String> dicoName) {
        // Keeps the highest level per municipality and the first point reaching it: a strictly
        // higher level replaces, an equal one does not. Example: levels 3, 4, 4 in one
        // municipality store 4 at the second point.
        Map<String, Integer> bestLevel = new HashMap<>();
        Map<String, double[]> bestPt = new HashMap<>();
        for (double[] pt : corridorPts) {
            String dico = fireDangerStore.nearestMunicipality(pt[0], pt[1]);
            if (dico == null) continue;
            int lv = fireDangerStore.levelOf(dico);
            // Levels below 3 give no alert.
            if (lv < 3) continue;
            Integer prev = bestLevel.get(dico);
            if (prev != null && lv <= prev) continue;
            bestLevel.put(dico, lv);
            bestPt.put(dico, pt);
        }
        for (Map.Entry<String, Integer> e : bestLevel.entrySet()) {
            int lv = e.getValue();
            Alert a = new Alert();
            a.category = AlertLevel.FIRE_DANGER;
            // Level 5 maps to severity 4, level 4 to 3, level 3 to 2.
            a.severity = lv >= 5 ? 4 : (lv >= 4 ? 3 : 2);
            a.title = "Perigo de incêndio";
            // Name lookup falls back from the APPS zone names to fireDangerStore and finally to
            // the bare code; alert order follows HashMap iteration, which is unspecified.
            String name = dicoName.get(e.getKey());
            if (name == null) name = fireDangerStore.nameOf(appContext, e.getKey());
            a.description = (name != null ? name : e.getKey()) + " · " + dangerLevelLabel(lv);
            a.source = "IPMA RCM";
            double[] pt = bestPt.get(e.getKey());
            if (pt != null) { a.lat = pt[0]; a.lon = pt[1]; }
            a.dangerLevel = lv;
            result.alerts.add(a);
        }
    }

    public final void addIncidentAlert(AlertResult result, AnepcIncidentCache.Incident inc) {
        Alert a = new Alert();
        a.category = AlertLevel.INCIDENT;
        // Severity is taken from the incident unchanged, unlike APPS and fire danger alerts, which
        // map their own.
        a.severity = inc.severity;
        a.title = (inc.nature != null && !inc.nature.isEmpty()) ? inc.nature : "Ocorrência";
        StringBuilder desc = new StringBuilder();
        if (inc.location != null && !inc.location.isEmpty()) desc.append(inc.location);
        // Example: location "Serra", 12 operatives and no aircraft give "Serra · 12 op".
        if (inc.operatives > 0) desc.append(" · ").append(inc.operatives).append(" op");
        if (inc.aircraft > 0) desc.append(" · ").append(inc.aircraft).append(" meio aéreo");
        a.description = desc.toString();
        a.detailUrl = inc.detail;
        a.source = "ANEPC";
        a.lat = inc.lat;
        a.lon = inc.lon;
        result.alerts.add(a);
    }

    public final void addWeatherAlert(AlertResult result, FireWarningRepository.Warning w) {
        Alert a = new Alert();
        a.category = AlertLevel.WEATHER_WARNING;
        // The warning level is used directly as severity.
        a.severity = w.level;
        a.title = w.typeName;
        a.description = w.districtName + " · " + translateColor(w.levelId);
        a.source = "IPMA";
        a.timestamp = w.startMillis;
        a.lat = 0;
        a.lon = 0;
        result.alerts.add(a);
    }

    // ===== Utilities =====

    /** Resamples the route into points roughly evenly spaced, capped at about 2500 points. */
    public static List<double[]> sampleRoute(List<GpxPoint> points) {
        List<double[]> out = new ArrayList<>();
        // A single point is returned as is; otherwise every segment is interpolated linearly in
        // latitude and longitude.
        if (points.isEmpty()) return out;
        if (points.size() == 1) {
            out.add(new double[]{points.get(0).getLat(), points.get(0).getLon()});
            return out;
        }
        double totalKm = 0.0;
        for (int i = 1; i < points.size(); i++) {
            GpxPoint prev = points.get(i - 1);
            GpxPoint cur = points.get(i);
            totalKm += distanceKm(prev.getLat(), prev.getLon(), cur.getLat(), cur.getLon());
        }
        // Step is at least 1 km; longer than 2500 km it grows, for example 5000 km gives 2 km. A
        // 3.5 km segment at 1 km adds points at 1, 2 and 3 km, then its end vertex.
        double stepKm = Math.max(1.0, totalKm / 2500.0);
        out.add(new double[]{points.get(0).getLat(), points.get(0).getLon()});
        for (int i = 1; i < points.size(); i++) {
            GpxPoint from = points.get(i - 1);
            GpxPoint to = points.get(i);
            double segKm = distanceKm(from.getLat(), from.getLon(), to.getLat(), to.getLon());
            // A zero-length segment gives 0 steps, so the division below is never reached for it.
            int steps = (int) Math.floor(segKm / stepKm);
            for (int s = 1; s <= steps; s++) {
                double t = s * stepKm / segKm;
                // Stops an exact multiple from duplicating the end vertex: a 3.0 km segment at 1
                // km would reach t = 1 on its third step.
                if (t >= 1.0) break;
                out.add(new double[]{from.getLat() + (to.getLat() - from.getLat()) * t,
                        from.getLon() + (to.getLon() - from.getLon()) * t});
            }
            // Every original vertex is added here, so the output can pass 2500 on routes with many
            // short segments.
            out.add(new double[]{to.getLat(), to.getLon()});
        }
        // Past this size the samples are thinned evenly along the whole route.
        return out.size() > 2508 ? thinPoints(out, 2508) : out;
    }

    /** Equirectangular approximation of the distance in km. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Longitude difference is scaled by the cosine of the mean latitude and the plane distance
        // multiplied by the Earth radius of 6371 km; one degree of latitude gives about 111.2 km.
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371.0;
    }

    public static List<double[]> thinPoints(List<double[]> pts, int maxCount) {
        // Returns the same list instance, not a copy, when already within the limit.
        if (pts.size() <= maxCount) return pts;
        List<double[]> out = new ArrayList<>(maxCount);
        // Keeps every step-th point starting at index 0, with step the integer quotient of size by
        // maxCount.
        int step = pts.size() / maxCount;
        for (int i = 0; i < pts.size(); i += step) {
            out.add(pts.get(i));
        }
        return out;
    }

    public static boolean isInCoverage(double lat, double lon) {
        // Static so the sampling and filtering code can use it without an instance.
        return FireZoneChecker.isInCoverage(lat, lon);
    }

    public static String translateColor(String levelId) {
        if (levelId == null) return "";
        // Case-insensitive substring match checked red first, so "ORANGE" gives "Laranja";
        // unmatched ids come back unchanged and null gives "".
        String lower = levelId.toLowerCase();
        if (lower.contains("red")) return "Vermelho";
        if (lower.contains("orange")) return "Laranja";
        if (lower.contains("yellow")) return "Amarelo";
        return lower.contains("green") ? "Verde" : levelId;
    }

    public static String dangerLevelLabel(int level) {
        // Covers 1–5; anything else, including the -1 defaults, gives "—".
        switch (level) {
            case 1: return "Reduzido";
            case 2: return "Moderado";
            case 3: return "Elevado";
            case 4: return "Muito Elevado";
            case 5: return "Máximo";
            default: return "—";
        }
    }
}
