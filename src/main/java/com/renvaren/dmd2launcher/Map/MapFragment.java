package com.renvaren.dmd2launcher.Map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Dialogs.DialogConfirmTextOnly;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecorderUi;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecordingListener;
import com.renvaren.dmd2launcher.Global.LocationManager.LocationInterface;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.renvaren.dmd2launcher.Libs.AngleLowpassFilter;
import com.renvaren.dmd2launcher.Libs.OBD.commands.ObdCommand;
import com.renvaren.dmd2launcher.Map.Activities.MapOptions;
import com.renvaren.dmd2launcher.Map.Dialogs.LongPressPoint;
import com.renvaren.dmd2launcher.Map.Dialogs.MapDownloader;
import com.renvaren.dmd2launcher.Map.Dialogs.MapLayers;
import com.renvaren.dmd2launcher.Map.Dialogs.MapType;
import com.renvaren.dmd2launcher.Map.Dialogs.WidgetSelector;
import com.renvaren.dmd2launcher.Map.FilesBrowser.FileBrowser;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.GPX.GPXHelper;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.Managers.BaseLayersManager;
import com.renvaren.dmd2launcher.Map.Managers.LayerOrganizer;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadLoop;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.Preferences.Activities.Shop;
import com.renvaren.dmd2launcher.R;
import java.util.List;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;

/**
 * Map screen. It receives callbacks from the map, the calculation thread, the file browser, long
 * presses and OBD, and owns the overlay panels and dialogs drawn over MapViewUI.
 */
