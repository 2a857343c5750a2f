/*
 * Keeps the set of low-emission zones and answers whether a point falls inside one whose rule
 * applies to a given Crit'Air level. Zones come from a bundled compact asset, a cached copy of the
 * GeoJSON feed, or a fresh download, and each source replaces the whole list instead of merging
 * into it. loadZones must run before lookup or getActiveZoneRings, since both read the shared
 * zones list under the same instance lock. Both parsers build ZfeZone objects whose constructor
 * derives a numeric level and a weekday schedule from the raw text. Lookups then filter by date,
 * test containment with a bounding box followed by an even-odd ray cast, keep one zone per base id
 * and rank the remainder by level.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Repository for the French "Zones à Faibles Émissions" restriction layer.
 *
 * Zones carry their 2-wheeler Crit'Air rule (`deux_rm_critair`, `deux_rm_horaires`,
 * `date_debut`, `date_fin`). The bundled asset (assets/fr_zfe.json) is loaded first; a cached
 * copy of the national `aires.geojson` feed replaces it when present, and the feed is
 * re-fetched at most once a week. When a fetch cannot be parsed, the zones already loaded stay.
 *
 * ## Bundled asset schema (compact keys)
 * { "labels": { "<host>": "<display label>", ... },
 *   "z": [ { "i":id, "h":siteHost, "c":critAirCode, "t":horaires, "b":debut(YYYY-MM-DD),
 *            "e":fin, "s":urlSite, "a":urlArrete, "p":geomIndex }, ... ],
 *   "geoms": [ [[ring,ring,...],[ring,...]], ... ] }
 * rings are flat [lon,lat,...] arrays.
 */
public final class ZfeZoneRepository {

    /**
     * Shared by the dataset API URL and the fallback resource URL, so both point at the same
     * dataset.
     */
    private static final String RESOURCE_SLUG =
            "base-nationale-consolidee-des-zones-a-faibles-emissions";
    private static final String DATASET_URL =
            "https://www.data.gouv.fr/api/1/datasets/" + RESOURCE_SLUG + "/";

    // Edition the bundled asset matches; also fetched when the dataset API lists no
    // aires.geojson resource.
    private static final String FALLBACK_FEED_URL =
            "https://static.data.gouv.fr/resources/" + RESOURCE_SLUG
                    + "/20260326-093742/aires.geojson";

    /**
     * Stored under cacheDir(); its last-modified time also serves as the refresh clock in
     * loadZones.
     */
    private static final String CACHE_FILE = "fr_zfe_feed.json";
    /**
     * Seven days in milliseconds, compared against both the cache file age and lastFetchMillis.
     */
    private static final long REFRESH_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000;

    /** Schedule kind: weekday time spans parsed into {@code schedule}. */
    private static final int SCHEDULE_SPANS = 1;

    private final Context appContext;
    /**
     * Replaced wholesale with clear plus addAll by each loader, never merged; lookup and
     * getActiveZoneRings read it under the same instance lock.
     */
    private final List<ZfeZone> zones = new ArrayList<>();
    /**
     * Set after the first load attempt even when both the asset and the cache yield nothing, so
     * neither is read again by this instance.
     */
    private boolean loaded = false;
    /**
     * Held in memory only and starting at 0, so the first forced refresh of a new instance is
     * never held back by it.
     */
    private long lastFetchMillis = 0L;
    /**
     * Besides logging, fetchFeed compares this with "bundled" to decide whether downloading the
     * fallback edition can be skipped.
     */
    private String source = ""; // "bundled" | "cached" | feed edition | "feed" — for the log

    public ZfeZoneRepository(Context context) {
        // The application context is kept instead of the passed one, so the repository does not
        // hold a reference to a shorter-lived context.
        this.appContext = context.getApplicationContext();
    }

    /** One legal zone with its geometry and 2-wheeler rule. */
    public static final class ZfeZone {
        public final String id;          // feature id
        public final String baseId;      // id before "-ZFE-" — groups a perimeter's amendments
        public final String label;       // display label of the site host
        public final String areaCode;    // host of the site URL
        public final String critAirCode; // deux_rm_critair as read
        public final int critAirLevel;   // 0..5 (EL/V0 -> 0), 6 = NC, -1 = unknown
        public final String hoursText;   // deux_rm_horaires, raw
        public final int scheduleKind;   // 0 = always, 1 = weekday spans, 2 = not parsed
        public final List<int[]> schedule = new ArrayList<>(); // [startMin,endMin) pairs for weekday spans
        public final String startDate;   // date_debut, first 10 chars (YYYY-MM-DD), nullable
        public final String endDate;     // date_fin
        public final String siteUrl;     // url_site
        public final String decreeUrl;   // url_arrete
        /** Polygons of the geometry, each as its rings (outer first); flat [lon,lat,...]. */
        public final List<double[][]> rings = new ArrayList<>();
        public double[] bounds; // lazily computed [minLon,minLat,maxLon,maxLat]

