package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import com.renvaren.dmdplayground.intake.convert.ConvertResult.FailureReason;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Converts Garmin FIT files to our GPX model.
 *
 * <ul>
 *   <li>{@code record} messages (#20) become the track points of one
 *       {@link GpxTrack}, split into segments at lap messages (#19).</li>
 *   <li>{@code course_point} messages (#32) become {@link TrackWaypoint}s.</li>
 *   <li>All other messages are ignored.</li>
 * </ul>
 */
public abstract class FitParser {

    /** GPS coordinates are semicircles: degrees = value * 180 / 2^31. */
    private static final double SEMICIRCLE_TO_DEGREES = 180.0 / 2147483648.0;

    /** Stop after this many decoded points. */
    private static final int MAX_TRACK_POINTS = 2_000_000;

    /** Seconds between the FIT epoch and the Unix epoch. */
    private static final long FIT_TO_UNIX_SECONDS = 631_065_600L;

    /** One field of a definition message. */
    public static final class FieldDef {
        /**
         * Byte count read for this field in each data message.
         */
        public final int number;
        public final int size;
        public final int baseType;

        public FieldDef(int number, int size, int baseType) {
            this.number = number;
            this.size = size;
            this.baseType = baseType;
        }
    }

    /** A definition message describing how to decode its data messages. */
    public static final class DefinitionMessage {
        public final boolean bigEndian;
        public final int globalMessageNumber;
        public final List<FieldDef> fields = new ArrayList<>();
        public int devSize;        // total bytes of developer fields per data message
        public int devFieldCount;  // number of developer field definitions

        public DefinitionMessage(int globalMessageNumber, boolean bigEndian) {
            this.globalMessageNumber = globalMessageNumber;
            this.bigEndian = bigEndian;
        }
    }

    /**
     * Gives EMPTY when no segment of two or more points and no course point survive. A bad header
     * or any exception other than EOF gives MALFORMED. A file that ends early keeps what was read.
     */
    public static ConvertResult parse(InputStream in, String fileName) {
        GpxFile gpx = new GpxFile(KmlReader.stripExtension(fileName), "fit://" + fileName);
        List<List<GpxPoint>> segments = new ArrayList<>();
        List<GpxPoint> currentSegment = new ArrayList<>();
        int trackPoints = 0;

        try (DataInputStream din = new DataInputStream(in)) {
            long dataEnd = readHeader(din);
            if (dataEnd < 0) return ConvertResult.failure(FailureReason.MALFORMED);

            Map<Integer, DefinitionMessage> definitions = new HashMap<>();
            long consumed = 0;

            // consumed counts data-section bytes, including each record header byte. The loop
            // stops at the header's data size, so bytes after that are never read.
            while (consumed < dataEnd) {
                int recordHeader = din.read();
                if (recordHeader < 0) break;
                consumed++;

                // Bit 7 marks a compressed-timestamp header. It has only two local-type bits
                // (0-3), against four in a normal header.
                if ((recordHeader & 0x80) != 0) {
                    // Compressed-timestamp header: local type in bits 5-6.
                    int localType = (recordHeader >> 5) & 0x03;
                    // With no definition for this type, readRecord returns 0 without reading
                    // anything.
                    consumed += readRecord(din, definitions.get(localType),
                            gpx, currentSegment, segments);
                    continue;
                }

                boolean isDefinition = (recordHeader & 0x40) != 0;
                boolean hasDeveloperFields = (recordHeader & 0x20) != 0;
                int localType = recordHeader & 0x0F;

                if (isDefinition) {
                    DefinitionMessage def = readDefinition(din, hasDeveloperFields);
                    if (def == null) break;
                    // A new definition for the same local type replaces the old one. Later data
                    // messages of that type use the new layout.
                    definitions.put(localType, def);
                    // Advanced from the definition's layout, which matches the bytes
                    // readDefinition read.
                    consumed += recordSize(def, hasDeveloperFields);
                } else {
                    DefinitionMessage def = definitions.get(localType);
                    if (def == null) {
                        // Data cannot be decoded past this point; keep what was read so far.
                        Log.w("Intake", "FIT: data message for undefined local type "
                                + localType + " — stopping at " + consumed + " bytes");
                        break;
                    }
                    int before = currentSegment.size();
                    consumed += readRecord(din, def, gpx, currentSegment, segments);

                    // Counts only points this record added to the open segment.
                    trackPoints += currentSegment.size() - before;
                    if (trackPoints > MAX_TRACK_POINTS) {
                        Log.w("Intake", "FIT exceeds " + MAX_TRACK_POINTS + " points — truncating");
                        break;
                    }
                    // lap boundary → close the current segment
                    if (def.globalMessageNumber == 19 && !currentSegment.isEmpty()) {
                        segments.add(currentSegment);
                        currentSegment = new ArrayList<>();
                    }
                }
            }
        } catch (EOFException e) {
            // Files that end early still yield whatever was read.
            Log.w("Intake", "FIT " + fileName + " ended early — importing what was read");
        } catch (Exception e) {
            // Unlike the early-EOF path, this discards everything decoded so far.
            Log.e("Intake", "FIT parse failed for " + fileName + ": " + e.getMessage(), e);
            return ConvertResult.failure(FailureReason.MALFORMED);
        }

        if (!currentSegment.isEmpty()) segments.add(currentSegment);
        // A lone point cannot form a line. If every segment is dropped, the file succeeds only on
        // course points.
        segments.removeIf(seg -> seg.size() < 2);

        if (!segments.isEmpty()) {
            // All segments go into one track named after the file.
            gpx.getTracks().add(new GpxTrack(gpx.getName(), segments));
        }
        if (gpx.getTracks().isEmpty() && gpx.getWaypoints().isEmpty()) {
            return ConvertResult.failure(FailureReason.EMPTY);
        }
        Log.i("Intake", "FIT → GPX: " + segments.size() + " segment(s), "
                + gpx.getWaypoints().size() + " course point(s) from " + fileName);
        return ConvertResult.success(gpx);
    }

    /**
     * Reads the 12/14-byte FIT header.
     *
     * @return the size of the data section, or a negative value when the header
     *     is not a FIT header.
     */
    public static long readHeader(DataInputStream din) throws IOException {
        // The first byte is the header length. Only 12 and 14 are accepted, and end of stream (-1)
        // is rejected here too.
        int headerSize = din.read();
        if (headerSize != 12 && headerSize != 14) {
            Log.w("Intake", "FIT: unexpected header size " + headerSize);
            return -1;
        }
        din.read();                       // protocol version
        readUInt16(din, false);           // profile version (little-endian)
        // Little-endian byte count of the records after the header. It is the bound for the parse
        // loop.
        long dataSize = readUInt32(din, false);
        byte[] signature = new byte[4];   // ".FIT"
        din.readFully(signature);
        if (signature[0] != '.' || signature[1] != 'F'
                || signature[2] != 'I' || signature[3] != 'T') {
            Log.w("Intake", "FIT: missing .FIT signature");
            return -1;
        }
        // Read only to advance the stream; its value is not checked.
        if (headerSize == 14) readUInt16(din, false); // header CRC — skipped
        return dataSize;
    }

    /** Bytes a definition message occupies after its record header byte. */
    public static int recordSize(DefinitionMessage def, boolean hasDeveloperFields) {
        // 5 = reserved + architecture + 2-byte global number + field count, plus 3 bytes per
        // field. For example, 4 fields take 17 bytes.
        int size = def.fields.size() * 3 + 5;
        if (hasDeveloperFields) {
            // developer field count byte + three bytes per developer field
            size += def.devFieldCount * 3 + 1;
        }
        return size;
    }

    public static DefinitionMessage readDefinition(DataInputStream din,
                                                   boolean hasDeveloperFields) throws IOException {
        din.read(); // reserved
        int architecture = din.read();
        if (architecture < 0) return null;
        // Any architecture value other than 1 is treated as little-endian.
        boolean bigEndian = architecture == 1;
        int globalMessageNumber = readUInt16(din, bigEndian);
        int fieldCount = din.read();
        if (fieldCount < 0) return null;

        DefinitionMessage def = new DefinitionMessage(globalMessageNumber, bigEndian);
        for (int i = 0; i < fieldCount; i++) {
            int number = din.read();
            int size = din.read();
            int baseType = din.read();
            // End of stream inside a field definition gives null, and the caller stops parsing.
            if (number < 0 || size < 0 || baseType < 0) return null;
            def.fields.add(new FieldDef(number, size, baseType));
        }
        if (hasDeveloperFields) {
            int devCount = din.read();
            if (devCount < 0) return null;
            for (int i = 0; i < devCount; i++) {
                din.read();     // field number
                int size = din.read();
                din.read();     // developer data index
                // devSize is the number of bytes skipped in every data message of this type.
                if (size > 0) def.devSize += size;
            }
            def.devFieldCount = devCount;
        }
        return def;
    }

    /**
     * Reads one data message and applies it.
     *
     * @return the number of bytes consumed
     */
    public static int readRecord(DataInputStream din, DefinitionMessage def, GpxFile gpx,
                                 List<GpxPoint> currentSegment,
                                 List<List<GpxPoint>> segments) throws IOException {
        if (def == null) return 0; // record for an undefined local type
        int consumed = 0;
        Map<Integer, byte[]> values = new HashMap<>();
        // Fields are read in definition order. A repeated field number keeps the last value read.
        for (FieldDef field : def.fields) {
            byte[] raw = new byte[field.size];
            din.readFully(raw);
            consumed += field.size;
            values.put(field.number, raw);
        }
        if (def.devSize > 0) {
            // Developer fields are not used, but their bytes must be skipped.
            din.skipBytes(def.devSize);
            consumed += def.devSize;
        }

        switch (def.globalMessageNumber) {
            case 20: {
                GpxPoint point = buildTrackPoint(values, def.bigEndian);
                if (point != null) currentSegment.add(point);
                break;
            }
            case 32: {
                TrackWaypoint wp = buildCoursePoint(values, def.bigEndian);
                if (wp != null) gpx.getWaypoints().add(wp);
                break;
            }
            default:
                // other messages are ignored
                break;
        }
        return consumed;
    }

    public static TrackWaypoint buildCoursePoint(Map<Integer, byte[]> v, boolean be) {
        Long latSc = decodeValue(v.get(2), be);
        Long lonSc = decodeValue(v.get(3), be);
        // 0x7FFFFFFF is the invalid marker for these signed 32-bit fields. decodeValue keeps it
        // positive, so the comparison holds.
        if (latSc == null || lonSc == null || latSc == 0x7FFFFFFFL || lonSc == 0x7FFFFFFFL) return null;
        // For example, 1073741824 semicircles × 180 / 2^31 = 90.0°.
        double lat = latSc * SEMICIRCLE_TO_DEGREES;
        double lon = lonSc * SEMICIRCLE_TO_DEGREES;
        if (!TcxXmlReader.isValidCoordinate(lat, lon)) return null;

        // Field 6 holds the name and field 5 the type. The type becomes the description "type N".
        String name = readCString(v.get(6));
        Long type = decodeUnsigned(v.get(5), be);
        return new TrackWaypoint(
                name == null || name.isEmpty() ? "Course point" : name,
                type != null ? "type " + type : null,
                lat, lon, 0.0);
    }

    public static GpxPoint buildTrackPoint(Map<Integer, byte[]> v, boolean be) {
        Long latSc = decodeValue(v.get(0), be);
        Long lonSc = decodeValue(v.get(1), be);
        if (latSc == null || lonSc == null || latSc == 0x7FFFFFFFL || lonSc == 0x7FFFFFFFL) return null;
        double lat = latSc * SEMICIRCLE_TO_DEGREES;
        double lon = lonSc * SEMICIRCLE_TO_DEGREES;
        if (!TcxXmlReader.isValidCoordinate(lat, lon)) return null;

        // Prefer enhanced_altitude (field 78) over altitude (field 2).
        double eleMeters = 0.0;
        Long enhanced = decodeUnsigned(v.get(78), be);
        Long altitude = decodeUnsigned(v.get(2), be);
        if (enhanced != null && enhanced != 0xFFFFFFFFL) {
            // Scale 5, offset 500: raw 2500 gives 0 m and raw 3000 gives 100 m. A missing or
            // invalid value leaves 0.0.
            eleMeters = enhanced / 5.0 - 500.0;
        } else if (altitude != null && altitude != 0xFFFFL) {
            eleMeters = altitude / 5.0 - 500.0;
        }

        long timeMillis = 0;
        Long timestamp = decodeUnsigned(v.get(253), be);
        if (timestamp != null && timestamp != 0xFFFFFFFFL) {
            // For example, timestamp 1000 gives (1000 + 631065600) × 1000 = 631066600000 ms.
            timeMillis = (timestamp + FIT_TO_UNIX_SECONDS) * 1000L;
        }
        return new GpxPoint(lat, lon, eleMeters, timeMillis);
    }

    // --- Field decoding -----------------------------------------------------

    /**
     * Decodes an unsigned integer of 1-8 bytes in the given byte order; null for
     * a missing, empty or longer field.
     */
    public static Long decodeUnsigned(byte[] raw, boolean be) {
        if (raw == null || raw.length == 0 || raw.length > 8) return null;
        long value = 0;
        // For example, bytes 0x34 0x12 decode to 0x1234 (4660) little-endian and to 0x3412
        // big-endian.
        if (be) {
            for (byte b : raw) value = (value << 8) | (b & 0xFFL);
        } else {
            for (int i = raw.length - 1; i >= 0; i--) value = (value << 8) | (raw[i] & 0xFFL);
        }
        return value;
    }

    /** {@link #decodeUnsigned} widened to signed (sign-extends from the field width). */
    public static Long decodeValue(byte[] raw, boolean be) {
        Long unsigned = decodeUnsigned(raw, be);
        if (unsigned == null) return null;
        int size = raw.length;
        // A 2-byte 0xFFFF gives -1, and a 4-byte 0x80000000 gives -2147483648. Widths 3 and 5-8
        // are returned without sign extension.
        if (size == 4) return (long) unsigned.intValue();
        if (size == 2) return (long) (short) unsigned.intValue();
        if (size == 1) return (long) (byte) unsigned.intValue();
        return unsigned;
    }

    /** Null-terminated UTF-8 string. */
    public static String readCString(byte[] raw) {
        if (raw == null) return null;
        int end = 0;
        while (end < raw.length && raw[end] != 0) end++;
        // A leading zero byte gives null. With no terminator, the whole array is used.
        if (end == 0) return null;
        return new String(raw, 0, end, StandardCharsets.UTF_8);
    }

    // --- Primitive stream helpers -------------------------------------------

    public static int readUInt16(DataInputStream din, boolean bigEndian) throws IOException {
        int b0 = din.read();
        int b1 = din.read();
        // A missing byte ends the read with EOFException.
        if (b0 < 0 || b1 < 0) throw new EOFException();
        return bigEndian ? (b0 << 8) | b1 : (b1 << 8) | b0;
    }

    public static long readUInt32(DataInputStream din, boolean bigEndian) throws IOException {
        // Longs keep b3 << 24 non-negative: 0xFF << 24 as an int would be negative.
        long b0 = din.read();
        long b1 = din.read();
        long b2 = din.read();
        long b3 = din.read();
        if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) throw new EOFException();
        return bigEndian
                ? ((b0 << 24) | (b1 << 16) | (b2 << 8) | b3)
                : ((b3 << 24) | (b2 << 16) | (b1 << 8) | b0);
    }
}
