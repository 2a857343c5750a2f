package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import com.renvaren.dmd2launcher.Database.entity.EntityMapsToLoad;

import java.util.Collections;
import java.util.List;

/** Reads and writes the table DbRoom_Impl creates for EntityMapsToLoad. */
public final class DaoMapsToLoad_Impl extends DaoSql implements DaoMapsToLoad {
    private static final Row<EntityMapsToLoad> ROW = c -> {
        EntityMapsToLoad m = new EntityMapsToLoad(str(c, "file_path"));
        m.id = lng(c, "id");
        m.setLoadState(bool(c, "state"));
        return m;
    };

    public DaoMapsToLoad_Impl(RoomDatabase __db) {
        super(__db);
    }

    @Override
    public void insert(EntityMapsToLoad m) {
        insert("INSERT OR REPLACE INTO dmd2_maps_to_load (id,file_path,state) VALUES (nullif(?, 0),?,?)", m.id, m.getFilename(), m.getLoadState());
    }

    @Override
    public void updateState(boolean state, long id) {
        write("UPDATE dmd2_maps_to_load SET state = ? WHERE id = ?", state, id);
    }

    @Override
    public List<EntityMapsToLoad> findByName(String filePath) {
        return read("SELECT * FROM dmd2_maps_to_load WHERE file_path = ?", ROW, filePath);
    }

    @Override
    public List<EntityMapsToLoad> getEnabledMaps() {
        return read("SELECT * FROM dmd2_maps_to_load WHERE state = 1", ROW);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