        public ZfeZone(String id, String label, String areaCode, String critAirCode, String hoursText,
                String startDate, String endDate, String siteUrl, String decreeUrl) {
            this.id = id != null ? id : "";
            int marker = this.id.indexOf("-ZFE-");
            // For example, id "ABC-ZFE-2" gives baseId "ABC"; marker must be above 0, so an id
            // that starts with "-ZFE-" keeps its full id as the base.
            this.baseId = marker > 0 ? this.id.substring(0, marker) : this.id;
            this.label = label != null ? label : "";
            this.areaCode = areaCode != null ? areaCode : "";
            this.critAirCode = critAirCode;
            this.hoursText = hoursText;
            this.startDate = startDate;
            this.endDate = endDate;
            this.siteUrl = siteUrl;
            this.decreeUrl = decreeUrl;
            // Field initializers run before this body, so schedule already exists when parseHours
            // fills it on the next line.
            this.critAirLevel = ZfeZoneRepository.critAirLevel(critAirCode);
            this.scheduleKind = ZfeZoneRepository.parseHours(hoursText, schedule);
        }

        /** Crit'Air level, -1 unknown (treated as not restrictive by the matcher). */
        public int getCritAirLevel() { return critAirLevel; }

        public int getScheduleKind() { return scheduleKind; }

        /**
         * Returns a new list, so adding to or removing from the result leaves the zone's own spans
         * unchanged.
         */
        public List<int[]> getSchedule() { return new ArrayList<>(schedule); }

        /** First (outer) ring of each polygon. */
        public List<double[]> getOuterRings() {
            List<double[]> out = new ArrayList<>(rings.size());
            // Index 0 is the outer ring, because both geometry parsers store rings in source
            // order, outer first.
            for (double[][] polygon : rings) if (polygon.length > 0) out.add(polygon[0]);
            return out;
        }

        /** Crit'Air gate: an unknown level (-1) on either side never restricts. */
        public boolean isRestrictedFor(int cotePowerTypeKey) {
            // Zone V3 (level 3): key 4 gives true and key 2 gives false; an NC zone (level 6)
            // restricts only key 6.
            if (cotePowerTypeKey == -1 || critAirLevel == -1) return false;
            return cotePowerTypeKey >= critAirLevel;
        }

        public final synchronized void computeBounds() {
            // Computed once; because the method is synchronized, a second caller waits and then
            // returns at this check.
            if (bounds != null) return;
            // With no rings the bounds stay at MAX and -MAX, an inverted box that makes
            // containsPoint reject every point.
            double minLon = Double.MAX_VALUE, minLat = Double.MAX_VALUE;
            double maxLon = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
            for (double[][] polygon : rings) {
                for (double[] ring : polygon) {
                    // The i + 1 test stops before a trailing unpaired value in an odd-length ring.
                    for (int i = 0; i + 1 < ring.length; i += 2) {
                        if (ring[i] < minLon) minLon = ring[i];
                        if (ring[i] > maxLon) maxLon = ring[i];
                        if (ring[i + 1] < minLat) minLat = ring[i + 1];
                        if (ring[i + 1] > maxLat) maxLat = ring[i + 1];
                    }
                }
            }
            bounds = new double[]{minLon, minLat, maxLon, maxLat};
        }

        /** True when (lat, lon) is inside any part of the geometry (even-odd per part). */
        public boolean containsPoint(double lat, double lon) {
            if (bounds == null) computeBounds();
            // The bounding-box test rejects far-away points before any ray casting.
            if (lon < bounds[0] || lon > bounds[2] || lat < bounds[1] || lat > bounds[3]) return false;
            for (double[][] polygon : rings) {
                boolean inside = false;
                for (double[] ring : polygon) {
                    // Each ring that contains the point flips the flag, so a point inside the
                    // outer ring and one hole toggles twice and ends outside.
                    if (inRing(ring, lon, lat)) inside = !inside;
                }
                // A point only has to be inside one polygon of a multi-part geometry.
                if (inside) return true;
            }
            return false;
        }

        /** Ray-casting test against one flat [lon,lat,...] ring. */
        public static boolean inRing(double[] ring, double lon, double lat) {
            boolean inside = false;
            int count = ring.length / 2;
            // j trails i by one vertex, so the first edge tested joins the last vertex to the
            // first.
            for (int i = 0, j = count - 1; i < count; j = i++) {
                double lati = ring[i * 2 + 1], loni = ring[i * 2];
                double latj = ring[j * 2 + 1], lonj = ring[j * 2];
                // The edge counts only when it straddles the point's latitude and crosses east of
                // the point; straddling implies lati != latj, so the division never divides by
                // zero.
                if ((lati > lat) != (latj > lat)
                        && lon < (lonj - loni) * (lat - lati) / (latj - lati) + loni) {
                    inside = !inside;
                }
            }
            return inside;
        }

