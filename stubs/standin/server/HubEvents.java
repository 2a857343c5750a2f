package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the v4 hub's events (/api/ios/events, /events/{id}, /my-events, /event-attendance and /event-day on
 * the hub's API hosts). The events on offer, which no request of the program makes, are data/hub/events.json; each
 * gives its times relative to the stand-in's start ("start_offset_hours", "duration_hours"), so a sample event can
 * be on now; ended events are no longer listed. Attendance is computed: an event the rider joins counts them, is listed in their events and, while it
 * runs (a day either side), is their event day with its files (GPX files of data/hub/gpx/{file_id}.gpx).
 */
public final class HubEvents implements Service {

    private final long startedMs = System.currentTimeMillis();
    private final Map<String, Set<String>> going = new ConcurrentHashMap<>();
    private StandIn server;
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        this.server = server;
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/events", this::events);
        server.on(HubAccounts.API_HOSTS, "/api/ios/my-events", r -> {
            HubAccounts.Account a = accounts.user(r);
            if (a == null) return accounts.unauthorized(r);
            JsonArray items = new JsonArray();
            for (JsonObject e : events(a)) if (e.get("is_going").getAsBoolean()) items.add(e);
            return HubAccounts.ok("items", items);
        });
        server.on(HubAccounts.API_HOSTS, "/api/ios/event-attendance", this::attendance);
        server.on(HubAccounts.API_HOSTS, "/api/ios/event-day", this::eventDay);
    }

    /** The events on offer as the rider given sees them (null: signed out). */
    public List<JsonObject> offered(HubAccounts.Account a) {
        return events(a);
    }

    private List<JsonObject> events(HubAccounts.Account a) {
        List<JsonObject> out = new ArrayList<>();
        String text = server.data("hub/events.json");
        if (text == null) return out;
        for (JsonElement el : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject e = el.getAsJsonObject().deepCopy();
            long start = startedMs / 1000 + Math.round(e.has("start_offset_hours") ? e.get("start_offset_hours").getAsDouble() * 3600 : 0);
            long end = start + Math.round(e.has("duration_hours") ? e.get("duration_hours").getAsDouble() * 3600 : 8 * 3600);
            e.addProperty("start_ts", start);
            e.addProperty("end_ts", end);
            e.addProperty("start_date", Instant.ofEpochSecond(start).toString());
            if (e.has("live")) {
                // A live event's window: from an hour before its start to its end.
                long now = System.currentTimeMillis() / 1000;
                e.getAsJsonObject("live").addProperty("opens_ts", start - 3600);
                e.getAsJsonObject("live").addProperty("closes_ts", end);
                e.getAsJsonObject("live").addProperty("available", now >= start - 3600 && now <= end);
            }
            e.addProperty("end_date", Instant.ofEpochSecond(end).toString());
            Set<String> riders = going.getOrDefault(e.get("id").getAsString(), Set.of());
            e.addProperty("attendee_count", (e.has("attendee_count") ? e.get("attendee_count").getAsInt() : 0) + riders.size());
            e.addProperty("is_going", a != null && riders.contains(a.id));
            e.addProperty("is_mine", false);
            out.add(e);
        }
        return out;
    }

    private Response events(Request r) {
        HubAccounts.Account a = accounts.user(r);
        List<JsonObject> all = events(a);
        if (r.path.startsWith("/api/ios/events/")) {
            String id = r.path.substring("/api/ios/events/".length());
            for (JsonObject e : all) if (e.get("id").getAsString().equals(id)) return HubAccounts.ok("data", e);
            return HubAccounts.fail(404, "Event not found");
        }
        String search = r.param("search") != null ? r.param("search").trim().toLowerCase(Locale.ROOT) : "";
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject e : all) {
            // Events that have ended are no longer on offer.
            if (e.get("end_ts").getAsLong() < System.currentTimeMillis() / 1000) continue;
            if (!e.get("title").getAsString().toLowerCase(Locale.ROOT).contains(search)) continue;
            if (r.param("country") != null && !e.has("country")) continue;
            if (r.param("country") != null && !r.param("country").equalsIgnoreCase(e.get("country").getAsString())) continue;
            shown.add(e);
        }
        int page = r.param("page") != null ? Integer.parseInt(r.param("page")) : 1;
        int perPage = r.param("per_page") != null ? Integer.parseInt(r.param("per_page")) : 10;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(shown.size(), page * perPage); i++) items.add(shown.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("items", items);
        out.addProperty("has_more", shown.size() > page * perPage);
        return Response.json(out);
    }

    private Response attendance(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String id = String.valueOf(r.param("event_id"));
        JsonObject event = null;
        for (JsonObject e : events(a)) if (e.get("id").getAsString().equals(id)) event = e;
        if (event == null) return HubAccounts.fail(404, "Event not found");
        Set<String> riders = going.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        if ("toggle".equals(r.param("action")) && !riders.remove(a.id)) riders.add(a.id);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("attending", riders.contains(a.id));
        out.addProperty("count", event.get("attendee_count").getAsInt() - (event.get("is_going").getAsBoolean() ? 1 : 0)
                + (riders.contains(a.id) ? 1 : 0));
        return Response.json(out);
    }

    /** The events the rider joined that run within a day of now, with their files. */
    private Response eventDay(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        long now = System.currentTimeMillis() / 1000;
        JsonArray list = new JsonArray();
        for (JsonObject e : events(a)) {
            if (!e.get("is_going").getAsBoolean()) continue;
            if (e.get("start_ts").getAsLong() > now + 86400 || e.get("end_ts").getAsLong() < now - 86400) continue;
            if (!e.has("files")) e.add("files", new JsonArray());
            list.add(e);
        }
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("server_time_ms", System.currentTimeMillis());
        out.add("events", list);
        return Response.json(out);
    }
}
