package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the launcher's GPX sync portal (portal.tracksite.example/api/gpx_proxy.php: list, get, shares_list,
 * update_visibility, update_share_visibility) and its file storage (files.mapstore.example/storage/users/{owner}/
 * gpx_files/{file}). The files a rider keeps on the portal (put there on its web page) are listed in
 * data/launcher/portal-gpx.json by owner email, their GPX in data/launcher/portal-gpx/; the signed-in rider is the one
 * of the group ride server's token (one account for both), and the show-on-map choice she sends is the one listed.
 */
public final class LauncherGpxPortal implements Service {

    /** File id to its record: "_id", "title", "file", "owner" (the rider's id), "show_on_map", ... */
    private final Map<String, JsonObject> files = new ConcurrentHashMap<>();
    private LauncherGroupRide accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(LauncherGroupRide.class);
        String text = server.data("launcher/portal-gpx.json");
        if (text != null) for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.addProperty("owner", LauncherGroupRide.idOf(f.get("owner").getAsString()));
            f.addProperty("_id", "gpx" + (files.size() + 1));
            files.put(f.get("_id").getAsString(), f);
        }
        server.on("portal.tracksite.example", "/api/gpx_proxy.php", this::proxy);
        server.on("files.mapstore.example", "/storage/users/", r -> {
            String[] p = r.path.split("/"); // "", storage, users, owner, gpx_files, file
            for (JsonObject f : files.values()) {
                if (p.length == 6 && f.get("owner").getAsString().equals(p[3]) && f.get("file").getAsString().equals(p[5])) {
                    String gpx = server.data("launcher/portal-gpx/" + p[5]);
                    return gpx != null ? Response.bytes("application/gpx+xml", gpx.getBytes(StandardCharsets.UTF_8)) : null;
                }
            }
            return null;
        });
    }

    private Response proxy(Request r) {
        JsonObject me = accounts.rider(r);
        if (me == null) return Response.json(401, "{}");
        String id = me.get("_id").getAsString();
        JsonArray out = new JsonArray();
        switch (String.valueOf(r.param("action"))) {
            case "list":
                for (JsonObject f : files.values()) if (f.get("owner").getAsString().equals(id)) out.add(f);
                return Response.json(out);
            case "shares_list": // no other rider shares a file with her here
                return Response.json(out);
            case "get":
                JsonObject f = files.get(String.valueOf(r.param("id")));
                return f != null && f.get("owner").getAsString().equals(id) ? Response.json(f) : null;
            case "update_visibility":
                JsonObject data = r.json().getAsJsonObject("data");
                JsonObject file = data != null ? files.get(data.get("_id").getAsString()) : null;
                if (file == null || !file.get("owner").getAsString().equals(id)) return null;
                file.add("show_on_map", data.get("show_on_map"));
                return Response.json("{\"success\":true}");
            default:
                return Response.json(400, "{}");
        }
    }
}
