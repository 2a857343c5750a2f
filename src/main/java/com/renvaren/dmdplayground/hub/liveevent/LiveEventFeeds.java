/*
 * Turns server JSON into roster, feed and chat objects and merges incremental responses into
 * existing lists. The parse methods skip array entries that are not objects and hand each object
 * to the nested type's fromJson, which fills in defaults for missing fields. mergePosts and
 * mergeMessages build on the parse methods: they copy the current list, add only entries whose seq
 * is new, sort by seq and keep the newest entries, so overlapping responses never duplicate items.
 * scaledCount is a standalone sizing helper.
 */
package com.renvaren.dmdplayground.hub.liveevent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure JSON <-> domain-object parsing and feed merging, kept free of Android UI. */
public abstract class LiveEventFeeds {

    /** Convert a roster JSON array to a list of {@link Member}s. Tolerant of nulls/missing fields. */
    public static List<Member> parseMembers(JSONArray arr) {
        // An empty result is the immutable Collections.emptyList(), so callers must not add to it.
        if (arr == null || arr.length() == 0) return Collections.emptyList();
        List<Member> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // optJSONObject gives null for null or non-object entries, which are skipped.
            if (o != null) out.add(Member.fromJson(o));
        }
        return out;
    }

    /** Convert the server `posts` array to a list of {@link Post}s. */
    public static List<Post> parsePosts(JSONArray arr) {
        if (arr == null || arr.length() == 0) return Collections.emptyList();
        List<Post> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(Post.fromJson(o));
        }
        return out;
    }

    /**
     * Adds the response's new posts to the current list, drops the seqs listed in
     * "gone", sorts by seq and keeps the last {@code keep} entries.
     */
    public static List<Post> mergePosts(List<Post> current, JSONObject resp, int keep) {
        // Copying leaves the caller's list untouched. A null list starts from empty.
        List<Post> out = new ArrayList<>(current == null ? Collections.emptyList() : current);
        Set<Long> seen = new HashSet<>();
        for (Post p : out) seen.add(p.seq);
        for (Post p : parsePosts(resp.optJSONArray("posts"))) {
            // Set.add returns false for a seq already present, so an existing post wins over a
            // re-sent one, and repeats within the response collapse to the first.
            if (seen.add(p.seq)) out.add(p);
        }
        JSONArray gone = resp.optJSONArray("gone");
        if (gone != null && gone.length() > 0) {
            Set<Long> dropped = new HashSet<>();
            // An entry that is not a number reads as -1, which removes only a post whose seq is
            // -1.
            for (int i = 0; i < gone.length(); i++) dropped.add(gone.optLong(i, -1));
            List<Post> kept = new ArrayList<>();
            // gone is applied after the additions, so a seq listed in both posts and gone ends up
            // removed.
            for (Post p : out) if (!dropped.contains(p.seq)) kept.add(p);
            out = kept;
        }
        Collections.sort(out, (a, b) -> Long.compare(a.seq, b.seq));
        // Keeps the highest seqs. With 7 posts and keep 5, subList(2, 7) is copied out so the
        // result is detached from the sorted list. keep 0 yields an empty list, and keep must not
        // be negative.
        return out.size() > keep ? new ArrayList<>(out.subList(out.size() - keep, out.size())) : out;
    }

    /** Adds the response's new messages to the current list, sorts by seq and keeps the last {@code keep}. */
    public static List<ChatMessage> mergeMessages(List<ChatMessage> current, JSONObject resp, int keep) {
        List<ChatMessage> out = new ArrayList<>(current == null ? Collections.emptyList() : current);
        Set<Long> seen = new HashSet<>();
        for (ChatMessage m : out) seen.add(m.seq);
        // Same seq de-duplication as mergePosts. Messages have no gone list, so none are removed
        // here.
        for (ChatMessage m : parseMessages(resp.optJSONArray("messages"))) {
            if (seen.add(m.seq)) out.add(m);
        }
        Collections.sort(out, (a, b) -> Long.compare(a.seq, b.seq));
        return out.size() > keep ? new ArrayList<>(out.subList(out.size() - keep, out.size())) : out;
    }

    public static List<ChatMessage> parseMessages(JSONArray arr) {
        if (arr == null || arr.length() == 0) return Collections.emptyList();
        List<ChatMessage> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(ChatMessage.fromJson(o));
        }
        return out;
    }

    /**
     * Scales a count by the given fraction (0.75 when the fraction is not positive),
     * capped at {@code hardCap} when that is positive and never below 1.
     * Returns 0 for a non-positive loaded count.
     */
    public static int scaledCount(int loaded, float fraction, int hardCap) {
        if (loaded <= 0) return 0;
        float f = fraction > 0f ? fraction : 0.75f;
        // Example: loaded 10 with fraction 0 uses 0.75, and round(7.5) gives 8. A hardCap of 5
        // then gives 5.
        int n = Math.round(loaded * f);
        int c = hardCap > 0 ? Math.min(n, hardCap) : n;
        // The floor of 1 matters for small inputs. Loaded 1 with fraction 0.2 rounds to 0 but
        // returns 1.
        return Math.max(1, c);
    }

    /**
     * A crew member as the server describes it. {@code phone} is null when the
     * server sends none or a blank one.
     */
    public static final class Member {
        public String id = "";
        public String name = "";
        public String avatar;
        public String role = "";
        public boolean joined;
        public String phone;

        /**
         * Only null means no phone. fromJson turns blank text into null, so a whitespace-only
         * phone counts as absent.
         */
        public boolean hasPhone() { return phone != null; }

        public static Member fromJson(JSONObject o) {
            Member m = new Member();
            m.id = o.optString("id", "");
            m.name = o.optString("name", "");
            // isNull covers both a missing key and JSON null, which keeps avatar null rather than
            // the text form of JSON null.
            m.avatar = o.isNull("avatar") ? null : o.optString("avatar", null);
            m.role = o.optString("role", "");
            m.joined = o.optBoolean("joined", false);
            // Trimmed so that a blank value becomes null on the next line.
            String ph = o.isNull("phone") ? "" : o.optString("phone", "").trim();
            m.phone = ph.isEmpty() ? null : ph;
            return m;
        }
    }

    /** One feed post: a message, an announcement, a shared photo, or a regroup point. */
    public static final class Post {
        public long   seq;
        public String kind = "msg";       // msg | announce | photo | regroup
        public String by = "";
        public String name = "";
        public String role;
        public String text = "";
        public String placeName = "";
        /**
         * NaN marks a post without a place. hasLocation needs both coordinates.
         */
        public double lat = Double.NaN;
        public double lon = Double.NaN;
        public long   atTimestamp;
        public boolean pinned;
        public long   time;
        public String photoUrl;
        public String photoThumbUrl;
        public int    photoWidth;
        public int    photoHeight;
        public double photoLat = Double.NaN;
        public double photoLon = Double.NaN;

        public boolean hasRole() { return role != null && !role.isEmpty(); }
        public boolean hasLocation() { return !Double.isNaN(lat) && !Double.isNaN(lon); }
        public boolean isAnnouncement() { return "announce".equals(kind); }
        /**
         * A photo post with neither URL is not treated as a photo.
         */
        public boolean isPhoto() { return "photo".equals(kind) && (photoUrl != null || photoThumbUrl != null); }
        public boolean isRegroup() { return "regroup".equals(kind); }

        /** Height-to-width ratio, or 0 when the server didn't report valid dimensions. */
        public float aspectRatio() {
            // Example: width 400 and height 300 give 0.75.
            if (photoWidth <= 0 || photoHeight <= 0) return 0f;
            return photoHeight / (float) photoWidth;
        }

        /**
         * Each of these two getters prefers its own size and falls back to the other, so both
         * return null only when neither URL was read.
         */
        public String preferredPhotoUrl() { return photoUrl != null ? photoUrl : photoThumbUrl; }
        public String preferredThumbUrl() { return photoThumbUrl != null ? photoThumbUrl : photoUrl; }

        public static Post fromJson(JSONObject o) {
            Post p = new Post();
            p.seq = o.optLong("seq", 0);
            p.kind = o.optString("kind", "msg");
            p.by = o.optString("by", "");
            p.name = o.optString("name", "");
            p.role = o.isNull("role") ? null : o.optString("role", null);
            p.text = o.optString("text", "");
            JSONObject place = o.optJSONObject("place");
            if (place != null) {
                p.placeName = place.optString("name", "");
                p.lat = place.optDouble("lat", Double.NaN);
                p.lon = place.optDouble("lon", Double.NaN);
            }
            // A null or missing at_ts reads as 0.
            p.atTimestamp = o.isNull("at_ts") ? 0 : o.optLong("at_ts", 0);
            p.pinned = o.optBoolean("pinned", false);
            p.time = o.optLong("t", 0);
            JSONObject photo = o.optJSONObject("photo");
            if (photo != null) {
                p.photoUrl = readHttpUrl(photo, "url");
                p.photoThumbUrl = readHttpUrl(photo, "thumb");
                // Negative dimensions are clamped to 0, which makes aspectRatio return 0.
                p.photoWidth = Math.max(0, photo.optInt("w", 0));
                p.photoHeight = Math.max(0, photo.optInt("h", 0));
                double lat = photo.isNull("lat") ? Double.NaN : photo.optDouble("lat", Double.NaN);
                double lon = photo.isNull("lon") ? Double.NaN : photo.optDouble("lon", Double.NaN);
                // Coordinates are kept only when both are numbers within ±90 latitude and ±180
                // longitude. Otherwise photoLat and photoLon stay NaN.
                if (!Double.isNaN(lat) && !Double.isNaN(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                    p.photoLat = lat;
                    p.photoLon = lon;
                }
            }
            return p;
        }

        public static String readHttpUrl(JSONObject o, String key) {
            if (o.isNull(key)) return null;
            String v = o.optString(key, "").trim();
            // Only http and https URLs are accepted. Anything else, including blank text, becomes
            // null, so a non-null result always has a web scheme.
            return v.startsWith("https://") || v.startsWith("http://") ? v : null;
        }
    }

    /** A team-chat message. */
    public static final class ChatMessage {
        public long   seq;
        public String from = "";
        public String name = "";
        public boolean fromCrew;
        public String text = "";
        public long   time;

        public static ChatMessage fromJson(JSONObject o) {
            ChatMessage m = new ChatMessage();
            m.seq = o.optLong("seq", 0);
            m.from = o.optString("from", "");
            m.name = o.optString("name", "");
            // A missing from_crew reads as false, so a message counts as crew only when the server
            // says so.
            m.fromCrew = o.optBoolean("from_crew", false);
            m.text = o.optString("text", "");
            m.time = o.optLong("t", 0);
            return m;
        }
    }
}
