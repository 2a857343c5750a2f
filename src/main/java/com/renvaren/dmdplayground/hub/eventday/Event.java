/*
 * Holds one event and its attached files as read from and written back to JSON. Times are seconds
 * in the JSON and epoch milliseconds in memory. fromJson fills an Event field by field, using
 * defaults for missing keys. It reads the optional live block, with its places and start point,
 * and keeps only files that have a non-empty file_id. toJson writes the same shape back. The time
 * checks isActiveAt, isLiveOpenAt, isAvailableAt and isExpiredAt each take the current time as a
 * parameter, so callers can test against one clock value throughout.
 */
package com.renvaren.dmdplayground.hub.eventday;

import com.renvaren.dmdplayground.hub.liveevent.ArrivalDetector;
import com.renvaren.dmdplayground.hub.liveevent.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un evento con i file allegati. Gli orari sono salvati in millisecondi
 * (nel JSON sono in secondi).
 */
public class Event {

    /**
     * One attachment of an event. A value of 0 or less in availableFrom or accessExpires turns
     * that bound off, which matches how fromJson maps a JSON null to 0 and toJson maps 0 back to
     * null.
     */
    public static class EventFile {
        public String fileType = "";      // gpx | roadbook | roadbook_pdf
        public String fileId = "";
        public String title = "";
        public String label = "";        // se non vuota, mostrata al posto del titolo
        public String shareToken = "";
        public long availableFrom;       // 0 = sempre disponibile
        public long accessExpires;       // 0 = nessuna scadenza (epoch ms)
        public boolean loadOnMap;
        public boolean ownFile;
        public long version;
        public long size;                // byte (0 se assente)

        public boolean isGpx() { return "gpx".equals(fileType); }
        /**
         * roadbook_pdf counts as a roadbook here, so getRoadbookFiles and any caller of isRoadbook
         * also get PDF roadbooks; isRoadbookPdf tells the two apart.
         */
        public boolean isRoadbook() { return "roadbook".equals(fileType) || isRoadbookPdf(); }
        public boolean isRoadbookPdf() { return "roadbook_pdf".equals(fileType); }

        /**
         * The start is inclusive and the expiry exclusive. Example: with availableFrom 1000 and
         * accessExpires 5000, now 999 gives false, now 1000 gives true and now 5000 gives false.
         */
        public boolean isAvailableAt(long now) {
            return (availableFrom <= 0 || now >= availableFrom) && !isExpiredAt(now);
        }

        public boolean isExpiredAt(long now) {
            return accessExpires > 0 && now >= accessExpires;
        }

        public String displayLabel() {
            // A label made only of spaces falls back to the title; any other label is returned
            // trimmed.
            return label == null || label.trim().isEmpty() ? title : label.trim();
        }

        public static EventFile fromJson(JSONObject f) {
            EventFile ef = new EventFile();
            ef.fileType = f.optString("file_type", "");
            ef.fileId = f.optString("file_id", "");
            ef.title = f.optString("title", "");
            ef.label = f.optString("label", "");
            ef.shareToken = f.optString("share_token", "");
            // isNull is true both for an absent key and for a JSON null, so both give 0; otherwise
            // seconds become milliseconds, e.g. 1700 becomes 1,700,000.
            ef.availableFrom = f.isNull("available_from") ? 0 : f.optLong("available_from", 0) * 1000L;
            ef.accessExpires = f.isNull("access_expires") ? 0 : f.optLong("access_expires", 0) * 1000L;
            // load_on_map defaults to true when missing, unlike the other flags.
            ef.loadOnMap = f.optBoolean("load_on_map", true);
            ef.ownFile = f.optBoolean("own_file", false);
            ef.version = f.optLong("version", 0);
            // A negative size is clamped to 0, and toJson then leaves the size out.
            ef.size = Math.max(0, f.optLong("size", 0));
            return ef;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject f = new JSONObject();
            f.put("file_type", fileType);
            f.put("file_id", fileId);
            f.put("title", title);
            f.put("label", label);
            f.put("share_token", shareToken);
            // Dividing by 1000 drops the sub-second part, so 1500 ms set in code is written as 1
            // and reads back as 1000.
            if (availableFrom > 0) f.put("available_from", availableFrom / 1000L);
            else f.put("available_from", JSONObject.NULL);
            if (accessExpires > 0) f.put("access_expires", accessExpires / 1000L);
            else f.put("access_expires", JSONObject.NULL);
            f.put("load_on_map", loadOnMap);
            f.put("own_file", ownFile);
            f.put("version", version);
            if (size > 0) f.put("size", size);
            return f;
        }
    }

