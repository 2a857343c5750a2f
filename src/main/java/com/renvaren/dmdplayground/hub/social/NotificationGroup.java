/*
 * Parses grouped inbox rows from a response body. parseGroups walks the "groups" array and
 * fromJson fills each row, reading every string through optStringSafe so the fields are never null
 * except the avatar and thumb. target then picks where a tap goes, using the row type, the item
 * and thread ids and the first actor. message builds the display sentence from actorSummary and
 * Android string and plural resources. Both depend only on the fields fromJson filled.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;

import com.renvaren.dmdplayground.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One grouped notification inbox row parsed from JSON, with derived navigation
 * target and display text.
 */
public final class NotificationGroup {

    /**
     * id and name default to "". avatar stays null unless a non-empty value was parsed.
     */
    public static final class Actor {
        public String id = "";
        public String name = "";
        public String avatar;   // null when absent
    }

    public static final class GroupItem {
        public String type = "";
        public String id = "";
        public String title = "";
    }

    /**
     * Returns "" for a null object, a missing key, a JSON null or the literal text "null". It
     * never returns null.
     */
    public static String optStringSafe(JSONObject o, String k) {
        if (o == null || o.isNull(k)) return "";
        String v = o.optString(k, "");
        return "null".equals(v) ? "" : v;
    }

    /**
     * Maps three plural content kinds to singular. Any other value, such as "gpx" or "news",
     * passes through unchanged.
     */
    public static String singularKind(String k) {
        if ("locations".equals(k)) return "location";
        if ("services".equals(k)) return "service";
        if ("events".equals(k)) return "event";
        return k;
    }

    /**
     * These five types always route to a comment thread in target, before its per-type switch is
     * reached.
     */
    public static boolean isCommentType(String t) {
        return "post_comment".equals(t) || "content_comment".equals(t)
                || "comment_reply".equals(t) || "thread_reply".equals(t)
                || "comment_like".equals(t);
    }

    /**
     * Content kinds that open as a plain item when a following_share row holds a single one.
     */
    public static boolean isContentType(String t) {
        return "gpx".equals(t) || "locations".equals(t) || "services".equals(t)
                || "events".equals(t) || "news".equals(t);
    }

    /** Navigation result: kind, target type, target id and extra. */
    public static final class NavTarget {
        public final String kind;       // "item" "rider" "live" "thread" "none"
        public final String targetType;
        public final String targetId;
        public final String extra;      // linked comment id
        public NavTarget(String kind, String targetType, String targetId, String extra) {
            this.kind = kind; this.targetType = targetType;
            this.targetId = targetId; this.extra = extra;
        }
    }

    public String groupId = "";
    public final List<String> ids = new ArrayList<>();
    public String type = "";
    public String lane = "you";         // "you" | "following" (unknown coerces to you)
    public boolean unread;
    /**
     * Always at least 1 after fromJson.
     */
    public int count;
    public final List<Actor> actors = new ArrayList<>();
    /**
     * Never less than actors.size(). It can be larger when the body lists only some of the actors.
     */
    public int actorsTotal;
    public String title = "";
    public String preview = "";
    public String commentId = "";
    public String itemType = "";
    public String itemId = "";
    public String threadId = "";
    public String thumb;                // nullable
    /**
     * Raw "ts" value, 0 when absent. No unit conversion is applied.
     */
    public long timestamp;
    public final List<GroupItem> children = new ArrayList<>();
    public String muteKey = "";

