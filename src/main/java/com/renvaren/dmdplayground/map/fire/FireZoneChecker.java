/*
 * Decides whether a single location or a GPX track falls in fire-risk zones, and what status
 * applies to each zone that is hit. Both checks follow the same order. Points outside a fixed
 * lat/lon box are ruled out first. The ban-level forecast in banStore is then refreshed, and the
 * zone polygons for the needed cells are loaded from zoneIndex. Each zone that is hit becomes a
 * ZoneDetail. When several zones or samples are involved, the result keeps the worst status
 * according to severityRank. Route checks first densify the track so that short crossings into a
 * zone are not skipped.
 */
package com.renvaren.dmdplayground.map.fire;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FireZoneChecker {
    static final String TAG = "PtFire";
    public final FireAppsCache zoneIndex;
    public final FireRiskForecast banStore;
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The declaration order is the severity order used by severityRank, from 0 for NOT_APPLICABLE
     * to 5 for PROHIBITED, so reordering the constants changes which zone is reported.
     */
    public enum ZoneStatus {
        NOT_APPLICABLE,
        OUTSIDE_APPS,
        INSIDE_APPS_INFO,
        UNKNOWN,
        ALLOWED_TODAY,
        PROHIBITED
    }

    public static class ZoneDetail {
        public ZoneStatus status;
        public String id;
        public String municipio;
        public String distrito;
        public String name;
        public String hazard;
        public int banCode;
        public boolean art68c;
        public double lat;
        public double lon;
        /**
         * Stays -1 for point checks; route checks set it to the index into the in-country samples.
         */
        public int routeIndex = -1;
    }

    public static class PointCheck {
        public ZoneStatus status = ZoneStatus.UNKNOWN;
        public ZoneDetail zone;
        public boolean stale;
        public boolean uncertain;
        public String note = "";
    }

    public static class RouteCheck {
        public ZoneStatus status = ZoneStatus.UNKNOWN;
        public final List zones = new ArrayList();
        public boolean stale;
        public boolean uncertain;
        public String note = "";

        /**
         * Counts zones whose own status is PROHIBITED, whatever the overall status is.
         */
        public int prohibitedCount() {
            int n = 0;
            for (ZoneDetail d : (List<ZoneDetail>) this.zones) {
                if (d.status == ZoneStatus.PROHIBITED) {
                    n++;
                }
            }
            return n;
        }
    }

    public FireZoneChecker(Context context, FireRiskForecast banStore, FireAppsCache zoneIndex) {
        this.context = context.getApplicationContext();
        this.banStore = banStore;
        this.zoneIndex = zoneIndex;
    }

    public static boolean isWithinCountry(double lat, double lon) {
        // An inclusive box with latitude 36.85 to 42.2 and longitude -9.65 to -6.15. Points
        // outside it are NOT_APPLICABLE, with no refresh or load attempted.
        return lat >= 36.85d && lat <= 42.2d && lon >= -9.65d && lon <= -6.15d;
    }

    // Densifies the track so that consecutive samples are at most a fixed spacing apart
    public static List resampleRoute(List points) {
        // Each output entry is a two-element array built from b() and c(). checkRoute reads
        // element 0 as latitude and element 1 as longitude.
        List out = new ArrayList();
        if (points.isEmpty()) {
            return out;
        }
        if (points.size() == 1) {
            out.add(new double[]{((GpxPoint) points.get(0)).b(), ((GpxPoint) points.get(0)).c()});
            return out;
        }
        double total = 0.0d;
        for (int i = 1; i < points.size(); i++) {
            total += haversineKm(
                    ((GpxPoint) points.get(i - 1)).b(),
                    ((GpxPoint) points.get(i - 1)).c(),
                    ((GpxPoint) points.get(i)).b(),
                    ((GpxPoint) points.get(i)).c()
            );
        }
        // Aims for about 6000 samples, but never spaces them closer than 0.04 km. A 100 km track
        // gets 0.04 km spacing, and a 600 km track gets 0.1 km.
        double spacing = Math.max(0.04d, total / 6000.0d);
        GpxPoint first = (GpxPoint) points.get(0);
        out.add(new double[]{first.b(), first.c()});
        for (int i2 = 1; i2 < points.size(); i2++) {
            GpxPoint a = (GpxPoint) points.get(i2 - 1);
            GpxPoint b = (GpxPoint) points.get(i2);
            double d = haversineKm(a.b(), a.c(), b.b(), b.c());
            // Example: d=0.1 with spacing 0.04 gives 2 steps, at fractions 0.4 and 0.8, before the
            // endpoint is added. A zero-length segment gives 0 steps, so d is never used as a
            // divisor.
            int steps = (int) Math.floor(d / spacing);
            for (int s = 1; s <= steps; s++) {
                double f = (s * spacing) / d;
                // Guards against floating rounding, where s*spacing could reach d and repeat the
                // endpoint.
                if (f >= 1.0d) {
                    break;
                }
                out.add(new double[]{a.b() + ((b.b() - a.b()) * f), a.c() + ((b.c() - a.c()) * f)});
            }
            out.add(new double[]{b.b(), b.c()});
            // Original vertices are always added, so a dense track can reach the cap. Because the
            // check runs once per segment, the list can overshoot 6008 by one segment's samples;
            // past the cap no more samples are interpolated, but the remaining vertices are kept.
            if (out.size() > 6008) {
                // With infinite spacing, d/spacing is 0, so later segments contribute only their
                // end vertex.
                spacing = Double.POSITIVE_INFINITY;
            }
        }
        return out;
    }

    public static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        // Scales the longitude difference by the cosine of the mean latitude and treats the result
        // as flat distance on a 6371 km sphere. A latitude step of 0.01 degrees gives about 1.11
        // km.
        double dLon = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0d));
        double dLat = Math.toRadians(lat2 - lat1);
        return Math.sqrt((dLon * dLon) + (dLat * dLat)) * 6371.0d;
    }

    // Buckets zones into 0.2 degree tiles covering their bounding boxes
    public static Map indexByTile(List zones) {
        Map grid = new HashMap();
        for (AppsZone z : (List<AppsZone>) zones) {
            // Tile rows and columns count 0.2 degree steps from -90 and -180. Latitude 38.75 gives
            // floor(128.75/0.2) = 643, and longitude -9.15 gives floor(170.85/0.2) = 854.
            long ty0 = (long) Math.floor((z.minLat + 90.0d) / 0.2d);
            long ty1 = (long) Math.floor((z.maxLat + 90.0d) / 0.2d);
            long tx0 = (long) Math.floor((z.minLon + 180.0d) / 0.2d);
            long tx1 = (long) Math.floor((z.maxLon + 180.0d) / 0.2d);
            for (long ty = ty0; ty <= ty1; ty++) {
                for (long tx = tx0; tx <= tx1; tx++) {
                    // Longitude columns stay below 1800, so multiplying the row by 100000 keeps
                    // keys distinct. The example gives 64300854. A zone is added to every tile its
                    // box overlaps.
                    long key = (100000 * ty) + tx;
                    List bucket = (List) grid.get(Long.valueOf(key));
                    if (bucket == null) {
                        bucket = new ArrayList();
                        grid.put(Long.valueOf(key), bucket);
                    }
                    bucket.add(z);
                }
            }
        }
        return grid;
    }

    public final ZoneDetail buildZone(AppsZone z, double lat, double lon, boolean dicoAvailable) {
        ZoneDetail d = new ZoneDetail();
        // The detail's id is filled from the zone's dico value.
        String fallback = z.dico;
        d.id = fallback;
        d.municipio = z.municipio;
        d.distrito = z.distrito;
        d.name = z.appsName;
        d.hazard = z.hazard;
        d.art68c = z.banApplies;
        d.lat = lat;
        d.lon = lon;
        // Without a forecast, banCode is -1, so a zone where the ban applies becomes UNKNOWN
        // rather than ALLOWED_TODAY.
        d.banCode = dicoAvailable ? this.banStore.levelOf(z.dico) : -1;
        // Zones where the ban does not apply are informational whatever the forecast level is.
        if (!z.banApplies) {
            d.status = ZoneStatus.INSIDE_APPS_INFO;
        } else {
            int i = d.banCode;
            if (i == -1) {
                d.status = ZoneStatus.UNKNOWN;
            } else if (FireRiskForecast.isSevere(i)) {
                d.status = ZoneStatus.PROHIBITED;
            } else {
                d.status = ZoneStatus.ALLOWED_TODAY;
            }
        }
        return d;
    }

    public static int severityRank(ZoneStatus s) {
        // The rank equals the enum ordinal.
        switch (s.ordinal()) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            default: return 0;
        }
    }

    public PointCheck checkPoint(Context ui, double lat, double lon, boolean allowNetwork) {
        PointCheck result = new PointCheck();
        if (!isWithinCountry(lat, lon)) {
            result.status = ZoneStatus.NOT_APPLICABLE;
            return result;
        }
        // The refresh must come before reading the forecast date and the stale flag, so that both
        // describe the data just used.
        boolean dicoOk = this.banStore.refresh(ui, allowNetwork);
        result.note = this.banStore.getForecastDate();
        result.stale = this.banStore.isStale();
        Set cellIds = new TreeSet<>();
        cellIds.add(FireAppsCache.cellIdAt(lat, lon));
        FireAppsCache.FetchResult fetch = this.zoneIndex.loadCells(ui, cellIds, allowNetwork);
        result.stale |= fetch.usedStale;
        result.uncertain = fetch.failed || !dicoOk;
        // The check gives up as UNKNOWN only when the forecast failed and the polygon fetch also
        // failed and returned nothing. Partial data still gets evaluated, with uncertain set.
        if (!dicoOk && fetch.polygons.isEmpty() && fetch.failed) {
            result.status = ZoneStatus.UNKNOWN;
            return result;
        }
        ZoneDetail best = null;
        int bestRank = 0;
        for (AppsZone z : (List<AppsZone>) fetch.polygons) {
            if (z.contains(lon, lat)) {
                ZoneDetail d = buildZone(z, lat, lon, dicoOk);
                int r = severityRank(d.status);
                // The strict comparison keeps the first zone among those of equal rank.
                if (best == null || r > bestRank) {
                    bestRank = r;
                    best = d;
                }
            }
        }
        if (best == null) {
            result.status = ZoneStatus.OUTSIDE_APPS;
            return result;
        }
        result.status = best.status;
        result.zone = best;
        return result;
    }

    public RouteCheck checkRoute(Context ui, List trackPoints, boolean allowNetwork) {
        RouteCheck result = new RouteCheck();
        // Samples outside the box are dropped before any cells are requested, so a track entirely
        // outside it costs no refresh or load.
        List<double[]> all = resampleRoute(trackPoints);
        List<double[]> inCountry = new ArrayList<>();
        for (double[] p : all) {
            if (isWithinCountry(p[0], p[1])) {
                inCountry.add(p);
            }
        }
        if (inCountry.isEmpty()) {
            result.status = ZoneStatus.NOT_APPLICABLE;
            return result;
        }
        boolean dicoOk = this.banStore.refresh(ui, allowNetwork);
        result.note = this.banStore.getForecastDate();
        result.stale = this.banStore.isStale();
        // The TreeSet removes duplicates, so many samples in one cell request that cell once.
        Set cellIds = new TreeSet<>();
        for (double[] p2 : inCountry) {
            cellIds.add(FireAppsCache.cellIdAt(p2[0], p2[1]));
        }
        FireAppsCache.FetchResult fetch = this.zoneIndex.loadCells(ui, cellIds, allowNetwork);
        result.stale |= fetch.usedStale;
        result.uncertain = fetch.failed || !dicoOk;
        if (!dicoOk && fetch.polygons.isEmpty() && fetch.failed) {
            result.status = ZoneStatus.UNKNOWN;
            return result;
        }
        Map grid = indexByTile(fetch.polygons);
        // Insertion order keeps the zones in the order the route first reaches them.
        Map seen = new LinkedHashMap();
        // Starting at OUTSIDE_APPS means a route with in-country samples but no zone hits reports
        // OUTSIDE_APPS.
        ZoneStatus overall = ZoneStatus.OUTSIDE_APPS;
        for (int i = 0; i < inCountry.size(); i++) {
            double[] p3 = inCountry.get(i);
            List bucket = (List) grid.get(FireAppsCache.cellIdAt(p3[0], p3[1]));
            if (bucket != null) {
                Iterator it = bucket.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    AppsZone z = (AppsZone) it.next();
                    // Zones without an id are keyed by dico plus the object's hash code, so two
                    // such zone objects count separately.
                    String id = z.id != null ? z.id : z.dico + "@" + z.hashCode();
                    // The seen check records each zone once, at the first sample inside it.
                    // contains takes longitude first, so the pair is swapped here.
                    if (!seen.containsKey(id) && z.contains(p3[1], p3[0])) {
                        ZoneDetail d = buildZone(z, p3[0], p3[1], dicoOk);
                        d.routeIndex = i;
                        seen.put(id, d);
                        if (severityRank(d.status) > severityRank(overall)) {
                            overall = d.status;
                        }
                        // At 200 zones, this break leaves the bucket, and the check below ends the
                        // sample loop, so the zones already gathered are returned.
                        if (seen.size() >= 200) {
                            Log.w(TAG, "Route hit zone cap (200) — extra zones dropped");
                            break;
                        }
                    }
                }
                if (seen.size() >= 200) {
                    break;
                }
            }
        }
        result.zones.addAll(seen.values());
        result.status = overall;
        Log.d(TAG, "Route: " + result.zones.size() + " APPS zone(s), overall=" + overall
                + ", prohibited=" + result.prohibitedCount() + ", stale=" + result.stale);
        return result;
    }
}
