/*
 * Decodes a protobuf vector tile (.mvt), held whole in memory, into MapElements handed to a sink
 * one at a time. decode reads the stream into a growable buffer and scans the tile's fields for
 * layers. Each layer is read twice: first for its name and its key and value tables, then for
 * features resolved against them. One shared readPos cursor drives every reader, and nested
 * parsers save and restore it. All parse state lives in fields, so an instance decodes one tile at
 * a time.
 */
package com.renvaren.dmdplayground.map.community;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.source.ITileDecoder;

public final class ProtobufTileReader
implements ITileDecoder {
    /**
     * Grows by doubling in readAll and is cut back to 64 KiB after any decode that left it above 2
     * MiB.
     */
    public byte[] buffer = new byte[65536];
    /**
     * One element reused for every feature sent, so a sink must finish with it before returning.
     */
    public MapElement tileBuilder = new MapElement(256, 16);
    public int readPos;
    public int tileLength;
    public int featureCount;
    public int[] keyIndices = new int[32];
    /**
     * Tables of the current layer, which feature tags index into.
     */
    public final List<String> keys = new ArrayList<String>();
    public final List<String> values = new ArrayList<String>();

    /**
     * Zigzag decoding for signed varints: 0, 1, 2, 3 become 0, -1, 1, -2; for 3, 1 ^ -1 gives -2.
     */
    public static int zigzag32(int n) {
        return n >>> 1 ^ -(n & 1);
    }

    public static long zigzag64(long l) {
        return l >>> 1 ^ -(l & 1L);
    }

    @Override
    public boolean decode(Tile tile, ITileDataSink sink, InputStream inputStream) {
        // An IOException from readAll escapes, since the catch covers only bounds and state
        // errors; features sent before a failure stay sent.
        this.readAll(inputStream);
        this.featureCount = 0;
        // Maps the 4096-unit tile extent onto Tile.SIZE, so coordinate 4096 lands on the tile
        // edge.
        float scale = Tile.SIZE / 4096.0f;
        try {
            this.readPos = 0;
            while (this.readPos < this.tileLength) {
                // A tag carries the field number above its low three bits, which hold the wire
                // type; wire type 2 is length-prefixed.
                int tag = this.readVarint32();
                // field 3 of the tile message holds a layer
                if (tag >>> 3 != 3 || (tag & 7) != 2) {
                    this.skipField(tag & 7);
                    continue;
                }
                int length = this.readVarint32();
                int end = this.readPos + length;
                if (length < 0 || end > this.tileLength) {
                    return false;
                }
                this.parseLayer(this.readPos, end, scale, sink);
                // parseLayer leaves the cursor anywhere, so it is set to the layer's end.
                this.readPos = end;
            }
            return true;
        }
        catch (IndexOutOfBoundsException | IllegalStateException exception) {
            return false;
        }
        finally {
            if (this.buffer.length > 0x200000) {
                this.buffer = new byte[65536];
            }
            if (this.tileBuilder.points.length > 65536) {
                this.tileBuilder = new MapElement(256, 16);
            }
            this.keys.clear();
            this.values.clear();
        }
    }

    /**
     * Two passes are needed because features may come before the key and value tables.
     */
    public final void parseLayer(int start, int end, float scale, ITileDataSink sink) {
        this.keys.clear();
        this.values.clear();
        this.readPos = start;
        String layerName = null;
        int field = 0;
        int tag = 0;
        int wireType = 0;
        while (this.readPos < end) {
            tag = this.readVarint32();
            field = tag >>> 3;
            wireType = tag & 7;
            if (field == 1 && wireType == 2) {
                layerName = this.readString();
                continue;
            }
            if (field == 3 && wireType == 2) {
                this.keys.add(this.readString());
                continue;
            }
            if (field == 4 && wireType == 2) {
                int length = this.readVarint32();
                if (length < 0) {
                    throw new IllegalStateException("negative length");
                }
                int valueEnd = this.readPos + length;
                // A value without a recognised field is stored as null, so later value indices
                // still line up.
                this.values.add(this.readValue(valueEnd));
                this.readPos = valueEnd;
                continue;
            }
            this.skipField(wireType);
        }
        // A layer without a name gets a null layer value.
        Tag layerTag = new Tag("layer", layerName);
        int nameIndex = this.keys.indexOf("name");
        this.readPos = start;
        while (this.readPos < end) {
            tag = this.readVarint32();
            if (tag >>> 3 == 2 && (tag & 7) == 2) {
                int length = this.readVarint32();
                if (length < 0) {
                    throw new IllegalStateException("negative length");
                }
                int featureEnd = this.readPos + length;
                this.parseFeature(featureEnd, scale, layerTag, nameIndex, sink);
                this.readPos = featureEnd;
                continue;
            }
            this.skipField(tag & 7);
        }
    }

    /**
     * Only records the geometry range, since tags may follow it; only types 1 to 3 (point, line,
     * polygon) with at least one point are sent, on layer 5.
     */
    public final void parseFeature(int end, float scale, Tag layerTag, int nameIndex, ITileDataSink sink) {
        int geometryStart = -1;
        int geometryType = 0;
        int tagCount = 0;
        int geometryEnd = -1;
        while (this.readPos < end) {
            int tag = this.readVarint32();
            int field = tag >>> 3;
            if (field == 2 && (tag & 7) == 2) {
                int length = this.readVarint32();
                int tagsEnd = this.readPos + length;
                while (this.readPos < tagsEnd) {
                    if (tagCount == this.keyIndices.length) {
                        this.keyIndices = Arrays.copyOf(this.keyIndices, tagCount * 2);
                    }
                    this.keyIndices[tagCount] = this.readVarint32();
                    ++tagCount;
                }
                continue;
            }
            if (field == 3 && (tag & 7) == 0) {
                geometryType = this.readVarint32();
                continue;
            }
            if (field == 4 && (tag & 7) == 2) {
                int length = this.readVarint32();
                if (length < 0) {
                    throw new IllegalStateException("negative length");
                }
                geometryStart = this.readPos;
                this.readPos = geometryEnd = length + geometryStart;
                continue;
            }
            this.skipField(tag & 7);
        }
        if (geometryStart < 0) return;
        if (geometryType < 1) return;
        if (geometryType > 3) return;
        MapElement feature = this.tileBuilder;
        feature.clear();
        feature.tags.clear();
        feature.tags.add(layerTag);
        // tags come as pairs of key index and value index
        int pair = 0;
        // An odd trailing index is ignored, as is any pair outside the tables or pointing at a
        // null value.
        while (pair + 1 < tagCount) {
            int keyIndex = this.keyIndices[pair];
            int valueIndex = this.keyIndices[pair + 1];
            String value = null;
            if (keyIndex >= 0 && keyIndex < this.keys.size() && valueIndex >= 0 && valueIndex < this.values.size()) {
                value = this.values.get(valueIndex);
            }
            if (value != null) {
                // The name key is added with interning off; other keys starting with "name" are
                // dropped.
                if (keyIndex == nameIndex) {
                    feature.tags.add(new Tag("name", value, false));
                } else {
                    String key = this.keys.get(keyIndex);
                    if (!key.startsWith("name")) {
                        feature.tags.add(new Tag(key, value));
                    }
                }
            }
            pair += 2;
        }
        // Geometry is parsed out of order, so the cursor is saved and restored.
        int resumePos = this.readPos;
        this.readPos = geometryStart;
        this.parseGeometry(feature, geometryType, geometryEnd, scale);
        this.readPos = resumePos;
        if (feature.getNumPoints() == 0) return;
        feature.setLayer(5);
        ++this.featureCount;
        sink.process(feature);
    }

    /**
     * A command holds its id in the low three bits and its repeat count above them: 9 is MoveTo
     * once, 18 is LineTo twice. Coordinates are zigzag deltas, carried across the whole feature.
     * An unknown command ends the geometry.
     */
    public final void parseGeometry(MapElement feature, int geometryType, int end, float scale) {
        int x = 0;
        int y = 0;
        if (geometryType == 2) {
            feature.startLine();
        } else if (geometryType == 3) {
            feature.startPolygon();
        } else {
            feature.startPoints();
        }
        while (this.readPos < end) {
            int command = this.readVarint32();
            int commandId = command & 7;
            int count = command >>> 3;
            if (commandId == 7) {
                // For polygons, each ClosePath opens a hole, so every ring after the first is
                // added as a hole.
                if (geometryType != 3) continue;
                feature.startHole();
                continue;
            }
            if (commandId != 1 && commandId != 2) break;
            if (commandId == 1 && geometryType == 2) {
                feature.startLine();
            }
            // The loop is also bounded by end, so a count larger than the data stops at the
            // geometry's end.
            for (int i = 0; i < count && this.readPos < end; ++i) {
                x += ProtobufTileReader.zigzag32(this.readVarint32());
                y += ProtobufTileReader.zigzag32(this.readVarint32());
                feature.addPoint(x * scale, y * scale);
            }
        }
    }

    /**
     * Renders the value as text, with a bool as "yes" or "no"; the last field wins and an empty
     * message gives null.
     */
    public final String readValue(int end) {
        String value = null;
        while (this.readPos < end) {
            int tag = this.readVarint32();
            int field = tag >>> 3;
            switch (field) {
                case 1: {
                    value = this.readString();
                    break;
                }
                case 2: {
                    float f = Float.intBitsToFloat(this.readFixed32());
                    value = String.valueOf(f);
                    break;
                }
                case 3: {
                    double d = Double.longBitsToDouble(this.readFixed64());
                    value = String.valueOf(d);
                    break;
                }
                case 4: {
                    value = String.valueOf(this.readVarint64());
                    break;
                }
                case 5: {
                    value = String.valueOf(this.readVarint64());
                    break;
                }
                case 6: {
                    value = String.valueOf(ProtobufTileReader.zigzag64(this.readVarint64()));
                    break;
                }
                case 7: {
                    int flag = this.readVarint32();
                    value = flag != 0 ? "yes" : "no";
                    break;
                }
                default: {
                    this.skipField(tag & 7);
                }
            }
        }
        return value;
    }

    public final int readVarint32() {
        // Keeping the low 32 bits also decodes negative int32 values sent as ten-byte varints.
        return (int)this.readVarint64();
    }

    /**
     * Seven bits per byte, low group first, with a set high bit meaning more follow: 0xAC 0x02
     * gives 44 + 2 * 128 = 300.
     */
    public final long readVarint64() {
        long value = 0L;
        int shift = 0;
        while (shift < 64) {
            int position = this.readPos++;
            byte current = this.buffer[position];
            // The buffer can be longer than the tile, so a byte past tileLength is rejected here.
            if (this.readPos > this.tileLength) {
                throw new IllegalStateException("varint past the tile");
            }
            value |= (long)(current & 0x7F) << shift;
            if (current >= 0) {
                return value;
            }
            shift += 7;
        }
        throw new IllegalStateException("varint too long");
    }

    public final int readFixed32() {
        if (this.readPos + 4 <= this.tileLength) {
            int value = this.buffer[this.readPos] & 0xFF;
            value |= (this.buffer[this.readPos + 1] & 0xFF) << 8;
            value |= (this.buffer[this.readPos + 2] & 0xFF) << 16;
            value |= (this.buffer[this.readPos + 3] & 0xFF) << 24;
            this.readPos += 4;
            return value;
        }
        throw new IllegalStateException("past the tile");
    }

    public final long readFixed64() {
        long value = this.readFixed32() & 0xFFFFFFFFL;
        value |= (this.readFixed32() & 0xFFFFFFFFL) << 32;
        return value;
    }

    public final String readString() {
        int length = this.readVarint32();
        if (length < 0 || this.readPos + length > this.tileLength) {
            throw new IllegalStateException("string past the tile");
        }
        String value = new String(this.buffer, this.readPos, length, StandardCharsets.UTF_8);
        this.readPos += length;
        return value;
    }

    @SneakyThrows
    public final void readAll(InputStream inputStream) {
        this.tileLength = 0;
        while (true) {
            if (this.tileLength == this.buffer.length) {
                this.buffer = Arrays.copyOf(this.buffer, this.buffer.length * 2);
            }
            int read = inputStream.read(this.buffer, this.tileLength, this.buffer.length - this.tileLength);
            if (read >= 0) {
                this.tileLength += read;
                continue;
            }
            break;
        }
    }

    public final void skipField(int wireType) {
        switch (wireType) {
            case 0: {
                this.readVarint64();
                break;
            }
            case 1: {
                this.readPos += 8;
                break;
            }
            case 2: {
                int length = this.readVarint32();
                if (length < 0) {
                    throw new IllegalStateException("negative length");
                }
                this.readPos += length;
                break;
            }
            case 5: {
                this.readPos += 4;
                break;
            }
            default: {
                throw new IllegalStateException("wire type " + wireType);
            }
        }
        // The negative test catches readPos wrapping past the int range after a huge length.
        if (this.readPos > this.tileLength || this.readPos < 0) {
            throw new IllegalStateException("past the tile");
        }
    }
}
