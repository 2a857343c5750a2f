package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoadbookNoteStore {
    private static final String TAG = "RoadbookNotes";
    private static final String DIR = "roadbook_notes";

    public final Context appContext;

    /**
     * One freehand stroke. Points are stored as parallel xs/ys arrays, and only the first
     * min(xs.length, ys.length) pairs count.
     */
    public static class Stroke {
        public int color;
        public float widthDp;
        public float[] xs;
        public float[] ys;
        // Absent in legacy strokes, defaulted to -1.
        public int page = -1;
        public float widthPage = 0f;

        /**
         * Empty arrays rather than null, so pointCount() works on a fresh stroke.
         */
        public Stroke() { this.xs = new float[0]; this.ys = new float[0]; }
        public Stroke(int color, float widthDp, float[] xs, float[] ys) {
            this.color = color;
            this.widthDp = widthDp;
            this.xs = xs == null ? new float[0] : xs;
            this.ys = ys == null ? new float[0] : ys;
        }
        public int pointCount() { return Math.min(xs.length, ys.length); }
    }

    public RoadbookNoteStore(Context context) {
        // Holds the application context so the store does not keep an Activity alive.
        this.appContext = context.getApplicationContext();
    }

    /** Hard cap on note file size. Anything bigger is treated as
     *  corrupt and silently ignored. */
    private static final long MAX_NOTE_FILE_BYTES = 8L * 1024 * 1024;

    /**
     * Files over the cap come back as zero bytes, which load() treats the same as having no notes.
     */
    public static byte[] readFile(File f) throws IOException {
        long len = f.length();
        if (len > MAX_NOTE_FILE_BYTES) return new byte[0];
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) != -1) buf.write(tmp, 0, n);
            return buf.toByteArray();
        }
    }

    /**
     * Different keys can share a name. For example, "a.b" and "a b" both become "a_b", and keys
     * that agree in their first 200 characters collide; {@link #fileFor} adds the key's hash to
     * such names. A null key throws, so callers check for null first.
     */
    public static String sanitizeFileName(String fileKey) {
        // Replace anything not [a-zA-Z0-9_-] and cap the length at 200.
        StringBuilder out = new StringBuilder(fileKey.length());
        for (int i = 0; i < fileKey.length(); i++) {
            char c = fileKey.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        String s = out.toString();
        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    public final File fileFor(String fileKey) {
        String safe = sanitizeFileName(fileKey);
        // Only an empty key sanitizes to an empty name. The caller gets null instead of a hidden
        // ".json" file.
        if (safe.isEmpty()) return null;
        // A name that is not the key itself (cut, or with characters replaced) also takes the
        // key's hash, so two keys never share a file.
        if (!safe.equals(fileKey)) safe += "_" + UUID.nameUUIDFromBytes(fileKey.getBytes(StandardCharsets.UTF_8));
        File dir = new File(appContext.getFilesDir(), DIR);
        return new File(dir, safe + ".json");
    }

    public void deleteNotes(String fileKey) {
        if (fileKey == null) return;
        File f = fileFor(fileKey);
        if (f != null && f.isFile()) f.delete();
    }

    /** Returns empty list if no file or if anything at all goes wrong
     *  during read/parse. */
    public List<Stroke> load(String fileKey) {
        List<Stroke> result = new ArrayList<>();
        if (fileKey == null) return result;
        File f = fileFor(fileKey);
        if (f == null || !f.isFile()) return result;
        try {
            byte[] bytes = readFile(f);
            if (bytes.length == 0) return result;
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            JSONArray strokes = root.optJSONArray("strokes");
            if (strokes == null) return result;
            for (int i = 0; i < strokes.length(); i++) {
                JSONObject s = strokes.optJSONObject(i);
                if (s == null) continue;
                Stroke st = new Stroke();
                st.color = s.optInt("color", 0xFFFF3B30);
                st.widthDp = (float) s.optDouble("widthDp", 4.0);
                // Strokes saved without page fields load as page -1 with widthPage 0, which
                // matches save() skipping them when page < 0.
                st.page = s.optInt("page", -1);
                st.widthPage = (float) s.optDouble("widthPage", 0f);
                JSONArray xs = s.optJSONArray("xs");
                JSONArray ys = s.optJSONArray("ys");
                // If either array is missing, n is 0 and the stroke is dropped below.
                int n = (xs == null || ys == null) ? 0 : Math.min(xs.length(), ys.length());
                st.xs = new float[n];
                st.ys = new float[n];
                for (int j = 0; j < n; j++) {
                    st.xs[j] = (float) xs.optDouble(j, 0);
                    st.ys[j] = (float) ys.optDouble(j, 0);
                }
                if (n > 0) result.add(st);
            }
        } catch (Exception e) {
            Log.w(TAG, "load failed for " + fileKey + " — returning empty", e);
            // Any failure throws away strokes that were already parsed, so callers never see a
            // partial list.
            return new ArrayList<>();
        }
        return result;
    }

    public void save(String fileKey, List<Stroke> strokes) {
        if (fileKey == null) return;
        // Empty list → delete rather than write an empty file.
        if (strokes == null || strokes.isEmpty()) {
            deleteNotes(fileKey);
            return;
        }
        File f = fileFor(fileKey);
        if (f == null) return;
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            JSONObject root = new JSONObject();
            JSONArray arr = new JSONArray();
            for (Stroke st : strokes) {
                // If every stroke is skipped here, the file is still written with an empty
                // "strokes" array and is not deleted.
                if (st == null || st.pointCount() == 0) continue;
                JSONObject s = new JSONObject();
                s.put("color", st.color);
                s.put("widthDp", st.widthDp);
                // Page fields are only written when set.
                if (st.page >= 0) {
                    s.put("page", st.page);
                    s.put("widthPage", st.widthPage);
                }
                JSONArray xs = new JSONArray();
                JSONArray ys = new JSONArray();
                int n = st.pointCount();
                for (int j = 0; j < n; j++) {
                    xs.put(st.xs[j]);
                    ys.put(st.ys[j]);
                }
                s.put("xs", xs);
                s.put("ys", ys);
                arr.put(s);
            }
            root.put("strokes", arr);
            // The existing file is truncated and overwritten in place.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "save failed for " + fileKey, e);
        }
    }
}
