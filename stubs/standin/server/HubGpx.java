package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the v4 hub's GPX library (/api/ios/my-gpx, /gpx/{id}, /gpx/{id}/content, /gpx, /gpx-collection and
 * /gpx-keyword-check on the hub's API hosts): a GPX file the program uploads is the one that it lists (by folder and
 * search), downloads, replaces, changes (colour, details, show on map, folder), shares by link, collects and deletes
 * afterwards, its counts and first point read from the file itself. The words a title or description is warned for
 * are the lines of data/hub/flagged-words.txt. Each change moves the rider's "gpx" sync cursor on.
 */
public final class HubGpx implements Service {

    /** The count in the GPX ids minted: the hub names its files with content ids (24 lowercase hex). */
    private final AtomicInteger ids = new AtomicInteger(2000);
    private final AtomicInteger folderIds = new AtomicInteger(0);
    /** GPX id to its record ("id", "user_id", "title", "folder_id", counts, ...); the file itself in content. */
    private final Map<String, JsonObject> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> content = new ConcurrentHashMap<>();
    private final Map<Integer, JsonObject> folders = new ConcurrentHashMap<>();
    /** Share link token to its record (with "gpx_id"). */
    private final Map<String, JsonObject> links = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> collections = new ConcurrentHashMap<>();
    private final Map<String, Boolean> indexConsent = new ConcurrentHashMap<>();
    /** Attachment id to its record ("id", "user_id", "kind", "name", "target_type", "target_id", ...); bytes apart. */
    private final Map<String, JsonObject> attachments = new ConcurrentHashMap<>();
    private final Map<String, byte[]> attachmentBytes = new ConcurrentHashMap<>();
    private final AtomicInteger attachmentIds = new AtomicInteger(0);
    private HubAccounts accounts;
    private StandIn server;

    @Override
    public void register(StandIn server) {
        this.server = server;
        accounts = server.service(HubAccounts.class);
        server.on(HubAccounts.API_HOSTS, "/api/ios/my-gpx", this::library);
        server.on(HubAccounts.API_HOSTS, "/api/ios/gpx", this::gpx);
        server.on(HubAccounts.API_HOSTS, "/api/ios/gpx-collection", this::collection);
        server.on(HubAccounts.API_HOSTS, "/api/ios/gpx-keyword-check", this::keywords);
        server.on(HubAccounts.API_HOSTS, "/api/ios/gpx-attachment/", r -> {
            String id = r.path.split("/")[4];
            return attachmentBytes.containsKey(id) ? Response.bytes(str(attachments.get(id), "mime"), attachmentBytes.get(id)) : null;
        });
        // The signature catalogue's GPX files (data/hub/signature-tracks.json): the hub's own, which any rider reads
        // and collects, each row naming its signature track.
        String catalogue = server.data("hub/signature-tracks.json");
        if (catalogue != null) for (JsonElement e : com.google.gson.JsonParser.parseString(catalogue).getAsJsonArray()) {
            JsonObject track = e.getAsJsonObject();
            String id = str(track, "gpx_id"), gpx = content(id);
            if (gpx == null) continue;
            JsonObject file = new JsonObject();
            file.addProperty("id", id);
            file.addProperty("title", str(track, "title"));
            file.addProperty("owner_name", str(track, "owner_name"));
            file.addProperty("show_on_map", true);
            file.addProperty("signature_track_id", str(track, "id"));
            content.put(id, gpx.getBytes(StandardCharsets.UTF_8));
            read(file, gpx, null);
            files.put(id, file);
        }
    }

    /** The record of a GPX file in the library ("title", "user_id", ...), or null. */
    public JsonObject file(String id) {
        return id != null ? files.get(id) : null;
    }

