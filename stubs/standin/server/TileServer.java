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
 * community-ways hosts serve vector tiles (.mvt): an empty tile, a layer without ways.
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
        server.on(COMMUNITY_HOSTS, "/planner/xyz/community/", r -> Response.bytes("application/vnd.mapbox-vector-tile", new byte[0]));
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
