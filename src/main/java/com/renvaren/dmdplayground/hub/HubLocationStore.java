/*
 * Keeps places in a `locations` table and a folder tree in `location_folders`, with every place
 * row keyed by `server_id`. That key is a "local:"-prefixed UUID for places created on the device
 * and the server's id once uploaded, and upgradeLocalToServer rewrites one into the other. Server
 * sync goes through upsertFromServer, deleteStaleServerLocations and setFolderPlacements, while
 * cursorToLocation and toContentValues map rows to and from Place. Each SQLiteException goes to
 * handleDbError, which deletes the database file when the error looks like corruption, so the next
 * open rebuilds it through onCreate. openDatabaseAsync lets main-thread callers get a placeholder
 * while the database opens on another thread, and onOpen then posts the registered listener to the
 * main thread.
 */
package com.renvaren.dmdplayground.hub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Local SQLite store of hub locations and their folders.
 */
public class HubLocationStore extends SQLiteOpenHelper {

    private static final String TABLE_LOCATIONS = "locations";

    /**
     * onUpgrade has one `oldVersion < N` block for each step up to 9. Raising this number needs a
     * matching new block there, and onCreate must already contain the resulting schema.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "hub_locations.db";
    private static final String TAG = "HubLocationStore";

    public final Context appContext;
    /**
     * A single worker thread, so tasks passed to runInBackground run one at a time in submission
     * order and never interleave. The daemon flag means this thread does not keep the process
     * alive on its own.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HubLocationDb");
        t.setDaemon(true);
        return t;
    });

    /**
     * Set in onOpen and cleared in close, on whatever thread opens or closes the database. It is
     * volatile because openDatabaseAsync reads it on the main thread.
     */
    public volatile boolean databaseOpen;
    /**
     * Stops openDatabaseAsync from starting a second opener thread while one is running. It is
     * claimed by compareAndSet and released in that thread's finally block.
     */
    public final AtomicBoolean opening = new AtomicBoolean();
    /**
     * Read once into a local in onOpen, so setting it to null at the same time cannot cause a null
     * post.
     */
    public volatile Runnable onOpenListener;

    private static final String TABLE_FOLDERS = "location_folders";

    /**
     * Both the helper and appContext use the application context, so the store does not hold on to
     * the Context that was passed in. appContext is later needed to find the database file path
     * when a corrupt file is deleted.
     */
    public HubLocationStore(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = context.getApplicationContext();
    }

    /**
     * Decides whether handleDbError wipes the file. It returns true for the two exception
     * subclasses, or for a plain SQLiteException whose message contains "not a database" or
     * "malformed". A null message gives false.
     */
    public static boolean isCorruptionError(SQLiteException e) {
        if (e instanceof SQLiteDatabaseCorruptException || e instanceof SQLiteCantOpenDatabaseException) {
            return true;
        }
        String msg = e.getMessage();
        return msg != null && (msg.contains("not a database") || msg.contains("malformed"));
    }

