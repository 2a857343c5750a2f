package com.renvaren.dmd2launcher.Map;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderPoints;
import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;
import com.renvaren.dmd2launcher.Global.Classes.BillingInstance;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Dialogs.DialogConfirmTextOnly;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecorder;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecorderUi;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecordingListener;
import com.renvaren.dmd2launcher.Global.LocationManager.LocationInterface;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.renvaren.dmd2launcher.Libs.AngleLowpassFilter;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.Managers.BaseLayersManager;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadLoop;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

/**
 * Map screen fragment. It implements the map, marker gesture, calc loop, file browser, long press
 * and OBD sensor callbacks.
 */
public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface, FileBrowserInterface, LongPressInterface, OBDSensorInterface {
    /**
     * Static, so the mph setting read in onResume is shared with every reader of this field.
     */
    public static boolean usemiles = false;
    LeftMenuGenerator LeftMenu = null;
    ControllerListener controllerListener = null;
    DialogConfirmTextOnly dialog = null;
    LocationInterface locationInterface = null;
    BaseLayersManager BaseLayerManager = null;
    private GPXFileManager GpxFileManager = null;
    private GpxRecorderUi gpxRecorderUi = null;
    private boolean mapBought;

    ConstraintLayout MapViewUI = null;
    boolean PendingOnCreate=false;
    ImageView ZoomInButton;
    ImageView ZoomOutButton;

    private final Handler HalfSecHandler = new Handler(Looper.getMainLooper());
    private final Runnable HalfSecTimer = this::HalfSecActions;
    boolean StopTimers = false;

    private float[] floatGravity = new float[3];
    private float[] floatGeoMagnetic = new float[3];
    private final float[] floatOrientation = new float[3];
    private final float[] floatRotationMatrix = new float[9];
    /**
     * getRotationMatrix accepts a 9 or 16 element inclination matrix.
     */
    private final float[] I = new float[16];

    boolean GotSensor = false;

    boolean FirstLoc = false;

    boolean ZoomVisible = true;
    private float azimuth;
    boolean useCompassSensor = true;

    boolean usefahrenheit=false;

    AngleLowpassFilter compassFilter;

    ConstraintLayout Waypoint1;
    ConstraintLayout Waypoint2;
    ConstraintLayout TrackInfo;
    ConstraintLayout recorder_box;
    ConstraintLayout waypointbody;

    boolean MapLockMode=false;

    CalcThreadLoop calcthread=null;

    boolean ShowWaypoint1=true;
    boolean ShowWaypoint2=true;

    private SensorManager sensorManager;

    Space TrackProgress_bottom_space;
    Space TrackProgress_top_space;
    Space widgets_space_left;
    ImageView widget_small_1_icon;
    ImageView widget_small_2_icon;
    ImageView widget_small_3_icon;
    ImageView widget_small_4_icon;
    SensorEventListener sensorEventListenerAccelrometer;
    SensorEventListener sensorEventListenerMagneticField;
    private List<EntityObdErrors> ignoredDtcErrors;

    private GpxRecordingListener gpxRecordingListener;

    private long onCreateTime = 0;
    private boolean wasStopped = false;


    @Override
    public void onResume() {
        super.onResume();


        // The map counts as bought if any one of the three activation types is active.
        mapBought = BillingInstance.getInstance().getMapViewActivation(requireActivity()) || BillingInstance.getInstance().getMapView12Activation(requireActivity()) || BillingInstance.getInstance().getMapViewLifeActivation(requireActivity());

        if (!mapBought) {
            String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

            if (PreferencesInstance.getInstance().getPreferences(requireContext()).getString("BUYMAP", "notset").equals(date)) {
                // If the BUYMAP preference equals today's date, as dd-MM-yyyy, onCreateTime is
                // moved 300000 ms (five minutes) into the past. This runs only when none of the
                // three map activations is active.
                onCreateTime = System.currentTimeMillis() - 300000;
            }
        }

        ShowWaypoint1 = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_one_waypoint_progress", true);
        ShowWaypoint2 = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("show_gpx_nextwaypoint2", true);

        if (Waypoint1 != null && Waypoint2 != null) {
            // Hiding the first waypoint box hides the second one too. show_gpx_nextwaypoint2 then
            // only controls the second box on its own.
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


        // The calc loop is started or stopped only when it and the GPX manager both exist.
        // Otherwise the else branch may construct it but does not start it.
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
                    if (calcthread == null) {
                        calcthread = new CalcThreadLoop(this);
                    }
                }
            } else {
                TrackInfo.setVisibility(View.INVISIBLE);
            }
        }

        StopTimers = false;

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
            // The zoom buttons stay in the layout and get the gpx_pin_invisible drawable instead
            // of a visibility change. ZoomVisible records which of the two states is active.
            ZoomVisible = false;
            if (ZoomInButton != null) {
                ZoomInButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.gpx_pin_invisible));
            }
            if (ZoomOutButton != null) {
                ZoomOutButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.gpx_pin_invisible));
            }
        }

        useCompassSensor = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("use_compass", false);

        LeftMenu.ResumeMenu();

        if (dialog != null) {
            dialog.Resume();
        }

        MapInstance.getInstance().ResumeMap();

        MapInstance.getInstance().SetMapViewVisibility(true);

        usemiles = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("mph", false);

        usefahrenheit = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("fahrenheit", false);



        if (BaseLayerManager == null) {
            BaseLayerManager = new BaseLayersManager(this);
            try {
                BaseLayerManager.LoadMap(requireActivity());
            } catch (Exception e) {
                Log.v("DMD", e.toString());
            }
        }

        // A new lambda is created and registered with the location service on each resume.
        locationInterface = this::LocationUpdate;

        FusedLocationService.AddLocationInterface(locationInterface);

        // The controller listener is created once and restarted on every resume.
        if (controllerListener == null) {
            controllerListener = new ControllerListener();
            controllerListener.setListener(this::ReportKeyPress);
        }

        controllerListener.StartListener(requireActivity());

        // Deferred creation state is loaded once, then the flag is cleared.
        if (PendingOnCreate) {
            PendingOnCreate = false;
            LoadOnCreateState();
        }

        // Cleared on every resume, so azimuth is only treated as valid after a fresh magnetometer
        // reading.
        GotSensor = false;

        // Sensors are registered only when the use_compass preference is on, which defaults to
        // false.
        if (useCompassSensor) {
            if (compassFilter == null) {
                compassFilter = new AngleLowpassFilter();
            }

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
                        floatGeoMagnetic = event.values;
                        if (floatGravity != null) {
                            // floatGravity starts as a zero array, so this null check passes
                            // before the first accelerometer event. getRotationMatrix returns
                            // false for zero gravity, so no azimuth is produced until a real
                            // reading arrives.
                            boolean success = SensorManager.getRotationMatrix(floatRotationMatrix, I, floatGravity, floatGeoMagnetic);
                            if (success) {

                                final float[] floatRotationMatrixt = floatRotationMatrix;
                                // Remapping X/Z gives a heading for a device standing upright
                                // rather than lying flat.
                                SensorManager.remapCoordinateSystem(floatRotationMatrixt, SensorManager.AXIS_X, SensorManager.AXIS_Z, floatRotationMatrixt);
                                SensorManager.getOrientation(floatRotationMatrixt, floatOrientation);

                                // The low-pass filter averages the raw radians. The degree
                                // conversion happens on the filtered average, not on each sample.
                                compassFilter.add(floatOrientation[0]);
                                float thisAzimuth = (float) Math.toDegrees(compassFilter.average());



                                if (FusedLocationService.LastPureLocation != null) {
                                    // Declination is added only once a location fix exists. Until
                                    // then azimuth stays a magnetic heading rather than a true
                                    // one. GeomagneticField takes altitude in meters and time in
                                    // epoch milliseconds.
                                    GeomagneticField field = new GeomagneticField((float) FusedLocationService.LastPureLocation.getLatitude(), (float) FusedLocationService.LastPureLocation.getLongitude(), (float) FusedLocationService.LastPureLocation.getAltitude(), System.currentTimeMillis());
                                    thisAzimuth += field.getDeclination(); // trueAzimuth = magneticAzimuth + declination;
                                }
                                // getOrientation yields an azimuth in -180..180 degrees, and
                                // declination can push it slightly past that range; adding 360
                                // before the modulo keeps Java's % from returning a negative
                                // value. For example, -170 + (-15) = -185 becomes 175, and 175 +
                                // 12 = 187 stays 187.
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
            sensorManager.registerListener(sensorEventListenerAccelrometer, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorEventListenerMagneticField, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // This list is replaced right away by the full error list from the database, reloaded on
        // every resume.
        ignoredDtcErrors = new ArrayList<>();

        ignoredDtcErrors = DbInstance.getInstance().getObdErrorsDb().getAllErrors();

        SetWidgets();

        // The first HalfSecActions run happens 500 ms after resume. StopTimers was cleared above
        // so it is allowed to run.
        HalfSecHandler.postDelayed(HalfSecTimer,500);

        // Landscape layouts are tuned by screen height in pixels. Tiers are checked in order, so
        // height below 750 wins over below 800.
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
                // Only the first icon is null-checked, so all four small icons are expected to be
                // present together.
                if (widget_small_1_icon != null) {
                    // Icon size is an integer fraction of screen height. For example, 768 / 22 =
                    // 34 px.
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
                if (TrackInfo != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) TrackProgress_bottom_space.getLayoutParams();
                    params.verticalWeight = 2f;
                    TrackProgress_bottom_space.setLayoutParams(params);
                }
                if (widget_small_1_icon != null) {
                    // For example, 1080 / 17 = 63 px.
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
            if (widgets_space_left != null) {
                // Portrait layouts are tuned by width and height. Sizes between the two tiers keep
                // the layout's own weights.
                if (MainActivity.Swidth < 801 && MainActivity.Sheight < 1280) {
                    ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) widgets_space_left.getLayoutParams();
                    params1.horizontalWeight = 85f;
                    widgets_space_left.setLayoutParams(params1);
                } else if (MainActivity.Swidth > 1000 && MainActivity.Sheight > 2000) {
                    ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) widgets_space_left.getLayoutParams();
                    params1.horizontalWeight = 70f;
                    widgets_space_left.setLayoutParams(params1);
                    if (widget_small_1_icon != null) {
                        // For example, 2400 / 30 = 80 px.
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
            MainActivity.cameraRequest = false;
            getFileBrowser().addPhoto();
        } else if (MainActivity.pictureTaken) {
            MainActivity.pictureTaken = false;
            getFileBrowser().processPhoto();
        }


        // Posted so it runs after layout, when getHeight returns the measured size. That height is
        // then written back as a fixed pixel height.
        waypointbody.post(() -> {
            int layoutHeight = waypointbody.getHeight();
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) waypointbody.getLayoutParams();
            params.height = layoutHeight;
            waypointbody.setLayoutParams(params);

            if (MainActivity.GPXOpenFile) {
                //Open pending GPX file
                if (PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("IMPORTING-GPX", false)) {
                    getFileBrowser().refreshAfterImport();
                } else {
                    if (GpxFileManager != null) {
                        if (GpxFileManager.GPXFiles != null) {
                            // Any already loaded GPX with the same path is removed first, so
                            // reopening a file replaces it instead of adding a second copy.
                            for (int c = 0; c < GpxFileManager.GPXFiles.size(); c++) {
                                if (GpxFileManager.GPXFiles.get(c).FilePath.equals(MainActivity.GPXFiletoOpen)) {
                                    GpxFileManager.RemoveGPX(GpxFileManager, GpxFileManager.GPXFiles.get(c), false);
                                }
                            }
                        }
                    }
                    // The flag is cleared before LoadGPX so the pending file is handled only once.
                    MainActivity.GPXOpenFile = false;
                    LoadGPX(MainActivity.GPXFiletoOpen, false, true);
                }
            } else {
                // With no pending file, a leftover import flag is reset.
                PreferencesInstance.getInstance().getEditor(requireActivity()).putBoolean("IMPORTING-GPX", false).apply();
            }


            // The recorder UI is wired only when the map view exists.
            if (MapInstance.getInstance().mapView != null) {
                // Start GPX RECORDER UI interface
                gpxRecordingListener = new GpxRecordingListener() {

                    @Override
                    public void reportState(GpxRecorder.state newState) {
                        // This guards against the recorder box being gone when a state change
                        // arrives.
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

                    @Override
                    public void organizeLayers() {
                        OrganizeMapLayers(false);
                    }
                };
                // After adding the listener, the recorded track is drawn and the button background
                // is synced to the current recorder state. This matters because no state change
                // may arrive to set it.
                FusedLocationService.getGpxRecorder().addListener(gpxRecordingListener);

                FusedLocationService.getGpxRecorder().loadGPXtoMap(requireContext(), MapInstance.getInstance().mapView, waypointbody);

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


        // After a stop, layers are reorganized only if a recording is still running or paused.
        if (wasStopped && (FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Recording ||
                FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Paused)) {
            OrganizeMapLayers(false);
        }

    }


    /**
     * The recorder panel is created on first click and then toggled between shown and closed.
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
}
