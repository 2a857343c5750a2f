package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the v4 hub's GeoPDF map list (app.trailservice.example/api/geopdf-maps.php): the maps a rider puts on
 * the hub's web page, which no request of the program makes, are the file data/hub/geopdf-maps.json (each with its
 * 24-digit hex "id", "name", "enabled" per app and "bytes"); a map's PDF (?id=..&content=1) is data/hub/geopdf/{id}.pdf.
 * Signed-in riders only.
 */
public final class HubGeoPdf implements Service {

    @Override
    public void register(StandIn server) {
        HubAccounts accounts = server.service(HubAccounts.class);
        server.on("app.trailservice.example", "/api/geopdf-maps.php", r -> {
            if (accounts.user(r) == null) return accounts.unauthorized(r);
            String id = r.param("id");
            if (id != null) {
                File pdf = new File(server.dataFolder, "hub/geopdf/" + id.replaceAll("[^a-f0-9]", "") + ".pdf");
                return pdf.isFile() ? Response.bytes("application/pdf", Files.readAllBytes(pdf.toPath())) : HubAccounts.fail(404, "No such map");
            }
            String list = server.data("hub/geopdf-maps.json");
            JsonArray maps = new JsonArray();
            if (list != null) for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) maps.add(e);
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("maps", maps);
            return Response.json(out);
        });
    }
}
