package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.List;

/** Room DAO of the recording's tracks; every call blocks until the database work is done. */
public final class DaoRecorderTracks_Impl implements DaoRecorderTracks {
    private final RoomDatabase __db;
    private final EntityInsertAdapter<EntityRecorderTrack> __insertAdapter = new EntityInsertAdapter<EntityRecorderTrack>() {
        @Override
        protected @NonNull String createQuery() {
            return "INSERT INTO `tracks` (`id`,`title`,`description`,`color`) VALUES (nullif(?, 0),?,?,?)";
        }

        @Override
        protected void bind(@NonNull SQLiteStatement statement, @NonNull EntityRecorderTrack entity) {
            statement.bindLong(1, entity.getId());
            RecorderSql.bindText(statement, 2, entity.getTitle());
            RecorderSql.bindText(statement, 3, entity.getDescription());
            RecorderSql.bindText(statement, 4, entity.getColor());
        }
    };

    public DaoRecorderTracks_Impl(@NonNull RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public long insert(EntityRecorderTrack track) {
        return DBUtil.performBlocking(__db, false, true, connection -> __insertAdapter.insertAndReturnId(connection, track));
    }

    @Override
    public void updateTitle(String title, long id) {
        RecorderSql.run(__db, "UPDATE tracks SET title = ? WHERE id = ?", title, id);
    }

    @Override
    public void updateDescription(String description, long id) {
        RecorderSql.run(__db, "UPDATE tracks SET description = ? WHERE id = ?", description, id);
    }

    @Override
    public void updateColor(String color, long id) {
        RecorderSql.run(__db, "UPDATE tracks SET color = ? WHERE id = ?", color, id);
    }

    @Override
    public void deleteAll() {
        RecorderSql.run(__db, "DELETE FROM tracks");
    }

    @Override
    public List<EntityRecorderTrack> getAllTracks() {
        return RecorderSql.list(__db, "SELECT * FROM tracks order by id asc", DaoRecorderTracks_Impl::read);
    }

    @Override
    public EntityRecorderTrack getTrackById(long id) {
        List<EntityRecorderTrack> list = RecorderSql.list(__db, "SELECT * FROM tracks WHERE id = ? LIMIT 1", DaoRecorderTracks_Impl::read, id);
        return list.isEmpty() ? null : list.get(0);
    }

    private static EntityRecorderTrack read(SQLiteStatement s, RecorderSql.Columns c) {
        EntityRecorderTrack t = new EntityRecorderTrack();
        t.setId(s.getLong(c.of("id")));
        t.setTitle(RecorderSql.text(s, c.of("title")));
        t.setDescription(RecorderSql.text(s, c.of("description")));
        t.setColor(RecorderSql.text(s, c.of("color")));
        return t;
    }

    public static java.util.List<Class<?>> getRequiredConverters() {
        return java.util.Collections.emptyList();
    }
}
