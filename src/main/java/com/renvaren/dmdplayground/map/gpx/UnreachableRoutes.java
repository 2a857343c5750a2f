/*
 * Remembers, for two hours, route requests that failed, and gives text helpers that classify
 * failure messages. A request matches an earlier one when the travel mode and every waypoint after
 * the start agree to three decimals and the two starts lie within 25 km. remember records a
 * failure and isKnown checks for one, both synchronized on the instance over one shared deque.
 * noLandConnection checks each leg against coarse landmass boxes. Its message starts with the same
 * memory-limit phrase that isSearchLimitAnswer and isSearchExhausted look for.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayDeque;
import java.util.List;

final class UnreachableRoutes {
    /**
     * Two hours, 7,200,000 ms; entries this old are dropped only while isKnown scans, never by
     * remember.
     */
    static final long TTL_MS = 2L * 60L * 60L * 1000L;
    static final double NO_LAND_MIN_KM = 2000.0;
    static final double START_RADIUS_M = 25000.0;
    /**
     * Beyond this count remember evicts the oldest-added entries first, whatever their age.
     */
    static final int MAX_ENTRIES = 32;

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    /**
     * A null key (null list or fewer than two waypoints) records nothing; an earlier entry with
     * the same key and a nearby start is replaced, so only the newest timestamp is kept.
     */
    synchronized void remember(List<GpxPoint> waypoints, String modeName, long nowMs) {
        String key = key(waypoints, modeName);
        if (key == null) return;
        GpxPoint start = waypoints.get(0);
        java.util.Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.key.equals(key) && near(e, start)) it.remove();
        }
        entries.addLast(new Entry(key, start.getLat(), start.getLon(), nowMs));
        while (entries.size() > MAX_ENTRIES) entries.removeFirst();
    }

    synchronized boolean isKnown(List<GpxPoint> waypoints, String modeName, long nowMs) {
        String key = key(waypoints, modeName);
        if (key == null) return false;
        GpxPoint start = waypoints.get(0);
        java.util.Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // Also drops entries stamped later than nowMs, as after a clock step backwards;
            // removal goes through the iterator while scanning.
            if (nowMs - e.atMs >= TTL_MS || nowMs < e.atMs) {
                it.remove();
                continue;
            }
            if (e.key.equals(key) && near(e, start)) return true;
        }
        return false;
    }

    synchronized int size() {
        return entries.size();
    }

    /** True when the answer reports that the search hit its memory limit. */
    static boolean isSearchLimitAnswer(String message) {
        return message != null && message.contains("memory limit reached");
    }

    /**
     * Null is never exhausted; any one of the four phrases is enough.
     */
    static boolean isSearchExhausted(String message) {
        if (message == null) return false;
        return message.contains("memory limit reached")
                || message.contains("timeout after")
                || message.contains("killed by thread-priority-watchdog")
                || message.contains("no track found");
    }

    /**
     * The first matching box wins, so longitude exactly -25 falls in Europe/Africa/Asia rather
     * than the Americas; (0,0) and points outside every box give null.
     */
    static String landmass(double lat, double lon) {
        if (lon == 0.0 && lat == 0.0) return null;
        if (lon > -168.0 && lon < -25.0 && lat > -57.0) return "the Americas";
        if (lon >= 112.0 && lon <= 155.0 && lat >= -45.0 && lat <= -11.5) return "Australia";
        if (lon >= 165.0 && lon <= 179.5 && lat >= -48.0 && lat <= -33.0) return "New Zealand";
        if (lon >= -25.0 && lon <= 60.0 && lat >= -36.0 && lat <= 72.0) return "Europe/Africa/Asia";
        if (lon > 60.0 && lon <= 150.0 && lat >= 0.0 && lat <= 78.0) return "Europe/Africa/Asia";
        return null;
    }

    /** Reason text for the first leg joining two different landmasses at least NO_LAND_MIN_KM apart, else null. */
    static String noLandConnection(List<GpxPoint> waypoints) {
        if (waypoints == null) return null;
        for (int i = 0; i + 1 < waypoints.size(); i++) {
            GpxPoint a = waypoints.get(i);
            GpxPoint b = waypoints.get(i + 1);
            if (a == null || b == null) continue;
            String landA = landmass(a.getLat(), a.getLon());
            String landB = landmass(b.getLat(), b.getLon());
            // Legs with an unknown landmass on either end, or with both ends on the same one, are
            // never flagged.
            if (landA == null || landB == null || landA.equals(landB)) continue;
            double km = SurfaceRules.haversineM(a.getLat(), a.getLon(), b.getLat(), b.getLon()) / 1000.0;
            // The negated test also flags a NaN distance; waypoint numbers in the text are
            // 1-based, so leg i=0 names waypoints 1 and 2.
            if (!(km < NO_LAND_MIN_KM)) {
                return "memory limit reached"
                        + " (not searched: no land connection between waypoint " + (i + 1)
                        + " in " + landA + " and waypoint " + (i + 2) + " in " + landB + ")";
            }
        }
        return null;
    }

    /**
     * The start point is left out and matched by radius in near; mode "bike" with points
     * (52.0,5.0),(52.12345,5.6789) gives "bike|52.123,5.679", and a null mode adds no prefix.
     */
    static String key(List<GpxPoint> waypoints, String modeName) {
        if (waypoints == null || waypoints.size() < 2) return null;
        StringBuilder sb = new StringBuilder(modeName == null ? "" : modeName);
        for (int i = 1; i < waypoints.size(); i++) {
            GpxPoint p = waypoints.get(i);
            sb.append('|').append(String.format(java.util.Locale.US, "%.3f,%.3f", p.getLat(), p.getLon()));
        }
        return sb.toString();
    }

    private static boolean near(Entry e, GpxPoint start) {
        return SurfaceRules.haversineM(e.startLat, e.startLon, start.getLat(), start.getLon()) <= START_RADIUS_M;
    }

    private static final class Entry {
        final String key;
        final double startLat;
        final double startLon;
        final long atMs;
        Entry(String key, double startLat, double startLon, long atMs) {
            this.key = key;
            this.startLat = startLat;
            this.startLon = startLon;
            this.atMs = atMs;
        }
    }
}
