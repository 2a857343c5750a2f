/*
 * Coordinates route planning for a map instance. It gates the calculation dialog on a location fix
 * and on whether navigation is already active. It turns the dialog's choices into a
 * PendingCalculation added to a lazily created list, and on cancel, finish or arrival it clears
 * the navigation flag and deletes every file in the calculated-route directory. It owns a
 * RouteProgress, whose executor runs the RouteCalculatorMapManager updates. Track style setters
 * are debounced on the main looper for 500 ms before their update is handed to that executor.
 */
package com.renvaren.dmd2_map.Router;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.Router.dialogs.CalcDialogRoot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

public class RouteCalculator {
    /**
     * Both path fields stay null until their getter first builds and caches them.
     */
    private String profilesPath=null;
    private String routeBaseDir=null;
    private boolean navigationActive=false;
    /**
     * Holds the open confirmation dialog, if any. It is closed before a new one is opened, so at
     * most one is shown at a time.
     */
    private DMDDialog cancelNavDialog =null;
    /**
     * Each style setting has its own handler, so cancelling a pending width update leaves pending
     * arrow or waypoint updates untouched.
     */
    private Handler delayedWidth=null;
    private Handler delayedTransparency=null;
    private Handler delayedArrowSize=null;
    private Handler delayedWaypointSize=null;
    private final MapInstance mapInstance;
    private final RouteProgress routeProgress;
    /**
     * Read this only through getPendingCalculations, which creates the list on first use. The
     * field itself can still be null.
     */
    private List<PendingCalculation> PendingCalculation;
    private final RouteCalculatorMapManager mapManager;


   public RouteCalculatorMapManager getMapManager() {return mapManager;}
    public enum CalcProfile{
        road_fast,road_fun,off_road
    }

    public RouteCalculator(MapInstance mapInstance) {
        this.mapInstance=mapInstance;
        routeProgress=new RouteProgress(mapInstance);
        mapManager= new RouteCalculatorMapManager(mapInstance, mapInstance.getMainThreadHandler());
    }


    private String getSegmentPath() {
        return mapInstance.getSourceManager().getMapRoutingPath();
    }

    /**
     * Wraps the routing path reported by the source manager. The file is not checked to exist.
     */
    public File getSegmentFilePath() {
        return new File(getSegmentPath());
    }

    /**
     * The result is cached after the first call. For example, a storage dir of /data/app gives
     * /data/app/Router/Profiles/, and later changes to the storage dir are not picked up.
     */
    public String getProfilesPath() {
        if (profilesPath==null) {
            profilesPath=mapInstance.getStorageDir()+"/Router/Profiles/";
        }
        return profilesPath;
    }

    /**
     * Every teardown method in this class, as well as checkResumeCalculator and shareAsGpx, lists
     * this directory.
     */
    public String getCalculatedDirPath() {
        if (routeBaseDir==null) {
            routeBaseDir=mapInstance.getStorageDir()+"/Router/Calculated/";
        }
        return routeBaseDir;
    }

    public boolean getNavState() {
        return navigationActive;
    }
    public void setNavigationActive(boolean active) {navigationActive=active;}

    /**
     * Delegates to RouteProgress. ResumeCalculation restarts it through startCalculations.
     */
    public void StopRouteProgress() {
        routeProgress.stopCalculation();
    }

    public void ResumeCalculation() {
        routeProgress.startCalculations();
    }

    public RouteProgress getRouteProgress(){
       return routeProgress;
    }

    /**
     * First closes any leftover confirmation dialog. A location whose latitude or longitude is
     * exactly 0.0 counts as no fix and only shows a toast. If navigation is active, the user must
     * confirm cancelling it; otherwise the dialog opens directly.
     */
    public void StartCalculationDialog(GeoPoint location) {
        if (cancelNavDialog !=null) {
            cancelNavDialog.close();
            cancelNavDialog =null;
        }

        if (mapInstance.location != null && mapInstance.location.getLatitude() != 0.0 && mapInstance.location.getLongitude() != 0.0) {
            if (getNavState()) {
                // The dialog result is compared to the localized yes string. Any other result only
                // closes the dialog.
                dialogOutput handler = s -> {
                    if (cancelNavDialog!=null) {
                        cancelNavDialog.close();
                        cancelNavDialog=null;
                    }
                    if (s.equals(mapInstance.getContext().getString(R.string.yes))) {
                        StartCalculationDialogPostCheck(location);
                    }
                };
                cancelNavDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(handler,
                        mapInstance.getContext().getResources().getString(R.string.map_route_planner_cancel_active_dialog_title),
                        mapInstance.getContext().getResources().getString(R.string.map_route_planner_cancel_active_dialog_message),
                        mapInstance.getContext().getResources().getString(R.string.yes),
                        mapInstance.getContext().getResources().getString(R.string.no),
                        AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),true);

            } else {
                StartCalculationDialogPostCheck(location);
            }
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_route_planner_no_gps_fix), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Clears the navigation flag and the map elements before showing the dialog. The dialog is
     * created once and reused until InitiateCalculationFromDialog drops it.
     */
    private void StartCalculationDialogPostCheck(GeoPoint location) {
        navigationActive = false;
        mapManager.clearMapElements();
        if (routeCalculatorDialog == null) {
            routeCalculatorDialog = new CalcDialogRoot(mapInstance, mapInstance.getUiManager().getDialogsView());
        }
        routeCalculatorDialog.show(location);
    }

