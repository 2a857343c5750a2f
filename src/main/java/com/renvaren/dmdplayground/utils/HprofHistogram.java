/*
 * Builds a per-class memory histogram from an HPROF heap dump in a single streaming pass. read()
 * reads the header and then walks top-level records. It keeps UTF-8 strings and class-name
 * mappings, and sends heap dump segments to readHeapSegment. That method adds an instance count
 * and estimated byte size per class id or primitive array type into shared maps. Afterwards, class
 * ids are resolved to names, entries are sorted by bytes, and totals are summed. A truncated file,
 * an unknown subrecord or the time limit stops parsing early. In each case a note is recorded and
 * the counts gathered so far are kept.
 */
package com.renvaren.dmdplayground.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HprofHistogram {
    // primitive array names by hprof element type
    private static final String[] PRIM_NAMES = {null, null, null, null, "boolean[]", "char[]", "float[]", "double[]",
            "byte[]", "short[]", "int[]", "long[]"};

    public static final class Entry {
        public final String name;
        public final long count;
        public final long bytes;
        Entry(String name, long count, long bytes) { this.name = name; this.count = count; this.bytes = bytes; }
        /**
         * Formats bytes as mebibytes, for example 3,145,728 bytes → "3.0 MB".
         */
        @Override public String toString() {
            return String.format(Locale.ROOT, "%s | %d | %.1f MB", name, count, bytes / (1024.0 * 1024.0));
        }
    }

    public static final class Result {
        /**
         * Filled and sorted by read(), largest bytes first, so top(n) gives the heaviest entries.
         */
        public final List<Entry> entries = new ArrayList<>();
        public long totalBytes;
        public long totalObjects;
        public String note = "";
        /** top n entries, one String per entry. */
        public List<String> top(int n) {
            // Stops at n or at the list size, so a large n returns every entry and n ≤ 0 returns
            // an empty list.
            List<String> out = new ArrayList<>();
            for (int i = 0; i < entries.size() && i < n; i++) out.add(entries.get(i).toString());
            return out;
        }
        /** one logical bucket = sum of every entry whose name starts with prefix. */
        public Entry sum(String prefix) {
            // The result is built fresh and is not added to entries. For example, prefix
            // "java.lang." yields an entry named "java.lang.*".
            long c = 0, b = 0;
            for (Entry e : entries) if (e.name.startsWith(prefix)) { c += e.count; b += e.bytes; }
            return new Entry(prefix + "*", c, b);
        }
    }

    private HprofHistogram() {}

    public static Result read(File file) throws IOException {
        return read(file, 0);
    }

    /** @param timeLimitMs wall clock deadline for the parse itself (0 or less = none); when it passes, parsing stops
     *  at a segment boundary with a note. */
    public static Result read(File file, long timeLimitMs) throws IOException {
        // Deadline in milliseconds derived from nanoTime. A limit of 0 or less gives
        // Long.MAX_VALUE, so the time check never fires.
        final long deadline = timeLimitMs > 0 ? System.nanoTime() / 1_000_000 + timeLimitMs : Long.MAX_VALUE;
        Result result = new Result();
        Map<Long, String> strings = new HashMap<>();
        Map<Long, Long> classIdToNameId = new HashMap<>();
        // Shared with readHeapSegment, which adds into these counters across all segments.
        Map<Long, long[]> heapClass = new HashMap<>();   // classId -> {count, bytes}
        long[][] heapPrim = new long[12][2];             // primitive arrays by elem type
        // A 1 MiB buffer, since the parse reads many small fields.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 1 << 20))) {
            int idSize;
            int b;
            // skip the NUL-terminated format string
            for (int tries = 0; ; tries++) {
                b = in.read();
                if (b < 0) throw new IOException("empty hprof");
                if (b == 0) break;
                if (tries >= 64) throw new IOException("not an hprof");
            }
            // Identifier width for every id in the file; only 4 and 8 are accepted.
            idSize = in.readInt();
            if (idSize != 4 && idSize != 8) throw new IOException("id size " + idSize);
            // Header timestamp, which is not used.
            in.readLong();
            for (;;) {
                int tag = in.read();
                if (tag < 0) break;
                // Each record header is a tag byte, a 4-byte time offset (ignored here) and a
                // 4-byte body length read as unsigned.
                in.readInt();
                long len = Integer.toUnsignedLong(in.readInt());
                // String record: an id followed by UTF-8 bytes. Only strings up to 512 bytes are
                // kept, because only class names are needed.
                if (tag == 0x01) {
                    long id = readId(in, idSize);
                    int slen = (int) (len - idSize);
                    if (slen < 0 || slen > 512) { skip(in, slen); continue; }
                    byte[] sb = new byte[slen];
                    in.readFully(sb);
                    strings.put(id, new String(sb, "UTF-8"));
                } else if (tag == 0x02) {
                    // Load-class record: class serial, class id, stack trace serial and name
                    // string id. Only the class id → name id pair is kept.
                    in.readInt();
                    long classId = readId(in, idSize);
                    in.readInt();
                    classIdToNameId.put(classId, readId(in, idSize));
                } else if (tag == 0x0c || tag == 0x1c) {
                    // Heap dump and heap dump segment records. The deadline is checked only after
                    // a whole segment, so one large segment can run past the limit.
                    String stop = readHeapSegment(in, len, idSize, heapClass, heapPrim);
                    if (stop != null) { result.note = stop; break; }
                    if (System.nanoTime() / 1_000_000 > deadline) { result.note = "stopped at the time limit"; break; }
                } else {
                    // Any other record is skipped by its declared length.
                    skip(in, len);
                }
            }
        } catch (EOFException e) {
            // Counts gathered before the cut are still turned into entries below.
            result.note = "file ends mid-record (the dump was cut short)";
        }
        for (Map.Entry<Long, long[]> e : heapClass.entrySet()) {
            // Name lookup goes through two steps: class id → name string id → string. A missing
            // link gives "class@" plus the hex id.
            Long nameId = classIdToNameId.get(e.getKey());
            String name = nameId != null ? strings.get(nameId) : null;
            if (name == null) name = "class@" + Long.toHexString(e.getKey());
            result.entries.add(new Entry(name.replace('/', '.'), e.getValue()[0], e.getValue()[1]));
        }
        for (int t = 4; t < heapPrim.length; t++) {
            // Primitive types with no arrays seen are left out.
            if (heapPrim[t][0] > 0) result.entries.add(new Entry(PRIM_NAMES[t], heapPrim[t][0], heapPrim[t][1]));
        }
        // Totals are summed after sorting from the same entries, so they match the list exactly.
        Collections.sort(result.entries, (x, y) -> Long.compare(y.bytes, x.bytes));
        for (Entry e : result.entries) {
            result.totalBytes += e.bytes;
            result.totalObjects += e.count;
        }
        return result;
    }

    /**
     * Returns null when the segment is consumed exactly, or otherwise a reason string. remaining
     * is reduced by each subrecord's own byte count, so the subrecord sizes must add up to segLen.
     */
    private static String readHeapSegment(DataInputStream in, long segLen, int idSize,
                                        Map<Long, long[]> heapClass, long[][] heapPrim) throws IOException {
        long remaining = segLen;
        while (remaining > 0) {
            int type = in.readUnsignedByte();
            remaining--;
            long used;
            switch (type) {
                case 0xff:                      // ROOT UNKNOWN
                case 0x05: case 0x07:           // sticky class, monitor used
                case 0x89: case 0x8a: case 0x8b: case 0x8c: case 0x8d:
                case 0x90:                      // roots carrying a single id
                    // Root records whose body is one id.
                    used = idSize; skip(in, used); break;
                case 0x01:                      // jni global
                    // Body is the object id and the JNI global ref id.
                    used = 2L * idSize; skip(in, used); break;
                case 0x02: case 0x03: case 0x08: case 0x8e:
                    // Body is one id plus two 4-byte fields.
                    used = idSize + 8L; skip(in, used); break;
                case 0x04: case 0x06: case 0xfe:
                    // Body is one id plus one 4-byte field.
                    used = idSize + 4L; skip(in, used); break;
                case 0x20: {            // CLASS DUMP
                    // class id, stack serial, super, loader, signers, domain, 2 reserved ids
                    long classedSkip = idSize + 4L + 6L * idSize;
                    skip(in, classedSkip + 4);     // + instance size
                    // Each constant pool entry is a 2-byte index, a type byte and a value sized by
                    // typeSize, which gives 3 + s bytes.
                    int cp = in.readUnsignedShort();
                    int cpSkip = 0;
                    for (int i = 0; i < cp; i++) {
                        in.readUnsignedShort();
                        int pt = in.readUnsignedByte();
                        int s = typeSize(pt, idSize);
                        if (s < 0) return "unknown field type " + pt;
                        skip(in, s);
                        cpSkip += 3 + s;
                    }
                    int statics = in.readUnsignedShort();
                    long staticSkip = 0;
                    // Each static field is a name id, a type byte and a value.
                    for (int i = 0; i < statics; i++) {
                        skip(in, idSize);
                        int ft = in.readUnsignedByte();
                        int s = typeSize(ft, idSize);
                        if (s < 0) return "unknown field type " + ft;
                        skip(in, s);
                        staticSkip += idSize + 1 + s;
                    }
                    // Each instance field description is a name id plus a type byte, with no
                    // value.
                    long ifSkip = in.readUnsignedShort() * (idSize + 1L);
                    skip(in, ifSkip);
                    // The 6 is the 4-byte instance size plus the 2-byte constant pool count, and
                    // the two 2s are the static and instance field counts. For an empty class with
                    // idSize 4: 32 + 6 + 2 + 2 = 42.
                    used = classedSkip + 6 + cpSkip + 2 + staticSkip + 2 + ifSkip;
                    break;
                }
                case 0x21: {            // INSTANCE DUMP
                    skip(in, idSize + 4L);
                    long classId = readId(in, idSize);
                    long n = Integer.toUnsignedLong(in.readInt());
                    skip(in, n);
                    // Estimated size is field bytes plus 8, for example 16 field bytes count as
                    // 24.
                    add(heapClass, classId, n + 8L);
                    used = idSize + 4L + idSize + 4L + n;
                    break;
                }
                case 0x22: {            // OBJECT ARRAY DUMP
                    skip(in, idSize + 4L);
                    long n = Integer.toUnsignedLong(in.readInt());
                    long classId = readId(in, idSize);
                    skip(in, n * idSize);
                    // Counted under the array's class id, at n * 4 + 12 bytes whatever idSize is.
                    // For example, 10 elements count as 52.
                    add(heapClass, classId, n * 4L + 12L);
                    used = idSize + 8L + idSize + n * idSize;
                    break;
                }
                case 0x23:              // PRIMITIVE ARRAY DUMP
                case 0xc3: {            // PRIMITIVE ARRAY NODATA: no element bytes follow
                    skip(in, idSize + 4L);
                    long n = Integer.toUnsignedLong(in.readInt());
                    int pt = in.readUnsignedByte();
                    int s = typeSize(pt, idSize);
                    if (s < 0 || pt < 4 || pt >= heapPrim.length) return "unknown array type " + pt;
                    // NODATA records carry no element bytes, so nothing is skipped for them. The
                    // array is still counted at its full estimated size.
                    long data = type == 0x23 ? n * s : 0L;
                    skip(in, data);
                    heapPrim[pt][0]++;
                    // For example, an int[] of 100 elements adds 100 * 4 + 12 = 412 bytes.
                    heapPrim[pt][1] += n * s + 12L;
                    used = idSize + 9L + data;
                    break;
                }
                default:
                    return "unknown heap record 0x" + Integer.toHexString(type);
            }
            remaining -= used;
        }
        // A negative remainder means the last subrecord ran past the declared segment length.
        return remaining == 0 ? null : "heap segment length mismatch";
    }

    private static void add(Map<Long, long[]> heapClass, long classId, long bytes) {
        // The first sighting of a class id creates its {count, bytes} pair.
        long[] cs = heapClass.get(classId);
        if (cs == null) {
            cs = new long[2];
            heapClass.put(classId, cs);
        }
        cs[0]++;
        cs[1] += bytes;
    }

    private static long readId(DataInputStream in, int idSize) throws IOException {
        // 4-byte ids are read as unsigned so they can't collide with 8-byte ids or sign-extend
        // into negative map keys.
        return idSize == 4 ? Integer.toUnsignedLong(in.readInt()) : in.readLong();
    }

    /** Scratch space that skipped bytes are read into. Its contents are never used. */
    private static final byte[] SKIP_SCRATCH = new byte[8192];

    private static void skip(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            // Bytes are read rather than skipped, because a file skip can pass end-of-file without
            // saying so.
            long s = in.read(SKIP_SCRATCH, 0, (int) Math.min(n, SKIP_SCRATCH.length));
            // At end of stream a single read() confirms it and an EOFException is thrown.
            if (s <= 0) {
                if (in.read() < 0) throw new EOFException();
                s = 1;
            }
            n -= s;
        }
    }
    /**
     * Byte size of an HPROF basic type code. A return of -1 makes callers stop the segment with a
     * note.
     */
    private static int typeSize(int t, int idSize) {
        switch (t) {
            case 2: return idSize;              // object
            case 4: case 8: return 1;           // boolean, byte
            case 5: case 9: return 2;           // char, short
            case 6: case 10: return 4;          // float, int
            case 7: case 11: return 8;          // double, long
            default: return -1;
        }
    }
}
