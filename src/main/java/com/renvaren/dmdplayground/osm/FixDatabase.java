/*
 * Stores survey fixes, their raw track points and a trail of timed positions in one SQLite file,
 * shared through a single lazily built helper. onCreate builds the full version 8 schema for new
 * installs, and onUpgrade adds the later columns one by one to older files so both end with the
 * same tables. toContentValues and readFix map a SurveyRecord to and from a fixes row, storing NaN
 * doubles as NULL and reading NULL back as NaN. The list and count methods select fixes by status
 * strings, and deleteStale prunes rows by age and then removes segment rows whose fix is gone.
 */
package com.renvaren.dmdplayground.osm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** SQLite store of map fixes (`fixes`), the raw track points of each fix (`segment`)
 *  and the timestamped positions ridden (`trail`). */
public final class FixDatabase extends SQLiteOpenHelper {

    /**
     * Volatile so that a thread which reads a non-null value also sees the fully built helper,
     * which the unlocked first read in getInstance relies on.
     */
    public static volatile FixDatabase instance;

    /**
     * Raising the version number makes SQLiteOpenHelper run onUpgrade on existing files, so each
     * new column needs a step there as well as a place in onCreate.
     */
    public FixDatabase(Context context) {
        super(context, "improve_map.db", null, 8);
    }

