/*
 * Builds and drives the overlay drawn over the map: it inflates one layout, wires its buttons, and
 * then receives the callbacks that GPX tracking, route navigation, the recorder, marker taps,
 * settings and the save-location box send to update panels, warnings and badges. View fields stay
 * null until getUiView inflates the layout, so nearly every update method null-checks a view
 * before touching it. Dialog boxes are created on first use and set back to null when closed, and
 * several visibility queries test only those fields. Lock, warning and POI-layout state lives in
 * fields shared between callbacks. onResume and onPause must be paired so the two progress
 * listeners are added and removed in balance.
 */
package com.renvaren.dmd2_map;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.DialogManager;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_location.recorder.RecordSavingProgress;
import com.renvaren.dmd2_map.GpxManager.CalculationFileTrackPoint;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.GpxManager.GPXInstruction;
import com.renvaren.dmd2_map.GpxManager.GpxRTCalculatorInterface;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.Router.ProgressInterface;
import com.renvaren.dmd2_map.Settings.MapSettingsInterface;
import com.renvaren.dmd2_map.Settings.MapSettingsView;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.POIsTypes;
import com.renvaren.dmd2_map.UiBoxes.GpxBox;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.GpxRecorderInterface;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.GpxRecorderTracksEdit;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.GpxRecorderWaypointsEdit;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.RecorderAddWaypoint;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.RecorderListing;
import com.renvaren.dmd2_map.UiBoxes.GpxRecorder.RecorderRoot;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.MapLongPress;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.TrackTap;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.TrackTapToAnotherPoint;
import com.renvaren.dmd2_map.UiBoxes.MapLayersBox;
import com.renvaren.dmd2_map.UiBoxes.MyLocations.SaveLocationDialog;
import com.renvaren.dmd2_map.UiBoxes.MyLocations.SaveLocationInterface;
import com.renvaren.dmd2_map.UiBoxes.POISearch;
import com.renvaren.dmd2_map.UiBoxes.PlaceSearch.PlaceSearch;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Conversions;

import java.io.File;
import java.util.ArrayList;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Acts as the marker gesture listener, the settings close callback, the GPX real-time calculator
 * and route progress callback, and the recorder and save-location callback, so all of those
 * subsystems report to the one object that owns the views.
 */
