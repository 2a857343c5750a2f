/*
 * Decodes a protobuf vector tile, gzipped or plain, into TaggedPaths: the tag map and
 * latitude/longitude polylines of each line feature in the layer named "community". decodeTile
 * walks the top-level fields and passes each layer to readLayerFeatures. That method resolves
 * feature tags through the layer's key and value tables via readValue, and turns geometry commands
 * into coordinates via decodePaths and splitCoordinates. Each ProtoReader is a cursor over one
 * shared byte array, and every read moves it forward.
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

import unnamed.IoExceptions;

public abstract class TileDecoder {
    /**
     * One line feature. tags maps layer keys to values as text, and paths holds one {lats, lons}
     * pair for each run of at least two points.
     */
    public static final class TaggedPaths {
        public final Map tags;
        public final List paths;

        public TaggedPaths(Map t, List p) {
            this.tags = t;
            this.paths = p;
        }
    }

    /**
     * Null or empty data returns an empty list. Only field 3 with wire type 2 is read as a layer;
     * other top-level fields are skipped.
     */
    public static List decodeTile(byte[] data, int zoom, int tileX, int tileY) throws IOException {
        List result = new ArrayList();
        if (data == null || data.length == 0) return result;
        byte[] buf = data;
        // 31 and 139 are the gzip magic bytes, so both compressed and plain tiles are accepted.
        if (buf.length > 2 && (buf[0] & 255) == 31 && (buf[1] & 255) == 139) {
            buf = gunzip(buf);
        }
        ProtoReader root = new ProtoReader(buf, 0, buf.length);
        while (root.nextField()) {
            if (root.fieldNumber == 3 && root.wireType == 2) {
                readLayerFeatures(root.readSubReader(), zoom, tileX, tileY, result);
            } else {
                root.skipField();
            }
        }
        return result;
    }

    /**
     * The buffer starts at four times the input size to limit regrowth. The loop ends when read
     * reports end of stream.
     */
    public static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] chunk = new byte[8192];
            while (true) {
                int read = in.read(chunk);
                if (read <= 0) {
                    return out.toByteArray();
                }
                out.write(chunk, 0, read);
            }
        }
    }

    /**
     * Each command header holds the command in its low 3 bits and a repeat count in the rest.
     * MoveTo (1) and LineTo (2) are followed by that many zigzag-encoded dx,dy pairs.
     */
    public static List decodePaths(long[] commands, int extent, int zoom, int tileX, int tileY) {
        List paths = new ArrayList();
        double n = Math.pow(2.0d, zoom);
        // The cursor is never reset between commands or paths, because every pair is a delta from
        // the previous point.
        long cx = 0;
        long cy = 0;
        List current = null;
        int ci = 0;
        while (ci < commands.length) {
            long header = commands[ci];
            int cmd = (int) (header & 7);
            int count = (int) (header >>> 3);
            ci++;
            // ClosePath carries no coordinates
            if (cmd == 7) {
                continue;
            }
            // The guard stops at a pair cut short at the end of the array instead of reading past
            // it.
            for (int i = 0; i < count && ci + 1 < commands.length; i++) {
                long dx = zigzagDecode(commands[ci]);
                int ci2 = ci + 1;
                long dy = zigzagDecode(commands[ci2]);
                ci = ci2 + 1;
                cx += dx;
                cy += dy;
                if (cmd == 1) {
                    // Each MoveTo closes the path being built. A path with only one point is
                    // dropped.
                    if (current != null && current.size() > 1) {
                        paths.add(splitCoordinates(current));
                    }
                    current = new ArrayList();
                }
                if (current == null) {
                    current = new ArrayList();
                }
                // Tile units are mapped to Web Mercator degrees. Example: zoom 0, tile (0,0),
                // extent 4096 and cursor (2048,2048) give tx = ty = 0.5, so lon is 0 and lat is
                // atan(sinh(0)) = 0.
                double tx = tileX + (cx / (double) extent);
                double ty = tileY + (cy / (double) extent);
                double lon = (tx / n) * 360.0d - 180.0d;
                double lat = Math.toDegrees(Math.atan(Math.sinh(3.141592653589793d * (1.0d - ((2.0d * ty) / n)))));
                current.add(new double[]{lat, lon});
            }
        }
        if (current != null && current.size() > 1) {
            paths.add(splitCoordinates(current));
        }
        return paths;
    }

    /**
     * Layer fields are name (1), features (2), keys (3), values (4) and extent (5, default 4096).
     * Features are kept as sub-readers and decoded only after the whole layer is read, because the
     * key and value tables may follow them in the message.
     */
    public static void readLayerFeatures(ProtoReader layer, int zoom, int tileX, int tileY, List out) {
        int extent = 4096;
        String name = null;
        List keys = new ArrayList();
        List values = new ArrayList();
        List features = new ArrayList();
        while (layer.nextField()) {
            switch (layer.fieldNumber) {
                case 1:
                    name = layer.readString();
                    break;
                case 2:
                    features.add(layer.readSubReader());
                    break;
                case 3:
                    keys.add(layer.readString());
                    break;
                case 4:
                    values.add(readValue(layer.readSubReader()));
                    break;
                case 5:
                    extent = (int) layer.readVarint();
                    break;
                default:
                    layer.skipField();
                    break;
            }
        }
        if (!"community".equals(name)) return;
        int index = 0;
        int size = features.size();
        while (index < size) {
            ProtoReader feature = (ProtoReader) features.get(index);
            index++;
            long[] geometry = null;
            int geomType = 0;
            long[] tags = null;
            // Feature fields are 2 (packed tag indexes), 3 (geometry type) and 4 (packed command
            // stream). A packed field with another wire type is skipped.
            while (feature.nextField()) {
                switch (feature.fieldNumber) {
                    case 2:
                        if (feature.wireType == 2) {
                            tags = feature.readPackedVarints();
                            break;
                        } else {
                            feature.skipField();
                            break;
                        }
                    case 3:
                        geomType = (int) feature.readVarint();
                        break;
                    case 4:
                        if (feature.wireType == 2) {
                            geometry = feature.readPackedVarints();
                            break;
                        } else {
                            feature.skipField();
                            break;
                        }
                    default:
                        feature.skipField();
                        break;
                }
            }
            // Only geometry type 2 with geometry present is kept; features of any other type are
            // dropped.
            if (geomType == 2) {
                if (geometry != null) {
                    Map fa = new HashMap();
                    if (tags != null) {
                        // Tags arrive as key-index, value-index pairs. An odd trailing index or an
                        // index past either table is skipped, and a repeated key keeps its last
                        // value.
                        for (int i = 0; i + 1 < tags.length; i += 2) {
                            int ki = (int) tags[i];
                            int vi = (int) tags[i + 1];
                            if (ki < keys.size() && vi < values.size()) {
                                fa.put(keys.get(ki), values.get(vi));
                            }
                        }
                    }
                    out.add(new TaggedPaths(fa, decodePaths(geometry, extent, zoom, tileX, tileY)));
                }
            }
        }
    }

    /**
     * Turns a list of {lat, lon} pairs into the parallel arrays {lats, lons}, in the same order.
     */
    public static double[][] splitCoordinates(List coordinates) {
        double[] lats = new double[coordinates.size()];
        double[] lons = new double[coordinates.size()];
        for (int i = 0; i < coordinates.size(); i++) {
            lats[i] = ((double[]) coordinates.get(i))[0];
            lons[i] = ((double[]) coordinates.get(i))[1];
        }
        return new double[][]{lats, lons};
    }

    /**
     * Integral finite values print without ".0": 3.0 gives "3", 2.5 gives "2.5", and NaN gives
     * "NaN".
     */
    public static String formatNumber(double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * Value fields are 1 string, 2 float, 3 double, 4 and 5 plain varints, 6 zigzag varint and 7
     * bool. The last field present wins, and a message with none of them gives "".
     */
    public static String readValue(ProtoReader valueMessage) {
        String value = null;
        while (valueMessage.nextField()) {
            switch (valueMessage.fieldNumber) {
                case 1:
                    value = valueMessage.readString();
                    break;
                case 2:
                    value = formatNumber(Float.intBitsToFloat(valueMessage.readFixed32()));
                    break;
                case 3:
                    value = formatNumber(Double.longBitsToDouble(valueMessage.readFixed64()));
                    break;
                case 4:
                case 5:
                    value = Long.toString(valueMessage.readVarint());
                    break;
                case 6:
                    value = Long.toString(zigzagDecode(valueMessage.readVarint()));
                    break;
                case 7:
                    value = valueMessage.readVarint() != 0 ? "true" : "false";
                    break;
                default:
                    valueMessage.skipField();
                    break;
            }
        }
        return value != null ? value : "";
    }

    /**
     * The low bit gives the sign and the rest gives the magnitude, so 0, 1, 2, 3, 4 map to 0, -1,
     * 1, -2, 2.
     */
    public static long zigzagDecode(long value) {
        return -(value & 1) ^ (value >>> 1);
    }

    /**
     * Reads from position up to the exclusive limit. fieldNumber and wireType hold the tag last
     * read by nextField, and skipField relies on wireType.
     */
    public static final class ProtoReader {
        public final byte[] buffer;
        public int position;
        public final int limit;
        public int fieldNumber;
        public int wireType;

        public ProtoReader(byte[] b, int p, int l) {
            this.buffer = b;
            this.position = p;
            this.limit = l;
        }

        /**
         * A tag varint holds the field number in its upper bits and the wire type in its low 3
         * bits. Tag 26, for example, is field 3 with wire type 2.
         */
        public boolean nextField() {
            if (this.position >= this.limit) return false;
            long tag = readVarint();
            this.fieldNumber = (int) (tag >>> 3);
            this.wireType = (int) (tag & 7);
            return true;
        }

        /**
         * The sub-reader shares the byte array and is bounded by the length prefix. The parent
         * jumps past those bytes, so they are read only through the sub-reader.
         */
        public ProtoReader readSubReader() {
            int len = readLength();
            ProtoReader sub = new ProtoReader(this.buffer, this.position, this.position + len);
            this.position += len;
            return sub;
        }

        public String readString() {
            int len = readLength();
            String s = new String(this.buffer, this.position, len, StandardCharsets.UTF_8);
            this.position += len;
            return s;
        }

        /**
         * Reads varints until the end of the length-prefixed run, then sets this reader's position
         * to that end.
         */
        public long[] readPackedVarints() {
            int len = readLength();
            int end = this.position + len;
            List out = new ArrayList();
            ProtoReader inner = new ProtoReader(this.buffer, this.position, end);
            while (inner.position < end) {
                out.add(Long.valueOf(inner.readVarint()));
            }
            this.position = end;
            long[] result = new long[out.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ((Long) out.get(i)).longValue();
            }
            return result;
        }

        /**
         * Wire type 0 reads a varint, 1 skips 8 bytes, 2 skips a length-prefixed run and 5 skips 4
         * bytes. Any other type, including group types 3 and 4, throws IllegalStateException.
         */
        public void skipField() {
            switch (this.wireType) {
                case 0:
                    readVarint();
                    return;
                case 1:
                    this.position += 8;
                    return;
                case 2:
                    this.position += readLength();
                    return;
                case 5:
                    this.position += 4;
                    return;
                default:
                    throw new IllegalStateException("Unknown wire type " + this.wireType);
            }
        }

        /**
         * Reads seven bits per byte, least significant first, and stops at a byte with its high
         * bit clear. Bytes 172 then 2 give 44 + (2 << 7) = 300. More than ten bytes lead to "Bad
         * varint", and reaching the limit leads to "Truncated tile", both passed to
         * IoExceptions.throwIoException.
         */
        public long readVarint() {
            long result = 0;
            int shift = 0;
            while (true) {
                if (this.position < this.limit) {
                    byte b = this.buffer[this.position];
                    this.position++;
                    result |= ((long) (b & 127)) << shift;
                    if ((b & 128) == 0) {
                        return result;
                    }
                    shift += 7;
                    if (shift > 63) {
                        IoExceptions.throwIoException("Bad varint");
                        return 0L;
                    }
                } else {
                    IoExceptions.throwIoException("Truncated tile");
                    return 0L;
                }
            }
        }

        /**
         * Little-endian: the first byte is the lowest.
         */
        public int readFixed32() {
            if (this.position + 4 <= this.limit) {
                int v = (this.buffer[this.position] & 255) | ((this.buffer[this.position + 1] & 255) << 8) | ((this.buffer[this.position + 2] & 255) << 16) | ((this.buffer[this.position + 3] & 255) << 24);
                this.position += 4;
                return v;
            }
            IoExceptions.throwIoException("Truncated tile");
            return 0;
        }

        /**
         * The low word is read first. Each word is masked to unsigned so that a negative int
         * cannot spread sign bits into the high half.
         */
        public long readFixed64() {
            long low = readFixed32() & 4294967295L;
            return low | ((readFixed32() & 4294967295L) << 32);
        }

        /**
         * The length must be non-negative and end within this reader's limit. The check uses long
         * arithmetic, so a huge length cannot overflow it.
         */
        public final int readLength() {
            long len = readVarint();
            if (len < 0 || this.position + len > this.limit) {
                IoExceptions.throwIoException("Truncated tile");
                return 0;
            }
            return (int) len;
        }
    }
}