        /**
         * Does the rule apply at this local moment? Zones without parsed weekday spans always
         * apply; spans apply Monday to Friday inside one of the [start,end) minute windows.
         */
        public boolean isActiveAt(java.util.Calendar at) {
            // Kind 0 (always) and kind 2 (unparsed hours) both count as active at any moment.
            if (scheduleKind != ZfeZoneRepository.SCHEDULE_SPANS) return true;
            int dow = at.get(java.util.Calendar.DAY_OF_WEEK);
            // Spans only come from "Mo-Fr" rules, so weekends are never active for kind 1.
            if (dow == java.util.Calendar.SATURDAY || dow == java.util.Calendar.SUNDAY) return false;
            // At 19:59 this gives 1199, which is inside the span [420, 1200); at 20:00 it gives
            // 1200, which is outside.
            int minutes = at.get(java.util.Calendar.HOUR_OF_DAY) * 60 + at.get(java.util.Calendar.MINUTE);
            for (int[] span : schedule) {
                if (minutes >= span[0] && minutes < span[1]) return true;
            }
            return false;
        }
    }

    /** Result of a point lookup. */
    public static final class ZoneLookup {
        /**
         * When nothing matches, the defaults stand: found false, zones empty, first null, zoneKey
         * empty, restricted and allowed false.
         */
        public boolean found = false;
        /** Matching zones, one per base id, sorted by Crit'Air level then id. */
        public final List<ZfeZone> zones = new ArrayList<>();
        /** Ids of every matching zone, each followed by '|'. */
        public String zoneKey = "";
        public ZfeZone first = null;      // the most restrictive matching decree
        public boolean restricted = false; // the first zone blocks this Crit'Air level
        public boolean allowed;           // the first zone's schedule applies right now
    }

    // ---- Public API ----

    /**
     * Loads the bundled zones, then the cached feed if present (once); with forceRefresh,
     * fetches the feed when both the cache and the last attempt are older than a week.
     */
    public synchronized void loadZones(boolean forceRefresh) {
        if (!loaded) {
            List<ZfeZone> bundled = parseBundled(readBundledAsset());
            // An empty parse keeps the current list, which is still empty on the first call.
            if (!bundled.isEmpty()) {
                zones.clear();
                zones.addAll(bundled);
                source = "bundled";
                Log.d("FrZfe", "bundled zones: " + zones.size());
            }
            File cache = new File(cacheDir(), CACHE_FILE);
            // A readable, non-empty cached feed takes precedence over the bundled zones loaded
            // just before.
            if (cache.exists()) {
                List<ZfeZone> cached = parseFeed(readCache(cache));
                if (!cached.isEmpty()) {
                    zones.clear();
                    zones.addAll(cached);
                    source = "cached";
                    Log.d("FrZfe", "cached feed zones: " + zones.size());
                }
            }
            loaded = true;
        }
        if (!forceRefresh) return;

        long now = System.currentTimeMillis();
        File cache = new File(cacheDir(), CACHE_FILE);
        // A cache younger than a week means no fetch; writing the cache after a successful
        // download restarts this clock.
        if (cache.exists() && (now - cache.lastModified()) < REFRESH_INTERVAL_MS) return;
        // The attempt time is recorded before fetching, so a failed download is also not retried
        // for a week within this instance.
        if (now - lastFetchMillis < REFRESH_INTERVAL_MS) return;
        lastFetchMillis = now;
        // The download runs on the calling thread while the instance lock is held, so lookups from
        // other threads wait until it finishes.
        fetchFeed(cache);
    }

    /**
     * Currently-active zones as plain outer rings [lon,lat,...], one zone per base id: the
     * latest start date wins, ties go to the strictest rule (lowest level).
     */
    public synchronized List<double[]> getActiveZoneRings() {
        // Only the date range is checked here; the weekday hours are not applied.
        String today = todayDate();
        Map<String, ZfeZone> representatives = new HashMap<>();
        for (ZfeZone zone : zones) {
            if (!isActiveOn(zone, today)) continue;
            ZfeZone current = representatives.get(zone.baseId);
            // Among the active zones sharing a base id, isPreferred picks which amendment
            // represents the perimeter.
            if (current == null || isPreferred(zone, current)) representatives.put(zone.baseId, zone);
        }
        List<double[]> out = new ArrayList<>();
        // HashMap iteration order is unspecified, so the order of the returned rings is not
        // stable.
        for (ZfeZone zone : representatives.values()) out.addAll(zone.getOuterRings());
        return out;
    }