public class UiManager implements ItemizedLayer.OnItemGestureListener<MarkerInterface>, MapSettingsInterface, GpxRTCalculatorInterface,
        ProgressInterface, GpxRecorderInterface, SaveLocationInterface {

    /**
     * Central object for context, preferences, managers and the main-thread handler; every view
     * change here reads its state through it.
     */
    private final MapInstance mapInstance;
    /**
     * Parent handed to the inflater for layout parameters only; getUiView inflates with
     * attachToRoot false, so the caller must add the returned view itself.
     */
    private final ViewGroup toAttachUi;
    /**
     * Container that every lazily created box and the DialogManager attach to, also returned by
     * getDialogsView.
     */
    private final ViewGroup toAttachDialogs;
    /**
     * Set by showLineToTrack and read from outside; it is true only while the preference allows
     * the line and a closest track point was supplied.
     */
    public boolean showLineToTrack = false;
    /**
     * The three warning flags are shared by showAwayFromTrack, showWrongDirection and the GPX
     * nextInstruction. Each of those hides warning_ui only when the other flags are false, so
     * clearing one condition does not hide a bar that another still needs. waypointWasInvisible
     * records that the landscape POI panel was restyled as the bottom panel while the waypoint
     * panel was hidden.
     */
    boolean awayFromTrackState = false, wrongDirectionState = false, instructionVisible = false, waypointWasInvisible = false;
    /**
     * Last bearing given to the next-waypoint arrow, stored before the minus-360 offset is
     * applied.
     */
    float prev_image_rotation = 0;
    /**
     * Coordinates typed into the coordinate dialog; zero marks a value not yet entered, and both
     * are reset when the dialog opens or is cancelled.
     */
    private double goLatitude, goLongitude;
    /**
     * Lock state, changed only by LockButtonLockOnly, LockButtonUnlockOnly and
     * setMinimizedMapMode; click handlers read it to ignore panel taps while locked.
     */
    private boolean locked = false;
    /**
     * Language mode captured when settings open, so closeSettings can tell whether map labels must
     * be reloaded.
     */
    private int previousMapLanguage = 0;
    private DialogManager dialogManager;
    private MapSettingsView mapSettingsView;
    private POISearch poiSearch;
    private PlaceSearch placeSearch;
    private MapLayersBox mapLayersBox;
    private GpxBox gpxBox;
    /**
     * Created on the first track tap and reused for later taps until onPause closes it and sets it
     * back to null.
     */
    private TrackTap trackTapDialog = null;
    private AppCompatImageView online_layer_icon, button_recorder;
    private TrackTapToAnotherPoint trackTapToAnotherPoint = null;
    private ConstraintLayout next_waypoint_info_left_panel;
    private ConstraintLayout next_poi_info_left_panel;
    private AppCompatTextView next_waypoint_title, next_waypoint_distance;
    private AppCompatImageView next_waypoint_icon, next_waypoint_heading;
    private AppCompatTextView current_track_title, current_track_title2, distance_missing_value, distance_missing_value2, distance_missing_label, distance_missing_label2, current_track_nav_distance_remain, time_missing_nav_value, poi_loading;
    private LinearProgressIndicator current_track_progress, current_track_nav_progress, nav_next_indication_progress;
    private ConstraintLayout street_name;
    private AppCompatImageView map_pan_crosshair;
    private AppCompatTextView street_name_text;
    private ConstraintLayout left_panel_info_box, left_panel_nav_box;
    private ConstraintLayout track_stats_left_panel, track_stats_left_panel2, next_poi_info_left_nav_panel, map_touch_lock;
    private AppCompatTextView route_calculating_loading, nav_next_indication_distance, nav_next_indication_text;
    private AppCompatImageView nav_next_indication_icon, warning_icon;
    private AppCompatTextView warning_text;
    private AppCompatTextView warning_text2;
    private ConstraintLayout warning_ui;
    private AppCompatImageView warning_icon2;
    private ConstraintLayout route_calculating_container, next_waypoint_info_left_nav_panel;
    private ConstraintLayout cancel_cal, nav_options_button;
    private ConstraintLayout left_panel_content, left_panel_nav_content;
    private AppCompatImageView poi1_icon, poi2_icon, poi3_icon;
    private AppCompatTextView poi1_distance, poi2_distance, poi3_distance, poi1_distance2, poi2_distance2, poi3_distance2;
    private ConstraintLayout poi_info_2, poi_info_3, share_location, cancel, TopButtonsBox, BottomButtonsBox, navigate_to_sos, center_map, warnings, warnings2;
    private AppCompatImageView buttonFollowLocationMode, buttonGroup, buttonGpx, buttonPOI, settings_button;
    private ViewGroup overlaysView;
    private ConstraintLayout buttonLayers;
    /**
     * Handles of the open DialogManager dialogs. Each flow closes its previous dialog before
     * building a new one, and the navigation, new-track and finish-recording callbacks close and
     * null their handle before acting on the choice.
     */
    private DMDDialog cancelNavigationDialog = null, newTrackDialog, finishRecordingDialog, finishRecordingDialog2, finishRecordingDialogNameExist, finishRecordingDialogLastStep, coordinateDialog;
    private AppCompatTextView map_updates_count;
    /**
     * Counters of consecutive qualifying updates for auto-lock, auto-unlock and follow-location
     * resume; a counter must already stand at 20 before its action fires, so a few fast or slow
     * readings do not flip state.
     */
    private int lockCounts = 0, unlockCounts = 0, locationPausedCounts = 0;
    private AppCompatImageView lockButton;
    /**
     * Each recorder box is non-null only while shown; the close methods null them, and
     * isRecorderAddWaypointVisible relies on that.
     */
    private RecorderRoot recorderRoot = null;
    private RecorderListing recorderListing = null;
    private RecorderAddWaypoint recorderAddWaypoint = null;
    private GpxRecorderTracksEdit gpxRecorderTracksEdit = null;
    private GpxRecorderWaypointsEdit gpxRecorderWaypointsEdit = null;
    /**
     * Last help state drawn on the group button, compared so that only a change triggers an
     * update.
     */
    private boolean lastGroupRideState = false;
    private ConstraintLayout sosAlertDialog;
    private ConstraintLayout poiSearchMessage;
    private View inflatedView;
    /**
     * Current long-press dialog; replaced on every long press and closed when the map is
     * minimized.
     */
    public MapLongPress mapLongPressDialog;

    /**
     * POI count the panel was last laid out for in showPoiPanel. 4 is the starting value and the
     * value hidePoiPanel restores; it differs from the totals 1 to 3 that the layout handles, so
     * the next showPoiPanel redoes the weights.
     */
    private int currentPoiCount = 4;

    /**
     * Marker layers for the coordinate preview pin and the SOS pin, created on demand and set back
     * to null when removed from the map.
     */
    private ItemizedLayer pointPin,sosPin;

    /**
     * The one marker currently on each layer; the add methods remove it before placing a new one,
     * so each layer shows a single marker.
     */
    private MarkerItem item,sosItem;

    /**
     * Non-null while the save-location box is open; isSaveLocationVisible tests only that.
     */
    private SaveLocationDialog saveLocationDialog=null;

    public ViewGroup getDialogsView() {
        return toAttachDialogs;
    }


    public ViewGroup getOverlaysView() {
        return overlaysView;
    }

    /**
     * Stores the collaborators only. No view exists until getUiView runs, so until then the view
     * fields stay null and the update methods skip them.
     */
    public UiManager(MapInstance mapInstance, ViewGroup toAttachUi, ViewGroup toAttachDialogs) {
        this.mapInstance = mapInstance;
        this.toAttachUi = toAttachUi;
        this.toAttachDialogs = toAttachDialogs;
    }

    /**
     * Uses the lock button's visibility as the maximized-mode signal: setMinimizedMapMode hides it
     * and setMaximizedMapMode shows it. Before the layout is inflated the answer is false.
     */
    public boolean isButtonsVisible() {
        if (lockButton == null) {
            return false;
        }
        return lockButton.getVisibility() == View.VISIBLE;
    }


    /**
     * Creates the GPX box on first request and keeps it afterwards; onPause closes it but keeps
     * the instance.
     */
    public GpxBox getGpxBox() {
        if (gpxBox == null)
            gpxBox = new GpxBox(mapInstance, toAttachDialogs);
        return gpxBox;
    }

    /**
     * Refreshes the GPX box root only when the box already exists, so a data change never forces
     * the box to be built.
     */
    public void notifyGpxBoxRoot() {
        if (gpxBox != null && getGpxBox().getGpxBoxRoot() != null)
            getGpxBox().getGpxBoxRoot().notifyDataChanged();
    }

    /**
     * Lazily creates the POI search. getPoiCount goes through this getter, so laying out the track
     * panel can create the POI search as a side effect.
     */
    public POISearch getPoiSearch() {
        if (poiSearch == null)
            poiSearch = new POISearch(mapInstance, toAttachDialogs);
        return poiSearch;
    }

    /**
     * Answers false without creating the POI search when it was never opened.
     */
    public boolean isPoiDialogVisible() {
        if (poiSearch == null)
            return false;
        else
            return poiSearch.isPoiVisible();
    }


    public PlaceSearch getPlaceSearch() {
        if (placeSearch == null)
            placeSearch = new PlaceSearch(mapInstance, toAttachDialogs);
        return placeSearch;
    }


    public MapLayersBox getMapLayersBox() {
        if (mapLayersBox == null)
            mapLayersBox = new MapLayersBox(mapInstance, toAttachDialogs);
        return mapLayersBox;
    }

    public void notifyMapListUpdate() {
        if (mapLayersBox != null) {
            mapLayersBox.notifyListUpdate();
        }
    }

    /**
     * Built on first use with the dialogs container cast to ConstraintLayout, so that container
     * has to be a ConstraintLayout for the cast to succeed.
     */
    public DialogManager getDialogManager() {
        if (dialogManager == null) {
            dialogManager = new DialogManager(mapInstance.getLayoutInflater(), (ConstraintLayout) toAttachDialogs, mapInstance.getControllerManager());
        }
        return dialogManager;
    }


    /**
     * Entry point for toggling the lock from outside the on-screen button; does nothing until the
     * layout has been inflated.
     */
    public void toggleLock() {
        if (lockButton != null) {
            toggleMapLock();
        }
    }

    /**
     * Simulates a tap on the online-layer icon so the licence check, preference change and icon
     * update run exactly as they do for a user tap.
     */
    public void toggleOnlineLayer() {
        if (online_layer_icon != null) {
            online_layer_icon.callOnClick();
        }
    }

    /**
     * Chooses lock or unlock from the current flag; used by toggleLock and by the auto-lock and
     * auto-unlock counters.
     */
    private void toggleMapLock() {
        if (lockButton != null) {
            if (!locked) {
                LockButtonLockOnly();
            } else {
                LockButtonUnlockOnly();
            }
        }
    }

    /**
     * The flag check prevents locking twice, so setMapLock is reported only on a real change. With
     * the touch-disabling preference on, the touch-lock overlay is shown and the map buttons are
     * hidden; the settings button goes GONE while the others go INVISIBLE and keep their layout
     * space.
     */
    private void LockButtonLockOnly() {
        if (lockButton != null && !locked) {
            locked = true;
            lockButton.setImageResource(R.drawable.ui_map_button_lock_active);
            if (mapInstance.getPreferencesManagerMap().getLockDisablesTouch()) {
                map_touch_lock.setVisibility(View.VISIBLE);
                if (buttonGpx != null) {
                    buttonGpx.setVisibility(View.INVISIBLE);
                }
                if (buttonPOI != null) {
                    buttonPOI.setVisibility(View.INVISIBLE);
                }
                if (buttonGroup != null) {
                    buttonGroup.setVisibility(View.INVISIBLE);
                }
                if (buttonLayers != null) {
                    buttonLayers.setVisibility(View.INVISIBLE);
                }
                if (online_layer_icon != null) {
                    online_layer_icon.setVisibility(View.INVISIBLE);
                }
                if (settings_button != null) {
                    settings_button.setVisibility(View.GONE);
                }
                if (BottomButtonsBox != null) {
                    BottomButtonsBox.setVisibility(View.INVISIBLE);
                }
            }
            // Reports the new state together with the current touch-disabling preference to the
            // host callbacks.
            mapInstance.getCallbacksInterface().setMapLock(locked, mapInstance.getPreferencesManagerMap().getLockDisablesTouch());
        }
    }

    /**
     * Clears lockCounts so auto-lock has to count its readings from zero again. The touch overlay
     * is hidden even when the preference is now off, so a preference changed while locked cannot
     * leave the overlay up; the buttons are restored only when the preference is on.
     */
    private void LockButtonUnlockOnly() {
        if (lockButton != null && locked) {
            lockCounts = 0;
            locked = false;
            lockButton.setImageResource(R.drawable.ui_map_button_lock_inactive);
            map_touch_lock.setVisibility(View.GONE);
            if (mapInstance.getPreferencesManagerMap().getLockDisablesTouch()) {
                if (buttonGpx != null) {
                    buttonGpx.setVisibility(View.VISIBLE);
                }
                if (buttonPOI != null) {
                    buttonPOI.setVisibility(View.VISIBLE);
                }
                if (buttonGroup != null) {
                    buttonGroup.setVisibility(View.VISIBLE);
                }
                if (buttonLayers != null) {
                    buttonLayers.setVisibility(View.VISIBLE);
                }
                if (online_layer_icon != null) {
                    online_layer_icon.setVisibility(View.VISIBLE);
                }
                if (settings_button != null) {
                    settings_button.setVisibility(View.VISIBLE);
                }
                if (BottomButtonsBox != null) {
                    BottomButtonsBox.setVisibility(View.VISIBLE);
                }
            }
            mapInstance.getCallbacksInterface().setMapLock(locked, mapInstance.getPreferencesManagerMap().getLockDisablesTouch());
        }
    }

    /**
     * Inflates once and caches the view, so later calls return the same instance with its
     * listeners already attached. All view fields are assigned in this block and are valid only
     * after the first call.
     */
    public View getUiView() {
        if (inflatedView == null) {
            //get the overall view
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_main_ui, toAttachUi, false);
            //get views
            overlaysView = (ViewGroup) inflatedView.findViewById(R.id.top_layer);
            AppCompatImageView zoomIn = (AppCompatImageView) inflatedView.findViewById(R.id.button_zoom_in);
            AppCompatImageView zoomOut = (AppCompatImageView) inflatedView.findViewById(R.id.button_zoom_out);
            poiSearchMessage = (ConstraintLayout) inflatedView.findViewById(R.id.poi_load_container);
            route_calculating_container = (ConstraintLayout) inflatedView.findViewById(R.id.route_calculating_container);
            lockButton = (AppCompatImageView) inflatedView.findViewById(R.id.lock_button);
            // A short tap can only lock; while locked it just shows a hint that unlocking needs a
            // long press.
            lockButton.setOnClickListener(view -> {
                if (locked) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_lock_button_long_press_unlock), Toast.LENGTH_LONG).show();
                } else {
                    Animate.buttonPressCallback(() -> LockButtonLockOnly(), lockButton);
                }
            });
            // Unlocking is by long press only; returning true consumes the gesture so no click
            // follows it.
            lockButton.setOnLongClickListener(view -> {
                if (locked) {
                    Animate.buttonPressCallback(() -> LockButtonUnlockOnly(), lockButton);
                }
                return true;
            });
            map_touch_lock = (ConstraintLayout) inflatedView.findViewById(R.id.map_touch_lock);
            warnings = (ConstraintLayout) inflatedView.findViewById(R.id.warnings);
            warning_ui = (ConstraintLayout) inflatedView.findViewById(R.id.warning_ui);
            warning_icon = (AppCompatImageView) inflatedView.findViewById(R.id.warning_icon);
            warning_text = (AppCompatTextView) inflatedView.findViewById(R.id.warning_text);
            warnings2 = (ConstraintLayout) inflatedView.findViewById(R.id.warnings2);
            warning_icon2 = (AppCompatImageView) inflatedView.findViewById(R.id.warning2_icon);
            warning_text2 = (AppCompatTextView) inflatedView.findViewById(R.id.warning2_text);
            next_waypoint_info_left_nav_panel = (ConstraintLayout) inflatedView.findViewById(R.id.next_waypoint_info_left_nav_panel);
            online_layer_icon = (AppCompatImageView) inflatedView.findViewById(R.id.online_layer_icon);
            // Only the active icon is set here; when the preference is off, the layout's default
            // image stays in place.
            if (mapInstance.getPreferencesManagerMap().getOnlineTile()) {
                online_layer_icon.setImageResource(R.drawable.ui_map_button_online_layer_active);
            }
            // Without a licence the toggle is refused with a toast. Otherwise the preference is
            // flipped first and the source manager second, so both hold the same value before the
            // icon changes; for example a stored false becomes true and the active icon is shown.
            online_layer_icon.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (!mapInstance.getLicensed()) {
                    Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
                } else {
                    boolean onlineTileStatus = mapInstance.getPreferencesManagerMap().getOnlineTile();
                    onlineTileStatus = !onlineTileStatus;
                    mapInstance.getPreferencesManagerMap().setOnlineTile(onlineTileStatus);
                    mapInstance.getSourceManager().setOnlineTile(onlineTileStatus);
                    if (onlineTileStatus) {
                        online_layer_icon.setImageResource(R.drawable.ui_map_button_online_layer_active);
                    } else {
                        online_layer_icon.setImageResource(R.drawable.ui_map_button_online_layer_inactive);
                    }
                }
            }, online_layer_icon));
            left_panel_info_box = (ConstraintLayout) inflatedView.findViewById(R.id.left_panel_info_box);
            left_panel_content = (ConstraintLayout) inflatedView.findViewById(R.id.left_panel_content);
            current_track_title = (AppCompatTextView) inflatedView.findViewById(R.id.current_track_title);
            current_track_progress = (LinearProgressIndicator) inflatedView.findViewById(R.id.current_track_progress);
            distance_missing_value = (AppCompatTextView) inflatedView.findViewById(R.id.distance_missing_value);
            distance_missing_label = (AppCompatTextView) inflatedView.findViewById(R.id.distance_missing_label);

            track_stats_left_panel = (ConstraintLayout) inflatedView.findViewById(R.id.track_stats_left_panel);
            track_stats_left_panel2 = (ConstraintLayout) inflatedView.findViewById(R.id.track_stats_left_panel2);
            current_track_title2 = (AppCompatTextView) inflatedView.findViewById(R.id.current_track_title2);
            distance_missing_value2 = (AppCompatTextView) inflatedView.findViewById(R.id.distance_missing_value2);
            distance_missing_label2 = (AppCompatTextView) inflatedView.findViewById(R.id.distance_missing_label2);


            next_poi_info_left_panel = (ConstraintLayout) inflatedView.findViewById(R.id.next_poi_info_left_panel);
            next_waypoint_info_left_panel = (ConstraintLayout) inflatedView.findViewById(R.id.next_waypoint_info_left_panel);
            next_waypoint_heading = (AppCompatImageView) inflatedView.findViewById(R.id.next_waypoint_heading);
            next_waypoint_icon = (AppCompatImageView) inflatedView.findViewById(R.id.next_waypoint_icon);
            next_waypoint_title = (AppCompatTextView) inflatedView.findViewById(R.id.next_waypoint_title);
            next_waypoint_distance = (AppCompatTextView) inflatedView.findViewById(R.id.next_waypoint_distance);
            street_name_text = (AppCompatTextView) inflatedView.findViewById(R.id.street_name_text);
            street_name = (ConstraintLayout) inflatedView.findViewById(R.id.street_name);
            map_pan_crosshair = (AppCompatImageView) inflatedView.findViewById(R.id.map_pan_crosshair);
            poi_loading = (AppCompatTextView) inflatedView.findViewById(R.id.poi_loading);
            left_panel_nav_box = (ConstraintLayout) inflatedView.findViewById(R.id.left_panel_nav_box);
            left_panel_nav_content = (ConstraintLayout) inflatedView.findViewById(R.id.left_panel_nav_content);

            current_track_nav_distance_remain = (AppCompatTextView) inflatedView.findViewById(R.id.current_track_nav_distance_remain);
            time_missing_nav_value = (AppCompatTextView) inflatedView.findViewById(R.id.time_missing_nav_value);
            current_track_nav_progress = (LinearProgressIndicator) inflatedView.findViewById(R.id.current_track_nav_progress);
            nav_next_indication_text = (AppCompatTextView) inflatedView.findViewById(R.id.nav_next_indication_text);
            nav_next_indication_distance = (AppCompatTextView) inflatedView.findViewById(R.id.nav_next_indication_distance);
            nav_next_indication_icon = (AppCompatImageView) inflatedView.findViewById(R.id.nav_next_indication_icon);
            nav_next_indication_progress = (LinearProgressIndicator) inflatedView.findViewById(R.id.nav_next_indication_progress);
            next_poi_info_left_nav_panel = (ConstraintLayout) inflatedView.findViewById(R.id.next_poi_info_left_nav_panel);
            route_calculating_loading = (AppCompatTextView) inflatedView.findViewById(R.id.route_calculating_loading);
            cancel_cal = (ConstraintLayout) inflatedView.findViewById(R.id.cancel_cal);
            // Cancels a route calculation in progress; unlike the navigation options button, this
            // is not gated by the lock.
            cancel_cal.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getRouteCalculator().CancelCalculation(), cancel_cal));
            nav_options_button = (ConstraintLayout) inflatedView.findViewById(R.id.nav_options_button);
            // Ignored while locked, so the navigation options cannot be opened through the lock.
            nav_options_button.setOnClickListener(view -> {
                if (!locked) {
                    Animate.buttonPressCallback(() -> NavOptions(), nav_options_button);
                }
            });
            // Opens the details of the waypoint last reported by nextWaypoint, but only when the
            // map is unlocked and that waypoint belongs to a GPX file.
            next_waypoint_info_left_panel.setOnClickListener(view -> {
                if (!locked) {
                    if (nextWaypoint != null && nextWaypoint.getGpxFile() != null) {
                        Animate.buttonPressCallback(() -> mapInstance.getUiManager().getGpxBox().goToWaypointDetails(nextWaypoint.getGpxFile(), nextWaypoint), next_waypoint_info_left_panel);
                    }
                }
            });
            button_recorder = (AppCompatImageView) inflatedView.findViewById(R.id.button_recorder);
            button_recorder.setOnClickListener(view -> Animate.buttonPressCallback(() -> recorderButtonClick(), button_recorder));
            poi_info_3 = (ConstraintLayout) inflatedView.findViewById(R.id.poi_info_3);
            poi_info_2 = (ConstraintLayout) inflatedView.findViewById(R.id.poi_info_2);
            left_panel_content = (ConstraintLayout) inflatedView.findViewById(R.id.left_panel_content);
            poi1_distance = (AppCompatTextView) inflatedView.findViewById(R.id.poi1_distance);
            poi1_distance2 = (AppCompatTextView) inflatedView.findViewById(R.id.poi1_distance2);
            poi1_icon = (AppCompatImageView) inflatedView.findViewById(R.id.poi1_icon);
            poi2_distance = (AppCompatTextView) inflatedView.findViewById(R.id.poi2_distance);
            poi2_distance2 = (AppCompatTextView) inflatedView.findViewById(R.id.poi2_distance2);
            poi2_icon = (AppCompatImageView) inflatedView.findViewById(R.id.poi2_icon);
            poi3_distance = (AppCompatTextView) inflatedView.findViewById(R.id.poi3_distance);
            poi3_distance2 = (AppCompatTextView) inflatedView.findViewById(R.id.poi3_distance2);
            poi3_icon = (AppCompatImageView) inflatedView.findViewById(R.id.poi3_icon);

            TopButtonsBox = (ConstraintLayout) inflatedView.findViewById(R.id.TopButtonsBox);
            BottomButtonsBox = (ConstraintLayout) inflatedView.findViewById(R.id.BottomButtonsBox);

            buttonFollowLocationMode = (AppCompatImageView) inflatedView.findViewById(R.id.button_follow_location);
            buttonGpx = (AppCompatImageView) inflatedView.findViewById(R.id.button_gpx);

            buttonPOI = (AppCompatImageView) inflatedView.findViewById(R.id.button_poi);
            buttonGroup = (AppCompatImageView) inflatedView.findViewById(R.id.button_group);
            buttonLayers = (ConstraintLayout) inflatedView.findViewById(R.id.button_map_layers);
            map_updates_count = (AppCompatTextView) inflatedView.findViewById(R.id.map_updates_count);
            settings_button = (AppCompatImageView) inflatedView.findViewById(R.id.settings_button);
            // Replays a marker tap for the first upcoming POI: the index of its marker in its
            // file's waypoint marker list is looked up and passed with the marker to onMarkerTap,
            // as a tap on the map marker would be. Nothing happens when the POI or its marker is
            // missing.
            poi1_icon.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI1() != null && mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI1().getMarker() != null) {
                    mapInstance.getGpxManager().onMarkerTap(mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI1().getGpxFile().getWaypointItemizedMarkers().getItemList().indexOf(mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI1().getMarker()), mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI1().getMarker());
                }
            }, poi1_icon));
            // Same as the first POI icon, for the second upcoming POI.
            poi2_icon.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI2() != null && mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI2().getMarker() != null) {
                    mapInstance.getGpxManager().onMarkerTap(mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI2().getGpxFile().getWaypointItemizedMarkers().getItemList().indexOf(mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI2().getMarker()), mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI2().getMarker());
                }
            }, poi2_icon));
            // Same as the first POI icon, for the third upcoming POI.
            poi3_icon.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                if (mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI3() != null && mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI3().getMarker() != null) {
                    mapInstance.getGpxManager().onMarkerTap(mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI3().getGpxFile().getWaypointItemizedMarkers().getItemList().indexOf(mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI3().getMarker()), mapInstance.getGpxManager().getGpxRTCalculator().getNextPOI3().getMarker());
                }
            }, poi3_icon));
