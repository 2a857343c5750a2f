package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;

import java.util.Collections;
import java.util.List;

/** Reads and writes the table DbRoom_Impl creates for EntityTrackStates. */
public final class DaoTrackStates_Impl extends DaoSql implements DaoTrackStates {
    private static final Row<EntityTrackStates> ROW = c -> {
        EntityTrackStates t = new EntityTrackStates(str(c, "gpx_path"));
        t.id = lng(c, "id");
        t.setTrackPosition((int) lng(c, "track_position"));
        t.setTrackState(bool(c, "track_state"));
        t.setTrackColor(str(c, "track_color"));
        return t;
    };

    public DaoTrackStates_Impl(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public void insert(EntityTrackStates t) {
        insert("INSERT OR REPLACE INTO dmd2_tracks_states (id,gpx_path,track_position,track_state,track_color) VALUES (nullif(?, 0),?,?,?,?)", t.id, t.getGPXPath(), t.getTrackPosition(), t.getTrackState(), t.getTrackColor());
    }

    @Override
    public void updateState(boolean state, long id) {
        write("UPDATE dmd2_tracks_states SET track_state = ? WHERE id = ?", state, id);
    }

    @Override
    public void updateColor(String color, long id) {
        write("UPDATE dmd2_tracks_states SET track_color = ? WHERE id = ?", color, id);
    }

    @Override
    public void deleteById(long id) {
        write("DELETE FROM dmd2_tracks_states WHERE id = ?", id);
    }

    @Override
    public List<EntityTrackStates> getAllTracks() {
        return read("SELECT * FROM dmd2_tracks_states", ROW);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
