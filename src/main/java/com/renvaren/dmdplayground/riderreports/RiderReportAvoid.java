package com.renvaren.dmdplayground.riderreports;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remembers which reports the rider chose to avoid, locally and offline.
 *
 * <p>Storage: a SharedPreferences string holding one small JSON array of the entries. Each
 * entry keeps the report's coordinates, type, weight and expiry rather than just the id, so it
 * stays usable after the original report batch is gone.
 *
 * <p>The route penalty weights are defined here as well.
 */
public final class RiderReportAvoid {

    /** Penalty weight of an avoided hazard. */
    public static final double WEIGHT_HAZARD = 40.0;
    /** Penalty weight of an avoided closure. Heavier — a closure can sever the route entirely. */
    public static final double WEIGHT_CLOSURE = 250.0;
    /** Cap on the number of entries returned by {@link Entries#active(long)}. */
    public static final int MAX_NOGOS = 100;
    /** Avoidance radius in metres. */
    public static final int RADIUS_M = 40;

    /**
     * Renaming PREFS or KEY orphans every entry already saved under the old names.
     */
    private static final String PREFS = "rider_reports";
    private static final String KEY = "avoid_v1";

    /** The pass answer that makes a way physically CLOSED. */
    private static final String PASS_NO = "no";
    private static final String DEPTH_BLOCKED = "above_boot";
    private static final String DEPTH_NOT_TRIED = "not_tried";
    private static final String LEVEL_IMPASSABLE = "impassable";

    /**
     * Whether a report of this type may be avoided: any type except the enforcement types.
     */
    public static boolean alertsOnRoute(String type) {
        return type != null && !RiderReportCatalog.isEnforcement(type);
    }

    /**
     * Whether this report should outweigh a hazard in route costing: the
     * {@link #isClosure(String, String, String, String)} rule, decided from the entry once.
     */
    public static double weightFor(RiderReport r) {
        // The weight is decided once, when the entry is added, and stored with it. Later catalogue
        // changes do not re-weight stored entries.
        return isClosure(r.type, r.pass, r.depth, r.level) ? WEIGHT_CLOSURE : WEIGHT_HAZARD;
    }

    /**
     * A CLOSED way (impassable) rather than a slow one — decides the route penalty weight.
     * Any single signal is enough: a closure is a closure whichever field said so.
     */
    public static boolean isClosure(String type, String pass, String depth, String level) {
        // "not_tried" water counts as a closure just like "above_boot". An unknown depth or level
        // counts as a hazard.
        return RiderReportCatalog.BLOCKED.equals(type)
                || RiderReportCatalog.GATE_LOCKED.equals(type)
                || RiderReportCatalog.FIRE.equals(type)
                || PASS_NO.equals(pass)
                || DEPTH_BLOCKED.equals(depth)
                || DEPTH_NOT_TRIED.equals(depth)
                || LEVEL_IMPASSABLE.equals(level);
    }

    /** Everything remembered about one chosen report: enough to re-draw the mark once
     *  the original batch is gone, enough to cost a route, enough to prune it. */
    public static final class Entry {
        public final String id;
        public final String type;
        public final double lat;
        public final double lon;
        public final double weight;
        public final long expires;
        final long addedAt;

        Entry(String id, String type, double lat, double lon, double weight, long expires, long addedAt) {
            this.id = id;
            this.type = type;
            this.lat = lat;
            this.lon = lon;
            this.weight = weight;
            this.expires = expires;
            this.addedAt = addedAt;
        }
    }

    /**
     * The whole persistent state: entries plus every pure rule acting on them, separated from
     * SharedPreferences.
     */
    public static final class Entries {
        private final List<Entry> list = new ArrayList<>();

        /**
         * Remember {@code r}. Overwrites a previous mark for the same id (the newer observation
         * wins). Returns whether anything changed. Refuses a report without an id, of a type
         * that may not be avoided, or already past expiry.
         */
        public boolean add(RiderReport r, long now) {
            if (r == null || r.id == null || r.id.isEmpty()) return false;
            if (!alertsOnRoute(r.type)) return false;
            // This is the same boundary as prune() and contains(): expires equal to now counts as
            // expired.
            if (r.expiresAt <= now) return false; // an expired report is not a route cost
            // Removing first keeps at most one entry per id. A re-added report gets a fresh
            // addedAt and so sorts as newest in active().
            remove(r.id);
            list.add(new Entry(r.id, r.type, r.lat, r.lon, weightFor(r), r.expiresAt, now));
            return true;
        }

