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


/**
 * Lists everything that takes up memory in a heap dump (hprof) file: which class, how many
 * objects, how big in total.
 *
 * Primitive arrays are counted in their own bucket per element type. Object arrays are counted
 * against their array class by size only, not broken down by element.
 */
public abstract class HprofAnalyzer {

    /**
     * Indexed by the element type code of a primitive array record. Codes 4 to 11 match
     * fieldSize(), so slots 0 to 3 stay null and analyze() never reads them as names.
     */
    public static final String[] arrayTypeNames = {
            null,
            null,
            null,
            null,
            "boolean[]",
            "char[]",
            "float[]",
            "double[]",
            "byte[]",
            "short[]",
            "int[]",
            "long[]"
    };

    /**
     * One class (or one primitive-array bucket) in the report.
     */
    public static final class HeapEntry {
        public final String className;
        public final long instanceCount;
        public final long totalBytes;

        public HeapEntry(String className, long instanceCount, long totalBytes) {
            this.className = className;
            this.instanceCount = instanceCount;
            this.totalBytes = totalBytes;
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps '.' as the decimal point. 1048576 is 1024 * 1024, so 3145728 bytes
            // prints as "3.0 MB".
            return String.format(Locale.ROOT, "%s | %d | %.1f MB",
                    className, instanceCount, totalBytes / 1048576.0);
        }
    }

    public static final class HeapReport {
        public final List<HeapEntry> entries = new ArrayList<>();
        public long totalSize;
        public long totalCount;
        /**
         * Empty when the dump parsed cleanly, otherwise why it stopped early.
         */
        public String note = "";

        /**
         * Adds up every bucket whose class name starts with the prefix (e.g. all the sqlite
         * classes together).
         */
        public HeapEntry sumByPrefix(String prefix) {
            long count = 0;
            long bytes = 0;
            for (HeapEntry entry : entries) {
                if (entry.className.startsWith(prefix)) {
                    count += entry.instanceCount;
                    bytes += entry.totalBytes;
                }
            }
            // The result is a new entry named prefix + "*". With no match it carries 0 objects and
            // 0 bytes.
            return new HeapEntry(prefix + "*", count, bytes);
        }

        /**
         * The first {@code limit} buckets, formatted as text lines.
         */
        public List<String> topEntries(int limit) {
            List<String> lines = new ArrayList<>();
            // analyze() sorts entries largest first, so these are the biggest buckets. A limit of
            // 0 or less gives an empty list.
            for (int i = 0; i < entries.size() && i < limit; i++) {
                lines.add(entries.get(i).toString());
            }
            return lines;
        }
    }

    /**
     * Adds one object of the given size to the {count, bytes} bucket of its key.
     */
    public static void addToStats(Map<Long, long[]> stats, long key, long bytes) {
        // The key is a class object id. counts[0] is the object count and counts[1] is the byte
        // total.
        long[] counts = stats.get(key);
        if (counts == null) {
            counts = new long[2];
            stats.put(key, counts);
        }
        counts[0]++;
        counts[1] += bytes;
    }

