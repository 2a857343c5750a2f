package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the v4 hub's tile layers (/api/ios/map-layers with import, order and detect, and the older
 * /api/ios/custom-layers, on the hub's API hosts) and the layer library (hub.layers.example/api/map-layer-library.json,
 * the file data/hub/map-layer-library.json). The layers a rider's devices send are the ones that they pull, by
 * revision, in the rider's order; a deleted one is listed as deleted after its revision. Detect reads a tile address
 * template ({z}, {x}, {y}) into a layer.
 */
public final class HubLayers implements Service {

    private static final class Layers {
        long rev;
        /** Layer id to {"layer": ..., "rev": n, "deleted": bool}, in the rider's order. */
        final Map<String, JsonObject> byId = new LinkedHashMap<>();
        final JsonArray legacy = new JsonArray();
    }

    private final Map<String, Layers> riders = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/map-layers", this::layers);
        server.on(HubAccounts.API_HOSTS, "/api/ios/custom-layers", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            Layers l = riders.computeIfAbsent(a.id, k -> new Layers());
            if (r.method.equals("POST")) {
                JsonObject body = r.json();
                if (body.has("layers")) for (JsonElement e : body.getAsJsonArray("layers")) l.legacy.add(e);
            }
            return HubAccounts.ok("layers", l.legacy);
        });
        server.on("hub.layers.example", "/api/map-layer-library.json", r -> {
            String library = server.data("hub/map-layer-library.json");
            return library != null ? Response.json(library) : null;
        });
    }

    private JsonObject put(Layers l, String id, JsonObject layer, boolean deleted) {
        JsonObject held = new JsonObject();
        layer.addProperty("id", id);
        held.add("layer", layer);
        held.addProperty("rev", ++l.rev);
        held.addProperty("deleted", deleted);
        l.byId.put(id, held);
        return layer;
    }

    private Response layers(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        Layers l = riders.computeIfAbsent(a.id, k -> new Layers());
        String rest = r.path.substring("/api/ios/map-layers".length());
        JsonObject body = r.json();
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        if (rest.equals("/import")) {
            JsonArray imported = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("layers")) {
                JsonObject layer = e.getAsJsonObject().deepCopy();
                String id = layer.has("id") && !layer.get("id").getAsString().isEmpty() ? layer.get("id").getAsString()
                        : UUID.randomUUID().toString();
                put(l, id, layer, false);
                imported.add(id);
            }
            out.add("imported", imported);
        } else if (rest.equals("/order")) {
            Map<String, JsonObject> ordered = new LinkedHashMap<>();
            for (JsonElement e : body.getAsJsonArray("ids")) if (l.byId.containsKey(e.getAsString())) ordered.put(e.getAsString(), l.byId.get(e.getAsString()));
            ordered.putAll(l.byId);
            l.byId.clear();
            l.byId.putAll(ordered);
            l.rev++;
        } else if (rest.equals("/detect")) {
            return detect(String.valueOf(r.param("input")).trim());
        } else if (rest.startsWith("/")) {
            String id = URLDecoder.decode(rest.substring(1), StandardCharsets.UTF_8);
            if (r.method.equals("DELETE")) {
                if (!l.byId.containsKey(id)) return HubAccounts.fail(404, "Layer not found");
                put(l, id, new JsonObject(), true);
            } else {
                JsonObject layer = body.has("layer") ? body.getAsJsonObject("layer") : new JsonObject();
                if (body.has("secret")) layer.add("secret", body.get("secret"));
                out.add("layer", put(l, id, layer, false));
            }
        } else {
            long since = r.param("since") != null ? Long.parseLong(r.param("since")) : -1;
            JsonArray list = new JsonArray(), deleted = new JsonArray();
            for (Map.Entry<String, JsonObject> e : l.byId.entrySet()) {
                if (e.getValue().get("rev").getAsLong() <= since) continue;
                if (e.getValue().get("deleted").getAsBoolean()) deleted.add(e.getKey());
                else list.add(e.getValue().get("layer"));
            }
            out.add("layers", list);
            out.add("deleted", deleted);
            out.add("proxy", JsonNull.INSTANCE);
        }
        out.addProperty("rev", l.rev);
        return Response.json(out);
    }

    /** A layer from a tile address template: its host names it; zooms 0 to 19, 256-pixel tiles. */
    private static Response detect(String input) {
        List<String> missing = new ArrayList<>();
        for (String part : new String[] {"{z}", "{x}"}) if (!input.contains(part)) missing.add(part);
        if (!input.contains("{y}") && !input.contains("{-y}")) missing.add("{y}");
        String host;
        try {
            host = URI.create(input.replaceAll("[{}]", "")).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        if (host == null || !input.matches("(?i)https?://.*") || !missing.isEmpty())
            return HubAccounts.fail(422, "Not a tile address: it needs http(s) and " + String.join(", ", missing.isEmpty() ? List.of("a host") : missing));
        JsonObject layer = new JsonObject();
        layer.addProperty("name", host);
        JsonArray tiles = new JsonArray();
        tiles.add(input);
        layer.add("tiles", tiles);
        layer.addProperty("scheme", input.contains("{-y}") ? "tms" : "xyz");
        layer.addProperty("min_zoom", 0);
        layer.addProperty("max_zoom", 19);
        layer.addProperty("tile_size", 256);
        return HubAccounts.ok("layer", layer);
    }
}
