/*
 * Declares the Room database schema: nine entity tables at version 1, with one abstract accessor
 * per DAO that Room implements in generated code. exportSchema = false means Room writes no schema
 * file. If an entity changes while the version stays the same, Room fails its schema check when it
 * opens an existing database.
 */
package com.renvaren.dmd2launcher.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderPoints;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderTracks;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderWaypoints;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxToLoad;
import com.renvaren.dmd2launcher.Database.dao.DaoLocations;
import com.renvaren.dmd2launcher.Database.dao.DaoMapsToLoad;
import com.renvaren.dmd2launcher.Database.dao.DaoObdErrors;
import com.renvaren.dmd2launcher.Database.dao.DaoTrackStates;
import com.renvaren.dmd2launcher.Database.dao.DaoWaypointStates;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderPoints;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderTracks;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderWaypoints;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityLocations;
import com.renvaren.dmd2launcher.Database.entity.EntityMapsToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;
import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;
import com.renvaren.dmd2launcher.Database.entity.EntityWaypointStates;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {EntityMapsToLoad.class, EntityGpxToLoad.class, EntityObdErrors.class, EntityTrackStates.class, EntityLocations.class,
        EntityGpxRecorderTracks.class, EntityGpxRecorderPoints.class, EntityGpxRecorderWaypoints.class, EntityWaypointStates.class}, version = 1, exportSchema = false)
public abstract class DbRoom extends RoomDatabase {
    // Each accessor returns a DAO bound to this database; Room supplies the method bodies.
    public abstract DaoMapsToLoad daoMapsToLoad();
    public abstract DaoGpxToLoad daoGpxToLoad();

    public abstract DaoObdErrors daoObdErrors();
    public abstract DaoTrackStates daoTrackStates();
    public abstract DaoWaypointStates daoWaypointStates();

    public abstract DaoLocations daoLocations();


    public abstract DaoGpxRecorderPoints daoGpxRecorderPoints();
    public abstract DaoGpxRecorderTracks daoGpxRecorderTracks();
    public abstract DaoGpxRecorderWaypoints daoGpxRecorderWaypoints();


    // This is an instance field, so every DbRoom that is built gets its own four-thread pool.
    // Tasks submitted while all four threads are busy wait in the pool's unbounded queue.
    private static final int NUMBER_OF_THREADS = 4;
    public final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);


}
