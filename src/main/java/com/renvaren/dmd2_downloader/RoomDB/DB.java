package com.renvaren.dmd2_downloader.RoomDB;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {EntityFileDownload.class}, version = 3)
public abstract class DB extends RoomDatabase {

    public abstract DaoFileDownload daoFileDownload();

    private static final int NUMBER_OF_THREADS = 4;
    public final ExecutorService databaseWriteExecutor =
            Executors.newFixedThreadPool(NUMBER_OF_THREADS);
}