        /**
         * Removes the first match only. add() keeps ids unique, so that is the only one.
         */
        public boolean remove(String id) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id.equals(id)) {
                    list.remove(i);
                    return true;
                }
            }
            return false;
        }

        public boolean contains(String id, long now) {
            for (Entry e : list) {
                if (e.id.equals(id) && e.expires > now) return true;
            }
            return false;
        }

        /** Drop expired entries; returns whether any were dropped. */
        public boolean prune(long now) {
            boolean changed = false;
            // Walks backwards so removing an element does not shift the indices still to be
            // visited.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).expires <= now) {
                    list.remove(i);
                    changed = true;
                }
            }
            return changed;
        }

        /** Still-live entries, newest first, at most {@link #MAX_NOGOS}. */
        public List<Entry> active(long now) {
            List<Entry> r = new ArrayList<>();
            for (Entry e : list) if (e.expires > now) r.add(e);
            // Sorting newest first means the cap keeps the most recently added entries. With 120
            // live entries, the 20 oldest are left out of the result but stay stored.
            Collections.sort(r, (a, b) -> Long.compare(b.addedAt, a.addedAt));
            // Copied so the caller gets an independent list rather than a view backed by r.
            if (r.size() > MAX_NOGOS) return new ArrayList<>(r.subList(0, MAX_NOGOS));
            return r;
        }

        /**
         * The keys written here ("w", "exp", "at") must match those read in fromJson(). A failed
         * put is swallowed, so the array may be partial.
         */
        public JSONArray toJson() {
            JSONArray a = new JSONArray();
            try {
                for (Entry e : list) {
                    a.put(new JSONObject()
                            .put("id", e.id).put("type", e.type)
                            .put("lat", e.lat).put("lon", e.lon)
                            .put("w", e.weight).put("exp", e.expires).put("at", e.addedAt));
                }
            } catch (Exception ignored) {
            }
            return a;
        }

        /**
         * A null or empty string gives an empty set. Entries lacking an id or a coordinate are
         * skipped. A missing weight reads as a hazard. A missing expiry reads as 0, so the next
         * prune() drops that entry.
         */
        public static Entries fromJson(String json) {
            Entries e = new Entries();
            if (json == null || json.isEmpty()) return e;
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    if (o == null) continue;
                    String id = o.optString("id", "");
                    double lat = o.optDouble("lat", Double.NaN);
                    double lon = o.optDouble("lon", Double.NaN);
                    if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon)) continue;
                    e.list.add(new Entry(id, o.optString("type", ""),
                            lat, lon, o.optDouble("w", WEIGHT_HAZARD), o.optLong("exp", 0),
                            o.optLong("at", 0)));
                }
            } catch (Exception ignored) {
                // a corrupt store keeps whatever was parsed before the error
            }
            return e;
        }
    }

    private final SharedPreferences sp;
    private final Entries list;

    /**
     * volatile lets the unlocked read in get() see a fully constructed instance published by
     * another thread.
     */
    private static volatile RiderReportAvoid INSTANCE;

    public static RiderReportAvoid get(Context ctx) {
        RiderReportAvoid r = INSTANCE;
        if (r == null) {
            synchronized (RiderReportAvoid.class) {
                r = INSTANCE;
                if (r == null) {
                    r = new RiderReportAvoid(ctx);
                    INSTANCE = r;
                }
            }
        }
        return r;
    }

    private RiderReportAvoid(Context ctx) {
        // The application context is used so the process-wide singleton holds no Activity.
        sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        list = Entries.fromJson(sp.getString(KEY, null));
    }

    /** Remember a whole batch and prune. Returns whether any report was added. */
    public synchronized boolean addAll(List<RiderReport> reports) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        if (reports != null) {
            // |= rather than || so every report in the batch is added, not just those up to the
            // first change.
            for (RiderReport r : reports) changed |= list.add(r, now);
        }
        // Pruning runs even when nothing was added. Only additions trigger save() here, so entries
        // dropped by this prune alone are not written back by this call.
        list.prune(now);
        if (changed) save();
        return changed;
    }

    /** Forget one report. */
    public synchronized void remove(String id) {
        if (list.remove(id)) save();
    }

    public synchronized boolean isAvoided(String id) {
        return id != null && list.contains(id, System.currentTimeMillis());
    }

    /** Live entries, pruning expired ones first. */
    public synchronized List<Entry> active() {
        long now = System.currentTimeMillis();
        // Saves only when pruning actually dropped something.
        if (list.prune(now)) save();
        return list.active(now);
    }

    private void save() {
        // Rewrites the whole array each time. apply() writes in the background.
        sp.edit().putString(KEY, list.toJson().toString()).apply();
    }
}
