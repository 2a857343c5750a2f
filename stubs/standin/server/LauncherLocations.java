package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the launcher's places servers: My Locations sync (sync.example/api/locations_proxy.php: list, create,
 * update, delete, get, favorites_list), the HUB's curated locations (locations-proxy.example/api/
 * hub_locations_proxy.php, by the 1000 km grid cells the program asks for) and their images (images.example,
 * media.example). A place the rider saves is the one listed, changed and deleted afterwards, stamped with _modified
 * (epoch seconds); the signed-in rider is the group ride server's. The HUB's places come from
 * data/launcher/hub-locations.json, their images from data/launcher/hub-images/ (by file name).
 */
public final class LauncherLocations implements Service {

    private final Map<String, JsonObject> places = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> hub = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(0);
    private LauncherGroupRide accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(LauncherGroupRide.class);
        String text = server.data("launcher/hub-locations.json");
        if (text != null) for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("_id", "hub" + (hub.size() + 1));
            hub.put(p.get("_id").getAsString(), p);
        }
        server.on("sync.example", "/api/locations_proxy.php", this::sync);
        server.on("locations-proxy.example", "/api/hub_locations_proxy.php", r -> {
            String grid = r.param("grid");
            JsonArray out = new JsonArray();
            for (JsonObject p : hub.values()) {
                double[] at = latLon(p.get("coordinates").getAsString());
                if (grid == null || ("," + grid + ",").contains("," + cell(at[0], at[1]) + ",")) out.add(p);
            }
            return Response.json(out);
        });
        server.on(new String[] {"images.example", "media.example"}, "/", r -> {
            File f = new File(server.dataFolder, "launcher/hub-images/" + new File(r.path).getName());
            try {
                return f.isFile() ? Response.bytes(r.path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath())) : null;
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** The HUB's grid cell "row:column" of a point: rows 8.98 degrees tall, columns 1000 km wide at its latitude. */
    private static String cell(double lat, double lon) {
        double width = 1000.0 / (111.32 * Math.max(1e-6, Math.cos(Math.toRadians(lat))));
        return (int) Math.floor((lat + 90.0) / 8.983111749910169) + ":" + (int) Math.floor((lon + 180.0) / width);
    }

    private static double[] latLon(String coordinates) {
        String[] p = coordinates.split(",");
        return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private Response sync(Request r) {
        JsonObject me = accounts.rider(r);
        if (me == null) return Response.json(401, "{}");
        String owner = me.get("_id").getAsString();
        JsonObject data = r.json().has("data") ? r.json().getAsJsonObject("data") : new JsonObject();
        JsonArray out = new JsonArray();
        switch (String.valueOf(r.param("action"))) {
            case "list":
                for (JsonObject p : places.values()) if (owner.equals(p.get("owner").getAsString())) out.add(p);
                return Response.json(out);
            case "create":
                if (!owner.equals(data.has("owner") ? data.get("owner").getAsString() : "")) return Response.json(403, "{}");
                data.addProperty("_id", "loc" + ids.incrementAndGet());
                data.addProperty("_modified", System.currentTimeMillis() / 1000);
                places.put(data.get("_id").getAsString(), data);
                return Response.json(data);
            case "update":
                JsonObject old = data.has("_id") ? places.get(data.get("_id").getAsString()) : null;
                if (old == null || !owner.equals(old.get("owner").getAsString())) return null;
                data.addProperty("owner", owner);
                data.addProperty("_modified", System.currentTimeMillis() / 1000);
                places.put(data.get("_id").getAsString(), data);
                return Response.json(data);
            case "delete":
                JsonObject gone = places.get(String.valueOf(r.param("id")));
                if (gone == null || !owner.equals(gone.get("owner").getAsString())) return null;
                places.remove(gone.get("_id").getAsString());
                return Response.json("{\"success\":true}");
            case "get":
                String id = String.valueOf(r.param("id"));
                JsonObject p = hub.containsKey(id) ? hub.get(id) : places.get(id);
                return p != null ? Response.json(p) : null;
            case "favorites_list": // favorites are marked on the HUB's web page, which is not here
                return Response.json(out);
            default:
                return Response.json(400, "{}");
        }
    }
}
