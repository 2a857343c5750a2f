package com.renvaren.dmd2launcher.Map.RoomDB;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The map's Room database (schema version 27, implemented by DB_Impl). */
@Database(entities = {EntityDownloadedMaps.class, EntityLoadedGPX.class, EntityGpxTrack.class, EntityGpxWaypoint.class,
        EntityPlaceHistory.class, EntityLocations.class, EntityGpxRoute.class, EntityIgnoredGroupUsers.class,
        EntitySyncedGPX.class}, version = 27)
public abstract class DB extends RoomDatabase {

    /** Runs the writes that callers hand off the main thread. */
    public final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(4);

    public abstract DaoDownloadedMaps daoDownloadedMaps();

    public abstract DaoEntityLoadedGPX daoEntityLoadedGPX();

    public abstract DaoEntityGpxTracks daoEntityGpxTracks();

    public abstract DaoEntityGpxWaypoints daoEntityGpxWaypoints();

    public abstract DaoEntityPlaceHistory daoEntityPlaceHistory();

    public abstract DaoEntityLocations daoEntityLocations();

    public abstract DaoEntityGpxRoute daoEntityRoutes();

    public abstract DaoEntityIgnoredGroupUsers daoEntityIgnoredGroupUsers();

    public abstract DaoEntitySyncedGPX daoEntitySyncedGPX();
}
