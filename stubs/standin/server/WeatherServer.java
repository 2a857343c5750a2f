package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Stand-in for the weather forecast service (weather.example/api/weather.php, hourly forecast by point in the
 * open-meteo layout that RouteWeatherService parses). The hourly series for the asked point, over forecast_days from
 * the current hour in the server's time zone, comes from data/weather/conditions.json: the conditions of the cell
 * whose radius holds the point, else the default.
 */
public final class WeatherServer implements Service {

    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        server.on("weather.example", "/api/weather.php", this::forecast);
    }

    private Response forecast(Request r) {
        String text = server.data("weather/conditions.json");
        if (text == null || r.param("latitude") == null || r.param("longitude") == null) return null;
        JsonObject data = JsonParser.parseString(text).getAsJsonObject();
        double lat = Double.parseDouble(r.param("latitude"));
        double lon = Double.parseDouble(r.param("longitude"));
        JsonObject here = data.getAsJsonObject("default");
        for (JsonElement e : data.getAsJsonArray("cells")) {
            JsonObject cell = e.getAsJsonObject();
            if (distanceKm(lat, lon, cell.get("lat").getAsDouble(), cell.get("lon").getAsDouble())
                    <= cell.get("radius_km").getAsDouble()) here = cell;
        }
        String days = r.param("forecast_days");
        int hours = 24 * (days != null ? Integer.parseInt(days) : 1);
        String[] variables = (r.param("hourly") != null ? r.param("hourly") : "temperature_2m,weather_code").split(",");
        JsonObject hourly = new JsonObject();
        JsonArray times = new JsonArray();
        LocalDateTime start = LocalDateTime.now(ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS);
        for (int h = 0; h < hours; h++) times.add(start.plusHours(h).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")));
        hourly.add("time", times);
        for (String v : variables) {
            if (!here.has(v)) continue;
            JsonArray values = new JsonArray();
            for (int h = 0; h < hours; h++) values.add(here.get(v));
            hourly.add(v, values);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("latitude", lat);
        answer.addProperty("longitude", lon);
        answer.addProperty("timezone", ZoneId.systemDefault().getId());
        answer.add("hourly", hourly);
        return Response.json(answer);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
