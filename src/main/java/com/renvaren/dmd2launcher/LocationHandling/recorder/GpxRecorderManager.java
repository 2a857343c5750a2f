package com.renvaren.dmd2launcher.LocationHandling.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;

import androidx.room.Room;

import com.renvaren.dmd2launcher.LocationHandling.recorder.database.DbRecorder;
import com.renvaren.dmd2launcher.LocationHandling.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2launcher.LocationHandling.recorder.database.EntityRecorderTrack;
import com.renvaren.dmd2launcher.LocationHandling.recorder.database.EntityRecorderWaypoint;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The launcher's GPX recorder, as the location module's recorder does it: state 1 records points,
 * 2 keeps the recording paused, 0 is no recording (kept in the preferences, so a recording goes
 * on after a restart). A point is stored when it lies more than 4 m and less than 1000 m from the
 * last one; the first point of a recording opens "TRACK 1". Database work runs on the recorder's
 * own thread; the recording is kept in DbRecorder until it is saved as a GPX file or cancelled.
 */
public class GpxRecorderManager {

    private final ExecutorService recorderThread = Executors.newSingleThreadExecutor();
    private final RecorderPreferences valueStore;
    private final DbRecorder db;
    private List<EntityRecorderTrack> recorderTracks;
    private List<EntityRecorderPoint> recordedPoints;
    private List<EntityRecorderWaypoint> recorderWaypoints;
    private EntityRecorderTrack activeTrack;
    private Location previousLocation;
    private float avgSpeed = 0;
    private float elevationGain = 0;
    private double distance = 0;

    public GpxRecorderManager(Context context) {
        SharedPreferences values = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        valueStore = new RecorderPreferences(values);
        db = Room.databaseBuilder(context, DbRecorder.class, "dmd2_gpx_recording_database").build();
        onResume();
    }

    public DbRecorder getDatabase() {
        return db;
    }

    /** Reloads a recording left in the database (after a restart or a pause of the app). */
    public void onResume() {
        recorderThread.execute(() -> {
            previousLocation = null;
            if (getState() == 1 || getState() == 2) {
                recordedPoints = new ArrayList<>(db.daoPoints().getAllPoints());
                recorderTracks = new ArrayList<>(db.daoTracks().getAllTracks());
                recorderWaypoints = new ArrayList<>(db.daoWaypoints().getAllWaypoints());
                activeTrack = recordedPoints.isEmpty() ? null : db.daoTracks().getTrackById(valueStore.getTrackId());
                calculateStats();
            }
        });
    }

    /** A pause leaves a gap: the next point is not measured against the last one. */
    public void onPause() {
        recorderThread.execute(() -> previousLocation = null);
    }

    public void onDestroy() {
        recorderThread.shutdown();
    }

    public List<EntityRecorderPoint> getRecorderPoints() {
        if (recordedPoints == null) recordedPoints = new ArrayList<>();
        return recordedPoints;
    }

    public List<EntityRecorderTrack> getRecorderTracks() {
        if (recorderTracks == null) recorderTracks = new ArrayList<>();
        return recorderTracks;
    }

    public List<EntityRecorderWaypoint> getRecorderWaypoints() {
        if (recorderWaypoints == null) recorderWaypoints = new ArrayList<>();
        return recorderWaypoints;
    }

    public long getPointsAmount() {
        return recordedPoints == null ? 0 : recordedPoints.size();
    }

    public long getTracksAmount() {
        return recorderTracks == null ? 0 : recorderTracks.size();
    }

    public long getWaypointsAmount() {
        return recorderWaypoints == null ? 0 : recorderWaypoints.size();
    }

    /** Time of the first recorded point, or 0 when nothing is recorded. */
    public long getTimeStart() {
        return recordedPoints == null || recordedPoints.isEmpty() ? 0 : recordedPoints.get(0).getTimestamp();
    }

    public int getState() {
        return valueStore.getState();
    }

    /** Only 1 (record) and 2 (pause) are taken here; 0 comes from a save or a cancel. */
    public void changeState(int state) {
        recorderThread.execute(() -> {
            if (state == 1 || state == 2) valueStore.setState(state);
        });
    }

