/*
 * Models one event and its file rows, converting between JSON, where times are whole seconds, and
 * fields held in milliseconds. fromJson fills in defaults for absent keys and clamps bad values: a
 * NaN coordinate becomes 0, an end before the start becomes the start, and a negative size becomes
 * 0. It also drops file rows that have no file id. toJson writes the fields back, omitting some
 * optional values and writing others as JSON null. The time checks compare a caller-supplied now
 * in milliseconds against these fields, and gpxFiles and roadbooks build new filtered lists from
 * files.
 */
package com.renvaren.dmdplayground.hub.eventday;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of the Event Day bundle, with its JSON (de)serialization.
 * Times are kept in milliseconds and written as seconds.
 */
public class EventDayEvent {

    public String id = "";
    public String title = "";
    public String location = "";
    /** Thumbnail, or null. */
    public String thumbnail;
    public String eventUrl;
    /**
     * Milliseconds, from start_ts seconds times 1000; after fromJson, endMs is never below
     * startMs.
     */
    public long startMs;
    public long endMs;
    public boolean isMine;
    public boolean isGoing;
    public boolean requiresRegistration;

    public boolean liveEnabled;
    public boolean liveAvailable;
    /**
     * Zero means unset, and isLiveJoinableAt then reports closed whatever the other flags say.
     */
    public long liveOpensMs;
    public long liveClosesMs;
    /** Live places, or empty. */
    public java.util.List<com.renvaren.dmdplayground.hub.liveevent.Place> livePlaces =
            java.util.Collections.emptyList();

    /** Where a live ride starts ({lat, lon}), or null when none was given. */
    public double[] liveStart;
    /** Kind of the live start, or "". */
    public String liveStartKind = "";

    /** The event's map location, or (0,0) when unset/invalid. */
    public double latitude;
    public double longitude;

    /** File rows with a non-empty file id. */
    public final List<EventDayFile> files = new ArrayList<>();

    /** True when live sessions are open for this event at {@code nowMs}. */
    public boolean isLiveJoinableAt(long nowMs) {
        // The window is half-open: with opens 1000000 and closes 2000000, now 1000000 can join and
        // now 2000000 cannot. If closesMs is 0 while opensMs is positive, the event is never
        // joinable.
        return liveEnabled && liveAvailable
                && liveOpensMs > 0
                && nowMs >= liveOpensMs
                && nowMs < liveClosesMs;
    }

    public boolean hasLocation() {
        // The point (0,0) is the unset value, so an event placed exactly there reports no
        // location.
        return latitude != 0.0 || longitude != 0.0;
    }

    /** True while the event is on at {@code nowMs}: [start, end). */
    public boolean isOnAt(long nowMs) {
        // Because fromJson clamps endMs up to startMs, an event whose end is at or before its
        // start is never on.
        return nowMs >= startMs && nowMs < endMs;
    }

    /** The GPX rows. */
    public List<EventDayFile> gpxFiles() {
        List<EventDayFile> out = new ArrayList<>();
        // Each call builds a new list, so changing it leaves files untouched.
        for (EventDayFile f : files) if (f.isGpx()) out.add(f);
        return out;
    }

    public List<EventDayFile> roadbooks() {
        List<EventDayFile> out = new ArrayList<>();
        for (EventDayFile f : files) if (f.isRoadbook()) out.add(f);
        return out;
    }

