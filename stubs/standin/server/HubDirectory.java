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
 * the signature tracks and trail guides (/signature-tracks), the riding videos (/videos) and the roadbook catalogue (/roadbook-catalogue, with each
 * roadbook's file at /roadbook/{id}/content), on the hub's API hosts; a signature track's detail adds the rider's completion
 * and the track's stats (SignatureTracks). Each is a plain file of the data folder
 * (data/hub/services.json, signature-tracks.json, videos.json, roadbook-catalogue.json, roadbooks/{id}.gpx), listed a page at a
 * time and searched by title, country and continent. A catalogue roadbook a rider adds (/roadbook-catalogue/{id}/add)
 * is listed among their collected roadbooks (/roadbook?action=list_collected). A rider's PDF roadbooks
 * (data/hub/roadbook-pdfs.json under their account's email, each file data/hub/roadbooks/{id}.pdf at the entry's
 * "version") are listed among their own (/roadbook-pdf?action=list) and served to them at /roadbook-pdf/{id}/content.
 */
public final class HubDirectory implements Service {

    private StandIn server;
    private HubAccounts accounts;
    /** Per rider: the catalogue roadbooks added to their library (roadbook id to "live" or "copy"). */
    private final java.util.Map<String, java.util.Map<String, String>> collected = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void register(StandIn server) {
        this.server = server;
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/services", r -> directory(r, "services", "data"));
        server.on(HubAccounts.API_HOSTS, "/api/ios/signature-tracks", r -> directory(r, "signature-tracks", "data"));
        server.on(HubAccounts.API_HOSTS, "/api/ios/videos", r -> directory(r, "videos", "data"));
        server.on(HubAccounts.API_HOSTS, "/api/ios/roadbook-catalogue", r -> r.path.endsWith("/add") ? add(r)
                : directory(r, "roadbook-catalogue", "entry"));
        // The rider's roadbook library: own roadbooks (none that the program makes) and the collected catalogue ones.
        server.on(HubAccounts.API_HOSTS, "/api/ios/roadbook", r -> {
            if (!r.path.equals("/api/ios/roadbook")) return null;
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            JsonArray list = new JsonArray();
            if ("list_collected".equals(r.param("action")))
                for (JsonObject o : entries("roadbook-catalogue"))
                    if (collected.getOrDefault(a.id, java.util.Map.of()).containsKey(field(o, "roadbook_id"))) list.add(o);
            return HubAccounts.ok("roadbooks", list);
        });
        server.on(HubAccounts.API_HOSTS, "/api/ios/roadbook-pdf", this::pdfs);
        server.on(HubAccounts.API_HOSTS, "/api/ios/roadbook/", r -> {
            String[] parts = r.path.split("/");
            String gpx = parts.length == 6 && parts[5].equals("content") ? server.data("hub/roadbooks/" + parts[4] + ".gpx") : null;
            return gpx != null ? new Response(200, "application/gpx+xml", gpx.getBytes(StandardCharsets.UTF_8)) : null;
        });
    }

    /** /roadbook-pdf?action=list|list_collected: the rider's PDF roadbooks (collected: none); /roadbook-pdf/{id}/content: one. */
    private Response pdfs(Request r) throws java.io.IOException {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String[] parts = r.path.split("/");
        JsonArray list = new JsonArray();
        String text = server.data("hub/roadbook-pdfs.json");
        JsonElement own = text != null ? JsonParser.parseString(text).getAsJsonObject().get(a.email) : null;
        for (JsonElement e : own != null ? own.getAsJsonArray() : new JsonArray()) {
            JsonObject o = e.getAsJsonObject();
            java.io.File pdf = new java.io.File(server.dataFolder, "hub/roadbooks/" + field(o, "id") + ".pdf");
            if (!pdf.isFile()) continue;
            String version = o.has("version") ? field(o, "version") : "1";
            if (parts.length == 6 && parts[4].equals(field(o, "id")) && parts[5].equals("content"))
                return new Response(200, "application/pdf", java.nio.file.Files.readAllBytes(pdf.toPath())).header("X-File-Version", version);
            JsonObject book = new JsonObject();
            book.add("id", o.get("id"));
            book.add("title", o.get("title"));
            book.addProperty("size", pdf.length());
            book.addProperty("version", Long.parseLong(version));
            book.add("owner_name", o.get("owner_name"));
            list.add(book);
        }
        if (parts.length != 4) return null;
        return HubAccounts.ok("pdfs", "list".equals(r.param("action")) ? list : new JsonArray());
    }

    /** Adds a catalogue roadbook to the rider's library, as a live link or a copy; "already" when it was there. */
    private Response add(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String id = java.net.URLDecoder.decode(r.path.split("/")[4], StandardCharsets.UTF_8);
        boolean known = false;
        for (JsonObject o : entries("roadbook-catalogue")) known |= id.equals(field(o, "id")) || id.equals(field(o, "roadbook_id"));
        if (!known) return HubAccounts.fail(404, "Not found");
        String mode = "copy".equals(r.param("mode")) ? "copy" : "live";
        String before = collected.computeIfAbsent(a.id, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(id, mode);
        return Response.json("{\"success\":true,\"mode\":\"" + mode + "\",\"already\":" + (before != null) + "}");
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
                    return HubAccounts.ok(key, name.equals("signature-tracks")
                            ? server.service(SignatureTracks.class).detail(o, accounts.user(r)) : o);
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
