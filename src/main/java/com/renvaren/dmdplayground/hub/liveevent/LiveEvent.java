/*
 * Turns each poll response into a snapshot of a live event: its schedule and flags, the caller's
 * membership, a rider roster with positions, crew and post feeds, board and message counters, and
 * map places. fromJson is the entry point. It takes the previous snapshot so that a delta response
 * for the same event can reuse the prior roster, feeds, counters and places instead of clearing
 * them. Riders are copied into the new map before positions are overlaid, because the overlay
 * changes Participant objects in place. The helper queries then read the finished snapshot: crew
 * lookup, management rights, membership state and the ordered rider panel list.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An immutable snapshot of one live-event poll response.
 */
public final class LiveEvent {

    public final String eventId;
    public final String title;
    /**
     * Schedule times are in epoch milliseconds. fromJson multiplies the payload's second counts by
     * 1000, and a missing key gives 0.
     */
    public final long startMillis;
    public final long endMillis;
    public final long opensMillis;
    public final long closesMillis;
    public final boolean enabled;
    public final boolean open;
    public final boolean organiser;
    public final boolean publicPage;
    public final boolean publicTimeline;

    /**
     * NaN when the event has no finish object or the coordinate is missing, which is what
     * hasPosition tests for. finishName is then empty rather than null.
     */
    public final double finishLat;
    public final double finishLon;
    public final String finishName;

    /** Null when the response carries no "me" object. */
    public final Membership me;

    /** Server clock of the poll that produced this snapshot. */
    public final long serverNow;
    /**
     * Roster version from the "v" key. It is empty when the payload had neither a riders array nor
     * a same-event pos delta. Otherwise it is the value sent, or the previous one for a delta that
     * omits "v".
     */
    public final String version;

    public final Map<String, Participant> riders; // insertion ordered by server payload
    public final int sharingCount;

    public final List crew;      // LiveEventFeeds.Member
    public final List pinned;    // LiveEventFeeds.Post
    public final List regroup;   // LiveEventFeeds.Post

    // Board vitals, folded into the poll payload.
    public final long boardSeq;
    public final long boardRev;
    /** Null when absent, null or empty in the payload. */
    public final String role;
    /**
     * Read from "dm_seq" on every poll with default 0. Unlike boardSeq, it is not carried forward
     * when absent.
     */
    public final long dmSeq;
    /** threadId → sequence number. */
    public final Map dmThreads;

    /** Server markers, in payload order. */
    public final List places;
    /**
     * Read from the event object's "places_v", not the top level, whenever the response has a
     * places key.
     */
    public final String placesVersion;

    /**
     * Wraps riders, crew, pinned, regroup and dmThreads in read-only views, so none of them may be
     * null, because Collections.unmodifiable* throws on null. places is stored as given: fromJson
     * passes parseList's result, the previous snapshot's list or an empty list. The Participant
     * objects inside riders stay mutable.
     */
    public LiveEvent(String eventId, String title, long startMillis, long endMillis,
                     long opensMillis, long closesMillis, boolean enabled, boolean open,
                     boolean organiser, boolean publicPage, boolean publicTimeline,
                     double finishLat, double finishLon, String finishName,
                     Membership me, long serverNow, String version,
                     Map riders, int sharingCount,
                     List crew, List pinned, List regroup,
                     long boardSeq, long boardRev, String role, long dmSeq, Map dmThreads,
                     List places, String placesVersion) {
        this.eventId = eventId;
        this.title = title;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.opensMillis = opensMillis;
        this.closesMillis = closesMillis;
        this.enabled = enabled;
        this.open = open;
        this.organiser = organiser;
        this.publicPage = publicPage;
        this.publicTimeline = publicTimeline;
        this.finishLat = finishLat;
        this.finishLon = finishLon;
        this.finishName = finishName;
        this.me = me;
        this.serverNow = serverNow;
        this.version = version;
        this.riders = Collections.unmodifiableMap(riders);
        this.sharingCount = sharingCount;
        this.crew = Collections.unmodifiableList(crew);
        this.pinned = Collections.unmodifiableList(pinned);
        this.regroup = Collections.unmodifiableList(regroup);
        this.boardSeq = boardSeq;
        this.boardRev = boardRev;
        this.role = role;
        this.dmSeq = dmSeq;
        this.dmThreads = Collections.unmodifiableMap(dmThreads);
        this.places = places;
        this.placesVersion = placesVersion;
    }

