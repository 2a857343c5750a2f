/*
 * Keeps a saved, process-wide list of report locations to steer around, each stored with a
 * position, an avoidance weight and an expiry time. Reports enter through addReports, which
 * filters and converts them with AvoidList.add and then writes the whole list to shared
 * preferences as one JSON string. The constructor reads that string back through AvoidList.parse.
 * getActive, addReports, isAvoiding and removeReport are synchronized on the single cached
 * instance and share one AvoidList. Reads check expiry, so callers get only live entries.
 */
package com.renvaren.dmdplayground.riderreports;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent list of reports to avoid, stored in shared preferences.
 * Enforcement reports (police, speed cameras) never enter this set.
 */
public final class ReportCache {
    /**
     * Preferences file name and key; the key holds the whole avoid list as one JSON array string.
     */
    private static final String PREFS = "rider_reports";
    private static final String KEY_AVOID = "avoid_v1";
    public static volatile ReportCache instance;

    /**
     * Double-checked lazy creation: the volatile field lets the unlocked first read see a fully
     * built instance, and the second check under the class lock stops two threads from each
     * building one. Calls after the first ignore ctx.
     */
    public static ReportCache getInstance(Context ctx) {
        ReportCache local = instance;
        if (local == null) {
            synchronized (ReportCache.class) {
                local = instance;
                if (local == null) {
                    local = new ReportCache(ctx);
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * False for null, so a report with no type never enters the avoid list; otherwise false only
     * for police and speed_camera.
     */
    public static boolean isNotEnforcement(String type) {
        return type != null && !ReportTypes.isCamera(type);
    }

    /** True for reports that make the way impassable. */
    public static boolean isImpassable(String type, String pass, String depth, String level) {
        // Any one match is enough: a water report with depth above_boot counts as impassable, and
        // so does an extra_difficulty report with level impassable.
        return "blocked".equals(type) || "gate_locked".equals(type) || "fire".equals(type)
                || "no".equals(pass) || "above_boot".equals(depth)
                || "not_tried".equals(depth) || "impassable".equals(level);
    }

    /** Avoidance weight: 250 for impassable reports, 40 otherwise. */
    public static double penaltyFor(RiderReport report) {
        // The weight is fixed when an entry is created and stored with it, so changing these
        // numbers affects only entries added later; parsed entries with no stored weight fall back
        // to 40.
        return isImpassable(report.type, report.pass, report.depth, report.level)
                ? 250.0 : 40.0;
    }

    public final SharedPreferences prefs;
    public final AvoidList avoids;

    public ReportCache(Context ctx) {
        // Uses the application context, so the held preferences do not keep a short-lived context
        // alive.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key yields null, which parse turns into an empty list.
        avoids = AvoidList.parse(prefs.getString(KEY_AVOID, null));
    }

    public synchronized List<AvoidEntry> getActive() {
        long now = System.currentTimeMillis();
        // Expired entries are removed and the removal is saved before ranking, so the stored data
        // shrinks as entries age out even when nothing new is added.
        if (avoids.removeExpired(now)) save();
        return avoids.getTopActive(now);
    }

    /**
     * Adds or replaces non-enforcement reports, then drops expired entries.
     * Returns true if any report was added.
     */
    public synchronized boolean addReports(List<RiderReport> reports) {
        long now = System.currentTimeMillis();
        boolean changed = false;
        if (reports != null) {
            // The |= keeps changed true once any add succeeds, while add still runs for every
            // report.
            for (RiderReport report : reports) changed |= avoids.add(report, now);
        }
        // The entries dropped here are written out only when changed is true; otherwise the stored
        // JSON keeps them until the next save, and they are discarded again after a reload.
        avoids.removeExpired(now);
        if (changed) save();
        return changed;
    }

    public synchronized boolean isAvoiding(String id) {
        // A null id returns false without scanning; an entry still present but past its expiry
        // also counts as not avoided.
        return id != null && avoids.containsActive(id, System.currentTimeMillis());
    }

    public synchronized void removeReport(String id) {
        // Saves only when an entry was actually removed; a null or unknown id changes nothing.
        if (avoids.removeById(id)) save();
    }

    /** Persists the avoid list to preferences. */
    public final void save() {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // This method reads avoids without taking the instance lock; every call to it in this
        // class comes from a synchronized method.
        prefs.edit().putString(KEY_AVOID, avoids.toJson().toString()).apply();
    }

    /**
     * One stored entry: a position, a weight, and two epoch-millisecond times, expiresAt copied
     * from the report and addedAt taken from the clock when it was added.
     */
    public static final class AvoidEntry {
        public final String id;
        public final String type;
        public final double lat;
        public final double lon;
        /** Avoidance weight, see penaltyFor(). */
        public final double weight;
        public final long expiresAt;
        public final long addedAt;
        public AvoidEntry(String id, String type, double lat, double lon,
                          double weight, long expiresAt, long addedAt) {
            this.id = id;
            this.type = type;
            this.lat = lat;
            this.lon = lon;
            this.weight = weight;
            this.expiresAt = expiresAt;
            this.addedAt = addedAt;
        }
    }

    public static final class AvoidList {
        /**
         * Limit on how many entries getTopActive returns; the stored list itself is not capped by
         * it.
         */
        static final int BUDGET = 100;
        public final List<AvoidEntry> entries = new ArrayList<AvoidEntry>();

        /**
         * Objects with no id, or a missing or non-numeric lat or lon, are skipped one by one. A
         * missing exp becomes 0, which the first removeExpired call treats as expired.
         */
        public static AvoidList parse(String json) {
            AvoidList list = new AvoidList();
            if (json == null || json.isEmpty()) return list;
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o == null) continue;
                    String id = o.optString("id", "");
                    double lat = o.optDouble("lat", Double.NaN);
                    double lon = o.optDouble("lon", Double.NaN);
                    if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon)) continue;
                    list.entries.add(new AvoidEntry(
                            id, o.optString("type", ""), lat, lon,
                            o.optDouble("w", 40.0),
                            o.optLong("exp", 0),
                            o.optLong("at", 0)));
                }
            } catch (Exception ignored) {
                // Corrupt stored data: keep whatever was parsed so far.
            }
            return list;
        }

