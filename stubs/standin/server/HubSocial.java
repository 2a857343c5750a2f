package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the v4 hub's rider-to-rider services on the hub's API hosts: reports of content (/report), blocking
 * and following riders (/users/{id}/block, /users/{id}/follow) and a rider's public profile (/users/{id}). A report
 * is kept with its reason; a block or follow is kept for the rider who sent it and counted on the profile.
 */
public final class HubSocial implements Service {

    /** The reports received, each as sent with the reporter's id. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> following = new ConcurrentHashMap<>();
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/report", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            if (r.param("content_type") == null || r.param("content_id") == null || r.param("reason") == null)
                return HubAccounts.fail(422, "A report needs the content and a reason");
            JsonObject report = r.json();
            report.addProperty("reporter_id", a.id);
            reports.add(report);
            return Response.json("{\"success\":true,\"message\":\"Thanks, the report was sent to the moderators.\"}");
        });
        server.on(HubAccounts.API_HOSTS, "/api/ios/users/", this::users);
    }

    /** Whether rider blocked other. */
    public boolean blocks(String rider, String other) {
        return blocked.getOrDefault(rider, Set.of()).contains(other);
    }

    private Response users(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String[] parts = r.path.substring("/api/ios/users/".length()).split("/");
        String other = parts[0];
        String section = parts.length > 1 ? parts[1] : "";
        switch (section) {
            case "block":
                blocked.computeIfAbsent(a.id, k -> ConcurrentHashMap.newKeySet()).add(other);
                following.getOrDefault(a.id, Set.of()).remove(other);
                return Response.json("{\"success\":true}");
            case "follow":
                Set<String> mine = following.computeIfAbsent(a.id, k -> ConcurrentHashMap.newKeySet());
                if (r.method.equals("DELETE")) mine.remove(other);
                else mine.add(other);
                return Response.json("{\"success\":true,\"following\":" + mine.contains(other) + "}");
            case "":
                HubAccounts.Account rider = accounts.byId(other);
                if (rider == null) return HubAccounts.fail(404, "Rider not found");
                JsonObject profile = rider.json();
                profile.remove("email");
                int followers = 0;
                for (Set<String> f : following.values()) if (f.contains(other)) followers++;
                profile.addProperty("followers_count", followers);
                profile.addProperty("following_count", following.getOrDefault(other, Set.of()).size());
                profile.addProperty("is_following", following.getOrDefault(a.id, Set.of()).contains(other));
                return HubAccounts.ok("data", profile);
            default:
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                out.add("items", new JsonArray());
                out.addProperty("has_more", false);
                return Response.json(out);
        }
    }
}
