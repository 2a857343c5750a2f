/*
 * Keeps imported map PDFs on disk and their catalog in shared preferences. The catalog is a json
 * array of CatalogEntry objects. The constructor reads it once into the in-memory entries list,
 * and saveCatalog rewrites it in full after every add, rename or removal. An entry's id ties
 * everything together: its PDF at files/geopdf/<id>.pdf, its tile cache under cache/geopdf/<id>,
 * and its per-entry preference keys. Visibility and opacity are scoped to the active profile
 * through profileKey, while dismissed hubs are stored once for all profiles. The accessors
 * synchronize on the store; loadCatalog, saveCatalog and purge are reached only from the
 * constructor or from synchronized methods.
 */
package com.renvaren.dmdplayground.map.geopdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-device home for the map PDFs the app knows about.
 *
 * Each one is a plain file under {@code files/geopdf/}, named by a random id.
 * Its georeference is kept in a small json catalog in shared preferences,
 * together with its name, size and the hub it came from, if any.
 */
public final class GeoPdfStore {

    public static GeoPdfStore instance;

    /**
     * Lazily creates the single store on first call, keeping the application context so the store
     * does not hold on to an activity.
     */
    public static synchronized GeoPdfStore getInstance(Context context) {
        if (instance == null) {
            instance = new GeoPdfStore(context.getApplicationContext());
        }
        return instance;
    }

    private static final String TAG = "GeoPdfStore";
    private static final String PREFS = "geopdf_store";
    private static final String KEY_CATALOG = "catalog";
    private static final String KEY_DISMISSED_HUBS = "hub_dismissed";
    private static final String KEY_SHOWN = "geopdf_shown";
    private static final String KEY_OPACITY_PREFIX = "geopdf_opacity_";
    private static final String DIR = "geopdf";

    public final Context context;
    public final SharedPreferences prefs;
    public final List<CatalogEntry> entries = new ArrayList<>();