        /** Active entries, most recently added first, at most BUDGET of them. */
        public List<AvoidEntry> getTopActive(long now) {
            List<AvoidEntry> active = new ArrayList<AvoidEntry>();
            for (AvoidEntry entry : entries) {
                // Strictly greater: an entry whose expiry equals now is already inactive, which
                // matches the <= test in removeExpired.
                if (entry.expiresAt > now) active.add(entry);
            }
            Collections.sort(active, new Comparator<AvoidEntry>() {
                @Override
                public int compare(AvoidEntry left, AvoidEntry right) {
                    // Arguments are reversed to sort descending; entries with equal addedAt keep
                    // their list order because Collections.sort is stable.
                    return Long.compare(right.addedAt, left.addedAt);
                }
            });
            // Example: with 130 unexpired entries, the newest 100 are copied into a fresh list, so
            // the result does not share storage with the sorted one.
            return active.size() > BUDGET
                    ? new ArrayList<AvoidEntry>(active.subList(0, BUDGET)) : active;
        }

        public boolean add(RiderReport report, long now) {
            // Rejects a null report, a missing or empty id, a null or enforcement type, and a
            // report already expired at now.
            if (report == null || report.id == null || report.id.isEmpty()
                    || !ReportCache.isNotEnforcement(report.type)
                    || report.expiresAt <= now) {
                return false;
            }
            // Any older entry with the same id is removed first. A re-sent report therefore
            // replaces it and gets a fresh addedAt, which moves it to the front in getTopActive.
            removeById(report.id);
            entries.add(new AvoidEntry(report.id, report.type,
                    report.lat, report.lon, penaltyFor(report),
                    report.expiresAt, now));
            return true;
        }

        public boolean containsActive(String id, long now) {
            for (AvoidEntry entry : entries) {
                if (entry.id.equals(id) && entry.expiresAt > now) return true;
            }
            return false;
        }

        public boolean removeExpired(long now) {
            boolean changed = false;
            // Walks backwards so that removing index i does not shift entries that have not been
            // checked yet.
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).expiresAt <= now) {
                    entries.remove(i);
                    changed = true;
                }
            }
            return changed;
        }

        public boolean removeById(String id) {
            // Stops at the first match, so each call removes at most one entry.
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).id.equals(id)) {
                    entries.remove(i);
                    return true;
                }
            }
            return false;
        }

        public JSONArray toJson() {
            JSONArray array = new JSONArray();
            // An exception from any put, such as a non-finite double, stops the loop and returns
            // the entries written before it. The keys must match the ones parse reads.
            try {
                for (AvoidEntry entry : entries) {
                    array.put(new JSONObject()
                            .put("id", entry.id)
                            .put("type", entry.type)
                            .put("lat", entry.lat)
                            .put("lon", entry.lon)
                            .put("w", entry.weight)
                            .put("exp", entry.expiresAt)
                            .put("at", entry.addedAt));
                }
            } catch (Exception ignored) {}
            return array;
        }
    }
}
