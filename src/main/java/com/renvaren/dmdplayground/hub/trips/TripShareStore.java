package com.renvaren.dmdplayground.hub.trips;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Durable outbound queue for trip-online: ordered trail points + discrete
 * lifecycle intents, persisted in one small text file that is written
 * atomically. Points are acked up to a seq and dropped; intents are removed
 * explicitly by the caller.
 *
 * <p>Not thread-safe by itself.
 */
public final class TripShareStore {

    /**
     * Must be the first line of the file; load() keeps nothing when the first line differs.
     */
    static final String MAGIC = "TSO1";

    public static final int MAX_POINTS = 5000;
    public static final int MAX_BATCH = 200;

    private final File file;
    private final List<TripShareRecorder.TrailPoint> points = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    public TripShareStore(File file) {
        this.file = file;
        load();
    }

    public void addPoints(List<TripShareRecorder.TrailPoint> pts) {
        if (pts == null || pts.isEmpty()) return;
        points.addAll(pts);
        // Thinning runs only past the cap. 5001 points become the 2501 newest plus about 1250
        // thinned older ones, so roughly 3751 remain.
        if (points.size() > MAX_POINTS) thinOldest();
    }

    /** Up to {@link #MAX_BATCH} oldest queued points — never dropped here. */
    public List<TripShareRecorder.TrailPoint> nextBatch() {
        int n = Math.min(MAX_BATCH, points.size());
        // Returns a copy, so later adds, acks or thinning cannot change or invalidate the batch
        // the caller holds.
        return new ArrayList<>(points.subList(0, n));
    }

    /** Drop every queued point whose seq is <= ackSeq. */
    public void ackPointsUpTo(long ackSeq) {
        // Matches on seq, not position, so any queued point with seq <= ackSeq goes, wherever it
        // sits.
        points.removeIf(p -> p.seq <= ackSeq);
    }

    public int pendingPointCount() {
        return points.size();
    }

    /** Timestamp (ms) of the oldest un-acked point, or 0 if the queue is empty. */
    public long oldestPendingPointMs() {
        return points.isEmpty() ? 0L : points.get(0).t;
    }

    /**
     * Bound a too-large buffer by thinning its oldest half instead of
     * cutting it: every other point is kept there, plus the first point of
     * each segment. The newer half stays untouched.
     */
    private void thinOldest() {
        int cut = points.size() / 2;
        // Sized for the untouched newer half plus about half of the older half, with slack for
        // segment starts.
        List<TripShareRecorder.TrailPoint> kept = new ArrayList<>(points.size() - cut / 2 + 2);
        for (int i = 0; i < cut; i++) {
            TripShareRecorder.TrailPoint p = points.get(i);
            // Keeps index 0, each point whose seg differs from its predecessor, and even indices.
            // A segment start therefore survives even at an odd index.
            if (i == 0 || points.get(i - 1).seg != p.seg || i % 2 == 0) kept.add(p);
        }
        kept.addAll(points.subList(cut, points.size()));
        points.clear();
        points.addAll(kept);
    }

    public void enqueueIntent(Intent in) {
        if (in == null) return;
        switch (in.kind) {
            case "resume":
                // Cancels a still-queued pause for the same trip.
                if (removeLastOfKind("pause", in.tripId)) return;
                break;
            case "pause":
                // Cancels a still-queued resume for the same trip.
                if (removeLastOfKind("resume", in.tripId)) return;
                break;
            case "end":
            case "keep":
                // Terminal: drop any still-queued pause/resume for this trip.
                intents.removeIf(i -> i.tripId.equals(in.tripId)
                        && (i.kind.equals("pause") || i.kind.equals("resume")));
                break;
            case "discard":
                // Drop the trip's queued intents, except a waiting upload_gpx.
                intents.removeIf(i -> i.tripId.equals(in.tripId)
                        && !i.kind.equals("upload_gpx"));
                break;
            default:
                break;
        }
        // Every other kind is appended as is, so repeated intents of the same kind stay queued
        // side by side.
        intents.add(in);
    }

    /** Remove the newest queued intent of the given kind for a trip. */
    private boolean removeLastOfKind(String kind, String tripId) {
        for (int idx = intents.size() - 1; idx >= 0; idx--) {
            Intent i = intents.get(idx);
            if (i.tripId.equals(tripId) && i.kind.equals(kind)) {
                intents.remove(idx);
                return true;
            }
        }
        return false;
    }

    public Intent peekIntent() {
        return intents.isEmpty() ? null : intents.get(0);
    }

    public void removeIntent(Intent in) {
        // Intent does not override equals, so this removes by identity. Pass the instance obtained
        // from peekIntent() or intents().
        intents.remove(in);
    }

    public int pendingIntentCount() {
        return intents.size();
    }

    /** True when a queued intent of this kind waits. */
    public boolean hasIntent(String kind) {
        for (Intent i : intents) {
            if (i.kind.equals(kind)) return true;
        }
        return false;
    }

