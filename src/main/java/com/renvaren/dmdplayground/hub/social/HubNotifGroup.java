/*
 * Parses a notifications response into coalesced groups and turns each group into a tap
 * destination and a localized sentence. parseAll walks the "groups" array, and fromJson fills the
 * fields through str(), so missing or null keys become empty strings, with floors applied to count
 * and actorsTotal. target() chooses a Target kind from the group type plus its item, thread, actor
 * and children fields. text() builds the sentence from names() and Android string and plural
 * resources, and shared() picks the plural for a shared-content group by content kind. fromJson is
 * the only method here that fills the lists.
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
 * One coalesced notification group: same-type notifications on the same
 * target combined into one card (the API sends the member `ids`). "Someone
 * shared content" groups carry either an `item` or a list of `children`.
 */
public final class HubNotifGroup {

    /** Where a tap on the group navigates to. */
    public static final class Target {
        public static final String NONE = "none";
        public static final String RIDER = "rider";
        public static final String THREAD = "thread";
        public static final String ITEM = "item";
        public static final String LIVE = "live";

        public final String kind;   // one of the constants above
        public final String type;   // thread: feed type posts|videos; item: entity type
        public final String id;     // thread: thread id; item: content id
        public final String focus;  // thread: comment id to focus/scroll to (or "")

        /**
         * Package-private, so outside callers obtain Targets from target() rather than building
         * them.
         */
        Target(String kind, String type, String id, String focus) {
            this.kind = kind;
            this.type = type;
            this.id = id;
            this.focus = focus;
        }
    }

    /**
     * id and name default to ""; avatar stays null when the response has none or an empty one.
     */
    public static final class Actor {
        public String id = "";
        public String name = "";
        public String avatar;
    }

    /** One item in a mixed from-people-you-follow group. */
    public static final class Child {
        public String type = "";   // posts|videos|locations|services|events|gpx|journal|signature
        public String id = "";
        public String title = "";
    }

    public String id = "";
    /**
     * After parsing, ids is non-empty whenever id is, because fromJson falls back to the group id.
     */
    public final List<String> ids = new ArrayList<>();
    public String type = "";           // the grammar key
    /**
     * fromJson stores "following" only for that exact value; anything else becomes "you".
     */
    public String lane = "you";        // "you" | "following"
    public boolean unread;
    /**
     * At least 1 after parsing. It serves as the plural quantity in shared() and decides
     * single-child routing in target().
     */
    public int count;
    public final List<Actor> actors = new ArrayList<>();
    /**
     * Never below actors.size(); names() uses it to choose between the one-name, two-name and
     * "others" forms.
     */
    public int actorsTotal;
    public String title = "";
    public String preview = "";
    public String commentId = "";      // comment to focus in the thread
    public String itemType = "";
    public String itemId = "";
    public String itemThumb;           // item cover thumb, or null
    public String threadId = "";       // thread deep link
    public final List<Child> children = new ArrayList<>();
    public long ts;
    public String muteKey = "";

