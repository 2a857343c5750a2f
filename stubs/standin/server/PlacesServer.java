package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the place services over the places of data/places/places.json: the Places text search
 * (places.googleapis.com/v1/places:searchText: the places whose name and address hold every word of textQuery,
 * nearest the locationBias circle's centre first) and the reverse geocoder (geocode.example/api/reverse_geocode.php:
 * the address of the place nearest the point).
 */
public final class PlacesServer implements Service {

    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        server.on("places.googleapis.com", "/v1/places:searchText", this::searchText);
        server.on("geocode.example", "/api/reverse_geocode.php", this::reverse);
    }

    private List<JsonObject> places() {
        List<JsonObject> places = new ArrayList<>();
        String text = server.data("places/places.json");
        if (text != null) for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) places.add(e.getAsJsonObject());
        return places;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private Response searchText(Request r) {
        if (r.header("x-goog-api-key") == null) return Response.json(403, "{\"error\":{\"code\":403,\"status\":\"PERMISSION_DENIED\"}}");
        JsonObject body = r.json();
        if (!body.has("textQuery")) return Response.json(400, "{\"error\":{\"code\":400,\"status\":\"INVALID_ARGUMENT\"}}");
        String[] words = fold(body.get("textQuery").getAsString()).split("[^\\p{L}\\p{N}]+");
        double lat = 0, lon = 0;
        if (body.has("locationBias")) {
            JsonObject center = body.getAsJsonObject("locationBias").getAsJsonObject("circle").getAsJsonObject("center");
            lat = center.get("latitude").getAsDouble();
            lon = center.get("longitude").getAsDouble();
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : places()) {
            String hay = fold(p.get("name").getAsString() + " " + p.get("address").getAsString());
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !hay.contains(w)) all = false;
            if (all) hits.add(p);
        }
        double bLat = lat, bLon = lon;
        hits.sort(Comparator.comparingDouble(p -> WeatherServer.distanceKm(bLat, bLon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble())));
        JsonArray out = new JsonArray();
        for (JsonObject p : hits) {
            JsonObject place = new JsonObject();
            place.addProperty("id", p.get("id").getAsString());
            JsonObject name = new JsonObject();
            name.addProperty("text", p.get("name").getAsString());
            place.add("displayName", name);
            place.addProperty("formattedAddress", p.get("address").getAsString());
            JsonObject location = new JsonObject();
            location.addProperty("latitude", p.get("lat").getAsDouble());
            location.addProperty("longitude", p.get("lon").getAsDouble());
            place.add("location", location);
            place.add("types", p.get("types"));
            out.add(place);
        }
        JsonObject answer = new JsonObject();
        if (out.size() > 0) answer.add("places", out);
        return Response.json(answer);
    }

    private Response reverse(Request r) {
        if (r.param("lat") == null || r.param("lon") == null) return Response.json(400, "{\"error\":\"lat and lon needed\"}");
        double lat = Double.parseDouble(r.param("lat"));
        double lon = Double.parseDouble(r.param("lon"));
        JsonObject nearest = null;
        for (JsonObject p : places()) {
            if (nearest == null || WeatherServer.distanceKm(lat, lon, p.get("lat").getAsDouble(), p.get("lon").getAsDouble())
                    < WeatherServer.distanceKm(lat, lon, nearest.get("lat").getAsDouble(), nearest.get("lon").getAsDouble())) nearest = p;
        }
        if (nearest == null) return Response.json("{\"error\":\"Unable to geocode\"}");
        JsonObject address = new JsonObject();
        address.addProperty("country", nearest.get("country").getAsString());
        address.addProperty("country_code", nearest.get("country_code").getAsString());
        address.addProperty("state", nearest.get("state").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("display_name", nearest.get("address").getAsString());
        answer.add("address", address);
        return Response.json(answer);
    }
}
