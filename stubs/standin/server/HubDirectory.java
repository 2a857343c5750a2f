package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the v4 hub's directories that no request of the program fills: the services directory (/services),
 * the signature tracks and trail guides (/signature-tracks) and the roadbook catalogue (/roadbook-catalogue, with each
 * roadbook's file at /roadbook/{id}/content), on the hub's API hosts. Each is a plain file of the data folder
 * (data/hub/services.json, signature-tracks.json, roadbook-catalogue.json, roadbooks/{id}.gpx), listed a page at a
 * time and searched by title, country and continent.
 */
public final class HubDirectory implements Service {

    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        server.on(HubAccounts.API_HOSTS, "/api/ios/services", r -> directory(r, "services", "data"));
        server.on(HubAccounts.API_HOSTS, "/api/ios/signature-tracks", r -> directory(r, "signature-tracks", "data"));
        server.on(HubAccounts.API_HOSTS, "/api/ios/roadbook-catalogue", r -> r.path.endsWith("/add")
                ? Response.json("{\"success\":true,\"mode\":\"" + ("copy".equals(r.param("mode")) ? "copy" : "live") + "\"}")
                : directory(r, "roadbook-catalogue", "entry"));
        server.on(HubAccounts.API_HOSTS, "/api/ios/roadbook/", r -> {
            String[] parts = r.path.split("/");
            String gpx = parts.length == 6 && parts[5].equals("content") ? server.data("hub/roadbooks/" + parts[4] + ".gpx") : null;
            return gpx != null ? new Response(200, "application/gpx+xml", gpx.getBytes(StandardCharsets.UTF_8)) : null;
        });
    }

    private List<JsonObject> entries(String name) {
        List<JsonObject> out = new ArrayList<>();
        String text = server.data("hub/" + name + ".json");
        if (text != null) for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) out.add(e.getAsJsonObject());
        return out;
    }

    private static String field(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** /{name}?page=..: a page of the entries matching the search; /{name}/{id}: one entry under key. */
    private Response directory(Request r, String name, String key) {
        String prefix = "/api/ios/" + name + "/";
        if (r.path.startsWith(prefix)) {
            String id = java.net.URLDecoder.decode(r.path.substring(prefix.length()), StandardCharsets.UTF_8);
            for (JsonObject o : entries(name))
                if (id.equals(field(o, "id")) || id.equals(field(o, "slug")) || id.equals(field(o, "roadbook_id")))
                    return HubAccounts.ok(key, o);
            return HubAccounts.fail(404, "Not found");
        }
        String search = r.param("search") != null ? r.param("search") : r.param("q");
        search = search != null ? search.trim().toLowerCase(Locale.ROOT) : "";
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject o : entries(name)) {
            if (!field(o, "title").toLowerCase(Locale.ROOT).contains(search)) continue;
            if (r.param("country") != null && !r.param("country").equalsIgnoreCase(field(o, "country"))) continue;
            if (r.param("continent") != null && !r.param("continent").equalsIgnoreCase(field(o, "continent"))) continue;
            shown.add(o);
        }
        int page = r.param("page") != null ? Integer.parseInt(r.param("page")) : 1;
        int perPage = r.param("per_page") != null ? Integer.parseInt(r.param("per_page")) : 20;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(shown.size(), page * perPage); i++) items.add(shown.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("items", items);
        out.addProperty("has_more", shown.size() > page * perPage);
        return Response.json(out);
    }
}
