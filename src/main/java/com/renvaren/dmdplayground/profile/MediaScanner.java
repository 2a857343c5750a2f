package com.renvaren.dmdplayground.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches SHA-256 digests of files by path, size and modification time.
 */
public final class MediaScanner {

    public static final MediaScanner INSTANCE = new MediaScanner();

    /**
     * Concurrent map, so lookups and stores from several threads need no extra locking.
     */
    public final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();

    public static MediaScanner getInstance() {
        return INSTANCE;
    }

    /**
     * Get the digest of a file, from the cache while its size and modification
     * time are unchanged, otherwise recalculated.
     *
     * @param file to process
     * @return the hex SHA-256 digest, or an empty string for a missing or empty file
     * @throws IOException if the file cannot be read
     * @throws NoSuchAlgorithmException if SHA-256 is unavailable
     */
    public String hashFile(File file) throws IOException, NoSuchAlgorithmException {
        // A missing file returns an empty string rather than throwing.
        if (file == null || !file.exists()) {
            return "";
        }

        final long size = file.length();
        // Empty files return an empty string and are never cached, since store rejects an empty
        // digest.
        if (size == 0L) {
            return "";
        }

        final long modified = file.lastModified();
        final String path = file.getAbsolutePath();
        // Keyed by absolute path; a change that keeps both size and modification time returns the
        // old digest.
        final String cached = lookup(path, size, modified);
        if (cached != null) {
            return cached;
        }

        final String hash = computeSha256(file);

        // Only cache the digest if the file did not change while it was read
        if (file.length() == size && file.lastModified() == modified) {
            store(path, size, modified, hash);
        }

        return hash;
    }


    /**
     * Get the known digest of a file based on the path and its properties
     *
     * @param path the unique path to the given file
     * @param size the file size
     * @param modified the last modified time of the file
     * @return the file digest, or null if none is cached for these properties
     */
    public String lookup(String path, long size, long modified) {
        if (path == null) {
            return null;
        }

        final CacheEntry entry = entries.get(path);
        if (entry == null || entry.size != size || entry.modified != modified) {
            return null;
        }

        return entry.hash;
    }

    /**
     * Store a digest for the given path and properties
     *
     * @param path the unique path to the given file
     * @param size the file size
     * @param modified the last modified time of the file
     * @param hash the file digest
     */
    public void store(String path, long size, long modified, String hash) {
        // Null or empty digests are never stored, so lookup never returns an empty string.
        if (path == null || hash == null || hash.isEmpty()) {
            return;
        }

        entries.put(path, new CacheEntry(size, modified, hash));
    }

    /**
     * Remove the cached digest for the given path
     *
     * @param path the unique path to the given file
     */
    public void invalidate(String path) {
        if (path == null) {
            return;
        }
        entries.remove(path);
    }

    public static String computeSha256(File source) throws IOException, NoSuchAlgorithmException {
        // Reads in 16 KiB blocks, so memory use does not grow with file size.
        final byte[] buffer = new byte[16384];
        try (FileInputStream fis = new FileInputStream(source)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int read;
            while ((read = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Two lowercase hex digits per byte: 0xff gives "ff", and a 32-byte SHA-256 digest
            // gives 64 characters.
            builder.append(String.format("%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Immutable, so a cached entry can be read by other threads without locking.
     */
    public static final class CacheEntry {
        public final long size;
        public final long modified;
        public final String hash;

        public CacheEntry(long size, long modified, String hash) {
            this.size = size;
            this.modified = modified;
            this.hash = hash;
        }
    }
}
