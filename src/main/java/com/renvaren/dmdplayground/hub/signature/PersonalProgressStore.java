package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * On-device persistence for the rider's captured personal-progress state.
 *
 * <p>One file per sig-track under {@code <filesDir>/personal_progress/}, named
 * by the track's {@code file_key} (sanitised for filesystem use). Every save
 * uses write-to-tmp + fsync + rename so a crash or power cut can't
 * truncate a state file.
 *
 * <p>Crash-recovery: on load, any stranded {@code .json.tmp} (left by a
 * crash between write and rename) is promoted to the primary file when the
 * primary is missing or empty.
 */
public class PersonalProgressStore {

    private static final String TAG = "PersonalProgressStore";
    private static final String SUBDIR = "personal_progress";

    /** Max state-file size (8 MB) accepted on load. Larger files are skipped
     *  or deleted instead of parsed, so they can't exhaust the heap. */
    private static final long MAX_STATE_FILE_BYTES = 8L * 1024 * 1024;

    public final File dir;

    public PersonalProgressStore(Context ctx) {
        this.dir = new File(ctx.getFilesDir(), SUBDIR);
        if (!this.dir.exists() && !this.dir.mkdirs()) {
            Log.w(TAG, "Failed to create " + SUBDIR + " dir: " + this.dir);
        }
    }

    /** Sanitise a {@code file_key} for use as a filename component. */
    public final String sanitizeKey(String fileKey) {
        // A null key maps to a fixed placeholder name instead of throwing.
        if (fileKey == null) return "_null_";
        // Keys that differ only by ':' or '/' versus '_' share one file, e.g. "a:b/c" and "a_b_c"
        // both map to "a_b_c.json".
        return fileKey.replace(':', '_').replace('/', '_');
    }

    public final File fileFor(String fileKey) {
        return new File(dir, sanitizeKey(fileKey) + ".json");
    }

    /** Returns all cached tracks. Drops unreadable files after
     *  logging — a bad file shouldn't take down other tracks. */
    public List<SignatureTrack> loadAll() {
        List<SignatureTrack> out = new ArrayList<>();
        // Recovery runs before primaries are listed, so a tmp promoted here is loaded in this same
        // pass.
        File[] tmps = dir.listFiles((parent, name) -> name.endsWith(".json.tmp"));
        if (tmps != null) for (File tmp : tmps) {
            // Strips the 4-character ".tmp" suffix, so "abc.json.tmp" maps to primary "abc.json".
            String primaryName = tmp.getName().substring(0, tmp.getName().length() - 4);
            recoverFromTmp(new File(dir, primaryName), tmp);
        }
        File[] files = dir.listFiles((parent, name) -> name.endsWith(".json") && !name.endsWith(".tmp"));
        if (files == null) return out;
        for (File f : files) {
            // Oversized files are only skipped here and stay on disk; load() deletes them instead.
            if (f.length() > MAX_STATE_FILE_BYTES) {
                Log.w(TAG, "Skipping oversized legacy state " + f.getName());
                continue;
            }
            try {
                String raw = readFile(f);
                JSONObject json = new JSONObject(raw);
                out.add(SignatureTrack.fromJson(json));
            } catch (OutOfMemoryError oom) {
                Log.w(TAG, "OOM parsing " + f.getName() + " — skipping");
            } catch (Exception e) {
                Log.w(TAG, "Skipping malformed " + f.getName() + ": " + e.getMessage());
            }
        }
        return out;
    }

