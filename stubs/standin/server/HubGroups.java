package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the v4 hub's group rides (/api/ios/groups and /groups/{id} on the hub's API hosts) and the riders'
 * shared positions (/api/ios/location-update): a group a rider creates is the one that they change and invite to;
 * riders nearby are the other riders whose last shared position is within 5 km and 30 minutes; an invite goes to a
 * rider's account by id or email, and the rider accepting it (its id: the group's) joins; invite links are made, listed
 * and revoked, and a rider with a link's token joins its group (up to the link's max_uses). A rider heard over LoRa
 * and relayed by a member (app.hub.example /api/lora_relay.php) shows where relayed.
 * A group's drawings (/groups/{id}/drawings) are the ones its members save, each changed or deleted by who drew it.
 * The hub's own groups (data/hub/groups.json: a group with its invite links, no members yet) are joined by their links;
 * a group's poll gives its active track ("active_gpx_files", files of data/hub/gpx/) as the URLs of their content.
 */
public final class HubGroups implements Service {

    private final AtomicInteger ids = new AtomicInteger(0);
    private final AtomicInteger drawingIds = new AtomicInteger(40);
    private final Map<String, JsonObject> groups = new ConcurrentHashMap<>();
    /** Rider id to their last shared position {lat, lon, at (ms)}. */
    private final Map<String, double[]> positions = new ConcurrentHashMap<>();
    /** Group id to its LoRa key (base64, 256 bits). */
    private final Map<String, String> loraKeys = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        String shipped = server.data("hub/groups.json");
        if (shipped != null) for (var e : com.google.gson.JsonParser.parseString(shipped).getAsJsonArray()) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            g.add("members", new JsonArray());
            g.add("invites", new JsonArray());
            groups.put(g.get("id").getAsString(), g);
        }
        server.on(HubAccounts.API_HOSTS, "/api/ios/location-update", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            JsonObject body = r.json();
            JsonObject d = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : body;
            String[] at = d.has("location") ? d.get("location").getAsString().split(",") : new String[0];
            boolean share = !d.has("share_location") || d.get("share_location").getAsBoolean();
            boolean help = d.has("help") && d.get("help").getAsBoolean();
            if (at.length == 2) positions.put(a.id, new double[] {Double.parseDouble(at[0]), Double.parseDouble(at[1]),
                    System.currentTimeMillis(), share ? 1 : 0, help ? 1 : 0});
            return Response.json("{\"success\":true}");
        });
        server.on(HubAccounts.API_HOSTS, "/api/ios/groups", this::groups);
        // A rider heard over LoRa, relayed by a member of the same group: the position the group reads, unless newer is held.
        server.on("app.hub.example", "/api/lora_relay.php", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            JsonObject d = r.json();
            JsonObject g = group(r.param("group_id"));
            String rider = r.param("relay_user_id");
            if (g == null || !member(g, a.id) || !member(g, rider)) return HubAccounts.fail(403, "Not a member of this group");
            long at = d.has("position_epoch_ms") ? d.get("position_epoch_ms").getAsLong() : System.currentTimeMillis();
            double[] held = positions.get(rider);
            if (held == null || held[2] <= at) positions.put(rider, new double[] {d.get("lat").getAsDouble(),
                    d.get("lon").getAsDouble(), at, 1, d.has("needs_help") && d.get("needs_help").getAsBoolean() ? 1 : 0});
            return Response.json("{\"success\":true}");
        });
        // A group's LoRa key (api.trailnet.example /api/lora_key.php): made once a group, given to its members alone.
        server.on("api.trailnet.example", "/api/lora_key.php", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            JsonObject g = group(r.param("group_id"));
            if (g == null) return HubAccounts.fail(404, "group_not_found");
            if (!member(g, a.id)) return HubAccounts.fail(403, "not_member");
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.addProperty("key", loraKeys.computeIfAbsent(g.get("id").getAsString(), k -> {
                byte[] key = new byte[32];
                new java.security.SecureRandom().nextBytes(key);
                return java.util.Base64.getEncoder().encodeToString(key);
            }));
            out.addProperty("key_version", 1);
            return Response.json(out);
        });
    }

    private JsonObject group(String id) {
        return id != null ? groups.get(id) : null;
    }

    /** A group as riders get it: its fields and members. */
    private JsonObject create(HubAccounts.Account a, String id, String name) {
        JsonObject g = new JsonObject();
        g.addProperty("id", id);
        g.addProperty("name", name);
        g.addProperty("owner_id", a.id);
        JsonArray members = new JsonArray();
        JsonObject me = new JsonObject();
        me.addProperty("user_id", a.id);
        me.addProperty("name", a.name);
        me.addProperty("role", "owner");
        members.add(me);
        g.add("members", members);
        g.add("invites", new JsonArray());
        g.add("links", new JsonArray());
        groups.put(id, g);
        return g;
    }

    /** The rider added to the group's members. */
    private void join(JsonObject g, HubAccounts.Account a) {
        JsonObject joined = new JsonObject();
        joined.addProperty("user_id", a.id);
        joined.addProperty("name", a.name);
        joined.addProperty("role", "member");
        g.getAsJsonArray("members").add(joined);
    }

    private boolean member(JsonObject g, String userId) {
        for (var m : g.getAsJsonArray("members")) if (m.getAsJsonObject().get("user_id").getAsString().equals(userId)) return true;
        return false;
    }

    /** The group's drawings: listed (GET), saved, updated or deleted (POST with "action"). */
    private Response drawings(Request r, HubAccounts.Account a, JsonObject g) {
        if (!g.has("drawings")) g.add("drawings", new JsonArray());
        JsonArray all = g.getAsJsonArray("drawings");
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        if (r.method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (var e : all) {
                JsonObject d = e.getAsJsonObject().deepCopy();
                boolean mine = d.get("created_by").getAsString().equals(a.id);
                d.addProperty("can_edit", mine);
                d.addProperty("can_delete", mine || g.get("owner_id").getAsString().equals(a.id));
                list.add(d);
            }
            out.add("drawings", list);
            out.addProperty("can_create", true);
            return Response.json(out);
        }
        JsonObject body = r.json();
        String action = String.valueOf(r.param("action"));
        if (action.equals("save")) {
            JsonObject d = body.deepCopy();
            d.remove("action");
            d.addProperty("id", String.valueOf(drawingIds.incrementAndGet()));
            d.addProperty("group_id", g.get("id").getAsString());
            d.addProperty("created_by", a.id);
            all.add(d);
            out.add("drawing", d);
            return Response.json(out);
        }
        JsonObject held = null;
        for (var e : all) if (e.getAsJsonObject().get("id").getAsString().equals(r.param("drawing_id"))) held = e.getAsJsonObject();
        if (held == null) return HubAccounts.fail(404, "Drawing not found");
        boolean mine = held.get("created_by").getAsString().equals(a.id);
        if (action.equals("delete") && (mine || g.get("owner_id").getAsString().equals(a.id))) {
            all.remove(held);
            out.addProperty("message", "Drawing deleted");
            return Response.json(out);
        }
        if (!action.equals("update")) return HubAccounts.fail(400, "Unknown action " + action);
        if (!mine) return HubAccounts.fail(403, "Only who drew it can change it");
        for (String f : new String[] {"title", "description", "color", "icon", "drawing_data"}) if (body.has(f)) held.add(f, body.get(f));
        out.add("drawing", held);
        return Response.json(out);
    }

    private Response groups(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String rest = r.path.substring("/api/ios/groups".length());
        String id = rest.length() > 1 ? rest.substring(1).split("/")[0] : r.param("group_id");
        String action = r.param("action");
        JsonObject g = group(id);
        if ("create_group".equals(action)) {
            g = create(a, "g" + ids.incrementAndGet(), r.param("name"));
            if (r.param("description") != null) g.addProperty("description", r.param("description"));
            return HubAccounts.ok("group", g);
        }
        if ("accept_invite".equals(action)) {
            g = group(r.param("invite_id"));
            if (g == null || !g.getAsJsonArray("invites").remove(new com.google.gson.JsonPrimitive(a.id)))
                return HubAccounts.fail(404, "Invite not found");
            if (!member(g, a.id)) join(g, a);
            return Response.json("{\"success\":true,\"message\":\"Invite accepted\"}");
        }
        if ("join_invite_link".equals(action)) {
            // The group whose links hold the token: the rider joins it, unless already a member.
            for (JsonObject each : groups.values()) {
                for (var l : each.getAsJsonArray("links")) {
                    JsonObject link = l.getAsJsonObject();
                    if (!link.get("token").getAsString().equals(r.param("token"))) continue;
                    boolean already = member(each, a.id);
                    int uses = link.has("use_count") ? link.get("use_count").getAsInt() : 0;
                    if (!already && link.has("max_uses") && uses >= link.get("max_uses").getAsInt())
                        return HubAccounts.fail(410, "Invite link used up");
                    if (!already) {
                        join(each, a);
                        link.addProperty("use_count", uses + 1);
                    }
                    JsonObject out = new JsonObject();
                    out.addProperty("success", true);
                    out.addProperty("group_id", each.get("id").getAsString());
                    out.addProperty("group_name", each.get("name").getAsString());
                    out.addProperty("already_member", already);
                    return Response.json(out);
                }
            }
            return HubAccounts.fail(404, "Invite link not found");
        }
        if (g == null && id != null && r.path.startsWith("/api/ios/groups/")) return HubAccounts.fail(404, "Group not found");
        if (g == null) {
            JsonArray mine = new JsonArray(), owned = new JsonArray(), joined = new JsonArray();
            for (JsonObject each : groups.values()) if (member(each, a.id)) {
                mine.add(each);
                (each.get("owner_id").getAsString().equals(a.id) ? owned : joined).add(each);
            }
            // The same groups as the rider owns them and as a member of them (the group list of the LoRa keys' fetch).
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("groups", mine);
            out.add("owned_groups", owned);
            out.add("member_groups", joined);
            return Response.json(out);
        }
        if (!member(g, a.id)) return HubAccounts.fail(403, "Not a member of this group");
        if (rest.endsWith("/drawings")) return drawings(r, a, g);
        if (action == null) {
            // The group with its members where they last shared their position (those sharing it), for the group's map.
            JsonArray members = new JsonArray();
            for (var m : g.getAsJsonArray("members")) {
                JsonObject member = m.getAsJsonObject().deepCopy();
                double[] p = positions.get(member.get("user_id").getAsString());
                boolean sharing = p != null && p.length > 3 && p[3] == 1;
                member.addProperty("sharing_location", sharing);
                if (sharing) {
                    member.addProperty("lat", p[0]);
                    member.addProperty("lon", p[1]);
                    member.addProperty("position_epoch_ms", (long) p[2]);
                    member.addProperty("needs_help", p[4] == 1);
                }
                members.add(member);
            }
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("group", g);
            out.add("members", members);
            JsonArray track = new JsonArray();
            if (g.has("active_gpx_files"))
                for (var f : g.getAsJsonArray("active_gpx_files")) track.add("https://" + r.host + "/api/ios/gpx/" + f.getAsString() + "/content");
            out.add("active_gpx", track);
            return Response.json(out);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        switch (action) {
            case "update_group":
                for (String f : new String[] {"name", "description", "image_url"}) if (r.param(f) != null) g.addProperty(f, r.param(f));
                out.addProperty("message", "Group updated");
                out.add("group", g);
                return Response.json(out);
            case "list_nearby_invitees": {
                double lat = Double.parseDouble(r.param("lat")), lon = Double.parseDouble(r.param("lon"));
                JsonArray nearby = new JsonArray();
                for (Map.Entry<String, double[]> e : positions.entrySet()) {
                    double[] p = e.getValue();
                    if (e.getKey().equals(a.id) || member(g, e.getKey()) || System.currentTimeMillis() - p[2] > 30 * 60_000L) continue;
                    double d = HubPlaces.meters(lat, lon, p[0], p[1]);
                    if (d > 5000 || accounts.byId(e.getKey()) == null) continue;
                    JsonObject n = new JsonObject();
                    n.addProperty("user_id", e.getKey());
                    n.addProperty("name", accounts.byId(e.getKey()).name);
                    n.addProperty("distance_m", Math.round(d / 100) * 100);
                    nearby.add(n);
                }
                out.add("nearby", nearby);
                return Response.json(out);
            }
            case "invite_member": {
                HubAccounts.Account invitee = accounts.find(r.param("email") != null ? r.param("email") : r.param("user_id"));
                if (invitee == null) return HubAccounts.fail(404, "No rider with that id or email");
                g.getAsJsonArray("invites").add(invitee.id);
                out.addProperty("message", "Invite sent to " + invitee.name);
                return Response.json(out);
            }
            case "generate_invite_link": {
                JsonObject link = new JsonObject();
                String token = UUID.randomUUID().toString().substring(0, 8);
                link.addProperty("token", token);
                link.addProperty("share_url", "https://hub.navapp.example/api/group-join.php?t=" + token);
                if (r.param("expires_at") != null) link.addProperty("expires_at", Long.parseLong(r.param("expires_at")));
                if (r.param("max_uses") != null) link.addProperty("max_uses", Integer.parseInt(r.param("max_uses")));
                g.getAsJsonArray("links").add(link);
                out.add("link", link);
                return Response.json(out);
            }
            case "list_invite_links":
                out.add("links", g.getAsJsonArray("links"));
                return Response.json(out);
            case "revoke_invite_link": {
                JsonArray kept = new JsonArray();
                for (var l : g.getAsJsonArray("links"))
                    if (!l.getAsJsonObject().get("token").getAsString().equals(r.param("token"))) kept.add(l);
                g.add("links", kept);
                out.addProperty("message", "Invite link revoked");
                return Response.json(out);
            }
            default:
                return HubAccounts.fail(400, "Unknown action " + action);
        }
    }
}
