package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the v4 hub's live events (app.service.example/api/ios/live_event.php): an event of data/hub/events.json
 * with a "live" part can be joined while its window is open (from an hour before its start to its end; after that a
 * join is refused as "window_closed"). The riders who joined are the event's riders, each with the state, note and
 * position they last sent ("state", "ping"); "get" and every answer give the event, the rider's membership ("me"),
 * the riders with their positions ("pos": id, lat, lon, time), the board's last post number ("board_seq") and a
 * version that moves on at each change. The event's board holds what its riders posted ("post", "photo": the photo
 * is served back at /uploads/live/{seq}.jpg), numbered in order; "board" gives the posts after a number.
 */
public final class LiveEvents implements Service {

    /** Event id to its riders, by account id. */
    private final Map<String, Map<String, JsonObject>> riders = new ConcurrentHashMap<>();
    /** Event id to its board's posts, in order (a post's seq is its place + 1). */
    private final Map<String, JsonArray> boards = new ConcurrentHashMap<>();
    /** Photo posts' images, by "{event id}/{seq}". */
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private long version;
    private HubAccounts accounts;
    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        accounts = server.service(HubAccounts.class);
        server.on("app.service.example", "/api/ios/live_event.php", this::live);
        server.on("app.service.example", "/uploads/live/", r -> {
            byte[] jpeg = photos.get(r.path.substring("/uploads/live/".length()).replace(".jpg", ""));
            return jpeg != null ? Response.bytes("image/jpeg", jpeg) : null;
        });
    }

    /** The event of data/hub/events.json with a live part, with its window worked out by HubEvents, or null. */
    private JsonObject event(HubAccounts.Account a, String id) {
        for (var e : server.service(HubEvents.class).offered(a)) if (e.get("id").getAsString().equals(id) && e.has("live")) return e;
        return null;
    }

    private Response live(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String id = String.valueOf(r.param("event_id"));
        JsonObject event = event(a, id);
        if (event == null) return HubAccounts.fail(404, "No live event " + id);
        Map<String, JsonObject> joined = riders.computeIfAbsent(id, k -> new LinkedHashMap<>());
        String action = String.valueOf(r.param("action"));
        long now = System.currentTimeMillis() / 1000;
        long opens = event.get("start_ts").getAsLong() - 3600, closes = event.get("end_ts").getAsLong();
        JsonObject me = joined.get(a.id);
        JsonArray board = boards.computeIfAbsent(id, k -> new JsonArray());
        if (me != null && (action.equals("board") || action.equals("post") || action.equals("photo"))) {
            if (action.equals("board")) {
                JsonArray after = new JsonArray();
                long from = r.param("after") != null ? Long.parseLong(r.param("after")) : 0;
                for (int i = (int) Math.max(0, from); i < board.size(); i++) after.add(board.get(i));
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                out.add("posts", after);
                out.addProperty("board_seq", board.size());
                return Response.json(out);
            }
            JsonObject post = new JsonObject();
            post.addProperty("seq", board.size() + 1);
            post.addProperty("kind", action.equals("photo") ? "photo" : r.param("kind") != null ? r.param("kind") : "msg");
            post.addProperty("by", a.id);
            post.addProperty("name", a.name);
            post.addProperty("text", r.param("text") != null ? r.param("text") : "");
            post.addProperty("t", now * 1000);
            JsonObject body = r.json();
            if (body.has("place")) post.add("place", body.get("place"));
            if (body.has("at_ts")) post.add("at_ts", body.get("at_ts"));
            if (action.equals("photo")) {
                photos.put(id + "/" + (board.size() + 1), r.part("image").data);
                JsonObject photo = new JsonObject();
                photo.addProperty("url", "https://app.service.example/uploads/live/" + id + "/" + (board.size() + 1) + ".jpg");
                if (r.param("lat") != null) photo.addProperty("lat", Double.parseDouble(r.param("lat")));
                if (r.param("lon") != null) photo.addProperty("lon", Double.parseDouble(r.param("lon")));
                post.add("photo", photo);
            }
            board.add(post);
            version++;
            return HubAccounts.ok("post", post);
        }
        if (action.equals("join")) {
            if (now > closes) return Response.json(403, "{\"success\":false,\"error_code\":\"window_closed\",\"error\":\"This live event has ended.\"}");
            if (now < opens) return Response.json(403, "{\"success\":false,\"error_code\":\"window_not_open\",\"error\":\"This live event has not opened yet.\"}");
            if (me == null) {
                me = new JsonObject();
                me.addProperty("id", a.id);
                me.addProperty("name", a.name);
                me.addProperty("state", "active");
                me.addProperty("sharing", true);
                joined.put(a.id, me);
                version++;
            }
        } else if (!action.equals("get")) {
            if (me == null) return Response.json(403, "{\"success\":false,\"error_code\":\"not_joined\",\"error\":\"Join the event first.\"}");
            switch (action) {
                case "state":
                    me.addProperty("state", String.valueOf(r.param("state")));
                    me.addProperty("note", r.param("note") != null ? r.param("note") : "");
                    me.addProperty("state_ts", now);
                    break;
                case "ping":
                    if (r.param("lat") != null) {
                        me.addProperty("lat", Double.parseDouble(r.param("lat")));
                        me.addProperty("lon", Double.parseDouble(r.param("lon")));
                        me.addProperty("t", r.param("t") != null ? Long.parseLong(r.param("t")) : now * 1000);
                    }
                    break;
                case "paused":
                    me.addProperty("paused", Boolean.parseBoolean(r.param("paused")));
                    break;
                case "leave":
                    joined.remove(a.id);
                    me = null;
                    break;
                default:
                    return HubAccounts.fail(400, "Unknown action " + action);
            }
            version++;
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        JsonObject ev = new JsonObject();
        ev.add("id", event.get("id"));
        ev.add("title", event.get("title"));
        ev.addProperty("enabled", true);
        ev.addProperty("closes_ts", closes);
        out.add("event", ev);
        if (me != null) {
            JsonObject membership = new JsonObject();
            membership.addProperty("joined", true);
            membership.add("state", me.get("state"));
            membership.add("sharing", me.get("sharing"));
            out.add("me", membership);
        }
        JsonArray list = new JsonArray(), pos = new JsonArray();
        for (JsonObject rider : joined.values()) {
            JsonObject copy = rider.deepCopy();
            copy.remove("lat");
            copy.remove("lon");
            copy.remove("t");
            list.add(copy);
            if (rider.has("lat")) {
                JsonArray row = new JsonArray();
                row.add(rider.get("id"));
                row.add(rider.get("lat"));
                row.add(rider.get("lon"));
                row.add(rider.get("t"));
                pos.add(row);
            }
        }
        out.add("riders", list);
        out.add("pos", pos);
        out.addProperty("board_seq", board.size());
        out.addProperty("v", String.valueOf(version));
        return Response.json(out);
    }
}
