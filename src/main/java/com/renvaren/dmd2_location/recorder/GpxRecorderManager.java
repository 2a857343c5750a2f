/*
 * Records GPS fixes as track points in a Room database and keeps in-memory lists of the points,
 * tracks and waypoints, along with a running average speed and elevation gain. The recording state
 * is stored in shared preferences, so onStart can reload the lists from the database after a
 * restart when the state is 1 or 2. Only state 1 saves new points. Most database work is posted to
 * serviceThread, while state and clear notifications reach the LocationServiceManager through
 * mainLooper. Saving writes the data out through GpxRecorderToFile and then empties every table;
 * cancelling empties them without writing.
 */
package com.renvaren.dmd2_location.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;

import androidx.room.Room;

import com.renvaren.dmd2_location.LocationServiceManager;
import com.renvaren.dmd2_location.recorder.database.DbRecorder;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderTrack;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderWaypoint;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;
import java.util.List;

public class GpxRecorderManager {

    /**
     * Handler on which the posted database work and state changes run, so these operations execute
     * in the order they were posted.
     */
    private final Handler serviceThread;
    private final Handler mainLooper;
    /**
     * Persists the recording state, the active track id and the 24h clock flag beyond the life of
     * this instance.
     */
    private final RecorderPreferences valueStore;
    private final DbRecorder db;
    /**
     * These caches mirror the database tables and are created lazily; they become null after a
     * reset, and the amount getters return zero for null.
     */
    private List<EntityRecorderTrack> recorderTracks;
    private List<EntityRecorderPoint> recordedPoints;
    private List<EntityRecorderWaypoint> recorderWaypoints;
    /**
     * Track that new points attach to; when it is null, saveToDb creates a default track titled
     * TRACK 1.
     */
    private EntityRecorderTrack activeTrack;

    /**
     * Last location that was actually saved. It is set to null on start and after a jump of more
     * than 1000 m, so the next fix is saved unconditionally.
     */
    private Location previousLocation;
    private LocationServiceManager serviceManager;

    /**
     * Results of calculateAvgSpeedAndAltitudeGain. They change only when points exist, so they
     * keep their last values after the lists are cleared.
     */
    private float avgSpeed = 0;
    private float elevationGain = 0;

    public DbRecorder getDatabase(){
        return db;
    }

    /**
     * Builds the database and the preferences wrapper, then calls onStart. onStart posts to
     * serviceThread without a null check, so serviceThread must be non-null here.
     */
    @SuppressLint("WrongConstant")
    public GpxRecorderManager(Context ctx, Handler serviceThread, Handler mainLooper,LocationServiceManager serviceManager) {
        this.serviceThread = serviceThread;
        this.mainLooper = mainLooper;
        this.serviceManager = serviceManager;
        // The "<package>_preferences" name matches Android's default shared preferences file, so
        // settings written through PreferenceManager are read here.
        SharedPreferences loc_values = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        valueStore = new RecorderPreferences(loc_values);
        previousLocation = null;
        db = Room.databaseBuilder(ctx, DbRecorder.class,
                "dmd2_gpx_recording_database").build();
        if(serviceManager!=null) {
            serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder Instance Created");
        }
        onStart();

    }

    /**
     * Re-announces the current state to a newly attached manager; the notification itself goes
     * through mainLooper.
     */
    public void setServiceManager(LocationServiceManager serviceManager){
        this.serviceManager = serviceManager;
        if(serviceThread!=null){
            sendStateUpdate();
        }
    }

    public void onDestroy(){
        if(serviceManager!=null) {
            serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder on Destroy");
        }
    }

    /**
     * Returns the live list rather than a copy, creating an empty one if none exists yet.
     */
    public List<EntityRecorderPoint> getRecorderPoints(){
        if(recordedPoints==null){
            recordedPoints = new ArrayList<>();
        }
        return recordedPoints;
    }

    public List<EntityRecorderTrack> getRecorderTracks(){
        if(recorderTracks==null){
            recorderTracks = new ArrayList<>();
        }
        return recorderTracks;
    }

