/*
 * Plans and tracks routes on the map. It first checks for a GPS fix and, if navigation is running,
 * asks the user to confirm cancelling it. It then opens the calculation dialog and queues a
 * PendingCalculation built from the current location and the chosen destination. Calculated route
 * files sit in one storage subdirectory: cancelling, arriving and finishing each clear the
 * navigation flag and delete them, and shareAsGpx sends one of them out. Style changes are
 * debounced on the main looper for 500 ms, then handed to RouteProgress's executor to run
 * RouteCalculatorMapManager work. onDestroy sets a volatile flag that turns the four debounced
 * setters into no-ops, then tears everything down.
 */
package com.renvaren.dmd2launcher.Map.Router;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.Router.dialogs.CalcDialogRoot;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

public class RouteCalculator {

    /**
     * Supplies the executor that map-manager updates are handed to, and tracks calculation state
     * through stop, start, cancel and trackReady calls.
     */
    private final RouteProgress routeProgress;
    private final RouteCalculatorMapManager mapManager;
    private final MapInstance mapInstance;
    /**
     * Set once by onDestroy and never reset; being volatile, the write is visible to whichever
     * thread later calls one of the debounced setters.
     */
    private volatile boolean destroyed = false;

    /**
     * Created lazily by getPendingCalculations; onDestroy clears and nulls it, so a later
     * getPendingCalculations call starts a fresh empty list.
     */
    private List<PendingCalculation> pendingCalculations;
    /**
     * Built from the storage directory on first use, then returned unchanged; the same applies to
     * routeBaseDir below.
     */
    private String profilesPath = null;
    private String routeBaseDir = null;
    /**
     * Read through getNavState by StartCalculationDialog to decide whether the user must confirm
     * before a new calculation replaces the current route.
     */
    private boolean navigationActive = false;

    /**
     * Kept so a repeated StartCalculationDialog call, the user's answer or onDestroy can close the
     * open confirmation dialog.
     */
    private DMDDialog cancelNavDialog = null;
    public RouteCalculatorMapManager getMapManager() {
        return mapManager;
    }

    /**
     * Each style setting has its own handler, so a new request cancels only that setting's pending
     * update and leaves the others scheduled.
     */
    private Handler delayedWidth = null;
    private Handler delayedTransparency = null;
    private Handler delayedArrowSize = null;
    private Handler delayedWaypointSize = null;

    /**
     * Created lazily by StartCalculationDialogPostCheck and reused; InitiateCalculationFromDialog
     * sets it to null, so the next request builds a new dialog.
     */
    public CalcDialogRoot routeCalculatorDialog;

