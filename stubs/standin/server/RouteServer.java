package standin.server;

import com.renvaren.dmd2launcher.Map.Router.CalculatorInterface;
import com.renvaren.dmd2launcher.Map.Router.core.Formatter;
import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2launcher.Map.Router.core.OsmPathElement;
import com.renvaren.dmd2launcher.Map.Router.core.OsmTrack;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingContext;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the online routing servers (BRouter's /api/brouter on the hosts the route code names) and the
 * adventure profile service (adventure_profile.php). A route request's points go to the routing-engine stand-in of
 * stubs/ over the segment files of the data folder's routing/ (so online and offline routes agree); its track comes
 * back as the GPX the router sends, with a turn instruction (sym) where the line bends at an inner point. An adventure profile posted is kept under the id it is given, and a route asked
 * with an adventure id that was never issued is refused as the router refuses an unknown profile. The routing data
 * server (tiles.example/routing/) serves the same segment files.
 */
public final class RouteServer implements Service {

    static final String[] ROUTER_HOSTS = {"router.routehost.example", "routing.example", "routes.example",
            "routing-service.example", "router.routing-host.example"};
    private final Set<String> adventureProfiles = ConcurrentHashMap.newKeySet();
    private File segments;

    @Override
    public void register(StandIn server) {
        segments = new File(server.dataFolder, "routing");
        server.on(ROUTER_HOSTS, "/api/brouter", this::route);
        server.on("app.routehost.example", "/api/adventure_profile.php", this::adventureProfile);
        server.on("tiles.example", "/routing/", this::segment);
    }

    /** The turn instruction where the line a-b-c bends at b (null when it goes on straight). */
    private static String turn(OsmPathElement a, OsmPathElement b, OsmPathElement c) {
        double in = bearing(a, b), out = bearing(b, c);
        double delta = ((out - in + 540) % 360) - 180;
        double size = Math.abs(delta);
        if (size < 20) return null;
        String side = delta > 0 ? "right" : "left";
        return size <= 60 ? "slight_" + side : size <= 135 ? side : "sharp_" + side;
    }

    private static double bearing(OsmPathElement from, OsmPathElement to) {
        double lat = Math.toRadians((from.getILat() + to.getILat()) / 2e6 - 90);
        return Math.toDegrees(Math.atan2((to.getILon() - from.getILon()) * Math.cos(lat), to.getILat() - from.getILat()));
    }

    /** A routing segment file of the data folder (the routing data server that OfflineMaps.baseUrl names). */
    private Response segment(Request r) throws java.io.IOException {
        File f = new File(segments, r.path.substring("/routing/".length()));
        if (!f.isFile() || !f.getParentFile().equals(segments)) return null;
        return Response.bytes("application/octet-stream", java.nio.file.Files.readAllBytes(f.toPath()));
    }

    private Response adventureProfile(Request r) {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (r.json().size() == 0) {
            answer.put("success", false);
            answer.put("error", "settings missing");
            return Response.json(400, answer);
        }
        String id = "adventure-" + Integer.toHexString(r.json().toString().hashCode());
        adventureProfiles.add(id);
        answer.put("success", true);
        answer.put("profile", id);
        return Response.json(answer);
    }

    private Response route(Request r) {
        String lonlats = r.param("lonlats");
        String profile = r.param("profile");
        if (lonlats == null || lonlats.isEmpty()) return Response.text(400, "lonlats missing");
        if (profile != null && profile.startsWith("adventure-") && !adventureProfiles.contains(profile))
            return Response.text(500, "profile " + profile + " not found");
        List<OsmNodeNamed> points = new ArrayList<>();
        for (String pair : lonlats.split("\\|")) {
            String[] ll = pair.split(",");
            OsmNodeNamed p = new OsmNodeNamed();
            p.ilon = (int) Math.round((Double.parseDouble(ll[0]) + 180) * 1e6);
            p.ilat = (int) Math.round((Double.parseDouble(ll[1]) + 90) * 1e6);
            points.add(p);
        }
        OsmTrack[] track = new OsmTrack[1];
        String[] error = new String[1];
        RoutingContext rc = new RoutingContext();
        rc.localFunction = profile;
        new RoutingEngine(null, null, segments, points, rc, new CalculatorInterface() {
            @Override public void trackReady(boolean deviated) {}
            @Override public void getInstructions(OsmTrack t, List<OsmNodeNamed> instructions) { track[0] = t; }
            @Override public void calculationError(String e) { error[0] = e; }
            @Override public void missingSegments() {
                for (OsmNodeNamed p : points) {
                    String name = RoutingEngine.segmentName(p.getLongitude(), p.getLatitude());
                    if (error[0] == null && !new File(segments, name).isFile()) error[0] = "datafile " + name + " not found";
                }
            }
        }, 0, false, false).run();
        if (track[0] == null) return Response.text(400, String.valueOf(error[0]));
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- track-length = ")
                .append(track[0].distance).append(" time=").append(track[0].messageList.get(0)).append("s -->\n")
                .append("<gpx version=\"1.1\" creator=\"BRouter\">\n<trk><name>brouter_").append(profile)
                .append("</name><trkseg>\n");
        List<OsmPathElement> nodes = track[0].nodes;
        int via = 1;
        for (int i = 0; i < nodes.size(); i++) {
            OsmPathElement n = nodes.get(i);
            gpx.append("<trkpt lon=\"").append(Formatter.formatILon(n.getILon())).append("\" lat=\"")
                    .append(Formatter.formatILat(n.getILat())).append("\">");
            // A turn where the line bends at an inner via point.
            if (via < points.size() - 1 && n.getILon() == points.get(via).ilon && n.getILat() == points.get(via).ilat) {
                via++;
                if (i > 0 && i < nodes.size() - 1) {
                    String turn = turn(nodes.get(i - 1), n, nodes.get(i + 1));
                    if (turn != null) gpx.append("<sym>").append(turn).append("</sym>");
                }
            }
            gpx.append("</trkpt>\n");
        }
        return new Response(200, "application/gpx+xml", gpx.append("</trkseg></trk></gpx>\n").toString()
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
