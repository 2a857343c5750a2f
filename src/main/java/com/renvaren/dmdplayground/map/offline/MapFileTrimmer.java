package com.renvaren.dmdplayground.map.offline;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Trims a Mapsforge file that is longer than the size declared in its first
 * header when a second Mapsforge header starts exactly at that declared size.
 * The file is then cut to the declared size.
 */
public abstract class MapFileTrimmer {

    public static final byte[] MAGIC_BYTES = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);

    public enum TrimResult {
        /** missing, not a Mapsforge file, unreadable, or not longer than declared */
        NOT_APPLICABLE,
        /** longer than declared, but no Mapsforge header at the declared end */
        OVERLONG_UNPROVEN,
        /** cut to the declared size */
        TRIMMED,
        /** cutting the file failed */
        FAILED
    }

    /** The file size declared by the Mapsforge header at {@code headerStart}, or -1 if there is none. */
    public static long readMagicOffset(RandomAccessFile raf, long headerStart) throws IOException {
        // The declared size is a uint64 at offset 28 to 35, so the header needs headerStart + 36
        // bytes.
        long length = raf.length();
        if (length < headerStart + 28 + 8) return -1;
        byte[] magic = new byte[MAGIC_BYTES.length];
        raf.seek(headerStart);
        raf.readFully(magic);
        if (!Arrays.equals(magic, MAGIC_BYTES)) return -1;
        raf.seek(headerStart + 28);
        // This is a big-endian signed read. A value above Long.MAX_VALUE comes back negative.
        return raf.readLong();
    }

    public static TrimResult trimOverlongFile(File file) {
        if (file == null || !file.isFile()) return TrimResult.NOT_APPLICABLE;
        long length = file.length();
        long secondHeaderStart;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long firstDeclared = readMagicOffset(raf, 0);
            // For example, if the header declares 1000 and the file is 1500 bytes, a second header
            // is looked for at offset 1000.
            if (firstDeclared <= 0 || length <= firstDeclared) return TrimResult.NOT_APPLICABLE;
            secondHeaderStart = firstDeclared;
            long secondDeclared = readMagicOffset(raf, secondHeaderStart);
            // A negative value means there is no magic at the declared end, or too few bytes for a
            // header. The file is then left untouched.
            if (secondDeclared < 0) return TrimResult.OVERLONG_UNPROVEN;
        } catch (IOException e) {
            // Read errors report NOT_APPLICABLE, not FAILED. FAILED is used only when cutting the
            // file fails.
            return TrimResult.NOT_APPLICABLE;
        }
        // The read-only handle is closed before the file is reopened for writing.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(secondHeaderStart);
            return TrimResult.TRIMMED;
        } catch (IOException | SecurityException e) {
            return TrimResult.FAILED;
        }
    }
}
