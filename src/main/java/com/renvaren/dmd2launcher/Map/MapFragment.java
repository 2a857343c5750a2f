/*
 * Runs the map screen. A timer that reposts itself keeps the map centred on the device position,
 * and the compass sensors can rotate it to the heading. Controller keys and touch gestures switch
 * between follow, pan, tilt and look-around modes, and the screen overlays GPX track and waypoint
 * progress that a calculation thread pushes in. Four small widget slots show location values and
 * OBD readings: SetWidgets decides which OBD commands are registered, and each update callback
 * writes into the first slot that holds the matching widget ID. State is shared through the
 * MapInstance singleton and the static fields of FusedLocationService and MainActivity. onCreate
 * only flags that stored state must be restored, onCreateView inflates the layout once, onResume
 * registers listeners, sensors, the timer and OBD commands and runs the restore once, and onPause
 * undoes those registrations.
 */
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
import com.renvaren.dmd2_utils.Filters.AngleLowPassFilter;
import com.github.pires.obd.commands.ObdCommand;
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.appcompat.content.res.AppCompatResources;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import java.util.ArrayList;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.Log;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderPoints;
import com.renvaren.dmd2launcher.Global.Classes.BillingInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecorder;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.renvaren.dmd2launcher.Libs.OBD.commands.fuel.OxygenSensor1;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import android.view.MotionEvent;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import java.io.File;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;
import android.widget.Toast;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import android.app.Activity;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.Database.entity.EntityLocations;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import org.oscim.core.MapPosition;

/**
 * Map screen. It receives callbacks from the map, the calculation thread, the file browser, long
 * presses and OBD, and owns the overlay panels and dialogs drawn over MapViewUI.
 *
 * Map screen fragment. On first creation it builds the view: it finds and wires up the
 * widgets, waypoint, track and button views, and sets up the left menu.
 *
 * Map screen fragment. It implements the map, marker gesture, calc loop, file browser, long press
 * and OBD sensor callbacks.
 *
 * Map screen fragment. Besides the map, marker and file browser callbacks it implements, it hosts
 * four small widget slots whose content is chosen by stored IDs and which can take live values
 * from the OBD service.
 *
 * Map screen fragment. It owns the touch handling, the long-press pin and its layer, the restoring
 * of follow-location and stored GPX state on create, and the teardown of listeners, sensors and
 * OBD commands on pause.
 *
 * Map screen fragment. It drives the GPX boxes, the track progress panel and the four small widget
 * slots, and it answers marker taps on the map.
 *
 * This fragment receives waypoint progress, GPX imports, saved-location requests and OBD sensor
 * readings. It writes them into two waypoint panels and four small value widgets.
 */
