package com.renvaren.dmdplayground.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal streaming hprof reader that traces what holds on to the instances of
 * one class: each level buckets the instance fields, static fields and object
 * arrays that refer to the previous level's objects.
 */
public abstract class HprofParser {

    /**
     * Ids are unsigned. A 4-byte id is zero-extended, so 0xFFFFFFFF reads as 4294967295 rather
     * than -1. An 8-byte id is taken bit for bit.
     */
    public static long readId(DataInputStream in, int idSize) throws IOException {
        return idSize == 4 ? in.readInt() & 0xFFFFFFFFL : in.readLong();
    }

    /**
     * Open-addressed long-to-long map holding at most {@code capacity} keys;
     * 0 marks an empty slot.
     */
    public static final class LongTable {
        public final int capacity;
        /**
         * Slot arrays are always a power of two (1024, then doubled), so "& mask" selects a slot.
         * Capacity limits the number of keys, not the array length.
         */
        public long[] keys = new long[1024];
        public long[] values = new long[1024];
        public int size;

        public LongTable(int capacity) {
            this.capacity = capacity;
        }

        /** Adds delta to the key's value; new keys are dropped once the table holds capacity keys. */
        public void add(long key, long delta) {
            if (key == 0) {
                return; // 0 is the empty-slot sentinel
            }
            int mask = keys.length - 1;
            int slot = (int) hash(key);
            while (true) {
                // Masking on every probe keeps a negative cast hash, or a probe past the last
                // slot, inside the array.
                slot &= mask;
                long k = keys[slot];
                if (k == key) {
                    values[slot] += delta;
                    return;
                }
                if (k == 0) {
                    // At capacity, new keys are dropped silently while existing keys still
                    // accumulate. Callers then see a dropped key as weight 0.
                    if (size >= capacity) {
                        return;
                    }
                    keys[slot] = key;
                    values[slot] = delta;
                    size++;
                    // Growing once the table is more than half full keeps free slots, so the probe
                    // loops here, in get and in insertRaw always end.
                    if (size * 2 > keys.length) {
                        grow();
                    }
                    return;
                }
                slot++;
            }
        }

        public long get(long key) {
            int mask = keys.length - 1;
            int slot = (int) hash(key);
            while (true) {
                slot &= mask;
                long k = keys[slot];
                // An absent key reads as 0, the same as a key whose weights summed to 0. Callers
                // treat both as outside the set.
                if (k == 0) {
                    return 0;
                }
                if (k == key) {
                    return values[slot];
                }
                slot++;
            }
        }

