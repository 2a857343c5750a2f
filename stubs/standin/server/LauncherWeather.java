package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Stand-in for the METAR service the launcher takes its QNH from (aviationweather.gov/api/data/metar?ids=&format=
 * json|raw): the latest report of each station asked for, from the lines of data/launcher/weather/metar.txt (one
 * raw METAR a line, station first), as raw lines or as JSON records with their raw_text.
 */
public final class LauncherWeather implements Service {

    @Override
    public void register(StandIn server) {
        server.on("aviationweather.gov", "/api/data/metar", r -> {
            String text = server.data("launcher/weather/metar.txt");
            String ids = r.param("ids");
            if (text == null || ids == null) return Response.text(400, "");
            StringBuilder raw = new StringBuilder();
            JsonArray json = new JsonArray();
            for (String id : ids.toUpperCase(Locale.ROOT).split(",")) {
                for (String line : text.split("\\r?\\n")) {
                    if (!line.startsWith(id.trim() + " ")) continue;
                    raw.append(line).append('\n');
                    JsonObject report = new JsonObject();
                    report.addProperty("station_id", id.trim());
                    report.addProperty("raw_text", line);
                    json.add(report);
                    break;
                }
            }
            return "json".equals(r.param("format")) ? Response.json(json) : Response.text(200, raw.toString());
        });
    }
}
