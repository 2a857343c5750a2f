package com.renvaren.dmdplayground.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory {@code (length, lastModified) → SHA-256} cache for profile photos.
 * The cache skips re-hashing when the file hasn't changed since the last read.
 *
 * <p>Entries are keyed by {@link File#getAbsolutePath()}; the recorded SHA is
 * independent of that key, so swapping in a different file under the same path
 * invalidates the entry (length/lastModified mismatch on next lookup).
 */
final class PhotoSigCache {

    /**
     * This instance is shared by the whole process. Entries leave only through invalidate, so the
     * map grows by one entry per distinct path.
     */
    private static final PhotoSigCache SHARED = new PhotoSigCache();

    static PhotoSigCache shared() { return SHARED; }

    private static final class Entry {
        final long length;
        final long lastModified;
        final String sig;
        Entry(long length, long lastModified, String sig) {
            this.length = length;
            this.lastModified = lastModified;
            this.sig = sig;
        }
    }

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    /** Cache hit → cached SHA-256 hex; miss → null (caller recomputes + stores). */
    String lookup(String path, long length, long lastModified) {
        if (path == null) return null;
        Entry e = entries.get(path);
        if (e == null) return null;
        // Both length and lastModified must match, so a rewrite that keeps the same size but
        // changes the timestamp still misses and gets re-hashed.
        if (e.length != length || e.lastModified != lastModified) return null;
        return e.sig;
    }

    /** Store a freshly-computed SHA-256 against {@code (path, length, lastModified)}. */
    void store(String path, long length, long lastModified, String sig) {
        // A null or empty sig is dropped, so lookup can only return a real digest and never the ""
        // sentinel.
        if (path == null || sig == null || sig.isEmpty()) return;
        entries.put(path, new Entry(length, lastModified, sig));
    }

    /** Drop the entry for a single path — call after writing a new photo to that path. */
    void invalidate(String path) {
        if (path == null) return;
        entries.remove(path);
    }

    /**
     * Compute (or fetch from cache) the SHA-256 hex digest of {@code photoFile}.
     * Returns {@code ""} for null, missing or empty files as a stable
     * "no photo" sentinel.
     */
    String sigOf(File photoFile) throws IOException, NoSuchAlgorithmException {
        if (photoFile == null || !photoFile.exists()) return "";
        long len = photoFile.length();
        // A zero-length file counts as "no photo" and returns "" before any hashing or caching.
        if (len == 0L) return "";
        long lm = photoFile.lastModified();
        String path = photoFile.getAbsolutePath();
        String cached = lookup(path, len, lm);
        if (cached != null) return cached;
        String sig = sha256Hex(photoFile);
        // Race guard: if the file's been edited since we read it, don't poison the
        // cache with a stale sig. The next sigOf will hit the slow path and store
        // the live value.
        if (photoFile.length() == len && photoFile.lastModified() == lm) {
            store(path, len, lm, sig);
        }
        return sig;
    }

    /** Stream-hash a file with SHA-256 and return the lowercase hex digest. */
    static String sha256Hex(File f) throws IOException, NoSuchAlgorithmException {
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            // The file is read in 16 KiB chunks, so it is never loaded into memory whole.
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                d.update(buf, 0, n);
            }
            byte[] sum = d.digest();
            StringBuilder sb = new StringBuilder(sum.length * 2);
            // The & 0xFF mask stops a negative byte from printing as a long hex string, e.g.
            // (byte) -1 gives "ff". A 32-byte digest gives 64 characters.
            for (byte b : sum) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        }
    }
}
