package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the v4 hub's live trip sharing (/api/ios/trip.php on the hub's API hosts) and for the tracker that
 * shows a shared trip to its viewers (/api/trip-live.php on maps-portal.example and tracker.example): a trip a rider
 * starts is the one that is listed and whose status is read; its positions are the points sent; its photos, items,
 * route, chat, listing and title are the ones posted; pause, resume and end change its state; a trip live on one
 * device is refused to another unless that one claims it. A shared trip is readable through the token of its link,
 * and a listed one is in the tracker's directory (/api/trip-directory.php, for the web session that
 * /api/ios/planner-session hands a signed-in rider).
 */
public final class HubTrips implements Service {

    /** The hosts of the trip's public page and its viewers' API. */
    public static final String[] TRACKER_HOSTS = {"maps-portal.example", "tracker.example"};

    /** One shared trip: its record as the program reads it, and what was sent to it. */
    public static final class Trip {
        public final JsonObject json = new JsonObject();
        public final String userId;
        public final List<JsonObject> points = new ArrayList<>();
        public final List<JsonObject> items = new ArrayList<>();
        public final List<JsonObject> chat = new ArrayList<>();
        final List<Long> gone = new ArrayList<>();
        final Set<String> viewers = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Map<String, byte[]> media = new ConcurrentHashMap<>();
        JsonArray routeLine;
        public byte[] gpx;

        Trip(String userId) {
            this.userId = userId;
        }

        public String id() {
            return json.get("id").getAsString();
        }

        public String state() {
            return json.get("state").getAsString();
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong seq = new AtomicLong(0);
    private final Map<String, Trip> trips = new ConcurrentHashMap<>();
    private final Map<String, Trip> byToken = new ConcurrentHashMap<>();
    /** Web session id to the time it ends. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** Riders who agreed that their trips are listed in the public directory. */
    private final Set<String> consented = ConcurrentHashMap.newKeySet();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/trip.php", this::trip);
        server.on(TRACKER_HOSTS, "/api/trip-live.php", this::live);
        server.on(TRACKER_HOSTS, "/api/trip-directory.php", this::directory);
        // The web session the directory asks for, handed to a signed-in rider; it lives half an hour.
        server.on(HubAccounts.API_HOSTS, "/api/ios/planner-session", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            String sid = hex(16);
            sessions.put(sid, System.currentTimeMillis() + 30 * 60_000L);
            JsonObject data = new JsonObject();
            data.addProperty("session_id", sid);
            return HubAccounts.ok("data", data);
        });
        server.on(TRACKER_HOSTS, "/media/", r -> {
            String[] p = r.path.split("/");
            Trip t = p.length > 3 ? byToken.get(p[2]) : null;
            byte[] jpeg = t != null ? t.media.get(p[3].replace(".jpg", "")) : null;
            return jpeg != null ? Response.bytes("image/jpeg", jpeg) : null;
        });
    }