    /** Drop every queued intent of this kind and return how many were removed. */
    public int removeIntents(String kind) {
        int removed = 0;
        // Walks backwards so removing an entry does not shift indices still to be visited.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).kind.equals(kind)) {
                intents.remove(i);
                removed++;
            }
        }
        return removed;
    }

    /** All queued intents, read-only. */
    public List<Intent> intents() {
        return Collections.unmodifiableList(intents);
    }

    public void clearAll() {
        points.clear();
        intents.clear();
    }

    public void save() {
        writeAtomic(file, encode());
    }

    public File file() {
        return file;
    }

    /** Write to a temp file, then rename it over the target. */
    public static void writeAtomic(File target, String content) {
        // The temp file sits next to the target, so the rename stays within one directory.
        File tmp = new File(target.getPath() + ".tmp");
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // Falls back to a replacing move when renameTo fails, for example where rename does
            // not overwrite an existing target.
            if (!tmp.renameTo(target)) {
                Files.move(tmp.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // The IOException is swallowed: the target keeps its previous contents and save()
            // reports nothing.
            tmp.delete();
        }
    }

    // ---- Serialization --------------------------------------------------

    public String encode() {
        StringBuilder sb = new StringBuilder(points.size() * 48 + 64
                + intents.size() * 64);
        sb.append(MAGIC).append('\n');
        for (TripShareRecorder.TrailPoint p : points) {
            // Field order here must match the f[1]..f[9] indices read back in load().
            sb.append("q ").append(p.t).append(' ').append(p.lat).append(' ')
                    .append(p.lon).append(' ').append(p.alt).append(' ')
                    .append(p.kmh).append(' ').append(p.hdg).append(' ')
                    .append(p.acc).append(' ').append(p.seq).append(' ')
                    .append(p.seg).append('\n');
        }
        for (Intent in : intents) {
            // Kind, tripId and payload keys and values are URL-encoded so spaces, '=' and newlines
            // cannot break the space-separated line. A null is written as an empty field.
            sb.append("i ").append(enc(in.kind)).append(' ')
                    .append(enc(in.tripId)).append(' ')
                    .append(in.createdAt).append(' ')
                    .append(in.attempts);
            for (Map.Entry<String, String> kv : in.payload.entrySet()) {
                sb.append(' ').append(enc(kv.getKey())).append('=')
                        .append(enc(kv.getValue()));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Lines that match neither shape are skipped. A wrong/missing magic
     * loads nothing, and a line that fails to parse clears everything read.
     */
    private void load() {
        points.clear();
        intents.clear();
        if (file == null || !file.exists()) return;
        String text;
        try {
            text = new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        // split drops trailing empty strings, so a final newline adds no extra line.
        String[] lines = text.split("\n");
        if (lines.length == 0 || !MAGIC.equals(lines[0].trim())) return;
        try {
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (line.isEmpty()) continue;
                String[] f = line.split(" ");
                // A 'q' line needs at least 10 fields and an 'i' line at least 5. Extra fields on
                // a 'q' line are ignored.
                if (line.charAt(0) == 'q' && f.length >= 10) {
                    points.add(new TripShareRecorder.TrailPoint(
                            Long.parseLong(f[1]),
                            Double.parseDouble(f[2]),
                            Double.parseDouble(f[3]),
                            Double.parseDouble(f[4]),
                            Float.parseFloat(f[5]),
                            Float.parseFloat(f[6]),
                            Float.parseFloat(f[7]),
                            Long.parseLong(f[8]),
                            Integer.parseInt(f[9])));
                } else if (line.charAt(0) == 'i' && f.length >= 5) {
                    Map<String, String> pl = new LinkedHashMap<>();
                    // Payload entries without '=' or with an empty key (eq == 0) are skipped, so
                    // such an entry does not survive a reload.
                    for (int k = 5; k < f.length; k++) {
                        int eq = f[k].indexOf('=');
                        if (eq > 0) {
                            pl.put(dec(f[k].substring(0, eq)),
                                    dec(f[k].substring(eq + 1)));
                        }
                    }
                    Intent in = new Intent(dec(f[1]), dec(f[2]),
                            Long.parseLong(f[3]), pl);
                    // Delivery attempts are restored, so counting carries across restarts.
                    in.attempts = Integer.parseInt(f[4]);
                    intents.add(in);
                }
            }
        } catch (RuntimeException malformed) {
            // A corrupted line: keep nothing.
            points.clear();
            intents.clear();
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed percent escape decodes to "" instead of failing the whole load.
            return "";
        }
    }

    /** One queued lifecycle call. */
    public static final class Intent {
        public final String kind;
        public final String tripId;
        public final long createdAt;
        public final Map<String, String> payload;
        /** Delivery attempts. */
        public int attempts;

        public Intent(String kind, String tripId, long createdAt,
                      Map<String, String> payload) {
            this.kind = kind;
            this.tripId = tripId;
            this.createdAt = createdAt;
            // Copies the map, so later changes to the caller's map do not reach the queued intent.
            this.payload = payload == null
                    ? new LinkedHashMap<>() : new LinkedHashMap<>(payload);
        }

        public String get(String key) {
            return payload.get(key);
        }

        public String get(String key, String def) {
            String v = payload.get(key);
            return v == null ? def : v;
        }
    }
}