    public static NotificationGroup fromJson(JSONObject o) {
        NotificationGroup g = new NotificationGroup();
        g.groupId = optStringSafe(o, "id");
        JSONArray ids = o.optJSONArray("ids");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                String v = ids.optString(i, "");
                if (!v.isEmpty()) g.ids.add(v);
            }
        }
        // A row with no usable ids falls back to its own id. For example, {"id":"g7"} gives ids
        // ["g7"]. ids stays empty only when groupId is also "".
        if (g.ids.isEmpty() && !g.groupId.isEmpty()) g.ids.add(g.groupId);
        g.type = optStringSafe(o, "type");
        String lane = optStringSafe(o, "lane");
        g.lane = "following".equals(lane) ? "following" : "you"; // unknown -> you
        g.unread = o.optBoolean("unread", false);
        // Zero or negative counts are lifted to 1 (count 0 becomes 1), so the plural lookups and
        // the count == 1 check in target see a positive number.
        g.count = Math.max(1, o.optInt("count", 1));
        JSONArray actors = o.optJSONArray("actors");
        if (actors != null) {
            for (int i = 0; i < actors.length(); i++) {
                JSONObject a = actors.optJSONObject(i);
                // Entries that are not objects are skipped, so actors may be shorter than the JSON
                // array.
                if (a == null) continue;
                Actor actor = new Actor();
                actor.id = optStringSafe(a, "id");
                actor.name = optStringSafe(a, "name");
                String av = optStringSafe(a, "avatar");
                actor.avatar = av.isEmpty() ? null : av;
                g.actors.add(actor);
            }
        }
        // Three parsed actors with actors_total 2 give 3; with actors_total 10 they give 10.
        g.actorsTotal = Math.max(g.actors.size(), o.optInt("actors_total", g.actors.size()));
        g.title = optStringSafe(o, "title");
        g.preview = optStringSafe(o, "preview");
        g.commentId = optStringSafe(o, "comment_id");
        JSONObject item = o.optJSONObject("item");
        if (item != null) {
            g.itemType = optStringSafe(item, "type");
            g.itemId = optStringSafe(item, "id");
            String thumb = optStringSafe(item, "thumb");
            // An empty thumb is stored as null, unlike the other item fields.
            g.thumb = thumb.isEmpty() ? null : thumb;
        }
        JSONObject thread = o.optJSONObject("thread");
        if (thread != null) g.threadId = optStringSafe(thread, "id");
        g.timestamp = o.optLong("ts", 0);
        JSONArray children = o.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject c = children.optJSONObject(i);
                if (c == null) continue;
                GroupItem ci = new GroupItem();
                ci.type = optStringSafe(c, "type");
                ci.id = optStringSafe(c, "id");
                ci.title = optStringSafe(c, "title");   // may be ""
                g.children.add(ci);
            }
        }
        g.muteKey = optStringSafe(o, "mute_key");
        return g;
    }

    /** Parse a response body's groups array into a list. Empty on a null/absent array. */
    public static List<NotificationGroup> parseGroups(JSONObject body) {
        List<NotificationGroup> out = new ArrayList<>();
        // A null body or a missing "groups" key yields an empty, mutable list.
        JSONArray arr = body != null ? body.optJSONArray("groups") : null;
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects are dropped without error.
            if (o != null) out.add(fromJson(o));
        }
        return out;
    }

    /**
     * Derive the navigation target for this row.
     */
    public NavTarget target() {
        // Comment types are checked first, so for example a comment_like never reaches the switch
        // below.
        if (isCommentType(type)) {
            // Post comments prefer the thread id over the item id, and both branches pass
            // commentId as the extra.
            if ("posts".equals(itemType) && !threadId.isEmpty()) {
                // post thread + linked comment id
                return new NavTarget("thread", "posts", threadId, commentId);
            }
            if (!itemType.isEmpty() && !itemId.isEmpty()) {
                return new NavTarget("thread", itemType, itemId, commentId);
            }
            return emptyTarget();
        }
        // Id of the first actor, or "" when there are no actors. Several cases fall back to it.
        String actor0 = actors.isEmpty() ? "" : actors.get(0).id;
        switch (type) {
            case "live_start":
                // Without an item id the row opens the first actor's rider target, which is itself
                // none when that id is "".
                return !itemId.isEmpty()
                        ? new NavTarget("live", "", itemId, "") : riderTarget(actor0);
            case "following_share":
                // a single shared item opens that item; otherwise the sharing rider
                if (count == 1 && children.size() == 1) {
                    GroupItem item = children.get(0);
                    // A journal child opens as "live" with an empty target type, like live_start.
                    if ("journal".equals(item.type) && !item.id.isEmpty()) {
                        return new NavTarget("live", "", item.id, "");
                    }
                    if ("posts".equals(item.type) && !item.id.isEmpty()) {
                        return new NavTarget("thread", "posts", item.id, "");
                    }
                    if ("videos".equals(item.type) && !item.id.isEmpty()) {
                        return new NavTarget("thread", "videos", item.id, "");
                    }
                    // Content kinds keep their plural name as targetType, for example "events".
                    if (isContentType(item.type) && !item.id.isEmpty()) {
                        return new NavTarget("item", item.type, item.id, "");
                    }
                }
                return riderTarget(actor0);
            case "follow":
                return !actor0.isEmpty() ? riderTarget(actor0) : emptyTarget();
            case "save":
            case "event_join":
                // save and event_join need both the item type and the item id. Otherwise there is
                // no navigation.
                return (!itemType.isEmpty() && !itemId.isEmpty())
                        ? new NavTarget("item", itemType, itemId, "") : emptyTarget();
            case "post_like":
                // post_like navigates by threadId, not itemId, and carries no extra.
                return !threadId.isEmpty()
                        ? new NavTarget("thread", "posts", threadId, "") : emptyTarget();
            default:
                // unknown type: no navigation
                return emptyTarget();
        }
    }

    /**
     * kind "none" with the other three fields "", never null.
     */
    public static NavTarget emptyTarget() {
        return new NavTarget("none", "", "", "");
    }

    public static NavTarget riderTarget(String actorId) {
        // An empty actor id gives the none target instead of a rider target with no id.
        return actorId.isEmpty() ? emptyTarget() : new NavTarget("rider", "", actorId, "");
    }

    /** Actor phrase: the first name, both names when there are exactly two, else the first
     *  name plus a count of others. */
    public String actorSummary(Context context) {
        // Uses the first actor's name, or the localized "someone" string when there are no actors
        // or that name is empty.
        String first = (!actors.isEmpty() && !actors.get(0).name.isEmpty())
                ? actors.get(0).name : context.getString(R.string.s_social_notify_someone);
        // The wording is chosen by actorsTotal, not by how many actors were parsed.
        if (actorsTotal <= 1) return first;
        // Both names are used only when two actors were actually parsed. With actorsTotal 2 but
        // one parsed actor, the code falls through to the plural form with others = 1.
        if (actorsTotal == 2 && actors.size() >= 2) {
            // The second name is used as parsed and may be "".
            return context.getString(R.string.n_and_n, first, actors.get(1).name);
        }
        // Every actor except the first counts as an "other". For example, actorsTotal 5 passes 4
        // as both the plural quantity and a format argument.
        int others = actorsTotal - 1;
        return context.getResources().getQuantityString(R.plurals.s_social_notify_others, others, first, others);
    }

    /** Count summary for shared items, worded by the first child's type (or the item type). */
    public final String formatCountText(android.content.Context context, String actor) {
        // The first child's type decides the wording for the whole count. With children [videos,
        // posts], the videos plural is used.
        String itemType = this.children.isEmpty() ? this.itemType : this.children.get(0).type;
        int res;
        switch (itemType) {
            case "posts":    res = R.plurals.s_social_notify_items_posts; break;
            case "videos":   res = R.plurals.s_social_notify_items_videos; break;
            case "journal":  res = R.plurals.s_social_notify_items_journal; break;
            case "gpx":      res = R.plurals.s_social_notify_items_gpx; break;
            case "signature":res = R.plurals.s_social_notify_items_signature; break;
            case "services": res = R.plurals.s_social_notify_items_services; break;
            case "locations":res = R.plurals.s_social_notify_items_locations; break;
            case "events":   res = R.plurals.s_social_notify_items_events; break;
            // Unknown or empty types use the generic plural.
            default:         res = R.plurals.s_social_notify_items_multiple; break;
        }
        // count selects the plural form and is also the second format argument after the actor
        // phrase.
        return context.getResources().getQuantityString(res, count, actor, count);
    }

    /** Non-empty child titles, up to max; empty when there is at most one child. */
    public List<String> childTitles(int max) {
        // A group with zero or one child lists no titles.
        if (children.size() <= 1) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (GroupItem c : children) {
            // Empty titles are skipped and do not count toward max. The limit is checked after
            // each add.
            if (!c.title.isEmpty()) out.add(c.title);
            if (out.size() >= max) break;
        }
        return out;
    }

    /** Display text for this row. */
    public String message(Context context) {
        // The actor phrase is computed once and used by every case below.
        String s = actorSummary(context);
        boolean hasTitle = !title.isEmpty();
        switch (type) {
            case "live_start":
                return context.getString(R.string.s_social_notify_starts_broadcast, s, title);
            case "event_join":
                return context.getString(
                        actorsTotal > 1 ? R.string.s_social_notify_joined_plural : R.string.s_social_notify_joined,
                        s, title);
            case "save":
                return context.getString(R.string.s_social_notify_saved, s, title);
            case "follow":
                return context.getString(R.string.s_social_notify_started_following, s);
            case "post_comment":
                return context.getString(R.string.s_social_notify_commented_on_your_post, s);
            case "comment_reply":
                return context.getString(R.string.s_social_notify_replied_to_your_comment, s);
            case "thread_reply":
                return context.getString(R.string.s_social_notify_replied_to_thread, s);
            case "post_like":
                return context.getString(R.string.s_social_notify_liked_your_post, s);
            case "comment_like":
                return context.getString(R.string.s_social_notify_liked_your_comment, s);
            case "content_comment":
                // content_comment names the item only when a title was parsed.
                return hasTitle
                        ? context.getString(R.string.s_social_notify_commented_on, s, title)
                        : context.getString(R.string.s_social_notify_commented, s);
            case "following_share":
                return formatCountText(context, s);
            default:
                // Unknown types show only the actor phrase.
                return s;
        }
    }
}
