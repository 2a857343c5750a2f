package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the v4 hub's signature-track server (api.example /api/signature-track-completion/ and -reports/, the
 * rider named by the X-User-Token header, a hub access token): an attempt sent (the GPS points ridden) is judged against
 * the catalogue track's GPX (data/hub/signature-tracks.json, its "gpx_id" a file of data/hub/gpx/): the track is
 * sampled every 50 m and a sample is covered when a point ridden is within 100 m of it. The rider's best coverage is
 * kept; the track is completed once it reaches the track's threshold (80 unless the catalogue says). Reports are kept.
 * The catalogue's detail (HubDirectory) reads the rider's completion and the track's riders here.
 */
public final class SignatureTracks implements Service {

    private static final Pattern POINT = Pattern.compile("<trkpt[^>]*?lat=\"([-0-9.]+)\"[^>]*?lon=\"([-0-9.]+)\"");
    /** Rider id + "|" + track id to {coverage_pct, best_coverage_pct, completed_at (s, 0: not yet)}. */
    private final Map<String, double[]> completions = new ConcurrentHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private StandIn server;
    private HubAccounts accounts;

    @Override
    public void register(StandIn server) {
        this.server = server;
        accounts = server.service(HubAccounts.class);
        server.on("api.example", "/api/signature-track-completion/", r -> signedIn(r, this::completion));
        server.on("api.example", "/api/signature-track-reports/", r -> signedIn(r, (a, req) -> {
            JsonObject report = req.json();
            report.addProperty("user_id", a.id);
            reports.add(report);
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.addProperty("report_id", "r" + reports.size());
            return Response.json(out);
        }));
    }

    private Response signedIn(Request r, java.util.function.BiFunction<HubAccounts.Account, Request, Response> then) {
        HubAccounts.Account a = accounts.user(r);
        return a != null ? then.apply(a, r) : HubAccounts.fail(401, "Sign-in expired");
    }

    /** The catalogue entry of a track id, or null. */
    private JsonObject track(String id) {
        String text = server.data("hub/signature-tracks.json");
        if (text != null) for (JsonElement e : JsonParser.parseString(text).getAsJsonArray())
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** The track's GPX resampled every 50 m (linear between its points). */
    private List<double[]> samples(JsonObject track) {
        List<double[]> out = new ArrayList<>();
        String gpx = track.has("gpx_id") ? server.service(HubGpx.class).content(track.get("gpx_id").getAsString()) : null;
        if (gpx == null) return out;
        Matcher m = POINT.matcher(gpx);
        double[] prev = null;
        double next = 0;
        double along = 0;
        while (m.find()) {
            double[] p = {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
            if (prev == null) {
                out.add(p);
                next = 50;
            } else {
                double len = HubPlaces.meters(prev[0], prev[1], p[0], p[1]);
                while (len > 0 && next <= along + len) {
                    double f = (next - along) / len;
                    out.add(new double[] {prev[0] + f * (p[0] - prev[0]), prev[1] + f * (p[1] - prev[1])});
                    next += 50;
                }
                along += len;
            }
            prev = p;
        }
        return out;
    }

    private Response completion(HubAccounts.Account a, Request r) {
        JsonObject body = r.json();
        String id = body.has("signature_track_id") ? body.get("signature_track_id").getAsString() : "";
        JsonObject track = track(id);
        if (track == null) return HubAccounts.fail(404, "Not available");
        List<double[]> ridden = new ArrayList<>();
        double km = 0;
        if (body.has("gps_track")) for (JsonElement e : body.getAsJsonArray("gps_track")) {
            JsonArray p = e.getAsJsonArray();
            if (p.size() < 2) continue;
            double[] fix = {p.get(0).getAsDouble(), p.get(1).getAsDouble()};
            if (!ridden.isEmpty()) km += HubPlaces.meters(ridden.get(ridden.size() - 1)[0], ridden.get(ridden.size() - 1)[1], fix[0], fix[1]) / 1000;
            ridden.add(fix);
        }
        List<double[]> samples = samples(track);
        int covered = 0;
        for (double[] s : samples)
            for (double[] p : ridden) if (HubPlaces.meters(s[0], s[1], p[0], p[1]) <= 100) { covered++; break; }
        double pct = samples.isEmpty() ? 0 : 100.0 * covered / samples.size();
        int threshold = track.has("threshold") ? track.get("threshold").getAsInt() : 80;
        double[] kept = completions.computeIfAbsent(a.id + "|" + id, k -> new double[3]);
        kept[0] = pct;
        kept[1] = Math.max(kept[1], pct);
        if (kept[2] == 0 && kept[1] >= threshold) kept[2] = System.currentTimeMillis() / 1000;
        JsonObject out = completionJson(kept);
        out.addProperty("success", true);
        out.addProperty("threshold", threshold);
        out.addProperty("rider_distance_km", km);
        out.addProperty("sample_count", samples.size());
        out.addProperty("covered_count", covered);
        return Response.json(out);
    }

    private static JsonObject completionJson(double[] kept) {
        JsonObject out = new JsonObject();
        out.addProperty("coverage_pct", kept[0]);
        out.addProperty("best_coverage_pct", kept[1]);
        out.addProperty("completed", kept[2] > 0);
        if (kept[2] > 0) out.addProperty("completed_at", (long) kept[2]);
        return out;
    }

    /** A catalogue entry's detail as the rider given reads it: with their completion and how many riders rode it. */
    JsonObject detail(JsonObject entry, HubAccounts.Account a) {
        JsonObject out = entry.deepCopy();
        String id = entry.get("id").getAsString();
        double[] mine = a != null ? completions.get(a.id + "|" + id) : null;
        if (mine != null) out.add("my_completion", completionJson(mine));
        JsonObject stats = new JsonObject();
        stats.addProperty("ridden_count", completions.keySet().stream().filter(k -> k.endsWith("|" + id)).count());
        out.add("stats", stats);
        return out;
    }
}
