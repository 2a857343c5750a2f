/*
 * Keeps an on-device SQLite mirror of hub GPX files and their folders, so lists, searches, counts
 * and map reconciliation can be read without a network call. Server data comes in through the
 * upsert and set* writers, which turn GpxShare and HubFolder objects into ContentValues via the
 * mapper helpers at the bottom; reads rebuild those objects from cursor rows through readFile and
 * readFolder. Opening is lazy: warmUp or deferOpenOffMain open the database on a background
 * thread, and onOpen then sets the shared open flag and posts the ready callback and listeners to
 * the main thread. Asynchronous writes are queued one at a time on a single executor thread, WAL
 * lets them run beside UI reads, and every SQLiteException goes through logDbError, which deletes
 * the database file when it looks corrupt so the next open recreates empty tables. Folders created
 * offline carry negative ids in server_id until the server assigns a real one.
 */
package com.renvaren.dmdplayground.hub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local SQLite store that mirrors the hub's GPX file list and folders in the
 * gpx_files / gpx_folders tables.
 */
public class HubGpxFileStore extends SQLiteOpenHelper {

    private static final String TAG = "HubGpxFileStore";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number; a schema change
     * needs both a bump here and a matching branch in onUpgrade, and onCreate must already contain
     * the resulting columns.
     */
    private static final int DB_VERSION = 12;

