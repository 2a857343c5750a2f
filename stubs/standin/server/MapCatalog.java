package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the offline map servers: the catalog (catalog.example/api/maps_catalog.php) lists the .map files of
 * the data folder's maps/<continent>/ with the .poi beside each (size, MD5 checksum, the date in the map's own
 * header); the download token services (download_token.php) issue tokens; the map hosts serve those files under
 * /New/ and the routing segment files of data/routing under /routing/, only to a request signed with an issued token
 * (dmdt), as the gated mirror does. The routing manifest lists those segment files; download reports are kept.
 */
public final class MapCatalog implements Service {

    static final String MAP_HOST = "free-maps.mapsvendor.example";
    private static final String[] DOWNLOAD_HOSTS = {MAP_HOST, "downloads.mirror.example"};
    private static final long TOKEN_TTL_S = 3600;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private File maps;
    private File routing;

    @Override
    public void register(StandIn server) {
        maps = new File(server.dataFolder, "maps");
        routing = new File(server.dataFolder, "routing");
        server.on("catalog.example", "/api/maps_catalog.php", r -> Response.json(catalog()));
        server.on(new String[] {"app.mapsvendor.example", "tokens.service.example"}, "/api/download_token.php", this::token);
        server.on(DOWNLOAD_HOSTS, "/New/", r -> download(r, maps, "/New/"));
        server.on(DOWNLOAD_HOSTS, "/routing/", r -> download(r, routing, "/routing/"));
        server.on("app.example", "/routing/manifest.json", r -> Response.json(manifest()));
        server.on("reports.example", "/api/download-report.php", this::report);
    }

    /** Download reports kept as sent (a JSON object, or {"reports":[...]} for a batch). */
    public final List<com.google.gson.JsonObject> reports = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Response report(Request r) {
        com.google.gson.JsonObject json = r.json();
        if (json.size() == 0) return Response.json(400, "{\"ok\":false,\"error\":\"empty report\"}");
        reports.add(json);
        return Response.json("{\"ok\":true}");
    }

    /** The routing manifest: the segment files of data/routing, served from the routing data server, and its
     *  lookups.dat (size and MD5) when the folder holds one. */
    private Map<String, Object> manifest() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        List<String> rd5 = new ArrayList<>();
        File[] files = routing.listFiles((d, n) -> n.endsWith(".rd5"));
        if (files != null) for (File f : files) rd5.add(f.getName());
        java.util.Collections.sort(rd5);
        m.put("rd5_files", rd5);
        m.put("rd5_base_url", "https://tiles.example/routing/");
        m.put("engine_min", "1.7.8");
        File lookups = new File(routing, "lookups.dat");
        if (lookups.isFile()) {
            Map<String, Object> info = fileInfo(routing, lookups);
            m.put("lookups_version", 10);
            m.put("lookups_url", "https://tiles.example/routing/lookups.dat");
            m.put("lookups_md5", info.get("checksum"));
            m.put("lookups_size", lookups.length());
        }
        return m;
    }

    private Response token(Request r) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("token", token);
        answer.put("ttl", TOKEN_TTL_S);
        return Response.json(answer);
    }

    private Response download(Request r, File folder, String prefix) throws IOException {
        if (r.param("dmdt") == null || !tokens.contains(r.param("dmdt"))) return Response.text(403, "download token missing or unknown");
        File f = new File(folder, r.path.substring(prefix.length())).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(folder.getCanonicalPath())) return null;
        return Response.bytes("application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private List<Map<String, Object>> catalog() throws Exception {
        List<Map<String, Object>> entries = new ArrayList<>();
        File[] continents = maps.listFiles(File::isDirectory);
        if (continents == null) return entries;
        for (File continent : continents) {
            File[] files = continent.listFiles((d, n) -> n.endsWith(".map"));
            if (files == null) continue;
            for (File map : files) {
                String base = map.getName().substring(0, map.getName().length() - 4);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", continent.getName() + "-" + base);
                entry.put("country", Character.toUpperCase(base.charAt(0)) + base.substring(1).replace('_', ' '));
                entry.put("continent", Character.toUpperCase(continent.getName().charAt(0)) + continent.getName().substring(1));
                entry.put("path", "");
                entry.put("date", headerDate(map));
                entry.put("filesize", String.valueOf(map.length()));
                Map<String, Object> files2 = new LinkedHashMap<>();
                files2.put("map", fileInfo(continent, map));
                File poi = new File(continent, base + ".poi");
                if (poi.isFile()) files2.put("poi", fileInfo(continent, poi));
                entry.put("files", files2);
                entries.add(entry);
            }
        }
        return entries;
    }

    private static Map<String, Object> fileInfo(File continent, File f) throws Exception {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("url", "https://" + MAP_HOST + "/New/" + continent.getName() + "/" + f.getName());
        info.put("size", f.length());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) md5.append(String.format("%02x", b));
        info.put("checksum", md5.toString());
        return info;
    }

    /** The creation date that a mapsforge file's header holds (after the magic, header size, version and file size). */
    private static String headerDate(File map) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(map, "r")) {
            in.seek(36);
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            return day.format(new Date(in.readLong()));
        }
    }
}