    public void updateLocation(Location location) {
        Location copy = new Location(location);
        recorderThread.execute(() -> {
            if (getState() != 1) return;
            if (previousLocation == null) {
                previousLocation = copy;
                saveToDb(copy);
                return;
            }
            float step = previousLocation.distanceTo(copy);
            if (step > 4 && step < 1000) {
                previousLocation = copy;
                saveToDb(copy);
            } else if (step >= 1000) {
                previousLocation = null;
            }
        });
    }

    private void saveToDb(Location location) {
        if (activeTrack == null) {
            newTrack("TRACK 1");
        }
        EntityRecorderPoint point = new EntityRecorderPoint();
        point.setLatitude(location.getLatitude());
        point.setLongitude(location.getLongitude());
        point.setAltitude(location.getAltitude());
        point.setTimestamp(System.currentTimeMillis());
        point.setSpeed(location.getSpeed());
        point.setTrackId(activeTrack.getId());
        db.daoPoints().insert(point);
        getRecorderPoints().add(point);
        calculateStats();
    }

    private void newTrack(String name) {
        activeTrack = new EntityRecorderTrack();
        activeTrack.setTitle(name);
        activeTrack.setDescription(Conversions.getDateFromLongMs(System.currentTimeMillis(), valueStore.isClock24h()));
        activeTrack.setColor("Red");
        activeTrack.setId(db.daoTracks().insert(activeTrack));
        valueStore.setTrackId(activeTrack.getId());
        getRecorderTracks().add(activeTrack);
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public float getElevationGain() {
        return elevationGain;
    }

    /** Metres ridden while recording, summed within each track. */
    public double getDistance() {
        return distance;
    }

    /** Mean of the points' speeds; elevation gain counts rises only; distance joins points of the same track. */
    private void calculateStats() {
        if (recordedPoints == null || recordedPoints.isEmpty()) return;
        float speeds = 0;
        float gain = 0;
        double meters = 0;
        EntityRecorderPoint previous = null;
        float[] result = new float[1];
        for (EntityRecorderPoint p : recordedPoints) {
            speeds += p.getSpeed();
            if (previous != null) {
                if (p.getAltitude() > previous.getAltitude()) gain += (float) (p.getAltitude() - previous.getAltitude());
                if (p.getTrackId() == previous.getTrackId()) {
                    Location.distanceBetween(previous.getLatitude(), previous.getLongitude(), p.getLatitude(), p.getLongitude(), result);
                    meters += result[0];
                }
            }
            previous = p;
        }
        avgSpeed = speeds / recordedPoints.size();
        elevationGain = gain;
        distance = meters;
    }

    /** Later points go to a new track of this name. */
    public void addTrack(String trackName) {
        recorderThread.execute(() -> newTrack(trackName));
    }

    public void cancelAndResetRecording() {
        recorderThread.execute(this::clear);
    }

    private void clear() {
        valueStore.setState(0);
        activeTrack = null;
        previousLocation = null;
        recordedPoints = null;
        recorderTracks = null;
        recorderWaypoints = null;
        avgSpeed = 0;
        elevationGain = 0;
        distance = 0;
        db.daoPoints().deleteAll();
        db.daoTracks().deleteAll();
        db.daoWaypoints().deleteAll();
    }

    /** Writes the recording as GPX to the path (spaces become "_") and, once written, clears it. */
    public void saveRecordingAndClose(Handler mainLooper, RecordSavingProgress progressCompleted, String filePath) {
        String path = filePath.replace("\n", "").replace(" ", "_");
        recorderThread.execute(() -> {
            if (GpxRecorderToFile.saveToFile(mainLooper, progressCompleted, path, getRecorderWaypoints(), getRecorderPoints(), db)) {
                clear();
                mainLooper.post(progressCompleted::finished);
            }
        });
    }

    public void saveWaypoint(String title, String description, double latitude, double longitude, double altitude, String symbol) {
        recorderThread.execute(() -> {
            EntityRecorderWaypoint waypoint = new EntityRecorderWaypoint();
            waypoint.setTitle(title);
            waypoint.setDescription(description);
            waypoint.setLatitude(latitude);
            waypoint.setLongitude(longitude);
            waypoint.setAltitude(altitude);
            waypoint.setSymbol(symbol);
            db.daoWaypoints().insert(waypoint);
            getRecorderWaypoints().add(waypoint);
        });
    }
}
