/*
 * Keeps the GPX files shown on the map, the live recording line with its pins, and guide lines
 * from the current location to a track point and to saved locations. Many methods hand their work
 * to one lazily created single-thread executor, so list and layer changes run one after another
 * off the main thread. Dialogs, messages and camera moves are posted to the main looper instead.
 * Load and delete requests are put into pending lists after the GpxRTCalculator is told to
 * interrupt, while loadGpxRTC and deleteGpxRTC do the actual loading and removal. A File list of
 * loaded paths and a GpxFile list of converted files are kept in step by absolute path and
 * mirrored in the EntityLoadedGPX table.
 */
package com.renvaren.dmd2_map.GpxManager;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderWaypoint;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.MapAnimator;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityLoadedGPX;
import com.renvaren.dmd2_map.RoomDB.EntityLocations;
import com.renvaren.gpxparser.GpxParser;
import com.renvaren.gpxparser.domain.Gpx;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.renderer.bucket.TextureItem;

/**
 * Reaches the database, preferences, UI manager, map view and Context only through the MapInstance
 * passed to the constructor; it holds no Context of its own.
 */
public class GpxManager {

    /**
     * Kept so that a new low-memory warning first closes one still open; the dialog's own button
     * also closes it and clears this field.
     */
    private DMDDialog lowMemoryWarningDialog = null;
    /**
     * Shared by both error paths in loadGpxRTC (file too large and file not parseable), so a new
     * error dialog first closes the previous one.
     */
    private DMDDialog gpxLoadErrorDialog = null;
    /**
     * Created on first use by getSingleThreadExecutor and set back to null by shutdownThread; a
     * later call then builds a fresh executor.
     */
    private ExecutorService singleThreadExecutor =null;

    private final MapInstance mapInstance;

    //Menu content
    private List<File> parsedGpxFiles;
    /**
     * Converted GpxFile objects, one per loaded path; loadGpxRTC adds after conversion and
     * deleteGpxRTC removes by path, with the File list above holding the same paths as File
     * objects.
     */
    private List<GpxFile> loadedGpxFiles;
    //end Menu content

    private List<GpxFile> pendingDeleteGpx;
    /**
     * Load requests appended by queueLoadGpxAction; inside this class the list is only tested for
     * emptiness, in setWaypointsVisibilityOnZoom.
     */
    private List<PendingGPXFiles> pendingLoadGpx;
    /**
     * Files queued by reloadTrackPOI and invertGpxState through queueReloadGPX and handed out by
     * getReloadGPX.
     */
    private List<GpxFile> pendingReloadGPX;
    /**
     * Last value applied by setWaypointsVisibilityOnZoom, so repeated zoom events giving the same
     * visibility post no new task.
     */
    private boolean setWaypointsStateByZoom =false;
    /**
     * One main-looper Handler per slider setting; each new call cancels the previous handler's
     * pending post, so only the last value inside a 500 ms window is applied.
     */
    private Handler delayedWidth = null;
    private Handler delayedTransparency = null;
    private Handler delayedArrowWidth = null;
    private Handler delayedWaypointSize = null;
    /**
     * Set to true by reloadTrackPOI; nothing in this class sets it back to false.
     */
    public boolean pendingReload = false;

    /**
     * Public, but filled lazily by getGpxRTCalculator; code that reads the field directly can see
     * null before the first getter call.
     */
    public GpxRTCalculator gpxRTCalculator;