    /** The GPX file of a hub id (uploaded, or one of the hub's own in the data folder), or null. */
    public String content(String id) {
        byte[] data = id != null ? content.get(id) : null;
        if (data != null) return new String(data, StandardCharsets.UTF_8);
        return id != null ? server.data("hub/gpx/" + id.replaceAll("[^A-Za-z0-9_-]", "") + ".gpx") : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private boolean owns(HubAccounts.Account a, JsonObject record) {
        return record != null && a.id.equals(str(record, "user_id"));
    }

    private Response library(Request r) throws Exception {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String action = r.param("action");
        if (r.method.equals("GET") && action == null) return listing(a, r.param("folder_id"), r.param("search"));
        if (action == null) return HubAccounts.fail(400, "No action");
        JsonObject body = r.json();
        JsonObject file = files.get(String.valueOf(r.param("gpx_id")));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        switch (action) {
            case "upload":
            case "replace_file": {
                Request.Part part = r.part("gpx_file");
                if (part == null) return HubAccounts.fail(422, "No GPX file");
                if (action.equals("replace_file") && !owns(a, file)) return HubAccounts.fail(404, "GPX not found");
                if (action.equals("upload")) {
                    file = new JsonObject();
                    file.addProperty("id", String.format("64b0feed%016x", ids.incrementAndGet()));
                    file.addProperty("user_id", a.id);
                    file.addProperty("owner_id", a.id);
                    file.addProperty("owner_name", a.name);
                    file.addProperty("show_on_map", true);
                    file.addProperty("is_public", false);
                    file.addProperty("created_at", HubAccounts.now());
                    String folder = r.param("folder_id");
                    if (folder != null) file.addProperty("folder_id", Integer.parseInt(folder));
                    else file.add("folder_id", JsonNull.INSTANCE);
                }
                String id = str(file, "id");
                byte[] data = part.data;
                if (data.length > 1 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b)
                    data = new GZIPInputStream(new java.io.ByteArrayInputStream(data)).readAllBytes();
                content.put(id, data);
                read(file, new String(data, StandardCharsets.UTF_8), part.filename);
                files.put(id, file);
                a.changed("gpx");
                out.addProperty("gpx_id", id);
                out.addProperty("_modified", file.get("_modified").getAsLong());
                return Response.json(out);
            }
            case "upload_ride_photo":
            case "upload_gpx_image": {
                Request.Part part = r.part(action.equals("upload_gpx_image") ? "image" : "file");
                if (part == null) return HubAccounts.fail(422, "No image");
                boolean gpxImage = action.equals("upload_gpx_image");
                if (gpxImage && !owns(a, file)) return HubAccounts.fail(404, "GPX not found");
                JsonObject att = new JsonObject();
                String id = "a" + attachmentIds.incrementAndGet();
                att.addProperty("id", id);
                att.addProperty("user_id", a.id);
                att.addProperty("kind", "photo");
                att.addProperty("name", part.filename);
                att.addProperty("mime", part.contentType != null ? part.contentType : "image/jpeg");
                att.addProperty("bytes", part.data.length);
                att.addProperty("target_type", gpxImage ? "gpx" : "ride");
                att.addProperty("target_id", gpxImage ? str(file, "id") : "");
                for (String key : new String[] {"lat", "lon", "t", "slot"})
                    if (r.param(key) != null) att.addProperty(key, Double.parseDouble(r.param(key)));
                attachments.put(id, att);
                attachmentBytes.put(id, part.data);
                String url = "https://" + r.host + "/api/ios/gpx-attachment/" + id + "/content";
                if (gpxImage) {
                    file.addProperty("image" + r.param("slot") + "_url", url);
                    if ("1".equals(r.param("is_primary"))) file.addProperty("thumbnail", url);
                    a.changed("gpx");
                }
                out.addProperty("id", id);
                out.addProperty("gpx_id", gpxImage ? str(file, "id") : id);
                out.addProperty("url", url);
                return Response.json(out);
            }
            case "list_ride_photos":
            case "list_attachments": {
                String type = action.equals("list_ride_photos") ? "ride" : r.param("target_type");
                JsonArray list = new JsonArray();
                for (JsonObject att : attachments.values()) {
                    if (!String.valueOf(type).equals(str(att, "target_type"))) continue;
                    if (type.equals("ride") ? !a.id.equals(str(att, "user_id")) : !str(att, "target_id").equals(r.param("target_id"))) continue;
                    list.add(att);
                }
                JsonObject target = "gpx".equals(type) ? files.get(String.valueOf(r.param("target_id"))) : null;
                out.add("attachments", list);
                out.addProperty("owner", type.equals("ride") || owns(a, target));
                return Response.json(out);
            }
            case "get_attachment": {
                String id = String.valueOf(r.param("file_id"));
                return attachmentBytes.containsKey(id) ? Response.bytes(str(attachments.get(id), "mime"), attachmentBytes.get(id))
                        : HubAccounts.fail(404, "Attachment not found");
            }
            case "delete_attachment": {
                JsonObject att = attachments.get(String.valueOf(r.param("id")));
                if (att == null || !a.id.equals(str(att, "user_id"))) return HubAccounts.fail(404, "Attachment not found");
                attachments.remove(str(att, "id"));
                attachmentBytes.remove(str(att, "id"));
                return Response.json(out);
            }
            case "community_collection": {
                JsonArray list = new JsonArray();
                for (String id : collections.getOrDefault(a.id, Set.of())) if (files.containsKey(id)) list.add(files.get(id));
                out.add("folders", new JsonArray());
                out.add("files", list);
                return Response.json(out);
            }
            case "list_collected": {
                JsonArray list = new JsonArray();
                for (String id : collections.getOrDefault(a.id, Set.of())) {
                    JsonObject f = files.get(id);
                    if (f == null) continue;
                    JsonObject o = f.deepCopy();
                    o.addProperty("gpx_id", id);
                    list.add(o);
                }
                out.add("gpx_files", list);
                return Response.json(out);
            }
            case "create_folder": {
                JsonObject folder = new JsonObject();
                int id = folderIds.incrementAndGet();
                folder.addProperty("id", id);
                folder.addProperty("name", r.param("name"));
                if (r.param("parent_id") != null) folder.addProperty("parent_id", Integer.parseInt(r.param("parent_id")));
                folder.addProperty("user_id", a.id);
                folders.put(id, folder);
                a.changed("gpx");
                out.add("folder", folder);
                out.addProperty("folder_id", id);
                out.addProperty("message", "Folder created");
                return Response.json(out);
            }
            case "rename_folder":
            case "delete_folder": {
                JsonObject folder = folders.get(Integer.parseInt(String.valueOf(r.param("folder_id"))));
                if (folder == null || !a.id.equals(str(folder, "user_id"))) return HubAccounts.fail(404, "Folder not found");
                if (action.equals("rename_folder")) folder.addProperty("name", r.param("name"));
                else {
                    folders.remove(folder.get("id").getAsInt());
                    for (JsonObject f : files.values())
                        if (folder.get("id").equals(f.get("folder_id"))) f.add("folder_id", JsonNull.INSTANCE);
                }
                a.changed("gpx");
                return Response.json(out);
            }
            case "move_item": {
                JsonElement target = body.get("target_folder_id");
                if ("folder".equals(r.param("item_type"))) {
                    JsonObject folder = folders.get(Integer.parseInt(r.param("item_id")));
                    if (folder == null) return HubAccounts.fail(404, "Folder not found");
                    folder.add("parent_id", target);
                } else {
                    JsonObject f = files.get(r.param("item_id"));
                    if (!owns(a, f)) return HubAccounts.fail(404, "GPX not found");
                    f.add("folder_id", target);
                }
                a.changed("gpx");
                return Response.json(out);
            }
            case "get_tags": {
                Set<String> tags = new java.util.TreeSet<>();
                for (JsonObject f : files.values())
                    if (owns(a, f) && str(f, "tags") != null)
                        for (String t : str(f, "tags").split(",")) if (!t.isBlank()) tags.add(t.trim());
                JsonArray arr = new JsonArray();
                tags.forEach(arr::add);
                out.add("tags", arr);
                return Response.json(out);
            }
            case "check_access": {
                JsonArray allowed = new JsonArray(), denied = new JsonArray(), unknown = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("gpx_ids")) {
                    JsonObject f = files.get(e.getAsString());
                    (f == null ? unknown : owns(a, f) || readable(a, f) ? allowed : denied).add(e.getAsString());
                }
                out.add("allowed", allowed);
                out.add("denied", denied);
                out.add("unknown", unknown);
                return Response.json(out);
            }
            case "get_index_consent":
                if (indexConsent.containsKey(a.id)) out.addProperty("consent", indexConsent.get(a.id));
                else out.add("consent", JsonNull.INSTANCE);
                out.addProperty("unset_count", indexConsent.containsKey(a.id) ? 0 : count(a));
                return Response.json(out);
            case "set_index_consent":
                indexConsent.put(a.id, body.get("consent").getAsBoolean());
                out.addProperty("consent", indexConsent.get(a.id));
                out.addProperty("updated", "all".equals(r.param("scope")) ? count(a) : 0);
                return Response.json(out);
            case "revoke_share_link": {
                JsonObject link = links.get(String.valueOf(r.param("token")));
                if (link == null || !owns(a, files.get(str(link, "gpx_id")))) return HubAccounts.fail(404, "Link not found");
                link.addProperty("status", "revoked");
                return Response.json(out);
            }
            default:
                break;
        }
        // The actions on one of the rider's files.
        if (!owns(a, file)) return HubAccounts.fail(404, "GPX not found");
        String id = str(file, "id");
        switch (action) {
            case "delete":
                files.remove(id);
                content.remove(id);
                break;
            case "remove_gpx_image":
                file.remove("image" + r.param("slot") + "_url");
                if ("1".equals(r.param("slot"))) file.remove("thumbnail");
                break;
            case "set_color":
                file.addProperty("color", r.param("color"));
                break;
            case "toggle_show_on_map":
                file.addProperty("show_on_map", Boolean.parseBoolean(r.param("show_on_map")));
                break;
            case "update_details":
            case "update_gpx_metadata":
            case "save_prerendered":
                for (Map.Entry<String, JsonElement> e : body.entrySet())
                    if (!e.getKey().equals("action") && !e.getKey().equals("gpx_id")) file.add(e.getKey(), e.getValue());
                break;
            case "get_gpx_metadata":
                for (String key : new String[] {"description", "link", "author", "time"})
                    out.addProperty(key, str(file, key) != null ? str(file, key) : "");
                return Response.json(out);
            case "generate_share_link": {
                JsonObject link = body.deepCopy();
                link.remove("action");
                String token = UUID.randomUUID().toString().substring(0, 8);
                link.addProperty("token", token);
                link.addProperty("share_url", "https://hub.navapp.example/share/" + token);
                link.addProperty("status", "active");
                link.addProperty("collected_count", 0);
                link.addProperty("created_at", System.currentTimeMillis() / 1000);
                links.put(token, link);
                file.addProperty("shared", true);
                file.addProperty("share_token", token);
                out.addProperty("share_url", str(link, "share_url"));
                return Response.json(out);
            }
            case "list_share_links": {
                JsonArray list = new JsonArray();
                for (JsonObject link : links.values())
                    if (id.equals(str(link, "gpx_id")) && "active".equals(str(link, "status"))) list.add(link);
                out.add("links", list);
                return Response.json(out);
            }
            default:
                return HubAccounts.fail(400, "Unknown action " + action);
        }
        file.addProperty("updated_at", HubAccounts.now());
        file.addProperty("_modified", java.time.Instant.parse(str(file, "updated_at")).getEpochSecond());
        a.changed("gpx");
        out.addProperty("message", "Saved");
        out.addProperty("_modified", file.get("_modified").getAsLong());
        return Response.json(out);
    }