    public static List<HubNotifGroup> parseAll(JSONObject resp) {
        List<HubNotifGroup> c = new ArrayList<>();
        // A null response, a missing array or a non-array value all give an empty list; entries
        // that are not objects are skipped.
        JSONArray arr = resp != null ? resp.optJSONArray("groups") : null;
        if (arr == null) return c;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) c.add(fromJson(o));
        }
        return c;
    }

    static HubNotifGroup fromJson(JSONObject j) {
        HubNotifGroup g = new HubNotifGroup();
        g.id = str(j, "id");
        JSONArray jids = j.optJSONArray("ids");
        if (jids != null) {
            for (int i = 0; i < jids.length(); i++) {
                String v = jids.optString(i, "");
                // Blank ids are dropped so they never reach the list.
                if (!v.isEmpty()) g.ids.add(v);
            }
        }
        if (g.ids.isEmpty() && !g.id.isEmpty()) g.ids.add(g.id);
        g.type = str(j, "type");
        g.lane = "following".equals(str(j, "lane")) ? "following" : "you";
        g.unread = j.optBoolean("unread", false);
        // A count of zero or below is raised to 1, for example 0 becomes 1.
        g.count = Math.max(1, j.optInt("count", 1));

        JSONArray jactors = j.optJSONArray("actors");
        if (jactors != null) {
            for (int i = 0; i < jactors.length(); i++) {
                JSONObject a = jactors.optJSONObject(i);
                if (a == null) continue;
                Actor actor = new Actor();
                actor.id = str(a, "id");
                actor.name = str(a, "name");
                String av = str(a, "avatar");
                actor.avatar = av.isEmpty() ? null : av;
                g.actors.add(actor);
            }
        }
        // The total cannot undercount the listed actors: with 3 actors listed and actors_total 2,
        // the result is 3. A missing total defaults to the list size.
        g.actorsTotal = Math.max(g.actors.size(), j.optInt("actors_total", g.actors.size()));
        g.title = str(j, "title");
        g.preview = str(j, "preview");
        g.commentId = str(j, "comment_id");

        JSONObject item = j.optJSONObject("item");
        // Without an item object, itemType and itemId stay "" and itemThumb stays null, which
        // makes the item-based targets below fall back.
        if (item != null) {
            g.itemType = str(item, "type");
            g.itemId = str(item, "id");
            String thumb = str(item, "thumb");
            g.itemThumb = thumb.isEmpty() ? null : thumb;
        }
        JSONObject thread = j.optJSONObject("thread");
        if (thread != null) g.threadId = str(thread, "id");
        // Defaults to 0 when the response has no ts.
        g.ts = j.optLong("ts", 0);

        JSONArray jchildren = j.optJSONArray("children");
        if (jchildren != null) {
            for (int i = 0; i < jchildren.length(); i++) {
                JSONObject ct = jchildren.optJSONObject(i);
                if (ct == null) continue;
                Child ch = new Child();
                ch.type = str(ct, "type");
                ch.id = str(ct, "id");
                ch.title = str(ct, "title");
                g.children.add(ch);
            }
        }
        g.muteKey = str(j, "mute_key");
        return g;
    }

    private static String str(JSONObject o, String k) {
        // A missing key, a JSON null or the literal text "null" all give "", so callers can test
        // isEmpty() instead of checking for null.
        if (o == null || o.isNull(k)) return "";
        String v = o.optString(k, "");
        return "null".equals(v) ? "" : v;
    }

    /** Comment-family groups. */
    public static boolean isConversation(String type) {
        return "post_comment".equals(type)
            || "content_comment".equals(type)
            || "comment_reply".equals(type)
            || "thread_reply".equals(type)
            || "comment_like".equals(type);
    }

    /** Navigation for a notification card. */
    public Target target() {
        if (isConversation(type)) {
            // A comment on a post opens the thread by threadId. Any other conversation falls back
            // to the item; for example comment_like on item videos/v1 opens THREAD videos v1
            // focused on commentId.
            if ("posts".equals(itemType) && !threadId.isEmpty()) {
                return new Target(Target.THREAD, "posts", threadId, commentId);
            }
            return !itemType.isEmpty() && !itemId.isEmpty()
                ? new Target(Target.THREAD, itemType, itemId, commentId) : none();
        }
        // Only the first listed actor decides person-based destinations.
        String actorId = actors.isEmpty() ? "" : actors.get(0).id;
        switch (type) {
            case "follow":
                return !actorId.isEmpty()
                    ? new Target(Target.RIDER, "", actorId, "") : none();
            case "live_start":
                return !itemId.isEmpty()
                    ? new Target(Target.LIVE, "", itemId, "") : rider(actorId);
            case "event_join":
                return !itemType.isEmpty() && !itemId.isEmpty()
                    ? new Target(Target.ITEM, itemType, itemId, "") : none();
            case "post_like":
                return !threadId.isEmpty()
                    ? new Target(Target.THREAD, "posts", threadId, "") : none();
            case "save":
                return !itemType.isEmpty() && !itemId.isEmpty()
                    ? new Target(Target.ITEM, itemType, itemId, "") : none();
            case "following_share":
                // Direct routing happens only for one item. For example, count 2, or a single
                // "signature" child (not a page type), falls through to the first actor's profile.
                if (count == 1 && children.size() == 1) {
                    Child ch = children.get(0);
                    if ("journal".equals(ch.type) && !ch.id.isEmpty())
                        return new Target(Target.LIVE, "", ch.id, "");
                    if ("posts".equals(ch.type) && !ch.id.isEmpty())
                        return new Target(Target.THREAD, "posts", ch.id, "");
                    if ("videos".equals(ch.type) && !ch.id.isEmpty())
                        return new Target(Target.THREAD, "videos", ch.id, "");
                    if (isPageType(ch.type) && !ch.id.isEmpty())
                        return new Target(Target.ITEM, ch.type, ch.id, "");
                }
                return rider(actorId);
            default:
                return none();
        }
    }

    /**
     * These child types open as ITEM targets in following_share routing.
     */
    static boolean isPageType(String t) {
        return "gpx".equals(t) || "locations".equals(t) || "services".equals(t)
            || "events".equals(t) || "news".equals(t);
    }

    /** Page type → feed item type. */
    public static String feedType(String type) {
        if ("locations".equals(type)) return "location";
        if ("services".equals(type)) return "service";
        if ("events".equals(type)) return "event";
        // Other values pass through unchanged, for example "gpx" and "posts".
        return type;
    }

    private static Target rider(String actorId) {
        return actorId.isEmpty()
            ? none()
            : new Target(Target.RIDER, "", actorId, "");
    }

    private static Target none() {
        // A fresh NONE target with empty fields; callers tell kinds apart by comparing the kind
        // string.
        return new Target(Target.NONE, "", "", "");
    }

    /** Actor names: "A", "A and B", "A and 2 others". */
    public String names(Context ctx) {
        // An empty or absent first name falls back to the unknown-rider string.
        String first = actors.isEmpty() || actors.get(0).name.isEmpty()
            ? ctx.getString(R.string.hub_feed_unknown_rider)
            : actors.get(0).name;
        if (actorsTotal <= 1) return first;
        // The two-name form needs the second actor to be listed. With actorsTotal 2 but only one
        // actor listed, the plural form is used with others = 1.
        if (actorsTotal == 2 && actors.size() >= 2) {
            return ctx.getString(R.string.hub_notif_names_two, first, actors.get(1).name);
        }
        // For example, actorsTotal 5 gives others = 4, which is both the plural quantity and the
        // number in "A and 4 others".
        int others = actorsTotal - 1;
        return ctx.getResources().getQuantityString(
            R.plurals.hub_notif_names_others, others, first, others);
    }

    /** The rendered notification sentence. */
    public String text(Context ctx) {
        String names = names(ctx);
        boolean hasTitle = !title.isEmpty();
        switch (type) {
            case "follow":
                return ctx.getString(R.string.hub_notif_follow, names);
            case "save":
                return ctx.getString(R.string.hub_notif_save, names, title);
            case "live_start":
                return ctx.getString(R.string.hub_notif_live, names, title);
            case "event_join":
                // Chooses the form by actorsTotal, not by count.
                return actorsTotal > 1
                    ? ctx.getString(R.string.hub_notif_event_join_many, names, title)
                    : ctx.getString(R.string.hub_notif_event_join_one, names, title);
            case "following_share":
                return shared(ctx, names);
            case "post_like":
                return ctx.getString(R.string.hub_feed_notif_like, names);
            case "post_comment":
                return ctx.getString(R.string.hub_feed_notif_post_reply, names);
            case "thread_reply":
                return ctx.getString(R.string.hub_feed_notif_thread_reply, names);
            case "content_comment":
                return hasTitle
                    ? ctx.getString(R.string.hub_thread_notif_comment_on, names, title)
                    : ctx.getString(R.string.hub_thread_notif_comment, names);
            case "comment_reply":
                return ctx.getString(R.string.hub_thread_notif_reply, names);
            case "comment_like":
                return ctx.getString(R.string.hub_thread_notif_like, names);
            default:
                // Unknown types render only the actor names.
                return names;
        }
    }

    private String shared(Context ctx, String names) {
        // The first child decides the wording for the whole group; with no children the item type
        // is used, for example itemType "events" picks the events plural.
        String kind = children.isEmpty() ? itemType : children.get(0).type;
        int res;
        switch (kind) {
            case "posts": res = R.plurals.hub_notif_shared_posts; break;
            case "videos": res = R.plurals.hub_notif_shared_videos; break;
            case "locations": res = R.plurals.hub_notif_shared_locations; break;
            case "services": res = R.plurals.hub_notif_shared_services; break;
            case "events": res = R.plurals.hub_notif_shared_events; break;
            case "gpx": res = R.plurals.hub_notif_shared_gpx; break;
            case "journal": res = R.plurals.hub_notif_shared_journal; break;
            case "signature": res = R.plurals.hub_notif_shared_signature; break;
            default: res = R.plurals.hub_notif_shared_other; break;
        }
        // count is passed both as the plural selector and as the number shown in the sentence.
        return ctx.getResources().getQuantityString(res, count, names, count);
    }

    /** Up to {@code max} child titles for the expanded preview block. */
    public List<String> childTitles(int max) {
        // Fewer than two children give an immutable empty list.
        if (children.size() <= 1) return Collections.emptyList();
        List<String> r = new ArrayList<>();
        for (Child ch : children) {
            // Empty titles are skipped and do not count toward max; with max 2 and titles "a", "",
            // "b", "c" the result is ["a", "b"].
            if (!ch.title.isEmpty()) r.add(ch.title);
            if (r.size() >= max) break;
        }
        return r;
    }
}
