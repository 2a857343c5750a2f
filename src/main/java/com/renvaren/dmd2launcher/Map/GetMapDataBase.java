package com.renvaren.dmd2launcher.Map;

import com.renvaren.dmd2launcher.Map.RoomDB.DB;

/** A request for the map database, answered by Map.getMapDataBase once the database is open. */
public interface GetMapDataBase {
    void onDataBase(DB db);
}
