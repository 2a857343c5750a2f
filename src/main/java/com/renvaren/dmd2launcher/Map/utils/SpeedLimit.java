package com.renvaren.dmd2launcher.Map.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Speed limit provider (NO ONLINE, EXISTING LIBS ONLY).
 * <p>
 * This version only reads maxspeed from the currently loaded offline Mapsforge tile sources using the same Mapsforge
 * classes already present in the project (MapFileTileSource + SafeMapFileReader + Way + Tag).
 * <p>
 * Pipeline:
 * 1) Local cache (fast-path)
 * 2) Offline Mapsforge maxspeed (nearest way in the tile)
 * 3) Conservative fallback based on highway class (ISO-country aware)
 * <p>
 * Notes:
 * - Never blocks the UI thread: if something costly would be needed, we immediately return a fallback value and refresh
 * cache in background.
 */
public class SpeedLimit {


    private static final double CACHE_DIST_M = 25;
    private static final long CACHE_TTL_MS = 2500;

    // Debounce / anti-jitter state: only accept a new (non-fallback) detected road after we've seen
    // the same road id at REQUIRED_ROAD_HITS successive samples, each sample being at least
    // MIN_DISTANCE_BETWEEN_HITS_M movement from the previous sample.
    private static final double MIN_DISTANCE_BETWEEN_HITS_M = 2;
    private static final int REQUIRED_ROAD_HITS = 3;
    private final MapInstance mapInstance;




    // Cache
    private final Object cacheLock = new Object();
    /**
     * A value of 0 or less means nothing has been published yet. All cache and confirmation fields
     * are read and written only under cacheLock.
     */
    private int cachedLimitKmh = -1;
    private GeoPoint cachedPoint = null;
    private long cachedAtMs = 0;
    private boolean updateInFlight = false;
    private String cachedSource = "unknown";
    private String lastDetectedRoadId = null; // id of the road we're currently confirming
    private int consecutiveRoadHits = 0; // how many times we've seen the same road id with required movement
    private GeoPoint lastHitPoint = null; // last point used for hit progression
    private int pendingLimitKmh = -1; // candidate limit being confirmed
    private String pendingSource = "unknown"; // source of candidate

