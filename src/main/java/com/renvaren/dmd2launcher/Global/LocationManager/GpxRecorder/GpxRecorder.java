/*
 * Records filtered location fixes into tracks of points plus waypoints, keeping them in the app
 * database and preferences so a recording survives restarts, drawing them on the map and writing
 * them as GPX files. locationUpdate is the data path: each accepted fix adds distance, a point, a
 * drawn segment and bounding-box growth, and may split the track, drop a waypoint or roll the
 * recording into a file. controlState, initialize and the save methods move between Stopped,
 * Recording and Paused. Style methods rebuild the map layers, and the rewind methods trim the
 * recording's tail on a copy before saving the cut.
 */
package com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderPoints;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderTracks;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderWaypoints;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.GPX.PathLayerDMD2;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.MapFragment;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Color;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.geometries.Style;

public class GpxRecorder {

    /**
     * Only Recording lets locationUpdate store points. Paused keeps all data for a later resume,
     * while going from Stopped to Recording through controlState starts the recording over.
     */
    public enum state {
        Stopped, Recording, Paused
    }

    /**
     * Changed only through setState, so listeners hear every change; controlState also mirrors it
     * to the GPXRECORDER-LAST-STATE preference that initialize reads back at the next launch.
     */
    private state GpxRecorderState = state.Stopped;
    /**
     * Sum in metres of the Location.distanceTo steps over the whole recording, across all tracks.
     * It is persisted on every accepted point and restored by initialize.
     */
    private double totalDistance = 0;
    /**
     * Metres for the current track only; reset to 0 whenever a new track starts, while
     * totalDistance keeps growing.
     */
    private double currentTrackDistance = 0;

    public static boolean auto_record; //If true resume recording on launcher startup -  Default False
    public static int auto_record_split_reason = 1; //Will only be active if auto_record is true - 1-Daily - 2-6H - 3-8H - 4-12H - 5-24H -  Default Daily

    public static long auto_track_maker = 0L; //0 Disabled - below 1800000 a distance in Mi or Km, otherwise an interval in ms
    public static long auto_waypoint_maker = 0L; //0 Disabled - below 1800000 a distance in Mi or Km, otherwise an interval in ms

    /**
     * Wall-clock time in ms of the last automatic waypoint, used by the time-based waypoint rule;
     * 0 until the first one is placed.
     */
    private long lastAutoWaypoint = 0L;
    /**
     * Value of totalDistance when the last automatic waypoint was placed, so the distance rule
     * measures only the stretch covered since then.
     */
    private double lastAutoWaypointDistance = 0;

    public static int maxAccuracy = 20;//Max accuracy in meters preference  - Default 20
    public static int minimumDistance = 2;//Min displacement from last location report - Default 2

    /**
     * Set only at the end of initialize; locationUpdate and loadGPXtoMap do nothing useful while
     * it is false.
     */
    public boolean initialized = false;
    /**
     * Application context kept for saveAndStartNew when no map view context is available.
     */
    private Context appContext = null;
    /**
     * Day of the recording in yyyy-MM-dd form; it names saved files and drives the daily split
     * check.
     */
    private String gpxDate = "";
    /**
     * Track entity that new points are attached to; its id is also stored in preferences so
     * initialize can find it again after a restart.
     */
    private EntityGpxRecorderTracks currentTrackDB = null;
    private List<EntityGpxRecorderTracks> Tracks = null;
    /**
     * In-memory copy of every recorded point in insertion order. createFile and the rewind cut
     * rely on each track's points sitting together in this order.
     */
    private List<EntityGpxRecorderPoints> Points = null;
    private List<EntityGpxRecorderWaypoints> Waypoints = null;
    private Location lastLocation = null;
    /**
     * Box around the whole recording; null until the first fix after a reset, then kept in step
     * with the four most* fields below.
     */
    private BoundingBox gpxBoundingBox = null;
    //Bounding calc purpose
    private double mostEstGpx = 200;
    /**
     * 200 marks an unset side, since no real latitude or longitude reaches 200; setBoundingBox
     * replaces a 200 side with the next fix.
     */
    private double mostWestGpx = 200;
    private double mostNorthGpx = 200;
    private double mostSouthGpx = 200;


    /**
     * Created on the first addListener call; every notifier checks for null and skips null
     * entries.
     */
    private List<GpxRecordingListener> listeners;

    /**
     * One path layer per track in track order. locationUpdate appends live points to the last one,
     * so the last layer must belong to currentTrackDB.
     */
    private List<PathLayerDMD2> recorderPathLayers = null;
    public ItemizedLayer waypointMarkers = null;
    /**
     * True while loadGPXtoMap or reloadWaypoints rebuilds layers; locationUpdate then still stores
     * points but does not draw them.
     */
    public boolean loadingToMap = false;
    /**
     * Set while initialize or a style rebuild runs, so live points are not appended to layers that
     * are being swapped out.
     */
    private boolean updatingTracks = false;
    /**
     * Editable copy of the whole recording shown during a rewind; only its points are trimmed
     * until saveTrackRewindCut applies the cut to the stored data.
     */
    private PathLayerDMD2 recorderPathLayersCopy = null;

    /**
     * Written first by createFile, followed by gpxHeader2 on the next line and gpxend after the
     * last track.
     */
    static String xmlHeader = "<?xml version='1.0' encoding='Utf-8' standalone='yes' ?>";
    /**
     * Root element opening, declaring the namespace that the gpxx display-color elements in
     * createFile use; it stays open until gpxend is written.
     */
    static String gpxHeader2 = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"www.recorder-app.example\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">";
    static String gpxend = "</gpx>\n";

    /**
     * Duplicates are not checked, so adding the same listener twice makes it receive every
     * callback twice.
     */
    public void addListener(GpxRecordingListener gpxRecordingListener) {
        if (listeners == null)
            listeners = new ArrayList<>();

        listeners.add(gpxRecordingListener);
    }

    public void removeListener(GpxRecordingListener gpxRecordingListener) {
        if (listeners != null)
            listeners.remove(gpxRecordingListener);
    }

    public state getState() {
        return GpxRecorderState;
    }

    /**
     * Notifies even when the new state equals the old one; controlState filters such repeats, but
     * direct callers such as saveAndStartNew and the rewind methods do not.
     */
    private void setState(state s) {
        GpxRecorderState = s;
        if (listeners != null && !listeners.isEmpty()) {
            for (GpxRecordingListener list : listeners) {
                if (list != null) {
                    list.reportState(s);
                }

            }
        }
    }

    /**
     * In metres, summed over all tracks of the recording.
     */
    public double getTotalDistance() {
        return totalDistance;
    }

    public double getCurrentTrackDistance() {
        return currentTrackDistance;
    }

    /**
     * Stack of points trimmed off the rewind copy, last removed on top, so restoring pops them
     * back in their original order.
     */
    private ArrayList<GeoPoint> removedPoints;

    /**
     * Moves the recorder to the requested state and stores the matching string so initialize can
     * restore it; repeated requests for the current state change nothing, except that a Recording
     * request still resets.
     */
    public void controlState(state s) {

        switch (s) {
            case Stopped:
                // Stopping keeps all tracks, points and waypoints; only the state and its stored
                // string change.
                if (getState() != state.Stopped) {
                    setState(state.Stopped);
                    // The stored string is exactly what initialize switches on at the next launch.
                    PreferencesInstance.getInstance().editor.putString("GPXRECORDER-LAST-STATE", "STOPPED").apply();
                }

                break;
            case Recording:
                // Only a paused recording resumes with its data; from Stopped, and also when
                // already Recording, resetAll wipes the stored tracks, points and waypoints first.
                if (getState() != state.Paused) {
                    resetAll();
                }
                if (getState() != state.Recording) {
                    PreferencesInstance.getInstance().editor.putString("GPXRECORDER-LAST-STATE", "RECORDING").apply();
                    setState(state.Recording);
                }

                break;
            case Paused:
                if (getState() != state.Paused) {
                    setState(state.Paused);
                    PreferencesInstance.getInstance().editor.putString("GPXRECORDER-LAST-STATE", "PAUSED").apply();
                }


                break;

        }
    }

    /**
     * Clears the three recorder tables and every in-memory list, distance and auto-waypoint
     * counter, then stores "Track 1" as the new current track. It also resets the bounding box to
     * the 200 sentinels in fields and preferences, stamps a new recording date and last time, and,
     * when a map exists, replaces the path layers with one empty layer and the marker layer with
     * an empty one.
     */
    private void resetAll() {
        DbInstance.getInstance().getGpxRecorderWaypointsDb().deleteAll();
        DbInstance.getInstance().getGpxRecorderTracksDb().deleteAll();
        DbInstance.getInstance().getGpxRecorderPointsDb().deleteAll();

        Tracks = null;
        currentTrackDB = null;

        currentTrackDistance = 0;
        totalDistance = 0;

        lastAutoWaypoint = 0L;
        lastAutoWaypointDistance = 0;

        Points = new ArrayList<>();

        Waypoints = new ArrayList<>();
        Tracks = new ArrayList<>();

        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c);

        EntityGpxRecorderTracks entityGpxRecorderTracks = new EntityGpxRecorderTracks();
        entityGpxRecorderTracks.setTitle("Track 1");
        entityGpxRecorderTracks.setColor(PreferencesInstance.getInstance().Preferences.getString("GPXRECORDER-DEFAULT-TRACK-COLOR", "Default Recorder"));
        entityGpxRecorderTracks.setDescription(formattedDate);
        entityGpxRecorderTracks.setDistance(0);
        entityGpxRecorderTracks.setMostWest(200);
        entityGpxRecorderTracks.setMostEst(200);
        entityGpxRecorderTracks.setMostSouth(200);
        entityGpxRecorderTracks.setMostNorth(200);
        entityGpxRecorderTracks.setStartStamp(System.currentTimeMillis());
        // The database id returned by insert is copied onto the entity, since new points are
        // tagged with currentTrackDB.getId().
        long trackid = DbInstance.getInstance().getGpxRecorderTracksDb().insert(entityGpxRecorderTracks);
        Tracks.add(entityGpxRecorderTracks);
        currentTrackDB = entityGpxRecorderTracks;
        currentTrackDB.id = trackid;
        // Persisted so initialize reloads this track as the current one after a restart.
        PreferencesInstance.getInstance().editor.putLong("GPXRECORDER-CURRENT-TRACK-ID", trackid).apply();


        gpxBoundingBox = null;
        mostSouthGpx = 200;
        mostNorthGpx = 200;
        mostEstGpx = 200;
        mostWestGpx = 200;
        PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-SOUTH", 200);
        PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-WEST", 200);
        PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-NORTH", 200);
        PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-EST", 200);

