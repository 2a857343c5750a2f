/*
 * Keeps the improve-map data in one SQLite database with three tables: fixes, their recorded
 * segment points, and a time-stamped trail of positions. One process-wide helper is obtained
 * through get(). onCreate builds the current schema, while onUpgrade adds any missing columns step
 * by step so that older databases reach the same shape. Fix rows are mapped to and from ImproveFix
 * by values() and read(), which store NaN doubles as SQL NULL and read NULL back as NaN, and every
 * fix query goes through query(). prune() ages out trail points and finished or sent fixes, then
 * removes segment points whose fix row is gone.
 */
package com.renvaren.dmdplayground.osm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** SQLite store for the improve-map mode: the fix queue (one "fixes" table), per-fix recorded
 *  segment points ("segment" table) and the rolling breadcrumb trail (separate "trail" table). */
public final class ImproveStore extends SQLiteOpenHelper {

    /** Finished fixes (already / dropped / undone) are kept this long before pruning. */
    public static final long RESULTS_KEEP_MS = 30L * 24L * 60L * 60L * 1000L;
    /** Sent fixes are kept this long before pruning. */
    public static final long SENT_KEEP_MS = 365L * 24L * 60L * 60L * 1000L;
    /** Trail points are kept this long before pruning. */
    public static final long TRAIL_KEEP_MS = 7L * 24L * 60L * 60L * 1000L;

    private static final String DB_NAME = "improve_map.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each bump
     * needs a matching guarded block there and the same columns added to onCreate.
     */
    private static final int DB_VERSION = 7;

    private static final String T_FIXES = "fixes";
    private static final String T_TRAIL = "trail";

    /**
     * Volatile so the double-checked read in get() sees a fully constructed helper from any
     * thread.
     */
    private static volatile ImproveStore instance;

    public static ImproveStore get(Context context) {
        ImproveStore s = instance;
        if (s == null) {
            synchronized (ImproveStore.class) {
                s = instance;
                // The second null check inside the lock stops two racing threads from both
                // constructing a helper. The application context is kept because an Activity
                // context would outlive its screen through this static field.
                if (s == null) instance = s = new ImproveStore(context.getApplicationContext());
            }
        }
        return s;
    }