    /**
     * Holds the application context, never the caller's, so the long-lived helper does not keep an
     * Activity alive; logDbError uses it to find the database file.
     */
    public final Context context;
    // Set once onOpen() has run; cleared again on close().
    public volatile boolean open = false;
    /**
     * Single slot, replaced by setReadyCallback; volatile because onOpen reads it on whichever
     * thread happens to open the database.
     */
    public volatile Runnable readyCallback;
    // Additional callbacks to notify when the DB opens.
    public final java.util.List<Runnable> readyListeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    // Background writes run on this single daemon thread, one after another.
    public final ExecutorService writeExecutor = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread, so queued writes do not keep the VM from exiting; whatever is still
        // queued at that point is not run.
        Thread t = new Thread(r, "HubGpxStoreWrite");
        t.setDaemon(true);
        return t;
    });

    // ---- Table: gpx_files ----
    private static final String TABLE_FILES = "gpx_files";

    /**
     * Decides whether an error means the file itself is unusable: the two corrupt/can't-open
     * exception types, or a message containing "not a database" or "malformed". Every other
     * SQLiteException is treated as a failed operation on a healthy file and leaves the file in
     * place.
     */
    public static boolean isCorruptDatabase(SQLiteException e) {
        if (e instanceof SQLiteDatabaseCorruptException
                || e instanceof SQLiteCantOpenDatabaseException) {
            return true;
        }
        // A null message counts as not corrupt.
        String msg = e.getMessage();
        return msg != null && (msg.contains("not a database")
                || msg.contains("malformed"));
    }

    /**
     * Every failing operation in this class ends here, after which the caller returns its empty
     * list, 0, false or null. The breadcrumb and log are written for every error; only a corrupt
     * result also closes the helper and deletes the file, so the next getReadableDatabase or
     * getWritableDatabase call runs onCreate on a fresh, empty file and the mirror is refilled by
     * later syncs.
     */
    public final void logDbError(String op, SQLiteException e) {
        boolean corrupt = isCorruptDatabase(e);
        // Breadcrumb always.
        CrashReporter.addBreadcrumb("db", "hub_gpx_files.db " + op + " failed"
                + (corrupt ? " (corrupt, resetting)" : "")
                + ": " + e.getMessage());
        Log.w(TAG, "hub_gpx_files.db " + op + " failed"
                + (corrupt ? " — deleting and recreating store" : ""), e);
        if (corrupt) {
            try {
                // Closing first releases the open handle before the file is removed and clears the
                // open flag, so main-thread reads go back to deferring; a failure here is
                // swallowed so the delete is still attempted.
                close();
            } catch (Exception ignore) {
            }
            try {
                // SQLiteDatabase.deleteDatabase also removes the journal, WAL and shared-memory
                // side files, so no stale log is replayed into the new file.
                SQLiteDatabase.deleteDatabase(context.getDatabasePath(DB_NAME));
            } catch (Exception ignore) {
            }
        }
    }

    private static final String TABLE_FOLDERS = "gpx_folders";

    public HubGpxFileStore(Context context) {
        // The superclass opens nothing here; the file is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.context = context.getApplicationContext();
    }

    private static final String DB_NAME = "hub_gpx_files.db";

    /**
     * Position i holds the column for GpxShare image slot i + 1; the v11 upgrade step adds the
     * entries from index 2 on, so the first two must stay image1_url and image2_url.
     */
    public static final String[] imageUrlColumns = {"image1_url", "image2_url", "image3_url", "image4_url", "image5_url", "image6_url"}; // index 0 = image1_url

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Full current schema for a fresh install: it must include every column the onUpgrade
        // steps add, because a new install never runs them. server_id UNIQUE is what the
        // update-then-insert upserts rely on to keep one row per server file. Column order is
        // free, since every reader looks columns up by name.
        db.execSQL("CREATE TABLE " + TABLE_FILES + " ("
                + "local_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id TEXT UNIQUE, "
                + "folder_id TEXT, "
                + "title TEXT, "
                + "description TEXT, "
                + "warnings TEXT, "
                + "distance_km REAL DEFAULT 0, "
                + "tracks_count INTEGER DEFAULT 0, "
                + "routes_count INTEGER DEFAULT 0, "
                + "waypoints_count INTEGER DEFAULT 0, "
                + "color TEXT, "
                + "difficulty TEXT, "
                + "thumbnail TEXT, "
                + "image1_url TEXT, "
                + "image2_url TEXT, "
                + "tags TEXT, "
                + "continent TEXT, "
                + "country TEXT, "
                + "region TEXT, "
                + "vehicles TEXT, "
                + "best_time TEXT, "
                + "is_public INTEGER DEFAULT 0, "
                + "is_approved INTEGER DEFAULT 0, "
                + "is_community INTEGER DEFAULT 0, "
                + "allow_download INTEGER DEFAULT 0, "
                + "allow_index INTEGER DEFAULT 0, "
                + "show_on_map INTEGER DEFAULT 0, "
                + "first_point_lat REAL DEFAULT 0, "
                + "first_point_lon REAL DEFAULT 0, "
                + "owner_id TEXT, "
                + "youtube TEXT, "
                + "youtubes TEXT, "
                + "off_road_percentage INTEGER DEFAULT 0, "
                + "vehicle_ridden TEXT, "
                + "vehicle_max TEXT, "
                + "created_at TEXT, "
                + "updated_at TEXT, "
                + "remote_updated_at INTEGER DEFAULT 0, "
                + "last_synced_at INTEGER DEFAULT 0, "
                + "signature_track_id TEXT, "
                + "route_sketch TEXT, "
                + "unpaved_pct INTEGER, "
                + "unpaved_km REAL, "
                + "unpaved_matched_km REAL, "
                + "attachment_count INTEGER, "
                + "photo_pins INTEGER, "
                + "image3_url TEXT, "
                + "image4_url TEXT, "
                + "image5_url TEXT, "
                + "image6_url TEXT" + ")");
        // server_id holds a folder id as text: a positive server id, or a negative id for folders
        // created locally by insertLocalFolder.
        db.execSQL("CREATE TABLE " + TABLE_FOLDERS + " ("
                + "local_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "server_id TEXT UNIQUE, "
                + "parent_id TEXT, "
                + "name TEXT, "
                + "folder_count INTEGER DEFAULT 0, "
                + "file_count INTEGER DEFAULT 0, "
                + "icon TEXT, "
                + "attachment_count INTEGER DEFAULT 0" + ")");
    }

    /**
     * The branches are cumulative rather than exclusive: a device at v9 runs the <10, <11 and <12
     * steps in that order, so each new step must only assume the columns added by the steps before
     * it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below v4 the mirror is rebuilt from scratch; later steps add columns
        // and reset remote_updated_at where a full resync is needed.
        if (oldVersion < 4) {
            // Below v4 both tables are dropped; the data is only a mirror of the server, so it is
            // refilled by the next sync.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
            onCreate(db);
            // Returning here is required: onCreate already builds the v12 schema, and the later
            // ALTER TABLE ADD COLUMN steps would fail on columns that already exist.
            return;
        }
        if (oldVersion < 5) {
            // A stored 0 becomes NULL, which readFile and getMirrorRows turn into -1.
            db.execSQL("UPDATE " + TABLE_FILES
                    + " SET off_road_percentage = NULL WHERE off_road_percentage = 0");
            // Zeroing remote_updated_at makes getRemoteUpdatedAt report 0 for every file until the
            // next upsert stores a fresh server value; several later steps repeat this for the
            // same effect.
            db.execSQL("UPDATE " + TABLE_FILES + " SET remote_updated_at = 0");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN vehicle_ridden TEXT");
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN vehicle_max TEXT");
            db.execSQL("UPDATE " + TABLE_FILES
                    + " SET difficulty = '' WHERE difficulty = 'Medium'");
            db.execSQL("UPDATE " + TABLE_FILES
                    + " SET off_road_percentage = NULL WHERE off_road_percentage = 50");
            db.execSQL("UPDATE " + TABLE_FILES + " SET remote_updated_at = 0");
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN region TEXT");
            db.execSQL("UPDATE " + TABLE_FILES + " SET remote_updated_at = 0");
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN route_sketch TEXT");
            db.execSQL("UPDATE " + TABLE_FILES + " SET remote_updated_at = 0");
        }
        // No timestamp reset here: the new unpaved columns simply start NULL, read back as -1,
        // until putUnpavedValues writes them.
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN unpaved_pct INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN unpaved_km REAL");
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN unpaved_matched_km REAL");
        }
        if (oldVersion < 10) {
            // The file columns get no default, so existing rows stay NULL, meaning counts unknown:
            // readFile skips setPinCounts and getAttachmentCounts returns null. The folder column
            // defaults to 0 instead.
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN attachment_count INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN photo_pins INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_FOLDERS + " ADD COLUMN attachment_count INTEGER DEFAULT 0");
        }
        if (oldVersion < 11) {
            // Starts at 2 because image1_url and image2_url were already in the table; this adds
            // image3_url to image6_url.
            for (int i = 2; i < imageUrlColumns.length; i++)
                db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN " + imageUrlColumns[i] + " TEXT");
        }
        if (oldVersion < 12) {
            // youtubes holds a JSON array string written by HubListUtils.toJsonArray and parsed
            // back in readFile.
            db.execSQL("ALTER TABLE " + TABLE_FILES + " ADD COLUMN youtubes TEXT");
            db.execSQL("UPDATE " + TABLE_FILES + " SET remote_updated_at = 0");
        }
    }

    /**
     * WAL lets the background executor write while the UI thread reads without
     * blocking each other.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs on every open, before onCreate, onUpgrade and onOpen, so WAL is on for
        // all of them.
        db.enableWriteAheadLogging();
    }

    /**
     * Marks the store open and posts the ready callback and all listeners on the
     * main thread.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Set before the posts run, so by the time any ready callback executes on the main thread,
        // deferOpenOffMain already returns false and reads go straight to the database.
        open = true;
        Handler main = new Handler(Looper.getMainLooper());
        // Copied to a local first so a concurrent clearCallbacks cannot null the field between the
        // check and the post.
        Runnable cb = readyCallback;
        if (cb != null) main.post(cb);
        // Iterating a CopyOnWriteArrayList walks a snapshot, so addListener or clearCallbacks on
        // another thread cannot break the loop. Listeners are not removed after firing and run
        // again on every later open, for example after a corrupt file is reset and reopened.
        for (Runnable l : readyListeners) main.post(l);
    }

    @Override
    public synchronized void close() {
        // Cleared before the superclass closes the handle, so main-thread readers start deferring
        // again instead of reopening on the UI thread.
        open = false;
        super.close();
    }

    /** Synchronous upsert of one server file. */
    public void upsertFileFromServer(final GpxShare share) {
        // A null share is ignored silently.
        if (share == null) return;
        try {
            // Runs on the caller's thread; if the database is not open yet this call creates or
            // upgrades it first, which can block.
            upsert(getWritableDatabase(), share);
        } catch (SQLiteException e) {
            logDbError("upsertFileFromServer", e);
        }
    }

    /**
     * Upserts on the write thread and then runs {@code onPersisted} on the MAIN
     * thread. The callback fires even when the write fails.
     */
    public void upsertFileFromServerAsync(final GpxShare share, final Runnable onPersisted) {
        // A null share returns without queuing anything, so onPersisted does not run in that case.
        if (share == null) return;
        // Queued behind any earlier batchUpsert or async upsert, so writes to the same server_id
        // land in submission order.
        writeExecutor.execute(() -> {
            try {
                upsert(getWritableDatabase(), share);
            } catch (SQLiteException e) {
                logDbError("upsertFileFromServerAsync", e);
            }
            // Posted after a success or a caught SQLiteException alike; any other exception
            // escapes the task before this line and the callback is not posted.
            if (onPersisted != null)
                new Handler(Looper.getMainLooper()).post(onPersisted);
        });
    }

    /**
     * Update-then-insert keyed on server_id: the first sync of a file updates 0 rows and inserts
     * it, a later sync updates the 1 existing row and skips the insert. Columns left out of the
     * values, such as attachment counts when the share has none, keep their stored values on
     * update and stay NULL on insert.
     */
    public final void upsert(SQLiteDatabase db, GpxShare share) {
        ContentValues values = fileToValues(share);
        // remote_updated_at stores the server's change time as millis, while last_synced_at
        // records the local time of this write.
        values.put("remote_updated_at", share.getUpdatedAtMillis());
        values.put("last_synced_at", System.currentTimeMillis());
        if (db.update(TABLE_FILES, values, "server_id = ?",
                new String[]{share.getHubId()}) == 0) {
            db.insert(TABLE_FILES, null, values);
        }
    }

    /**
     * Bulk mirror of server files in one transaction on the write thread.
     */
    public void batchUpsert(final java.util.List<GpxShare> shares) {
        if (shares == null || shares.isEmpty()) return;
        // Copied before queuing so the caller can change or reuse its list after this returns
        // without affecting the queued write.
        final java.util.List<GpxShare> copy =
                new java.util.ArrayList<>(shares);
        writeExecutor.execute(() -> {
            SQLiteDatabase db;
            try {
                // An open failure drops the whole batch; logDbError may already have deleted a
                // corrupt file by then.
                db = getWritableDatabase();
            } catch (SQLiteException e) {
                logDbError("batchUpsert:open", e);
                return;
            }
            try {
                // One transaction for the whole list, so either every row commits or none does; it
                // also avoids one implicit commit per row.
                db.beginTransaction();
                try {
                    for (GpxShare s : copy) {
                        // Null entries in the list are skipped, not treated as errors.
                        if (s != null) {
                            upsert(db, s);
                        }
                    }
                    // Only marks the transaction successful; the commit itself happens at the
                    // endTransaction after the outer try.
                    db.setTransactionSuccessful();
                } catch (Throwable t) {
                    // On any failure inside the loop the transaction is ended without being marked
                    // successful, which rolls the batch back, and the error is rethrown to the
                    // catches below.
                    try {
                        db.endTransaction();
                    } catch (Throwable ignore) {
                    }
                    throw t;
                }
            } catch (SQLiteException e) {
                // The rolled-back batch is not retried; a corrupt file is deleted and recreated by
                // logDbError.
                logDbError("batchUpsert", e);
                return;
            } catch (Throwable t) {
                // Defensive: never let a bulk mirror write crash the app.
                Log.w(TAG, "batch upsert failed: " + t.getMessage());
                return;
            }
            try {
                // Reached only after the loop finished and setTransactionSuccessful ran, so this
                // endTransaction commits.
                db.endTransaction();
            } catch (Throwable ignore) {
            }
        });
    }

    /**
     * Warms the database OFF the UI thread, so the first foreground getReadableDatabase()
     * finds it already open.
     */
    public void warmUp() {
        // Each call starts a new thread; concurrent opens wait on the helper's own lock, and later
        // callers get the handle the first one opened.
        new Thread(() -> {
            try {
                getReadableDatabase(); // triggers onCreate/onUpgrade
            } catch (SQLiteException e) {
                logDbError("warmUp", e);
            } catch (Exception e) {
                // Non-SQLite failures are only logged, with no breadcrumb and no reset of the
                // file.
                Log.w(TAG, "DB warm-up failed: " + e.getMessage());
            }
        }, "HubGpxStoreWarmUp").start();
    }

    /** Only one off-main open worker may run at a time. */
    public final AtomicBoolean opening = new AtomicBoolean(false);

    /**
     * On the main thread before the store is open, starts opening it on a
     * background thread and returns true so the caller skips its read.
     */
    public final boolean deferOpenOffMain() {
        // Returns true only on the main thread while the store is not open; off the main thread it
        // returns false and the caller opens synchronously. Trace: the first main-thread call
        // starts the opener and returns true; a second call while opening starts nothing but still
        // returns true; after onOpen has set the flag it returns false.
        if (!open && Looper.myLooper() == Looper.getMainLooper()) {
            // The compare-and-set lets only one opener thread exist; callers that lose the race do
            // not start another.
            if (opening.compareAndSet(false, true)) {
                new Thread(() -> {
                    try {
                        getReadableDatabase();
                    } catch (Exception e) {
                        Log.w(TAG, "Open off main failed: " + e.getMessage());
                    } finally {
                        // Reset in finally so a later call can start a fresh attempt if this open
                        // failed.
                        opening.set(false);
                    }
                }, "HubGpxStoreOpen").start();
            }
            // True even when this call started nothing, so every early main-thread caller skips
            // its read and waits for the ready callback instead.
            return true;
        }
        return false;
    }

    /** Stores the callback that runs on the main thread when the store opens. */
    public void setReadyCallback (Runnable cb) {
        // Replaces any earlier callback; only the latest one is posted by onOpen.
        readyCallback = cb;
    }

    public void addListener(Runnable cb) {
        // Null is ignored; the same Runnable added twice is posted twice.
        if (cb != null) readyListeners.add(cb);
    }
    public void clearCallbacks() {
        // Runnables that onOpen has already posted still run; this only stops later opens from
        // posting them.
        readyCallback = null;
        readyListeners.clear();
    }

    // ===== Query =====

    /** Number of mirrored files, or -1 while the store is still opening or on error. */
    public int countFiles() {
        // -1 here means the main thread asked before the store was open; the open has been started
        // on a background thread.
        if (deferOpenOffMain()) return -1;
        long count;
        try {
            // Counts every row in the files table, community files included, unlike the folder
            // listings.
            count = DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_FILES);
        } catch (Throwable e) {
            // Catches Throwable and returns -1, so errors here skip logDbError and never trigger a
            // reset of a corrupt file.
            return -1;
        }
        // Narrowed to int from the long row count.
        return (int) count;
    }

    /** Returns the files currently persisted on disk, or an empty list. No network. */
    public List<GpxShare> getFilesInFolder(String folderId) {
        List<GpxShare> files = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c;
            // A null folderId means top level and needs IS NULL, because "folder_id = NULL"
            // matches no row in SQL. This method does not use deferOpenOffMain, so on the main
            // thread it can open the database synchronously.
            if (folderId == null) {
                // Community files are excluded; updated_at is TEXT, so "newest first" is the
                // descending string order of the stored values.
                c = db.query(TABLE_FILES, null, "folder_id IS NULL AND is_community = 0", null, null, null,
                        "updated_at DESC");
            } else {
                c = db.query(TABLE_FILES, null, "folder_id = ? AND is_community = 0", new String[] { folderId }, null,
                        null, "updated_at DESC");
            }
            try {
                while (c.moveToNext()) {
                    files.add(readFile(c));
                }
            } finally {
                // Closed in finally so a readFile exception does not leak the cursor.
                c.close();
            }
        } catch (SQLiteException e) {
            // On an error partway through, the rows read so far are still returned.
            logDbError("getFilesInFolder", e);
        }
        return files;
    }

    /**
     * Returns files from all given folders combined, in no defined order and without community
     * files; a null or empty collection gives an empty list without touching the database.
     */
    public List<GpxShare> getFilesInFolders(Collection<String> folderIds) {
        List<GpxShare> files = new ArrayList<>();
        if (folderIds == null || folderIds.isEmpty()) return files;
        List<String> ids = new ArrayList<>(folderIds);
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Queried in chunks of 400 ids so each query stays below SQLite's bound-parameter
            // limit: 950 ids run as queries of 400, 400 and 150. A repeated id in two chunks
            // returns that folder's files twice.
            for (int from = 0; from < ids.size(); from += 400) {
                List<String> chunk = ids.subList(from, Math.min(ids.size(), from + 400));
                Cursor c = db.query(TABLE_FILES, null,
                        "folder_id IN (" + placeholders(chunk.size()) + ") AND is_community = 0",
                        chunk.toArray(new String[0]), null, null, null);
                try {
                    while (c.moveToNext()) files.add(readFile(c));
                } finally { c.close(); }
            }
        } catch (SQLiteException e) {
            logDbError("getFilesInFolders", e);
        }
        return files;
    }

    /** Community files in the mirror. No network. */
    public List<GpxShare> getCommunityFiles() {
        // Unlike the folder listings, this takes only rows flagged is_community, whatever their
        // folder_id.
        List<GpxShare> files = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE_FILES, null, "is_community = 1", null, null, null, "updated_at DESC");
            try {
                while (c.moveToNext())
                    files.add(readFile(c));
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("getCommunityFiles", e);
        }
        return files;
    }

    /** {totalFiles, filesShownOnMap} counted from the mirror, per folder id. */
    public Map<String, int[]> getShowOnMapCountsByFolder() {
        Map<String, int[]> out = new HashMap<>();
        try {
            // COUNT(*) gives all files and SUM(show_on_map) the shown ones, since the column holds
            // 1 or 0: a folder "7" with three files, two shown, maps to {3, 2}. Top-level and
            // community files are not counted, and folders without files get no entry.
            String sql = "SELECT folder_id, COUNT(*), SUM(show_on_map) FROM " + TABLE_FILES +
                    " WHERE folder_id IS NOT NULL AND is_community = 0 GROUP BY folder_id";
            try (Cursor cur = getReadableDatabase().rawQuery(sql, null)) {
                while (cur.moveToNext())
                    out.put(cur.getString(0), new int[]{cur.getInt(1), cur.getInt(2)});
            }
        } catch (SQLiteException e) {
            logDbError("getShowOnMapCountsByFolder", e);
        }
        return out;
    }

    /** All mirrored files across every folder. No network. */
    public List<GpxShare> getAllFiles() {
        List<GpxShare> files = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Every row in the files table, community files included, newest updated_at first.
            Cursor c = db.query(TABLE_FILES, null, null, null, null, null, "updated_at DESC");
            try {
                while (c.moveToNext())
                    files.add(readFile(c));
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("getAllFiles", e);
        }
        return files;
    }

    /** Move all file + folder references from an old id to the new server id. */
    public int remapFolderIdReferences(int oldId, int newId) {
        // The two updates run without a transaction, so a failure after the first leaves child
        // folders remapped but files not. The folder's own server_id is not changed here;
        // upgradeLocalFolderToServer does that.
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Ids are matched as text: oldId -3 and newId 42 rewrite parent_id "-3" and folder_id
            // "-3" to "42", and the return value counts both kinds of row.
            String idStr = String.valueOf(oldId);
            ContentValues folderRows = new ContentValues();
            folderRows.put("parent_id", String.valueOf(newId));
            int nFolders = db.update(TABLE_FOLDERS, folderRows,
                    "parent_id = ?", new String[]{idStr});
            ContentValues fileRows = new ContentValues();
            fileRows.put("folder_id", String.valueOf(newId));
            int nFiles = db.update(TABLE_FILES, fileRows,
                    "folder_id = ?", new String[]{idStr});
            return nFolders + nFiles;
        } catch (SQLiteException e) {
            logDbError("remapFolderIdReferences", e);
            // 0 on failure looks the same as having nothing to remap.
            return 0;
        }
    }

    /** All mirrored folders. No network. */
    public List<HubFolder> getAllFolders() {
        List<HubFolder> folders = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // name ASC uses SQLite's default binary collation, so the order is case-sensitive and
            // uppercase names sort before lowercase ones.
            Cursor c = db.query(TABLE_FOLDERS, null, null, null, null, null, "name ASC");
            try {
                while (c.moveToNext())
                    folders.add(readFolder(c));
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("getAllFolders", e);
        }
        return folders;
    }

    /** Folders directly inside the given parent (null = top level). No network. */
    public List<HubFolder> getFoldersInFolder(String parentId) {
        List<HubFolder> folders = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c;
            // A null parentId means top-level folders and needs IS NULL, because "= NULL" never
            // matches.
            if (parentId == null) {
                c = db.query(TABLE_FOLDERS, null, "parent_id IS NULL", null, null, null, "name ASC");
            } else {
                c = db.query(TABLE_FOLDERS, null, "parent_id = ?", new String[] { parentId }, null, null,
                        "name ASC");
            }
            try {
                while (c.moveToNext())
                    folders.add(readFolder(c));
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("getFoldersInFolder", e);
        }
        return folders;
    }

    /**
     * Folder ids of the requested files (server_id → folder_id, only files in a
     * folder) together with every mirrored folder keyed by its id.
     */
    public static final class FolderIndex {
        /**
         * Only requested files with a non-null folder_id get an entry, so a missing key means the
         * file is at top level or not mirrored.
         */
        public final Map<String, String> fileFolderIds = new HashMap<>();
        /**
         * Keyed by the folder id as text, including negative local ids.
         */
        public final Map<String, HubFolder> folders = new HashMap<>();
    }

    public FolderIndex getFolderIndex(Collection<String> serverIds) {
        // Unlike the list readers, this returns null instead of an empty index while the main
        // thread waits for the store to open.
        if (deferOpenOffMain()) return null;
        FolderIndex index = new FolderIndex();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // A null or empty id collection skips the file lookup but still loads every folder.
            if (serverIds != null && !serverIds.isEmpty()) {
                List<String> ids = new ArrayList<>(serverIds);
                // Same 400-id chunking as getFilesInFolders to stay below SQLite's bound-parameter
                // limit.
                for (int from = 0; from < ids.size(); from += 400) {
                    List<String> chunk = ids.subList(from, Math.min(ids.size(), from + 400));
                    Cursor c = db.query(TABLE_FILES, new String[]{"server_id", "folder_id"},
                            "server_id IN (" + placeholders(chunk.size()) + ") AND folder_id IS NOT NULL",
                            chunk.toArray(new String[0]), null, null, null);
                    try {
                        while (c.moveToNext())
                            index.fileFolderIds.put(c.getString(0), c.getString(1));
                    } finally {
                        c.close();
                    }
                }
            }
            Cursor fc = db.query(TABLE_FOLDERS, null, null, null, null, null, null);
            try {
                while (fc.moveToNext()) {
                    HubFolder folder = readFolder(fc);
                    // Folders whose server_id is not a number come out of readFolder with id 0, so
                    // they share the key "0" and the last one read wins.
                    index.folders.put(String.valueOf(folder.getId()), folder);
                }
            } finally {
                fc.close();
            }
        } catch (SQLiteException e) {
            logDbError("getFolderIndex", e);
        }
        return index;
    }

    /** Slim per-file mirror row compared against server data. */
    public static final class MirrorRow {
        public final boolean showOnMap;
        public final String folderId;
        /**
         * In rows built by getMirrorRows, -1 in this and the other int and double fields means the
         * column was NULL.
         */
        public final int unpavedPct;
        public final double unpavedKm;
        public final double unpavedMatchedKm;
        public final int offRoadPercentage;
        public final int attachmentCount;
        public final int photoPins;
        public final String[] photoUrls; // index 0 = image1_url … 5 = image6_url
        /**
         * Stores the photoUrls array as given, without copying it.
         */
        public MirrorRow(boolean showOnMap, String folderId, int unpavedPct,
                  double unpavedKm, double unpavedMatchedKm, int offRoadPercentage,
                  int attachmentCount, int photoPins, String[] photoUrls) {
            this.showOnMap = showOnMap;
            this.folderId = folderId;
            this.unpavedPct = unpavedPct;
            this.unpavedKm = unpavedKm;
            this.unpavedMatchedKm = unpavedMatchedKm;
            this.offRoadPercentage = offRoadPercentage;
            this.attachmentCount = attachmentCount;
            this.photoPins = photoPins;
            this.photoUrls = photoUrls;
        }

        /**
         * Maps null to "", so a NULL column and an empty server string compare as equal.
         */
        public static String orEmpty(String s) { return s == null ? "" : s; }

        /** TRUE when the server's attachment/photo-pin counts differ from this mirror row. */
        public boolean attachmentsChanged(GpxShare s) {
            // False whenever the server share carries no attachment info; otherwise both counts
            // must match exactly. A mirror NULL reads as -1, so it differs from any real server
            // count: mirror {3, 1} against server {3, 2} is true.
            return s.hasAttachments()
                    && (attachmentCount != s.getAttachmentCount()
                    || photoPins != s.getPhotoPins());
        }

        public boolean photoUrlsChanged(GpxShare s) {
            // Compares the server's photo URLs with the mirrored ones, null and
            // empty counting as equal. Rows without a URL array never differ.
            if (photoUrls == null)
                return false;
            // Compares only the slots both sides have, with array index i matching server slot i +
            // 1: if the server reports 2 image slots, only image1_url and image2_url are checked.
            for (int i = 0, n = Math.min(s.getImageSlots(),
                    photoUrls.length); i < n; i++)
                if (!orEmpty(photoUrls[i]).equals(
                        orEmpty(s.getImageUrl(i + 1))))
                    return true;
            return false;
        }

        /** TRUE when the server's unpaved sources differ from this mirror row. */
        public boolean unpavedChanged(GpxShare s) {
            // Percentages must match exactly; the two distances allow a difference up to 0.005 to
            // absorb floating-point round trips: 12.341 against 12.344 is unchanged, 12.34 against
            // 12.35 is changed. A mirror NULL reads as -1, so it matches only a server value of
            // -1.
            return unpavedPct != s.getUnpavedPct()
                    || Math.abs(unpavedKm - s.getUnpavedKm()) > 0.005
                    || Math.abs(unpavedMatchedKm - s.getUnpavedMatchedKm()) > 0.005;
        }
    }

    /**
     * One pull of exactly the columns the map reconciliation compares, keyed
     * by server_id. No network.
     */
    public Map<String, MirrorRow> getMirrorRows() {
        // Keyed by server_id, which is UNIQUE, so each file yields one entry; community rows are
        // included.
        Map<String, MirrorRow> out = new HashMap<>();
        try {
            // Columns are read by position below, so indices 0 to 14 must follow the order of this
            // projection array.
            Cursor c = getReadableDatabase().query(TABLE_FILES,
                    new String[]{"server_id", "show_on_map", "folder_id", "unpaved_pct",
                            "unpaved_km", "unpaved_matched_km", "off_road_percentage",
                            "attachment_count", "photo_pins",
                            "image1_url", "image2_url", "image3_url",
                            "image4_url", "image5_url", "image6_url"},
                    "server_id IS NOT NULL", null, null, null, null);
            try {
                while (c.moveToNext()) {
                    String serverId = c.getString(0);
                    boolean showOnMap = c.getInt(1) != 0;
                    String folderId = c.isNull(2) ? null : c.getString(2);
                    // NULL becomes -1 for every numeric column, the same as readFile, so MirrorRow
                    // comparisons with GpxShare values see matching sentinels.
                    int unpavedPct = c.isNull(3) ? -1 : c.getInt(3);
                    double unpavedKm = c.isNull(4) ? -1 : c.getDouble(4);
                    double unpavedMatchedKm = c.isNull(5) ? -1 : c.getDouble(5);
                    int offRoad = c.isNull(6) ? -1 : c.getInt(6);
                    int attachments = c.isNull(7) ? -1 : c.getInt(7);
                    int photoPins = c.isNull(8) ? -1 : c.getInt(8);
                    // URLs keep their raw nulls; photoUrlsChanged treats null and "" as the same.
                    String[] photos = new String[]{c.getString(9),
                            c.getString(10), c.getString(11),
                            c.getString(12), c.getString(13),
                            c.getString(14)};
                    out.put(serverId, new MirrorRow(showOnMap, folderId, unpavedPct,
                            unpavedKm, unpavedMatchedKm, offRoad, attachments,
                            photoPins, photos));
                }
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("getMirrorRows", e);
        }
        return out;
    }

    /** {attachmentCount, photoPins} for one file, or null when not mirrored. */
    public int[] getAttachmentCounts(String serverId) {
        // A null or empty id returns null without a query, the same answer as an unmirrored file.
        if (serverId == null || serverId.isEmpty()) return null;
        try {
            Cursor c = getReadableDatabase().query(TABLE_FILES,
                    new String[]{"attachment_count", "photo_pins"}, "server_id = ?",
                    new String[]{serverId}, null, null, null, "1");
            try {
                if (!c.moveToFirst()) return null;
                // A NULL attachment_count means the counts are unknown and also returns null,
                // while a NULL photo_pins becomes 0: a row holding (4, NULL) gives {4, 0}.
                if (c.isNull(0)) return null;
                return new int[]{c.getInt(0), c.isNull(1) ? 0 : c.getInt(1)};
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("getAttachmentCounts", e);
            return null;
        }
    }

    // ===== Search (mirrored store) =====

    /** Files whose title matches the query, across the WHOLE mirrored store. No network. */
    public List<GpxShare> searchFiles(String query) {
        List<GpxShare> files = new ArrayList<>();
        // A null or blank query returns an empty list without opening the database.
        if (query == null || query.trim().isEmpty()) return files;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The query is trimmed and escaped, and ESCAPE makes the backslash the escape
            // character, so % and _ typed by the user match literally: "50%_off" becomes the
            // pattern "%50\%\_off%". SQLite's LIKE ignores case for ASCII letters only. Community
            // files are excluded.
            Cursor c = db.query(TABLE_FILES, null, "title LIKE ? ESCAPE '\\' AND is_community = 0",
                    new String[]{"%" + escapeLike(query.trim()) + "%"},
                    null, null, "updated_at DESC");
            try {
                while (c.moveToNext()) files.add(readFile(c));
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("searchFiles", e);
        }
        return files;
    }

    public long getRemoteUpdatedAt(String serverId) {
        // 0 is returned when the file is not mirrored, on error, and when the stored value counts
        // as far future by GpxShare.isFarFuture.
        long v = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE_FILES, new String[]{"remote_updated_at"},
                    "server_id = ?", new String[]{serverId}, null, null, null, "1");
            try {
                if (c.moveToFirst()) v = c.getLong(0);
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("getRemoteUpdatedAt", e);
        }
        return GpxShare.isFarFuture(v) ? 0 : v;
    }

    /** Folders whose name matches the query, across the WHOLE mirrored store. No network. */
    public List<HubFolder> searchFolders(String query) {
        List<HubFolder> folders = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return folders;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Matches every folder, including local ones with negative ids.
            Cursor c = db.query(TABLE_FOLDERS, null, "name LIKE ? ESCAPE '\\'",
                    new String[]{"%" + escapeLike(query.trim()) + "%"},
                    null, null, "name ASC");
            try {
                while (c.moveToNext()) folders.add(readFolder(c));
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("searchFolders", e);
        }
        return folders;
    }

    // ===== Write =====

    public void upsertFolderFromServer(HubFolder folder) {
        // The folder must be non-null: only SQLiteException is caught here. Uses the same
        // update-then-insert on server_id as the file upsert, with the id compared as text.
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = folderToValues(folder);
            int updated = db.update(TABLE_FOLDERS, values, "server_id = ?",
                    new String[] { String.valueOf(folder.getId()) });
            if (updated == 0) {
                db.insert(TABLE_FOLDERS, null, values);
            }
        } catch (SQLiteException e) {
            logDbError("upsertFolderFromServer", e);
        }
    }

    public void renameLocalFolder(int localId, String newName) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", newName);
            // The row is found by server_id equal to the given id as text, which for local folders
            // is their negative id; if no row matches, nothing changes.
            db.update(TABLE_FOLDERS, values, "server_id = ?",
                    new String[]{String.valueOf(localId)});
        } catch (SQLiteException e) {
            logDbError("renameLocalFolder", e);
        }
    }

    /** Clears both mirror tables. */
    public void deleteAll() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The two deletes run without a transaction.
            db.delete(TABLE_FILES, null, null);
            db.delete(TABLE_FOLDERS, null, null);
        } catch (SQLiteException e) {
            logDbError("deleteAll", e);
        }
    }

    public int deleteLocalFolder(int localId, boolean deleteContent) {
        try {
            // Catches SQLiteException from the whole recursive delete and reports 0 rows.
            return deleteFolderRows(localId, deleteContent);
        } catch (SQLiteException e) {
            logDbError("deleteLocalFolder", e);
            return 0;
        }
    }

    /**
     * Returns the number of folder rows removed; deleted files are not counted. Trace for folder
     * -2 with child folders -5 and 17 and three files, deleteContent true: -5 is deleted
     * recursively (1 plus its own children), 17 is kept with parent_id still "-2", the three files
     * go uncounted, then -2 itself, so n is 2. Without deleteContent, files and child folders keep
     * their references to this id.
     */
    public final int deleteFolderRows(int localId, boolean deleteContent) {
        SQLiteDatabase db = getWritableDatabase();
        int n = 0;
        if (deleteContent) {
            Cursor c = db.query(TABLE_FOLDERS,
                    new String[] { "server_id" }, "parent_id = ?",
                    new String[] { String.valueOf(localId) },
                    null, null, null);
            // Child ids are collected and the cursor closed before recursing, so no cursor stays
            // open while the deletes run.
            java.util.List<Integer> localChildren = new java.util.ArrayList<>();
            try {
                while (c.moveToNext()) {
                    String raw = c.getString(0);
                    if (raw == null) continue;
                    try {
                        int intId = Integer.parseInt(raw);
                        // Only negative ids are local folders; children with server ids, or with
                        // non-numeric ids, are left in place.
                        if (intId < 0) localChildren.add(intId);
                    } catch (NumberFormatException ignored) {}
                }
            } finally {
                c.close();
            }
            // The recursion goes through deleteLocalFolder, so an SQLite failure in one child
            // counts 0 for that subtree and the loop carries on.
            for (int id : localChildren) n += deleteLocalFolder(id, true);
            db.delete(TABLE_FILES, "folder_id = ?",
                    new String[] { String.valueOf(localId) });
        }
        // The folder's own row is deleted last, after its local children and files.
        n += db.delete(TABLE_FOLDERS, "server_id = ?",
                new String[] { String.valueOf(localId) });
        return n;
    }

    /**
     * Deletes mirrored files whose server id is not in liveIds; a null or empty
     * set clears every file.
     */
    public int removeFilesNotInServerIds(Set<String> liveIds) {
        // A null or empty set deletes every file row, community files included. Otherwise the
        // stale ids are collected first and then deleted one by one without a transaction: mirror
        // {a, b, c} with live {a, c} deletes b and returns 1. Rows with a NULL server_id survive
        // the non-empty path.
        try {
            if (liveIds == null || liveIds.isEmpty())
                return getWritableDatabase().delete(TABLE_FILES, null, null);
            SQLiteDatabase db = getWritableDatabase();
            java.util.ArrayList<String> stale =
                    new java.util.ArrayList<>();
            Cursor c = db.query(TABLE_FILES,
                    new String[] { "server_id" },
                    "server_id IS NOT NULL", null, null, null, null);
            try {
                while (c.moveToNext()) {
                    String sid = c.getString(0);
                    if (!liveIds.contains(sid)) stale.add(sid);
                }
            } finally {
                c.close();
            }
            int n = 0;
            for (String sid : stale) {
                n += db.delete(TABLE_FILES, "server_id = ?",
                        new String[] { sid });
            }
            return n;
        } catch (SQLiteException e) {
            logDbError("removeFilesNotInServerIds", e);
            return 0;
        }
    }

    /**
     * Removes folders missing on the server without touching pending local
     * folders (negative ids).
     */
    public int removeFoldersNotInServerIds(Set<String> liveIds) {
        try {
            // With no live ids, every folder whose id casts to a number >= 0 is deleted; SQLite
            // casts non-numeric text to 0, so those rows are deleted too, and only negative local
            // ids remain.
            if (liveIds == null || liveIds.isEmpty())
                return getWritableDatabase().delete(TABLE_FOLDERS,
                        "CAST(server_id AS INTEGER) >= 0", null);
            SQLiteDatabase db = getWritableDatabase();
            java.util.ArrayList<String> stale =
                    new java.util.ArrayList<>();
            Cursor c = db.query(TABLE_FOLDERS,
                    new String[] { "server_id" },
                    "server_id IS NOT NULL", null, null, null, null);
            try {
                while (c.moveToNext()) {
                    String sid = c.getString(0);
                    try {
                        // Negative ids are pending local folders and are always kept; ids that do
                        // not parse fall through to the live-set check and are deleted unless
                        // listed.
                        if (Integer.parseInt(sid) < 0) continue;
                    } catch (NumberFormatException ignored) {}
                    if (!liveIds.contains(sid)) stale.add(sid);
                }
            } finally {
                c.close();
            }
            int n = 0;
            for (String sid : stale) {
                n += db.delete(TABLE_FOLDERS, "server_id = ?",
                        new String[] { sid });
            }
            return n;
        } catch (SQLiteException e) {
            logDbError("removeFoldersNotInServerIds", e);
            return 0;
        }
    }

    /** Replace a local folder's server_id with the id assigned by the server. */
    public void upgradeLocalFolderToServer(int localId, int serverId) {
        // Only the folder's own row changes, for example "-3" becomes "42"; references in
        // parent_id and folder_id are moved by remapFolderIdReferences. If a row with the new
        // server id already exists, the UNIQUE constraint makes the update throw, and the error is
        // logged without changing anything.
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("server_id", String.valueOf(serverId));
            db.update(TABLE_FOLDERS, values, "server_id = ?",
                    new String[] { String.valueOf(localId) });
        } catch (SQLiteException e) {
            logDbError("upgradeLocalFolderToServer", e);
        }
    }

    /**
     * Apply a set of folder_id changes (file serverId -> new folder id, null = top
     * level) in one transaction.
     */
    public void setFolderIds(final Map<String, String> newFolderIds) {
        // A null or empty map returns without opening the database.
        if (newFolderIds == null || newFolderIds.isEmpty()) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Map.Entry<String, String> e : newFolderIds.entrySet()) {
                    ContentValues values = new ContentValues();
                    // A null value becomes NULL, meaning top level; keys with no mirrored row
                    // update nothing.
                    if (e.getValue() != null) values.put("folder_id", e.getValue());
                    else values.putNull("folder_id");
                    db.update(TABLE_FILES, values, "server_id = ?",
                            new String[]{e.getKey()});
                }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        } catch (SQLiteException e) { logDbError("setFolderIds", e); }
    }

    /**
     * Reports whether any non-community file already uses this title, with or without a .gpx
     * extension, ignoring ASCII case. "Alps Loop.GPX" becomes "Alps Loop" and matches stored
     * titles such as "alps loop" or "ALPS LOOP.gpx". Rows with server_id equal to excludeServerId
     * are ignored, so a file never clashes with itself; a row with a NULL server_id always counts
     * as taken.
     */
    public boolean hasFileTitled(String title, String excludeServerId) {
        if (title == null) return false;
        String bare = title.trim();
        // Locale.US keeps the lowercasing free of locale-specific rules such as the Turkish
        // dotless i.
        if (bare.toLowerCase(java.util.Locale.US).endsWith(".gpx"))
            bare = bare.substring(0, bare.length() - 4).trim();
        // A title that is blank or just ".gpx" never counts as taken.
        if (bare.isEmpty()) return false;
        // Match with or without the .gpx extension.
        String withExt = bare + ".gpx";
        try {
            Cursor c = getReadableDatabase().query(TABLE_FILES,
                    new String[]{"server_id"},
                    "(title = ? COLLATE NOCASE OR title = ? COLLATE NOCASE) AND is_community = 0",
                    new String[]{bare, withExt}, null, null, null);
            boolean taken = false;
            try {
                while (c.moveToNext()) {
                    String sid = c.getString(0);
                    if (excludeServerId == null || !excludeServerId.equals(sid)) {
                        taken = true;
                        break;
                    }
                }
            } finally {
                c.close();
            }
            return taken;
        } catch (SQLiteException e) {
            logDbError("hasFileTitled", e);
            return false;
        }
    }

    /** Returns the new local folder id, or 0 on failure. */
    public int insertLocalFolder(HubFolder folder) {
        // Returns 0 for a null folder; 0 is never a valid local id because local ids start at -1.
        if (folder == null) return 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Local folders take negative ids below the current minimum so they
            // stay apart from server ids.
            int localId = -1;
            // SQLite casts non-numeric server_id text to 0, so those rows never count as local ids
            // here.
            Cursor mn = db.rawQuery("SELECT MIN(CAST(server_id AS INTEGER))"
                    + " FROM " + TABLE_FOLDERS
                    + " WHERE CAST(server_id AS INTEGER) < 0", null);
            try {
                if (mn.moveToFirst() && !mn.isNull(0)) {
                    int min = mn.getInt(0);
                    // New ids go one below the current minimum: with -1 and -4 present the next id
                    // is -5; with none present it is -1. If the lowest row has been deleted, its
                    // id can be handed out again.
                    if (min < 0) localId = min - 1;
                }
            } finally {
                mn.close();
            }
            // The passed folder object is changed to carry the new local id before it is inserted.
            folder.setId(localId);
            db.insert(TABLE_FOLDERS, null, folderToValues(folder));
            return localId;
        } catch (SQLiteException e) {
            logDbError("insertLocalFolder", e);
            return 0;
        }
    }

    /**
     * Folders created offline before a server id exists.
     */
    public List<HubFolder> getPendingFolderUploads() {
        List<HubFolder> out = new ArrayList<>();
        try {
            // Selects the negative ids and sorts by the AUTOINCREMENT local_id, so folders come
            // back in insertion order and a parent created before its child is listed first.
            Cursor c = getReadableDatabase().query(TABLE_FOLDERS, null,
                    "CAST(server_id AS INTEGER) < 0", null, null, null,
                    "local_id ASC");
            try {
                while (c.moveToNext()) out.add(readFolder(c));
            } finally {
                c.close();
            }
        } catch (SQLiteException e) {
            logDbError("getPendingFolderUploads", e);
        }
        return out;
    }

    public void setAttachmentCounts(final java.util.List<GpxShare> shares) {
        if (shares == null || shares.isEmpty())
            return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (GpxShare s : shares) {
                    // Shares without attachment info are skipped because putAttachmentValues would
                    // then add nothing, and an update with empty values throws
                    // IllegalArgumentException. Only existing rows are updated; files that are not
                    // mirrored are ignored.
                    if (s == null || s.getHubId() == null
                            || !s.hasAttachments())
                        continue;
                    ContentValues v = new ContentValues();
                    putAttachmentValues(v, s);
                    db.update(TABLE_FILES, v,
                            "server_id = ?",
                            new String[]{s.getHubId()});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            logDbError("setAttachmentCounts", e);
        }
    }

    public void setPhotoUrls(final java.util.List<GpxShare> shares) {
        if (shares == null || shares.isEmpty())
            return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (GpxShare s : shares) {
                    if (s == null || s.getHubId() == null)
                        continue;
                    ContentValues v = new ContentValues();
                    // Writes only the slots the share reports, at most six; a slot holding null
                    // stores NULL and clears any URL kept before.
                    putImageUrls(v, s);
                    db.update(TABLE_FILES, v,
                            "server_id = ?",
                            new String[]{s.getHubId()});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            logDbError("setPhotoUrls", e);
        }
    }

    /**
     * Writes the unpaved values of the given files and fills off_road_percentage
     * (server id -> value) only where it is still NULL, in one transaction.
     */
    public void setUnpavedAndPrefill(final java.util.List<GpxShare> shares,
                                     final Map<String, Integer> offRoadPercentages) {
        // Returns only when both inputs are empty, so either one alone is enough to run.
        if ((shares == null || shares.isEmpty())
                && (offRoadPercentages == null || offRoadPercentages.isEmpty()))
            return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (shares != null) {
                    for (GpxShare s : shares) {
                        if (s == null || s.getHubId() == null)
                            continue;
                        ContentValues v = new ContentValues();
                        // putUnpavedValues always sets all three columns, with NULL for unknown
                        // values, so this update is never empty.
                        putUnpavedValues(v, s);
                        db.update(TABLE_FILES, v,
                                "server_id = ?",
                                new String[]{s.getHubId()});
                    }
                }
                if (offRoadPercentages != null) {
                    for (Map.Entry<String, Integer> e : offRoadPercentages.entrySet()) {
                        ContentValues v = new ContentValues();
                        // The IS NULL guard below means a stored value is never overwritten: for
                        // {"a": 35}, row a holding NULL gets 35, while a row already holding 20
                        // keeps 20. A null map value writes NULL, which changes nothing.
                        v.put("off_road_percentage", e.getValue());
                        db.update(TABLE_FILES, v,
                                "server_id = ? AND off_road_percentage IS NULL",
                                new String[]{e.getKey()});
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            logDbError("setUnpavedAndPrefill", e);
        }
    }

    // ===== Targeted show_on_map setter =====

    /**
     * Sets show_on_map for the given server file ids in one transaction.
     */
    public void setShowOnMap(Collection<String> serverIds, boolean showOnMap) {
        if (serverIds == null || serverIds.isEmpty()) return;
        List<String> ids = new ArrayList<>(serverIds);
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues cv = new ContentValues();
                // Stored as 1 or 0, the values readFile and getShowOnMapCountsByFolder expect.
                cv.put("show_on_map", showOnMap ? 1 : 0);
                // Chunked to stay below SQLite's host parameter limit.
                final int BATCH = 400;
                // 1000 ids run as updates of 400, 400 and 200 inside the one transaction, so all
                // of them apply or none do.
                for (int from = 0; from < ids.size(); from += BATCH) {
                    List<String> chunk = ids.subList(from,
                            Math.min(ids.size(), from + BATCH));
                    StringBuilder ph = new StringBuilder();
                    for (int i = 0; i < chunk.size(); i++)
                        ph.append(i == 0 ? "?" : ",?");
                    db.update(TABLE_FILES, cv, "server_id IN (" + ph + ")",
                            chunk.toArray(new String[0]));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            logDbError("setShowOnMap", e);
        }
    }

    // ===== Mappers =====

    public static String placeholders(int count) {
        // Builds "?,?,?" for 3; 0 gives an empty string, and the callers here only pass non-empty
        // chunks.
        StringBuilder out = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) out.append(i == 0 ? "?" : ",?");
        return out.toString();
    }

    public static String escapeLike(String q) {
        // Backslashes are doubled first so the escapes added for % and _ are not doubled again:
        // "a_b%" becomes "a\_b\%". The result is only correct with ESCAPE '\' in the query.
        return q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Needs a cursor over every column, as from a query with a null projection:
     * getColumnIndexOrThrow throws for any missing column, so narrow projections such as the one
     * in getMirrorRows cannot be read this way.
     */
    public final GpxShare readFile(Cursor c) {
        GpxShare s = new GpxShare();
        s.setHubId(readString(c, "server_id"));
        s.setFolderId(readString(c, "folder_id"));
        s.setTitle(readString(c, "title"));
        s.setDescription(readString(c, "description"));
        s.setWarnings(readString(c, "warnings"));
        s.setDistanceKm(c.getDouble(c.getColumnIndexOrThrow("distance_km")));
        s.setTracksCount(c.getInt(c.getColumnIndexOrThrow("tracks_count")));
        s.setRoutesCount(c.getInt(c.getColumnIndexOrThrow("routes_count")));
        s.setWaypointsCount(c.getInt(c.getColumnIndexOrThrow("waypoints_count")));
        s.setColor(readString(c, "color"));
        s.setDifficulty(readString(c, "difficulty"));
        s.setThumbnail(readString(c, "thumbnail"));
        // Column index i fills image slot i + 1.
        for (int i = 0; i < imageUrlColumns.length; i++)
            s.setImageUrl(i + 1, readString(c, imageUrlColumns[i]));

        s.setRouteSketch(readString(c, "route_sketch"));
        int idxPct = c.getColumnIndexOrThrow("unpaved_pct");
        int idxKm = c.getColumnIndexOrThrow("unpaved_km");
        int idxMatched = c.getColumnIndexOrThrow("unpaved_matched_km");
        // Each NULL unpaved column becomes -1, the unknown value putUnpavedValues turns back into
        // NULL.
        s.setUnpavedStats(
                c.isNull(idxPct) ? -1 : c.getInt(idxPct),
                c.isNull(idxKm) ? -1 : c.getDouble(idxKm),
                c.isNull(idxMatched) ? -1 : c.getDouble(idxMatched));
        int idxCount = c.getColumnIndexOrThrow("attachment_count");
        int idxPins = c.getColumnIndexOrThrow("photo_pins");
        // Pin counts are set only when attachment_count is stored, leaving the share with no
        // attachment info otherwise; a NULL photo_pins then becomes 0.
        if (!c.isNull(idxCount))
            s.setPinCounts(c.getInt(idxCount),
                    c.isNull(idxPins) ? 0
                            : c.getInt(idxPins));
        s.setTags(readString(c, "tags"));
        s.setContinent(readString(c, "continent"));
        s.setCountry(readString(c, "country"));
        s.setRegion(readString(c, "region"));

        // The list is stored joined with ", " by fileToValues; splitting on commas and trimming
        // restores it, so "Bike, 4x4" gives [Bike, 4x4]. Empty pieces are dropped, and a NULL or
        // empty column leaves the vehicle list unset.
        String vehicleList = readString(c, "vehicles");
        if (vehicleList != null && !vehicleList.isEmpty()) {
            List<String> vehicles = new ArrayList<>();
            for (String it : vehicleList.split(",")) {
                String vt = it.trim();
                if (!vt.isEmpty()) vehicles.add(vt);
            }
            s.setVehicles(vehicles);
        }
        s.setVehicleRidden(readString(c, "vehicle_ridden"));
        String rawMax = readString(c, "vehicle_max");
        // Must run after setVehicles above: when vehicle_max is NULL the value is derived from the
        // vehicle list by VehicleTypes.highestType.
        s.setVehicleMax(rawMax != null ? rawMax : VehicleTypes.highestType(s.getVehicles()));
        String bestTimeList = readString(c, "best_time");
        if (bestTimeList != null && !bestTimeList.isEmpty()) {
            List<String> bestTime = new ArrayList<>();
            for (String it : bestTimeList.split(",")) {
                String bt = it.trim();
                if (!bt.isEmpty()) bestTime.add(bt);
            }
            s.setBestTimes(bestTime);
        }
        // Flags are stored as 1 or 0; only 1 reads as true.
        s.setPublic(c.getInt(c.getColumnIndexOrThrow("is_public")) == 1);
        s.setApproved(c.getInt(c.getColumnIndexOrThrow("is_approved")) == 1);
        s.setCommunity(c.getInt(c.getColumnIndexOrThrow("is_community")) == 1);
        s.setAllowDownload(c.getInt(c.getColumnIndexOrThrow("allow_download")) == 1);
        s.setAllowIndex(c.getInt(c.getColumnIndexOrThrow("allow_index")) == 1);
        s.setShowOnMap(c.getInt(c.getColumnIndexOrThrow("show_on_map")) == 1);
        s.setFirstPointLat(c.getDouble(c.getColumnIndexOrThrow("first_point_lat")));
        s.setFirstPointLon(c.getDouble(c.getColumnIndexOrThrow("first_point_lon")));
        s.setOwnerId(readString(c, "owner_id"));
        s.setYoutubeUrl(readString(c, "youtube"));
        // getColumnIndex instead of the throwing variant, so a cursor without the youtubes column
        // is still readable; the stored JSON is parsed by HubListUtils.
        int youtubesIdx = c.getColumnIndex("youtubes");
        if (youtubesIdx >= 0 && !c.isNull(youtubesIdx)) {
            s.setYoutubeUrls(HubListUtils.parseJsonStringList(c.getString(youtubesIdx)));
        }
        int offRoadIndex = c.getColumnIndexOrThrow("off_road_percentage");
        // NULL means unknown and becomes -1, which fileToValues writes back as NULL.
        s.setOffRoadPercentage(c.isNull(offRoadIndex) ? -1 : c.getInt(offRoadIndex));
        s.setCreatedAt(readString(c, "created_at"));
        s.setUpdatedAt(readString(c, "updated_at"));
        s.setSignatureTrackId(readString(c, "signature_track_id"));
        return s;
    }

    public final String readString(Cursor c, String column) {
        int idx = c.getColumnIndexOrThrow(column);
        // Returns null for SQL NULL; a missing column throws IllegalArgumentException instead.
        return c.isNull(idx) ? null : c.getString(idx);
    }

    public final HubFolder readFolder(Cursor c) {
        HubFolder f = new HubFolder();
        // A NULL server_id leaves the id as HubFolder sets it by default; a non-numeric one
        // becomes 0.
        String serverId = readString(c, "server_id");
        if (serverId != null) {
            try {
                f.setId(Integer.parseInt(serverId));
            } catch (NumberFormatException ignored) {
                f.setId(0);
            }
        }
        f.setName(readString(c, "name"));
        String parentId = readString(c, "parent_id");
        if (parentId != null) {
            try {
                f.setParentId(Integer.parseInt(parentId));
            } catch (NumberFormatException ignored) {
                // A parent_id that is not a number is read as null, so the folder appears at top
                // level.
                f.setParentId(null);
            }
        } else {
            f.setParentId(null);
        }
        f.setFolderCount(c.getInt(c.getColumnIndexOrThrow("folder_count")));
        f.setFileCount(c.getInt(c.getColumnIndexOrThrow("file_count")));
        f.setIcon(readString(c, "icon"));
        // Tolerates a cursor without attachment_count; NULL or missing leaves the HubFolder value
        // unset.
        int attachmentIdx = c.getColumnIndex("attachment_count");
        if (attachmentIdx >= 0 && !c.isNull(attachmentIdx))
            f.setAttachmentCount(c.getInt(attachmentIdx));
        return f;
    }

    /**
     * Builds every file column except the two sync timestamps, which upsert adds; server_id and
     * folder_id are copied exactly as given.
     */
    public final ContentValues fileToValues(GpxShare s) {
        ContentValues values = new ContentValues();
        values.put("server_id", s.getHubId());
        values.put("folder_id", s.getFolderId());
        values.put("title", s.getTitle());
        values.put("description", s.getDescription());
        values.put("warnings", s.getWarnings());
        values.put("distance_km", s.getDistanceKm());
        values.put("tracks_count", s.getTracksCount());
        values.put("routes_count", s.getRoutesCount());
        values.put("waypoints_count", s.getWaypointsCount());
        values.put("color", s.getColor());
        values.put("difficulty", s.getDifficulty());
        values.put("thumbnail", s.getThumbnail());
        // Only the image slots the share reports are written, so the others keep their stored
        // values on update.
        putImageUrls(values, s);
        values.put("route_sketch", s.getRouteSketch());
        putUnpavedValues(values, s);
        // Adds nothing when the share has no attachment info, so an update keeps the stored counts
        // and an insert leaves them NULL.
        putAttachmentValues(values, s);

        values.put("tags", s.getTags());
        values.put("continent", s.getContinent());
        values.put("country", s.getCountry());
        values.put("region", s.getRegion());
        List<String> vehicles = s.getVehicles();
        // Joined with ", " so readFile can split the list on commas and trim it; an empty list is
        // stored as NULL rather than "".
        if (vehicles != null && !s.getVehicles().isEmpty()) {
            StringBuilder vehicleList = new StringBuilder();
            for (int i = 0; i < s.getVehicles().size(); i++) {
                if (i > 0) vehicleList.append(", ");
                vehicleList.append(s.getVehicles().get(i));
            }
            values.put("vehicles", vehicleList.toString());
        } else {
            values.putNull("vehicles");
        }
        values.put("vehicle_ridden", s.getVehicleRiddenType());
        values.put("vehicle_max", s.getVehicleMaxType());
        if (s.getBestTimes() != null && !s.getBestTimes().isEmpty()) {
            StringBuilder bestTimeList = new StringBuilder();
            for (int i = 0; i < s.getBestTimes().size(); i++) {
                if (i > 0) bestTimeList.append(", ");
                bestTimeList.append(s.getBestTimes().get(i));
            }
            values.put("best_time", bestTimeList.toString());
        } else {
            values.putNull("best_time");
        }
        values.put("is_public", s.isPublic() ? 1 : 0);
        values.put("is_approved", s.isApproved() ? 1 : 0);
        values.put("is_community", s.isCommunity() ? 1 : 0);
        values.put("allow_download", s.isAllowDownload() ? 1 : 0);
        values.put("allow_index", s.isAllowIndex() ? 1 : 0);
        values.put("show_on_map", s.isShowOnMap() ? 1 : 0);
        values.put("first_point_lat", s.getFirstPointLat());
        values.put("first_point_lon", s.getFirstPointLon());
        values.put("owner_id", s.getOwnerId());
        values.put("youtube", s.getYoutubeUrl());
        // A null JSON result stores NULL, which readFile skips instead of parsing.
        String youtubesJson = HubListUtils.toJsonArray(s.getYoutubeUrls());
        if (youtubesJson == null) values.putNull("youtubes");
        else values.put("youtubes", youtubesJson);
        // Unknown becomes NULL; on update this replaces any value that setUnpavedAndPrefill filled
        // in earlier.
        if (s.hasOffRoadPercentage())
            values.put("off_road_percentage", s.getOffRoadPercentage());
        else
            values.putNull("off_road_percentage");
        values.put("created_at", s.getCreatedAt());
        values.put("updated_at", s.getUpdatedAt());
        values.put("signature_track_id", s.getSignatureTrackId());
        return values;
    }

    public static void putImageUrls(ContentValues v, GpxShare s) {
        // Bounded by both the share's slot count and the six columns, so neither side is indexed
        // out of range.
        int imgCount = Math.min(s.getImageSlots(), imageUrlColumns.length);
        for (int i = 0; i < imgCount; i++) v.put(imageUrlColumns[i], s.getImageUrl(i + 1));
    }

    public static void putUnpavedValues(ContentValues v, GpxShare s) {
        // The percentage and matched distance use the share's has* checks, while the distance uses
        // >= 0; a negative distance is stored as NULL.
        if (s.hasUnpavedPct()) v.put("unpaved_pct", s.getUnpavedPct());
        else v.putNull("unpaved_pct");
        if (s.getUnpavedKm() >= 0) v.put("unpaved_km", s.getUnpavedKm());
        else v.putNull("unpaved_km");
        if (s.hasUnpavedMatched()) v.put("unpaved_matched_km", s.getUnpavedMatchedKm());
        else v.putNull("unpaved_matched_km");
    }

    public static void putAttachmentValues(ContentValues v, GpxShare s) {
        // A share without attachment info leaves the values untouched, so callers can tell
        // "unknown" from a real count of 0.
        if (!s.hasAttachments()) return;
        v.put("attachment_count", s.getAttachmentCount());
        v.put("photo_pins", s.getPhotoPins());
    }

    public final ContentValues folderToValues(HubFolder f) {
        ContentValues values = new ContentValues();
        // The id is stored as text, so a local folder's negative id becomes "-5" here.
        values.put("server_id", String.valueOf(f.getId()));
        values.put("name", f.getName());
        if (f.getParentId() != null) {
            values.put("parent_id", String.valueOf(f.getParentId()));
        } else {
            values.putNull("parent_id");
        }
        values.put("folder_count", f.getFolderCount());
        values.put("file_count", f.getFileCount());
        values.put("icon", f.getIcon());
        // Written on every folder upsert, unlike the file columns, so a server folder always
        // replaces the stored count.
        values.put("attachment_count", f.getAttachmentCount());
        return values;
    }
}
