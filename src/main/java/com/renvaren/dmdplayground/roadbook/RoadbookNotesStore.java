/*
 * Saves one document's strokes as a JSON file named from its URI in a "roadbook_notes" folder
 * under the app's files directory, and loads and deletes that file. save writes {"strokes":[...]},
 * each entry holding color, widthDp, xs and ys, plus page and widthPage for paged strokes; load
 * reads it back with defaults for missing fields. An empty list makes save delete the file, a
 * failed load yields an empty list, and a failed save is only logged.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoadbookNotesStore {

    private static final String TAG = "RoadbookNotes";

    private static final String DIR = "roadbook_notes";

    /**
     * page -1 marks content-pixel coordinates; page >= 0 marks page units, and then widthPage
     * carries the width in those units; xs and ys are parallel arrays.
     */
    public static class Stroke {
        public int color;
        public float widthDp;

        public int page = -1;

        public float widthPage = 0f;
        public float[] xs;
        public float[] ys;

        /**
         * Starts with empty arrays so size() is 0 until load fills them.
         */
        public Stroke() {
            this.xs = new float[0];
            this.ys = new float[0];
        }

        /**
         * Non-null arrays are stored as given, without copying.
         */
        public Stroke(int color, float widthDp, float[] xs, float[] ys) {
            this.color = color;
            this.widthDp = widthDp;
            this.xs = (xs == null) ? new float[0] : xs;
            this.ys = (ys == null) ? new float[0] : ys;
        }

        int size() {
            return Math.min(xs.length, ys.length);
        }
    }

    private final Context context;

    public RoadbookNotesStore(Context context) {
        // Holding the application context keeps the passed context from being retained by the
        // store.
        this.context = context.getApplicationContext();
    }

    /**
     * Always returns a new mutable list, never null.
     */
    public List<Stroke> load(String documentUri) {
        List<Stroke> out = new ArrayList<>();
        if (documentUri == null) return out;
        File file = fileFor(documentUri);
        if (file == null || !file.isFile()) return out;

        try {
            byte[] raw = readAll(file);
            // readAll also returns no bytes for files over its size cap, so an oversized file
            // loads as no notes.
            if (raw.length == 0) return out;

            String json = new String(raw, StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(json);
            JSONArray strokes = root.optJSONArray("strokes");
            if (strokes == null) return out;

            for (int i = 0; i < strokes.length(); i++) {
                JSONObject so = strokes.optJSONObject(i);
                if (so == null) continue;

                Stroke s = new Stroke();
                // These defaults match the overlay's starting color and width.
                s.color = so.optInt("color", 0xFFFF3B30);
                s.widthDp = (float) so.optDouble("widthDp", 4.0);

                // A missing page gives -1 and a missing widthPage gives 0, which restores an
                // unpaged stroke.
                s.page = so.optInt("page", -1);
                s.widthPage = (float) so.optDouble("widthPage", 0.0);

                JSONArray xs = so.optJSONArray("xs");
                JSONArray ys = so.optJSONArray("ys");
                // Arrays of unequal length are cut to the shorter one; if either is missing, n is
                // 0 and the stroke is dropped.
                int n = (xs != null && ys != null) ? Math.min(xs.length(), ys.length()) : 0;

                s.xs = new float[n];
                s.ys = new float[n];
                for (int j = 0; j < n; j++) {
                    s.xs[j] = (float) xs.optDouble(j, 0d);
                    s.ys[j] = (float) ys.optDouble(j, 0d);
                }
                if (n > 0) out.add(s);
            }
        } catch (Exception e) {

            // Any parse error discards the strokes already read and returns a fresh empty list.
            Log.w(TAG, "load failed for " + documentUri + " — returning empty", e);
            return new ArrayList<>();
        }
        return out;
    }

    public void save(String documentUri, List<Stroke> strokes) {
        if (documentUri == null) return;

        // Deleting the file means a later load returns an empty list.
        if (strokes == null || strokes.isEmpty()) {
            clear(documentUri);
            return;
        }

        File file = fileFor(documentUri);
        if (file == null) return;

        try {

            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();

            JSONObject root = new JSONObject();
            JSONArray jsonStrokes = new JSONArray();
            for (Stroke s : strokes) {
                // Null and empty strokes are skipped; if all are skipped, the file is still
                // written with an empty array.
                if (s == null || s.size() == 0) continue;

                JSONObject so = new JSONObject();
                so.put("color", s.color);
                so.put("widthDp", s.widthDp);

                // The page fields are written only for paged strokes, so load's defaults bring
                // unpaged ones back unchanged.
                if (s.page >= 0) {
                    so.put("page", s.page);
                    so.put("widthPage", s.widthPage);
                }

                JSONArray xs = new JSONArray();
                JSONArray ys = new JSONArray();
                int n = s.size();
                for (int j = 0; j < n; j++) {
                    xs.put(s.xs[j]);
                    ys.put(s.ys[j]);
                }
                so.put("xs", xs);
                so.put("ys", ys);
                jsonStrokes.put(so);
            }
            root.put("strokes", jsonStrokes);

            // Opening the stream replaces the file's contents with the new document.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }

        } catch (Exception e) {
            // Save failures are only logged.
            Log.w(TAG, "save failed for " + documentUri, e);
        }
    }

    public void clear(String documentUri) {
        if (documentUri == null) return;
        File file = fileFor(documentUri);
        if (file != null && file.isFile()) //noinspection ResultOfMethodCallIgnored
            file.delete();
    }

    /**
     * Result is files/roadbook_notes/<name>.json; it is null only when the URI is empty, since
     * sanitize keeps one character per input character and adds nothing to an unchanged empty
     * name.
     */
    private File fileFor(String uri) {
        String safe = sanitize(uri);
        if (safe.isEmpty()) return null;
        File dir = new File(context.getFilesDir(), DIR);
        return new File(dir, safe + ".json");
    }

    private static String sanitize(String uri) {
        StringBuilder sb = new StringBuilder(uri.length());
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '-';
            sb.append(ok ? c : '_');
        }
        String s = sb.toString();

        // The name is capped at 200 characters before ".json" is appended. A name that is not the
        // URI itself (cut, or with characters replaced) also takes the URI's hash, so two URIs
        // never share a file.
        if (s.length() > 200) s = s.substring(0, 200);
        // nameUUIDFromBytes returns a 36-character MD5-based UUID, so the longest name is 200 + 1
        // + 36 = 237 characters before ".json".
        if (!s.equals(uri)) s += "_" + UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8));
        return s;
    }

    private static byte[] readAll(File file) throws Exception {
        long len = file.length();

        // 8 << 20 is 8,388,608 bytes; larger files come back as an empty array.
        if (len > 8 << 20) return new byte[0];
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
            return out.toByteArray();
        }
    }
}
