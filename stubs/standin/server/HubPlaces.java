package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the v4 hub's places service (/api/ios/my-locations, /favorite-locations, /locations,
 * /location-duplicate-check on the hub's API hosts, and the places' photos on places.example): a place the program
 * creates is the one that it lists, reads, changes, favours, pins on the map and deletes afterwards; each change
 * moves the rider's "locations" sync cursor on.
 */
public final class HubPlaces implements Service {

    private static final String PHOTOS = "places.example";
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** Place id to its record, as the program sent it, with "id", "user_id", "created_at" and "updated_at". */
    private final Map<String, JsonObject> places = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> favorites = new ConcurrentHashMap<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/my-locations", this::mine);
        server.on(HubAccounts.API_HOSTS, "/api/ios/favorite-locations", this::favorite);
        server.on(HubAccounts.API_HOSTS, "/api/ios/locations", this::directory);
        server.on(HubAccounts.API_HOSTS, "/api/ios/location-duplicate-check", this::nearby);
        server.on(PHOTOS, "/uploads/", r -> photos.containsKey(r.path) ? Response.bytes("image/jpeg", photos.get(r.path)) : null);
    }

    /** The place's record as the rider given sees it. */
    private JsonObject view(JsonObject place, String userId) {
        JsonObject o = place.deepCopy();
        String id = o.get("id").getAsString();
        o.addProperty("is_owned", o.get("user_id").getAsString().equals(userId));
        o.addProperty("is_favorite", favorites.getOrDefault(userId, Set.of()).contains(id));
        o.addProperty("is_public", o.has("public") && o.get("public").getAsBoolean());
        if (!o.has("show_on_map")) o.addProperty("show_on_map", true);
        return o;
    }

    private JsonArray list(String userId, boolean favouritesOnly, String search) {
        JsonArray out = new JsonArray();
        Set<String> fav = favorites.getOrDefault(userId, Set.of());
        for (JsonObject p : sorted()) {
            boolean mine = p.get("user_id").getAsString().equals(userId);
            if (favouritesOnly ? !fav.contains(p.get("id").getAsString()) : !mine) continue;
            if (search != null && !String.valueOf(p.get("title")).toLowerCase().contains(search.toLowerCase())) continue;
            out.add(view(p, userId));
        }
        return out;
    }

    private List<JsonObject> sorted() {
        List<JsonObject> all = new ArrayList<>(places.values());
        all.sort((a, b) -> Integer.compare(a.get("id").getAsInt(), b.get("id").getAsInt()));
        return all;
    }

    private Response mine(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        if (r.method.equals("GET")) {
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            if ("folders".equals(r.param("action"))) {
                out.add("folders", new JsonArray());
                out.add("placements", new JsonObject());
                return Response.json(out);
            }
            out.add("locations", list(a.id, "1".equals(r.param("show_favorites")), r.param("q")));
            if ("sync".equals(r.param("action"))) out.add("folders", new JsonArray());
            return Response.json(out);
        }
        String action = String.valueOf(r.param("action"));
        if (action.equals("create")) {
            JsonObject place = r.json();
            place.remove("action");
            String id = String.valueOf(ids.incrementAndGet());
            place.addProperty("id", id);
            place.addProperty("user_id", a.id);
            place.addProperty("owner_name", a.name);
            place.addProperty("created_at", HubAccounts.now());
            place.addProperty("updated_at", HubAccounts.now());
            places.put(id, place);
            a.changed("locations");
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            return HubAccounts.ok("data", data);
        }
        JsonObject place = places.get(String.valueOf(r.param("location_id")));
        if (place == null || !place.get("user_id").getAsString().equals(a.id)) return HubAccounts.fail(404, "Location not found");
        String id = place.get("id").getAsString();
        switch (action) {
            case "update":
                for (Map.Entry<String, JsonElement> e : r.json().entrySet())
                    if (!e.getKey().equals("action") && !e.getKey().equals("location_id")) place.add(e.getKey(), e.getValue());
                break;
            case "toggle_show_on_map":
                place.addProperty("show_on_map", Boolean.parseBoolean(r.param("show_on_map")));
                break;
            case "delete":
                places.remove(id);
                for (Set<String> f : favorites.values()) f.remove(id);
                break;
            case "upload_image": {
                Request.Part image = r.part("image");
                if (image == null) return HubAccounts.fail(422, "No image");
                String slot = r.param("slot") != null ? r.param("slot") : "1";
                String path = "/uploads/locations/" + id + "_" + slot + ".jpg";
                photos.put(path, image.data);
                String url = "https://" + PHOTOS + path;
                place.addProperty("image" + slot + "_url", url);
                JsonArray images = new JsonArray();
                for (int i = 1; i <= 6; i++) if (place.has("image" + i + "_url")) images.add(place.get("image" + i + "_url"));
                place.add("images", images);
                if ("1".equals(r.param("is_primary"))) place.addProperty("thumbnail", url);
                place.addProperty("updated_at", HubAccounts.now());
                a.changed("locations");
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                out.addProperty("image_url", url);
                return Response.json(out);
            }
            default:
                return HubAccounts.fail(400, "Unknown action");
        }
        place.addProperty("updated_at", HubAccounts.now());
        a.changed("locations");
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("public", place.has("public") && place.get("public").getAsBoolean());
        return HubAccounts.ok("data", data);
    }

    private Response favorite(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String id = String.valueOf(r.param("location_id"));
        if (!places.containsKey(id)) return HubAccounts.fail(404, "Location not found");
        Set<String> fav = favorites.computeIfAbsent(a.id, k -> ConcurrentHashMap.newKeySet());
        String action = String.valueOf(r.param("action"));
        if (action.equals("add")) fav.add(id);
        else if (action.equals("remove")) fav.remove(id);
        if (!action.equals("check")) a.changed("locations");
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("in_favorites", fav.contains(id));
        return Response.json(out);
    }

    /** /locations: the public places a page at a time; /locations/{id}: one place. */
    private Response directory(Request r) {
        HubAccounts.Account a = accounts.user(r);
        String userId = a != null ? a.id : "";
        if (r.path.startsWith("/api/ios/locations/")) {
            JsonObject place = places.get(r.path.substring("/api/ios/locations/".length()));
            if (place == null) return HubAccounts.fail(404, "Location not found");
            return HubAccounts.ok("data", view(place, userId));
        }
        int page = r.param("page") != null ? Integer.parseInt(r.param("page")) : 1;
        int perPage = r.param("per_page") != null ? Integer.parseInt(r.param("per_page")) : 20;
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject p : sorted()) {
            if (!p.has("public") || !p.get("public").getAsBoolean()) continue;
            if (r.param("search") != null && !String.valueOf(p.get("title")).toLowerCase().contains(r.param("search").toLowerCase())) continue;
            shown.add(p);
        }
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(shown.size(), page * perPage); i++) items.add(view(shown.get(i), userId));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("items", items);
        out.addProperty("has_more", shown.size() > page * perPage);
        return Response.json(out);
    }

    /** The places within a kilometre of lat/lng (but the one excluded), nearest first. */
    private Response nearby(Request r) {
        double lat = Double.parseDouble(r.param("lat"));
        double lng = Double.parseDouble(r.param("lng"));
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject p : sorted()) {
            if (p.get("id").getAsString().equals(r.param("exclude")) || !p.has("latitude")) continue;
            double d = meters(lat, lng, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
            if (d > 1000) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", p.get("id").getAsString());
            o.add("title", p.get("title"));
            o.addProperty("distance_m", Math.round(d));
            near.add(o);
        }
        near.sort((x, y) -> Long.compare(x.get("distance_m").getAsLong(), y.get("distance_m").getAsLong()));
        JsonArray out = new JsonArray();
        near.forEach(out::add);
        return HubAccounts.ok("nearby", out);
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