    public GpxManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }



    //MENU CONTENT
    public List<File> getGpxFiles() {
        // Created on demand so callers never get null; the same list object is returned, so a
        // caller's changes affect the duplicate check in loadGpxRTC.
        if (parsedGpxFiles == null) {
            parsedGpxFiles = new ArrayList<>();
        }
        return parsedGpxFiles;
    }

    public List<GpxFile> getParsedGPXs() {
        // Same lazy creation as getGpxFiles; the executor loops below rely on this never returning
        // null.
        if (loadedGpxFiles ==null) loadedGpxFiles = new ArrayList<>();
        return loadedGpxFiles;
    }


    public GpxRTCalculator getGpxRTCalculator() {
        // One calculator per manager, built on first request with the same MapInstance.
        if(gpxRTCalculator == null) gpxRTCalculator=new GpxRTCalculator(mapInstance);
        return gpxRTCalculator;
    }

    //PENDING LOAD GPX FILES

    public List<PendingGPXFiles> getPendingLoadGpx() {
        // Lazily created so queueLoadGpxAction can always append.
        if (pendingLoadGpx == null) pendingLoadGpx = new ArrayList<>();
        return pendingLoadGpx;
    }

    private void queueLoadGpxAction(File file, GpxFile.gpxType userFile, boolean zoomTo) {
        // The calculator is signalled before the request is added, so the interrupt is already set
        // by the time the new entry is in the list.
        getGpxRTCalculator().setInterruptOperation();
        getPendingLoadGpx().add(new PendingGPXFiles(file, userFile,zoomTo));
    }

    private String cleanString(String data)
    {
        // Turns HTML named entities for accented Latin letters into plain ASCII letters, for
        // example &eacute; into e and &AElig; into AE, and drops some with no ASCII match such as
        // &THORN;. The final replace runs after all the entity replaces and turns every remaining
        // ampersand into a space, so any other entity, for example &amp;, becomes " amp;". It is
        // applied to each line and separator before XML parsing.
        return data.replace("&Aacute;","A").replace("&Iacute;","I").replace("&Ugrave;","U").replace("&aacute;","a")
                .replace("&iacute;","i").replace("&ugrave;","u").replace("&Acirc;","A").replace("&Icirc;","I").replace("&Uuml;","U").replace("&acirc;","a")
                .replace("&icirc;","i").replace("&uuml;","u").replace("&Agrave;","A").replace("&Igrave;","I").replace("&Ccedil;","C").replace("&agrave;","a")
                .replace("&igrave;","i").replace("&ccedil;","c").replace("&Aring;","A").replace("&Iuml;","I").replace("&Ntilde;","N").replace("&aring;","a")
                .replace("&iuml;","i").replace("&ntilde;","n").replace("&Atilde;","A").replace("&Oacute;","O").replace("&Yacute;","Y").replace("&atilde;","a")
                .replace("&oacute;","o").replace("&yacute;","y").replace("&Auml;","A").replace("&Ocirc;","O").replace("&THORN;","").replace("&auml;","a")
                .replace("&ocirc;","o").replace("&thorn;","").replace("&AElig;","AE").replace("&Ograve;","O").replace("&szlig;","s").replace("&aelig;","ae")
                .replace("&ograve;","o").replace("&Eacute;","E").replace("&Oslash;","").replace("&eacute;","e").replace("&oslash;","").replace("&Ecirc;","E")
                .replace("&Otilde;","O").replace("&ecirc;","e").replace("&otilde;","o").replace("&Egrave;","E").replace("&Ouml;","O").replace("&egrave;","e")
                .replace("&ouml;","o").replace("&Euml;","E").replace("&Uacute;","U").replace("&euml;","e").replace("&uacute;","u").replace("&ETH;","")
                .replace("&Ucirc;","U").replace("&eth;","e").replace("&ucirc;","u").replace("&zdot;","z").replace("&Zdot;","Z").replace("&"," ");
    }

    /**
     * Loads one GPX file on the calling thread: memory check, removal of any earlier copy of the
     * same file, reading and cleaning the text, parsing, then either rejection as too large or
     * conversion, a database row and display. Every UI step is posted through toastHandler, so the
     * method itself can run off the main thread.
     */
    public void loadGpxRTC(File file, GpxFile.gpxType userFile, boolean zoomTo) {

        // Main-looper handler used for every dialog, message and camera move this method starts.
        Handler toastHandler = new Handler(Looper.getMainLooper());

        // The memory guard applies only when zoomTo is true; a load with zoomTo false skips it.
        // Example: 40% available with zoomTo true shows the warning and loads nothing, while the
        // same 40% with zoomTo false goes on to load.
        if(mapInstance.getAvailableMemoryPercent()<45 && zoomTo)
        {
            mapInstance.getSessionLogger().logToFile("Critical --> Memory is low to load more GPX files! Available: "+mapInstance.getAvailableMemoryPercent()+"%");
            toastHandler.post(() ->
            {
                // Closes a warning left from an earlier call so only one is on screen.
                if(lowMemoryWarningDialog != null)
                {
                    lowMemoryWarningDialog.close();
                    lowMemoryWarningDialog=null;
                }

                // The single button only closes the dialog and clears the field; nothing is loaded
                // afterwards.
                dialogOutput dialogOutput= value ->
                {
                    if(lowMemoryWarningDialog != null)
                    {
                        lowMemoryWarningDialog.close();
                        lowMemoryWarningDialog=null;
                    }
                };

                lowMemoryWarningDialog=mapInstance.getUiManager().getDialogManager().oneButtonDialog(dialogOutput, mapInstance.getContext().getString(R.string.gpx_manager_load_error_low_memory_title),
                        mapInstance.getContext().getString(R.string.gpx_manager_load_error_low_memory_message), mapInstance.getContext().getResources().getString(R.string.ok),
                        AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_circle_red), true);
            });
        }
        else
        {
            // Posted before parsing starts; the end of this branch posts hidePOISearchMessage.
            toastHandler.post(() -> mapInstance.getUiManager().showLoadingGPXMessage());

            if(!getGpxFiles().isEmpty())
            {
                // A file already in the loaded list is treated as a reload: its stored rows and
                // its map overlay are removed before it is parsed again.
                if(getGpxFiles().contains(file))
                {
                    // For user files and recordings the rows for this path are deleted
                    // synchronously here. The lookup further down then finds no EntityLoadedGPX,
                    // so a new row is inserted with show true and reverted false.
                    if(userFile==GpxFile.gpxType.userFile || userFile==GpxFile.gpxType.recording)
                    {
                        mapInstance.getDatabase().daoEntityLoadedGPX().deleteByPath(file.getPath());
                        mapInstance.getDatabase().daoEntityGpxTracks().deleteByPath(file.getPath());
                        mapInstance.getDatabase().daoEntityGpxWaypoints().deleteByPath(file.getPath());
                    }

                    // File.equals compares pathnames, so a new File built from the same path is
                    // found and removed.
                    getGpxFiles().remove(file);
                    if (!getParsedGPXs().isEmpty())
                    {
                        for (GpxFile tmpLoadedGPX : getParsedGPXs())
                        {
                            // Matched by absolute path; the loop breaks right after the removal,
                            // so the for-each iterator never steps past the changed list.
                            if (tmpLoadedGPX.getFilePath().equals(file.getAbsolutePath()))
                            {
                                tmpLoadedGPX.removeFromMap();
                                getParsedGPXs().remove(tmpLoadedGPX);
                                break;
                            }
                        }
                    }
                }
            }

            //Attempt to decode Gpx
            GpxParser gpxParser = new GpxParser();
            // Stays null when an exception is thrown before the parse finishes, which leads to the
            // error dialog further down.
            Gpx parsedGpx =null;
            InputStream in_s = null;
            try {

                // API 26 and up opens the file through java.nio Files, and older devices use
                // FileInputStream; both are buffered and wrapped the same way.
                if (Build.VERSION.SDK_INT >= 26) {
                    Path path = file.toPath();
                    in_s = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)));
                } else {
                    in_s = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                }

                String line;
                // Separator used between lines, passed through the same UTF-8 round trip and
                // cleanString as each line.
                String newStr = System.lineSeparator();
                BufferedReader br = new BufferedReader(new InputStreamReader(in_s));
                StringBuilder stringBuilder= new StringBuilder();
                // Rebuilds the whole text in memory one line at a time. On Android the default
                // charset is UTF-8, so each getBytes and new String pair returns the same text.
                while ((line=br.readLine())!=null)
                {
                    // The separator goes only between lines; a one-line file gets none, and a
                    // trailing line break is not kept.
                    if(stringBuilder.length()>0)
                    {
                        newStr=new String(newStr.getBytes(), StandardCharsets.UTF_8);
                        stringBuilder.append(cleanString(newStr));
                    }

                    byte[] bytes = line.getBytes();
                    String newLine=new String(bytes, StandardCharsets.UTF_8);
                    stringBuilder.append(cleanString(newLine));
                }

                // The cleaned text, not the original file, is what GpxParser reads.
                InputStream file_copy_stream = new ByteArrayInputStream(stringBuilder.toString().getBytes());
                parsedGpx =gpxParser.parse(file_copy_stream);
                in_s.close();
                file_copy_stream.close();
                br.close();

            } catch (Exception e) {
                // Any exception, including a parse failure, is only logged here; the null check
                // below decides what the user sees.
                Log.v("RouteDefaultProfile", "GPX not parsed!!!!!: " + e.getMessage());
            } finally {
                // Closes the file stream even when reading failed, and ignores errors from
                // closing.
                try {
                    if (in_s != null) in_s.close();
                } catch (Exception ignored) {
                }
            }

            if (parsedGpx !=null)
            {
                // Recorded as loaded before the size check, so a file rejected as too large still
                // remains in this list.
                getGpxFiles().add(file);
                EntityLoadedGPX activeEntityGpx = null;
                // Looks up an existing row by absolute path so a reload keeps the stored show
                // state, title and reverted flag.
                List<EntityLoadedGPX> allGpx = mapInstance.getDatabase().daoEntityLoadedGPX().getAllGPX();
                if (allGpx !=null && !allGpx.isEmpty())
                {
                    for (EntityLoadedGPX gpx : allGpx)
                    {
                        if (gpx.getPath().equals(file.getAbsolutePath()))
                        {
                            activeEntityGpx = gpx;
                            break;
                        }
                    }
                }

                // A file is rejected when any one of waypoints, tracks or routes has more than
                // 10000 entries. Example: 10001 waypoints and no tracks is rejected, while exactly
                // 10000 waypoints passes.
                if(parsedGpx.getWayPoints().size()>10000 || parsedGpx.getTracks().size()>10000 || parsedGpx.getRoutes().size()>10000)
                {
                    Log.v("GPXLoadDebug","Too Big");
                    Log.v("GPXLoadDebug","Waypoints: "+parsedGpx.getWayPoints().size());
                    Log.v("GPXLoadDebug","Tracks: "+parsedGpx.getTracks().size());
                    Log.v("GPXLoadDebug","Routes: "+parsedGpx.getRoutes().size());

                    // Deleting the row keeps loadAllFilesFromDB from queueing this file again on
                    // the next start.
                    if(activeEntityGpx!=null)
                    {
                        mapInstance.getDatabase().daoEntityLoadedGPX().deleteByPath(activeEntityGpx.getPath());
                    }

                    toastHandler.post(() ->
                    {
                        if(gpxLoadErrorDialog != null)
                        {
                            gpxLoadErrorDialog.close();
                            gpxLoadErrorDialog=null;
                        }

                        dialogOutput dialogOutput= value ->
                        {
                            if(gpxLoadErrorDialog != null)
                            {
                                gpxLoadErrorDialog.close();
                                gpxLoadErrorDialog=null;
                            }
                        };

                        gpxLoadErrorDialog=mapInstance.getUiManager().getDialogManager().oneButtonDialog(dialogOutput, mapInstance.getContext().getResources().getString(R.string.gpx_manager_load_error_title),
                                mapInstance.getContext().getResources().getString(R.string.gpx_manager_load_error_message)+"\n"+file.getName(), mapInstance.getContext().getResources().getString(R.string.ok),
                                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_circle_red), true);
                    });
                }
                else
                {
                    // First load of this path: the row is created visible and not reversed, with
                    // userType true only for gpxType.userFile, so recordings and events are stored
                    // as non-user.
                    if (activeEntityGpx == null)
                    {
                        activeEntityGpx = new EntityLoadedGPX(file.getAbsolutePath());
                        activeEntityGpx.setShow(true);
                        // Title is the file name without its folder and without a .gpx, .GPX or
                        // .Gpx ending. Example: a path ending in /Trips/Hike.GPX gives Hike, while
                        // other casings such as .gPx are kept.
                        activeEntityGpx.setTitle(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf('/') + 1).trim().replace(".gpx", "").replace(".GPX","").replace(".Gpx",""));
                        activeEntityGpx.setReverted(false);
                        activeEntityGpx.setUserType(userFile==GpxFile.gpxType.userFile);
                        mapInstance.getDatabase().daoEntityLoadedGPX().insert(activeEntityGpx);
                    }

                    // GpxConverter builds the GpxFile for the map from the parsed data, the stored
                    // row and the source type.
                    GpxFile gpx= GpxConverter.convertGpxFile(mapInstance, activeEntityGpx, parsedGpx,userFile);
                    getParsedGPXs().add(gpx);

                    if(gpx.getWaypointItemizedMarkers()!=null)
                    {
                        // Waypoints show only when the file is shown, the waypoint preference is
                        // on and the zoom is above MapAnimator.MIN_ZOOM_WAYPOINTS; all three must
                        // hold.
                        gpx.setWaypointVisibility(activeEntityGpx.getShow() && mapInstance.getPreferencesManagerMap().getShowWaypoints() && mapInstance.getMapView().map().getMapPosition().getZoom()>MapAnimator.MIN_ZOOM_WAYPOINTS);
                    }

                    for (GpxTrack track: gpx.getTracks())
                    {
                        // Each track takes the file's stored show state, so a hidden file stays
                        // hidden after a reload.
                        track.setGpxFileState(activeEntityGpx.getShow());
                    }

                    // With zoomTo the camera moves to the file's bounding box on the main thread;
                    // without it the map is only redrawn at its current position.
                    if(zoomTo)
                    {
                        toastHandler.post(() -> mapInstance.getMapAnimator().animateToBoundingBox(gpx.getBoundingBox(), false));
                    }
                    else
                    {
                        mapInstance.getMapView().map().updateMap();
                    }
                }
            }
            else
            {
                // Unparseable file: pressing OK also removes its database rows and deletes the
                // file from storage, not just the dialog.
                toastHandler.post(() ->
                {
                    if(gpxLoadErrorDialog != null)
                    {
                        gpxLoadErrorDialog.close();
                        gpxLoadErrorDialog=null;
                    }

                    dialogOutput dialogOutput= value ->
                    {
                        if(gpxLoadErrorDialog != null)
                        {
                            gpxLoadErrorDialog.close();
                            gpxLoadErrorDialog=null;
                        }

                        removeFileFromDb(file.getPath());
                        file.delete();
                    };

                    gpxLoadErrorDialog=mapInstance.getUiManager().getDialogManager().oneButtonDialog(dialogOutput, mapInstance.getContext().getResources().getString(R.string.gpx_manager_load_error_title),
                            mapInstance.getContext().getResources().getString(R.string.gpx_manager_load_error_message)+"\n"+file.getName(), mapInstance.getContext().getResources().getString(R.string.ok),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_circle_red), true);
                });
            }

            // Reached on every branch after the memory check, so the GPX list refreshes after
            // success and after failure alike.
            mapInstance.getUiManager().notifyGpxBoxRoot();
            // Posted last, after the loading message posted at the start of this branch.
            toastHandler.post(() -> mapInstance.getUiManager().hidePOISearchMessage());
        }
    }

    /**
     * On the executor, queues a load for each stored row whose file exists and is not yet loaded,
     * deletes rows whose file is gone through the database write executor, and then starts the
     * saved location lines.
     */
    public void loadAllFilesFromDB() {
        getSingleThreadExecutor().execute(() ->
        {
            // Only logs whether a storage directory is set; loading goes on in both cases.
            if(mapInstance.getStorageDir()==null)
            {
                mapInstance.getSessionLogger().logToFile("Critical --> MapInstance load all GPX files called while null");
            }
            else
            {
                mapInstance.getSessionLogger().logToFile("Critical --> MapInstance load all GPX files with storage: "+mapInstance.getStorageDir());
            }

            List<EntityLoadedGPX> allGPX = mapInstance.getDatabase().daoEntityLoadedGPX().getAllGPX();
            if (allGPX!=null && !allGPX.isEmpty())
            {
                for (EntityLoadedGPX gpx : allGPX)
                {
                    File file = new File(gpx.getPath());
                    if (file.exists())
                    {
                        if (!getGpxFiles().contains(file))
                        {
                            // Every restored file is queued as gpxType.userFile whatever type it
                            // had before, and with zoomTo false so the camera does not move.
                            queueLoadGpxAction(new File(gpx.getPath()), GpxFile.gpxType.userFile, false);
                            mapInstance.getUiManager().notifyGpxBoxRoot();
                        }
                    }
                    else
                    {
                        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoEntityLoadedGPX().deleteByPath(gpx.getPath()));
                    }
                }
            }
            // Called on the executor thread; startupLocationsOnMap posts a further task to the
            // same executor, which runs after this one ends.
            startupLocationsOnMap();
        });
    }

    /**
     * For event files, setStateNoSave(false) is called on every loaded file before the load is
     * queued. Both tasks go to the same single-thread executor, so that step always finishes
     * before the request enters the queue.
     */
    public void loadGpx(File file, GpxFile.gpxType source,boolean zoomTo) {

        if (source== GpxFile.gpxType.event) {
            getSingleThreadExecutor().execute(() ->
            {
                for (GpxFile gpxFile : getParsedGPXs()) {
                    gpxFile.setStateNoSave(false);
                }
            });
        }

        getSingleThreadExecutor().execute(() -> queueLoadGpxAction(file,source,zoomTo));
    }

    /**
     * The three deletions are posted to the database write executor and return at once, so callers
     * cannot assume the rows are gone when this returns.
     */
    private void removeFileFromDb(String absolutePath)
    {
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoEntityLoadedGPX().deleteByPath(absolutePath));
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoEntityGpxTracks().deleteByPath(absolutePath));
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoEntityGpxWaypoints().deleteByPath(absolutePath));
    }

    /**
     * Lazily builds the executor; if building it throws, the error is logged and null is returned.
     */
    public ExecutorService getSingleThreadExecutor() {
        if (singleThreadExecutor ==null)
        {
            try {
                singleThreadExecutor = Executors.newSingleThreadExecutor();
            } catch (Throwable e) {
                Log.v("GPXRecorder", "GPX Manager Thread Crash: " + e.getMessage());
            }
        }
        return singleThreadExecutor;
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones; clearing the field lets the
     * next getSingleThreadExecutor call start a new executor.
     */
    public void shutdownThread()
    {
        if(singleThreadExecutor!=null)
        {
            singleThreadExecutor.shutdownNow();
            singleThreadExecutor =null;
        }
    }

    /**
     * Acts only when both the show-waypoints and hide-at-low-zoom preferences are on, and only
     * when the requested value differs from the last one applied.
     */
    public void setWaypointsVisibilityOnZoom(boolean visible)
    {
        if(mapInstance.getPreferencesManagerMap().getShowWaypoints() && mapInstance.getPreferencesManagerMap().getHideWaypointsLowZoom())
        {
            if(setWaypointsStateByZoom !=visible)
            {
                setWaypointsStateByZoom =visible;
                getSingleThreadExecutor().execute(() ->
                {
                    if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
                    {
                        // Size snapshot: the loop stops as soon as the list length changes, so an
                        // index is never read from a list that grew or shrank meanwhile.
                        int loadedGPXCount = getParsedGPXs().size();
                        for (int i=0;i<loadedGPXCount;i++)
                        {
                            if(getParsedGPXs()!=null && loadedGPXCount==getParsedGPXs().size())
                            {
                                // Also stops when any load, delete or reload request is waiting;
                                // the files not yet handled keep their previous visibility.
                                if((pendingDeleteGpx != null && !pendingDeleteGpx.isEmpty()) ||
                                        (pendingLoadGpx != null && !pendingLoadGpx.isEmpty()) ||
                                        (pendingReloadGPX != null && !pendingReloadGPX.isEmpty()))
                                {
                                    break;
                                }

                                // Files whose state is off are skipped, so hidden files never show
                                // waypoints from a zoom change.
                                if (getParsedGPXs().get(i)!=null && getParsedGPXs().get(i).getState())
                                {
                                    getParsedGPXs().get(i).setWaypointVisibility(visible);
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Same size-guarded loop as the zoom variant but without the pending-request check; only files
     * whose getState is true change.
     */
    public void setAllWaypointsVisibility(boolean visible) {

        getSingleThreadExecutor().execute(() ->
        {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null && getParsedGPXs().get(i).getState())
                        {
                            getParsedGPXs().get(i).setWaypointVisibility(visible);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Same guarded loop, switching only waypoint title labels on files that are shown.
     */
    public void setAllWaypointsTitleVisibility(boolean visible) {
        getSingleThreadExecutor().execute(() ->
        {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null && getParsedGPXs().get(i).getState())
                        {
                            getParsedGPXs().get(i).setWaypointTitlesVisibility(visible);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }

        });
    }

    /**
     * Same guarded loop; hidden files keep their track visibility until they are shown again.
     */
    public void setAllTracksVisibility(boolean visible) {

        getSingleThreadExecutor().execute(() ->
        {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null && getParsedGPXs().get(i).getState())
                        {
                            getParsedGPXs().get(i).setTracksVisibility(visible);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }

        });
    }

    /**
     * Same guarded loop, switching direction arrows on the tracks of shown files.
     */
    public void setAllTracksArrowVisibility(boolean visible) {

        getSingleThreadExecutor().execute(() ->
        {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null && getParsedGPXs().get(i).getState())
                        {
                            getParsedGPXs().get(i).setTracksArrowVisibility(visible);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not the executor. It stops when MapInstance.DESTROYED is set or
     * the list size changes, and any exception is swallowed, so files handled before the failure
     * stay moved.
     */
    public void setAllTracksOrder(){
        try
        {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(!MapInstance.DESTROYED)
                    {
                        if(loadedGPXCount==getParsedGPXs().size())
                        {
                            if (getParsedGPXs().get(i)!=null && getParsedGPXs().get(i).getState())
                            {
                                getParsedGPXs().get(i).moveTracksToTop();
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }

        }
        catch (Exception e)
        {
            //do nothing
        }

    }

    /**
     * Lazily created so queueDeleteGpxAction and deleteAllGpxFiles can always append.
     */
    public List<GpxFile> getPendingDeleteGpx() {
        if(pendingDeleteGpx ==null) pendingDeleteGpx =new ArrayList<>();
        return pendingDeleteGpx;
    }

    /**
     * A file already queued, judged by the list's contains, is ignored, and the calculator is
     * interrupted only when a new entry is actually added.
     */
    public void queueDeleteGpxAction(GpxFile gpxFile) {
        if (!getPendingDeleteGpx().contains(gpxFile))
        {
            getGpxRTCalculator().setInterruptOperation();
            getPendingDeleteGpx().add(gpxFile);
        }
    }

    /**
     * Finds the loaded GpxFile by absolute path on the executor and queues it for deletion; an
     * unknown path or an empty list does nothing.
     */
    public void queueDeleteGpxActionByFile(File file) {

        getSingleThreadExecutor().execute(() ->
        {
            GpxFile gpxFile = null;
            if(!getParsedGPXs().isEmpty())
            {
                for (GpxFile tmpLoadedGPX : getParsedGPXs())
                {
                    if (tmpLoadedGPX.getFilePath().equals(file.getAbsolutePath()))
                    {
                        gpxFile =tmpLoadedGPX;
                        break;
                    }
                }
                if (gpxFile != null)
                {
                    queueDeleteGpxAction(gpxFile);
                }
            }
        });
    }

    /**
     * Deletes on the calling thread: database rows (posted asynchronously), map overlay, the
     * path's entries in both lists, the file itself for user files, and the routing cache file
     * beside it. A null argument does nothing.
     */
    public void deleteGpxRTC(GpxFile gpxFile) {
        if (gpxFile != null)
        {
            removeFileFromDb(gpxFile.getFilePath());

            gpxFile.removeFromMap();

            // Breaks after the first match, so the for-each iterator is not advanced after the
            // removal.
            for (File file : getGpxFiles())
            {
                if (file.getAbsolutePath().equals(gpxFile.getFilePath()))
                {
                    getGpxFiles().remove(file);
                    break;
                }
            }

            // Matches are collected first and removed together, so every entry with this path goes
            // and the index loop is not disturbed by removals.
            List<GpxFile> tmpDelete = new ArrayList<>();
            for (int i=0; i < getParsedGPXs().size();i++)
            {
                if(getParsedGPXs().get(i).getFilePath().equals(gpxFile.getFilePath())) tmpDelete.add(getParsedGPXs().get(i));
            }
            getParsedGPXs().removeAll(tmpDelete);

            //delete the file
            if (new File(gpxFile.getFilePath()).exists())
            {
                // Only user files are deleted from storage; other types keep their file and only
                // leave the map, the lists and the database.
                if(gpxFile.getIsUserFile())
                {
                    if(!new File(gpxFile.getFilePath()).delete())
                    {
                        Log.v("DMD2","Failed to delete: "+gpxFile.getFilePath());
                    }
                }
            }

            //delete the Routing cache file
            if(new File(gpxFile.getFilePath() + "_0_routing0.gpx").exists()) new File(gpxFile.getFilePath() + "_0_routing0.gpx").delete();

            // The list UI is refreshed first, then an explicit collection request follows the
            // dropped layers.
            mapInstance.getUiManager().notifyGpxBoxRoot();
            System.gc();
        }
    }

    /**
     * Checks emptiness on the caller's thread, then on the executor adds every loaded file to the
     * delete queue, without the duplicate check or calculator interrupt of queueDeleteGpxAction.
     */
    public void deleteAllGpxFiles()
    {
        if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
        {
            getSingleThreadExecutor().execute(()-> getPendingDeleteGpx().addAll(getParsedGPXs()));
        }
    }

    /**
     * Iterates on the caller's thread but posts one queueDeleteGpxAction per event file, so each
     * one gets the duplicate check and the interrupt.
     */
    public void deleteAllEventGpxFiles() {
        if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
        {
            for(GpxFile gpxFile:getParsedGPXs())
            {
                if(gpxFile.getType()== GpxFile.gpxType.event)
                {
                    Log.v("EventMode","Unloading QUEUE: "+gpxFile.getFilePath());
                    getSingleThreadExecutor().execute(() -> queueDeleteGpxAction(gpxFile));
                }
            }
        }
    }

    /**
     * Debounced: each call cancels the earlier pending post and schedules a new one 500 ms later,
     * so dragging a slider from 3 to 8 applies only 8. The applying loop then runs on the
     * executor.
     */
    public void setAllTrackWidth(float width) {
        if(delayedWidth !=null)
        {
            delayedWidth.removeCallbacksAndMessages(null);
        }
        delayedWidth =new Handler(Looper.getMainLooper());
        delayedWidth.postDelayed(() -> getSingleThreadExecutor().execute(() -> applyTrackWidth(width)),500);
    }

    /**
     * Unlike the visibility loops, this updates every file whether shown or hidden, guarded only
     * by the list size snapshot.
     */
    private void applyTrackWidth(float width)
    {
        if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
        {
            int loadedGPXCount = getParsedGPXs().size();
            for (int i=0;i<loadedGPXCount;i++)
            {
                if(loadedGPXCount==getParsedGPXs().size())
                {
                    if (getParsedGPXs().get(i)!=null)
                    {
                        getParsedGPXs().get(i).setTracksWidth(width);
                    }
                }
                else
                {
                    break;
                }
            }
        }
    }

    /**
     * Same 500 ms debounce as the track width, then applied on the executor.
     */
    public void setAllTrackTransparency(float transparency) {
        if(delayedTransparency !=null)
        {
            delayedTransparency.removeCallbacksAndMessages(null);
        }
        delayedTransparency =new Handler(Looper.getMainLooper());
        delayedTransparency.postDelayed(() -> getSingleThreadExecutor().execute(() -> applyTrackTransparency(transparency)),500);
    }

    /**
     * Applies to every loaded file, shown or hidden, until the list size changes.
     */
    private void applyTrackTransparency(float transparency) {
        if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
        {
            int loadedGPXCount = getParsedGPXs().size();
            for (int i=0;i<loadedGPXCount;i++)
            {
                if(loadedGPXCount==getParsedGPXs().size())
                {
                    if (getParsedGPXs().get(i)!=null)
                    {
                        getParsedGPXs().get(i).setTracksTransparency(transparency);
                    }
                }
                else
                {
                    break;
                }
            }
        }
    }

    /**
     * Same 500 ms debounce; the width value only starts the update, because setArrowsWidth takes
     * no argument.
     */
    public void setAllArrowWidth(float width) {
        if(delayedArrowWidth !=null)
        {
            delayedArrowWidth.removeCallbacksAndMessages(null);
        }
        delayedArrowWidth =new Handler(Looper.getMainLooper());
        delayedArrowWidth.postDelayed(() -> getSingleThreadExecutor().execute(() -> applyArrowWidth(width)),500);
    }

    private void applyArrowWidth(float width) {
        if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
        {
            int loadedGPXCount = getParsedGPXs().size();
            for (int i=0;i<loadedGPXCount;i++)
            {
                if(loadedGPXCount==getParsedGPXs().size())
                {
                    if (getParsedGPXs().get(i)!=null)
                    {
                        getParsedGPXs().get(i).setArrowsWidth();
                    }
                }
                else
                {
                    break;
                }
            }
        }
    }

    /**
     * Same 500 ms debounce, but here the applying loop runs on the main looper, not on the
     * executor.
     */
    public void setAllWaypointSize(float size) {
        if(delayedWaypointSize !=null)
        {
            delayedWaypointSize.removeCallbacksAndMessages(null);
        }
        delayedWaypointSize =new Handler(Looper.getMainLooper());
        delayedWaypointSize.postDelayed(() -> applyWaypointSize(size),500);

    }

    /**
     * Besides the list size check, the loop stops once MapInstance.DESTROYED is set.
     */
    private void applyWaypointSize(float size) {
        if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
        {
            int loadedGPXCount = getParsedGPXs().size();
            for (int i=0;i<loadedGPXCount;i++)
            {
                if(!MapInstance.DESTROYED)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null)
                        {
                            getParsedGPXs().get(i).applyWaypointSize(size);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }

            }
        }
    }

    /**
     * Sets pendingReload at once on the calling thread, then queues every loaded file for reload
     * on the executor. No duplicate check is made, so two calls queue each file twice.
     */
    public void reloadTrackPOI()
    {
        pendingReload =true;
        getSingleThreadExecutor().execute(() ->
        {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                for (GpxFile gpxFile : getParsedGPXs())
                {
                    queueReloadGPX(gpxFile);
                }
            }
        });
    }

    public List<GpxRoute> getReloadRoutes() {
        if(reloadRoutes ==null) reloadRoutes =new ArrayList<>();
        return reloadRoutes;
    }
    /**
     * Routes whose profile changed; filled by changeRouteProfile, each route at most once.
     */
    private List<GpxRoute> reloadRoutes;

    public void changeRouteProfile(GpxRoute gpxRoute, String routeProfile) {

        // On the executor: saves the new profile in the database and in the in-memory entity,
        // deletes the cached routing file named from the route's path id plus "_routing0.gpx", and
        // queues the route.
        getSingleThreadExecutor().execute(() ->
        {
            mapInstance.getDatabase().daoEntityRoutes().updateProfile(gpxRoute.getEntityGpxRoute().getPathid(),routeProfile);
            gpxRoute.getEntityGpxRoute().setProfile(routeProfile);
            File routeGpxFile=new File(gpxRoute.getEntityGpxRoute().getPathid() + "_routing0.gpx");
            if(routeGpxFile.exists()) routeGpxFile.delete();

            if(!getReloadRoutes().contains(gpxRoute)) getReloadRoutes().add(gpxRoute);
        });
    }

    /**
     * Sets the state of every loaded file, shown or hidden, inside the same size-guarded loop.
     */
    public void setAllGpxState(boolean state)
    {
        getSingleThreadExecutor().execute(() -> {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null)
                        {
                            getParsedGPXs().get(i).setState(state);
                        }
                    }
                    else
                    {
                        break;
                    }

                }
            }
        });
    }

    /**
     * Acts only when at least one file is loaded and the argument is not null; it does not check
     * that the file is in the list.
     */
    public void setGpxState(GpxFile extLoadedGPX, boolean state)
    {
        getSingleThreadExecutor().execute(() -> {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty() && extLoadedGPX != null)
            {
                extLoadedGPX.setState(state);
            }
        });
    }

    /**
     * Passes the colour to every file; each GpxFile's own method decides which of its tracks take
     * it.
     */
    public void setDefaultTrackColorOnNoColorFile(String trackColor)
    {
        getSingleThreadExecutor().execute(() -> {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null)
                        {
                            getParsedGPXs().get(i).setDefaultTrackColorOnNoColorFile(trackColor);
                        }
                    }
                    else
                    {
                        break;
                    }

                }
            }
        });
    }

    /**
     * Same guarded loop, handing the colour to each file's non-user-specified variant.
     */
    public void setDefaultTrackColorOnAllNonUserSpecified(String trackColor) {
        getSingleThreadExecutor().execute(() -> {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null)
                        {
                            getParsedGPXs().get(i).setDefaultTrackColorOnAllNonUserSpecified(trackColor);
                        }
                    }
                    else
                    {
                        break;
                    }

                }
            }
        });
    }

    /**
     * Same guarded loop, handing the colour to each file's user-specified variant.
     */
    public void setDefaultTrackColorOnAllUserSpecified(String trackColor) {
        getSingleThreadExecutor().execute(() -> {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null)
                        {
                            getParsedGPXs().get(i).setDefaultTrackColorOnAllUserSpecified(trackColor);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Same guarded loop, handing the colour to each file's variant for all tracks.
     */
    public void setDefaultTrackColorOnAll(String trackColor) {
        getSingleThreadExecutor().execute(() -> {
            if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
            {
                int loadedGPXCount = getParsedGPXs().size();
                for (int i=0;i<loadedGPXCount;i++)
                {
                    if(loadedGPXCount==getParsedGPXs().size())
                    {
                        if (getParsedGPXs().get(i)!=null)
                        {
                            getParsedGPXs().get(i).setDefaultTrackColorOnAll(trackColor);
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Finds the file whose waypoint marker layer holds the tapped item. A match to a waypoint's
     * marker opens that waypoint's details; otherwise the item is taken as a track POI and the POI
     * list is opened around the current location.
     */
    public void onMarkerTap(int index, MarkerInterface item) {
        if (getParsedGPXs() != null && !getParsedGPXs().isEmpty())
        {
            Handler mainThread = new Handler(Looper.getMainLooper());
            getSingleThreadExecutor().execute(() ->
            {
                for (GpxFile gpxFile : getParsedGPXs())
                {
                    if(gpxFile.getWaypointItemizedMarkers()!=null)
                    {
                        if(gpxFile.getWaypointItemizedMarkers().getItemList()!=null && !gpxFile.getWaypointItemizedMarkers().getItemList().isEmpty())
                        {
                            if(gpxFile.getWaypointItemizedMarkers().getItemList().contains(item))
                            {
                                // Counts waypoints whose state is true across the whole list, not
                                // only those before the match. Example: tapped index 7 with 3
                                // shown waypoints opens POI entry 4.
                                int pointsLesser=0;
                                int foundIndex=-1;

                                for (GpxWaypoint waypoint:gpxFile.getWaypoints())
                                {
                                    if(waypoint.getState())
                                    {
                                        pointsLesser++;
                                    }

                                    if(waypoint.getMarkerItem()!=null)
                                    {
                                        if(waypoint.getMarkerItem()==item)
                                        {
                                            // The loop does not break, so if several waypoints
                                            // share the marker the last one wins; indexOf returns
                                            // that waypoint's position in the list.
                                            foundIndex = gpxFile.getWaypoints().indexOf(waypoint);
                                        }
                                    }
                                }

                                if(foundIndex!=-1)
                                {
                                    // Copied into a final local so the posted lambda can capture
                                    // it.
                                    int index2 = foundIndex;
                                    mainThread.post(() ->
                                    {
                                        mapInstance.getUiManager().getGpxBox().goToWaypointDetails(gpxFile, gpxFile.getWaypoints().get(index2));
                                    });
                                }
                                else
                                {
                                    int finalPointsLesser = pointsLesser;
                                    mainThread.post(() ->
                                    {
                                        // Needs a known location; a latitude or longitude of
                                        // exactly 0 counts as unset, and nothing opens then.
                                        if(mapInstance.location!=null)
                                        {
                                            if(mapInstance.location.getLatitude()!=0 && mapInstance.location.getLongitude()!=0)
                                            {
                                                mapInstance.getUiManager().getPoiSearch().toggle(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                                                mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().showListContent(gpxFile.getTrackPOIs(), index - finalPointsLesser);
                                            }
                                        }
                                    });
                                }
                                // Stops at the first file whose layer holds the item.
                                break;
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Lazily created so queueReloadGPX can always append.
     */
    public List<GpxFile> getReloadGPX() {
        if(pendingReloadGPX ==null) pendingReloadGPX =new ArrayList<>();
        return pendingReloadGPX;
    }

    private void queueReloadGPX(GpxFile gpxFile) {
        getReloadGPX().add(gpxFile);
    }

    /**
     * Hides the reloading indicator on the main thread only when the GPX box root view exists;
     * pendingReload is left unchanged.
     */
    public void finishedReloading() {
        mapInstance.getMainThreadHandler().post(() ->
        {
            if(mapInstance.getUiManager().getGpxBox().getGpxBoxRoot()!=null)
            {
                mapInstance.getUiManager().getGpxBox().getGpxBoxRoot().hideReloading();
            }
        });
    }

    public void invertGpxState(GpxFile gpxFile, boolean state)
    {
        // On the executor: stores the reversed flag, deletes each route's cached routing file, and
        // queues a reload only when the file has at least one track.
        getSingleThreadExecutor().execute(() ->
        {
            gpxFile.setReverted(state);

            //Delete cache
            if(gpxFile.getRoutes()!=null && !gpxFile.getRoutes().isEmpty())
            {
                for (GpxRoute gpxRoute: gpxFile.getRoutes())
                {
                    File routeGpxFile=new File(gpxRoute.getEntityGpxRoute().getPathid() + "_routing0.gpx");
                    if(routeGpxFile.exists()) routeGpxFile.delete();
                }
            }

            if(gpxFile.getTracks()!=null && !gpxFile.getTracks().isEmpty())
            {
                queueReloadGPX(gpxFile);
            }
        });
    }

    /**
     * Previous point of the recording line, used to add each new segment's length to
     * recordingDistance.
     */
    private GeoPoint previousRecordingPoint;
    private PathLayer recordingPathLayer;
    /**
     * True while an addRecordingPoint task runs; moveLayerRecordingToTop does nothing then.
     */
    private boolean addingPoint = false;
    /**
     * True from a layer reorder until the map runs its next posted task; addRecordingPoint skips
     * its point while it is set.
     */
    private boolean recorderLineOrder = false;
    /**
     * Sum of GpxUtils.Distance over consecutive recorded points, with altitude passed as 0 at both
     * ends.
     */
    private double recordingDistance = 0;
    private ItemizedLayer recorderPointPins;
    /**
     * Marker items added for recorder waypoints, kept alongside the layer's own item list.
     */
    private List<MarkerItem> waypointPins = null;
    /**
     * Track point of the last instruction path drawn, compared by reference in
     * addInstructionPathToMap.
     */
    private GeoPoint LastPoint = null;

    /**
     * Builds the recording path layer on first use and adds it to the map through the source
     * manager.
     */
    private PathLayer getRecorderPath()
    {
        if(recordingPathLayer == null)
        {
            recordingPathLayer = getRecorderPathLayer();
            Log.v("GPXRecorder", "Get Recorder Path Adding Layer");
            mapInstance.getSourceManager().addLayer(recordingPathLayer);
        }
        return recordingPathLayer;
    }

    /**
     * Removing and adding a layer puts it at the end of the layer list, which draws it above the
     * others. The step is skipped while a point is being added or a reorder is still waiting, and
     * the flag is cleared by a task posted to the map.
     */
    public void moveLayerRecordingToTop()
    {
        if(!addingPoint && !recorderLineOrder)
        {
            recorderLineOrder =true;
            if(recordingPathLayer != null)
            {
                if(!recordingPathLayer.getPoints().isEmpty())
                {
                    mapInstance.getMapView().map().layers().remove(recordingPathLayer);
                    mapInstance.getMapView().map().layers().add(recordingPathLayer);
                }
            }

            if(recorderPointPins != null)
            {
                if(recorderPointPins.size() > 0)
                {
                    mapInstance.getMapView().map().layers().remove(recorderPointPins);
                    mapInstance.getMapView().map().layers().add(recorderPointPins);
                }
            }

            mapInstance.getMapView().map().post(() -> recorderLineOrder =false);
        }
    }

    /**
     * Anonymous subclass built with the width and transparency preferences read at creation, so
     * later preference changes do not restyle the layer.
     */
    private PathLayer getRecorderPathLayer() {
        return new PathLayer(mapInstance.getMapView().map(), getTrackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth(), mapInstance.getPreferencesManagerMap().getTrackTransparency())) {};
    }

    /**
     * The width is cast to int before scaling by display density, so 2.7 at density 3 gives 6
     * pixels, not 8.1.
     */
    private Style getTrackStyle(float trackWidth, float trackTrasnparency) {
        return Style.builder()
                .strokeWidth((int)trackWidth * mapInstance.getContext().getResources().getDisplayMetrics().density)
                .strokeColor(GpxUtils.GetColorInt("Red", trackTrasnparency))
                .fixed(true)
                .randomOffset(false)
                .generalization(0)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    public double getRecordingDistance()
    {
        return recordingDistance;
    }

    /**
     * Three cases on the executor: an empty path with recorded points is built from the recorder's
     * full list; a path lagging the recorder by more than one point is cleared and rebuilt;
     * otherwise only the new point is appended and its segment added to the distance.
     */
    public void addRecordingPoint(EntityRecorderPoint entityRecorderPoint) {
        if(!MapInstance.DESTROYED)
        {
            getSingleThreadExecutor().execute(() ->
            {
                addingPoint =true;

                if(!recorderLineOrder)
                {
                    // First draw of the path: every stored point is added, and the recorder's
                    // waypoint pins are restored afterwards.
                    if(!MapInstance.DESTROYED && getRecorderPath().getPoints().isEmpty() && mapInstance.getLocationServiceManager().getGpxRecorderManager().getPointsAmount()>0)
                    {
                        mapInstance.getUiManager().setRecorderStatus(mapInstance.getLocationServiceManager().getGpxRecorderManager().getState());

                        previousRecordingPoint=null;
                        // Iterates a copy, not the recorder's own list.
                        List<EntityRecorderPoint> recordedPoints = new ArrayList<>(mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderPoints());

                        for (EntityRecorderPoint recorderPoint : recordedPoints)
                        {
                            if(recorderPoint!=null)
                            {
                                getRecorderPath().addPoint(new GeoPoint(recorderPoint.getLatitude(), recorderPoint.getLongitude()));
                                if(previousRecordingPoint!=null)
                                {
                                    recordingDistance +=GpxUtils.Distance(previousRecordingPoint.getLatitude(),previousRecordingPoint.getLongitude(),0d,recorderPoint.getLatitude(),recorderPoint.getLongitude(),0d);
                                }
                                previousRecordingPoint = new GeoPoint(recorderPoint.getLatitude(), recorderPoint.getLongitude());
                            }
                        }

                        if(mapInstance.getLocationServiceManager()!=null )
                        {
                            if(mapInstance.getLocationServiceManager().getGpxRecorderManager()!=null)
                            {
                                if(!mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderWaypoints().isEmpty())
                                {
                                    List<EntityRecorderWaypoint> pendingWaypoints = new ArrayList<>(mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderWaypoints());
                                    updateRecorderPins(pendingWaypoints);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Rebuild when the recorder holds more than the path's size plus one
                        // points. Example: a path of 10 with 12 recorded points rebuilds, while 11
                        // recorded points only appends the new one.
                        if(!MapInstance.DESTROYED && mapInstance.getLocationServiceManager()!=null && mapInstance.getLocationServiceManager().getGpxRecorderManager()!=null && !getRecorderPath().getPoints().isEmpty() && mapInstance.getLocationServiceManager().getGpxRecorderManager().getPointsAmount()>getRecorderPath().getPoints().size()+1)
                        {
                            mapInstance.getUiManager().setRecorderStatus(mapInstance.getLocationServiceManager().getGpxRecorderManager().getState());
                            getRecorderPath().clearPath();

                            // The chain is restarted so the first rebuilt point adds no distance.
                            previousRecordingPoint=null;
                            // The whole path is rebuilt, so the distance is counted again from the start
                            recordingDistance =0;
                            List<EntityRecorderPoint> recordedPoints = new ArrayList<>(mapInstance.getLocationServiceManager().getGpxRecorderManager().getRecorderPoints());
                            for (EntityRecorderPoint recorderPoint : recordedPoints)
                            {
                                getRecorderPath().addPoint(new GeoPoint(recorderPoint.getLatitude(), recorderPoint.getLongitude()));

                                if(previousRecordingPoint!=null)
                                {
                                    recordingDistance +=GpxUtils.Distance(previousRecordingPoint.getLatitude(),previousRecordingPoint.getLongitude(),0d,recorderPoint.getLatitude(),recorderPoint.getLongitude(),0d);
                                }

                                previousRecordingPoint = new GeoPoint(recorderPoint.getLatitude(), recorderPoint.getLongitude());
                            }
                        }
                        else
                        {
                            // Normal case: the segment from the previous point is added before the
                            // new point becomes the previous one.
                            if(previousRecordingPoint!=null)
                            {
                                recordingDistance +=GpxUtils.Distance(previousRecordingPoint.getLatitude(),previousRecordingPoint.getLongitude(),0d,entityRecorderPoint.getLatitude(),entityRecorderPoint.getLongitude(),0d);
                            }
                            previousRecordingPoint = new GeoPoint(entityRecorderPoint.getLatitude(), entityRecorderPoint.getLongitude());
                            getRecorderPath().addPoint(new GeoPoint(entityRecorderPoint.getLatitude(), entityRecorderPoint.getLongitude()));
                        }
                    }
                }
                else
                {
                    // The point is only logged, not drawn; a later call that finds the path
                    // lagging rebuilds it from the recorder's list.
                    Log.v("GPXRecorder","Cannot add point due to layer order action");
                }

                // Cleared on every path, including the skipped one, so layer reordering is not
                // blocked afterwards.
                addingPoint =false;
            });
        }
    }

    /**
     * Builds the marker layer with the green flag as its default symbol, anchored at bottom
     * centre, with the UI manager as the item gesture listener.
     */
    private ItemizedLayer getRecorderWaypoints()
    {
        if (recorderPointPins==null)
        {
            Drawable pinDrawable = AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.gpx_pin_greenflag);
            Bitmap bitmapPoint = GpxUtils.drawableToBitmap(pinDrawable);
            AndroidBitmap androidBitmapMarker = new AndroidBitmap(bitmapPoint);
            MarkerSymbol markerSymbolPoint = new MarkerSymbol(androidBitmapMarker, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            recorderPointPins = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), markerSymbolPoint, mapInstance.getUiManager());
            mapInstance.getSourceManager().addLayer(recorderPointPins);
        }

        return recorderPointPins;
    }

    public void addRecorderPinOnMap(String name, String symbol, double latitude, double longitude) {
        getSingleThreadExecutor().execute(() -> {
            // Each pin gets its own symbol for the given type, centred on the point, instead of
            // the layer's default flag.
            Drawable pinDrawable = AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(symbol));
            Bitmap bitmapPoint = GpxUtils.drawableToBitmap(pinDrawable);
            AndroidBitmap androidBitmapMarker = new AndroidBitmap(bitmapPoint);
            MarkerSymbol markerSymbolPoint = new MarkerSymbol(androidBitmapMarker, MarkerSymbol.HotspotPlace.CENTER, true);
            MarkerItem tmpPoint = new MarkerItem(name, "", new GeoPoint(latitude, longitude));
            tmpPoint.setMarker(markerSymbolPoint);

            if(waypointPins==null)
            {
                waypointPins = new ArrayList<>();
            }
            waypointPins.add(tmpPoint);

            getRecorderWaypoints().addItem(tmpPoint);
            getRecorderWaypoints().update();
            mapInstance.getMapView().map().updateMap();
        });
    }

    /**
     * Posts one task that, for each waypoint, empties the layer and posts addRecorderPinOnMap. The
     * add tasks run only after this task ends, so with 3 waypoints all three clears happen first
     * and then three adds leave all three pins.
     */
    public void updateRecorderPins(List<EntityRecorderWaypoint>recorderPins) {
        getSingleThreadExecutor().execute(() ->
        {
            for (EntityRecorderWaypoint waypoint: recorderPins)
            {
                if(waypointPins != null)
                {
                    waypointPins.clear();
                }
                getRecorderWaypoints().removeAllItems();
                addRecorderPinOnMap(waypoint.getTitle(), waypoint.getSymbol(), waypoint.getLatitude(), waypoint.getLongitude());
            }
        });
    }

    public void clearRecording()
    {
        // Resets the distance and the previous point and removes the path layer; the waypoint
        // layer is removed only when it holds at least one item.
        getSingleThreadExecutor().execute(() ->
        {
            previousRecordingPoint = null;
            recordingDistance =0;
            getRecorderPathLayer().clearPath();
            mapInstance.getSourceManager().removeLayer(recordingPathLayer);
            recordingPathLayer = null;
            if(recorderPointPins != null && recorderPointPins.size() > 0)
            {
                mapInstance.getMapView().map().layers().remove(recorderPointPins);
                recorderPointPins.removeAllItems();
                recorderPointPins = null;
                waypointPins.clear();
                waypointPins = null;
            }
        });
    }

    /**
     * Line and chevron layers from the current location to the nearest track point; addLineToMap
     * creates both together, so they are null or set together.
     */
    private PathLayer lineToTrackPath;
    private PathLayer arrowsToTrackPath;
    private PathLayer nextInstructionTrackPath;
    /**
     * One line and one arrow layer per saved location, rebuilt from scratch by updateLinesOnMap.
     */
    private List<PathLayer> linesToLocationPath;
    private List<PathLayer> arrowsToLocationTrackPath;

    /**
     * Saved locations with lines switched on, loaded from the database by startupLocationsOnMap.
     */
    private List<EntityLocations> locationsOnMap = null;

    public void checkAddLineToMap(Location location)
    {
        // On the executor: draws or clears the track guide line for the given location, then
        // redraws the saved location lines when any exist; a null location does nothing.
        getSingleThreadExecutor().execute(() -> {
            if(location != null)
            {
                // Needs the UI flag on and a closest track point known; the line runs from the
                // given location to that point.
                if(mapInstance.getUiManager().showLineToTrack && mapInstance.getUiManager().pointToTrack != null && mapInstance.getUiManager().pointToTrack.getClosestGeoPoint() != null)
                {
                    List<GeoPoint> geoPoints = new ArrayList<>();
                    geoPoints.add(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    geoPoints.add(mapInstance.getUiManager().pointToTrack.getClosestGeoPoint());
                    addLineToMap(geoPoints);
                }
                else
                {
                    if(lineToTrackPath != null && arrowsToTrackPath != null)
                    {
                        lineToTrackPath.clearPath();
                        arrowsToTrackPath.clearPath();
                    }
                }

                if(locationsOnMap != null && !locationsOnMap.isEmpty())
                {
                    updateLinesOnMap();
                }
            }
        });
    }

    private void addLineToMap(List<GeoPoint> geoPoints)
    {
        if(lineToTrackPath == null)
        {
            // Width is the track width minus 1.2, at least 0.5, fixed when the layers are first
            // built. Example: track width 5 gives 3.8, and later calls reuse the layers and only
            // replace their points.
            float adjustedWidth = mapInstance.getPreferencesManagerMap().getTrackWidth()-1.2f;
            if(adjustedWidth<0.5) adjustedWidth= 0.5f;
            lineToTrackPath = new PathLayer(mapInstance.getMapView().map(), getLineTrackStyle(adjustedWidth, 0.8f)) {};
            arrowsToTrackPath = new PathLayer(mapInstance.getMapView().map(), getLineArrowStyle()) {};
            mapInstance.getSourceManager().addLayer(lineToTrackPath);
            mapInstance.getSourceManager().addLayer(arrowsToTrackPath);
        }
        else
        {
            lineToTrackPath.clearPath();
            arrowsToTrackPath.clearPath();
        }

        lineToTrackPath.setPoints(geoPoints);
        arrowsToTrackPath.setPoints(geoPoints);
    }

    private Style getLineTrackStyle(float trackWidth, float trackTrasnparency) {
        // Red line with orange stipple; the stipple length is three times the int width times
        // density, so width 3.8 at density 2 gives 18.
        return Style.builder()
                .strokeWidth((int)trackWidth * mapInstance.getContext().getResources().getDisplayMetrics().density)
                .strokeColor(GpxUtils.GetColorInt("Red", trackTrasnparency))
                .stippleColor(GpxUtils.GetColorInt("Orange", trackTrasnparency))
                .stipple((int)((int)trackWidth * 3 * mapInstance.getContext().getResources().getDisplayMetrics().density))
                .fixed(true)
                .randomOffset(false)
                .generalization(0)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    private Style getLineArrowStyle() {
        // Loads chevron_white.png as the arrow texture; if loading throws, the texture stays null
        // and the style is built without one.
        TextureItem arrowSymbol = null;
        try {
            arrowSymbol = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        } catch (Exception e) {
            Log.v("DMD2","Exception: "+e.getMessage());
        }

        // Stipple spacing and stroke width are 55 and 4 times the arrow-size preference, each
        // scaled by display density.
        return Style.builder()
                .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                .stipple((int)(mapInstance.getPreferencesManagerMap().getTrackArrowSize()*55 * mapInstance.getContext().getResources().getDisplayMetrics().density))
                .strokeWidth(mapInstance.getPreferencesManagerMap().getTrackArrowSize() *4 * mapInstance.getContext().getResources().getDisplayMetrics().density)
                .generalization(10)
                .fixed(true)
                .texture(arrowSymbol)
                .randomOffset(false)
                .build();
    }

    public void addInstructionPathToMap(List<GeoPoint> geoPoints, GeoPoint trackPoint, String color)
    {
        // Redraws only when the track point differs by reference from the last one drawn. A null
        // point list removes the layer but keeps LastPoint, so the same track point sent again
        // afterwards is not redrawn.
        getSingleThreadExecutor().execute(() ->
        {
            if(geoPoints != null)
            {
                if(LastPoint == null || LastPoint != trackPoint)
                {
                    if(nextInstructionTrackPath != null)
                    {
                        mapInstance.getSourceManager().removeLayer(nextInstructionTrackPath);
                    }

                    addInstructionLineToMap(geoPoints, color);
                    LastPoint = trackPoint;
                }
            }
            else
            {
                if(nextInstructionTrackPath != null)
                {
                    mapInstance.getSourceManager().removeLayer(nextInstructionTrackPath);
                }
            }
        });
    }

    private void addInstructionLineToMap(List<GeoPoint> geoPoints, String color)
    {
        // A new layer is built on every redraw, 1.3 wider than tracks so it shows around them.
        float adjustedWidth = mapInstance.getPreferencesManagerMap().getTrackWidth()+1.3f;
        if(adjustedWidth<0.5) adjustedWidth= 0.5f;
        nextInstructionTrackPath = new PathLayer(mapInstance.getMapView().map(), getInstructionLineTrackStyle(color, adjustedWidth, 1f)) {};
        mapInstance.getSourceManager().addLayer(nextInstructionTrackPath);
        nextInstructionTrackPath.setPoints(geoPoints);
    }

    private Style getInstructionLineTrackStyle(String color, float trackWidth, float trackTrasnparency) {
        // Line in the requested colour with black stipple; the stipple length is twice the int
        // width times density.
        return Style.builder()
                .strokeWidth((int)trackWidth * mapInstance.getContext().getResources().getDisplayMetrics().density)
                .strokeColor(GpxUtils.GetColorInt(color, trackTrasnparency))
                .stippleColor(GpxUtils.GetColorInt("Black", trackTrasnparency))
                .stipple((int)((int)trackWidth * 2 * mapInstance.getContext().getResources().getDisplayMetrics().density))
                .fixed(true)
                .randomOffset(false)
                .generalization(0)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    /**
     * The order of the three blocks sets the drawing order: track line, then instruction line,
     * then arrows on top. Empty layers stay where they are, and location lines are not moved.
     */
    public void moveLinePathLinesToTop() {

        if(lineToTrackPath != null)
        {
            if(!lineToTrackPath.getPoints().isEmpty())
            {
                mapInstance.getMapView().map().layers().remove(lineToTrackPath);
                mapInstance.getMapView().map().layers().add(lineToTrackPath);
            }
        }

        if(nextInstructionTrackPath != null)
        {
            if(!nextInstructionTrackPath.getPoints().isEmpty())
            {
                mapInstance.getMapView().map().layers().remove(nextInstructionTrackPath);
                mapInstance.getMapView().map().layers().add(nextInstructionTrackPath);
            }
        }

        if(arrowsToTrackPath != null)
        {
            if(!arrowsToTrackPath.getPoints().isEmpty())
            {
                mapInstance.getMapView().map().layers().remove(arrowsToTrackPath);
                mapInstance.getMapView().map().layers().add(arrowsToTrackPath);
            }
        }
    }

    /**
     * Lazily created so add and remove calls can iterate without a null check.
     */
    public List<EntityLocations> getLocationsOnMap()
    {
        if(locationsOnMap == null)
        {
            locationsOnMap = new ArrayList<>();
        }

        return locationsOnMap;
    }

    public void startupLocationsOnMap()
    {
        // Replaces the list, including any entries added earlier, with the database rows whose
        // lines are on; updateLinesOnMap posts a further task, so drawing happens after this one.
        getSingleThreadExecutor().execute(() ->
        {
            locationsOnMap = mapInstance.getDatabase().daoEntityLocations().getAllLocationsWithLinesOn();
            if(locationsOnMap != null && !locationsOnMap.isEmpty())
            {
                updateLinesOnMap();
            }
        });
    }

    /**
     * Adds the location only if no entry has the same id, then redraws every line; a duplicate
     * returns without redrawing.
     */
    public void addLocationLineOnMap(EntityLocations locations)
    {
        getSingleThreadExecutor().execute(() ->
        {
            if(!getLocationsOnMap().isEmpty())
            {
                for(EntityLocations location : getLocationsOnMap())
                {
                    if(location.getId() == locations.getId())
                    {
                        return;
                    }
                }

                getLocationsOnMap().add(locations);
                updateLinesOnMap();
            }
            else
            {
                getLocationsOnMap().add(locations);
                updateLinesOnMap();
            }
        });
    }

    /**
     * Removes the first entry with the same id and redraws; an id not in the list changes nothing.
     */
    public void removeLocationLineOnMap(EntityLocations locations)
    {
        getSingleThreadExecutor().execute(() ->
        {
            if(!getLocationsOnMap().isEmpty())
            {
                EntityLocations tmpLocation = null;
                for(EntityLocations location : getLocationsOnMap())
                {
                    if(location.getId() == locations.getId())
                    {
                        tmpLocation = location;
                        break;
                    }
                }

                if(tmpLocation != null)
                {
                    getLocationsOnMap().remove(tmpLocation);
                    updateLinesOnMap();
                }
            }
        });
    }

    /**
     * Clears and removes every location line and arrow layer; called at the start of each rebuild
     * in updateLinesOnMap.
     */
    private void clearLines()
    {
        if(linesToLocationPath != null)
        {
            for(PathLayer pathLayer : linesToLocationPath)
            {
                pathLayer.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayer);
            }
            linesToLocationPath.clear();
        }

        if(arrowsToLocationTrackPath != null)
        {
            for(PathLayer pathLayer : arrowsToLocationTrackPath)
            {
                pathLayer.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayer);
            }
            arrowsToLocationTrackPath.clear();
        }
    }

    /**
     * Rebuilds from scratch on the executor: clears all location lines, then draws a new line and
     * arrow pair from the current location to each saved location. With no current location the
     * lines are only cleared.
     */
    public void updateLinesOnMap()
    {
        getSingleThreadExecutor().execute(() -> {
            clearLines();
            if(mapInstance.location != null && !getLocationsOnMap().isEmpty())
            {
                for(EntityLocations locations : getLocationsOnMap())
                {

                    // Same width rule and style as the track guide line, worked out again for each
                    // location.
                    float adjustedWidth = mapInstance.getPreferencesManagerMap().getTrackWidth()-1.2f;
                    if(adjustedWidth<0.5) adjustedWidth= 0.5f;

                    PathLayer tmLinePathLayer = new PathLayer(mapInstance.getMapView().map(), getLineTrackStyle(adjustedWidth, 0.8f)) {};
                    PathLayer tmArrowPathLayer = new PathLayer(mapInstance.getMapView().map(), getLineArrowStyle()) {};
                    mapInstance.getSourceManager().addLayer(tmLinePathLayer);
                    mapInstance.getSourceManager().addLayer(tmArrowPathLayer);

                    List<GeoPoint> geoPoints = new ArrayList<>();
                    geoPoints.add(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                    geoPoints.add(new GeoPoint(locations.getLatitude(), locations.getLongitude()));

                    tmLinePathLayer.setPoints(geoPoints);
                    tmArrowPathLayer.setPoints(geoPoints);

                    if(linesToLocationPath == null)
                    {
                        linesToLocationPath = new ArrayList<>();
                    }

                    if(arrowsToLocationTrackPath == null)
                    {
                        arrowsToLocationTrackPath = new ArrayList<>();
                    }

                    linesToLocationPath.add(tmLinePathLayer);
                    arrowsToLocationTrackPath.add(tmArrowPathLayer);
                }
            }
        });
    }
}
