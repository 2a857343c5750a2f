package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the v4 hub's comment threads (/api/ios/threads) and notifications (/api/ios/notifications and
 * /notifications/read, count, seen, mark-read) on the hub's API hosts. A comment a rider adds to an item (a GPX
 * file, a place, a post: "type" and "id") is listed on that item's thread, edited or deleted by its author, and
 * liked by other riders (one's own comment can't be liked). Each comment tells the item's owner (for GPX files) and,
 * for a reply, the author of the comment replied to, and a like tells the comment's author: their notifications group
 * these by kind and item.
 */
public final class HubThreads implements Service {

    private final AtomicInteger ids = new AtomicInteger(0);
    private final Map<String, JsonObject> comments = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new ConcurrentHashMap<>();
    /** Per rider: their notifications, each {id, type, actor, item type, item id, title, comment_id, read}. */
    private final Map<String, List<JsonObject>> notifications = new ConcurrentHashMap<>();
    private HubAccounts accounts;
    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/threads", this::threads);
        server.on(HubAccounts.API_HOSTS, "/api/ios/notifications", this::notifications);
    }

    private JsonObject view(JsonObject c, String userId) {
        JsonObject o = c.deepCopy();
        Set<String> liked = likes.getOrDefault(c.get("id").getAsString(), Set.of());
        o.addProperty("like_count", liked.size());
        o.addProperty("liked", liked.contains(userId));
        return o;
    }

    private void tell(String riderId, String type, HubAccounts.Account actor, JsonObject comment, String title) {
        if (riderId == null || riderId.equals(actor.id)) return;
        JsonObject n = new JsonObject();
        n.addProperty("id", "n" + ids.incrementAndGet());
        n.addProperty("type", type);
        n.addProperty("actor_id", actor.id);
        n.addProperty("actor_name", actor.name);
        n.add("item_type", comment.get("type"));
        n.add("item_id", comment.get("target_id"));
        n.addProperty("title", title);
        n.add("comment_id", comment.get("id"));
        n.addProperty("read", false);
        notifications.computeIfAbsent(riderId, k -> new CopyOnWriteArrayList<>()).add(n);
    }

    private Response threads(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String action = String.valueOf(r.param("action"));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        if (r.method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject c : comments.values())
                if (c.get("type").getAsString().equals(r.param("type")) && c.get("target_id").getAsString().equals(r.param("id")))
                    list.add(view(c, a.id));
            out.add("comments", list);
            out.addProperty("count", list.size());
            out.addProperty("can_comment", true);
            return Response.json(out);
        }
        if (action.equals("add")) {
            if (String.valueOf(r.param("content")).isBlank()) return HubAccounts.fail(422, "A comment needs some text");
            JsonObject c = new JsonObject();
            c.addProperty("id", "c" + ids.incrementAndGet());
            c.addProperty("type", r.param("type"));
            c.addProperty("target_id", r.param("id"));
            c.addProperty("content", r.param("content"));
            if (r.param("parent_id") != null) c.addProperty("parent_id", r.param("parent_id"));
            JsonObject user = new JsonObject();
            user.addProperty("id", a.id);
            user.addProperty("name", a.name);
            c.add("user", user);
            c.addProperty("created_at", HubAccounts.now());
            comments.put(c.get("id").getAsString(), c);
            JsonObject gpx = "gpx".equals(r.param("type")) ? server.service(HubGpx.class).file(r.param("id")) : null;
            String title = gpx != null ? gpx.get("title").getAsString() : "";
            if (gpx != null) tell(gpx.get("user_id").getAsString(), "content_comment", a, c, title);
            JsonObject parent = r.param("parent_id") != null ? comments.get(r.param("parent_id")) : null;
            if (parent != null) tell(parent.getAsJsonObject("user").get("id").getAsString(), "comment_reply", a, c, title);
            out.add("comment", view(c, a.id));
            return Response.json(out);
        }
        JsonObject c = comments.get(String.valueOf(r.param("comment_id")));
        if (c == null) return HubAccounts.fail(404, "Comment not found");
        boolean mine = c.getAsJsonObject("user").get("id").getAsString().equals(a.id);
        switch (action) {
            case "like": {
                if (mine) return Response.json("{\"success\":false,\"error\":\"You can't like your own comment\"}");
                Set<String> liked = likes.computeIfAbsent(c.get("id").getAsString(), k -> ConcurrentHashMap.newKeySet());
                if (!"false".equals(r.param("liked"))) {
                    if (liked.add(a.id)) tell(c.getAsJsonObject("user").get("id").getAsString(), "comment_like", a, c, "");
                } else liked.remove(a.id);
                out.addProperty("liked", liked.contains(a.id));
                out.addProperty("like_count", liked.size());
                return Response.json(out);
            }
            case "edit":
                if (!mine) return HubAccounts.fail(403, "Only its author can edit a comment");
                c.addProperty("content", r.param("content"));
                out.add("comment", view(c, a.id));
                return Response.json(out);
            case "delete":
                if (!mine) return HubAccounts.fail(403, "Only its author can delete a comment");
                comments.remove(c.get("id").getAsString());
                return Response.json(out);
            default:
                return HubAccounts.fail(400, "Unknown action " + action);
        }
    }

    private Response notifications(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        List<JsonObject> mine = notifications.getOrDefault(a.id, List.of());
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        if (r.path.endsWith("/count")) {
            int unread = 0;
            for (JsonObject n : mine) if (!n.get("read").getAsBoolean()) unread++;
            out.addProperty("unseen", unread);
            return Response.json(out);
        }
        if (r.path.endsWith("/read") || r.path.endsWith("/mark-read")) {
            JsonObject body = r.json();
            List<String> read = new ArrayList<>();
            if (body.has("ids")) for (JsonElement e : body.getAsJsonArray("ids")) read.add(e.getAsString());
            for (JsonObject n : mine) if (r.path.endsWith("/mark-read") || read.contains(n.get("id").getAsString())) n.addProperty("read", true);
            return Response.json(out);
        }
        if (r.path.endsWith("/seen")) return Response.json(out);
        // The rider's notifications, grouped by kind and item, newest group first.
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (int i = mine.size() - 1; i >= 0; i--) {
            JsonObject n = mine.get(i);
            String key = n.get("type").getAsString() + ":" + n.get("item_type").getAsString() + ":" + n.get("item_id").getAsString();
            JsonObject g = groups.get(key);
            if (g == null) {
                g = new JsonObject();
                g.addProperty("id", "g" + n.get("id").getAsString());
                g.add("ids", new JsonArray());
                g.add("type", n.get("type"));
                g.addProperty("unread", false);
                g.add("actors", new JsonArray());
                g.add("title", n.get("title"));
                g.add("comment_id", n.get("comment_id"));
                JsonObject item = new JsonObject();
                item.add("type", n.get("item_type"));
                item.add("id", n.get("item_id"));
                g.add("item", item);
                groups.put(key, g);
            }
            g.getAsJsonArray("ids").add(n.get("id"));
            if (!n.get("read").getAsBoolean()) g.addProperty("unread", true);
            JsonObject actor = new JsonObject();
            actor.add("id", n.get("actor_id"));
            actor.add("name", n.get("actor_name"));
            if (!g.getAsJsonArray("actors").contains(actor)) g.getAsJsonArray("actors").add(actor);
            g.addProperty("count", g.getAsJsonArray("ids").size());
        }
        JsonArray list = new JsonArray();
        groups.values().forEach(list::add);
        out.add("groups", list);
        return Response.json(out);
    }
}
