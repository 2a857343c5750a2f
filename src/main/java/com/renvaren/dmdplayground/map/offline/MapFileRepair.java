/*
 * Detects a mapsforge map file that carries a second copy appended after its declared end, and
 * truncates it back to the declared size. The header is recognised by its ASCII magic at the
 * start; the declared size is the big-endian long read 28 bytes after it.
 */
package com.renvaren.dmdplayground.map.offline;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class MapFileRepair {

    static final byte[] MAGIC = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);

    private static final int FILE_SIZE_OFFSET = 28;

    private MapFileRepair() {}

    public enum Result {
        NOT_APPLICABLE,
        OVERLONG_UNPROVEN,
        TRIMMED,
        FAILED
    }

    public static long declaredFileSize(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return declaredFileSize(raf, 0);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Returns -1 when the file cannot hold magic plus size at this offset or the magic differs;
     * the offset lets the same check run where an appended copy would begin.
     */
    private static long declaredFileSize(RandomAccessFile raf, long offset) throws IOException {
        long length = raf.length();
        long declaredPosition = offset + FILE_SIZE_OFFSET;
        if (length < declaredPosition + 8) return -1;
        byte[] magic = new byte[MAGIC.length];
        raf.seek(offset);
        raf.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) return -1;
        raf.seek(declaredPosition);
        return raf.readLong();
    }

    /**
     * Trims only when a second header sits exactly at the declared end. For example, a 20,000-byte
     * file that declares 10,000 and shows the magic again at 10,000 is cut to 10,000 bytes. Extra
     * bytes without that header give OVERLONG_UNPROVEN and leave the file unchanged.
     */
    public static Result trimAppendedCopy(File file) {
        if (file == null || !file.isFile()) return Result.NOT_APPLICABLE;

        long length = file.length();
        long declaredSize;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            declaredSize = declaredFileSize(raf, 0);
            if (declaredSize <= 0 || length <= declaredSize) return Result.NOT_APPLICABLE;
            if (declaredFileSize(raf, declaredSize) < 0) return Result.OVERLONG_UNPROVEN;
        } catch (IOException e) {
            return Result.NOT_APPLICABLE;
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(declaredSize);
            return Result.TRIMMED;
        } catch (IOException | SecurityException e) {
            return Result.FAILED;
        }
    }
}
