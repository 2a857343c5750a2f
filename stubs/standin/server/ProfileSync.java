package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the v4 rider-profile sync server (app.profile-sync.example /api/profile-version.php,
 * /api/profile-sync.php, /api/profile-photo.php?slot=) and the hub's settings catalog
 * (app.service.example/api/profile-settings-catalog.php). Per rider it keeps the profile slots ("slotId") that the
 * rider's devices send, the newer "updatedAt" winning, with who wrote each; its version moves on at each change, and
 * every sync gets all slots back. A slot's photo is kept as sent and named by its digest ("photoSig"). The catalog a
 * device posts is kept and accepted.
 */
public final class ProfileSync implements Service {

    private static final class Profiles {
        long version;
        final Map<Integer, JsonObject> slots = new TreeMap<>();
        final JsonObject writers = new JsonObject();
        final Map<Integer, byte[]> photos = new ConcurrentHashMap<>();
    }

    private final Map<String, Profiles> riders = new ConcurrentHashMap<>();
    /** The settings catalog last posted, per rider. */
    public final Map<String, JsonObject> catalogs = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        String host = "app.profile-sync.example";
        server.on(host, "/api/profile-version.php", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            return Response.json("{\"success\":true,\"version\":" + profiles(a).version + "}");
        });
        server.on(host, "/api/profile-sync.php", this::sync);
        server.on(host, "/api/profile-photo.php", this::photo);
        server.on("app.service.example", "/api/profile-settings-catalog.php", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            catalogs.put(a.id, r.json());
            return Response.json("{\"success\":true,\"accepted\":true}");
        });
    }

    private Profiles profiles(HubAccounts.Account a) {
        return riders.computeIfAbsent(a.id, k -> new Profiles());
    }

    private synchronized Response sync(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        Profiles p = profiles(a);
        JsonObject body = r.json();
        boolean changed = false;
        if (body.has("slots")) {
            for (JsonElement e : body.getAsJsonArray("slots")) {
                JsonObject bundle = e.getAsJsonObject();
                if (!bundle.has("slotId")) continue;
                int slot = bundle.get("slotId").getAsInt();
                JsonObject held = p.slots.get(slot);
                long sent = bundle.has("updatedAt") ? bundle.get("updatedAt").getAsLong() : 0;
                if (held != null && held.has("updatedAt") && held.get("updatedAt").getAsLong() >= sent) continue;
                if (held != null && held.has("photoSig") && !bundle.has("photoSig")) bundle.add("photoSig", held.get("photoSig"));
                p.slots.put(slot, bundle);
                JsonObject writer = body.has("device") ? body.getAsJsonObject("device").deepCopy() : new JsonObject();
                writer.addProperty("at", System.currentTimeMillis() / 1000);
                p.writers.add(String.valueOf(slot), writer);
                changed = true;
            }
        }
        if (changed) p.version++;
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("version", p.version);
        JsonArray slots = new JsonArray();
        p.slots.values().forEach(slots::add);
        out.add("slots", slots);
        out.add("writers", p.writers);
        return Response.json(out);
    }

    private synchronized Response photo(Request r) throws Exception {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        Profiles p = profiles(a);
        int slot = Integer.parseInt(String.valueOf(r.param("slot")));
        if (r.method.equals("GET"))
            return p.photos.containsKey(slot) ? Response.bytes("image/png", p.photos.get(slot)) : Response.text(404, "No photo");
        byte[] data = r.part("photo") != null ? r.part("photo").data : !r.parts().isEmpty() ? r.parts().get(0).data : r.body;
        p.photos.put(slot, data);
        String sig = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)).substring(0, 16);
        if (p.slots.containsKey(slot)) p.slots.get(slot).addProperty("photoSig", sig);
        p.version++;
        return Response.json("{\"success\":true,\"photoSig\":\"" + sig + "\"}");
    }
}
