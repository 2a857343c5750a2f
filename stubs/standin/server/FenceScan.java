package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the route planner's barrier scan (scan_route_fences.php): the posted stretches (lists of [lat, lon])
 * are checked against the barriers of data/routing/barriers.json. A fence line that a stretch's segment cuts gives a
 * crossing at the cut ("via":"line"); a gate point within 25 m of a stretch gives one at the gate ("via":"opening").
 */
public final class FenceScan implements Service {

    private static final double GATE_METRES = 25;
    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        server.on(new String[] {"hub.routeplanner.example", "api.routing-backend.example"}, "/planner/scan_route_fences.php", this::scan);
    }

    private Response scan(Request r) {
        JsonObject body = r.json();
        JsonObject answer = new JsonObject();
        if (!body.has("stretches")) {
            answer.addProperty("success", false);
            answer.addProperty("error", "stretches missing");
            return Response.json(400, answer);
        }
        String text = server.data("routing/barriers.json");
        JsonArray barriers = text != null ? JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("barriers") : new JsonArray();
        JsonArray crossings = new JsonArray();
        for (JsonElement s : body.getAsJsonArray("stretches")) {
            JsonArray pts = s.getAsJsonArray();
            for (JsonElement b : barriers) {
                JsonObject barrier = b.getAsJsonObject();
                for (int i = 1; i < pts.size(); i++) {
                    double[] a = point(pts.get(i - 1)), c = point(pts.get(i));
                    double[] hit = null;
                    String via = "line";
                    if (barrier.has("line")) {
                        hit = cut(a, c, point(barrier.getAsJsonArray("line").get(0)), point(barrier.getAsJsonArray("line").get(1)));
                    } else if (near(a, c, point(barrier.get("point")))) {
                        hit = point(barrier.get("point"));
                        via = "opening";
                    }
                    if (hit == null) continue;
                    JsonObject crossing = new JsonObject();
                    crossing.addProperty("lat", hit[0]);
                    crossing.addProperty("lon", hit[1]);
                    crossing.addProperty("barrier", barrier.get("barrier").getAsString());
                    crossing.addProperty("via", via);
                    crossings.add(crossing);
                    break;
                }
            }
        }
        answer.addProperty("success", true);
        answer.add("crossings", crossings);
        return Response.json(answer);
    }

    private static double[] point(JsonElement e) {
        return new double[] {e.getAsJsonArray().get(0).getAsDouble(), e.getAsJsonArray().get(1).getAsDouble()};
    }

    /** Where segment a-b cuts segment c-d (plain lat/lon plane), or null. */
    private static double[] cut(double[] a, double[] b, double[] c, double[] d) {
        double den = (b[0] - a[0]) * (d[1] - c[1]) - (b[1] - a[1]) * (d[0] - c[0]);
        if (den == 0) return null;
        double t = ((c[0] - a[0]) * (d[1] - c[1]) - (c[1] - a[1]) * (d[0] - c[0])) / den;
        double u = ((c[0] - a[0]) * (b[1] - a[1]) - (c[1] - a[1]) * (b[0] - a[0])) / den;
        if (t < 0 || t > 1 || u < 0 || u > 1) return null;
        return new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
    }

    /** Whether p lies within GATE_METRES of segment a-b. */
    private static boolean near(double[] a, double[] b, double[] p) {
        double k = Math.cos(Math.toRadians(p[0]));
        double ax = a[1] * k, ay = a[0], bx = b[1] * k, by = b[0], px = p[1] * k, py = p[0];
        double len = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * (bx - ax) + (py - ay) * (by - ay)) / len));
        double dx = ax + t * (bx - ax) - px, dy = ay + t * (by - ay) - py;
        return Math.sqrt(dx * dx + dy * dy) * 111_320 <= GATE_METRES;
    }
}
