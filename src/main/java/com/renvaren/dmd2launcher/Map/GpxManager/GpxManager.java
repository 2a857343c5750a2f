/*
 * Keeps the GPX files shown on one map instance. A single-threaded scheduler runs the work that
 * reads or changes the two shared lists, which hold the accepted source Files and the parsed
 * GpxFile objects. Parsing runs on the map instance's slow background pool. Loading goes from
 * loadAllFilesFromDB or loadGpx to loadGpxRTC, which opens and parses the file, checks its size,
 * finds or inserts its database row and hands it to GpxConverter. Display settings fan out over
 * the parsed list, and several of them are debounced on main-thread handlers. The class also draws
 * lines from the current position to saved locations and shows route load errors one dialog at a
 * time. Once onDestroy has run, scheduling calls return null.
 */
package com.renvaren.dmd2launcher.Map.GpxManager;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64InputStream;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.SurfaceDataExtractor;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.GpxBox;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.AnalysisManager;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.GpxParser;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Gpx;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupGpxServer;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLoadedGPX;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Map.SafePathLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.GpxCrypt;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

/**
 * Registered as a marker gesture listener: single taps are consumed and resolved to waypoint
 * details, and long presses are left for other listeners.
 */
public class GpxManager implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {
    private final MapInstance mapInstance;
    /**
     * Volatile because it is read by scheduler tasks, background-pool tasks and main-thread code.
     * It is set once in onDestroy, and every loop below checks it so that queued work stops early
     * after teardown.
     */
    public volatile boolean destroyed = false;
    /**
     * One thread, so tasks given the same delay run one at a time in submission order. Queuing all
     * list access here is what lets the two lists be plain ArrayLists.
     */
    public ScheduledExecutorService gpxScheduler;
    /**
     * Created on first use by getGpxBoxDialog and reset to null in onDestroy.
     */
    private GpxBox gpxBox = null;
    /**
     * Makes onResume and onPause act only on a real change, so repeated lifecycle calls do not
     * start or pause operations twice.
     */
    private boolean isResumed = false;
    /**
     * At most one load error dialog is kept here; any earlier one is closed before a new one is
     * stored.
     */
    private DMDDialog gpxLoadErrorDialog = null;
    /**
     * Hold the last waypoint visibility applied because of zoom, for tracks and routes separately,
     * so a repeated call with the same value does nothing.
     */
    private boolean setWaypointsStateByZoom = false, setWaypointsRouteStateByZoom = false;
    /**
     * One debounce handler per slider-style setting. Each setter removes what its previous handler
     * still has pending before posting again.
     */
    private Handler delayedWidth = null, delayedTransparency = null, delayedArrowWidth = null, delayedRouteInstructionSize = null, delayedWaypointSize = null;
    /**
     * Future of the latest marker lookup, cancelled when a newer tap arrives before it has run.
     */
    private Future<?> onMarkerTap = null;
    private DMDDialog routeErrorDialog = null;
    /**
     * Saved locations that currently have a line drawn from the user's position. It is replaced
     * wholesale by startupLocationsOnMap.
     */
    private List<EntityLocations> locationsOnMap = null;
    /**
     * The three layer lists are filled together in updateLinesOnMap, so index i in each belongs to
     * the same location.
     */
    private List<PathLayer> linesToLocationPath;
    private List<PathLayer> linesToLocationPathBackground;
    private List<PathLayer> arrowsToLocationTrackPath;
    /**
     * Queue of routes waiting for an error dialog. It is guarded by synchronized(this) because it
     * is filled from caller threads and read on the main and GPX threads, and its head is the
     * route currently shown.
     */
    private List<GpxRoute> errorRoutes;
    /**
     * Holds the source Files that loadGpxRTC accepted, and is used to tell whether a file is
     * already loaded.
     */
    private List<File> parsedGpxFiles;
    /**
     * Holds the parsed GpxFile objects, kept sorted by sorting order. Positions here are passed to
     * the GpxBox root adapter, so both must stay in step.
     */
    private List<GpxFile> loadedGpxFiles;
    private GpxSync gpxSync;
    private AnalysisManager analysisManager;