    public List<EntityRecorderWaypoint> getRecorderWaypoints(){
        if(recorderWaypoints==null){
            recorderWaypoints = new ArrayList<>();
        }
        return recorderWaypoints;
    }

    public long getPointsAmount(){
        if(recordedPoints==null){
            return 0;
        }
        return recordedPoints.size();
    }

    public long getTracksAmount(){
        if(recorderTracks==null){
            return 0;
        }
        return recorderTracks.size();
    }

    public long getWaypointsAmount(){
        if(recorderWaypoints==null){
            return 0;
        }
        return recorderWaypoints.size();
    }

    /**
     * Returns 0 when there are no points; otherwise returns the timestamp of the list's first
     * entry.
     */
    public long getTimeStart(){
        if(recordedPoints==null){
            return 0;
        }
        if(recordedPoints.isEmpty()){
            return 0;
        }
        return recordedPoints.get(0).getTimestamp();
    }

    /**
     * Runs on serviceThread. It clears previousLocation so the first fix after start is saved. For
     * state 1 or 2 it reloads points from the database. Tracks, the active track (looked up by the
     * stored id) and waypoints are reloaded only when points exist. With no points, activeTrack is
     * null, so the next saved fix creates a fresh TRACK 1.
     */
    public void onStart(){
        serviceThread.post(()->{
            if(serviceManager!=null) {
                serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder on Start called");
            }
            previousLocation = null;
            if(getState()==1 || getState()==2){
                recordedPoints = getDatabase().daoPoints().getAllPoints();
                if(recordedPoints==null || recordedPoints.isEmpty()){
                    recordedPoints = new ArrayList<>();
                    activeTrack = null;
                }else{
                    calculateAvgSpeedAndAltitudeGain();
                    activeTrack = getDatabase().daoTracks().getTrackById(valueStore.getTrackId());
                    recorderTracks = getDatabase().daoTracks().getAllTracks();
                    recorderWaypoints = getDatabase().daoWaypoints().getAllPoints();
                    if(serviceManager!=null){
                        // Replays each stored waypoint to the manager, the same way saveWaypoint
                        // reports new ones.
                        if(recorderWaypoints!=null && !recorderWaypoints.isEmpty()){
                            for(EntityRecorderWaypoint p : recorderWaypoints){
                                serviceManager.gpxRecorderAddWaypoint(p.getTitle(),p.getSymbol(),p.getLatitude(),p.getLongitude());
                            }
                        }
                    }
                }
            }
            // Sent for every state, including 0, so the manager learns the stored state at each
            // start.
            sendStateUpdate();
        });
    }

    public int getState(){
        if(valueStore==null){
            return 0;
        }
        return valueStore.getState();
    }

    /**
     * Only 1 and 2 are accepted; any other value, including 0, is ignored. Returning to 0 happens
     * only through cancelAndResetRecording or a successful save.
     */
    public void changeState(int state){
        if(serviceThread!=null){
            serviceThread.post(()->{
                if(state==1){
                    valueStore.setState(1);
                    sendStateUpdate();
                }else if(state==2){
                    valueStore.setState(2);
                    sendStateUpdate();
                }
            });
        }
    }

    /**
     * Logs immediately, but getState is read inside the mainLooper post, so the manager receives
     * the state as stored when the post runs.
     */
    private void sendStateUpdate(){
        if(serviceManager!=null) {
            serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder sending status update!");
        }
        mainLooper.post(()->{
            if(serviceManager!=null){
                serviceManager.gpxRecorderSetState(getState());
            }
        });
    }

    /**
     * Only state 1 records. This method runs on the caller's thread and reaches the DAOs through
     * saveToDb. Room rejects main-thread queries unless they are explicitly allowed, so it must
     * not be called on the main thread.
     */
    public void updateLocation(Location location){
        if(getState()==1){
            if(previousLocation==null){
                // The first fix after a start or after a jump is saved without distance filtering.
                previousLocation=location;
                saveToDb(location);
            }else{
                //filter points according to distance, reduce number of points saved
                if(previousLocation.distanceTo(location)>4 && previousLocation.distanceTo(location)<1000){
                    previousLocation=location;
                    saveToDb(location);
                }else if(previousLocation.distanceTo(location)>1000){
                    if(serviceManager!=null) {
                        serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder -> Distance to last point was more than 1000m (should not happen)");
                    }
                    previousLocation = null;
                }
            }
        }
    }