    public boolean isDialogVisible() {
        if (routeCalculatorDialog == null) return false;
        return routeCalculatorDialog.isVisible();
    }


    public List<PendingCalculation> getPendingCalculations() {
        if (PendingCalculation == null) {
            PendingCalculation = new ArrayList<>();
        }
        return PendingCalculation;
    }

    /**
     * Public, and set to null by InitiateCalculationFromDialog, so the next start builds a new
     * dialog.
     */
    public CalcDialogRoot routeCalculatorDialog = null;


    /**
     * Requires mapInstance.location to be non-null, since it is read without a check. Builds a
     * two-point list, the current location and then the destination, shows the calculating
     * indicator with 0, and appends the request. Nothing here starts the calculation.
     */
    public void InitiateCalculationFromDialog(CalcProfile calcProfile, boolean avoid_tolls, boolean avoid_motorways,
                                              int offroad_difficulty, GeoPoint destination_point,boolean previewResult){
        mapInstance.getUiManager().showCalculatingRoute(0);
        routeCalculatorDialog = null;
        List<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
        points.add(destination_point);
        getPendingCalculations().add(new PendingCalculation(calcProfile, avoid_tolls, avoid_motorways,
                offroad_difficulty, points,previewResult));
    }

    public void checkResumeCalculator() {
        // The directory check runs in the background. A missing directory makes listFiles return
        // null, which is skipped. Any existing file, whatever its kind, triggers
        // trackReady(false).
        mapInstance.runInBackgroundSlowMulti(() -> {
            String sdDir = getCalculatedDirPath();
            File dir = new File(sdDir);
            File[] filesArray = dir.listFiles();
            if (filesArray != null && filesArray.length > 0) {
                getRouteProgress().trackReady(false);
            }
        });
    }

    /**
     * Order: the flag goes off, RouteProgress is cancelled, the stored route files are deleted,
     * and the calculating indicator is hidden. Delete failures are ignored.
     */
    public void CancelCalculation() {
        navigationActive = false;
        getRouteProgress().CancelCalculation();
        String sdDir = getCalculatedDirPath();
        File[] filesArray = new File(sdDir).listFiles();
        if (filesArray != null) {
            for (File file : filesArray) {
                file.delete();
            }
        }
        mapInstance.getUiManager().hideCalculatingRoute();
    }

