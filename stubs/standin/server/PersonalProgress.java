package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the v4 personal progress server (sync.trailhub.example/api/personal-progress-sync/): the rides a
 * rider's devices send for a track ("sync": its key, hub GPX id, the GPS points ridden, time spent) are kept per
 * track; the hub works out the coverage itself, as the share of the hub GPX file's points within 40 m of a point
 * ridden, keeping the best, the time summed and the last position. "list" gives the rider's rows, "coverage" one
 * track's coverage with its covered and unridden stretches, "delete" forgets a row.
 */
public final class PersonalProgress implements Service {

    private static final Pattern POINT = Pattern.compile("<trkpt[^>]*?lat=\"([-0-9.]+)\"[^>]*?lon=\"([-0-9.]+)\"");
    private final Map<String, Map<String, JsonObject>> rows = new ConcurrentHashMap<>();
    private final Map<String, List<double[]>> ridden = new ConcurrentHashMap<>();
    private HubAccounts accounts;
    private HubGpx gpx;

    @Override
    public void register(StandIn server) {
        accounts = server.service(HubAccounts.class);
        gpx = server.service(HubGpx.class);
        server.on("sync.trailhub.example", "/api/personal-progress-sync", this::progress);
    }

    private static double[] point(JsonElement e) {
        if (e.isJsonArray() && e.getAsJsonArray().size() >= 2)
            return new double[] {e.getAsJsonArray().get(0).getAsDouble(), e.getAsJsonArray().get(1).getAsDouble()};
        if (e.isJsonObject() && e.getAsJsonObject().has("lat"))
            return new double[] {e.getAsJsonObject().get("lat").getAsDouble(), e.getAsJsonObject().get("lon").getAsDouble()};
        return null;
    }

    /** The track's points, each with whether it was ridden. */
    private List<Object[]> samples(JsonObject row, List<double[]> rides) {
        List<Object[]> out = new ArrayList<>();
        String file = row.has("hub_gpx_id") ? gpx.content(row.get("hub_gpx_id").getAsString()) : null;
        if (file == null) return out;
        Matcher m = POINT.matcher(file);
        while (m.find()) {
            double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
            boolean covered = false;
            for (double[] p : rides) if (HubPlaces.meters(lat, lon, p[0], p[1]) <= 40) { covered = true; break; }
            out.add(new Object[] {lat, lon, covered});
        }
        return out;
    }

    private Response progress(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        Map<String, JsonObject> mine = rows.computeIfAbsent(a.id, k -> new ConcurrentHashMap<>());
        JsonObject body = r.json();
        String action = String.valueOf(r.param("action"));
        String key = String.valueOf(r.param("file_key"));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        switch (action) {
            case "list": {
                JsonArray list = new JsonArray();
                mine.values().forEach(list::add);
                out.add("rows", list);
                return Response.json(out);
            }
            case "delete":
                mine.remove(key);
                ridden.remove(a.id + "|" + key);
                return Response.json(out);
            case "sync": {
                JsonObject row = mine.computeIfAbsent(key, k -> new JsonObject());
                row.addProperty("file_key", key);
                for (String f : new String[] {"hub_gpx_id", "file_name", "threshold"}) if (body.has(f)) row.add(f, body.get(f));
                long duration = (row.has("duration_s_accumulated") ? row.get("duration_s_accumulated").getAsLong() : 0)
                        + (body.has("duration_s_accumulated") ? body.get("duration_s_accumulated").getAsLong() : 0);
                row.addProperty("duration_s_accumulated", duration);
                if (body.has("first_captured_at") && (!row.has("first_captured_at")
                        || body.get("first_captured_at").getAsLong() < row.get("first_captured_at").getAsLong()))
                    row.add("first_captured_at", body.get("first_captured_at"));
                if (body.has("last_captured_at")) row.add("last_captured_at", body.get("last_captured_at"));
                List<double[]> rides = ridden.computeIfAbsent(a.id + "|" + key, k -> new ArrayList<>());
                double[] last = null;
                if (body.has("gps_track"))
                    for (JsonElement e : body.getAsJsonArray("gps_track")) {
                        double[] p = point(e);
                        if (p != null) rides.add(last = p);
                    }
                if (last != null) {
                    JsonObject pos = new JsonObject();
                    pos.addProperty("lat", last[0]);
                    pos.addProperty("lon", last[1]);
                    pos.addProperty("ts", row.has("last_captured_at") ? row.get("last_captured_at").getAsLong() : System.currentTimeMillis() / 1000);
                    row.add("last_position", pos);
                }
                List<Object[]> samples = samples(row, rides);
                int covered = 0;
                for (Object[] s : samples) if ((Boolean) s[2]) covered++;
                double pct = samples.isEmpty() ? 0 : Math.round(1000.0 * covered / samples.size()) / 10.0;
                row.addProperty("total_samples", samples.size());
                row.addProperty("covered_count", covered);
                row.addProperty("best_coverage_pct", Math.max(pct, row.has("best_coverage_pct") ? row.get("best_coverage_pct").getAsDouble() : 0));
                out.add("row", row);
                return Response.json(out);
            }
            case "coverage": {
                JsonObject row = mine.get(key);
                List<Object[]> samples = row != null ? samples(row, ridden.getOrDefault(a.id + "|" + key, List.of())) : List.of();
                int covered = 0;
                for (Object[] s : samples) if ((Boolean) s[2]) covered++;
                out.addProperty("has_coverage", !samples.isEmpty());
                out.addProperty("total_samples", samples.size());
                out.addProperty("covered_count", covered);
                for (int i = 0; i < samples.size(); i++) {
                    if ((Boolean) samples.get(i)[2]) continue;
                    JsonObject start = new JsonObject();
                    start.addProperty("lat", (Double) samples.get(i)[0]);
                    start.addProperty("lon", (Double) samples.get(i)[1]);
                    start.addProperty("pct", 100.0 * i / samples.size());
                    out.add("unridden_start", start);
                    break;
                }
                if (!"true".equals(r.param("summary_only"))) {
                    JsonObject segments = new JsonObject();
                    segments.add("covered", stretches(samples, true));
                    segments.add("uncovered", stretches(samples, false));
                    out.add("segments", segments);
                }
                return Response.json(out);
            }
            default:
                return HubAccounts.fail(400, "Unknown action " + action);
        }
    }

    /** The runs of consecutive samples that are (or are not) covered, each as [[lat, lon], ...] of two points or more. */
    private static JsonArray stretches(List<Object[]> samples, boolean covered) {
        JsonArray out = new JsonArray();
        JsonArray run = new JsonArray();
        for (Object[] s : samples) {
            if ((Boolean) s[2] == covered) {
                JsonArray p = new JsonArray();
                p.add((Double) s[0]);
                p.add((Double) s[1]);
                run.add(p);
            } else {
                if (run.size() >= 2) out.add(run);
                run = new JsonArray();
            }
        }
        if (run.size() >= 2) out.add(run);
        return out;
    }
}