    /**
     * Builds a snapshot from a poll response. When the response belongs to the same event as
     * previousOrNull, riders, feeds, board counters and places it omits are carried forward.
     *
     * Unknown top-level keys are ignored (forward-compat).
     */
    public static LiveEvent fromJson(LiveEvent previousOrNull, JSONObject json) {
        JSONObject event = json.optJSONObject("event");
        if (event == null) event = new JSONObject();

        // When the response has no event id, the previous snapshot's id is kept, which makes
        // sameEvent true. For example, a delta response with no "event" object at all still counts
        // as the same event and carries state forward.
        String id = event.optString("id", previousOrNull != null ? previousOrNull.eventId : "");
        boolean sameEvent = previousOrNull != null && previousOrNull.eventId.equals(id);

        // Riders.
        Map riders = new LinkedHashMap();
        String version;
        JSONArray ridersArr = json.optJSONArray("riders");
        if (ridersArr != null) {
            // A full payload carries every rider in server order.
            for (int i = 0; i < ridersArr.length(); i++) {
                JSONObject r = ridersArr.optJSONObject(i);
                if (r == null) continue;
                String rid = r.optString("id", "");
                if (rid.isEmpty()) continue;
                // Passes the previous snapshot's entry for this rider id to Participant.fromJson.
                // It is null for a new rider or a different event.
                Participant prev = (sameEvent && previousOrNull != null) ? previousOrNull.riders.get(rid) : null;
                riders.put(rid, Participant.fromJson(r, prev));
            }
            // A full payload without a "v" key yields an empty version, not the previous one.
            version = json.optString("v", "");
        } else if (sameEvent && json.has("pos")) {
            // A delta payload omits riders[]: carry the previous roster, then the pos overlay
            // below updates the positions.
            for (Iterator it = previousOrNull.riders.values().iterator(); it.hasNext(); ) {
                Participant p = (Participant) it.next();
                // Copies rather than reuses each Participant. The overlay below clears and
                // rewrites positions in place, so sharing the objects would change the previous
                // snapshot's riders too.
                Participant c = copyRider(p);
                riders.put(c.id, c);
            }
            version = json.optString("v", previousOrNull.version);
        } else {
            // With no riders array and no same-event pos delta, the roster is empty and the
            // version blank, even for the same event.
            version = "";
        }

        // Position overlay. Every rider's position is cleared first, so a rider absent from the
        // overlay ends with no position.
        JSONArray posArr = json.optJSONArray("pos");
        // Clearing runs only when a pos array is present. Without one, riders keep the positions
        // they were parsed or copied with.
        if (posArr != null) {
            for (Iterator it = riders.values().iterator(); it.hasNext(); ) {
                ((Participant) it.next()).clearPosition();
            }
            for (int i = 0; i < posArr.length(); i++) {
                JSONArray row = posArr.optJSONArray(i);
                // Each row is [riderId, lat, lng, lastSeen, routeIndex?, routeStep?], and rows
                // shorter than four entries are dropped. For example, ["r1", 48.2, 16.4, 1200]
                // sets lastSeen to 1200 and leaves routeIndex and routeStep at -1.
                if (row == null || row.length() < 4) continue;
                Participant rider = (Participant) riders.get(row.optString(0, ""));
                if (rider == null) continue; // unknown rider — harmless
                double lat = row.optDouble(1, Double.NaN), lng = row.optDouble(2, Double.NaN);
                // A row whose coordinates are not numeric leaves the rider cleared rather than
                // keeping an old position.
                if (Double.isNaN(lat) || Double.isNaN(lng)) continue;
                rider.lat = lat;
                rider.lng = lng;
                rider.lastSeen = row.optLong(3, 0);
                rider.routeIndex = row.length() > 4 ? row.optInt(4, -1) : -1;
                rider.routeStep = row.length() > 5 ? row.optInt(5, -1) : -1;
            }
        }

        JSONObject counts = json.optJSONObject("counts");
        // A missing counts object or sharing key gives 0. It is not carried forward.
        int sharingCount = counts != null ? counts.optInt("sharing", 0) : 0;

        // Feeds come with full payloads; carried forward for the same event otherwise.
        List crew, pinned, regroup;
        // Feeds are parsed only alongside a riders array, so a delta response cannot replace them
        // even if it carries crew, pinned or regroup keys.
        if (ridersArr != null) {
            crew = LiveEventFeeds.parseMembers(json.optJSONArray("crew"));
            pinned = LiveEventFeeds.parsePosts(json.optJSONArray("pinned"));
            regroup = LiveEventFeeds.parsePosts(json.optJSONArray("regroup"));
        } else if (sameEvent) {
            // The previous snapshot's read-only lists are shared, not copied.
            crew = previousOrNull.crew;
            pinned = previousOrNull.pinned;
            regroup = previousOrNull.regroup;
        } else {
            crew = pinned = regroup = Collections.emptyList();
        }

        // Board counters carry forward when absent for the same event.
        long boardSeq = json.optLong("board_seq", sameEvent ? previousOrNull.boardSeq : 0);
        long boardRev = json.optLong("board_rev", sameEvent ? previousOrNull.boardRev : 0);
        // role: null, absent or "" → null.
        String role = json.isNull("role") ? null : json.optString("role", null);
        // org.json's isNull is true for both a missing key and an explicit null. With this check,
        // an empty string also maps to null, so canManage only compares real role names.
        if (role != null && role.isEmpty()) role = null;
        Map dmThreads = new LinkedHashMap();
        JSONObject dmThreadsObj = json.optJSONObject("dm_threads");
        // Thread ids keep their JSON key order in the LinkedHashMap, and a value that is not a
        // number becomes 0. An absent dm_threads object gives an empty map, not the previous one.
        if (dmThreadsObj != null) {
            for (Iterator it = dmThreadsObj.keys(); it.hasNext(); ) {
                String threadId = (String) it.next();
                dmThreads.put(threadId, dmThreadsObj.optLong(threadId, 0));
            }
        }

        JSONObject finish = event.optJSONObject("finish");
        double finishLat = finish != null ? finish.optDouble("lat", Double.NaN) : Double.NaN;
        double finishLon = finish != null ? finish.optDouble("lon", Double.NaN) : Double.NaN;
        // An explicit null name, a missing name and a blank name all end up as the empty string
        // after trimming.
        String finishName = finish != null && !finish.isNull("name") ? finish.optString("name", "").trim() : "";

        // places: an absent key carries forward for the same event (same rule as crew).
        List places;
        String placesVersion;
        // The presence of the key decides, not its value. A places key holding null or a non-array
        // yields an empty list and clears the previous markers.
        if (json.has("places")) {
            places = Place.parseList(json.optJSONArray("places"));
            placesVersion = event.optString("places_v", "");
        } else if (sameEvent) {
            places = previousOrNull.places;
            placesVersion = previousOrNull.placesVersion;
        } else {
            places = Collections.emptyList();
            placesVersion = "";
        }

        // enabled and public_timeline default to true when missing, while open, is_organiser and
        // public_page default to false. The title falls back to the previous one only for the same
        // event. server_now is stored as sent, without the seconds-to-milliseconds scaling applied
        // to the *_ts fields.
        return new LiveEvent(id,
                event.optString("title", previousOrNull != null && sameEvent ? previousOrNull.title : ""),
                event.optLong("start_ts", 0) * 1000L,
                event.optLong("end_ts", 0) * 1000L,
                event.optLong("opens_ts", 0) * 1000L,
                event.optLong("closes_ts", 0) * 1000L,
                event.optBoolean("enabled", true),
                event.optBoolean("open", false),
                event.optBoolean("is_organiser", false),
                event.optBoolean("public_page", false),
                event.optBoolean("public_timeline", true),
                finishLat, finishLon, finishName,
                Membership.fromJson(json.optJSONObject("me")),
                json.optLong("server_now", 0),
                version,
                riders,
                sharingCount,
                crew, pinned, regroup,
                boardSeq, boardRev, role, json.optLong("dm_seq", 0), dmThreads,
                places, placesVersion);
    }