    /** Active zones containing (lat, lon), evaluated for the given Crit'Air level. */
    public synchronized ZoneLookup lookup(double lat, double lon, int level) {
        ZoneLookup result = new ZoneLookup();
        String today = todayDate();
        Calendar now = Calendar.getInstance();
        List<ZfeZone> matches = new ArrayList<>();
        for (ZfeZone zone : zones) {
            // The date check runs first, so containsPoint, and its lazy bounds computation, is
            // only reached for zones that are currently valid.
            if (!isActiveOn(zone, today) || !zone.containsPoint(lat, lon)) continue;
            matches.add(zone);
        }
        if (matches.isEmpty()) return result;
        Map<String, ZfeZone> representatives = new HashMap<>();
        for (ZfeZone zone : matches) {
            ZfeZone current = representatives.get(zone.baseId);
            // Deduplication happens after containment, so only amendments that actually contain
            // the point compete for their base id.
            if (current == null || isPreferred(zone, current)) representatives.put(zone.baseId, zone);
        }
        List<ZfeZone> sorted = new ArrayList<>(representatives.values());
        // Sorting ascending by level puts the lowest threshold first, which blocks the most
        // levels; both parsers drop level -1, so it never sorts first.
        Collections.sort(sorted, (left, right) -> {
            if (left.getCritAirLevel() != right.getCritAirLevel()) {
                return Integer.compare(left.getCritAirLevel(), right.getCritAirLevel());
            }
            return left.id.compareTo(right.id);
        });
        result.found = true;
        result.zones.addAll(sorted);
        result.first = sorted.get(0);
        // restricted and allowed look only at the first zone, not at the other matches.
        result.restricted = result.first.isRestrictedFor(level);
        // allowed uses the current local time through isActiveAt, which is separate from the date
        // filter above.
        result.allowed = result.first.isActiveAt(now);
        StringBuilder key = new StringBuilder();
        // With matches "A" and "B" the key becomes "A|B|", so identical match sets give identical
        // keys.
        for (ZfeZone zone : sorted) {
            key.append(zone.id);
            key.append('|');
        }
        result.zoneKey = key.toString();
        return result;
    }

    // ---- Loading ----

    /** Host -> display label table from the bundled asset. */
    public final Map<String, String> loadLabels() {
        Map<String, String> labels = new HashMap<>();
        try {
            // Reads and parses the whole asset on every call; a missing asset makes the String
            // constructor throw, which the catch below turns into an empty map.
            JSONObject table = new JSONObject(new String(readBundledAsset(), "UTF-8")).optJSONObject("labels");
            if (table != null) {
                Iterator<String> keys = table.keys();
                while (keys.hasNext()) {
                    String host = keys.next();
                    // A label that is not a string is converted to text, and a missing one becomes
                    // "".
                    labels.put(host, table.optString(host, ""));
                }
            }
            return labels;
        } catch (Exception e) {
            Log.w("FrZfe", "label table unavailable: " + e.getMessage());
            return labels;
        }
    }

    public final File cacheDir() {
        // Kept under getFilesDir(), not the system cache directory.
        return new File(appContext.getFilesDir(), "fr_alerts");
    }