    private int count(HubAccounts.Account a) {
        int n = 0;
        for (JsonObject f : files.values()) if (owns(a, f)) n++;
        return n;
    }

    /** Another rider's file is readable when it is public, shared by a link, collected or a signature track's. */
    private boolean readable(HubAccounts.Account a, JsonObject f) {
        return (f.has("is_public") && f.get("is_public").getAsBoolean()) || (f.has("shared") && f.get("shared").getAsBoolean())
                || f.has("signature_track_id")
                || collections.getOrDefault(a != null ? a.id : "", Set.of()).contains(str(f, "id"));
    }

    /** The rider's folders and files in one folder (the root when folderId is null), searched by title. */
    private Response listing(HubAccounts.Account a, String folderId, String search) {
        JsonElement current = folderId != null ? new com.google.gson.JsonPrimitive(Integer.parseInt(folderId)) : JsonNull.INSTANCE;
        JsonArray folderList = new JsonArray();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject f : folders.values()) {
            if (!a.id.equals(str(f, "user_id"))) continue;
            JsonElement parent = f.has("parent_id") ? f.get("parent_id") : JsonNull.INSTANCE;
            if (search == null && parent.equals(current)) mine.add(f);
        }
        mine.sort((x, y) -> Integer.compare(x.get("id").getAsInt(), y.get("id").getAsInt()));
        for (JsonObject f : mine) {
            JsonObject o = f.deepCopy();
            int files = 0, sub = 0;
            for (JsonObject g : this.files.values()) if (f.get("id").equals(g.get("folder_id"))) files++;
            for (JsonObject g : folders.values()) if (f.get("id").equals(g.get("parent_id"))) sub++;
            o.addProperty("file_count", files);
            o.addProperty("folder_count", sub);
            folderList.add(o);
        }
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject f : files.values()) {
            if (!owns(a, f)) continue;
            if (search != null ? !str(f, "title").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))
                    : !f.get("folder_id").equals(current)) continue;
            shown.add(f);
        }
        shown.sort((x, y) -> str(x, "id").compareTo(str(y, "id")));
        JsonArray fileList = new JsonArray();
        shown.forEach(fileList::add);
        JsonArray breadcrumb = new JsonArray();
        for (Integer at = folderId != null ? Integer.valueOf(folderId) : null; at != null && folders.containsKey(at); ) {
            JsonObject f = folders.get(at);
            JsonObject crumb = new JsonObject();
            crumb.add("id", f.get("id"));
            crumb.add("name", f.get("name"));
            breadcrumb.add(crumb);
            at = f.has("parent_id") && !f.get("parent_id").isJsonNull() ? f.get("parent_id").getAsInt() : null;
        }
        JsonArray ordered = new JsonArray();
        for (int i = breadcrumb.size() - 1; i >= 0; i--) ordered.add(breadcrumb.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("folders", folderList);
        out.add("files", fileList);
        out.add("breadcrumb", ordered);
        out.add("currentFolder", current);
        return Response.json(out);
    }

    /** /gpx?page=: the public files a page at a time; /gpx/{id}: one file; /gpx/{id}/content: the file itself. */
    private Response gpx(Request r) {
        HubAccounts.Account a = accounts.user(r);
        String rest = r.path.substring("/api/ios/gpx".length());
        if (rest.isEmpty() || rest.equals("/")) {
            int page = r.param("page") != null ? Integer.parseInt(r.param("page")) : 1;
            int perPage = r.param("per_page") != null ? Integer.parseInt(r.param("per_page")) : 20;
            List<JsonObject> shown = new ArrayList<>();
            for (JsonObject f : files.values()) if (f.has("is_public") && f.get("is_public").getAsBoolean()) shown.add(f);
            shown.sort((x, y) -> str(x, "id").compareTo(str(y, "id")));
            JsonArray items = new JsonArray();
            for (int i = (page - 1) * perPage; i < Math.min(shown.size(), page * perPage); i++) items.add(shown.get(i));
            JsonObject out = new JsonObject();
            out.addProperty("success", true);
            out.add("items", items);
            out.addProperty("has_more", shown.size() > page * perPage);
            return Response.json(out);
        }
        String[] parts = rest.substring(1).split("/");
        JsonObject file = files.get(parts[0]);
        // The hub's own files that no rider uploaded (an event's routes): data/hub/gpx/{id}.gpx.
        String shipped = file == null && parts.length > 1 ? server.data("hub/gpx/" + parts[0].replaceAll("[^A-Za-z0-9_-]", "") + ".gpx") : null;
        if (shipped != null && parts[1].equals("content"))
            return new Response(200, "application/gpx+xml", shipped.getBytes(StandardCharsets.UTF_8));
        if (file == null) return HubAccounts.fail(404, "GPX not found");
        if (!(a != null && owns(a, file)) && !readable(a, file)) return a == null ? accounts.unauthorized(r) : HubAccounts.fail(403, "No access");
        if (parts.length > 1 && parts[1].equals("content"))
            return new Response(200, "application/gpx+xml", content.get(parts[0]));
        return HubAccounts.ok("data", file);
    }

    private Response collection(Request r) {
        HubAccounts.Account a = accounts.user(r);
        if (a == null) return accounts.unauthorized(r);
        String id = String.valueOf(r.param("gpx_id"));
        JsonObject file = files.get(id);
        if (file == null) return HubAccounts.fail(404, "GPX not found");
        Set<String> mine = collections.computeIfAbsent(a.id, k -> ConcurrentHashMap.newKeySet());
        if ("toggle".equals(r.param("action")) && !mine.remove(id)) mine.add(id);
        int count = 0;
        for (Set<String> c : collections.values()) if (c.contains(id)) count++;
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("in_collection", mine.contains(id));
        out.addProperty("count", count);
        return Response.json(out);
    }

    /** The words of data/hub/flagged-words.txt found in the title and description. */
    private Response keywords(Request r) {
        String text = (r.param("title") + " " + r.param("description")).toLowerCase(Locale.ROOT);
        JsonArray matched = new JsonArray();
        String words = server.data("hub/flagged-words.txt");
        if (words != null)
            for (String w : words.split("\n"))
                if (!w.isBlank() && !w.startsWith("#") && Pattern.compile("\\b" + Pattern.quote(w.trim().toLowerCase(Locale.ROOT)) + "\\b").matcher(text).find())
                    matched.add(w.trim());
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("matched", matched);
        if (matched.size() > 0) out.addProperty("message", "Listings that promote racing on public roads are not published.");
        return Response.json(out);
    }

    private static final Pattern POINT = Pattern.compile("<trkpt[^>]*?lat=\"([-0-9.]+)\"[^>]*?lon=\"([-0-9.]+)\"|<trkpt[^>]*?lon=\"([-0-9.]+)\"[^>]*?lat=\"([-0-9.]+)\"");

    /** The title, counts, first point and length of a GPX file into its record. */
    static void read(JsonObject file, String gpx, String fileName) {
        Matcher name = Pattern.compile("<name>([^<]*)</name>").matcher(gpx);
        String title = name.find() ? name.group(1).trim() : null;
        if (title == null || title.isEmpty()) title = fileName != null ? fileName.replaceFirst("(?i)\\.gpx(\\.gz)?$", "") : "Track";
        if (!file.has("title")) file.addProperty("title", title);
        file.addProperty("tracks_count", gpx.split("<trk>|<trk ", -1).length - 1);
        file.addProperty("routes_count", gpx.split("<rte>|<rte ", -1).length - 1);
        file.addProperty("waypoints_count", gpx.split("<wpt ", -1).length - 1);
        Matcher m = POINT.matcher(gpx);
        double km = 0, lastLat = Double.NaN, lastLon = Double.NaN;
        while (m.find()) {
            double lat = Double.parseDouble(m.group(1) != null ? m.group(1) : m.group(4));
            double lon = Double.parseDouble(m.group(1) != null ? m.group(2) : m.group(3));
            if (Double.isNaN(lastLat)) {
                file.addProperty("first_point_lat", lat);
                file.addProperty("first_point_lon", lon);
            } else km += HubPlaces.meters(lastLat, lastLon, lat, lon) / 1000;
            lastLat = lat;
            lastLon = lon;
        }
        file.addProperty("distance_km", Math.round(km * 10) / 10.0);
        file.addProperty("updated_at", HubAccounts.now());
        file.addProperty("_modified", java.time.Instant.parse(str(file, "updated_at")).getEpochSecond());
    }
}
