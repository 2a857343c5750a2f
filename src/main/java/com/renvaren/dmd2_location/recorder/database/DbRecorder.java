package com.renvaren.dmd2_location.recorder.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {EntityRecorderPoint.class, EntityRecorderTrack.class, EntityRecorderWaypoint.class}, version = 1)
public abstract class DbRecorder extends RoomDatabase {
    public abstract DaoRecorderPoint daoPoints();

    public abstract DaoRecorderWaypoint daoWaypoints();

    public abstract DaoRecorderTracks daoTracks();

    private static final int NUMBER_OF_THREADS = 4;
    public final ExecutorService databaseWriteExecutor =
            Executors.newFixedThreadPool(NUMBER_OF_THREADS);
}