    /** Parses the bundled compact asset. */
    public final List<ZfeZone> parseBundled(byte[] data) {
        List<ZfeZone> parsed = new ArrayList<>();
        // Null (from a failed asset read) and empty input both give an empty list.
        if (data != null && data.length != 0) {
            try {
                JSONObject root = new JSONObject(new String(data, "UTF-8"));
                JSONObject labels = root.optJSONObject("labels");
                JSONArray geoms = root.optJSONArray("geoms");
                JSONArray records = root.optJSONArray("z");
                if (geoms != null && records != null) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.optJSONObject(i);
                        if (record == null) continue;
                        String host = record.optString("h", "");
                        // The label is looked up by host in the asset's own label table.
                        String label = labels == null ? "" : labels.optString(host, "");
                        ZfeZone zone = new ZfeZone(record.optString("i", ""), label, host,
                                emptyToNull(record.optString("c", "")),
                                emptyToNull(record.optString("t", "")), emptyToNull(record.optString("b", "")),
                                emptyToNull(record.optString("e", "")), emptyToNull(record.optString("s", "")),
                                emptyToNull(record.optString("a", "")));
                        // Records with an unrecognised Crit'Air code are dropped before their
                        // geometry is read.
                        if (zone.getCritAirLevel() == -1) continue;
                        int geomIndex = record.optInt("p", -1);
                        JSONArray geometry;
                        // A missing or out-of-range geometry index leaves the geometry null, and
                        // the record is skipped.
                        if (geomIndex >= 0 && geomIndex < geoms.length()) {
                            geometry = geoms.optJSONArray(geomIndex);
                        } else {
                            geometry = null;
                        }
                        if (geometry != null) {
                            parseBundledGeometry(zone, geometry);
                            // A zone whose polygons were all too short is not added.
                            if (!zone.rings.isEmpty()) parsed.add(zone);
                        }
                    }
                }
            } catch (Exception e) {
                // Zones parsed before the failure are still returned, since parsed is returned
                // after the catch.
                Log.w("FrZfe", "asset parse failed: " + e.getMessage());
            }
        }
        return parsed;
    }

    /** Parses the aires.geojson feed, skipping zones without a 2-wheeler rule or already ended. */
    public final List<ZfeZone> parseFeed(byte[] data) {
        List<ZfeZone> parsed = new ArrayList<>();
        if (data != null && data.length != 0) {
            // Today is computed once, so every feature is judged against the same date.
            String today = todayDate();
            // Built once per parse; each feature's label comes from this table by site host.
            Map<String, String> labels = loadLabels();
            try {
                JSONArray features = new JSONObject(new String(data, "UTF-8")).optJSONArray("features");
                if (features != null) {
                    int unusable = 0;
                    int noRule = 0;
                    int expired = 0;
                    for (int i = 0; i < features.length(); i++) {
                        JSONObject feature = features.optJSONObject(i);
                        if (feature == null) continue;
                        JSONObject properties = feature.optJSONObject("properties");
                        JSONObject geometry = feature.optJSONObject("geometry");
                        if (properties != null && geometry != null) {
                            String critAir = firstString(properties, "deux_rm_critair");
                            // Features whose 2-wheeler code is missing or unrecognised are counted
                            // as noRule and skipped.
                            if (critAir == null || critAirLevel(critAir) == -1) {
                                noRule++;
                                continue;
                            }
                            String end = normaliseDate(firstString(properties, "date_fin"));
                            // The end date is inclusive, so a zone that ends today is kept; this
                            // works because both sides are zero-padded YYYY-MM-DD strings.
                            if (end != null && end.compareTo(today) < 0) {
                                expired++;
                                continue;
                            }
                            // Takes the first non-empty value among the three property names.
                            String site = firstString(properties, "url_site", "url_site_information",
                                    "url_site_informations");
                            String host = hostOf(site);
                            String label = host == null ? null : labels.get(host);
                            ZfeZone zone = new ZfeZone(firstString(properties, "id"), label != null ? label : "",
                                    host, critAir, firstString(properties, "deux_rm_horaires"),
                                    normaliseDate(firstString(properties, "date_debut")), end, site,
                                    firstString(properties, "url_arrete"));
                            // A zone is kept only when its geometry produced at least one polygon.
                            if (parseFeedGeometry(zone, geometry)) {
                                parsed.add(zone);
                                continue;
                            }
                        }
                        // Counts both features missing properties or geometry and features whose
                        // geometry was rejected.
                        unusable++;
                    }
                    Log.d("FrZfe", "feed: " + parsed.size() + " usable, skipped no-2RM-rule=" + noRule
                            + " expired=" + expired + " unusable-shape=" + unusable);
                    // This return is reached only when a features array exists; every other path
                    // falls through to the empty or partial list below.
                    return parsed;
                }
            } catch (Exception e) {
                Log.w("FrZfe", "feed parse failed: " + e.getMessage());
            }
        }
        return parsed;
    }

    public final byte[] readBundledAsset() {
        try {
            try (InputStream stream = appContext.getAssets().open("fr_zfe.json")) {
                return readFully(stream);
            }
        } catch (Exception e) {
            Log.w("FrZfe", "asset unavailable: " + e.getMessage());
            // A null return makes parseBundled return an empty list, and loadLabels returns an
            // empty map.
            return null;
        }
    }

    /** Downloads the current feed edition unless it is the bundled one; keeps old zones on failure. */
    public final void fetchFeed(File cache) {
        String url = resolveFeedUrl();
        if (url == null) {
            Log.w("FrZfe", "resource URL unresolved; keeping " + source + " zones");
            return;
        }
        String edition = editionOf(url);
        // The skip applies only while the bundled zones are in use; when cached zones are loaded,
        // the fallback edition is still downloaded.
        if (edition != null && edition.equals(editionOf(FALLBACK_FEED_URL)) && "bundled".equals(source)) {
            Log.d("FrZfe", "feed edition " + edition + " matches the bundled asset \u2014 no fetch");
            // The timestamp is refreshed so the same check is not repeated for another week.
            lastFetchMillis = System.currentTimeMillis();
            return;
        }
        try {
            byte[] data = download(url);
            List<ZfeZone> fetched = parseFeed(data);
            // An empty parse leaves the current zones and the cache file untouched.
            if (fetched.isEmpty()) {
                Log.w("FrZfe", "feed parsed to 0 usable zones; keeping " + source);
                return;
            }
            zones.clear();
            zones.addAll(fetched);
            source = edition == null ? "feed" : edition;
            // The cache is written only after a usable parse, so a bad download never replaces a
            // good cache.
            writeCache(cache, data);
            Log.d("FrZfe", "feed zones: " + zones.size() + " edition=" + source);
        } catch (Exception e) {
            // Download and HTTP errors are logged only; the zones in memory stay as they were.
            Log.w("FrZfe", "feed fetch failed (" + e.getMessage() + "); keeping " + source);
        }
    }

    /** The aires.geojson URL advertised by the dataset API, else the fallback edition. */
    public final String resolveFeedUrl() {
        try {
            JSONArray resources = new JSONObject(new String(download(DATASET_URL), "UTF-8"))
                    .optJSONArray("resources");
            if (resources != null) {
                for (int i = 0; i < resources.length(); i++) {
                    JSONObject resource = resources.optJSONObject(i);
                    if (resource == null) continue;
                    String url = resource.optString("url", "");
                    String title = resource.optString("title", "");
                    // The first resource whose title is "aires.geojson" (any case) or whose URL
                    // ends with "/aires.geojson" is chosen.
                    if (!url.isEmpty() && ("aires.geojson".equalsIgnoreCase(title) || url.endsWith("/aires.geojson"))) {
                        return url;
                    }
                }
            }
            Log.w("FrZfe", "dataset API carried no aires.geojson");
        } catch (Exception e) {
            Log.w("FrZfe", "dataset API failed: " + e.getMessage());
        }
        // Reached after any API failure or when no matching resource is listed.
        return FALLBACK_FEED_URL;
    }

    // ---- Shared helpers ----

    /** Latest start date wins; on equal starts the strictest rule (lowest level) wins. */
    public static boolean isPreferred(ZfeZone candidate, ZfeZone current) {
        // A null start counts as "", so a zone with any start date beats one without; later
        // YYYY-MM-DD strings compare greater.
        String candidateStart = candidate.startDate == null ? "" : candidate.startDate;
        int order = candidateStart.compareTo(current.startDate != null ? current.startDate : "");
        if (order != 0) return order > 0;
        // On equal starts the lower level wins; with equal levels the current zone stays.
        return candidate.getCritAirLevel() < current.getCritAirLevel();
    }

    public static String todayDate() {
        Calendar now = Calendar.getInstance();
        // Calendar months start at 0, hence the + 1; zero padding makes string order match date
        // order.
        return String.format(Locale.US, "%04d-%02d-%02d",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
    }

    /** Crit'Air code for a level, "" when unknown. */
    public static String critAirCodeFor(int level) {
        // The inverse of critAirLevel, except that level 0 maps back to "EL" and never to "V0".
        switch (level) {
            case 0:
                return "EL";
            case 1:
                return "V1";
            case 2:
                return "V2";
            case 3:
                return "V3";
            case 4:
                return "V4";
            case 5:
                return "V5";
            case 6:
                return "NC";
            default:
                return "";
        }
    }

    /**
     * Creates the parent directory when needed; failures are only logged, so callers keep running
     * without a cache.
     */
    public static void writeCache(File file, byte[] data) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(data);
            }
        } catch (Exception e) {
            Log.w("FrZfe", "cache write failed: " + e.getMessage());
        }
    }

    public static int parseHours(String hours, List<int[]> spans) {
        // Returns kind 0, 1 or 2 and may add spans to the given list.
        return parseSchedule(hours, spans);
    }

    /** Reads a Polygon/MultiPolygon GeoJSON geometry into the zone's rings. */
    public static boolean parseFeedGeometry(ZfeZone zone, JSONObject geometry) {
        try {
            String type = geometry.optString("type", "");
            JSONArray polygons = geometry.optJSONArray("coordinates");
            if (polygons == null) return false;
            if ("Polygon".equals(type)) {
                // A Polygon is wrapped in a one-element array so the MultiPolygon loop below
                // handles both types.
                JSONArray wrapped = new JSONArray();
                wrapped.put(polygons);
                polygons = wrapped;
            } else if (!"MultiPolygon".equals(type)) {
                Log.w("FrZfe", "zone " + zone.id + ": unsupported geometry " + type);
                return false;
            }
            for (int i = 0; i < polygons.length(); i++) {
                JSONArray polygon = polygons.optJSONArray(i);
                if (polygon == null) continue;
                List<double[]> polygonRings = new ArrayList<>(polygon.length());
                for (int r = 0; r < polygon.length(); r++) {
                    JSONArray points = polygon.optJSONArray(r);
                    if (points == null) continue;
                    // Only the first two values of each position (lon, lat) are kept; any further
                    // coordinates are ignored.
                    int size = points.length() * 2;
                    double[] ring = new double[size];
                    for (int p = 0; p < points.length(); p++) {
                        JSONArray point = points.optJSONArray(p);
                        // One malformed position rejects the whole zone, even if earlier polygons
                        // were already added to its rings.
                        if (point == null || point.length() < 2) return false;
                        ring[p * 2] = point.getDouble(0);
                        ring[p * 2 + 1] = point.getDouble(1);
                    }
                    // at least four points
                    if (size >= 8) polygonRings.add(ring);
                }
                if (!polygonRings.isEmpty()) {
                    // Rings are stored per polygon in source order, so the outer ring stays at
                    // index 0.
                    zone.rings.add(polygonRings.toArray(new double[0][]));
                }
            }
            return !zone.rings.isEmpty();
        } catch (Exception e) {
            Log.w("FrZfe", "zone " + zone.id + " geometry failed: " + e.getMessage());
            return false;
        }
    }

    /** Reads the asset's polygons (arrays of flat rings) into the zone's rings. */
    public static void parseBundledGeometry(ZfeZone zone, JSONArray polygons) throws JSONException {
        for (int i = 0; i < polygons.length(); i++) {
            JSONArray polygon = polygons.optJSONArray(i);
            if (polygon == null) continue;
            List<double[]> polygonRings = new ArrayList<>(polygon.length());
            for (int r = 0; r < polygon.length(); r++) {
                // A ring that is not an array throws here, which ends the asset parse in
                // parseBundled with the zones gathered so far.
                JSONArray values = polygon.getJSONArray(r);
                int length = values.length();
                double[] ring = new double[length];
                for (int v = 0; v < values.length(); v++) {
                    ring[v] = values.getDouble(v);
                }
                // Eight values are four lon/lat pairs; shorter rings are dropped.
                if (length >= 8) polygonRings.add(ring);
            }
            if (!polygonRings.isEmpty()) {
                zone.rings.add(polygonRings.toArray(new double[0][]));
            }
        }
    }

    /** First 10 characters (YYYY-MM-DD) of a date string. */
    public static String normaliseDate(String date) {
        if (date == null) return null;
        // "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD"; shorter strings are returned unchanged.
        return date.length() >= 10 ? date.substring(0, 10) : date;
    }

    /** The path segment before the file name, e.g. the edition folder of a resource URL. */
    public static String editionOf(String url) {
        if (url == null) return null;
        int lastSlash = url.lastIndexOf('/');
        if (lastSlash <= 0) return null;
        // For "X/Y/aires.geojson" the result is "Y"; "a/b" has no earlier slash and gives null.
        int previousSlash = url.lastIndexOf('/', lastSlash - 1);
        if (previousSlash < 0) return null;
        String edition = url.substring(previousSlash + 1, lastSlash);
        if (edition.isEmpty()) return null;
        return edition;
    }

    /** First non-empty, non-"null" value among the keys. */
    public static String firstString(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            // JSONObject.NULL is the library's marker for a JSON null value.
            if (value != null && value != JSONObject.NULL) {
                // Non-string values are converted to text, so a numeric id 42 becomes "42".
                String text = String.valueOf(value).trim();
                // Blank text and the literal "null" (any case) count as absent, and the next key
                // is tried.
                if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }
        return null;
    }

    public static String hostOf(String url) {
        if (url == null) return null;
        try {
            // Without "//" the URI parser would not find a host, so "example.org/zfe" is parsed as
            // "//example.org/zfe", giving host "example.org".
            String withScheme = !url.contains("//") ? "//".concat(url) : url;
            String host = new URI(withScheme).getHost();
            if (host == null) return null;
            // Lower-casing makes the host match keys in the label table regardless of case.
            return host.toLowerCase(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] download(String url) throws Exception {
        // Connect and read timeouts are 15000 ms each; the user agent is sent with every request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", "DMDPlayGround/1.0");
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 is thrown as an exception, which callers log before
            // keeping their current state.
            if (code != 200) {
                throw new Exception("HTTP " + code);
            }
            return readFully(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** Whether the zone's date range includes today (dates compare as YYYY-MM-DD strings). */
    public static boolean isActiveOn(ZfeZone zone, String today) {
        // Both bounds are inclusive string comparisons; a null or empty start or end leaves that
        // side open.
        if (zone.startDate != null && !zone.startDate.isEmpty() && zone.startDate.compareTo(today) > 0) {
            return false;
        }
        return zone.endDate == null || zone.endDate.isEmpty() || zone.endDate.compareTo(today) >= 0;
    }

    public static String emptyToNull(String text) {
        // Turns the "" default from optString into null, so absent fields look the same as in the
        // feed path.
        if (text != null && !text.isEmpty()) return text;
        return null;
    }

    /** "hh:mm" as minutes of the day, -1 when invalid. */
    public static int parseClock(String text) {
        String trimmed = text.trim();
        int colon = trimmed.indexOf(':');
        // A missing colon, or one at position 0 such as ":30", means invalid.
        if (colon <= 0) return -1;
        try {
            int hours = Integer.parseInt(trimmed.substring(0, colon).trim());
            int minutes = Integer.parseInt(trimmed.substring(colon + 1).trim());
            // Hours up to 24 are accepted so that "24:00" (1440) can end a span; "7:05" gives 425.
            if (hours >= 0 && hours <= 24 && minutes >= 0 && minutes <= 59) {
                return hours * 60 + minutes;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Schedule kind of a horaires text: 0 = always ("24/7" or a full-day "Mo-Su"),
     * 1 = "Mo-Fr" with comma-separated spans added to {@code spans}, 2 = anything else.
     */
    public static int parseSchedule(String hours, List<int[]> spans) {
        if (hours == null) return 2;
        String text = hours.trim();
        if (text.isEmpty()) return 2;
        // "24/7" must match exactly, after trimming.
        if ("24/7".equals(text)) return 0;
        int semicolon = text.indexOf(';');
        // Only the text before the first ';' is read, so any later rules are ignored.
        String rule = (semicolon >= 0 ? text.substring(0, semicolon) : text).trim();
        if (rule.startsWith("Mo-Su")) {
            // Colons become spaces, so "Mo-Su 00:00-24:00" turns into "00 00-24 00" and matches a
            // full-day pattern, giving 0; "Mo-Su 08:00-20:00" gives 2, and bare "Mo-Su" gives 0.
            String times = rule.substring(5).replace(":", " ").trim();
            if (!times.isEmpty() && !times.contains("00 00-00 00") && !times.contains("00 00-24 00")
                    && !times.contains("00 00-23 59")) {
                return 2;
            }
            return 0;
        }
        if (rule.startsWith("Mo-Fr")) {
            String times = rule.substring(5).trim();
            boolean valid = !times.isEmpty();
            // "Mo-Fr 07:00-10:00,16:00-19:00" adds [420,600] and [960,1140] and returns 1.
            for (String part : times.split(",")) {
                int[] span = parseSpan(part.trim());
                if (span == null) {
                    valid = false;
                    break;
                }
                spans.add(span);
            }
            if (valid && !spans.isEmpty()) return 1;
            // Any invalid part clears every span, including ones added earlier, so a schedule is
            // used whole or not at all.
            spans.clear();
            return 2;
        }
        return 2;
    }

    /** "hh:mm-hh:mm" as {start, end} minutes, null when invalid or not increasing. */
    public static int[] parseSpan(String text) {
        int dash = text.indexOf('-');
        if (dash <= 0) return null;
        int start = parseClock(text.substring(0, dash));
        int end = parseClock(text.substring(dash + 1));
        // An overnight span such as "20:00-07:00" has end below start, so it is null and the whole
        // schedule falls back to kind 2, which is always active.
        if (start >= 0 && end >= 0 && end > start) {
            return new int[]{start, end};
        }
        return null;
    }

    /** Crit'Air level of a code: EL/V0 -> 0, V1..V5 -> 1..5, NC -> 6, else -1. */
    public static int critAirLevel(String code) {
        if (code == null) return -1;
        // Trimming and upper-casing make " v3" read as level 3.
        switch (code.trim().toUpperCase(Locale.US)) {
            case "EL":
            case "V0":
                return 0;
            case "NC":
                return 6;
            case "V1":
                return 1;
            case "V2":
                return 2;
            case "V3":
                return 3;
            case "V4":
                return 4;
            case "V5":
                return 5;
            default:
                return -1;
        }
    }

    public static byte[] readFully(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(393216);
            byte[] buffer = new byte[16384];
            while (true) {
                // Reads until end of stream; the finally block closes the stream even when a read
                // throws.
                int read = stream.read(buffer);
                if (read == -1) {
                    return out.toByteArray();
                }
                out.write(buffer, 0, read);
            }
        } finally {
            stream.close();
        }
    }

    public static byte[] readCache(File file) {
        try {
            // readFully closes the FileInputStream; a null result on failure makes parseFeed
            // return an empty list, so the cache is ignored.
            return readFully(new FileInputStream(file));
        } catch (Exception e) {
            Log.w("FrZfe", "cache read failed: " + e.getMessage());
            return null;
        }
    }
}
