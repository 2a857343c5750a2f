package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the alert feeds the launcher reads: the GDACS global alert RSS (www.gdacs.org/xml/rss.xml, the file
 * data/launcher/alerts/gdacs-rss.xml, whose CAP polygons the program matches to the rider), ReliefWeb's disasters
 * (api.reliefweb.int/v2/disasters, from data/launcher/alerts/reliefweb-disasters.json, filtered by the status
 * conditions, sorted by date.created and cut to the limit that the request asks for) and NASA FIRMS' area CSV
 * (firms.modaps.eosdis.nasa.gov/api/area/csv/{key}/{source}/{west,south,east,north}/{days}: the rows of
 * data/launcher/firms/{source}.csv inside the box, the recent detections a user puts there).
 */
public final class LauncherAlerts implements Service {

    @Override
    public void register(StandIn server) {
        server.on("www.gdacs.org", "/xml/rss.xml", r -> {
            String rss = server.data("launcher/alerts/gdacs-rss.xml");
            return rss != null ? new Response(200, "application/rss+xml", rss.getBytes(StandardCharsets.UTF_8)) : null;
        });
        server.on("api.reliefweb.int", "/v2/disasters", r -> reliefWeb(server, r));
        server.on("firms.modaps.eosdis.nasa.gov", "/api/area/csv/", r -> {
            String[] p = r.path.split("/"); // "", api, area, csv, key, source, box, days
            if (p.length != 8 || p[4].isEmpty()) return Response.text(400, "Invalid MAP_KEY.");
            String csv = server.data("launcher/firms/" + p[5] + ".csv");
            if (csv == null) return Response.text(400, "Invalid source: " + p[5]);
            String[] box = p[6].split(",");
            double west = Double.parseDouble(box[0]), south = Double.parseDouble(box[1]);
            double east = Double.parseDouble(box[2]), north = Double.parseDouble(box[3]);
            String[] lines = csv.split("\\r?\\n");
            StringBuilder out = new StringBuilder(lines[0]).append('\n');
            for (int i = 1; i < lines.length; i++) {
                String[] cols = lines[i].split(",");
                if (cols.length < 2) continue;
                double lat = Double.parseDouble(cols[0]), lon = Double.parseDouble(cols[1]);
                if (lat >= south && lat <= north && lon >= west && lon <= east) out.append(lines[i]).append('\n');
            }
            return Response.text(200, out.toString());
        });
    }

    private static Response reliefWeb(StandIn server, Request r) {
        String text = server.data("launcher/alerts/reliefweb-disasters.json");
        if (text == null) return null;
        List<String> statuses = new ArrayList<>();
        int limit = 10;
        if (r.query != null) for (String pair : r.query.split("&")) {
            String[] kv = URLDecoder.decode(pair, StandardCharsets.UTF_8).split("=", 2);
            if (kv.length < 2) continue;
            if (kv[0].equals("limit")) limit = Integer.parseInt(kv[1]);
            if (kv[0].matches("filter\\[conditions]\\[\\d+]\\[value]")) statuses.add(kv[1]);
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("data")) {
            JsonObject item = e.getAsJsonObject();
            if (statuses.isEmpty() || statuses.contains(item.getAsJsonObject("fields").get("status").getAsString())) items.add(item);
        }
        items.sort(Comparator.comparing((JsonObject i) -> i.getAsJsonObject("fields").getAsJsonObject("date").get("created").getAsString()).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject i : items.subList(0, Math.min(limit, items.size()))) data.add(i);
        JsonObject out = new JsonObject();
        out.addProperty("count", data.size());
        out.add("data", data);
        return Response.json(out);
    }
}