    /** Returns one track state by file_key, or null if no file exists. */
    public SignatureTrack load(String fileKey) {
        if (fileKey == null || fileKey.isEmpty()) return null;
        File f = fileFor(fileKey);
        File tmp = new File(dir, sanitizeKey(fileKey) + ".json.tmp");
        // Runs before the existence check so a stranded tmp can satisfy this load.
        recoverFromTmp(f, tmp);
        if (!f.exists()) return null;
        if (f.length() > MAX_STATE_FILE_BYTES) {
            Log.w(TAG, "Deleting oversized legacy state " + f.getName()
                    + " (" + f.length() + " bytes)");
            // Deletion means a later load of this key returns null instead of re-reading the file.
            f.delete();
            return null;
        }
        try {
            String raw = readFile(f);
            JSONObject json = new JSONObject(raw);
            return SignatureTrack.fromJson(json);
        } catch (OutOfMemoryError oom) {
            Log.w(TAG, "OOM parsing " + f.getName() + " — skipping");
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Failed to load " + f.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /** Persists {@code track} to its file via tmp + rename. Returns true on
     *  success; false on any I/O error. */
    public boolean save(SignatureTrack track) {
        // A null or empty key has no file name to write, so nothing touches disk.
        if (track == null || track.fileKey == null || track.fileKey.isEmpty()) {
            return false;
        }
        File primary = fileFor(track.fileKey);
        File tmp = new File(dir, sanitizeKey(track.fileKey) + ".json.tmp");
        try {
            String json = track.toJson().toString();
            writeFile(tmp, json);
            // The first attempt replaces the primary in one step where the filesystem allows it.
            if (!tmp.renameTo(primary)) {
                // renameTo can fail when primary exists on some filesystems;
                // remove it first, then rename.
                if (primary.exists() && !primary.delete()) {
                    Log.w(TAG, "Failed to delete existing " + primary.getName());
                }
                // Between the delete above and this rename no primary exists; a crash there leaves
                // only the tmp, which recoverFromTmp promotes on the next load.
                if (!tmp.renameTo(primary)) {
                    Log.w(TAG, "Failed to rename " + tmp.getName() + " → " + primary.getName());
                    // The tmp is removed so a half-failed save isn't promoted later over a missing
                    // primary.
                    tmp.delete();
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Failed to save " + primary.getName() + ": " + e.getMessage());
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
    }

    /** Deletes the state file for a fileKey. Returns true if deletion
     *  succeeded or the file didn't exist. */
    public boolean delete(String fileKey) {
        if (fileKey == null || fileKey.isEmpty()) return false;
        File f = fileFor(fileKey);
        // A missing file counts as success, so repeated deletes return true.
        if (!f.exists()) return true;
        boolean ok = f.delete();
        if (!ok) Log.w(TAG, "Failed to delete " + f.getName());
        return ok;
    }

    // ── File IO ──────────────────────────────────────────────────────────────

    public static void writeFile(File f, String content) throws java.io.IOException {
        // Append is off, so a tmp left over from an earlier attempt is truncated, not extended.
        try (FileOutputStream out = new FileOutputStream(f, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // fsync so the tmp file's bytes are on disk before the rename.
            out.getFD().sync();
        }
    }

    public static String readFile(File f) throws java.io.IOException {
        // Reads the whole file into a buffer sized to its length and decodes it as UTF-8.
        try (FileInputStream in = new FileInputStream(f)) {
            // The int cast relies on callers in this class rejecting files over 8 MB first. A read
            // with zero length left returns 0, ending the loop once the buffer is full.
            int cap = (int) f.length();
            byte[] buf = new byte[cap];
            int total = 0;
            while (true) {
                int n = in.read(buf, total, cap - total);
                if (n <= 0) break;
                total += n;
            }
            return new String(buf, 0, total, StandardCharsets.UTF_8);
        }
    }

    public static void recoverFromTmp(File primary, File tmp) {
        if (!tmp.exists()) return;
        // A non-empty primary always wins; the stale tmp is left in place.
        if (primary.exists() && primary.length() > 0) return;
        // An empty tmp is never promoted, so it can't replace a missing primary with nothing.
        if (tmp.length() <= 0) return;
        // If the rename fails, both files stay as they were and the next load tries again.
        if (tmp.renameTo(primary)) {
            Log.w(TAG, "Recovered " + primary.getName() + " from tmp");
        }
    }
}