public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface, FileBrowserInterface, LongPressInterface, OBDSensorInterface {



    /**
     * Static, so every instance shares it. onResume reloads it from the "mph" preference. While it
     * is true, values are converted before display: kilometres are multiplied by 0.621371192 to
     * get miles, metres by about 3.28 to get feet, and km/h is divided by 1.609344.
     */
    public static boolean usemiles = false;
    /**
     * Static request to reload the base maps. ReloadMaps(boolean) honours it even when the
     * downloader callback passes false, then clears it so the reload happens only once per
     * request.
     */
    public static boolean ReloadMaps;
    /**
     * Round bottom buttons. Each click plays a 100 ms zoom-out and zoom-in bounce on the button
     * and runs its action 200 ms later on the main looper.
     */
    ConstraintLayout GPX_BUTTON, FILES_BUTTON, FollowLocationButton;
    /**
     * waypointbody is the container that the GPX file manager and the recorder draw into. onResume
     * pins its height to the measured value after the first layout.
     */
    ConstraintLayout waypointbody, recorder_box, BottomButtonsBox;
    /**
     * Waypoint1 and Waypoint2 show the next two waypoints. TrackInfo is the sliding track-progress
     * panel, and TrackInfoBox is the clickable area that opens the current track.
     */
    ConstraintLayout Waypoint1, Waypoint2, TrackInfo, TrackInfoBox;
    /**
     * Each widget slot has four views: the outer layout, which is hidden when the slot is empty
     * outside edit mode; the box, whose background is either a circle or an add-shortcut drawable;
     * a value text; and an icon.
     */
    ConstraintLayout widget_small_1, widget_small_1_box;
    ConstraintLayout widget_small_2, widget_small_2_box;
    ConstraintLayout widget_small_3, widget_small_3_box;
    ConstraintLayout widget_small_4, widget_small_4_box;

    //Real time layouts
    ConstraintLayout ModesInfoBox;
    /**
     * Left spacer whose horizontal weight onResume changes in portrait, to move the widget column
     * on small or very large screens.
     */
    Space widgets_space_left;
    /**
     * p1 holds the point where one finger went down and p2 the latest move point. m_distance is
     * the straight-line distance between them, in pixels.
     */
    Point p1, p2;
    /**
     * edit_save is visible only while widget edit mode is on, and tapping it turns edit mode off
     * again.
     */
    ImageView edit_save, Waypoint1Icon, Waypoint2Icon, ZoomInButton, ZoomOutButton;
    ImageView widget_small_1_icon, widget_small_2_icon, widget_small_3_icon, widget_small_4_icon;
    ImageView modes_info_icon;
    /**
     * Texts of the track panel, filled by TrackProgressUpdate and NextTrackUpdate.
     */
    TextView TrackInfoTopText, TrackInfoNextText, TrackTotalDistanceText, TrackTotalMissingText, TrackTotalMissingTextUnit;
    /**
     * Name, remaining distance and unit of the next two waypoints, filled by NextWaypointData.
     */
    TextView Waypoint1Text, Waypoint1MissingText, Waypoint1MissingTextUnit, Waypoint2Text, Waypoint2MissingText, Waypoint2MissingTextUnit;
    TextView widget_small_1_val, widget_small_2_val, widget_small_3_val, widget_small_4_val;
    TextView modes_info_title, modes_info_text;
    /**
     * Each bar's maximum is a full distance, and its progress is the part already covered.
     */
    ProgressView Waypoint1ProgressBar, Waypoint2ProgressBar, TrackProgressBar;
    /**
     * Spacers above and below the track panel. onResume changes their vertical weights on short
     * landscape screens.
     */
    Space TrackProgress_top_space, TrackProgress_bottom_space;

    //Map and data
    View LayoutView = null;

    /**
     * Built once in onCreateView. The menu reports the text of the chosen entry, and
     * LeftMenuSetVal matches that text against string resources.
     */
    LeftMenuGenerator LeftMenu = null;
    /**
     * Created on the first resume, started on every resume and stopped on pause. It forwards key
     * names such as "UP" or "ENTER" to ReportKeyPress.
     */
    ControllerListener controllerListener = null;

    /**
     * Holds the single generic confirm dialog. Showing a new one replaces the reference, and
     * Action removes whichever dialog is current and clears it.
     */
    DialogConfirmTextOnly dialog = null;
    /**
     * Registered with FusedLocationService on every resume and removed on pause, so LocationUpdate
     * runs only while the screen is in the foreground.
     */
    LocationInterface locationInterface = null;
    /**
     * Created on the first resume that finds it null, and cleared in onDestroy. Its LocationLayer
     * draws the position marker, and much of the code checks that layer for null before using it.
     */
    BaseLayersManager BaseLayerManager = null;
    LayerOrganizer LayerOrganizer = null;
    /**
     * Created lazily by InitGPXBox. A non-zero CurrentBox means a GPX box is open. While one is
     * open, controller keys go to the helper and the track panel stays hidden.
     */
    GPXHelper GpxHelper = null;

    /**
     * Created lazily by whichever path needs it first: restore, GPX load, location view or reload.
     * Its GPXFiles list and Loading flag drive most GPX decisions here.
     */
    private  GPXFileManager GpxFileManager = null;
    /**
     * Created on the first tap of the recorder button. After that, the same instance is toggled
     * between shown and closed.
     */
    private GpxRecorderUi gpxRecorderUi = null;
    /**
     * A new listener is built in each resume's posted block and attached to the GPX recorder.
     * onPause removes it and clears this field.
     */
    private GpxRecordingListener gpxRecordingListener;

    //Main ConstraintLayout to add more content
    ConstraintLayout MapViewUI = null;

    /**
     * While true, the UP and DOWN keys tilt the map instead of moving through the menu, and ENTER
     * or BACK leaves the mode.
     */
    public boolean TiltAdjustMode = false;

    /**
     * The location seen by the previous timer tick. It is compared with
     * MainActivity.CurrentLocation to decide whether the device has moved far enough to re-centre
     * the map.
     */
    Location prevLocation = null;
    /**
     * A non-null value means the dialog is on screen. The Show methods skip when it is already
     * set, and each dialog's callback removes the dialog and clears the field. ReportKeyPress
     * gives these dialogs first claim on controller keys.
     */
    MapDownloader mapdownloader = null;
    MapLayers maplayers = null;
    MapType maptype = null;

    //Set when onCreate has run
    boolean PendingOnCreate = false;


    //main screen refresh
    private final Handler HalfSecHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs HalfSecActions, which posts this same Runnable again at the end of each run while
     * StopTimers is false.
     */
    private final Runnable HalfSecTimer=this::HalfSecActions;



    //Stop timers
    boolean StopTimers = false;

    /**
     * Obtained on resume only when the compass preference is on. onPause unregisters both
     * listeners from it.
     */
    private SensorManager sensorManager;
    SensorEventListener sensorEventListenerAccelrometer;
    SensorEventListener sensorEventListenerMagneticField;

    /**
     * Heading in degrees from 0 to under 360, corrected to true north when a location is known.
     * Used to rotate the map in compass-follow mode.
     */
    private float azimuth = 0;
    /**
     * Latest accelerometer and magnetometer readings. The listeners replace these references with
     * the event value arrays.
     */
    private float[] floatGravity = new float[3];
    private float[] floatGeoMagnetic = new float[3];
    private final float[] floatOrientation = new float[3];
    private final float[] floatRotationMatrix = new float[9];
    private final float[] I = new float[16];



    //Follow compass
    boolean GotSensor = false;


    //Check for first location
    boolean FirstLoc = false;
    /**
     * Mirrors the "show_zoom_button" preference. When it is false, the zoom buttons get an
     * invisible drawable and their clicks do nothing.
     */
    boolean ZoomVisible = true;
    /**
     * Mirrors the "use_compass" preference, which defaults to false. It controls both the sensor
     * registration in onResume and the bearing animation in HalfSecActions.
     */
    boolean useCompassSensor = true;

    /**
     * Created once and kept across resumes. It averages the raw azimuth angles in radians before
     * they are converted to degrees.
     */
    AngleLowPassFilter compassFilter;
    boolean usefahrenheit  = false;

    /**
     * While true, the four widget boxes accept taps that open the widget selector, and empty slots
     * show an add-shortcut background instead of being hidden.
     */
    boolean EditWidgetsMode = false;
    /**
     * Widget picker. Its InflatedView is non-null while it is open, and SelectWidget closes it and
     * reopens it when a different slot is tapped.
     */
    WidgetSelector wselector = null;
    /**
     * OBD commands this fragment registered with the OBD service manager. SetWidgets removes the
     * previous list before building a new one, and onPause removes them and sets the field to
     * null.
     */
    private List<ObdCommand> commands;
    /**
     * Trouble codes stored as ignored. The list is reloaded from the database on each resume and
     * used to leave those codes out of the count in the trouble-code widget.
     */
    private List<EntityObdErrors> ignoredDtcErrors;

    /**
     * Mirrors the "calculated_fuel_level" preference. When it is true, fuel-level commands are not
     * registered and updateFuel ignores readings, so the fuel slot shows only the remaining
     * mileage written by LocationUpdate.
     */
    private boolean calcFuel = false;
    /**
     * Gear count and per-gear speed/RPM ratios. SetWidgets overwrites these values from
     * preferences before updateRPM uses them.
     */
    private int numberOfGears = 6;
    private int minRPMToCalculate = 1950;
    private double firstRatio = 142.857;
    private double secondRatio = 99.337;
    private double thirdRatio = 73.891;
    private double fourthRatio = 59.760;
    private double fifthRatio = 52.447;
    private double sixthRatio = 48.231;

    /**
     * Mirrors the "ignore_obd_speed" preference, which defaults to true. When it is true, the
     * speed widget and the gear estimate use GPS speed and no OBD speed command is registered.
     */
    private boolean speedFromGPS = true;

    /**
     * Widget IDs per slot, as SetWidgets and the update methods use them: 0 empty, 1 speed, 2
     * altitude, 3 heading, 4 trip distance, 5 coolant temperature, 6 voltage, 7 trouble codes, 8
     * RPM, 9 fuel or remaining mileage, 10 gear, 11 oxygen sensor.
     */
    int Widget1ID = 1;
    int Widget2ID = 0;
    int Widget3ID = 0;
    int Widget4ID = 0;

    /**
     * GPS speed in km/h from the last LocationUpdate, with values under 1 stored as 0. updateRPM
     * uses it for the gear estimate when speedFromGPS is true.
     */
    int CurrSpeed = 0;

    /**
     * MapLockMode mirrors the "long_press_enter_lock" preference. MapLocked is toggled by the
     * CENTERLONG key. While both are true, the arrow keys pan the map, and WasPanned records a pan
     * so that ENTER can restore the previous follow mode.
     */
    boolean MapLockMode = false;
    boolean MapLocked = false;
    boolean WasPanned = false;


    /**
     * Layer that holds only the long-press pin, with this fragment as its gesture listener. It is
     * created on the first long press and removed again by CancelLongPress or SaveLocation.
     */
    public ItemizedLayer mMarkers = null;
    /**
     * Panel shown for the long-press pin. On a second long press it is closed and rebuilt.
     */
    LongPressPoint LongPressBox = null;

    //Thread for all realtime calculations
    CalcThreadLoop calcthread = null;

    /**
     * Mirror the two waypoint preferences. Hiding the first also hides the second, because
     * onResume makes both invisible.
     */
    boolean ShowWaypoint1  = true;
    boolean ShowWaypoint2  = true;

    //Time of the last onCreate call
    private long onCreateTime = 0L;

    /**
     * True when any of the three map-view activations reported by BillingInstance is present. It
     * is re-read on every resume.
     */
    private boolean mapBought = false;

    /**
     * Purchase reminder dialog. A non-null value keeps HalfSecActions from opening a second one,
     * and Action removes it and clears the field.
     */
    private DialogConfirmTextOnly dialogBuy = null;

    /**
     * Value of the "obd_mileage" preference, default 350. LocationUpdate subtracts the distance
     * covered from it to show the remaining mileage in a fuel slot.
     */
    private int mileage =0;

    /**
     * Records in onPause whether the GPX recorder was stopped. onResume then re-organizes the map
     * layers only if recording started while the fragment was paused.
     */
    private boolean wasStopped = false;
    /**
     * TwoFingerEnabled is set by a two-finger move and cleared on lift. FingerEnabled is true
     * while one finger is down. onefingertime is when that finger went down.
     */
    boolean TwoFingerEnabled = false;
    boolean FingerEnabled = false;
    long onefingertime = 0L;
    /**
     * Single pin reused for every long press. Later presses only move its geoPoint.
     */
    MarkerItem LongPressPin = null;
    /**
     * Pixel distance the finger has moved since it went down. A long press is accepted only while
     * this is below 20.
     */
    double m_distance = 0.0;

    /**
     * Set when ViewLocation adds a temporary icon for a location that is hidden on the map.
     * RestorePreviousLocationMode removes that icon and clears the flag.
     */
    private boolean pendingUserLocationIcon = false;

    /**
     * Gesture listener for the user-location markers that GPXFileManager loads. A tap and a long
     * press both open the matching saved location, and both return false.
     */
    ItemizedLayer.OnItemGestureListener<MarkerInterface> userLocationListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
        @Override
        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
            // Checks that the index resolves to a stored location before opening it, so an index
            // with no entry does nothing.
            if (GpxFileManager != null && GpxFileManager.getUserLocationByIndex(index) != null) {
                ViewLocation(GpxFileManager.getUserLocationByIndex(index));
            }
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


    /**
     * Last RPM reading used by the gear estimate. -1 means no reading has been taken yet, and it
     * is updated only while both RPM and speed are positive.
     */
    private int previousRotation = -1;
    /**
     * Two RPM samples taken while revs change steadily. -1 marks an empty sample. The third steady
     * sample is compared with their average to decide whether to estimate the gear.
     */
    private double prevRpmSample1 = -1;
    private double prevRpmSample2 = -1.0;
    /**
     * Latest OBD speed from updateSpeed. Used for the gear estimate when speedFromGPS is false.
     */
    private int obdSpeed = 0;


    /**
     * Creates the file browser on first use, bound to MapViewUI and using this fragment as its
     * callback. Every later call returns the same instance.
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
        // Only one downloader is opened at a time. The listener runs ReloadMaps, which closes the
        // downloader and clears this field.
        if (mapdownloader == null) {
            mapdownloader = new MapDownloader();
            mapdownloader.setListener(this::ReloadMaps);
            mapdownloader.Show(requireContext(), MapViewUI, getLayoutInflater());
        }
    }

    /**
     * Opens the map-type picker once. SetMapType receives the choice and closes the picker.
     */
    private void ShowMapType() {
        if (maptype == null) {
            maptype = new MapType();
            // The picker reports either "SET_REGULAR_MAP" or "SET_TOPO_MAP". Any other value
            // closes the picker without changing the map.
            maptype.setListener(this::SetMapType);
            maptype.Show(requireActivity(), MapViewUI, getLayoutInflater());

        }
    }

    /**
     * Opens the online-layers picker once. SetLayers applies the choice and closes the picker.
     */
    private void ShowMapLayers() {
        if (maplayers == null) {
            maplayers = new MapLayers();
            maplayers.setListener(this::SetLayers);
            maplayers.Show(requireActivity(), MapViewUI, getLayoutInflater());

        }
    }

    /**
     * Matches the text of the chosen menu entry against the localized entry strings. The hide-menu
     * entry matches no branch, so nothing happens here for it.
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
            // Opens the map options as a separate activity. Changes made there are read back in
            // the next onResume.
            Intent intent = new Intent(getActivity(), MapOptions.class);
            startActivity(intent);
        } else if (val.equals(requireActivity().getResources().getString(R.string.edit_widgets_layout))) {
            EditWidgets();
        }
    }

    /**
     * Callback of the map downloader. It reloads the base maps when asked to or when the static
     * ReloadMaps flag is set, then always closes the downloader if one is open.
     */
    private void ReloadMaps(boolean reloadmaps) {
        if (reloadmaps || ReloadMaps) {
            ReloadMaps = false;
            if (BaseLayerManager != null) {
                BaseLayerManager.ReloadMaps(requireActivity());
            }
        }

        // Closing and clearing the downloader here lets NoMapFound or a bad-map report open a
        // fresh one later.
        if (mapdownloader != null) {
            mapdownloader.Remove(MapViewUI);
            mapdownloader = null;
        }


    }

    /**
     * Only acts while the map-type picker is open. It applies "STD" or "TOPO" to the base layer
     * manager and then removes the picker.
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
     * Only "HILLSHADING" is handled. It passes the chosen value as both flags of setMapHillShade,
     * then closes the layers picker.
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


    /**
     * Puts the map layers in order and keeps the calculation thread in step with the
     * "show_gpx_track_progress" preference. With ReloadCalcThread true, a new thread is created if
     * none exists, a stopped thread is started, and a running thread is stopped and restarted. A
     * thread is started only when GPX files are loaded, except in the restart case.
     */
    @Override
    public void OrganizeMapLayers(boolean ReloadCalcThread) {
        //Organize Layers;
        if (LayerOrganizer != null && BaseLayerManager != null) {
            // With no GPX manager, the layers are still ordered but the calculation thread is left
            // alone.
            if (GpxFileManager != null) {
                LayerOrganizer.OrganizeLayers(BaseLayerManager, GpxFileManager);
                SharedPreferences preferences = PreferencesInstance.getInstance().getPreferences(requireContext());

                boolean showStats = preferences.getBoolean("show_gpx_track_progress", true);
                if (showStats) {
                    if (ReloadCalcThread) {
                        // A new CalcThreadLoop needs a handler on the main looper, because it
                        // posts its progress callbacks to that handler.
                        if (calcthread == null) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            calcthread = new CalcThreadLoop(this);
                            //Only run thread if we have valid points
                            if (GpxFileManager != null && GpxFileManager.GPXFiles != null && !GpxFileManager.GPXFiles.isEmpty()) {
                                calcthread.StartThread(handler, GpxFileManager);
                            }
                        } else {
                            // A running thread is stopped and restarted, so it picks up changes in
                            // the loaded GPX files.
                            if (!calcthread.isThreadRunning()) {
                                //Only run thread if we have valid points
                                if (GpxFileManager != null && GpxFileManager.GPXFiles != null && !GpxFileManager.GPXFiles.isEmpty()) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    calcthread.StartThread(handler, GpxFileManager);
                                }
                            } else {
                                calcthread.StopThread();
                                Handler handler = new Handler(Looper.getMainLooper());
                                calcthread.StartThread(handler, GpxFileManager);
                            }
                        }
                    }

                } else {
                    // When track progress is turned off, the thread is stopped and the panel
                    // hidden. If no thread was ever created, the panel is left as it is.
                    if (calcthread != null) {
                        calcthread.StopThread();
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }

                }


            } else {
                LayerOrganizer.OrganizeLayers(BaseLayerManager, null);
            }


        }
    }



    /**
     * Called when no base map is available, and opens the map manager so one can be downloaded.
     */
    @Override
    public void NoMapFound() {
        ShowMapManager();
    }

    /**
     * Shows a dialog naming the bad map, with the action "BAD_MAP". When it is dismissed, Action
     * opens the map manager.
     */
    @Override
    public void BadMapReport(String map) {
        dialog = new DialogConfirmTextOnly();
        dialog.setListener(this::Action);
        dialog.Show(MapViewUI, getLayoutInflater(), requireContext().getResources().getString(R.string.bad_map_detected_title), requireContext().getResources().getString(R.string.bad_map_detected_message) + map, requireContext().getResources().getString(R.string.ok), "BAD_MAP");
    }


    /**
     * The "NONE" action only closes this dialog.
     */
    @Override
    public void GPXLoadError() {
        dialog = new DialogConfirmTextOnly();
        dialog.setListener(this::Action);
        dialog.Show(MapViewUI, getLayoutInflater(), requireContext().getResources().getString(R.string.error_loading_gpx_title), requireContext().getResources().getString(R.string.error_loading_gpx_message), requireContext().getResources().getString(R.string.ok), "NONE");

    }

    /**
     * After a successful GPX load, the GPX box opens with its button focused, through
     * ShowGPXBoxButtonFocus.
     */
    @Override
    public void GPXLoadSuccess() {

        ShowGPXBoxButtonFocus();


    }

    /**
     * Shared callback of the confirm dialog and the purchase dialog. It removes both regardless of
     * which one fired, then acts on the action string.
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
        // Both purchase actions open the Shop activity.
        if (action.equals("BUY_ROADBOOK")) {
            Intent intent = new Intent(requireActivity(), Shop.class);
            requireActivity().startActivity(intent);
        } else if (action.equals("BUY_MAP")) {
            Intent intent = new Intent(requireActivity(), Shop.class);
            requireActivity().startActivity(intent);
        }
    }


    /**
     * Inflates and wires the layout only the first time. Later calls return the same view, so
     * listeners and the left menu are not set up twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ( LayoutView == null) {
            // Cleared so the first location after a new layout re-centres the map.
            FirstLoc = false;
            LayoutView = inflater.inflate(R.layout.map, container, false);
            waypointbody = LayoutView.findViewById(R.id.waypointbody);

            //Main ConstraintLayout that holds all content
            MapViewUI = LayoutView.findViewById(R.id.MapViewUI);
            // Elevation 0 keeps the overlay container at the base level, and the panels and
            // dialogs added to it later stack above it.
            MapViewUI.setElevation(0);

            // Created together with the view, because OrganizeMapLayers needs it before any GPX
            // data is loaded.
            LayerOrganizer = new LayerOrganizer();

            //Gather all real time layouts
            ModesInfoBox = LayoutView.findViewById(R.id.ModesInfoBox);
            modes_info_icon = LayoutView.findViewById(R.id.modes_info_icon);
            modes_info_text = LayoutView.findViewById(R.id.modes_info_text);
            modes_info_title = LayoutView.findViewById(R.id.modes_info_title);

            widget_small_1 = LayoutView.findViewById(R.id.widget_small_1);
            widget_small_1_box = LayoutView.findViewById(R.id.widget_small_1_box);
            widget_small_1_val = LayoutView.findViewById(R.id.widget_small_1_val);
            widget_small_1_icon = LayoutView.findViewById(R.id.widget_small_1_icon);
            // Slots start hidden, and SetWidgets shows them in onResume according to the stored
            // widget IDs.
            widget_small_1.setVisibility(View.INVISIBLE);
            widget_small_1_icon.setVisibility(View.INVISIBLE);

            widget_small_2 = LayoutView.findViewById(R.id.widget_small_2);
            widget_small_2_box = LayoutView.findViewById(R.id.widget_small_2_box);
            widget_small_2_val = LayoutView.findViewById(R.id.widget_small_2_val);
            widget_small_2_icon = LayoutView.findViewById(R.id.widget_small_2_icon);
            widget_small_2.setVisibility(View.INVISIBLE);
            widget_small_2_icon.setVisibility(View.INVISIBLE);

            widget_small_3 = LayoutView.findViewById(R.id.widget_small_3);
            widget_small_3_box = LayoutView.findViewById(R.id.widget_small_3_box);
            widget_small_3_val = LayoutView.findViewById(R.id.widget_small_3_val);
            widget_small_3_icon = LayoutView.findViewById(R.id.widget_small_3_icon);
            widget_small_3.setVisibility(View.INVISIBLE);
            widget_small_3_icon.setVisibility(View.INVISIBLE);

            widget_small_4 = LayoutView.findViewById(R.id.widget_small_4);
            widget_small_4_box = LayoutView.findViewById(R.id.widget_small_4_box);
            widget_small_4_val = LayoutView.findViewById(R.id.widget_small_4_val);
            widget_small_4_icon = LayoutView.findViewById(R.id.widget_small_4_icon);
            widget_small_4.setVisibility(View.INVISIBLE);
            widget_small_4_icon.setVisibility(View.INVISIBLE);

            TrackInfo = LayoutView.findViewById(R.id.TrackProgress_content);
            TrackInfoBox = LayoutView.findViewById(R.id.TrackInfo);

            TrackInfoTopText = LayoutView.findViewById(R.id.TrackInfoTopText);
            TrackTotalDistanceText = LayoutView.findViewById(R.id.TrackTotalDistanceText);
            TrackProgressBar = LayoutView.findViewById(R.id.TrackProgressBar);
            TrackTotalMissingText = LayoutView.findViewById(R.id.TrackTotalMissingText);
            TrackTotalMissingTextUnit = LayoutView.findViewById(R.id.TrackTotalMissingTextUnit);
            TrackInfoNextText = LayoutView.findViewById(R.id.TrackInfoNextText);

            Waypoint1 = LayoutView.findViewById(R.id.Waypoint1);
            Waypoint1Text = LayoutView.findViewById(R.id.Waypoint1Text);
            Waypoint1MissingText = LayoutView.findViewById(R.id.Waypoint1MissingText);
            Waypoint1MissingTextUnit = LayoutView.findViewById(R.id.Waypoint1MissingTextUnit);
            Waypoint1ProgressBar = LayoutView.findViewById(R.id.Waypoint1ProgressBar);
            Waypoint1Icon = LayoutView.findViewById(R.id.Waypoint1Icon);

            Waypoint2 = LayoutView.findViewById(R.id.Waypoint2);
            Waypoint2Text = LayoutView.findViewById(R.id.Waypoint2Text);
            Waypoint2MissingText = LayoutView.findViewById(R.id.Waypoint2MissingText);
            Waypoint2MissingTextUnit = LayoutView.findViewById(R.id.Waypoint2MissingTextUnit);
            Waypoint2ProgressBar = LayoutView.findViewById(R.id.Waypoint2ProgressBar);
            Waypoint2Icon = LayoutView.findViewById(R.id.Waypoint2Icon);

            widgets_space_left = LayoutView.findViewById(R.id.widgets_space_left);
            TrackProgress_bottom_space = LayoutView.findViewById(R.id.TrackProgress_bottom_space);
            TrackProgress_top_space = LayoutView.findViewById(R.id.TrackProgress_top_space);


            //Buttons actions
            Waypoint1.setOnClickListener(view -> {
                // Bounce animation. The action waits 200 ms, long enough for the two 100 ms
                // animations to play.
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Waypoint1);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Waypoint1);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Opens the next waypoint as if its marker had been tapped.
                    // calcthread.WaypointNext1 supplies the GPX file index and the marker's
                    // original index within that file's marker layer.
                    if (GpxHelper != null && calcthread != null && calcthread.WaypointNext1 != null) {
                        onItemSingleTapUp((int) calcthread.WaypointNext1.OriginalIndex, GpxFileManager.GPXFiles.get((int) calcthread.WaypointNext1.GPXIndex).mMarkers.getItemList().get((int) calcthread.WaypointNext1.OriginalIndex));
                    }
                }, 200);
            });

            Waypoint2.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(Waypoint2);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(Waypoint2);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (GpxHelper != null && calcthread != null && calcthread.WaypointNext2 != null) {
                        onItemSingleTapUp((int) calcthread.WaypointNext2.OriginalIndex, GpxFileManager.GPXFiles.get((int) calcthread.WaypointNext2.GPXIndex).mMarkers.getItemList().get((int) calcthread.WaypointNext2.OriginalIndex));
                    }
                }, 200);
            });

            // Opens the track the calculation thread is following, using its current file and
            // track indices. Nothing happens while either index is -1.
            TrackInfoBox.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(TrackInfoBox);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(TrackInfoBox);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (TrackInfo != null && GpxHelper != null && calcthread != null && GpxFileManager != null ) {
                        if(calcthread.GPXFileIndex!=-1 && calcthread.GPXTrackIndex != -1){
                            // Stores the current follow mode and turns following off before the
                            // track view opens.
                            CheckToStorePrevFollow();
                            if(TrackInfo.getVisibility()==View.VISIBLE) {
                                // Slides the panel out over 250 ms and hides it at 300 ms, after
                                // the animation has finished.
                                YoYo.with(Techniques.SlideOutLeft).duration(250).repeat(0).playOn(TrackInfo);
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    if(TrackInfo != null){
                                        TrackInfo.setVisibility(View.INVISIBLE);
                                    }
                                }, 300);
                            }
                            GpxHelper.TrackView(requireContext(), GpxFileManager.GPXFiles.get(calcthread.GPXFileIndex), GpxFileManager.GPXFiles.get(calcthread.GPXFileIndex).GPXTracks.get(calcthread.GPXTrackIndex), false);
                        }
                    }
                }, 200);
            });


            edit_save = LayoutView.findViewById(R.id.edit_save);
            // Tapping the save icon runs EditWidgets, which ends edit mode and saves the slot IDs.
            edit_save.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(edit_save);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(edit_save);
                new Handler(Looper.getMainLooper()).postDelayed(this::EditWidgets, 200);

            });

            BottomButtonsBox = LayoutView.findViewById(R.id.bottom_buttons_content);
            GPX_BUTTON = LayoutView.findViewById(R.id.gpx_box);
            // Opens the GPX box 200 ms after the bounce starts.
            GPX_BUTTON.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(GPX_BUTTON);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(GPX_BUTTON);
                new Handler(Looper.getMainLooper()).postDelayed(this::ShowGPXBox, 200);
            });

            FILES_BUTTON = LayoutView.findViewById(R.id.files_box);
            FILES_BUTTON.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(FILES_BUTTON);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(FILES_BUTTON);
                new Handler(Looper.getMainLooper()).postDelayed(this::ShowFilesBox, 200);
            });

            FollowLocationButton = LayoutView.findViewById(R.id.follow_location_box);
            FollowLocationButton.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(FollowLocationButton);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(FollowLocationButton);
                new Handler(Looper.getMainLooper()).postDelayed(this::FollowLocationClick, 200);
            });

            recorder_box = LayoutView.findViewById(R.id.recorder_box);
            recorder_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(recorder_box);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(recorder_box);
                new Handler(Looper.getMainLooper()).postDelayed(this::gpxRecorderClick, 200);
            });

            ZoomInButton = LayoutView.findViewById(R.id.button_zoom_in);
            ZoomInButton.setOnClickListener(view -> {
                // When zoom buttons are disabled, the invisible buttons still receive clicks but
                // do nothing.
                if (ZoomVisible) {
                    YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(ZoomInButton);
                    YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(ZoomInButton);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> MapInstance.getInstance().ZoomIN(), 200);
                }
            });

            ZoomOutButton = LayoutView.findViewById(R.id.button_zoom_out);
            ZoomOutButton.setOnClickListener(view -> {
                if (ZoomVisible) {
                    YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(ZoomOutButton);
                    YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(ZoomOutButton);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> MapInstance.getInstance().ZoomOUT(), 200);
                }
            });

            //LEFT MENU CONFIGURATION
            LeftMenu = new LeftMenuGenerator(this::LeftMenuSetVal);
            // Icons and texts are kept in parallel lists, so entry i pairs MenuIcons[i] with
            // MenuTexts[i]. The order here is the order of the menu.
            ArrayList<Drawable> MenuIcons = new ArrayList<>();
            ArrayList<String> MenuTexts = new ArrayList<>();

            // The tilt-adjust entry is added only when MainActivity.isCarpeOn is true.
            if(MainActivity.isCarpeOn){
                MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_perspective_adjust_gray));
                MenuTexts.add(requireActivity().getResources().getString(R.string.tilt_adjust_mode));
            }

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_gpx_file_format));
            MenuTexts.add(requireActivity().getResources().getString(R.string.manage_gpx_files));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.main_menu_icon_map));
            MenuTexts.add(requireActivity().getResources().getString(R.string.map_manager));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_map_style));
            MenuTexts.add(requireActivity().getResources().getString(R.string.map_type));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_online_map_layers));
            MenuTexts.add(requireActivity().getResources().getString(R.string.online_layers));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_map_options));
            MenuTexts.add(requireActivity().getResources().getString(R.string.map_view_options));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_grid_view_icon));
            MenuTexts.add(requireActivity().getResources().getString(R.string.edit_widgets_layout));

            MenuIcons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_menu));
            MenuTexts.add(requireActivity().getResources().getString(R.string.hide_menu));

            // Builds the menu inside MapViewUI. LeftMenuSetVal receives the text of each chosen
            // entry.
            LeftMenu.StartLayout(requireActivity(), inflater, MapViewUI, MenuIcons, MenuTexts);

        }
        return LayoutView;
    }


    /**
     * Runs before onCreateView. It flags that stored follow and GPX state must be restored on the
     * next resume and starts the reminder clock.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingOnCreate = true;
        onCreateTime = System.currentTimeMillis();
    }

    /**
     * Timer body, run every 500 ms, or 250 ms when MainActivity.CiPad is true. It shows the
     * purchase reminder when due, re-centres or rotates the map when the device has moved or the
     * compass has a heading, and updates the position marker, whose accuracy circle is capped at
     * 50 m.
     */
    private void HalfSecActions(){

        if(!StopTimers) {

            // 1000*60*60 = 3,600,000 ms. The reminder appears once an hour has passed since
            // onCreateTime on builds without a map activation.
            if(!mapBought  && (System.currentTimeMillis() - onCreateTime) > (1000*60*60)){

                if(MapViewUI!=null && dialogBuy == null){

                    String pattern = "dd-MM-yyyy";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                    String date = simpleDateFormat.format(new Date());

                    SharedPreferences.Editor editor = PreferencesInstance.getInstance().getEditor(requireContext());
                    // Stores today's date as "dd-MM-yyyy" under "BUYMAP". onResume reads it to
                    // shorten the wait when the screen is reopened on the same day.
                    editor.putString("BUYMAP",date).apply();

                    dialogBuy = new DialogConfirmTextOnly();
                    dialogBuy.Show(MapViewUI,getLayoutInflater(),
                            getResources().getString(R.string.map_plugin_missing_title),
                            getResources().getString(R.string.map_plugin_missing_message),
                            getResources().getString(R.string.ok),"BUY_MAP");

                    // Action removes this dialog and, for "BUY_MAP", opens the Shop activity.
                    dialogBuy.setListener(this::Action);
                    // Moves the baseline back 5 minutes, so after dismissal the next reminder is
                    // due in 55 minutes. The non-null dialogBuy blocks repeats until then.
                    onCreateTime = System.currentTimeMillis()-(1000*60*5);

                }
            }

            //Update marked position
            if (MainActivity.CurrentLocation != null && BaseLayerManager!=null) {
                // On the first fix, the map is centred straight away unless a finger is on the
                // screen.
                if (prevLocation == null) {
                    prevLocation = MainActivity.CurrentLocation;
                    if (!FingerEnabled) {
                        MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
                    }
                } else {

                    // Re-centres only for a real move: the coordinates changed, the step is under
                    // 200 m and at least half of FusedLocationService.minDistance, and the speed
                    // is at least minSpeed and 0.3 m/s. For example, if minDistance were 10, a 4 m
                    // step would not re-centre the map.
                    if (((MainActivity.CurrentLocation.getLatitude() != prevLocation.getLatitude()) || (MainActivity.CurrentLocation.getLongitude() != prevLocation.getLongitude())) && (MainActivity.CurrentLocation.distanceTo(prevLocation) < 200) && ((MainActivity.CurrentLocation.distanceTo(prevLocation) >= (FusedLocationService.minDistance/2.0))) && ((MainActivity.CurrentLocation.getSpeed() >= FusedLocationService.minSpeed)) && ((MainActivity.CurrentLocation.getSpeed() >= 0.3))) {
                        //Center map to new location
                        if (!FingerEnabled) {
                            // Skipped while a finger is down, so the map does not jump during a
                            // pan or a long press.
                            MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
                        }

                    } else if(useCompassSensor){
                        //Heading mode with compass on
                        if((MapInstance.getInstance().FollowLocationState == 2) && GotSensor && MainActivity.CurrentLocation.getSpeed()<FusedLocationService.minSpeed){
                            // Rotates the map to the compass heading at most once per second after
                            // the last map animation, and only while the device is slower than
                            // minSpeed.
                            if ((System.currentTimeMillis() - MapInstance.getInstance().LastMapAnimate) > 1000 && !FingerEnabled) {
                                MapInstance.getInstance().AnimateMapBearing(azimuth);
                            }
                        } else {
                            // Without compass rotation, the fallback re-centre runs once after
                            // each resume in compass mode and on every non-moving tick in the
                            // other modes.
                            if(!FirstLoc || MapInstance.getInstance().FollowLocationState != 2){
                                FirstLoc = true;
                                if (!FingerEnabled) {
                                    MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
                                }
                            }
                        }

                    }else{
                        if(!FirstLoc || MapInstance.getInstance().FollowLocationState != 2){
                            FirstLoc = true;
                            if (!FingerEnabled) {
                                MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
                            }
                        }
                    }

                    // Updated after every tick with a fix, so the next comparison measures only
                    // the latest step.
                    prevLocation=MainActivity.CurrentLocation;

                }

                // The location layer may have been disabled, for example by LocationUpdate before
                // a real fix arrived. It is switched on again whenever there is a current
                // location.
                if(BaseLayerManager.LocationLayer!=null){
                    if(!BaseLayerManager.LocationLayer.isEnabled())BaseLayerManager.LocationLayer.setEnabled(true);
                }

                // Outside compass mode the accuracy circle is drawn. Compass mode uses a fixed
                // radius of 1.
                if (MapInstance.getInstance().FollowLocationState != 2) {

                    if (BaseLayerManager.LocationLayer != null) {
                        if (FusedLocationService.Location != null) {
                            // Accuracy is capped at 50 m. For example, a 12 m accuracy draws 12 m,
                            // and 80 m draws 50 m.
                            if (FusedLocationService.Location.getAccuracy() < 50) {
                                BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), FusedLocationService.Location.getAccuracy());
                            } else {
                                BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), 50);
                            }

                        } else {
                            if (MainActivity.CurrentLocation.getAccuracy() < 50) {
                                BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), MainActivity.CurrentLocation.getAccuracy());
                            } else {
                                BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), 50);
                            }
                        }
                    }
                } else {
                    if (BaseLayerManager.LocationLayer != null) {
                        BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), 1);
                    }
                }


            } else {
                //No GPS :(

                if (BaseLayerManager!= null && BaseLayerManager.LocationLayer!=null) {
                    // Without a current location, the marker falls back to the service's location,
                    // or else to the last known location.
                    if (FusedLocationService.Location != null) {
                        BaseLayerManager.LocationLayer.setPosition(FusedLocationService.Location.getLatitude(), FusedLocationService.Location.getLongitude(), FusedLocationService.Location.getAccuracy());
                    } else if (FusedLocationService.LastKnownLocation != null) {
                        // Promotes the last known location into FusedLocationService.Location and
                        // sets CurrAccuracy to 901.0, which other code in the service reads.
                        FusedLocationService.Location = FusedLocationService.LastKnownLocation;
                        FusedLocationService.CurrAccuracy = 901.0f;
                        BaseLayerManager.LocationLayer.setPosition(FusedLocationService.LastKnownLocation.getLatitude(), FusedLocationService.LastKnownLocation.getLongitude(), FusedLocationService.LastKnownLocation.getAccuracy());
                    }

                    // Even without a fix, compass mode keeps rotating the map to the heading, at
                    // most once per second.
                    if (useCompassSensor && (MapInstance.getInstance().FollowLocationState == 2) && GotSensor) {
                        if ((System.currentTimeMillis() - MapInstance.getInstance().LastMapAnimate) > 1000 && (!FingerEnabled)) {
                            MapInstance.getInstance().AnimateMapBearing(azimuth);
                        }
                    }
                }

            }

            // Reposts itself. Because the post is inside the !StopTimers block, the loop ends
            // after onPause sets StopTimers.
            if (MainActivity.CiPad) {
                HalfSecHandler.postDelayed(HalfSecTimer, 250);
            } else {
                HalfSecHandler.postDelayed(HalfSecTimer, 500);
            }

        }
    }


    /**
     * Re-reads all map preferences, registers the location, controller, sensor and OBD listeners,
     * starts the timer, and restores saved state once after creation. It also sizes panels for the
     * screen, handles a camera return or a pending GPX file, and attaches the GPX recorder
     * listener after layout.
     */
    @Override
    public void onResume() {
        super.onResume();


        // Any one of the three activations counts as bought.
        mapBought = BillingInstance.getInstance().getMapViewActivation(requireActivity()) || BillingInstance.getInstance().getMapView12Activation(requireActivity()) || BillingInstance.getInstance().getMapViewLifeActivation(requireActivity());

        if (!mapBought) {
            String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

            // If the reminder was already shown today, the baseline moves back 5 minutes (300000
            // ms), so the next reminder comes 55 minutes into this session instead of 60.
            if (PreferencesInstance.getInstance().getPreferences(requireContext()).getString("BUYMAP", "notset").equals(date)) {
                onCreateTime = System.currentTimeMillis() - 300000;
            }
        }

        ShowWaypoint1 = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_one_waypoint_progress", true);
        ShowWaypoint2 = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_gpx_nextwaypoint2", true);

        // Hiding the first waypoint hides both panels, because the second is shown only after the
        // first.
        if (Waypoint1 != null && Waypoint2 != null) {
            if (!ShowWaypoint1) {
                Waypoint1.setVisibility(View.INVISIBLE);
                Waypoint2.setVisibility(View.INVISIBLE);
            }
        }

        if (Waypoint2 != null) {
            if (!ShowWaypoint2) {
                Waypoint2.setVisibility(View.INVISIBLE);
            }
        }


        // An existing thread is restarted with the current GPX manager if track progress is on,
        // and stopped with the panel hidden if it is off.
        if (calcthread != null && GpxFileManager != null) {
            if (PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_gpx_track_progress", true)) {
                Handler handler = new Handler(Looper.getMainLooper());
                calcthread.StartThread(handler, GpxFileManager);
            } else {
                calcthread.StopThread();
                TrackInfo.setVisibility(View.INVISIBLE);
            }
        } else {
            if (PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_gpx_track_progress", true)) {
                if (GpxFileManager != null) {
                    // A new thread is created here but not started. OrganizeMapLayers or LoadGPX
                    // start it once GPX files are loaded.
                    if (calcthread == null) {
                        calcthread = new CalcThreadLoop(this);
                    }
                }
            } else {
                TrackInfo.setVisibility(View.INVISIBLE);
            }
        }

        // Lets HalfSecActions run again. The timer itself is posted further down.
        StopTimers = false;

        // Allows one fallback re-centre after resuming.
        FirstLoc = false;


        MapLockMode = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("long_press_enter_lock", false);


        if (PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_zoom_button", true)) {
            ZoomVisible = true;
            if (ZoomInButton != null) {
                ZoomInButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_round_zoomin));
            }
            if (ZoomOutButton != null) {
                ZoomOutButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_round_zoomout));
            }
        } else {
            // With zoom buttons off, the buttons stay in the layout with an invisible drawable,
            // and their click handlers check ZoomVisible.
            ZoomVisible = false;
            if (ZoomInButton != null) {
                ZoomInButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.gpx_pin_invisible));
            }
            if (ZoomOutButton != null) {
                ZoomOutButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.gpx_pin_invisible));
            }
        }

        // Read before the sensor block below, which registers listeners only when this is true.
        useCompassSensor = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("use_compass", false);

        // Resumes the menu, the open dialog if any, and the map view, which onPause paused and
        // hid.
        LeftMenu.ResumeMenu();

        if (dialog != null) {
            dialog.Resume();
        }

        MapInstance.getInstance().ResumeMap();

        MapInstance.getInstance().SetMapViewVisibility(true);

        // Unit preferences are re-read on every resume, so changes made in the options screen take
        // effect on return.
        usemiles = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("mph", false);

        usefahrenheit = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("fahrenheit", false);



        // The base layer manager and its maps are loaded only once per fragment instance. A failed
        // load is logged and the screen still opens.
        if (BaseLayerManager == null) {
            BaseLayerManager = new BaseLayersManager(this);
            try {
                BaseLayerManager.LoadMap(requireActivity());
            } catch (Exception e) {
                Log.v("DMD", e.toString());
            }
        }

        // A new method reference is registered on each resume, and onPause removes that same
        // reference.
        locationInterface = this::LocationUpdate;

        FusedLocationService.AddLocationInterface(locationInterface);

        if (controllerListener == null) {
            controllerListener = new ControllerListener();
            controllerListener.setListener(this::ReportKeyPress);
        }

        // The listener is started on every resume even though it is created only once.
        controllerListener.StartListener(requireActivity());

        // Runs LoadOnCreateState once per creation. It must come after BaseLayerManager exists,
        // because it sets the centre mode on its location layer.
        if (PendingOnCreate) {
            PendingOnCreate = false;
            LoadOnCreateState();
        }

        // Reset so the map is not rotated with a stale azimuth before new sensor data arrives.
        GotSensor = false;

        if (useCompassSensor) {
            if (compassFilter == null) {
                compassFilter = new AngleLowPassFilter();
            }

            // Registers two separate listeners. The accelerometer only stores gravity, and each
            // magnetic reading computes the heading from the latest gravity values.
            sensorManager = (SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorEventListenerAccelrometer = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        floatGravity = event.values;
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            sensorEventListenerMagneticField = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        // The magnetic event drives the computation, so the heading updates at the
                        // magnetometer's rate.
                        floatGeoMagnetic = event.values;
                        if (floatGravity != null) {
                            // getRotationMatrix returns false when the readings cannot give a
                            // valid orientation, for example when gravity is near zero. In that
                            // case the azimuth keeps its last value.
                            boolean success = SensorManager.getRotationMatrix(floatRotationMatrix, I, floatGravity, floatGeoMagnetic);
                            if (success) {

                                final float[] floatRotationMatrixt = floatRotationMatrix;
                                // Remaps axes (X kept, Z used as the new Y) so that the azimuth
                                // follows the direction the back of an upright screen faces, not
                                // the top edge of a flat device.
                                SensorManager.remapCoordinateSystem(floatRotationMatrixt, SensorManager.AXIS_X, SensorManager.AXIS_Z, floatRotationMatrixt);
                                SensorManager.getOrientation(floatRotationMatrixt, floatOrientation);

                                // Index 0 of the orientation is the azimuth in radians, from -π to
                                // π. The filter averages these angles before they are converted to
                                // degrees.
                                compassFilter.add(floatOrientation[0]);
                                float thisAzimuth = (float) Math.toDegrees(compassFilter.average());



                                // When a raw location is known, the local magnetic declination is
                                // added to turn the magnetic heading into a true heading.
                                if (FusedLocationService.LastPureLocation != null) {
                                    GeomagneticField field = new GeomagneticField((float) FusedLocationService.LastPureLocation.getLatitude(), (float) FusedLocationService.LastPureLocation.getLongitude(), (float) FusedLocationService.LastPureLocation.getAltitude(), System.currentTimeMillis());
                                    thisAzimuth += field.getDeclination(); // trueAzimuth = magneticAzimuth + declination;
                                }
                                // Brings the heading into 0 to 360. For example, -170° plus a 2°
                                // declination gives -168, and (-168 + 360) % 360 = 192.
                                azimuth = (thisAzimuth + 360) % 360;
                                GotSensor = true;
                            }
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            // Both sensors use SENSOR_DELAY_NORMAL. onPause unregisters the two listeners.
            sensorManager.registerListener(sensorEventListenerAccelrometer, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorEventListenerMagneticField, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
        }

        ignoredDtcErrors = new ArrayList<>();

        // Loaded synchronously on the main thread at every resume. updateTroubleCodeAmount uses it
        // to leave ignored codes out of the count.
        ignoredDtcErrors = DbInstance.getInstance().getObdErrorsDb().getAllErrors();

        // Rebuilds the widget slots and OBD commands from preferences.
        SetWidgets();

        // The first timer tick runs 500 ms after resume, and HalfSecActions then sets its own
        // period.
        HalfSecHandler.postDelayed(HalfSecTimer,500);

        // In landscape, screen height picks the panel spacing. Below 750 px only the track spacers
        // change, from 750 to 799 px the icons also become Sheight/22, and on screens taller than
        // 1079 px and wider than 2000 px the bottom spacer shrinks and icons become Sheight/17.
        if (!MainActivity.PortraitMode) {
            if (MainActivity.Sheight < 750) {
                if (TrackInfo != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) TrackProgress_bottom_space.getLayoutParams();
                    params.verticalWeight = 16f;
                    TrackProgress_bottom_space.setLayoutParams(params);
                    ConstraintLayout.LayoutParams paramstop = (ConstraintLayout.LayoutParams) TrackProgress_top_space.getLayoutParams();
                    paramstop.verticalWeight = 18f;
                    TrackProgress_top_space.setLayoutParams(paramstop);
                }
            } else if (MainActivity.Sheight < 800) {
                if (TrackInfo != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) TrackProgress_bottom_space.getLayoutParams();
                    params.verticalWeight = 20f;
                    TrackProgress_bottom_space.setLayoutParams(params);
                    ConstraintLayout.LayoutParams paramstop = (ConstraintLayout.LayoutParams) TrackProgress_top_space.getLayoutParams();
                    paramstop.verticalWeight = 18f;
                    TrackProgress_top_space.setLayoutParams(paramstop);
                }
                if (widget_small_1_icon != null) {
                    // For example, with Sheight 768 each icon is 768/22 = 34 px square.
                    widget_small_1_icon.getLayoutParams().height = MainActivity.Sheight / 22;
                    widget_small_1_icon.getLayoutParams().width = MainActivity.Sheight / 22;
                    widget_small_2_icon.getLayoutParams().height = MainActivity.Sheight / 22;
                    widget_small_2_icon.getLayoutParams().width = MainActivity.Sheight / 22;
                    widget_small_3_icon.getLayoutParams().height = MainActivity.Sheight / 22;
                    widget_small_3_icon.getLayoutParams().width = MainActivity.Sheight / 22;
                    widget_small_4_icon.getLayoutParams().height = MainActivity.Sheight / 22;
                    widget_small_4_icon.getLayoutParams().width = MainActivity.Sheight / 22;
                }
            } else if (MainActivity.Sheight > 1079 && MainActivity.Swidth > 2000) {
                // Weight 2 makes the bottom spacer small on large landscape screens, which moves
                // the track panel down.
                if (TrackInfo != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) TrackProgress_bottom_space.getLayoutParams();
                    params.verticalWeight = 2f;
                    TrackProgress_bottom_space.setLayoutParams(params);
                }
                if (widget_small_1_icon != null) {
                    // For example, with Sheight 1200 each icon is 1200/17 = 70 px square.
                    widget_small_1_icon.getLayoutParams().height = MainActivity.Sheight / 17;
                    widget_small_1_icon.getLayoutParams().width = MainActivity.Sheight / 17;
                    widget_small_2_icon.getLayoutParams().height = MainActivity.Sheight / 17;
                    widget_small_2_icon.getLayoutParams().width = MainActivity.Sheight / 17;
                    widget_small_3_icon.getLayoutParams().height = MainActivity.Sheight / 17;
                    widget_small_3_icon.getLayoutParams().width = MainActivity.Sheight / 17;
                    widget_small_4_icon.getLayoutParams().height = MainActivity.Sheight / 17;
                    widget_small_4_icon.getLayoutParams().width = MainActivity.Sheight / 17;
                }
            }
        } else {
            // In portrait, a narrow screen (under 801 px wide and 1280 px tall) gets spacer weight
            // 85. A large screen (over 1000 px wide and 2000 px tall) gets weight 70 and icons of
            // Sheight/30, for example 2400/30 = 80 px.
            if (widgets_space_left != null) {
                if (MainActivity.Swidth < 801 && MainActivity.Sheight < 1280) {
                    ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) widgets_space_left.getLayoutParams();
                    params1.horizontalWeight = 85f;
                    widgets_space_left.setLayoutParams(params1);
                } else if (MainActivity.Swidth > 1000 && MainActivity.Sheight > 2000) {
                    ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) widgets_space_left.getLayoutParams();
                    params1.horizontalWeight = 70f;
                    widgets_space_left.setLayoutParams(params1);
                    if (widget_small_1_icon != null) {
                        widget_small_1_icon.getLayoutParams().height = MainActivity.Sheight / 30;
                        widget_small_1_icon.getLayoutParams().width = MainActivity.Sheight / 30;
                        widget_small_2_icon.getLayoutParams().height = MainActivity.Sheight / 30;
                        widget_small_2_icon.getLayoutParams().width = MainActivity.Sheight / 30;
                        widget_small_3_icon.getLayoutParams().height = MainActivity.Sheight / 30;
                        widget_small_3_icon.getLayoutParams().width = MainActivity.Sheight / 30;
                        widget_small_4_icon.getLayoutParams().height = MainActivity.Sheight / 30;
                        widget_small_4_icon.getLayoutParams().width = MainActivity.Sheight / 30;
                    }
                }
            }
        }

        // Handle Camera return
        if (MainActivity.cameraRequest) {
            // After returning from the camera, the file browser either attaches a photo or
            // processes the picture just taken, and the matching MainActivity flag is cleared so
            // this runs once.
            MainActivity.cameraRequest = false;
            getFileBrowser().addPhoto();
        } else if (MainActivity.pictureTaken) {
            MainActivity.pictureTaken = false;
            getFileBrowser().processPhoto();
        }


        // Runs after layout, so the measured height is known. The measured height becomes an
        // explicit pixel height, so later content added to this container cannot change its size.
        waypointbody.post(() -> {
            int layoutHeight = waypointbody.getHeight();
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) waypointbody.getLayoutParams();
            params.height = layoutHeight;
            waypointbody.setLayoutParams(params);

            // A GPX file handed to the app is opened here. During an import, the file browser only
            // refreshes, and the flag is left for it.
            if (MainActivity.GPXOpenFile) {
                //Open pending GPX file
                if (PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("IMPORTING-GPX", false)) {
                    getFileBrowser().refreshAfterImport();
                } else {
                    // Removes any copy of the same path that is already loaded, so the file is not
                    // shown twice.
                    if (GpxFileManager != null) {
                        if (GpxFileManager.GPXFiles != null) {
                            for (int c = 0; c < GpxFileManager.GPXFiles.size(); c++) {
                                if (GpxFileManager.GPXFiles.get(c).FilePath.equals(MainActivity.GPXFiletoOpen)) {
                                    GpxFileManager.RemoveGPX(GpxFileManager, GpxFileManager.GPXFiles.get(c), false);
                                }
                            }
                        }
                    }
                    // Cleared before loading so a later resume does not open the file again. It is
                    // loaded with reloadData false and inEdit true.
                    MainActivity.GPXOpenFile = false;
                    LoadGPX(MainActivity.GPXFiletoOpen, false, true);
                }
            } else {
                // With no file pending, any stale import flag is reset.
                PreferencesInstance.getInstance().getEditor(requireActivity()).putBoolean("IMPORTING-GPX", false).apply();
            }


            // Recorder hooks need the map view, because the recorded track is drawn on it.
            if (MapInstance.getInstance().mapView != null) {
                // Start GPX RECORDER UI interface
                gpxRecordingListener = new GpxRecordingListener() {

                    // The recorder button background follows the state: inactive when stopped,
                    // recording, or paused. An open recorder panel also refreshes its values.
                    @Override
                    public void reportState(GpxRecorder.state newState) {
                        if (recorder_box != null && recorder_box.getContext() != null) {
                            if (newState == GpxRecorder.state.Stopped) {
                                recorder_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_round_gpx_record_inactive));
                            } else if (newState == GpxRecorder.state.Recording) {
                                recorder_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_round_gpx_record_recording));
                            } else if (newState == GpxRecorder.state.Paused) {
                                recorder_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_round_gpx_record_paused));
                            }
                            if (gpxRecorderUi != null) {
                                if (gpxRecorderUi.isVisible()) {
                                    gpxRecorderUi.updateValues();
                                }
                            }
                        }
                    }

                    @Override
                    public void reportNewPoint(EntityGpxRecorderPoints newPoint) {
                        if (gpxRecorderUi != null) {
                            if (gpxRecorderUi.isVisible()) {
                                gpxRecorderUi.updateValues();
                            }
                        }
                    }

                    @Override
                    public void setLocationStateZero() {
                        SetLocationState(0);
                    }

                    // Called by the recorder when its layer changes, and re-orders layers without
                    // restarting the calculation thread.
                    @Override
                    public void organizeLayers() {
                        OrganizeMapLayers(false);
                    }
                };
                // Attached on every resume and removed in onPause, so at most one listener from
                // this fragment is registered at a time.
                FusedLocationService.getGpxRecorder().addListener(gpxRecordingListener);

                // Draws the recorded track on the map and gives the recorder the waypoint
                // container.
                FusedLocationService.getGpxRecorder().loadGPXtoMap(requireContext(), MapInstance.getInstance().mapView, waypointbody);

                // Sets the button background once from the current state, because reportState only
                // fires on later changes.
                if (recorder_box != null) {
                    if (FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Stopped) {
                        recorder_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_round_gpx_record_inactive));
                    } else if (FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Recording) {
                        recorder_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_round_gpx_record_recording));
                    } else if (FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Paused) {
                        recorder_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_map_round_gpx_record_paused));
                    }
                }
            }
        });


        // Recording that started while this screen was paused added a layer, so the layers are
        // re-ordered on return.
        if (wasStopped && (FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Recording ||
                FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Paused)) {
            OrganizeMapLayers(false);
        }

    }


    /**
     * The recorder button toggles the recorder panel. The first tap creates it inside MapViewUI.
     */
    private void gpxRecorderClick() {
        if (gpxRecorderUi == null) {
            gpxRecorderUi = new GpxRecorderUi(requireActivity(), MapViewUI, waypointbody);
        }
        if (gpxRecorderUi.isVisible()) {
            gpxRecorderUi.close(false);
        } else {
            gpxRecorderUi.showRecorderBox();
        }
    }

    /**
     * Reads the OBD and gear preferences, unregisters the previous commands, then for each slot
     * shows its icon and collects the OBD commands its widget needs. It finally registers this
     * fragment and the commands with the OBD service, or unregisters the fragment when no slot
     * needs OBD data.
     */
    private void SetWidgets() {
        speedFromGPS = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("ignore_obd_speed",true);
        // A value that does not parse falls back to 350, and 350 is written back so the next read
        // succeeds.
        try {
            mileage = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("obd_mileage", "350"));
        }catch (Exception ex){
            mileage =350;
            PreferencesInstance.getInstance().getPreferences(requireActivity()).edit().putString("obd_mileage", "350").apply();
            Log.v("OBDSERVICE", "calculated_fuel_level: " + ex.getMessage());
        }

        // Gear count and the RPM threshold are parsed without a fallback.
        numberOfGears = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("number_of_gears", "6"));
        minRPMToCalculate = Integer.parseInt(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("start_calculation_min_rpm", "1800"));

        // Each ratio that does not parse is replaced by its default, for example 0.0065 for first
        // gear, and the default is stored back in the preference.
        try {
            firstRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_one_ratio", "0.0065"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "firstRatio: " + ex.getMessage());
            firstRatio= 0.0065;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_one_ratio", firstRatio + "").apply();
        }


        try {
            secondRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_two_ratio", "0.0094"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "secondRatio: " + ex.getMessage());
            secondRatio= 0.0094;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_two_ratio", secondRatio + "").apply();
        }

        try {
            thirdRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_three_ratio", "0.0126"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "thirdRatio: " + ex.getMessage());
            thirdRatio= 0.0126;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_three_ratio", thirdRatio + "").apply();
        }

        try {
            fourthRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_four_ratio", "0.0156"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "fourthRatio: " + ex.getMessage());
            fourthRatio= 0.0156;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_four_ratio", fourthRatio + "").apply();
        }

        try {
            fifthRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_five_ratio", "0.0179"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "fifthRatio: " + ex.getMessage());
            fifthRatio= 0.0179;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_five_ratio", fifthRatio + "").apply();
        }

        try {
            sixthRatio = Double.parseDouble(PreferencesInstance.getInstance().getPreferences(requireActivity()).getString("gear_six_ratio", "0.0194"));
        }catch (Exception ex){
            Log.v("OBDSERVICE", "sixthRatio: " + ex.getMessage());
            sixthRatio = 0.0194;
            PreferencesInstance.getInstance().getEditor(requireContext()).putString("gear_six_ratio", sixthRatio + "").apply();
        }

        // Removes the commands from the previous call first, so changing a slot does not leave old
        // commands polling.
        if(this.commands != null && !this.commands.isEmpty()) {
            for(ObdCommand command: commands){
                MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDCommand(command);
            }
        }
        commands = new ArrayList<>();
        // Slot 1 defaults to the speed widget (1) and the other slots to empty (0).
        Widget1ID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("widget1", 1);
        Widget2ID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("widget2", 0);
        Widget3ID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("widget3", 0);
        Widget4ID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("widget4", 0);
        // Set only by OBD-only widgets. A speed widget in slot 1 may add a SpeedCommand but leaves
        // this false, so that command is registered only when another slot needs OBD.
        boolean hasOBDCommand = false;

        // The four switches below differ only in the slot's views. IDs without a case leave the
        // slot as it was.
        switch (Widget1ID){
            // An empty slot shows an add-shortcut box in edit mode and is fully hidden otherwise.
            case 0:
                widget_small_1_icon.setVisibility(View.INVISIBLE);
                if(EditWidgetsMode){
                    widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
                }else{
                    widget_small_1.setVisibility(View.INVISIBLE);
                    widget_small_1_val.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_speedo_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                // OBD speed is polled only when the GPS-speed preference is off.
                if(!speedFromGPS) {
                    SpeedCommand speedCommand = new SpeedCommand();
                    commands.add(speedCommand);
                }
                break;
            // Altitude, heading and trip distance come from LocationUpdate and need no OBD
            // command.
            case 2:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_altitude_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 3:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_heading_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 4:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trip_distance_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 5:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_temperature_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                EngineCoolantTemperatureCommand engineCoolantTemperatureCommand = new EngineCoolantTemperatureCommand();
                commands.add(engineCoolantTemperatureCommand);
                hasOBDCommand = true;
                break;
            case 6:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_battery_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                ModuleVoltageCommand moduleVoltageCommand = new ModuleVoltageCommand();
                commands.add(moduleVoltageCommand);
                hasOBDCommand = true;
                break;
            case 7:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_error_small_widget));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
                commands.add(troubleCodesCommand);
                hasOBDCommand = true;
                break;
            case 8:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_rpm));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand = new RPMCommand();
                commands.add(rpmCommand);
                hasOBDCommand = true;
                break;
            case 9:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_fuel));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();
                commands.add(fuelLevelCommand);
                hasOBDCommand = true;
                break;

            // The gear widget needs RPM, and OBD speed as well when GPS speed is not used. Two
            // gear or speed slots add the same command type twice.
            case 10:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_gear));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand2 = new RPMCommand();
                commands.add(rpmCommand2);
                if(!speedFromGPS) {
                    SpeedCommand speedCommand2 = new SpeedCommand();
                    commands.add(speedCommand2);
                }
                hasOBDCommand = true;
                break;

            case 11:
                widget_small_1_val.setVisibility(View.VISIBLE);
                widget_small_1.setVisibility(View.VISIBLE);
                widget_small_1_icon.setVisibility(View.VISIBLE);
                widget_small_1_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_o2_mix));
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                OxygenSensor1 oxygenSensor = new OxygenSensor1();
                commands.add(oxygenSensor);
                hasOBDCommand = true;
                break;
        }

        switch (Widget2ID){
            case 0:
                widget_small_2_icon.setVisibility(View.INVISIBLE);
                if(EditWidgetsMode){
                    widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
                }else{
                    widget_small_2_val.setVisibility(View.INVISIBLE);
                    widget_small_2.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_speedo_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                if(!speedFromGPS) {
                    SpeedCommand speedCommand = new SpeedCommand();
                    commands.add(speedCommand);
                }
                break;
            case 2:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_altitude_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 3:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_heading_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 4:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trip_distance_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 5:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_temperature_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                EngineCoolantTemperatureCommand engineCoolantTemperatureCommand = new EngineCoolantTemperatureCommand();
                commands.add(engineCoolantTemperatureCommand);
                hasOBDCommand = true;
                break;
            case 6:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_battery_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                ModuleVoltageCommand moduleVoltageCommand = new ModuleVoltageCommand();
                commands.add(moduleVoltageCommand);
                hasOBDCommand = true;
                break;
            case 7:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_error_small_widget));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
                commands.add(troubleCodesCommand);
                hasOBDCommand = true;
                break;
            case 8:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_rpm));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand = new RPMCommand();
                commands.add(rpmCommand);
                hasOBDCommand = true;
                break;
            case 9:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_fuel));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();
                commands.add(fuelLevelCommand);
                hasOBDCommand = true;
                break;
            case 10:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_gear));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand2 = new RPMCommand();
                commands.add(rpmCommand2);
                if(!speedFromGPS) {
                    SpeedCommand speedCommand2 = new SpeedCommand();
                    commands.add(speedCommand2);
                }
                hasOBDCommand = true;
                break;

            case 11:
                widget_small_2_val.setVisibility(View.VISIBLE);
                widget_small_2.setVisibility(View.VISIBLE);
                widget_small_2_icon.setVisibility(View.VISIBLE);
                widget_small_2_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_o2_mix));
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                OxygenSensor1 oxygenSensor = new OxygenSensor1();
                commands.add(oxygenSensor);
                hasOBDCommand = true;
                break;
        }

        switch (Widget3ID){
            case 0:
                widget_small_3_icon.setVisibility(View.INVISIBLE);
                if(EditWidgetsMode){

                    widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
                }else{
                    widget_small_3_val.setVisibility(View.INVISIBLE);
                    widget_small_3.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_speedo_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                if(!speedFromGPS) {
                    SpeedCommand speedCommand = new SpeedCommand();
                    commands.add(speedCommand);
                }
                break;
            case 2:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_altitude_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 3:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_heading_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 4:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trip_distance_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 5:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_temperature_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                EngineCoolantTemperatureCommand engineCoolantTemperatureCommand = new EngineCoolantTemperatureCommand();
                commands.add(engineCoolantTemperatureCommand);
                hasOBDCommand = true;
                break;
            case 6:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_battery_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                ModuleVoltageCommand moduleVoltageCommand = new ModuleVoltageCommand();
                commands.add(moduleVoltageCommand);
                hasOBDCommand = true;
                break;
            case 7:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_error_small_widget));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
                commands.add(troubleCodesCommand);
                hasOBDCommand = true;
                break;
            case 8:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_rpm));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand = new RPMCommand();
                commands.add(rpmCommand);
                hasOBDCommand = true;
                break;
            case 9:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_fuel));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();
                commands.add(fuelLevelCommand);
                hasOBDCommand = true;
                break;
            case 10:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_gear));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand2 = new RPMCommand();
                commands.add(rpmCommand2);
                if(!speedFromGPS) {
                    SpeedCommand speedCommand2 = new SpeedCommand();
                    commands.add(speedCommand2);
                }
                hasOBDCommand = true;
                break;

            case 11:
                widget_small_3_val.setVisibility(View.VISIBLE);
                widget_small_3.setVisibility(View.VISIBLE);
                widget_small_3_icon.setVisibility(View.VISIBLE);
                widget_small_3_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_o2_mix));
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                OxygenSensor1 oxygenSensor = new OxygenSensor1();
                commands.add(oxygenSensor);
                hasOBDCommand = true;
                break;
        }

        switch (Widget4ID){
            case 0:
                widget_small_4_icon.setVisibility(View.INVISIBLE);
                if(EditWidgetsMode){
                    widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
                }else{
                    widget_small_4_val.setVisibility(View.INVISIBLE);
                    widget_small_4.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_speedo_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                if(!speedFromGPS) {
                    SpeedCommand speedCommand = new SpeedCommand();
                    commands.add(speedCommand);
                }
                break;
            case 2:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_altitude_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 3:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_heading_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 4:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_trip_distance_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                break;
            case 5:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_temperature_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                EngineCoolantTemperatureCommand engineCoolantTemperatureCommand = new EngineCoolantTemperatureCommand();
                commands.add(engineCoolantTemperatureCommand);
                hasOBDCommand = true;
                break;
            case 6:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_battery_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                ModuleVoltageCommand moduleVoltageCommand = new ModuleVoltageCommand();
                commands.add(moduleVoltageCommand);
                hasOBDCommand = true;
                break;
            case 7:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_error_small_widget));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                TroubleCodesCommand troubleCodesCommand = new TroubleCodesCommand();
                commands.add(troubleCodesCommand);
                hasOBDCommand = true;
                break;
            case 8:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_rpm));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand = new RPMCommand();
                commands.add(rpmCommand);
                hasOBDCommand = true;
                break;
            case 9:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_fuel));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                FuelLevelCommand fuelLevelCommand = new FuelLevelCommand();
                commands.add(fuelLevelCommand);
                hasOBDCommand = true;
                break;
            case 10:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_gear));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                RPMCommand rpmCommand2 = new RPMCommand();
                commands.add(rpmCommand2);
                if(!speedFromGPS) {
                    SpeedCommand speedCommand2 = new SpeedCommand();
                    commands.add(speedCommand2);
                }
                hasOBDCommand = true;
                break;

            case 11:
                widget_small_4_val.setVisibility(View.VISIBLE);
                widget_small_4.setVisibility(View.VISIBLE);
                widget_small_4_icon.setVisibility(View.VISIBLE);
                widget_small_4_icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.obd_widget_icon_o2_mix));
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.circle_background));
                OxygenSensor1 oxygenSensor = new OxygenSensor1();
                commands.add(oxygenSensor);
                hasOBDCommand = true;
                break;
        }


        // Read after the switches, so it only affects which collected commands are registered, not
        // the slot display.
        calcFuel = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("calculated_fuel_level", false);

        // Registers this fragment as a sensor listener and asks the service to connect before
        // adding commands.
        if(hasOBDCommand){
            MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDSensorInterface(this);
            MainActivity.getModules().getOBDServiceManager(requireContext()).connectOBD();
            for(ObdCommand command: commands) {
                // With calculated fuel on, commands whose name contains "Fuel Level" are skipped,
                // so the fuel slot is not overwritten by ECU readings.
                if(!calcFuel) {
                    MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDCommand(command);
                }else{
                    // With the calculated fuel level on, the fuel level is not polled from the ECU
                    if(!command.getName().contains("Fuel Level")){
                        MainActivity.getModules().getOBDServiceManager(requireContext()).addOBDCommand(command);
                    }
                }
            }
        }else{
            // With no OBD widget, this fragment stops receiving sensor callbacks. Commands
            // collected for a speed slot stay unregistered.
            MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDSensorInterface(this);
        }
    }

    /**
     * Undoes what onResume set up: the recorder listener, calculation thread, compass listeners,
     * OBD commands and sensor interface, timer, menu, controller and location callbacks, then
     * pauses and hides the map.
     */
    @Override
    public void onPause()
    {
        // Captured before the listener is removed, so onResume can tell whether recording started
        // while paused.
        wasStopped = FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Stopped;
        FusedLocationService.getGpxRecorder().removeListener(gpxRecordingListener);
        gpxRecordingListener = null;
        if (calcthread!= null)
        {
            calcthread.StopThread();
        }
        // Each unregister is wrapped on its own, so a failure on one does not skip the other
        // teardown steps.
        try
        {
            if (sensorManager!=null)
                sensorManager.unregisterListener(sensorEventListenerAccelrometer);
        }catch (Exception e){Log.v("DMD2","Exception: "+e.toString());}
        try
        {
            if (sensorManager!=null)
                sensorManager.unregisterListener(sensorEventListenerMagneticField);
        }catch (Exception e){Log.v("DMD2","Exception: "+e.toString());}
        // Leaving the screen always ends map lock mode.
        MapLocked = false;
        if (commands!=null && !commands.isEmpty())
        {
            for (ObdCommand cmd : commands)
            {
                MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDCommand(cmd);
            }
        }
        // Setting commands to null makes the next SetWidgets skip its removal loop, because these
        // commands were already removed here.
        commands=null;
        MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDSensorInterface(this);
        // Stops any tick that is already queued from running its body or reposting, in addition to
        // removeCallbacks below.
        StopTimers = true;
        try
        {
            HalfSecHandler.removeCallbacks(HalfSecTimer);
        }catch (Exception e){Log.v("DMD2","Exception: "+e.toString());}
        if (LeftMenu!=null)
        {
            LeftMenu.PauseMenu();
        }
        if (this.controllerListener!=null)
        {
            controllerListener.StopListener(requireActivity());
        }
        if (this.locationInterface!=null)
        {
            FusedLocationService.RemoveLocationInterface(locationInterface);
        }
        MapInstance.getInstance().SetMapViewVisibility(false);
        MapInstance.getInstance().PauseMap(requireContext());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops the managers so a later resume on a new instance builds them again.
        // PendingOnCreate and FirstLoc are reset for the same reason.
        this.BaseLayerManager = null;
        this.controllerListener = null;
        this.LayerOrganizer = null;
        this.GpxHelper = null;

        PendingOnCreate = false;
        FirstLoc = false;

        super.onDestroy();
    }
    /**
     * Called for every touch on the map view. It tracks one- and two-finger gestures, schedules a
     * long-press check 1100 ms after a finger goes down, and on lift turns following off for
     * presses longer than 200 ms.
     */
    void handleTouch(MotionEvent m) {
        int pointerCount = m.getPointerCount();
        // A two-finger move marks a pinch or tilt gesture. On lift, tilt is checked only in
        // compass mode, and zoom is always checked.
        if (pointerCount == 2) {
            int action = m.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    TwoFingerEnabled =true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (TwoFingerEnabled) {
                        TwoFingerEnabled = false;
                        if (MapInstance.getInstance().FollowLocationState==2)
                            MapInstance.getInstance().CheckForManualTiltAdjust();
                        MapInstance.getInstance().CheckForManualZoomAdjust();
                    }
                    m_distance = 0;
            }
        } else {
            int action = m.getActionMasked();
            switch (action) {
                // Records where and when the finger went down, and posts the long-press check. The
                // check itself decides whether the press still qualifies.
                case MotionEvent.ACTION_DOWN:
                    m_distance = 0;
                    p1 = new Point((int) m.getX(), (int) m.getY());
                    FingerEnabled = true;
                    onefingertime = System.currentTimeMillis();
                    final float downX = m.getX();
                    final float downY = m.getY();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {

                        // Converts the down point to map coordinates when the check fires, 1100 ms
                        // later. LongPressMapAction then requires the finger to still be down.
                        LongPressMapAction(MapInstance.getInstance().mapView.map().viewport().fromScreenPoint(downX,downY));
                    }, 1100);
                    break;
                case MotionEvent.ACTION_MOVE:
                    p2 = new Point((int) m.getX(), (int) m.getY());
                    // Distance from the down point. For example, moving from (100,100) to
                    // (112,109) gives √(144+81) = 15 px, which is still under the 20 px long-press
                    // limit.
                    if (FingerEnabled)
                        m_distance = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
                    break;
                case MotionEvent.ACTION_UP:
                    if (TwoFingerEnabled) {
                        TwoFingerEnabled = false;
                        if (MapInstance.getInstance().FollowLocationState==2)
                            MapInstance.getInstance().CheckForManualTiltAdjust();
                        MapInstance.getInstance().CheckForManualZoomAdjust();
                    } else if ((System.currentTimeMillis() - onefingertime) > 200) {
                        MapTouchAction();
                    }
                    m_distance = 0;
                    // Clearing FingerEnabled on lift cancels any pending long press, because
                    // LongPressMapAction checks it.
                    FingerEnabled = false;
            }
        }
    }

    /**
     * Places the long-press pin and opens its panel when the press still qualifies: one finger
     * down, no two-finger gesture, moved less than 20 px, and held more than 1000 ms.
     */
    private void LongPressMapAction(GeoPoint fingerpoint)
    {
        if (FingerEnabled && !TwoFingerEnabled && m_distance < 20 && (System.currentTimeMillis() - onefingertime)>1000)
        {
            if (fingerpoint!=null)
            {
                // The pin and its marker symbol are built once, and later presses only move the
                // pin.
                if (LongPressPin == null) {
                    LongPressPin = new MarkerItem("Long Press Pin", "Long Press Pin", fingerpoint);
                    AndroidBitmap abm = new AndroidBitmap(GPXTools.drawableToBitmap(AppCompatResources.getDrawable(requireActivity(), R.drawable.gpx_pin_other)));
                    MarkerSymbol symbol = new MarkerSymbol(abm, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                    LongPressPin.setMarker(symbol);
                } else {
                    LongPressPin.geoPoint = fingerpoint;
                }

                if (mMarkers == null) {
                    AndroidBitmap abm = new AndroidBitmap(GPXTools.drawableToBitmap(AppCompatResources.getDrawable(requireActivity(), R.drawable.gpx_pin_other)));
                    MarkerSymbol symbol = new MarkerSymbol(abm, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                    // The layer uses this fragment as its gesture listener, so taps on the pin
                    // reach onItemSingleTapUp.
                    mMarkers = new ItemizedLayer(MapInstance.getInstance().mapView.map(), new ArrayList<>(), symbol, this);
                }

                // Removes and re-adds the pin so it appears once, at its new position.
                if (mMarkers.getItemList().contains(LongPressPin)) {
                    mMarkers.removeItem(LongPressPin);
                }

                mMarkers.addItem(LongPressPin);
                // Removing and re-adding the layer moves it to the end of the layer list, above
                // the GPX layers.
                MapInstance.getInstance().mapView.map().layers().remove(mMarkers);
                MapInstance.getInstance().mapView.map().layers().add(mMarkers);
                MapInstance.getInstance().mapView.map().updateMap();

                if (LongPressBox == null) {
                    LongPressBox = new LongPressPoint(this);
                    LongPressBox.OpenWaypointBox(requireActivity(), MapViewUI, LongPressPin);
                } else {
                    // An open panel is closed first, and a new one opens after 350 ms, once the
                    // close has finished.
                    LongPressBox.Close(true);
                    LongPressBox = null;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        LongPressBox = new LongPressPoint(MapFragment.this);
                        LongPressBox.OpenWaypointBox(requireActivity(), MapViewUI, LongPressPin);
                    }, 350);
                }
            }

        }
    }
    /**
     * Called when the long-press panel is dismissed. It removes the pin and its layer and clears
     * mMarkers, so the next long press builds a fresh layer.
     */
    @Override
    public void CancelLongPress()
    {
        if (mMarkers!=null)
        {
            if (mMarkers.getItemList().contains(LongPressPin)) {
                mMarkers.removeItem(LongPressPin);
                MapInstance.getInstance().mapView.map().updateMap();
            }
            MapInstance.getInstance().mapView.map().layers().remove(mMarkers);
            mMarkers = null;
        }

    }

    /**
     * Same cleanup as CancelLongPress, then opens the file browser's save-location form at the
     * pin's position with empty name fields.
     */
    @Override
    public void SaveLocation(MarkerItem waypoint)
    {
        if (mMarkers!=null)
        {
            if (mMarkers.getItemList().contains(LongPressPin)) {
                mMarkers.removeItem(LongPressPin);
                MapInstance.getInstance().mapView.map().updateMap();
            }
            MapInstance.getInstance().mapView.map().layers().remove(mMarkers);
            mMarkers = null;
        }
        getFileBrowser().saveLocationShow("","",waypoint.geoPoint,"");
    }

    /**
     * Runs once after creation. It restores the follow mode from preferences, attaches the touch
     * handler to the map view, loads user locations, and reloads the GPX files stored in the
     * database, removing entries whose file is missing or is about to be opened again.
     */
    private void LoadOnCreateState()
    {
        // "FOLLOWLOCATION" defaults to 1, so a first start follows the location without compass
        // rotation.
        MapInstance.getInstance().FollowLocationState = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("FOLLOWLOCATION",1);
        // Mode 1 shows the follow icon without centring the renderer. Mode 2 shows the compass
        // icon and centres the location marker. Any other value shows the inactive icon.
        if (MapInstance.getInstance().FollowLocationState==1) {
            FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_active));
            if (BaseLayerManager.LocationLayer!=null) {
                BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
            }

        } else if (MapInstance.getInstance().FollowLocationState==2) {
            FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_active_compass));
            if (BaseLayerManager.LocationLayer!=null) {
                BaseLayerManager.LocationLayer.locationRenderer.setCenter(true);
            }
        } else {
            FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_inactive));
            if (BaseLayerManager.LocationLayer!=null) {
                BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
            }
        }
        MapInstance.getInstance().OnCreateActions(requireContext());
        if (MapInstance.getInstance().mapView!=null)
        {
            // Returning false leaves the event to the map view, so panning and zooming still work
            // while handleTouch watches the gesture.
            MapInstance.getInstance().mapView.setOnTouchListener((mView, m) -> {
                handleTouch(m);
                return false;
            });
        }

        if (GpxFileManager==null)
        {
            GpxFileManager = new GPXFileManager(this);
        }
        if (MapInstance.getInstance().mapView!=null && waypointbody!=null) {
            // Posted so the user locations load after waypointbody has been laid out. Failures are
            // only logged.
            waypointbody.post(() -> {
                try {
                    GpxFileManager.loadUserLocation(requireActivity(), waypointbody,userLocationListener);
                }catch (Exception e)
                {
                    Log.v("DMD2",e.toString());
                }
            });
        }

        // Read synchronously. Deletes go to the database writer executor, so the list is not
        // changed while it is being iterated.
        List<EntityGpxToLoad> GpxToLoad = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();

        if (GpxToLoad!=null && GpxToLoad.size()>0)
        {
            for (int i = 0;i<GpxToLoad.size();i++)
            {
                File GpxPathFile = new File(GpxToLoad.get(i).getGPXPath());
                // A file that no longer exists loses its load entry and every track state stored
                // under the same path.
                if (! GpxPathFile.exists()) {
                    long id = GpxToLoad.get(i).getId();
                    DbInstance.getInstance().getDbWriter().execute(() -> {
                        DbInstance.getInstance().getGpxToLoadDb().deleteById(id);
                    });
                    // Track states whose path equals the missing file's path are deleted along
                    // with the entry.
                    List<EntityTrackStates> TrackStatesList = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
                    if (TrackStatesList.size() > 0) {
                        for (int j = 0; j < TrackStatesList.size(); j++) {
                            if (TrackStatesList.get(j).getGPXPath().equals(GpxToLoad.get(i).getGPXPath())) {
                                long Trackid = TrackStatesList.get(j).getId();
                                DbInstance.getInstance().getDbWriter().execute(() -> {
                                    DbInstance.getInstance().getTracksStatesDb().deleteById(Trackid);
                                });
                            }
                        }
                    }
                } else if (GpxPathFile.exists() && MainActivity.GPXOpenFile && MainActivity.GPXFiletoOpen.equals(GpxToLoad.get(i).getGPXPath())) {
                    // The file about to be opened from outside loses its stored entry and track
                    // states, so the pending open in onResume loads it fresh rather than with old
                    // state.
                    long id = GpxToLoad.get(i).getId();
                    DbInstance.getInstance().getDbWriter().execute(() -> {
                        DbInstance.getInstance().getGpxToLoadDb().deleteById(id);
                    });
                    List<EntityTrackStates> TrackStatesList = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
                    if (TrackStatesList.size() > 0) {
                        for (int j = 0; j < TrackStatesList.size(); j++) {
                            if (TrackStatesList.get(j).getGPXPath().equals(MainActivity.GPXFiletoOpen)) {
                                long Trackid = TrackStatesList.get(j).getId();
                                DbInstance.getInstance().getDbWriter().execute(() -> {
                                    DbInstance.getInstance().getTracksStatesDb().deleteById(Trackid);
                                });
                            }
                        }
                    }
                } else {
                    // Reloads the file with reloadData true, which keeps the follow mode, and with
                    // its stored state flag.
                    LoadGPX(GpxToLoad.get(i).getGPXPath(), true, GpxToLoad.get(i).getGPXState());
                }
            }
        }
    }



    /**
     * Routes a controller key. An open map dialog comes first, then an open GPX box, and only then
     * the map itself. Map keys depend on lock mode, look-around, tilt-adjust and whether the left
     * menu is visible.
     */
    private void ReportKeyPress(String Key){

        // The downloader maps ZOOMOUT to back and BACK to exit. The type and layer pickers react
        // only to BACK. Any open dialog swallows all other keys.
        if (mapdownloader!=null || maplayers!=null || maptype!=null) {
            if (mapdownloader!=null){
                if (Key.equals("ZOOMOUT")) {
                    mapdownloader.PressBack();
                }else if (Key.equals("BACK")) {
                    mapdownloader.PressExit();
                }
            } else if (maptype!=null){
                if (Key.equals("BACK")) {
                    maptype.PressBack();
                }
            } else {
                if (Key.equals("BACK")) {
                    maplayers.PressBack();
                }
            }
            return;
        }


        // While a GPX box is open, every key goes to the helper.
        if (GpxHelper!=null && GpxHelper.CurrentBox!=0){
            GpxHelper.ControllerCommand(Key);
            return;
        }

        switch (Key){
            case "UP":
                // In lock mode an arrow key pans the map. Following is turned off, with the
                // previous mode saved, and WasPanned lets ENTER restore that mode later.
                if (MapLockMode && MapLocked){
                    if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                    if (MapInstance.getInstance().FollowLocationState!=0){
                        DisableFollowLocationNoUpdate();
                    }
                    MapInstance.getInstance().PanMapUp();
                    WasPanned = true;
                }else if (MapInstance.getInstance().LookAround){
                    MapInstance.getInstance().PanMapUp();
                }else if (TiltAdjustMode){
                    MapInstance.getInstance().TiltMapUP();
                } else{
                    // With no special mode, UP and DOWN move through a visible menu, or open it
                    // when it is hidden.
                    if (LeftMenu!=null){
                        if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                            LeftMenu.BMgoto(Key);
                        } else{
                            LeftMenu.BMgoto("SHOW");
                        }
                    }
                }
                break;
            case "DOWN":
                if (MapLockMode && MapLocked){
                    if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                    if (MapInstance.getInstance().FollowLocationState!=0){
                        DisableFollowLocationNoUpdate();
                    }
                    MapInstance.getInstance().PanMapDown();
                    WasPanned = true;
                }else if (MapInstance.getInstance().LookAround){
                    MapInstance.getInstance().PanMapDown();
                }else if (TiltAdjustMode){
                    MapInstance.getInstance().TiltMapDown();
                } else{
                    if (LeftMenu!=null){
                        if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                            LeftMenu.BMgoto(Key);
                        } else{
                            LeftMenu.BMgoto("SHOW");
                        }
                    }
                }

                break;
            // LEFT and RIGHT only pan, in lock mode or look-around, and do nothing otherwise.
            case "LEFT":
                if (MapLockMode && MapLocked) {
                    if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                    if (MapInstance.getInstance().FollowLocationState!=0){
                        DisableFollowLocationNoUpdate();
                    }
                    MapInstance.getInstance().PanMapLeft();
                    WasPanned = true;
                }else if (MapInstance.getInstance().LookAround){
                    MapInstance.getInstance().PanMapLeft();
                }
                break;
            case "ENTER":
                if (MapLockMode && MapLocked) {
                    // After a pan in lock mode, ENTER restores the follow mode saved before the
                    // pan. Otherwise it cycles the follow mode.
                    if (MapInstance.getInstance().FollowLocationState==0 && WasPanned){
                        WasPanned =false;
                        SetLocationState(MapInstance.getInstance().prevFollowLocationState);
                    }else {
                        FollowLocationClick();
                    }
                }else if (MapInstance.getInstance().LookAround){
                    LookAroundMode();
                }else if (TiltAdjustMode){
                    TiltAdjustMode();
                } else{
                    // Outside any mode, ENTER selects the current menu entry when the menu is
                    // open, and cycles the follow mode otherwise.
                    if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("CURRENT");
                    } else{
                        Log.v("ENTER-CLICK","ENTER CLICK");
                        FollowLocationClick();
                    }
                }

                break;
            case "RIGHT":
                if (MapLockMode && MapLocked) {
                    if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                    if (MapInstance.getInstance().FollowLocationState!=0){
                        DisableFollowLocationNoUpdate();
                    }
                    MapInstance.getInstance().PanMapRight();
                    WasPanned = true;
                }else if (MapInstance.getInstance().LookAround){
                    MapInstance.getInstance().PanMapRight();
                }
                break;
            case "ZOOMIN":
                MapInstance.getInstance().ZoomIN();

                break;
            // ZOOMOUT closes an open menu instead of zooming.
            case "ZOOMOUT":
                if (LeftMenu!=null){
                    if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("EXIT");
                    } else {
                        MapInstance.getInstance().ZoomOUT();
                    }
                }else {
                    MapInstance.getInstance().ZoomOUT();
                }

                break;
            case "BACK":
                if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                    LeftMenu.BMgoto("EXIT");
                } else{
                    // BACK leaves tilt-adjust first. It leaves look-around only when tilt-adjust
                    // was not active.
                    if (TiltAdjustMode){
                        TiltAdjustMode();
                        break;
                    }
                    if (MapInstance.getInstance().LookAround){
                        LookAroundMode();
                    }
                }
                break;
            case "EXIT":
                if (LeftMenu!=null){
                    if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE){
                        LeftMenu.BMgoto("EXIT");
                    }
                }
                break;
            // SHOW opens the menu by sending "UP" to it when it is hidden.
            case "SHOW":
                if (LeftMenu!=null){
                    if (LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE){
                        LeftMenu.BMgoto("UP");
                    }
                }
                break;
            // A long press on the centre key toggles map lock when lock mode is enabled, otherwise
            // leaves tilt-adjust, otherwise enters or leaves look-around while the menu is hidden.
            case "CENTERLONG":
                if (MapLockMode){
                    if (!MapLocked){
                        // While locked, the bottom menu is disabled so the arrow keys reach the
                        // map. Unlocking re-enables it and forgets any pan.
                        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                        MapLocked=true;
                        FancyToast.makeText(requireActivity(),getString(R.string.controller_lock_mode_enabled),Toast.LENGTH_SHORT,2,false).show();
                    }else {
                        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                        MapLocked=false;
                        WasPanned = false;
                        FancyToast.makeText(requireActivity(),getString(R.string.controller_lock_mode_disabled),Toast.LENGTH_SHORT,1,false).show();
                    }
                }else if (TiltAdjustMode){
                    TiltAdjustMode();
                }else {
                    if (LeftMenu.LeftMenu.getVisibility() != View.VISIBLE) {
                        LookAroundMode();
                    }
                }
                break;
        }

    }

    /**
     * A manual pan turns following off, stores 0 in the follow preference, and stops centring the
     * location marker. No map animation is triggered.
     */
    private void MapTouchAction(){
        if (MapInstance.getInstance().FollowLocationState==1 || MapInstance.getInstance().FollowLocationState==2){
            MapInstance.getInstance().FollowLocationState = 0;
            FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_inactive));
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("FOLLOWLOCATION", MapInstance.getInstance().FollowLocationState);
            PreferencesInstance.getInstance().getEditor(requireContext()).apply();
        }
        if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
    }


    /**
     * Cycles the follow mode 0 → 1 → 2 → 0, leaving look-around first. The current zoom is saved
     * before each change, with true only when leaving compass mode.
     */
    private void FollowLocationClick(){
        if (MapInstance.getInstance().LookAround){
            LookAroundMode();
        }
        if (MapInstance.getInstance().FollowLocationState ==0){
            MapInstance.getInstance().SaveCurrentZoom(false);
            SetLocationState(1);
        }else if ( MapInstance.getInstance().FollowLocationState ==1){
            MapInstance.getInstance().SaveCurrentZoom(false);
            SetLocationState(2);
        }else if ( MapInstance.getInstance().FollowLocationState ==2){
            MapInstance.getInstance().SaveCurrentZoom(true);
            SetLocationState(0);
        }
    }

    /**
     * Sets the follow mode (0 off, 1 follow, 2 follow with compass), updates the button icon,
     * stores the mode in preferences and moves the map. Values outside 0 to 2 leave the mode
     * unchanged but still store it and move the map.
     */
    @Override
    public void SetLocationState(int Mode){
        //0 Off
        //1 Follow Location
        //2 Follow Location Compass

        switch (Mode){
            case 0:
                MapInstance.getInstance().FollowLocationState = 0;
                FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_inactive));
                // Only compass mode (2) centres the location marker in the renderer.
                if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);

                break;
            case 1:
                MapInstance.getInstance().FollowLocationState = 1;
                FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_active));
                if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
                break;
            case 2:
                MapInstance.getInstance().FollowLocationState = 2;
                FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_active_compass));
                if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(true);
                break;
        }
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("FOLLOWLOCATION", MapInstance.getInstance().FollowLocationState);
        PreferencesInstance.getInstance().getEditor(requireContext()).apply();

        // A following mode animates to the current location, or to the last known one. Without a
        // location, compass mode resets with rotation, and the other modes reset the plain map
        // position.
        if ((MapInstance.getInstance().FollowLocationState ==1 || MapInstance.getInstance().FollowLocationState ==2) && MainActivity.CurrentLocation!=null){
            MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
        } else if ((MapInstance.getInstance().FollowLocationState ==1 || MapInstance.getInstance().FollowLocationState ==2) && FusedLocationService.LastKnownLocation!=null){
            MapInstance.getInstance().AnimateMap(FusedLocationService.LastKnownLocation);
        }
        else if (MapInstance.getInstance().FollowLocationState ==2){
            MapInstance.getInstance().ResetMapPositionRotate();
        } else{
            MapInstance.getInstance().ResetMapPosition();
        }

    }

    /**
     * Like SetLocationState(0), but it saves the previous mode for later restore and neither
     * stores the preference nor moves the map.
     */
    private void DisableFollowLocationNoUpdate(){
        // Must run before FollowLocationState is set to 0, or the saved mode would be lost.
        MapInstance.getInstance().prevFollowLocationState = MapInstance.getInstance().FollowLocationState;
        MapInstance.getInstance().FollowLocationState = 0;
        FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_inactive));
        if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
    }


    /**
     * Toggles look-around. On entry it saves and turns off following, disables the bottom menu and
     * shows the info box. On exit it saves the look-around zoom, restores the saved follow mode
     * and slides the box out.
     */
    private void LookAroundMode(){
        if (!MapInstance.getInstance().LookAround){
            if (BaseLayerManager!=null && BaseLayerManager.LocationLayer!=null) BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
            // While looking around, the bottom menu is disabled so the arrow keys pan the map.
            ControllerHelperInstance.getInstance().DisableBottomMenu(true);
            MapInstance.getInstance().LookAround = true;
            YoYo.with(Techniques.SlideInLeft)
                    .duration(500)
                    .repeat(0)
                    .playOn(ModesInfoBox);
            ModesInfoBox.setVisibility(View.VISIBLE);
            modes_info_icon.setImageDrawable(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_move_icon));
            modes_info_text.setText(requireContext().getResources().getString(R.string.look_around_message));
            modes_info_title.setText(requireContext().getResources().getString(R.string.look_around_title));
            DisableFollowLocationNoUpdate();
            // Records when look-around started, for MapInstance to use.
            MapInstance.getInstance().LookAroundEnterTime = System.currentTimeMillis();
            MapInstance.getInstance().SetMapPositionLookAround();
        }else {
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
            MapInstance.getInstance().LookAround = false;
            MapInstance.getInstance().SaveLookAroundZoom(requireContext());
            // Restores the mode that DisableFollowLocationNoUpdate saved on entry.
            SetLocationState(MapInstance.getInstance().prevFollowLocationState);


            YoYo.with(Techniques.SlideOutLeft)
                    .duration(500)
                    .repeat(0)
                    .playOn(ModesInfoBox);
            Handler handler = new Handler(Looper.getMainLooper());
            // Hides the box at 550 ms, after the 500 ms slide-out. The isLaidOut check skips the
            // change when the view has not been laid out.
            handler.postDelayed(() -> {
                // Hide the box once the slide-out animation is done
                if(ModesInfoBox.isLaidOut()) {
                    ModesInfoBox.setVisibility(View.GONE);
                }
            }, 550);


        }
    }

    /**
     * Toggles tilt-adjust, in which UP and DOWN tilt the map. Entering forces compass-follow mode
     * and shows the info box. Leaving only slides the box out and keeps the follow mode.
     */
    private void TiltAdjustMode(){
        if (!TiltAdjustMode){
            TiltAdjustMode = true;
            // Tilt is adjusted only in compass-follow mode, so that mode is switched on first.
            if (MapInstance.getInstance().FollowLocationState!=2) SetLocationState(2);
            YoYo.with(Techniques.SlideInLeft)
                    .duration(500)
                    .repeat(0)
                    .playOn(ModesInfoBox);
            ModesInfoBox.setVisibility(View.VISIBLE);
            modes_info_icon.setImageDrawable(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_tilt_adjust_blue));
            modes_info_text.setText(requireContext().getResources().getString(R.string.tilt_adjust_mode_message));
            modes_info_title.setText(requireContext().getString(R.string.tilt_adjust_mode));
        }else {
            TiltAdjustMode = false;

            YoYo.with(Techniques.SlideOutLeft)
                    .duration(500)
                    .repeat(0)
                    .playOn(ModesInfoBox);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // Hide the box once the slide-out animation is done
                if (ModesInfoBox.isLaidOut()) {
                    ModesInfoBox.setVisibility(View.GONE);
                }
            }, 550);


        }
    }

    /**
     * Called by FusedLocationService on each fix. It writes speed, altitude, heading, trip
     * distance and remaining mileage into the first slot holding each widget ID, converting units
     * when miles are on, and re-enables the location layer for fixes from real providers.
     */
    private void LocationUpdate(Location location){
        if (location==null) return;
        // A null value view means the layout has not been built yet, so there is nothing to
        // update.
        if (widget_small_1_val==null) return;

        // Treats the service speed as metres per second. For example, 12.5 m/s × 3600 / 1000 = 45
        // km/h.
        double x = (FusedLocationService.Speed * 3600.0 / 1000.0);
        int speed = (int) x;
        int altitude = (int) location.getAltitude();
        int bearing = (int) location.getBearing();
        String distance = "" + (int) FusedLocationService.travel_distance;

        // Speeds under 1 km/h show as 0. Speeds of 500 or more are not displayed and leave
        // CurrSpeed unchanged.
        if (speed< 1) {CurrSpeed=0;speed=0;}
        if (speed<500)CurrSpeed=speed;

        if (usemiles){
            // For example, 45 km/h / 1.609344 = 27.96, shown as 27 mph. Altitude is converted to
            // feet and the trip distance from kilometres to miles.
            speed = (int) (((double)speed)/1.609344);
            altitude = (int) (location.getAltitude()*3.28084);
            distance = "" + (int) (FusedLocationService.travel_distance*0.621371192);
        }

        // With OBD speed in use, updateSpeed writes the speed slot instead.
        if (speedFromGPS){
            // The else-if chain fills only the first slot that holds this ID, and every widget
            // block below works the same way.
            if (Widget1ID ==1){
                if (speed<500)widget_small_1_val.setText(""+speed);
            }else if (Widget2ID ==1){
                if (speed<500)widget_small_2_val.setText(""+speed);
            }else if (Widget3ID ==1){
                if (speed<500)widget_small_3_val.setText(""+speed);
            }else if (Widget4ID ==1){
                if (speed<500)widget_small_4_val.setText(""+speed);
            }
        }

        // Altitude and bearing are written only when the fix carries them, so the slot otherwise
        // keeps its last value.
        if (location.hasAltitude()){
            if (Widget1ID ==2){
                widget_small_1_val.setText(""+altitude);
            }else if (Widget2ID ==2){
                widget_small_2_val.setText(""+altitude);
            }else if (Widget3ID ==2){
                widget_small_3_val.setText(""+altitude);
            }else if (Widget4ID ==2){
                widget_small_4_val.setText(""+altitude);
            }
        }

        if (location.hasBearing()){
            if (Widget1ID ==3){
                widget_small_1_val.setText(""+bearing);
            }else if (Widget2ID ==3){
                widget_small_2_val.setText(""+bearing);
            }else if (Widget3ID ==3){
                widget_small_3_val.setText(""+bearing);
            }else if (Widget4ID ==3){
                widget_small_4_val.setText(""+bearing);
            }
        }

        if (Widget1ID ==4){
            widget_small_1_val.setText(distance);
        }else if (Widget2ID ==4){
            widget_small_2_val.setText(distance);
        }else if (Widget3ID ==4){
            widget_small_3_val.setText(distance);
        }else if (Widget4ID ==4){
            widget_small_4_val.setText(distance);
        }

        //Remaining Mileage
        if (Widget1ID ==9 || Widget2ID ==9 || Widget3ID ==9 || Widget4ID ==9){
            // Remaining mileage is the configured range minus the distance covered. For example,
            // 350 - 120.6 = 229.4, shown as 229, or 142 in miles.
            double milval = mileage - FusedLocationService.mileage_done;
            if (usemiles){
                milval = milval*0.621371192;
            }

            int mile = (int) milval;
            if (Widget1ID ==9){
                widget_small_1_val.setText(""+mile);
            }else if (Widget2ID ==9){
                widget_small_2_val.setText(""+mile);
            }else if (Widget3ID ==9){
                widget_small_3_val.setText(""+mile);
            }else {
                widget_small_4_val.setText(""+mile);
            }

        }

        // Fixes from the "dummyprovider" provider leave the location layer as it is.
        if (!location.getProvider().equals("dummyprovider")) {
            if (BaseLayerManager.LocationLayer!=null){
                if (!BaseLayerManager.LocationLayer.isEnabled()) {
                    BaseLayerManager.LocationLayer.setEnabled(true);
                }
            }
        }

    }

    /**
     * Loads one GPX file into the map. It stops a running calculation thread when track progress
     * is on, hides the track panel, makes sure the GPX helper and manager exist, and hands the
     * file to the manager with this fragment as its callback.
     */
    private void LoadGPX(String selectedGPXFile, boolean reloadData, boolean inEdit){
        // The thread is stopped before loading so it does not read the file list while that list
        // changes. OrganizeMapLayers restarts it afterwards.
        if (PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_gpx_track_progress",true)){
            if (calcthread!=null){
                if (calcthread.isThreadRunning()) calcthread.StopThread();
            }
        }
        //hide track info
        if ( TrackInfo!=null && TrackInfo.getVisibility()==View.VISIBLE){
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(250)
                    .repeat(0)
                    .playOn(TrackInfo);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                if (TrackInfo!=null)TrackInfo.setVisibility(View.INVISIBLE);
            }, 300);
        }

        // Loading needs the layout, because the manager draws into waypointbody.
        if (LayoutView!=null){
            if (GpxHelper==null) InitGPXBox();
            // A new load (reloadData false) turns following off so the map can show the file.
            // Reloads from saved state keep the current mode.
            if (!reloadData)SetLocationState(0);
            if (GpxFileManager==null) GpxFileManager = new GPXFileManager(this);
            GpxFileManager.LoadGPX(requireContext(),waypointbody,selectedGPXFile, reloadData,inEdit,this);
        }

    }




    /**
     * Creates the GPX helper and gives it access to the activity, the overlay container, the file
     * manager and a way to re-order layers.
     */
    private void InitGPXBox()
    {
        GpxHelper = new GPXHelper();

        GPXHelper.GPXHelperInterface listener = new GPXHelper.GPXHelperInterface() {
            @Override
            public Activity getActivity() {
                return requireActivity();
            }

            @Override
            public ViewGroup getDestinationView() {
                return MapViewUI;
            }

            @Override
            public GPXFileManager getGpxfilemanager() {
                return GpxFileManager;
            }

            @Override
            public void OrganizeLayer() {
                // Layer changes from the GPX boxes also restart the calculation thread, so
                // progress reflects the edited files.
                OrganizeMapLayers(true);
            }
        };

        GpxHelper.setListener(listener);



    }

    // Remembers the current follow mode and stops following while a GPX box is opened
    private void CheckToStorePrevFollow()
    {
        // Acts only when no GPX box is open yet, so opening a second box does not overwrite the
        // saved mode with 0.
        if(GpxHelper.CurrentBox==0)
        {
            if(MapInstance.getInstance().FollowLocationState!=0)
            {
                // Marks that a mode is waiting to be restored and saves it before turning
                // following off. RestorePreviousLocationMode later restores
                // prevFollowLocationState.
                MapInstance.getInstance().pendingFollowLocation = true;
                MapInstance.getInstance().prevFollowLocationState =  MapInstance.getInstance().FollowLocationState;
                SetLocationState(0);
            }
        }

    }

    /**
     * Toggles the file browser, creating it on first use.
     */
    private void ShowFilesBox()
    {
        if(!getFileBrowser().isVisible())
        {
            getFileBrowser().showBrowser();
        }
        else
        {
            getFileBrowser().close();
        }

    }

    /**
     * Opens the GPX box without button focus, after hiding the track panel. The open waits while
     * files are still loading.
     */
    private void ShowGPXBox()
    {


        if(TrackInfo!=null)
        {
            if(TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(TrackInfo!=null)
                    {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);
            }
        }

        if(GpxHelper==null)
        {
            InitGPXBox();
        }
        if(GpxFileManager != null)
        {
            // While the manager is loading, this method retries every 1000 ms until loading ends.
            if (GpxFileManager.Loading) {
                // Files are still loading, try again later
                new Handler(Looper.getMainLooper()).postDelayed(this::ShowGPXBox, 1000);
                return;
            }
        }

        // Saves and turns off following before the box opens, so the map stays where the box
        // points it.
        CheckToStorePrevFollow();

        GpxHelper.Show(false);


    }

    /**
     * Same as ShowGPXBox, but with button focus, without the loading retry, and without storing
     * the follow mode. Used after a successful load.
     */
    private void ShowGPXBoxButtonFocus()
    {
        if(TrackInfo!=null)
        {
            if(TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(TrackInfo!=null)
                    {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);
            }
        }

        if(GpxHelper==null)
        {
            InitGPXBox();
        }
        GpxHelper.Show(true);

    }

    /**
     * Opens the widget picker for a slot from 1 to 4. When the picker is already open, it closes
     * it and reopens it for the new slot after 350 ms.
     */
    private void SelectWidget(int widget)
    {
        if(wselector==null)
        {
            // ApplyWidget receives the chosen slot and widget ID.
            wselector = new WidgetSelector(this::ApplyWidget);
            wselector.OpenWidgetSelector(requireActivity(), MapViewUI,widget);

        }
        else
        {
            if(wselector.InflatedView !=null)
            {
                wselector.CloseBox();
                new Handler(Looper.getMainLooper()).postDelayed(() -> wselector.OpenWidgetSelector(requireActivity(), MapViewUI,widget), 350);
            }
            else
            {
                wselector.OpenWidgetSelector(requireActivity(), MapViewUI,widget);
            }
        }
    }


    /**
     * Applies a picked widget to a slot from 1 to 4 and resets that slot's text to "0". All four
     * IDs are then stored, and SetWidgets rebuilds the icons and OBD commands. Slot numbers
     * outside 1 to 4 change nothing but still store and rebuild.
     */
    public void ApplyWidget(int SelectedBox,int widget)
    {
        switch (SelectedBox)
        {
            case 1:
                Widget1ID = widget;
                widget_small_1_val.setText("0");
                break;
            case 2:
                Widget2ID = widget;
                widget_small_2_val.setText("0");
                break;
            case 3:
                Widget3ID = widget;
                widget_small_3_val.setText("0");
                break;
            case 4:
                Widget4ID = widget;
                widget_small_4_val.setText("0");
                break;
        }
        // All four IDs are written, not just the changed one, so the stored layout always matches
        // the fields.
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget1",Widget1ID);
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget2",Widget2ID);
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget3",Widget3ID);
        PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget4",Widget4ID);
        PreferencesInstance.getInstance().getEditor(requireContext()).apply();

        SetWidgets();
    }

    /**
     * Toggles widget edit mode. Entering makes all four slots visible and tappable, with
     * add-shortcut boxes on empty slots, and shows a hint toast. Leaving closes an open picker,
     * removes the tap handlers, stores the IDs and rebuilds the slots through SetWidgets.
     */
    private void EditWidgets()
    {
        if(!EditWidgetsMode)
        {
            EditWidgetsMode = true;
            // Each slot tap bounces the box and opens the picker for that slot 200 ms later.
            widget_small_1_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_1_box);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_1_box);
                new Handler(Looper.getMainLooper()).postDelayed(() -> SelectWidget(1), 200);
            });

            widget_small_2_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_2_box);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_2_box);
                new Handler(Looper.getMainLooper()).postDelayed(() -> SelectWidget(2), 200);
            });
            widget_small_3_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_3_box);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_3_box);
                new Handler(Looper.getMainLooper()).postDelayed(() -> SelectWidget(3), 200);
            });
            widget_small_4_box.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_4_box);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(widget_small_4_box);
                new Handler(Looper.getMainLooper()).postDelayed(() -> SelectWidget(4), 200);
            });


            edit_save.setVisibility(View.VISIBLE);

            // All slots are shown in edit mode, including empty ones, so they can be filled.
            widget_small_1.setVisibility(View.VISIBLE);
            widget_small_2.setVisibility(View.VISIBLE);
            widget_small_3.setVisibility(View.VISIBLE);
            widget_small_4.setVisibility(View.VISIBLE);


            if(Widget1ID==0)
            {
                widget_small_1_icon.setVisibility(View.INVISIBLE);
                widget_small_1_val.setVisibility(View.INVISIBLE);
                widget_small_1_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
            }


            if(Widget2ID==0)
            {
                widget_small_2_val.setVisibility(View.INVISIBLE);
                widget_small_2_icon.setVisibility(View.INVISIBLE);
                widget_small_2_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
            }


            if(Widget3ID==0)
            {
                widget_small_3_val.setVisibility(View.INVISIBLE);
                widget_small_3_icon.setVisibility(View.INVISIBLE);
                widget_small_3_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
            }


            if(Widget4ID==0)
            {
                widget_small_4_icon.setVisibility(View.INVISIBLE);
                widget_small_4_val.setVisibility(View.INVISIBLE);
                widget_small_4_box.setBackground(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_add_app_shortcut));
            }


            // Each slot plays a 250 ms zoom-out and zoom-in to mark edit mode.
            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_1);
            YoYo.with(Techniques.ZoomIn)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_1);

            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_2);
            YoYo.with(Techniques.ZoomIn)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_2);

            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_3);
            YoYo.with(Techniques.ZoomIn)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_3);

            YoYo.with(Techniques.ZoomOut)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_4);
            YoYo.with(Techniques.ZoomIn)
                    .duration(250)
                    .repeat(0)
                    .playOn(widget_small_4);

            FancyToast.makeText(requireActivity(), getString(R.string.edit_widgets_toast),FancyToast.LENGTH_SHORT,FancyToast.INFO,false).show();

        }
        else
        {
            if(wselector!=null)
            {
                if(wselector.InflatedView!=null)
                {
                    wselector.CloseBox();
                }
            }
            // Clearing the handlers makes the boxes ignore taps outside edit mode.
            widget_small_1_box.setOnClickListener(null);
            widget_small_2_box.setOnClickListener(null);
            widget_small_3_box.setOnClickListener(null);
            widget_small_4_box.setOnClickListener(null);

            EditWidgetsMode = false;
            edit_save.setVisibility(View.GONE);



            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget1",Widget1ID);
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget2",Widget2ID);
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget3",Widget3ID);
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("widget4",Widget4ID);
            PreferencesInstance.getInstance().getEditor(requireContext()).apply();

            // SetWidgets hides empty slots again now that EditWidgetsMode is false.
            SetWidgets();

        }

    }

    /**
     * Called by the calculation thread when the device goes on or off the followed track. It
     * slides the track panel in or out, and always keeps it hidden while a GPX box is open.
     */
    @Override
    public void OnTrack(boolean OnTrack) {
        if (GpxHelper != null) {

            if (GpxHelper.CurrentBox != 0) {
                if (TrackInfo != null) {
                    // The isLaidOut check avoids animating a panel that has not been laid out yet.
                    if (TrackInfo.isLaidOut()) {
                        if (TrackInfo.getVisibility() == View.VISIBLE) {
                            YoYo.with(Techniques.SlideOutLeft)
                                    .duration(250)
                                    .repeat(0)
                                    .playOn(TrackInfo);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (TrackInfo != null) {
                                    TrackInfo.setVisibility(View.INVISIBLE);
                                }

                            }, 300);

                        }
                    }
                }
                return;
            }
        }

        if (TrackInfo != null) {
            if (OnTrack) {
                if (TrackInfo.isLaidOut()) {
                    if (TrackInfo.getVisibility() != View.VISIBLE) {
                        YoYo.with(Techniques.SlideInLeft)
                                .duration(250)
                                .repeat(0)
                                .playOn(TrackInfo);
                        TrackInfo.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (TrackInfo.isLaidOut()) {
                    // Slides out only when the panel is not already invisible, so repeated
                    // off-track calls do not replay the animation.
                    if (TrackInfo.getVisibility() != View.INVISIBLE) {
                        YoYo.with(Techniques.SlideOutLeft)
                                .duration(250)
                                .repeat(0)
                                .playOn(TrackInfo);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (TrackInfo != null) {
                                TrackInfo.setVisibility(View.INVISIBLE);
                            }

                        }, 300);

                    }
                }
            }
        }
    }

    /**
     * Fills the track panel. TrackSize and DistanceToFinish are in metres, the bar shows the
     * distance covered, and the remaining distance is shown in m or km, or in ft or mi.
     * ConnectedTracks picks the next-section text.
     */
    @Override
    public void TrackProgressUpdate(String TrackName, double TrackSize, double DistanceToFinish, int ConnectedTracks) {

        if(TrackInfoTopText!=null) {
            TrackInfoTopText.setText(TrackName);
        }


        if(usemiles)
        {
            // meters to miles
            double totalmiles = (TrackSize/1000)*0.621371192;
            if(TrackTotalDistanceText!=null)TrackTotalDistanceText.setText((int) totalmiles+"Mi");
        }else{
            // Whole kilometres are shown. For example, 12,345 m shows "12Km", or "7Mi" with miles
            // (12.345 × 0.621 = 7.67).
            if(TrackTotalDistanceText!=null)TrackTotalDistanceText.setText((int) TrackSize/1000+"Km");
        }

        // The bar's maximum is the track length in metres, and its progress is TrackSize -
        // DistanceToFinish.
        if(TrackProgressBar!=null)TrackProgressBar.setMax((float) TrackSize);


        // Defaults are "0" and "Mi". Each branch below changes the unit to "Km" when miles are
        // off.
        String DistanceText = "0";
        String DistanceUnit = "Mi";
        // A remaining distance longer than the track shows an empty bar and "0".
        if(DistanceToFinish >TrackSize)
        {
            if(TrackProgressBar!=null)TrackProgressBar.setProgress(0);
            if(!usemiles)
            {
                DistanceUnit = "Km";
            }

        }
        else if(DistanceToFinish <TrackSize)
        {
            // For example, on a 12,000 m track with 850 m left, the progress is 11,150.
            double progress = TrackSize- DistanceToFinish;
            if(TrackProgressBar!=null)TrackProgressBar.setProgress((float) progress);


            if(usemiles)
            {

                // Below one mile, the distance is shown in feet. For example, 850 m gives 0 miles,
                // so it is shown as 2788 ft.
                int miles = (int) ((DistanceToFinish /1000)*0.621371192);
                if (miles<1)
                {
                    // meters to feet
                    int feet = (int) ( DistanceToFinish*3.2808399);
                    DistanceText = ""+feet;
                    DistanceUnit = "ft";
                }
                else
                {
                    DistanceText = ""+miles;
                }


            }
            else
            {
                // Below 1000 m the remaining distance is shown in metres, and above that in whole
                // kilometres. For example, 850 m shows "850 m" and 2,400 m shows "2 Km".
                if(DistanceToFinish <1000)
                {
                    int final_number = (int) DistanceToFinish;
                    DistanceText = ""+final_number;
                    DistanceUnit = "m";
                }
                else
                {
                    double final_number = DistanceToFinish /1000;
                    DistanceText = ""+(int) final_number;
                    DistanceUnit = "Km";

                }


            }


        }
        else
        {
            // When the remaining distance equals the track length, the bar is full and the text
            // shows the whole track length.
            DistanceText = "0";
            if(TrackProgressBar!=null)TrackProgressBar.setProgress((float) TrackSize);

            if(usemiles)
            {
                int miles = (int) ((TrackSize/1000)*0.621371192);
                DistanceText = ""+miles;
            }
            else
            {
                DistanceText = ""+(int) (TrackSize/1000);
                DistanceUnit = "Km";
            }

        }
        if(TrackTotalMissingText!=null){
            TrackTotalMissingText.setText(DistanceText);
            TrackTotalMissingTextUnit.setText(DistanceUnit);
        }

        // 0 connected tracks shows the end-of-route text and more than 1 shows the
        // multiple-choices text. Exactly 1 leaves the text for NextTrackUpdate.
        if(ConnectedTracks==0)
        {
            if(TrackInfoNextText!=null)TrackInfoNextText.setText(TrackInfoNextText.getContext().getResources().getString(R.string.last_no_connection));
        }
        else if(ConnectedTracks >1)
        {
            if(TrackInfoNextText!=null)TrackInfoNextText.setText(TrackInfoNextText.getContext().getString(R.string.next_multiple));
        }


    }


    /**
     * Writes the name and length of the next connected section, for example "Next section Ridge
     * (4Km)". Only a text view attached to a window is updated.
     */
    @Override
    public void NextTrackUpdate(String TrackName, double TrackSize) {

        String TrackDistanceText = "";
        // The length is truncated to whole miles or kilometres. For example, 4,800 m shows "4Km"
        // or "2Mi".
        if(usemiles)
        {
            int totaldistance = (int) ((TrackSize/1000)*0.621371192);
            TrackDistanceText =totaldistance+"Mi";
        }
        else
        {
            int totaldistance = (int) (TrackSize/1000);
            TrackDistanceText =totaldistance+"Km";
        }

        if(TrackInfoNextText!=null){
            if(TrackInfoNextText.isAttachedToWindow()) {
                TrackInfoNextText.setText(TrackInfoNextText.getContext().getResources().getString(R.string.next_section)  + " "+TrackName+" ("+TrackDistanceText+")");
            }
        }

    }

    /**
     * Called when a track line is tapped. It hides the track panel and, for tracks whose state is
     * true, saves the follow mode and opens the track view.
     */
    @Override
    public void TrackTap(GPXFile gpxFile, GPXTrack gpxTrack) {

        if (TrackInfo != null) {
            if (TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(TrackInfo!=null)
                    {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);

            }
        }
        if(GpxHelper!=null)
        {
            if(gpxTrack.state)
            {
                CheckToStorePrevFollow();
                GpxHelper.TrackView(requireContext(),gpxFile,gpxTrack,false);


            }
        }
    }

    /**
     * Marker tap on the map. It finds the GPX file whose marker layer holds the tapped item and
     * opens that waypoint unless it is hidden. It returns true in every case, so the tap is
     * consumed, including taps on the long-press pin, which matches no file.
     */
    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {

        if (TrackInfo != null) {
            if (TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (TrackInfo != null) {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);

            }
        }
        if(GpxHelper!=null)
        {
            if(GpxFileManager!=null)
            {
                if(GpxFileManager.GPXFiles!=null)
                {
                    if(!GpxFileManager.GPXFiles.isEmpty())
                    {
                        CheckToStorePrevFollow();
                        try{
                            // The search is wrapped so a failed lookup, such as an index with no
                            // matching waypoint, is only logged.
                            for(int h=0;h<GpxFileManager.GPXFiles.size();h++)
                            {
                                if(GpxFileManager.GPXFiles.get(h)!=null)
                                {
                                    if(GpxFileManager.GPXFiles.get(h).mMarkers!=null)
                                    {
                                        if(!GpxFileManager.GPXFiles.get(h).mMarkers.getItemList().isEmpty())
                                        {
                                            // The marker index is also used as the index into that
                                            // file's WayPoints list.
                                            if(GpxFileManager.GPXFiles.get(h).mMarkers.getItemList().contains(item))
                                            {
                                                // Hidden waypoints are not opened
                                                if(GpxFileManager.GPXFiles.get(h).WayPoints!=null && !GpxFileManager.GPXFiles.get(h).WayPoints.isEmpty())
                                                {
                                                    // With no hidden waypoints the waypoint opens
                                                    // directly. Otherwise it opens only when
                                                    // WayPoints[index] is not in the hidden list.
                                                    if(GpxFileManager.GPXFiles.get(h).HiddenWayPoints == null || GpxFileManager.GPXFiles.get(h).HiddenWayPoints.isEmpty())
                                                    {
                                                        GpxHelper.WaypointView(GpxFileManager.GPXFiles.get(h), (MarkerItem) item, index,false);
                                                    }
                                                    else if(!GpxFileManager.GPXFiles.get(h).HiddenWayPoints.contains(GpxFileManager.GPXFiles.get(h).WayPoints.get(index)))
                                                    {
                                                        GpxHelper.WaypointView(GpxFileManager.GPXFiles.get(h), (MarkerItem) item, index,false);
                                                    }
                                                }

                                                // Stops at the first file that contains the marker.
                                                return true;
                                            }

                                        }
                                    }
                                }
                            }
                        }catch (Exception e)
                        {
                            Log.v("DMD2",e.toString());
                        }

                    }
                }
            }
        }


        return true;
    }

    /**
     * Long press on a GPX marker. It behaves like a tap: hidden waypoints are skipped and the
     * waypoint view opens, and true is returned in every case.
     */
    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        if (TrackInfo != null) {
            if (TrackInfo.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutLeft)
                        .duration(250)
                        .repeat(0)
                        .playOn(TrackInfo);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(TrackInfo!=null)
                    {
                        TrackInfo.setVisibility(View.INVISIBLE);
                    }
                }, 300);

            }
        }
        if(GpxHelper!=null) {
            CheckToStorePrevFollow();
            for(int h=0;h<GpxFileManager.GPXFiles.size();h++)
            {
                // Files are searched in order, and the first one whose marker layer contains the
                // item is used.
                if(GpxFileManager.GPXFiles.get(h).mMarkers.getItemList().contains(item))
                {
                    if(GpxFileManager.GPXFiles.get(h).HiddenWayPoints!=null)
                    {
                        if(GpxFileManager.GPXFiles.get(h).HiddenWayPoints.contains(GpxFileManager.GPXFiles.get(h).WayPoints.get(index)))
                        {
                            return true;
                        }
                    }
                    GpxHelper.WaypointView(GpxFileManager.GPXFiles.get(h), (MarkerItem) item, index,false);

                    return true;
                }

            }
        }

        return true;
    }


    /**
     * Called by the calculation thread with the next two waypoints. Each panel slides in when its
     * waypoint exists and its preference allows it, and slides out otherwise. Both progress bars
     * share WaypointTotalProgress, each against its own total.
     */
    @Override
    public void NextWaypointData(WayPoint Waypoint1_, double Waypoint1_MissingDistance, double Waypoint1_Total, WayPoint Waypoint2_, double Waypoint2_MissingDistance, double Waypoint2_Total, double WaypointTotalProgress) {
        // Both panels must exist, since this can run before the layout is ready.
        if(Waypoint1!=null && Waypoint2!=null)
        {

            if(ShowWaypoint1 && Waypoint1_!=null)
            {
                if(Waypoint1.getVisibility()!=View.VISIBLE)
                {
                    YoYo.with(Techniques.SlideInLeft).duration(250).repeat(0).playOn(Waypoint1);
                    Waypoint1.setVisibility(View.VISIBLE);
                }

                // Double spaces are removed and underscores become spaces. For example,
                // "Camp_North" shows as "Camp North".
                Waypoint1Text.setText(Waypoint1_.getName().replace("  ","").replace("_"," "));

                String Q="m";
                String D="";
                int V = 0 ;
                if(usemiles)
                {
                    // In miles, distances under one mile are shown in feet. For example, 1,200 m
                    // is 0.745 mi, so it shows "3937 ft".
                    V=(int)((Waypoint1_MissingDistance/1000)*0.621371192);
                    if(V<1)
                    {
                        V=(int)(Waypoint1_MissingDistance*3.2808399);
                        Q="ft";
                        D=""+V;
                    }
                    else
                    {
                        D=""+V;
                        Q="Mi";
                    }
                }
                else
                {
                    // In metric, under 1000 m is shown in metres and longer distances in whole
                    // kilometres. For example, 2,750 m shows "2 Km".
                    if(Waypoint1_MissingDistance<1000)
                    {
                        V=(int)Waypoint1_MissingDistance;
                        Q="m";
                        D=""+V;
                    }
                    else
                    {
                        V=(int)(Waypoint1_MissingDistance/1000);
                        Q="Km";
                        D=""+V;
                    }
                }

                Waypoint1MissingText.setText(D);
                Waypoint1MissingTextUnit.setText(Q);
                Waypoint1ProgressBar.setMax((float) (Waypoint1_Total));
                // The progress value is shared by both bars, each against its own Waypoint*_Total.
                Waypoint1ProgressBar.setProgress((float) WaypointTotalProgress);
                String iconId = "default";
                // An empty or missing symbol falls back to "default" when choosing the icon.
                if(Waypoint1_.getSym()!=null && !Waypoint1_.getSym().equals(""))
                {
                    iconId = Waypoint1_.getSym();
                }
                Waypoint1Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), GPXTools.ReturnDrawableWaypoint(iconId)));

            }
            else
            {
                // Checking the visibility first keeps repeated calls from replaying the slide-out.
                if(Waypoint1.getVisibility()!=View.INVISIBLE)
                {
                    YoYo.with(Techniques.SlideOutLeft).duration(250).repeat(0).playOn(Waypoint1);
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> {

                                if(Waypoint1!=null) {
                                    Waypoint1.setVisibility(View.INVISIBLE);
                                }

                            }, 300);
                }
            }

            // The second panel uses the same formatting rules as the first.
            if(ShowWaypoint2 && Waypoint2_!=null)
            {
                if(Waypoint2.getVisibility()!=View.VISIBLE)
                {
                    YoYo.with(Techniques.SlideInLeft).duration(250).repeat(0).playOn(Waypoint2);
                    Waypoint2.setVisibility(View.VISIBLE);
                }

                Waypoint2Text.setText(Waypoint2_.getName().replace("  ","").replace("_"," "));

                String Q="m";
                String D="";
                int V =0;
                if(usemiles)
                {
                    V=(int)((Waypoint2_MissingDistance/1000)*0.621371192);
                    if(V<1)
                    {
                        V=(int)(Waypoint2_MissingDistance*3.2808399);
                        Q="ft";
                        D=""+V;
                    }
                    else
                    {
                        D=""+V;
                        Q="Mi";
                    }
                }
                else
                {
                    if(Waypoint2_MissingDistance<1000)
                    {
                        V=(int)Waypoint2_MissingDistance;
                        Q="m";
                        D=""+V;
                    }
                    else
                    {
                        V=(int)(Waypoint2_MissingDistance/1000);
                        Q="Km";
                        D=""+V;
                    }
                }

                Waypoint2MissingText.setText(D);
                Waypoint2MissingTextUnit.setText(Q);
                Waypoint2ProgressBar.setMax((float) (Waypoint2_Total));
                Waypoint2ProgressBar.setProgress((float) WaypointTotalProgress);
                String iconId = "default";
                if(Waypoint2_.getSym()!=null && !Waypoint2_.getSym().equals(""))
                {
                    iconId = Waypoint2_.getSym();
                }
                Waypoint2Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(),GPXTools.ReturnDrawableWaypoint(iconId)));

            }
            else
            {
                if(Waypoint2.getVisibility()!=View.INVISIBLE)
                {
                    YoYo.with(Techniques.SlideOutLeft).duration(250).repeat(0).playOn(Waypoint2);
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> {

                                if(Waypoint2!=null)
                                {
                                    Waypoint2.setVisibility(View.INVISIBLE);
                                }


                            }, 300);
                }
            }
        }
    }

    @Override
    public void LoadGPXFile(File GpxFile) {

        // Only the part after the last "/" is kept, so a file with the same name from another
        // folder replaces the earlier import.
        String FileTarget = requireActivity().getExternalFilesDir(null) + "/GPX/Imported/" + GpxFile.getPath().substring(GpxFile.getPath().lastIndexOf("/") + 1);

        if(GpxFileManager!=null && GpxFileManager.GPXFiles!=null)
        {
            for(int i =0;i<GpxFileManager.GPXFiles.size();i++)
            {
                if(GpxFileManager.GPXFiles.get(i).FilePath.equals(FileTarget))
                {
                    // Removes the loaded copy so the new import does not appear twice.
                    GpxFileManager.RemoveGPX(GpxFileManager,GpxFileManager.GPXFiles.get(i),false);
                }
            }
        }

        if(GpxFile.getPath().contains("/GPX/Imported/"))
        {
            LoadGPX(GpxFile.getPath(),false,true);
        }
        else
        {
            // copyFile loads the copy once it has been written.
            copyFile(GpxFile.getPath(),FileTarget);
        }



    }


    /**
     * Shows a saved location. A location hidden on the map gets a temporary icon. Following is
     * saved and turned off, and the map animates over 1500 ms to the point at zoom 17, north-up
     * and flat. The file browser then shows the location's details.
     */
    @Override
    public void ViewLocation(EntityLocations Location) {
        if(MapInstance.getInstance()!=null && MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null)
        {

            if(!Location.getShowOnMap())
            {
                // Marks the temporary icon for removal by RestorePreviousLocationMode.
                pendingUserLocationIcon = true;

                if(GpxFileManager==null)
                {
                    GpxFileManager = new GPXFileManager(this);
                }

                GpxFileManager.loadTempLocation(requireContext(),userLocationListener,Location);

            }

            // Saves the follow mode before turning it off, so closing the location view can
            // restore it.
            if(MapInstance.getInstance().FollowLocationState!=0)
            {
                MapInstance.getInstance().pendingFollowLocation = true;
                MapInstance.getInstance().prevFollowLocationState = MapInstance.getInstance().FollowLocationState;
                SetLocationState(0);
            }

            // Reuses the current map position object. Only bearing, tilt, zoom and coordinates are
            // replaced before the animation.
            MapPosition Position = MapInstance.getInstance().mapView.map().getMapPosition();
            Position.setBearing(0);
            Position.setTilt(0f);
            Position.setZoom(17d);
            Position.setPosition(new GeoPoint(Location.getLatitude(),Location.getLongitude()));
            MapInstance.getInstance().mapView.map().animator().animateTo(1500,Position);

            getFileBrowser().LocationShow(Location);

        }

    }

    /**
     * Reloads the user-location markers, for example after the list changed, creating the manager
     * if needed.
     */
    @Override
    public void ReloadUserLocation() {

        if(GpxFileManager==null)
        {
            GpxFileManager = new GPXFileManager(this);
        }


        GpxFileManager.loadUserLocation(requireActivity(),waypointbody, userLocationListener);
    }

    /**
     * Called when a location or GPX view closes. It removes a pending temporary location icon,
     * then restores the follow mode saved before the view opened.
     */
    @Override
    public void RestorePreviousLocationMode()
    {

        if(pendingUserLocationIcon)
        {
            pendingUserLocationIcon = false;
            if(GpxFileManager==null)
            {
                GpxFileManager = new GPXFileManager(this);
            }

            GpxFileManager.removePendingLocation();


        }

        SetLocationState(MapInstance.getInstance().prevFollowLocationState);
    }



    /**
     * Copies the file in 1 KB chunks and loads the copy with LoadGPX. If copying fails, the error
     * is logged and nothing is loaded.
     */
    private void copyFile(String FileOrigin,String Target) {
        try (InputStream in = new FileInputStream(FileOrigin);
             OutputStream out = new FileOutputStream(Target)) {

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of file. Only the bytes actually read are written, so a last
            // chunk of, for example, 300 bytes is not padded.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

            // Loads the file only if it now exists at the target path.
            File File = new File(Target);
            if(File.exists())
            {
                LoadGPX(File.getPath(),false,true);
            }


        }  catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * OBD RPM reading. It writes RPM into the first slot with ID 8, and for ID 10 estimates the
     * gear from the speed/RPM ratio once revs change sharply or settle over three samples. A slot
     * with ID 10 shows "-" while RPM or speed is zero.
     */
    @Override
    public void updateRPM(int RPM) {
        if(Widget1ID==8 || Widget2ID==8 || Widget3ID==8 || Widget4ID==8)
        {
            // A null first value view means the layout is not built. The check on slot 1 stands in
            // for all four slots.
            if(widget_small_1_val!=null) {
                if (Widget1ID == 8) {
                    widget_small_1_val.setText("" + RPM);
                } else if (Widget2ID == 8) {
                    widget_small_2_val.setText("" + RPM);
                } else if (Widget3ID == 8) {
                    widget_small_3_val.setText("" + RPM);

                } else {
                    widget_small_4_val.setText("" + RPM);
                }
            }
        }

        if(Widget1ID==10 || Widget2ID==10 || Widget3ID==10 || Widget4ID==10)
        {
            if(widget_small_1_val!=null)
            {


                // Speed in km/h from GPS or from OBD, depending on the preference.
                int Speed = speedFromGPS?CurrSpeed:obdSpeed;

                if (RPM > 0 && Speed > 0) {

                    // The first positive reading only sets previousRotation, because a change
                    // needs an earlier value.
                    if (previousRotation != -1) {


                        boolean Running = true;
                        boolean AccelerationPedal = false;
                        boolean bigGap = false;
                        boolean increasing = true;


                        // A rise of 100 RPM or more counts as acceleration. The gear is estimated
                        // at once and the steady samples are cleared.
                        if (RPM > previousRotation) {
                            int diff = RPM - previousRotation;
                            if (diff >= 100) {
                                Running = false;
                                bigGap = true;
                                AccelerationPedal = true;
                                prevRpmSample1 = -1;
                                prevRpmSample2 = -1;
                            }
                            increasing = true;
                        } else if (RPM < previousRotation) {
                            int diff = previousRotation - RPM;
                            // A fall of more than 100 RPM clears the samples and sets increasing
                            // to false. No estimate is made for this reading.
                            if (diff > 100) {
                                Running = false;
                                AccelerationPedal = false;
                                prevRpmSample1 = -1;
                                prevRpmSample2 = -1;
                                increasing = false;
                            }
                        }





                        // Small changes, a rise under 100 or a fall of up to 100, count as steady
                        // and collect samples.
                        if(Running && increasing)
                        {
                            if(prevRpmSample1==-1)
                            {
                                prevRpmSample1 = RPM;
                            }
                            else
                            {
                                if(prevRpmSample2==-1)
                                {
                                    prevRpmSample2 = RPM;
                                }
                                else
                                {

                                    // On the third steady reading, its distance from the average
                                    // of the two earlier samples decides the outcome. For example,
                                    // samples 2000 and 2100 average 2050, so 2150 is 100 away and
                                    // an estimate is made.
                                    double total = (prevRpmSample1+prevRpmSample2)/2;


                                    double diff = 0;

                                    // A reading above the average marks acceleration, which also
                                    // triggers an estimate.
                                    if(total > RPM)
                                    {
                                        AccelerationPedal = false;
                                        diff = total-RPM;
                                    }
                                    else  if(total < RPM)
                                    {
                                        AccelerationPedal = true;
                                        diff = RPM-total;
                                    }

                                    // Within 250 RPM of the average counts as settled. A larger
                                    // gap clears the samples, and such a gap still triggers an
                                    // estimate when the reading is above the average.
                                    if(diff<250)
                                    {
                                        bigGap = true;
                                    }
                                    else
                                    {
                                        prevRpmSample1 = -1;
                                        prevRpmSample2 = -1;
                                    }


                                }
                            }

                        }



                        // Every estimate also clears the samples, so the next estimate needs new
                        // readings.
                        if(AccelerationPedal || bigGap)
                        {
                            prevRpmSample1 = -1;
                            prevRpmSample2 = -1;

                            // The ratio is km/h per RPM. For example, 30 km/h at 3000 RPM gives
                            // 0.01.
                            double gearRatio = (double)Speed / (double)RPM ;

                            int Gear = 0;
                            double error = 0;

                            // The ratio must be within 0.003 of a gear's stored ratio to match.
                            double MarginError = 0.003;

                            boolean GearTrobleshooting = false;

                            // Gears are tried in order from first, and the first match wins. With
                            // the default ratios, 0.01 is 0.0035 from first gear (no match) and
                            // 0.0006 from second, so the slot shows 2.
                            if(gearRatio > firstRatio)
                            {
                                error = (gearRatio - firstRatio);
                            }
                            else if(gearRatio < firstRatio)
                            {
                                error = (firstRatio - gearRatio);
                            }

                            if(error<MarginError)
                            {
                                GearTrobleshooting = true;
                                Gear = 1;
                                // Writes the gear into the first slot with ID 10. The same write
                                // repeats in each branch below.
                                if (GearTrobleshooting) {
                                    if (Widget1ID == 10) {
                                        widget_small_1_val.setText("" + Gear);
                                    } else if (Widget2ID == 10) {
                                        widget_small_2_val.setText("" + Gear);
                                    } else if (Widget3ID == 10) {
                                        widget_small_3_val.setText("" + Gear);

                                    } else {
                                        widget_small_4_val.setText("" + Gear);
                                    }
                                }

                            }
                            else
                            {
                                error = 0;
                                if(gearRatio > secondRatio)
                                {
                                    error = (gearRatio - secondRatio);
                                }
                                else if(gearRatio < secondRatio)
                                {
                                    error = (secondRatio - gearRatio);
                                }

                                if(error<MarginError)
                                {
                                    GearTrobleshooting = true;
                                    Gear = 2;
                                    if (GearTrobleshooting) {
                                        if (Widget1ID == 10) {
                                            widget_small_1_val.setText("" + Gear);
                                        } else if (Widget2ID == 10) {
                                            widget_small_2_val.setText("" + Gear);
                                        } else if (Widget3ID == 10) {
                                            widget_small_3_val.setText("" + Gear);

                                        } else {
                                            widget_small_4_val.setText("" + Gear);
                                        }
                                    }

                                }
                                else
                                {
                                    error = 0;
                                    if (gearRatio > thirdRatio) {
                                        error = (gearRatio - thirdRatio);
                                    } else if (gearRatio < thirdRatio) {
                                        error = (thirdRatio - gearRatio);
                                    }

                                    if (error < MarginError) {
                                        GearTrobleshooting = true;
                                        Gear = 3;
                                        if (GearTrobleshooting) {
                                            if (Widget1ID == 10) {
                                                widget_small_1_val.setText("" + Gear);
                                            } else if (Widget2ID == 10) {
                                                widget_small_2_val.setText("" + Gear);
                                            } else if (Widget3ID == 10) {
                                                widget_small_3_val.setText("" + Gear);

                                            } else {
                                                widget_small_4_val.setText("" + Gear);
                                            }
                                        }

                                    } else {
                                        error = 0;
                                        if (gearRatio > fourthRatio) {
                                            error = (gearRatio - fourthRatio);
                                        } else if (gearRatio < fourthRatio) {
                                            error = (fourthRatio - gearRatio);
                                        }

                                        if (error < MarginError) {
                                            GearTrobleshooting = true;
                                            Gear = 4;
                                            if (GearTrobleshooting) {
                                                if (Widget1ID == 10) {
                                                    widget_small_1_val.setText("" + Gear);
                                                } else if (Widget2ID == 10) {
                                                    widget_small_2_val.setText("" + Gear);
                                                } else if (Widget3ID == 10) {
                                                    widget_small_3_val.setText("" + Gear);

                                                } else {
                                                    widget_small_4_val.setText("" + Gear);
                                                }
                                            }

                                        } else {
                                            error = 0;
                                            if (gearRatio > fifthRatio) {
                                                error = (gearRatio - fifthRatio);
                                            } else if (gearRatio < fifthRatio) {
                                                error = (fifthRatio - gearRatio);
                                            }

                                            if (error < MarginError) {
                                                GearTrobleshooting = true;
                                                Gear = 5;
                                                if (GearTrobleshooting) {
                                                    if (Widget1ID == 10) {
                                                        widget_small_1_val.setText("" + Gear);
                                                    } else if (Widget2ID == 10) {
                                                        widget_small_2_val.setText("" + Gear);
                                                    } else if (Widget3ID == 10) {
                                                        widget_small_3_val.setText("" + Gear);

                                                    } else {
                                                        widget_small_4_val.setText("" + Gear);
                                                    }
                                                }

                                            } else {
                                                // Sixth gear is tried only when more than 5 gears
                                                // are configured. If no ratio matches, the slot
                                                // keeps its last gear.
                                                if (numberOfGears > 5) {
                                                    error = 0;
                                                    if (gearRatio > sixthRatio) {
                                                        error = (gearRatio - sixthRatio);
                                                    } else if (gearRatio < sixthRatio) {
                                                        error = (sixthRatio - gearRatio);
                                                    }

                                                    if (error < MarginError) {
                                                        GearTrobleshooting = true;
                                                        Gear = 6;
                                                        if (GearTrobleshooting) {
                                                            if (Widget1ID == 10) {
                                                                widget_small_1_val.setText("" + Gear);
                                                            } else if (Widget2ID == 10) {
                                                                widget_small_2_val.setText("" + Gear);
                                                            } else if (Widget3ID == 10) {
                                                                widget_small_3_val.setText("" + Gear);

                                                            } else {
                                                                widget_small_4_val.setText("" + Gear);
                                                            }
                                                        }

                                                    }

                                                }
                                            }

                                        }

                                    }

                                }
                            }

                        }

                    }

                    // Stored only for positive RPM and speed, so a stop does not count as a large
                    // drop on the next reading.
                    previousRotation = RPM;
                } else {

                    // With no motion or no RPM the gear is unknown, and the slot shows "-".
                    if(Widget1ID == 10)
                    {
                        widget_small_1_val.setText("-");
                    }else if(Widget2ID == 10)
                    {
                        widget_small_2_val.setText("-");
                    }else if(Widget3ID == 10)
                    {
                        widget_small_3_val.setText("-");
                    }else
                    {
                        widget_small_4_val.setText("-");
                    }

                }

            }
        }


    }


    /**
     * Coolant temperature for the first slot with ID 5, truncated to whole degrees. In Fahrenheit,
     * 90 °C × 1.8 + 32 = 194.
     */
    @Override
    public void updateLiquidTemperature(double temp) {
        if(Widget1ID==5 || Widget2ID==5 || Widget3ID==5 || Widget4ID==5)
        {
            if(widget_small_1_val!=null) {
                int CurrentTemp = (int) temp;
                if (usefahrenheit) {
                    double fahrenheitNumber = temp * 1.8f + 32;

                    CurrentTemp = (int) fahrenheitNumber;
                }

                String s = "" + CurrentTemp;

                if (Widget1ID == 5) {
                    widget_small_1_val.setText(s);
                } else if (Widget2ID == 5) {
                    widget_small_2_val.setText(s);
                } else if (Widget3ID == 5) {
                    widget_small_3_val.setText(s);

                } else {
                    widget_small_4_val.setText(s);
                }
            }
        }
    }

    /**
     * Voltage for the first slot with ID 6, limited to 0 to 20 and shown with one decimal. For
     * example, 24.3 shows "20.0" and 12.64 shows "12.6".
     */
    @Override
    public void updateVoltage(double voltage) {

        if(Widget1ID==6 || Widget2ID==6 || Widget3ID==6 || Widget4ID==6)
        {
            if(widget_small_1_val!=null)
            {

                double W = 0;

                if(voltage>20)
                {
                    W = 20;
                }
                else if(voltage<0)
                {
                    W = 0;
                }
                else
                {
                    W = voltage;
                }


                if(Widget1ID==6)
                {
                    // Locale.UK always gives a dot as the decimal separator.
                    widget_small_1_val.setText(String.format(Locale.UK, "%.1f",W));
                }else if(Widget2ID==6)
                {
                    widget_small_2_val.setText(String.format(Locale.UK, "%.1f",W));
                }else if(Widget3ID==6)
                {
                    widget_small_3_val.setText(String.format(Locale.UK, "%.1f",W));
                }else
                {
                    widget_small_4_val.setText(String.format(Locale.UK, "%.1f",W));
                }

            }

        }

    }

    /**
     * Stores every OBD speed for the gear estimate. The speed slot is written only when GPS speed
     * is not in use.
     */
    @Override
    public void updateSpeed(int speed) {
        obdSpeed = speed;

        if(!speedFromGPS)
        {
            if(Widget1ID==1 || Widget2ID==1 || Widget3ID==1 || Widget4ID==1)
            {
                if(widget_small_1_val!=null)
                {
                    int Sp = speed;

                    if(usemiles)
                    {
                        // For example, 100 km/h × 0.6213711922 = 62.1, shown as 62.
                        Sp = (int)(Sp*0.6213711922);
                    }

                    String s = ""+Sp;

                    if(Widget1ID==1)
                    {
                        widget_small_1_val.setText(s);
                    }else if(Widget2ID==1)
                    {
                        widget_small_2_val.setText(s);
                    }else if(Widget3ID==1)
                    {
                        widget_small_3_val.setText(s);
                    }else
                    {
                        widget_small_4_val.setText(s);
                    }

                }
            }
        }


    }

    /**
     * OBD fuel level for the first slot with ID 9, shown as a percentage such as "45%". It is
     * ignored when calculated fuel is on, because LocationUpdate then shows the remaining mileage.
     */
    @Override
    public void updateFuel(int fuelValue) {

        if(Widget1ID==9 || Widget2ID==9 || Widget3ID==9 || Widget4ID==9)
        {
            if(widget_small_1_val!=null)
            {
                if(!calcFuel)
                {
                    if(Widget1ID==9)
                    {
                        widget_small_1_val.setText(fuelValue+"%");
                    }else if(Widget2ID==9)
                    {
                        widget_small_2_val.setText(fuelValue+"%");
                    }else if(Widget3ID==9)
                    {
                        widget_small_3_val.setText(fuelValue+"%");
                    }else
                    {
                        widget_small_4_val.setText(fuelValue+"%");
                    }

                }

            }

        }

    }

    /**
     * Trouble-code count for the first slot with ID 7. When ignored codes are stored, the
     * service's code list is recounted without them. Otherwise the reported number is shown, and a
     * zero count shows "0".
     */
    @Override
    public void updateTroubleCodeAmount(int ErrorNumber) {

        if(widget_small_1_val!=null)
        {
            if(ErrorNumber>0)
            {
                if(ignoredDtcErrors!=null && !ignoredDtcErrors.isEmpty())
                {
                    int AmountOfErrors = 0;

                    // Counts the codes that match no ignored entry. For example, two codes with
                    // one of them ignored show 1.
                    for(String Error:MainActivity.getModules().getOBDServiceManager(requireContext()).getTroubleCodes())
                    {
                       boolean found = false;
                        for(EntityObdErrors IgnoredError:ignoredDtcErrors)
                        {
                            // Codes are compared as exact strings.
                            if(IgnoredError.getErrorToIgnore().equals(Error))
                            {
                                found = true;
                                break;
                            }
                        }

                        if(!found)
                        {
                            AmountOfErrors = AmountOfErrors + 1;
                        }

                    }


                    if(Widget1ID==7 || Widget2ID==7 || Widget3ID==7 || Widget4ID==7)
                    {
                        if(Widget1ID==7)
                        {
                            widget_small_1_val.setText(""+AmountOfErrors);
                        }else if(Widget2ID==7)
                        {
                            widget_small_2_val.setText(""+AmountOfErrors);
                        }else if(Widget3ID==7)
                        {
                            widget_small_3_val.setText(""+AmountOfErrors);
                        }else
                        {
                            widget_small_4_val.setText(""+AmountOfErrors);
                        }
                    }
                }
                else
                {
                    // With no ignored codes stored, the count from the service is shown unchanged.
                    if(Widget1ID==7 || Widget2ID==7 || Widget3ID==7 || Widget4ID==7)
                    {
                        if(Widget1ID==7)
                        {
                            widget_small_1_val.setText(""+ErrorNumber);
                        }else if(Widget2ID==7)
                        {
                            widget_small_2_val.setText(""+ErrorNumber);
                        }else if(Widget3ID==7)
                        {
                            widget_small_3_val.setText(""+ErrorNumber);
                        }else
                        {
                            widget_small_4_val.setText(""+ErrorNumber);
                        }
                    }

                }

            }
            else
            {
                if(Widget1ID==7 || Widget2ID==7 || Widget3ID==7 || Widget4ID==7)
                {
                    if(Widget1ID==7)
                    {
                        widget_small_1_val.setText("0");
                    }else if(Widget2ID==7)
                    {
                        widget_small_2_val.setText("0");
                    }else if(Widget3ID==7)
                    {
                        widget_small_3_val.setText("0");
                    }else
                    {
                        widget_small_4_val.setText("0");
                    }
                }
            }
        }


    }

    /**
     * The readings from here to updateEngineLoad have no widget on this screen and are ignored.
     */
    @Override
    public void updateThrottlePosition(int position) {

    }

    @Override
    public void updateOilTemperature(double temperature) {

    }

    @Override
    public void updateTimingAdvance(double advance) {

    }

    @Override
    public void updateMAF(double maf) {

    }

    @Override
    public void updateIntakePressure(double pressure) {

    }

    @Override
    public void updateIntakeTemperature(double temperature) {

    }

    @Override
    public void updateFuelRailPressure(int fuel) {

    }

    @Override
    public void updateEngineLoad(int load) {

    }

    /**
     * Oxygen sensor value for the first slot with ID 11, with one decimal, for example 0.87 shows
     * "0.9".
     */
    @Override
    public void updateLambda(double lambda) {
        if(widget_small_1_val!=null){
            if((Widget1ID==11)||(Widget2ID==11)||(Widget3ID==11)||(Widget4ID==11)){
                if(Widget1ID==11){
                    widget_small_1_val.setText(String.format(Locale.UK, "%.1f", lambda));
                }else if(Widget2ID==11){
                    widget_small_2_val.setText(String.format(Locale.UK, "%.1f", lambda));
                }else if(Widget3ID==11){
                    widget_small_3_val.setText(String.format(Locale.UK, "%.1f", lambda));
                }else{
                    widget_small_4_val.setText(String.format(Locale.UK, "%.1f", lambda));
                }
            }
        }
    }
}
