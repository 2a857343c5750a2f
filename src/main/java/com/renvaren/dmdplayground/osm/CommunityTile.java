/*
 * Turns a vector tile's bytes into drawable line features, gunzipping first when the bytes start
 * with the gzip magic. decode walks the top-level layers with the private Pbf reader; readLayer
 * gathers a layer's name, key table, value table and feature messages, and only once the layer is
 * read does it keep the "community" layer's line features, resolving their tag index pairs into
 * property maps. lines turns each feature's geometry commands into latitude/longitude parts using
 * Web Mercator tile math, and value renders each typed value as a string. Every Pbf built here
 * reads the same byte array, each limited by its own end, so a sub-message is a bounded view
 * rather than a copy.
 */
package com.renvaren.dmdplayground.osm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Decodes the line features of the {@value #LAYER} layer of a Mapbox Vector Tile, just far enough
 * to draw them.
 */
public final class CommunityTile {

    private CommunityTile() {}

    /** A line feature and its properties. */
    public static final class Feature {
        /**
         * Keys come from the layer's key table and values are already rendered as strings; when a
         * key repeats in one feature, the last pair wins.
         */
        public final Map<String, String> props;
        /** One or more contiguous parts. */
        public final List<double[][]> lines;

        Feature(Map<String, String> props, List<double[][]> lines) {
            this.props = props;
            this.lines = lines;
        }

        public String get(String key) { return props.get(key); }
    }

    /** Empty, not null, when there is nothing to decode. */
    public static List<Feature> decode(byte[] bytes, int z, int tx, int ty) throws IOException {
        ArrayList<Feature> out = new ArrayList<>();
        // Null or empty input gives an empty list without any parsing.
        if (bytes == null || bytes.length == 0) return out;

        // A tile that arrives gzipped begins 1f 8b.
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            // From here on, every read uses the decompressed buffer.
            bytes = gunzip(bytes);
        }

        Pbf tile = new Pbf(bytes, 0, bytes.length);
        while (tile.next()) {
            // Tile: layers, repeated, field 3.
            if (tile.field == 3 && tile.wire == 2) readLayer(tile.message(), z, tx, ty, out);
            else tile.skip();
        }
        return out;
    }

    private static void readLayer(Pbf layer, int z, int tx, int ty, List<Feature> out)
            throws IOException {
        String name = null;
        // Used when the layer has no field 5; it sets how many tile units span one tile side.
        int extent = 4096;
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // Features are kept as unread sub-readers because the name, keys and values may come after
        // them in the layer message.
        ArrayList<Pbf> features = new ArrayList<>();

        while (layer.next()) {
            switch (layer.field) {
                case 1: name = layer.string(); break;     // name
                case 2: features.add(layer.message()); break; // features
                case 3: keys.add(layer.string()); break;  // keys
                case 4: values.add(value(layer.message())); break; // values
                case 5: extent = (int) layer.varint(); break;
                default: layer.skip();
            }
        }
        // A missing or different layer name drops the whole layer before its features are parsed.
        if (!LAYER.equals(name)) return;

        for (Pbf f : features) {
            long[] tags = null;
            // 0 (UNKNOWN) when the field is absent.
            int geomType = 0;
            long[] geom = null;

            while (f.next()) {
                if (f.field == 2 && f.wire == 2) tags = f.packed();
                else if (f.field == 3) geomType = (int) f.varint();
                else if (f.field == 4 && f.wire == 2) geom = f.packed();
                else f.skip();
            }

            // Only line geometries (type 2) are kept.
            if (geomType != 2 || geom == null) continue;

            Map<String, String> props = new HashMap<>();
            if (tags != null) {
                // Tags are (key index, value index) pairs; an odd trailing index is ignored, so
                // [0, 1, 2] yields only the pair (0, 1).
                for (int i = 0; i + 1 < tags.length; i += 2) {
                    int k = (int) tags[i], v = (int) tags[i + 1];
                    // Indices past either table are skipped rather than failing the tile.
                    if (k >= keys.size() || v >= values.size()) continue;
                    props.put(keys.get(k), values.get(v));
                }
            }
            out.add(new Feature(props, lines(geom, extent, z, tx, ty)));
        }
    }

    /**
     * Commands, not points. A line is a MoveTo to open a part, then LineTo for each point that
     * follows; deltas are zigzagged and carry across parts.
     */
    static List<double[][]> lines(long[] g, int extent, int z, int tx, int ty) {
        ArrayList<double[][]> out = new ArrayList<>();
        ArrayList<double[]> cur = null;
        // The cursor is never reset, so the first point after a MoveTo is still a delta from the
        // last point of the previous part.
        long x = 0, y = 0;

        // At zoom z the world is 2^z tiles across in each direction.
        double worldX = Math.pow(2, z), worldY = Math.pow(2, z);
        int i = 0;
        while (i < g.length) {
            long cmd = g[i++];
            int id = (int) (cmd & 7);
            // The low 3 bits are the command id and the rest is its repeat count: 9 is MoveTo
            // once, 18 is LineTo twice.
            int count = (int) (cmd >>> 3);

            // ClosePath takes no parameters, so nothing is consumed after its command integer.
            if (id == 7) { continue; } // ClosePath: not used to draw a line

            // The loop stops early if fewer than two values remain, so a cut-off pair is never
            // read.
            for (int n = 0; n < count && i + 1 < g.length; n++) {
                x += zigzag(g[i++]);
                y += zigzag(g[i++]);
                if (id == 1) {
                    // A MoveTo ends the open part; a part with fewer than two points is dropped.
                    if (cur != null && cur.size() > 1) out.add(toLine(cur));
                    cur = new ArrayList<>();
                }
                if (cur == null) cur = new ArrayList<>();
                // A point in this tile's own frame, converted to latitude and longitude.
                double lon = (tx + (double) x / extent) / worldX * 360.0 - 180.0;
                // Inverse Mercator: at z=0, tx=ty=0 with x and y at half the extent, lon is
                // 0.5*360-180 = 0 and nn is 0, so lat is 0.
                double nn = Math.PI - 2.0 * Math.PI * (ty + (double) y / extent) / worldY;
                double lat = Math.toDegrees(Math.atan(Math.sinh(nn)));
                cur.add(new double[]{lat, lon});
            }
        }
        // Flushes the last part, which no later MoveTo closes.
        if (cur != null && cur.size() > 1) out.add(toLine(cur));
        return out;
    }

    private static double[][] toLine(ArrayList<double[]> pts) {
        // The result is two parallel arrays: index 0 holds latitudes and index 1 holds longitudes.
        double[] lat = new double[pts.size()], lon = new double[pts.size()];
        for (int i = 0; i < pts.size(); i++) { lat[i] = pts.get(i)[0]; lon[i] = pts.get(i)[1]; }
        return new double[][]{lat, lon};
    }

    // ---- values -------------------------------------------------------------------------------

    private static String value(Pbf v) throws IOException {
        // If a value message sets several fields, the last one wins; with none the result is "".
        String s = null;
        while (v.next()) {
            switch (v.field) {
                case 1: s = v.string(); break;
                case 2: s = trim(Float.intBitsToFloat(v.fixed32())); break;
                case 3: s = trim(Double.longBitsToDouble(v.fixed64())); break;
                case 4: s = Long.toString(v.varint()); break;
                case 5: s = Long.toString(v.varint()); break;
                // Field 6 is zigzag-encoded, while fields 4 and 5 are printed as read.
                case 6: s = Long.toString(zigzag(v.varint())); break;
                case 7: s = (v.varint() != 0) ? "true" : "false"; break;
                default: v.skip();
            }
        }
        return s != null ? s : "";
    }

    private static String trim(double d) {
        // Whole finite numbers print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5"; NaN
        // fails the equality and prints "NaN".
        return (d == Math.rint(d) && !Double.isInfinite(d)) ? Long.toString((long) d) : Double.toString(d);
    }

    // ---------------------------------------------------------------------------------------

    private static byte[] gunzip(byte[] in) throws IOException {
        try (InputStream s = new GZIPInputStream(new ByteArrayInputStream(in))) {
            // Four times the input size is only a starting capacity; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 4);
            byte[] buf = new byte[8 * 1024];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Zigzag maps 0, 1, 2, 3 to 0, -1, 1, -2.
     */
    private static long zigzag(long v) { return (v >>> 1) ^ -(v & 1); }

    /** Minimal protobuf wire reader, just enough for this one format. */
    private static final class Pbf {
        private final byte[] b;
        private int pos;
        private final int end;
        /**
         * field and wire hold the key most recently read by next(); skip() relies on wire.
         */
        int field;
        int wire;

        Pbf(byte[] b, int pos, int end) {
            this.b = b;
            this.pos = pos;
            this.end = end;
        }

        boolean next() throws IOException {
            if (pos >= end) return false;
            // A key packs the field number above the 3-bit wire type.
            long key = varint();
            field = (int) (key >>> 3);
            wire = (int) (key & 7);
            return true;
        }

        long varint() throws IOException {
            long result = 0;
            int shift = 0;
            while (true) {
                if (pos >= end) throw new IOException("Truncated tile");
                long b0 = b[pos++] & 0x7f;
                result |= b0 << shift;
                // Seven bits per byte, least significant group first, with the high bit meaning
                // more follows: 0x96 0x01 gives 0x16 | 1<<7 = 150.
                if ((b[pos - 1] & 0x80) == 0) return result;
                shift += 7;
                // A varint running past ten bytes is rejected.
                if (shift > 63) throw new IOException("Bad varint");
            }
        }

        int fixed32() throws IOException {
            if (pos + 4 > end) throw new IOException("Truncated tile");
            // The four bytes are little-endian.
            int v = (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16)
                    | ((b[pos + 3] & 0xff) << 24);
            pos += 4;
            return v;
        }

        long fixed64() throws IOException {
            // The low word is read first, and the 0xffffffffL mask stops its sign from spreading
            // into the high word.
            return (fixed32() & 0xffffffffL) | ((long) fixed32() << 32 & 0xffffffff00000000L);
        }

        /** A length-prefixed run, bounds-checked: a malformed tile must fail here, not read far. */
        private int length() throws IOException {
            long len = varint();
            // The sum is computed as a long, so a huge length cannot wrap past the check.
            if (len < 0 || pos + len > end) throw new IOException("Truncated tile");
            return (int) len;
        }

        Pbf message() throws IOException {
            int len = length();
            // The parent jumps past the sub-message, which is read only later through sub.
            Pbf sub = new Pbf(b, pos, pos + len);
            pos += len;
            return sub;
        }

        String string() throws IOException {
            int len = length();
            String s = new String(b, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }

        long[] packed() throws IOException {
            int len = length();
            // This local end shadows the field and marks the end of the packed run.
            int end = pos + len;
            ArrayList<Long> out = new ArrayList<>();
            Pbf run = new Pbf(b, pos, end);
            while (run.pos < end) out.add(run.varint());
            pos = end;
            long[] r = new long[out.size()];
            for (int i = 0; i < r.length; i++) r[i] = out.get(i);
            return r;
        }

        void skip() throws IOException {
            switch (wire) {
                case 0: varint(); break;
                // Wire types 1 and 5 are fixed 8- and 4-byte values; any type not listed raises an
                // IOException.
                case 1: pos += 8; break;
                case 2: pos += length(); break;
                case 5: pos += 4; break;
                default: throw new IOException("Unknown wire type " + wire);
            }
        }
    }

    /** Name of the layer whose features are decoded. */
    public static final String LAYER = "community";
}
