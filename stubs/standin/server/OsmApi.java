package standin.server;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the OpenStreetMap API 0.6 (live and dev hosts) and its OAuth 2 sign-in: notes are created, listed by
 * bounding box, read, commented and closed; changesets are opened, take osmChange uploads (new nodes and ways get ids,
 * edits bump versions, deletions remove) and close; nodes, ways and the map of a box are read back from what was
 * uploaded; GPX traces are kept by id. Writes need a bearer token; the sign-in is a plain stand-in that hands a token
 * for any authorization code, with no account behind it. The improve-map switches (improve-map/places.json and
 * suggestions.json) are the files data/osm/improve-map-*.json.
 */
public final class OsmApi implements Service {

    private static final String[] API_HOSTS = {"api.openstreetmap.org", "master.apis.dev.openstreetmap.org"};
    private static final String[] WEB_HOSTS = {"www.openstreetmap.org", "master.apis.dev.openstreetmap.org"};

    static final class Note {
        long id;
        double lat, lon;
        boolean open = true;
        final List<String[]> comments = new ArrayList<>();   // {date, action, text}
    }

    static final class Element2 {
        String type;
        long id;
        int version = 1;
        double lat, lon;
        final List<Long> refs = new ArrayList<>();
        final Map<String, String> tags = new LinkedHashMap<>();
    }

    public final Map<Long, Note> notes = new LinkedHashMap<>();
    private final Map<String, Element2> elements = new LinkedHashMap<>();   // "node/1" -> element
    private final Map<Long, Boolean> changesets = new LinkedHashMap<>();     // id -> open
    private final Map<Long, String> traces = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    @Override
    public void register(StandIn server) {
        server.on(API_HOSTS, "/api/0.6/", this::api);
        server.on(WEB_HOSTS, "/oauth2/token", r -> Response.json("{\"access_token\":\"" + UUID.randomUUID()
                + "\",\"token_type\":\"Bearer\",\"scope\":\"read_prefs write_api write_notes write_gpx\"}"));
        server.on(WEB_HOSTS, "/oauth2/revoke", r -> Response.json("{}"));
        server.on(new String[] {"app.mapswitch.example", "app.switchhost.example"}, "/improve-map/",
                r -> server.data("osm/improve-map-" + r.path.substring("/improve-map/".length())) == null ? null
                        : Response.json(server.data("osm/improve-map-" + r.path.substring("/improve-map/".length()))));
    }

    private synchronized Response api(Request r) throws Exception {
        String path = r.path.substring("/api/0.6".length());
        String[] p = path.substring(1).split("/");
        boolean signed = r.bearer() != null && !r.bearer().isEmpty();
        boolean write = !r.method.equals("GET");
        if (write && !signed) return Response.text(401, "Couldn't authenticate you").header("Error", "Couldn't authenticate you");
        switch (p[0]) {
            case "notes": return notes(r, p);
            case "changeset": return changeset(r, p);
            case "node": case "way": return element(p);
            case "ways": {
                StringBuilder xml = new StringBuilder();
                for (String id : r.param("ways").split(",")) if (elements.containsKey("way/" + id)) xml.append(xml(elements.get("way/" + id)));
                return osm(xml.toString());
            }
            case "map": return map(r.param("bbox"));
            case "permissions.json":
                return Response.json(signed ? "{\"permissions\":[\"allow_read_prefs\",\"allow_write_api\",\"allow_write_notes\",\"allow_write_gpx\"]}"
                        : "{\"permissions\":[]}");
            case "user":
                if (!signed) return Response.text(401, "Couldn't authenticate you");
                return Response.json("{\"user\":{\"id\":1,\"display_name\":\"rider\",\"changesets\":{\"count\":" + changesets.size() + "}}}");
            case "gpx":
                if (r.method.equals("POST")) {
                    long id = ids.incrementAndGet();
                    traces.put(id, r.part("file") != null ? r.part("file").text() : "");
                    return Response.text(200, String.valueOf(id));
                }
                return traces.remove(Long.parseLong(p[1])) != null ? Response.text(200, "") : null;
            default: return null;
        }
    }

