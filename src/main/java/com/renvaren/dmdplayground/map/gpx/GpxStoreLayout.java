/*
 * Persists routes as per-route JSON files in a gpx_store subdirectory, plus an index that records
 * their order. Every write goes to a sibling .tmp file, which is flushed and synced before
 * replaceFile renames it over the target. saveAll writes each entry, then deletes leftovers, then
 * writes the index. listEntries reads back in index order, then scans the directory for entries
 * the index misses, keeping the first route seen for each id. The volatile counters are plain
 * increments, so concurrent callers can lose counts.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-disk persistence for the GPX module: one small JSON file per route, plus an
 * index.json holding the route order. Layout inside the given storeDir:
 *
 *   index.json          : { "v": 1, "ids": ["id1", "id2", ...] }
 *   f_<safeId>.json  : GpxFile.toJson
 *
 * Writes go to a tmp file first and are then renamed over the target.
 */
public final class GpxStoreLayout {
    private static final String TAG = "GpxStoreLayout";
    private static final String DIR_NAME = "gpx_store";

    private static final String INDEX_FILE = "index.json";

    /**
     * Not created by the constructor; each writer calls ensureDirectory first.
     */
    public final File storeDir;

    // Diagnostics counters.
    public volatile int saveCount;
    /**
     * writeCount grows only after a successful rename, while saveCount grows on every saveAll
     * whatever its result.
     */
    public volatile int writeCount;
    public volatile int indexWriteCount;
    /**
     * Holds the JSON's char count, not bytes, so non-ASCII text makes the file longer than this.
     */
    public volatile long lastWriteLength;
    public volatile long lastWriteMillis;

    public GpxStoreLayout(File parentDir) {
        this.storeDir = new File(parentDir, DIR_NAME);
    }

    public static String toSafeName(String id) {
        // Any character outside the allowed set becomes an underscore, e.g. "a/b" becomes "a_b-"
        // plus the hex hash of "a/b". The suffix keeps ids that differ only in replaced
        // characters, like "a/b" and "a:b", apart in most cases.
        String local = id.replaceAll("[^A-Za-z0-9_.-]", "_");
        if (!local.equals(id)) {
            local = local + "-" + Integer.toHexString(id.hashCode());
        }
        // Caps the name at 120 chars plus a dash and up to 8 hex digits, so at most 129. A suffix
        // added above may be cut off here before the hash is appended again.
        if (local.length() > 120) {
            local = local.substring(0, 120) + "-" + Integer.toHexString(id.hashCode());
        }
        return local;
    }

    /** Entry files are f_<safe>.json; tmp files and the index are excluded. */
    public static boolean isEntryFile(File f) {
        if (f == null || !f.isFile()) return false;
        String name = f.getName();
        // Tmp files end in ".json.tmp" and index.json lacks the f_ prefix, so neither matches.
        return name.startsWith("f_") && name.endsWith(".json");
    }

    /** Null-safe id used to dedup routes loaded from files. */
    public static String safeId(GpxFile route) {
        // Every route with a null id maps to "", so only the first of them survives deduplication.
        return route.getId() == null ? "" : route.getId();
    }

    public final boolean ensureDirectory() {
        if (storeDir.isDirectory()) return true;
        if (storeDir.mkdirs()) return true;
        Log.e(TAG, "Could not create " + storeDir.getAbsolutePath());
        return false;
    }

    public final File fileFor(String id) {
        return new File(storeDir, "f_" + toSafeName(id) + ".json");
    }

    public boolean hasIndex() {
        return new File(storeDir, INDEX_FILE).isFile();
    }

