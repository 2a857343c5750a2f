/*
 * Holds the points and trip events still waiting to be delivered, and saves them to and loads them
 * from a line-based text file. The constructor reads the file into the two public lists. addPoints
 * grows the point buffer and thins its older half once it passes the cap, and prunePoints drops
 * points whose sequence is at or below an acknowledged one. recordEvent merges each new event with
 * the queued ones so that pause/resume pairs cancel out and finished or discarded trips shed stale
 * events. serialize and load must agree on field order, and writeText replaces the file through a
 * temp copy.
 */
package com.renvaren.dmdplayground.hub.trips;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recording store for the trip in progress: its buffered points and its
 * pause/resume/keep/discard/upload events.
 *
 * <p>The state is loaded from a "TSO1" text file on construction; {@link #serialize()}
 * produces that format and {@link #writeText(File, String)} writes a file atomically
 * (write to a temp file, then rename).
 */
public final class TripRecorder {
    /**
     * Buffer size that triggers thinning in addPoints; thinning does not cut straight to this
     * size, e.g. 5001 points become about 1250 older plus 2501 newer points.
     */
    private static final int MAX_POINTS = 5000;

    public final File file;
    public final List<TripTrackRecorder.TripMarker> points = new ArrayList<>();
    public final List<TripEvent> events = new ArrayList<>();

    /**
     * Because load runs here, a recorder made for an existing TSO1 file starts with that file's
     * points and events; a null or missing file gives empty lists.
     */
    public TripRecorder(File file) {
        this.file = file;
        load();
    }

    public File getFile() {
        return file;
    }

    public long getFirstTimestamp() {
        return points.isEmpty() ? 0L : points.get(0).time;
    }

    public int getPointCount() {
        return points.size();
    }

    public TripEvent getFirstEvent() {
        return events.isEmpty() ? null : events.get(0);
    }

    public int getEventCount() {
        return events.size();
    }

    public void removeEvent(TripEvent event) {
        events.remove(event);
    }

    /**
     * Drop every queued event of {@code type}. Returns how many were removed.
     */
    public int removeEventsOfType(String type) {
        // Walks backwards so that removing index i does not shift the elements still to be
        // checked.
        int removed = 0;
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).type.equals(type)) {
                events.remove(i);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Remove (and return) every queued event belonging to {@code tripId}.
     */
    public List<TripEvent> removeEventsForTrip(String tripId) {
        List<TripEvent> removed = new ArrayList<>();
        if (tripId == null) return removed;
        // The index advances only when nothing was removed, because a removal moves the next event
        // into slot i.
        for (int i = 0; i < events.size(); ) {
            TripEvent e = events.get(i);
            if (tripId.equals(e.tripId)) {
                removed.add(events.remove(i));
            } else {
                i++;
            }
        }
        return removed;
    }

    public boolean hasEvent(String type) {
        for (TripEvent e : events) {
            if (e.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public List<TripEvent> getEvents() {
        // Read-only view over the live list, so it reflects events recorded or removed afterwards.
        return Collections.unmodifiableList(events);
    }

    /** The first up-to-200 recorded points, oldest first. */
    public List<TripTrackRecorder.TripMarker> getFirstPoints() {
        int n = Math.min(200, points.size());
        // Copied so that later thinning or pruning of points cannot disturb the caller's list.
        return new ArrayList<>(points.subList(0, n));
    }

    public void addPoints(List<TripTrackRecorder.TripMarker> batch) {
        if (batch == null || batch.isEmpty()) return;
        points.addAll(batch);
        if (points.size() > MAX_POINTS) {
            thinPoints();
        }
    }

    /**
     * Roughly halve the older half of the buffer when it is full; the newer half is
     * kept whole.
     */
    public final void thinPoints() {
        int total = points.size();
        int n = total / 2;
        List<TripTrackRecorder.TripMarker> thinned = new ArrayList<>(total - n / 2 + 2);
        // Example: with 10 points n is 5; indices 0, 2 and 4 are kept, plus 1 or 3 if its segment
        // differs from the point before, and indices 5 to 9 are kept as they are.
        for (int i = 0; i < n; i++) {
            TripTrackRecorder.TripMarker p = points.get(i);
            // Keep the first point, every point that starts a new segment, and every even index.
            if (i == 0
                    || points.get(i - 1).segment != p.segment
                    || (i % 2 == 0)) {
                thinned.add(p);
            }
        }
        // The newer half is copied out before points.clear, since subList is a view of points and
        // would be emptied by the clear.
        thinned.addAll(points.subList(n, total));
        points.clear();
        points.addAll(thinned);
    }

    public void prunePoints(long uploadedThroughSequence) {
        // The bound is inclusive; the delivery clock is reset even when nothing matched.
        points.removeIf(point -> point.sequence <= uploadedThroughSequence);
        lastDeliveryAt = System.currentTimeMillis();
    }

    /** When points were last acknowledged, or the recorder was made; the stall check counts from it. */
    public long lastDeliveryAt = System.currentTimeMillis();

    public long getLastDeliveryAt() {
        return lastDeliveryAt;
    }

    public void recordEvent(TripEvent event) {
        if (event == null) return;
        switch (event.type) {
            case "resume":
                // A resume cancels the trip's last pending pause.
                if (removeLastEvent("pause", event.tripId)) {
                    return;
                }
                break;
            case "keep":
            case "end":
                // The trip is finished, so its pause/resume churn is dropped.
                events.removeIf(e -> e.tripId.equals(event.tripId) && (e.type.equals("pause") || e.type.equals("resume")));
                break;
            case "pause":
                // A pause cancels the trip's last pending resume.
                if (removeLastEvent("resume", event.tripId)) {
                    return;
                }
                break;
            case "discard":
                // Everything queued for the discarded trip goes except upload_gpx events, then the
                // discard event is appended.
                events.removeIf(e -> e.tripId.equals(event.tripId) && !e.type.equals("upload_gpx"));
                break;
        }
        // Types not named in the switch are appended unchanged.
        events.add(event);
    }

    public void clear() {
        points.clear();
        events.clear();
    }

    /** Load the on-disk state into memory; on a parse error both lists are left empty. */
    public final void load() {
        points.clear();
        events.clear();
        if (file == null || !file.exists()) return;
        String content;
        try {
            content = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        // String.split drops trailing empty strings, so a final newline adds no empty line.
        String[] lines = content.split("\n");
        // A file without the TSO1 header is ignored and the lists stay empty.
        if (lines.length == 0 || !"TSO1".equals(lines[0].trim())) return;
        try {
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                if (line.isEmpty()) continue;
                // Fields are single-space separated; strings are URL-encoded on write, so their
                // spaces become '+' and cannot split a field.
                String[] parts = line.split(" ");
                char type = line.charAt(0);
                // A point line holds the tag plus nine values, in the same order as serialize
                // writes them.
                if (type == 'q' && parts.length >= 10) {
                    points.add(new TripTrackRecorder.TripMarker(
                            Long.parseLong(parts[1]),
                            Double.parseDouble(parts[2]),
                            Double.parseDouble(parts[3]),
                            Double.parseDouble(parts[4]),
                            Float.parseFloat(parts[5]),
                            Float.parseFloat(parts[6]),
                            Float.parseFloat(parts[7]),
                            Long.parseLong(parts[8]),
                            Integer.parseInt(parts[9])
                    ));
                } else if ('i' == line.charAt(0) && parts.length >= 5) {
                    Map<String, String> params = new LinkedHashMap<>();
                    // Parameters start after the tag, type, trip id, time and attempt count, as
                    // key=value tokens.
                    for (int idx = 5; idx < parts.length; idx++) {
                        int eq = parts[idx].indexOf('=');
                        // Tokens with no '=' or an empty key are skipped.
                        if (eq > 0) {
                            params.put(
                                    urlDecode(parts[idx].substring(0, eq)),
                                    urlDecode(parts[idx].substring(eq + 1))
                            );
                        }
                    }
                    TripEvent tripEvent = new TripEvent(
                            urlDecode(parts[1]),
                            urlDecode(parts[2]),
                            Long.parseLong(parts[3]),
                            params
                    );
                    tripEvent.uploadAttempts = Integer.parseInt(parts[4]);
                    events.add(tripEvent);
                }
            }
        } catch (RuntimeException ignored) {
            // One bad line drops the whole file's contents, not just that line.
            points.clear();
            events.clear();
        }
    }

    public String serialize() {
        // Initial capacity is only a size estimate for the builder; the output does not depend on
        // it.
        StringBuilder sb = new StringBuilder(48 * points.size() + 64 + events.size() * 64);
        sb.append("TSO1\n");
        for (TripTrackRecorder.TripMarker point : points) {
            sb.append("q ")
                    .append(point.time).append(' ')
                    .append(point.latitude).append(' ')
                    .append(point.longitude).append(' ')
                    .append(point.altitude).append(' ')
                    .append(point.speedKmh).append(' ')
                    .append(point.speed).append(' ')
                    .append(point.distance).append(' ')
                    .append(point.sequence).append(' ')
                    .append(point.segment).append('\n');
        }
        for (TripEvent event : events) {
            // Event line layout: tag, encoded type, encoded trip id, time, upload attempts, then
            // encoded key=value params.
            sb.append("i ")
                    .append(urlEncode(event.type)).append(' ')
                    .append(urlEncode(event.tripId)).append(' ')
                    .append(event.time).append(' ')
                    .append(event.uploadAttempts);
            for (Map.Entry<String, String> entry : event.params.entrySet()) {
                sb.append(' ')
                        .append(urlEncode(entry.getKey())).append('=')
                        .append(urlEncode(entry.getValue()));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // ----- atomic write helpers -----

    public static void writeText(File file, String content) {
        writeAtomically(file, writer -> writer.write(content));
    }

    public static void writeAtomically(File file, TextWriter writer) {
        // The temp file sits beside the target, so the rename stays within one directory.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // try-with-resources flushes and closes the writer before the rename, so the renamed
            // file is complete.
            try (Writer out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(tmp), StandardCharsets.UTF_8), 65536)) {
                writer.write(out);
            }
            if (!tmp.renameTo(file)) {
                // Fall back to a replacing move when the rename fails.
                java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException ignored) {
            // Any I/O or runtime failure is swallowed; only the temp file is deleted and the
            // caller gets no signal.
            tmp.delete();
        }
    }

    public interface TextWriter {
        void write(Writer writer) throws IOException;
    }

    public static String urlEncode(String value) {
        try {
            // A null value is written as an empty string, so a null trip id reads back from the
            // file as "".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed percent escape decodes to an empty string instead of throwing.
            return "";
        }
    }

    public final boolean removeLastEvent(String type, String tripId) {
        // Searches from the newest event, so only the most recent match for this trip and type is
        // removed.
        for (int i = events.size() - 1; i >= 0; i--) {
            TripEvent event = events.get(i);
            if (event.tripId.equals(tripId) && event.type.equals(type)) {
                events.remove(i);
                return true;
            }
        }
        return false;
    }

    public static final class TripEvent {
        public final String type;
        public final String tripId;
        public final long time;
        public final Map<String, String> params;
        public int uploadAttempts;

        public TripEvent(String type, String tripId, long time, Map<String, String> params) {
            this.type = type;
            this.tripId = tripId;
            this.time = time;
            // Parameters are copied into a LinkedHashMap, keeping their insertion order for
            // serialize and leaving the caller's map unshared.
            this.params = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
        }

        public String getParam(String key) {
            return params.get(key);
        }

        public String getParamOrDefault(String key, String defaultValue) {
            // The default is used both when the key is absent and when it maps to null.
            String value = params.get(key);
            return value == null ? defaultValue : value;
        }
    }
}