    public String id = "";
    public String title = "";
    public String location = "";
    public String thumbnail;
    public String eventUrl;
    /**
     * A point at exactly 0,0 counts as no coordinates in hasCoordinates; fromJson stores 0.0 for
     * missing or NaN values.
     */
    public double latitude, longitude;
    public long startTs, endTs;          // epoch ms
    public boolean isMine, isGoing;
    public boolean requiresRegistration;
    public boolean liveEnabled;
    public boolean liveAvailable;
    public long liveOpensTs;
    public long liveClosesTs;
    /**
     * Starts as the shared immutable empty list, which rejects additions, and is replaced only
     * when the JSON has a live block.
     */
    public List places = Collections.EMPTY_LIST;
    /**
     * Stays null when live.start is missing or its values fail ArrivalDetector.isValidCoord;
     * toJson then writes no start object.
     */
    public double[] startPoint;          // [lat,lon] se presente e coordinate valide
    public String startKind = "";

    /**
     * Final, so fromJson fills it in place; the casts in this class expect only EventFile items in
     * it.
     */
    public final List files = new ArrayList();

    public boolean hasCoordinates() { return latitude != 0.0 || longitude != 0.0; }
    /**
     * The start is inclusive and the end exclusive, so an event whose endTs equals its startTs is
     * never active.
     */
    public boolean isActiveAt(long now) { return now >= startTs && now < endTs; }
    public boolean isLiveOpenAt(long now) {
        // liveOpensTs must be positive; if liveClosesTs is left at 0 the window is empty and live
        // never opens.
        return liveEnabled && liveAvailable && liveOpensTs > 0 && now >= liveOpensTs && now < liveClosesTs;
    }

    /**
     * Includes PDF roadbooks and returns a new list, in file order, on each call.
     */
    public List getRoadbookFiles() {
        final List res = new ArrayList();
        for (int i = 0; i < files.size(); i++) {
            final EventFile f = (EventFile) files.get(i);
            if (f.isRoadbook()) res.add(f);
        }
        return res;
    }

    public List getGpxFiles() {
        final List res = new ArrayList();
        for (int i = 0; i < files.size(); i++) {
            final EventFile f = (EventFile) files.get(i);
            if (f.isGpx()) res.add(f);
        }
        return res;
    }

