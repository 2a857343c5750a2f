package com.renvaren.dmd2launcher.LocationHandling.recorder.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The GPX recorder's store of the recording in progress (DbRecorder_Impl). */
@Database(entities = {EntityRecorderPoint.class, EntityRecorderWaypoint.class, EntityRecorderTrack.class}, version = 1)
public abstract class DbRecorder extends RoomDatabase {

    /** Edits made from the recorder dialogs run here, off the main thread. */
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    public abstract DaoRecorderPoint daoPoints();

    public abstract DaoRecorderWaypoint daoWaypoints();

    public abstract DaoRecorderTracks daoTracks();
}