    /**
     * The null token makes removeCallbacksAndMessages drop every queued callback and message on
     * that handler; a null handler is ignored.
     */
    private static void clearHandler(Handler h) {
        if (h != null) {
            try { h.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
        }
    }

    // Tries every known close-style method on the dialog object, ignoring the ones it lacks
    private static void safeClose(Object d) {
        // getMethod finds only public no-argument methods. A name that is missing or throws is
        // caught, and the loop goes on, so an object exposing several of these names has each of
        // them invoked in turn.
        if (d == null) return;
        try {
            Class<?> c = d.getClass();
            String[] methods = new String[]{"close", "closeDialog", "closeBox", "destroy", "dismiss"};
            for (String m : methods) {
                try {
                    c.getMethod(m).invoke(d);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The map manager is given the instance's main-thread handler at construction; routeProgress
     * and mapManager are final, so neither is replaced for the life of this object.
     */
    public RouteCalculator(MapInstance instance){
        mapInstance = instance;
        routeProgress = new RouteProgress(instance);
        mapManager = new RouteCalculatorMapManager(mapInstance, mapInstance.getMainThreadHandler());
    }

    /**
     * Read from the source manager on every call rather than cached, so it follows any change to
     * the routing source.
     */
    private String getSegmentPath(){
        return mapInstance.getSourceManager().getMapRoutingPath();
    }

    public File getSegmentFilePath(){
        return new File(getSegmentPath());
    }

    /**
     * The returned path ends with a slash, so callers append a file name directly, as copyProfiles
     * and copyLookUps do.
     */
    public String getProfilesPath(){
        if (profilesPath == null) {
            profilesPath = mapInstance.getStorageDir() + "/Router/Profiles/";
        }
        return profilesPath;
    }

    public String getCalculatedDirPath(){
        if (routeBaseDir == null) {
            routeBaseDir = mapInstance.getStorageDir() + "/Router/Calculated/";
        }
        return routeBaseDir;
    }

    /**
     * Rewrites each bundled routing profile from the app assets into the profiles directory,
     * deleting any existing file first so the asset version always replaces it.
     */
    public void copyProfiles() {

        File file = new File(getProfilesPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        // Each name is opened with getAssets().open(s), so it must match an asset file name
        // exactly; a name with no matching asset throws and that entry is skipped.
        String[] profs = {
                "match-any.brf",
                "offroad-easy.brf",
                "offroad-hard.brf",
                "offroad-medium.brf",
                "road-fast-all.brf",
                "road-fast-avoid--motorways.brf",
                "road-fast-avoid--tolls--motorways.brf",
                "road-fast-avoid--tolls.brf",
                "road-fun-all.brf",
                "road-fun-avoid--motorways.brf",
                "road-fun-avoid--tolls--motorways.brf",
                "road-fun-avoid--tolls.brf"
        };

        for (String s : profs) {
            String dest = getProfilesPath() + s;
            File fileMap = new File(dest);
            if (fileMap.exists()) {
                fileMap.delete();
            }

            // try-with-resources closes both streams even when a read or write throws, so a failed
            // profile does not leave an open file handle.
            try (InputStream in = mapInstance.getContext().getAssets().open(s);
                 OutputStream out = new FileOutputStream(dest)) {

                // Only the bytes actually read are written, because the last chunk is usually
                // partial: a 10000-byte asset reads 4096, 4096 and 1808 bytes, then -1.
                byte[] buffer = new byte[4096];
                int read;

                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.flush();

            } catch (Exception e) {
                // a profile that fails to copy is skipped
            }
        }
    }

    /**
     * Same delete-then-copy as copyProfiles but for the single lookups.dat asset; unlike profile
     * failures, a failure here is logged under the DMD2 tag.
     */
    public void copyLookUps() {
        File file = new File(getProfilesPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        String dest = getProfilesPath() + "lookups.dat";
        File fileMap = new File(dest);
        if (fileMap.exists()) {
            fileMap.delete();
        }

        try (InputStream in = mapInstance.getContext().getAssets().open("lookups.dat");
             OutputStream out = new FileOutputStream(dest)) {

            byte[] buffer = new byte[4096];
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

        } catch (Exception e) {
            Log.v("DMD2", "Error Copy lookup File " + e.getMessage());
        }
    }

    public boolean getNavState(){
        return navigationActive;
    }

    public void setNavigationActive(boolean state){
        navigationActive = state;
    }

    public void StopRouteProgress(){
        routeProgress.stopCalculation();
    }

    public void ResumeCalculation(){
        routeProgress.startCalculations();
    }

    public RouteProgress getRouteProgress() {
        return routeProgress;
    }

    /**
     * Chosen in the calculation dialog and carried into PendingCalculation together with the toll,
     * motorway and off-road options.
     */
    public enum CalcProfile {
        road_fast,
        road_fun,
        off_road,
    }

    /**
     * Entry point for planning a route to geoPoint. Any earlier confirmation dialog is closed
     * first, so at most one is open at a time.
     */
    public void StartCalculationDialog(GeoPoint geoPoint){
        if (cancelNavDialog != null){
            cancelNavDialog.close();
            cancelNavDialog = null;
        }

        // A missing location, or a latitude or longitude exactly equal to 0, is treated as having
        // no fix: a long toast is shown and nothing else happens.
        if (mapInstance.location == null ||
                mapInstance.location.getLatitude() == 0 ||
                mapInstance.location.getLongitude() == 0){
            Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_route_planner_no_gps_fix),Toast.LENGTH_LONG).show();
            return;
        }

        // While navigating, the user must confirm. The dialog is closed on either answer, and only
        // the yes answer continues to the calculation dialog.
        if (getNavState()){
            dialogOutput interaction = answer -> {
                if (cancelNavDialog != null){
                    cancelNavDialog.close();
                    cancelNavDialog = null;
                }
                // The answer is compared with the localized yes string, so it carries the button's
                // label text rather than a code.
                if (answer.equals(mapInstance.getContext().getString(R.string.yes))) {
                    StartCalculationDialogPostCheck(geoPoint);
                }
            };

            cancelNavDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(interaction,
                    mapInstance.getContext().getResources().getString(R.string.map_route_planner_cancel_active_dialog_title),
                    mapInstance.getContext().getResources().getString(R.string.map_route_planner_cancel_active_dialog_message),
                    mapInstance.getContext().getResources().getString(R.string.yes),
                    mapInstance.getContext().getResources().getString(R.string.no),
                    AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_navigation_icon),
                    true);
        }else{
            StartCalculationDialogPostCheck(geoPoint);
        }
    }

    /**
     * Clears the navigation flag and the drawn route before showing the dialog, so the old route
     * is not left on the map behind the new request.
     */
    private void StartCalculationDialogPostCheck(GeoPoint geoPoint){
        setNavigationActive(false);
        mapManager.clearMapElements();
        if (routeCalculatorDialog == null){
            routeCalculatorDialog =  new CalcDialogRoot(mapInstance,mapInstance.getDialogsContainer());
        }
        routeCalculatorDialog.show(geoPoint);
    }

    /**
     * False when no dialog has been created yet, including right after
     * InitiateCalculationFromDialog has dropped it.
     */
    public boolean isDialogVisible(){
        if (routeCalculatorDialog == null) return false;
        return routeCalculatorDialog.isVisible();
    }

    public List<PendingCalculation> getPendingCalculations() {
        if (pendingCalculations == null){
            pendingCalculations = new ArrayList<>();
        }
        return pendingCalculations;
    }

    /**
     * Turns the dialog result into a two-point request, with the current location as start and
     * finalPt as end, after showing the calculating indicator at 0. It reads mapInstance.location
     * directly, so the location must be non-null, as StartCalculationDialog checks before the
     * dialog opens.
     */
    public void InitiateCalculationFromDialog(CalcProfile profile,boolean aTolls,boolean aMotorways,int offRoad,GeoPoint finalPt,boolean showResult){
        mapInstance.getUiManager().showCalculatingRoute(0);
        routeCalculatorDialog = null;
        List<GeoPoint> gps = new ArrayList<>();
        gps.add(new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude()));
        gps.add(finalPt);
        // The request is only appended to the shared list here; nothing in this method starts the
        // calculation itself.
        PendingCalculation pendingCalculation = new PendingCalculation(profile,aTolls,aMotorways,offRoad,gps,showResult);
        getPendingCalculations().add(pendingCalculation);
    }

    /**
     * Runs on a background worker. If the calculated directory holds at least one file,
     * routeProgress is told through trackReady(false); a missing directory makes listFiles return
     * null, and that case and an empty directory do nothing.
     */
    public void checkResumeCalculator(){
        mapInstance.runInBackgroundSlowMulti(() -> {
            String pa = getCalculatedDirPath();
            File dir = new File(pa);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0){
                getRouteProgress().trackReady(false);
            }
        });
    }

    /**
     * Order matters: the flag is cleared and routeProgress cancelled before the files are deleted,
     * then the calculating indicator is hidden. Only direct entries of the directory are deleted,
     * and File.delete fails on a non-empty subdirectory.
     */
    public void CancelCalculation(){
        setNavigationActive(false);
        getRouteProgress().CancelCalculation();
        String pa = getCalculatedDirPath();
        File dir = new File(pa);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        mapInstance.getUiManager().hideCalculatingRoute();
    }

    /**
     * Map cleanup is queued on the executor while the files are deleted synchronously on the
     * calling thread, and then the arrived text is shown as a toast. Unlike finishNavigation, this
     * method leaves the calculating indicator as it is.
     */
    public void arrivedDestination(){
        setNavigationActive(false);
        getRouteProgress().getExecutor().execute(()-> getMapManager().clearMapElements());
        String pa = getCalculatedDirPath();
        File dir = new File(pa);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
       Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_route_planner_instruction_arrived),Toast.LENGTH_LONG).show();
    }

