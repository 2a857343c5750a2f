package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the tile hosts of the online map layers (raster XYZ, ArcGIS, WMTS and WMS services, the weather and
 * fire overlays) and the YouTube thumbnail host: each tile is a plain 256x256 PNG of one solid colour, worked out from
 * the layer (host, path without the tile numbers, and the WMS/WMTS layer name), so the layers tell apart. The
 * community-ways hosts serve vector tiles (.mvt) of the lines in data/community/ways.geojson.
 */
public final class TileServer implements Service {

    private static final String[][] RASTER = {
            {"server.arcgisonline.com", "/ArcGIS/rest/services/"},
            {"basemap.nationalmap.gov", "/arcgis/rest/services/"},
            {"free-maps.advhub.net", "/tileserver/"},
            {"tiles.example", "/tileserver/"},
            {"services.ga.gov.au", "/gis/rest/services/"},
            {"cache.kartverket.no", "/v1/wmts/"},
            {"ags.cuzk.cz", "/arcgis1/rest/services/"},
            {"data.geopf.fr", "/wmts"},
            {"s3.amazonaws.com", "/elevation-tiles-prod/"},
            {"gps.tile.openstreetmap.org", "/lines/"},
            {"weather.example", "/api/weather-tile.php"},
            {"gibs.earthdata.nasa.gov", "/wms/"},
            {"maps.effis.emergency.copernicus.eu", "/gwis"},
            {"api.sgifr.gov.pt", "/v1/wms/"},
            {"img.youtube.com", "/vi/"},
    };
    private static final String[] COMMUNITY_HOSTS = {"free-maps.advhub.net", "community-tiles.example"};

    @Override
    public void register(StandIn server) {
        for (String[] r : RASTER) server.on(r[0], r[1], this::tile);
        server.on(COMMUNITY_HOSTS, "/planner/xyz/community/", r -> community(server, r));
    }

    /** The "community" layer of a z/x/y.mvt tile: the lines of data/community/ways.geojson with a point in the tile,
     *  their properties as string tags, at extent 4096. */
    private static Response community(StandIn server, Request r) throws IOException {
        String[] zxy = r.path.substring("/planner/xyz/community/".length()).replace(".mvt", "").split("/");
        int z = Integer.parseInt(zxy[0]), x = Integer.parseInt(zxy[1]), y = Integer.parseInt(zxy[2]);
        String text = server.data("community/ways.geojson");
        java.util.List<String> keys = new java.util.ArrayList<>(), values = new java.util.ArrayList<>();
        ByteArrayOutputStream features = new ByteArrayOutputStream();
        if (text != null) {
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("features")) {
                com.google.gson.JsonObject f = e.getAsJsonObject();
                com.google.gson.JsonArray line = f.getAsJsonObject("geometry").getAsJsonArray("coordinates");
                java.util.List<Integer> geometry = new java.util.ArrayList<>();
                boolean inTile = false;
                int px = 0, py = 0;
                for (int i = 0; i < line.size(); i++) {
                    double lon = line.get(i).getAsJsonArray().get(0).getAsDouble(), lat = line.get(i).getAsJsonArray().get(1).getAsDouble();
                    double n = 1 << z;
                    double tx = (lon + 180) / 360 * n - x;
                    double ty = (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * n - y;
                    inTile |= tx >= 0 && tx < 1 && ty >= 0 && ty < 1;
                    int ux = (int) Math.round(tx * 4096), uy = (int) Math.round(ty * 4096);
                    if (i == 0) geometry.add(9);
                    if (i == 1) geometry.add(2 | ((line.size() - 1) << 3));
                    geometry.add(zigzag(ux - px));
                    geometry.add(zigzag(uy - py));
                    px = ux;
                    py = uy;
                }
                if (!inTile) continue;
                ByteArrayOutputStream tags = new ByteArrayOutputStream(), feature = new ByteArrayOutputStream();
                for (java.util.Map.Entry<String, com.google.gson.JsonElement> p : f.getAsJsonObject("properties").entrySet()) {
                    if (!keys.contains(p.getKey())) keys.add(p.getKey());
                    if (!values.contains(p.getValue().getAsString())) values.add(p.getValue().getAsString());
                    varint(tags, keys.indexOf(p.getKey()));
                    varint(tags, values.indexOf(p.getValue().getAsString()));
                }
                field(feature, 2, tags.toByteArray());
                feature.write(24);   // type: LINESTRING
                feature.write(2);
                ByteArrayOutputStream g = new ByteArrayOutputStream();
                for (int v : geometry) varint(g, v);
                field(feature, 4, g.toByteArray());
                field(features, 2, feature.toByteArray());
            }
        }
        ByteArrayOutputStream layer = new ByteArrayOutputStream();
        layer.write(0x78);   // version 2
        layer.write(2);
        field(layer, 1, "community".getBytes(StandardCharsets.UTF_8));
        features.writeTo(layer);
        for (String k : keys) field(layer, 3, k.getBytes(StandardCharsets.UTF_8));
        for (String v : values) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            field(value, 1, v.getBytes(StandardCharsets.UTF_8));
            field(layer, 4, value.toByteArray());
        }
        layer.write(40);     // extent
        varint(layer, 4096);
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        field(tile, 3, layer.toByteArray());
        return Response.bytes("application/vnd.mapbox-vector-tile", tile.toByteArray());
    }

    private static int zigzag(int n) {
        return (n << 1) ^ (n >> 31);
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7fL) != 0) {
            out.write((int) ((v & 0x7f) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    /** A length-delimited protobuf field. */
    private static void field(ByteArrayOutputStream out, int number, byte[] data) {
        varint(out, (number << 3) | 2);
        varint(out, data.length);
        out.writeBytes(data);
    }

    private Response tile(Request r) throws IOException {
        return Response.bytes("image/png", png(colour(r)));
    }

    /** The colour of the request's layer: the host, the path less its numbers and extension, and a layer parameter. */
    static int colour(Request r) {
        String layer = r.host + r.path.replaceAll("/\\d+", "").replaceAll("\\.\\w+$", "");
        for (String p : new String[] {"layers", "LAYERS", "layer", "LAYER", "TileMatrixSet", "TILEMATRIXSET"}) {
            if (r.param(p) != null) layer += "|" + r.param(p);
        }
        if (r.host.equals("img.youtube.com")) layer = r.host;
        float hue = (layer.hashCode() & 0xffff) / 65536f;
        return java.awt.Color.HSBtoRGB(hue, 0.6f, 0.85f) & 0xffffff;
    }

    /** A 256x256 PNG of one colour (RGB, 8 bits a channel). */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 256 * 3];
            for (int x = 0; x < 256; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < 256; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(256);
        h.writeInt(256);
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
