package com.renvaren.dmdplayground.hub.signature;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pending Ride Track entries waiting for upload.
 *
 * Disk path: {@code <filesDir>/pp_ride_outbox.json}. One JSON array,
 * newest-wins de-dup by {@code file_key} — when a newer snapshot for the
 * same key is added, only the newest is kept.
 *
 * Reads are synchronous and return a snapshot; writes run on a dedicated
 * IO thread and are coalesced.
 */
public final class RideOutbox {

    public final File file;
    /**
     * Guarded by this; every access in this class happens under that lock.
     */
    public final List<JSONObject> entries = new ArrayList<>();

    /**
     * One thread runs the disk load and all flushes in submission order. As a daemon it doesn't
     * keep the process alive, so a queued flush can be lost at exit.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PPOutboxIO");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * True from scheduling a flush until its task takes the snapshot.
     */
    public final AtomicBoolean flushPending = new AtomicBoolean(false);

    public RideOutbox(Context ctx) {
        this.file = new File(ctx.getApplicationContext().getFilesDir(),
                "pp_ride_outbox.json");
        RideOutbox outbox = this;
        // Queued first, so the disk load runs before any flush scheduled by add().
        executor.execute(() -> outbox.loadFromDisk());
    }

    /** Build a single wire-format outbox entry. Static and side-effect-free;
     * optional fields are only written when present. */
    public static JSONObject buildEntry(String key, String gpxId, String name,
                                        JSONArray gps, long dur, long first,
                                        long last, int threshold) {
        JSONObject o = new JSONObject();
        try {
            o.put("file_key", key);
            // hub_gpx_id is omitted when null or empty, file_name only when null.
            if (gpxId != null && !gpxId.isEmpty()) o.put("hub_gpx_id", gpxId);
            if (name != null) o.put("file_name", name);
            o.put("gps_track", gps);
            o.put("duration_s_accumulated", dur);
            o.put("first_captured_at", first);
            o.put("last_captured_at", last);
            o.put("threshold", threshold);
        } catch (Exception ignore) {}
        return o;
    }

    /** Queue one already-built entry; de-dups by {@code file_key} so the
     * newest snapshot for a given ride supersedes any older pending one.
     * Returns after the in-memory mutation — the disk write runs on the
     * IO thread. */
    public void add(JSONObject entry) {
        // entry must not be null. One without a file_key is dropped silently.
        String key = entry.optString("file_key", "");
        if (key.isEmpty()) return;
        synchronized (this) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (key.equals(entries.get(i).optString("file_key", "")))
                    entries.remove(i);
            }
            entries.add(entry);
            // Cap the queue at 200 entries, dropping the oldest first.
            while (entries.size() > 200) entries.remove(0);
            scheduleFlush();
        }
    }

    /** Load disk entries and merge them with any in-memory entries that were
     * added before the disk load finished, rather than replacing the
     * in-memory list. */
    public final void loadFromDisk() {
        if (!file.exists()) return;
        List<JSONObject> fromDisk = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
            JSONArray arr = new JSONArray(new String(bos.toByteArray(),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || o.optString("file_key", "").isEmpty()) continue;
                fromDisk.add(o);
            }
        } catch (Exception ignore) {}
        if (fromDisk.isEmpty()) return;
        synchronized (this) {
            // Skip disk entries whose key is already in memory (the in-memory
            // ones are newer) before inserting the rest ahead of them.
            int insertAt = 0;
            outer:
            for (JSONObject diskEntry : fromDisk) {
                String k = diskEntry.optString("file_key", "");
                for (JSONObject known : entries) {
                    if (k.equals(known.optString("file_key", ""))) continue outer;
                }
                entries.add(insertAt++, diskEntry);
            }
            while (entries.size() > 200) entries.remove(0);
        }
    }

    /** Removes every outbox row for {@code fileKey}. */
    public synchronized void removeByKey(String fileKey) {
        boolean changed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            // fileKey must not be null.
            if (fileKey.equals(entries.get(i).optString("file_key", ""))) {
                entries.remove(i);
                changed = true;
            }
        }
        if (changed) scheduleFlush();
    }

    /** Coalesce flushes — while one is pending, further calls do nothing
     * (the snapshot is taken INSIDE its task, so it sees every change made
     * before it runs). */
    public final void scheduleFlush() {
        if (!flushPending.compareAndSet(false, true)) return;
        RideOutbox outbox = this;
        executor.execute(() -> {
            List<JSONObject> snapshot;
            synchronized (outbox) {
                // Cleared under the lock before the snapshot, so any change after this point
                // schedules another flush and none goes unwritten.
                outbox.flushPending.set(false);
                snapshot = new ArrayList<>(outbox.entries);
            }
            JSONArray out = new JSONArray();
            for (JSONObject e : snapshot) out.put(e);
            // Write to a tmp file and rename it over the outbox file so a
            // crash mid-write can't leave a half-written JSON body.
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            // A fixed tmp name works because the single IO thread runs one flush at a time.
            File tmp = new File(outbox.file.getParentFile(), "pp_ride_outbox.json.tmp");
            try {
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    fos.write(bytes);
                    fos.getFD().sync();
                }
                // This fallback is neither atomic nor fsynced.
                if (!tmp.renameTo(outbox.file)) {
                    // Rename failed: fall back to an in-place rewrite.
                    try (FileOutputStream fos = new FileOutputStream(outbox.file)) {
                        fos.write(bytes);
                    }
                }
            } catch (Exception ignore) {
            } finally {
                if (tmp.exists() && !tmp.delete()) tmp.deleteOnExit();
            }
        });
    }

    /** Returns a defensive copy of the current pending entries. */
    public synchronized List<JSONObject> snapshot() {
        return new ArrayList<>(entries);
    }
}
