package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the v4 hub's live trips: the rider's device shares a trip through /api/ios/trip.php on the hub's API
 * hosts (start, points, pause, resume, set_listed, set_route, end, status/get), and the live site
 * (maps-portal.example and tracker.example, /api/trip-directory.php and /api/trip-live.php) shows it to viewers.
 * A trip started is the one the directory lists (while it is listed by its rider) and a viewer watches by its
 * token; the positions sent are its trail and position, read back as sent (less the rider's delay); a paused trip
 * shows paused and an ended one is ended, listed among the recent rides when its rider kept it. The directory asks
 * for a planner session (/api/ios/planner-session, issued to a signed-in rider) as its cookie, and refuses one it
 * did not issue with 401.
 */
public final class HubLiveTrips implements Service {

    /** One shared trip. */
    private static final class Trip {
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        final String token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        HubAccounts.Account rider;
        String title, state = "live", device;
        long startedAt, endedAt, lastUpdateAt, delayMin;
        boolean listed, kept;
        JsonObject stats, route;
        JsonArray routePoints;
        /** [t, lat, lon, segment, alt, km/h, seq] as sent (NaN where a point lacks one). */
        final List<double[]> points = new ArrayList<>();
        final Set<String> viewers = ConcurrentHashMap.newKeySet();
    }

    private static final String[] LIVE_HOSTS = {"maps-portal.example", "tracker.example"};
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/planner-session", r -> {
            if (accounts.user(r) == null) return accounts.unauthorized(r);
            String id = UUID.randomUUID().toString();
            sessions.put(id, true);
            JsonObject data = new JsonObject();
            data.addProperty("session_id", id);
            return HubAccounts.ok("data", data);
        });
        server.on(HubAccounts.API_HOSTS, "/api/ios/trip.php", this::trip);
        server.on(LIVE_HOSTS, "/api/trip-directory.php", this::directory);
        server.on(LIVE_HOSTS, "/api/trip-live.php", this::live);
    }

    private Response trip(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        JsonObject body = r.json();
        String action = String.valueOf(r.param("action"));
        long now = System.currentTimeMillis();
        if (action.equals("start")) {
            Trip t = new Trip();
            t.rider = a;
            t.title = r.param("title");
            t.device = r.param("device_id");
            t.startedAt = now;
            JsonObject privacy = body.has("privacy") ? body.getAsJsonObject("privacy") : new JsonObject();
            t.delayMin = privacy.has("delay_min") ? privacy.get("delay_min").getAsLong() : 0;
            trips.put(t.id, t);
            JsonObject out = tripJson(t);
            out.addProperty("trip_id", t.id);
            out.addProperty("token", t.token);
            out.addProperty("share_url", "https://maps-portal.example/live/" + t.token);
            out.add("trip", tripJson(t));
            return Response.json(out);
        }
        Trip t = trips.get(String.valueOf(r.param("trip_id")));
        if (t == null || t.rider != a) return Response.json(404, "{\"success\":false,\"error\":\"not_found\"}");
        switch (action) {
            case "points": {
                if (t.state.equals("ended")) return Response.json(409, "{\"success\":false,\"error\":\"trip_not_live\"}");
                long ack = 0;
                for (JsonElement e : body.getAsJsonArray("points")) {
                    JsonObject p = e.getAsJsonObject();
                    ack = p.get("seq").getAsLong();
                    t.points.add(new double[] {p.get("t").getAsDouble(), p.get("lat").getAsDouble(), p.get("lon").getAsDouble(),
                            p.has("seg") ? p.get("seg").getAsDouble() : 0, p.has("alt") ? p.get("alt").getAsDouble() : Double.NaN,
                            p.has("kmh") ? p.get("kmh").getAsDouble() : Double.NaN, ack});
                }
                if (body.has("stats")) t.stats = body.getAsJsonObject("stats");
                t.lastUpdateAt = now;
                JsonObject out = tripJson(t);
                out.addProperty("ack_seq", ack);
                out.addProperty("trip_state", t.state);
                return Response.json(out);
            }
            case "pause":
            case "resume":
                if (t.state.equals("ended")) return Response.json(409, "{\"success\":false,\"error\":\"trip_not_live\"}");
                t.state = action.equals("pause") ? "paused" : "live";
                break;
            case "end":
                t.state = "ended";
                t.endedAt = r.param("t") != null ? Long.parseLong(r.param("t")) : now;
                t.kept = Boolean.parseBoolean(r.param("keep"));
                break;
            case "set_listed":
                t.listed = Boolean.parseBoolean(r.param("listed"));
                break;
            case "set_route":
                t.routePoints = body.getAsJsonArray("pts");
                t.route = new JsonObject();
                t.route.addProperty("name", r.param("name"));
                t.route.addProperty("n", t.routePoints.size());
                t.route.addProperty("len_m", Math.round(length(t.routePoints)));
                t.route.addProperty("rev", UUID.randomUUID().toString().substring(0, 8));
                break;
            case "clear_route":
                t.route = null;
                t.routePoints = null;
                break;
            case "status":
            case "get":
                break;
            default:
                return HubAccounts.fail(400, "Unknown action " + action);
        }
        JsonObject out = tripJson(t);
        out.add("trip", tripJson(t));
        return Response.json(out);
    }

    /** {"success":true} with the trip as its rider's device reads it back. */
    private static JsonObject tripJson(Trip t) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("id", t.id);
        o.addProperty("token", t.token);
        o.addProperty("title", t.title);
        o.addProperty("state", t.state);
        o.addProperty("device_id", t.device);
        o.addProperty("listed", t.listed);
        o.addProperty("share_url", "https://maps-portal.example/live/" + t.token);
        o.addProperty("viewers", t.viewers.size());
        if (t.route != null) o.add("route", t.route);
        return o;
    }

    private static double length(JsonArray pts) {
        double m = 0;
        for (int i = 1; i < pts.size(); i++) {
            JsonArray a = pts.get(i - 1).getAsJsonArray(), b = pts.get(i).getAsJsonArray();
            double dLat = Math.toRadians(b.get(0).getAsDouble() - a.get(0).getAsDouble());
            double dLon = Math.toRadians(b.get(1).getAsDouble() - a.get(1).getAsDouble()) * Math.cos(Math.toRadians(a.get(0).getAsDouble()));
            m += 6_371_000 * Math.hypot(dLat, dLon);
        }
        return m;
    }

    /** The trail that viewers may see: the points sent, less those within the rider's delay. */
    private static List<double[]> shown(Trip t) {
        List<double[]> out = new ArrayList<>();
        long until = System.currentTimeMillis() - t.delayMin * 60_000;
        for (double[] p : t.points) if (t.delayMin == 0 || p[0] <= until) out.add(p);
        return out;
    }

    private Response directory(Request r) {
        String cookie = String.valueOf(r.header("Cookie"));
        String session = cookie.startsWith("dmdub_session=") ? cookie.substring("dmdub_session=".length()) : "";
        if (!sessions.containsKey(session)) return Response.json(401, "{\"error\":\"session_expired\"}");
        JsonArray live = new JsonArray(), recent = new JsonArray();
        for (Trip t : trips.values()) {
            if (!t.listed) continue;
            if (!t.state.equals("ended")) live.add(card(t));
            else if (t.kept) recent.add(card(t));
        }
        JsonObject out = new JsonObject();
        out.addProperty("server_now", System.currentTimeMillis());
        out.add("live", live);
        out.add("recent", recent);
        out.addProperty("live_total", live.size());
        return Response.json(out);
    }

    private static JsonObject card(Trip t) {
        JsonObject c = new JsonObject();
        c.addProperty("token", t.token);
        c.addProperty("title", t.title);
        c.addProperty("state", t.state);
        c.addProperty("started_at", t.startedAt);
        if (t.endedAt > 0) c.addProperty("ended_at", t.endedAt);
        if (t.stats != null && t.stats.has("distance_m")) c.add("distance_m", t.stats.get("distance_m"));
        c.addProperty("delay_min", t.delayMin);
        c.addProperty("viewers", t.viewers.size());
        List<double[]> trail = shown(t);
        if (!trail.isEmpty()) {
            double[] last = trail.get(trail.size() - 1);
            c.addProperty("last_point_at", (long) last[0]);
            c.add("position", position(last));
        }
        c.add("rider", rider(t));
        return c;
    }

    private static JsonObject position(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[1]);
        o.addProperty("lon", p[2]);
        o.addProperty("t", (long) p[0]);
        return o;
    }

    private static JsonObject rider(Trip t) {
        JsonObject o = new JsonObject();
        o.addProperty("name", t.rider.name);
        return o;
    }

    private Response live(Request r) {
        Trip trip = null;
        for (Trip t : trips.values()) if (t.token.equals(r.param("t"))) trip = t;
        if (trip == null) return Response.json(404, "{\"error\":\"not_found\"}");
        if ("route".equals(r.param("part"))) {
            JsonArray line = new JsonArray();
            if (trip.routePoints != null) for (JsonElement p : trip.routePoints) {
                JsonArray lonLat = new JsonArray();
                lonLat.add(p.getAsJsonArray().get(1));
                lonLat.add(p.getAsJsonArray().get(0));
                line.add(lonLat);
            }
            JsonObject out = new JsonObject();
            out.add("line", line);
            return Response.json(out);
        }
        if (r.param("v") != null) trip.viewers.add(r.param("v"));
        long since = r.param("since") != null ? Long.parseLong(r.param("since")) : 0;
        JsonObject t = new JsonObject();
        t.addProperty("title", trip.title);
        t.addProperty("state", trip.state);
        t.add("rider", rider(trip));
        t.addProperty("kept", trip.kept);
        t.addProperty("started_at", trip.startedAt);
        if (trip.endedAt > 0) t.addProperty("ended_at", trip.endedAt);
        t.addProperty("delay_min", trip.delayMin);
        t.addProperty("show_stats", trip.stats != null);
        if (trip.lastUpdateAt > 0) t.addProperty("last_update_at", trip.lastUpdateAt);
        JsonArray trail = new JsonArray();
        long next = since;
        List<double[]> shown = shown(trip);
        for (double[] p : shown) {
            if (p[6] <= since) continue;
            // The live site's trail row: [t, lat, lon, segment, alt, km/h], null where the point had none.
            JsonArray row = new JsonArray();
            row.add((long) p[0]);
            for (int i = 1; i < 6; i++) row.add(Double.isNaN(p[i]) ? null : p[i]);
            trail.add(row);
            next = Math.max(next, (long) p[6]);
        }
        JsonObject out = new JsonObject();
        out.addProperty("server_now", System.currentTimeMillis());
        out.add("trip", t);
        if (!shown.isEmpty()) out.add("position", position(shown.get(shown.size() - 1)));
        out.add("trail", trail);
        if (trip.stats != null) out.add("stats", trip.stats);
        if (trip.route != null) out.add("route", trip.route);
        out.addProperty("viewers", trip.viewers.size());
        out.addProperty("next_since", next);
        return Response.json(out);
    }
}