    /**
     * If no track is active, this first inserts a default track and stores its row id in
     * preferences so onStart can find it again. Every point is then inserted, cached, and both
     * statistics are recomputed over the whole list, which costs O(n) per saved fix.
     */
    private void saveToDb(Location location) {
        if(activeTrack==null){
            activeTrack = new EntityRecorderTrack();
            activeTrack.setTitle("TRACK 1");
            activeTrack.setDescription(Conversions.getDateFromLongMs(System.currentTimeMillis(),valueStore.isClock24h()));
            activeTrack.setColor("Red");
            long insertId = getDatabase().daoTracks().insert(activeTrack);
            activeTrack.setId(insertId);
            valueStore.setTrackId(insertId);

            if(recorderTracks==null){
                recorderTracks = new ArrayList<>();
            }
            recorderTracks.add(activeTrack);

        }

        EntityRecorderPoint entityRecorderPoint = new EntityRecorderPoint();
        entityRecorderPoint.setLatitude(location.getLatitude());
        entityRecorderPoint.setLongitude(location.getLongitude());
        entityRecorderPoint.setAltitude(location.getAltitude());
        // The point's timestamp is the wall-clock time at saving, not the fix time from location.
        entityRecorderPoint.setTimestamp(System.currentTimeMillis());
        entityRecorderPoint.setSpeed(location.getSpeed());
        entityRecorderPoint.setTrackId(activeTrack.getId());
        getDatabase().daoPoints().insert(entityRecorderPoint);

        if(recordedPoints==null){
            recordedPoints = new ArrayList<>();
        }
        recordedPoints.add(entityRecorderPoint);
        calculateAvgSpeedAndAltitudeGain();
        sendPointUpdateToListener(entityRecorderPoint);
    }