    /** Copies a rider for carrying it into a delta snapshot. */
    public static Participant copyRider(Participant p) {
        // Copies only the listed fields plus whatever copyPosition carries. roles is the same
        // reference as in the source rider.
        Participant c = new Participant();
        c.id = p.id; c.name = p.name; c.avatar = p.avatar;
        c.state = p.state; c.stateTs = p.stateTs; c.sosFromGroup = p.sosFromGroup;
        c.note = p.note; c.paused = p.paused; c.sharing = p.sharing;
        c.organiser = p.organiser; c.roles = p.roles;
        c.copyPosition(p);
        return c;
    }

    /**
     * Scans the crew feed linearly by member id. A null id or no match returns null.
     */
    public LiveEventFeeds.Member findCrew(String riderId) {
        if (riderId == null) return null;
        for (Iterator it = crew.iterator(); it.hasNext(); ) {
            LiveEventFeeds.Member m = (LiveEventFeeds.Member) it.next();
            if (riderId.equals(m.id)) return m;
        }
        return null;
    }

    /** True when the finish has coordinates. */
    public boolean hasPosition() {
        // Checks only the finish coordinates, not the event's own location. Only NaN counts as
        // missing, so a 0/0 finish still counts as positioned.
        return !Double.isNaN(finishLat) && !Double.isNaN(finishLon);
    }