//Set listeners
            zoomIn.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMapControls().zoomIn(), zoomIn));
            zoomOut.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMapControls().zoomOut(), zoomOut));
            buttonFollowLocationMode.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.getMapControls().setNextFollowLocationState(false), buttonFollowLocationMode));
            buttonGpx.setOnClickListener(view -> Animate.buttonPressCallback(() -> toggleGpxBox(), buttonGpx));
            // Centres the POI search on the current fix, or on latitude and longitude 0,0 when no
            // location is known yet.
            buttonPOI.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                GeoPoint center;
                if (mapInstance.location == null) {
                    center = new GeoPoint(0, 0);
                } else {
                    center = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                }
                getPoiSearch().toggle(center);
            }, buttonPOI));
            // The group button is null-checked here and elsewhere, and like the online layer, its
            // action needs a licence.
            if (buttonGroup != null) {
                buttonGroup.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                    if (!mapInstance.getLicensed()) {
                        Toast.makeText(mapInstance.getContext(), "Requires map plugin purchase!", Toast.LENGTH_LONG).show();
                    } else {
                        toggleGroupUI();
                    }
                }, buttonGroup));
            }
            // Opening the layers box clears the updates badge first and resets its text to 0.
            buttonLayers.setOnClickListener(view -> {
                map_updates_count.setVisibility(View.GONE);
                map_updates_count.setText("0");
                Animate.buttonPressCallback(() -> toggleMapLayersBox(), buttonLayers);
            });
            // While the lock also blocks touch, a settings tap only pulses the lock button as a
            // hint. Otherwise the map language is recorded before the settings view loads so
            // closeSettings can detect a change; the settings view is reused until closeSettings
            // drops it.
            settings_button.setOnClickListener(view -> {
                if (locked && mapInstance.getPreferencesManagerMap().getLockDisablesTouch()) {
                    Animate.viewPulse(lockButton);
                } else {
                    Animate.buttonPressCallback(() -> {
                        previousMapLanguage = mapInstance.getPreferencesManagerMap().getMapLanguageMode();
                        if (mapSettingsView == null) {
                            mapSettingsView = new MapSettingsView(mapInstance, this);
                        }
                        mapSettingsView.loadView();
                    }, settings_button);
                }
            });
            sosAlertDialog = (ConstraintLayout) inflatedView.findViewById(R.id.sosAlertDialog);
            cancel = (ConstraintLayout) inflatedView.findViewById(R.id.cancel);
            navigate_to_sos = (ConstraintLayout) inflatedView.findViewById(R.id.navigate_to_sos);
            share_location = (ConstraintLayout) inflatedView.findViewById(R.id.share_location);
            center_map = (ConstraintLayout) inflatedView.findViewById(R.id.center_map);
            // The SOS actions all delegate to MapInstance; this class only shows and hides the
            // panel through showSOSMenu and hideSOSMenu.
            navigate_to_sos.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.navigateToSOS(), navigate_to_sos));
            share_location.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.shareSOS(), share_location));
            center_map.setOnClickListener(view -> Animate.buttonPressCallback(() -> mapInstance.centerMapToSOS(), center_map));
            cancel.setOnClickListener(view -> Animate.buttonPressCallback(() -> {
                mapInstance.finishSOS();
            }, cancel));
        }
        return inflatedView;
    }

