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
 * File-per-track persistence for {@link SignatureTrackState}.
 *
 * <p>Layout: {@code <filesDir>/sig_tracks/<file_key>.json}. One file per track
 * so writes don't rewrite unrelated progress.
 *
 * <p><b>Atomic writes:</b> write to {@code <file_key>.json.tmp}, fsync, then
 * rename onto the target, so a crash mid-write leaves either the old file
 * intact or the new one complete.
 *
 * <p><b>Stray .tmp recovery:</b> if the tmp file exists and has non-zero length
 * but the target doesn't (or is empty), the tmp content is promoted to the
 * target.
 */
public class SigTrackProgressStore {

    public final File directory;

    public SigTrackProgressStore(Context context) {
        // A failed mkdirs is only logged. Later loads then find nothing, and saves fail at the tmp
        // write and return false.
        this.directory = new File(context.getFilesDir(), "sig_tracks");
        if (!directory.exists()) {
            boolean ok = directory.mkdirs();
            if (!ok) Log.w("SigTrackProgressStore", "Failed to create sig_tracks dir: " + directory);
        }
    }

    public final File fileFor(String fileKey) {
        // file_key becomes the file name unchanged.
        return new File(directory, fileKey + ".json");
    }

    /**
     * Load one track by file_key. Returns null if no file exists or if the file
     * is malformed. Promotes a stray .tmp to the target first if the target is
     * missing/empty.
     */
    public SignatureTrackState load(String fileKey) {
        if (fileKey == null || fileKey.isEmpty()) return null;
        File f = fileFor(fileKey);
        File tmp = new File(directory, fileKey + ".json.tmp");
        // Recovery runs before the existence check, so a target lost between delete and rename in
        // save() is restored from its tmp.
        recoverFromTemp(f, tmp);
        if (!f.exists()) return null;
        try {
            String json = readFile(f);
            return SignatureTrackState.fromJson(new JSONObject(json));
        } catch (Exception e) {
            Log.w("SigTrackProgressStore", "Failed to load " + f.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Load every track under {@code sig_tracks/}. Malformed individual files
     * are logged and skipped so a single bad file doesn't block the rest.
     * Recovers stray .tmp files first.
     */
    public List<SignatureTrackState> loadAll() {
        List<SignatureTrackState> out = new ArrayList<>();

        // Tmp files are promoted first so the listing below includes recovered targets. A tmp that
        // isn't promoted stays on disk and is not loaded.
        File[] tmps = directory.listFiles((dir, name) -> name.endsWith(".json.tmp"));
        if (tmps != null) {
            for (File tmp : tmps) {
                String name = tmp.getName();
                // Drops the 4-character ".tmp" suffix, leaving <key>.json.
                File target = new File(directory, name.substring(0, name.length() - 4)); // strip .tmp
                recoverFromTemp(target, tmp);
            }
        }

        File[] files = directory.listFiles((dir, name) -> name.endsWith(".json") && !name.endsWith(".tmp"));
        if (files == null) return out;
        for (File f : files) {
            try {
                String json = readFile(f);
                out.add(SignatureTrackState.fromJson(new JSONObject(json)));
            } catch (Exception e) {
                Log.w("SigTrackProgressStore", "Skipping malformed " + f.getName() + ": " + e.getMessage());
            }
        }
        return out;
    }

    /** Atomic write: .tmp + fsync + rename. Returns false on unrecoverable I/O failure. */
    public boolean save(SignatureTrackState track) {
        if (track == null || track.trackId == null || track.trackId.isEmpty()) return false;
        File target = fileFor(track.trackId);
        File tmp = new File(directory, track.trackId + ".json.tmp");
        try {
            writeFile(tmp, track.toJson().toString());
            // On failure the target is deleted and the rename retried. A crash between those steps
            // leaves only the tmp, which recoverFromTemp() promotes on the next load.
            if (!tmp.renameTo(target)) {
                // Rename failed: delete the target first, then retry once.
                if (target.exists() && !target.delete()) {
                    Log.w("SigTrackProgressStore", "Failed to delete existing "
                            + target.getName() + " before rename");
                }
                if (!tmp.renameTo(target)) {
                    Log.w("SigTrackProgressStore", "Failed to rename "
                            + tmp.getName() + " → " + target.getName());
                    tmp.delete();
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.w("SigTrackProgressStore", "Failed to save " + target.getName() + ": " + e.getMessage());
            // A partial tmp is removed so it can't be promoted later.
            tmp.delete();
            return false;
        }
    }

    /**
     * Delete the progress file for {@code fileKey}. A missing file is not an
     * error (returns {@code true}). Returns {@code false} for an empty key or
     * when a file existed and couldn't be removed.
     */
    public boolean deleteTrack(String fileKey) {
        if (fileKey == null || fileKey.isEmpty()) return false;
        File target = fileFor(fileKey);
        if (!target.exists()) return true;
        boolean ok = target.delete();
        if (!ok) Log.w("SigTrackProgressStore", "Failed to delete " + target.getName());
        return ok;
    }

    /** Reads the whole file as UTF-8. Blocking I/O. */
    public static String readFile(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            // Read in a loop: a single read() may return fewer bytes than asked for.
            int size = (int) f.length();
            byte[] buf = new byte[size];
            int offset = 0;
            while (true) {
                int remaining = buf.length - offset;
                int read = fis.read(buf, offset, remaining);
                // A full buffer makes read() return 0 and end of file returns -1; both end the
                // loop.
                if (read <= 0) break;
                offset += read;
            }
            return new String(buf, 0, offset, StandardCharsets.UTF_8);
        }
    }

    public static void writeFile(File f, String body) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f, false)) {
            fos.write(body.getBytes(StandardCharsets.UTF_8));
            // Flush and fsync so the data is on disk before the caller renames the file.
            fos.flush();
            // The sync must come before the rename, or a crash could leave the renamed target
            // without its data.
            fos.getFD().sync();
        }
    }

    /**
     * Recover from a .tmp file left by a previous crash.
     *
     * <p>The {@code .tmp} is only promoted over the target when the target is
     * missing or empty and the tmp is non-empty, so a mid-write tmp can't
     * clobber a good target.
     *
     * @param target destination file (e.g. {@code <key>.json})
     * @param tmp    staging file     (e.g. {@code <key>.json.tmp})
     */
    public static void recoverFromTemp(File target, File tmp) {
        // A non-empty target always wins, and the tmp is left in place.
        if (target.exists() && target.length() > 0) return;
        if (!tmp.exists() || tmp.length() <= 0) return;
        // A failed rename is ignored; the tmp is tried again on the next load.
        if (tmp.renameTo(target)) {
            Log.w("SigTrackProgressStore", "Recovered " + target.getName() + " from tmp");
        }
    }
}
