package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the v4 rider reports server (api.example and reports.example /api/ios/road_reports.php): a report a
 * signed-in rider creates (hazard, closure, road condition) is the one that every rider gets on its map tile
 * (?action=tile&x=..&y=.., tiles of 1024 columns and rows in Web Mercator) until it expires, three hours after its
 * last confirmation. Another rider's vote confirms it (moving the expiry on) or counts it gone (two "gone" votes more
 * than confirmations remove it); a vote on one's own report is refused with the report; the author can undo it. A
 * report's confidence ("conf") is "confirmed" while its confirmations outnumber its "gone" votes, else "unconfirmed".
 */
public final class RoadReports implements Service {

    private static final long TTL_MS = 3 * 3600_000L;
    private final AtomicInteger ids = new AtomicInteger(0);
    /** Report id to the report as riders get it, with "user_id" and "client_uuid" kept apart. */
    private final Map<String, JsonObject> reports = new ConcurrentHashMap<>();
    private final Map<String, String> authors = new ConcurrentHashMap<>();
    private final Map<String, String> byClientUuid = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        server.on(new String[] {"api.example", "reports.example"}, "/api/ios/road_reports.php", this::reports);
    }

    private static JsonObject answer(boolean success, String errorCode, JsonObject report) {
        JsonObject out = new JsonObject();
        out.addProperty("success", success);
        if (errorCode != null) out.addProperty("error_code", errorCode);
        if (report != null) out.add("report", report);
        return out;
    }

    private static int tileX(double lon) {
        return Math.max(0, Math.min(1023, (int) Math.floor((lon + 180.0) / 360.0 * 1024.0)));
    }

    private static int tileY(double lat) {
        double r = Math.toRadians(lat);
        double y = (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
        return Math.max(0, Math.min(1023, (int) Math.floor(y * 1024.0)));
    }

    private Response reports(Request r) {
        long now = System.currentTimeMillis();
        reports.values().removeIf(p -> p.get("expires").getAsLong() < now);
        if (r.method.equals("GET")) {
            int x = Integer.parseInt(String.valueOf(r.param("x")));
            int y = Integer.parseInt(String.valueOf(r.param("y")));
            JsonArray list = new JsonArray();
            for (JsonObject p : reports.values())
                if (tileX(p.get("lon").getAsDouble()) == x && tileY(p.get("lat").getAsDouble()) == y) list.add(p);
            JsonObject out = answer(true, null, null);
            out.add("reports", list);
            return Response.json(out);
        }
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return Response.json(401, answer(false, "signin", null));
        JsonObject body = r.json();
        String action = String.valueOf(r.param("action"));
        if (action.equals("create")) {
            String uuid = r.param("client_uuid");
            if (uuid != null && byClientUuid.containsKey(uuid) && reports.containsKey(byClientUuid.get(uuid))) {
                JsonObject out = answer(true, null, reports.get(byClientUuid.get(uuid)));
                out.addProperty("existing", true);
                return Response.json(out);
            }
            if (!body.has("type") || !body.has("lat") || !body.has("lon")) return Response.json(422, answer(false, "invalid", null));
            JsonObject p = body.deepCopy();
            for (String k : new String[] {"action", "client_uuid", "source", "vehicle"}) p.remove(k);
            String id = "r" + ids.incrementAndGet();
            p.addProperty("id", id);
            p.addProperty("created", now);
            if (!p.has("observed")) p.addProperty("observed", now);
            p.addProperty("expires", now + TTL_MS);
            p.addProperty("confirms", 0);
            p.addProperty("gone", 0);
            p.addProperty("conf", "unconfirmed");
            p.addProperty("src", r.param("source") != null ? r.param("source") : "bike");
            if (r.param("vehicle") != null) p.addProperty("veh", r.param("vehicle"));
            reports.put(id, p);
            authors.put(id, a.id);
            if (uuid != null) byClientUuid.put(uuid, id);
            return Response.json(answer(true, null, p));
        }
        JsonObject p = reports.get(String.valueOf(r.param("report_id")));
        if (p == null) return Response.json(404, answer(false, "not_found", null));
        String id = p.get("id").getAsString();
        boolean own = a.id.equals(authors.get(id));
        if (action.equals("undo")) {
            if (!own) return Response.json(403, answer(false, "not_yours", p));
            reports.remove(id);
            return Response.json(answer(true, null, null));
        }
        if (!action.equals("vote")) return Response.json(400, answer(false, "unknown_action", null));
        if (own) return Response.json(answer(false, "own_report", p));
        if ("gone".equals(r.param("vote"))) {
            p.addProperty("gone", p.get("gone").getAsInt() + 1);
            if (p.get("gone").getAsInt() >= p.get("confirms").getAsInt() + 2) reports.remove(id);
        } else {
            p.addProperty("confirms", p.get("confirms").getAsInt() + 1);
            p.addProperty("last_confirmed", now);
            p.addProperty("expires", now + TTL_MS);
        }
        p.addProperty("conf", p.get("confirms").getAsInt() > p.get("gone").getAsInt() ? "confirmed" : "unconfirmed");
        return Response.json(answer(true, null, p));
    }
}