    /**
     * Missing keys fall back to empty strings, zeros or false; times arrive in seconds and are
     * stored in milliseconds.
     */
    public static Event fromJson(JSONObject e) {
        final Event ev = new Event();
        ev.id = e.optString("id", "");
        ev.title = e.optString("title", "");
        ev.location = e.optString("location", "");
        ev.thumbnail = e.isNull("thumbnail") ? null : e.optString("thumbnail", null);
        ev.eventUrl = e.isNull("event_url") ? null : e.optString("event_url", null);
        ev.latitude = e.optDouble("latitude", 0.0);
        ev.longitude = e.optDouble("longitude", 0.0);
        if (Double.isNaN(ev.latitude)) ev.latitude = 0.0;   // NaN diventa 0.0
        if (Double.isNaN(ev.longitude)) ev.longitude = 0.0;
        ev.startTs = e.optLong("start_ts", 0) * 1000L;
        ev.endTs = e.optLong("end_ts", 0) * 1000L;
        // An end before the start is raised to the start, so the duration is never negative; such
        // an event is never active.
        if (ev.endTs < ev.startTs) ev.endTs = ev.startTs;
        ev.isMine = e.optBoolean("is_mine", false);
        ev.isGoing = e.optBoolean("is_going", false);
        ev.requiresRegistration = e.optBoolean("requires_registration", false);
        final JSONObject live = e.optJSONObject("live");
        if (live != null) {
            ev.liveEnabled = live.optBoolean("enabled", false);
            ev.liveAvailable = live.optBoolean("available", false);
            ev.liveOpensTs = live.optLong("opens_ts", 0) * 1000L;
            ev.liveClosesTs = live.optLong("closes_ts", 0) * 1000L;
            // Places are read only inside a live block; without one the list stays the shared
            // empty list.
            ev.places = Place.parseList(live.optJSONArray("places"));
            final JSONObject start = live.optJSONObject("start");
            if (start != null) {
                final double slat = start.optDouble("lat", Double.NaN);
                final double slon = start.optDouble("lon", Double.NaN);
                // The start point is kept only when both values pass ArrivalDetector.isValidCoord;
                // a missing lat or lon is passed in as NaN.
                if (ArrivalDetector.isValidCoord(slat, slon)) {
                    ev.startPoint = new double[]{slat, slon};
                    ev.startKind = start.optString("kind", "");
                }
            }
        }
        final JSONArray files = e.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                final JSONObject f = files.optJSONObject(i);
                if (f != null) {
                    final EventFile ef = EventFile.fromJson(f);
                    // Entries that are not objects, or that have an empty file_id, are dropped, so
                    // each stored file has an id usable in file keys.
                    if (!ef.fileId.isEmpty()) ev.files.add(ef);
                }
            }
        }
        return ev;
    }

    /**
     * Writes the key names fromJson reads, turning milliseconds back into seconds.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject e = new JSONObject();
        e.put("id", id);
        e.put("title", title);
        e.put("location", location);
        // Null fields are left out, and fromJson reads an absent key back as null because isNull
        // covers it.
        if (thumbnail != null) e.put("thumbnail", thumbnail);
        if (eventUrl != null) e.put("event_url", eventUrl);
        e.put("latitude", latitude);
        e.put("longitude", longitude);
        e.put("start_ts", startTs / 1000L);
        e.put("end_ts", endTs / 1000L);
        e.put("is_mine", isMine);
        e.put("is_going", isGoing);
        e.put("requires_registration", requiresRegistration);
        // The live block is always written, even for an event parsed without one, so a round trip
        // adds enabled false and zero times.
        JSONObject live = new JSONObject();
        live.put("enabled", liveEnabled);
        live.put("available", liveAvailable);
        live.put("opens_ts", liveOpensTs / 1000L);
        live.put("closes_ts", liveClosesTs / 1000L);
        if (!places.isEmpty()) {
            JSONArray parr = new JSONArray();
            for (int i = 0; i < places.size(); i++) {
                final Place p = (Place) places.get(i);
                JSONObject pj = new JSONObject();
                pj.put("id", p.id);
                pj.put("type", p.type);
                pj.put("title", p.title);
                pj.put("desc", p.description);
                pj.put("lat", p.lat);
                pj.put("lon", p.lon);
                // at_ts follows the same rule as file times: 0 or less is written as JSON null.
                if (p.atMillis > 0) pj.put("at_ts", p.atMillis / 1000L);
                else pj.put("at_ts", JSONObject.NULL);
                pj.put("due", p.due);
                pj.put("remind_min", p.remindMinutes);
                parr.put(pj);
            }
            live.put("places", parr);
        }
        if (startPoint != null) {
            JSONObject st = new JSONObject();
            st.put("lat", startPoint[0]);
            st.put("lon", startPoint[1]);
            // A null startKind is written as an empty string.
            st.put("kind", startKind == null ? "" : startKind);
            live.put("start", st);
        }
        e.put("live", live);
        JSONArray farr = new JSONArray();
        for (int i = 0; i < files.size(); i++) farr.put(((EventFile) files.get(i)).toJson());
        e.put("files", farr);
        return e;
    }
}