        public final void grow() {
            long[] oldKeys = keys;
            long[] oldValues = values;
            keys = new long[oldKeys.length * 2];
            values = new long[oldKeys.length * 2];
            // insertRaw counts size back up, so it ends equal to the number of live keys moved
            // over.
            size = 0;
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldKeys[i] != 0) {
                    insertRaw(oldKeys[i], oldValues[i]);
                }
            }
        }

        /**
         * Only for rehashing. It assumes a new, nonzero key and a free slot, and it neither checks
         * capacity nor grows.
         */
        public final void insertRaw(long key, long value) {
            int mask = keys.length - 1;
            int slot = (int) hash(key);
            while (keys[slot & mask] != 0) {
                slot++;
            }
            keys[slot & mask] = key;
            values[slot & mask] = value;
            size++;
        }

        public int size() {
            return size;
        }
    }

    public static final class HeapIndex {
        public int idSize;
        // Keyed by 64-bit ids from the dump.
        public final Map<Long, String> strings = new HashMap<>();
        public final Map<Long, Long> classNameIds = new HashMap<>();
        public final Map<Long, Long> superClassIds = new HashMap<>();
        public final Map<Long, byte[]> fieldTypes = new HashMap<>(); // instance fields per class
        public final Map<Long, long[]> fieldNameIds = new HashMap<>();
        public final Map<Long, String> nameCache = new HashMap<>(); // element class names of object arrays
        public long instanceCount;
        /** Sampled target instances, each weighted by the sampling stride; the level-1 frontier. */
        public LongTable sampledIds;
        public long targetClassId = -1;
        /** HPROF basic type code when the target is a primitive array such as {@code byte[]}, else -1. */
        public int targetPrimType = -1;

        public String className(long classId) {
            Long nameId = classNameIds.get(classId);
            String name = nameId != null ? strings.get(nameId) : null;
            // Unindexed names fall back to the hex id, e.g. class@1f40. Internal names become
            // dotted, e.g. "java/util/HashMap" becomes "java.util.HashMap".
            return name == null ? "class@" + Long.toHexString(classId) : name.replace('/', '.');
        }

        public String fieldLabel(long classId, int fieldIndex) {
            // Labels are cached under the class id and field index packed into one long.
            Long cellKey = (classId << 12) ^ fieldIndex;
            String cached = fieldLabelCache.get(cellKey);
            if (cached != null) {
                return cached;
            }
            String computed = fieldLabelUncached(classId, fieldIndex);
            fieldLabelCache.put(cellKey, computed);
            return computed;
        }

        public final Map<Long, String> fieldLabelCache = new HashMap<>();

        public final String fieldLabelUncached(long classId, int fieldIndex) {
            long[] names = fieldNameIds.get(classId);
            // fieldIndex counts only the class's own declared fields, not inherited ones.
            String name = names != null ? strings.get(names[fieldIndex]) : null;
            return className(classId) + "." + (name == null ? "?" : name);
        }
    }

    public abstract static class HprofVisitor {
        /**
         * data is the shared read buffer and holds valid bytes only up to len during this call, so
         * copy anything kept.
         */
        public abstract void onInstance(long objId, long classId, byte[] data, int len);

        /**
         * Called once per chunk of at most buf.length / idSize ids, so a large array arrives in
         * several calls with the same arrayId.
         */
        public void onObjectArray(long arrayId, long elementClassId, byte[] data, int count) {}

        public void onPrimitiveArray(long arrayId, int typeCode) {}

        public void onClassDump(long classId, long fieldNameId, long refTargetId) {}

        public void onLoadClass(long classId, long nameId) {}
    }

    /** HPROF basic type code of a primitive array class name, or -1 for any other name. */
    public static int primitiveArrayType(String name) {
        // Only the source spelling such as "int[]" matches. The values are the HPROF basic type
        // codes also used for field types.
        switch (name) {
            case "byte[]":
                return 8;
            case "char[]":
                return 5;
            case "long[]":
                return 11;
            case "float[]":
                return 6;
            case "int[]":
                return 10;
            case "double[]":
                return 7;
            case "boolean[]":
                return 4;
            case "short[]":
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Walks one hprof file and calls the visitor for every loaded class,
     * instance, array and static reference. When {@code buildIndex} is set,
     * strings and class layouts are stored in {@code index} and object array
     * contents are skipped.
     * @return description of the first anomaly, or null when clean.
     */
    public static String readRecords(File file, HeapIndex index,
                                     HprofVisitor visitor, boolean buildIndex) throws IOException {
        // Max heap-segment body we try to buffer for scanning; bigger goes through skip.
        final byte[] buf = new byte[65536];
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new java.io.FileInputStream(file), 1 << 20))) {
            // Program id / version string, e.g. "JAVA PROFILE 1.0.2".
            int c, n = 0;
            // The header string ends with a NUL byte. More than 64 bytes before it is rejected.
            while ((c = in.read()) > 0) {
                if (++n > 64) {
                    throw new IOException("not an hprof");
                }
            }
            // The stream ended before the NUL.
            if (c < 0) {
                throw new IOException("empty hprof");
            }
            int idSize = in.readInt();
            if (idSize != 4 && idSize != 8) {
                throw new IOException("id size " + idSize);
            }
            index.idSize = idSize;
            in.readLong(); // timestamp
            int tag;
            // Each record is a u1 tag, a u4 time delta and a u4 body length taken unsigned. Every
            // branch must consume exactly that many body bytes.
            while ((tag = in.read()) >= 0) {
                in.readInt(); // time delta
                long length = in.readInt() & 0xFFFFFFFFL;
                if (tag == 0x01 && buildIndex) {
                    // HPROF_UTF8: string id followed by the string bytes; long strings are skipped.
                    long id = readId(in, idSize);
                    int blob = (int) (length - idSize);
                    // Strings over 512 bytes are never indexed, so such names show as "?" or
                    // class@id.
                    if (blob < 0 || blob > 512) {
                        HprofAnalyzer.skipFully(in, blob);
                        continue;
                    }
                    byte[] bytes = new byte[blob];
                    in.readFully(bytes);
                    index.strings.put(id, new String(bytes, "UTF-8"));
                } else if (tag == 0x02) { // LOAD_CLASS
                    in.readInt(); // serial
                    long classId = readId(in, idSize);
                    in.readInt(); // stack serial
                    long nameId = readId(in, idSize);
                    if (buildIndex) {
                        index.classNameIds.put(classId, nameId);
                    }
                    visitor.onLoadClass(classId, nameId);
                } else if (tag == 0x0C || tag == 0x1C) { // HEAP_DUMP(_SEGMENT)
                    // The first anomaly ends the walk, because the rest of the stream can no
                    // longer be framed.
                    String error = parseSubRecords(in, length, index, visitor, buildIndex, buf);
                    if (error != null) {
                        return error;
                    }
                } else {
                    HprofAnalyzer.skipFully(in, length);
                }
            }
        } catch (EOFException eof) {
            // A truncated file is returned as an anomaly instead of thrown, so scanLevel callers
            // still report the partial histogram.
            return "file ends mid-record";
        }
        return null;
    }

    public static String parseSubRecords(DataInputStream in, long length, HeapIndex index,
                                         HprofVisitor visitor, boolean buildIndex, byte[] buf) throws IOException {
        int idSize = index.idSize;
        // length counts the bytes left in this segment. Each case subtracts exactly what it read,
        // so a wrong size shows up as the mismatch at the end.
        while (length > 0) {
            int sub = in.readUnsignedByte();
            length -= 1;
            switch (sub) {
                case 0x21: { // INSTANCE_DUMP: id, stackSer, classId, byteLen, fields
                    long objId = readId(in, idSize);
                    in.readInt(); // stack serial
                    long classId = readId(in, idSize);
                    long fieldLen = in.readInt() & 0xFFFFFFFFL;
                    // Field blocks over 64 KB are skipped, so such objects are neither counted nor
                    // followed.
                    if (fieldLen > buf.length) {
                        HprofAnalyzer.skipFully(in, fieldLen); // too large for the buffer: not visited
                    } else {
                        in.readFully(buf, 0, (int) fieldLen);
                        visitor.onInstance(objId, classId, buf, (int) fieldLen);
                    }
                    // With 4-byte ids and 24 field bytes this is 4+4+4+4+24 = 40.
                    length -= idSize + 4 + idSize + 4 + fieldLen;
                    break;
                }
                case 0x22: { // OBJECT_ARRAY_DUMP: id, stackSer, n, elemClass, ids
                    long arrayId = readId(in, idSize);
                    in.readInt();
                    long count = in.readInt() & 0xFFFFFFFFL;
                    long elementClassId = readId(in, idSize);
                    // Even 2^32-1 ids of 8 bytes each fits a long.
                    long bytes = count * idSize;
                    if (buildIndex) {
                        HprofAnalyzer.skipFully(in, bytes); // the index pass needs no array contents
                    } else {
                        // That is 16384 ids per chunk with 4-byte ids, or 8192 with 8-byte ids.
                        int chunk = buf.length / idSize;
                        for (long read = 0; read < count; ) {
                            int n = (int) Math.min(chunk, count - read);
                            in.readFully(buf, 0, n * idSize);
                            visitor.onObjectArray(arrayId, elementClassId, buf, n);
                            read += n;
                        }
                    }
                    length -= idSize + 4 + 4 + idSize + bytes;
                    break;
                }
                case 0x23: // PRIMITIVE_ARRAY_DUMP: id, stackSer, n, elemType, data
                case 0xC3: { // PRIMITIVE_ARRAY_NODATA (android): same header, no data
                    long arrayId = readId(in, idSize);
                    in.readInt();
                    long count = in.readInt() & 0xFFFFFFFFL;
                    int type = in.readUnsignedByte();
                    int esize = HprofAnalyzer.fieldSize(type, idSize); // primitive type codes == field codes
                    // Without an element size the record length is unknown and the stream cannot
                    // be resynchronised.
                    if (esize < 0) {
                        return "unknown array type " + type;
                    }
                    visitor.onPrimitiveArray(arrayId, type);
                    long bytes = sub == 0x23 ? count * esize : 0;
                    HprofAnalyzer.skipFully(in, bytes);
                    length -= idSize + 4 + 4 + 1 + bytes;
                    break;
                }
                case 0x20: { // CLASS_DUMP
                    long classId = readId(in, idSize);
                    in.readInt();
                    long superId = readId(in, idSize);
                    // With 4-byte ids this skips 5 ids plus the u4 instance size, 24 bytes.
                    HprofAnalyzer.skipFully(in, idSize * 5L + 4); // loader, signer, domain, 2 reserved, instance size
                    int constantCount = in.readUnsignedShort();
                    length -= idSize + 4 + idSize + idSize * 5 + 4 + 2;
                    for (int i = 0; i < constantCount; i++) {
                        in.readUnsignedShort(); // constant pool index
                        int size = HprofAnalyzer.fieldSize(in.readUnsignedByte(), idSize);
                        if (size < 0) {
                            return "unknown field type";
                        }
                        HprofAnalyzer.skipFully(in, size);
                        length -= 3 + size;
                    }
                    int staticCount = in.readUnsignedShort();
                    length -= 2;
                    for (int i = 0; i < staticCount; i++) {
                        long fieldName = readId(in, idSize);
                        int type = in.readUnsignedByte();
                        int size = HprofAnalyzer.fieldSize(type, idSize);
                        if (size < 0) {
                            return "unknown field type";
                        }
                        // Type 2 is an object reference, read as an id instead of skipped. Its
                        // size is therefore idSize in the length below.
                        if (type == 2) {
                            long target = readId(in, idSize);
                            if (target != 0) {
                                visitor.onClassDump(classId, fieldName, target);
                            }
                        } else {
                            HprofAnalyzer.skipFully(in, size);
                        }
                        length -= idSize + 1 + size;
                    }
                    int fieldCount = in.readUnsignedShort();
                    length -= 2;
                    long[] nameIds = new long[fieldCount];
                    byte[] types = new byte[fieldCount];
                    // Field descriptors hold only name and type. Values sit in each INSTANCE_DUMP
                    // in this declared order.
                    for (int i = 0; i < fieldCount; i++) {
                        nameIds[i] = readId(in, idSize);
                        types[i] = (byte) in.readUnsignedByte();
                        length -= idSize + 1;
                    }
                    // Layouts are stored only in the index pass. Scan passes read them back from
                    // the index.
                    if (buildIndex) {
                        index.superClassIds.put(classId, superId);
                        index.fieldTypes.put(classId, types);
                        index.fieldNameIds.put(classId, nameIds);
                    }
                    break;
                }
                case 0xFE: { // HEAP_DUMP_INFO (android): heap id (int) + heap name string id
                    HprofAnalyzer.skipFully(in, idSize + 4L);
                    length -= idSize + 4L;
                    break;
                }
                // These root records carry nothing used here. Each is skipped by its fixed size to
                // keep the segment in step.
                case 0x01: HprofAnalyzer.skipFully(in, idSize * 2L); length -= idSize * 2L; break;    // ROOT_JNI_GLOBAL
                case 0xFF: HprofAnalyzer.skipFully(in, idSize); length -= idSize; break;              // ROOT_UNKNOWN
                case 0x02: HprofAnalyzer.skipFully(in, idSize + 8L); length -= idSize + 8L; break;    // ROOT_JNI_LOCAL
                case 0x03: case 0x08: HprofAnalyzer.skipFully(in, idSize + 8L); length -= idSize + 8; break; // ROOT_JAVA_FRAME/ROOT_THREAD_OBJECT
                case 0x04: HprofAnalyzer.skipFully(in, idSize + 4L); length -= idSize + 4; break;     // ROOT_NATIVE_STACK
                case 0x05: case 0x07: HprofAnalyzer.skipFully(in, idSize); length -= idSize; break;   // ROOT_STICKY_CLASS/ROOT_MONITOR_USED
                case 0x06: HprofAnalyzer.skipFully(in, idSize + 4L); length -= idSize + 4; break;     // ROOT_THREAD_BLOCK
                case 0x89: case 0x8A: case 0x8B: case 0x8C: case 0x8D: // android roots: interned string, finalizing, debugger, reference cleanup, VM internal
                    HprofAnalyzer.skipFully(in, idSize);
                    length -= idSize;
                    break;
                case 0x8E: HprofAnalyzer.skipFully(in, idSize + 8L); length -= idSize + 8L; break;    // ROOT_JNI_MONITOR
                case 0x90: HprofAnalyzer.skipFully(in, idSize); length -= idSize; break;              // ROOT_UNREACHABLE (android)
                default:
                    return "unknown heap record 0x" + Integer.toHexString(sub);
            }
        }
        // A negative length means the last record ran past the segment end.
        return length == 0 ? null : "heap segment length mismatch";
    }

    public static void addToBucket(Map<String, long[]> histogram, String label, long retained) {
        long[] cell = histogram.get(label);
        if (cell == null) {
            cell = new long[1];
            histogram.put(label, cell);
        }
        // The one-element array is updated in place, so a label is never put again after its first
        // hit.
        cell[0] += retained;
    }

    /**
     * One pass over the dump: every instance field, static field and object
     * array element that points into {@code frontier} adds that object's weight
     * to its holder in {@code nextFrontier} and to a histogram bucket named
     * after the field, the static field or the array's element class.
     * @return description of the first anomaly, or null when clean.
     */
    public static String scanLevel(File file, HeapIndex index, LongTable frontier,
                                   LongTable nextFrontier, Map<String, long[]> histogram) throws IOException {
        String anomaly = readRecords(file, index, new HprofVisitor() {
            @Override
            public void onInstance(long objId, long classId, byte[] data, int len) {
                // Holders that are themselves target instances are skipped, so chains between
                // target objects are not followed.
                if (classId == index.targetClassId) {
                    return; // instances of the target class itself are not followed
                }
                // Walk the instance's fields class by class up the superclass chain.
                int pos = 0;
                long cls = classId;
                // An instance lists its own class's fields first, then each superclass's in turn.
                // Reaching class 0 or the end of data ends the walk.
                while (cls != 0 && pos < len) {
                    byte[] types = index.fieldTypes.get(cls);
                    if (types == null) {
                        return; // supertype dump missing: give up on this object
                    }
                    for (int fi = 0; fi < types.length; fi++) {
                        int type = types[fi];
                        int size = HprofAnalyzer.fieldSize(type, index.idSize);
                        if (size < 0) {
                            return;
                        }
                        int end = pos + size;
                        // A layout longer than the stored data means class and instance disagree,
                        // so the rest of the object is dropped.
                        if (end > len) {
                            return;
                        }
                        if (type == 2) {
                            long fieldRef = readUnsigned(data, pos, index.idSize);
                            long w = fieldRef != 0 ? frontier.get(fieldRef) : 0;
                            if (w > 0) {
                                // The holder inherits the full weight of the object it points at.
                                // Several hits from one holder sum.
                                nextFrontier.add(objId, w);
                                // The label names the declaring class, so an inherited field is
                                // counted under its superclass.
                                addTotal(histogram, index.fieldLabel(cls, fi), w);
                            }
                        }
                        pos = end;
                    }
                    Long superId = index.superClassIds.get(cls);
                    cls = superId != null ? superId : 0;
                }
            }

            @Override
            public void onClassDump(long classId, long fieldNameId, long refTargetId) {
                // Static fields are labelled with their declaring class.
                long w = frontier.get(refTargetId);
                if (w > 0) {
                    String name = index.strings.get(fieldNameId);
                    addTotal(histogram, "static " + index.className(classId) + "." + (name == null ? "?" : name), w);
                }
            }

            @Override
            public void onObjectArray(long arrayId, long elementClassId, byte[] data, int count) {
                long refWeight = 0;
                for (int i = 0; i < count; i++) {
                    long ref = readUnsigned(data, i * index.idSize, index.idSize);
                    if (ref == 0) {
                        continue;
                    }
                    refWeight += frontier.get(ref);
                }
                if (refWeight > 0) {
                    // Chunks of one array arrive separately, and their weights add onto the same
                    // array id.
                    nextFrontier.add(arrayId, refWeight);
                    // Names are cached per element class so that every chunk does not rebuild the
                    // string.
                    String name = index.nameCache.get(elementClassId);
                    if (name == null) {
                        name = index.className(elementClassId);
                        index.nameCache.put(elementClassId, name);
                    }
                    addTotal(histogram, name, refWeight);
                }
            }
        }, false);
        return anomaly;
    }

    public static long readUnsigned(byte[] data, int pos, int size) {
        return readBigEndian(data, pos, size); // hprof ids are big-endian and unsigned
    }

    public static void addTotal(Map<String, long[]> histogram, String label, long w) {
        addToBucket(histogram, label, w);
    }

    /**
     * Histogram line: the four heaviest labels with their weight, plus the
     * heaviest app label when none of the four is one.
     */
    public static String summarize(Map<String, long[]> histogram) {
        List<Map.Entry<String, long[]>> top = new ArrayList<>(histogram.entrySet());
        top.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        StringBuilder sb = new StringBuilder();
        // The output looks like "Foo.bar ~300, Baz.items ~120".
        for (int i = 0; i < top.size() && i < 4; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(top.get(i).getKey())
                    .append(String.format(java.util.Locale.ROOT, " ~%d", top.get(i).getValue()[0]));
        }
        // If no app class made the top four, also surface the heaviest one.
        boolean appInTop = false;
        for (int i = 0; i < top.size() && i < 4; i++) {
            // This is a substring match, so "static com.renvaren..." labels count too.
            if (top.get(i).getKey().contains("com.renvaren.")) {
                appInTop = true;
            }
        }
        if (!appInTop) {
            for (Map.Entry<String, long[]> e : top) {
                if (e.getKey().contains("com.renvaren.")) {
                    sb.append(" | app: ").append(e.getKey())
                            .append(String.format(java.util.Locale.ROOT, " ~%d", e.getValue()[0]));
                    break;
                }
            }
        }
        return sb.length() == 0 ? "(none)" : sb.toString();
    }

    /**
     * Indexes strings and class layouts while counting the instances of
     * {@code className} (a class or a primitive array type), then samples them
     * into {@link HeapIndex#sampledIds}, each sample weighted by the stride.
     */
    public static HeapIndex indexClass(File file, String className) throws IOException {
        HeapIndex index = new HeapIndex();
        String internalName = className.replace('.', '/');
        // -1 means a class name, which is then matched through LOAD_CLASS records instead.
        index.targetPrimType = primitiveArrayType(className);
        // This pass indexes and counts. A class matches only if its name string came earlier in
        // the file, and instances count only after its LOAD_CLASS record.
        readRecords(file, index, new HprofVisitor() {
            @Override
            public void onInstance(long objId, long classId, byte[] data, int len) {
                if (classId == index.targetClassId) {
                    index.instanceCount++;
                }
            }

            @Override
            public void onLoadClass(long classId, long nameId) {
                if (index.targetPrimType < 0) {
                    String name = index.strings.get(nameId);
                    // Either the internal "a/b/C" or the dotted "a.b.C" spelling matches.
                    if (name != null && (name.equals(internalName) || name.equals(className))) {
                        index.targetClassId = classId;
                    }
                }
            }

            @Override
            public void onPrimitiveArray(long arrayId, int typeCode) {
                if (typeCode == index.targetPrimType) {
                    index.instanceCount++;
                }
            }
        }, true);
        long count = index.instanceCount;
        // sampledIds stays null here, so callers must check instanceCount first.
        if (count == 0) {
            return index;
        }
        // This is the ceiling of count / 131072. For example, 300000 instances give stride 3, so
        // about 100000 samples each weigh 3 and the weights sum near the true count.
        int stride = (int) Math.max(1L, (count + 131071L) / 131072L);
        // Hash selection hits count/stride only roughly. Samples beyond 131072 are dropped by the
        // table.
        index.sampledIds = new LongTable(1 << 17);
        readRecords(file, index, new HprofVisitor() {
            @Override
            public void onInstance(long objId, long classId, byte[] data, int len) {
                if (classId != index.targetClassId
                        || stride != 1 && Long.remainderUnsigned(hash(objId), stride) != 0) {
                    return;
                }
                index.sampledIds.add(objId, stride);
            }

            @Override
            public void onPrimitiveArray(long arrayId, int typeCode) {
                if (typeCode != index.targetPrimType
                        || stride != 1 && Long.remainderUnsigned(hash(arrayId), stride) != 0) {
                    return;
                }
                index.sampledIds.add(arrayId, stride);
            }
        }, false);
        return index;
    }

    /**
     * Walks up the reference graph from the instances of {@code className}:
     * each level histograms the holders of the previous level's objects.
     * Stops after {@code maxLevels}, at the deadline, on a parse anomaly, or
     * when nothing holds the frontier.
     *
     * @param deadlineMs absolute {@link System#nanoTime()}/1e6 deadline
     */
    public static List<String> traceReferenceChains(File file, String className,
                                                    int maxLevels, long deadlineMs) throws IOException {
        List<String> report = new ArrayList<>();
        // Every level below rereads the whole file, so run time grows with maxLevels times file
        // size.
        HeapIndex index = indexClass(file, className);
        if (index.instanceCount == 0) {
            return report;
        }
        // Level 1 starts from the sampled target instances.
        LongTable frontier = index.sampledIds;
        for (int level = 1; level <= maxLevels; level++) {
            // The deadline is checked only between levels, so a level in progress runs to its end.
            if (System.nanoTime() / 1_000_000 > deadlineMs) {
                report.add("stopped: time limit");
                break;
            }
            Map<String, long[]> histogram = new HashMap<>();
            LongTable nextFrontier = new LongTable(1 << 17);
            String anomaly = scanLevel(file, index, frontier, nextFrontier, histogram);
            // An anomaly with an empty histogram is still reported below.
            if (histogram.isEmpty() && anomaly == null) {
                break; // nothing references the frontier
            }
            report.add("L" + level + ": " + summarize(histogram));
            if (anomaly != null) {
                report.add("stopped: " + anomaly);
                break;
            }
            // Holders beyond the 131072 capacity of nextFrontier are not followed further.
            if (nextFrontier.size() == 0) {
                break; // no holders found for the next level
            }
            frontier = nextFrontier;
        }
        return report;
    }

    public static long hash(long id) {
        return hashId(id);
    }

    public static long hashId(long id) {
        // mixes the id bits for table slots and sampling
        long h = id * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 31);
    }

    public static long readBigEndian(byte[] data, int pos, int size) {
        long id = 0;
        for (int i = 0; i < size; i++) {
            // For example, bytes 00 00 01 02 with size 4 give 0x102. With size 8 the top bit can
            // make the result negative, as readLong would.
            id = (id << 8) | (data[pos + i] & 0xFF);
        }
        return id;
    }
}