    private ImproveStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only for a fresh install, and then onUpgrade never runs. Every column that a migration
     * adds must therefore also appear in this CREATE TABLE, or read() will throw on the missing
     * column.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T_FIXES + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "created_ms INTEGER NOT NULL,"
                + "source TEXT NOT NULL,"
                + "lat REAL NOT NULL, lon REAL NOT NULL,"
                + "accuracy_m REAL, bearing_deg REAL, speed_kmh REAL,"
                + "map_highway TEXT, map_name TEXT, map_ref TEXT,"
                + "map_surface TEXT, map_tracktype TEXT, map_smoothness TEXT,"
                + "tag_key TEXT NOT NULL, tag_value TEXT NOT NULL,"
                + "status TEXT NOT NULL, reason TEXT, confirmed INTEGER NOT NULL DEFAULT 0,"
                + "way_id INTEGER, way_version INTEGER, way_highway TEXT, way_name TEXT,"
                + "way_length_m REAL, covered_m REAL, osm_value_before TEXT,"
                + "changeset_id INTEGER, sent_ms INTEGER, server TEXT, message TEXT,"
                + "note_id INTEGER,"
                + "length_m REAL, end_lat REAL, end_lon REAL, trace_id INTEGER,"
                + "node_id INTEGER, node_version INTEGER, node_created INTEGER NOT NULL DEFAULT 0,"
                + "node_ways TEXT, point_how TEXT, as_note INTEGER NOT NULL DEFAULT 0,"
                + "span_from_lat REAL, span_from_lon REAL, span_to_lat REAL, span_to_lon REAL,"
                + "only_ridden INTEGER NOT NULL DEFAULT 0,"
                + "reply_user TEXT, reply_text TEXT, reply_ms INTEGER,"
                + "reply_closed INTEGER NOT NULL DEFAULT 0, replies_checked_ms INTEGER,"
                + "suggested INTEGER NOT NULL DEFAULT 0)");
        // Indexed on status because every fix query and count filters by status.
        db.execSQL("CREATE INDEX " + T_FIXES + "_status ON " + T_FIXES + "(status)");

        db.execSQL("CREATE TABLE " + T_TRAIL + " ("
                + "t INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL)");
        // The index on t serves the range scan in trail() and the age cut in prune().
        db.execSQL("CREATE INDEX " + T_TRAIL + "_t ON " + T_TRAIL + "(t)");
        createSegment(db);
    }

    /** Additive migrations, one block per version, each guarded — so any install back to v1 upgrades
     *  forward preserving the queue. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are not exclusive. A database at version 3 skips the first two blocks and
        // runs those for 4, 5, 6 and 7 in order, so each version's additions land exactly once.
        if (oldVersion < 2) addColumn(db, "note_id", "INTEGER");
        if (oldVersion < 3) {
            addColumn(db, "length_m", "REAL");
            addColumn(db, "end_lat", "REAL");
            addColumn(db, "end_lon", "REAL");
            addColumn(db, "trace_id", "INTEGER");
            // The segment table arrived with version 3. createSegment uses IF NOT EXISTS, so
            // running it here never clashes with a table that is already present.
            createSegment(db);
        }
        if (oldVersion < 4) {
            addColumn(db, "node_id", "INTEGER");
            addColumn(db, "node_version", "INTEGER");
            addColumn(db, "node_created", "INTEGER NOT NULL DEFAULT 0");
            addColumn(db, "node_ways", "TEXT");
            addColumn(db, "point_how", "TEXT");
            addColumn(db, "as_note", "INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5) {
            addColumn(db, "span_from_lat", "REAL");
            addColumn(db, "span_from_lon", "REAL");
            addColumn(db, "span_to_lat", "REAL");
            addColumn(db, "span_to_lon", "REAL");
            addColumn(db, "only_ridden", "INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 6) {
            addColumn(db, "reply_user", "TEXT");
            addColumn(db, "reply_text", "TEXT");
            addColumn(db, "reply_ms", "INTEGER");
            addColumn(db, "reply_closed", "INTEGER NOT NULL DEFAULT 0");
            addColumn(db, "replies_checked_ms", "INTEGER");
        }
        if (oldVersion < 7) addColumn(db, "suggested", "INTEGER NOT NULL DEFAULT 0");
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. Overriding it lets an older build open a
     * newer database, and the extra columns are simply left unused.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades leave the database as it is.
    }

    /** ALTER TABLE ... ADD COLUMN only if absent, so an interrupted upgrade (or one that re-runs on
     *  an already-migrated table) can never throw "duplicate column". */
    private static void addColumn(SQLiteDatabase db, String name, String type) {
        boolean exists = false;
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + T_FIXES + ")", null)) {
            int ix = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                if (name.equals(c.getString(ix))) {
                    exists = true;
                    break;
                }
            }
        }
        // Name and type are concatenated into the SQL, so they come only from the literals in
        // onUpgrade.
        if (!exists) db.execSQL("ALTER TABLE " + T_FIXES + " ADD COLUMN " + name + " " + type);
    }

    private static void createSegment(SQLiteDatabase db) {
        // The table name is written literally here and in T_SEGMENT, so both must change together.
        db.execSQL("CREATE TABLE IF NOT EXISTS segment ("
                + "fix_id INTEGER NOT NULL, seq INTEGER NOT NULL,"
                + "t INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL,"
                + "ele REAL, acc REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS segment_fix ON segment(fix_id, seq)");
    }

    // ---- Fixes ----

    public long insert(ImproveFix f) {
        // values() leaves out id, so AUTOINCREMENT assigns it and the new id is written back into
        // the fix. SQLiteDatabase.insert returns -1 when the insert fails, and that value is
        // stored too.
        f.id = getWritableDatabase().insert(T_FIXES, null, values(f));
        return f.id;
    }

    public void update(ImproveFix f) {
        // Every column is rewritten from the fix object, so any field left unset on f overwrites
        // what was stored.
        getWritableDatabase().update(T_FIXES, values(f), "id = ?", new String[]{String.valueOf(f.id)});
    }

    public void delete(long id) {
        String[] arg = new String[]{String.valueOf(id)};
        getWritableDatabase().delete(T_FIXES, "id = ?", arg);
        // The fix's segment points go as well, since they have no other owner. prune() also sweeps
        // any segment rows left without a fix.
        getWritableDatabase().delete(T_SEGMENT, "fix_id = ?", arg);
    }

    public ImproveFix get(long id) {
        List<ImproveFix> rows = query("id = ?", new String[]{String.valueOf(id)}, null);
        // Null when no row has this id.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<ImproveFix> recording() {
        return query("status = ?", new String[]{"recording"}, "created_ms ASC");
    }

    /** The send queue: saved fixes plus confirmed held ones, oldest first. */
    public List<ImproveFix> pending() {
        // A held fix moves from held() into this queue once confirmed is 1. countPending must keep
        // the same WHERE clause so the count matches this list.
        return query("status = ? OR (status = ? AND confirmed = 1)",
                new String[]{"saved", "held"},
                "created_ms ASC");
    }

    /** Held fixes not yet confirmed, oldest first. */
    public List<ImproveFix> held() {
        return query("status = ? AND confirmed = 0", new String[]{"held"},
                "created_ms ASC");
    }

    public List<ImproveFix> recent(int limit) {
        List<ImproveFix> all = query("status != ?", new String[]{"recording"},
                "created_ms DESC");
        // The cap is applied in memory after every non-recording row is read. The sub-list is
        // copied so the result does not depend on the full list, and limit must not be negative.
        return all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
    }

    public List<ImproveFix> sentSince(long minSentMs) {
        // The cut is inclusive: a row whose sent_ms equals minSentMs is returned.
        return query("status = ? AND sent_ms >= ?", new String[]{"sent", String.valueOf(minSentMs)},
                "sent_ms DESC");
    }

    /** Sent rows with a note or changeset that were not checked for replies since checkedBeforeMs,
     *  newest first, capped to limit. */
    public List<ImproveFix> repliesToCheck(long minSentMs, long checkedBeforeMs, int limit) {
        // A NULL note_id or changeset_id makes its comparison false, so only rows with a positive
        // id qualify. A NULL replies_checked_ms means the row has never been checked, and it is
        // always included.
        List<ImproveFix> all = query("status = ? AND sent_ms >= ? AND (note_id > 0 OR changeset_id > 0) "
                        + "AND (replies_checked_ms IS NULL OR replies_checked_ms < ?)",
                new String[]{"sent", String.valueOf(minSentMs), String.valueOf(checkedBeforeMs)},
                "sent_ms DESC");
        return all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
    }

    /** Sent/saved/held rows inside a box of radiusM around the given point, newest first. */
    public List<ImproveFix> answersNear(double lat, double lon, double radiusM) {
        // The half-span in latitude is the radius divided by 111,320. For example, 1000 m gives
        // about 0.008983.
        double latSpan = radiusM / 111_320.0;
        // The longitude span widens by 1/cos(lat), so 0.008983 becomes about 0.017966 at 60°. The
        // floor of 0.01 caps the widening at 100 times near the poles, where cos approaches zero.
        double lonSpan = latSpan / Math.max(0.01, Math.cos(Math.toRadians(lat)));
        // The filter is a rectangle, not a circle, so rows near the corners can lie up to about
        // 1.41 times radiusM away.
        return query("status IN (?, ?, ?) AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
                new String[]{"sent", "saved", "held",
                        String.valueOf(lat - latSpan), String.valueOf(lat + latSpan),
                        String.valueOf(lon - lonSpan), String.valueOf(lon + lonSpan)},
                "created_ms DESC");
    }

    public int countPending() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + T_FIXES + " WHERE status = ? OR (status = ? AND confirmed = 1)",
                new String[]{"saved", "held"})) {
            // COUNT(*) always returns one row; the 0 fallback only covers an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Held fixes not yet confirmed; confirmed holds are counted by countPending. */
    public int countHeld() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + T_FIXES + " WHERE status = ? AND confirmed = 0",
                new String[]{"held"})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // ---- Trail ----

    public void addTrailPoint(long t, double lat, double lon) {
        ContentValues v = new ContentValues(3);
        v.put("t", t);
        v.put("lat", lat);
        v.put("lon", lon);
        // Points are stored in call order with no check for duplicate times.
        getWritableDatabase().insert(T_TRAIL, null, v);
    }

    /** Trail points in [fromMs, toMs] ascending, as {lat,lon}. */
    public List<double[]> trail(long fromMs, long toMs) {
        List<double[]> out = new ArrayList<>();
        // Both bounds are inclusive. Ordering by t makes the returned list follow the trail in
        // time.
        try (Cursor c = getReadableDatabase().query(T_TRAIL, new String[]{"lat", "lon"},
                "t >= ? AND t <= ?", new String[]{String.valueOf(fromMs), String.valueOf(toMs)},
                null, null, "t ASC")) {
            while (c.moveToNext()) out.add(new double[]{c.getDouble(0), c.getDouble(1)});
        }
        return out;
    }

    /** Drops trail points older than TRAIL_KEEP_MS, finished fixes (already / dropped / undone) older
     *  than RESULTS_KEEP_MS, sent fixes older than SENT_KEEP_MS, and segment points whose fix no
     *  longer exists. */
    public void prune(long nowMs) {
        SQLiteDatabase db = getWritableDatabase();
        // Each cutoff is nowMs minus its keep period. With TRAIL_KEEP_MS, a point with t exactly
        // seven days before nowMs survives because the test is strictly less than.
        db.delete(T_TRAIL, "t < ?", new String[]{String.valueOf(nowMs - TRAIL_KEEP_MS)});
        db.delete(T_FIXES, "status IN (?, ?, ?) AND created_ms < ?",
                new String[]{"already", "dropped",
                        "undone", String.valueOf(nowMs - RESULTS_KEEP_MS)});
        // Age is measured from created_ms, not sent_ms, so a fix created long before it was sent
        // is pruned earlier.
        db.delete(T_FIXES, "status = ? AND created_ms < ?",
                new String[]{"sent", String.valueOf(nowMs - SENT_KEEP_MS)});
        // Runs after the fix deletions so that segments of fixes pruned in this same call are
        // removed at once.
        db.delete(T_SEGMENT, "fix_id NOT IN (SELECT id FROM " + T_FIXES + ")", null);
    }

    // ---- Segment ----

    private static final String T_SEGMENT = "segment";

    /**
     * The caller passes startSeq to append after points already stored. For example, startSeq 10
     * with three points writes seq 10, 11 and 12.
     */
    public void addSegmentPoints(long fixId, int startSeq, List<MissingTrack.Point> points) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the batch all-or-nothing and avoids a separate commit for each
        // point.
        db.beginTransaction();
        try {
            int seq = startSeq;
            for (MissingTrack.Point p : points) {
                ContentValues v = new ContentValues(7);
                v.put("fix_id", fixId);
                v.put("seq", seq++);
                v.put("t", p.t);
                v.put("lat", p.lat);
                v.put("lon", p.lon);
                // NaN elevation or accuracy is stored as NULL, which segment() turns back into
                // NaN.
                putDouble(v, "ele", p.ele);
                putDouble(v, "acc", p.acc);
                db.insert(T_SEGMENT, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** A fix's recorded segment points in sequence order; NULL elevation/accuracy read as NaN. */
    public List<MissingTrack.Point> segment(long fixId) {
        List<MissingTrack.Point> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(T_SEGMENT,
                new String[]{"t", "lat", "lon", "ele", "acc"}, "fix_id = ?",
                new String[]{String.valueOf(fixId)}, null, null, "seq ASC")) {
            while (c.moveToNext()) {
                // The indices 0 to 4 follow the projection order t, lat, lon, ele, acc.
                out.add(new MissingTrack.Point(c.getLong(0), c.getDouble(1), c.getDouble(2),
                        c.isNull(3) ? Double.NaN : c.getDouble(3),
                        c.isNull(4) ? Double.NaN : c.getDouble(4)));
            }
        }
        return out;
    }

    // ---- Rows ----

    /** Wipes the whole breadcrumb trail. The fix queue is untouched. */
    public void clearTrail() {
        getWritableDatabase().delete(T_TRAIL, null, null);
    }

    private List<ImproveFix> query(String where, String[] args, String order) {
        List<ImproveFix> out = new ArrayList<>();
        // The null projection selects every column, which read() needs because it looks up each
        // column by name and throws if one is absent.
        try (Cursor c = getReadableDatabase().query(T_FIXES, null, where, args, null, null, order)) {
            while (c.moveToNext()) out.add(read(c));
        }
        return out;
    }

    private static ContentValues values(ImproveFix f) {
        // The capacity is a sizing hint only; the map grows if more keys are put.
        ContentValues v = new ContentValues(48);
        v.put("created_ms", f.createdMs);
        v.put("source", f.source);
        v.put("lat", f.lat);
        v.put("lon", f.lon);
        putDouble(v, "accuracy_m", f.accuracyM);
        putDouble(v, "bearing_deg", f.bearingDeg);
        putDouble(v, "speed_kmh", f.speedKmh);
        v.put("map_highway", f.mapHighway);
        v.put("map_name", f.mapName);
        v.put("map_ref", f.mapRef);
        v.put("map_surface", f.mapSurface);
        v.put("map_tracktype", f.mapTracktype);
        v.put("map_smoothness", f.mapSmoothness);
        v.put("tag_key", f.key);
        v.put("tag_value", f.value);
        v.put("status", f.status);
        v.put("reason", f.reason);
        // Booleans are stored as 0 or 1 to match the INTEGER NOT NULL DEFAULT 0 columns, and
        // read() treats any non-zero value as true.
        v.put("confirmed", f.confirmed ? 1 : 0);
        v.put("way_id", f.wayId);
        v.put("way_version", f.wayVersion);
        v.put("way_highway", f.wayHighway);
        v.put("way_name", f.wayName);
        putDouble(v, "way_length_m", f.wayLengthM);
        putDouble(v, "covered_m", f.coveredM);
        v.put("osm_value_before", f.osmValueBefore);
        v.put("changeset_id", f.changesetId);
        v.put("note_id", f.noteId);
        putDouble(v, "length_m", f.lengthM);
        putDouble(v, "end_lat", f.endLat);
        putDouble(v, "end_lon", f.endLon);
        v.put("trace_id", f.traceId);
        v.put("node_id", f.nodeId);
        v.put("node_version", f.nodeVersion);
        v.put("node_created", f.nodeCreated ? 1 : 0);
        v.put("node_ways", f.nodeWays);
        v.put("point_how", f.pointHow);
        v.put("as_note", f.asNote ? 1 : 0);
        putDouble(v, "span_from_lat", f.spanFromLat);
        putDouble(v, "span_from_lon", f.spanFromLon);
        putDouble(v, "span_to_lat", f.spanToLat);
        putDouble(v, "span_to_lon", f.spanToLon);
        v.put("only_ridden", f.onlyRidden ? 1 : 0);
        v.put("sent_ms", f.sentMs);
        v.put("server", f.server);
        v.put("message", f.message);
        v.put("reply_user", f.replyUser);
        v.put("reply_text", f.replyText);
        v.put("reply_ms", f.replyMs);
        v.put("reply_closed", f.replyClosed ? 1 : 0);
        v.put("replies_checked_ms", f.repliesCheckedMs);
        v.put("suggested", f.suggested ? 1 : 0);
        return v;
    }

    /**
     * NaN marks an absent value in ImproveFix; storing it as NULL lets dbl() restore it as NaN.
     */
    private static void putDouble(ContentValues v, String col, double value) {
        if (Double.isNaN(value)) v.putNull(col); else v.put(col, value);
    }

    private static ImproveFix read(Cursor c) {
        ImproveFix f = new ImproveFix();
        // Integer columns are read with getLong or getInt, so a NULL comes back as 0. Only str()
        // and dbl() keep absence as null or NaN.
        f.id = c.getLong(c.getColumnIndexOrThrow("id"));
        f.createdMs = c.getLong(c.getColumnIndexOrThrow("created_ms"));
        f.source = str(c, "source");
        f.lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
        f.lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
        f.accuracyM = dbl(c, "accuracy_m");
        f.bearingDeg = dbl(c, "bearing_deg");
        f.speedKmh = dbl(c, "speed_kmh");
        f.mapHighway = str(c, "map_highway");
        f.mapName = str(c, "map_name");
        f.mapRef = str(c, "map_ref");
        f.mapSurface = str(c, "map_surface");
        f.mapTracktype = str(c, "map_tracktype");
        f.mapSmoothness = str(c, "map_smoothness");
        f.key = str(c, "tag_key");
        f.value = str(c, "tag_value");
        f.status = str(c, "status");
        f.reason = str(c, "reason");
        f.confirmed = c.getInt(c.getColumnIndexOrThrow("confirmed")) != 0;
        f.wayId = c.getLong(c.getColumnIndexOrThrow("way_id"));
        f.wayVersion = c.getInt(c.getColumnIndexOrThrow("way_version"));
        f.wayHighway = str(c, "way_highway");
        f.wayName = str(c, "way_name");
        f.wayLengthM = dbl(c, "way_length_m");
        f.coveredM = dbl(c, "covered_m");
        f.osmValueBefore = str(c, "osm_value_before");
        f.changesetId = c.getLong(c.getColumnIndexOrThrow("changeset_id"));
        f.noteId = c.getLong(c.getColumnIndexOrThrow("note_id"));
        f.lengthM = dbl(c, "length_m");
        f.endLat = dbl(c, "end_lat");
        f.endLon = dbl(c, "end_lon");
        f.traceId = c.getLong(c.getColumnIndexOrThrow("trace_id"));
        f.nodeId = c.getLong(c.getColumnIndexOrThrow("node_id"));
        f.nodeVersion = c.getInt(c.getColumnIndexOrThrow("node_version"));
        f.nodeCreated = c.getInt(c.getColumnIndexOrThrow("node_created")) != 0;
        f.nodeWays = str(c, "node_ways");
        f.pointHow = str(c, "point_how");
        f.asNote = c.getInt(c.getColumnIndexOrThrow("as_note")) != 0;
        f.spanFromLat = dbl(c, "span_from_lat");
        f.spanFromLon = dbl(c, "span_from_lon");
        f.spanToLat = dbl(c, "span_to_lat");
        f.spanToLon = dbl(c, "span_to_lon");
        f.onlyRidden = c.getInt(c.getColumnIndexOrThrow("only_ridden")) != 0;
        f.sentMs = c.getLong(c.getColumnIndexOrThrow("sent_ms"));
        f.server = str(c, "server");
        f.message = str(c, "message");
        f.replyUser = str(c, "reply_user");
        f.replyText = str(c, "reply_text");
        f.replyMs = c.getLong(c.getColumnIndexOrThrow("reply_ms"));
        f.replyClosed = c.getInt(c.getColumnIndexOrThrow("reply_closed")) != 0;
        f.repliesCheckedMs = c.getLong(c.getColumnIndexOrThrow("replies_checked_ms"));
        f.suggested = c.getInt(c.getColumnIndexOrThrow("suggested")) != 0;
        return f;
    }

    /**
     * Returns null for SQL NULL, so optional text columns keep their absence.
     */
    private static String str(Cursor c, String col) {
        int i = c.getColumnIndexOrThrow(col);
        return c.isNull(i) ? null : c.getString(i);
    }

    /**
     * The inverse of putDouble: SQL NULL becomes NaN, so a NaN field survives a save and a load.
     */
    private static double dbl(Cursor c, String col) {
        int i = c.getColumnIndexOrThrow(col);
        return c.isNull(i) ? Double.NaN : c.getDouble(i);
    }
}