    /**
     * Map clearing is queued on the progress executor, while file deletion runs on the calling
     * thread. Unlike finishNavigation, this shows a toast and leaves the calculating indicator as
     * is.
     */
    public void arrivedDestination() {
        navigationActive = false;
        getRouteProgress().getExecutor().execute(mapManager::clearMapElements);
        String sdDir = getCalculatedDirPath();
        File[] filesArray = new File(sdDir).listFiles();
        if (filesArray != null) {
            for (File file : filesArray) {
                file.delete();
            }
        }

        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_route_planner_instruction_arrived),Toast.LENGTH_LONG).show();
    }

    /**
     * Same teardown as arrivedDestination, except it hides the calculating indicator instead of
     * showing a toast.
     */
    public void finishNavigation() {
        navigationActive = false;
        getRouteProgress().getExecutor().execute(mapManager::clearMapElements);
        String sdDir = getCalculatedDirPath();
        File[] filesArray = new File(sdDir).listFiles();
        if (filesArray != null) {
            for (File file : filesArray) {
                file.delete();
            }
        }

        mapInstance.getUiManager().hideCalculatingRoute();
    }

    /**
     * Shares only the first entry returned by listFiles, whose order File does not guarantee. Does
     * nothing when the directory is empty or missing.
     */
    public void shareAsGpx() {
        String sdDir = getCalculatedDirPath();
        File[] filesArray = new File(sdDir).listFiles();
        if (filesArray != null && filesArray.length > 0) {
            File gpxFile = filesArray[0];
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared in the manifest, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(mapInstance.getContext(),
                    mapInstance.getContext().getPackageName() + ".provider", gpxFile);
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent shareIntent = Intent.createChooser(sendIntent, mapInstance.getContext().getString(R.string.share_file_with));
            // Every activity that can handle the chooser intent is granted read and write access
            // to the URI.
            List<ResolveInfo> resInfoList = mapInstance.getContext().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mapInstance.getContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            mapInstance.getContext().startActivity(shareIntent);
        }
    }

    /**
     * Matching is exact and case-sensitive. Null or empty becomes "default", which matches no case
     * and falls through to the straight icon, as do unknown values such as "take exit 1" in
     * lowercase or "Take exit 9".
     */
    public static Drawable getDrawableInstruction(Context context, String instruction) {
        if (instruction==null || instruction.isEmpty()) {
            instruction="default";
        }
        switch (instruction) {
            case "u-turn":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_u_turn);
            case "slight left":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_slight_turn_left);
            case "sharp left":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_turn_left_sharp);
            case "destination":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_destination);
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
            case "sharp right":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_turn_right_sharp);
            case "left":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_turn_left);
            case "right":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_turn_right);
            case "slight right":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_slight_turn_right);
            case "keep left":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_keep_left);
            case "keep right":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_keep_right);
            case "straight":
                return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_straight);
        }
        return AppCompatResources.getDrawable(context, R.drawable.map_route_planner_straight);
    }

    /**
     * Uses the same keys as getDrawableInstruction, with the same fallback to the straight text.
     * "destination" returns the arrived text, and "continue" returns the keep-same-road text.
     */
    public static String getIndicationText(Context context, String instruction) {
        if (instruction==null || instruction.isEmpty()) {
            instruction="default";
        }
        switch (instruction) {
            case "u-turn":
                return context.getString(R.string.map_route_planner_instruction_uturn);
            case "slight left":
                return context.getString(R.string.map_route_planner_instruction_turn_slight_left);
            case "sharp left":
                return context.getString(R.string.map_route_planner_instruction_turn_left_sharp);
            case "destination":
                return context.getString(R.string.map_route_planner_instruction_arrived);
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
            case "continue":
                return context.getString(R.string.map_route_planner_instruction_keep_same_road);
            case "sharp right":
                return context.getString(R.string.map_route_planner_instruction_turn_right_sharp);
            case "keep left":
                return context.getString(R.string.map_route_planner_instruction_keep_left);
            case "keep right":
                return context.getString(R.string.map_route_planner_instruction_keep_right);
            case "left":
                return context.getString(R.string.map_route_planner_instruction_turn_left);
            case "right":
                return context.getString(R.string.map_route_planner_instruction_turn_right);
            case "slight right":
                return context.getString(R.string.map_route_planner_instruction_turn_slight_right);
            case "straight":
                return context.getString(R.string.map_route_planner_instruction_straight);
        }
        return context.getString(R.string.map_route_planner_instruction_straight);
    }


    /**
     * Debounce: each call cancels the previous handler's pending task and posts a new one after
     * 500 ms. For example, three calls within 200 ms run the update once, 500 ms after the last
     * call. The update itself is handed to the progress executor.
     */
    public void setTrackLineWidth() {
        if (delayedWidth !=null) {
            delayedWidth.removeCallbacksAndMessages(null);
        }
        delayedWidth =new Handler(Looper.getMainLooper());
        delayedWidth.postDelayed(() -> getRouteProgress().getExecutor().execute(mapManager::setTrackLineWidth), 500);
    }

    public void setTrackLineOpacity() {
        if (delayedTransparency !=null) {
            delayedTransparency.removeCallbacksAndMessages(null);
        }
        delayedTransparency =new Handler(Looper.getMainLooper());
        delayedTransparency.postDelayed(() -> getRouteProgress().getExecutor().execute(mapManager::setTrackLineWidth), 500);
    }

    /**
     * Same 500 ms debounce as setTrackLineWidth, using its own handler.
     */
    public void setTrackArrowSize() {
        if (delayedArrowSize !=null) {
            delayedArrowSize.removeCallbacksAndMessages(null);
        }
        delayedArrowSize =new Handler(Looper.getMainLooper());
        delayedArrowSize.postDelayed(() -> getRouteProgress().getExecutor().execute(mapManager::setTrackArrowSize), 500);
    }
    /**
     * Same 500 ms debounce, using its own handler.
     */
    public void setWaypointSize() {
        if (delayedWaypointSize !=null) {
            delayedWaypointSize.removeCallbacksAndMessages(null);
        }
        delayedWaypointSize =new Handler(Looper.getMainLooper());
        delayedWaypointSize.postDelayed(() -> getRouteProgress().getExecutor().execute(mapManager::setWaypointSize), 500);
    }

    /**
     * The visibility change runs on the progress executor, like the other map-manager updates
     * here.
     */
    public void setOnWaypointsZoomVisible(boolean visible) {
        if (routeProgress!=null) {
            getRouteProgress().getExecutor().execute(()-> mapManager.setOnWaypointsZoomVisible(visible));
        }
    }


    public void setOnArrowsZoomVisible(boolean visible) {
        if (routeProgress!=null) {
            getRouteProgress().getExecutor().execute(()-> {
                mapManager.setOnArrowsZoomVisible(visible);
            });
        }
    }



}
