/*
 * Keeps three local SQLite tables for rider reports: a queue of report bodies waiting to be sent,
 * the server ids of the rider's own reports, and the last JSON fetched per tile. Callers enqueue
 * into the outbox, read it oldest first, then either delete an item or record a failed attempt,
 * which bumps its counter and stores the error. The mine and tiles tables are upserted by key, so
 * a repeated id or tile replaces the old row. purgeExpired drops rows older than each table's
 * time-to-live, measured against the caller's clock.
 */
package com.renvaren.dmdplayground.riderreports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local SQLite persistence for the rider-reports feature:
 *  - outbox : queued report bodies with their attempt count and last error
 *  - mine   : server_ids of my own reports
 *  - tiles  : last fetched JSON per tile
 */
public final class RiderReportsDb extends SQLiteOpenHelper {

    /**
     * Values are in milliseconds and purgeExpired subtracts them from nowMs; with nowMs =
     * 1,000,000,000,000 the outbox cutoff is 1,000,000,000,000 - 604,800,000 = 999,395,200,000.
     */
    public static final long REPORT_TTL_MS = 7L * 24 * 60 * 60 * 1000;   // 7 days
    public static final long MINE_TTL_MS   = 30L * 24 * 60 * 60 * 1000;  // 30 days
    public static final long TILE_TTL_MS   = 72L * 60 * 60 * 1000;       // 72 hours

    public RiderReportsDb(Context ctx) {
        // The application context keeps the helper from holding a shorter-lived context; on first
        // open onCreate builds the schema at version 1.
        super(ctx.getApplicationContext(), "rider_reports.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // attempts defaults to 0 and last_error stays null, so enqueueOutbox sets neither; only
        // recordAttemptFailure changes them.
        db.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " kind TEXT NOT NULL, body TEXT NOT NULL,"
                + " created_ms INTEGER NOT NULL, attempts INTEGER NOT NULL DEFAULT 0,"
                + " last_error TEXT)");
        db.execSQL("CREATE TABLE mine (server_id TEXT PRIMARY KEY, client_uuid TEXT,"
                + " type TEXT, created_ms INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE tiles (tile TEXT PRIMARY KEY, json TEXT NOT NULL,"
                + " fetched_ms INTEGER NOT NULL)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { /* v1 only */ }

    // ---------- outbox ----------
    public static final class OutboxItem {
        public final long id; public final String kind, body; public final long createdMs; public final int attempts;
        public OutboxItem(long id, String kind, String body, long createdMs, int attempts) {
            this.id = id; this.kind = kind; this.body = body; this.createdMs = createdMs; this.attempts = attempts;
        }
    }

    public long enqueueOutbox(String kind, String body, long nowMs) {
        ContentValues cv = new ContentValues();
        cv.put("kind", kind); cv.put("body", body); cv.put("created_ms", nowMs);
        // Returns the new row id, which later deleteOutbox and recordAttemptFailure calls use, or
        // -1 if the insert fails.
        return getWritableDatabase().insert("outbox", null, cv);
    }

    public List<OutboxItem> getOutbox() {
        List<OutboxItem> out = new ArrayList<>();
        // Sorting by the autoincrement id yields items in enqueue order; cursor indexes below
        // follow this column array, and try-with-resources closes the cursor even if reading
        // throws.
        try (Cursor c = getReadableDatabase().query("outbox", new String[]{"id","kind","body","created_ms","attempts"},
                null, null, null, null, "id ASC")) {
            while (c.moveToNext())
                out.add(new OutboxItem(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4)));
        }
        return out;
    }

    public boolean deleteOutbox(long id) {
        // True only when a row was removed, so deleting an id twice returns false the second time.
        return getWritableDatabase().delete("outbox", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public void recordAttemptFailure(long id, String error) {
        // The increment runs inside SQL, so no read is needed first; an id with no row updates
        // nothing.
        getWritableDatabase().execSQL("UPDATE outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?",
                new Object[]{error, id});
    }

    // ---------- mine ----------
    public void insertMine(String serverId, String clientUuid, String type, long createdMs) {
        ContentValues cv = new ContentValues();
        cv.put("server_id", serverId); cv.put("client_uuid", clientUuid);
        cv.put("type", type); cv.put("created_ms", createdMs);
        // A repeated server_id overwrites the row, including created_ms, which restarts its
        // expiry.
        getWritableDatabase().insertWithOnConflict("mine", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Map<String, Long> getMineTimestamps() {
        Map<String, Long> out = new HashMap<>();
        // Maps server_id to created_ms; an empty table gives an empty map.
        try (Cursor c = getReadableDatabase().query("mine", new String[]{"server_id","created_ms"}, null, null, null, null, null)) {
            while (c.moveToNext()) out.put(c.getString(0), c.getLong(1));
        }
        return out;
    }

    public void deleteMine(String serverId) {
        getWritableDatabase().delete("mine", "server_id = ?", new String[]{serverId});
    }

    // ---------- tiles ----------
    /** @return Object[]{json (String), fetchedMs (Long)} or null. */
    public Object[] getCachedTile(String tile) {
        try (Cursor c = getReadableDatabase().query("tiles", new String[]{"json","fetched_ms"}, "tile = ?",
                new String[]{tile}, null, null, null)) {
            // tile is the primary key, so at most one row matches; the Object[] elements must be
            // cast by the caller, and a miss returns null.
            if (c.moveToFirst()) return new Object[]{ c.getString(0), c.getLong(1) };
        }
        return null;
    }

    public void putTile(String tile, String json, long fetchedMs) {
        ContentValues cv = new ContentValues();
        cv.put("tile", tile); cv.put("json", json); cv.put("fetched_ms", fetchedMs);
        getWritableDatabase().insertWithOnConflict("tiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------- housekeeping ----------
    public void purgeExpired(long nowMs) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("outbox", "created_ms < ?", new String[]{String.valueOf(nowMs - REPORT_TTL_MS)});
        db.delete("mine",   "created_ms < ?", new String[]{String.valueOf(nowMs - MINE_TTL_MS)});
        // Strict less-than keeps any row whose timestamp equals the cutoff exactly.
        db.delete("tiles",  "fetched_ms < ?", new String[]{String.valueOf(nowMs - TILE_TTL_MS)});
    }
}