//----------------------------------------------------------------------------------------------MAP SETTINGS START

    @Override
    public void closeSettings() {
        // Dropping the settings view lets the auto-lock and auto-unlock checks run again, since
        // both skip while it is set. Label sources are reloaded only when the language mode
        // differs from the one captured when settings opened.
        if (mapSettingsView != null) {
            mapSettingsView = null;
        }
        if (previousMapLanguage != mapInstance.getPreferencesManagerMap().getMapLanguageMode()) {
            mapInstance.getSourceManager().reloadLanguage();
        }
        // Applies the street-name preference at once; when it is enabled the bar is shown even
        // before a new name arrives.
        if (!mapInstance.getPreferencesManagerMap().getShowStreetNAme()) {
            hideStreetName();
        } else {
            if (street_name != null) {
                street_name.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closes the two track-tap dialogs and the GPX box and unregisters this object from both
     * progress sources, so their callbacks stop reaching the views while paused. It must be
     * balanced by onResume, which registers again.
     */
    public void onPause() {

        // The settings view is unloaded but the field keeps it, so until closeSettings runs the
        // auto-lock and auto-unlock checks stay suspended.
        if (mapSettingsView != null) {
            mapSettingsView.unloadView();
        }

        if (trackTapDialog != null) {
            trackTapDialog.closeDialog();
            trackTapDialog = null;
        }

        if (trackTapToAnotherPoint != null) {
            trackTapToAnotherPoint.closeDialog();
            trackTapToAnotherPoint = null;
        }


        if (gpxBox != null) {
            gpxBox.closeBox();
        }


        mapInstance.getGpxManager().getGpxRTCalculator().removeProgressInterface(this);
        mapInstance.getRouteCalculator().getRouteProgress().removeProgressInterface(this);
    }

    /**
     * Both warning bars are hidden first so warnings from before the pause do not linger; the
     * warning callbacks can show them again once this object is registered.
     */
    public void onResume() {
        if (warning_ui != null) {
            warning_ui.setVisibility(View.GONE);
        }
        if (warnings2 != null) {
            warnings2.setVisibility(View.GONE);
        }

        mapInstance.getGpxManager().getGpxRTCalculator().addProgressInterface(this);
        mapInstance.getRouteCalculator().getRouteProgress().addProgressInterface(this);
        mapInstance.getMapControls().resumeFollowLocationStateOnly();

        // If GPX files are still waiting to load and the map is maximized, the shared message bar
        // is reused to show the GPX loading text.
        if (!mapInstance.getGpxManager().getPendingLoadGpx().isEmpty() && isButtonsVisible()) {
            if (poi_loading != null) {
                poi_loading.setText(mapInstance.getContext().getString(R.string.gpx_manager_gpx_loading_message));
                poiSearchMessage.setVisibility(View.VISIBLE);
            }
        }


    }


//----------------------------------------------------------------------------------------------MAP SETTINGS END

    private GpxWaypoint nextWaypoint;

    /**
     * Maps each follow-location mode to its button icon and writes every request to the session
     * log, including calls that arrive before the layout exists.
     */
    public void setFollowLocationButton(MapControls.followLocationState state) {
        if (buttonFollowLocationMode != null) {
            mapInstance.getSessionLogger().logToFile("Map Critical --> Follow Location set " + state.name());
            switch (state) {
                case stopped:
                    buttonFollowLocationMode.setImageResource(R.drawable.ui_map_button_follow_location_inactive);
                    break;
                case follow_north:
                    buttonFollowLocationMode.setImageResource(R.drawable.ui_map_button_follow_location_active);
                    break;
                case follow_travel:
                    buttonFollowLocationMode.setImageResource(R.drawable.ui_map_button_follow_location_active_compass);
                    break;
                case follow_north_track:
                    buttonFollowLocationMode.setImageResource(R.drawable.ui_map_button_follow_north_track);
                    break;
                case follow_north_file:
                    buttonFollowLocationMode.setImageResource(R.drawable.ui_map_button_follow_north_file);
                    break;
                case follow_north_next_way:
                    buttonFollowLocationMode.setImageResource(R.drawable.ui_map_button_follow_north_next);
                    break;
                case follow_north_group_ride:
                    buttonFollowLocationMode.setImageResource(R.drawable.ui_map_button_follow_group);
                    break;
            }
        } else {
            mapInstance.getSessionLogger().logToFile("Map Critical --> Follow Location set button was null !!");
        }
    }

    public void toggleGpxBox() {
        getGpxBox().toggle(0);
    }

    public void toggleMapLayersBox() {
        getMapLayersBox().toggle();
    }


    public void toggleGroupUI() {
        mapInstance.getGroupManager().showRootDialog();
    }


    /**
     * locked is cleared at once on the calling thread, while the view changes are posted to the
     * main thread. The flag, the lock icon and the touch-blocking overlay are reset, and a lock
     * that was on is reported as released through setMapLock.
     */
    public void setMinimizedMapMode() {
        mapInstance.getSessionLogger().logToFile("Map Critical --> Set Minimized Map Mode Called");
        boolean wasLocked = locked;
        locked = false;
        mapInstance.getMainThreadHandler().post(() -> {
            if (map_touch_lock != null) {
                map_touch_lock.setVisibility(View.GONE);
            }
            if (wasLocked) {
                mapInstance.getCallbacksInterface().setMapLock(false, mapInstance.getPreferencesManagerMap().getLockDisablesTouch());
            }
            if (lockButton != null) {
                lockButton.setVisibility(View.INVISIBLE);
                lockButton.setImageResource(R.drawable.ui_map_button_lock_inactive);
            }
            if (online_layer_icon != null) {
                online_layer_icon.setVisibility(View.INVISIBLE);
            }
            // Beyond resetting the lock, the panels, message bars and buttons are hidden here as
            // well, and the street-name bar and nav box go GONE.
            if (left_panel_info_box != null) {
                left_panel_info_box.setVisibility(View.INVISIBLE);
            }
            if (poiSearchMessage != null) {
                poiSearchMessage.setVisibility(View.INVISIBLE);
            }
            if (route_calculating_container != null) {
                route_calculating_container.setVisibility(View.INVISIBLE);
            }
            if (TopButtonsBox != null) {
                TopButtonsBox.setVisibility(View.INVISIBLE);
            }
            if (BottomButtonsBox != null) {
                BottomButtonsBox.setVisibility(View.INVISIBLE);
            }
            if (settings_button != null) {
                settings_button.setVisibility(View.INVISIBLE);
            }
            // An open long-press dialog is closed rather than hidden, so setMaximizedMapMode does
            // not bring it back.
            if (mapLongPressDialog != null) {
                mapLongPressDialog.closeDialog();
            }
            if (left_panel_nav_box != null) {
                left_panel_nav_box.setVisibility(View.GONE);
            }
            if (street_name != null) {
                street_name.setVisibility(View.GONE);
            }

            // The scale bar is touched only after the map is initialised; setMaximizedMapMode uses
            // the same guard.
            if (mapInstance.mapInited) {
                mapInstance.getSourceManager().setScaleBar(false);
            }
        });
    }

    /**
     * Restores buttons and panels on the main thread, but not the lock state, the street-name bar,
     * the message bar or the route-calculating bar; those return when their own show methods run
     * next.
     */
    public void setMaximizedMapMode() {
        mapInstance.getMainThreadHandler().post(() -> {
            if (TopButtonsBox != null) {
                TopButtonsBox.setVisibility(View.VISIBLE);
            }
            if (BottomButtonsBox != null) {
                BottomButtonsBox.setVisibility(View.VISIBLE);
            }
            if (settings_button != null) {
                settings_button.setVisibility(View.VISIBLE);
            }
            if (lockButton != null) {
                lockButton.setVisibility(View.VISIBLE);
            }
            if (online_layer_icon != null) {
                online_layer_icon.setVisibility(View.VISIBLE);
            }
            if (left_panel_nav_box != null) {
                left_panel_nav_box.setVisibility(View.VISIBLE);
            }
            if (left_panel_info_box != null) {
                left_panel_info_box.setVisibility(View.VISIBLE);
            }
            if (mapInstance.mapInited) {
                mapInstance.getSourceManager().setScaleBar(true);
            }
        });
    }

    /**
     * A positive count shows the badge with a press animation, for example 3 shows 3; zero or a
     * negative count hides it.
     */
    public void setUpdatesAvailable(int value) {
        if (buttonLayers != null && map_updates_count != null) {
            if (value > 0) {
                map_updates_count.setText("" + value);
                map_updates_count.setVisibility(View.VISIBLE);
                Animate.buttonPressAnimate(map_updates_count);
            } else {
                map_updates_count.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores the tap when the file or track is null or either reports getState false. While the
     * two-point tool is active the tap becomes its second point; otherwise the single TrackTap
     * dialog, reused across taps, is shown for the point.
     */
    public void TrackTap(GpxFile file, GpxTrack clickedTrack, GeoPoint point) {
        if (file == null || clickedTrack == null) {
            return;
        }
        if (!file.getState() || !clickedTrack.getState()) {
            return;
        }
        if (trackTapToAnotherPoint != null && trackTapToAnotherPoint.isActive()) {
            trackTapToAnotherPoint.addSecondPoint(file, clickedTrack, point);
        } else {
            if (trackTapDialog == null) {
                trackTapDialog = new TrackTap(mapInstance, toAttachDialogs);
            }
            trackTapDialog.showForPoint(file, clickedTrack, point);
        }
    }

    /**
     * A null point is ignored; the two-point dialog is created once and reused for each start
     * point.
     */
    public void TrackTapToAnotherPoint(GpxFile file, GpxTrack clickedTrack, GeoPoint point, int clickedSegmentNumber) {
        if (point == null) {
            return;
        }
        if (trackTapToAnotherPoint == null) {
            trackTapToAnotherPoint = new TrackTapToAnotherPoint(mapInstance, toAttachDialogs);
        }
        trackTapToAnotherPoint.showForPoint(file, clickedTrack, point, clickedSegmentNumber);
    }

    /**
     * Declines marker taps while either track dialog is active by returning false, so this
     * listener does not handle them; otherwise forwards the tap to the GPX manager and reports it
     * handled.
     */
    @Override
    public boolean onItemSingleTapUp(int i, MarkerInterface markerInterface) {
        if (trackTapToAnotherPoint != null && trackTapToAnotherPoint.isActive()) {
            return false;
        }
        if (trackTapDialog != null && trackTapDialog.isActive()) {
            return false;
        }
        mapInstance.getGpxManager().onMarkerTap(i, markerInterface);
        return true;
    }


    /**
     * Long presses on markers are never handled by this listener.
     */
    @Override
    public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
        return false;
    }


    /**
     * Pulses the layers button repeatedly and clicks it when the animation ends, which also clears
     * the updates badge, while a toast tells the user why the layers box opens.
     */
    public void callForMapLayers() {
        Animate.animationEnd layers = () -> buttonLayers.callOnClick();
        Animate.viewPulseRepeat(buttonLayers, layers);
        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_first_run_download_maps_starting_layers), Toast.LENGTH_LONG).show();
    }

    /**
     * Closes any previous long-press dialog and always builds a fresh one for the new point, so
     * the field holds just one.
     */
    public void showLongPressScreen(GeoPoint point) {

        if (mapLongPressDialog != null) {
            mapLongPressDialog.closeDialog();
        }

        mapLongPressDialog = new MapLongPress(mapInstance, getDialogsView());
        mapLongPressDialog.show(point);
    }

    public boolean isLongPressVisible() {
        if (mapLongPressDialog != null) {
            return mapLongPressDialog.isVisible();
        }
        return false;
    }

    /**
     * The GPX loading and POI busy messages share one bar and one text view, so the last call
     * decides the text; both are skipped while minimized.
     */
    public void showLoadingGPXMessage() {
        if (poiSearchMessage != null && isButtonsVisible()) {
            poi_loading.setText(mapInstance.getContext().getString(R.string.gpx_manager_gpx_loading_message));
            poiSearchMessage.setVisibility(View.VISIBLE);
        }
    }

    public void showPOISearchMessage() {
        if (poiSearchMessage != null && isButtonsVisible()) {
            poi_loading.setText(mapInstance.getContext().getString(R.string.gpx_manager_poi_busy_message));
            poiSearchMessage.setVisibility(View.VISIBLE);
            if (gpxBox != null && gpxBox.getGpxBoxRoot() != null) {
                gpxBox.getGpxBoxRoot().showBusyMessage();
            }
        }
    }

    /**
     * Acts only when the bar is visible, and then also tells the GPX box root to drop its
     * reloading indicator.
     */
    public void hidePOISearchMessage() {
        if (poiSearchMessage != null && poiSearchMessage.getVisibility() == View.VISIBLE) {
            poiSearchMessage.setVisibility(View.GONE);
            if (gpxBox != null && gpxBox.getGpxBoxRoot() != null) {
                gpxBox.getGpxBoxRoot().hideReloading();
            }
        }
    }


    /**
     * Phase 2 shows the analysing text and phase 1 the loading text; any other value, such as 0,
     * shows the calculating text. The text is updated even when minimized, but the bar is made
     * visible only while the lock button is visible.
     */
    public void showCalculatingRoute(int phase) {
        if (route_calculating_container != null) {
            if (phase == 2) {
                route_calculating_loading.setText(mapInstance.getContext().getString(R.string.map_route_analyzing_message));
            } else if (phase == 1) {
                route_calculating_loading.setText(mapInstance.getContext().getString(R.string.map_route_loading_message));
            } else {
                route_calculating_loading.setText(mapInstance.getContext().getString(R.string.map_route_calculating_message));
            }

            if (lockButton != null && lockButton.getVisibility() == View.VISIBLE) {
                route_calculating_container.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideCalculatingRoute() {
        if (route_calculating_container != null && route_calculating_container.getVisibility() == View.VISIBLE) {
            route_calculating_container.setVisibility(View.GONE);
        }
    }

    /**
     * Closest track point used for the line to the track; it keeps its last value after the line
     * is turned off.
     */
    public CalculationFileTrackPoint pointToTrack;

    /**
     * The line is enabled only when the preference allows it and a track point is given; in every
     * other case the flag is cleared. The incoming point is copied field by field into a new
     * CalculationFileTrackPoint instead of keeping the caller's object.
     */
    @Override
    public void showLineToTrack(boolean state, CalculationFileTrackPoint track) {
        if (mapInstance.getPreferencesManagerMap().getShowLineToTrack()) {
            showLineToTrack = state;
            if (track != null) {
                pointToTrack = new CalculationFileTrackPoint(track.getClosestGpxFile(), track.getClosestGpxTrack(), track.getClosestGpxRoute(), track.getClosestGeoPoint(), track.getDistanceToYourLocation(), track.getClosestPointIndex(), track.getIsGoingBackWards());
            } else {
                showLineToTrack = false;
            }
        } else {
            showLineToTrack = false;
        }
    }

    /**
     * Flashes the screen when that warning style is enabled, then shows the return-to-line text
     * and icon only while maximized. When minimized the bar is hidden unless an instruction still
     * uses it. Clearing the state hides the bar only when neither the wrong-direction warning nor
     * an instruction remains.
     */
    @Override
    public void showAwayFromTrack(boolean state) {
        awayFromTrackState = state;
        if (state) {
            if (mapInstance.getPreferencesManagerMap().getShowScreenFlashWarning()) {
                mapInstance.getCallbacksInterface().showWarning();
            }
            if (warning_ui != null) {
                if (lockButton.getVisibility() == View.VISIBLE) {
                    warning_ui.setVisibility(View.VISIBLE);
                    warning_text.setText(mapInstance.getContext().getString(R.string.gpx_warning_correct_direction));
                    warning_icon.setImageResource(R.drawable.map_warning_return_to_line);
                } else {
                    if (!instructionVisible) {
                        warning_ui.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (warning_ui != null) {
                if (!wrongDirectionState && !instructionVisible) {
                    warning_ui.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Mirrors showAwayFromTrack with the turn-around text and icon; clearing hides the bar only
     * when no away-from-track warning or instruction remains.
     */
    @Override
    public void showWrongDirection(boolean state) {
        wrongDirectionState = state;
        if (state) {
            if (mapInstance.getPreferencesManagerMap().getShowScreenFlashWarning()) {
                mapInstance.getCallbacksInterface().showWarning();
            }
            if (warning_ui != null) {
                if (lockButton.getVisibility() == View.VISIBLE) {
                    warning_ui.setVisibility(View.VISIBLE);
                    warning_text.setText(mapInstance.getContext().getString(R.string.gpx_warning_turn_around));
                    warning_icon.setImageResource(R.drawable.map_warning_turn_around);
                } else {
                    if (!instructionVisible) {
                        warning_ui.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (warning_ui != null) {
                if (!awayFromTrackState && !instructionVisible) {
                    warning_ui.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * instructionVisible is recorded before anything else so the two warning methods know an
     * instruction still uses the bar. The bar itself is updated only when no away or
     * wrong-direction warning is active and the map is maximized, so those warnings take
     * precedence over instructions.
     */
    @Override
    public void nextInstruction(boolean hasNext, GPXInstruction instruction) {
        instructionVisible = hasNext;
        if (!awayFromTrackState) {
            if (!wrongDirectionState) {
                if (warning_ui != null) {
                    if (lockButton.getVisibility() == View.VISIBLE) {
                        if (!hasNext) {
                            warning_ui.setVisibility(View.GONE);
                            if (warnings2 != null) {
                                warnings2.setVisibility(View.GONE);
                            }
                        } else {
                            warning_icon.setImageResource(instruction.getIcon());
                            // Under 180 the screen flashes if instruction flashing is enabled;
                            // under 65 the text becomes the localised now with an exclamation
                            // mark, otherwise the formatted distance. For example 120 flashes and
                            // shows the distance, and 40 flashes and shows now!.
                            if (instruction.getDistance() < 180.0 && mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash()) {
                                mapInstance.getCallbacksInterface().showWarning();
                            }
                            if (instruction.getDistance() < 65) {
                                warning_text.setText(mapInstance.getContext().getString(R.string.map_route_planner_instruction_now) + "!");
                            } else {
                                warning_text.setText(Conversions.distanceFromMetersToString((float) instruction.getDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
                            }
                            // The background is set again on every instruction so the bar always
                            // has the widget background when shown.
                            warning_ui.setBackgroundResource(R.drawable.map_widget_background);
                            warning_ui.setVisibility(View.VISIBLE);
                            if (warnings2 != null) {
                                // The second instruction is shown only when its distance is
                                // non-zero, labelled with the gap from the first; for example 300
                                // and 120 show a plus sign and the formatted 180.
                                if (instruction.getDistance2() != 0) {
                                    warning_icon2.setImageResource(instruction.getIcon2());
                                    warnings2.setVisibility(View.VISIBLE);
                                    warning_text2.setText("+" + Conversions.distanceFromMetersToString(((float) instruction.getDistance2() - (float) instruction.getDistance()), mapInstance.getPreferencesManagerMap().getUseMiles(), true));
                                } else {
                                    warnings2.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Off track hides the stats content at once. On track, and only while maximized, the content
     * follows the map_track_progress preference, defaulting to true; with progress shown and
     * auto-load POIs on, the POI panel appears when at least one auto-load POI type is enabled,
     * and otherwise it is hidden.
     */
    @Override
    public void setOnTrack(boolean state) {

        if (left_panel_content != null) {
            if (state) {
                if (isButtonsVisible()) {
                    if (mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("map_track_progress", true)) {
                        left_panel_content.setVisibility(View.VISIBLE);
                    } else {
                        left_panel_content.setVisibility(View.INVISIBLE);
                    }
                    if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack()) {
                        if (mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("map_track_progress", true)) {
                            if (getPoiCount() > 0) {
                                showPoiPanel();
                            } else {
                                hidePoiPanel();
                            }
                        } else {
                            hidePoiPanel();
                        }
                    } else {
                        hidePoiPanel();
                    }
                }
            } else {
                left_panel_content.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reflows the left panel for whether a next waypoint exists. With a waypoint and enabled
     * auto-load POIs, the alternate stats panel replaces the main one and a POI panel left in
     * bottom style returns to centre style. Without POIs, fixed weights share the space between
     * stats and waypoint: vertical weights on the info box in landscape, horizontal weights with
     * the POI panel at 0 in portrait.
     */
    @Override
    public void setNextWaypointPresent(boolean state) {
        if (next_waypoint_info_left_panel != null) {
            if (state) {
                next_waypoint_info_left_panel.setVisibility(View.VISIBLE);
                if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack() && getPoiCount() > 0) {
                    if (track_stats_left_panel2 != null) {
                        track_stats_left_panel.setVisibility(View.INVISIBLE);
                        track_stats_left_panel2.setVisibility(View.VISIBLE);
                    }
                    if (next_poi_info_left_panel != null) {
                        if (waypointWasInvisible) {
                            waypointWasInvisible = false;
                            next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_center_regular);
                            // Resetting to 4 forces the next showPoiPanel to redo the weights for
                            // the POI panel's restored centre position.
                            currentPoiCount = 4;
                        }
                    }
                } else {
                    if (track_stats_left_panel2 != null) {
                        track_stats_left_panel.setVisibility(View.VISIBLE);
                        track_stats_left_panel2.setVisibility(View.INVISIBLE);
                    }
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                        ConstraintSet cs = new ConstraintSet();
                        cs.clone(left_panel_info_box);

                        cs.setVerticalWeight(R.id.left_panel_space_top, 25);
                        cs.setVerticalWeight(R.id.left_panel_space_down, 35);

                        next_waypoint_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom);
                        track_stats_left_panel.setBackgroundResource(R.drawable.map_left_panel_top_back);
                        cs.setVerticalWeight(R.id.left_panel_content, 45);

                        cs.applyTo(left_panel_info_box);
                    } else {

                        if (track_stats_left_panel != null) {
                            track_stats_left_panel.setBackgroundResource(R.drawable.map_left_panel_portrait);
                            ConstraintSet cs = new ConstraintSet();
                            cs.clone(left_panel_content);

                            cs.setHorizontalWeight(R.id.track_stats_left_panel, 35);
                            cs.setHorizontalWeight(R.id.next_poi_info_left_panel, 0);
                            cs.setHorizontalWeight(R.id.next_waypoint_info_left_panel, 30);

                            cs.applyTo(left_panel_content);
                        }
                    }
                }


            } else {
                // Without a waypoint, if any POI type is enabled the stats and POI panels take the
                // two-panel backgrounds, and two or more types swap in the alternate stats panel.
                // With none, the stats panel takes the full width at weight 100, and
                // currentPoiCount becomes 0 so a later showPoiPanel lays out afresh.
                next_waypoint_info_left_panel.setVisibility(View.GONE);
                if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack() && getPoiCount() != 0) {
                    if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        track_stats_left_panel.setBackgroundResource(R.drawable.map_left_panel_portrait);
                        next_poi_info_left_panel.setBackgroundResource(R.drawable.map_right_panel_portrait);
                    } else {
                        track_stats_left_panel.setBackgroundResource(R.drawable.map_left_panel_top_back);
                        next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom);
                        waypointWasInvisible = true;
                    }
                    if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack() && getPoiCount() >= 2) {
                        if (track_stats_left_panel2 != null) {
                            track_stats_left_panel.setVisibility(View.INVISIBLE);
                            track_stats_left_panel2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (track_stats_left_panel2 != null) {
                            track_stats_left_panel.setVisibility(View.VISIBLE);
                            track_stats_left_panel2.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if (track_stats_left_panel != null) {
                        track_stats_left_panel.setBackgroundResource(R.drawable.map_left_panel_portrait_single);
                        ConstraintSet cs = new ConstraintSet();
                        cs.clone(left_panel_content);

                        cs.setHorizontalWeight(R.id.track_stats_left_panel, 100);
                        cs.setHorizontalWeight(R.id.next_poi_info_left_panel, 0);
                        cs.setHorizontalWeight(R.id.next_waypoint_info_left_panel, 0);

                        cs.applyTo(left_panel_content);

                        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                            ConstraintSet cs2 = new ConstraintSet();
                            cs2.clone(left_panel_info_box);

                            cs2.setVerticalWeight(R.id.left_panel_space_top, 40);
                            cs2.setVerticalWeight(R.id.left_panel_space_down, 85);

                            next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom);
                            waypointWasInvisible = true;
                            cs2.setVerticalWeight(R.id.left_panel_content, 42);

                            cs2.applyTo(left_panel_info_box);
                        }
                        if (track_stats_left_panel2 != null) {
                            track_stats_left_panel.setVisibility(View.VISIBLE);
                            track_stats_left_panel2.setVisibility(View.INVISIBLE);
                        }
                        currentPoiCount = 0;
                    }
                }
            }
        }
    }

    private void hidePoiPanel() {
        currentPoiCount = 4;
        next_poi_info_left_panel.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the weights only when the enabled POI count differs from the last layout. In
     * landscape, each count from 1 to 3 sets the outer spacing, chosen by whether the waypoint
     * panel is visible, and the weights of the stats, POI and waypoint rows. A hidden waypoint
     * gives the POI panel the bottom style and sets waypointWasInvisible. Counts outside 1 to 3
     * change no weights but are still cached.
     */
    private void showPoiPanel() {
        next_poi_info_left_panel.setVisibility(View.VISIBLE);
        int currentTotal = getPoiCount();

        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            if (currentPoiCount != currentTotal) {
                if (currentTotal == 3) {

                    ConstraintSet cs = new ConstraintSet();
                    cs.clone(left_panel_info_box);
                    if (next_waypoint_info_left_panel.getVisibility() == View.VISIBLE) {
                        next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_center_regular);
                        waypointWasInvisible = false;
                        cs.setVerticalWeight(R.id.left_panel_space_top, 21);
                        cs.setVerticalWeight(R.id.left_panel_space_down, 10);
                    } else {
                        cs.setVerticalWeight(R.id.left_panel_space_top, 30);
                        cs.setVerticalWeight(R.id.left_panel_space_down, 40);
                        next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom);
                        waypointWasInvisible = true;
                    }
                    // The content weight drops from 81 for three POIs to 71 for two and 65 for
                    // one, and the extra POI rows are hidden to match.
                    cs.setVerticalWeight(R.id.left_panel_content, 81);
                    cs.applyTo(left_panel_info_box);
                    ConstraintSet cs2 = new ConstraintSet();
                    cs2.clone(left_panel_content);


                    cs2.setVerticalWeight(R.id.track_stats_left_panel, 20);
                    cs2.setVerticalWeight(R.id.next_poi_info_left_panel, 28);
                    cs2.setVerticalWeight(R.id.next_waypoint_info_left_panel, 18);

                    cs2.applyTo(left_panel_content);
                    poi_info_2.setVisibility(View.VISIBLE);
                    poi_info_3.setVisibility(View.VISIBLE);
                    next_waypoint_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom);
                } else if (currentTotal == 2) {

                    ConstraintSet cs = new ConstraintSet();
                    cs.clone(left_panel_info_box);
                    if (next_waypoint_info_left_panel.getVisibility() == View.VISIBLE) {
                        next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_center_regular);
                        waypointWasInvisible = false;
                        cs.setVerticalWeight(R.id.left_panel_space_top, 21);
                        cs.setVerticalWeight(R.id.left_panel_space_down, 18);
                    } else {
                        cs.setVerticalWeight(R.id.left_panel_space_top, 35);
                        cs.setVerticalWeight(R.id.left_panel_space_down, 50);
                        next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom);
                        waypointWasInvisible = true;
                    }
                    cs.setVerticalWeight(R.id.left_panel_content, 71);
                    cs.applyTo(left_panel_info_box);
                    ConstraintSet cs2 = new ConstraintSet();
                    cs2.clone(left_panel_content);
                    cs2.setVerticalWeight(R.id.track_stats_left_panel, 24);
                    cs2.setVerticalWeight(R.id.next_poi_info_left_panel, 22);
                    cs2.setVerticalWeight(R.id.next_waypoint_info_left_panel, 20);

                    cs2.applyTo(left_panel_content);
                    poi_info_3.setVisibility(View.GONE);
                    poi_info_2.setVisibility(View.VISIBLE);
                    next_waypoint_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom);
                } else if (currentTotal == 1) {
                    ConstraintSet cs = new ConstraintSet();
                    cs.clone(left_panel_info_box);
                    if (next_waypoint_info_left_panel.getVisibility() == View.VISIBLE) {
                        next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_center_regular);
                        waypointWasInvisible = false;
                        cs.setVerticalWeight(R.id.left_panel_space_top, 21);
                        cs.setVerticalWeight(R.id.left_panel_space_down, 20);
                    } else {
                        cs.setVerticalWeight(R.id.left_panel_space_top, 40);
                        cs.setVerticalWeight(R.id.left_panel_space_down, 60);
                        next_poi_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom);
                        waypointWasInvisible = true;
                    }
                    cs.setVerticalWeight(R.id.left_panel_content, 65);
                    cs.applyTo(left_panel_info_box);
                    // With one POI the waypoint panel gets an alternate bottom background instead
                    // of the plain bottom one used for two and three.
                    next_waypoint_info_left_panel.setBackgroundResource(R.drawable.map_left_panel_bottom_waypoint_alt);
                    ConstraintSet cs2 = new ConstraintSet();
                    cs2.clone(left_panel_content);
                    cs2.setVerticalWeight(R.id.track_stats_left_panel, 26);
                    cs2.setVerticalWeight(R.id.next_poi_info_left_panel, 21);
                    cs2.setVerticalWeight(R.id.next_waypoint_info_left_panel, 25);

                    cs2.applyTo(left_panel_content);
                    poi_info_3.setVisibility(View.GONE);
                    poi_info_2.setVisibility(View.GONE);
                }
                currentPoiCount = currentTotal;
            }
        } else {
            // Portrait places the three panels side by side with horizontal weights and shows at
            // most two POI rows: three POIs get the same 35, 46 and 30 split as two, with the
            // third row hidden.
            if (currentPoiCount != currentTotal) {

                if (currentTotal == 2 || currentTotal == 3) {
                    ConstraintSet cs = new ConstraintSet();
                    cs.clone(left_panel_content);

                    cs.setHorizontalWeight(R.id.track_stats_left_panel, 35);
                    cs.setHorizontalWeight(R.id.next_poi_info_left_panel, 46);
                    cs.setHorizontalWeight(R.id.next_waypoint_info_left_panel, 30);

                    cs.applyTo(left_panel_content);

                    poi_info_3.setVisibility(View.GONE);
                    poi_info_2.setVisibility(View.VISIBLE);
                } else if (currentTotal == 1) {

                    ConstraintSet cs = new ConstraintSet();
                    cs.clone(left_panel_content);

                    cs.setHorizontalWeight(R.id.track_stats_left_panel, 36);
                    cs.setHorizontalWeight(R.id.next_poi_info_left_panel, 28);
                    cs.setHorizontalWeight(R.id.next_waypoint_info_left_panel, 32);
                    cs.applyTo(left_panel_content);

                    poi_info_3.setVisibility(View.GONE);
                    poi_info_2.setVisibility(View.GONE);
                }
                currentPoiCount = currentTotal;
            }
        }
    }


    /**
     * Counts the auto-load POI types whose state is on. The list comes through getPoiSearch, which
     * creates the POI search if needed; once MapInstance.DESTROYED is set the loop still runs but
     * counts nothing, so the result is 0.
     */
    private int getPoiCount() {
        int count = 0;
        for (POIsTypes tag : mapInstance.getUiManager().getPoiSearch().getAutoLoadPOIs()) {
            if (!MapInstance.DESTROYED) {
                if (tag.getState()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Writes the same title, distance and time to both stats panels so whichever one is visible
     * shows current data; timeForArrival goes into the label views.
     */
    @Override
    public void setTrackProgress(String title, int percentage, String distance, String timeForArrival) {
        if (current_track_title != null) {
            current_track_title.setText(title);
            if (current_track_title2 != null) {
                current_track_title2.setText(title);
            }
        }
        if (current_track_progress != null) {
            current_track_progress.setProgress(percentage);

        }
        if (distance_missing_value != null) {
            distance_missing_value.setText(distance);
            if (distance_missing_value2 != null) {
                distance_missing_value2.setText(distance);
            }

        }
        if (distance_missing_label != null) {
            distance_missing_label.setText(timeForArrival);
            if (distance_missing_label2 != null) {
                distance_missing_label2.setText(timeForArrival);
            }
        }
    }

    /**
     * Formats the first POI's distances with Mi or Km from the miles preference. Portrait uses two
     * text views; landscape folds both values into one HTML string, coloured by whether the theme
     * id is 0, and hides the second view. A null distance shows dashes, and a null second distance
     * shows a dash in its place only. For example 2.3 and 5.1 in portrait show 2.3 Km and 5.1 Km.
     */
    @Override
    public void setNextPOI1(String distance, String distance2, Drawable icon) {
        String units;
        if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
            units = " Mi";
        } else {
            units = " Km";
        }
        if (poi1_distance != null) {

            if (distance == null) {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    String toShow;
                    if (mapInstance.getAppGlobalThemeId() == 0) {
                        toShow = "<font color=#ffffff> - </font>" + "  <font color=#cecece><small>: " + "-" + " </small></font>";
                    } else {
                        toShow = "<font color=#000000> - </font>  <font color=#515151><small>:  " + "-" + " </small></font>";
                    }
                    poi1_distance2.setVisibility(View.GONE);
                    poi1_distance.setText(Html.fromHtml(toShow));
                } else {
                    poi1_distance.setText("-");
                    poi1_distance2.setText("-");
                    poi1_distance2.setVisibility(View.VISIBLE);
                }
            } else {
                if (distance2 != null) {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        String toShow;
                        if (mapInstance.getAppGlobalThemeId() == 0) {
                            toShow = "<font color=#ffffff>" + distance + " " + units + " </font>" + "  <font color=#cecece><small>: " + distance2 + " " + units + "</small></font>";
                        } else {
                            toShow = "<font color=#000000>" + distance + " " + units + " </font>  <font color=#515151><small>: " + distance2 + " " + units + "</small></font>";
                        }
                        poi1_distance2.setVisibility(View.GONE);
                        poi1_distance.setText(Html.fromHtml(toShow));
                    } else {
                        poi1_distance.setText(distance + units);
                        poi1_distance2.setText(distance2 + units);
                        poi1_distance2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        String toShow;
                        if (mapInstance.getAppGlobalThemeId() == 0) {
                            toShow = "<font color=#ffffff>" + distance + " " + units + " </font>" + "  <font color=#cecece><small>: " + " -  " + "</small></font>";
                        } else {
                            toShow = "<font color=#000000>" + distance + " " + units + " </font>  <font color=#515151><small>:  " + "-  " + "</small></font>";
                        }
                        poi1_distance2.setVisibility(View.GONE);
                        poi1_distance.setText(Html.fromHtml(toShow));
                    } else {
                        poi1_distance.setText(distance + units);
                        poi1_distance2.setText(" - ");
                        poi1_distance2.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (poi1_icon != null) {
            poi1_icon.setImageDrawable(icon);
        }
        // Sets all three POI distance views to the smallest current text size among them, so the
        // rows stay uniform after any one of them is refreshed.
        if (poi1_distance != null) {
            float size1 = poi1_distance.getTextSize();
            float size2 = poi2_distance.getTextSize();
            float size3 = poi3_distance.getTextSize();
            float min = Math.min(Math.min(size1, size2), size3);
            poi3_distance.setTextSize(min);
            poi2_distance.setTextSize(min);
            poi1_distance.setTextSize(min);
        }
    }

    /**
     * Same formatting as setNextPOI1 for the second POI row, including the shared text-size step
     * at the end.
     */
    @Override
    public void setNextPOI2(String distance, String distance2, Drawable icon) {
        String units;
        if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
            units = " Mi";
        } else {
            units = " Km";
        }
        if (poi2_distance != null) {
            if (distance == null) {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    String toShow;
                    if (mapInstance.getAppGlobalThemeId() == 0) {
                        toShow = "<font color=#ffffff> - </font>" + "  <font color=#cecece><small>: " + "-" + " </small></font>";
                    } else {
                        toShow = "<font color=#000000> - </font>  <font color=#515151><small>:  " + "-" + " </small></font>";
                    }
                    poi2_distance2.setVisibility(View.GONE);
                    poi2_distance.setText(Html.fromHtml(toShow));
                } else {


                    poi2_distance.setText("-");
                    poi2_distance2.setText("-");
                    poi2_distance2.setVisibility(View.VISIBLE);

                }
            } else {

                if (distance2 != null) {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        String toShow;
                        if (mapInstance.getAppGlobalThemeId() == 0) {
                            toShow = "<font color=#ffffff>" + distance + " " + units + " </font>" + "  <font color=#cecece><small>: " + distance2 + " " + units + "</small></font>";
                        } else {
                            toShow = "<font color=#000000>" + distance + " " + units + " </font>  <font color=#515151><small>: " + distance2 + " " + units + "</small></font>";
                        }
                        poi2_distance2.setVisibility(View.GONE);
                        poi2_distance.setText(Html.fromHtml(toShow));
                    } else {
                        poi2_distance.setText(distance + units);
                        poi2_distance2.setText(distance2 + units);
                        poi2_distance2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        String toShow;
                        if (mapInstance.getAppGlobalThemeId() == 0) {
                            toShow = "<font color=#ffffff>" + distance + " " + units + " </font>" + "  <font color=#cecece><small>: " + " -  " + "</small></font>";
                        } else {
                            toShow = "<font color=#000000>" + distance + " " + units + " </font>  <font color=#515151><small>:  " + "-  " + "</small></font>";
                        }
                        poi2_distance2.setVisibility(View.GONE);
                        poi2_distance.setText(Html.fromHtml(toShow));
                    } else {
                        poi2_distance.setText(distance + units);
                        poi2_distance2.setText(" - ");
                        poi2_distance2.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (poi2_icon != null) {
            poi2_icon.setImageDrawable(icon);
        }
        if (poi2_distance != null) {
            float size1 = poi1_distance.getTextSize();
            float size2 = poi2_distance.getTextSize();
            float size3 = poi3_distance.getTextSize();
            float min = Math.min(Math.min(size1, size2), size3);
            poi3_distance.setTextSize(min);
            poi2_distance.setTextSize(min);
            poi1_distance.setTextSize(min);
        }
    }

    /**
     * Same formatting as setNextPOI1 for the third POI row, including the shared text-size step at
     * the end.
     */
    @Override
    public void setNextPOI3(String distance, String distance2, Drawable icon) {
        String units;
        if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
            units = " Mi";
        } else {
            units = " Km";
        }
        if (poi3_distance != null) {
            if (distance == null) {

                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    String toShow;
                    if (mapInstance.getAppGlobalThemeId() == 0) {
                        toShow = "<font color=#ffffff> - </font>" + "  <font color=#cecece><small>: " + "-" + " </small></font>";
                    } else {
                        toShow = "<font color=#000000> - </font>  <font color=#515151><small>:  " + "-" + " </small></font>";
                    }
                    poi3_distance2.setVisibility(View.GONE);
                    poi3_distance.setText(Html.fromHtml(toShow));
                } else {
                    poi3_distance.setText("-");
                    poi3_distance2.setText("-");
                    poi3_distance2.setVisibility(View.VISIBLE);
                }
            } else {
                if (distance2 != null) {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        String toShow;
                        if (mapInstance.getAppGlobalThemeId() == 0) {
                            toShow = "<font color=#ffffff>" + distance + " " + units + " </font>" + "  <font color=#cecece><small>: " + distance2 + " " + units + "</small></font>";
                        } else {
                            toShow = "<font color=#000000>" + distance + " " + units + " </font>  <font color=#515151><small>: " + distance2 + " " + units + "</small></font>";
                        }
                        poi3_distance2.setVisibility(View.GONE);
                        poi3_distance.setText(Html.fromHtml(toShow));
                    } else {
                        poi3_distance.setText(distance + units);
                        poi3_distance2.setText(distance2 + units);
                        poi3_distance2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        String toShow;
                        if (mapInstance.getAppGlobalThemeId() == 0) {
                            toShow = "<font color=#ffffff>" + distance + " " + units + " </font>" + "  <font color=#cecece><small>: " + " -  " + "</small></font>";
                        } else {
                            toShow = "<font color=#000000>" + distance + " " + units + " </font>  <font color=#515151><small>:  " + "-  " + "</small></font>";
                        }
                        poi3_distance2.setVisibility(View.GONE);

                        poi3_distance.setText(Html.fromHtml(toShow));
                    } else {
                        poi3_distance.setText(distance + units);
                        poi3_distance2.setText(" - ");
                        poi3_distance2.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (poi3_icon != null) {
            poi3_icon.setImageDrawable(icon);
        }
        if (poi3_distance != null) {
            float size1 = poi1_distance.getTextSize();
            float size2 = poi2_distance.getTextSize();
            float size3 = poi3_distance.getTextSize();
            float min = Math.min(Math.min(size1, size2), size3);
            poi3_distance.setTextSize(min);
            poi2_distance.setTextSize(min);
            poi1_distance.setTextSize(min);
        }

    }

    /**
     * Ignored once the map is destroyed. Stores the waypoint for the panel's click handler and
     * rotates the heading arrow by the bearing minus 360, which is the same visual angle, so 90
     * becomes -270. The title and distance are written only after layout has measured their views,
     * and null or empty values leave the old text.
     */
    @Override
    public void nextWaypoint(GpxWaypoint gpxWaypoint, String distance, double idealTrueBearing) {
        if (!MapInstance.DESTROYED) {
            nextWaypoint = gpxWaypoint;
            if (next_waypoint_heading != null) {
                float toRotate = (float) idealTrueBearing;
                next_waypoint_heading.setRotation(toRotate - 360);
                prev_image_rotation = toRotate;
            }
            if (next_waypoint_icon != null && gpxWaypoint != null) {
                next_waypoint_icon.setImageResource(GpxUtils.ReturnDrawableWaypointUser(gpxWaypoint.getIcon()));
            }
            if (next_waypoint_title != null && gpxWaypoint != null && gpxWaypoint.getTitle() != null && !gpxWaypoint.getTitle().isEmpty()) {
                if (next_waypoint_title.getMeasuredWidth() != 0) {
                    next_waypoint_title.setText(gpxWaypoint.getTitle());
                }
            }
            if (next_waypoint_distance != null && distance != null && !distance.isEmpty()) {
                if (next_waypoint_distance.getMeasuredWidth() != 0) {
                    next_waypoint_distance.setText(distance);
                }
            }
        }
    }

    /**
     * This and the other navigation callbacks also make the nav content visible, so the panel
     * appears as soon as any value arrives.
     */
    @Override
    public void distanceToEnd(String distance) {
        if (!MapInstance.DESTROYED) {
            if (current_track_nav_distance_remain != null) {
                left_panel_nav_content.setVisibility(View.VISIBLE);
                current_track_nav_distance_remain.setText(distance);
            }
        }
    }

    @Override
    public void timeToEnd(String time) {
        if (time_missing_nav_value != null) {
            left_panel_nav_content.setVisibility(View.VISIBLE);
            time_missing_nav_value.setText(time);
        }
    }


    @Override
    public void trackProgress(int progress) {
        if (!MapInstance.DESTROYED) {
            if (current_track_nav_progress != null) {
                left_panel_nav_content.setVisibility(View.VISIBLE);
                current_track_nav_progress.setProgress(progress);
            }
        }
    }

    /**
     * Route-navigation overload, separate from the GPX instruction callback. The instruction
     * text's line height is set to half the view's current height. ideal_distance values 1, 2 and
     * 3 select the red, green and regular backgrounds for the next panel; any other value keeps
     * the previous one.
     */
    @Override
    public void nextInstruction(Drawable drawable, String title, String distance, int progress, int ideal_distance) {
        if (!MapInstance.DESTROYED) {
            if (nav_next_indication_text != null) {
                left_panel_nav_content.setVisibility(View.VISIBLE);
                nav_next_indication_text.setText(title);
                nav_next_indication_text.setLineHeight(nav_next_indication_text.getHeight() / 2);
            }
            if (nav_next_indication_distance != null) {
                nav_next_indication_distance.setText(distance);
            }
            if (nav_next_indication_icon != null) {
                nav_next_indication_icon.setImageDrawable(drawable);
            }
            if (nav_next_indication_progress != null) {
                nav_next_indication_progress.setProgress(progress);
            }

            if (next_poi_info_left_nav_panel != null) {
                if (ideal_distance == 1) {
                    next_poi_info_left_nav_panel.setBackgroundResource(R.drawable.map_left_panel_center_red);
                } else if (ideal_distance == 2) {
                    next_poi_info_left_nav_panel.setBackgroundResource(R.drawable.map_left_panel_center_green);
                } else if (ideal_distance == 3) {
                    next_poi_info_left_nav_panel.setBackgroundResource(R.drawable.map_left_panel_center_regular);
                }
            }
        }
    }


    /**
     * Shows or hides the navigation content; with no waypoints the nav waypoint panel goes
     * INVISIBLE so it still keeps its space.
     */
    @Override
    public void setNavVisibility(boolean state, boolean hasWaypoints) {
        if (left_panel_nav_content != null) {
            if (state) {
                left_panel_nav_content.setVisibility(View.VISIBLE);
                if (!hasWaypoints) {
                    if (nav_options_button != null) {
                        next_waypoint_info_left_nav_panel.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (nav_options_button != null) {
                        next_waypoint_info_left_nav_panel.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                left_panel_nav_content.setVisibility(View.INVISIBLE);
            }
        }
    }



    /**
     * Replaces any open options dialog with a three-button one. The callback compares the chosen
     * label with the localised strings: Finish ends navigation, the share label exports the route
     * as GPX, and Cancel matches neither, so it only closes the dialog.
     */
    public void NavOptions() {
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

    public void setCrosshairVisibility(boolean state) {
        if (map_pan_crosshair != null) {
            if (state) {

                map_pan_crosshair.setVisibility(View.VISIBLE);
            } else {
                map_pan_crosshair.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Auto-unlock, counted on each call while the map is not paused, is maximized, settings are
     * closed, the preference is on and the map is locked. The call that finds the counter at 20,
     * the 21st counted one, resets it and posts toggleMapLock to the main thread. The counter is
     * reset only there.
     */
    public void setStopped() {
        if (lockButton != null && !mapInstance.isPaused()) {
            if (lockButton.getVisibility() == View.VISIBLE && mapSettingsView == null && mapInstance.getPreferencesManagerMap().getAutoUnlockOnStop()) {
                if (locked) {
                    if (unlockCounts < 20) {
                        unlockCounts++;
                    } else {
                        unlockCounts = 0;
                        mapInstance.getMainThreadHandler().post(() -> {
                            toggleMapLock();
                        });
                    }
                }
            }
        }
    }

    public void resetLocationPauseCount() {
        locationPausedCounts = 0;
    }

    /**
     * Called with a location fix; Location.getSpeed is in metres per second. While not panning,
     * speeds above 1.7 with follow-location paused count towards resuming it, and the 21st such
     * reading resumes following; slower readings reset that counter.
     */
    public void checkAutoLock(Location location) {
        if (lockButton != null) {
            if (!mapInstance.getMapControls().getIsPanningMode()) {
                if (location.getSpeed() > 1.7) {
                    if (mapInstance.getMapControls().getIsFollowLocationPaused()) {
                        if (locationPausedCounts < 20) {
                            locationPausedCounts++;
                        } else {
                            locationPausedCounts = 0;
                            mapInstance.getMapControls().resumeFollowLocationStateOnly();
                        }
                    }
                } else {
                    locationPausedCounts = 0;
                }
            }


            // Auto-lock works the same way with its own counter: while unpaused, maximized,
            // settings closed and the preference on, speeds above 1.5 on an unlocked map count up,
            // and the 21st such reading posts toggleMapLock. A reading at or below 1.5 resets the
            // counter.
            if (!mapInstance.isPaused()) {
                if (lockButton.getVisibility() == View.VISIBLE && mapSettingsView == null && mapInstance.getPreferencesManagerMap().getAutoLockOnMove()) {
                    if (location.getSpeed() > 1.5) {
                        if (!locked) {
                            if (lockCounts < 20) {
                                lockCounts++;
                            } else {
                                lockCounts = 0;
                                mapInstance.getMainThreadHandler().post(() -> {
                                    toggleMapLock();
                                });
                            }
                        }
                    } else {
                        lockCounts = 0;
                    }
                }
            }


        }
    }

    //----------------------------RECORDER START
    public void setRecorderStatus(int recorderState) {
        // Values 0, 1 and 2 select the inactive, active and paused icons; any other value leaves
        // the icon unchanged.
        if (button_recorder != null) {
            switch (recorderState) {
                case 0:
                    button_recorder.setImageResource(R.drawable.ui_map_button_recorder_inactive);
                    break;
                case 1:
                    button_recorder.setImageResource(R.drawable.ui_map_button_recorder_active);
                    break;
                case 2:
                    button_recorder.setImageResource(R.drawable.ui_map_button_recorder_paused);
                    break;
            }
        }
    }

    /**
     * Reuses the root box while it exists; after it has been closed and set to null, a new one is
     * built.
     */
    public void recorderButtonClick() {
        if (recorderRoot == null) {
            recorderRoot = new RecorderRoot(mapInstance, toAttachDialogs, this);
        }
        recorderRoot.show();
    }

    /**
     * Closes the root box, then opens the listing only when the recordings directory exists and
     * lists at least one entry. listFiles returns null for a path that is not a readable
     * directory, which also leads to the no-file toast.
     */
    @Override
    public void viewRecordings() {
        if (recorderRoot != null) {
            recorderRoot.closeBox();
            recorderRoot = null;
        }

        File path = new File(mapInstance.getUiManager().getRecordingsPath());
        if (path.exists() && path.listFiles() != null && path.listFiles().length != 0) {
            if (recorderListing == null) {
                recorderListing = new RecorderListing(mapInstance, toAttachDialogs, this);
            }
            recorderListing.show();
        } else {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_gpx_recorder_recordings_list_no_file_yet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes every recorder sub-box that may be open and reopens the root, which is a new instance
     * because the sub-box openers set the root to null.
     */
    @Override
    public void backToRoot() {
        if (recorderListing != null) {
            recorderListing.closeBox();
            recorderListing = null;
        }
        if (gpxRecorderTracksEdit != null) {
            gpxRecorderTracksEdit.closeBox();
            gpxRecorderTracksEdit = null;
        }
        if (gpxRecorderWaypointsEdit != null) {
            gpxRecorderWaypointsEdit.closeBox();
            gpxRecorderWaypointsEdit = null;
        }
        recorderButtonClick();
    }

    @Override
    public void closeListing() {
        if (recorderListing != null) {
            recorderListing.closeBox();
            recorderListing = null;
        }
    }

    /**
     * Visibility is inferred from the field being non-null, so closeAddWaypoint has to keep
     * setting it to null.
     */
    public boolean isRecorderAddWaypointVisible() {
        return recorderAddWaypoint != null;
    }

    public RecorderAddWaypoint getRecorderAddWaypoint() {
        return recorderAddWaypoint;
    }

    /**
     * Needs a current fix: without a location the root box is still closed but nothing else opens.
     */
    @Override
    public void addWaypoint() {
        if (recorderRoot != null) {
            recorderRoot.closeBox();
            recorderRoot = null;
        }
        if (mapInstance.location != null) {

            if (recorderAddWaypoint == null) {
                recorderAddWaypoint = new RecorderAddWaypoint(mapInstance, toAttachDialogs, this);
            }
            recorderAddWaypoint.show(mapInstance.location);
        }
    }

    @Override
    public void closeAddWaypoint() {
        if (recorderAddWaypoint != null) {
            recorderAddWaypoint.closeBox();
            recorderAddWaypoint = null;
        }
    }

    /**
     * Like the other sub-box openers, closes and drops the root box first so only one recorder box
     * is on screen.
     */
    @Override
    public void showTracksEdit() {
        if (recorderRoot != null) {
            recorderRoot.closeBox();
            recorderRoot = null;
        }
        if (gpxRecorderTracksEdit == null) {
            gpxRecorderTracksEdit = new GpxRecorderTracksEdit(mapInstance, toAttachDialogs, this);
        }
        gpxRecorderTracksEdit.show();
    }

    @Override
    public void closeTrackEdit() {
        if (gpxRecorderTracksEdit != null) {
            gpxRecorderTracksEdit.closeBox();
            gpxRecorderTracksEdit = null;
        }
    }

    /**
     * Same pattern as showTracksEdit for the waypoint editor.
     */
    @Override
    public void showWaypointsEdit() {
        if (recorderRoot != null) {
            recorderRoot.closeBox();
            recorderRoot = null;
        }
        if (gpxRecorderWaypointsEdit == null) {
            gpxRecorderWaypointsEdit = new GpxRecorderWaypointsEdit(mapInstance, toAttachDialogs, this);
        }
        gpxRecorderWaypointsEdit.show();
    }

    @Override
    public void closeWaypointsEdit() {
        if (gpxRecorderWaypointsEdit != null) {
            gpxRecorderWaypointsEdit.closeBox();
            gpxRecorderWaypointsEdit = null;
        }
    }

    /**
     * Refreshes the displayed values only while the root box is open.
     */
    public void updateRecorderDialog() {
        if (recorderRoot != null) {
            recorderRoot.updateValues();
        }
    }

    /**
     * Ends with a slash so file names can be appended directly; for example a recording named Ride
     * is saved as this path plus Ride.gpx.
     */
    public String getRecordingsPath() {
        return mapInstance.getStorageDir() + "/User/GPX/Recordings/";
    }


    @Override
    public void closeRecorderDialog() {
        if (recorderRoot != null) {
            recorderRoot.closeBox();
            recorderRoot = null;
        }
    }

    /**
     * Asks for a track name with a suggested default of TRACK and the next number, so 2 existing
     * tracks suggest TRACK 3. Any result other than the Cancel label is taken as the name and
     * added to the recorder.
     */
    @Override
    public void addRecorderTrack() {
        if (recorderRoot != null) {
            recorderRoot.closeBox();
            recorderRoot = null;
        }
        if (newTrackDialog != null) {
            newTrackDialog.close();
            newTrackDialog = null;
        }



        dialogOutput output = choice -> {
            if (newTrackDialog != null) {
                newTrackDialog.close();
                newTrackDialog = null;
            }
            if(!choice.equals(mapInstance.getContext().getResources().getString(R.string.cancel))){
                mapInstance.getLocationServiceManager().getGpxRecorderManager().addTrack(choice);
            }

        };

        newTrackDialog = getDialogManager().inputTwoButtonDialog(output, mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_new_track_title), "", mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_new_track_add_track), mapInstance.getContext().getResources().getString(R.string.cancel),"TRACK "+(mapInstance.getLocationServiceManager().getGpxRecorderManager().getTracksAmount()+1),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon), false, true, true);
    }
    /**
     * Save continues to the naming step, Delete cancels and resets the recording, and Cancel only
     * closes the dialog, leaving the recording as it was.
     */
    @Override
    public void finishRecording() {
        if (recorderRoot != null) {
            recorderRoot.closeBox();
            recorderRoot = null;
        }
        if (finishRecordingDialog != null) {
            finishRecordingDialog.close();
            finishRecordingDialog = null;
        }

        dialogOutput output = choice -> {
            if (finishRecordingDialog != null) {
                finishRecordingDialog.close();
                finishRecordingDialog = null;
            }
            if (choice.equals(mapInstance.getContext().getString(R.string.save))) {
                finiRecordingStep2();
            }else if (choice.equals(mapInstance.getContext().getString(R.string.delete))) {
                mapInstance.getLocationServiceManager().getGpxRecorderManager().cancelAndResetRecording();
            }
        };
        finishRecordingDialog = getDialogManager().threeButtonDialog(output, mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_gpx_title), mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_gpx_message), mapInstance.getContext().getResources().getString(R.string.save), mapInstance.getContext().getResources().getString(R.string.delete), mapInstance.getContext().getResources().getString(R.string.cancel), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon), true);
    }


    //ask name
    private void finiRecordingStep2(){
        // Creates the recordings directory before a name is chosen. The suggested name is the
        // start date and start hour, with slashes and colons replaced by underscores and joined by
        // a dash, so it can be used as a file name.
        File path = new File(getRecordingsPath());
        if (!path.exists()) {
            path.mkdirs();
        }
        if (finishRecordingDialog2 != null) {
            finishRecordingDialog2.close();
            finishRecordingDialog2 = null;
        }

        dialogOutput output = choice -> {
            if (finishRecordingDialog2 != null) {
                finishRecordingDialog2.close();
                finishRecordingDialog2 = null;
            }
            // Any result except the discard label is a name: slashes become underscores and .gpx
            // is appended, so Ride/2 becomes Ride_2.gpx. An existing file leads to the name-exists
            // dialog; discard cancels the recording and clears it in the GPX manager.
            if(!choice.equals(mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_discard))){
                File path2 = new File(getRecordingsPath()+choice.replace("/","_")+".gpx");
                if (path2.exists()) {
                    finiRecordingNameExists(choice);
                } else {
                    finishRecordingLastStep(getRecordingsPath()+choice.replace("/","_")+".gpx");
                }
            }else{
                mapInstance.getLocationServiceManager().getGpxRecorderManager().cancelAndResetRecording();
                mapInstance.getGpxManager().clearRecording();
            }

        };

        finishRecordingDialog2 = getDialogManager().inputTwoButtonDialog(output, mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_title), "", mapInstance.getContext().getResources().getString(R.string.save), mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_discard),Conversions.getShortDateFromLongMsWithYear(mapInstance.getLocationServiceManager().getGpxRecorderManager().getTimeStart()).replace("/","_") + " - " + Conversions.getHoursFromLongMs(mapInstance.getLocationServiceManager().getGpxRecorderManager().getTimeStart(), mapInstance.getPreferencesManagerMap().isClock24h()).replace(":","_"),AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon), false, true, true);
    }


    //name existing
    private void finiRecordingNameExists(String FileName){
        // Offers a new name, suggested as the old one plus (2), so Ride gives Ride(2), or
        // replacing the file. A new name that also exists opens this dialog again, so the loop
        // runs until a free name or Replace is chosen; Replace reuses the original name.
        File path = new File(getRecordingsPath());
        if (!path.exists()) {
            path.mkdirs();
        }
        if (finishRecordingDialogNameExist != null) {
            finishRecordingDialogNameExist.close();
            finishRecordingDialogNameExist = null;
        }
        dialogOutput output = choice -> {
            if (finishRecordingDialogNameExist != null) {
                finishRecordingDialogNameExist.close();
                finishRecordingDialogNameExist = null;
            }
            if(!choice.equals(mapInstance.getContext().getResources().getString(R.string.replace))){
                File path2 = new File(getRecordingsPath()+choice.replace("/","_")+".gpx");
                if (path2.exists()) {
                    finiRecordingNameExists(choice);
                } else {
                    finishRecordingLastStep(getRecordingsPath()+choice.replace("/","_")+".gpx");
                }
            }else{
                finishRecordingLastStep(getRecordingsPath()+FileName.replace("/","_")+".gpx");
            }
        };
        finishRecordingDialogNameExist = getDialogManager().inputTwoButtonDialog(output, mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_already_exists_title), "", mapInstance.getContext().getResources().getString(R.string.map_gpx_recorder_finish_name_file_already_exists_try_again), mapInstance.getContext().getResources().getString(R.string.replace),FileName+"(2)",AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon), false, true, true);
    }


    /**
     * Shows a progress dialog with its button hidden, so saving cannot be aborted from this
     * dialog, and hands the file path, the progress callbacks and the main-thread handler to the
     * recorder manager. The finished callback closes the dialog and clears its handle.
     */
    private void finishRecordingLastStep(String FilePath){

        if (finishRecordingDialogLastStep != null) {
            finishRecordingDialogLastStep.close();
            finishRecordingDialogLastStep = null;
        }
        dialogOutput output2 = choice2 -> {
        };
        finishRecordingDialogLastStep = getDialogManager().progressOneButtonDialog(output2, mapInstance.getContext().getString(R.string.map_gpx_recorder_saving_progress_title), mapInstance.getContext().getString(R.string.map_gpx_recorder_saving_progress_message), mapInstance.getContext().getString(R.string.abort), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_recorder_dialog_icon), true);
        finishRecordingDialogLastStep.setProgress(0);
        finishRecordingDialogLastStep.hideButton();
        RecordSavingProgress progressRecording=new RecordSavingProgress() {
            @Override
            public void setProgress(int progress) {
                finishRecordingDialogLastStep.setProgress(progress);
            }
            @Override
            public void finished() {
                if (finishRecordingDialogLastStep != null) {
                    finishRecordingDialogLastStep.close();
                    finishRecordingDialogLastStep = null;
                }
            }
        };
        mapInstance.getLocationServiceManager().getGpxRecorderManager().saveRecordingAndClose(mapInstance.getMainThreadHandler(),progressRecording, FilePath);
    }

    //----------------------------RECORDER END

    public void mapShowHideWidget(boolean state) {
        // Portrait adjusts the spacing around the info and nav left panels; landscape adjusts the
        // spacing around the two warning bars. In portrait, true sets the top spacer to 15 and the
        // left spacer to 0, while false tightens them to 0.5 and 2.2.
        if (!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

            if (left_panel_info_box != null) {
                if (state) {
                    ConstraintSet cs2 = new ConstraintSet();
                    cs2.clone(left_panel_info_box);
                    cs2.setVerticalWeight(R.id.left_panel_space_top, 15);
                    cs2.setHorizontalWeight(R.id.left_panel_space_left, 0);
                    cs2.setVerticalWeight(R.id.left_panel_space_down, 88);
                    cs2.applyTo(left_panel_info_box);
                    if (left_panel_nav_box != null) {
                        ConstraintSet cs3 = new ConstraintSet();
                        cs3.clone(left_panel_nav_box);
                        cs3.setVerticalWeight(R.id.left_panel_nav_space_top, 15);
                        cs3.setHorizontalWeight(R.id.left_panel_nav_space_left, 0);
                        cs3.setVerticalWeight(R.id.left_panel_nav_space_down, 88);
                        cs3.applyTo(left_panel_nav_box);
                    }

                } else {
                    ConstraintSet cs2 = new ConstraintSet();
                    cs2.clone(left_panel_info_box);
                    cs2.setVerticalWeight(R.id.left_panel_space_top, (float) 0.5);
                    cs2.setHorizontalWeight(R.id.left_panel_space_left, (float) 2.2);
                    cs2.setVerticalWeight(R.id.left_panel_space_down, 90);
                    cs2.applyTo(left_panel_info_box);
                    if (left_panel_nav_box != null) {
                        ConstraintSet cs3 = new ConstraintSet();
                        cs3.clone(left_panel_nav_box);
                        cs3.setVerticalWeight(R.id.left_panel_nav_space_top, (float) 0.5);
                        cs3.setHorizontalWeight(R.id.left_panel_nav_space_left, (float) 2.2);
                        cs3.setVerticalWeight(R.id.left_panel_nav_space_down, 100);
                        cs3.applyTo(left_panel_nav_box);
                    }
                }
            }

        } else {

            // In landscape, true places the first warning bar with left 75 and right 19 and the
            // second lower at top 42; false moves them to left 81.3 and right 0.7, and left 70 and
            // right 0.7 for the second bar.
            if (warnings != null) {
                if (state) {
                    ConstraintSet cs2 = new ConstraintSet();
                    cs2.clone(warnings);
                    cs2.setVerticalWeight(R.id.warning_space_top, 14);
                    cs2.setVerticalWeight(R.id.warning_space_bottom, 58);
                    cs2.setHorizontalWeight(R.id.warning_space_left, 75);
                    cs2.setHorizontalWeight(R.id.warning_space_right, 19);
                    cs2.applyTo(warnings);
                    if (warnings2 != null) {
                        ConstraintSet cs3 = new ConstraintSet();
                        cs3.clone(warnings2);
                        cs3.setVerticalWeight(R.id.warning2_space_top, 42);
                        cs3.setVerticalWeight(R.id.warning2_space_bottom, 38);
                        cs3.setHorizontalWeight(R.id.warning2_space_left, 75);
                        cs3.setHorizontalWeight(R.id.warning2_space_right, 18);
                        cs3.applyTo(warnings2);
                    }
                } else {
                    ConstraintSet cs2 = new ConstraintSet();
                    cs2.clone(warnings);

                    cs2.setVerticalWeight(R.id.warning_space_top, 10);
                    cs2.setVerticalWeight(R.id.warning_space_bottom, 62);
                    cs2.setHorizontalWeight(R.id.warning_space_left, (float) 81.3);
                    cs2.setHorizontalWeight(R.id.warning_space_right, (float) 0.7);
                    cs2.applyTo(warnings);
                    if (warnings2 != null) {
                        ConstraintSet cs3 = new ConstraintSet();
                        cs3.clone(warnings2);
                        cs3.setVerticalWeight(R.id.warning2_space_top, 36);
                        cs3.setVerticalWeight(R.id.warning2_space_bottom, 40);
                        cs3.setHorizontalWeight(R.id.warning2_space_left, 70);
                        cs3.setHorizontalWeight(R.id.warning2_space_right, (float) 0.7);
                        cs3.applyTo(warnings2);
                    }
                }
            }
        }
    }

    /**
     * Resets both coordinates to the unset zero and replaces any open coordinate dialog. The
     * dialog reports each step as a string: LAT: or LON: followed by a value, or text containing
     * GO or CANCEL.
     */
    public void showCoordinateInput() {
        if (poiSearch != null) {
            poiSearch.nullifyRoot();
        }

        goLatitude = 0;
        goLongitude = 0;

        if (coordinateDialog != null) {
            coordinateDialog.close();
            coordinateDialog = null;
        }

        dialogOutput output = choice -> {
            // A decimal comma is normalised first, so 45,5 parses as 45.5. If plain parsing fails,
            // the degrees, minutes and seconds parser is tried; if both fail the value is ignored
            // and the previous coordinate stays.
            if (choice.contains("LAT:")) {
                String hold = choice.replace("LAT:", "");
                hold = hold.replace(",", ".");
                Double temp = null;
                try {
                    temp = Double.parseDouble(hold);
                } catch (Exception ignored) {
                }
                if (temp == null) {
                    try {
                        temp = getNormal(hold);
                    } catch (Exception ignored) {
                    }
                }

                if (temp != null) {
                    goLatitude = temp;
                    checkIfGoodCoords();
                }
            } else if (choice.contains("LON:")) {
                String hold = choice.replace("LON:", "");
                hold = hold.replace(",", ".");
                Double temp = null;
                try {
                    temp = Double.parseDouble(hold);
                } catch (Exception ignored) {
                }
                if (temp == null) {
                    try {
                        temp = getNormal(hold);
                    } catch (Exception ignored) {
                    }
                }
                if (temp != null) {
                    goLongitude = temp;
                    checkIfGoodCoords();
                }
            } else if (choice.contains("GO")) {
                if (goLongitude != 0 && goLatitude != 0) {
                    mapInstance.getMapControls().resumeFollowLocationStateOnly();
                    if (coordinateDialog != null) {
                        coordinateDialog.close();
                        coordinateDialog = null;
                    }
                    GeoPoint gp = new GeoPoint(goLatitude, goLongitude);
                    new NavigateChoiceDialog(mapInstance, gp);
                    if (pointPin != null) {
                        if (item != null) {
                            pointPin.removeItem(item);
                        }
                        mapInstance.getSourceManager().removeLayer(pointPin);
                        pointPin = null;
                    }
                } else {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_insert_coordinates_not_valid), Toast.LENGTH_LONG).show();
                }
            } else if (choice.contains("CANCEL")) {
                if (coordinateDialog != null) {
                    coordinateDialog.close();
                    coordinateDialog = null;
                }
                goLongitude = 0;
                goLatitude = 0;

                mapInstance.getMapControls().resumeFollowLocationStateOnly();

                if (pointPin != null) {
                    if (item != null) {
                        pointPin.removeItem(item);
                    }
                    mapInstance.getSourceManager().removeLayer(pointPin);
                    pointPin = null;
                }
            }
        };
        coordinateDialog = getDialogManager().coordinateInsertDialog(output, mapInstance.getContext().getResources().getString(R.string.map_poi_insert_coordinates), mapInstance.getContext().getResources().getString(R.string.map_poi_insert_coordinates_example), mapInstance.getContext().getResources().getString(R.string.map_long_press_point_navigate), mapInstance.getContext().getResources().getString(R.string.cancel));
    }

    // Parses a degrees/minutes/seconds value with an optional hemisphere letter into decimal degrees
    private double getNormal(String hold) {
        // Lower-case hemisphere letters are upper-cased, N is dropped because it keeps the sign,
        // and S, E or W is checked in that order. Degrees, minutes and seconds are cut at the
        // degree sign, the apostrophe and the double quote; a missing mark makes substring throw,
        // which the caller catches.
        double value;
        String hemisphere = "N";
        hold = hold.replace("n", "N");
        hold = hold.replace("s", "S");
        hold = hold.replace("w", "W");
        hold = hold.replace("e", "E");
        hold = hold.replace("N", "");
        if (hold.contains("S")) {
            hold = hold.replace("S", "");
            hemisphere = "S";
        } else if (hold.contains("E")) {
            hold = hold.replace("E", "");
            hemisphere = "E";
        } else if (hold.contains("W")) {
            hold = hold.replace("W", "");
            hemisphere = "W";
        }

        double deg = Double.parseDouble(hold.substring(0, hold.indexOf("°")));
        double min = Double.parseDouble(hold.substring(hold.indexOf("°") + 1, hold.indexOf("'")));
        double sec = Double.parseDouble(hold.substring(hold.indexOf("'") + 1, hold.indexOf("\"")).trim());


        // The magnitude of deg plus minutes and seconds gets the sign of deg back, and S or W then
        // negates it. For example 12°30'36" S gives 12 + 0.5 + 0.01 = 12.51, which becomes -12.51.
        value = Math.abs(deg) + (min / 60) + (sec / 3600);
        value *= Math.copySign(1.0, deg);

        if (hemisphere.equals("S") || hemisphere.equals("W")) {
            value *= -1.0;
        }
        return value;
    }

    /**
     * Acts only once both values are non-zero: it pans to the point without changing the zoom and
     * places or moves the preview pin.
     */
    private void checkIfGoodCoords() {

        if (goLatitude != 0 && goLongitude != 0) {
            GeoPoint gp = new GeoPoint(goLatitude, goLongitude);
            mapInstance.getMapAnimator().animateToLocationNoZoomChange(gp, false);
            addPinOnMap("Coordinates", goLatitude, goLongitude);
        }
    }


    /**
     * Builds the preview pin layer on demand with a green-flag default symbol and a listener that
     * handles no gestures, and adds it to the map sources. The GO and Cancel paths set pointPin
     * back to null, so the next call rebuilds it.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            android.graphics.Bitmap abab = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.gpx_pin_greenflag));
            AndroidBitmap andbmp = new AndroidBitmap(abab);
            MarkerSymbol symbol = new MarkerSymbol(andbmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            OnItemGestureListener<MarkerInterface> listener;
            listener = new OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemLongPress(int i, MarkerInterface item) {
                    return false;
                }

                @Override
                public boolean onItemSingleTapUp(int i, MarkerInterface item) {
                    return false;
                }
            };
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, listener);
            mapInstance.getSourceManager().addLayer(pointPin);
        }

        return pointPin;
    }

    /**
     * Removes the previous pin so only one is shown, then places a crosshair marker scaled from
     * the screen width, divided by 90 in landscape or by 35 in portrait and then multiplied by 5.
     * Integer division truncates first, so a width of 1080 in portrait gives 30 and then a
     * 150-pixel square.
     */
    private void addPinOnMap(String title, double latitude, double longitude) {
        if (item != null) {
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }

        android.graphics.Bitmap abab = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair));

        int screenWidht = mapInstance.getWidthPixels();
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            screenWidht /= 90;
        } else {
            screenWidht /= 35;
        }
        screenWidht *= 5;
        abab = Bitmap.createScaledBitmap(abab, screenWidht, screenWidht, true);
        AndroidBitmap andbmp = new AndroidBitmap(abab);


        MarkerSymbol symbol = new MarkerSymbol(andbmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        item = new MarkerItem(title, "", new GeoPoint(latitude, longitude));
        item.setMarker(symbol);
        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }

    public void showSOSMenu() {
        if (sosAlertDialog != null) {
            sosAlertDialog.setVisibility(View.VISIBLE);
        }
    }

    public void hideSOSMenu() {
        if (sosAlertDialog != null) {
            sosAlertDialog.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the preview pin layer, with a red circle symbol.
     */
    private ItemizedLayer getSOSItemizedMarkers() {
        if (sosPin == null) {
            android.graphics.Bitmap abab = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.gpx_pin_circle_red));
            AndroidBitmap andbmp = new AndroidBitmap(abab);
            MarkerSymbol symbol = new MarkerSymbol(andbmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            OnItemGestureListener<MarkerInterface> listener;
            listener = new OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemLongPress(int i, MarkerInterface item) {
                    return false;
                }

                @Override
                public boolean onItemSingleTapUp(int i, MarkerInterface item) {
                    return false;
                }
            };
            sosPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, listener);
            mapInstance.getSourceManager().addLayer(sosPin);
        }

        return sosPin;
    }

    /**
     * Same sizing as addPinOnMap, but the bitmap is scaled without filtering; the previous SOS
     * marker is removed first so only one is shown.
     */
    public void addSOSPinOnMap(String title, double latitude, double longitude) {
        if (sosItem != null) {
            getSOSItemizedMarkers().removeItem(sosItem);
            getSOSItemizedMarkers().update();
        }

        android.graphics.Bitmap abab = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_circle_red));

        int screenWidht = mapInstance.getWidthPixels();
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            screenWidht /= 90;
        } else {
            screenWidht /= 35;
        }
        screenWidht *= 5;
        abab = Bitmap.createScaledBitmap(abab, screenWidht, screenWidht, false);
        AndroidBitmap andbmp = new AndroidBitmap(abab);
        MarkerSymbol symbol = new MarkerSymbol(andbmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        sosItem = new MarkerItem(title, "", new GeoPoint(latitude, longitude));
        sosItem.setMarker(symbol);
        getSOSItemizedMarkers().addItem(sosItem);
        getSOSItemizedMarkers().update();
    }

    /**
     * Removes the marker and the layer and drops the layer reference, so the next addSOSPinOnMap
     * builds a fresh layer.
     */
    public void removeSOSPin() {
        if (sosPin != null) {
            if (sosItem != null) {
                sosPin.removeItem(sosItem);
            }
            mapInstance.getSourceManager().removeLayer(sosPin);
            sosPin = null;
        }
    }

    /**
     * A name is shown only while the top buttons are visible, which rules out minimized mode;
     * otherwise the call is ignored and the bar keeps its current state.
     */
    public void setStreetName(String name) {
        if (street_name != null && TopButtonsBox != null) {
            if (TopButtonsBox.getVisibility() == View.VISIBLE) {
                street_name.setVisibility(View.VISIBLE);
                street_name_text.setText(name);
            }
        }
    }

    public void hideStreetName() {
        if (street_name != null) {
            street_name.setVisibility(View.GONE);
        }
    }

    public SaveLocationDialog getSaveLocationDialog() {
        return saveLocationDialog;
    }

    /**
     * Reuses the open save-location box or creates one; closeSaveLocationDialog drops it, so the
     * next call builds a new box.
     */
    public void showSaveLocationDialog(GeoPoint point, String name, String description) {
        if (saveLocationDialog == null) {
            saveLocationDialog = new SaveLocationDialog(mapInstance, toAttachDialogs, this);
        }
        saveLocationDialog.show(point, name, description);
    }

    public boolean isSaveLocationVisible() {
        return saveLocationDialog != null;
    }

    @Override
    public void closeSaveLocationDialog() {
            if (saveLocationDialog != null) {
                saveLocationDialog.closeBox();
                saveLocationDialog = null;
            }
    }

    /**
     * Posts to the main thread and acts only when the state changes, so repeated true reports
     * flash the warning once. For example true, true, false gives a flash and the red icon, then
     * nothing, then the normal icon.
     */
    public void groupRideUserNeedsHelp(boolean state) {
        mapInstance.getMainThreadHandler().post(() -> {
            if (buttonGroup != null && lastGroupRideState != state) {
                lastGroupRideState = state;
                if (!state) {
                    buttonGroup.setImageResource(R.drawable.ui_map_button_group);
                } else {
                    mapInstance.getCallbacksInterface().showWarning();
                    buttonGroup.setImageResource(R.drawable.ui_map_button_group_red);
                }
            }
        });
    }

    public enum UiMode {
        dmd2,
        community,
        event,
    }
}