    private Response notes(Request r, String[] p) {
        if (p.length == 1 && r.method.equals("POST")) {
            Note n = new Note();
            n.id = ids.incrementAndGet();
            n.lat = Double.parseDouble(r.param("lat"));
            n.lon = Double.parseDouble(r.param("lon"));
            n.comments.add(new String[] {Instant.now().toString(), "opened", r.param("text")});
            notes.put(n.id, n);
            return osm(xml(n));
        }
        if (p.length == 1) {
            String[] box = r.param("bbox").split(",");
            boolean openOnly = "0".equals(r.param("closed"));
            StringBuilder xml = new StringBuilder();
            for (Note n : notes.values()) {
                if (openOnly && !n.open) continue;
                if (inBox(box, n.lat, n.lon)) xml.append(xml(n));
            }
            return osm(xml.toString());
        }
        Note n = notes.get(Long.parseLong(p[1]));
        if (n == null) return null;
        if (p.length == 3) {
            if (!n.open) return Response.text(409, "The note " + n.id + " was closed");
            n.comments.add(new String[] {Instant.now().toString(), p[2].equals("close") ? "closed" : "commented",
                    r.param("text") != null ? r.param("text") : ""});
            if (p[2].equals("close")) n.open = false;
        }
        return osm(xml(n));
    }

    private Response changeset(Request r, String[] p) throws Exception {
        if (p[1].equals("create")) {
            long id = ids.incrementAndGet();
            changesets.put(id, true);
            return Response.text(200, String.valueOf(id));
        }
        long id = Long.parseLong(p[1]);
        Boolean open = changesets.get(id);
        if (open == null) return null;
        if (p.length == 2) return osm("<changeset id=\"" + id + "\" open=\"" + open + "\"/>");
        if (!open) return Response.text(409, "The changeset " + id + " was closed");
        if (p[2].equals("close")) {
            changesets.put(id, false);
            return Response.text(200, "");
        }
        // upload: an osmChange of create, modify and delete blocks
        org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(r.body));
        Map<Long, Long> newIds = new LinkedHashMap<>();
        StringBuilder diff = new StringBuilder();
        NodeList blocks = doc.getDocumentElement().getChildNodes();
        for (int b = 0; b < blocks.getLength(); b++) {
            if (!(blocks.item(b) instanceof Element)) continue;
            Element block = (Element) blocks.item(b);
            NodeList items = block.getChildNodes();
            for (int i = 0; i < items.getLength(); i++) {
                if (!(items.item(i) instanceof Element)) continue;
                Element e = (Element) items.item(i);
                long old = Long.parseLong(e.getAttribute("id"));
                String key = e.getTagName() + "/" + old;
                if (block.getTagName().equals("delete")) {
                    elements.remove(key);
                    diff.append("<").append(e.getTagName()).append(" old_id=\"").append(old).append("\"/>");
                    continue;
                }
                Element2 el = block.getTagName().equals("create") ? new Element2() : elements.get(key);
                if (el == null) return Response.text(404, "The " + key + " was not found");
                el.type = e.getTagName();
                if (block.getTagName().equals("create")) {
                    el.id = ids.incrementAndGet();
                    newIds.put(old, el.id);
                } else el.version++;
                if (e.hasAttribute("lat")) {
                    el.lat = Double.parseDouble(e.getAttribute("lat"));
                    el.lon = Double.parseDouble(e.getAttribute("lon"));
                }
                el.refs.clear();
                el.tags.clear();
                NodeList kids = e.getChildNodes();
                for (int k = 0; k < kids.getLength(); k++) {
                    if (!(kids.item(k) instanceof Element)) continue;
                    Element kid = (Element) kids.item(k);
                    if (kid.getTagName().equals("nd")) {
                        long ref = Long.parseLong(kid.getAttribute("ref"));
                        el.refs.add(newIds.getOrDefault(ref, ref));
                    } else if (kid.getTagName().equals("tag")) el.tags.put(kid.getAttribute("k"), kid.getAttribute("v"));
                }
                elements.put(el.type + "/" + el.id, el);
                diff.append("<").append(el.type).append(" old_id=\"").append(old).append("\" new_id=\"").append(el.id)
                        .append("\" new_version=\"").append(el.version).append("\"/>");
            }
        }
        return new Response(200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<diffResult version=\"0.6\">"
                + diff + "</diffResult>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private Response element(String[] p) {
        Element2 el = elements.get(p[0] + "/" + p[1]);
        if (el == null) return null;
        if (p.length == 2) return osm(xml(el));
        StringBuilder xml = new StringBuilder();
        if (p[2].equals("full")) {
            for (long ref : el.refs) if (elements.containsKey("node/" + ref)) xml.append(xml(elements.get("node/" + ref)));
            xml.append(xml(el));
        } else if (p[2].equals("ways")) {
            for (Element2 w : elements.values()) if (w.type.equals("way") && w.refs.contains(el.id)) xml.append(xml(w));
        }
        return osm(xml.toString());
    }