    /** Parse the `photo_slots` JSON array; null when absent, unparseable or not six entries. */
    public static String[] parsePhotoSlots(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            JSONArray arr = new JSONArray(json);
            // Exactly six entries are required. An array of five gives null rather than a padded
            // array.
            if (arr.length() != 6) return null;
            String[] out = new String[6];
            for (int i = 0; i < 6; i++) {
                // Empty strings, which encodePhotoSlots writes for null slots, map back to null.
                // So ["a","","b","","",""] becomes {"a", null, "b", null, null, null}.
                String v = arr.optString(i, "");
                out[i] = v.isEmpty() ? null : v;
            }
            return out;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Inverse of parsePhotoSlots. It gives null unless there are exactly six slots, and each null
     * slot is written as "". For example, {"u1", null, null, null, null, null} becomes
     * ["u1","","","","",""]. toContentValues stores SQL NULL when this returns null.
     */
    public static String encodePhotoSlots(String[] slots) {
        if (slots == null || slots.length != 6) return null;
        JSONArray arr = new JSONArray();
        for (String s : slots) arr.put(s == null ? "" : s);
        return arr.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full version-9 schema directly, so a fresh install never runs onUpgrade. Any
        // column added there must also be listed here. Because server_id is UNIQUE, inserting a
        // row whose id already exists fails, and SQLiteDatabase.insert reports that by returning
        // -1 instead of throwing.
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " ("
                + "local_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id TEXT UNIQUE, "
                + "title TEXT, "
                + "description TEXT, "
                + "short_description TEXT, "
                + "warnings TEXT, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "category TEXT, "
                + "main_category TEXT, "
                + "ground TEXT, "
                + "vehicle TEXT, "
                + "crowded TEXT, "
                + "best_time TEXT, "
                + "country TEXT, "
                + "continent TEXT, "
                + "address TEXT, "
                + "region TEXT, "
                + "thumbnail TEXT, "
                + "images TEXT, "
                + "photo_slots TEXT, "
                + "tags TEXT, "
                + "phone TEXT, "
                + "website TEXT, "
                + "youtube TEXT, "
                + "youtubes TEXT, "
                + "is_public INTEGER DEFAULT 0, "
                + "is_verified INTEGER DEFAULT 0, "
                + "rating REAL DEFAULT 0, "
                + "review_count INTEGER DEFAULT 0, "
                + "created_at TEXT, "
                + "updated_at TEXT, "
                + "remote_updated_at INTEGER DEFAULT 0, "
                + "last_synced_at INTEGER DEFAULT 0, "
                + "show_on_map INTEGER DEFAULT 1, "
                + "is_deleted INTEGER DEFAULT 0, "
                + "is_favorite INTEGER DEFAULT 0, "
                + "is_owned INTEGER DEFAULT 1, "
                + "synced_account_id TEXT, "
                + "folder_id TEXT"
                + ")");
        // Same DDL as the v7 upgrade step, so fresh and upgraded databases end up with the same
        // folder table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FOLDERS + " ("
                + "id TEXT PRIMARY KEY, "
                + "name TEXT, "
                + "parent_id TEXT"
                + ")");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs each time a connection is opened, including a reopen after close or after a
        // corruption reset. Posting to the main looper lets the listener touch UI state no matter
        // which thread opened the database.
        super.onOpen(db);
        databaseOpen = true;
        Runnable listener = onOpenListener;
        if (listener != null) {
            new android.os.Handler(Looper.getMainLooper()).post(listener);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version-1 database runs every block below, in order, inside the
        // upgrade transaction that SQLiteOpenHelper manages.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN is_favorite INTEGER DEFAULT 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN is_owned INTEGER DEFAULT 1");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN synced_account_id TEXT");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN short_description TEXT");
            // Lowers every positive stored server timestamp to 1. Those rows still pass the
            // `remote_updated_at > 0` filter in deleteStaleServerLocations, but their timestamp
            // becomes the smallest positive value. The v6, v8 and v9 steps repeat this, and
            // running it more than once leaves the same result.
            db.execSQL("UPDATE " + TABLE_LOCATIONS + " SET remote_updated_at = 1 WHERE remote_updated_at > 0");
        }
        if (oldVersion < 6) {
            db.execSQL("UPDATE " + TABLE_LOCATIONS + " SET remote_updated_at = 1 WHERE remote_updated_at > 0");
        }
        // v7: folder placements.
        if (oldVersion < 7) {
            // Existing rows get a NULL folder_id, meaning no folder, until setFolderPlacements
            // assigns one.
            db.execSQL("ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN folder_id TEXT");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FOLDERS + " ("
                    + "id TEXT PRIMARY KEY, "
                    + "name TEXT, "
                    + "parent_id TEXT"
                    + ")");
        }
        // v8: photo slots.
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN photo_slots TEXT");
            db.execSQL("UPDATE " + TABLE_LOCATIONS + " SET remote_updated_at = 1 WHERE remote_updated_at > 0");
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE " + TABLE_LOCATIONS + " ADD COLUMN youtubes TEXT");
            db.execSQL("UPDATE " + TABLE_LOCATIONS + " SET remote_updated_at = 1 WHERE remote_updated_at > 0");
        }
    }

    public void setOnOpenListener(Runnable listener) {
        // Only stores the callback. It fires on the next onOpen and is not called right away if
        // the database is already open.
        onOpenListener = listener;
    }

    /** Run DB work off the main thread (safe to call from UI thread). */
    public void runInBackground(Runnable task) {
        if (task == null) {
            return;
        }
        // Catches every Throwable, so a failing task is logged instead of reaching the thread's
        // uncaught-exception handler, which would crash the app by default.
        Runnable safe = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Log.w(TAG, "background task failed: " + t.getMessage(), t);
            }
        };
        try {
            executor.execute(safe);
        } catch (RejectedExecutionException e) {
            // A rejected submission, such as after the executor has shut down, runs the task
            // inline on the caller's thread. That can be the main thread.
            safe.run();
        }
    }

    /** Warm the DB off main thread; onOpen posts {@link #setOnOpenListener} afterward. */
    public final boolean openDatabaseAsync() {
        // A false result tells the caller it may query synchronously now: either the database is
        // already open, or the caller is off the main thread, where blocking is accepted. A true
        // result means an open is in progress and the caller should return a placeholder.
        if (databaseOpen || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        // A second main-thread call made while the opener thread runs also returns true, but
        // starts no new thread.
        if (!opening.compareAndSet(false, true)) {
            return true;
        }
        new Thread(() -> {
            try {
                // Runs onCreate, onUpgrade and then onOpen on this thread. onOpen sets
                // databaseOpen, so later main-thread calls get false. If the open fails,
                // databaseOpen stays false and opening is cleared, so the next main-thread call
                // tries again.
                getReadableDatabase();
            } catch (Exception e) {
                Log.w(TAG, "Open off main failed: " + e.getMessage());
            } finally {
                opening.set(false);
            }
        }, "HubLocStoreOpen").start();
        return true;
    }

    @Override
    public synchronized void close() {
        // Cleared before closing so that, after close or a corruption reset, openDatabaseAsync
        // again treats the database as closed and reopens it off the main thread.
        databaseOpen = false;
        super.close();
    }

    public Place getByServerId(String serverId) {
        // Gives null when no row has this id or when the query fails.
        Place result = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_LOCATIONS, null, "server_id = ?",
                    new String[]{serverId}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                result = cursorToLocation(cursor);
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getByServerId", e);
        }
        return result;
    }

    public String insertLocal(Place place) {
        if (place == null) {
            return null;
        }
        // The "local:" prefix marks a row that has never been uploaded. getPendingUploads selects
        // rows by this prefix, and deleteStaleServerLocations and setFolderPlacements skip them.
        // The caller's Place is changed to carry the new id.
        String localId = "local:" + UUID.randomUUID();
        place.setId(localId);
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = toContentValues(place);
            // Zero timestamps mark the row as never synced. It stays out of the stale-row check,
            // which needs `remote_updated_at > 0`.
            values.put("last_synced_at", 0L);
            values.put("remote_updated_at", 0L);
            values.put("is_deleted", 0);
            db.insert(TABLE_LOCATIONS, null, values);
        } catch (SQLiteException e) {
            handleDbError("insertLocal", e);
        }
        // The generated id is returned even when the insert fails and handleDbError has handled
        // the exception.
        return localId;
    }

    public void updateLocal(Place place) {
        if (place == null || place.getId() == null) {
            return;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = toContentValues(place);
            values.put("is_deleted", 0);
            String[] args = {place.getId()};
            // Matches on server_id using the place's id, which may be a "local:" id or a server
            // id. No row is created if none matches. The sync timestamps and folder_id keep their
            // stored values because toContentValues does not include them.
            db.update(TABLE_LOCATIONS, values, "server_id = ?", args);
        } catch (SQLiteException e) {
            handleDbError("updateLocal", e);
        }
    }

    public void upgradeLocalToServer(String localId, String serverId, String accountId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("server_id", serverId);
            values.put("last_synced_at", System.currentTimeMillis());
            if (accountId != null) {
                values.put("synced_account_id", accountId);
            }
            // Rekeys the row, so it leaves getPendingUploads. remote_updated_at stays at 0, so
            // deleteStaleServerLocations still skips the row until upsertFromServer records a
            // server timestamp. A null accountId leaves the stored account unchanged.
            db.update(TABLE_LOCATIONS, values, "server_id = ?", new String[]{localId});
        } catch (SQLiteException e) {
            handleDbError("upgradeLocalToServer", e);
        }
    }

    public long getRemoteUpdatedAt(String serverId) {
        // Starts at 0 and stays 0 when the row is missing or the query fails. The value then
        // passes through Place.normalizeTimestamp before it is returned.
        long result = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_LOCATIONS, new String[]{"remote_updated_at"},
                    "server_id = ?", new String[]{serverId}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getRemoteUpdatedAt", e);
        }
        return Place.normalizeTimestamp(result);
    }

    public void upsertFromServer(Place place) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = toContentValues(place);
            // A positive value here is what lets deleteStaleServerLocations later treat the row as
            // server-backed.
            values.put("remote_updated_at", place.getUpdatedAtMillis());
            values.put("last_synced_at", System.currentTimeMillis());
            values.put("is_deleted", 0);

            String where = "server_id = ?";
            String[] whereArgs = {place.getId()};
            // Updates first and inserts only when no row matched, which avoids the UNIQUE conflict
            // on server_id for rows that already exist. All other columns, including is_favorite,
            // show_on_map and synced_account_id, are overwritten with whatever the incoming Place
            // holds.
            int updated = db.update(TABLE_LOCATIONS, values, where, whereArgs);
            if (updated == 0) {
                db.insert(TABLE_LOCATIONS, null, values);
            }
        } catch (SQLiteException e) {
            handleDbError("upsertFromServer", e);
        }
    }

    public void setShowOnMap(String serverId, boolean visible) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            // Read back by getShowOnMapLocations, which lists only rows where this is 1.
            values.put("show_on_map", visible ? 1 : 0);
            db.update(TABLE_LOCATIONS, values, "server_id = ?", new String[]{serverId});
        } catch (SQLiteException e) {
            handleDbError("setShowOnMap", e);
        }
    }

    public void setSyncedAccountId(String serverId, String accountId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (accountId != null) {
                values.put("synced_account_id", accountId);
            } else {
                // A null account is stored as SQL NULL, so cursorToLocation leaves the place's
                // note unset for this row.
                values.putNull("synced_account_id");
            }
            db.update(TABLE_LOCATIONS, values, "server_id = ?", new String[]{serverId});
        } catch (SQLiteException e) {
            handleDbError("setSyncedAccountId", e);
        }
    }

    public void deleteByServerId(String serverId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Removes the row outright rather than setting is_deleted.
            db.delete(TABLE_LOCATIONS, "server_id = ?", new String[]{serverId});
        } catch (SQLiteException e) {
            handleDbError("deleteByServerId", e);
        }
    }

    /**
     * Deletes synced rows whose server ids are not in the given set and returns their ids.
     * Never removes never-synced local: rows.
     */
    public List<String> deleteStaleServerLocations(Set<String> serverIds) {
        // Works in two phases. It collects candidates and closes the cursor first, then deletes
        // each candidate through deleteByServerId, so no row is deleted while the cursor is open.
        // For example, stored ids {a, b, local:x} with serverIds {a} delete b and return [b].
        // serverIds must not be null once any candidate exists.
        List<String> removed = new ArrayList<>();
        List<String> localStillOnServer = new ArrayList<>();

        try {
            SQLiteDatabase db = getReadableDatabase();
            // Candidates are rows that are not soft-deleted, not keyed "local:", and have a
            // positive server timestamp. Uploaded rows that have not yet been refreshed from the
            // server are therefore kept.
            Cursor cursor = db.query(TABLE_LOCATIONS, new String[]{"server_id"},
                    "is_deleted = 0 AND server_id NOT LIKE ? AND remote_updated_at > 0",
                    new String[]{"local:%"}, null, null, null);
            while (cursor.moveToNext()) {
                localStillOnServer.add(cursor.getString(0));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("removeNotInServerIds", e);
        }

        for (String id : localStillOnServer) {
            if (!serverIds.contains(id)) {
                removed.add(id);
                deleteByServerId(id);
            }
        }
        return removed;
    }

    public int countActiveLocations() {
        // Returns -1 both while the async open is still running and on any failure. Catching
        // Throwable here means handleDbError is never called, so this path never triggers a
        // corruption reset. Rows keyed "local:" are counted as well.
        if (openDatabaseAsync()) {
            return -1;
        }
        try {
            return (int) android.database.DatabaseUtils.queryNumEntries(
                    getReadableDatabase(), TABLE_LOCATIONS, "is_deleted = 0", null);
        } catch (Throwable t) {
            return -1;
        }
    }

    public List<Place> getAllLocations() {
        List<Place> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Leaves out rows with is_deleted set and sorts by the updated_at text, largest first.
            // Returns an empty list if the query fails.
            Cursor cursor = db.query(TABLE_LOCATIONS, null, "is_deleted = 0",
                    null, null, null, "updated_at DESC");

            while (cursor.moveToNext()) {
                list.add(cursorToLocation(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getAllLocations", e);
        }
        return list;
    }

    public List<Place> getShowOnMapLocations() {
        List<Place> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The same filter as getAllLocations, narrowed to rows with show_on_map = 1, with no
            // ordering.
            Cursor cursor = db.query(TABLE_LOCATIONS, null, "is_deleted = 0 AND show_on_map = 1",
                    null, null, null, null);

            while (cursor.moveToNext()) {
                list.add(cursorToLocation(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getShowOnMapLocations", e);
        }
        return list;
    }

    public List<Place> getPendingUploads() {
        List<Place> list = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Rows still keyed "local:", in insertion order by the autoincrement local_id.
            Cursor cursor = db.query(TABLE_LOCATIONS, null,
                    "is_deleted = 0 AND server_id LIKE ?", new String[]{"local:%"},
                    null, null, "local_id ASC");

            while (cursor.moveToNext()) {
                list.add(cursorToLocation(cursor));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getPendingUploads", e);
        }
        return list;
    }

    public final void handleDbError(String operation, SQLiteException e) {
        // Every failure leaves a breadcrumb and a log entry. Only corruption also closes the
        // helper and deletes the file, each step swallowing its own exception so this method never
        // throws. The next getReadableDatabase or getWritableDatabase call then creates an empty
        // schema through onCreate, and rows that were never uploaded are lost.
        boolean corrupt = isCorruptionError(e);
        CrashReporter.addBreadcrumb("db", DATABASE_NAME + " " + operation + " failed"
                + (corrupt ? " (corrupt, resetting)" : "") + ": " + e.getMessage());
        Log.w(TAG, DATABASE_NAME + " " + operation + " failed"
                + (corrupt ? " \u2014 deleting and recreating store" : ""), e);
        if (corrupt) {
            try {
                close();
            } catch (Exception ignored) {
            }
            try {
                SQLiteDatabase.deleteDatabase(appContext.getDatabasePath(DATABASE_NAME));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the folder tree from the `location_folders` table. Returns an empty
     * list while the database is still being opened off the main thread.
     */
    public List<HubCategory> getFolders() {
        List<HubCategory> list = new ArrayList<>();
        // Returns an empty list both while the database is opening and when the query fails.
        // Callers cannot tell these apart from a tree with no folders.
        if (openDatabaseAsync()) {
            return list;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_FOLDERS, new String[]{"id", "name", "parent_id"},
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                // A NULL name becomes "" and a NULL parent stays null.
                list.add(new HubCategory(
                        cursor.getString(0),
                        cursor.isNull(1) ? "" : cursor.getString(1),
                        cursor.isNull(2) ? null : cursor.getString(2)));
            }
            cursor.close();
        } catch (SQLiteException e) {
            handleDbError("getFolders", e);
        }
        return list;
    }

    /**
     * Replaces the whole placement map in ONE transaction: the folder tree
     * (diff against stored, written only when it actually differs) and each
     * non-favorite, synced place's `folder_id` (update only rows whose folder changed).
     * Full-replace — a place missing from the map has its `folder_id`
     * cleared. Returns true when anything changed.
     */
    public boolean setFolderPlacements(List<HubCategory> folders,
            java.util.Map<String, String> folderByServerId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            boolean changedAny = false;
            // If any statement below throws, endTransaction runs without setTransactionSuccessful
            // and rolls back both the folder rewrite and the place updates. The outer catch then
            // reports the error.
            db.beginTransaction();
            try {
                // Folder tree — diff against stored so a no-op costs no writes.
                java.util.Map<String, String[]> existing = new java.util.HashMap<>();
                Cursor fc = db.query(TABLE_FOLDERS, new String[]{"id", "name", "parent_id"},
                        null, null, null, null, null);
                while (fc.moveToNext()) {
                    existing.put(fc.getString(0), new String[]{fc.getString(1), fc.getString(2)});
                }
                fc.close();
                java.util.Map<String, String[]> wanted = new java.util.HashMap<>();
                // A null list counts as no folders, so if folders are stored, they all get
                // deleted. When an id appears twice, the later entry wins.
                if (folders != null) {
                    for (HubCategory f : folders) {
                        wanted.put(f.getId(), new String[]{f.getName(), f.getParentId()});
                    }
                }
                if (!foldersEqual(existing, wanted)) {
                    // Any difference at all replaces the whole table rather than individual rows.
                    db.delete(TABLE_FOLDERS, null, null);
                    for (java.util.Map.Entry<String, String[]> e : wanted.entrySet()) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", e.getKey());
                        cv.put("name", e.getValue()[0]);
                        cv.put("parent_id", e.getValue()[1]);
                        db.insert(TABLE_FOLDERS, null, cv);
                    }
                    changedAny = true;
                }

                // Places — only rows whose folder actually changed.
                Cursor c = db.query(TABLE_LOCATIONS, new String[]{"server_id", "folder_id"},
                        "is_favorite = 0 AND server_id NOT LIKE ?", new String[]{"local:%"},
                        null, null, null);
                List<String[]> updates = new ArrayList<>();
                while (c.moveToNext()) {
                    String sid = c.getString(0);
                    if (sid == null) continue;
                    String current = c.isNull(1) ? null : c.getString(1);
                    String next = folderByServerId != null ? folderByServerId.get(sid) : null;
                    // An empty folder id counts as no folder. For example, stored "f1" with the id
                    // absent from the map is cleared to NULL, while stored NULL with "" in the map
                    // is left unchanged.
                    if (next != null && next.isEmpty()) next = null;
                    boolean changed = next == null ? current != null : !next.equals(current);
                    if (changed) updates.add(new String[]{sid, next});
                }
                c.close();
                // Updates are gathered while reading and written only after the cursor is closed.
                for (String[] u : updates) {
                    ContentValues cv = new ContentValues();
                    if (u[1] == null) cv.putNull("folder_id");
                    else cv.put("folder_id", u[1]);
                    db.update(TABLE_LOCATIONS, cv, "server_id = ?", new String[]{u[0]});
                }
                // changedAny is true if the folder table was rewritten or at least one place
                // changed folder.
                if (!updates.isEmpty()) changedAny = true;
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return changedAny;
        } catch (SQLiteException e) {
            handleDbError("setFolderPlacements", e);
            return false;
        }
    }

    public static boolean foldersEqual(java.util.Map<String, String[]> a, java.util.Map<String, String[]> b) {
        // Equal sizes, plus every key of `a` found in `b` with the same name and parent, means the
        // two maps hold the same entries. Objects.equals makes null names and parents compare
        // safely. For example, {f1:[A,null]} against {f1:[A,r]} gives false.
        if (a.size() != b.size()) return false;
        for (java.util.Map.Entry<String, String[]> e : a.entrySet()) {
            String[] other = b.get(e.getKey());
            if (other == null || !java.util.Objects.equals(e.getValue()[0], other[0])
                    || !java.util.Objects.equals(e.getValue()[1], other[1])) return false;
        }
        return true;
    }

    public final Place cursorToLocation(Cursor cursor) {
        Place location = new Place();
        // The base columns are looked up with getColumnIndexOrThrow and must be in the cursor.
        // Newer columns are looked up with getColumnIndex and skipped when absent.
        location.setId(getNullableString(cursor, "server_id"));
        location.setTitle(getNullableString(cursor, "title"));
        location.setDescription(getNullableString(cursor, "description"));
        location.setShortDescription(getNullableString(cursor, "short_description"));
        location.setWarnings(getNullableString(cursor, "warnings"));
        location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));

        String categories = getNullableString(cursor, "category");
        // Comma-separated text is split, trimmed and cleared of empty pieces, so "a, ,b" becomes
        // [a, b]. A NULL or empty column leaves the categories unset.
        if (categories != null && !categories.isEmpty()) {
            List<String> catList = new ArrayList<>();
            for (String cat : categories.split(",")) {
                String trimmed = cat.trim();
                if (!trimmed.isEmpty()) catList.add(trimmed);
            }
            location.setCategories(catList);
        }

        location.setMainCategory(getNullableString(cursor, "main_category"));
        location.setGround(getNullableString(cursor, "ground"));
        location.setVehicle(getNullableString(cursor, "vehicle"));
        location.setCrowded(getNullableString(cursor, "crowded"));
        String bestTimes = getNullableString(cursor, "best_time");
        // toContentValues joins best times with ", ". Splitting on "," and trimming here brings
        // back the same list.
        if (bestTimes != null && !bestTimes.isEmpty()) {
            List<String> btList = new ArrayList<>();
            for (String bt : bestTimes.split(",")) {
                String trimmed = bt.trim();
                if (!trimmed.isEmpty()) btList.add(trimmed);
            }
            location.setBestTimes(btList);
        }
        location.setCountry(getNullableString(cursor, "country"));
        location.setContinent(getNullableString(cursor, "continent"));
        location.setAddress(getNullableString(cursor, "address"));
        location.setRegion(getNullableString(cursor, "region"));
        location.setThumbnail(getNullableString(cursor, "thumbnail"));

        String images = getNullableString(cursor, "images");
        // Images are joined with a bare "," when written, and the same trimming split reads them
        // back.
        if (images != null && !images.isEmpty()) {
            List<String> imgList = new ArrayList<>();
            for (String img : images.split(",")) {
                String trimmed = img.trim();
                if (!trimmed.isEmpty()) imgList.add(trimmed);
            }
            location.setImages(imgList);
        }

        // Photo slots (v8), six entries.
        int slotsIdx = cursor.getColumnIndex("photo_slots");
        if (slotsIdx >= 0 && !cursor.isNull(slotsIdx)) {
            // A slot array that cannot be parsed, or that does not have six entries, sets the
            // image URLs to null.
            location.setImageUrls(parsePhotoSlots(cursor.getString(slotsIdx)));
        }

        location.setTags(getNullableString(cursor, "tags"));
        location.setPhone(getNullableString(cursor, "phone"));
        location.setWebsite(getNullableString(cursor, "website"));
        location.setYoutube(getNullableString(cursor, "youtube"));
        int youtubesIdx = cursor.getColumnIndex("youtubes");
        if (youtubesIdx >= 0 && !cursor.isNull(youtubesIdx)) {
            // The youtubes column holds a JSON array that fills the place's photos list.
            // toContentValues writes it back from getPhotos.
            location.setPhotos(HubListUtils.parseJsonStringList(cursor.getString(youtubesIdx)));
        }

        // Only a stored value of exactly 1 counts as true.
        location.setPublic(cursor.getInt(cursor.getColumnIndexOrThrow("is_public")) == 1);
        location.setVerified(cursor.getInt(cursor.getColumnIndexOrThrow("is_verified")) == 1);
        location.setRating(cursor.getDouble(cursor.getColumnIndexOrThrow("rating")));
        location.setReviewCount(cursor.getInt(cursor.getColumnIndexOrThrow("review_count")));
        location.setCreatedAt(getNullableString(cursor, "created_at"));
        location.setUpdatedAt(getNullableString(cursor, "updated_at"));

        int favIdx = cursor.getColumnIndex("is_favorite");
        if (favIdx >= 0) {
            location.setFavorite(cursor.getInt(favIdx) == 1);
        }
        int ownedIdx = cursor.getColumnIndex("is_owned");
        if (ownedIdx >= 0) {
            location.setOwned(cursor.getInt(ownedIdx) == 1);
        }
        int mapIdx = cursor.getColumnIndex("show_on_map");
        // If the show_on_map column is absent, the place defaults to visible.
        location.setShowOnMap(mapIdx < 0 || cursor.getInt(mapIdx) == 1);
        int syncedIdx = cursor.getColumnIndex("synced_account_id");
        if (syncedIdx >= 0 && !cursor.isNull(syncedIdx)) {
            location.setNote(cursor.getString(syncedIdx)); // reused for account_id
        }
        int folderIdx = cursor.getColumnIndex("folder_id");
        if (folderIdx >= 0 && !cursor.isNull(folderIdx)) {
            location.setFolderId(cursor.getString(folderIdx));
        }
        return location;
    }

    public final ContentValues toContentValues(Place location) {
        // local_id, remote_updated_at, last_synced_at, is_deleted and folder_id are not set here.
        // Callers add the sync fields they need. folder_id is written only by setFolderPlacements,
        // so local edits and server upserts keep a place's folder.
        ContentValues values = new ContentValues();
        values.put("server_id", location.getId());
        values.put("title", location.getTitle());
        values.put("description", location.getDescription());
        values.put("short_description", location.getShortDescription());
        values.put("warnings", location.getWarnings());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("category", location.getCategoryLabel());
        values.put("main_category", location.getRawMainCategory());
        values.put("ground", location.getGround());
        values.put("vehicle", location.getVehicle());
        values.put("crowded", location.getCrowded());
        if (location.getBestTimes() != null && !location.getBestTimes().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < location.getBestTimes().size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(location.getBestTimes().get(i));
            }
            values.put("best_time", sb.toString());
        } else {
            // An empty or missing list is stored as SQL NULL, so cursorToLocation leaves the best
            // times unset for this row.
            values.putNull("best_time");
        }
        values.put("country", location.getCountry());
        values.put("continent", location.getContinent());
        values.put("address", location.getAddress());
        values.put("region", location.getRegion());
        values.put("thumbnail", location.getThumbnail());

        if (location.getImages() != null && !location.getImages().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < location.getImages().size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(location.getImages().get(i));
            }
            values.put("images", sb.toString());
        } else {
            values.putNull("images");
        }

        // Photo slots (v8).
        String slotsJson = encodePhotoSlots(location.getImageUrls());
        if (slotsJson == null) values.putNull("photo_slots");
        else values.put("photo_slots", slotsJson);

        values.put("tags", location.getTags());
        values.put("phone", location.getPhone());
        values.put("website", location.getWebsite());
        values.put("youtube", location.getYoutube());
        String youtubes = HubListUtils.toJsonArray(location.getPhotos());
        if (youtubes == null) values.putNull("youtubes");
        else values.put("youtubes", youtubes);
        values.put("is_public", location.isPublic() ? 1 : 0);
        values.put("is_verified", location.isVerified() ? 1 : 0);
        values.put("rating", location.getRating());
        values.put("review_count", location.getReviewCount());
        values.put("created_at", location.getCreatedAt());
        values.put("updated_at", location.getUpdatedAt());
        values.put("is_favorite", location.isFavorite() ? 1 : 0);
        values.put("is_owned", location.isOwned() ? 1 : 0);
        values.put("show_on_map", location.isShowOnMap() ? 1 : 0);
        // The note value is what goes into synced_account_id, matching how cursorToLocation fills
        // the note from that column.
        if (location.getNote() != null) {
            values.put("synced_account_id", location.getNote());
        } else {
            values.putNull("synced_account_id");
        }
        return values;
    }

    public final String getNullableString(Cursor cursor, String column) {
        // Throws IllegalArgumentException if the column is not in the cursor.
        int idx = cursor.getColumnIndexOrThrow(column);
        if (cursor.isNull(idx)) return null;
        String val = cursor.getString(idx);
        // Both SQL NULL and the exact text "null" become null, while "Null" is returned as it is.
        if (val != null && "null".equals(val)) return null;
        return val;
    }
}