    /**
     * Persists one route as its own file. Returns false if the file could not be written.
     */
    public boolean writeEntry(GpxFile route) {
        // Routes without an id have no file name, so they are not written.
        if (route == null || route.getId() == null) return false;
        if (!ensureDirectory()) return false;

        long start = System.currentTimeMillis();
        File target = fileFor(route.getId());
        // The tmp file sits in the same directory, so renameTo stays within one filesystem.
        File tmp = new File(storeDir, target.getName() + ".tmp");
        long length;
        try (FileOutputStream fos = new FileOutputStream(tmp);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter bw = new BufferedWriter(osw, 16 * 1024)) {
            String json = route.toJson().toString();
            length = json.length();
            bw.write(json);
            bw.flush();
            // Syncing before the rename puts the new bytes on storage before they replace the old
            // file.
            fos.getFD().sync();
        } catch (Exception e) {
            Log.e(TAG, "Failed to write entry for " + route.getId() + ": " + e.getMessage());
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
        // The counters are updated only on success, and lastWriteMillis includes the rename time.
        if (!replaceFile(tmp, target)) return false;
        writeCount++;
        lastWriteLength = length;
        lastWriteMillis = System.currentTimeMillis() - start;
        return true;
    }

    /** Replaces a file by rename, falling back to delete+rename if rename fails. */
    public final boolean replaceFile(File tmp, File target) {
        if (tmp.renameTo(target)) return true;
        // If the delete fails, this only warns and still tries the second rename.
        if (target.exists() && !target.delete()) {
            Log.w(TAG, "Could not replace " + target.getName());
        }
        if (tmp.renameTo(target)) return true;
        Log.e(TAG, "Could not rename tmp to " + target.getName());
        //noinspection ResultOfMethodCallIgnored
        tmp.delete();
        return false;
    }

    /** Writes only index.json from the given ordered list. */
    public boolean writeIndex(List<GpxFile> routes) {
        if (!ensureDirectory()) return false;
        JSONArray ids = new JSONArray();
        if (routes != null) {
            for (GpxFile route : routes) {
                // Null routes and null ids are skipped; duplicate ids are written as given.
                if (route != null && route.getId() != null) {
                    ids.put(route.getId());
                }
            }
        }
        File target = new File(storeDir, INDEX_FILE);
        File tmp = new File(storeDir, INDEX_FILE + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter bw = new BufferedWriter(osw)) {
            JSONObject root = new JSONObject();
            // readIndexIds never checks "v"; it only reads "ids".
            root.put("v", 1);
            root.put("ids", ids);
            bw.write(root.toString());
            bw.flush();
            fos.getFD().sync();
        } catch (Exception e) {
            Log.e(TAG, "Failed to write index: " + e.getMessage());
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return false;
        }
        if (!replaceFile(tmp, target)) return false;
        indexWriteCount++;
        return true;
    }

    /** Drops stale tmp files and entry files not named in wantedNames. */
    public final void removeStaleFiles(Set<String> wantedNames) {
        File[] files = storeDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            // index.json.tmp is exempt, so only entry tmp files are removed here.
            boolean stale = name.endsWith(".tmp") && !name.equals(INDEX_FILE + ".tmp");
            // wantedNames holds file names such as f_<safe>.json, not raw ids.
            if (isEntryFile(f) && !wantedNames.contains(name)) stale = true;
            if (stale) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /**
     * Writes every entry, drops stale files, then writes the index.
     */
    public boolean saveAll(List<GpxFile> routes) {
        if (!ensureDirectory()) return false;
        Set<String> wantedNames = new HashSet<>();
        boolean allWritten = true;
        if (routes != null) {
            for (GpxFile route : routes) {
                if (route == null || route.getId() == null) continue;
                // The name is kept even when writeEntry fails, so an older file of the same name
                // survives the cleanup.
                wantedNames.add(fileFor(route.getId()).getName());
                allWritten &= writeEntry(route);
            }
        }
        // Files are dropped before the index is written. The index still lists every id in routes,
        // duplicates included.
        removeStaleFiles(wantedNames);
        saveCount++;
        // writeIndex runs first, so the index is written even if some entry failed. The result is
        // false if either step failed.
        return writeIndex(routes) && allWritten;
    }

    public GpxFile getEntry(String id) {
        if (id == null) return null;
        return readEntry(fileFor(id));
    }

    public boolean hasEntry(String id) {
        if (id == null) return false;
        File f = fileFor(id);
        // A zero-length file counts as absent.
        return f.isFile() && f.length() > 0;
    }

    public boolean delete(String id) {
        if (id == null) return false;
        File f = fileFor(id);
        // Returns true when the file is already gone. The index is left untouched, so the id stays
        // listed until the next writeIndex.
        return !f.exists() || f.delete();
    }

    public final GpxFile readEntry(File file) {
        if (file == null || !file.isFile()) return null;
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            // The file length only presizes the builder, capped at 1 MiB; larger files still read
            // fully.
            StringBuilder sb = new StringBuilder((int) Math.min(file.length(), 1024 * 1024));
            char[] buffer = new char[8192];
            int read;
            while ((read = isr.read(buffer)) > 0) {
                sb.append(buffer, 0, read);
            }
            return GpxFile.fromJson(new JSONObject(sb.toString()));
        } catch (Throwable e) {
            Log.w(TAG, "Unreadable entry " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    public final List<String> readIndexIds() {
        // Entry files carry the same data, so a bad index only costs ordering.
        List<String> ids = new ArrayList<>();
        File indexFile = new File(storeDir, INDEX_FILE);
        if (!indexFile.isFile()) return ids;
        try (FileInputStream fis = new FileInputStream(indexFile);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = isr.read(buffer)) > 0) {
                sb.append(buffer, 0, read);
            }
            JSONObject root = new JSONObject(sb.toString());
            JSONArray array = root.optJSONArray("ids");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Missing slots and empty strings are dropped, so a sparse array shrinks
                    // rather than failing.
                    String id = array.optString(i, null);
                    if (id != null && !id.isEmpty()) ids.add(id);
                }
            }
        } catch (Exception e) {
            // Any failure returns whatever ids were gathered, often none. listEntries then relies
            // on its directory scan alone.
            Log.w(TAG, "Index unreadable, falling back to a directory scan: " + e.getMessage());
        }
        return ids;
    }

    /**
     * Loads every route: index order first, then any entry file the index does
     * not mention. Those are appended at the end and logged as a warning.
     */
    public List<GpxFile> listEntries() {
        List<GpxFile> routes = new ArrayList<>();
        Set<String> loadedIds = new HashSet<>();
        Set<String> indexedFileNames = new HashSet<>();
        int skipped = 0;

        // Index order wins. An unreadable entry is not marked as indexed, so the directory scan
        // below reads that file again.
        for (String id : readIndexIds()) {
            File file = fileFor(id);
            GpxFile route = readEntry(file);
            if (route == null) {
                skipped++;
                continue;
            }
            indexedFileNames.add(file.getName());
            // Deduplication uses the id inside the file, not the file name. For example, if two
            // files hold id "x", only the first one read is kept.
            if (loadedIds.add(safeId(route))) {
                routes.add(route);
            }
        }

        // listFiles has no defined order, so unindexed routes are appended in whatever order the
        // filesystem returns.
        File[] files = storeDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!isEntryFile(f)) continue;
                if (indexedFileNames.contains(f.getName())) continue;
                GpxFile route = readEntry(f);
                if (route == null) {
                    skipped++;
                    continue;
                }
                if (loadedIds.add(safeId(route))) {
                    Log.w(TAG, "Entry not in the index, kept: " + f.getName());
                    routes.add(route);
                }
            }
        }

        if (skipped > 0) {
            Log.w(TAG, "Skipped " + skipped + " unreadable entries");
        }
        return routes;
    }
}
