package com.renvaren.dmdplayground.intake;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.renvaren.dmdplayground.utils.FileNameSanitizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Content-URI staging primitives: the byte peek, the staging-directory copy,
 * display-name resolution, filename sanitising, and stale-file sweeping.
 */
public abstract class IntakeStaging {
    /**
     * Staging directory under {@code cacheDir/intake}, created if missing.
     */
    public static File stagingDir(Context context) {
        // sweepStaleFiles clears this same directory.
        File dir = new File(context.getCacheDir(), "intake");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    public static void deleteQuietly(File f) {
        if (f == null) return;
        //noinspection ResultOfMethodCallIgnored
        try { f.delete(); } catch (Exception ignore) { /* best-effort */ }
    }

    /**
     * Lower-cased extension (with the dot) of a name or URI string, ignoring a
     * query part; "" when there is none or it is longer than 9 characters.
     */
    public static String extensionOf(String name) {
        if (name == null) return "";
        int q = name.indexOf('?');
        // Example: "track.gpx?dl=1" gives ".gpx". A leading '?' (q == 0) is kept as part of the
        // name.
        if (q > 0) name = name.substring(0, q);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        String ext = name.substring(dot).toLowerCase(Locale.ROOT);
        // The limit of 9 includes the dot, so ".geojson" (8) fits.
        return ext.length() <= 9 ? ext : "";
    }

    /**
     * Read up to {@code max} bytes from the head of a content URI for format
     * sniffing. Always closes the stream.
     *
     * @return its {@link PeekResult}: the bytes read (empty on failure) plus a
     *         human-readable reason ({@code error}, null on success)
     */
    public static PeekResult peek(Context context, Uri uri, int max) {
        String error = null;
        // A null stream is a valid try-with-resources resource; close is then skipped.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                Log.w("Intake", "peek: openInputStream returned null for " + uri);
                error = "the file could not be opened";
            } else {
                // The whole max-sized buffer is allocated up front, so max must not be negative.
                byte[] buf = new byte[max];
                int total = 0;
                // A single read may return fewer bytes than asked, so keep reading until max or
                // end of stream (-1).
                while (total < max) {
                    int n = in.read(buf, total, max - total);
                    if (n <= 0) break;
                    total += n;
                }
                // A full buffer is returned as is, without a copy.
                if (total == max) return new PeekResult(buf, null);
                // Trimmed so that data.length equals the bytes actually read.
                byte[] trimmed = new byte[total];
                System.arraycopy(buf, 0, trimmed, 0, total);
                return new PeekResult(trimmed, null);
            }
        } catch (Exception e) {
            Log.w("Intake", "peek failed for " + uri + ": " + e);
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        // Reached only on failure, and error is non-null on both paths that get here.
        return new PeekResult(new byte[0], error);
    }

    /**
     * Bytes read from a content URI's head plus, on failure, WHY they're
     * empty ({@link #error} non-null) — empty WITHOUT an error is a legitimate
     * zero-byte payload, not a failure.
     */
    public static final class PeekResult {
        public final byte[] data;
        public final String error;

        private PeekResult(byte[] data, String error) {
            this.data = data;
            this.error = error;
        }

        public boolean hasError() {
            return error != null;
        }
    }

