package standin.server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the v4 hub's "navigate to" hand-off (/api/ios/navigate-to on the hub's API hosts): a destination the
 * rider sends from the hub's web page (POST with "action":"send", "lat", "lng", "name") waits for the rider's device,
 * whose poll (GET) gets it until the device answers it (POST with "action" accepted or declined and its
 * "destination_id"); the answer is kept on the destination.
 */
public final class HubNavigateTo implements Service {

    private final AtomicInteger ids = new AtomicInteger(0);
    /** Per rider: the destinations sent, by id ("id", "lat", "lng", "name", "answer"). */
    private final Map<String, Map<String, JsonObject>> sent = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/navigate-to", this::navigateTo);
    }

    private Response navigateTo(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        Map<String, JsonObject> mine = sent.computeIfAbsent(a.id, k -> new ConcurrentHashMap<>());
        JsonObject data = new JsonObject();
        if (r.method.equals("GET")) {
            JsonObject pending = null;
            for (JsonObject d : mine.values())
                if (!d.has("answer") && (pending == null || d.get("id").getAsString().compareTo(pending.get("id").getAsString()) > 0)) pending = d;
            data.addProperty("has_destination", pending != null);
            if (pending != null) data.add("destination", pending);
            return HubAccounts.ok("data", data);
        }
        String action = String.valueOf(r.param("action"));
        if (action.equals("send")) {
            JsonObject d = new JsonObject();
            d.addProperty("id", "sp" + ids.incrementAndGet());
            d.addProperty("lat", Double.parseDouble(r.param("lat")));
            d.addProperty("lng", Double.parseDouble(r.param("lng")));
            d.addProperty("name", r.param("name") != null ? r.param("name") : "Destination");
            mine.put(d.get("id").getAsString(), d);
            return HubAccounts.ok("data", d);
        }
        JsonObject d = mine.get(String.valueOf(r.param("destination_id")));
        if (d == null) return HubAccounts.fail(404, "No such destination");
        d.addProperty("answer", action);
        return HubAccounts.ok("data", d);
    }
}