    /** The trip of an id, or null. */
    public Trip trip(String id) {
        return id != null ? trips.get(id) : null;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
                : "1".equals(e.getAsString()) || "true".equals(e.getAsString()));
    }

    private static Response ok(JsonObject out) {
        out.addProperty("success", true);
        return Response.json(out);
    }

    private static Response refuse(int status, String error, String code) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("error", error);
        out.addProperty("error_code", code);
        return Response.json(status, out);
    }

    private Response trip(Request r) throws Exception {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        boolean multipart = String.valueOf(r.header("content-type")).startsWith("multipart/");
        JsonObject body = multipart || r.method.equals("GET") ? new JsonObject() : r.json();
        String action = body.has("action") ? str(body, "action") : r.param("action");
        if (action == null) return HubAccounts.fail(400, "No action");
        String id = body.has("trip_id") ? str(body, "trip_id") : r.param("trip_id");
        Trip found = trips.get(String.valueOf(id));
        Trip t = found != null && found.userId.equals(a.id) ? found : null;
        if (action.equals("list")) {
            JsonArray list = new JsonArray();
            trips.values().stream().filter(x -> x.userId.equals(a.id))
                    .sorted((x, y) -> Long.compare(y.json.get("started_at").getAsLong(), x.json.get("started_at").getAsLong()))
                    .forEach(x -> list.add(x.json));
            JsonObject out = new JsonObject();
            out.add("trips", list);
            return ok(out);
        }
        if (action.equals("start")) return start(a, body);
        if (action.equals("status") && id == null) {
            JsonObject out = new JsonObject();
            trips.values().stream().filter(x -> x.userId.equals(a.id) && !x.state().equals("ended"))
                    .findFirst().ifPresentOrElse(x -> out.add("trip", x.json), () -> out.add("trip", com.google.gson.JsonNull.INSTANCE));
            return ok(out);
        }
        String itemId = str(body, "item_id");
        if (itemId != null) {
            for (Trip x : trips.values())
                if (x.userId.equals(a.id)) for (JsonObject item : x.items) if (itemId.equals(str(item, "id"))) return item(x, item, action, body);
            return refuse(404, "Item not found", "not_found");
        }
        if (t == null) return refuse(404, "Trip not found", "not_found");
        JsonObject out = new JsonObject();
        switch (action) {
            case "status":
                out.add("trip", t.json);
                return ok(out);
            case "get": {
                out.add("trip", t.json);
                JsonArray items = new JsonArray();
                t.items.forEach(items::add);
                out.add("items", items);
                return ok(out);
            }
            case "chat": {
                long after = Long.parseLong(r.param("after") != null ? r.param("after") : "0");
                JsonArray messages = new JsonArray();
                for (JsonObject m : t.chat) if (m.get("seq").getAsLong() > after) messages.add(m);
                JsonArray gone = new JsonArray();
                t.gone.forEach(gone::add);
                out.add("messages", messages);
                out.add("gone", gone);
                out.add("chat", t.json.get("chat"));
                return ok(out);
            }
            default:
                break;
        }
        boolean ended = t.state().equals("ended");
        switch (action) {
            case "points": {
                if (ended) return refuse(409, "The trip is not live", "trip_not_live");
                if (!java.util.Objects.equals(str(body, "device_id"), str(t.json, "device_id")))
                    return refuse(409, "The trip was taken over by " + str(t.json, "device_name"), "trip_taken_over");
                long last = t.points.isEmpty() ? -1 : t.points.get(t.points.size() - 1).get("seq").getAsLong();
                for (JsonElement p : body.getAsJsonArray("points")) {
                    JsonObject point = p.getAsJsonObject();
                    if (point.get("seq").getAsLong() > last) {
                        t.points.add(point);
                        last = point.get("seq").getAsLong();
                    }
                }
                if (body.has("stats")) t.json.add("stats", body.get("stats"));
                if (!t.points.isEmpty()) t.json.addProperty("last_update_at", t.points.get(t.points.size() - 1).get("t").getAsLong());
                out.addProperty("ack_seq", last);
                out.addProperty("viewers", t.viewers.size());
                out.addProperty("trip_state", t.state());
                out.addProperty("chat_seq", t.json.getAsJsonObject("chat").get("seq").getAsLong());
                return ok(out);
            }
            case "pause":
            case "resume":
                if (ended) return refuse(409, "The trip is not live", "trip_not_live");
                t.json.addProperty("state", action.equals("pause") ? "paused" : "live");
                out.add("trip", t.json);
                return ok(out);
            case "end":
                t.json.addProperty("state", "ended");
                t.json.addProperty("ended_at", body.has("t") && body.get("t").getAsLong() > 0 ? body.get("t").getAsLong() : System.currentTimeMillis());
                t.json.addProperty("kept", flag(body, "keep"));
                t.json.addProperty("visibility", body.has("visibility") ? str(body, "visibility") : "public");
                t.json.addProperty("revealed", flag(body, "reveal_now"));
                if (body.has("final_stats") && body.getAsJsonObject("final_stats").size() > 0) t.json.add("stats", body.get("final_stats"));
                // An unkept trip is purged a week after its end.
                if (!flag(body, "keep")) t.json.addProperty("purge_at", System.currentTimeMillis() + 7 * 86_400_000L);
                if (flag(body, "keep_gpx")) library(t, out);
                out.add("trip", t.json);
                return ok(out);
            case "keep":
                t.json.addProperty("kept", true);
                t.json.remove("purge_at");
                t.json.addProperty("visibility", body.has("visibility") ? str(body, "visibility") : "public");
                library(t, out);
                return ok(out);
            case "discard":
                if (flag(body, "keep_gpx")) library(t, out);
                trips.remove(t.id());
                byToken.remove(str(t.json, "token"));
                return ok(out);
            case "rename":
                t.json.addProperty("title", str(body, "title"));
                out.add("trip", t.json);
                return ok(out);
            case "restart": {
                // A restart of the program on the unit: a note on the trip's feed.
                JsonObject note = newItem(t, "restart", body);
                note.addProperty("text", str(body, "reason"));
                out.add("item", note);
                return ok(out);
            }
            case "set_listed": {
                boolean listed = flag(body, "listed");
                if (flag(body, "consent")) consented.add(a.id);
                if (listed && !consented.contains(a.id)) return refuse(403, "Listing needs your consent", "consent_required");
                t.json.addProperty("listed", listed);
                out.addProperty("listed", listed);
                return ok(out);
            }
            case "set_chat": {
                JsonObject chat = t.json.getAsJsonObject("chat");
                chat.addProperty("enabled", flag(body, "enabled"));
                chat.addProperty("explicit", true);
                out.add("chat", chat);
                return ok(out);
            }
            case "add_item": {
                JsonObject item = newItem(t, str(body, "type"), body);
                for (String key : new String[] {"text", "video_url"}) if (body.has(key)) item.add(key, body.get(key));
                if (body.has("loc")) item.add("loc", body.get("loc"));
                out.add("item", item);
                return ok(out);
            }
            case "upload_media": {
                Request.Part image = r.part("image");
                if (image == null) return refuse(422, "No image", "image_invalid");
                JsonObject fields = new JsonObject();
                for (String key : new String[] {"t", "lat", "lon", "client_id"}) if (r.param(key) != null) fields.addProperty(key, r.param(key));
                JsonObject item = newItem(t, "photo", fields);
                item.addProperty("text", r.param("text"));
                item.addProperty("source", r.param("source"));
                t.media.put(str(item, "id"), image.data);
                JsonObject media = new JsonObject();
                media.addProperty("url", "/media/" + str(t.json, "token") + "/" + str(item, "id") + ".jpg");
                item.add("media", media);
                out.add("item", item);
                return ok(out);
            }
            case "upload_gpx": {
                Request.Part part = r.part("gpx");
                if (part == null) return refuse(422, "No GPX file", "gpx_invalid");
                byte[] data = part.data;
                if (data.length > 1 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b)
                    data = new GZIPInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes();
                t.gpx = data;
                JsonObject gpx = new JsonObject();
                gpx.addProperty("points", Integer.parseInt(r.param("points")));
                gpx.addProperty("bytes", data.length);
                if (t.json.has("library_gpx_id")) gpx.add("library_gpx_id", t.json.get("library_gpx_id"));
                out.add("gpx", gpx);
                return ok(out);
            }
            case "set_route": {
                JsonArray pts = body.getAsJsonArray("pts");
                double len = 0;
                for (int i = 1; i < pts.size(); i++) {
                    JsonArray p = pts.get(i - 1).getAsJsonArray(), q = pts.get(i).getAsJsonArray();
                    len += HubPlaces.meters(p.get(0).getAsDouble(), p.get(1).getAsDouble(), q.get(0).getAsDouble(), q.get(1).getAsDouble());
                }
                JsonObject route = new JsonObject();
                route.addProperty("name", str(body, "name"));
                route.addProperty("len_m", Math.round(len));
                route.addProperty("n", pts.size());
                route.addProperty("rev", hex(4));
                t.json.add("route", route);
                t.routeLine = pts;
                out.add("route", route);
                return ok(out);
            }
            case "clear_route":
                t.json.remove("route");
                t.routeLine = null;
                return ok(out);
            case "chat_post": {
                JsonObject chat = t.json.getAsJsonObject("chat");
                if (!chat.get("enabled").getAsBoolean()) return refuse(409, "Chat is off", "chat_disabled");
                long next = chat.get("seq").getAsLong() + 1;
                chat.addProperty("seq", next);
                JsonObject m = new JsonObject();
                m.addProperty("id", hex(12));
                m.addProperty("seq", next);
                m.addProperty("t", System.currentTimeMillis());
                m.addProperty("user_id", a.id);
                m.addProperty("name", a.name);
                m.addProperty("text", str(body, "text"));
                m.addProperty("source", str(body, "source"));
                t.chat.add(m);
                out.add("message", m);
                return ok(out);
            }
            case "chat_delete":
                for (JsonObject m : t.chat)
                    if (String.valueOf(str(body, "id")).equals(str(m, "id"))) {
                        t.chat.remove(m);
                        t.gone.add(m.get("seq").getAsLong());
                        return ok(out);
                    }
                return refuse(404, "Message not found", "not_found");
            case "chat_block":
                t.blocked.add(str(body, "user_id"));
                t.chat.removeIf(m -> {
                    boolean theirs = String.valueOf(str(body, "user_id")).equals(str(m, "user_id"));
                    if (theirs) t.gone.add(m.get("seq").getAsLong());
                    return theirs;
                });
                return ok(out);
            default:
                return HubAccounts.fail(400, "Unknown action " + action);
        }
    }

    private Response start(HubAccounts.Account a, JsonObject body) {
        String device = str(body, "device_id");
        for (Trip other : trips.values()) {
            if (!other.userId.equals(a.id) || other.state().equals("ended")) continue;
            if (java.util.Objects.equals(device, str(other.json, "device_id"))) {
                // A new start from the same unit ends the trip it left running.
                other.json.addProperty("state", "ended");
                other.json.addProperty("ended_at", System.currentTimeMillis());
                continue;
            }
            if (!flag(body, "force_claim"))
                return refuse(409, "Trip already live on " + str(other.json, "device_name"), "trip_active_elsewhere");
            // Claimed: the trip goes on from this unit.
            other.json.addProperty("device_id", device);
            other.json.addProperty("device_name", str(body, "device_name"));
            return started(other);
        }
        Trip t = new Trip(a.id);
        String id = hex(12);
        String token = hex(8);
        t.json.addProperty("id", id);
        t.json.addProperty("token", token);
        t.json.addProperty("share_url", "https://tracker.example/live/" + token);
        t.json.addProperty("title", str(body, "title"));
        t.json.addProperty("state", "live");
        t.json.addProperty("started_at", body.has("t") ? body.get("t").getAsLong() : System.currentTimeMillis());
        t.json.addProperty("device_id", device);
        t.json.addProperty("device_name", str(body, "device_name"));
        t.json.addProperty("listed", false);
        t.json.addProperty("kept", false);
        JsonObject privacy = body.has("privacy") ? body.getAsJsonObject("privacy") : new JsonObject();
        t.json.addProperty("delay_min", privacy.has("delay_min") ? privacy.get("delay_min").getAsInt() : 0);
        JsonObject chat = new JsonObject();
        chat.addProperty("enabled", flag(body, "chat"));
        chat.addProperty("explicit", body.has("chat"));
        chat.addProperty("seq", 0);
        t.json.add("chat", chat);
        JsonObject rider = new JsonObject();
        rider.addProperty("name", a.name);
        t.json.add("rider", rider);
        trips.put(id, t);
        byToken.put(token, t);
        return started(t);
    }

    private static Response started(Trip t) {
        JsonObject out = new JsonObject();
        out.add("trip_id", t.json.get("id"));
        out.add("token", t.json.get("token"));
        out.add("share_url", t.json.get("share_url"));
        out.add("trip", t.json);
        return ok(out);
    }

    /** The copy of the trip's track in the rider's GPX library: its id into the answer. */
    private void library(Trip t, JsonObject out) {
        if (!t.json.has("library_gpx_id")) t.json.addProperty("library_gpx_id", hex(12));
        out.add("library_gpx_id", t.json.get("library_gpx_id"));
    }

    private JsonObject newItem(Trip t, String type, JsonObject fields) {
        String clientId = str(fields, "client_id");
        if (clientId != null) for (JsonObject item : t.items) if (clientId.equals(str(item, "client_id"))) return item;
        JsonObject item = new JsonObject();
        item.addProperty("id", hex(12));
        item.addProperty("type", type);
        item.addProperty("seq", seq.incrementAndGet());
        item.addProperty("t", fields.has("t") ? fields.get("t").getAsLong() : System.currentTimeMillis());
        if (fields.has("lat")) item.addProperty("lat", fields.get("lat").getAsDouble());
        if (fields.has("lon")) item.addProperty("lon", fields.get("lon").getAsDouble());
        if (clientId != null) item.addProperty("client_id", clientId);
        t.items.add(item);
        return item;
    }

    private Response item(Trip t, JsonObject item, String action, JsonObject body) {
        JsonObject out = new JsonObject();
        switch (action) {
            case "delete_item":
                t.items.remove(item);
                t.media.remove(str(item, "id"));
                return ok(out);
            case "update_item":
                for (String key : new String[] {"text", "hidden", "loc"}) if (body.has(key)) item.add(key, body.get(key));
                break;
            case "rotate_media":
                item.addProperty("rotation", ((item.has("rotation") ? item.get("rotation").getAsInt() : 0) + body.get("degrees").getAsInt()) % 360);
                break;
            default:
                return HubAccounts.fail(400, "Unknown action " + action);
        }
        out.add("item", item);
        return ok(out);
    }

    /** trip-directory.php: the listed trips, live ones and kept public ones, for a web session's cookie. */
    private Response directory(Request r) {
        String cookie = String.valueOf(r.header("cookie"));
        Long ends = sessions.get(cookie.replaceFirst(".*dmdub_session=([^;]*).*", "$1"));
        if (ends == null || ends < System.currentTimeMillis()) return Response.json(401, "{\"error\":\"Session expired\"}");
        JsonArray live = new JsonArray();
        JsonArray recent = new JsonArray();
        for (Trip t : trips.values()) {
            if (!t.json.get("listed").getAsBoolean()) continue;
            // The trip's place is not known by continent or country: a filter by either leaves it out.
            if (r.param("continent") != null || r.param("country") != null) continue;
            JsonObject card = new JsonObject();
            for (String key : new String[] {"token", "title", "state", "started_at", "ended_at", "delay_min", "rider", "last_update_at"})
                if (t.json.has(key)) card.add(key.equals("last_update_at") ? "last_point_at" : key, t.json.get(key));
            if (t.json.has("stats")) card.add("distance_m", t.json.getAsJsonObject("stats").get("distance_m"));
            if (!t.points.isEmpty()) {
                JsonObject pos = new JsonObject();
                pos.add("lat", t.points.get(t.points.size() - 1).get("lat"));
                pos.add("lon", t.points.get(t.points.size() - 1).get("lon"));
                card.add("position", pos);
            }
            card.addProperty("viewers", t.viewers.size());
            if (!t.state().equals("ended")) live.add(card);
            else if (t.json.get("kept").getAsBoolean() && "public".equals(str(t.json, "visibility"))) recent.add(card);
        }
        JsonObject out = new JsonObject();
        out.addProperty("server_now", System.currentTimeMillis());
        out.add("live", live);
        out.add("recent", recent);
        out.addProperty("live_total", live.size());
        return Response.json(out);
    }

    /** trip-live.php?t={token}: the trip as its viewers see it (trail after since), or its route line (part=route). */
    private Response live(Request r) {
        Trip t = byToken.get(String.valueOf(r.param("t")));
        if (t == null) return refuse(404, "Trip not found", "not_found");
        JsonObject out = new JsonObject();
        if ("route".equals(r.param("part"))) {
            out.add("line", new JsonArray());
            // The planned route is sent as [lat, lon]; viewers get it as [lon, lat].
            if (t.routeLine != null) for (JsonElement p : t.routeLine) {
                JsonArray q = new JsonArray();
                q.add(p.getAsJsonArray().get(1));
                q.add(p.getAsJsonArray().get(0));
                out.getAsJsonArray("line").add(q);
            }
            return Response.json(out);
        }
        if (r.param("v") != null && !t.state().equals("ended")) t.viewers.add(r.param("v"));
        int since = r.param("since") != null ? Integer.parseInt(r.param("since")) : 0;
        out.addProperty("server_now", System.currentTimeMillis());
        out.add("trip", t.json);
        JsonArray trail = new JsonArray();
        for (int i = since; i < t.points.size(); i++) {
            JsonObject p = t.points.get(i);
            JsonArray s = new JsonArray();
            s.add(p.get("t"));
            s.add(p.get("lat"));
            s.add(p.get("lon"));
            // The live site's trail row: [t, lat, lon, segment, alt, km/h], null where the point had none.
            s.add(p.has("seg") ? p.get("seg").getAsInt() : 0);
            s.add(p.get("alt"));
            s.add(p.get("kmh"));
            trail.add(s);
        }
        out.add("trail", trail);
        out.addProperty("next_since", t.points.size());
        if (!t.points.isEmpty()) {
            JsonObject last = t.points.get(t.points.size() - 1);
            JsonObject pos = new JsonObject();
            pos.add("lat", last.get("lat"));
            pos.add("lon", last.get("lon"));
            pos.add("t", last.get("t"));
            out.add("position", pos);
        }
        JsonArray items = new JsonArray();
        JsonArray photos = new JsonArray();
        for (JsonObject item : t.items) {
            if (item.has("hidden") && item.get("hidden").getAsBoolean()) continue;
            items.add(item);
            if ("photo".equals(str(item, "type"))) photos.add(item);
        }
        out.add("items", items);
        out.add("photos", photos);
        if (t.json.has("stats")) out.add("stats", t.json.get("stats"));
        if (t.json.has("route")) out.add("route", t.json.get("route"));
        out.addProperty("viewers", t.viewers.size());
        return Response.json(out);
    }
}