        // Only the day part is kept, so the daily split compares calendar days and not times.
        gpxDate = new SimpleDateFormat("yyyy-MM-dd").format(c);
        PreferencesInstance.getInstance().editor.putString("GPXRECORDER-RECORDING-DATE", gpxDate).apply();
        // Initial reference time for the 6 to 24 hour split checks in initialize.
        PreferencesInstance.getInstance().editor.putLong("GPXRECORDER-RECORDING-LASTTIME", System.currentTimeMillis()).apply();

        if (MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null) {
            // Old layers are taken off the map before the list is replaced, otherwise they would
            // stay drawn with nothing referencing them.
            if (recorderPathLayers != null && !recorderPathLayers.isEmpty()) {
                MapInstance.getInstance().mapView.map().layers().removeAll(recorderPathLayers);
            }
            recorderPathLayers = new ArrayList<>();

            // Width is the stored width times the canvas scale; with width 4 and scale 2.0 the
            // stroke width is 8.0.
            Style style = Style.builder()
                    .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale())
                    .strokeColor(GPXTools.GetColorInt(entityGpxRecorderTracks.getColor(), PreferencesInstance.getInstance().Preferences.getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f)))
                    .fixed(true)
                    .randomOffset(false)
                    .generalization(1)
                    .cap(Paint.Cap.ROUND).build();
            PathLayerDMD2 tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
            tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
            recorderPathLayers.add(tempLayer);
            if (MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null) {
                MapInstance.getInstance().mapView.map().layers().addAll(recorderPathLayers);
            }

            // The old marker layer is removed from the map and emptied before a fresh one is made.
            if (waypointMarkers != null) {
                if (MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null) {
                    MapInstance.getInstance().mapView.map().layers().remove(waypointMarkers);
                }
                waypointMarkers.removeAllItems();
                waypointMarkers = null;
            }
            // The default pin icon is scaled to a sixteenth of the larger of Sheight and Swidth;
            // with 1920 and 1080 that is 120 by 120.
            int biggest = Math.max(MainActivity.Sheight, MainActivity.Swidth);

            org.oscim.backend.canvas.Bitmap iconSource = new AndroidBitmap(GPXTools.drawableToBitmap(AppCompatResources.getDrawable(MapInstance.getInstance().mapView.getContext(), R.drawable.gpx_pin_other)));
            iconSource.scaleTo(biggest / 16, biggest / 16);
            MarkerSymbol imageMarker = new MarkerSymbol(iconSource, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            waypointMarkers = new ItemizedLayer(MapInstance.getInstance().mapView.map(), new ArrayList<>(), imageMarker, null);
            if (MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null) {
                MapInstance.getInstance().mapView.map().layers().add(waypointMarkers);
            }
            waypointMarkers.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-WAYPOINT-SHOW", true));

            // Listeners reorder the map layers so the new recorder layers sit in the right place
            // among the others.
            if (listeners != null && !listeners.isEmpty())
                for (GpxRecordingListener list : listeners)
                    if (list != null) {
                        list.organizeLayers();
                    }


        } else {
            // Without a map no layers are built here; loadGPXtoMap creates them later.
            waypointMarkers = null;
        }

    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads the numeric and auto-record settings, then restores the state saved at the last run.
     * For RECORDING or PAUSED it reloads tracks, points, waypoints, distances and box from the
     * database and preferences; with auto_record on it first checks whether the recording has aged
     * past the split rule and, if so, saves it and starts another. For STOPPED it starts a fresh
     * recording only when auto_record is on. A stored setting that is not a number makes parseInt
     * or parseLong throw NumberFormatException.
     */
    public void initialize(Context context) {
        // Becomes 1 only when a RECORDING or PAUSED recording must be reloaded from storage.
        int left = 0;
        // With auto_record on, the restored state waits here until the split check has decided
        // whether to resume it or start over.
        state resumeState = state.Stopped;
        Log.v("GPXRECORDER", "initialize");
        appContext = context.getApplicationContext();
        initialized = false;
        // Blocks locationUpdate from drawing into layers while data is being restored.
        updatingTracks = true;

        minimumDistance = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(context).getString("gpx_record_min_displacement", "2"));
        maxAccuracy = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(context).getString("gpx_record_min_accuracy", "20"));

        auto_record = PreferencesInstance.getInstance().getPreferences(context).getBoolean("auto_record", false);
        auto_record_split_reason = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(context).getString("auto_record_condition", "0"));
        // The default "0" and any value outside 1 to 5 fall back to daily splits, and the
        // corrected value is written back to the preferences.
        if (auto_record_split_reason < 1 || auto_record_split_reason > 5) {
            auto_record_split_reason = 1;
            PreferencesInstance.getInstance().getEditor(context).putString("auto_record_condition", "1").apply();
        }
        auto_track_maker = Long.parseLong(PreferencesInstance.getInstance().getPreferences(context).getString("auto_track_maker", "0"));
        auto_waypoint_maker = Long.parseLong(PreferencesInstance.getInstance().getPreferences(context).getString("auto_waypoint_maker", "0"));

        switch (PreferencesInstance.getInstance().getPreferences(context).getString("GPXRECORDER-LAST-STATE", "STOPPED")) {
            case "RECORDING":
                // Without auto_record the stored state is applied at once and no split check runs.
                if (!auto_record)
                    setState(state.Recording);
                else
                    resumeState = state.Recording;
                left = 1;
                break;
            case "PAUSED":
                if (!auto_record)
                    setState(state.Paused);
                else
                    resumeState = state.Paused;
                left = 1;
                break;
            case "STOPPED":
                setState(state.Stopped);
                if (auto_record) {
                    // Auto recording from a stopped state starts a fresh recording via resetAll;
                    // left stays 0, so nothing is loaded from storage.
                    controlState(state.Recording);
                }

                break;
            // Any other stored string leaves the state unchanged and loads nothing.
            default:
                left = 0;
        }

        if (left == 1) {


            Tracks = DbInstance.getInstance().getGpxRecorderTracksDb().getAllTracks();
            if (Tracks != null && !Tracks.isEmpty()) {
                // Falls back to id 1 when no current id was stored; currentTrackDB stays null when
                // that id is missing, and locationUpdate then stores no points.
                currentTrackDB = DbInstance.getInstance().getGpxRecorderTracksDb().getTrackById(PreferencesInstance.getInstance().getPreferences(context).getLong("GPXRECORDER-CURRENT-TRACK-ID", 1L));
                if (currentTrackDB != null) {
                    currentTrackDistance = currentTrackDB.getDistance();
                }
            } else {
                // The tables were empty though a recording was active, so a first track is created
                // the same way resetAll does.
                Tracks = new ArrayList<>();

                Date c = Calendar.getInstance().getTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(c);

                EntityGpxRecorderTracks entityGpxRecorderTracks = new EntityGpxRecorderTracks();
                entityGpxRecorderTracks.setTitle("Track 1");
                entityGpxRecorderTracks.setColor(PreferencesInstance.getInstance().Preferences.getString("GPXRECORDER-DEFAULT-TRACK-COLOR", "Default Recorder"));
                entityGpxRecorderTracks.setDescription(formattedDate);
                entityGpxRecorderTracks.setDistance(0);
                entityGpxRecorderTracks.setMostWest(200);
                entityGpxRecorderTracks.setMostEst(200);
                entityGpxRecorderTracks.setMostSouth(200);
                entityGpxRecorderTracks.setMostNorth(200);
                entityGpxRecorderTracks.setStartStamp(System.currentTimeMillis());
                long trackid = DbInstance.getInstance().getGpxRecorderTracksDb().insert(entityGpxRecorderTracks);
                Tracks.add(entityGpxRecorderTracks);
                currentTrackDB = entityGpxRecorderTracks;
                currentTrackDB.id = trackid;
                PreferencesInstance.getInstance().getEditor(context).putLong("GPXRECORDER-CURRENT-TRACK-ID", trackid).apply();

            }

            // Restored so automatic waypoints continue from where the last session left off.
            lastAutoWaypoint = PreferencesInstance.getInstance().getPreferences(context).getLong("GPXRECORDER-LAST-AUTO-WAYPOINT", 0L);
            lastAutoWaypointDistance = PreferencesInstance.getInstance().getDouble("GPXRECORDER-LAST-AUTO-WAYPOINT-DISTANCE", 0);

            // Falls back to the current track's distance when no total was stored.
            totalDistance = PreferencesInstance.getInstance().getDouble("GPXRECORDER-TOTALDISTANCE", currentTrackDistance);
            Points = DbInstance.getInstance().getGpxRecorderPointsDb().getAllPoints();
            Waypoints = DbInstance.getInstance().getGpxRecorderWaypointsDb().getAllWaypoints();
            mostSouthGpx = PreferencesInstance.getInstance().getDouble("GPXRECORDER-BOUNDING-SOUTH", 200);
            mostNorthGpx = PreferencesInstance.getInstance().getDouble("GPXRECORDER-BOUNDING-NORTH", 200);
            mostEstGpx = PreferencesInstance.getInstance().getDouble("GPXRECORDER-BOUNDING-EST", 200);
            mostWestGpx = PreferencesInstance.getInstance().getDouble("GPXRECORDER-BOUNDING-WEST", 200);

            // Built from the restored sides even if some are still 200; setBoundingBox later
            // replaces those 200 sides with the next fix.
            gpxBoundingBox = new BoundingBox(mostSouthGpx, mostWestGpx, mostNorthGpx, mostEstGpx);

            // Empty when never stored, which never equals today's date, so under the daily rule
            // the recording is then saved and restarted.
            gpxDate = PreferencesInstance.getInstance().getPreferences(context).getString("GPXRECORDER-RECORDING-DATE", "");

            if (auto_record) {
                if (auto_record_split_reason == 1) {
                    Date c = Calendar.getInstance().getTime();
                    SimpleDateFormat newdateformat = new SimpleDateFormat("yyyy-MM-dd");
                    String thedate = newdateformat.format(c);

                    // Example: a recording dated the previous day and a launch today give
                    // different strings, so the old recording is written to a file and a new one
                    // begins.
                    if (!gpxDate.equals(thedate)) {
                        saveAndStartNew();
                    } else {
                        setState(resumeState);
                    }
                } else {
                    // Time of the last stored point, updated by locationUpdate; 0 when missing,
                    // which makes every elapsed-time check below true.
                    long last = PreferencesInstance.getInstance().getPreferences(context).getLong("GPXRECORDER-RECORDING-LASTTIME", 0);
                    if (auto_record_split_reason == 2) {//6hr
                        // Example: a last point 7 hours ago gives 25,200,000 ms, above the
                        // 21,600,000 ms limit, so a new recording starts; after 5 hours the old
                        // state is resumed.
                        if (System.currentTimeMillis() - last > 21600000) {//6hr in ms
                            saveAndStartNew();
                        } else {
                            setState(resumeState);
                        }
                    } else if (auto_record_split_reason == 3) {//8hrs
                        if (System.currentTimeMillis() - last > 28800000) {//8hr in ms
                            saveAndStartNew();
                        } else {
                            setState(resumeState);
                        }
                    } else if (auto_record_split_reason == 4) {//12hrs
                        if (System.currentTimeMillis() - last > 43200000) {//12hr in ms
                            saveAndStartNew();
                        } else {
                            setState(resumeState);
                        }
                    } else if (auto_record_split_reason == 5) {//24hrs
                        if (System.currentTimeMillis() - last > 86400000) {//24hr in ms
                            saveAndStartNew();
                        } else {
                            setState(resumeState);
                        }
                    }
                }


            }
        }
        // Both flags change only after restoring, so locationUpdate ignores fixes until the data
        // is in place.
        updatingTracks = false;
        initialized = true;
        if (currentTrackDB == null) {
            Log.v("GPXRECORDER", "currentTrackDB is null 2");
        }


    }

    /**
     * Writes the current recording to a file and begins a new one. The file path comes from the
     * map view context, or from the context kept by initialize when there is no map view. With no
     * points, no file is written, only the reset.
     */
    private void saveAndStartNew() {
        Context ctx = appContext;
        if (MapInstance.getInstance() != null && MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.getContext() != null) {
            ctx = MapInstance.getInstance().mapView.getContext();
        }
        // With neither context nothing happens at all, not even the reset.
        if (ctx != null) {

            if (Points != null && !Points.isEmpty()) {
                // Pausing first stops locationUpdate from appending points while the file is
                // written.
                setState(state.Paused);
                File test = new File(ctx.getExternalFilesDir(null) + "/GPX/Recordings/" + getGpxDate() + ".gpx");
                String rName = getGpxDate();
                int count = 2;
                // Example: if "D.gpx" exists the loop tries "D_2.gpx", then "D_3.gpx", and keeps
                // the first free name; rName follows the same suffix.
                if (test.exists()) {
                    while (test.exists()) {
                        test = new File(ctx.getExternalFilesDir(null) + "/GPX/Recordings/" + getGpxDate() + "_" + count + ".gpx");
                        rName = getGpxDate() + "_" + count;
                        count++;
                    }
                }
                createFile(ctx, rName);
                controlState(state.Stopped);
            }

            resetAll();
            // Ends in Recording in every case, so saveAndStartNew never leaves the recorder
            // stopped.
            controlState(state.Recording);
        }
    }

    /**
     * Drops the current recording without writing a file. The state ends as Stopped, so recording
     * starts again only through controlState or the auto-record path in locationUpdate.
     */
    public void discardAndStartNew() {
        controlState(state.Stopped);
        resetAll();
    }

    /**
     * Writes the recording under a caller-chosen name, then stops and wipes it. Unlike
     * saveAndStartNew it writes even with no points and overwrites an existing file of that name.
     */
    public void saveCurrentGpx(Context context, String fName) {
        // Only the three listed casings are removed: "trip.gpx" becomes "trip", while "trip.gPx"
        // is kept and the file becomes "trip.gPx.gpx".
        fName = fName.replace(".gpx", "");
        fName = fName.replace(".GPX", "");
        fName = fName.replace(".Gpx", "");

        // Paused so no point is added during the write; controlState(Stopped) then applies because
        // the state is no longer Stopped.
        setState(state.Paused);
        createFile(context, fName);
        controlState(state.Stopped);
        resetAll();
    }

    /**
     * Writes all waypoints first, then one trk element per run of points sharing a track ID, each
     * with name, description, display color and one trkseg. Points must be ordered so each track's
     * points are contiguous; a track ID that reappears later opens a second trk with the same
     * name. Any exception ends the write with a log entry, leaving whatever was already flushed in
     * the file.
     */
    private void createFile(Context context, String filename) {
        // mkdirs also creates missing parent folders; a folder that cannot be made surfaces as an
        // exception from FileWriter, which the catch below logs.
        File directory = new File(context.getExternalFilesDir(null) + "/GPX/Recordings/");
        if (!directory.exists())
            directory.mkdirs();

        File GpxFile = new File(context.getExternalFilesDir(null) + "/GPX/Recordings/" + filename + ".gpx");
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(GpxFile, false))) {
            // The writer replaces an existing file of the same name, and is closed however the
            // write ends.
            buf.append(xmlHeader);
            buf.newLine();
            buf.append(gpxHeader2);
            // Each waypoint is flushed once written, so a later failure still leaves complete
            // waypoints in the file.
            if (Waypoints != null && !Waypoints.isEmpty())
                for (EntityGpxRecorderWaypoints pt : Waypoints) {
                    buf.newLine();
                    buf.append("  <wpt lat=\"" + pt.getLatitude() + "\" lon=\"" + pt.getLongitude() + "\">");
                    buf.newLine();
                    buf.append("    <ele>" + pt.getAltitude() + "</ele>");
                    buf.newLine();
                    // Title and description go through escapeXml so characters such as & and <
                    // keep the file well-formed.
                    buf.append("    <name>" + escapeXml(pt.getTitle()) + "</name>");
                    buf.newLine();
                    buf.append("    <desc>" + escapeXml(pt.getDescription()) + "</desc>");
                    buf.newLine();
                    buf.append("    <sym>" + pt.getSymbol() + "</sym>");
                    buf.newLine();
                    buf.append("  </wpt>");
                    buf.flush();
                }

            Log.v("SavingGpx", "Points: " + Points.size());

            // -1 marks that no trk element is open yet, so the first point always opens one.
            long lastID = -1;
            for (EntityGpxRecorderPoints point : Points) {

                if (lastID == -1) {
                    lastID = point.getTrackID();
                    EntityGpxRecorderTracks track = DbInstance.getInstance().getGpxRecorderTracksDb().getTrackById(point.getTrackID());
                    buf.newLine();
                    buf.append("  <trk>");
                    buf.newLine();
                    buf.append("    <name>" + track.getTitle() + "</name>");
                    buf.newLine();
                    buf.append("    <desc>" + track.getDescription() + "</desc>");
                    buf.newLine();
                    buf.append("    <extensions>");
                    buf.newLine();
                    buf.append("      <gpxx:TrackExtension>");
                    buf.newLine();
                    // "Default Recorder" is the in-app default color name and is written out as
                    // Red; any other stored name is written as it is.
                    if (track.getColor().equals("Default Recorder")) {
                        buf.append("        <gpxx:DisplayColor>Red</gpxx:DisplayColor>");
                    } else {
                        buf.append("        <gpxx:DisplayColor>" + track.getColor() + "</gpxx:DisplayColor>");
                    }
                    buf.newLine();
                    buf.append("      </gpxx:TrackExtension>");
                    buf.newLine();
                    buf.append("    </extensions>");
                    buf.newLine();
                    buf.append("    <trkseg>");
                }


                // A change of track ID closes the open segment and track and opens a new one with
                // that track's own header.
                if (point.getTrackID() != lastID) {
                    lastID = point.getTrackID();
                    EntityGpxRecorderTracks track = DbInstance.getInstance().getGpxRecorderTracksDb().getTrackById(point.getTrackID());

                    buf.newLine();
                    buf.append("    </trkseg>");
                    buf.newLine();
                    buf.append("  </trk>");
                    buf.newLine();
                    buf.append("  <trk>");
                    buf.newLine();
                    buf.append("    <name>" + track.getTitle() + "</name>");
                    buf.newLine();
                    buf.append("    <desc>" + track.getDescription() + "</desc>");
                    buf.newLine();
                    buf.append("    <extensions>");
                    buf.newLine();
                    buf.append("      <gpxx:TrackExtension>");
                    buf.newLine();
                    if (track.getColor().equals("Default Recorder")) {
                        buf.append("        <gpxx:DisplayColor>Red</gpxx:DisplayColor>");
                    } else {
                        buf.append("        <gpxx:DisplayColor>" + track.getColor() + "</gpxx:DisplayColor>");
                    }
                    buf.newLine();
                    buf.append("      </gpxx:TrackExtension>");
                    buf.newLine();
                    buf.append("    </extensions>");
                    buf.newLine();
                    buf.append("    <trkseg>");
                }

                buf.newLine();
                buf.append("      <trkpt lat=\"" + point.getLatitude() + "\" lon=\"" + point.getLongitude() + "\">");
                buf.newLine();
                buf.append("        <ele>" + point.getAltitude() + "</ele>");
                buf.newLine();
                // The time element is written only on Android N and later, where the XXX offset
                // pattern is used; older devices get points without times.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Date date = new Date(point.getTimestamp());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
                    // With UTC the XXX offset prints as Z, so a time ends like 12:00:00.000Z.
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    buf.append("        <time>" + simpleDateFormat.format(date) + "</time>");
                    buf.newLine();
                }
                buf.append("      </trkpt>");
                buf.flush();
            }

            // Closes the track opened by the last run of points before the root element.
            buf.newLine();
            buf.append("    </trkseg>");
            buf.newLine();
            buf.append("  </trk>");
            buf.newLine();
            buf.append(gpxend);
            buf.flush();
            buf.close();


        } catch (Exception e) {
            Log.v("SavingGpx", "Error Saving Temp Waypoits " + e);

        }

        // After saving, the recorder's path layers are taken off the map; resetAll, which callers
        // run next, builds new ones.
        if (MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null) {
            if (recorderPathLayers != null && !recorderPathLayers.isEmpty()) {
                MapInstance.getInstance().mapView.map().layers().removeAll(recorderPathLayers);
            }

        }
    }

    /**
     * Replaces & first so the ampersands of the entities added afterwards are not escaped again;
     * "a&b<c" becomes "a&amp;b&lt;c". Null in gives null out.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Empty until resetAll or initialize sets it.
     */
    public String getGpxDate() {
        return gpxDate;
    }

    public EntityGpxRecorderTracks getCurrentTrackDB() {
        return currentTrackDB;
    }

    public List<EntityGpxRecorderTracks> getTracks() {
        return Tracks;
    }

    public List<EntityGpxRecorderPoints> getPoints() {
        return Points;
    }

    public List<EntityGpxRecorderWaypoints> getWaypoints() {
        return Waypoints;
    }

    /**
     * Acts only on a non-null fix while initialized and Recording. The first fix after start only
     * becomes lastLocation; each later fix that passes validateLocation adds distance, stores a
     * point, draws it and grows the boxes, then runs the split, auto-track and auto-waypoint
     * rules. lastLocation takes every fix, rejected ones too, so a rejected jump becomes the
     * reference for the next one.
     */
    public void locationUpdate(Location location) {
        if (this.initialized && getState() == state.Recording && location != null) {
            // Without a current track nothing is stored.
            if (lastLocation != null && currentTrackDB != null) {
                if (validateLocation(lastLocation, location)) {


                    // When the in-memory list reaches Integer.MAX_VALUE - 1 entries this fix is
                    // not stored; the recording is saved and a new one started instead.
                    if (Points != null && Points.size() == Integer.MAX_VALUE - 1) {
                        saveAndStartNew();
                    } else {
                        // distanceTo returns metres, so both running distances are in metres.
                        double distance = lastLocation.distanceTo(location);
                        totalDistance += distance;
                        // Stored on every accepted fix so initialize can restore the total after a
                        // restart.
                        PreferencesInstance.getInstance().putDouble("GPXRECORDER-TOTALDISTANCE", totalDistance);
                        currentTrackDistance += distance;
                        currentTrackDB.setDistance(currentTrackDistance);
                        // Copied into locals so the writer task uses this fix's values even if the
                        // fields change before it runs.
                        double trackDistance = currentTrackDistance;
                        long trackId = currentTrackDB.getId();
                        // The distance update is handed to the database writer as a task; the
                        // in-memory entity is already updated above.
                        DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateDistance(trackDistance, trackId));


                        EntityGpxRecorderPoints newPoint = new EntityGpxRecorderPoints();
                        newPoint.setLatitude(location.getLatitude());
                        newPoint.setLongitude(location.getLongitude());
                        if (location.hasAltitude()) {
                            newPoint.setAltitude(location.getAltitude());
                        } else {
                            // A fix without altitude is stored with altitude 0.
                            newPoint.setAltitude(0);
                        }


                        newPoint.setTrackID(currentTrackDB.getId());
                        newPoint.setTimestamp(location.getTime());
                        // The insert goes to the writer while the point joins Points at once, so
                        // createFile and the rewind read Points and not the table.
                        DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderPointsDb().insert(newPoint));
                        Points.add(newPoint);

                        // While layers are rebuilt the point is still kept in Points and the
                        // table, but not drawn here.
                        if (!updatingTracks && !loadingToMap) {
                            if (recorderPathLayers != null && !recorderPathLayers.isEmpty())
                                recorderPathLayers.get(recorderPathLayers.size() - 1).addPoint(new GeoPoint(newPoint.getLatitude(), newPoint.getLongitude()));
                        }

                        reportNewPointToInterface(newPoint);

                        // Run after storing so the boxes include this fix.
                        setBoundingBox(location);

                        // previousTime defaults to now, so without preferences every elapsed check
                        // sees 0 and no time split happens.
                        long timestamp = System.currentTimeMillis();
                        long previousTime = timestamp;
                        if (PreferencesInstance.getInstance() != null && PreferencesInstance.getInstance().editor != null) {
                            // initialize compares against this time for the 6 to 24 hour splits,
                            // and the checks below use the value from the previous point.
                            previousTime = PreferencesInstance.getInstance().Preferences.getLong("GPXRECORDER-RECORDING-LASTTIME", timestamp);
                            PreferencesInstance.getInstance().editor.putLong("GPXRECORDER-RECORDING-LASTTIME", timestamp).apply();
                        }


                        // Split checks run after the point is stored, so the point that triggers a
                        // split goes into the saved file.
                        if (auto_record) {
                            if (auto_record_split_reason == 1) {//Daily
                                Date c = Calendar.getInstance().getTime();
                                SimpleDateFormat newdateformat = new SimpleDateFormat("yyyy-MM-dd");
                                String thedate = newdateformat.format(c);
                                // Example: gpxDate holds the previous day and a fix arrives after
                                // midnight, so the strings differ and the recording is saved under
                                // the previous day's name.
                                if (!gpxDate.equals(thedate)) {
                                    saveAndStartNew();
                                }
                            } else if (auto_record_split_reason == 2) {//6hr
                                // Example: 7 hours between this stored point and the previous one
                                // is 25,200,000 ms, above 21,600,000, so the recording splits;
                                // only a gap of that length between two stored points triggers
                                // these rules.
                                if (timestamp - previousTime > 21600000) {//6hr in ms
                                    saveAndStartNew();
                                }
                            } else if (auto_record_split_reason == 3) {//8hrs
                                if (timestamp - previousTime > 28800000) {//8hr in ms
                                    saveAndStartNew();
                                }
                            } else if (auto_record_split_reason == 4) {//12hrs
                                if (timestamp - previousTime > 43200000) {//12hr in ms
                                    saveAndStartNew();
                                }
                            } else if (auto_record_split_reason == 5) {//24hrs
                                if (timestamp - previousTime > 86400000) {//24hr in ms
                                    saveAndStartNew();
                                }
                            }
                        }

                        if (auto_track_maker != 0) {
                            // Below 1800000 the value is a distance in whole miles or kilometres
                            // for the current track. Example: with kilometres and a value of 5,
                            // the current track at 5,000 m gives 5.0 and a new track starts; its
                            // label uses the total, so 12,400 m in total gives "Km 12".
                            if (auto_track_maker < 1800000) {//Start New Based on distance
                                if (MapFragment.usemiles) {
                                    // 0.00062137119 converts metres to miles; 8,047 m gives about
                                    // 5.0 miles.
                                    if (currentTrackDistance * 0.00062137119 >= auto_track_maker) {
                                        startNewAutoTrack("Mi " + (int) (totalDistance * 0.00062137119));
                                    }
                                } else {
                                    if (currentTrackDistance * 0.001 >= auto_track_maker) {
                                        startNewAutoTrack("Km " + (int) (totalDistance * 0.001));
                                    }
                                }
                            } else {//Start New Based on time
                                // The time rule measures from the current track's start stamp,
                                // which each new track resets. Example: with 3,600,000 and a track
                                // started 61 minutes ago, diff is 3,660,000 and the label begins
                                // "+01:01".
                                long diff = System.currentTimeMillis() - currentTrackDB.getStartStamp();

                                if (diff > auto_track_maker) {
                                    String split_time = getMsToHours(diff) + ":" + getMsToMinutes(diff);
                                    // The second part of the label is time since the first stored
                                    // point's fix time, so it counts across all tracks of the
                                    // recording.
                                    long recordTime = System.currentTimeMillis() - Points.get(0).getTimestamp();
                                    String record_Time = getMsToHours(recordTime) + ":" + getMsToMinutes(recordTime);
                                    startNewAutoTrack("+" + split_time + "/" + record_Time);
                                }
                            }
                        }

                        if (auto_waypoint_maker != 0) {
                            if (auto_waypoint_maker < 1800000) {//Start New Based on distance

                                if (MapFragment.usemiles) {
                                    // The distance rule measures the stretch since the last
                                    // automatic waypoint; with kilometres and a value of 2, a
                                    // total of 10,300 m against 8,200 m gives 2.1 and a waypoint
                                    // "Km 10" is placed.
                                    if ((totalDistance - lastAutoWaypointDistance) * 0.00062137119 >= auto_waypoint_maker) {
                                        addAutoWaypoint("Mi " + (int) (totalDistance * 0.00062137119), location);
                                    }
                                } else {
                                    if ((totalDistance - lastAutoWaypointDistance) * 0.001 >= auto_waypoint_maker) {
                                        addAutoWaypoint("Km " + (int) (totalDistance * 0.001), location);
                                    }
                                }
                            } else {//Start New Based on time
                                if (Waypoints == null) {
                                    Waypoints = new ArrayList<>();
                                }
                                // This branch applies only while the list is empty, manual
                                // waypoints included; the interval is then measured from the first
                                // stored point's fix time.
                                if (Waypoints.isEmpty()) {//First One
                                    long diff = System.currentTimeMillis() - Points.get(0).getTimestamp();
                                    if (System.currentTimeMillis() - Points.get(0).getTimestamp() >= auto_waypoint_maker) {
                                        String split_time = getMsToHours(diff) + ":" + getMsToMinutes(diff);
                                        addAutoWaypoint("+" + split_time, location);
                                    }
                                } else {//All other
                                    // Later waypoints come once more than the interval has passed
                                    // since the last automatic one.
                                    long diff = System.currentTimeMillis() - lastAutoWaypoint;
                                    if (diff > auto_waypoint_maker) {
                                        String split_time = getMsToHours(diff) + ":" + getMsToMinutes(diff);
                                        long recordTime = System.currentTimeMillis() - Points.get(0).getTimestamp();
                                        String record_Time = getMsToHours(recordTime) + ":" + getMsToMinutes(recordTime);
                                        addAutoWaypoint("+" + split_time + "/" + record_Time, location);
                                    }
                                }
                            }
                        }

                    }

                }
            }
            // Set for every fix that reaches here, accepted or not.
            lastLocation = location;
        } else {
            // Also reached when the fix is null; with auto_record on, any call while Stopped
            // starts a fresh recording through controlState.
            if (this.initialized && auto_record && getState() == state.Stopped) {
                controlState(state.Recording);
            }
        }
    }

    /**
     * Whole hours, zero-padded to two digits; 5,400,000 ms gives "01" and 90,000,000 ms gives
     * "25", as hours do not wrap at a day.
     */
    public static String getMsToHours(long ms) {
        long hours = ms / 3600000;
        return hours < 1 ? "00" : hours < 10 ? "0" + hours : hours + "";
    }

    /**
     * Minutes within the hour, two digits; 5,400,000 ms leaves 1,800,000 after the hour, giving
     * "30", so the pair reads "01:30".
     */
    public static String getMsToMinutes(long ms) {
        long minutes = (ms % 3600000) / 60000;
        return minutes < 1 ? "00" : minutes < 10 ? "0" + minutes : minutes + "";
    }


    /**
     * Creates and stores a new track titled with its number and the reason, makes it current, and
     * stacks a fresh path layer for it so later points draw as a separate line. Example: with two
     * tracks and reason "Km 12" the title is "Track 3 (Km 12)". totalDistance and the recording's
     * box carry on unchanged.
     */
    private void startNewAutoTrack(String reason) {
        // Resetting here makes the distance rule count from zero for the new track.
        currentTrackDistance = 0;

        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c);

        int trackNumber = Tracks.size() + 1;
        EntityGpxRecorderTracks entityGpxRecorderTracks = new EntityGpxRecorderTracks();
        entityGpxRecorderTracks.setTitle("Track " + trackNumber + " (" + reason + ")");
        entityGpxRecorderTracks.setColor(PreferencesInstance.getInstance().Preferences.getString("GPXRECORDER-DEFAULT-TRACK-COLOR", "Default Recorder"));
        entityGpxRecorderTracks.setDescription(formattedDate);
        entityGpxRecorderTracks.setDistance(0);
        entityGpxRecorderTracks.setMostWest(200);
        entityGpxRecorderTracks.setMostEst(200);
        entityGpxRecorderTracks.setMostSouth(200);
        entityGpxRecorderTracks.setMostNorth(200);
        entityGpxRecorderTracks.setStartStamp(System.currentTimeMillis());
        long trackid = DbInstance.getInstance().getGpxRecorderTracksDb().insert(entityGpxRecorderTracks);
        Tracks.add(entityGpxRecorderTracks);
        currentTrackDB = entityGpxRecorderTracks;
        currentTrackDB.id = trackid;
        PreferencesInstance.getInstance().editor.putLong("GPXRECORDER-CURRENT-TRACK-ID", trackid).apply();

        if (MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null) {
            Style style = Style.builder()
                    .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale())
                    .strokeColor(GPXTools.GetColorInt(entityGpxRecorderTracks.getColor(), PreferencesInstance.getInstance().Preferences.getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f)))
                    .fixed(true)
                    .randomOffset(false)
                    .generalization(1)
                    .cap(Paint.Cap.ROUND).build();
            if (recorderPathLayers == null) {
                recorderPathLayers = new ArrayList<>();
            }

            PathLayerDMD2 tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
            tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
            recorderPathLayers.add(tempLayer);
            // Added on top of the map's layers; listeners then reorder them.
            MapInstance.getInstance().mapView.map().layers().add(tempLayer);
            if (listeners != null && !listeners.isEmpty())
                for (GpxRecordingListener list : listeners)
                    if (list != null) {
                        list.organizeLayers();
                    }


        }
    }

    /**
     * Starts a new current track with the caller's title and description and a new path layer on
     * top, so later points draw separately; totalDistance carries on.
     */
    public void addTrack(String name, String description) {
        currentTrackDistance = 0;
        EntityGpxRecorderTracks entityGpxRecorderTracks = new EntityGpxRecorderTracks();
        entityGpxRecorderTracks.setTitle(name);
        entityGpxRecorderTracks.setColor(PreferencesInstance.getInstance().Preferences.getString("GPXRECORDER-DEFAULT-TRACK-COLOR", "Default Recorder"));
        entityGpxRecorderTracks.setDescription(description);
        entityGpxRecorderTracks.setDistance(0);
        entityGpxRecorderTracks.setMostWest(200);
        entityGpxRecorderTracks.setMostEst(200);
        entityGpxRecorderTracks.setMostSouth(200);
        entityGpxRecorderTracks.setMostNorth(200);
        entityGpxRecorderTracks.setStartStamp(System.currentTimeMillis());

        long trackid = DbInstance.getInstance().getGpxRecorderTracksDb().insert(entityGpxRecorderTracks);
        Tracks.add(entityGpxRecorderTracks);
        currentTrackDB = entityGpxRecorderTracks;
        currentTrackDB.id = trackid;
        PreferencesInstance.getInstance().editor.putLong("GPXRECORDER-CURRENT-TRACK-ID", trackid).apply();

        if (recorderPathLayers == null) {
            recorderPathLayers = new ArrayList<>();
        }

        Style style = Style.builder()
                .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale())
                .strokeColor(GPXTools.GetColorInt(entityGpxRecorderTracks.getColor(), PreferencesInstance.getInstance().Preferences.getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f)))
                .fixed(true)
                .randomOffset(false)
                .generalization(1)
                .cap(Paint.Cap.ROUND).build();

        PathLayerDMD2 tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
        tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
        recorderPathLayers.add(tempLayer);
        if (MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null) {
            MapInstance.getInstance().mapView.map().layers().add(tempLayer);
        }
        if (listeners != null && !listeners.isEmpty())
            for (GpxRecordingListener list : listeners)
                if (list != null) {
                    list.organizeLayers();
                }

    }

    /**
     * Records the time and total distance of this waypoint in fields and preferences, then saves a
     * "Flag, Blue" waypoint at the fix, described with the current local date and time. No map
     * marker is added here; reloadWaypoints draws markers from Waypoints.
     */
    private void addAutoWaypoint(String title, Location location) {
        if (Waypoints == null) {
            Waypoints = new ArrayList<>();
        }
        PreferencesInstance.getInstance().editor.putLong("GPXRECORDER-LAST-AUTO-WAYPOINT", System.currentTimeMillis()).apply();
        PreferencesInstance.getInstance().putDouble("GPXRECORDER-LAST-AUTO-WAYPOINT-DISTANCE", totalDistance);
        lastAutoWaypoint = System.currentTimeMillis();
        lastAutoWaypointDistance = totalDistance;

        EntityGpxRecorderWaypoints newwp = new EntityGpxRecorderWaypoints();
        // Location.getAltitude returns 0.0 when no altitude is known, so such waypoints get
        // altitude 0.
        newwp.setAltitude(location.getAltitude());
        newwp.setLatitude(location.getLatitude());
        newwp.setLongitude(location.getLongitude());
        newwp.setSymbol("Flag, Blue");
        newwp.setTitle(title);


        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c);

        newwp.setDescription(formattedDate);
        // Inserted directly rather than through the writer used for points.
        DbInstance.getInstance().getGpxRecorderWaypointsDb().insert(newwp);
        Waypoints.add(newwp);
    }

    /**
     * Saves a user waypoint at the given fix and draws it at once. PinView serves as a template:
     * its title and icon are set for this waypoint and the view is rendered to a bitmap for the
     * marker, so one view can serve every waypoint. waypointMarkers must already exist.
     */
    public void addWaypoint(String title, String details, String symbol, Location location, View PinView) {
        if (Waypoints == null) {
            Waypoints = new ArrayList<>();
        }
        EntityGpxRecorderWaypoints newwp = new EntityGpxRecorderWaypoints();
        newwp.setAltitude(location.getAltitude());
        newwp.setLatitude(location.getLatitude());
        newwp.setLongitude(location.getLongitude());
        newwp.setSymbol(symbol);
        newwp.setTitle(title);
        newwp.setDescription(details);
        DbInstance.getInstance().getGpxRecorderWaypointsDb().insert(newwp);
        Waypoints.add(newwp);

        MarkerItem item = new MarkerItem(newwp.getTitle(), newwp.getDescription(), new GeoPoint(newwp.getLatitude(), newwp.getLongitude()));
        ((TextView) PinView.findViewById(R.id.title_text)).setText(newwp.getTitle());
        ((ImageView) PinView.findViewById(R.id.pin_icon_img)).setImageDrawable(AppCompatResources.getDrawable(PinView.getContext(), GPXTools.ReturnDrawableWaypoint(newwp.getSymbol())));
        AndroidBitmap iconSource = new AndroidBitmap(GPXFileManager.getBitmapFromView(PinView));

        item.setMarker(new MarkerSymbol(iconSource, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));
        waypointMarkers.addItem(item);

        if (listeners != null && !listeners.isEmpty())
            for (GpxRecordingListener list : listeners)
                if (list != null) {
                    list.organizeLayers();
                }

        loadingToMap = false;
    }

    /**
     * Listeners receive each stored point right after it is drawn and before the bounding boxes
     * grow.
     */
    private void reportNewPointToInterface(EntityGpxRecorderPoints point) {
        if (listeners != null && !listeners.isEmpty())
            for (GpxRecordingListener list : listeners)
                if (list != null) {
                    list.reportNewPoint(point);
                }

    }

    /**
     * Accepts a fix only if its coordinates differ from the last fix, its accuracy radius is at
     * most maxAccuracy metres and it moved between minimumDistance and 110 metres. Example with
     * defaults: a 1.5 m step is dropped as jitter, a 40 m step with 15 m accuracy is kept, and a
     * 150 m step is dropped as a jump.
     */
    private boolean validateLocation(Location lastLocation, Location newLocation) {//Remove bouncing
        if (lastLocation.getLatitude() == newLocation.getLatitude() && lastLocation.getLongitude() == newLocation.getLongitude()) {
            return false;
        }
        // getAccuracy is a radius in metres, larger is worse; a fix without accuracy reports 0 and
        // passes.
        if (newLocation.getAccuracy() > maxAccuracy) {//Worse than set value
            return false;
        }
        if (lastLocation.distanceTo(newLocation) < minimumDistance) {
            return false;
        }
        // The 110 m cap applies per step whatever the time between fixes.
        if (lastLocation.distanceTo(newLocation) > 110) {
            return false;
        }
        return true;
    }

    public BoundingBox getGpxBoundingBox() {
        return gpxBoundingBox;
    }

    /**
     * Grows two boxes: the recording's, in fields and preferences, and the current track's, on its
     * entity and in the database. Each side only moves outward, or takes the fix's value while it
     * still holds 200. Example: sides W 10.0 and E 10.2 with a fix at longitude 10.3 move only E,
     * to 10.3.
     */
    private void setBoundingBox(Location location) {
        boolean somethingChanged = false;
        // First fix after a reset: a zero-size box at the fix.
        if (gpxBoundingBox == null) {
            gpxBoundingBox = new BoundingBox(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude());
            mostWestGpx = location.getLongitude();
            mostEstGpx = location.getLongitude();
            mostNorthGpx = location.getLatitude();
            mostSouthGpx = location.getLatitude();
            PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-SOUTH", mostSouthGpx);
            PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-WEST", mostWestGpx);
            PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-NORTH", mostNorthGpx);
            PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-EST", mostEstGpx);
        } else {
            if (mostWestGpx == 200) {
                mostWestGpx = location.getLongitude();
                somethingChanged = true;
            } else {
                if (location.getLongitude() < mostWestGpx) {
                    mostWestGpx = location.getLongitude();
                    somethingChanged = true;
                }
            }

            if (mostEstGpx == 200) {
                mostEstGpx = location.getLongitude();
                somethingChanged = true;
            } else {
                if (location.getLongitude() > mostEstGpx) {
                    mostEstGpx = location.getLongitude();
                    somethingChanged = true;
                }
            }

            if (mostNorthGpx == 200) {
                mostNorthGpx = location.getLatitude();
                somethingChanged = true;
            } else {
                if (location.getLatitude() > mostNorthGpx) {
                    mostNorthGpx = location.getLatitude();
                    somethingChanged = true;
                }
            }
            if (mostSouthGpx == 200) {
                mostSouthGpx = location.getLatitude();
                somethingChanged = true;
            } else {
                if (location.getLatitude() < mostSouthGpx) {
                    mostSouthGpx = location.getLatitude();
                    somethingChanged = true;
                }
            }
            // Preferences are rewritten only when a side moved.
            if (somethingChanged) {
                gpxBoundingBox = new BoundingBox(mostSouthGpx, mostWestGpx, mostNorthGpx, mostEstGpx);
                PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-SOUTH", mostSouthGpx);
                PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-WEST", mostWestGpx);
                PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-NORTH", mostNorthGpx);
                PreferencesInstance.getInstance().putDouble("GPXRECORDER-BOUNDING-EST", mostEstGpx);
            }
        }
        // The track box is separate, so each track keeps its own extent; updates go to the writer
        // with the id captured first.
        if (currentTrackDB.getMostWest() == 200 || location.getLongitude() < currentTrackDB.getMostWest()) {
            currentTrackDB.setMostWest(location.getLongitude());
            long trackid = currentTrackDB.getId();
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateMostWest(location.getLongitude(), trackid));
        }
        if (currentTrackDB.getMostEst() == 200 || location.getLongitude() > currentTrackDB.getMostEst()) {
            currentTrackDB.setMostEst(location.getLongitude());
            long trackid = currentTrackDB.getId();
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateMostEst(location.getLongitude(), trackid));
        }

        if (currentTrackDB.getMostNorth() == 200 || location.getLatitude() > currentTrackDB.getMostNorth()) {
            currentTrackDB.setMostNorth(location.getLatitude());
            long trackid = currentTrackDB.getId();
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateMostNorth(location.getLatitude(), trackid));
        }
        if (currentTrackDB.getMostSouth() == 200 || location.getLatitude() < currentTrackDB.getMostSouth()) {
            currentTrackDB.setMostSouth(location.getLatitude());
            long trackid = currentTrackDB.getId();
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateMostSouth(location.getLatitude(), trackid));
        }


    }

    public List<PathLayerDMD2> getRecorderPathLayers() {
        return recorderPathLayers;
    }

    public ItemizedLayer getWaypointMarkers() {
        return waypointMarkers;
    }

    /**
     * Builds the recorder's map layers from stored data once per recording: a background thread
     * groups stored points by track ID into one path layer each, then the main thread builds the
     * waypoint markers from PinView and asks listeners to reorder layers. It returns early when
     * markers already exist, when not initialized, or without a map.
     */
    public void loadGPXtoMap(Context context, MapView mapView, View PinView) {
        Log.v("GPXRecorderTesting", "loadGPXtoMap Called");
        // Set first so locationUpdate keeps storing points but stops drawing them while layers are
        // replaced.
        loadingToMap = true;

        if (initialized) {
            if (waypointMarkers != null) {//If Reload
                loadingToMap = false;
                return;
            }

            if (mapView == null || mapView.map() == null) {
                loadingToMap = false;
                return;
            }


            Handler handler = new Handler(Looper.getMainLooper());
            new Thread(() -> {


                // Reads points from the table rather than Points; this local list hides the field.
                List<EntityGpxRecorderPoints> Points = DbInstance.getInstance().getGpxRecorderPointsDb().getAllPoints();
                if (waypointMarkers != null) {//If Reload
                    mapView.map().layers().remove(waypointMarkers);
                    waypointMarkers.removeAllItems();
                    waypointMarkers = null;
                }

                if (recorderPathLayers != null) {//If Reload
                    mapView.map().layers().removeAll(recorderPathLayers);
                    recorderPathLayers = new ArrayList<>();
                }

                if (recorderPathLayers == null) {
                    recorderPathLayers = new ArrayList<>();
                }


                // Each change of track ID starts a new layer styled with that track's color; a
                // track not found in the table gets no layer of its own.
                if (!Points.isEmpty()) {
                    List<GeoPoint> PathPoints = null;
                    long lastTrackID = -1;
                    PathLayerDMD2 tempLayer = null;

                    for (EntityGpxRecorderPoints point : Points) {
                        if (point.getTrackID() != lastTrackID) {//Start New Track
                            if (PathPoints != null && tempLayer != null && !PathPoints.isEmpty()) {//Add to layer
                                tempLayer.addPoints(PathPoints);
                            }
                            PathPoints = new ArrayList<>();

                            EntityGpxRecorderTracks subTrack = DbInstance.getInstance().getGpxRecorderTracksDb().getTrackById(point.getTrackID());
                            if (subTrack != null) {
                                Style style = Style.builder()
                                        .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale())
                                        .strokeColor(GPXTools.GetColorInt(subTrack.getColor(), PreferencesInstance.getInstance().getPreferences(context).getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f)))
                                        .fixed(true)
                                        .randomOffset(false)
                                        .generalization(1)
                                        .cap(Paint.Cap.ROUND).build();
                                tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
                                tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
                                recorderPathLayers.add(tempLayer);
                            }


                        }
                        lastTrackID = point.getTrackID();
                        if (tempLayer != null) {
                            PathPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }

                    }
                    if (PathPoints != null && tempLayer != null && !PathPoints.isEmpty()) {//Add to layer
                        tempLayer.addPoints(PathPoints);
                    }


                } else {//No gpx for main 1st track
                    Style style;
                    if (currentTrackDB != null) {
                        style = Style.builder()
                                .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale())
                                .strokeColor(GPXTools.GetColorInt(currentTrackDB.getColor(), PreferencesInstance.getInstance().getPreferences(context).getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f)))
                                .fixed(true)
                                .randomOffset(false)
                                .generalization(1)
                                .cap(Paint.Cap.ROUND).build();
                    } else {
                        style = Style.builder()
                                .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale())
                                .strokeColor(GPXTools.GetColorInt(PreferencesInstance.getInstance().Preferences.getString("GPXRECORDER-DEFAULT-TRACK-COLOR", "Default Recorder"), PreferencesInstance.getInstance().getPreferences(context).getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f)))
                                .fixed(true)
                                .randomOffset(false)
                                .generalization(1)
                                .cap(Paint.Cap.ROUND).build();
                    }
                    PathLayerDMD2 tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
                    tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
                    recorderPathLayers.add(tempLayer);
                }

                // Removing before adding keeps the layers from being on the map twice.
                mapView.map().layers().removeAll(recorderPathLayers);
                mapView.map().layers().addAll(recorderPathLayers);


                // Markers are made on the main thread because PinView is a view that is changed
                // and rendered for each marker.
                handler.post(() -> {

                    //Add Other Waypoints
                    if (waypointMarkers == null) {
                        int biggest = Math.max(MainActivity.Sheight, MainActivity.Swidth);
                        org.oscim.backend.canvas.Bitmap iconSource = new AndroidBitmap(GPXTools.drawableToBitmap(AppCompatResources.getDrawable(context, R.drawable.gpx_pin_other)));
                        iconSource.scaleTo(biggest / 16, biggest / 16);
                        MarkerSymbol imageMarker = new MarkerSymbol(iconSource, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                        waypointMarkers = new ItemizedLayer(mapView.map(), new ArrayList<>(), imageMarker, null);
                        mapView.map().layers().add(waypointMarkers);
                        waypointMarkers.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-WAYPOINT-SHOW", true));
                    }
                    if (Waypoints != null && (!Waypoints.isEmpty())) {
                        for (EntityGpxRecorderWaypoints pt : Waypoints) {
                            MarkerItem item = new MarkerItem(pt.getTitle(), pt.getDescription(), new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                            ((TextView) PinView.findViewById(R.id.title_text)).setText(pt.getTitle());
                            ((ImageView) PinView.findViewById(R.id.pin_icon_img)).setImageDrawable(AppCompatResources.getDrawable(context, GPXTools.ReturnDrawableWaypoint(pt.getSymbol())));
                            AndroidBitmap iconSource = new AndroidBitmap(GPXFileManager.getBitmapFromView(PinView));

                            item.setMarker(new MarkerSymbol(iconSource, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));
                            waypointMarkers.addItem(item);
                        }
                    }

                    // Cleared only after the markers exist, so locationUpdate resumes drawing into
                    // the new layers.
                    loadingToMap = false;

                    if (listeners != null && !listeners.isEmpty())
                        for (GpxRecordingListener list : listeners)
                            if (list != null) {
                                list.organizeLayers();
                            }

                });


            }).start();

        } else {
            loadingToMap = false;
        }
    }

    /**
     * Replaces every path layer with a copy holding the same points and color at the new width,
     * keeping list order so the last layer stays the current track's, then redraws and asks
     * listeners to reorder. Nothing happens without tracks or while another rebuild runs.
     */
    public void setTracksWidth(int width) {
        // updatingTracks blocks re-entry and stops locationUpdate from adding points to layers
        // about to be dropped.
        if (Tracks != null && !Tracks.isEmpty() && !updatingTracks) {
            updatingTracks = true;
            MapInstance.getInstance().mapView.map().layers().removeAll(recorderPathLayers);

            List<PathLayerDMD2> newRecorderPathLayers = new ArrayList<>();
            for (PathLayerDMD2 pathLayer : recorderPathLayers) {
                Style style = Style.builder().strokeWidth(width * CanvasAdapter.getScale()).strokeColor(pathLayer.getStyle().strokeColor).fixed(true).randomOffset(false).generalization(1).cap(Paint.Cap.ROUND).build();
                PathLayerDMD2 tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
                tempLayer.addPoints(pathLayer.getPoints());
                tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
                newRecorderPathLayers.add(tempLayer);
            }

            recorderPathLayers = new ArrayList<>();
            recorderPathLayers.addAll(newRecorderPathLayers);

            MapInstance.getInstance().mapView.map().layers().addAll(recorderPathLayers);
            MapInstance.getInstance().mapView.map().updateMap();
            if (listeners != null && !listeners.isEmpty())
                for (GpxRecordingListener list : listeners)
                    if (list != null) {
                        list.organizeLayers();
                    }

        }
        updatingTracks = false;
    }

    /**
     * Same rebuild as setTracksWidth, but it keeps the stored width and changes only each layer's
     * alpha.
     */
    public void setTracksTransparency(float transparency) {
        if (Tracks != null && !Tracks.isEmpty() && !updatingTracks) {
            updatingTracks = true;
            MapInstance.getInstance().mapView.map().layers().removeAll(recorderPathLayers);

            List<PathLayerDMD2> newRecorderPathLayers = new ArrayList<>();
            for (PathLayerDMD2 pathLayer : recorderPathLayers) {
                // Forcing the alpha byte to full first makes the new transparency replace the old
                // one instead of compounding with it.
                int argb = pathLayer.getStyle().strokeColor | 0xff000000;
                Style style = Style.builder().strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale()).strokeColor(Color.fade(argb, transparency)).fixed(true).randomOffset(false).generalization(1).cap(Paint.Cap.ROUND).build();
                PathLayerDMD2 tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
                tempLayer.addPoints(pathLayer.getPoints());
                tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
                newRecorderPathLayers.add(tempLayer);
            }
            recorderPathLayers = new ArrayList<>();
            recorderPathLayers.addAll(newRecorderPathLayers);

            MapInstance.getInstance().mapView.map().layers().addAll(recorderPathLayers);
            MapInstance.getInstance().mapView.map().updateMap();

            if (listeners != null && !listeners.isEmpty())
                for (GpxRecordingListener list : listeners)
                    if (list != null) {
                        list.organizeLayers();
                    }

        }
        updatingTracks = false;
    }

    /**
     * Layers built later take their visibility from the GPXRECORDER-TRACK-SHOW preference, not
     * from this call.
     */
    public void setTrackLinesVisible(boolean check) {
        if (recorderPathLayers != null && !recorderPathLayers.isEmpty()) {
            for (PathLayerDMD2 layer : recorderPathLayers) {
                layer.setEnabled(check);
            }
        }
    }

    /**
     * Marker layers built later take their visibility from the GPXRECORDER-WAYPOINT-SHOW
     * preference instead.
     */
    public void setWaypointsVisible(boolean check) {
        // An empty layer is set too, so markers added later follow the setting.
        if (waypointMarkers != null) {
            waypointMarkers.setEnabled(check);
        }
    }

    /**
     * Gives every track in the database one color through the writer, sets it on the current track
     * entity, and rebuilds all path layers in that color with the stored width and transparency.
     */
    public void setTracksDefaultColor(String color) {
        if (Tracks != null && !Tracks.isEmpty() && !updatingTracks) {
            updatingTracks = true;

            currentTrackDB.setColor(color);
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateColorAllTracks(color));
            MapInstance.getInstance().mapView.map().layers().removeAll(recorderPathLayers);


            List<PathLayerDMD2> newRecorderPathLayers = new ArrayList<>();
            for (PathLayerDMD2 pathLayer : recorderPathLayers) {
                Style style = Style.builder().strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale()).strokeColor(GPXTools.GetColorInt(color, PreferencesInstance.getInstance().Preferences.getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f))).fixed(true).randomOffset(false).generalization(1).cap(Paint.Cap.ROUND).build();
                PathLayerDMD2 tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
                tempLayer.addPoints(pathLayer.getPoints());
                tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
                newRecorderPathLayers.add(tempLayer);
            }

            recorderPathLayers = new ArrayList<>();
            recorderPathLayers.addAll(newRecorderPathLayers);

            MapInstance.getInstance().mapView.map().layers().addAll(recorderPathLayers);
            MapInstance.getInstance().mapView.map().updateMap();
            if (listeners != null && !listeners.isEmpty())
                for (GpxRecordingListener list : listeners)
                    if (list != null) {
                        list.organizeLayers();
                    }
        }
        updatingTracks = false;
    }

    /**
     * Restyles the single layer at position with the given color, keeping its points, and puts the
     * new layer back at the same index so track order is kept. position must be a valid index into
     * recorderPathLayers, or get throws IndexOutOfBoundsException.
     */
    public void reloadTracks(String color, int position) {
        if (Tracks != null && !Tracks.isEmpty() && recorderPathLayers != null && !recorderPathLayers.isEmpty() && !updatingTracks) {
            updatingTracks = true;
            if (recorderPathLayers.get(position) != null) {
                MapInstance.getInstance().mapView.map().layers().removeAll(recorderPathLayers);
                Style style = Style.builder().strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale()).strokeColor(GPXTools.GetColorInt(color, PreferencesInstance.getInstance().Preferences.getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f))).fixed(true).randomOffset(false).generalization(1).cap(Paint.Cap.ROUND).build();
                PathLayerDMD2 tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
                tempLayer.addPoints(recorderPathLayers.get(position).getPoints());
                tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));

                // The old layer leaves its slot and the new one is inserted at that index, so the
                // later layers keep their positions.
                recorderPathLayers.remove(recorderPathLayers.get(position));
                recorderPathLayers.add(position, tempLayer);
                MapInstance.getInstance().mapView.map().layers().addAll(recorderPathLayers);
                MapInstance.getInstance().mapView.map().updateMap();
            }
            if (listeners != null && !listeners.isEmpty())
                for (GpxRecordingListener list : listeners)
                    if (list != null) {
                        list.organizeLayers();
                    }

        }
        updatingTracks = false;
    }

    /**
     * Drops the marker layer and builds a new one from Waypoints, rendering PinView per waypoint
     * as addWaypoint does; automatic waypoints, stored without markers, appear here. A map view
     * must exist.
     */
    public void reloadWaypoints(View PinView) {
        loadingToMap = true;
        if (waypointMarkers != null) {//If Reload
            MapInstance.getInstance().mapView.map().layers().remove(waypointMarkers);
            waypointMarkers.removeAllItems();
            waypointMarkers = null;
        }

        int biggest = Math.max(MainActivity.Sheight, MainActivity.Swidth);
        org.oscim.backend.canvas.Bitmap iconSource = new AndroidBitmap(GPXTools.drawableToBitmap(AppCompatResources.getDrawable(PinView.getContext(), R.drawable.gpx_pin_other)));
        iconSource.scaleTo(biggest / 16, biggest / 16);
        MarkerSymbol imageMarker = new MarkerSymbol(iconSource, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        waypointMarkers = new ItemizedLayer(MapInstance.getInstance().mapView.map(), new ArrayList<>(), imageMarker, null);

        MapInstance.getInstance().mapView.map().layers().add(waypointMarkers);
        waypointMarkers.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-WAYPOINT-SHOW", true));

        if (Waypoints != null && (!Waypoints.isEmpty())) {
            for (EntityGpxRecorderWaypoints pt : Waypoints) {
                MarkerItem item = new MarkerItem(pt.getTitle(), pt.getDescription(), new GeoPoint(pt.getLatitude(), pt.getLongitude()));
                ((TextView) PinView.findViewById(R.id.title_text)).setText(pt.getTitle());
                ((ImageView) PinView.findViewById(R.id.pin_icon_img)).setImageDrawable(AppCompatResources.getDrawable(PinView.getContext(), GPXTools.ReturnDrawableWaypoint(pt.getSymbol())));
                AndroidBitmap iconSource2 = new AndroidBitmap(GPXFileManager.getBitmapFromView(PinView));

                item.setMarker(new MarkerSymbol(iconSource2, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));
                waypointMarkers.addItem(item);
            }
        }
        if (listeners != null && !listeners.isEmpty())
            for (GpxRecordingListener list : listeners)
                if (list != null) {
                    list.organizeLayers();
                }

        loadingToMap = false;
    }

    /**
     * Starts a rewind session: remembers the state, pauses, has listeners turn off follow mode,
     * hides the recorder layers and shows a magenta copy of all points. Tapping near a point of
     * the copy, or the seek bar, trims the copy; cancelTrackRewindCut or saveTrackRewindCut ends
     * the session. With no points nothing else happens.
     */
    public void loadRewindPoints(Context context, SeekBar seekbar) {
        // Saved even when there are no points, for the cancel and save methods to restore.
        previousState = getState();
        if (getPoints() != null && !getPoints().isEmpty()) {
            setState(state.Paused);
            // The previous follow state and a pending flag are stored in MapInstance before
            // listeners set the follow state to zero.
            if (MapInstance.getInstance().FollowLocationState != 0) {
                MapInstance.getInstance().pendingFollowLocation = true;
                MapInstance.getInstance().prevFollowLocationState = MapInstance.getInstance().FollowLocationState;
                if (listeners != null && !listeners.isEmpty())
                    for (GpxRecordingListener list : listeners)
                        if (list != null) {
                            list.setLocationStateZero();
                        }
            }

            // Seek bar whose progress is the number of points kept; the tap and cut handlers move
            // it to match.
            toAdjust = seekbar;

            // A fresh stack each session, so points trimmed in an earlier session cannot be
            // restored.
            removedPoints = new ArrayList<>();
            if (recorderPathLayers != null) {
                MapInstance.getInstance().mapView.map().layers().removeAll(recorderPathLayers);
            }

            if (recorderPathLayersCopy != null) {
                MapInstance.getInstance().mapView.map().layers().remove(recorderPathLayersCopy);
            }

            Style style;

            style = Style.builder()
                    .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale())
                    .strokeColor(GPXTools.GetColorInt("Magenta", PreferencesInstance.getInstance().getPreferences(context).getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f)))
                    .fixed(true)
                    .randomOffset(false)
                    .generalization(1)
                    .cap(Paint.Cap.ROUND).build();

            recorderPathLayersCopy = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style) {
                @Override
                public boolean onGesture(Gesture g, MotionEvent e) {
                    if (g instanceof Gesture.Tap) {
                        // Only taps on the line itself are handled; a tap elsewhere returns false
                        // so other layers can take it.
                        if (this.contains(e.getX(), e.getY())) {
                            GeoPoint tapPoint = MapInstance.getInstance().mapView.map().viewport().fromScreenPoint(e.getX(), e.getY());
                            for (GeoPoint point : recorderPathLayersCopy.getPoints()) {
                                // The threshold is in the units GeoPoint.distance uses; the first
                                // point within it wins and the loop stops.
                                if (point.distance(tapPoint) < 0.0002) {
                                    // Index 0 is ignored, so at least one point remains; keeping
                                    // index i leaves i points, up to but not including the tapped
                                    // one.
                                    if (recorderPathLayersCopy.getPoints().indexOf(point) > 0) {
                                        if (toAdjust != null) {
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                                toAdjust.setProgress(recorderPathLayersCopy.getPoints().indexOf(point), true);
                                            } else {
                                                toAdjust.setProgress(recorderPathLayersCopy.getPoints().indexOf(point));
                                            }
                                        }

                                        rewindTrackTo(recorderPathLayersCopy.getPoints().indexOf(point));
                                    }
                                    break;
                                }
                            }

                            // Any tap on the line is consumed, even when no point was near enough.
                            return true;
                        }
                    }
                    return false;
                }
            };
            recorderPathLayersCopy.setEnabled(true);


            Handler handler = new Handler(Looper.getMainLooper());
            new Thread(() -> {


                // The copy is built from Points in the same order, so index i of the copy is
                // Points.get(i), which saveTrackRewindCut relies on.
                List<GeoPoint> pPoints = new ArrayList<>();
                for (EntityGpxRecorderPoints point : getPoints()) {
                    pPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }

                if (!pPoints.isEmpty()) {
                    recorderPathLayersCopy.addPoints(pPoints);
                    MapInstance.getInstance().mapView.map().layers().add(recorderPathLayersCopy);

                    MapPosition currentMapPosition = MapInstance.getInstance().mapView.map().getMapPosition();
                    currentMapPosition.setBearing(0);
                    currentMapPosition.setTilt(0);
                    // Fits the whole recording's box into 85 percent of the map size, north-up and
                    // untilted; the animation itself is posted to the main thread.
                    currentMapPosition.setByBoundingBox(getGpxBoundingBox(), (int) (MapInstance.getInstance().mapView.map().getWidth() * .85), (int) (MapInstance.getInstance().mapView.map().getHeight() * .85));
                    handler.post(() -> MapInstance.getInstance().mapView.map().animator().animateTo(500, currentMapPosition));
                }


            }).start();

        }
    }

    /**
     * Trims the last point of the copy. The seek bar moves only if at least one point stays,
     * matching rewindTrackTo's refusal of position 0.
     */
    public void rewindOnePoint() {
        rewindTrackTo(recorderPathLayersCopy.getPoints().size() - 1);
        if (toAdjust != null && recorderPathLayersCopy.getPoints().size() - 1>0) {
            toAdjust.setProgress(recorderPathLayersCopy.getPoints().size() - 1);
        }
    }

    /**
     * Restores one trimmed point; with nothing trimmed rewindTrackTo leaves the copy unchanged.
     * The seek bar moves only while the new count stays below its maximum.
     */
    public void forwardOnePoint() {
        rewindTrackTo(recorderPathLayersCopy.getPoints().size() + 1);

        if (toAdjust != null && toAdjust.getMax() > recorderPathLayersCopy.getPoints().size()+1) {
            toAdjust.setProgress(recorderPathLayersCopy.getPoints().size() + 1);
        }


    }
    private SeekBar toAdjust = null;
    /**
     * State before the rewind session, put back when the session ends.
     */
    private GpxRecorder.state previousState = null;
    /**
     * True while a trim or restore runs on its thread; calls arriving then are dropped, not
     * queued.
     */
    private boolean editWorking = false;

    /**
     * Makes the copy hold exactly position points: surplus points move from the end onto
     * removedPoints, missing ones come back from the top of that stack. Example: 10 points and
     * position 7 push the points at indices 9, 8 and 7; a later position 8 pops the one from index
     * 7. Positions of 0 or less are ignored.
     */
    public void rewindTrackTo(int position){
        if(!editWorking && position>0){
            editWorking = true;
            if (recorderPathLayersCopy != null && !recorderPathLayersCopy.getPoints().isEmpty()) {
                new Thread(() -> {
                    if (position < recorderPathLayersCopy.getPoints().size()) {
                        if (recorderPathLayersCopy.getPoints().size() > 0)
                            while (position < recorderPathLayersCopy.getPoints().size()) {
                                removedPoints.add(recorderPathLayersCopy.getPoints().get(recorderPathLayersCopy.getPoints().size() - 1));
                                recorderPathLayersCopy.getPoints().remove(recorderPathLayersCopy.getPoints().size() - 1);
                            }

                    } else if (position > recorderPathLayersCopy.getPoints().size()) {
                        // With nothing trimmed, asking for more points than the copy holds leaves
                        // it unchanged.
                        if (!removedPoints.isEmpty()) {
                            while (position > recorderPathLayersCopy.getPoints().size()) {
                                recorderPathLayersCopy.addPoint(removedPoints.get(removedPoints.size() - 1));
                                removedPoints.remove(removedPoints.get(removedPoints.size() - 1));
                            }
                        }
                    }
                    // Redraws the copy after its point list was edited in place.
                    recorderPathLayersCopy.updatePoints();
                    editWorking = false;
                }).start();
            } else {
                editWorking = false;
            }
        }
    }

    /**
     * Trims the copy at the first point within the tap threshold of the current fused location and
     * moves the seek bar on the main thread. Nothing happens without a location or with no point
     * near enough.
     */
    public void cutOnMyLocation() {
        if (FusedLocationService.Location != null) {
            GeoPoint myloc = new GeoPoint(FusedLocationService.Location.getLatitude(),FusedLocationService.Location.getLongitude());
            new Thread(() -> {
                Handler handler = new Handler(Looper.getMainLooper());
                for (GeoPoint point : recorderPathLayersCopy.getPoints()) {
                    if (point.distance(myloc) < 0.0002) {
                        if (recorderPathLayersCopy.getPoints().indexOf(point) > 0) {
                            handler.post(() -> {
                                if (toAdjust != null) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                        toAdjust.setProgress(recorderPathLayersCopy.getPoints().indexOf(point), true);
                                    } else {
                                        toAdjust.setProgress(recorderPathLayersCopy.getPoints().indexOf(point));
                                    }
                                }
                            });

                            rewindTrackTo(recorderPathLayersCopy.getPoints().indexOf(point));

                        }
                        break;
                    }
                }

            }).start();
        }
    }

    /**
     * Ends the session without changing stored data: hides the copy, shows the original layers
     * again, redraws and restores the earlier state.
     */
    public void cancelTrackRewindCut() {
        if (recorderPathLayersCopy != null) {
            MapInstance.getInstance().mapView.map().layers().remove(recorderPathLayersCopy);
        }
        if (recorderPathLayers != null) {
            MapInstance.getInstance().mapView.map().layers().addAll(recorderPathLayers);
        }
        if (listeners != null && !listeners.isEmpty())
            for (GpxRecordingListener list : listeners)
                if (list != null) {
                    list.organizeLayers();
                }

        MapInstance.getInstance().mapView.map().updateMap();
        setState(previousState);
    }

    /**
     * Applies the cut: keeps the first N stored points, N being the copy's size, and deletes the
     * rest along with any track left without points. It recomputes each kept track's distance and
     * the total, makes the last remaining track current, rebuilds the path layers from the table,
     * and on the main thread reorders layers and restores the earlier state.
     */
    public void saveTrackRewindCut() {
        // Held until the main-thread task finishes, so locationUpdate does not draw into layers
        // while they are rebuilt.
        updatingTracks = true;
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int pointsToKeep = recorderPathLayersCopy.getPoints().size();

            if (recorderPathLayersCopy != null) {
                MapInstance.getInstance().mapView.map().layers().remove(recorderPathLayersCopy);
            }

            List<Long> entityGpxRecorderTracks = new ArrayList<>();
            long tempTrackID = -1;
            double tempTrackDistance = -1;
            double newDistance = 0;
            int pointCount = 0;

            GeoPoint tempGeoPoint = null;
            EntityGpxRecorderTracks track = null;
            for (EntityGpxRecorderPoints point : getPoints()) {

                // Points and the copy share order, so the first pointsToKeep entries are the ones
                // the user kept.
                if (pointCount < pointsToKeep) {
                    if (tempTrackID != point.getTrackID()) {
                        tempTrackID = point.getTrackID();
                        if (track != null) {
                            // A track's distance is written when the next kept track begins. The
                            // last kept track is updated below.
                            // Values are multiplied by 1000 to the same scale as totalDistance.
                            double finalTempTrackDistance = tempTrackDistance * 1000;
                            long finalTempTrackID = track.getId();
                            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxRecorderTracksDb().updateDistance(finalTempTrackDistance, finalTempTrackID));
                        }
                        track = DbInstance.getInstance().getGpxRecorderTracksDb().getTrackById(point.getTrackID());
                        tempTrackDistance = 0;
                    }


                    if (!entityGpxRecorderTracks.contains(point.getTrackID())) {//We need to know how many tracks will be left
                        entityGpxRecorderTracks.add(point.getTrackID());
                    }

                    // Distance runs point to point across track boundaries, so the step from one
                    // track's last point to the next track's first counts toward the later track.
                    if (tempGeoPoint == null) {
                        tempGeoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                    } else {
                        double tempDistance = GPXTools.Distance(tempGeoPoint.getLatitude(), tempGeoPoint.getLongitude(), point.getLatitude(), point.getLongitude());
                        tempTrackDistance += tempDistance;
                        tempGeoPoint = new GeoPoint(point.getLatitude(), point.getLongitude());
                        newDistance += tempDistance;
                    }
                } else {
                    // A track whose first point lies beyond the cut was never marked as kept, so
                    // its row is deleted; a track cut in the middle keeps its row.
                    if (!entityGpxRecorderTracks.contains(point.getTrackID())) {//Track has no kept points
                        DbInstance.getInstance().getGpxRecorderTracksDb().deleteById(point.getTrackID());
                    }
                    long pointID = point.getId();
                    DbInstance.getInstance().getGpxRecorderPointsDb().deleteById(pointID);

                }
                pointCount++;
            }

            if (track != null) {
                track.setDistance(tempTrackDistance * 1000);//The last kept track gets its distance after the cut
                long finalTempTrackID1 = track.getId();
                DbInstance.getInstance().getGpxRecorderTracksDb().updateDistance(tempTrackDistance * 1000, finalTempTrackID1);

            }

            Tracks = new ArrayList<>();
            Tracks = DbInstance.getInstance().getGpxRecorderTracksDb().getAllTracks();

            // The last track the table returns becomes current, so new points continue it.
            currentTrackDB = Tracks.get(Tracks.size() - 1);
            currentTrackDistance = currentTrackDB.getDistance();
            Points = new ArrayList<>();
            Points = DbInstance.getInstance().getGpxRecorderPointsDb().getAllPoints();

            // The total is the sum of every kept step, so it equals the kept tracks' distances
            // added together.
            totalDistance = newDistance * 1000;
            PreferencesInstance.getInstance().editor.putLong("GPXRECORDER-CURRENT-TRACK-ID", currentTrackDB.getId()).apply();
            PreferencesInstance.getInstance().putDouble("GPXRECORDER-TOTALDISTANCE", totalDistance);

            if (FusedLocationService.Location != null) {
                // Resetting lastLocation to the current fix makes the next distance start where
                // the user is, not at the old end of the recording.
                lastLocation = FusedLocationService.Location;
            }


            //Set new track
            recorderPathLayers = new ArrayList<>();
            //Load Track Points
            if (getPoints() != null && !getPoints().isEmpty()) {
                List<EntityGpxRecorderPoints> Points = getPoints();
                long lastTrackID = -1;
                PathLayerDMD2 tempLayer = null;
                Style style;
                EntityGpxRecorderTracks subTrack;
                for (EntityGpxRecorderPoints point : Points) {
                    // Layers are rebuilt per track ID as in loadGPXtoMap, with points added one at
                    // a time.
                    if (point.getTrackID() != lastTrackID) {//Start New Track
                        subTrack = DbInstance.getInstance().getGpxRecorderTracksDb().getTrackById(point.getTrackID());
                        if (subTrack != null) {
                            style = Style.builder()
                                    .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("GPXRECORDER-TRACK-WIDTH", 4) * CanvasAdapter.getScale())
                                    .strokeColor(GPXTools.GetColorInt(subTrack.getColor(), PreferencesInstance.getInstance().Preferences.getFloat("GPXRECORDER-TRACK-TRANSPARENCY", 0.9f)))
                                    .fixed(true)
                                    .randomOffset(false)
                                    .generalization(1)
                                    .cap(Paint.Cap.ROUND).build();
                            tempLayer = new PathLayerDMD2(MapInstance.getInstance().mapView.map(), style);
                            tempLayer.setEnabled(PreferencesInstance.getInstance().Preferences.getBoolean("GPXRECORDER-TRACK-SHOW", true));
                            recorderPathLayers.add(tempLayer);
                        }


                    }
                    lastTrackID = point.getTrackID();
                    if (tempLayer != null) {
                        tempLayer.addPoint(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }

                }
            }
            if (recorderPathLayers != null) {
                MapInstance.getInstance().mapView.map().layers().addAll(recorderPathLayers);
            }

            // Listener calls and the state change run on the main thread, and updatingTracks is
            // cleared last.
            handler.post(() -> {
                if (listeners != null && !listeners.isEmpty())
                    for (GpxRecordingListener list : listeners)
                        if (list != null) {
                            list.organizeLayers();
                        }
                setState(previousState);
                updatingTracks = false;
            });
        }).start();
    }


}
