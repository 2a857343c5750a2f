package com.renvaren.dmdplayground.hub.trips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TripEventBuffer.java
 * <p>
 * Keeps feed events keyed by their {@code seq}, holding at most {@link #MAX_SIZE} of the
 * newest ones, together with the highest seen seq, the fetched watermark and a read mark.
 */
public final class TripEventBuffer {
    /**
     * Cap on buffered events; when exceeded, the lowest seq entries are dropped.
     */
    static final int MAX_SIZE = 200;

    public final TreeMap entries = new TreeMap();
    public long maxSeq = 0;
    public long fetchedSeq = 0;
    public String key = null;
    public boolean loaded = false;
    public long readMark = 0;

    public void add(JSONObject event) {
        if (event == null) return;
        // Missing or non-positive seq is ignored (default -1).
        long seq = event.optLong("seq", -1);
        if (seq <= 0) return;
        this.entries.put(Long.valueOf(seq), event);
        if (seq > this.maxSeq) this.maxSeq = seq;
        // Locally added events count as read, so they never appear as new.
        if (seq > this.readMark) this.readMark = seq;
        // TreeMap keeps seq ascending, so pollFirstEntry removes the oldest event.
        while (this.entries.size() > this.MAX_SIZE) {
            this.entries.pollFirstEntry();
        }
    }

    /**
     * Rejects everything without a key. Before loading it accepts any seq of 0 or more; afterwards
     * only seq above the watermark. maxSeq still rises for rejected seqs.
     */
    public boolean shouldAccept(long seq) {
        if (seq < 0 || this.key == null) return false;
        if (seq > maxSeq) maxSeq = seq;
        return !this.loaded || seq > Math.max(getLatestSeq(), fetchedSeq);
    }

    public boolean switchKey(String key, long readMark) {
        // Same key, including both null, keeps the buffer and returns false.
        if (key == null ? this.key == null : key.equals(this.key)) return false;
        this.key = key;
        this.entries.clear();
        this.maxSeq = 0;
        this.fetchedSeq = 0;
        this.readMark = Math.max(0, readMark);
        this.loaded = false;
        return true;
    }

    public void applyPage(JSONArray events, JSONArray deleted, long firstDeletedSeq) {
        if (events != null) {
            long pageMax = 0;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) continue;
                long seq = event.optLong("seq", -1);
                if (seq <= 0) continue;
                this.entries.put(Long.valueOf(seq), event);
                if (seq > pageMax) pageMax = seq;
                if (seq > this.maxSeq) this.maxSeq = seq;
            }
            // fetchedSeq rises to the highest seq in this page, never down.
            if (pageMax > this.fetchedSeq) this.fetchedSeq = pageMax;
        }
        if (deleted != null) {
            for (int i = 0; i < deleted.length(); i++) {
                this.entries.remove(Long.valueOf(deleted.optLong(i, -1)));
            }
        }
        // Catch maxSeq up with the given seq even if no event rows came with it.
        if (firstDeletedSeq > 0) {
            if (firstDeletedSeq > this.maxSeq) this.maxSeq = firstDeletedSeq;
            // Only a page that is not full moves fetchedSeq up to the given seq.
            if (!isFullPage(events) && firstDeletedSeq > this.fetchedSeq) {
                this.fetchedSeq = firstDeletedSeq;
            }
        }
        while (this.entries.size() > this.MAX_SIZE) {
            this.entries.pollFirstEntry();
        }
        this.loaded = true;
    }

    public static boolean isFullPage(JSONArray page) {
        // A page of 100 or more events counts as full, meaning more may follow.
        return page != null && page.length() >= 100;
    }

    /** All buffered events, newest first (descending seq order). */
    public List getEntries() {
        // Returns a copy, so callers may modify it freely.
        return new ArrayList(this.entries.descendingMap().values());
    }

    public long getLatestSeq() {
        return this.entries.isEmpty() ? 0 : ((Long) this.entries.lastKey()).longValue();
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public long getWatermark() {
        // Stays 0 until a page has been applied.
        return this.loaded ? Math.max(getLatestSeq(), this.fetchedSeq) : 0;
    }

    /**
     * Marks everything currently buffered as read.
     *
     * @return true if the mark moved
     */
    public boolean advanceReadMark() {
        long latest = getLatestSeq();
        if (latest <= this.readMark) return false;
        this.readMark = latest;
        return true;
    }

    /**
     * How many buffered events after the read mark are not by the owner.
     */
    public int countNewFromOthers() {
        int count = 0;
        // Exclusive tail: only seq strictly above readMark counts. Events without by_owner count
        // as from others.
        Iterator it = this.entries.tailMap(Long.valueOf(this.readMark), false).entrySet().iterator();
        while (it.hasNext()) {
            if (!((JSONObject) ((Map.Entry) it.next()).getValue()).optBoolean("by_owner", false)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drops one event by id and returns whether anything was removed.
     */
    public boolean removeById(String id) {
        if (id == null) return false;
        Iterator it = this.entries.entrySet().iterator();
        while (it.hasNext()) {
            // Stops at the first match, removing at most one event.
            if (id.equals(((JSONObject) ((Map.Entry) it.next()).getValue()).optString("id", ""))) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Drops all events of the given user and returns how many were removed. */
    public int removeByUser(String userId) {
        if (userId == null || userId.isEmpty()) return 0;
        int removed = 0;
        Iterator it = this.entries.entrySet().iterator();
        while (it.hasNext()) {
            JSONObject user = ((JSONObject) ((Map.Entry) it.next()).getValue()).optJSONObject("user");
            // Events without a user object are kept.
            if (user != null && userId.equals(user.optString("id", ""))) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    public long getReadMark() {
        return this.readMark;
    }

    public String getKey() {
        return this.key;
    }
}