    public static HeapReport analyze(File hprof, long timeLimitMs) throws IOException {
        // The deadline is in milliseconds on the monotonic nanoTime clock. A timeLimitMs of 0 or
        // less means no limit. The deadline is checked only between heap segments, so one large
        // segment can overrun it.
        long deadline = timeLimitMs > 0L ? System.nanoTime() / 1_000_000L + timeLimitMs : Long.MAX_VALUE;
        HeapReport report = new HeapReport();
        // class object id -> class name string id
        Map<Long, Long> stringIds = new HashMap<>();
        // string id -> the string
        Map<Long, String> strings = new HashMap<>();
        // class object id -> {count, bytes}
        Map<Long, long[]> stats = new HashMap<>();
        // Rows are indexed by element type code, as in arrayTypeNames, and hold {count, bytes}.
        long[][] primitiveArrays = new long[arrayTypeNames.length][2];

        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(hprof), 1 << 20))) {
            try {
                // header: "JAVA PROFILE 1.0.2\0", id size, timestamp
                int b;
                int idSize;
                // the header text ends with a NUL; more than 64 bytes before it means this
                // isn't an hprof
                int scanned = 0;
                do {
                    b = in.read();
                    if (b < 0) {
                        // reached the end before the header text did - empty or garbage file
                        throw new IOException("empty hprof");
                    }
                    // Only non-NUL bytes are counted. The expected header text is 18 characters,
                    // so a limit of 64 leaves room while still rejecting other files quickly.
                    if (b > 0 && ++scanned > 64) {
                        throw new IOException("not an hprof");
                    }
                } while (b != 0);
                // DataInputStream reads big-endian, which is the byte order hprof uses.
                idSize = in.readInt();
                if (idSize != 4 && idSize != 8) {
                    throw new IOException("id size " + idSize);
                }
                in.readLong(); // timestamp
                records:
                while (true) {
                    // read() returns -1 only on a record boundary. An end inside a record makes
                    // readInt()/readFully() throw EOFException, which is handled below.
                    int tag = in.read();
                    if (tag < 0) {
                        break; // clean end of the file
                    }
                    in.readInt(); // time delta
                    // The record length is unsigned 32-bit. The mask keeps lengths of 2^31 and
                    // above positive.
                    long len = in.readInt() & 0xffffffffL;
                    switch (tag) {
                        case 1: { // STRING
                            long id = readId(in, idSize);
                            // If len is shorter than an id, n is negative, and skipFully() then
                            // skips nothing.
                            int n = (int) (len - idSize);
                            // only keep strings short enough to be a class name
                            if (n >= 0 && n <= 512) {
                                byte[] bytes = new byte[n];
                                in.readFully(bytes);
                                strings.put(id, new String(bytes, "UTF-8"));
                            } else {
                                skipFully(in, n);
                            }
                            break;
                        }
                        case 2: { // LOAD_CLASS
                            in.readInt(); // serial
                            long classId = readId(in, idSize);
                            in.readInt(); // stack trace serial
                            long nameId = readId(in, idSize);
                            // Names are resolved only after the whole file is read, so LOAD_CLASS
                            // records may come after the heap records that use them.
                            stringIds.put(classId, nameId);
                            break;
                        }
                        case 12: // HEAP_DUMP
                        case 28: { // HEAP_DUMP_SEGMENT
                            // A non-null result means the stream is somewhere inside the segment.
                            // Reading further records from there would misparse, so the loop
                            // stops.
                            String problem = parseHeapSegment(in, len, idSize, stats, primitiveArrays);
                            if (problem != null) {
                                // keep everything read so far instead of failing the whole thing
                                report.note = problem;
                                break records;
                            }
                            // stop early if we've run out of time; report what we have so far
                            if (System.nanoTime() / 1_000_000L > deadline) {
                                report.note = "stopped at the time limit";
                                break records;
                            }
                            break;
                        }
                        default:
                            // Other top-level records are skipped by their length.
                            skipFully(in, len);
                            break;
                    }
                }
            } catch (EOFException ended) {
                // A truncated dump still yields a report built from everything read before the
                // end. Other IOExceptions, such as "not an hprof", propagate to the caller.
                report.note = "file ends mid-record (the dump was cut short)";
            }
        }

        for (Map.Entry<Long, long[]> e : stats.entrySet()) {
            Long nameId = stringIds.get(e.getKey());
            String name = nameId != null ? strings.get(nameId) : null;
            if (name == null) {
                // A class with no resolved name is shown by its hex id, for example id 0x12ab
                // becomes "class@12ab".
                name = "class@" + Long.toHexString(e.getKey());
            }
            // Names use '/' separators, so "java/lang/String" becomes "java.lang.String".
            report.entries.add(new HeapEntry(name.replace('/', '.'), e.getValue()[0], e.getValue()[1]));
        }
        // Starts at 4 because the lower slots have no name.
        for (int t = 4; t < primitiveArrays.length; t++) {
            if (primitiveArrays[t][0] > 0) {
                report.entries.add(new HeapEntry(arrayTypeNames[t], primitiveArrays[t][0], primitiveArrays[t][1]));
            }
        }
        // Sorted by bytes, descending. topEntries() depends on this order.
        Collections.sort(report.entries, (a, b) -> Long.compare(b.totalBytes, a.totalBytes));
        for (HeapEntry e : report.entries) {
            // The totals include the primitive array buckets.
            report.totalSize += e.totalBytes;
            report.totalCount += e.instanceCount;
        }
        return report;
    }

    /**
     * Reads the heap records inside a segment. Returns a reason why parsing stopped early, or
     * null if the segment ended cleanly.
     */
    public static String parseHeapSegment(DataInputStream in, long len, int idSize,
                                          Map<Long, long[]> stats, long[][] primitiveArrays)
            throws IOException {
        // len is what remains of the segment. Each case must add to consumed exactly the bytes it
        // read, or the final check reports a mismatch.
        while (len > 0) {
            int sub = in.readUnsignedByte();
            long n = idSize;
            long consumed = 1; // the sub-record tag
            switch (sub) {
                case 0x21: { // INSTANCE_DUMP
                    // n + 4 covers the object id and the 4-byte stack trace serial.
                    skipFully(in, n + 4); // object id, stack trace serial
                    long classId = readId(in, idSize);
                    long dataLen = in.readInt() & 0xffffffffL;
                    skipFully(in, dataLen);
                    // bytes = the field data plus an 8-byte object header
                    addToStats(stats, classId, dataLen + 8);
                    consumed += n + 4 + n + 4 + dataLen;
                    break;
                }
                case 0x20: { // CLASS_DUMP
                    // class id, serial, superclass, classloader, signers, domain, 2 reserved ids, instance size
                    skipFully(in, n * 7 + 8);
                    consumed += n * 7 + 8;
                    int cp = in.readUnsignedShort();
                    consumed += 2;
                    // Each constant pool entry is a 2-byte index, a type byte and a value of
                    // fieldSize() bytes.
                    for (int i = 0; i < cp; i++) {
                        in.readUnsignedShort();
                        int type = in.readUnsignedByte();
                        int size = fieldSize(type, idSize);
                        // With an unknown type the value length is unknown, so the rest of the
                        // dump can't be located.
                        if (size < 0) {
                            return "unknown field type " + type;
                        }
                        skipFully(in, size);
                        consumed += 2 + 1 + size;
                    }
                    int sf = in.readUnsignedShort();
                    consumed += 2;
                    for (int i = 0; i < sf; i++) {
                        skipFully(in, n);
                        int type = in.readUnsignedByte();
                        int size = fieldSize(type, idSize);
                        if (size < 0) {
                            return "unknown field type " + type;
                        }
                        skipFully(in, size);
                        consumed += n + 1 + size;
                    }
                    // instance fields: a name id and a type byte each
                    long instanceFields = in.readUnsignedShort() * (n + 1);
                    skipFully(in, instanceFields);
                    consumed += 2 + instanceFields;
                    break;
                }
                case 0x23: // PRIMITIVE_ARRAY_DUMP
                // 0xc3 carries no element data. Nothing beyond the header is skipped, but the
                // array is still counted at full size.
                case 0xc3: { // primitive array without its element data
                    skipFully(in, n + 4); // id, stack trace serial
                    long elements = in.readInt() & 0xffffffffL;
                    int elementType = in.readUnsignedByte();
                    int elementSize = fieldSize(elementType, idSize);
                    // Type 2 and codes below 4 are rejected because they have no bucket in
                    // primitiveArrays.
                    if (elementSize < 0 || elementType < 4 || elementType >= primitiveArrays.length) {
                        return "unknown array type " + elementType;
                    }
                    long bytes = 0;
                    if (sub == 0x23) {
                        bytes = elementSize * elements;
                        skipFully(in, bytes);
                    }
                    primitiveArrays[elementType][0]++;
                    // This is a 12-byte header plus the elements. For example, an int[] of 100
                    // elements counts 12 + 400 = 412 bytes.
                    primitiveArrays[elementType][1] += 12 + elements * elementSize;
                    consumed += n + 4 + 4 + 1 + bytes;
                    break;
                }
                case 0x22: { // OBJECT_ARRAY_DUMP
                    skipFully(in, n + 4); // id, stack trace serial
                    long elements = in.readInt() & 0xffffffffL;
                    long arrayClass = readId(in, idSize);
                    long bytes = elements * idSize;
                    skipFully(in, bytes);
                    // This counts 4 bytes per element whatever idSize is. For example, 10 elements
                    // count 12 + 40 = 52 bytes.
                    addToStats(stats, arrayClass, 12 + 4 * elements); // counted by size, not element
                    consumed += n + 4 + 4 + idSize + bytes;
                    break;
                }
                case 0x01: // ROOT_JNI_GLOBAL
                    skipFully(in, n * 2);
                    consumed += n * 2;
                    break;
                case 0x02: // ROOT_JNI_LOCAL
                case 0x03: // ROOT_JAVA_FRAME
                    skipFully(in, n + 4 + 4);
                    consumed += n + 4 + 4;
                    break;
                case 0x04: // ROOT_NATIVE_STACK
                case 0x06: // ROOT_THREAD_BLOCK
                    skipFully(in, n + 4);
                    consumed += n + 4;
                    break;
                case 0x08: // ROOT_THREAD_OBJECT
                case 0x8e: // root record: id plus two ints
                    skipFully(in, n + 4 + 4);
                    consumed += n + 4 + 4;
                    break;
                case 0xff: // ROOT_UNKNOWN
                case 0x05: // ROOT_STICKY_CLASS
                case 0x07: // ROOT_MONITOR_USED
                case 0x89: // other root records: one id each
                case 0x8a:
                case 0x8b:
                case 0x8c:
                case 0x8d:
                case 0x90:
                    skipFully(in, n);
                    consumed += n;
                    break;
                case 0xfe: // HEAP_DUMP_INFO
                    skipFully(in, n + 4);
                    consumed += n + 4;
                    break;
                default:
                    // An unknown sub-record has no length field, so it can't be skipped.
                    return "unknown heap record 0x" + Integer.toHexString(sub);
            }
            len -= consumed;
        }
        // A negative len means a record ran past the end of the segment.
        return len == 0 ? null : "heap segment length mismatch";
    }

    public static long readId(DataInputStream in, int idSize) throws IOException {
        // 4-byte ids are read as unsigned, so an id with the top bit set stays positive as a map
        // key.
        return idSize == 4 ? (in.readInt() & 0xffffffffL) : in.readLong();
    }

    /**
     * Scratch space that skipped bytes are read into. Its contents are never used.
     */
    private static final byte[] SKIP_SCRATCH = new byte[8192];

    public static void skipFully(DataInputStream in, long n) throws IOException {
        // An n of 0 or less skips nothing. Bytes are read rather than skipped, because a file
        // skip can pass end-of-file without saying so.
        while (n > 0) {
            long skipped = in.read(SKIP_SCRATCH, 0, (int) Math.min(n, SKIP_SCRATCH.length));
            if (skipped <= 0) {
                // At end of file an EOFException is thrown, and the remaining bytes are
                // not skipped.
                if (in.read() < 0) { // skip() doesn't reveal end-of-file, a read() does
                    throw new java.io.EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public static int fieldSize(int type, int idSize) {
        // These are hprof basic type codes. 2 is an object reference and takes the id size. Any
        // other code gives -1, which callers treat as a reason to stop parsing.
        switch (type) {
            case 2:
                return idSize;
            case 4:
            case 8:
                return 1;
            case 5:
            case 9:
                return 2;
            case 6:
            case 10:
                return 4;
            case 7:
            case 11:
                return 8;
            default:
                return -1;
        }
    }
}
