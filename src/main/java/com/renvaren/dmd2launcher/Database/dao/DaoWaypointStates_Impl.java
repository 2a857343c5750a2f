package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import com.renvaren.dmd2launcher.Database.entity.EntityWaypointStates;

import java.util.Collections;
import java.util.List;

/** Reads and writes the table DbRoom_Impl creates for EntityWaypointStates. */
public final class DaoWaypointStates_Impl extends DaoSql implements DaoWaypointStates {
    private static final Row<EntityWaypointStates> ROW = c -> {
        EntityWaypointStates w = new EntityWaypointStates(str(c, "gpx_path"));
        w.id = lng(c, "id");
        w.setWaypointPosition((int) lng(c, "waypoint_position"));
        w.setWaypointState(bool(c, "waypoint_state"));
        return w;
    };

    public DaoWaypointStates_Impl(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public void insert(EntityWaypointStates w) {
        insert("INSERT OR REPLACE INTO dmd2_waypoints_states (id,gpx_path,waypoint_position,waypoint_state) VALUES (nullif(?, 0),?,?,?)", w.id, w.getGPXPath(), w.getWaypointPosition(), w.getWaypointState());
    }

    @Override
    public void updateState(boolean state, long id) {
        write("UPDATE dmd2_waypoints_states SET waypoint_state = ? WHERE id = ?", state, id);
    }

    @Override
    public void deleteById(long id) {
        write("DELETE FROM dmd2_waypoints_states WHERE id = ?", id);
    }

    @Override
    public List<EntityWaypointStates> getAllWaypoints() {
        return read("SELECT * FROM dmd2_waypoints_states", ROW);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
