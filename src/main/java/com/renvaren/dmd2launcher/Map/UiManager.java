/*
 * Inflates the map screen's control layer and manages the buttons, info panels, warning banners,
 * map pins and dialogs shown over the map, passing taps on to the map instance's controllers and
 * managers. getUiView must run first, because its init helpers look up the views and attach
 * listeners, and most other methods quietly skip their work while those fields are null. Updates
 * from worker threads are posted to the main-thread handler, usually after a comparison with the
 * view's current state so that repeated calls cost nothing. Shared flags such as locked and
 * widgetsShow, and the cached layout modes, link the lock, minimize and warning-layout methods.
 */
package com.renvaren.dmd2launcher.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.DialogManager;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.HeadingInterface;
import com.renvaren.dmd2launcher.LocationHandling.recorder.RecordSavingProgress;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.GpxRecorderInterface;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.GpxRecorderTracksEdit;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.GpxRecorderWaypointsEdit;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.RecorderAddWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.RecorderListing;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.RecorderRoot;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.Settings.MapSettingsInterface;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.MapLongPress;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.TrackTap;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.TrackTapToAnotherPoint;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayersBox;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.Information;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Acts as the callback target for the recorder dialogs and as a heading listener. It is added as
 * the heading listener in onResume and removed in onPause and onDestroy, so the needles turn only
 * between those calls.
 */
public class UiManager implements MapSettingsInterface, GpxRecorderInterface, HeadingInterface {
    /**
     * View references filled in by the init helpers that getUiView calls. Each one stays null
     * until inflation, which is why so many methods below start with a null check.
     */
    private ConstraintLayout instruction1_ui, instruction2_ui, route_calculating_container, map_overlays, street_name, poi_info_1, poi_info_2, poi_info_3, track_stats_left_panel,
            next_waypoint_info_left_panel, next_waypoint_empty_space, next_poi_info_space, next_poi_info_left_panel, next_poi_info_left_panel_inner_space1, next_poi_info_left_panel_inner_space2, left_panel_info_box, sosAlertDialog, cancel, navigate_to_sos, share_location, center_map;
    private ConstraintLayout warning_ui,warnings, TopButtonsBox;
    private ConstraintLayout cancel_calculation_button;
    private ConstraintLayout button_follow_location_needle_container,buttonLayers,map_touch_lock;
    private AppCompatTextView current_track_title, distance_missing_label, distance_missing_value, street_name_text;
    private AppCompatTextView next_waypoint_title, next_waypoint_distance;
    private AppCompatImageView next_waypoint_heading, next_waypoint_icon, warning_icon, map_pan_crosshair;
    private AppCompatImageView instruction1_icon;
    private AppCompatTextView instruction1_text, instruction1_text2;
    private LinearProgressIndicator current_track_progress;
    private AppCompatTextView route_calculating_message,warning_text;
    private AppCompatTextView poi1_distance, poi2_distance, poi3_distance, map_updates_count;
    private AppCompatImageView settings_button, online_layer_button, buttonFollowLocation,button_follow_location_needle,buttonGpx,buttonPOI,buttonGroup, zoomInButton, zoomOutButton,lockButton, button_trip, button_recorder,poi1_icon,poi2_icon,poi3_icon;
    public ConstraintLayout warnings_instructions_box;
    private Space bottom_menu_space;
    /**
     * Root of the inflated layout. getUiView sets it before any init helper runs, because every
     * helper looks its views up inside it.
     */
    public View inflatedView;
    private final MapInstance mapInstance;
    /**
     * The animation most recently built for the follow-location needle. It is kept in a field so
     * that the posted runnable starts the one that was just configured.
     */
    private RotateAnimation needle_rotate;
    public ViewGroup getOverlaysContainer() {
        return overlaysContainer;
    }

    private ViewGroup overlaysContainer;
    /**
     * Zoom level saved when a weather layer (3 to 5) first takes over the map, with 0 meaning
     * nothing is saved. A later switch to layer 0, 1, 2 or 6 animates back to this zoom and resets
     * it to 0.
     */
    private float zoomLevelBefore = 0;
    /**
     * True while a weather layer is active. Moving from one weather layer to another then keeps
     * the zoom saved on the first pick instead of overwriting it with the forced zoom of 9.
     */
    private boolean ignoreZoomLevelBrefore = false;
    private MapLayersBox mapLayersBox;
    public MapLongPress mapLongPressDialog;
    /**
     * Map lock state. Button handlers read it and refuse taps with an unlock hint. The lock
     * helpers change it, and setMinimizedMapMode and onDestroy clear it.
     */
    public boolean locked = false;
    /**
     * Guards onPause and onResume so each runs its body once per transition, which keeps the
     * heading listener registration paired.
     */
    private boolean isResumed = false;
    private DialogManager dialogManager;
    /**
     * Each dialog field below holds the single open instance of its dialog, or null. The code
     * closes and nulls a dialog before building a replacement. The recorder dialogs are created
     * lazily and reused until a close callback nulls them.
     */
    private TrackTap trackTapDialog = null;
    private TrackTapToAnotherPoint trackTapToAnotherPoint = null;
    private RecorderRoot recorderRoot = null;
    private RecorderListing recorderListing = null;
    private RecorderAddWaypoint recorderAddWaypoint = null;
    private GpxRecorderTracksEdit gpxRecorderTracksEdit = null;
    private GpxRecorderWaypointsEdit gpxRecorderWaypointsEdit = null;
    private DMDDialog newTrackDialog = null;
    private DMDDialog finishRecordingDialog = null;
    private DMDDialog finishRecordingDialog2 = null;
    private DMDDialog finishRecordingDialogNameExist = null;
    private DMDDialog finishRecordingDialogLastStep = null;
    /**
     * Last value passed to mapShowHideWidget. adjustWarningsBoxPosition uses it to choose between
     * its portrait layouts.
     */
    private boolean widgetsShow=false;
    private DMDDialog coordinateDialog = null;
    /**
     * Coordinates entered in the coordinate dialog, where 0 means not yet entered. Both must be
     * nonzero before the preview pin is drawn or GO is accepted.
     */
    private double goLatitude, goLongitude;
    /**
     * Last values seen by the group-ride help and timeout handlers. Alerts fire only when one of
     * these values changes.
     */
    private boolean lastGroupRideState=false, lastGroupRideTimeOut=false;

    /**
     * Time of the last needle refresh. Together with minRotationTime it limits heading work to
     * roughly one refresh per second.
     */
    private long lastUpdate = 0;
    int minRotationTime = 990;
    /**
     * Angles the needles were last animated to. Each new animation starts from these, so a needle
     * turns from where it visibly stands.
     */
    float prev_needle_image_rotation = 0f;
    float prev_nextwaypoint_image_rotation = 0f;
    /**
     * The speed camera currently being warned about. The flash and voice alerts fire only when a
     * different waypoint object arrives.
     */
    private WayPoint activeSpeedCamera = null;
    public boolean isSpeedCameraOn = false;
    /**
     * Cached layout choices for adjustWarningsBoxPosition. warningCOndMode covers the
     * instruction-banner layouts and warningBoxMode covers the others. Both start at 0, which
     * matches no case, so the first call always applies weights.
     */
    private int warningBoxMode,warningCOndMode = 0;
    /**
     * The open GPX quick-settings or Go! route dialog. Its button callbacks close it and null it.
     */
    private DMDDialog activeGPXDialog = null;

    /**
     * Only stores the map instance; no views exist until getUiView runs.
     */
    public UiManager(MapInstance mapInstance) {
        this.mapInstance=mapInstance;
    }

    /**
     * The getters below hand the views found in getUiView to the code that fills the panels. They
     * return null before inflation. The recorder button, the next-waypoint views and the POI box
     * are nulled again by onDestroy.
     */
    public AppCompatImageView getRecorderButton() {
        return button_recorder;
    }

    public ConstraintLayout getTrackStatsPanel(){
        return track_stats_left_panel;
    }

    public ConstraintLayout getNext_poi_info_space() {
        return next_poi_info_space;
    }

    public AppCompatTextView getTrackTitle(){
        return current_track_title;
    }

    public LinearProgressIndicator getTrackProgressIndicator(){
        return current_track_progress;
    }

    public AppCompatTextView getTrackDistanceMissing(){
        return distance_missing_value;
    }

    public AppCompatTextView getTrackETA(){
        return distance_missing_label;
    }

    public ConstraintLayout getNextWaypointPanel(){
        return next_waypoint_info_left_panel;
    }
    public AppCompatTextView getNextWaypointTitle() {
        return next_waypoint_title;
    }
    public AppCompatTextView getNextDistance(){
        return next_waypoint_distance;
    }
    public AppCompatImageView getNextWaypointIcon(){
        return next_waypoint_icon;
    }
    public ConstraintLayout getNextWaypointEmptySpace(){
        return next_waypoint_empty_space;
    }
    public ConstraintLayout getNextPoiBox(){
        return  next_poi_info_left_panel;
    }

    public AppCompatImageView getPOIicon1(){
        return  poi1_icon;
    }
    public AppCompatTextView getPoi1Distance(){
        return poi1_distance;
    }

    public AppCompatImageView getPOIicon2(){
        return  poi2_icon;
    }
    public AppCompatTextView getPoi2Distance(){
        return poi2_distance;
    }
    public AppCompatImageView getPOIicon3(){
        return  poi3_icon;
    }
    public AppCompatTextView getPoi3Distance(){
        return poi3_distance;
    }
    public ConstraintLayout getNextPoiSpace1(){
        return next_poi_info_left_panel_inner_space1;
    }
    public ConstraintLayout getNextPoiSpace2(){
        return next_poi_info_left_panel_inner_space2;
    }

    public ConstraintLayout getPoint1Line(){
        return poi_info_1;
    }
    public ConstraintLayout getPoint2Line(){
        return poi_info_2;
    }
    public ConstraintLayout getPoint3Line(){
        return poi_info_3;
    }

    public ConstraintLayout getWarningUI(){
        return warning_ui;
    }

    public AppCompatTextView getWarningText(){
        return warning_text;
    }
    public AppCompatImageView getWarningIcon(){
        return warning_icon;
    }
    public ConstraintLayout getInstruction1(){
        return instruction1_ui;
    }

    public AppCompatImageView getInstruction1Icon() {
        return instruction1_icon;
    }

    public AppCompatTextView getInstruction1Text() {
        return instruction1_text;
    }

    public AppCompatTextView getInstruction1Text2() {
        return instruction1_text2;
    }

    public ConstraintLayout getInstruction2(){
        return instruction2_ui;
    }

    /**
     * Lets the next weather-layer selection save the current zoom again as the zoom to return to.
     */
    public void resetIgnoreZoomOnlineLayers(){
        ignoreZoomLevelBrefore = false;
    }

    /**
     * True only when the top buttons box and the follow-location button both exist and are
     * VISIBLE. Minimized mode hides the box, so the unlock and street-name code use this as a test
     * for the maximized, inflated UI.
     */
    public boolean isMapUiVisible(){
        if (buttonFollowLocation!= null){
            if (TopButtonsBox!=null) {
                if (TopButtonsBox.getVisibility() == View.VISIBLE) {
                    if (buttonFollowLocation.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Inflates the layout with attachToRoot false, so the caller has to add the returned view. A
     * second call inflates a new tree and points the fields and listeners at it.
     */
    public View getUiView() {
        LayoutInflater layoutInflater = mapInstance.getLayoutInflater();
        inflatedView = layoutInflater.inflate(R.layout.map_main_ui, mapInstance.getUiContainer(), false);
        overlaysContainer = inflatedView.findViewById(R.id.top_layer);
        TopButtonsBox = inflatedView.findViewById(R.id.TopButtonsBox);
        warnings_instructions_box = inflatedView.findViewById(R.id.warnings_instructions_box);
        bottom_menu_space = inflatedView.findViewById(R.id.bottom_menu_space);

        // The helpers only find views and attach listeners. Listeners read other fields when
        // tapped, so a listener may use a view that a later helper looks up, as the follow button
        // does with online_layer_button.
        initFollowLocationButton();
        initGpxButton();
        initPoiButton();
        initGroupButton();
        initTripButton();
        initLayersButton();
        initRouteCalculating();
        initZoomButtons();
        initLockButton();
        initOnlineLayerButton();
        initLeftPanelInfo();
        initWarningsAndInstructions();
        initWaypointAndSos();

        return inflatedView;
    }

    private void initFollowLocationButton() {
        buttonFollowLocation = inflatedView.findViewById(R.id.button_follow_location);
        button_follow_location_needle = inflatedView.findViewById(R.id.button_follow_location_needle);
        button_follow_location_needle_container = inflatedView.findViewById(R.id.button_follow_location_needle_container);

        // A tap while locked only shows the unlock hint. Otherwise, if a weather layer (3 to 5) is
        // showing, it is switched back to layer 0 with its icon and tiles, and
        // ignoreZoomLevelBrefore is cleared so that a later weather pick saves the zoom again. The
        // follow mode then advances to its next state.
        buttonFollowLocation.setOnClickListener(view -> {
            if (locked) {
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_lock_button_long_press_unlock), Toast.LENGTH_LONG).show();
            } else {
                Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() -> {
                            if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() > 2 && mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() < 6) {
                                mapInstance.getPreferencesManagerMap().setEnabledSOnlineLayer(0);
                                online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_inactive);
                                ignoreZoomLevelBrefore = false;
                                mapInstance.getSourceManager().setOnlineTile();
                            }
                            mapInstance.getMapControls().setNextFollowLocationState(false);
                        }), buttonFollowLocation);
            }
        });

        // A long press toggles 3D tilt, but only in follow_travel mode. A tilt below 5 counts as
        // flat and is raised to 55; any higher tilt drops back to 0. Nothing happens when the map
        // view is missing or the map is not resumed.
        buttonFollowLocation.setOnLongClickListener(view -> {
            Animate.buttonPressCallback(() -> {
                if (mapInstance.VTMMapView != null && mapInstance.isResumed) {
                    if (mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_travel) {
                        if (mapInstance.getMapControls().getTiltLevel() < 5) {
                            mapInstance.getMapControls().setTiltLevel(55);
                            Toast.makeText(mapInstance.getContext(), "Map 3D Tilt ON", Toast.LENGTH_SHORT).show();
                        } else {
                            mapInstance.getMapControls().setTiltLevel(0);
                            Toast.makeText(mapInstance.getContext(), "Map 3D Tilt OFF", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mapInstance.getContext(), "Not in Travel Oriented Mode!", Toast.LENGTH_SHORT).show();
                    }
                }
            }, buttonFollowLocation);
            return true;
        });
    }

