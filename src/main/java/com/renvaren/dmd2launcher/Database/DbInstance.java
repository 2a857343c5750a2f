/*
 * Holds the app's single Room database behind a lazily created singleton and hands out its DAOs
 * and write executor. Callers get the object from getInstance, call init with any Context, and
 * only then use the getters, because each getter reads roomDB directly.
 */
package com.renvaren.dmd2launcher.Database;

import android.content.Context;

import androidx.room.Room;

import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderPoints;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderTracks;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxRecorderWaypoints;
import com.renvaren.dmd2launcher.Database.dao.DaoGpxToLoad;
import com.renvaren.dmd2launcher.Database.dao.DaoLocations;
import com.renvaren.dmd2launcher.Database.dao.DaoMapsToLoad;
import com.renvaren.dmd2launcher.Database.dao.DaoObdErrors;
import com.renvaren.dmd2launcher.Database.dao.DaoTrackStates;
import com.renvaren.dmd2launcher.Database.dao.DaoWaypointStates;

import java.util.concurrent.ExecutorService;

public class DbInstance {

    /**
     * volatile lets the double-checked creation in getInstance hand a fully built object to other
     * threads.
     */
    private static volatile DbInstance sSoleInstance;

    private DbRoom roomDB;


    public DaoMapsToLoad getMapsToLoadDb() {
        return roomDB.daoMapsToLoad();
    }

    public DaoGpxToLoad getGpxToLoadDb() {
        return roomDB.daoGpxToLoad();
    }

    public DaoObdErrors getObdErrorsDb() {
        return roomDB.daoObdErrors();
    }

    public DaoTrackStates getTracksStatesDb() {
        return roomDB.daoTrackStates();
    }

    public DaoWaypointStates getWaypointsStatesDb() {
        return roomDB.daoWaypointStates();
    }

    public DaoLocations getLocationsDb() {
        return roomDB.daoLocations();
    }


    public DaoGpxRecorderPoints getGpxRecorderPointsDb() {
        return roomDB.daoGpxRecorderPoints();
    }

    public DaoGpxRecorderTracks getGpxRecorderTracksDb() {
        return roomDB.daoGpxRecorderTracks();
    }

    public DaoGpxRecorderWaypoints getGpxRecorderWaypointsDb() {
        return roomDB.daoGpxRecorderWaypoints();
    }

    /**
     * Pool owned by DbRoom for background writes; this method only exposes it.
     */
    public ExecutorService getDbWriter(){
        return roomDB.databaseWriteExecutor;
    }



    public void init(Context c) {
        // Later calls keep the first database, so the Context matters only on the first call. The
        // application context avoids holding an activity, and allowMainThreadQueries lifts Room's
        // ban on queries from the main thread.
        if (roomDB == null) {
            roomDB = Room.databaseBuilder(c.getApplicationContext(), DbRoom.class, "maps_to_load_db").allowMainThreadQueries().build();
        }
    }



    private DbInstance() {
        // Blocks a second construction, for example through reflection, once the singleton exists.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static DbInstance getInstance() {
        // The unlocked check skips locking once the instance exists; the check inside the lock
        // stops two threads from both creating one.
        if (sSoleInstance == null) { // if there is no instance available... create new one
            synchronized (DbInstance.class) {
                if (sSoleInstance == null) sSoleInstance = new DbInstance();
            }
        }

        return sSoleInstance;
    }


}
