package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the launcher's map servers: the map list (api.maps.example/api/maps_proxy.php, the maps of
 * data/launcher/maps/maps.json, each with the size of its file) and the file hosts the downloaders fetch from (maps
 * and POI files on maps-cdn.example and the legacy list's mapstore.example/maps/topo/, routing segments on
 * cdn.example/routing/, speed-camera GPX files on downloads.example), each file served by its name from
 * data/launcher/maps/, with its Last-Modified time and from the byte a Range asks for.
 */
public final class LauncherMapFiles implements Service {

    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        server.on("api.maps.example", "/api/maps_proxy.php", r -> {
            String text = server.data("launcher/maps/maps.json");
            if (text == null) return null;
            JsonArray out = new JsonArray();
            for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                JsonObject map = e.getAsJsonObject().deepCopy();
                File f = file(map.get("url").getAsString());
                map.addProperty("filesize", f.isFile() ? String.valueOf(f.length()) : "null");
                out.add(map);
            }
            return Response.json(out);
        });
        server.on(new String[] {"maps-cdn.example", "mapstore.example", "cdn.example", "downloads.example"}, "/", this::file);
    }

    private File file(String path) {
        return new File(server.dataFolder, "launcher/maps/" + new File(path).getName());
    }

    private Response file(Request r) {
        File f = file(r.path);
        if (!f.isFile()) return null;
        byte[] all;
        try {
            all = Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String range = r.header("Range");
        long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        if (from > all.length) return new Response(416, "application/octet-stream", null);
        Response out = from > 0
                ? new Response(206, "application/octet-stream", Arrays.copyOfRange(all, (int) from, all.length))
                        .header("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length)
                : Response.bytes("application/octet-stream", all);
        return out.header("Last-Modified", http.format(new Date(f.lastModified()))).header("Accept-Ranges", "bytes");
    }
}