    /**
     * A tap opens the GPX box on the main thread. A long press opens the recorder root dialog
     * directly from the animation callback.
     */
    private void initGpxButton() {
        buttonGpx = inflatedView.findViewById(R.id.button_gpx);
        buttonGpx.setOnClickListener(view ->
                Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(this::toggleGpxBox), buttonGpx)
        );
        buttonGpx.setOnLongClickListener(view -> {
            Animate.buttonPressCallback(this::recorderButtonClick, buttonGpx);
            return true;
        });
    }

    /**
     * A tap opens the locations manager. A long press saves the current position as a location,
     * but only when a location fix exists.
     */
    private void initPoiButton() {
        buttonPOI = inflatedView.findViewById(R.id.button_poi);
        buttonPOI.setOnClickListener(view ->
                Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() -> mapInstance.getLocationsManager().showLocationManagerRoot()), buttonPOI)
        );
        buttonPOI.setOnLongClickListener(view -> {
            if (mapInstance.location != null) {
                Animate.buttonPressCallback(() ->
                        mapInstance.getLocationsManager().getMyLocationsManager().saveMyLocation(null), buttonPOI);
            }
            return true;
        });
    }

    /**
     * The group button may be absent from the layout, hence the null check. Without a license, a
     * tap opens the purchase dialog instead of the group UI.
     */
    private void initGroupButton() {
        buttonGroup = inflatedView.findViewById(R.id.button_group);
        if (buttonGroup != null) {
            buttonGroup.setOnClickListener(button ->
                    Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                        if (!mapInstance.getLicensed()) {
                            Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
                            mapInstance.getModulesController().getMap().startPurchaseDialog();
                        } else {
                            toggleGroupUI();
                        }
                    }), buttonGroup)
            );
        }
    }

    private void initTripButton() {
        button_trip = inflatedView.findViewById(R.id.button_trip);
        if (button_trip != null) {
            button_trip.setOnClickListener(button ->
                    Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> mapInstance.getTripPlannerManager().start(null)), button_trip)
            );
        }
    }

    /**
     * Opening the layers box also resets the update badge that setUpdatesAvailable shows, setting
     * it to 0 and hiding it. Nothing happens unless the badge view exists and the map is resumed.
     */
    private void initLayersButton() {
        buttonLayers = inflatedView.findViewById(R.id.button_map_layers);
        map_updates_count = inflatedView.findViewById(R.id.map_updates_count);
        buttonLayers.setOnClickListener(view ->
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if (map_updates_count != null && mapInstance.isResumed) {
                        map_updates_count.setVisibility(View.GONE);
                        map_updates_count.setText("0");
                        toggleMapLayersBox();
                    }
                }), buttonLayers)
        );
    }

    /**
     * The cancel button stops the running route calculation.
     */
    private void initRouteCalculating() {
        route_calculating_container = inflatedView.findViewById(R.id.route_calculating_container);
        cancel_calculation_button = inflatedView.findViewById(R.id.cancel_cal);
        cancel_calculation_button.setOnClickListener(view ->
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    mapInstance.getRouteCalculator().CancelCalculation();
                }), cancel_calculation_button)
        );
    }

    /**
     * Zoom taps act only while the map is resumed.
     */
    private void initZoomButtons() {
        zoomInButton = inflatedView.findViewById(R.id.button_zoom_in);
        zoomInButton.setOnClickListener(view ->
                Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() -> {
                            if (mapInstance != null && mapInstance.isResumed) {
                                mapInstance.getMapControls().zoomIn();
                            }
                        }), zoomInButton)
        );

        // Long-pressing zoom-in while zoom-out is held toggles auto zoom and auto tilt together.
        // zoomOutButton is read at press time, after its assignment below. Both buttons play the
        // press animation, but only zoom-in's callback flips the settings.
        zoomInButton.setOnLongClickListener(view -> {
            if (zoomOutButton.isPressed()) {
                Animate.animationEnd action1 = () -> {};
                Animate.animationEnd action2 = () -> {
                    if (mapInstance.getPreferencesManagerMap().getAutoZoom()) {
                        mapInstance.getPreferencesManagerMap().setAutoZoom(false);
                        mapInstance.getPreferencesManagerMap().setAutoTilt(false);
                        Toast.makeText(mapInstance.getContext(), "Auto Zoom & Tilt - Off", Toast.LENGTH_SHORT).show();
                    } else {
                        mapInstance.getPreferencesManagerMap().setAutoZoom(true);
                        mapInstance.getPreferencesManagerMap().setAutoTilt(true);
                        Toast.makeText(mapInstance.getContext(), "Auto Zoom & Tilt - On", Toast.LENGTH_SHORT).show();
                    }
                };

                Animate.buttonPressCallback(action1, zoomOutButton);
                Animate.buttonPressCallback(action2, zoomInButton);
            }
            return true;
        });

        zoomOutButton = inflatedView.findViewById(R.id.button_zoom_out);
        zoomOutButton.setOnClickListener(view ->
                Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() -> {
                            if (mapInstance != null && mapInstance.isResumed) {
                                mapInstance.getMapControls().zoomOut();
                            }
                        }), zoomOutButton)
        );

        // Zoom-out's long press is consumed without any action.
        zoomOutButton.setOnLongClickListener(view -> true);

        // The hide-zoom-buttons preference is applied at inflation. setZoomButtonsVisibility keeps
        // honoring it afterwards.
        if (mapInstance.getPreferencesManagerMap().getHideZoomButtons()) {
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
        }
    }

    /**
     * On ultra-wide landscape screens the lock button is kept invisible and every lock helper
     * refuses to run. A tap locks and a long press unlocks. A tap while locked only shows the
     * unlock hint.
     */
    private void initLockButton() {
        lockButton = inflatedView.findViewById(R.id.lock_button);
        if (Screen.isUltraWideLandscape(mapInstance.getContext())) {
            lockButton.setVisibility(View.INVISIBLE);
        }
        map_touch_lock = inflatedView.findViewById(R.id.map_touch_lock);

        lockButton.setOnClickListener(view -> {
            if (locked) {
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_lock_button_long_press_unlock), Toast.LENGTH_LONG).show();
            } else {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::LockButtonLockOnly), lockButton);
            }
        });

        lockButton.setOnLongClickListener(view -> {
            if (locked) {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::LockButtonUnlockOnly), lockButton);
            }
            return true;
        });
    }

    /**
     * The starting icon matches the saved layer number 0 to 6. Any other number leaves the
     * layout's default image.
     */
    private void initOnlineLayerButton() {
        online_layer_button = inflatedView.findViewById(R.id.online_layer_icon);

        if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() == 0) {
            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_inactive);
        } else if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() == 1) {
            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_active);
        } else if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() == 2) {
            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_os_uk);
        } else if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() == 3) {
            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_rain);
        } else if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() == 4) {
            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_wind);
        } else if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() == 5) {
            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_temperature);
        } else if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() == 6) {
            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_raster);
        }

        // Each licensed tap advances to the next enabled layer through getCurrentOnlineLayer and
        // saves that layer first. Weather layers 3 to 5 pause following and zoom to 9, saving the
        // old zoom only on the first weather pick. Example: at zoom 16, picking rain saves 16 and
        // zooms to 9, and picking wind keeps 16 saved. Returning to layer 0 then resumes
        // following, animates back to 16 and resets the saved zoom to 0.
        online_layer_button.setOnClickListener(view ->
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if (!mapInstance.getLicensed()) {
                        Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
                        mapInstance.getModulesController().getMap().startPurchaseDialog();
                    } else if (mapInstance.VTMMapView != null && mapInstance.isResumed) {
                        int enabledOnlineLayer = getCurrentOnlineLayer();
                        mapInstance.getPreferencesManagerMap().setEnabledSOnlineLayer(enabledOnlineLayer);

                        // Layers 0, 1, 2 and 6 share one pattern: restore the saved zoom if one
                        // exists, then clear ignoreZoomLevelBrefore.
                        if (enabledOnlineLayer == 0) {
                            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_inactive);
                            Toast.makeText(mapInstance.getContext(), R.string.map_layers_online_layer_disabled, Toast.LENGTH_SHORT).show();
                            // zoomLevelBefore is reset only when a map position was available, so
                            // a missing position keeps the saved zoom for the next non-weather
                            // pick.
                            if (zoomLevelBefore != 0) {
                                mapInstance.getMapControls().resumeFollowLocationStateOnly();
                                MapPosition position = mapInstance.getMapAnimator().getMapPosition(true);
                                if (position != null) {
                                    position.setZoom(zoomLevelBefore);
                                    mapInstance.getMapAnimator().animateToMapPosition(position, true, 250, true);
                                    zoomLevelBefore = 0;
                                }
                            }
                            ignoreZoomLevelBrefore = false;
                        } else if (enabledOnlineLayer == 1) {
                            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_active);
                            Toast.makeText(mapInstance.getContext(), R.string.map_layers_online_layer_sat_view, Toast.LENGTH_SHORT).show();
                            if (zoomLevelBefore != 0) {
                                mapInstance.getMapControls().resumeFollowLocationStateOnly();
                                MapPosition position = mapInstance.getMapAnimator().getMapPosition(true);
                                if (position != null) {
                                    position.setZoom(zoomLevelBefore);
                                    mapInstance.getMapAnimator().animateToMapPosition(position, true, 250, true);
                                    zoomLevelBefore = 0;
                                }
                            }
                            ignoreZoomLevelBrefore = false;
                        } else if (enabledOnlineLayer == 2) {
                            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_os_uk);
                            Toast.makeText(mapInstance.getContext(), R.string.map_layers_online_layer_os_uk, Toast.LENGTH_SHORT).show();
                            if (zoomLevelBefore != 0) {
                                mapInstance.getMapControls().resumeFollowLocationStateOnly();
                                MapPosition position = mapInstance.getMapAnimator().getMapPosition(true);
                                if (position != null) {
                                    position.setZoom(zoomLevelBefore);
                                    mapInstance.getMapAnimator().animateToMapPosition(position, true, 250, true);
                                    zoomLevelBefore = 0;
                                }
                            }
                            ignoreZoomLevelBrefore = false;
                        } else if (enabledOnlineLayer == 3) {
                            // Following is paused before zooming out to 9. ignoreZoomLevelBrefore
                            // then stays true until a non-weather layer, the follow button or
                            // resetIgnoreZoomOnlineLayers clears it.
                            mapInstance.getMapControls().pauseFollowLocation(true);
                            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_rain);
                            Toast.makeText(mapInstance.getContext(), R.string.map_layers_online_layer_weather_rain, Toast.LENGTH_SHORT).show();
                            if (!ignoreZoomLevelBrefore) {
                                MapPosition position = mapInstance.getMapAnimator().getMapPosition(true);
                                if (position != null) {
                                    zoomLevelBefore = (float) mapInstance.getMapControls().getZoomLevel();
                                    position.setZoom(9.0);
                                    mapInstance.getMapAnimator().animateToMapPosition(position, false, 250, true);
                                }
                            }
                            ignoreZoomLevelBrefore = true;
                        } else if (enabledOnlineLayer == 4) {
                            mapInstance.getMapControls().pauseFollowLocation(true);
                            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_wind);
                            Toast.makeText(mapInstance.getContext(), R.string.map_layers_online_layer_weather_wind, Toast.LENGTH_SHORT).show();
                            if (!ignoreZoomLevelBrefore) {
                                MapPosition position = mapInstance.getMapAnimator().getMapPosition(true);
                                if (position != null) {
                                    zoomLevelBefore = (float) mapInstance.getMapControls().getZoomLevel();
                                    position.setZoom(9.0);
                                    mapInstance.getMapAnimator().animateToMapPosition(position, false, 250, true);
                                }
                            }
                            ignoreZoomLevelBrefore = true;
                        } else if (enabledOnlineLayer == 5) {
                            mapInstance.getMapControls().pauseFollowLocation(true);
                            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_temperature);
                            Toast.makeText(mapInstance.getContext(), R.string.map_layers_online_layer_weather_temperature, Toast.LENGTH_SHORT).show();
                            if (!ignoreZoomLevelBrefore) {
                                MapPosition position = mapInstance.getMapAnimator().getMapPosition(true);
                                if (position != null) {
                                    zoomLevelBefore = (float) mapInstance.getMapControls().getZoomLevel();
                                    position.setZoom(9.0);
                                    mapInstance.getMapAnimator().animateToMapPosition(position, true, 250, true);
                                }
                            }
                            ignoreZoomLevelBrefore = true;
                        } else if (enabledOnlineLayer == 6) {
                            online_layer_button.setImageResource(R.drawable.ui_map_button_online_layer_raster);
                            Toast.makeText(mapInstance.getContext(), R.string.map_layers_online_layer_raster, Toast.LENGTH_SHORT).show();
                            if (zoomLevelBefore != 0) {
                                mapInstance.getMapControls().resumeFollowLocationStateOnly();
                                MapPosition position = mapInstance.getMapAnimator().getMapPosition(true);
                                if (position != null) {
                                    position.setZoom(zoomLevelBefore);
                                    mapInstance.getMapAnimator().animateToMapPosition(position, true, 250, true);
                                    zoomLevelBefore = 0;
                                }
                            }
                            ignoreZoomLevelBrefore = false;
                        }
                        // Runs after every licensed tap on a resumed map, once the new layer
                        // number is saved.
                        mapInstance.getSourceManager().setOnlineTile();
                    }
                }), online_layer_button)
        );
    }

    /**
     * Tapping the track stats panel opens the same quick-settings dialog as the first instruction
     * banner.
     */
    private void initLeftPanelInfo() {
        map_overlays = inflatedView.findViewById(R.id.map_overlays);
        current_track_title = inflatedView.findViewById(R.id.current_track_title);
        current_track_progress = inflatedView.findViewById(R.id.current_track_progress);
        distance_missing_value = inflatedView.findViewById(R.id.distance_missing_value);
        distance_missing_label = inflatedView.findViewById(R.id.distance_missing_label);
        track_stats_left_panel = inflatedView.findViewById(R.id.track_stats_left_panel);
        track_stats_left_panel.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::ActiveGPXQuickSettings), track_stats_left_panel));
        next_waypoint_info_left_panel = inflatedView.findViewById(R.id.next_waypoint_info_left_panel);
        next_waypoint_empty_space = inflatedView.findViewById(R.id.next_waypoint_empty_space);

        poi1_distance = inflatedView.findViewById(R.id.poi1_distance);
        // Each POI row's distance text and icon behave the same way. If the analysis manager holds
        // that POI, the map pans to it with following paused and the long-press menu opens at its
        // location. Without a POI the tap does nothing.
        poi1_distance.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi1() != null) {
                mapInstance.getMapAnimator().animateToLocationAndPause(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi1().getLocation(), false);
                showLongPressScreen(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi1().getLocation());
            }
        }), poi1_distance));

        poi1_icon = inflatedView.findViewById(R.id.poi1_icon);
        poi1_icon.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi1() != null) {
                mapInstance.getMapAnimator().animateToLocationAndPause(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi1().getLocation(), false);
                showLongPressScreen(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi1().getLocation());
            }
        }), poi1_icon));

        poi2_distance = inflatedView.findViewById(R.id.poi2_distance);
        poi2_distance.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi2() != null) {
                mapInstance.getMapAnimator().animateToLocationAndPause(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi2().getLocation(), false);
                showLongPressScreen(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi2().getLocation());
            }
        }), poi2_distance));

        poi2_icon = inflatedView.findViewById(R.id.poi2_icon);
        poi2_icon.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi2() != null) {
                mapInstance.getMapAnimator().animateToLocationAndPause(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi2().getLocation(), false);
                showLongPressScreen(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi2().getLocation());
            }
        }), poi2_icon));

        poi3_distance = inflatedView.findViewById(R.id.poi3_distance);
        poi3_distance.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi3() != null) {
                mapInstance.getMapAnimator().animateToLocationAndPause(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi3().getLocation(), false);
                showLongPressScreen(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi3().getLocation());
            }
        }), poi3_distance));

        poi3_icon = inflatedView.findViewById(R.id.poi3_icon);
        poi3_icon.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi3() != null) {
                mapInstance.getMapAnimator().animateToLocationAndPause(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi3().getLocation(), false);
                showLongPressScreen(mapInstance.getGpxManager().getAnalysisManager().getGpxTrackPoi3().getLocation());
            }
        }), poi3_icon));

        next_poi_info_left_panel_inner_space1 = inflatedView.findViewById(R.id.next_poi_info_left_panel_inner_space1);
        next_poi_info_left_panel_inner_space2 = inflatedView.findViewById(R.id.next_poi_info_left_panel_inner_space2);
        left_panel_info_box = inflatedView.findViewById(R.id.left_panel_info_box);
        next_poi_info_space = inflatedView.findViewById(R.id.next_poi_info_space);
        poi_info_1 = inflatedView.findViewById(R.id.poi_info_1);
        poi_info_2 = inflatedView.findViewById(R.id.poi_info_2);
        poi_info_3 = inflatedView.findViewById(R.id.poi_info_3);

    }

    /**
     * Finds the warning and instruction views. Only the first instruction banner takes taps, and
     * it opens the active GPX quick settings.
     */
    private void initWarningsAndInstructions() {
        warnings = inflatedView.findViewById(R.id.warnings);
        warning_ui = inflatedView.findViewById(R.id.warning_ui);
        warning_icon = inflatedView.findViewById(R.id.warning_icon);
        warning_text = inflatedView.findViewById(R.id.warning_text);

        instruction1_ui = inflatedView.findViewById(R.id.instruction1_ui);
        instruction1_ui.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::ActiveGPXQuickSettings), instruction1_ui));
        instruction1_icon = inflatedView.findViewById(R.id.instruction1_icon);
        instruction1_text = inflatedView.findViewById(R.id.instruction1_text);
        instruction1_text2 = inflatedView.findViewById(R.id.instruction1_text2);

        instruction2_ui = inflatedView.findViewById(R.id.instruction2_ui);
        street_name_text = inflatedView.findViewById(R.id.street_name_text);
        street_name = inflatedView.findViewById(R.id.stree_name_container);
        map_pan_crosshair = inflatedView.findViewById(R.id.map_pan_crosshair);
    }

    /**
     * Tapping the next-waypoint icon, distance or heading arrow opens that waypoint's details in
     * the GPX box, but only when both the waypoint and its file are known. These taps run straight
     * from the animation callback rather than through the main-thread handler.
     */
    private void initWaypointAndSos() {
        button_recorder = inflatedView.findViewById(R.id.button_recorder);
        next_poi_info_left_panel = inflatedView.findViewById(R.id.next_poi_info_left_panel);
        next_waypoint_heading = inflatedView.findViewById(R.id.next_waypoint_heading);
        next_waypoint_icon = inflatedView.findViewById(R.id.next_waypoint_icon);
        next_waypoint_title = inflatedView.findViewById(R.id.next_waypoint_title);
        next_waypoint_distance = inflatedView.findViewById(R.id.next_waypoint_distance);
        route_calculating_message = inflatedView.findViewById(R.id.route_calculating_loading);
        if (next_waypoint_icon != null) {
            next_waypoint_icon.setOnClickListener(view ->
                    Animate.buttonPressCallback(() -> {
                        if (mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack != null && mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack.getGpxFile() != null) {
                            mapInstance.getGpxManager().getGpxBoxDialog().goToWaypointDetails(mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack.getGpxFile(),
                                    mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack);
                        }
                    }, next_waypoint_icon));

        }
        if (next_waypoint_distance != null) {
            next_waypoint_distance.setOnClickListener(view ->
                    Animate.buttonPressCallback(() -> {
                        if (mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack != null && mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack.getGpxFile() != null) {
                            mapInstance.getGpxManager().getGpxBoxDialog().goToWaypointDetails(mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack.getGpxFile(),
                                    mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack);
                        }
                    }, next_waypoint_distance));

        }
        if (next_waypoint_heading != null) {
            next_waypoint_heading.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack != null && mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack.getGpxFile() != null) {
                    mapInstance.getGpxManager().getGpxBoxDialog().goToWaypointDetails(mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack.getGpxFile(),
                            mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack);
                }
            }, next_waypoint_heading));

        }

        // Setting a listener makes the panel clickable, so it consumes taps instead of passing
        // them to the views beneath it.
        next_waypoint_info_left_panel.setOnClickListener(view -> {
        });
        sosAlertDialog = inflatedView.findViewById(R.id.sosAlertDialog);
        cancel = inflatedView.findViewById(R.id.cancel);
        navigate_to_sos = inflatedView.findViewById(R.id.navigate_to_sos);
        share_location = inflatedView.findViewById(R.id.share_location);
        center_map = inflatedView.findViewById(R.id.center_map);
        // The SOS menu buttons hand off directly to the map instance. showSOSMenu and hideSOSMenu
        // only change the menu's visibility.
        navigate_to_sos.setOnClickListener(view -> Animate.buttonPressCallback(mapInstance::navigateToSOS, navigate_to_sos));
        share_location.setOnClickListener(view -> Animate.buttonPressCallback(mapInstance::shareSOS, share_location));
        center_map.setOnClickListener(view -> Animate.buttonPressCallback(mapInstance::centerMapToSOS, center_map));
        cancel.setOnClickListener(view -> Animate.buttonPressCallback(mapInstance::finishSOS, cancel));
    }

    /**
     * Hiding works whenever both buttons exist. Showing is refused while the hide-zoom-buttons
     * preference is set, so callers can ask for visible without checking that preference.
     */
    public void setZoomButtonsVisibility(boolean visible) {
        if (!visible && zoomInButton != null && zoomOutButton != null) {
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
        } else if (zoomInButton != null && zoomOutButton != null && !mapInstance.getPreferencesManagerMap().getHideZoomButtons()) {
            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works out, without saving, the layer a tap would switch to. It steps the saved number
     * forward, wrapping 6 to 0, then skips disabled layers in order, so one call can jump several
     * steps. From 0 with layers 1 and 2 disabled but 3 enabled, it returns 3. From 5 with no extra
     * layer set, it goes to 6 and then to 0. Layer 0 has no setting that skips it.
     */
    public int getCurrentOnlineLayer() {
        int enabledOnlineLayer = mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer();
        enabledOnlineLayer = (enabledOnlineLayer == 6) ? 0 : enabledOnlineLayer + 1;
        if (enabledOnlineLayer == 1 && !mapInstance.getPreferencesManagerMap().getEnableSatView()) enabledOnlineLayer++;
        if (enabledOnlineLayer == 2 && !mapInstance.getPreferencesManagerMap().getEnableOsUK()) enabledOnlineLayer++;
        if (enabledOnlineLayer == 3 && !mapInstance.getPreferencesManagerMap().getEnableWeatherRain()) enabledOnlineLayer++;
        if (enabledOnlineLayer == 4 && !mapInstance.getPreferencesManagerMap().getEnableWeatherWind()) enabledOnlineLayer++;
        if (enabledOnlineLayer == 5 && !mapInstance.getPreferencesManagerMap().getEnableWeatherTemp()) enabledOnlineLayer++;
        if (enabledOnlineLayer == 6 && mapInstance.getPreferencesManagerMap().getOnlineExtraLayer() == 0) enabledOnlineLayer = 0;
        return enabledOnlineLayer;
    }

    /**
     * False when the layers box was never created.
     */
    public boolean isMapDownloadVisible() {
        return mapLayersBox != null && mapLayersBox.isMapDownloaderVisible();
    }

    /**
     * Created on first use and reused. onDestroy destroys it and nulls the field, so a later call
     * builds a fresh box.
     */
    public MapLayersBox getMapLayersBox() {
        if (mapLayersBox == null) mapLayersBox = new MapLayersBox(mapInstance);
        return mapLayersBox;
    }

    /**
     * Built on first use over the dialogs container, and every button and input dialog in this
     * class comes from it. onDestroy clears its dialogs and drops it, so the next call builds a
     * new one.
     */
    public DialogManager getDialogManager() {
        if (dialogManager == null) {
            dialogManager = new DialogManager(mapInstance.getLayoutInflater(), (ConstraintLayout) mapInstance.getDialogsContainer());
        }
        return dialogManager;
    }

    /**
     * Shows the routing banner: phase 2 analyzing, 1 loading, anything else calculating. It shows
     * only while the lock button does, so never in minimized mode.
     */
    public void showCalculatingRoute(int phase) {
        if (route_calculating_container != null) {
            if (phase == 2) {
                route_calculating_message.setText(mapInstance.getContext().getString(R.string.map_route_analyzing_message));
            } else if (phase == 1) {
                route_calculating_message.setText(mapInstance.getContext().getString(R.string.map_route_loading_message));
            } else {
                route_calculating_message.setText(mapInstance.getContext().getString(R.string.map_route_calculating_message));
            }

            if (lockButton != null && lockButton.getVisibility() == View.VISIBLE) {
                route_calculating_container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only a VISIBLE banner is hidden. Minimized mode sets the banner INVISIBLE, and that state is
     * left alone here.
     */
    public void hideCalculatingRoute() {
        if (route_calculating_container != null && route_calculating_container.getVisibility() == View.VISIBLE) {
            route_calculating_container.setVisibility(View.GONE);
        }
    }

    private DMDDialog cancelNavigationDialog = null;

    /** The active navigation's options: finish it or share it as a GPX file. */
    public void NavOptions() {
        // Any earlier options dialog is closed first, so a second call replaces the first. The
        // callback receives the pressed button's label and compares it with string resources. The
        // cancel label, or any unmatched text, just closes the dialog.
        if (cancelNavigationDialog != null) {
            cancelNavigationDialog.close();
            cancelNavigationDialog = null;
        }
        dialogOutput output = choice -> {

            if (cancelNavigationDialog != null) {
                cancelNavigationDialog.close();
                cancelNavigationDialog = null;
            }
            if (choice.equals(mapInstance.getContext().getString(R.string.finish))) {
                mapInstance.getRouteCalculator().finishNavigation();
            } else if (choice.equals(mapInstance.getContext().getString(R.string.map_route_planner_nav_options_share_as_gpx))) {
                mapInstance.getRouteCalculator().shareAsGpx();
            }
        };
        cancelNavigationDialog = getDialogManager().threeButtonDialog(output, mapInstance.getContext().getResources().getString(R.string.map_route_planner_nav_options_title), mapInstance.getContext().getResources().getString(R.string.map_route_planner_nav_options_message), mapInstance.getContext().getResources().getString(R.string.finish), mapInstance.getContext().getResources().getString(R.string.map_route_planner_nav_options_share_as_gpx), mapInstance.getContext().getResources().getString(R.string.cancel), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon), true);

    }

    /**
     * Lets other code toggle the lock with the same ultra-wide and missing-button guards as the
     * button itself.
     */
    public void toggleLock() {
        if (!Screen.isUltraWideLandscape(mapInstance.getContext()) && lockButton != null) {
            toggleMapLock();
        }
    }

    /**
     * Simulates a tap, so it runs the full click path, including the press animation and the
     * license check. It does nothing before inflation.
     */
    public void toggleOnlineLayer() {
        if (online_layer_button != null) {
            online_layer_button.callOnClick();
        }
    }

    private void toggleMapLock() {
        if (!Screen.isUltraWideLandscape(mapInstance.getContext()) && lockButton != null) {
            if (!locked) {
                LockButtonLockOnly();
            } else {
                LockButtonUnlockOnly();
            }
        }
    }

    /**
     * Does nothing when already locked. With the lock-disables-touch preference set, the touch
     * shield appears and the side and zoom buttons hide; without it, only the icon and flag
     * change.
     */
    private void LockButtonLockOnly() {
        if (!Screen.isUltraWideLandscape(mapInstance.getContext()) && lockButton != null && !locked) {
            locked = true;
            lockButton.setImageResource(R.drawable.ui_map_button_lock_active);
            if (mapInstance.getPreferencesManagerMap().getLockDisablesTouch()) {
                map_touch_lock.setVisibility(View.VISIBLE);
                if (buttonGpx != null) buttonGpx.setVisibility(View.INVISIBLE);
                if (buttonPOI != null) buttonPOI.setVisibility(View.INVISIBLE);
                if (buttonLayers != null) buttonLayers.setVisibility(View.INVISIBLE);
                if (online_layer_button != null) online_layer_button.setVisibility(View.INVISIBLE);
                if (settings_button != null) settings_button.setVisibility(View.GONE);
                setZoomButtonsVisibility(false);
            }
            // The host is told about the lock and whether touch is blocked, then the widget layout
            // is recomputed for the locked state.
            mapInstance.getCallbacksInterface().setMapLock(locked, mapInstance.getPreferencesManagerMap().getLockDisablesTouch());
            mapShowHideWidget(mapInstance.getPreferencesManagerMap().getShowMapWidgets());
        }
    }

    /**
     * Does nothing when already unlocked. The touch shield always goes away, but the buttons
     * return only when the touch preference is set and the map UI is maximized. In minimized mode
     * they stay hidden until setMaximizedMapMode shows them once locked is false.
     */
    private void LockButtonUnlockOnly() {
        if (!Screen.isUltraWideLandscape(mapInstance.getContext()) && lockButton != null && locked) {
            locked = false;
            lockButton.setImageResource(R.drawable.ui_map_button_lock_inactive);
            map_touch_lock.setVisibility(View.GONE);
            if (mapInstance.getPreferencesManagerMap().getLockDisablesTouch() && isMapUiVisible()) {
                if (buttonGpx != null) buttonGpx.setVisibility(View.VISIBLE);
                if (buttonPOI != null) buttonPOI.setVisibility(View.VISIBLE);
                if (buttonLayers != null) buttonLayers.setVisibility(View.VISIBLE);
                if (online_layer_button != null) online_layer_button.setVisibility(View.VISIBLE);
                if (settings_button != null) settings_button.setVisibility(View.VISIBLE);
                setZoomButtonsVisibility(true);
            }
            // The host and the widget layout are updated only while maximized.
            if (isMapUiVisible()) {
                mapInstance.getCallbacksInterface().setMapLock(locked, mapInstance.getPreferencesManagerMap().getLockDisablesTouch());
                mapShowHideWidget(mapInstance.getPreferencesManagerMap().getShowMapWidgets());
            }
        }
    }

    /**
     * Showing happens at once on the calling thread. Hiding goes through hideStreetName, which
     * posts the change.
     */
    public void setStreetNameVisibility(boolean visible) {
        if (street_name != null) {
            if (visible) {
                street_name.setVisibility(View.VISIBLE);
            } else {
                hideStreetName();
            }
        }
    }

    /**
     * Closes the track-tap dialogs and any open GPX box, and stops heading updates. isResumed
     * makes repeated pauses harmless.
     */
    public void onPause() {
        if (isResumed) {
            isResumed = false;
            if (trackTapDialog != null) {
                trackTapDialog.closeDialog();
                trackTapDialog = null;
            }
            if (trackTapToAnotherPoint != null) {
                trackTapToAnotherPoint.closeDialog();
                trackTapToAnotherPoint = null;
            }
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootVisible()) mapInstance.getGpxManager().getGpxBoxDialog().closeBox();
            mapInstance.getModulesController().getLocationDMD().interfaceRemoveHeading(this);
        }
    }

    /**
     * Resumes the saved follow state and registers for headings again. On devices matched by
     * Information.isDMD2Device, the lock button is removed from the layout.
     */
    public void onResume() {
        if (!isResumed) {
            isResumed = true;
            mapInstance.getMapControls().resumeFollowLocationStateOnly();
            if (Information.isDMD2Device(mapInstance.getContext())) {
                if (lockButton != null && lockButton.getVisibility() != View.GONE) {
                    mapInstance.getMainThreadHandler().post(() -> lockButton.setVisibility(View.GONE));
                }
            }
            mapInstance.getModulesController().getLocationDMD().interfaceAddHeading(this);
        }
    }

    /**
     * Each teardown step has its own try, so one failure cannot skip the rest, and an outer catch
     * protects the field resets. Dialogs and the layers box are closed and nulled, listeners and
     * the waypoint image are dropped, heading updates stop, and locked and isResumed return to
     * false so a later onResume registers again.
     */
    public void onDestroy() {
        try {
            if (trackTapDialog != null) trackTapDialog.closeDialog();
        } catch (Exception ignored) {
        }
        try {
            trackTapDialog = null;
            try {
                if (trackTapToAnotherPoint != null) trackTapToAnotherPoint.closeDialog();
            } catch (Exception ignored) {
            }
            trackTapToAnotherPoint = null;
            try {
                if (mapLongPressDialog != null) mapLongPressDialog.closeDialog();
            } catch (Exception ignored) {
            }
            mapLongPressDialog = null;
            try {
                if (mapLayersBox != null) mapLayersBox.destroy();
            } catch (Throwable ignored) {
            }
            mapLayersBox = null;
            try {
                if (dialogManager != null) dialogManager.clearAll();
            } catch (Throwable ignored) {
            }
            dialogManager = null;
            try {
                if (next_waypoint_icon != null) {
                    next_waypoint_icon.setOnClickListener(null);
                }
            } catch (Exception ignored) {
            }
            try {
                if (next_waypoint_distance != null) {
                    next_waypoint_distance.setOnClickListener(null);
                }
            } catch (Exception ignored) {
            }
            try {
                if (next_waypoint_heading != null) {
                    next_waypoint_heading.setOnClickListener(null);
                }
            } catch (Exception ignored) {
            }
            try {
                if (cancel != null) {
                    cancel.setOnClickListener(null);
                }
            } catch (Exception ignored) {
            }

            try {
                if (navigate_to_sos != null) {
                    navigate_to_sos.setOnClickListener(null);
                }
            } catch (Exception ignored) {
            }

            try {
                if (share_location != null) {
                    share_location.setOnClickListener(null);
                }
            } catch (Exception ignored) {
            }

            try {
                if (center_map != null) {
                    center_map.setOnClickListener(null);
                }
            } catch (Exception ignored) {
            }
            try {
                if (next_waypoint_icon != null) {
                    next_waypoint_icon.setImageDrawable(null);
                }
            } catch (Exception ignored) {
            }
            try {
                if (mapInstance != null) {
                    mapInstance.getModulesController().getLocationDMD().interfaceRemoveHeading(this);
                }
            } catch (Exception ignored) {
            }
            next_poi_info_left_panel = null;
            next_waypoint_heading = null;
            next_waypoint_icon = null;
            next_waypoint_title = null;
            next_waypoint_distance = null;
            route_calculating_message = null;
            sosAlertDialog = null;
            cancel = null;
            navigate_to_sos = null;
            share_location = null;
            center_map = null;
            street_name = null;
            street_name_text = null;
            map_pan_crosshair = null;
            button_recorder = null;
            locked = false;
            isResumed = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a single worker thread and posts each view change to the main thread. Only
     * follow_travel shows the compass needle container, which notifyHeadingFloat then rotates.
     * Each listed state clears the tag so a later setFollowLocationButtonPaused applies its image
     * again. States not listed leave the button as it is.
     */
    public void setFollowLocationButton(MapControls.followLocationState followLocation) {
        mapInstance.runInSingleThread_1(() -> {
            if (mapInstance.VTMMapView != null) {
                if (buttonFollowLocation != null) {
                    switch (followLocation) {
                        case stopped:
                            mapInstance.getMainThreadHandler().post(() -> {
                                button_follow_location_needle_container.setVisibility(View.INVISIBLE);
                                buttonFollowLocation.setImageResource(R.drawable.ui_map_button_follow_location_inactive);
                                buttonFollowLocation.setTag(null);
                            });
                            break;
                        case follow_north:
                            mapInstance.getMainThreadHandler().post(() -> {
                                button_follow_location_needle_container.setVisibility(View.INVISIBLE);
                                buttonFollowLocation.setImageResource(R.drawable.ui_map_button_follow_location_active);
                                buttonFollowLocation.setTag(null);
                            });
                            break;
                        case follow_travel:
                            if (button_follow_location_needle_container != null) {
                                mapInstance.getMainThreadHandler().post(() -> {
                                    button_follow_location_needle_container.setVisibility(View.VISIBLE);
                                    buttonFollowLocation.setImageResource(R.drawable.ui_map_button_follow_location_active_compass_empty);
                                    buttonFollowLocation.setTag(null);
                                });
                            }
                            break;
                        case follow_north_track:
                            mapInstance.getMainThreadHandler().post(() -> {
                                button_follow_location_needle_container.setVisibility(View.INVISIBLE);
                                buttonFollowLocation.setImageResource(R.drawable.ui_map_button_follow_north_track);
                                buttonFollowLocation.setTag(null);
                            });
                            break;
                        case follow_north_file:
                            mapInstance.getMainThreadHandler().post(() -> {
                                button_follow_location_needle_container.setVisibility(View.INVISIBLE);
                                buttonFollowLocation.setImageResource(R.drawable.ui_map_button_follow_north_file);
                                buttonFollowLocation.setTag(null);
                            });
                            break;
                        case follow_north_next_way:
                            mapInstance.getMainThreadHandler().post(() -> {
                                button_follow_location_needle_container.setVisibility(View.INVISIBLE);
                                buttonFollowLocation.setImageResource(R.drawable.ui_map_button_follow_north_next);
                                buttonFollowLocation.setTag(null);
                            });
                            break;
                        case follow_north_group_ride:
                            mapInstance.getMainThreadHandler().post(() -> {
                                button_follow_location_needle_container.setVisibility(View.INVISIBLE);
                                buttonFollowLocation.setImageResource(R.drawable.ui_map_button_follow_group);
                                buttonFollowLocation.setTag(null);
                            });
                            break;
                    }
                }
            }
        });
    }

    /**
     * The tag stores the paused drawable's id so repeated calls skip the image reset. The needle
     * is hidden because notifyHeadingFloat stops turning it while following is paused.
     */
    public void setFollowLocationButtonPaused(){
        mapInstance.runInSingleThread_1(()->{
            if (buttonFollowLocation!=null) {
                if (button_follow_location_needle_container != null) {
                    if (button_follow_location_needle_container.getVisibility()!=View.INVISIBLE){
                        mapInstance.getMainThreadHandler().post(()->button_follow_location_needle_container.setVisibility(View.INVISIBLE));
                    }
                    if (buttonFollowLocation.getTag()==null || !buttonFollowLocation.getTag().equals(R.drawable.ui_map_button_follow_location_paused)) {
                        mapInstance.getMainThreadHandler().post(() -> {
                            buttonFollowLocation.setImageResource(R.drawable.ui_map_button_follow_location_paused);
                            buttonFollowLocation.setTag(R.drawable.ui_map_button_follow_location_paused);
                        });
                    }
                }
            }
        });

    }

    public void toggleGpxBox() {
        mapInstance.getGpxManager().getGpxBoxDialog().showRoot(0,false);
    }

    public void toggleMapLayersBox(){
        getMapLayersBox().toggle();
    }

    public void toggleGroupUI(){
        mapInstance.getGroupManager().showRootDialog();
    }

    /**
     * Clears locked at once but does the view work later on the main thread. wasLocked keeps the
     * old value, so the host hears about an unlock only when a lock was actually released. Paused
     * following resumes and panning mode exits. Then most overlays, the long-press menu and the
     * scale bar go away, and the lock button is reset to its unlocked icon.
     */
    public void setMinimizedMapMode(){
        boolean wasLocked = locked;
        locked = false;
        mapInstance.getMainThreadHandler().post(()->{
            if (map_touch_lock!=null) map_touch_lock.setVisibility(View.GONE);
            if (wasLocked) mapInstance.getCallbacksInterface().setMapLock(false, mapInstance.getPreferencesManagerMap().getLockDisablesTouch());
            if (mapInstance.getMapControls() != null) {
                if (mapInstance.getMapControls().getIsFollowLocationPaused()) mapInstance.getMapControls().resumeFollowLocationStateOnly();
                if (mapInstance.getMapControls().getIsPanningMode()) mapInstance.getMapControls().exitPanningMode();
            }
            if (lockButton!=null && !Information.isDMD2Device(mapInstance.getContext()) && !Screen.isUltraWideLandscape(mapInstance.getContext())){
                lockButton.setVisibility(View.INVISIBLE);
                lockButton.setImageResource(R.drawable.ui_map_button_lock_inactive);
            }
            if (warnings!=null) warnings.setVisibility(View.GONE);
            if (map_overlays!=null) map_overlays.setVisibility(View.GONE);
            if (online_layer_button!=null)online_layer_button.setVisibility(View.INVISIBLE);
            if (route_calculating_container!=null) route_calculating_container.setVisibility(View.INVISIBLE);
            if (TopButtonsBox!=null) TopButtonsBox.setVisibility(View.INVISIBLE);
            if (settings_button!=null) settings_button.setVisibility(View.INVISIBLE);
            if (mapLongPressDialog!=null) mapLongPressDialog.closeDialog();
            if (street_name!=null) street_name.setVisibility(View.GONE);
            if (mapInstance.VTMMapView !=null)mapInstance.getSourceManager().setScaleBar(false);
            if (zoomInButton!=null)zoomInButton.setVisibility(View.INVISIBLE);
            setZoomButtonsVisibility(false);
        });
    }

    /**
     * Restores the overlays, the lock button and the scale bar. The side and zoom buttons return
     * only when unlocked, and the zoom buttons still obey the hide preference.
     */
    public void setMaximizedMapMode(){
        mapInstance.getMainThreadHandler().post(()->{
            if (TopButtonsBox!=null) TopButtonsBox.setVisibility(View.VISIBLE);
            if (warnings!=null) warnings.setVisibility(View.VISIBLE);
            if (map_overlays!=null) map_overlays.setVisibility(View.VISIBLE);
            if (settings_button!=null)settings_button.setVisibility(View.VISIBLE);
            if (lockButton!=null && !Information.isDMD2Device(mapInstance.getContext()) && !Screen.isUltraWideLandscape(mapInstance.getContext())) {
                lockButton.setVisibility(View.VISIBLE);
            }
            if (mapInstance.VTMMapView!=null)mapInstance.getSourceManager().setScaleBar(true);
            if (!locked){
                if (online_layer_button!=null) online_layer_button.setVisibility(View.VISIBLE);
                if (buttonGpx!=null) buttonGpx.setVisibility(View.VISIBLE);
                if (buttonPOI!=null) buttonPOI.setVisibility(View.VISIBLE);
                if (buttonLayers!=null) buttonLayers.setVisibility(View.VISIBLE);
                if (online_layer_button!=null)online_layer_button.setVisibility(View.VISIBLE);
                if (settings_button!=null)settings_button.setVisibility(View.VISIBLE);
                setZoomButtonsVisibility(true);
            }
        });
    }

    /**
     * Checks on a background thread and posts any changes. A positive count that differs from the
     * badge text updates the badge, shows it and pulses it. Zero or less hides the badge. Calling
     * twice with 3 pulses only once.
     */
    public void setUpdatesAvailable(int number){
        mapInstance.runInBackgroundSlowMulti(()->{
            if (map_updates_count!=null) {
                if (number > 0) {
                    if (!map_updates_count.getText().equals(number+"")) {
                        mapInstance.getMainThreadHandler().post(() -> {
                            map_updates_count.setText(number + "");
                            map_updates_count.setVisibility(View.VISIBLE);
                            Animate.buttonPressAnimate(map_updates_count);
                        });
                    }
                } else {
                    if (map_updates_count.getVisibility() != View.GONE) {
                        mapInstance.getMainThreadHandler().post(() -> map_updates_count.setVisibility(View.GONE));
                    }
                }
            }
        });

    }

    /**
     * Taps on missing files or tracks, or on ones whose state is false, are ignored. While a
     * second-point pick is active, the tap completes that pick. Otherwise the single TrackTap
     * dialog is reused for the new point.
     */
    public void TrackTap(GpxFile gpxFile, GpxTrack gpxTrack, GeoPoint point){
        if (gpxFile== null || gpxTrack==null || !gpxFile.getState() || !gpxTrack.getState()) {
            return;
        }
        if (trackTapToAnotherPoint != null && trackTapToAnotherPoint.isActive()){
            trackTapToAnotherPoint.addSecondPoint(gpxFile,gpxTrack,point);
            return;
        }
        if (trackTapDialog== null) trackTapDialog = new TrackTap(mapInstance,mapInstance.getDialogsContainer());
        trackTapDialog.showForPoint(gpxFile,gpxTrack,point);
    }

    /**
     * Starts a second-point pick. While it is active, TrackTap sends the next track tap here. A
     * null point is ignored.
     */
    public void TrackTapToAnotherPoint(GpxFile gpxFile, GpxTrack gpxTrack, GeoPoint point, int image){
        if (point != null) {
            if (trackTapToAnotherPoint == null)
                trackTapToAnotherPoint = new TrackTapToAnotherPoint(mapInstance, mapInstance.getDialogsContainer());
            trackTapToAnotherPoint.showForPoint(gpxFile, gpxTrack, point, image);
        }
    }

    public void callForMapLayers(){
        // pulse the layers button to draw attention, then open the layers box
        Animate.animationEnd onAnimationEnd = () -> buttonLayers.callOnClick();
        Animate.viewPulseRepeat(buttonLayers,onAnimationEnd);
        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_first_run_download_maps_starting_layers),Toast.LENGTH_LONG).show();
    }

    /**
     * Posted to the main thread and dropped when the map is not resumed or the UI is not inflated.
     * In trip planner mode the press goes to the planner and any open menu closes. Otherwise the
     * old long-press dialog is closed and a new one is built for the point.
     */
    public void showLongPressScreen(GeoPoint geoPoint){
        mapInstance.getMainThreadHandler().post(()->{
            if (mapInstance.isResumed) {
                if (buttonLayers != null) {
                    if (!mapInstance.getTripPlannerState()) {
                        if (mapLongPressDialog != null) mapLongPressDialog.closeDialog();
                        mapLongPressDialog = new MapLongPress(mapInstance, mapInstance.getDialogsContainer());
                        mapLongPressDialog.show(geoPoint);
                    } else {
                        if (mapLongPressDialog != null) mapLongPressDialog.closeDialog();
                        mapInstance.getTripPlannerManager().screenLongPress(geoPoint);
                    }
                }
            }
        });
    }

    public boolean isLongPressVisible(){
        return mapLongPressDialog != null && mapLongPressDialog.isVisible();
    }

    public void setCrosshairVisibility(boolean visible) {
        if (map_pan_crosshair != null) {
            if (visible) {
                map_pan_crosshair.setVisibility(View.VISIBLE);
            } else {
                map_pan_crosshair.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the current flag on the calling thread to avoid needless posts. The posted helper
     * checks the flag again, so duplicate requests change nothing.
     */
    public void setAutoLocked(boolean autoLock){
        if (autoLock) {
            if (!locked) mapInstance.getMainThreadHandler().post(this::LockButtonLockOnly);
        } else {
            if (locked) mapInstance.getMainThreadHandler().post(this::LockButtonUnlockOnly);
        }
    }

    /**
     * State 0 hides the recorder button, 1 shows the active icon and 2 shows the paused icon. Any
     * other value leaves the button unchanged.
     */
    public void setRecorderStatus(int state){
        mapInstance.getMainThreadHandler().post(()->{
            if (button_recorder!=null){
                if (state == 0){
                    button_recorder.setVisibility(View.GONE);
                } else if (state == 1){
                    button_recorder.setVisibility(View.VISIBLE);
                    button_recorder.setImageResource(R.drawable.ui_map_button_recorder_active);
                } else if (state == 2){
                    button_recorder.setVisibility(View.VISIBLE);
                    button_recorder.setImageResource(R.drawable.ui_map_button_recorder_paused);
                }
            }
        });
    }

    /**
     * Reuses the root dialog while it exists. The recorder callbacks below close and null it
     * before moving to another recorder screen.
     */
    public  void recorderButtonClick(){
        if (recorderRoot == null){
            recorderRoot = new RecorderRoot(mapInstance, mapInstance.getDialogsContainer(),this);
        }
        recorderRoot.show();
    }

    /**
     * The root dialog is closed even when there are no recordings, which leaves only the toast.
     * listFiles returns null for a missing or unreadable directory, and that case is treated like
     * an empty one.
     */
    @Override
    public void viewRecordings() {
        if (recorderRoot != null){
            recorderRoot.closeBox();
            recorderRoot = null;
        }
        File RecordingsDir = new File(mapInstance.getUiManager().getRecordingsPath());
        File[] files = RecordingsDir.listFiles();
        if (!RecordingsDir.exists() || files==null || files.length==0){
            Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_gpx_recorder_recordings_list_no_file_yet),Toast.LENGTH_SHORT).show();
            return;
        }
        if (recorderListing == null){
            recorderListing = new RecorderListing(mapInstance, mapInstance.getDialogsContainer(), this);
        }
        recorderListing.show();
    }

    /**
     * Closes whichever recorder sub-screen is open, then shows the root again.
     */
    @Override
    public void backToRoot() {
        if (recorderListing!=null){
            recorderListing.closeBox();
            recorderListing=null;
        }
        if (gpxRecorderTracksEdit!=null){
            gpxRecorderTracksEdit.closeBox();
            gpxRecorderTracksEdit=null;
        }
        if (gpxRecorderWaypointsEdit!=null){
            gpxRecorderWaypointsEdit.closeBox();
            gpxRecorderWaypointsEdit=null;
        }
        recorderButtonClick();
    }

    @Override
    public void closeListing() {
        if (recorderListing!=null){
            recorderListing.closeBox();
            recorderListing=null;
        }
    }

    /**
     * A non-null field means the dialog is showing, because closeAddWaypoint nulls the field on
     * close.
     */
    public boolean isRecorderAddWaypointVisible(){
        return recorderAddWaypoint != null;
    }

    public RecorderAddWaypoint getRecorderAddWaypoint(){
        return recorderAddWaypoint;
    }

    /**
     * Needs a location fix. Without one, the root closes and no waypoint dialog opens.
     */
    @Override
    public void addWaypoint() {
        if (recorderRoot!=null){
            recorderRoot.closeBox();
            recorderRoot=null;
        }
        if (mapInstance.location!=null) {
            if (recorderAddWaypoint == null) {
                recorderAddWaypoint = new RecorderAddWaypoint(mapInstance, mapInstance.getDialogsContainer(),this);
            }
            recorderAddWaypoint.show(mapInstance.location);
        }
    }

    @Override
    public void closeAddWaypoint() {
        if (recorderAddWaypoint!=null){
            recorderAddWaypoint.closeBox();
            recorderAddWaypoint=null;
        }
    }

    /**
     * Closes the root and opens the track editor, which is created once and reused until
     * closeTrackEdit.
     */
    @Override
    public void showTracksEdit() {
        if (recorderRoot!=null){
            recorderRoot.closeBox();
            recorderRoot=null;
        }
        if (gpxRecorderTracksEdit==null) gpxRecorderTracksEdit = new GpxRecorderTracksEdit(mapInstance, mapInstance.getDialogsContainer(),this);
        gpxRecorderTracksEdit.show();
    }

    @Override
    public void closeTrackEdit() {
        if (gpxRecorderTracksEdit!=null){
            gpxRecorderTracksEdit.closeBox();
            gpxRecorderTracksEdit=null;
        }
    }

    /**
     * Same pattern as showTracksEdit, for the waypoint editor.
     */
    @Override
    public void showWaypointsEdit() {
        if (recorderRoot!=null){
            recorderRoot.closeBox();
            recorderRoot=null;
        }
        if (gpxRecorderWaypointsEdit==null) gpxRecorderWaypointsEdit = new GpxRecorderWaypointsEdit(mapInstance, mapInstance.getDialogsContainer(), this);
        gpxRecorderWaypointsEdit.show();
    }

    @Override
    public void closeWaypointsEdit() {
        if (gpxRecorderWaypointsEdit!=null){
            gpxRecorderWaypointsEdit.closeBox();
            gpxRecorderWaypointsEdit = null;
        }
    }

    /**
     * Refreshes the root's values only while the root exists.
     */
    public void updateRecorderDialog(){
        if (recorderRoot!=null){
            recorderRoot.updateValues();
        }
    }

    /**
     * The path ends with a slash, so callers append a file name directly.
     */
    public String getRecordingsPath(){
        return mapInstance.getStorageDir() +"/User/GPX/Recordings/";
    }

    /**
     * Closing the root this way returns the user to the GPX box root. If the root was not open,
     * nothing happens.
     */
    @Override
    public void closeRecorderDialog() {
        if (recorderRoot!=null){
            recorderRoot.closeBox();
            recorderRoot=null;
            mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoot().show(0,false);
        }
    }

    /**
     * The input is prefilled with the next track number, so with 2 tracks it proposes TRACK 3. Any
     * output other than the cancel label becomes the new track's name.
     */
    @Override
    public void addRecorderTrack() {
        if (recorderRoot!=null){
            recorderRoot.closeBox();
            recorderRoot = null;
        }
        if (newTrackDialog != null){
            newTrackDialog.close();
            newTrackDialog = null;
        }
        dialogOutput dialogOutput = output -> {
            if (newTrackDialog!=null) {
                newTrackDialog.close();
                newTrackDialog = null;
            }
            if (!output.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {
                mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().addTrack(output);
            }
        };
        newTrackDialog = getDialogManager().inputTwoButtonDialog(dialogOutput, mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_new_track_title), "",mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_new_track_add_track),mapInstance.getContext().getResources().getString(R.string.cancel), "TRACK " + (int) (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTracksAmount() + 1),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon),false,true,true);
    }

    /**
     * Save moves on to naming the file and delete discards the recording. Cancel only closes the
     * dialog, leaving the recording as it was.
     */
    @Override
    public void finishRecording() {
        if (recorderRoot!=null){
            recorderRoot.closeBox();
            recorderRoot = null;
        }
        if (finishRecordingDialog != null){
            finishRecordingDialog.close();
            finishRecordingDialog = null;
        }
        dialogOutput dialogOutput = output -> {
            if (finishRecordingDialog!=null){
                finishRecordingDialog.close();
                finishRecordingDialog=null;
            }
            if (output.equals(mapInstance.getContext().getString(R.string.save))){
                finiRecordingStep2();
            } else if (output.equals(mapInstance.getContext().getString(R.string.delete))){
                mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().cancelAndResetRecording();
            }
        };
        finishRecordingDialog = getDialogManager().threeButtonDialog(dialogOutput,null, mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_gpx_title), mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_gpx_message),mapInstance.getContext().getResources().getString(R.string.save), mapInstance.getContext().getResources().getString(R.string.delete), mapInstance.getContext().getResources().getString(R.string.cancel),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon),true);
    }

    /**
     * Makes sure the recordings folder exists, then asks for a file name prefilled from the start
     * time, with slashes and colons turned into underscores so the name stays a single path
     * segment. Any output except the discard label is taken as a name, with its slashes also
     * replaced. An existing file leads to the name-exists dialog; otherwise saving starts. Discard
     * resets the recorder and clears the map instance's recorder.
     */
    private void finiRecordingStep2(){
        File recordingsDir = new File(getRecordingsPath());
        if (!recordingsDir.exists()){
            recordingsDir.mkdirs();
        }
        if (finishRecordingDialog2!=null){
            finishRecordingDialog2.close();
            finishRecordingDialog2=null;
        }
        dialogOutput dialogOutput = output -> {
            if (finishRecordingDialog2!=null){
                finishRecordingDialog2.close();
                finishRecordingDialog2=null;
            }
            if (!output.equals(mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_discard))){
                File file = new File(getRecordingsPath() + output.replace("/","_") + ".gpx");
                if (file.exists()){
                    finiRecordingNameExists(output);
                } else {
                    finishRecordingLastStep(getRecordingsPath()+output.replace("/","_") + ".gpx");
                }
            } else {
                mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().cancelAndResetRecording();
                mapInstance.getGpxRecorder().clearRecording();
            }
        };
        finishRecordingDialog2 = getDialogManager().inputTwoButtonDialog(dialogOutput,mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_title),"", mapInstance.getContext().getResources().getString(R.string.save),mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_discard),Conversions.getShortDateFromLongMsWithYear(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTimeStart()).replace("/","_") + " - " + Conversions.getHoursFromLongMs(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTimeStart(),mapInstance.getPreferencesManagerMap().isClock24h()).replace(":","_"),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon), false, true, true);
    }

    /**
     * Proposes previousText followed by (2), so Ride becomes Ride(2). Trying again with a name
     * that still exists reopens this dialog with that name, which is how Ride(2)(2) can appear.
     * The replace button saves to previousText's path even though that file exists.
     */
    private void finiRecordingNameExists(String previousText){
        File recordingsDir = new File(getRecordingsPath());
        if (!recordingsDir.exists()){
            recordingsDir.mkdirs();
        }
        if (finishRecordingDialogNameExist!=null){
            finishRecordingDialogNameExist.close();
            finishRecordingDialogNameExist=null;
        }
        dialogOutput dialogOutput = output -> {
            if (finishRecordingDialogNameExist!=null){
                finishRecordingDialogNameExist.close();
                finishRecordingDialogNameExist=null;
            }
            if (!output.equals(mapInstance.getContext().getResources().getString(R.string.replace))){
                File file = new File(getRecordingsPath() + output.replace("/","_") + ".gpx");
                if (file.exists()){
                    finiRecordingNameExists(output);
                } else {
                    finishRecordingLastStep(getRecordingsPath()+output.replace("/","_") + ".gpx");
                }
            } else {
                finishRecordingLastStep(getRecordingsPath()+previousText.replace("/","_") + ".gpx");
            }
        };
        finishRecordingDialogNameExist = getDialogManager().inputTwoButtonDialog(dialogOutput,mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_already_exists_title),"",mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_already_exists_try_again),mapInstance.getContext().getResources().getString(R.string.replace), previousText + "(2)",
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon), false, true, true);
    }

    /**
     * Shows a progress dialog with its abort button hidden, so the save cannot be interrupted from
     * here. saveRecordingAndClose receives the main-thread handler. The finished callback closes
     * and nulls the dialog.
     */
    private void finishRecordingLastStep(String file){
        if (finishRecordingDialogLastStep!=null){
            finishRecordingDialogLastStep.close();
            finishRecordingDialogLastStep=null;
        }
        dialogOutput dialogOutput = output -> {
        };
        finishRecordingDialogLastStep = getDialogManager().progressOneButtonDialog(dialogOutput,mapInstance.getContext().getString(R.string.map_gpx_recorder_saving_progress_title),mapInstance.getContext().getString(R.string.map_gpx_recorder_saving_progress_message),mapInstance.getContext().getString(R.string.abort), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon),true);
        finishRecordingDialogLastStep.setProgress(0);
        finishRecordingDialogLastStep.hideButton();
        RecordSavingProgress recordSavingProgress = new RecordSavingProgress() {
            @Override
            public void setProgress(int value) {
                finishRecordingDialogLastStep.setProgress(value);
            }

            @Override
            public void finished() {
                if (finishRecordingDialogLastStep!=null){
                    finishRecordingDialogLastStep.close();
                    finishRecordingDialogLastStep = null;
                }
            }
        };
        mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().saveRecordingAndClose(mapInstance.getMainThreadHandler(),recordSavingProgress,file);
    }

    /**
     * In landscape, the warnings box spacer weights change with widget visibility and lock state.
     * In portrait, the left info panel's spacers change instead. widgetsShow updates only on a
     * real change, and then adjustWarningsBoxPosition runs, which returns immediately in
     * landscape.
     */
    public void mapShowHideWidget(boolean visible){
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            if (visible) {
                // adjust the warnings box for landscape
                if (warnings != null) {
                    if (!locked) {
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(warnings);
                        constraintSet.setHorizontalWeight(R.id.warning_space_left, 50f);
                        constraintSet.setHorizontalWeight(R.id.warning_space_right, 15f);
                        constraintSet.setVerticalWeight(R.id.warning_space_top, 1.8f);
                        constraintSet.setVerticalWeight(R.id.warning_space_bottom, 60f);
                        constraintSet.applyTo(warnings);
                    } else {
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(warnings);
                        constraintSet.setHorizontalWeight(R.id.warning_space_left, 50f);
                        constraintSet.setHorizontalWeight(R.id.warning_space_right, 15f);
                        constraintSet.setVerticalWeight(R.id.warning_space_top, 2f);
                        constraintSet.setVerticalWeight(R.id.warning_space_bottom, 63f);
                        constraintSet.applyTo(warnings);
                    }
                }
            } else {
                if (warnings != null) {
                    if (!locked) {
                        Log.v("LayoutAdjust","Condition 3");
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(warnings);
                        constraintSet.setHorizontalWeight(R.id.warning_space_left, 76f);
                        constraintSet.setHorizontalWeight(R.id.warning_space_right, 0.6f);
                        constraintSet.setVerticalWeight(R.id.warning_space_top, 11f);
                        constraintSet.setVerticalWeight(R.id.warning_space_bottom, 52f);
                        constraintSet.applyTo(warnings);
                    } else {
                        Log.v("LayoutAdjust","Condition 4");
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(warnings);
                        constraintSet.setHorizontalWeight(R.id.warning_space_left, 76f);
                        constraintSet.setHorizontalWeight(R.id.warning_space_right, 0.6f);
                        constraintSet.setVerticalWeight(R.id.warning_space_top, 11f);
                        constraintSet.setVerticalWeight(R.id.warning_space_bottom, 55f);
                        constraintSet.applyTo(warnings);
                    }
                }
            }
        } else {
            if (left_panel_info_box!=null) {
                if (visible) {
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(left_panel_info_box);
                    constraintSet.setHorizontalWeight(R.id.left_panel_space_left, 0f);
                    constraintSet.setVerticalWeight(R.id.left_panel_space_top, 10.8f);
                    constraintSet.setVerticalWeight(R.id.left_panel_space_down, 83f);
                    constraintSet.applyTo(left_panel_info_box);
                } else {
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(left_panel_info_box);
                    constraintSet.setHorizontalWeight(R.id.left_panel_space_left, 1.3f);
                    constraintSet.setVerticalWeight(R.id.left_panel_space_top, 0.5f);
                    constraintSet.setVerticalWeight(R.id.left_panel_space_down, 81f);
                    constraintSet.applyTo(left_panel_info_box);
                }
            }
        }
        if (visible != widgetsShow){
            widgetsShow = visible;
            adjustWarningsBoxPosition();
        }
    }

    /**
     * True shows the bottom spacer and false makes it GONE. In landscape the bottom buttons
     * content follows with a width-to-height ratio of 1.84:1 while the spacer shows and 2.08:1
     * without it.
     */
    public void setBottomMenuHidden(boolean visible){
        if (inflatedView!=null) {
            if (visible) {
                if (bottom_menu_space != null) {
                    bottom_menu_space.setVisibility(View.VISIBLE);
                }
            } else {
                if (bottom_menu_space != null) {
                    bottom_menu_space.setVisibility(View.GONE);
                }
            }
        }
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            if (inflatedView!=null) {
                ConstraintSet constraintSet = new ConstraintSet();
                if (visible) {
                    constraintSet.clone((ConstraintLayout) inflatedView.findViewById(R.id.BottomButtonsBox));
                    constraintSet.setDimensionRatio(R.id.bottom_buttons_content, "1.84:1");
                    constraintSet.applyTo((ConstraintLayout) inflatedView.findViewById(R.id.BottomButtonsBox));
                } else {
                    constraintSet.clone((ConstraintLayout) inflatedView.findViewById(R.id.BottomButtonsBox));
                    constraintSet.setDimensionRatio(R.id.bottom_buttons_content, "2.08:1");
                    constraintSet.applyTo((ConstraintLayout) inflatedView.findViewById(R.id.BottomButtonsBox));
                }
            }
        }
    }

    /**
     * Both coordinates reset to 0, meaning not entered, before a new dialog opens. The dialog
     * reports through one callback with messages tagged LAT:, LON:, GO or CANCEL. Each coordinate
     * is tried first as a decimal, with a comma accepted as the decimal point, then as degrees,
     * minutes and seconds through getNormal. Text that parses neither way is ignored and the old
     * value stays.
     */
    public void showCoordinateInput(){
        goLatitude = 0;
        goLongitude = 0;
        if (coordinateDialog!=null){
            coordinateDialog.close();
            coordinateDialog=null;
        }
        dialogOutput dialogOutput = output -> {
            Log.v("CLIPBOARDTEST","Got OutPut: " + output);
            if (output.contains("LAT:")) {
                String coord = output.replace("LAT:","").replace(",",".");
                Double coord_db = null;
                try {
                    coord_db = Double.parseDouble(coord);
                } catch (Exception ignored){}
                if (coord_db==null){
                    try {
                        coord_db = getNormal(coord);
                    } catch (Exception ignored) {
                    }
                }
                if (coord_db!=null){
                    goLatitude = coord_db;
                    checkIfGoodCoords();
                }
            } else if (output.contains("LON:")) {
                String coord = output.replace("LON:","").replace(",",".");
                Double coord_db = null;
                try {
                    coord_db = Double.parseDouble(coord);
                } catch (Exception ignored){}
                if (coord_db==null){
                    try {
                        coord_db = getNormal(coord);
                    } catch (Exception ignored) {
                    }
                }
                if (coord_db!=null){
                    goLongitude = coord_db;
                    checkIfGoodCoords();
                }
            } else if (output.contains("GO")){
                // GO needs both coordinates to be nonzero. In trip planner mode the point joins
                // the plan and the dialog stays open for more points. Otherwise following resumes,
                // the dialog closes, the navigate choice opens for the point and the preview pin
                // layer is removed.
                if (goLongitude!=0.0 && goLatitude!=0.0){
                    if (mapInstance.getTripPlannerState()){
                        mapInstance.getTripPlannerManager().addNewPlannerPoint(new GeoPoint(goLatitude,goLongitude),null);
                        return;
                    }
                    mapInstance.getMapControls().resumeFollowLocationStateOnly();
                    if (coordinateDialog!=null){
                        coordinateDialog.close();
                        coordinateDialog=null;
                    }
                    GeoPoint point = new GeoPoint(goLatitude,goLongitude);
                    new NavigateChoiceDialog(mapInstance,point);
                    if (pointPin!=null) {
                        if (item != null) {
                            pointPin.removeItem(item);
                        }
                        mapInstance.getSourceManager().removeLayer(pointPin);
                        pointPin = null;
                    }
                } else {
                    Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_poi_insert_coordinates_not_valid),Toast.LENGTH_LONG).show();
                }
            } else if (output.contains("CANCEL")) {
                if (coordinateDialog!=null){
                    coordinateDialog.close();
                    coordinateDialog=null;
                }
                goLongitude = 0;
                goLatitude = 0;
                if (pointPin!=null) {
                    if (item != null) {
                        pointPin.removeItem(item);
                    }
                    mapInstance.getSourceManager().removeLayer(pointPin);
                    pointPin = null;
                }
            }
        };
        coordinateDialog = getDialogManager().coordinateInsertDialog(dialogOutput, mapInstance.getContext().getResources().getString(R.string.map_poi_insert_coordinates), mapInstance.getContext().getResources().getString(R.string.map_poi_insert_coordinates_example),mapInstance.getContext().getResources().getString(R.string.map_long_press_point_navigate),mapInstance.getContext().getResources().getString(R.string.cancel),mapInstance.getTripPlannerState());
    }

    /**
     * Parses text of the form degrees°minutes'seconds". Lower-case letters are made upper case and
     * N is removed. Then only the first of S, E or W found sets the side, and S or W flips the
     * sign. Example: 45°30'36"S gives 45 + 30/60 + 36/3600 = 45.51, then -45.51. A missing °, ' or
     * " makes substring throw, and the caller catches that.
     */
    private double getNormal(String coordinate){
        String side = "N";
        coordinate = coordinate.replace("n", "N");
        coordinate = coordinate.replace("s", "S");
        coordinate = coordinate.replace("w", "W");
        coordinate = coordinate.replace("e", "E");
        coordinate = coordinate.replace("N", "");
        if (coordinate.contains("S")){
            coordinate = coordinate.replace("S", "");
            side = "S";
        } else if (coordinate.contains("E")){
            coordinate = coordinate.replace("E", "");
            side = "E";
        } else if (coordinate.contains("W")){
            coordinate = coordinate.replace("W", "");
            side = "W";
        }
        double degrees = Double.parseDouble(coordinate.substring(0,coordinate.indexOf("°")));
        double minutes = Double.parseDouble(coordinate.substring(coordinate.indexOf("°")+1,coordinate.indexOf("'")));
        double seconds = Double.parseDouble(coordinate.substring(coordinate.indexOf("'")+1,coordinate.indexOf("\"")).trim());
        // copySign keeps a leading minus: -45°30'0" gives -45.5, and 0°30'0" gives 0.5.
        double ret = Math.copySign(1.0, degrees)*(Math.abs(degrees) + (minutes/60.0) + (seconds/3600.0));
        if (side.equals("S") || side.equals("W")){
            ret = ret * -1;
        }
        return ret;
    }

    /**
     * Marker layer for the coordinate preview pin. It is created on demand and removed with the
     * pin on GO or CANCEL.
     */
    private ItemizedLayer pointPin;
    /**
     * Acts once both coordinates are nonzero: the map pans there with following paused and the
     * preview pin moves to the point. Entering latitude and then longitude draws the pin after the
     * second value, and editing either value later moves it.
     */
    private void checkIfGoodCoords(){
        if (goLatitude!=0.0 && goLongitude!=0.0){
            GeoPoint point = new GeoPoint(goLatitude,goLongitude);
            mapInstance.getMapAnimator().animateToLocationAndPause(point,false);
            addPinOnMap("Coordinates",goLatitude,goLongitude);
        }
    }

    /**
     * Creates the layer once and adds it to the map. The listener returns false for taps and long
     * presses, so they are not consumed. The green flag is only the layer's default, because
     * addPinOnMap gives each item its own symbol.
     */
    private ItemizedLayer getWaypointItemizedMarkers(){
        if (pointPin==null){
            AndroidBitmap androidBitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_pin_greenflag)));
            MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);
            ItemizedLayer.OnItemGestureListener onItemGestureListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int i, MarkerInterface markerInterface) {
                    return false;
                }

                @Override
                public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
                    return false;
                }
            };
            pointPin = new SafeItemizedLayer(mapInstance.getMapView().map(),new ArrayList<>(),markerSymbol,onItemGestureListener);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    private MarkerItem item;
    /**
     * Skipped unless the map view exists and the map is resumed. The old pin is removed before the
     * new one is added, so one pin shows. The size uses integer division before multiplying. A
     * 1080-pixel-wide portrait screen gives 1080/35 = 30, times 5 = 150 pixels. A 1920-pixel-wide
     * landscape screen gives 21 times 5 = 105.
     */
    private void addPinOnMap(String name,double lat, double lon){
        if (mapInstance==null || mapInstance.getContext()==null || mapInstance.VTMMapView ==null||!mapInstance.isResumed){
            return;
        }
        if (item !=null){
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }
        Bitmap originalBitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.map_crosshair));
        int mutliplyer =5;
        int size;
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            size = (mapInstance.getWidthPixels()/90)*mutliplyer;
        } else {
            //portrait
            size = (mapInstance.getWidthPixels()/35)*mutliplyer;
        }
        // Scaling with filtering on (true), where the SOS pin below scales with it off.
        Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap,size,size,true);
        AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
        MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);
        item = new MarkerItem(name,"", new GeoPoint(lat,lon));
        item.setMarker(markerSymbol);
        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }

    /**
     * showSOSMenu and hideSOSMenu only change the menu's visibility, and do nothing before
     * inflation.
     */
    public void showSOSMenu(){
        if (sosAlertDialog!=null){
            sosAlertDialog.setVisibility(View.VISIBLE);
        }
    }

    public void hideSOSMenu(){
        if (sosAlertDialog!=null){
            sosAlertDialog.setVisibility(View.GONE);
        }
    }
    /**
     * A separate layer for the SOS marker, so it is added and removed independently of the
     * coordinate pin.
     */
    private ItemizedLayer sosPin;
    private ItemizedLayer getSOSItemizedMarkers(){
        if (sosPin==null){
            AndroidBitmap androidBitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_pin_circle_red)));
            MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);
            ItemizedLayer.OnItemGestureListener onItemGestureListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int i, MarkerInterface markerInterface) {
                    return false;
                }

                @Override
                public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
                    return false;
                }
            };
            sosPin = new SafeItemizedLayer(mapInstance.getMapView().map(),new ArrayList<>(),markerSymbol,onItemGestureListener);
            mapInstance.getSourceManager().addLayer(sosPin);
        }
        return sosPin;
    }

    private MarkerItem sosItem;
    /**
     * Same replace-then-add flow and sizing as addPinOnMap, but with the red circle drawable and
     * no check on the map's state. The layer is created on first use.
     */
    public void addSOSPinOnMap(String name,double lat, double lon){
        if (sosItem !=null){
            getSOSItemizedMarkers().removeItem(sosItem);
            getSOSItemizedMarkers().update();
        }
        Bitmap originalBitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.gpx_pin_circle_red));
        int mutliplyer =5;
        int size;
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            size = (mapInstance.getWidthPixels()/90)*mutliplyer;
        } else {
            //portrait
            size = (mapInstance.getWidthPixels()/35)*mutliplyer;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap,size,size,false);
        AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
        MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);
        sosItem = new MarkerItem(name,"", new GeoPoint(lat,lon));
        sosItem.setMarker(markerSymbol);
        getSOSItemizedMarkers().addItem(sosItem);
        getSOSItemizedMarkers().update();
    }

    /**
     * Removes the whole layer and nulls it, so the next addSOSPinOnMap builds and adds a new
     * layer.
     */
    public void removeSOSPin(){
        if (sosPin!=null){
            if (sosItem !=null) {
                sosPin.removeItem(sosItem);
            }
            mapInstance.getSourceManager().removeLayer(sosPin);
            sosPin = null;
        }
    }

    /**
     * Acts only while the map UI is maximized. The banner is not shown while the route calculation
     * banner is visible, and the text is set only when it differs, which avoids posts for repeated
     * names.
     */
    public void setStreetName(String streetName){
        if (street_name!= null && isMapUiVisible() ) {
            if (street_name.getVisibility() != View.VISIBLE && route_calculating_container.getVisibility() != View.VISIBLE) {
                mapInstance.getMainThreadHandler().post(() -> street_name.setVisibility(View.VISIBLE));
            }
            if (!street_name_text.getText().equals(streetName)){
                mapInstance.getMainThreadHandler().post(() -> street_name_text.setText(streetName));
            }
        }
    }

    public void hideStreetName(){
        if (street_name!= null && street_name.getVisibility()!=View.GONE){
            mapInstance.getMainThreadHandler().post(()->street_name.setVisibility(View.GONE));
        }
    }

    /**
     * Triggered by changes in lastGroupRideState, so each alert runs once per change. A new help
     * request can show a blinking red icon, flash the screen red and speak a line, each only when
     * its preference is on. Clearing the request restores the normal icon. The timeout handler
     * below sets the same button, so whichever change comes last decides the icon.
     */
    public void groupRideUserNeedsHelp(boolean needsHelp){
        if (buttonGroup!=null) {
            if (lastGroupRideState != needsHelp) {
                lastGroupRideState = needsHelp;
                if (!needsHelp){
                    mapInstance.getMainThreadHandler().post(()->buttonGroup.setImageResource(R.drawable.ui_map_button_group));
                } else {
                    if (mapInstance.getPreferencesManagerMap().getHelpRedButton()){
                        mapInstance.getMainThreadHandler().post(()-> {
                            buttonGroup.setImageResource(R.drawable.ui_map_button_group_red);
                            Animate.blinkView(buttonGroup);
                        });
                    } else {
                        mapInstance.getMainThreadHandler().post(()->buttonGroup.setImageResource(R.drawable.ui_map_button_group));
                    }
                    if (mapInstance.getPreferencesManagerMap().getHelpFlashScreen()){
                        mapInstance.getMainThreadHandler().post(()->mapInstance.getCallbacksInterface().showWarningRed());
                    }
                    if (mapInstance.getPreferencesManagerMap().getHelpPlayVoice()){
                        mapInstance.ttsSpeak(mapInstance.getContext().getString(R.string.user_help_me_active));
                    }
                }
            }
        }
    }

    /**
     * Same change-triggered pattern for timeouts, with a yellow flash, a blinking orange icon and
     * a voice line, each behind its own preference.
     */
    public void groupRideUserTimedOut(boolean timedOut){
        if (buttonGroup!=null) {
            if (lastGroupRideTimeOut != timedOut) {
                lastGroupRideTimeOut = timedOut;
                if (!timedOut){
                    mapInstance.getMainThreadHandler().post(()->buttonGroup.setImageResource(R.drawable.ui_map_button_group));
                } else {
                    if (mapInstance.getPreferencesManagerMap().getTimeOutFlashScreen()){
                        mapInstance.getMainThreadHandler().post(()->mapInstance.getCallbacksInterface().showWarningYellow());
                    }
                    if (mapInstance.getPreferencesManagerMap().getTimeOutOrangeButton()){
                        mapInstance.getMainThreadHandler().post(()->{
                            buttonGroup.setImageResource(R.drawable.ui_map_button_group_orange);
                            Animate.blinkView(buttonGroup);
                        });
                    } else {
                        mapInstance.getMainThreadHandler().post(()->buttonGroup.setImageResource(R.drawable.ui_map_button_group));
                    }
                    if (mapInstance.getPreferencesManagerMap().getTimeOutPlayVoice()){
                        mapInstance.ttsSpeak(mapInstance.getContext().getString(R.string.user_timeout_active));
                    }
                }
            }
        }
    }

    /**
     * Text headings are ignored; notifyHeadingFloat drives the needles.
     */
    @Override
    public void notifyHeadingString(String heading) {

    }

    /**
     * Runs at most once every 990 ms and is skipped while following is paused. lastUpdate moves
     * only when a refresh happens. The travel needle gets the negated heading, and only in
     * follow_travel. The waypoint arrow updates in every unpaused mode.
     */
    @Override
    public void notifyHeadingFloat(float heading) {
        if (button_follow_location_needle!=null){ //if we don't have the UI yet no point of rotating option
            if ((System.currentTimeMillis()-lastUpdate)>minRotationTime){
                if (!mapInstance.getMapControls().getIsFollowLocationPaused()) {
                    if (mapInstance.getMapControls().getFollowLocation()== MapControls.followLocationState.follow_travel){
                        UpdateFollowLocationIconRotation(-heading);
                    }
                    UpdateGpxWaypointHeading();
                    lastUpdate=System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Animates the needle from its last angle over 250 ms and keeps the final pose. When the two
     * angles differ in magnitude by more than 180, one end is shifted by -360 so the needle takes
     * the short way. From -10 to -350 it runs from -370 to -350, turning 20 degrees rather than
     * 340. The angle is stored only while the needle container is visible.
     */
    private void UpdateFollowLocationIconRotation(float absolute_heading){
        if (button_follow_location_needle!=null) {
            if (absolute_heading != prev_needle_image_rotation) {
                if (Math.abs(prev_needle_image_rotation) > Math.abs(absolute_heading) && Math.abs(prev_needle_image_rotation)-Math.abs(absolute_heading)>180) {
                    needle_rotate = new RotateAnimation((prev_needle_image_rotation), -360 + absolute_heading, 1, 0.5f, 1, 0.5f);
                } else if (Math.abs(absolute_heading) - Math.abs(prev_needle_image_rotation) > 180) {
                    needle_rotate = new RotateAnimation(-360 + (prev_needle_image_rotation), absolute_heading, 1, 0.5f, 1, 0.5f);
                } else {
                    needle_rotate = new RotateAnimation((prev_needle_image_rotation), absolute_heading, 1, 0.5f, 1, 0.5f);
                }
                needle_rotate.setDuration(250);
                needle_rotate.setFillAfter(true);
                needle_rotate.setFillEnabled(true);
                if (button_follow_location_needle_container.getVisibility()==View.VISIBLE) {
                    mapInstance.getMainThreadHandler().post(() -> button_follow_location_needle.startAnimation(needle_rotate));
                    prev_needle_image_rotation = absolute_heading;
                }
            }
        }
    }

    /**
     * Points the arrow at the next track waypoint using the bearing from the current fix, so
     * mapInstance.location must be set. In follow_travel the device's own bearing is subtracted to
     * make the arrow relative to travel: a waypoint at 90 while travelling at 30 gives 60. The
     * same short-way rule as the needle applies, and the angle is stored on every change.
     */
    private void UpdateGpxWaypointHeading(){
        if (next_waypoint_heading!=null && mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack!=null) {
            Location location = new Location("none");
            location.setLatitude(mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack.getLocation().getLatitude());
            location.setLongitude(mapInstance.getGpxManager().getAnalysisManager().nextWaypointOnTrack.getLocation().getLongitude());
            float bearing = mapInstance.location.bearingTo(location);
            if (mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_travel) {
                bearing = (bearing - (mapInstance.location.getBearing()));
            }
            if (bearing!=prev_nextwaypoint_image_rotation) {
                RotateAnimation needle_Waypoint_rotate;
                if (Math.abs(prev_nextwaypoint_image_rotation) > Math.abs(bearing) && Math.abs(prev_nextwaypoint_image_rotation)-Math.abs(bearing)>180) {
                    needle_Waypoint_rotate = new RotateAnimation((prev_nextwaypoint_image_rotation), -360 + bearing, 1, 0.5f, 1, 0.5f);
                } else if (Math.abs(bearing) - Math.abs(prev_nextwaypoint_image_rotation) > 180) {
                    needle_Waypoint_rotate = new RotateAnimation(-360 + (prev_nextwaypoint_image_rotation), bearing, 1, 0.5f, 1, 0.5f);
                } else {
                    needle_Waypoint_rotate = new RotateAnimation((prev_nextwaypoint_image_rotation), bearing, 1, 0.5f, 1, 0.5f);
                }
                needle_Waypoint_rotate.setDuration(250);
                needle_Waypoint_rotate.setFillAfter(true);
                needle_Waypoint_rotate.setFillEnabled(true);
                mapInstance.getMainThreadHandler().post(()->next_waypoint_heading.startAnimation(needle_Waypoint_rotate));
                prev_nextwaypoint_image_rotation = bearing;
            }
        }
    }

    /**
     * The flash and voice alerts fire when the waypoint object differs by reference from the last
     * one. The banner is updated only when its preference is on. Text, icon and visibility are
     * each posted only when they differ, and the icon tag stores the drawable id for that
     * comparison. Showing the banner reruns adjustWarningsBoxPosition.
     */
    public void showSpeedCameraWarning(WayPoint point){
        isSpeedCameraOn = true;
        if (activeSpeedCamera ==null || activeSpeedCamera!=point){
            if (mapInstance.getPreferencesManagerMap().getSpeedCameraBlinkWarning()){
                mapInstance.getMainThreadHandler().post(()->{
                    mapInstance.getCallbacksInterface().showWarningRed();
                });
            }
            if (mapInstance.getPreferencesManagerMap().getSpeedCameraVoiceWarning()){
                mapInstance.ttsSpeak(mapInstance.getContext().getString(R.string.map_speed_camera_warning_voice));
            }
        }
        if (mapInstance.getPreferencesManagerMap().getSpeedCameraWarning()) {
            if (mapInstance.getUiManager().getWarningText() != null) {
                if (!mapInstance.getUiManager().getWarningText().getText().equals(mapInstance.getContext().getString(R.string.map_speed_camera_warning_title))) {
                    mapInstance.getMainThreadHandler().post(() -> {
                        if (mapInstance.getUiManager().getWarningUI() != null) {
                            mapInstance.getUiManager().getWarningText().setText(R.string.map_speed_camera_warning_title);
                        }
                    });
                }
            }
            if (mapInstance.getUiManager().getWarningIcon() != null) {
                if (mapInstance.getUiManager().getWarningIcon().getTag() == null || !mapInstance.getUiManager().getWarningIcon().getTag().equals(R.drawable.speed_camera)) {
                    mapInstance.getMainThreadHandler().post(() -> {
                        if (mapInstance.getUiManager().getWarningUI() != null) {
                            mapInstance.getUiManager().getWarningIcon().setTag(R.drawable.speed_camera);
                            mapInstance.getUiManager().getWarningIcon().setImageResource(R.drawable.speed_camera);
                        }
                    });
                }
            }
            if (mapInstance.getUiManager().getWarningUI() != null) {
                if (mapInstance.getUiManager().getWarningUI().getVisibility() != View.VISIBLE) {
                    mapInstance.getMainThreadHandler().post(() -> {
                        if (mapInstance.getUiManager().getWarningUI() != null) {
                            mapInstance.getUiManager().getWarningUI().setVisibility(View.VISIBLE);
                            adjustWarningsBoxPosition();
                        }
                    });
                }
            }
        }
        // Stored last, so the next call with the same object skips the alerts.
        activeSpeedCamera = point;
    }

    /**
     * Forgets the current camera so that even the same camera alerts again next time. The banner
     * hides and the layout is readjusted.
     */
    public void hideSpeedCameraWarning(){
        isSpeedCameraOn = false;
        activeSpeedCamera = null;
        if (mapInstance.getUiManager().getWarningUI()!=null){
            if (mapInstance.getUiManager().getWarningUI().getVisibility()!=View.GONE) {
                mapInstance.getMainThreadHandler().post(() -> {
                    if (mapInstance.getUiManager().getWarningUI()!=null) {
                        mapInstance.getUiManager().getWarningUI().setVisibility(View.GONE);
                        adjustWarningsBoxPosition();
                    }
                });
            }
        }
    }

    /**
     * The four helpers from here on clone a container's current constraints, change some chain
     * weights and apply them back, so every other constraint stays as it was.
     */
    private void applyInstructionWeights(float warningUiWeight, float instruction1Weight) {
        ConstraintSet set = new ConstraintSet();
        set.clone(warnings_instructions_box);
        set.setVerticalWeight(R.id.warning_ui, warningUiWeight);
        set.setVerticalWeight(R.id.instruction1_ui, instruction1Weight);
        set.applyTo(warnings_instructions_box);
    }

    private void applyInstructionWeightsWithTop(float warningUiWeight, float instruction1Weight, float spaceTopWeight) {
        ConstraintSet set = new ConstraintSet();
        set.clone(warnings_instructions_box);
        set.setVerticalWeight(R.id.warning_ui, warningUiWeight);
        set.setVerticalWeight(R.id.instruction1_ui, instruction1Weight);
        set.setVerticalWeight(R.id.warning_space_top, spaceTopWeight);
        set.applyTo(warnings_instructions_box);
    }

    private void applyWarningSpaceWeights(float left, float top, float bottom) {
        ConstraintSet set = new ConstraintSet();
        set.clone(warnings);
        set.setHorizontalWeight(R.id.warning_space_left, left);
        set.setVerticalWeight(R.id.warning_space_top, top);
        set.setVerticalWeight(R.id.warning_space_bottom, bottom);
        set.applyTo(warnings);
    }

    private void applyWarningBoxWeights(float left, float right, float top, float bottom, float weight) {
        ConstraintSet set = new ConstraintSet();
        set.clone(warnings);
        set.setHorizontalWeight(R.id.warning_space_left, left);
        set.setHorizontalWeight(R.id.warning_space_right, right);
        set.setVerticalWeight(R.id.warning_space_top, top);
        set.setVerticalWeight(R.id.warning_space_bottom, bottom);
        set.setVerticalWeight(R.id.warnings_instructions_box, weight);
        set.applyTo(warnings);
    }

    /**
     * Works only in portrait and only while resumed. With both instruction views present, a hidden
     * banner uses mode 1. A visible banner uses modes 2 to 9, chosen by widgetsShow and which of
     * the next-waypoint and POI panels are visible. Without those views, warningBoxMode 1 to 8
     * follows the left panel's contents, and 11 or 12 applies when that panel is absent or not
     * visible. A mode is applied only when it differs from the cached one.
     */
    public void adjustWarningsBoxPosition() {
        if (mapInstance == null || !mapInstance.isResumed) return;
        Context context = mapInstance.getContext();
        if (context == null || context.getResources().getBoolean(R.bool.is_landscape)) return;

        if (instruction1_ui != null && warnings_instructions_box != null) {
            if (instruction1_ui.getVisibility() != View.VISIBLE) {
                if (warningCOndMode != 1) {
                    warningCOndMode = 1;
                    Log.v("DMD2","adjustWarningsBoxPosition case 1!");
                    applyInstructionWeights(65f, 45f);
                }
            } else {
                // Here both INVISIBLE and GONE count as off.
                boolean waypointOff = next_waypoint_info_left_panel.getVisibility() != View.VISIBLE;
                boolean poiOff = next_poi_info_left_panel.getVisibility() != View.VISIBLE;
                if (widgetsShow) {
                    if (waypointOff && poiOff) {
                        if (warningCOndMode != 3) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 3!");
                            applyInstructionWeights(50f, 60f);
                            applyWarningSpaceWeights(32.4f,10.1f,85f);
                            warningCOndMode = 3;
                        }
                    } else if (waypointOff) {
                        if (warningCOndMode != 4) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 4!");
                            applyInstructionWeightsWithTop(50f, 60f, 15f);
                            applyWarningSpaceWeights(32.4f,15.6f,80f);
                            warningCOndMode = 4;
                        }
                    } else if (poiOff) {
                        if (warningCOndMode != 5) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 5!");
                            applyInstructionWeightsWithTop(50f, 60f, 15f);
                            applyWarningSpaceWeights(32.4f,18.7f,75f);
                            warningCOndMode = 5;
                        }
                    } else {
                        if (warningCOndMode != 2) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 2!");
                            applyInstructionWeights(50f, 60f);
                            applyWarningSpaceWeights(32.4f,24.2f,70f);
                            warningCOndMode = 2;
                        }
                    }
                } else {
                    if (waypointOff && poiOff) {
                        if (warningCOndMode != 9) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 3!");
                            applyInstructionWeights(50f, 60f);
                            applyWarningSpaceWeights(36.1f,0.1f,88f);
                            warningCOndMode = 9;
                        }
                    } else if (waypointOff) {
                        if (warningCOndMode != 8) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 4!");
                            applyInstructionWeightsWithTop(50f, 60f, 15f);
                            applyWarningSpaceWeights(36.1f,5.9f,83.8f);
                            warningCOndMode = 8;
                        }
                    } else if (poiOff) {
                        if (warningCOndMode != 7) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 5!");
                            applyInstructionWeightsWithTop(50f, 60f, 15f);
                            applyWarningSpaceWeights(36.1f,9.8f,82f);
                            warningCOndMode = 7;
                        }
                    } else {
                        if (warningCOndMode != 6) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 2!");
                            applyInstructionWeights(50f, 60f);
                            applyWarningSpaceWeights(36.1f,14.5f,70f);
                            warningCOndMode = 6;
                        }
                    }
                }
            }
        } else if (left_panel_info_box!=null && left_panel_info_box.getVisibility() == View.VISIBLE){
            // In this branch only INVISIBLE hides the waypoint panel, while the POI space counts
            // as shown only when VISIBLE.
            boolean waypointShown = next_waypoint_info_left_panel.getVisibility() != View.INVISIBLE;
            boolean poiShown = next_poi_info_space!=null && next_poi_info_space.getVisibility() == View.VISIBLE;
            if (!waypointShown) {
                if (poiShown) {
                    if (widgetsShow) {
                        if (warningBoxMode != 1) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 5!");
                            applyWarningBoxWeights(32.4f, 0.5f, 9.7f, 80f, 11f);
                            warningBoxMode = 1;
                        }
                    } else {
                        if (warningBoxMode != 2) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 6!");
                            applyWarningBoxWeights(36f, 0.5f, 0.1f, 98f, 10.1f);
                            warningBoxMode = 2;
                        }
                    }
                } else {
                    if (widgetsShow) {
                        if (warningBoxMode != 3) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 7!");
                            applyWarningBoxWeights(32.1f, 0.5f, 14.8f, 75f, 11f);
                            warningBoxMode = 3;
                        }
                    } else {
                        if (warningBoxMode != 4) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 8!");
                            applyWarningBoxWeights(36f, 0.6f, 6.1f, 87.8f, 9.8f);
                            warningBoxMode = 4;
                        }
                    }
                }
            } else {
                if (poiShown) {
                    if (widgetsShow) {
                        if (warningBoxMode != 5) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 9!");
                            applyWarningBoxWeights(45f, 0.6f, 17.7f, 70f, 11f);
                            warningBoxMode = 5;
                        }
                    } else {
                        if (warningBoxMode != 6) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 10!");
                            applyWarningBoxWeights(48f, 0.6f, 10f, 84f, 11f);
                            warningBoxMode = 6;
                        }
                    }
                } else {
                    if (widgetsShow) {
                        if (warningBoxMode != 7) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 11!");
                            applyWarningBoxWeights(55f, 0.7f, 22.7f, 64.2f, 11f);
                            warningBoxMode = 7;
                        }
                    } else {
                        if (warningBoxMode != 8) {
                            Log.v("DMD2","adjustWarningsBoxPosition case 12!");
                            applyWarningBoxWeights(55f, 0.7f, 15.2f, 74f, 11f);
                            warningBoxMode = 8;
                        }
                    }
                }
            }
        } else {
            if (widgetsShow) {
                if (warningBoxMode != 11) {
                    Log.v("DMD2","adjustWarningsBoxPosition case 13!");
                    applyWarningBoxWeights(55f, 0.6f, 10.2f, 84f, 11f);
                    warningBoxMode = 11;
                }
            } else {
                if (warningBoxMode != 12) {
                    Log.v("DMD2","adjustWarningsBoxPosition case 14!");
                    applyWarningBoxWeights(56f, 0.6f, 0.2f, 89f, 9.8f);
                    warningBoxMode = 12;
                }
            }
        }
    }

    /**
     * An empty saved path means no Go! route is active.
     */
    public boolean hasActiveGoRoute() {
        return !mapInstance.getPreferencesManagerMap().getActiveGoRoute().isEmpty();
    }

    /**
     * Picks the dialog by priority. An active Go! route gets its own dialog. Otherwise the
     * analysis manager's last point decides, and its route is checked before its track. Hide turns
     * the item off and saves that state; delete removes the whole file. Nothing opens when there
     * is no last point.
     */
    public void ActiveGPXQuickSettings(){
        String activeRoute = mapInstance.getPreferencesManagerMap().getActiveGoRoute();
        
        if (!activeRoute.isEmpty()) {
            showGoRouteDialog(activeRoute);
        } else if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null) {
            if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute() != null) {
                dialogOutput dialogOutput = output -> {
                    if (activeGPXDialog!=null){
                        activeGPXDialog.close();
                        activeGPXDialog = null;
                    }
                    if (output.equals(mapInstance.getContext().getString(R.string.hide))){
                        // The last point is read again when a button is pressed, so the action
                        // applies to whatever route is current then, and nothing happens if it is
                        // gone. Route actions run on the GPX thread.
                        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null) {
                            if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute() != null) {
                                mapInstance.getGpxManager().runInGPXThread(()->mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute().setStateAndSave(false));
                            }
                        }
                    } else if (output.equals(mapInstance.getContext().getString(R.string.delete))){
                        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null) {
                            if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute() != null) {
                                mapInstance.getGpxManager().runInGPXThread(()->mapInstance.getGpxManager().deleteGpx(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute().getGpxFile()));
                            }
                        }
                    }
                };
                activeGPXDialog = getDialogManager().threeButtonDialog(dialogOutput,null, mapInstance.getContext().getResources().getString(R.string.gpx_manager_settings_routes_dialog_options), mapInstance.getContext().getResources().getString(R.string.gpx_manager_settings_routes_dialog_message),mapInstance.getContext().getResources().getString(R.string.hide),mapInstance.getContext().getResources().getString(R.string.delete),mapInstance.getContext().getResources().getString(R.string.cancel),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.route_finish),true);
            } else if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null) {
                dialogOutput dialogOutput = output -> {
                    if (activeGPXDialog!=null){
                        activeGPXDialog.close();
                        activeGPXDialog = null;
                    }
                    if (output.equals(mapInstance.getContext().getString(R.string.hide))){
                        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null) {
                            if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null) {
                                // Hiding a track runs through runInBackgroundSlowMulti, while
                                // deleting a track runs on the dialog callback's own thread.
                                mapInstance.runInBackgroundSlowMulti(()->mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().setStateAndSave(false));
                            }
                        }
                    } else if (output.equals(mapInstance.getContext().getString(R.string.delete))){
                        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null) {
                            if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null) {
                                mapInstance.getGpxManager().deleteGpx(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile());
                            }
                        }
                    }

                };
                activeGPXDialog = getDialogManager().threeButtonDialog(dialogOutput,null, mapInstance.getContext().getResources().getString(R.string.gpx_manager_settings_tracks_dialog_options), mapInstance.getContext().getResources().getString(R.string.gpx_manager_settings_tracks_dialog_message),mapInstance.getContext().getResources().getString(R.string.hide),mapInstance.getContext().getResources().getString(R.string.delete),mapInstance.getContext().getResources().getString(R.string.cancel),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.route_finish),true);
            }
        }
    }

    /**
     * Reuses the first instruction banner as a Go! route marker. It does nothing without an active
     * route or before the banner views exist.
     */
    public void showGoRouteIndicator() {
        if (instruction1_ui != null && instruction1_icon != null && instruction1_text != null && instruction1_text2 != null) {
            String activeRoute = mapInstance.getPreferencesManagerMap().getActiveGoRoute();
            if (!activeRoute.isEmpty()) {
                instruction1_icon.setImageResource(R.drawable.route_finish);
                instruction1_text.setText(R.string.quick_navigation_active);
                instruction1_text2.setText("");
                instruction1_ui.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE. adjustWarningsBoxPosition treats any banner that is not
     * VISIBLE as hidden.
     */
    public void hideGoRouteIndicator() {
        if (instruction1_ui != null) {
            instruction1_ui.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both actions run on the GPX thread. Each first clears the saved active route and locked
     * progress file, clears any recalculation and hides the banner, so the route stops being
     * active even if the later file work fails.
     */
    private void showGoRouteDialog(String activeRoutePath) {
        dialogOutput dialogOutput = output -> {
            if (activeGPXDialog != null) {
                activeGPXDialog.close();
                activeGPXDialog = null;
            }
            if (output.equals(mapInstance.getContext().getString(R.string.save_to_gpx))) {
                mapInstance.getGpxManager().runInGPXThread(()->{
                    try {
                        File sourceFile = new File(activeRoutePath);
                        // When the source file is missing, the save changes nothing, not even the
                        // preferences.
                        if (sourceFile.exists()) {
                            File destinationDir = new File(mapInstance.getStorageDir() + "/User/GPX/Imported/");
                            if (!destinationDir.exists()) {
                                destinationDir.mkdirs();
                            }
                            // The copy keeps the source's name in the Imported folder and replaces
                            // any file already there. The parsed Go! entry is then deleted and the
                            // copy is loaded as a user file. Any exception is logged and ends the
                            // save, but preferences already cleared stay cleared.
                            File destinationFile = new File(destinationDir, sourceFile.getName());
                            GpxFile goRouteGpxFile = null;
                            // The parsed file is matched by exact path string. If none matches,
                            // only the copy and load happen.
                            for (GpxFile gpxFile : mapInstance.getGpxManager().getParsedGPXs()) {
                                if (gpxFile.getFilePath().equals(activeRoutePath)) {
                                    goRouteGpxFile = gpxFile;
                                    break;
                                }
                            }
                            mapInstance.getPreferencesManagerMap().setActiveGoRoute("");
                            mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile("");
                            try {
                                if (mapInstance.getGpxManager().getAnalysisManager()!=null && mapInstance.getGpxManager().getAnalysisManager().getRecalculationManager()!=null) {
                                    mapInstance.getGpxManager().getAnalysisManager().getRecalculationManager().clearRecalculation();
                                }
                            } catch (Throwable e){
                                Log.v("UiManager","clearRecalculation error: " + e);
                            }
                            mapInstance.getMainThreadHandler().post(this::hideGoRouteIndicator);
                            
                            Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            if (goRouteGpxFile != null) {
                                mapInstance.getGpxManager().deleteGpx(goRouteGpxFile);
                            }
                            mapInstance.getGpxManager().loadGpx(destinationFile, GpxFile.gpxType.userFile, false, false);
                        }
                    } catch (Exception e) {
                        Log.e("UiManager", "Error saving Go! route to GPX: " + e.getMessage());
                    }
                });
            } else if (output.equals(mapInstance.getContext().getString(R.string.delete))) {
                // Delete removes the route's drawing from the map before deleting its parsed file.
                // A failed removal is logged and deletion still goes ahead.
                mapInstance.getGpxManager().runInGPXThread(()->{
                    GpxFile goRouteGpxFile = null;
                    for (GpxFile gpxFile : mapInstance.getGpxManager().getParsedGPXs()) {
                        if (gpxFile.getFilePath().equals(activeRoutePath)) {
                            goRouteGpxFile = gpxFile;
                            break;
                        }
                    }
                    mapInstance.getPreferencesManagerMap().setActiveGoRoute("");
                    mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile("");
                    try {
                        if (mapInstance.getGpxManager().getAnalysisManager()!=null && mapInstance.getGpxManager().getAnalysisManager().getRecalculationManager()!=null) {
                            mapInstance.getGpxManager().getAnalysisManager().getRecalculationManager().clearRecalculation();
                        }
                    } catch (Throwable e){
                        Log.v("UiManager","clearRecalculation error: " + e);
                    }
                    mapInstance.getMainThreadHandler().post(this::hideGoRouteIndicator);
                    if (goRouteGpxFile != null) {
                        try{
                            goRouteGpxFile.removeFromMap(true);
                        } catch (Throwable e){
                            Log.v("UiManager","Go! route removeFromMap error: " + e);
                        }
                        mapInstance.getGpxManager().deleteGpx(goRouteGpxFile);
                    }
                });
            }
        };
        activeGPXDialog = getDialogManager().threeButtonDialog(dialogOutput, null, mapInstance.getContext().getResources().getString(R.string.gpx_manager_go_route_dialog_options), mapInstance.getContext().getResources().getString(R.string.gpx_manager_go_route_dialog_message), mapInstance.getContext().getResources().getString(R.string.save_to_gpx), mapInstance.getContext().getResources().getString(R.string.delete), mapInstance.getContext().getResources().getString(R.string.cancel), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.route_finish), true);
    }

    @Override
    public void closeSettings() {

    }
}
