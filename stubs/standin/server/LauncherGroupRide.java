package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the launcher's group ride server (app.ridegroup.example/api: dmd_connector.php sign-in,
 * account_register.php, logout.php, group_proxy.php, location_update.php, lora_relay.php, navigate-to.php) and its
 * group GPX store (api.tracksync.example/group_gpx/upload.php, delete.php and uploads/, also read from
 * api.ridegroup.example/group_gpx/uploads/). Riders and groups made on the web (riders, passwords, groups and their
 * members, a rider's last position) come from data/launcher/group-ride.json; an account registered here signs in,
 * a wrong password is refused, a token issued here is the one accepted, and each position or SOS a rider sends is the
 * one the group's members list shows. A group file uploaded is the one served, until it is deleted.
 */
public final class LauncherGroupRide implements Service {

    /** Email to account: "_id", "email", "displayname", "password"; a rider's last position too. */
    private final Map<String, JsonObject> riders = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> groups = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> groupFiles = new ConcurrentHashMap<>();
    private final Map<String, Long> groupFileTimes = new ConcurrentHashMap<>();

    @Override
    public void register(StandIn server) {
        String text = server.data("launcher/group-ride.json");
        JsonObject data = text != null ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        long now = System.currentTimeMillis();
        if (data.has("riders")) for (JsonElement e : data.getAsJsonArray("riders")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("_id", idOf(r.get("email").getAsString()));
            if (r.has("location")) r.addProperty("last_update", String.valueOf(now));
            riders.put(r.get("email").getAsString(), r);
        }
        if (data.has("groups")) for (JsonElement e : data.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            g.addProperty("_id", idOf("group:" + g.get("name").getAsString()));
            g.addProperty("owner", idOf(g.get("owner").getAsString()));
            groups.put(g.get("_id").getAsString(), g);
        }
        server.on("app.ridegroup.example", "/api/dmd_connector.php", this::signIn);
        server.on("app.ridegroup.example", "/api/account_register.php", this::registerAccount);
        server.on("app.ridegroup.example", "/api/logout.php", r -> {
            if (r.bearer() != null) tokens.remove(r.bearer());
            return Response.json("{}");
        });
        server.on("app.ridegroup.example", "/api/group_proxy.php", this::groups);
        server.on("app.ridegroup.example", "/api/location_update.php", this::position);
        server.on("app.ridegroup.example", "/api/lora_relay.php", this::position);
        server.on("app.ridegroup.example", "/api/navigate-to.php", r -> rider(r) == null ? Response.json(401, "{}")
                : Response.json("{\"success\":true,\"data\":{\"has_destination\":false}}"));
        server.on("api.tracksync.example", "/group_gpx/upload.php", r -> groupFile(r, true));
        server.on("api.tracksync.example", "/group_gpx/delete.php", r -> groupFile(r, false));
        server.on(new String[] {"api.tracksync.example", "api.ridegroup.example"}, "/group_gpx/uploads/", r -> {
            String name = r.path.substring(r.path.lastIndexOf('/') + 1);
            if (!groupFiles.containsKey(name)) return null;
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            return Response.bytes("application/gpx+xml", groupFiles.get(name))
                    .header("Last-Modified", http.format(new Date(groupFileTimes.get(name))));
        });
    }

    /** The signed-in rider of a request's bearer token, or null. */
    JsonObject rider(Request r) {
        String email = r.bearer() != null ? tokens.get(r.bearer()) : null;
        return email != null ? riders.get(email) : null;
    }

    static String idOf(String key) {
        return UUID.nameUUIDFromBytes(key.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 24);
    }

    private Response session(JsonObject rider) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, rider.get("email").getAsString());
        JsonObject out = new JsonObject();
        for (String k : new String[] {"_id", "email", "displayname"}) out.add(k, rider.get(k));
        out.addProperty("user_token", token);
        out.addProperty("email_verified", true);
        out.addProperty("bad_login_attempts", 0);
        return Response.json(out);
    }

    private Response signIn(Request r) {
        JsonObject rider = riders.get(String.valueOf(r.param("email")).toLowerCase(Locale.ROOT));
        if (rider == null || !rider.get("password").getAsString().equals(r.param("password"))) return Response.json(401, "{}");
        return session(rider);
    }

    private Response registerAccount(Request r) {
        String email = String.valueOf(r.param("email")).toLowerCase(Locale.ROOT);
        if (r.param("password") == null || r.param("password").isEmpty()) return Response.json(400, "{}");
        if (riders.containsKey(email)) return Response.json(409, "{}");
        JsonObject rider = new JsonObject();
        rider.addProperty("_id", idOf(email));
        rider.addProperty("email", email);
        rider.addProperty("displayname", r.param("displayname"));
        rider.addProperty("password", r.param("password"));
        riders.put(email, rider);
        return session(rider);
    }

    private Response groups(Request r) {
        JsonObject me = rider(r);
        if (me == null) return Response.json(401, "[]");
        String action = String.valueOf(r.param("action"));
        JsonArray out = new JsonArray();
        switch (action) {
            case "groupmembers":
                for (JsonObject g : groups.values()) if (members(g).contains(String.valueOf(r.param("email")).toLowerCase(Locale.ROOT))
                        && !g.get("owner").getAsString().equals(me.get("_id").getAsString())) {
                    JsonObject entry = new JsonObject();
                    entry.add("group_id", g.get("_id"));
                    out.add(entry);
                }
                return Response.json(out);
            case "mygroups":
                for (JsonObject g : groups.values()) if (g.get("owner").getAsString().equals(r.param("user_id"))) out.add(group(g));
                return Response.json(out);
            case "group":
                JsonObject g = groups.get(String.valueOf(r.param("group_id")));
                return g != null ? Response.json(group(g)) : null;
            case "members":
                JsonObject of = groups.get(String.valueOf(r.param("group_id")));
                if (of == null) return null;
                for (JsonObject rider : riders.values()) if (members(of).contains(rider.get("email").getAsString())) {
                    JsonObject m = rider.deepCopy();
                    m.remove("password");
                    m.remove("email");
                    out.add(m);
                }
                return Response.json(out);
            default:
                return Response.json(400, "[]");
        }
    }

    private static String members(JsonObject group) {
        return group.getAsJsonArray("members").toString().toLowerCase(Locale.ROOT);
    }

    private static JsonObject group(JsonObject g) {
        JsonObject out = g.deepCopy();
        out.remove("members");
        return out;
    }

    /** A rider's position, share state and SOS (or one relayed by LoRa for another rider), shown to the group. */
    private Response position(Request r) {
        JsonObject me = rider(r);
        if (me == null) return Response.json(401, "{}");
        JsonObject data = r.json().has("data") ? r.json().getAsJsonObject("data") : r.json();
        JsonObject target = me;
        if (data.has("_id") && !data.get("_id").getAsString().equals(me.get("_id").getAsString())) {
            target = null;
            for (JsonObject rider : riders.values()) if (rider.get("_id").getAsString().equals(data.get("_id").getAsString())) target = rider;
            if (target == null) return null;
        }
        for (String k : new String[] {"location", "speed", "share_location", "help", "last_update"}) {
            if (data.has(k)) target.addProperty(k, data.get(k).getAsString());
        }
        return Response.json("{}");
    }

    /** Upload (the file part, named by the uploaded_file header) or delete of a group's GPX; accepted as GOT_IT. */
    private Response groupFile(Request r, boolean upload) {
        String name = r.header("uploaded_file");
        Request.Part file = r.part("uploaded_file");
        if (name == null || name.contains("/") || file == null) return Response.text(400, "");
        if (upload && file.data.length > 0) {
            groupFiles.put(name, file.data);
            groupFileTimes.put(name, (System.currentTimeMillis() / 1000 + 1) * 1000);
        } else {
            groupFiles.remove(name);
            groupFileTimes.remove(name);
        }
        Response out = Response.text(200, "");
        out.reason = "GOT_IT";
        return out;
    }
}
