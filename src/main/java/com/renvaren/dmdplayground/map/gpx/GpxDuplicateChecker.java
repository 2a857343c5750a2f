package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * Shared duplicate detection and unique file name generation for GPX imports.
 * All methods are stateless utilities.
 */
public abstract class GpxDuplicateChecker {

    private static final String TAG = "GpxDuplicateChecker";

    public static String stripGpxExtension(String name) {
        if (name == null) return "";
        // Case-insensitive test that removes exactly four characters: "Trip.GPX" becomes "Trip". A
        // null name becomes "".
        if (name.toLowerCase().endsWith(".gpx")) {
            return name.substring(0, name.length() - 4);
        }
        return name;
    }

    public enum MatchType {
        NONE,
        EXACT_CONTENT,
        SAME_NAME
    }

    public static class DuplicateResult {
        public final MatchType type;
        @Nullable
        public final GpxFile match;

        public DuplicateResult(MatchType type, @Nullable GpxFile match) {
            this.type = type;
            this.match = match;
        }
    }

    /**
     * Find a duplicate of the given GpxFile in the store:
     * <ol>
     *   <li>Files with the same summary are compared by MD5 of their content</li>
     *   <li>Otherwise a file with the same name (ignoring .gpx and case) counts as a name match</li>
     * </ol>
     */
    public static DuplicateResult findDuplicate(GpxFile gpxFile, GpxDataStore store) {
        if (gpxFile == null || store == null) return new DuplicateResult(MatchType.NONE, null);

        String importSummary = gpxFile.getSummary();
        List<GpxFile> existingFiles = store.getAllFiles();

        // === First pass: exact content match (MD5) ===
        for (GpxFile existing : existingFiles) {
            // Comparing summaries first limits MD5 hashing to likely candidates.
            if (!existing.getSummary().equals(importSummary)) continue;

            String importMd5 = computeMd5(gpxFile);
            String existingMd5 = computeMd5(existing);

            // A null hash (failed or empty serialisation) never counts as a match, even against
            // another null.
            if (importMd5 != null && importMd5.equals(existingMd5)) {
                Log.d(TAG, "Exact content duplicate: " + gpxFile.getName()
                        + " matches " + existing.getName());
                return new DuplicateResult(MatchType.EXACT_CONTENT, existing);
            }
        }

        // === Second pass: name-only match (different content) ===
        String importName = stripGpxExtension(gpxFile.getName());
        for (GpxFile existing : existingFiles) {
            // Reached only when no content match was found, so an exact-content match always wins
            // over a name match.
            if (importName.equalsIgnoreCase(stripGpxExtension(existing.getName()))) {
                Log.d(TAG, "Name match (different content): " + gpxFile.getName()
                        + " matches " + existing.getName());
                return new DuplicateResult(MatchType.SAME_NAME, existing);
            }
        }

        return new DuplicateResult(MatchType.NONE, null);
    }

    /**
     * True when a file in the store has the given name (ignoring .gpx and case),
     * skipping the file whose id equals {@code excludeSummary}.
     */
    public static boolean nameExists(String name, GpxDataStore store, @Nullable String excludeSummary) {
        if (name == null || store == null) return false;
        String check = stripGpxExtension(name.trim());
        // A name that is blank, or only ".gpx", never counts as existing.
        if (check.isEmpty()) return false;
        List<GpxFile> files = store.getAllFiles();
        for (GpxFile f : files) {
            if (f == null) continue;
            // The excluded entry is compared by id, not by name.
            if (excludeSummary != null && excludeSummary.equals(f.getId())) continue;
            if (check.equalsIgnoreCase(stripGpxExtension(f.getName()))) return true;
        }
        return false;
    }

    /**
     * Compute the MD5 hash of a GpxFile's serialized content.
     * Returns null if serialization fails or produces empty output.
     */
    @Nullable
    public static String computeMd5(@Nullable GpxFile file) {
        if (file == null) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Serialised bytes go straight into the digest instead of being collected in memory.
            DigestOutputStream dos = new DigestOutputStream(digest);
            GpxWriter.writeGpx(file, dos);
            // Empty output is treated as a failure so two empty serialisations do not hash equal.
            if (dos.byteCount == 0) return null;
            return toHex(digest.digest());
        } catch (Exception e) {
            Log.e(TAG, "MD5 computation failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Generate a unique file name by appending (2), (3), etc. if needed.
     * Checks against all file names in the store, case-insensitive.
     * Falls back to a timestamp suffix when (2) to (99) are all taken.
     */
    public static String uniqueFileName(String name, GpxDataStore store) {
        String base = stripGpxExtension(name);
        // A ".GPX" extension is normalised to ".gpx" in the result.
        String ext = name.toLowerCase().endsWith(".gpx") ? ".gpx" : "";

        // Tries "Trip (2).gpx" through "Trip (99).gpx", re-reading the store's file list for each
        // candidate.
        for (int i = 2; i < 100; i++) {
            String candidate = base + " (" + i + ")" + ext;
            boolean exists = false;
            List<GpxFile> files = store.getAllFiles();
            for (GpxFile file : files) {
                // Compares the full name, extension included, ignoring case.
                if (candidate.equalsIgnoreCase(file.getName())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) return candidate;
        }
        return base + " (" + System.currentTimeMillis() + ")" + ext;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, so a 16-byte MD5 gives 32 characters. Negative
            // bytes format as unsigned, for example "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Feeds written bytes to the digest and counts them; no data is kept.
     */
    public static final class DigestOutputStream extends OutputStream {
        public final MessageDigest digest;
        public long byteCount = 0;

        public DigestOutputStream(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        public void write(int b) {
            digest.update((byte) b);
            byteCount++;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            digest.update(b, off, len);
            byteCount += len;
        }
    }
}