    /**
     * Only the scheduler and GpxSync are created eagerly; the dialog, the lists and the
     * AnalysisManager come from their getters when first used.
     */
    public GpxManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
        gpxScheduler = Executors.newSingleThreadScheduledExecutor();
        gpxSync = new GpxSync(mapInstance);
    }

    public GpxSync getGpxSync() {
        return gpxSync;
    }

    /**
     * Queues the callback with zero delay. It returns null after destroy or shutdown, so callers
     * that keep the future must null-check it. At run time the task checks destroyed and the map
     * view again, because either may have changed while it waited. Any Throwable from the callback
     * is caught and logged by message only, so the future completes normally and the caller is not
     * told of the failure.
     */
    public ScheduledFuture<?> runInGPXThread(Runnable callback) {
        if (!destroyed) {
            // Checked first so that calls made after shutdownNow return null instead of having
            // schedule throw RejectedExecutionException.
            if (!gpxScheduler.isTerminated() && !gpxScheduler.isShutdown()) {
                return gpxScheduler.schedule(() -> {
                    if (!destroyed) {
                        if (mapInstance != null) {
                            if (mapInstance.VTMMapView != null) {
                                try {
                                    callback.run();
                                } catch (Throwable e) {
                                    Log.v("GroupGPX", "GPX Manager Exception 1: " + e.getMessage());
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append(e.getMessage()).append("\n");
                                    StackTraceElement[] stackTraceElement = e.getStackTrace();
                                    for (StackTraceElement element : stackTraceElement) {
                                        stringBuilder.append(element.toString()).append("\n");
                                    }
                                }
                            }
                        }
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
        }
        return null;
    }

    /**
     * Same as runInGPXThread, but the callback waits for the given number of milliseconds; a delay
     * of 0 behaves like runInGPXThread.
     */
    public ScheduledFuture<?> runInGPXThreadDelayed(Runnable callback, int delay) {
        if (!destroyed) {
            if (!gpxScheduler.isTerminated() && !gpxScheduler.isShutdown()) {
                return gpxScheduler.schedule(() -> {
                    if (!destroyed) {
                        if (mapInstance != null) {
                            if (mapInstance.VTMMapView != null) {
                                try {
                                    callback.run();
                                } catch (Throwable e) {
                                    Log.v("DMD2", "GPX Manager Exception 2: " + e.getMessage());
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append(e.getMessage()).append("\n");
                                    StackTraceElement[] stackTraceElement = e.getStackTrace();
                                    for (StackTraceElement element : stackTraceElement) {
                                        stringBuilder.append(element.toString()).append("\n");
                                    }
                                }
                            }
                        }
                    }
                }, delay, TimeUnit.MILLISECONDS);
            }
        }
        return null;
    }

    /**
     * onDestroy sets the field back to null, so a call after teardown builds a new GpxBox.
     */
    public GpxBox getGpxBoxDialog() {
        if (gpxBox == null) {
            gpxBox = new GpxBox(mapInstance);
        }
        return gpxBox;
    }

    /**
     * Never returns null; the list is created on demand, including after onDestroy has dropped it.
     */
    public List<File> getGpxFiles() {
        if (parsedGpxFiles == null) {
            parsedGpxFiles = new ArrayList<>();
        }
        return parsedGpxFiles;
    }

    /**
     * Never returns null either. Callers on the GPX thread iterate and change this list, so it
     * should only be touched from that thread.
     */
    public List<GpxFile> getParsedGPXs() {
        if (loadedGpxFiles == null) {
            loadedGpxFiles = new ArrayList<>();
        }
        return loadedGpxFiles;
    }

    /**
     * Created lazily, which is why onResume and onPause can call it before anything has been
     * loaded.
     */
    public AnalysisManager getAnalysisManager() {
        if (analysisManager == null) {
            analysisManager = new AnalysisManager(mapInstance);
        }
        return analysisManager;
    }

    /**
     * Sets destroyed first so that queued or running tasks bail out at their next check. Each
     * parsed file is cleared while the list still exists, handlers and dialogs are released, and
     * the scheduler is shut down last.
     */
    public void onDestroy() {
        destroyed = true;
        if (!getParsedGPXs().isEmpty()) {
            // Clears every parsed file before the list reference is dropped further down.
            for (GpxFile gpxFile : getParsedGPXs()) {
                gpxFile.clear();
            }
        }
        if (analysisManager != null) {
            analysisManager.onDestroy();
        }
        if (gpxSync != null) {
            gpxSync.onDestroy();
            gpxSync = null;
        }
        try {
            if (onMarkerTap != null) {
                if (!onMarkerTap.isDone()) {
                    if (!onMarkerTap.isCancelled()) {
                        // cancel(false) does not interrupt a lookup that is already running; that
                        // lookup stops on its own at the destroyed check inside its loop.
                        onMarkerTap.cancel(false);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        onMarkerTap = null;

        try {
            if (delayedWidth != null) {
                // A null token removes every pending callback and message on this handler, so no
                // debounced update fires after teardown.
                delayedWidth.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
        delayedWidth = null;
        try {
            if (delayedTransparency != null) {
                delayedTransparency.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
        delayedTransparency = null;
        try {
            if (delayedArrowWidth != null) {
                delayedArrowWidth.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
        delayedArrowWidth = null;
        try {
            if (delayedRouteInstructionSize != null) {
                delayedRouteInstructionSize.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
        delayedRouteInstructionSize = null;
        try {
            if (delayedWaypointSize != null) {
                delayedWaypointSize.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {
        }
        delayedWaypointSize = null;
        try {
            if (gpxLoadErrorDialog != null) {
                gpxLoadErrorDialog.close();
            }
        } catch (Exception ignored) {
        }
        gpxLoadErrorDialog = null;
        try {
            if (routeErrorDialog != null) {
                routeErrorDialog.close();
            }
        } catch (Exception ignored) {
        }
        routeErrorDialog = null;

        try {
            if (parsedGpxFiles != null) {
                parsedGpxFiles.clear();
            }
        } catch (Exception ignored) {
        }
        parsedGpxFiles = null;

        try {
            if (loadedGpxFiles != null) {
                loadedGpxFiles.clear();
            }
        } catch (Exception ignored) {
        }
        loadedGpxFiles = null;

        try {
            if (errorRoutes != null) {
                errorRoutes.clear();
            }
        } catch (Exception ignored) {
        }
        errorRoutes = null;
        gpxBox = null;
        try {
            if (gpxScheduler != null) {
                if (!gpxScheduler.isTerminated()) {
                    if (!gpxScheduler.isShutdown()) {
                        // shutdownNow drops queued tasks and interrupts the running one. From here
                        // on runInGPXThread and runInGPXThreadDelayed return null.
                        gpxScheduler.shutdownNow();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only on a change from paused to resumed, starting analysis and then sync.
     */
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
            getAnalysisManager().startOperations();
            if (gpxSync != null) {
                gpxSync.onResume();
            }
        }
    }

    /**
     * The mirror of onResume: it pauses analysis and sync only if the manager is currently
     * resumed.
     */
    public void onPause() {
        if (isResumed) {
            isResumed = false;
            getAnalysisManager().pauseOperations();
            if (gpxSync != null) {
                gpxSync.onPause();
            }
        }
    }

    private void removeFileFromDb(String path) {
        // Returns at once; the deletions run later on the slow pool, so code that follows may
        // still see the rows.
        mapInstance.runInBackgroundSlowMulti(() -> removeFileFromDbNow(path));
    }

    /**
     * The same deletes on the calling thread, finished when this returns, so a reload that looks
     * up or inserts the row next cannot have it deleted afterwards.
     */
    private void removeFileFromDbNow(String path) {
        // Deletes the loaded-file row along with the track, waypoint and route rows stored under
        // the same path.
        mapInstance.getDatabase().daoEntityLoadedGPX().deleteByPath(path);
        mapInstance.getDatabase().daoEntityGpxTracks().deleteByPath(path);
        mapInstance.getDatabase().daoEntityGpxWaypoints().deleteByPath(path);
        mapInstance.getDatabase().daoEntityRoutes().deleteByPath(path);
    }

    /**
     * On the GPX thread, reads every stored row and dispatches a load for each file that exists
     * and is not yet in the File list. Rows whose file is gone are removed. Afterwards the
     * location lines are restored.
     */
    public void loadAllFilesFromDB() {
        runInGPXThread(() -> {
            if (!destroyed) {
                List<EntityLoadedGPX> dbList = mapInstance.getDatabase().daoEntityLoadedGPX().getAllGPX();
                if (dbList != null) {
                    if (!dbList.isEmpty()) {
                        // Ascending order. For example, rows with sort orders 2, 0 and 1 are
                        // dispatched as 0, 1, 2.
                        dbList.sort(Comparator.comparingInt(EntityLoadedGPX::getSortorder));
                        for (EntityLoadedGPX entityLoaded : dbList) {
                            File tmpFile = new File(entityLoaded.getPath());
                            if (tmpFile.exists()) {
                                // File.equals compares paths, so a file already in the list is not
                                // loaded a second time.
                                if (!getGpxFiles().contains(tmpFile)) {
                                    mapInstance.runInBackgroundSlowMulti(() -> {
                                        File file = new File(entityLoaded.getPath());
                                        // The stored filetype is an enum ordinal, written in
                                        // loadGpxRTC as type.ordinal(), so reordering gpxType
                                        // would remap every stored row. The load uses no centering
                                        // and no import on top.
                                        loadGpx(file, GpxFile.gpxType.values()[entityLoaded.getFiletype()], false, false);
                                    });
                                }
                            } else {
                                // The file no longer exists on disk, so its rows are removed
                                // asynchronously.
                                removeFileFromDb(entityLoaded.getPath());
                            }
                        }
                    }
                }

                startupLocationsOnMap();
            }
        });
    }

    /**
     * Takes a loaded file off the map, out of both lists and out of the dialog, and deletes its
     * rows. Unlike deleteGpx it leaves the file on disk. It does nothing if the File was never
     * accepted into the File list.
     */
    public void unloadGpx(File file) {
        runInGPXThread(() -> {
            if (!destroyed) {
                if (!getGpxFiles().isEmpty()) {
                    if (getGpxFiles().contains(file)) {
                        removeFileFromDb(file.getPath());
                        getGpxFiles().remove(file);
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile parsedGpx : getParsedGPXs()) {
                                // Parsed files store the absolute path, so the comparison uses
                                // file.getAbsolutePath().
                                if (parsedGpx.getFilePath().equals(file.getAbsolutePath())) {
                                    parsedGpx.removeFromMap(true);
                                    // The index is read before removal so that the adapter drops
                                    // the same row.
                                    int position = getParsedGPXs().indexOf(parsedGpx);
                                    getParsedGPXs().remove(parsedGpx);
                                    if (getGpxBoxDialog().isGpxBoxRootGenerated()) {
                                        getGpxBoxDialog().getGpxBoxRoot().removeItemFromAdapter(position);
                                    }
                                    if (getGpxBoxDialog().isGpxBoxRouteVisible()) {
                                        getGpxBoxDialog().getGpxBoxRoutes().notifyDataChange();
                                    }
                                    // Stops after the first match, which also ends the for-each
                                    // before it can continue over a list it has just modified and
                                    // throw ConcurrentModificationException.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads a file or reloads it. If it is already loaded, the old copy is taken off the map and
     * out of both lists first, and only then is the file parsed again on the background pool.
     */
    public void loadGpx(File file, GpxFile.gpxType type, boolean centerToBounding, boolean importOnTop) {
        runInGPXThread(() -> {
            if (!destroyed) {
                if (!getGpxFiles().isEmpty()) {
                    if (getGpxFiles().contains(file)) {
                        if (type == GpxFile.gpxType.userFile) {
                            // The synchronous delete ensures the reparse below sees no row, so the
                            // reload inserts a fresh row with default title, visibility and sort
                            // order 0. For a type other than these three the row stays and is
                            // reused.
                            removeFileFromDbNow(file.getPath());
                        } else if (type == GpxFile.gpxType.recording) {
                            removeFileFromDbNow(file.getPath());
                        } else if (type == GpxFile.gpxType.group_gpx) {
                            removeFileFromDbNow(file.getPath());
                        }
                        getGpxFiles().remove(file);
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile parsedGpx : getParsedGPXs()) {
                                if (parsedGpx.getFilePath().equals(file.getAbsolutePath())) {
                                    parsedGpx.removeFromMap(true);
                                    int position = getParsedGPXs().indexOf(parsedGpx);
                                    getParsedGPXs().remove(parsedGpx);
                                    if (getGpxBoxDialog().isGpxBoxRootGenerated()) {
                                        getGpxBoxDialog().getGpxBoxRoot().removeItemFromAdapter(position);
                                    }
                                    if (getGpxBoxDialog().isGpxBoxRouteVisible()) {
                                        getGpxBoxDialog().getGpxBoxRoutes().notifyDataChange();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // First attempt: retryOnEmpty is false, so the stream goes to the parser without
                // cleaning.
                mapInstance.runInBackgroundSlowMulti(() -> loadGpxRTC(file, type, centerToBounding, false, importOnTop));
            }
        });
    }

    /**
     * Opens the file with a decoder chosen by type and parses it. A null result, which also covers
     * a swallowed exception, sends a non-group file through one retry that cleans each line, while
     * group files and second attempts show an error dialog. On success the file is checked against
     * the size limits, its database row is found or inserted, and the data goes to GpxConverter.
     * Any Throwable escaping all of this is rethrown unchecked.
     */
    private void loadGpxRTC(File file, GpxFile.gpxType type, boolean centerToBounding, boolean retryOnEmpty, boolean importOnTop) {
        try {
            InputStream fis;
            GpxParser parser = new GpxParser();
            Gpx parsedGpx = null;
            try {
                // Checked before opening. For group_gpx the result is not used, because the group
                // branch comes first in both chains below.
                boolean isEncrypted = GpxCrypt.isEncryptedGpx(file.getAbsolutePath());

                // API 26 and up use java.util.Base64 and Files.newInputStream; older versions use
                // Android's Base64InputStream and FileInputStream. The same three cases apply in
                // both: Base64 for group files, decryption for encrypted files, plain bytes
                // otherwise.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (type == GpxFile.gpxType.group_gpx) {
                        // The basic java.util decoder rejects characters outside the Base64
                        // alphabet, including line breaks. That failure appears while the parser
                        // reads, lands in the catch below and leaves parsedGpx null.
                        fis = new DataInputStream(new BufferedInputStream(Base64.getDecoder().wrap(Files.newInputStream(file.toPath()))));
                    } else if (isEncrypted) {
                        fis = new DataInputStream(new BufferedInputStream(GpxCrypt.decryptingStream(Files.newInputStream(file.toPath()))));
                    } else {
                        fis = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())));
                    }
                } else {
                    if (type == GpxFile.gpxType.group_gpx) {
                        fis = new DataInputStream(new BufferedInputStream(new Base64InputStream(new FileInputStream(file), android.util.Base64.NO_WRAP)));
                    } else if (isEncrypted) {
                        fis = new DataInputStream(new BufferedInputStream(GpxCrypt.decryptingStream(new FileInputStream(file))));
                    } else {
                        fis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                    }
                }

                // The retry path reads the whole file into memory as text, cleans each line with
                // GpxUtils.cleanString, rejoins the lines and parses the result from a byte array.
                if (retryOnEmpty) {
                    // Second attempt: clean every line before handing the content to the parser
                    String newlineSplitter = System.lineSeparator();

                    // InputStreamReader with no charset uses the platform default. Each line is
                    // then turned back into bytes with the default charset and decoded as UTF-8
                    // before it is cleaned.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    try {
                        String line;
                        StringBuilder stringBuilder = new StringBuilder();
                        // The joiner goes through the same cleaning as the lines, so whatever
                        // cleanString strips from content is stripped from the separator too.
                        newlineSplitter = GpxUtils.cleanString(new String(newlineSplitter.getBytes(), StandardCharsets.UTF_8));
                        while ((line = reader.readLine()) != null) {
                            // Separators go only between lines. Lines a, b and c give a,
                            // separator, b, separator, c, with nothing after the last line.
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(newlineSplitter);
                            }
                            line = GpxUtils.cleanString(new String(line.getBytes(), StandardCharsets.UTF_8));
                            stringBuilder.append(line);
                        }
                        // getBytes with no charset uses the platform default, the same one the
                        // reader decoded with.
                        InputStream is = new ByteArrayInputStream(stringBuilder.toString().getBytes());
                        try {
                            parsedGpx = parser.parse(is);
                        } finally {
                            is.close();
                        }
                    } finally {
                        // Each close has its own try, so a failure in one cannot skip the other or
                        // replace an exception thrown by the parse.
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                        try {
                            fis.close();
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    try {
                        // The stream is closed in the finally block even when parse throws.
                        parsedGpx = parser.parse(fis);
                    } finally {
                        fis.close();
                    }
                }
            } catch (Exception ex) {
                // I/O, decoding and parse errors all end here. parsedGpx stays null, which sends
                // control to the retry or error branch below.
                Log.v("GroupGPX", "Exception: " + ex.getMessage());
            }

            if (parsedGpx != null) {

                // Checked before any database work, because the manager may have been destroyed
                // while the file was being parsed.
                if (!destroyed) {
                    // A linear scan for the row with this absolute path. A null result means this
                    // is the file's first load, or a reload whose row loadGpx has just deleted.
                    List<EntityLoadedGPX> dbList = mapInstance.getDatabase().daoEntityLoadedGPX().getAllGPX();
                    EntityLoadedGPX entityLoadedGPX = null;
                    if (dbList != null) {
                        if (!dbList.isEmpty()) {
                            for (EntityLoadedGPX entityLoaded : dbList) {
                                if (destroyed) {
                                    // Returns with the file neither added nor converted.
                                    return;
                                }
                                if (entityLoaded.getPath().equals(file.getAbsolutePath())) {
                                    entityLoadedGPX = entityLoaded;
                                    break;
                                }
                            }
                        }
                    }
                    // Files above these sizes are rejected and renamed to .error
                    if (parsedGpx.getWayPoints().size() > 10000 || parsedGpx.getTracks().size() > 1000 || parsedGpx.getRoutes().size() > 50) {
                        // Limits are strictly greater-than: 10000 waypoints passes and 10001 is
                        // rejected, as are 51 routes. Deleting the row right away keeps the next
                        // startup from loading the file again.
                        if (entityLoadedGPX != null) {
                            mapInstance.getDatabase().daoEntityLoadedGPX().deleteByPath(entityLoadedGPX.getPath());
                        }

                        // Appends to the full name, so track.gpx becomes track.gpx.error. A failed
                        // rename is only logged and the file keeps its name, though its row is
                        // already gone.
                        boolean result = file.renameTo(new File(file.getAbsolutePath() + ".error"));
                        if (!result) {
                            Log.v("DMD", "Error renaming to .error: " + file.getAbsolutePath());
                        }
                        // Paths containing ReroutedSection are rejected without a dialog; only the
                        // rename above happens.
                        if (!file.getAbsolutePath().contains("ReroutedSection")) {
                            // The dialog is built on the main thread. Any earlier load error
                            // dialog is closed first so that only one stays open and referenced.
                            mapInstance.getMainThreadHandler().post(() -> {
                                if (gpxLoadErrorDialog != null) {
                                    gpxLoadErrorDialog.close();
                                    gpxLoadErrorDialog = null;
                                }
                                dialogOutput okAction = string -> {
                                    if (gpxLoadErrorDialog != null) {
                                        gpxLoadErrorDialog.close();
                                        gpxLoadErrorDialog = null;
                                    }
                                };

                                gpxLoadErrorDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(okAction, mapInstance.getContext().getResources().getString(R.string.gpx_manager_load_error_title), mapInstance.getContext().getResources().getString(R.string.gpx_manager_load_error_message) + "\n" + file.getName(), mapInstance.getContext().getResources().getString(R.string.ok), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_circle_red), true);
                                if (type == GpxFile.gpxType.group_gpx) {
                                    // The group download flag is reset here only when the dialog
                                    // is shown.
                                    GroupGpxServer.DOWNLOADING_GROUP_FILE = false;
                                }

                            });
                        }
                    } else {
                        // The add is queued on the GPX thread, which owns the list, so it happens
                        // after tasks already waiting there. Meanwhile this background thread goes
                        // on without waiting.
                        runInGPXThread(() -> {
                            getGpxFiles().add(file);
                        });
                        if (entityLoadedGPX == null) {
                            // First load: a new row is built with defaults, shown, not reversed,
                            // without track waypoints and with sort order 0.
                            entityLoadedGPX = new EntityLoadedGPX(file.getAbsolutePath());
                            entityLoadedGPX.setShow(true);

                            // Takes the part after the last slash, trimmed, then strips the
                            // extensions. For example, /a/My Ride.gpxe becomes My Ride.gpxe and
                            // then My Ride. .gpxe is removed before .gpx, which would otherwise
                            // leave My Ridee. replace removes every occurrence, so a.gpx.b.gpx
                            // becomes a.b.
                            String title = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf('/') + 1).trim();
                            title = title.replace(".gpxe", "");

                            title = title.replace(".gpx", "");
                            title = title.replace(".GPX", "");
                            title = title.replace(".Gpx", "");

                            entityLoadedGPX.setTitle(title);

                            entityLoadedGPX.setReverted(false);
                            entityLoadedGPX.setTrackwpt(false);
                            entityLoadedGPX.setSortorder(0);

                            // True only for gpxType.userFile; every other type is stored as not
                            // user-owned.
                            entityLoadedGPX.setUserType(type == GpxFile.gpxType.userFile);

                            // Stored as the ordinal; loadAllFilesFromDB and deleteAllGroupGPX read
                            // it back with values()[...].
                            entityLoadedGPX.setFiletype(type.ordinal());

                            // The insert runs on this background thread, after parsing and the
                            // size check have passed.
                            mapInstance.getDatabase().daoEntityLoadedGPX().insert(entityLoadedGPX);
                        }
                        // Import on top gives this file order 0 and queues a shift of every loaded
                        // file by one, so existing orders 0, 1 and 2 become 1, 2 and 3. The shift
                        // is queued on the GPX thread and does not run inside this method.
                        if (importOnTop) {
                            entityLoadedGPX.setSortorder(0);
                            runInGPXThread(() -> {
                                if (!getParsedGPXs().isEmpty()) {
                                    for (GpxFile parsedGpxFile : getParsedGPXs()) {
                                        parsedGpxFile.setSortingOrder(parsedGpxFile.getSortingOrder() + 1);
                                    }
                                }
                            });
                        }
                        // Called on the background thread that parsed the file, with the row that
                        // was found or just inserted.
                        GpxConverter.convertGpxFile(mapInstance, entityLoadedGPX, parsedGpx, type, centerToBounding);
                        if (type == GpxFile.gpxType.group_gpx) {
                            // Success path for group files: the download flag is reset after
                            // conversion has been called.
                            GroupGpxServer.DOWNLOADING_GROUP_FILE = false;
                        }
                    }
                }
            } else {
                // Group files get no cleaning retry, and neither does a second attempt; both show
                // the dialog. For a plain file the first failure retries once, and only the second
                // failure reaches the dialog.
                if (retryOnEmpty || type == GpxFile.gpxType.group_gpx) {
                    mapInstance.getMainThreadHandler().post(() -> {
                        if (!file.getAbsolutePath().contains("ReroutedSection")) {
                            if (gpxLoadErrorDialog != null) {
                                gpxLoadErrorDialog.close();
                                gpxLoadErrorDialog = null;
                            }
                            dialogOutput okAction = string -> {
                                if (gpxLoadErrorDialog != null) {
                                    gpxLoadErrorDialog.close();
                                    gpxLoadErrorDialog = null;
                                }
                                // Unlike the size rejection, the rows are removed and the file
                                // renamed only when the dialog's action callback runs. Until then
                                // the file stays as it is on disk.
                                removeFileFromDb(file.getPath());
                                boolean result = file.renameTo(new File(file.getAbsolutePath() + ".error"));
                                if (!result) {
                                    Log.v("DMD", "Error renaming to .error: " + file.getAbsolutePath());
                                }
                            };

                            gpxLoadErrorDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(okAction, mapInstance.getContext().getResources().getString(R.string.gpx_manager_load_error_title), mapInstance.getContext().getResources().getString(R.string.gpx_manager_load_error_message) + "\n" + file.getName(), mapInstance.getContext().getResources().getString(R.string.ok), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_circle_red), true);
                            if (type == GpxFile.gpxType.group_gpx) {
                                GroupGpxServer.DOWNLOADING_GROUP_FILE = false;
                            }
                        }
                    });
                } else {
                    // The retry passes centerToBounding false, so a file that needed cleaning is
                    // never centered on. importOnTop is kept.
                    mapInstance.runInBackgroundSlowMulti(() -> loadGpxRTC(file, type, false, true, importOnTop));
                }
            }
        } catch (Throwable th) {
            // Rethrows the original Throwable unchanged and unwrapped, even a checked one, without
            // declaring it.
            throw sneakyThrow(th);
        }
    }

    /**
     * Matches by substring, so a.gpx also matches /x/ba.gpx and every match is deleted. deleteGpx
     * only queues its work, so the loop never changes the list it is iterating. With no match, a
     * file of that name in the Imported folder is deleted directly, and the result of that delete
     * is ignored.
     */
    public void deleteGpxByFileName(String fileName) {
        runInGPXThread(() -> {
            boolean found = false;
            for (GpxFile gpx : getParsedGPXs()) {
                if (gpx.getFilePath().contains(fileName)) {
                    deleteGpx(gpx);
                    found = true;
                }
            }
            if (!found) {
                File file = new File(mapInstance.getStorageDir() + "/User/GPX/Imported/" + fileName);
                Log.v("GroupInfo", "Going to try to delete: " + file.getAbsolutePath());
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Collects the group files first and then deletes them, and also removes the rows of group
     * files that were never parsed. Both steps rely on the stored filetype ordinal.
     */
    public void deleteAllGroupGPX() {
        runInGPXThread(() -> {
            List<GpxFile> filesToDelete = new ArrayList<>();
            for (GpxFile gpx : getParsedGPXs()) {
                if (gpx.getFileType() == GpxFile.gpxType.group_gpx) {
                    filesToDelete.add(gpx);
                }
            }
            for (GpxFile gpx : filesToDelete) {
                deleteGpx(gpx);
            }
            List<EntityLoadedGPX> dbList = mapInstance.getDatabase().daoEntityLoadedGPX().getAllGPX();
            if (dbList != null) {
                if (!dbList.isEmpty()) {
                    for (EntityLoadedGPX entityLoaded : dbList) {
                        if (GpxFile.gpxType.values()[entityLoaded.getFiletype()] == GpxFile.gpxType.group_gpx) {
                            mapInstance.getDatabase().daoEntityLoadedGPX().deleteByPath(entityLoaded.getPath());
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes a file completely. It is marked destroyed, its rows are removed asynchronously, and
     * it is taken off the map, out of both lists and out of the dialog, and its surface cache is
     * deleted. The file on disk is deleted only for user files and group files.
     */
    public void deleteGpx(GpxFile gpxFile) {
        runInGPXThread(() -> {
            if (gpxFile != null) {
                getAnalysisManager().resetLastValues();
                gpxFile.isDestroyed = true;
                removeFileFromDb(gpxFile.getFilePath());
                gpxFile.removeFromMap(true);

                getGpxFiles().removeIf(sourceGpx -> sourceGpx.getAbsolutePath().equals(gpxFile.getFilePath()));
                // indexOf gives -1 if the file is not in the list, and that value is still passed
                // to the adapter below.
                int position = getParsedGPXs().indexOf(gpxFile);
                getParsedGPXs().remove(gpxFile);
                if (getGpxBoxDialog().isGpxBoxRootGenerated()) {
                    getGpxBoxDialog().getGpxBoxRoot().removeItemFromAdapter(position);
                }
                SurfaceDataExtractor.deleteSurfaceCache(gpxFile.getFilePath());

                File file = new File(gpxFile.getFilePath());
                if (file.exists()) {
                    // Any other file type stays on disk and only stops being loaded.
                    if (gpxFile.getIsUserFile() || gpxFile.getFileType() == GpxFile.gpxType.group_gpx) {
                        if (!file.delete()) {
                            Log.v("DMD2", "Failed to delete: " + gpxFile.getFilePath());
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts only if the file is still loaded, so a file removed while this task waited in the queue
     * is left alone.
     */
    public void invertGpxState(GpxFile gpxFile, boolean value) {
        runInGPXThread(() -> {
            if (getParsedGPXs().contains(gpxFile)) {
                getAnalysisManager().resetLastValues();
                gpxFile.setReverted(value);
            }
        });
    }

    /**
     * Appends the file and tells the adapter about the new last row, then sorts and refreshes the
     * whole adapter, because the sort may move the file. For example, with orders 1 and 2 loaded,
     * a new file with order 0 is inserted at index 2 and ends at index 0.
     */
    public void addGeneratedGpx(GpxFile gpxFile) {
        runInGPXThread(() -> {
            getParsedGPXs().add(gpxFile);
            if (getGpxBoxDialog().isGpxBoxRootGenerated()) {
                getGpxBoxDialog().getGpxBoxRoot().addItemToAdapter(getParsedGPXs().indexOf(gpxFile));
            }
            getParsedGPXs().sort(Comparator.comparingInt(GpxFile::getSortingOrder));
            if (getGpxBoxDialog().isGpxBoxRootGenerated()) {
                getGpxBoxDialog().getGpxBoxRoot().dataChanged();
            }
        });
    }

    public void resetWaypointVisibilityOnZoom() {
        // Set on the caller's thread before the task runs, so a later
        // setWaypointsVisibilityOnZoomTracks(true) counts as no change.
        setWaypointsStateByZoom = true;
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                gpxFile.setWaypointVisibilityTracks(true, true);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Acts only if waypoints are shown, the hide-at-low-zoom setting is on and the value differs
     * from the last one applied. For calls with true, true, false after false, only the first true
     * and the false take effect.
     */
    public void setWaypointsVisibilityOnZoomTracks(boolean visible) {
        runInGPXThread(() -> {
            if (mapInstance.getPreferencesManagerMap().getShowWaypoints()) {
                if (mapInstance.getPreferencesManagerMap().getHideWaypointsLowZoom()) {
                    if (setWaypointsStateByZoom != visible) {
                        setWaypointsStateByZoom = visible;
                        if (getParsedGPXs() != null) {
                            if (!getParsedGPXs().isEmpty()) {
                                for (GpxFile gpxFile : getParsedGPXs()) {
                                    if (destroyed) {
                                        return;
                                    }
                                    gpxFile.setWaypointVisibilityTracks(visible, true);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The route twin of setWaypointsVisibilityOnZoomTracks, with its own flag, so tracks and
     * routes change independently.
     */
    public void setWaypointsVisibilityOnRoutes(boolean visible) {
        runInGPXThread(() -> {
            if (mapInstance.getPreferencesManagerMap().getShowWaypoints()) {
                if (mapInstance.getPreferencesManagerMap().getHideWaypointsLowZoom()) {
                    if (setWaypointsRouteStateByZoom != visible) {
                        setWaypointsRouteStateByZoom = visible;
                        if (getParsedGPXs() != null) {
                            if (!getParsedGPXs().isEmpty()) {
                                for (GpxFile gpxFile : getParsedGPXs()) {
                                    if (destroyed) {
                                        return;
                                    }
                                    gpxFile.setWaypointVisibilityRoutes(visible, true);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Only files whose state is on are changed, and the second argument is false here, where the
     * zoom-driven callers pass true.
     */
    public void setAllWaypointsVisibility(boolean visible) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (gpxFile.getState()) {
                                    gpxFile.setWaypointVisibilityTracks(visible, false);
                                }
                            }
                        }
                    }
                }
        );
    }

    public void setAllWaypointsTitleVisibility(boolean visible) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                if (gpxFile.getState()) {
                                    // Each file's title change goes to the slow pool, so it may
                                    // finish after this loop and alongside other GPX tasks.
                                    mapInstance.runInBackgroundSlowMulti(() -> gpxFile.setWaypointTitles(visible));
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Only files whose state is on are changed; hidden files keep their current track visibility.
     */
    public void setAllTracksVisibility(boolean visible) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                if (gpxFile.getState()) {
                                    gpxFile.setTracksVisibility(visible);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same rule as setAllTracksVisibility, applied to the track arrows.
     */
    public void setAllTracksArrowVisibility(boolean visible) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                if (gpxFile.getState()) {
                                    gpxFile.setTracksArrowVisibility(visible);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Debounces: each call cancels the pending update and posts a new one 500 ms later. Calls at
     * 0, 100 and 200 ms give a single update at about 700 ms, which then moves to the GPX thread.
     */
    public void setAllTrackWidth() {
        if (delayedWidth != null) {
            delayedWidth.removeCallbacksAndMessages(null);
        }
        delayedWidth = new Handler(Looper.getMainLooper());
        delayedWidth.postDelayed(() ->
                        runInGPXThread(this::setRunnableTrackWidth)
                , 500);
    }

    private void setRunnableTrackWidth() {
        if (getParsedGPXs() != null) {
            if (!getParsedGPXs().isEmpty()) {
                for (GpxFile gpxFile : getParsedGPXs()) {
                    if (destroyed) {
                        return;
                    }
                    // Each file's update is queued as a separate task behind this loop, so the
                    // list is walked first and the per-file work runs afterwards.
                    mapInstance.getGpxManager().runInGPXThread(gpxFile::setTracksWidth);
                }
            }
        }
    }

    /**
     * Same 500 ms debounce as setAllTrackWidth, for track transparency.
     */
    public void setAllTrackTransparency() {
        if (delayedTransparency != null) {
            delayedTransparency.removeCallbacksAndMessages(null);
        }
        delayedTransparency = new Handler(Looper.getMainLooper());
        delayedTransparency.postDelayed(() ->
                        runInGPXThread(this::setRunnableTrackTransparency)
                , 500);
    }

    private void setRunnableTrackTransparency() {
        if (getParsedGPXs() != null) {
            if (!getParsedGPXs().isEmpty())
                for (GpxFile gpxFile : getParsedGPXs()) {
                    if (destroyed) {
                        return;
                    }
                    mapInstance.getGpxManager().runInGPXThread(gpxFile::setTracksTransparency);
                }
        }
    }

    /**
     * Same 500 ms debounce, for arrow width.
     */
    public void setAllArrowWidth() {
        if (delayedArrowWidth != null) {
            delayedArrowWidth.removeCallbacksAndMessages(null);
        }
        delayedArrowWidth = new Handler(Looper.getMainLooper());
        delayedArrowWidth.postDelayed(() ->
                        runInGPXThread(this::setRunnableArrowWidth)
                , 500);
    }

    private void setRunnableArrowWidth() {
        if (getParsedGPXs() != null) {
            if (!getParsedGPXs().isEmpty()) {
                for (GpxFile gpxFile : getParsedGPXs()) {
                    if (destroyed) {
                        return;
                    }
                    mapInstance.getGpxManager().runInGPXThread(gpxFile::setArrowsWidth);
                }
            }
        }
    }

    /**
     * A 250 ms debounce. Unlike the others, the hop to the GPX thread happens inside
     * setRunnableRouteInstructionSize.
     */
    public void setAllRouteInstructionSize() {
        if (delayedRouteInstructionSize != null) {
            delayedRouteInstructionSize.removeCallbacksAndMessages(null);
        }
        delayedRouteInstructionSize = new Handler(Looper.getMainLooper());
        delayedRouteInstructionSize.postDelayed(this::setRunnableRouteInstructionSize, 250);
    }

    private void setRunnableRouteInstructionSize() {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                if (!gpxFile.getRoutes().isEmpty()) {
                                    for (GpxRoute gpxRoute : gpxFile.getRoutes()) {
                                        // Each route's resize runs on the slow pool, outside the
                                        // GPX thread.
                                        mapInstance.runInBackgroundSlowMulti(gpxRoute::changeWaypointSize);
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Instructions show only when both the file and the route are on. All others are hidden
     * whatever visible says.
     */
    public void setRouteInstructionIconState(boolean visible) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                if (!gpxFile.getRoutes().isEmpty()) {
                                    for (GpxRoute gpxRoute : gpxFile.getRoutes()) {
                                        if (gpxFile.getState() && gpxRoute.getState()) {
                                            gpxRoute.setInstructionsState(visible);
                                        } else {
                                            gpxRoute.setInstructionsState(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * The size is captured per call, so only the value from the last call within 500 ms is
     * applied.
     */
    public void setAllWaypointSize(float size) {
        if (delayedWaypointSize != null) {
            delayedWaypointSize.removeCallbacksAndMessages(null);
        }
        delayedWaypointSize = new Handler(Looper.getMainLooper());
        delayedWaypointSize.postDelayed(() -> setRunnableWaypointSize(size), 500);
    }

    private void setRunnableWaypointSize(float size) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                gpxFile.applyWaypointSize(size);
                            }
                        }
                    }
                }
        );
    }

    public void setAllGpxState(boolean state) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                gpxFile.setState(state);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Sets the state of the given file whenever the list is not empty, without checking that the
     * file is in it.
     */
    public void setGpxState(GpxFile gpxFile, boolean state) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            gpxFile.setState(state);
                        }
                    }
                }
        );
    }

    /**
     * The four colour setters pass the colour to each loaded file. Which files actually change is
     * decided inside GpxFile.
     */
    public void setDefaultTrackColorOnNoColorFile(String color) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                gpxFile.setDefaultTrackColorOnNoColorFile(color);
                            }
                        }
                    }
                }
        );
    }

    public void setDefaultTrackColorOnAllNonUserSpecified(String color) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                gpxFile.setDefaultTrackColorOnAllNonUserSpecified(color);
                            }
                        }
                    }
                }
        );
    }

    public void setDefaultTrackColorOnAllUserSpecified(String color) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                gpxFile.setDefaultTrackColorOnAllUserSpecified(color);
                            }
                        }
                    }
                }
        );
    }

    public void setDefaultTrackColorOnAll(String color) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                gpxFile.setDefaultTrackColorOnAll(color);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Passes the POI state to every loaded file in list order.
     */
    public void setPOIState(boolean state) {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                gpxFile.setPOIState(state);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Each file's recheck is queued as its own task behind this loop.
     */
    public void recheckPOICats() {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                mapInstance.getGpxManager().runInGPXThread(gpxFile::recheckPOICats);
                            }
                        }
                    }
                }
        );
    }

    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
        // Returning true consumes the tap, so other listeners on the layer do not see it.
        mapInstance.getGpxManager().onMarkerTap(item);
        return true;
    }

    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        // Returning false leaves long presses to other listeners.
        return false;
    }

    /**
     * Cancels a lookup that has not finished, so rapid taps tend to resolve only the last one. The
     * marker's index in a file's item list is used as the index into getWaypoints, so the two
     * lists must keep the same order. The details dialog opens on the main thread.
     */
    public void onMarkerTap(MarkerInterface item) {
        // runInGPXThread may have returned null, hence the null check before cancelling.
        if (onMarkerTap != null) {
            if (!onMarkerTap.isCancelled()) {
                if (!onMarkerTap.isDone()) {
                    onMarkerTap.cancel(false);
                }
            }
        }
        onMarkerTap = runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                if (gpxFile.getWaypointItemizedMarkers() != null) {
                                    if (gpxFile.getWaypointItemizedMarkers().getItemList() != null) {
                                        if (!gpxFile.getWaypointItemizedMarkers().getItemList().isEmpty()) {
                                            if (gpxFile.getWaypointItemizedMarkers().getItemList().contains(item)) {
                                                int id = gpxFile.getWaypointItemizedMarkers().getItemList().indexOf(item);
                                                if (id != -1) {
                                                    mapInstance.getMainThreadHandler().post(() -> {
                                                        getGpxBoxDialog().goToWaypointDetails(gpxFile, gpxFile.getWaypoints().get(id));
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Adds the route to the queue once, since contains blocks duplicates, then posts a dialog for
     * the current head, replacing any open one. When the map is not resumed nothing is shown and
     * the route waits until routeLoadError is called again.
     */
    public void routeLoadError(GpxRoute gpxRoute) {
        Log.v("RouteErrorCheck", "Adding Route Error: " + gpxRoute.getName());
        synchronized (this) {
            if (errorRoutes == null) {
                errorRoutes = new ArrayList<>();
            }
            if (!errorRoutes.contains(gpxRoute)) {
                errorRoutes.add(gpxRoute);
            }
        }
        mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance != null) {
                if (mapInstance.isResumed) {
                    if (mapInstance.VTMMapView != null) {
                        if (mapInstance.getContext() != null) {
                            GpxRoute headRoute;
                            synchronized (this) {
                                if (errorRoutes == null || errorRoutes.isEmpty()) {
                                    return;
                                }
                                // The head is read under the lock, and the dialog is built outside
                                // it.
                                headRoute = errorRoutes.get(0);
                            }
                            if (routeErrorDialog != null) {
                                routeErrorDialog.close();
                                routeErrorDialog = null;
                            }
                            dialogOutput okAction = string -> {
                                if (routeErrorDialog != null) {
                                    routeErrorDialog.close();
                                    routeErrorDialog = null;
                                }
                                // The pressed button is told apart by comparing the returned
                                // string with the details label; any other string counts as a
                                // dismissal.
                                if (string.equals(mapInstance.getContext().getResources().getString(R.string.gpx_manager_route_load_error_details))) {
                                    if (errorRoutes != null) {
                                        if (!errorRoutes.isEmpty()) {
                                            // Details opens the head route and clears the whole
                                            // queue, so the remaining errors are not reported.
                                            mapInstance.getGpxManager().getGpxBoxDialog().goToRouteDetails(headRoute.getGpxFile(), headRoute);
                                            mapInstance.getGpxManager().runInGPXThread(() -> {
                                                synchronized (this) {
                                                    errorRoutes.clear();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // Dismissed: drop the shown route and report the next one, if any
                                    mapInstance.getGpxManager().runInGPXThread(() -> {
                                        // Dismissal removes the head and reports the new head.
                                        // With a queue of A, B and C, OK on A leaves B and C and
                                        // shows B. The nested routeLoadError adds nothing, because
                                        // B is already queued.
                                        synchronized (this) {
                                            if (!errorRoutes.isEmpty()) {
                                                errorRoutes.remove(0);
                                                if (!errorRoutes.isEmpty()) {
                                                    routeLoadError(errorRoutes.get(0));
                                                }
                                            }
                                        }
                                    });
                                }
                            };

                            // The message shows the GPX title and the route name, and the two
                            // buttons return OK or the details label to okAction.
                            routeErrorDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(okAction,
                                    mapInstance.getContext().getResources().getString(R.string.gpx_manager_route_load_error_title),
                                    mapInstance.getContext().getResources().getString(R.string.gpx_manager_route_load_error_message) + "\n GPX: " + headRoute.getGpxFile().getTitle() + " - Route: " + headRoute.getName()
                                    , mapInstance.getContext().getResources().getString(R.string.ok),
                                    mapInstance.getContext().getResources().getString(R.string.gpx_manager_route_load_error_details),
                                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_circle_red), true);


                        }
                    }
                }
            }
        });
    }

    /**
     * Takes every loaded file off the map and out of the File list, empties the parsed list and
     * the dialog, then reloads from the database. The File list is modified with removeIf while
     * the parsed list is iterated, so the loop is not disturbed. loadAllFilesFromDB queues a new
     * task, so the reload runs after this one.
     */
    public void reloadFiles() {
        runInGPXThread(() -> {
            for (GpxFile gpxFile : getParsedGPXs()) {
                if (destroyed) {
                    return;
                }
                getAnalysisManager().resetLastValues();
                gpxFile.removeFromMap(false);
                getGpxFiles().removeIf(sourceGpx -> sourceGpx.getAbsolutePath().equals(gpxFile.getFilePath()));
            }
            getParsedGPXs().clear();
            if (getGpxBoxDialog().isGpxBoxRootGenerated()) {
                getGpxBoxDialog().getGpxBoxRoot().clearedItems();
            }
            loadAllFilesFromDB();
        });
    }

    public void setAllTracksOrder() {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            if (Build.VERSION.SDK_INT < 35) {
                                // Walks from last to first, moving each file's tracks to the top,
                                // so the first file ends highest. For A, B and C the moves are C,
                                // B, A, and A ends on top.
                                for (int i = getParsedGPXs().size() - 1; i >= 0; i--) {
                                    if (destroyed) {
                                        return;
                                    }
                                    GpxFile gpxFile = getParsedGPXs().get(i);
                                    // The file is taken from the list when the task is queued,
                                    // not when the map source thread runs it.
                                    mapInstance.getSourceManager().runInMapSourceThread(gpxFile::moveTracksToTop);
                                }
                            } else {
                                // From SDK 35 on, the same loop goes over GpxUtils.reversed of the
                                // list instead of running an index backwards.
                                for (GpxFile gpxFile : GpxUtils.reversed(getParsedGPXs())) {
                                    if (destroyed) {
                                        return;
                                    }
                                    mapInstance.getSourceManager().runInMapSourceThread(gpxFile::moveTracksToTop);
                                }
                            }
                            // Queued after the moves on the map source thread. Every branch,
                            // including an empty list, still requests setLayersOrder2.
                            mapInstance.getSourceManager().runInMapSourceThread(() -> mapInstance.getSourceManager().setLayersOrder2());
                        } else {
                            mapInstance.getSourceManager().runInMapSourceThread(() -> mapInstance.getSourceManager().setLayersOrder2());
                        }
                    } else {
                        mapInstance.getSourceManager().runInMapSourceThread(() -> mapInstance.getSourceManager().setLayersOrder2());
                    }
                }
        );
    }

    /**
     * Moves waypoints to the top for visible files only, in list order, then queues
     * setLayersOrder3. Empty lists still get the reorder.
     */
    public void setAllWayPointsOrder() {
        runInGPXThread(() -> {
                    if (getParsedGPXs() != null) {
                        if (!getParsedGPXs().isEmpty()) {
                            for (GpxFile gpxFile : getParsedGPXs()) {
                                if (destroyed) {
                                    return;
                                }
                                if (gpxFile.getState()) {
                                    mapInstance.getSourceManager().runInMapSourceThread(gpxFile::moveWaypointsToTop);
                                }
                            }
                            mapInstance.getSourceManager().runInMapSourceThread(() -> mapInstance.getSourceManager().setLayersOrder3());

                        } else {
                            mapInstance.getSourceManager().runInMapSourceThread(() -> mapInstance.getSourceManager().setLayersOrder3());
                        }
                    } else {
                        mapInstance.getSourceManager().runInMapSourceThread(() -> mapInstance.getSourceManager().setLayersOrder3());
                    }
                }
        );
    }

    /**
     * Renumbers the files 0 to n-1 in their current order, swaps the moved file with its
     * neighbour, re-sorts, refreshes the dialog and reorders every file's layers. Moving index 2
     * up in A, B, C sets B to 2 and C to 1, giving A, C, B. Moving index 0 down gives B, A, C.
     */
    public void reIndexOrder(int track, boolean down) {
        runInGPXThread(() -> {
            if (!getParsedGPXs().isEmpty()) {
                int order = 0;
                for (GpxFile gpxFile : getParsedGPXs()) {
                    if (destroyed) {
                        return;
                    }
                    gpxFile.setSortingOrder(order);
                    order++;
                }
                // Swap the sorting order of the moved file with its neighbour
                if (!down) {
                    // Moving up from index 0, or from an index beyond the list, changes nothing
                    // beyond the renumbering.
                    if (track > 0) {
                        if (getParsedGPXs().size() > track) {
                            if (getParsedGPXs().get(track - 1) != null) {
                                getParsedGPXs().get(track - 1).setSortingOrder(getParsedGPXs().get(track - 1).getSortingOrder() + 1);
                                getParsedGPXs().get(track).setSortingOrder(getParsedGPXs().get(track).getSortingOrder() - 1);
                            }
                        }
                    }
                } else {
                    // Moving down from the last index fails this bound, so again only the
                    // renumbering applies.
                    if (getParsedGPXs().size() > track + 1) {
                        if (getParsedGPXs().get(track + 1) != null) {
                            getParsedGPXs().get(track + 1).setSortingOrder(getParsedGPXs().get(track + 1).getSortingOrder() - 1);
                            getParsedGPXs().get(track).setSortingOrder(getParsedGPXs().get(track).getSortingOrder() + 1);
                        }
                    }
                }
                getParsedGPXs().sort(Comparator.comparingInt(GpxFile::getSortingOrder));
                if (getGpxBoxDialog().isGpxBoxRootGenerated()) {
                    getGpxBoxDialog().getGpxBoxRoot().dataChanged();
                }
                for (GpxFile gpxFile : getParsedGPXs()) {
                    if (destroyed) {
                        return;
                    }
                    gpxFile.reorderTracks();
                    gpxFile.reorderRoutes();
                    gpxFile.reorderWaypointTrack();
                    gpxFile.reorderWaypoints();
                }
                // Called directly on the GPX thread after every file's layers have been reordered.
                mapInstance.getSourceManager().setLayersOrder();
            }
        });

    }

    /**
     * Never returns null, even when the database query in startupLocationsOnMap has returned null.
     */
    public List<EntityLocations> getLocationsOnMap() {
        if (locationsOnMap == null) {
            locationsOnMap = new ArrayList<>();
        }
        return locationsOnMap;
    }

    public void startupLocationsOnMap() {
        runInGPXThread(() -> {
            // Replaces the whole list with the locations stored with lines on, and draws lines
            // only if there are any.
            locationsOnMap = mapInstance.getDatabase().daoEntityLocations().getAllLocationsWithLinesOn();
            if (locationsOnMap != null) {
                if (!locationsOnMap.isEmpty()) {
                    updateLinesOnMap();
                }
            }
        });
    }

    /**
     * Does nothing if a location with the same id is already listed. Otherwise it appends the
     * location and redraws every line. An empty list takes the same path, just without the scan.
     */
    public void addLocationLineOnMap(EntityLocations entityLocations) {
        runInGPXThread(() -> {
            if (!getLocationsOnMap().isEmpty()) {
                for (EntityLocations locations : getLocationsOnMap()) {
                    if (destroyed) {
                        return;
                    }
                    if (locations.getId() == entityLocations.getId()) {
                        return;
                    }
                }
                getLocationsOnMap().add(entityLocations);
                updateLinesOnMap();

            } else {
                getLocationsOnMap().add(entityLocations);
                updateLinesOnMap();
            }
        });
    }

    /**
     * Removes by id, not by object identity, and redraws only when a match was found.
     */
    public void removeLocationLineOnMap(EntityLocations entityLocations) {
        runInGPXThread(() -> {
            if (!getLocationsOnMap().isEmpty()) {
                EntityLocations remove = null;
                for (EntityLocations locations : getLocationsOnMap()) {
                    if (destroyed) {
                        return;
                    }
                    if (locations.getId() == entityLocations.getId()) {
                        remove = locations;
                        break;
                    }
                }
                if (remove != null) {
                    getLocationsOnMap().remove(remove);
                    updateLinesOnMap();
                }
            }
        });
    }

    /**
     * Clears each layer's path and removes the layer, then empties the list. A return on destroyed
     * leaves the lists only partly cleared.
     */
    private void clearLines() {
        if (linesToLocationPath != null) {
            for (PathLayer pathLayer : linesToLocationPath) {
                if (destroyed) {
                    return;
                }
                pathLayer.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayer);
            }
            linesToLocationPath.clear();
        }
        if (linesToLocationPathBackground != null) {
            for (PathLayer pathLayer : linesToLocationPathBackground) {
                if (destroyed) {
                    return;
                }
                pathLayer.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayer);
            }
            linesToLocationPathBackground.clear();
        }

        if (arrowsToLocationTrackPath != null) {
            for (PathLayer pathLayer : arrowsToLocationTrackPath) {
                if (destroyed) {
                    return;
                }
                pathLayer.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayer);
            }
            arrowsToLocationTrackPath.clear();
        }
    }

    /**
     * Rebuilds every line from scratch. After clearing, each location gets a black background
     * line, a coloured line and a labelled arrow. Without a current position, only the clearing
     * happens.
     */
    public void updateLinesOnMap() {
        runInGPXThread(() -> {
            if (!destroyed) {
                clearLines();

                if ((mapInstance.location != null) && !getLocationsOnMap().isEmpty()) {
                    int colorCheck = 0;
                    for (EntityLocations locations : getLocationsOnMap()) {
                        if (destroyed) {
                            return;
                        }

                        // Cycle through six line colors
                        String color = "SpBlue";
                        if (colorCheck == 1) {
                            color = "SpBlue2";
                        } else if (colorCheck == 2) {
                            color = "SpBlue3";
                        } else if (colorCheck == 3) {
                            color = "SpBlue4";
                        } else if (colorCheck == 4) {
                            color = "SpBlue5";
                        } else if (colorCheck == 5) {
                            color = "SpBlue6";
                        }
                        colorCheck++;
                        if (colorCheck == 6) {
                            colorCheck = 0;
                        }

                        float draw = mapInstance.getPreferencesManagerMap().getTrackWidth() - 0.5f;
                        float draw2 = draw;
                        if (draw2 < 0.5) {
                            draw2 = 0.5f;
                        }

                        PathLayer downBack = new SafePathLayer(mapInstance.getMapView().map(), getAnalysisManager().getCurveStyle((float) (draw2 * 1.1), "Black", 1f, false)) {

                        };

                        PathLayer down = new SafePathLayer(mapInstance.getMapView().map(), getAnalysisManager().getCurveStyle((float) (draw2 * 0.8), color, 1f, true)) {

                        };

                        GeoPoint start = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                        GeoPoint end = new GeoPoint(locations.getLatitude(), locations.getLongitude());


                        // The bearing from the current position to the location goes to
                        // AnalysisManager.isLocationToRight when the arrow style is built.
                        float pointAngle = (float) start.bearingTo(end);

                        // Both altitudes are passed as 0.0, so the distance is taken without
                        // height. It is formatted in miles or metric according to the preference.
                        String dst = Conversions.distanceFromMetersToString(GpxUtils.Distance(start.getLatitude(), start.getLongitude(), 0.0, end.getLatitude(), end.getLongitude(), 0.0), mapInstance.getPreferencesManagerMap().getUseMiles(), true);

                        // The label is the title passed through GpxUtils.getSafeSubstring with 10,
                        // then a space and the distance text.
                        PathLayer arrow = new SafePathLayer(mapInstance.getMapView().map(), getAnalysisManager().getLineArrowStyle(GpxUtils.getSafeSubstring(locations.getTitle(), 10) + " " + dst, 20, AnalysisManager.isLocationToRight(pointAngle, mapInstance.location))
                        ) {
                        };

                        // Added as background, then line, then arrow, the same order in which the
                        // lists keep them.
                        mapInstance.getSourceManager().addLayerNoReorder(downBack);
                        mapInstance.getSourceManager().addLayerNoReorder(down);
                        mapInstance.getSourceManager().addLayerNoReorder(arrow);

                        List<GeoPoint> points = new ArrayList<>();
                        points.add(start);
                        points.add(end);

                        // Two points, so each layer draws one straight segment from the current
                        // position to the location. The points are set after the layers have been
                        // added.
                        downBack.setPoints(points);
                        down.setPoints(points);
                        arrow.setPoints(points);
                        if (linesToLocationPath == null) {
                            linesToLocationPath = new ArrayList<>();
                        }
                        if (linesToLocationPathBackground == null) {
                            linesToLocationPathBackground = new ArrayList<>();
                        }
                        if (arrowsToLocationTrackPath == null) {
                            arrowsToLocationTrackPath = new ArrayList<>();
                        }

                        // Kept so that the next clearLines call can remove these layers.
                        linesToLocationPathBackground.add(downBack);
                        linesToLocationPath.add(down);
                        arrowsToLocationTrackPath.add(arrow);
                    }
                }
            }
        });
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler asks for no declaration.
     * The cast is erased and has no effect at run time, so the original Throwable is thrown as it
     * is. The RuntimeException return type exists only so callers can write throw in front of the
     * call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
