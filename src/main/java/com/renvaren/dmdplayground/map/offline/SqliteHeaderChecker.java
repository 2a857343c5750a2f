package com.renvaren.dmdplayground.map.offline;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Validates the header of a downloaded SQLite (POI or database) file. */
public abstract class SqliteHeaderChecker {

    public static final byte[] SQLITE_MAGIC = "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);

    /**
     * {@code true} for {@code .poi} and {@code .db} file names, also with a
     * {@code _temp} suffix.
     */
    public static boolean isDatabaseFileName(String fileName) {
        if (fileName == null) return false;
        String name = fileName.endsWith("_temp")
                ? fileName.substring(0, fileName.length() - "_temp".length())
                : fileName;
        return name.endsWith(".poi") || name.endsWith(".db");
    }

    public static boolean isValidSqlite(File file) {
        return checkHeader(file) == null;
    }

    /** {@code null} when valid, otherwise a human-readable reason. */
    public static String checkHeader(File file) {
        if (file == null || !file.isFile()) return "missing";
        long length = file.length();
        if (length < 100) return "too short (" + length + " bytes)";
        byte[] h = new byte[100];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < h.length) {
                int n = in.read(h, read, h.length - read);
                if (n < 0) break;
                read += n;
            }
            if (read < h.length) return "header unreadable";
        } catch (IOException e) {
            return "read failed: " + e.getMessage();
        }
        return validateHeader(h, length);
    }

    /**
     * Checks the first 100 bytes against the real file size: magic, page size,
     * and, when the header's page count is valid, that the file is not shorter
     * than {@code page_count * page_size}.
     */
    public static String validateHeader(byte[] h, long fileLength) {
        if (h == null || h.length < 100) return "header unreadable";
        for (int i = 0; i < SQLITE_MAGIC.length; i++) {
            if (h[i] != SQLITE_MAGIC[i]) return "not a SQLite file (bad header)";
        }
        int pageSize = ((h[16] & 0xFF) << 8) | (h[17] & 0xFF);
        if (pageSize == 1) pageSize = 65536;
        if (pageSize < 512 || pageSize > 65536 || (pageSize & (pageSize - 1)) != 0) {
            return "bad page size " + pageSize;
        }
        long fileChangeCounter = readUint32(h, 24);
        long pageCount = readUint32(h, 28);
        long versionValidFor = readUint32(h, 92);
        // The page count is only trusted when version-valid-for matches the change counter
        if (pageCount > 0 && versionValidFor == fileChangeCounter) {
            long expected = pageCount * (long) pageSize;
            if (fileLength < expected) {
                return "truncated (" + fileLength + " of " + expected + " bytes)";
            }
        }
        return null;
    }

    public static long readUint32(byte[] b, int offset) {
        return ((long) (b[offset] & 0xFF) << 24)
                | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8)
                | (b[offset + 3] & 0xFF);
    }
}
