package com.renvaren.dmdplayground.hub.ridephotos;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;


/**
 * Storage of the phone's ride-photo queue: the photo entries in a {@code queue.json}, the images
 * as {@code <id>.jpg} next to it.
 *
 * Every write goes to a side file, is synced to the drive and only then renamed over its target.
 * An entry is admitted only once its image is written, and entries whose image is missing are
 * dropped when the list is loaded.
 */
public final class PhotoQueue {

    public final File directory;
    // The queue, oldest capture first. Loaded once, then kept in memory and rewritten on every change.
    public final List<RidePhoto> queue = new ArrayList<>();
    public boolean loaded;

    public PhotoQueue(File directory) {
        this.directory = directory;
    }

    /**
     * Writes the image, then adds the entry and rewrites {@code queue.json}. If the list cannot be
     * saved, the entry and its image are dropped again.
     */
    public synchronized boolean enqueue(RidePhoto photo, byte[] jpeg) {
        // Loaded first so the duplicate check also sees entries already on disk.
        load();
        if (photo == null || jpeg == null || jpeg.length == 0
                || !RidePhoto.isValidId(photo.id)) return false;
        // An id that is already queued counts as stored.
        if (indexOfId(photo.id) >= 0) return true;
        try {
            // The image is written before the entry, so a crash between the two leaves an
            // unreferenced file, never an entry without an image.
            writeAtomic(fileFor(photo), jpeg);
        } catch (IOException e) {
            return false;
        }
        queue.add(photo);
        // Keeps oldest capture first even when an earlier photo is added later, which peek relies
        // on. The sort is stable, so equal times keep insertion order.
        queue.sort((a, b) -> Long.compare(a.takenAt, b.takenAt));
        if (!save()) {
            // The list was not saved: take the entry and its image back out.
            queue.remove(photo);
            fileFor(photo).delete();
            return false;
        }
        return true;
    }

    /** The oldest entry, or null when the queue is empty. */
    public synchronized RidePhoto peek() {
        load();
        return queue.isEmpty() ? null : queue.get(0);
    }

    /** Loads {@code queue.json} once; entries without an image file or with a known id are skipped. */
    public final synchronized void load() {
        if (loaded) return;
        // Set before reading, so a broken list is not re-read on every call; it stays empty in
        // memory.
        loaded = true;
        File index = new File(directory, "queue.json");
        if (!index.isFile()) return;
        try {
            byte[] raw = Files.readAllBytes(index.toPath());
            JSONArray arr = new JSONArray(new String(raw, StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                RidePhoto photo = RidePhoto.fromJson(arr.optJSONObject(i));
                // For duplicate ids in the file, the first entry wins.
                if (photo != null && fileFor(photo).isFile() && indexOfId(photo.id) < 0) queue.add(photo);
            }
        } catch (IOException | JSONException e) {
            // An unreadable list starts empty. At worst a file nobody refers to remains behind.
            queue.clear();
        }
    }

    public final int indexOfId(String id) {
        // Callers hold the lock.
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    public File fileFor(RidePhoto photo) {
        return new File(directory, photo.id + ".jpg");
    }

    /** Everything that is waiting, oldest capture first. */
    public synchronized List<RidePhoto> snapshot() {
        load();
        return new ArrayList<>(queue);
    }

    /** Counts a failed attempt and keeps its message; the entry stays queued. */
    public synchronized void markFailed(String id, String error) {
        load();
        int index = indexOfId(id);
        if (index < 0) return;
        RidePhoto photo = queue.get(index);
        photo.attempts++;
        photo.lastError = error;
        // If this save fails, the new count exists in memory only.
        save();
    }

    /**
     * Callers must hold the lock. The whole list is rewritten each time.
     */
    public final boolean save() {
        try {
            JSONArray arr = new JSONArray();
            for (RidePhoto photo : queue) arr.put(photo.toJson());
            writeAtomic(new File(directory, "queue.json"),
                    arr.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** Removes the entry and then its image file. */
    public boolean remove(String id) {
        synchronized (this) {
            load();
            int index = indexOfId(id);
            if (index < 0) return false;
            RidePhoto photo = queue.remove(index);
            // The entry is saved out before the image is deleted, so a crash leaves at worst a
            // stray file, never an entry without an image.
            save();
            fileFor(photo).delete();
            return true;
        }
    }

    public synchronized int size() {
        load();
        return queue.size();
    }

    public final void writeAtomic(File target, byte[] content) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            // No folder to write into: report it and write nothing.
            Log.e("PhotoQueue", "no folder " + directory);
            throw new IOException("no folder " + directory);
        }
        // The side file sits in the same directory (for example queue.json.tmp), so the rename
        // stays on one file system.
        File tmp = new File(directory, target.getName() + ".tmp");
        // Opened without append, so a side file left by an earlier crash is overwritten.
        try (FileOutputStream out = new FileOutputStream(tmp, false)) {
            out.write(content);
            // sync before the rename so the target is never half written
            out.getFD().sync();
        }
        if (!tmp.renameTo(target)) {
            // Delete the target and rename once more.
            target.delete();
            if (!tmp.renameTo(target)) {
                tmp.delete();
                Log.w("PhotoQueue", "rename failed: " + target);
                throw new IOException("rename failed: " + target);
            }
        }
    }
}