    /**
     * Same teardown as arrivedDestination without the toast, and it also hides the calculating
     * indicator.
     */
    public void finishNavigation(){
        setNavigationActive(false);
        getRouteProgress().getExecutor().execute(()-> getMapManager().clearMapElements());
        String pa = getCalculatedDirPath();
        File dir = new File(pa);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        mapInstance.getUiManager().hideCalculatingRoute();
    }

    /**
     * Shares files[0] from the calculated directory and does nothing when the directory is missing
     * or empty. If the directory holds several files, which one is sent depends on listFiles
     * order, which File does not specify.
     */
    public void shareAsGpx(){
        String pa = getCalculatedDirPath();
        File dir = new File(pa);
        File[] files = dir.listFiles();
        if (files != null && files.length > 0){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared by the app; getUriForFile throws IllegalArgumentException for a file
            // outside that provider's configured paths.
            Uri intentUri = FileProvider.getUriForFile(mapInstance.getContext(),mapInstance.getContext().getPackageName()+".provider",files[0]);

            // The wildcard MIME type lets any app that accepts ACTION_SEND appear in the chooser.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, intentUri);

            Intent shareWithIntent = Intent.createChooser(shareIntent, mapInstance.getContext().getString(R.string.share_file_with));

            // Every activity that resolves the chooser intent is granted read and write access to
            // the content URI, so whichever target the user picks can open the file.
            List<ResolveInfo> resInfoList =
                    mapInstance.
                            getContext().
                            getPackageManager().
                            queryIntentActivities(shareWithIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mapInstance.getContext().grantUriPermission(packageName, intentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            mapInstance.getContext().startActivity(shareWithIntent);
        }
    }

    /**
     * Maps a routing instruction string to its icon. Matching uses String equals, so it is exact
     * and case-sensitive: "Take exit 9", "Left" or any unknown value falls to the default straight
     * icon, and null or empty becomes "default", which also lands there.
     */
    public static Drawable getDrawableInstruction(Context context, String instruction){
        if (instruction == null || instruction.isEmpty()){
            instruction = "default";
        }
        switch (instruction) {
            case "Take exit 1":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_exit_1);
            case "Take exit 2":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_exit_2);
            case "Take exit 3":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_exit_3);
            case "Take exit 4":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_exit_4);
            case "Take exit 5":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_exit_5);
            case "Take exit 6":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_exit_6);
            case "Take exit 7":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_exit_7);
            case "Take exit 8":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_exit_8);
            case "continue":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_continue);
            case "destination":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_destination);
            case "keep left":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_keep_left);
            case "keep right":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_keep_right);
            case "left":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_turn_left);
            case "right":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_turn_right);
            case "sharp left":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_turn_left_sharp);
            case "sharp right":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_turn_right_sharp);
            case "slight left":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_slight_turn_left);
            case "slight right":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_slight_turn_right);
            case "straight":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_straight);
            case "u-turn":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_u_turn);
            default:
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_straight);
        }
    }

    /**
     * Same table as getDrawableInstruction but returns the resource id, so both switches must be
     * kept in step when an instruction is added.
     */
    public static int getResourceInstruction(Context context, String instruction){
        if (instruction == null || instruction.isEmpty()){
            instruction = "default";
        }
        switch (instruction) {
            case "Take exit 1":
                return R.drawable.map_route_planner_exit_1;
            case "Take exit 2":
                return R.drawable.map_route_planner_exit_2;
            case "Take exit 3":
                return R.drawable.map_route_planner_exit_3;
            case "Take exit 4":
                return R.drawable.map_route_planner_exit_4;
            case "Take exit 5":
                return R.drawable.map_route_planner_exit_5;
            case "Take exit 6":
                return R.drawable.map_route_planner_exit_6;
            case "Take exit 7":
                return R.drawable.map_route_planner_exit_7;
            case "Take exit 8":
                return R.drawable.map_route_planner_exit_8;
            case "continue":
                return R.drawable.map_route_planner_continue;
            case "destination":
                return R.drawable.map_route_planner_destination;
            case "keep left":
                return R.drawable.map_route_planner_keep_left;
            case "keep right":
                return R.drawable.map_route_planner_keep_right;
            case "left":
                return R.drawable.map_route_planner_turn_left;
            case "right":
                return R.drawable.map_route_planner_turn_right;
            case "sharp left":
                return R.drawable.map_route_planner_turn_left_sharp;
            case "sharp right":
                return R.drawable.map_route_planner_turn_right_sharp;
            case "slight left":
                return R.drawable.map_route_planner_slight_turn_left;
            case "slight right":
                return R.drawable.map_route_planner_slight_turn_right;
            case "straight":
                return R.drawable.map_route_planner_straight;
            case "u-turn":
                return R.drawable.map_route_planner_u_turn;
            default:
                return R.drawable.map_route_planner_straight;
        }
    }

    /**
     * "destination" gets the arrived text; unknown values get the straight text.
     */
    public static String getIndicationText(Context context, String instruction){
        // Null or empty becomes "default", which matches no case and so yields the straight text.
        if (instruction == null || instruction.isEmpty()){
            instruction = "default";
        }
        switch (instruction) {
            case "Take exit 1":
                return context.getString(R.string.map_route_planner_instruction_take_exit_1);
            case "Take exit 2":
                return context.getString(R.string.map_route_planner_instruction_take_exit_2);
            case "Take exit 3":
                return context.getString(R.string.map_route_planner_instruction_take_exit_3);
            case "Take exit 4":
                return context.getString(R.string.map_route_planner_instruction_take_exit_4);
            case "Take exit 5":
                return context.getString(R.string.map_route_planner_instruction_take_exit_5);
            case "Take exit 6":
                return context.getString(R.string.map_route_planner_instruction_take_exit_6);
            case "Take exit 7":
                return context.getString(R.string.map_route_planner_instruction_take_exit_7);
            case "Take exit 8":
                return context.getString(R.string.map_route_planner_instruction_take_exit_8);
            // "continue" maps to the keep-same-road text rather than to a text of its own.
            case "continue":
                return context.getString(R.string.map_route_planner_instruction_keep_same_road);
            case "keep left":
                return context.getString(R.string.map_route_planner_instruction_keep_left);
            case "keep right":
                return context.getString(R.string.map_route_planner_instruction_keep_right);
            case "left":
                return context.getString(R.string.map_route_planner_instruction_turn_left);
            case "right":
                return context.getString(R.string.map_route_planner_instruction_turn_right);
            case "sharp left":
                return context.getString(R.string.map_route_planner_instruction_turn_left_sharp);
            case "sharp right":
                return context.getString(R.string.map_route_planner_instruction_turn_right_sharp);
            case "slight left":
                return context.getString(R.string.map_route_planner_instruction_turn_slight_left);
            case "slight right":
                return context.getString(R.string.map_route_planner_instruction_turn_slight_right);
            case "straight":
                return context.getString(R.string.map_route_planner_instruction_straight);
            case "u-turn":
                return context.getString(R.string.map_route_planner_instruction_uturn);
            case "destination":
                return context.getString(R.string.map_route_planner_instruction_arrived);
            default:
                return context.getString(R.string.map_route_planner_instruction_straight);
        }
    }

    /**
     * Debounces the update. Each call cancels the previous pending callback and schedules a new
     * one 500 ms later, so calls at 0, 200 and 400 ms give a single update at about 900 ms. That
     * update is then run on RouteProgress's executor.
     */
    public void setTrackLineWidth(){
        if (destroyed) return;
        if (delayedWidth != null){
            delayedWidth.removeCallbacksAndMessages(null);
        }
        // A new handler is created on each call; the previous one's callbacks were removed just
        // above, so no stale update fires.
        delayedWidth = new Handler(Looper.getMainLooper());

        delayedWidth.postDelayed(() ->
                        getRouteProgress().getExecutor().execute(getMapManager()::setTrackLineWidth),
                500);
    }

    /**
     * Uses its own handler, so a burst of opacity changes and a burst of width changes do not
     * cancel each other's pending update.
     */
    public void setTrackLineOpacity(){
        if (destroyed) return;
        if (delayedTransparency != null){
            delayedTransparency.removeCallbacksAndMessages(null);
        }
        delayedTransparency = new Handler(Looper.getMainLooper());

        delayedTransparency.postDelayed(() ->
                getRouteProgress().getExecutor().execute(getMapManager()::setTrackLineWidth),
                500);
    }

    /**
     * Same 500 ms debounce pattern as setTrackLineWidth, with its own handler for arrow size.
     */
    public void setTrackArrowSize(){
        if (destroyed) return;
        if (delayedArrowSize != null){
            delayedArrowSize.removeCallbacksAndMessages(null);
        }
        delayedArrowSize = new Handler(Looper.getMainLooper());

        delayedArrowSize.postDelayed(() ->
                getRouteProgress().getExecutor().execute(() -> getMapManager().setTrackArrowSize()),
                500);
    }

    /**
     * Same 500 ms debounce pattern, with its own handler for waypoint size.
     */
    public void setWaypointSize(){
        if (destroyed) return;
        if (delayedWaypointSize != null){
            delayedWaypointSize.removeCallbacksAndMessages(null);
        }
        delayedWaypointSize = new Handler(Looper.getMainLooper());

        delayedWaypointSize.postDelayed(() ->
                        getRouteProgress().getExecutor().execute(() -> getMapManager().setWaypointSize()),
                500);
    }

    /**
     * Not debounced and not checked against the destroyed flag: each call queues its update on the
     * executor at once.
     */
    public void setOnWaypointsZoomVisible(boolean visible){
        if (routeProgress != null){
            getRouteProgress().getExecutor().execute(()-> getMapManager().setOnWaypointsZoomVisible(visible));
        }
    }

    /**
     * Same direct executor hand-off as setOnWaypointsZoomVisible, for arrow visibility.
     */
    public void setOnArrowsZoomVisible(boolean visible){
        if (routeProgress != null){
            getRouteProgress().getExecutor().execute(()-> getMapManager().setOnArrowsZoomVisible(visible));
        }
    }

    /**
     * Tears down in order: the flag stops new debounced work, then pending handlers are cleared,
     * dialogs closed, routeProgress destroyed and its executor shut down, the queue dropped and
     * the map manager cleaned up. Most steps sit in their own try, so one failure does not skip
     * the rest; a second call returns at once.
     */
    public void onDestroy(){

        if (destroyed) return;
        destroyed = true;

        clearHandler(delayedWidth); delayedWidth = null;
        clearHandler(delayedTransparency); delayedTransparency = null;
        clearHandler(delayedArrowSize); delayedArrowSize = null;
        clearHandler(delayedWaypointSize); delayedWaypointSize = null;

        safeClose(cancelNavDialog); cancelNavDialog = null;
        safeClose(routeCalculatorDialog); routeCalculatorDialog = null;

        try { if (routeProgress != null) routeProgress.onDestroy(); } catch (Exception ignored) {}

        try {
            if (routeProgress != null && routeProgress.getExecutor() != null) {
                routeProgress.getExecutor().shutdown();
            }
        } catch (Exception ignored) {}

        try { if (pendingCalculations != null) pendingCalculations.clear(); } catch (Exception ignored) {}
        pendingCalculations = null;

        try {
            if (getMapManager() != null) {
                // Called directly on the calling thread rather than through the executor, which
                // was shut down just above.
                getMapManager().clearMapElements();
            }
            getMapManager().onDestroy();
        } catch (Exception ignored) {}
    }
}