    public boolean canManage() {
        // Manage rights come from either the event's is_organiser flag or the poll's role string.
        return organiser || "organiser".equals(role) || "admin".equals(role);
    }

    public boolean isActiveMember() {
        // Requires a membership object with joined set. A paused member still counts as active
        // here.
        return me != null && me.joined && me.state != EventStatus.LEFT && me.state != EventStatus.FINISHED;
    }

    public EventStatus getMembershipState() {
        // A missing membership reports ACTIVE, the same as an active member, so use me or
        // isActiveMember to tell the two apart.
        return me != null ? me.state : EventStatus.ACTIVE;
    }

    /**
     * Riders for the rider panel, leaving out pinLocalId: leaders first, then everyone else,
     * each group in payload order.
     */
    public List sortRiders(String pinLocalId) {
        // Builds a new list on each call. Leaders are collected first and the rest appended, so
        // each group keeps payload order. For example, riders A, B (leader), C, D (leader) with
        // pinLocalId C give B, D, A.
        ArrayList leaders = new ArrayList();
        ArrayList rest = new ArrayList();
        for (Iterator it = riders.values().iterator(); it.hasNext(); ) {
            Participant p = (Participant) it.next();
            if (pinLocalId != null && pinLocalId.equals(p.id)) continue; // excluded
            (p.isLeader() ? leaders : rest).add(p);
        }
        leaders.addAll(rest);
        return leaders;
    }

    /**
     * The caller's own status in the event, parsed from the poll's "me" object. reached keeps the
     * server's key order.
     */
    public static final class Membership {
        public final boolean joined;
        public final boolean paused;
        public final EventStatus state;
        public final long stateMillis;
        public final String note;
        public final boolean sharing;
        public final boolean publicOk;
        public final int publicVersion;          // EventStateStore.normalizeLevel applied
        public final boolean hasPublicVersion;   // false when the key was absent, null or negative
        public final Map reached; // id -> timestamp

        public Membership(boolean joined, boolean paused, EventStatus state, long stateMillis,
                          String note, boolean sharing, boolean publicOk, int publicVersion, Map reached) {
            this.joined = joined;
            this.paused = paused;
            this.state = state;
            this.stateMillis = stateMillis;
            this.note = note;
            this.sharing = sharing;
            this.publicOk = publicOk;
            this.publicVersion = EventStateStore.normalizeLevel(publicVersion, publicOk);
            // Judged on the raw value before normalizeLevel. A -1 (key absent, null or not an int)
            // gives false, while publicVersion still holds the normalized result.
            this.hasPublicVersion = publicVersion >= 0;
            this.reached = Collections.unmodifiableMap(reached);
        }

        public static Membership fromJson(JSONObject me) {
            if (me == null) return null;
            Map reached = new LinkedHashMap();
            JSONObject reachedObj = me.optJSONObject("reached");
            if (reachedObj != null) {
                for (Iterator it = reachedObj.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    reached.put(key, reachedObj.optLong(key, 0));
                }
            }
            int pv = (me.has("public_v") && !me.isNull("public_v")) ? me.optInt("public_v", -1) : -1;
            // state_ts arrives in seconds and is scaled to milliseconds. A missing state key is
            // read as "active" before EventStatus.fromLabel maps it.
            return new Membership(
                    me.optBoolean("joined", false),
                    me.optBoolean("paused", false),
                    EventStatus.fromLabel(me.optString("state", "active")),
                    me.optLong("state_ts", 0) * 1000L,
                    me.optString("note", ""),
                    me.optBoolean("sharing", false),
                    me.optBoolean("public_ok", false),
                    pv,
                    reached);
        }
    }
}