    public GeoPdfStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        loadCatalog();
    }

    /**
     * A UUID's 32 hex digits, with hyphens stripped, cut to the first 16, so each id is 16
     * lowercase hex characters.
     */
    public String createRandomId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * Returns a read-only snapshot, so callers can iterate while other threads add or remove
     * entries.
     */
    public synchronized List<CatalogEntry> getEntries() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public synchronized CatalogEntry findEntryById(String id) {
        for (CatalogEntry e : entries) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Calling equals on hubId rather than on e.hub lets entries with a null hub be skipped; hubId
     * itself must not be null.
     */
    public synchronized CatalogEntry findEntryByHub(String hubId) {
        for (CatalogEntry e : entries) {
            if (hubId.equals(e.hub)) {
                return e;
            }
        }
        return null;
    }

    /** Adds an entry that did not come from a hub. */
    public CatalogEntry importPdf(String id, String name, String encoding, GeoReference georef) {
        synchronized (this) {
            return addEntry(id, name, encoding, georef, null);
        }
    }

    /** Adds one and writes the catalog through. @param hub null if it did not come from a hub */
    public synchronized CatalogEntry addEntry(String id, String name, String encoding,
                                       GeoReference georef, String hub) {
        // File.length gives 0 when the PDF is not there yet, and loadCatalog would drop such an
        // entry on the next start.
        CatalogEntry entry = new CatalogEntry(id, name, getPdfFile(id).length(),
                System.currentTimeMillis(), encoding, georef, hub);
        entries.add(entry);
        saveCatalog();
        return entry;
    }

    /**
     * Removes an entry together with its PDF, its tile cache and its
     * preferences.
     */
    public synchronized void deleteEntry(String id) {
        purge(id, false);
    }

    public File getCacheFile(String id) {
        return new File(new File(context.getCacheDir(), DIR), id);
    }

    public File getPdfFile(String id) {
        return new File(getStoreDir(), id + ".pdf");
    }

    /** Like {@link #deleteEntry}, but also marks the entry's hub as dismissed. */
    public synchronized void removeEntry(String id) {
        purge(id, true);
    }

    /**
     * An id missing from the active profile's set, or a profile with no set yet, counts as not
     * shown.
     */
    public synchronized boolean isShown(String id) {
        return prefs.getStringSet(profileKey(KEY_SHOWN),
                Collections.<String>emptySet()).contains(id);
    }

    /** Drops the dismissal marks of the hubs that are not in {@code hubIds}. */
    public synchronized void pruneDismissedHubs(Set<String> hubIds) {
        Set<String> current = getDismissedHubs();
        // retainAll reports whether anything was removed, so preferences are only written when a
        // mark was actually dropped.
        if (current.retainAll(hubIds)) {
            prefs.edit().putStringSet(KEY_DISMISSED_HUBS, current).apply();
        }
    }

    public synchronized void renameEntry(String id, String name) {
        for (int i = 0; i < entries.size(); i++) {
            CatalogEntry e = entries.get(i);
            if (e.id.equals(id)) {
                // Entries are immutable, so a rename replaces the element at the same index,
                // keeping list order; an unknown id changes nothing and saves nothing.
                entries.set(i, new CatalogEntry(e.id, name, e.size, e.added,
                        e.encoding, e.georef, e.hub));
                saveCatalog();
                return;
            }
        }
    }

    public synchronized float getOpacity(String id) {
        // Defaults to 1, fully opaque, for an entry whose opacity was never set in this profile.
        return prefs.getFloat(profileKey(KEY_OPACITY_PREFIX + id), 1f);
    }

    public synchronized void setOpacity(String id, float opacity) {
        // Clamped to the range 0.1 to 1, so 0.05 is stored as 0.1 and 1.5 as 1.0; an overlay can
        // never be made fully invisible this way.
        prefs.edit().putFloat(profileKey(KEY_OPACITY_PREFIX + id),
                Math.max(0.1f, Math.min(1f, opacity))).apply();
    }

    /**
     * Entries that fail to parse are logged and skipped one by one. Entries whose PDF file no
     * longer exists are dropped silently. The stored json keeps them until the next saveCatalog
     * overwrites it.
     */
    public final void loadCatalog() {
        entries.clear();
        String json = prefs.getString(KEY_CATALOG, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        CatalogEntry entry = CatalogEntry.fromJson(array.getJSONObject(i));
                        if (getPdfFile(entry.id).isFile()) {
                            entries.add(entry);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "skipping a bad catalog entry: " + e.getMessage());
                    }
                }
            } catch (JSONException e) {
                // An array that cannot be parsed at all leaves the store empty rather than failing
                // construction.
                Log.w(TAG, "catalog unreadable: " + e.getMessage());
            }
        }
    }

    public final void saveCatalog() {
        JSONArray array = new JSONArray();
        for (CatalogEntry entry : entries) {
            try {
                array.put(entry.toJson());
            } catch (JSONException e) {
                // one bad entry does not sink the rest
                Log.w(TAG, "entry not saved: " + e.getMessage());
            }
        }
        // apply() writes asynchronously; the in-memory list is already current, so readers in this
        // process see the change at once.
        prefs.edit().putString(KEY_CATALOG, array.toString()).apply();
    }

    public synchronized void setShown(String id, boolean shown) {
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> current = new HashSet<>(prefs.getStringSet(profileKey(KEY_SHOWN),
                Collections.<String>emptySet()));
        if (shown) {
            current.add(id);
        } else {
            current.remove(id);
        }
        prefs.edit().putStringSet(profileKey(KEY_SHOWN), current).apply();
    }

    public synchronized Set<String> getDismissedHubs() {
        // Copied for the same reason, so callers such as purge and pruneDismissedHubs may change
        // the returned set.
        return new HashSet<>(prefs.getStringSet(KEY_DISMISSED_HUBS,
                Collections.<String>emptySet()));
    }

    public File getStoreDir() {
        File dir = new File(context.getFilesDir(), DIR);
        // A directory that cannot be created is logged and still returned; later reads and writes
        // under it then fail on their own.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot make " + dir);
        }
        return dir;
    }

    /** Scopes a preference key to the active profile. */
    public final String profileKey(String key) {
        return ProfileManager.getInstance(context).scopedActiveKey(key);
    }

    /**
     * Removes an entry and everything kept for it; {@code forget} also marks
     * the entry's hub as dismissed.
     */
    public final void purge(String id, boolean forget) {
        // Only the first entry with the id is removed, but the cleanup below runs even when no
        // entry matched.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id.equals(id)) {
                CatalogEntry entry = entries.remove(i);
                if (forget && entry.hub != null) {
                    Set<String> dismissed = getDismissedHubs();
                    dismissed.add(entry.hub);
                    prefs.edit().putStringSet(KEY_DISMISSED_HUBS, dismissed).apply();
                }
                break;
            }
        }
        // Written before the files are deleted, so a failure in the file steps cannot leave a
        // catalog entry pointing at a missing PDF.
        saveCatalog();
        if (!getPdfFile(id).delete()) {
            Log.w(TAG, "could not delete the PDF of " + id);
        }
        // the tile cache is keyed by the same id
        deleteRecursive(getCacheFile(id));
        SharedPreferences.Editor editor = prefs.edit();
        // Matched by substring rather than through profileKey, so opacity keys are found however
        // they were scoped, as long as they contain the prefix and id.
        for (String key : prefs.getAll().keySet()) {
            if (key.contains(KEY_OPACITY_PREFIX + id)) {
                editor.remove(key);
            }
        }
        editor.apply();
        // Clears visibility only in the active profile's set.
        setShown(id, false);
    }

    /**
     * Depth-first: children go before their parent, because a directory must be empty to be
     * deleted. listFiles returns null for a plain file, which ends the recursion. Failed deletes
     * are ignored.
     */
    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** One imported PDF and where it sits on the map. */
    public static final class CatalogEntry {
        public final String id;
        public final String name;
        /**
         * PDF size in bytes at the time the entry was added.
         */
        public final long size;
        /**
         * Milliseconds since the epoch when the entry was added.
         */
        public final long added;
        /** Encoding tag stored with the entry; empty if none was given. */
        public final String encoding;
        public final GeoReference georef;

        /** The hub it came from, or null if it did not come from a hub. */
        public final String hub;

        public CatalogEntry(String id, String name, long size, long added,
                     String encoding, GeoReference georef, String hub) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.added = added;
            this.encoding = encoding;
            this.georef = georef;
            this.hub = hub;
        }

        public boolean hasHub() {
            return hub != null;
        }

        /**
         * The hub key is written only when there is a hub; fromJson turns its absence back into
         * null.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name);
            o.put("size", size);
            o.put("added", added);
            o.put("enc", encoding);
            o.put("georef", georef.toJson());
            if (hub != null) {
                o.put("hub", hub);
            }
            return o;
        }

        /**
         * Missing name, size, added and enc fall back to "GeoPDF", 0, 0 and the empty string. A
         * missing id or georef throws JSONException, which makes loadCatalog skip the entry.
         */
        public static CatalogEntry fromJson(JSONObject o) throws JSONException {
            return new CatalogEntry(o.getString("id"), o.optString("name", "GeoPDF"),
                    o.optLong("size"), o.optLong("added"), o.optString("enc", ""),
                    GeoReference.fromJson(o.getJSONObject("georef")),
                    o.has("hub") ? o.optString("hub", null) : null);
        }
    }
}
