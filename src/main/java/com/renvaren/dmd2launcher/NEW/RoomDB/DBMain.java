/*
 * Abstract Room database exposing the apps DAO, plus a four-thread pool for writes off the main
 * thread.
 */
package com.renvaren.dmd2launcher.NEW.RoomDB;

import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DBMain extends RoomDatabase {

    public abstract DaoApps daoApps();

    /**
     * The pool field is not static, so each instance makes its own.
     */
    private static final int NUMBER_OF_THREADS = 4;
    public final ExecutorService databaseWriteExecutor =
            Executors.newFixedThreadPool(NUMBER_OF_THREADS);
}
