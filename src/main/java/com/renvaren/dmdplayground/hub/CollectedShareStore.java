/*
 * Keeps collected shares in memory, keyed by share token, and mirrors them to a JSON array file in
 * the given directory. The map is read lazily on first access. Each public operation takes the
 * lock, loads if needed and, when it changes the map, rewrites the whole file through a temp file.
 * Readers get a fresh list holding the same share objects, so changing a returned share's fields
 * alters the map without writing it out; only setWantLoaded, setOwnerVersion and merge persist
 * field changes. drainShares uses the pure selection in filterShares and then removes the chosen
 * entries.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectedShareStore {

    private static final String TAG = "CollectedShareStore";
    private static final String FILE = "collected_shares.json";

    public final File file;
    public final File tmpFile;
    /**
     * Guards entries and loaded; ensureLoaded and persist do not take it themselves and are only
     * called under it in this class.
     */
    public final Object lock = new Object();
    /**
     * Null until ensureLoaded runs; the insertion-ordered map keeps the file's order on write-back
     * and appends newly merged shares at the end.
     */
    public Map<String, CollectedShare> entries;
    public boolean loaded = false;

    /**
     * Uses the app's private files directory.
     */
    public CollectedShareStore(Context appContext) {
        this(appContext.getFilesDir());
    }

    public CollectedShareStore(File dir) {
        this.file = new File(dir, FILE);
        this.tmpFile = new File(dir, FILE + ".tmp");
    }

    /**
     * One collected share; a zero in availableFrom or accessExpires means that bound is not set,
     * and both are compared with the nowSec the caller supplies.
     */
    public static class CollectedShare {
        public String fileType;
        public String fileId;
        public String shareToken;
        public String title;
        public long availableFrom = 0L;
        public long accessExpires = 0L;
        public String cachedBytesPath;
        public boolean wantLoaded = false;
        public long ownerVersion = 0L;

        /**
         * With availableFrom 100 and accessExpires 200, nowSec 50 gives false, 100 and 199 give
         * true, and 200 gives false because the expiry second itself counts as expired.
         */
        public boolean isAvailableAt(long nowSec) {
            if (availableFrom > 0 && nowSec < availableFrom) return false;
            if (accessExpires > 0 && nowSec >= accessExpires) return false;
            return true;
        }

        /**
         * Unlike isAvailableAt this ignores availableFrom; with accessExpires 0 it is always
         * false.
         */
        public boolean isExpiredAt(long nowSec) {
            return accessExpires > 0 && nowSec >= accessExpires;
        }

        public boolean isGpx() { return "gpx".equals(fileType); }
        public boolean isRoadbook() { return "roadbook".equals(fileType); }

        /**
         * Null strings are written as empty strings, so a null field comes back as "" after a
         * round trip through fromJson.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("fileType", fileType != null ? fileType : "");
            o.put("fileId", fileId != null ? fileId : "");
            o.put("shareToken", shareToken != null ? shareToken : "");
            o.put("title", title != null ? title : "");
            o.put("availableFrom", availableFrom);
            o.put("accessExpires", accessExpires);
            o.put("cachedBytesPath", cachedBytesPath != null ? cachedBytesPath : "");
            o.put("wantLoaded", wantLoaded);
            o.put("ownerVersion", ownerVersion);
            return o;
        }

        /**
         * Missing or JSON-null string keys become "" and missing numbers or flags become 0 or
         * false, so a partial object still yields a share; readFromDisk drops the ones left with
         * an empty token.
         */
        public static CollectedShare fromJson(JSONObject o) {
            CollectedShare s = new CollectedShare();
            s.fileType = optStringOrEmpty(o, "fileType");
            s.fileId = optStringOrEmpty(o, "fileId");
            s.shareToken = optStringOrEmpty(o, "shareToken");
            s.title = optStringOrEmpty(o, "title");
            s.availableFrom = o.optLong("availableFrom", 0L);
            s.accessExpires = o.optLong("accessExpires", 0L);
            s.cachedBytesPath = optStringOrEmpty(o, "cachedBytesPath");
            s.wantLoaded = o.optBoolean("wantLoaded", false);
            s.ownerVersion = o.optLong("ownerVersion", 0L);
            return s;
        }

        /**
         * Checking has and isNull first makes a JSON null yield "" rather than the text null that
         * optString would give.
         */
        public static String optStringOrEmpty(JSONObject o, String key) {
            if (o == null || !o.has(key) || o.isNull(key)) return "";
            return o.optString(key, "");
        }
    }

    /**
     * Loads only once, so later changes to the file are not seen; a read or parse failure still
     * sets loaded and leaves an empty map for this instance.
     */
    public final void ensureLoaded() {
        if (loaded) return;
        entries = readFromDisk();
        loaded = true;
    }

    /**
     * The returned list is a snapshot, so later adds or removals do not affect it, but the share
     * objects in it are the stored ones.
     */
    public List<CollectedShare> getShares() {
        synchronized (lock) {
            ensureLoaded();
            return new ArrayList<>(entries.values());
        }
    }

    /**
     * Linear scan in map order; when several shares have the same fileId, the one inserted first
     * is returned.
     */
    public CollectedShare findByFileId(String fileId) {
        if (fileId == null || fileId.isEmpty()) return null;
        synchronized (lock) {
            ensureLoaded();
            for (CollectedShare s : entries.values()) {
                if (fileId.equals(s.fileId)) return s;
            }
            return null;
        }
    }

    public CollectedShare getByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        synchronized (lock) {
            ensureLoaded();
            return entries.get(token);
        }
    }

    /**
     * Writes the file only when the token was present.
     */
    public void remove(String token) {
        if (token == null) return;
        synchronized (lock) {
            ensureLoaded();
            if (entries.remove(token) != null) {
                persist();
            }
        }
    }

    /**
     * Removes every share that filterShares selects and persists once for the whole batch; nothing
     * is written when none match.
     */
    public List<CollectedShare> drainShares(Set<String> excludeTokens, boolean wantGpx, boolean wantTrbk, long nowSec) {
        synchronized (lock) {
            ensureLoaded();
            List<CollectedShare> taken = filterShares(entries.values(), excludeTokens, wantGpx, wantTrbk, nowSec);
            for (CollectedShare s : taken) {
                entries.remove(s.shareToken);
            }
            if (!taken.isEmpty()) {
                persist();
            }
            return taken;
        }
    }

    /**
     * Selects shares whose token is not in excludeTokens and whose start time is not in the
     * future. A null excludeTokens, or neither type wanted, returns an empty list. When both types
     * are wanted, fileType is not checked, so shares of any type qualify.
     */
    public static List<CollectedShare> filterShares(Collection<CollectedShare> shares,
                                                    Set<String> excludeTokens,
                                                    boolean wantGpx,
                                                    boolean wantTrbk,
                                                    long nowSec) {
        List<CollectedShare> out = new ArrayList<>();
        if (excludeTokens == null || !(wantGpx || wantTrbk)) return out;
        for (CollectedShare s : shares) {
            if (s == null) continue;
            if (s.shareToken == null) continue;
            if (excludeTokens.contains(s.shareToken)) continue;
            if (wantGpx && wantTrbk) {
                // Skips only a share that is neither expired nor available, meaning its
                // availableFrom lies ahead: with availableFrom 100 and accessExpires 200, nowSec
                // 50 is skipped while 150 and 250 are kept, so expired shares are returned too.
                if (!s.isExpiredAt(nowSec) && !s.isAvailableAt(nowSec)) continue;
                out.add(s);
                continue;
            }
            // With only one type wanted, the fileType must match it exactly; an empty or other
            // fileType is dropped.
            boolean typeOk = (s.isGpx() && wantGpx) || (s.isRoadbook() && wantTrbk);
            if (!typeOk) continue;
            if (!s.isExpiredAt(nowSec) && !s.isAvailableAt(nowSec)) continue;
            out.add(s);
        }
        return out;
    }

    /**
     * Skips the write when the token is unknown or the flag already has that value.
     */
    public void setWantLoaded(String token, boolean wantLoaded) {
        if (token == null) return;
        synchronized (lock) {
            ensureLoaded();
            CollectedShare s = entries.get(token);
            if (s == null) return;
            if (s.wantLoaded == wantLoaded) return;
            s.wantLoaded = wantLoaded;
            persist();
        }
    }

    /**
     * Has the same no-op rules as setWantLoaded; merge leaves an existing share's ownerVersion
     * untouched, so this is how a stored share's version changes.
     */
    public void setOwnerVersion(String token, long ownerVersion) {
        if (token == null) return;
        synchronized (lock) {
            ensureLoaded();
            CollectedShare s = entries.get(token);
            if (s == null) return;
            if (s.ownerVersion == ownerVersion) return;
            s.ownerVersion = ownerVersion;
            persist();
        }
    }

    /**
     * A share without a token is returned as is and not stored. For a known token the stored
     * object is updated in place and returned, so callers should use the return value; otherwise
     * incoming itself becomes the stored entry. Both paths persist even if no field changed.
     */
    public CollectedShare merge(CollectedShare incoming) {
        if (incoming == null || incoming.shareToken == null || incoming.shareToken.isEmpty()) {
            return incoming;
        }
        synchronized (lock) {
            ensureLoaded();
            CollectedShare existing = entries.get(incoming.shareToken);
            if (existing != null) {
                // fileType is replaced whenever incoming has one, even an empty string, while
                // fileId, title and cachedBytesPath keep their old value unless the incoming one
                // is non-empty.
                existing.fileType = (incoming.fileType != null) ? incoming.fileType : existing.fileType;
                if (incoming.fileId != null && !incoming.fileId.isEmpty()) existing.fileId = incoming.fileId;
                if (incoming.title != null && !incoming.title.isEmpty()) existing.title = incoming.title;
                // The time bounds and wantLoaded are always overwritten, so an incoming 0 clears a
                // bound.
                existing.availableFrom = incoming.availableFrom;
                existing.accessExpires = incoming.accessExpires;
                if (incoming.cachedBytesPath != null && !incoming.cachedBytesPath.isEmpty()) {
                    existing.cachedBytesPath = incoming.cachedBytesPath;
                }
                existing.wantLoaded = incoming.wantLoaded;
                persist();
                return existing;
            }
            entries.put(incoming.shareToken, incoming);
            persist();
            return incoming;
        }
    }

    // Writes to the temp file first and then swaps it in place of the store file.
    public final void persist() {
        // A share whose toJson throws is left out of the file, so it stays in memory but is gone
        // after the next load.
        JSONArray arr = new JSONArray();
        for (CollectedShare s : entries.values()) {
            try { arr.put(s.toJson()); }
            catch (JSONException e) {
                Log.w(TAG, "skip unserializable entry: " + e.getMessage());
            }
        }
        try (FileOutputStream fos = new FileOutputStream(tmpFile);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
             BufferedWriter w = new BufferedWriter(osw)) {
            w.write(arr.toString());
            w.flush();
            // Syncing before the rename puts the temp file's bytes on disk before it replaces the
            // store file.
            fos.getFD().sync();
        } catch (Exception e) {
            // On a write failure the old store file is left as it was and the partial temp file is
            // removed.
            Log.e(TAG, "persist failed: " + e.getMessage());
            tmpFile.delete();
            return;
        }
        // If the direct rename fails, the old file is deleted and the rename is tried again; if
        // that also fails, the temp file is deleted as well.
        if (!tmpFile.renameTo(file)) {
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "could not delete old " + file.getName());
            }
            if (!tmpFile.renameTo(file)) {
                Log.e(TAG, "could not rename tmp to " + file.getName());
                tmpFile.delete();
            }
        }
    }

    public final Map<String, CollectedShare> readFromDisk() {
        // Every failure path below returns the map as built so far, which is empty after a read
        // error or malformed JSON.
        Map<String, CollectedShare> map = new LinkedHashMap<>();
        // A missing or empty store file is replaced by a leftover temp file.
        if (!file.exists() || file.length() == 0L) {
            if (tmpFile.exists() && tmpFile.length() > 0L) {
                tmpFile.renameTo(file);
            }
        }
        // With neither file present the store starts empty.
        if (!file.exists()) return map;

        StringBuilder sb = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
             BufferedReader r = new BufferedReader(isr)) {
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
        } catch (Exception e) {
            Log.e(TAG, "read failed: " + e.getMessage());
            return map;
        }
        try {
            JSONArray arr = new JSONArray(sb.toString());
            // Non-object items and shares with an empty token are skipped; when two items share a
            // token, the later one's data wins but keeps the earlier position.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                CollectedShare s = CollectedShare.fromJson(o);
                if (s.shareToken != null && !s.shareToken.isEmpty()) {
                    map.put(s.shareToken, s);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parse failed: " + e.getMessage());
        }
        return map;
    }
}