    public static EventDayEvent fromJson(JSONObject j) {
        EventDayEvent e = new EventDayEvent();
        e.id = j.optString("id", "");
        e.title = j.optString("title", "");
        e.location = j.optString("location", "");
        // isNull is true for both a missing key and an explicit JSON null, and either one leaves
        // the field null.
        e.thumbnail = j.isNull("thumbnail") ? null : j.optString("thumbnail", null);
        e.eventUrl = j.isNull("event_url") ? null : j.optString("event_url", null);
        e.latitude = j.optDouble("latitude", 0.0);
        e.longitude = j.optDouble("longitude", 0.0);
        // Each coordinate that parsed to NaN becomes 0, so it matches the unset value that
        // hasLocation tests.
        if (Double.isNaN(e.latitude)) e.latitude = 0.0;
        if (Double.isNaN(e.longitude)) e.longitude = 0.0;
        // Seconds to milliseconds, for example start_ts 1700 becomes 1700000.
        e.startMs = j.optLong("start_ts", 0) * 1000L;
        e.endMs = j.optLong("end_ts", 0) * 1000L;
        // For example, start 2000000 with end 1000000 gives end 2000000, an empty window.
        if (e.endMs < e.startMs) e.endMs = e.startMs;
        e.isMine = j.optBoolean("is_mine", false);
        e.isGoing = j.optBoolean("is_going", false);
        e.requiresRegistration = j.optBoolean("requires_registration", false);

        // Without a live object, the live fields keep their defaults: false, 0, an empty place
        // list and a null start.
        JSONObject live = j.optJSONObject("live");
        if (live != null) {
            e.liveEnabled = live.optBoolean("enabled", false);
            e.liveAvailable = live.optBoolean("available", false);
            e.liveOpensMs = live.optLong("opens_ts", 0) * 1000L;
            e.liveClosesMs = live.optLong("closes_ts", 0) * 1000L;
            e.livePlaces = com.renvaren.dmdplayground.hub.liveevent.Place
                    .parseList(live.optJSONArray("places"));
            JSONObject s = live.optJSONObject("start");
            if (s != null) {
                double sla = s.optDouble("lat", Double.NaN);
                double slo = s.optDouble("lon", Double.NaN);
                // The start is kept only if the pair passes isValidCoord; otherwise liveStart
                // stays null and liveStartKind stays empty.
                if (com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector.isValidCoord(sla, slo)) {
                    e.liveStart = new double[]{sla, slo};
                    e.liveStartKind = s.optString("kind", "");
                }
            }
        }

        JSONArray files = j.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.optJSONObject(i);
                // Array entries that are not objects are skipped.
                if (f == null) continue;
                EventDayFile file = EventDayFile.fromJson(f);
                // Rows without a file_id are dropped, which keeps the files invariant.
                if (!file.fileId.isEmpty()) e.files.add(file);
            }
        }
        return e;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", id);
        j.put("title", title);
        j.put("location", location);
        if (thumbnail != null) j.put("thumbnail", thumbnail);
        if (eventUrl != null) j.put("event_url", eventUrl);
        j.put("latitude", latitude);
        j.put("longitude", longitude);
        // Integer division drops any sub-second part. Values read by fromJson are whole seconds
        // times 1000, so a round trip keeps them exact.
        j.put("start_ts", startMs / 1000L);
        j.put("end_ts", endMs / 1000L);
        j.put("is_mine", isMine);
        j.put("is_going", isGoing);
        j.put("requires_registration", requiresRegistration);
        // The live object is always written, even when fromJson found none, so a round trip adds
        // one holding false and 0 values.
        JSONObject live = new JSONObject();
        live.put("enabled", liveEnabled);
        live.put("available", liveAvailable);
        live.put("opens_ts", liveOpensMs / 1000L);
        live.put("closes_ts", liveClosesMs / 1000L);
        if (!livePlaces.isEmpty()) {
            JSONArray ps = new JSONArray();
            for (com.renvaren.dmdplayground.hub.liveevent.Place p : livePlaces) {
                JSONObject pj = new JSONObject();
                pj.put("id", p.id);
                pj.put("type", p.type);
                pj.put("title", p.title);
                pj.put("desc", p.description);
                pj.put("lat", p.lat);
                pj.put("lon", p.lon);
                // A non-positive atMillis is written as JSON null rather than 0.
                if (p.atMillis > 0) pj.put("at_ts", p.atMillis / 1000L);
                else pj.put("at_ts", JSONObject.NULL);
                pj.put("due", p.due);
                pj.put("remind_min", p.remindMinutes);
                ps.put(pj);
            }
            live.put("places", ps);
        }
        if (liveStart != null) {
            JSONObject st = new JSONObject();
            st.put("lat", liveStart[0]);
            st.put("lon", liveStart[1]);
            // The field is public and could be set to null, so null is written as an empty string.
            st.put("kind", liveStartKind == null ? "" : liveStartKind);
            live.put("start", st);
        }
        j.put("live", live);
        JSONArray files = new JSONArray();
        for (EventDayFile f : this.files) files.put(f.toJson());
        j.put("files", files);
        return j;
    }

    /** One file row of an event. */
    public static class EventDayFile {
        public String fileType = "";
        public String fileId = "";
        public String title = "";
        public String label = "";
        public String shareToken = "";
        /**
         * Zero means no start limit; both times are in milliseconds.
         */
        public long availableFromMs;
        /**
         * Zero means the access never expires.
         */
        public long accessExpiresMs;
        /**
         * fromJson defaults this to true when the key is absent, unlike the other booleans.
         */
        public boolean loadOnMap;
        public boolean ownFile;
        /** File revision; 0 when absent. */
        public long version;
        /** Content size in bytes; 0 = unknown. */
        public long size;

        public boolean isGpx() {
            return "gpx".equals(fileType);
        }

        public boolean isRoadbook() {
            // The plain "roadbook" type counts alongside roadbook_pdf.
            return "roadbook".equals(fileType) || isRoadbookPdf();
        }

        public boolean isRoadbookPdf() {
            return "roadbook_pdf".equals(fileType);
        }

        /** The user-facing name: the label when set, else the title. */
        public String displayName() {
            // The label is trimmed, and a blank label falls back to the title: label "  " gives
            // the title.
            return label == null || label.trim().isEmpty() ? title : label.trim();
        }

        public boolean isUnlockedAt(long nowMs) {
            // Unlocked in [availableFrom, accessExpires): with from 5000 and expires 9000, now
            // 4999 is locked, 5000 is unlocked, and 9000 is expired.
            if (availableFromMs > 0 && nowMs < availableFromMs) return false;
            return !isExpiredAt(nowMs);
        }

        public boolean isExpiredAt(long nowMs) {
            return accessExpiresMs > 0 && nowMs >= accessExpiresMs;
        }

        public static EventDayFile fromJson(JSONObject j) {
            EventDayFile f = new EventDayFile();
            f.fileType = j.optString("file_type", "");
            f.fileId = j.optString("file_id", "");
            f.title = j.optString("title", "");
            f.label = j.optString("label", "");
            f.shareToken = j.optString("share_token", "");
            // A missing key or a JSON null both give 0, meaning no limit.
            f.availableFromMs = j.isNull("available_from") ? 0 : j.optLong("available_from", 0) * 1000L;
            f.accessExpiresMs = j.isNull("access_expires") ? 0 : j.optLong("access_expires", 0) * 1000L;
            f.loadOnMap = j.optBoolean("load_on_map", true);
            f.ownFile = j.optBoolean("own_file", false);
            f.version = j.optLong("version", 0);
            // A negative size is clamped to 0, the unknown value.
            f.size = Math.max(0, j.optLong("size", 0));
            return f;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject j = new JSONObject();
            j.put("file_type", fileType);
            j.put("file_id", fileId);
            j.put("title", title);
            j.put("label", label);
            j.put("share_token", shareToken);
            // Zero is written as JSON null, which fromJson reads back as 0.
            if (availableFromMs > 0) j.put("available_from", availableFromMs / 1000L);
            else j.put("available_from", JSONObject.NULL);
            if (accessExpiresMs > 0) j.put("access_expires", accessExpiresMs / 1000L);
            else j.put("access_expires", JSONObject.NULL);
            j.put("load_on_map", loadOnMap);
            j.put("own_file", ownFile);
            j.put("version", version);
            // Size is left out when 0, and fromJson's default of 0 restores it.
            if (size > 0) j.put("size", size);
            return j;
        }
    }
}