    /**
     * Runs on the thread that saved the point, not through mainLooper.
     */
    private void sendPointUpdateToListener(EntityRecorderPoint point){
        if(serviceManager!=null && serviceManager.gpxRecorderListenerPresent()){
            serviceManager.gpxRecorderAddPoint(point);
        }
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public float getElevationGain() {
        return elevationGain;
    }

    /**
     * Average speed is the plain mean of per-point speeds, and elevation gain sums only the rises
     * between consecutive list entries. Example: altitudes 100, 105, 102, 110 with speeds 2, 4, 6,
     * 0 give a gain of 5 + 8 = 13 and an average of 12 / 4 = 3. Points from all tracks are
     * combined. The early return avoids dividing by zero on an empty list.
     */
    private void calculateAvgSpeedAndAltitudeGain(){
        if (recordedPoints==null || recordedPoints.isEmpty()){
            return;
        }
        float avgSpeed = 0;
        float elevationGain = 0;
        EntityRecorderPoint previousPoint = null;


        for(EntityRecorderPoint p : recordedPoints){
            avgSpeed = avgSpeed+p.getSpeed();
            if(previousPoint!=null){
                if(p.getAltitude()>previousPoint.getAltitude()){
                    elevationGain = (float) (elevationGain+(p.getAltitude()-previousPoint.getAltitude()));
                }
            }
            previousPoint = p;
        }

        avgSpeed = avgSpeed/recordedPoints.size();


        this.avgSpeed =avgSpeed;
        this.elevationGain=elevationGain;

    }

    /**
     * Makes a new active track on serviceThread, and later points attach to it. previousLocation
     * is left unchanged, so distance filtering continues across the track boundary.
     */
    public void addTrack(String trackName){
        if(serviceThread!=null){
            serviceThread.post(()->{
                if(serviceManager!=null){
                    serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder adding new track: "+trackName);
                }
                activeTrack = new EntityRecorderTrack();
                activeTrack.setTitle(trackName);
                activeTrack.setDescription(Conversions.getDateFromLongMs(System.currentTimeMillis(),valueStore.isClock24h()));
                activeTrack.setColor("Red");
                long insertId = getDatabase().daoTracks().insert(activeTrack);
                activeTrack.setId(insertId);
                valueStore.setTrackId(insertId);
                if(recorderTracks==null){
                    recorderTracks = new ArrayList<>();
                }
                recorderTracks.add(activeTrack);
            });
        }
    }

    /**
     * Sets state 0 and notifies the manager first. It then drops the caches, deletes all rows from
     * the three tables and tells the manager to clear. Because it is posted to serviceThread, it
     * runs after any work posted earlier.
     */
    public void cancelAndResetRecording(){
        if(serviceThread!=null){
            serviceThread.post(()->{
                if(serviceManager!=null){
                    serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder - Cancel and reset called");
                }
                valueStore.setState(0);
                sendStateUpdate();
                activeTrack=null;
                recordedPoints=null;
                recorderTracks=null;
                recorderWaypoints=null;
                db.daoPoints().deleteAll();
                db.daoTracks().deleteAll();
                db.daoWaypoints().deleteAll();
                sendMapClearUpdate();
            });
        }
    }

    /**
     * _filePath must be non-null; newlines are removed and spaces become underscores, so "My
     * trip\n.gpx" becomes "My_trip.gpx". Nothing is written and no callback fires when
     * serviceManager is null. The mainLooper parameter shadows the field: finished and the error
     * go to the handler passed in, while state and clear updates use the field. On failure the
     * recorded data is kept.
     */
    public void saveRecordingAndClose(Handler mainLooper, RecordSavingProgress progressCompleted, String _filePath){
        String filePath = _filePath.replace("\n","");
        filePath = filePath.replace(" ","_");
        // An effectively final copy is needed so the lambda can capture the cleaned path.
        String finalFilePath = filePath;

        if(serviceThread!=null){
            serviceThread.post(()->{
                if(serviceManager!=null){
                    serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder - Save recording and close called");
                    if(GpxRecorderToFile.saveToFile(mainLooper,progressCompleted,finalFilePath,recorderWaypoints,recordedPoints,db,serviceManager.getSessionLogger())){
                        valueStore.setState(0);
                        sendStateUpdate();
                        activeTrack=null;
                        recordedPoints=null;
                        recorderTracks=null;
                        recorderWaypoints=null;
                        db.daoPoints().deleteAll();
                        db.daoTracks().deleteAll();
                        db.daoWaypoints().deleteAll();
                        sendMapClearUpdate();
                        mainLooper.post(progressCompleted::finished);
                    }else{
                        mainLooper.post(()->{
                            if(serviceManager!=null){
                                serviceManager.gpxErrorSaving();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Logs immediately and posts the clear request to the manager through the mainLooper field.
     */
    private void sendMapClearUpdate() {
        if(serviceManager!=null){
            serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder - Sending map clear instruction");
        }
        mainLooper.post(()->{
            if(serviceManager!=null){
                serviceManager.gpxRecorderClearRecording();
            }
        });
    }

    /**
     * Waypoints are not linked to any track, and the row id returned by insert becomes the
     * waypoint's id before it is cached. Description and altitude are stored, but only the title,
     * symbol and position are passed to the manager.
     */
    public void saveWaypoint(String title, String description, double latitude, double longitude, double altitude, String symbol){
        if(serviceThread!=null){
            serviceThread.post(()->{
                if(serviceManager!=null){
                    serviceManager.getSessionLogger().logToFile("Location Service: GPX Recorder adding new waypoint: "+title);
                }
                EntityRecorderWaypoint newWaypoint = new EntityRecorderWaypoint();
                newWaypoint.setTitle(title);
                newWaypoint.setDescription(description);
                newWaypoint.setAltitude(altitude);
                newWaypoint.setLatitude(latitude);
                newWaypoint.setLongitude(longitude);
                newWaypoint.setSymbol(symbol);
                newWaypoint.setId(getDatabase().daoWaypoints().insert(newWaypoint));
                if(recorderWaypoints==null){
                    recorderWaypoints = new ArrayList<>();
                }
                recorderWaypoints.add(newWaypoint);
                if(serviceManager!=null){
                    serviceManager.gpxRecorderAddWaypoint(title,symbol,latitude,longitude);
                }

            });
        }
    }
}
