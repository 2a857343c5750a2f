package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the v4 hub's avoid zones (/api/ios/route-avoids on the hub's API hosts): the zones a rider's devices
 * push are the ones that they pull, by revision: each change takes the rider's next revision, a pull "since" a
 * revision gets the zones changed and removed after it, and a push older than the hub's copy is answered "stale"
 * with that copy.
 */
public final class HubAvoids implements Service {

    /** Per rider: zone id to {"item": zone, "rev": n, "deleted": bool}. */
    private final Map<String, Map<String, JsonObject>> zones = new ConcurrentHashMap<>();
    private final Map<String, Long> revs = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/route-avoids", this::avoids);
    }

    private synchronized Response avoids(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        Map<String, JsonObject> mine = zones.computeIfAbsent(a.id, k -> new ConcurrentHashMap<>());
        long rev = revs.getOrDefault(a.id, 0L);
        JsonObject out = new JsonObject();
        if (r.method.equals("GET")) {
            long since = r.param("since") != null ? Long.parseLong(r.param("since")) : -1;
            JsonArray items = new JsonArray(), deleted = new JsonArray();
            for (JsonObject z : mine.values()) {
                if (z.get("rev").getAsLong() <= since) continue;
                if (z.get("deleted").getAsBoolean()) { if (since >= 0) deleted.add(z.getAsJsonObject("item").get("id")); }
                else items.add(z.getAsJsonObject("item"));
            }
            out.addProperty("success", true);
            out.addProperty("rev", rev);
            out.add("items", items);
            out.add("deleted", deleted);
            return Response.json(out);
        }
        boolean delete = r.method.equals("DELETE");
        JsonObject item = delete ? null : r.json().getAsJsonObject("item");
        String id = delete ? URLDecoder.decode(r.path.substring("/api/ios/route-avoids/".length()), StandardCharsets.UTF_8)
                : item != null && item.has("id") ? item.get("id").getAsString() : null;
        if (id == null || id.isEmpty()) return HubAccounts.fail(422, "No zone");
        long sent = delete ? Long.parseLong(String.valueOf(r.param("updated_at")).replace("null", "0"))
                : item.has("updated_at") ? item.get("updated_at").getAsLong() : 0;
        JsonObject held = mine.get(id);
        if (held != null && held.getAsJsonObject("item").has("updated_at")
                && held.getAsJsonObject("item").get("updated_at").getAsLong() > sent) {
            out.addProperty("success", false);
            out.addProperty("stale", true);
            out.addProperty("deleted", held.get("deleted").getAsBoolean());
            out.add("item", held.getAsJsonObject("item"));
            return Response.json(409, out);
        }
        JsonObject z = new JsonObject();
        if (delete) {
            item = held != null ? held.getAsJsonObject("item") : new JsonObject();
            item.addProperty("id", id);
            item.addProperty("updated_at", sent);
        }
        z.add("item", item);
        z.addProperty("rev", ++rev);
        z.addProperty("deleted", delete);
        mine.put(id, z);
        revs.put(a.id, rev);
        out.addProperty("success", true);
        out.addProperty("rev", rev);
        return Response.json(out);
    }
}