    /**
     * The name a URI carries ({@code OpenableColumns.DISPLAY_NAME}), or the
     * sanitised last path segment when that cannot be resolved. Null for a
     * null URI.
     */
    public static String queryDisplayName(Context context, Uri uri) {
        if (uri == null) return null;
        // file:// URIs have no OpenableColumns row.
        if ("file".equals(uri.getScheme())) {
            return FileNameSanitizer.sanitize(uri.getLastPathSegment());
        }
        // query may return a null cursor, and the null check below handles it.
        try (Cursor c = context.getContentResolver()
                .query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int column = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && !c.isNull(column)) {
                    String name = c.getString(column);
                    if (name != null && !name.isEmpty()) {
                        return FileNameSanitizer.sanitize(name);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("Intake", "queryDisplayName failed for " + uri + ": "
                    + e.getMessage());
        }
        // Also reached when there is no row, no column or a blank name.
        return FileNameSanitizer.sanitize(uri.getLastPathSegment());
    }

    /**
     * The import directory {@code <app-ext>/Roadbooks/Imported/}, created if
     * missing. Falls back to internal {@code files/} when app-external storage
     * is unavailable.
     */
    public static File importDir(Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (root == null) root = context.getFilesDir();
        File dir = new File(root, "Roadbooks/Imported");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /**
     * Turn a sender-supplied (attacker-controlled) name into a safe, single-
     * path-segment filename: take the last segment, whitelist
     * {@code [A-Za-z0-9._- ]}, and cap the length while keeping a short
     * extension.
     */
    public static String sanitizeFileName(String name) {
        if (name == null || name.trim().isEmpty()) {
            // A blank name becomes a timestamped name with no extension.
            name = "shared_" + System.currentTimeMillis();
        } else {
            name = name.trim();
        }
        // Both separators are handled, so "..\\dir/x.gpx" reduces to "x.gpx". A trailing separator
        // keeps the whole name, and the slashes become "_" below.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0 && slash < name.length() - 1) name = name.substring(slash + 1);
        name = name.replaceAll("[^a-zA-Z0-9._\\- ]", "_");
        final int max = 120;
        if (name.length() > max) {
            int dot = name.lastIndexOf('.');
            // The extension is kept only if it is 8 characters or fewer, dot included. Example: a
            // 130-character name ending ".geojson" gives 112 characters plus ".geojson", 120 in
            // total.
            String ext = (dot > 0 && name.length() - dot <= 8) ? name.substring(dot) : "";
            name = name.substring(0, max - ext.length()) + ext;
        }
        return name;
    }

    /**
     * Copy a content/file URI to {@code <cacheDir>/intake/<sanitized-name>}.
     * Returns null on failure.
     */
    public static File stage(Context context, Uri source, String displayName) {
        return stageToDir(context, source, stagingDir(context), displayName);
    }

    /**
     * Copy a content/file URI to {@code <dir>/<sanitized-name>}. Returns null
     * on failure; the file is left in {@code dir} for the caller to use/move.
     */
    public static File stageToDir(Context context, Uri source, File dir,
                                  String displayName) {
        if (source == null || dir == null) return null;
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("Intake", "stageToDir: cannot create " + dir.getAbsolutePath());
            return null;
        }
        String safeName = sanitizeFileName(displayName != null
                ? displayName : source.getLastPathSegment());
        File target = new File(dir, safeName);
        // An earlier file with the same sanitised name is replaced, so two items with the same
        // name overwrite each other.
        if (target.exists()) {
            if (!target.delete()) {
                Log.w("Intake", "stageToDir: could not replace " + target.getAbsolutePath());
            }
        }
        // Source + target streams share a try so a mid-copy failure closes
        // both, not just the source.
        try (InputStream in = context.getContentResolver().openInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                Log.e("Intake", "stageToDir: openInputStream returned null for " + source);
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                return null;
            }
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            // 200 MiB, or 209,715,200 bytes.
            final long MAX_BYTES = 200L * 1024L * 1024L;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The check runs before the write, so no more than MAX_BYTES ever reaches disk.
                if (total > MAX_BYTES) {
                    Log.e("Intake",
                            "stageToDir: payload exceeds " + MAX_BYTES + " bytes — aborting");
                    // The stream is closed before the delete. The later try-with-resources close
                    // is then a repeat call.
                    out.close();
                    //noinspection ResultOfMethodCallIgnored
                    target.delete();
                    return null;
                }
                out.write(buf, 0, n);
            }
            out.flush();
            // A zero-byte copy counts as failure here, unlike peek, where empty data without an
            // error is a valid result.
            if (total == 0) {
                Log.w("Intake", "stageToDir: empty payload from " + source);
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                return null;
            }
            Log.i("Intake", "Staged " + total + " bytes → " + target.getAbsolutePath());
            return target;
        } catch (Exception e) {
            Log.e("Intake", "stageToDir failed " + source + " → " + target.getAbsolutePath(), e);
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            return null;
        }
    }

    /**
     * Delete files in the staging dir that are over 24 hours old.
     */
    public static void sweepStaleFiles(Context context) {
        try {
            File dir = stagingDir(context);
            File[] kids = dir.listFiles();
            if (kids == null) return;
            // 24 hours is 86,400,000 ms.
            long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            int removed = 0;
            for (File k : kids) {
                // Only plain files are removed; subdirectories stay. A lastModified of 0
                // (unreadable) counts as stale.
                if (k.isFile() && k.lastModified() < cutoff) {
                    if (k.delete()) removed++;
                }
            }
            if (removed > 0) Log.i("Intake", "Swept " + removed + " orphaned staged file(s)");
        } catch (Exception e) {
            Log.w("Intake", "sweepOrphans failed: " + e.getMessage());
        }
    }
}