    /**
     * Double-checked locking: the unlocked read is the fast path, and the second read under the
     * lock ensures that two threads racing on first use build only one helper. The application
     * context keeps the shared helper from holding a short-lived context such as an activity.
     */
    public static FixDatabase getInstance(Context context) {
        FixDatabase local = instance;
        if (local == null) {
            synchronized (FixDatabase.class) {
                local = instance;
                if (local == null) {
                    local = new FixDatabase(context.getApplicationContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a new database file, so it must contain every column that onUpgrade adds;
        // readFix looks up each column with getColumnIndexOrThrow and throws if any is missing.
        db.execSQL("CREATE TABLE fixes ("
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
            + "reply_closed INTEGER NOT NULL DEFAULT 0, "
            + "replies_checked_ms INTEGER,"
            + "suggested INTEGER NOT NULL DEFAULT 0,"
            + "place_type TEXT, place_tags TEXT)");
        // Most list and count queries filter on status, which this index serves.
        db.execSQL("CREATE INDEX fixes_status ON fixes(status)");
        // Trail rows have no key; getTrail and deleteStale select them by time, hence the index on
        // t.
        db.execSQL("CREATE TABLE trail "
            + "(t INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL)");
        db.execSQL("CREATE INDEX trail_t ON trail(t)");
        // Shared with the version 3 upgrade step; IF NOT EXISTS lets it run on either path without
        // failing.
        createSegmentTable(db);
    }

    public static void createSegmentTable(SQLiteDatabase db) {
        // Points of one fix are told apart and ordered by seq; the composite index serves both the
        // fix_id filter and the seq ordering in getSegment.
        db.execSQL("CREATE TABLE IF NOT EXISTS segment (fix_id INTEGER NOT NULL, "
            + "seq INTEGER NOT NULL, t INTEGER NOT NULL, lat REAL NOT NULL, "
            + "lon REAL NOT NULL, ele REAL, acc REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS segment_fix ON segment(fix_id, seq)");
    }

    /**
     * Left empty because SQLiteOpenHelper's default onDowngrade throws; with this override, a file
     * with a higher version number opens with its schema unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Steps are cumulative: a file at version 3 runs the blocks for versions below 4, 5, 6, 7 and
     * 8 in that order. addColumnIfMissing makes every step harmless to repeat.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) addColumnIfMissing(db, "note_id", "INTEGER");
        if (oldVersion < 3) {
            addColumnIfMissing(db, "length_m", "REAL");
            addColumnIfMissing(db, "end_lat", "REAL");
            addColumnIfMissing(db, "end_lon", "REAL");
            addColumnIfMissing(db, "trace_id", "INTEGER");
            createSegmentTable(db);
        }
        if (oldVersion < 4) {
            addColumnIfMissing(db, "node_id", "INTEGER");
            addColumnIfMissing(db, "node_version", "INTEGER");
            // SQLite only allows adding a NOT NULL column when it has a non-null default, so
            // existing rows get 0 here.
            addColumnIfMissing(db, "node_created", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, "node_ways", "TEXT");
            addColumnIfMissing(db, "point_how", "TEXT");
            addColumnIfMissing(db, "as_note", "INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5) {
            addColumnIfMissing(db, "span_from_lat", "REAL");
            addColumnIfMissing(db, "span_from_lon", "REAL");
            addColumnIfMissing(db, "span_to_lat", "REAL");
            addColumnIfMissing(db, "span_to_lon", "REAL");
            addColumnIfMissing(db, "only_ridden", "INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 6) {
            addColumnIfMissing(db, "reply_user", "TEXT");
            addColumnIfMissing(db, "reply_text", "TEXT");
            addColumnIfMissing(db, "reply_ms", "INTEGER");
            addColumnIfMissing(db, "reply_closed", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, "replies_checked_ms", "INTEGER");
        }
        if (oldVersion < 7) {
            addColumnIfMissing(db, "suggested", "INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 8) {
            addColumnIfMissing(db, "place_type", "TEXT");
            addColumnIfMissing(db, "place_tags", "TEXT");
        }
    }

    public static void addColumnIfMissing(SQLiteDatabase db, String name, String type) {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(fixes)", null)) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(nameIndex))) return;
            }
        }
        // Existing rows get the column's default, or NULL when the type has none.
        db.execSQL("ALTER TABLE fixes ADD COLUMN " + name + " " + type);
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, and that value is
     * written back into fix.id either way.
     */
    public long insertFix(SurveyRecord fix) {
        fix.id = getWritableDatabase().insert("fixes", null, toContentValues(fix));
        return fix.id;
    }

    /**
     * toContentValues leaves out id, so the row keeps its key while every mapped column is
     * rewritten from the record.
     */
    public void updateFix(SurveyRecord fix) {
        getWritableDatabase().update("fixes", toContentValues(fix),
            "id = ?", new String[]{String.valueOf(fix.id)});
    }

    /**
     * Removes the fix and its raw points; any segment rows left behind are also caught by the
     * orphan sweep in deleteStale.
     */
    public void deleteFix(long id) {
        getWritableDatabase().delete("fixes", "id = ?", new String[]{String.valueOf(id)});
        getWritableDatabase().delete("segment", "fix_id = ?", new String[]{String.valueOf(id)});
    }

    public List<TrackUtils.TrackPoint> getSegment(long fixId) {
        List<TrackUtils.TrackPoint> points = new ArrayList<>();
        // Points come back in seq order, and NULL elevation or accuracy becomes NaN, mirroring
        // putNullableDouble on write.
        try (Cursor cursor = getReadableDatabase().query("segment",
                new String[]{"t", "lat", "lon", "ele", "acc"}, "fix_id = ?",
                new String[]{String.valueOf(fixId)}, null, null, "seq ASC")) {
            while (cursor.moveToNext()) {
                points.add(new TrackUtils.TrackPoint(cursor.getLong(0), cursor.getDouble(1),
                    cursor.getDouble(2),
                    cursor.isNull(3) ? Double.NaN : cursor.getDouble(3),
                    cursor.isNull(4) ? Double.NaN : cursor.getDouble(4)));
            }
        }
        return points;
    }

    /** Stores the points in one transaction, numbered from firstSeq upwards. */
    public void insertSegment(long fixId, int firstSeq, List<TrackUtils.TrackPoint> points) {
        SQLiteDatabase db = getWritableDatabase();
        // All points are written in one transaction: if an insert throws, endTransaction runs
        // without setTransactionSuccessful and every row of the batch is rolled back.
        db.beginTransaction();
        try {
            // Numbering continues from firstSeq; for example, firstSeq 10 with three points writes
            // seq 10, 11 and 12.
            int seq = firstSeq;
            for (TrackUtils.TrackPoint p : points) {
                ContentValues values = new ContentValues(7);
                values.put("fix_id", fixId);
                values.put("seq", seq++);
                values.put("t", p.timeMillis);
                values.put("lat", p.lat);
                values.put("lon", p.lon);
                putNullableDouble(values, "ele", p.elevation);
                putNullableDouble(values, "acc", p.accuracy);
                db.insert("segment", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends one row per call with no check for repeated times or positions.
     */
    public void insertTrail(long t, double lat, double lng) {
        ContentValues values = new ContentValues(3);
        values.put("t", t);
        values.put("lat", lat);
        values.put("lon", lng);
        getWritableDatabase().insert("trail", null, values);
    }

    /**
     * Both bounds are inclusive, so fromMs 1000 and toMs 2000 include points at t 1000 and t 2000;
     * each entry is a lat, lon pair in time order.
     */
    public List<double[]> getTrail(long fromMs, long toMs) {
        List<double[]> points = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("trail",
                new String[]{"lat", "lon"}, "t >= ? AND t <= ?",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)}, null, null, "t ASC")) {
            while (cursor.moveToNext()) {
                points.add(new double[]{cursor.getDouble(0), cursor.getDouble(1)});
            }
        }
        return points;
    }

    public void clearTrail() {
        getWritableDatabase().delete("trail", null, null);
    }

    /** Fixes still recording, oldest first. */
    public List<SurveyRecord> listRecording() {
        // Status strings used in this class are recording, saved, held, already, dropped, undone
        // and sent.
        return queryFixes("status = ?", new String[]{"recording"}, "created_ms ASC");
    }

    /** Saved fixes plus held ones already confirmed, oldest first. */
    public List<SurveyRecord> listSaved() {
        // A held fix counts as saved only once confirmed is 1, which toContentValues writes from
        // pinned; countSaved uses the same condition, so its count matches this list's size.
        return queryFixes("status = ? OR (status = ? AND confirmed = 1)",
            new String[]{"saved", "held"}, "created_ms ASC");
    }

    /** Drops trail points older than a week, already/dropped/undone fixes older than
     *  30 days, sent fixes older than a year, and segments whose fix is gone. */
    public void deleteStale(long now) {
        SQLiteDatabase db = getWritableDatabase();
        // Seven days is 604,800,000 ms; the L suffix makes each product a long, and this matters
        // below, since 365 days is 31,536,000,000 ms and would overflow an int.
        db.delete("trail", "t < ?", new String[]{String.valueOf(now - 7 * 86_400_000L)});
        db.delete("fixes", "status IN (?, ?, ?) AND created_ms < ?",
            new String[]{"already", "dropped", "undone", String.valueOf(now - 30 * 86_400_000L)});
        // The fix deletes run before the segment sweep, so raw points of fixes removed here go in
        // the same call.
        db.delete("fixes", "status = ? AND created_ms < ?",
            new String[]{"sent", String.valueOf(now - 365 * 86_400_000L)});
        // raw traces whose fix no longer exists
        db.delete("segment", "fix_id NOT IN (SELECT id FROM fixes)", null);
    }

    /** Newest fixes that are not recording, at most limit of them. */
    public List<SurveyRecord> listRecent(int limit) {
        // Every matching row is loaded and then cut to limit in memory; the copy gives the caller
        // a list independent of the full result. limit must be zero or more, since subList throws
        // for a negative end.
        List<SurveyRecord> all = queryFixes("status != ?", new String[]{"recording"},
            "created_ms DESC");
        return all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
    }

    /** Sent, saved or held fixes inside a box of about `meters` around the point;
     *  the longitude span widens with latitude. */
    public List<SurveyRecord> findNearby(double lat, double lng, double meters) {
        // One degree of latitude is taken as 111,320 m, so 500 m gives about 0.00449 degrees.
        // Longitude degrees shrink with cos(lat): at 60 degrees cos is 0.5 and dLng is about
        // 0.00898. Near the poles cos falls below 0.01 and is held there, which caps dLng at 100
        // times dLat.
        double dLat = meters / 111_320d;
        double dLng = dLat / Math.max(0.01, Math.cos(Math.toRadians(lat)));
        // The area is a box, not a circle, so its corners reach farther than meters. The bounds
        // are bound as text, and SQLite converts them to numbers when comparing against the REAL
        // lat and lon columns.
        return queryFixes("status IN (?, ?, ?) AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
            new String[]{"sent", "saved", "held", subtract(lat, dLat), add(lat, dLat),
                subtract(lng, dLng), add(lng, dLng)}, "created_ms DESC");
    }

    private static String subtract(double base, double delta) {
        return String.valueOf(base - delta);
    }

    private static String add(double base, double delta) {
        return String.valueOf(base + delta);
    }

    /** Place-add notes that are sent, saved or held, newest first. */
    public List<SurveyRecord> listPlaceNotes() {
        // The note kind lives in two columns: tag_key holds "note" and tag_value the kind, mapped
        // from the record's kind and issue fields.
        return queryFixes("tag_key = ? AND tag_value = ? AND status IN (?, ?, ?)",
            new String[]{"note", "place_add", "sent", "saved", "held"},
            "created_ms DESC");
    }

    /** Place-closed and place-gone notes that were not undone or dropped, newest first. */
    public List<SurveyRecord> listClosedPlaceNotes() {
        // NOT IN keeps every other status, including recording.
        return queryFixes("tag_key = ? AND tag_value IN (?, ?) AND status NOT IN (?, ?)",
            new String[]{"note", "place_closed", "place_gone",
                "undone", "dropped"}, "created_ms DESC");
    }

    /** Number of held fixes not confirmed yet. */
    public int countHeldUnconfirmed() {
        // The counterpart of the held condition in listSaved: held fixes whose confirmed flag is
        // still 0.
        return (int) count("SELECT COUNT(*) FROM fixes WHERE status = ? AND confirmed = 0",
            new String[]{"held"});
    }

    /** Sent fixes with a note or changeset, sent at or after sentSinceMs and not
     *  checked for replies since checkedBeforeMs, newest first, at most limit. */
    public List<SurveyRecord> listRepliesToCheck(long sentSinceMs, long checkedBeforeMs, int limit) {
        // A NULL replies_checked_ms counts as never checked, while a NULL note_id or changeset_id
        // fails its comparison. For example, with checkedBeforeMs one hour ago, a fix last checked
        // two hours ago is listed and one checked ten minutes ago is not.
        List<SurveyRecord> candidates = queryFixes(
            "status = ? AND sent_ms >= ? AND (note_id > 0 OR changeset_id > 0) "
                + "AND (replies_checked_ms IS NULL OR replies_checked_ms < ?)",
            new String[]{"sent", String.valueOf(sentSinceMs),
                String.valueOf(checkedBeforeMs)}, "sent_ms DESC");
        // The limit is applied in memory after the newest-first ordering, so the most recently
        // sent fixes are the ones kept.
        return candidates.size() > limit
            ? new ArrayList<>(candidates.subList(0, limit)) : candidates;
    }

    public int countSaved() {
        // Counts in SQL with the same condition as listSaved, without loading the rows.
        return (int) count("SELECT COUNT(*) FROM fixes WHERE status = ? OR (status = ? AND confirmed = 1)",
            new String[]{"saved", "held"});
    }

    public final List<SurveyRecord> queryFixes(String where, String[] args, String orderBy) {
        List<SurveyRecord> fixes = new ArrayList<>();
        // A null column list selects every column, which readFix needs; the args bind the ?
        // placeholders of where in order, and no matches give an empty list.
        try (Cursor cursor = getReadableDatabase().query("fixes", null, where, args,
                null, null, orderBy)) {
            while (cursor.moveToNext()) fixes.add(readFix(cursor));
        }
        return fixes;
    }

    private long count(String sql, String[] args) {
        // COUNT(*) yields exactly one row, so the fallback of 0 only covers a cursor with no rows.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public static ContentValues toContentValues(SurveyRecord r) {
        // id is left out, so inserts get an autoincrement key and updates keep the existing one.
        // Doubles go through putNullableDouble so NaN is stored as NULL, and boolean fields are
        // stored as 1 or 0.
        ContentValues values = new ContentValues(48);
        values.put("created_ms", r.rideId);
        values.put("source", r.sessionType);
        values.put("lat", r.latitude);
        values.put("lon", r.longitude);
        putNullableDouble(values, "accuracy_m", r.accuracyM);
        putNullableDouble(values, "bearing_deg", r.bearingDeg);
        putNullableDouble(values, "speed_kmh", r.speedKmh);
        values.put("map_highway", r.mapHighway);
        values.put("map_name", r.mapName);
        values.put("map_ref", r.mapRef);
        values.put("map_surface", r.mapSurface);
        values.put("map_tracktype", r.mapTracktype);
        values.put("map_smoothness", r.mapSmoothness);
        values.put("tag_key", r.kind);
        values.put("tag_value", r.issue);
        values.put("status", r.status);
        values.put("reason", r.reason);
        values.put("confirmed", r.pinned ? 1 : 0);
        values.put("way_id", r.wayId);
        values.put("way_version", r.wayVersion);
        values.put("way_highway", r.highway);
        values.put("way_name", r.roadName);
        putNullableDouble(values, "way_length_m", r.wayLength);
        putNullableDouble(values, "covered_m", r.matchedLength);
        values.put("osm_value_before", r.previousValue);
        values.put("changeset_id", r.changesetId);
        values.put("note_id", r.noteId);
        putNullableDouble(values, "length_m", r.distance);
        putNullableDouble(values, "end_lat", r.elevationGain);
        putNullableDouble(values, "end_lon", r.elevationLoss);
        values.put("trace_id", r.traceId);
        values.put("node_id", r.nodeId);
        values.put("node_version", r.elementVersion);
        values.put("node_created", r.createdNode ? 1 : 0);
        values.put("node_ways", r.wayIds);
        values.put("point_how", r.editDetail);
        values.put("as_note", r.submitted ? 1 : 0);
        putNullableDouble(values, "span_from_lat", r.splitStartLat);
        putNullableDouble(values, "span_from_lon", r.splitStartLon);
        putNullableDouble(values, "span_to_lat", r.splitEndLat);
        putNullableDouble(values, "span_to_lon", r.splitEndLon);
        values.put("only_ridden", r.splitRequested ? 1 : 0);
        values.put("sent_ms", r.endTime);
        values.put("server", r.author);
        values.put("message", r.statusDetail);
        values.put("reply_user", r.remoteStatus);
        values.put("reply_text", r.remoteComment);
        values.put("reply_ms", r.remoteChangedAt);
        values.put("reply_closed", r.remoteClosed ? 1 : 0);
        values.put("replies_checked_ms", r.remoteCheckedAt);
        values.put("suggested", r.flagged ? 1 : 0);
        values.put("place_type", r.category);
        values.put("place_tags", r.tagText);
        return values;
    }

    /**
     * Records use NaN for no value, and the database uses NULL; getDoubleOrNaN performs the
     * reverse mapping on read.
     */
    public static void putNullableDouble(ContentValues values, String key, double value) {
        if (Double.isNaN(value)) values.putNull(key); else values.put(key, value);
    }

    /**
     * Each column is found by name, so the cursor's column order does not matter, but it must
     * include every column of fixes. Doubles and strings go through the helpers below so that NULL
     * comes back as NaN or null, while integer columns are read without a null check.
     */
    public static SurveyRecord readFix(Cursor c) {
        SurveyRecord r = new SurveyRecord();
        r.id = c.getLong(c.getColumnIndexOrThrow("id"));
        r.rideId = c.getLong(c.getColumnIndexOrThrow("created_ms"));
        r.sessionType = getStringOrNull(c, "source");
        r.latitude = c.getDouble(c.getColumnIndexOrThrow("lat"));
        r.longitude = c.getDouble(c.getColumnIndexOrThrow("lon"));
        r.accuracyM = getDoubleOrNaN(c, "accuracy_m");
        r.bearingDeg = getDoubleOrNaN(c, "bearing_deg");
        r.speedKmh = getDoubleOrNaN(c, "speed_kmh");
        r.mapHighway = getStringOrNull(c, "map_highway");
        r.mapName = getStringOrNull(c, "map_name");
        r.mapRef = getStringOrNull(c, "map_ref");
        r.mapSurface = getStringOrNull(c, "map_surface");
        r.mapTracktype = getStringOrNull(c, "map_tracktype");
        r.mapSmoothness = getStringOrNull(c, "map_smoothness");
        r.kind = getStringOrNull(c, "tag_key");
        r.issue = getStringOrNull(c, "tag_value");
        r.status = getStringOrNull(c, "status");
        r.reason = getStringOrNull(c, "reason");
        r.pinned = c.getInt(c.getColumnIndexOrThrow("confirmed")) != 0;
        r.wayId = c.getLong(c.getColumnIndexOrThrow("way_id"));
        r.wayVersion = c.getInt(c.getColumnIndexOrThrow("way_version"));
        r.highway = getStringOrNull(c, "way_highway");
        r.roadName = getStringOrNull(c, "way_name");
        r.wayLength = getDoubleOrNaN(c, "way_length_m");
        r.matchedLength = getDoubleOrNaN(c, "covered_m");
        r.previousValue = getStringOrNull(c, "osm_value_before");
        r.changesetId = c.getLong(c.getColumnIndexOrThrow("changeset_id"));
        r.noteId = c.getLong(c.getColumnIndexOrThrow("note_id"));
        r.distance = getDoubleOrNaN(c, "length_m");
        r.elevationGain = getDoubleOrNaN(c, "end_lat");
        r.elevationLoss = getDoubleOrNaN(c, "end_lon");
        r.traceId = c.getLong(c.getColumnIndexOrThrow("trace_id"));
        r.nodeId = c.getLong(c.getColumnIndexOrThrow("node_id"));
        r.elementVersion = c.getInt(c.getColumnIndexOrThrow("node_version"));
        r.createdNode = c.getInt(c.getColumnIndexOrThrow("node_created")) != 0;
        r.wayIds = getStringOrNull(c, "node_ways");
        r.editDetail = getStringOrNull(c, "point_how");
        r.submitted = c.getInt(c.getColumnIndexOrThrow("as_note")) != 0;
        r.splitStartLat = getDoubleOrNaN(c, "span_from_lat");
        r.splitStartLon = getDoubleOrNaN(c, "span_from_lon");
        r.splitEndLat = getDoubleOrNaN(c, "span_to_lat");
        r.splitEndLon = getDoubleOrNaN(c, "span_to_lon");
        r.splitRequested = c.getInt(c.getColumnIndexOrThrow("only_ridden")) != 0;
        r.endTime = c.getLong(c.getColumnIndexOrThrow("sent_ms"));
        r.author = getStringOrNull(c, "server");
        r.statusDetail = getStringOrNull(c, "message");
        r.remoteStatus = getStringOrNull(c, "reply_user");
        r.remoteComment = getStringOrNull(c, "reply_text");
        r.remoteChangedAt = c.getLong(c.getColumnIndexOrThrow("reply_ms"));
        r.remoteClosed = c.getInt(c.getColumnIndexOrThrow("reply_closed")) != 0;
        r.remoteCheckedAt = c.getLong(c.getColumnIndexOrThrow("replies_checked_ms"));
        r.flagged = c.getInt(c.getColumnIndexOrThrow("suggested")) != 0;
        r.category = getStringOrNull(c, "place_type");
        r.tagText = getStringOrNull(c, "place_tags");
        return r;
    }

    public static double getDoubleOrNaN(Cursor cursor, String name) {
        // Throws IllegalArgumentException when the cursor has no column with this name.
        int index = cursor.getColumnIndexOrThrow(name);
        return cursor.isNull(index) ? Double.NaN : cursor.getDouble(index);
    }

    public static String getStringOrNull(Cursor cursor, String name) {
        // NULL comes back as null rather than an empty string, so callers can tell a missing value
        // from an empty one.
        int index = cursor.getColumnIndexOrThrow(name);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }
}
