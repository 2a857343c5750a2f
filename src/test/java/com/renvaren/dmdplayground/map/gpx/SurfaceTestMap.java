package com.renvaren.dmdplayground.map.gpx;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** An offline map (mapsforge .map, version 3) over a box, holding one tagged way in each of its tiles. */
public final class SurfaceTestMap {

    private static final int BASE_ZOOM = 14, MIN_ZOOM = 12, MAX_ZOOM = 21;

    private SurfaceTestMap() {}

    /** The way runs through {@code nodes} ({lat, lon} each) with tags such as "highway=track". */
    public static void write(File file, double minLat, double minLon, double maxLat, double maxLon,
                      double[][] nodes, String... tags) throws IOException {
        write(file, minLat, minLon, maxLat, maxLon, nodes, null, tags);
    }

    /** As above, with a point of interest at {@code poi} ({lat, lon}) in each tile, tagged "highway=speed_camera". */
    public static void write(File file, double minLat, double minLon, double maxLat, double maxLon,
                      double[][] nodes, double[] poi, String... tags) throws IOException {
        int x0 = tileX(minLon), x1 = tileX(maxLon), y0 = tileY(maxLat), y1 = tileY(minLat);
        int tiles = (x1 - x0 + 1) * (y1 - y0 + 1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long[] offsets = new long[tiles];
        int t = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                offsets[t++] = tiles * 5L + data.size();
                data.write(tile(x, y, nodes, poi, tags.length));
            }
        }
        ByteArrayOutputStream subFile = new ByteArrayOutputStream();
        for (long offset : offsets) {
            subFile.write((int) (offset >> 32));
            subFile.write(int32((int) offset));
        }
        data.writeTo(subFile);

        ByteArrayOutputStream tagBytes = new ByteArrayOutputStream();
        for (String tag : tags) tagBytes.write(string(tag));
        int headerLength = 4 + 8 + 8 + 16 + 2 + 9 + 1 + 2 + 2 + tagBytes.size() + 1 + 3 + 16 + (poi != null ? string("highway=speed_camera").length : 0);
        long start = 20 + 4 + headerLength;
        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerBytes);
        header.writeInt(3);
        header.writeLong(start + subFile.size());
        header.writeLong(1_700_000_000_000L);
        header.writeInt((int) (minLat * 1e6));
        header.writeInt((int) (minLon * 1e6));
        header.writeInt((int) (maxLat * 1e6));
        header.writeInt((int) (maxLon * 1e6));
        header.writeShort(256);
        header.write(string("Mercator"));
        header.writeByte(0);
        byte[] poiTag = string("highway=speed_camera");
        header.writeShort(poi != null ? 1 : 0);
        if (poi != null) header.write(poiTag);
        header.writeShort(tags.length);
        header.write(tagBytes.toByteArray());
        header.writeByte(1);
        header.writeByte(BASE_ZOOM);
        header.writeByte(MIN_ZOOM);
        header.writeByte(MAX_ZOOM);
        header.writeLong(start);
        header.writeLong(subFile.size());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(headerBytes.size());
            headerBytes.writeTo(out);
            subFile.writeTo(out);
        }
    }

    /** One tile: its zoom table (the way from the lowest zoom on), no POIs, the way. */
    private static byte[] tile(int x, int y, double[][] nodes, double[] poi, int tagCount) throws IOException {
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(0xFF);
        way.write(0xFF);                                  // every sub-tile
        way.write((5 << 4) | tagCount);                   // layer 0, tag count
        for (int i = 0; i < tagCount; i++) way.write(unsigned(i));
        way.write(0);                                     // no name, ref, label; one block; single delta
        way.write(unsigned(1));                           // one coordinate block
        way.write(unsigned(nodes.length));
        int lat = (int) Math.round(tileLat(y) * 1e6), lon = (int) Math.round(tileLon(x) * 1e6);
        for (double[] node : nodes) {
            int nLat = (int) Math.round(node[0] * 1e6), nLon = (int) Math.round(node[1] * 1e6);
            way.write(signed(nLat - lat));
            way.write(signed(nLon - lon));
            lat = nLat;
            lon = nLon;
        }
        ByteArrayOutputStream pois = new ByteArrayOutputStream();
        if (poi != null) {
            pois.write(signed((int) Math.round((poi[0] - tileLat(y)) * 1e6)));
            pois.write(signed((int) Math.round((poi[1] - tileLon(x)) * 1e6)));
            pois.write((5 << 4) | 1);                     // layer 0, one tag
            pois.write(unsigned(0));
            pois.write(0);                                // no name, house number, elevation
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            out.write(unsigned(z == MIN_ZOOM && poi != null ? 1 : 0));
            out.write(unsigned(z == MIN_ZOOM ? 1 : 0));
        }
        out.write(unsigned(pois.size()));                 // first way offset: after the POIs
        pois.writeTo(out);
        out.write(unsigned(way.size()));
        way.writeTo(out);
        return out.toByteArray();
    }

    private static byte[] string(String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(unsigned(bytes.length));
        out.write(bytes);
        return out.toByteArray();
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** Variable-byte unsigned: 7 bits a byte, lowest first, the high bit set on all but the last. */
    private static byte[] unsigned(int v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
        return out.toByteArray();
    }

    /** Variable-byte signed: as unsigned, but the last byte holds 6 bits and the sign in 0x40. */
    private static byte[] signed(int v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sign = v < 0 ? 0x40 : 0;
        int a = Math.abs(v);
        while ((a & ~0x3F) != 0) {
            out.write((a & 0x7F) | 0x80);
            a >>>= 7;
        }
        out.write(a | sign);
        return out.toByteArray();
    }

    private static int tileX(double lon) {
        return (int) Math.floor((lon + 180) / 360 * (1 << BASE_ZOOM));
    }

    private static int tileY(double lat) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << BASE_ZOOM));
    }

    private static double tileLon(int x) {
        return x * 360.0 / (1 << BASE_ZOOM) - 180;
    }

    private static double tileLat(int y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1 << BASE_ZOOM)))));
    }
}