    public SpeedLimit(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * Returns current speed limit (km/h) for the provided point using offline-only sources.
     */
    public int getSpeedLimit(GeoPoint point) {
        // A null point skips the cache and any lookup and gets the country residential default.
        if (point == null) {
            int defaultLimitKmh = legalDefaultFallbackKmh(null);
            logReturn(defaultLimitKmh, "fallback", false);
            return defaultLimitKmh;
        }



        synchronized (cacheLock) {
            if (cachedLimitKmh > 0 && cachedPoint != null) {
                long ageMs = System.currentTimeMillis() - cachedAtMs;

                // Both limits must hold. At 10 m/s (36 km/h) the 25 m radius is left after 2.5 s,
                // the same moment the 2500 ms TTL runs out.
                if (ageMs <= CACHE_TTL_MS && distanceMeters(cachedPoint, point) <= CACHE_DIST_M) {
                    logReturn(cachedLimitKmh, cachedSource, true);
                    return cachedLimitKmh;
                }
            }


            // At most one lookup runs at a time. Callers arriving meanwhile get the current cache
            // and start nothing.
            if (!updateInFlight) {
                updateInFlight = true;

                // The lambda captures this point. The value it publishes belongs to where the call
                // was made, which may already lie behind the current position by the time it
                // finishes.
                runOffMainThread(() -> {
                    int resolvedLimitKmh = -1;
                    String sourceLabel = "unknown";
                    String detectedRoadId = null; // id of the road we actually resolved from offline map

                    try {
                        LimitResult resolved = trySpeedLimitFromOfflineMap(point);

                        if (resolved != null) {
                            resolvedLimitKmh = resolved.limitKmh;
                            sourceLabel = resolved.source;
                            detectedRoadId = resolved.roadId;
                        }

                    } catch (Throwable e) {
                        Log.w("SpeedLimit", "trySpeedLimitFromOfflineMap failed", e);
                    }

                    // A failed, empty or non-positive lookup becomes the country residential
                    // default with no road id, which makes it publish immediately.
                    if (resolvedLimitKmh <= 0) {
                        resolvedLimitKmh = legalDefaultFallbackKmh(null);
                        sourceLabel = "fallback";
                        detectedRoadId = null;
                    }

                    // Anti-jitter / debounce logic for road-changing detection
                    synchronized (cacheLock) {
                        // A null road id never matches, so a fallback result always goes to the
                        // branch below, resets confirmation and is published at once. A limit from
                        // a road is published only after REQUIRED_ROAD_HITS samples on the same
                        // id, each at least MIN_DISTANCE_BETWEEN_HITS_M from the previous hit.
                        // With 3 hits and 2 m that means at least 4 m of travel after the first
                        // detection.
                        if (detectedRoadId != null && detectedRoadId.equals(lastDetectedRoadId)) {
                            // same road as previously detected: try to count a new hit only if movement sufficient
                            if (lastHitPoint == null) {
                                // first time we see this road: set baseline movement point, but reset count to 1
                                consecutiveRoadHits = 1;
                                lastHitPoint = point;
                                pendingLimitKmh = resolvedLimitKmh;
                                pendingSource = sourceLabel;
                            } else {
                                double d = distanceMeters(lastHitPoint, point);
                                if (d >= MIN_DISTANCE_BETWEEN_HITS_M) {
                                    consecutiveRoadHits++;
                                    lastHitPoint = point;
                                    pendingLimitKmh = resolvedLimitKmh;
                                    pendingSource = sourceLabel;

                                    // Once we have enough consecutive confirmed hits, publish the new road limit
                                    if (consecutiveRoadHits >= REQUIRED_ROAD_HITS) {
                                        cachedLimitKmh = pendingLimitKmh;
                                        cachedSource = pendingSource;
                                        cachedPoint = point;
                                        cachedAtMs = System.currentTimeMillis();
                                        // Keep lastDetectedRoadId and consecutiveRoadHits so further hits can extend if desired

                                    }
                                } else {
                                    // not enough movement, don't count this hit as for a new road
                                    // keep lastHitPoint and counters unchanged
                                }
                            }
                        } else {
                            // different road detected (or null detection)
                            lastDetectedRoadId = detectedRoadId;
                            consecutiveRoadHits = (detectedRoadId == null) ? 0 : 1;
                            lastHitPoint = (detectedRoadId == null) ? null : point;
                            pendingLimitKmh = resolvedLimitKmh;
                            pendingSource = sourceLabel;

                            // Publish a null detection (fallback) immediately, or a detected road if REQUIRED_ROAD_HITS == 1
                            if (detectedRoadId == null || REQUIRED_ROAD_HITS == 1) {
                                cachedLimitKmh = pendingLimitKmh;
                                cachedSource = pendingSource;
                                cachedPoint = point;
                                cachedAtMs = System.currentTimeMillis();

                            }
                        }

                        // This is the only place the flag is cleared. It happens under the lock
                        // after publishing, so the next caller sees the new cache before starting
                        // another lookup.
                        updateInFlight = false;
                    }
                });
            }

            // Outside the cache window this still returns the last published value, however old or
            // distant, while the background lookup runs; the fallback below is used only when
            // nothing has been published yet.
            if (cachedLimitKmh > 0) {
                logReturn(cachedLimitKmh, cachedSource, true);
                return cachedLimitKmh;
            }
        }

        int temporaryDefault = legalDefaultFallbackKmh(null);

        logReturn(temporaryDefault, "fallback", false);
        return temporaryDefault;
    }

    // ----------------------------
    // OFFLINE MAPSFORGE
    // ----------------------------
    private LimitResult trySpeedLimitFromOfflineMap(GeoPoint point) {
        // Every failure in this method returns null, and the caller treats null as a fallback.
        if (point == null) return null;

        try {
            java.util.List<MapFileTileSource> mapFileSources = mapInstance.getSourceManager().getMapFileTileSources();


            if (mapFileSources == null || mapFileSources.isEmpty()) return null;

            // Build the tile coordinates for this point
            final double latitude = point.getLatitude();
            final double longitude = point.getLongitude();
            // Zoom 19 tiles are used. With a radius of 0.0001 pixel, tileA and tileD differ only
            // when the point sits within that fraction of a pixel of a tile border.
            long mapSize = MercatorProjection.getMapSize((byte) 19);
            double pixelX = MercatorProjection.longitudeToPixelX(longitude, mapSize);
            double pixelY = MercatorProjection.latitudeToPixelY(latitude, mapSize);
            float radius = 0.0001f;
            int tx = MercatorProjection.pixelXToTileX(pixelX - radius, (byte) 19);
            int tx2 = MercatorProjection.pixelXToTileX(pixelX + radius, (byte) 19);
            int ty = MercatorProjection.pixelYToTileY(pixelY - radius, (byte) 19);
            int ty2 = MercatorProjection.pixelYToTileY(pixelY + radius, (byte) 19);

            Tile tileA = new Tile(tx, ty, (byte) 19);
            Tile tileD = new Tile(tx2, ty2, (byte) 19);

            // Nearest way over all sources that cover this point
            double minDistance = Double.MAX_VALUE;
            Way nearestWay = null;

            for (MapFileTileSource src : mapFileSources) {

                if (src != null && src.getMapInfo() != null) {
                    // Sources without map info or bounding box, or whose box does not contain the
                    // point, are skipped without being opened.
                    if (src.getMapInfo().boundingBox == null || !src.getMapInfo().boundingBox.contains(new GeoPoint(latitude, longitude))) {
                        continue;
                    }
                } else {
                    continue;
                }

                SafeMapFileReader reader = SafeMapFileReader.open(src);
                if (reader == null) continue;


                try {
                    MapReadResult tile = reader.readNamedItems(tileA, tileD);
                    if (tile != null && tile.ways != null && !tile.ways.isEmpty()) {
                        for (Way way : tile.ways) {
                            if (way == null || way.geoPoints == null) continue;
// The first way with a points array seeds the result. The check after the loop still rejects it
// unless some vertex came closer than 20.
if (nearestWay == null){
    nearestWay= way;
}
                            double wayMinDistance = 999000000;
                            for (int i = 0; i < way.geoPoints.length; i++) {
                                for (int j = 0; j < way.geoPoints[i].length; j++) {
                                    // Distance is measured to the way's vertices only, not to the
                                    // segments between them. A point beside a long straight
                                    // segment is judged by the segment's end points.
                                    double distance = GpxUtils.Distance(point.getLatitude(), point.getLongitude(), 0, way.geoPoints[i][j].getLatitude(), way.geoPoints[i][j].getLongitude(), 0);
                                   if (distance < wayMinDistance) {
                                        wayMinDistance = distance;
                                    }
                                }
                            }


                            if (wayMinDistance < minDistance) {
                                minDistance = wayMinDistance;
                                nearestWay = way;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // a source that fails to read is skipped
                } finally {
                    // Closed in finally, so a source whose read throws is still released before
                    // the next source is tried.
                    reader.close();
                }
            }
            // Having no way, or a nearest vertex 20 or more GpxUtils.Distance units away, counts
            // as no road and gives the fallback.
            if (nearestWay == null || minDistance >=20){
                return null;
            }

            String maxspeedRaw = null;
            String highway = null;
            String name = null;
            String ref = null;


            if (nearestWay.tags != null) {
                for (Tag wayTag : nearestWay.tags) {
                    if (wayTag == null || wayTag.key == null) continue;
                    // A Tag with a null key is skipped beforehand because switching on a null
                    // String throws. If a key repeats, the last value wins.
                    switch (wayTag.key) {
                        case "maxspeed":
                            maxspeedRaw = wayTag.value;
                            break;
                        case "highway":
                            highway = wayTag.value;
                            break;
                        case "name":
                            name = wayTag.value;
                            break;
                        case "ref":
                            ref = wayTag.value;
                            break;
                    }
                }
            }



            // Build a stable-ish roadId for debounce from ref, name, highway and way geometry
            String roadId = buildRoadId(nearestWay, name, ref,highway);

            // Prefer explicit maxspeed when available (and valid)
            Integer parsedMaxspeed = null;
            if (maxspeedRaw != null) {
                int kmh = parseMaxSpeedValueKmh(maxspeedRaw);
                if (kmh > 0) parsedMaxspeed = kmh;
            }

            // If maxspeed present, return it with the roadId
            if (parsedMaxspeed != null) {
                return new LimitResult(parsedMaxspeed, "mapsforge-" + "maxspeed", roadId);
            }

            // If no maxspeed but we have highway tag, fallback policy using highway
            if (highway != null && !highway.trim().isEmpty()) {
                int fallbackKmh = legalDefaultFallbackKmh(highway);
                return new LimitResult(fallbackKmh, "fallback-highway-" + highway, roadId);
            }

            // Otherwise, we cannot determine a sensible limit: treat as not found
            return null;
        } catch (Throwable e) {
            Log.w("SpeedLimit", "Map speedlimit lookup failed", e);
        }

        return null;
    }

    /**
     * Parses strings such as:
     * - "50"
     * - "50 km/h"
     * - "30 mph"
     * - "none" / "signals" / "variable" -> -1
     */
    private static int parseMaxSpeedValueKmh(String raw) {
        if (raw == null) return -1;

        String value = raw.trim().toLowerCase(Locale.ROOT);

        // Word values are checked before digits are extracted. "signals", "variable" and "none"
        // mean no numeric limit (-1), and "walk" maps to 5.
        if (value.contains("signals") || value.contains("variable")) return -1;
        if (value.contains("none")) return -1;
        if (value.contains("walk")) return 5;

        // Only the first run of up to three digits is used, so "50 km/h" gives 50 and "1000" gives
        // 100.
        Matcher number = Pattern.compile("(\\d{1,3})").matcher(value);
        int n = -1;
        if (number.find()) {
            try {
                n = Integer.parseInt(Objects.requireNonNull(number.group(1)));
            } catch (Throwable ignored) {
                n = -1;
            }
        }
        // A parsed zero is rejected the same as no number, so "0" gives -1.
        if (n <= 0) return -1;

        if (value.contains("mph")) {
            // Conversion example: "30 mph" gives 30 × 1.60934 = 48.28, which rounds to 48.
            return (int) Math.round(n * 1.60934);
        }
        return n;
    }

    /**
     * Build an id of the road given way and parsed tags.
     */
    private static String buildRoadId(Way way, String name, String ref, String highway) {
        // Example: ref "A1", highway "motorway" and first vertex 48.123456, 11.987654 give
        // "ref:A1|hw:motorway|geo:48.1235,11.9877". Because the first vertex is part of the id,
        // two differently split pieces of one road get different ids and restart confirmation.
        StringBuilder idBuilder = new StringBuilder();
        if (ref != null && !ref.trim().isEmpty()) idBuilder.append("ref:").append(ref.trim());
        if (name != null && !name.trim().isEmpty()) {
            if (idBuilder.length() > 0) idBuilder.append("|");
            idBuilder.append("name:").append(name.trim());
        }
        if (highway != null && !highway.trim().isEmpty()) {
            if (idBuilder.length() > 0) idBuilder.append("|");
            idBuilder.append("hw:").append(highway.trim());
        }
        // add a coarse geometry marker (first coordinate rounded) to distinguish unnamed roads
        if (way != null && way.geoPoints != null && way.geoPoints.length > 0 && way.geoPoints[0].length > 0) {
            GeoPoint gp = way.geoPoints[0][0];
            if (gp != null) {
                // Example: 48.123456 × 10000 = 481234.56, which rounds to 481235, giving 48.1235.
                double lat = Math.round(gp.getLatitude() * 10000.0) / 10000.0; // round to ~11 m
                double lon = Math.round(gp.getLongitude() * 10000.0) / 10000.0;
                if (idBuilder.length() > 0) idBuilder.append("|");
                idBuilder.append("geo:").append(lat).append(",").append(lon);
            }
        }
        // as a final fallback, if nothing available, use a hash of the object identity to avoid null key (less stable)
        if (idBuilder.length() == 0 && way != null) {
            idBuilder.append("hash:").append(System.identityHashCode(way));
        }
        return idBuilder.length() > 0 ? idBuilder.toString() : "unknown";
    }

    // -----------------------------
    // LEGAL DEFAULTS (FALLBACK ONLY)
    // -----------------------------

    private int legalDefaultFallbackKmh(String highway) {
        // With a null highway, getForHighway returns the residential value. For example, that is
        // 50 for "de", 40 for "us", and 50 for an unknown or empty country.
        String iso = guessCountryIso();
        HighwaySpeedProfile profile = HighwaySpeedProfile.forCountry(iso);
        int v = profile.getForHighway(highway);
        return v > 0 ? v : profile.residential;
    }

    private String guessCountryIso() {
        try {
            // The Context is found through a public getContext on the map instance via reflection.
            // Any failure on this path falls through to the default locale.
            Context context = (Context) invokeNoArg(mapInstance);
            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String o = tm.getNetworkCountryIso();
                    // Lowercased so the value matches the lowercase cases in forCountry. Network
                    // country takes precedence over SIM country.
                    if (o != null && !o.trim().isEmpty()) return o.trim().toLowerCase(Locale.ROOT);
                    o = tm.getSimCountryIso();
                    if (o != null && !o.trim().isEmpty()) return o.trim().toLowerCase(Locale.ROOT);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            String country = Locale.getDefault().getCountry();
            if (!country.trim().isEmpty()) return country.trim().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
        }

        // An empty result selects the default profile in forCountry.
        return "";
    }

    // -----------------------------
    // UTIL
    // -----------------------------

    private void runOffMainThread(Runnable runnable) {
        if (runnable == null) return;

        // Try to use an executor exposed by the map instance (looked up by reflection).
        Object ok = tryInvoke(mapInstance, "runInSingleThread_1", new Class[]{Runnable.class}, new Object[]{runnable});
        // A non-null result means the map instance took the runnable. Otherwise a new thread is
        // started on every call, and updateInFlight keeps this to one at a time.
        if (ok != null) return;

        // Fallback thread (safe)
        Thread t = new Thread(runnable, "SpeedLimitWorker");
        t.start();
    }

    private static double distanceMeters(GeoPoint a, GeoPoint b) {
        // Returning MAX_VALUE makes any distance check against a missing point fail, so the cache
        // is never hit with a null point.
        if (a == null || b == null) return Double.MAX_VALUE;

        double lat1 = a.getLatitude();
        double lon1 = a.getLongitude();

        double lat2 = b.getLatitude();
        double lon2 = b.getLongitude();

        // Haversine
        double R = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double s1 = Math.sin(dLat / 2);
        double s2 = Math.sin(dLon / 2);
        double x = s1 * s1 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * s2 * s2;
        double y = 2 * Math.atan2(Math.sqrt(x), Math.sqrt(1.0 - x));
        return R * y;
    }

    private static Object invokeNoArg(Object obj) {
        return tryInvoke(obj, "getContext", new Class[]{}, new Object[]{});
    }

    private static Object tryInvoke(Object obj, String method, Class<?>[] param, Object[] args) {
        if (obj == null || method == null) return null;
        try {
            // getMethod finds public methods only, inherited ones included. A null result means
            // the method is missing, threw, returned null, or returns nothing.
            Method m = obj.getClass().getMethod(method, param);
            m.setAccessible(true);
            return m.invoke(obj, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void logReturn(int speedKmh, String source, boolean wasCacheHit) {
    }

    /**
     * Internal result holder for speed limits resolved from the offline tiles.
     */
    private record LimitResult(int limitKmh, String source, String roadId) {


    }

    /**
     * Default speed profile by country (km/h).
     */
    private record HighwaySpeedProfile(int motorway,
                                       int trunk,
                                       int primary,
                                       int secondary,
                                       int tertiary,
                                       int unclassified,
                                       int residential,
                                       int livingStreet,
                                       int service,
                                       int track,
                                       int path) {

        /**
         * Arguments are positional in record order: motorway, trunk, primary, secondary, tertiary,
         * unclassified, residential, livingStreet, service, track, path. The iso value is expected
         * to be a lowercase two-letter code, and "gb" and "uk" share one profile.
         */
        static HighwaySpeedProfile forCountry(String iso) {
            if (iso == null) iso = "";
            switch (iso) {
                case "us": {
                    // ~65 mph => 105 km/h, ~60 mph => 97 km/h, commonly 55 mph => 89 km/h
                    // residential in many US jurisdictions is 25-30 mph => 40-48 km/h
                    return new HighwaySpeedProfile(
                            105, 97, 89, 89, 72, 72, 40, 24, 32, 32, 10
                    );
                }
                case "gb":
                case "uk": {
                    // 70 mph => 113 km/h, 60 mph => 97 km/h, 30 mph => 48 km/h
                    return new HighwaySpeedProfile(
                            113, 97, 97, 97, 80, 80, 48, 32, 32, 32, 10
                    );
                }
                case "ca": {
                    // 100 km/h highways, 80 km/h secondary typical, urban default 50
                    return new HighwaySpeedProfile(
                            110, 100, 90, 90, 80, 80, 50, 30, 30, 30, 10
                    );
                }
                case "au": {
                    // 100-110 km/h, default urban 50
                    return new HighwaySpeedProfile(
                            110, 100, 100, 100, 80, 80, 50, 30, 30, 30, 10
                    );
                }
                case "nz": {
                    return new HighwaySpeedProfile(
                            110, 100, 100, 100, 80, 80, 50, 30, 30, 30, 10
                    );
                }
                case "de":
                case "at":
                case "ch": {
                    // Motorways often unlimited (we represent as high), countryside 100, outside built-up 70/50/30 classes.
                    // DE/AT outside built-up often 100 km/h; CH outside built-up 80.
                    if ("ch".equals(iso)) {
                        return new HighwaySpeedProfile(
                                120, 100, 80, 80, 70, 70, 50, 20, 30, 30, 10
                        );
                    }
                    return new HighwaySpeedProfile(
                            130, 100, 100, 100, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "fr": {
                    // 130 / 110 / 80 and local classes: city 50, semi-built 70. We approximate.
                    return new HighwaySpeedProfile(
                            130, 110, 80, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "es":
                case "pt": {
                    // Spain: motorway 120 (outside built-up), secondary 90, urban 50
                    // Portugal similar values used commonly elsewhere.
                    return new HighwaySpeedProfile(
                            120, 100, 90, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "it": {
                    // Italy: A 130, S 110, E 90, urban 50 (and 30 school etc)
                    return new HighwaySpeedProfile(
                            130, 110, 90, 90, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "nl": {
                    // NL: 130 on motorways (some), typical 100; autoroad 100; urban 30/50 zones. We keep motorway 100 conservative
                    return new HighwaySpeedProfile(
                            100, 80, 80, 80, 70, 70, 50, 15, 30, 30, 10
                    );
                }
                case "be": {
                    // Belgium: 120 on motorway (some), default 90; Brussels urban 30; city 50
                    return new HighwaySpeedProfile(
                            120, 90, 90, 90, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "ie": {
                    // Ireland: national 100 / 80; urban 50
                    return new HighwaySpeedProfile(
                            120, 100, 100, 80, 80, 80, 50, 30, 30, 30, 10
                    );
                }
                case "br": {
                    // Brazil: highways 110-120 (up to 120 on RDP). urban 50.
                    return new HighwaySpeedProfile(
                            110, 100, 80, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "ar":
                case "uy":
                case "pe":
                case "co":
                case "cl":
                case "ec":
                case "ve": {
                    // LATAM default highways often 100-120; we keep 110 national/highways
                    return new HighwaySpeedProfile(
                            110, 90, 80, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "mx": {
                    return new HighwaySpeedProfile(
                            110, 100, 90, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "tr": {
                    // Turkey: motorway 120, urban 50
                    return new HighwaySpeedProfile(
                            120, 100, 90, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "za": {
                    // South Africa: highways 120, urban 60 (commonly)
                    return new HighwaySpeedProfile(
                            120, 100, 100, 100, 80, 80, 60, 30, 40, 30, 10
                    );
                }
                case "sa": {
                    return new HighwaySpeedProfile(
                            120, 110, 90, 90, 80, 80, 60, 30, 40, 30, 10
                    );
                }
                case "ae":
                case "qa":
                case "kw":
                case "bh":
                case "om": {
                    // GCC: highways often 120-160 certain places. We use conservative.
                    return new HighwaySpeedProfile(
                            120, 100, 90, 80, 70, 70, 60, 30, 40, 30, 10
                    );
                }
                case "cn": {
                    // China: motorways 120 (some), urban 50
                    return new HighwaySpeedProfile(
                            120, 100, 90, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "jp": {
                    // Japan: limited access often 100
                    return new HighwaySpeedProfile(
                            100, 80, 80, 70, 60, 60, 40, 20, 30, 30, 10
                    );
                }
                case "kr": {
                    // S.Korea: expressways 100-110 (legal 110), urban 50
                    return new HighwaySpeedProfile(
                            110, 90, 80, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "in": {
                    return new HighwaySpeedProfile(
                            100, 80, 80, 60, 60, 60, 40, 20, 25, 25, 10
                    );
                }
                case "id":
                case "my":
                case "th":
                case "vn":
                case "ph": {
                    // SEA: motorways 110-120; urban 50-60
                    return new HighwaySpeedProfile(
                            110, 90, 80, 80, 70, 70, 50, 20, 30, 30, 10
                    );
                }
                case "il": {
                    // Israel: national 90, urban 50
                    return new HighwaySpeedProfile(
                            110, 90, 80, 80, 70, 70, 50, 30, 40, 30, 10
                    );
                }
                default:
                    // Not included in list: conservative EU-ish fallback
                    return new HighwaySpeedProfile(
                            110, 90, 80, 80, 70, 60, 50, 20, 30, 30, 10
                    );
            }
        }

        /**
         * Matching ignores case and surrounding spaces. Each "_link" variant maps to its parent
         * class, and null or an unknown class gives the residential value.
         */
        int getForHighway(String highway) {
            if (highway == null) return residential;

            String hw = highway.trim().toLowerCase(Locale.ROOT);
            switch (hw) {
                case "motorway":
                case "motorway_link":
                    return motorway;
                case "trunk":
                case "trunk_link":
                    return trunk;
                case "primary":
                case "primary_link":
                    return primary;
                case "secondary":
                case "secondary_link":
                case "secundary": // common misspelling
                    return secondary;
                case "tertiary":
                case "tertiary_link":
                    return tertiary;
                case "unclassified":
                    return unclassified;
                case "residential":
                case "road":
                    return residential;
                case "living_street":
                    return livingStreet;
                case "service":
                    return service;
                case "track":
                    return track;
                case "pedestrian":
                case "footway":
                case "cycleway":
                case "path":
                case "bridleway":
                case "steps":
                    return path;
                default:
                    // Unknown => residential-ish
                    return residential;
            }
        }
    }
}
