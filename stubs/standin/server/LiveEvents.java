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
 * the riders with their positions ("pos": id, lat, lon, time) and a version that moves on at each change.
 */
public final class LiveEvents implements Service {

    /** Event id to its riders, by account id. */
    private final Map<String, Map<String, JsonObject>> riders = new ConcurrentHashMap<>();
    private long version;
    private HubAccounts accounts;
    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        accounts = server.service(HubAccounts.class);
        server.on("app.service.example", "/api/ios/live_event.php", this::live);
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
        out.addProperty("v", String.valueOf(version));
        return Response.json(out);
    }
}