    private Response map(String bbox) {
        String[] box = bbox.split(",");
        StringBuilder nodes = new StringBuilder();
        StringBuilder ways = new StringBuilder();
        for (Element2 el : elements.values()) {
            if (el.type.equals("node") && inBox(box, el.lat, el.lon)) nodes.append(xml(el));
            if (el.type.equals("way")) {
                for (long ref : el.refs) {
                    Element2 n = elements.get("node/" + ref);
                    if (n != null && inBox(box, n.lat, n.lon)) {
                        ways.append(xml(el));
                        break;
                    }
                }
            }
        }
        return osm("<bounds minlat=\"" + box[1] + "\" minlon=\"" + box[0] + "\" maxlat=\"" + box[3] + "\" maxlon=\"" + box[2]
                + "\"/>" + nodes + ways);
    }

    private static boolean inBox(String[] box, double lat, double lon) {
        return lon >= Double.parseDouble(box[0]) && lat >= Double.parseDouble(box[1])
                && lon <= Double.parseDouble(box[2]) && lat <= Double.parseDouble(box[3]);
    }

    private static Response osm(String inner) {
        return new Response(200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"standin\">"
                + inner + "</osm>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String xml(Note n) {
        StringBuilder x = new StringBuilder("<note lat=\"").append(n.lat).append("\" lon=\"").append(n.lon).append("\"><id>")
                .append(n.id).append("</id><status>").append(n.open ? "open" : "closed").append("</status><comments>");
        for (String[] c : n.comments) {
            x.append("<comment><date>").append(c[0]).append("</date><uid>1</uid><user>rider</user><action>").append(c[1])
                    .append("</action><text>").append(esc(c[2])).append("</text></comment>");
        }
        return x.append("</comments></note>").toString();
    }

    private static String xml(Element2 el) {
        StringBuilder x = new StringBuilder("<").append(el.type).append(" id=\"").append(el.id).append("\" version=\"")
                .append(el.version).append("\" timestamp=\"").append(Instant.now()).append("\" uid=\"1\" user=\"rider\"");
        if (el.type.equals("node")) x.append(" lat=\"").append(el.lat).append("\" lon=\"").append(el.lon).append("\"");
        x.append(">");
        for (long ref : el.refs) x.append("<nd ref=\"").append(ref).append("\"/>");
        for (Map.Entry<String, String> t : el.tags.entrySet())
            x.append("<tag k=\"").append(esc(t.getKey())).append("\" v=\"").append(esc(t.getValue())).append("\"/>");
        return x.append("</").append(el.type).append(">").toString();
    }
}