public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface, FileBrowserInterface, LongPressInterface, OBDSensorInterface {
    public static boolean usemiles;
    /**
     * Request to reload maps on the next ReloadMaps call. It is cleared there once acted on, so
     * one request causes one reload.
     */
    public static boolean ReloadMaps;
    ConstraintLayout GPX_BUTTON, FILES_BUTTON, FollowLocationButton;
    ConstraintLayout waypointbody, recorder_box, BottomButtonsBox;
    ConstraintLayout Waypoint1, Waypoint2, TrackInfo, TrackInfoBox;
    ConstraintLayout widget_small_1, widget_small_1_box;
    ConstraintLayout widget_small_2, widget_small_2_box;
    ConstraintLayout widget_small_3, widget_small_3_box;
    ConstraintLayout widget_small_4, widget_small_4_box;
    ConstraintLayout ModesInfoBox;
    Space widgets_space_left;
    Point p1, p2;
    ImageView edit_save, Waypoint1Icon, Waypoint2Icon, ZoomInButton, ZoomOutButton;
    ImageView widget_small_1_icon, widget_small_2_icon, widget_small_3_icon, widget_small_4_icon;
    ImageView modes_info_icon;
    TextView TrackInfoTopText, TrackInfoNextText, TrackTotalDistanceText, TrackTotalMissingText, TrackTotalMissingTextUnit;
    TextView Waypoint1Text, Waypoint1MissingText, Waypoint1MissingTextUnit, Waypoint2Text, Waypoint2MissingText, Waypoint2MissingTextUnit;
    TextView widget_small_1_val, widget_small_2_val, widget_small_3_val, widget_small_4_val;
    TextView modes_info_title, modes_info_text;
    ProgressView Waypoint1ProgressBar, Waypoint2ProgressBar, TrackProgressBar;
    Space TrackProgress_top_space, TrackProgress_bottom_space;
    View LayoutView = null;

    LeftMenuGenerator LeftMenu = null;
    ControllerListener controllerListener = null;

    DialogConfirmTextOnly dialog = null;
    LocationInterface locationInterface = null;
    BaseLayersManager BaseLayerManager = null;
    LayerOrganizer LayerOrganizer = null;
    GPXHelper GpxHelper = null;
    private GPXFileManager GpxFileManager = null;
    private GpxRecorderUi gpxRecorderUi = null;
    private GpxRecordingListener gpxRecordingListener;

    ConstraintLayout MapViewUI = null;

    public boolean TiltAdjustMode = false;

    Location prevLocation = null;
    MapDownloader mapdownloader = null;
    MapLayers maplayers = null;
    MapType maptype = null;

    boolean PendingOnCreate = false;

    private final Handler HalfSecHandler = new Handler(Looper.getMainLooper());
    private final Runnable HalfSecTimer = this::HalfSecActions;

    boolean StopTimers = false;

    private SensorManager sensorManager;
    SensorEventListener sensorEventListenerAccelrometer;
    SensorEventListener sensorEventListenerMagneticField;
    private float azimuth;
    private float[] floatGravity = new float[3];
    private float[] floatGeoMagnetic = new float[3];
    private final float[] floatOrientation = new float[3];
    private final float[] floatRotationMatrix = new float[9];
    private final float[] I = new float[16];
    boolean GotSensor = false;
    boolean FirstLoc = false;
    boolean ZoomVisible = true;
    boolean useCompassSensor = true;

    AngleLowpassFilter compassFilter;


    boolean usefahrenheit = false;

    //EDIT WIDGETS
    boolean EditWidgetsMode = false;
    WidgetSelector wselector = null;

    //OBD EXTRAS
    private List<ObdCommand> commands;
    private List<EntityObdErrors> ignoredDtcErrors;
    private boolean calcFuel = false;
    private int numberOfGears = 6;
    private int minRPMToCalculate = 1950;
    private double firstRatio = 142.857;
    private double secondRatio = 99.337;
    private double thirdRatio = 73.891;
    private double fourthRatio = 59.760;
    private double fifthRatio = 52.447;
    private double sixthRatio = 48.231;
    private boolean speedFromGPS = true;


    int Widget1ID = 1;
    int Widget2ID = 0;
    int Widget3ID = 0;
    int Widget4ID = 0;

    int CurrSpeed = 0;

    boolean MapLockMode = false;
    boolean MapLocked = false;
    boolean WasPanned = false;


    public ItemizedLayer mMarkers = null;
    LongPressPoint LongPressBox = null;


    CalcThreadLoop calcthread = null;

    boolean ShowWaypoint1 = true;
    boolean ShowWaypoint2 = true;

    private long onCreateTime = 0;

    private boolean mapBought;

    private DialogConfirmTextOnly dialogBuy = null;

    private int mileage = 0;

    private boolean wasStopped = false;
    boolean TwoFingerEnabled = false;
    boolean FingerEnabled = false;

    long onefingertime = 0;
    MarkerItem LongPressPin = null;

    double m_distance = 0;

    private boolean pendingUserLocationIcon = false;

    /**
     * Taps and long presses on user-location markers both open that location. The index is checked
     * against GpxFileManager first, so a marker with no stored location is ignored.
     */
    ItemizedLayer.OnItemGestureListener<MarkerInterface> userLocationListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
        @Override
        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
            if (GpxFileManager != null && GpxFileManager.getUserLocationByIndex(index) != null) {
                ViewLocation(GpxFileManager.getUserLocationByIndex(index));
            }
            // Returning false leaves the gesture unconsumed.
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, MarkerInterface item) {
            if (GpxFileManager != null && GpxFileManager.getUserLocationByIndex(index) != null) {
                ViewLocation(GpxFileManager.getUserLocationByIndex(index));
            }

            return false;
        }
    };

    private int previousRotation = -1;
    private double prevRpmSample1 = -1.0;
    private double prevRpmSample2 = -1.0;
    private int obdSpeed = 0;


    /**
     * Created lazily on first use. requireActivity throws if the fragment is not attached, so call
     * this only while attached.
     */
    public FileBrowser getFileBrowser() {
        if (fileBrowser == null) {
            fileBrowser = new FileBrowser(requireActivity(), this, MapViewUI);
        }
        return fileBrowser;
    }

    private FileBrowser fileBrowser;
    //GENERAL CODE

    private void ShowMapManager() {
        if (mapdownloader == null) {
            mapdownloader = new MapDownloader();
            mapdownloader.setListener(this::ReloadMaps);
            mapdownloader.Show(requireContext(), MapViewUI, getLayoutInflater());
        }
    }

    /**
     * Same single-instance rule as the map manager. SetMapType clears the field when a choice is
     * made.
     */
    private void ShowMapType() {
        if (maptype == null) {
            maptype = new MapType();
            maptype.setListener(this::SetMapType);
            maptype.Show(requireActivity(), MapViewUI, getLayoutInflater());

        }
    }

    /**
     * Same single-instance rule. SetLayers clears the field.
     */
    private void ShowMapLayers() {
        if (maplayers == null) {
            maplayers = new MapLayers();
            maplayers.setListener(this::SetLayers);
            maplayers.Show(requireActivity(), MapViewUI, getLayoutInflater());

        }
    }

    /**
     * Matches on localized resource strings, so the menu labels must be built from these same
     * resources. A value that matches none of them is ignored, and a null value throws.
     */
    private void LeftMenuSetVal(String val) {
        if (val.equals(requireActivity().getResources().getString(R.string.tilt_adjust_mode))) {
            TiltAdjustMode();
        } else if (val.equals(requireActivity().getResources().getString(R.string.map_manager))) {
            ShowMapManager();
        } else if (val.equals(requireActivity().getResources().getString(R.string.map_type))) {
            ShowMapType();
        } else if (val.equals(requireActivity().getResources().getString(R.string.online_layers))) {
            ShowMapLayers();
        } else if (val.equals(requireActivity().getResources().getString(R.string.manage_gpx_files))) {
            ShowGPXBox();
        } else if (val.equals(requireActivity().getResources().getString(R.string.map_view_options))) {
            Intent intent = new Intent(getActivity(), MapOptions.class);
            startActivity(intent);
        } else if (val.equals(requireActivity().getResources().getString(R.string.edit_widgets_layout))) {
            EditWidgets();
        }
    }

    private void ReloadMaps(boolean reloadmaps) {
        // A reload runs if either the caller or the static flag asks for one. The flag is reset
        // before reloading, so one request never triggers a second reload.
        if (reloadmaps || ReloadMaps) {
            ReloadMaps = false;
            if (BaseLayerManager != null) {
                BaseLayerManager.ReloadMaps(requireActivity());
            }
        }

        // The downloader is closed whether or not a reload happened.
        if (mapdownloader != null) {
            mapdownloader.Remove(MapViewUI);
            mapdownloader = null;
        }


    }

    /**
     * Acts only while the type dialog is open. An unknown type just closes the dialog without
     * changing the map. Known types require BaseLayerManager to be set.
     */
    private void SetMapType(String type) {
        if (maptype != null) {
            switch (type) {
                case "SET_REGULAR_MAP":
                    BaseLayerManager.setMapType("STD", requireActivity());
                    break;
                case "SET_TOPO_MAP":
                    BaseLayerManager.setMapType("TOPO", requireActivity());
                    break;
            }


            maptype.Remove(requireContext(), MapViewUI);
            maptype = null;
        }

    }

    /**
     * Only HILLSHADING is handled, and it passes val for both arguments. Any other layer name just
     * closes the dialog.
     */
    private void SetLayers(String layer, boolean val) {
        if (maplayers != null) {
            switch (layer) {
                case "HILLSHADING":
                    if (val) {
                        BaseLayerManager.setMapHillShade(true, true);
                    } else {
                        BaseLayerManager.setMapHillShade(false, false);
                    }
                    break;
            }
            maplayers.Remove(requireContext(), MapViewUI);
            maplayers = null;
        }

    }


    @Override
    public void OrganizeMapLayers(boolean ReloadCalcThread) {
        //Organize Layers;
        if (LayerOrganizer != null && BaseLayerManager != null) {
            if (GpxFileManager != null) {
                LayerOrganizer.OrganizeLayers(BaseLayerManager, GpxFileManager);
                SharedPreferences preferences = PreferencesInstance.getInstance().getPreferences(requireContext());

                boolean showStats = preferences.getBoolean("show_gpx_track_progress", true);
                if (showStats) {
                    if (ReloadCalcThread) {
                        if (calcthread == null) {
                            // Posts made through this handler run on the UI thread, because it is
                            // bound to the main looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            calcthread = new CalcThreadLoop(this);
                            //Only run thread if we have valid points
                            if (GpxFileManager != null && GpxFileManager.GPXFiles != null && !GpxFileManager.GPXFiles.isEmpty()) {
                                calcthread.StartThread(handler, GpxFileManager);
                            }
                        } else {
                            if (!calcthread.isThreadRunning()) {
                                //Only run thread if we have valid points
                                if (GpxFileManager != null && GpxFileManager.GPXFiles != null && !GpxFileManager.GPXFiles.isEmpty()) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    calcthread.StartThread(handler, GpxFileManager);
                                }
                            } else {
                                // A running thread is stopped and started again so it picks up the
                                // current GpxFileManager. StopThread comes first, so two loops are
                                // never started on one object.
                                calcthread.StopThread();
                                Handler handler = new Handler(Looper.getMainLooper());
                                calcthread.StartThread(handler, GpxFileManager);
                            }
                        }
                    }

                } else {
                    // With progress stats turned off, the thread is stopped and the track panel
                    // hidden. The panel is only hidden if a thread was created earlier.
                    if (calcthread != null) {
                        calcthread.StopThread();
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }

                }


            } else {
                // With no file manager, only the base layers are arranged.
                LayerOrganizer.OrganizeLayers(BaseLayerManager, null);
            }


        }
    }



    @Override
    public void NoMapFound() {
        ShowMapManager();
    }

    @Override
    public void BadMapReport(String map) {
        // The "BAD_MAP" tag comes back through Action, which then opens the map manager.
        dialog = new DialogConfirmTextOnly();
        dialog.setListener(this::Action);
        dialog.Show(MapViewUI, getLayoutInflater(), requireContext().getResources().getString(R.string.bad_map_detected_title), requireContext().getResources().getString(R.string.bad_map_detected_message) + map, requireContext().getResources().getString(R.string.ok), "BAD_MAP");
    }


    @Override
    public void GPXLoadError() {
        // The "NONE" tag only closes the dialog in Action.
        dialog = new DialogConfirmTextOnly();
        dialog.setListener(this::Action);
        dialog.Show(MapViewUI, getLayoutInflater(), requireContext().getResources().getString(R.string.error_loading_gpx_title), requireContext().getResources().getString(R.string.error_loading_gpx_message), requireContext().getResources().getString(R.string.ok), "NONE");

    }

    @Override
    public void GPXLoadSuccess() {

        ShowGPXBoxButtonFocus();


    }

    /**
     * Shared callback for the info dialog and the purchase dialog. Both are closed and their
     * fields cleared before the action runs, so no dialog stays on top of the next screen.
     */
    void Action(String action) {
        if (dialog != null) {
            dialog.Remove(MapViewUI);
        }
        dialog = null;

        if (action.equals("BAD_MAP")) {
            ShowMapManager();
        }


        if (dialogBuy != null && MapViewUI != null) {
            dialogBuy.Remove(MapViewUI);
        }
        dialogBuy = null;
        // Both purchase tags open the same Shop screen.
        if (action.equals("BUY_ROADBOOK")) {
            Intent intent = new Intent(requireActivity(), Shop.class);
            requireActivity().startActivity(intent);
        } else if (action.equals("BUY_MAP")) {
            Intent intent = new Intent(requireActivity(), Shop.class);
            requireActivity().startActivity(intent);
        }
    }


}
