/*
 * Builds and shows the GPX manager settings panel inside the map's dialogs container. On first
 * show it inflates the layout, fills a list with nine setting entries and links the list to a
 * preview area where the tapped entry's view is placed, auto-selecting the first entry. One bottom
 * button asks for confirmation and then writes default values to the map preferences and the GPX
 * manager; the other closes the panel. The inflated view is cached between shows and discarded by
 * close, which also sends the host back to its root at index 0.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

import java.util.ArrayList;
import java.util.List;

public class GpxBoxSettings implements LayoutInvisibleInterface {

    private final MapInstance mapInstance;
    private final GpxBoxInterface gpxBoxInterface;
    /**
     * Entry whose view currently sits in the preview area; its layer is removed before another
     * entry's view is added.
     */
    private GpxSettingsData selectedGpxSetting;
    private View inflatedView;
    /**
     * The open reset confirmation dialog, or null; kept so a later tap or the dialog's answer can
     * close it.
     */
    private DMDDialog confirmReset = null;

    public GpxBoxSettings(MapInstance mapInstance, GpxBoxInterface gpxBoxInterface) {
        this.mapInstance = mapInstance;
        this.gpxBoxInterface = gpxBoxInterface;
    }

    /**
     * Reuses the cached view if there is one; otherwise builds it and its listeners once. Either
     * way the view ends up attached to the dialogs container.
     */
    public void show() {
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings, mapInstance.getDialogsContainer(), false);
            ListView settingsList = inflatedView.findViewById(R.id.appsGrid);
            // Insertion order is list order, and position 0 (visibility) is the one auto-selected
            // below. Each entry carries a title, description, icon and a SettingsTypes tag.
            List<GpxSettingsData> settingsArray = new ArrayList<>();
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_visibility_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_visibility_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_gpxmanager_settings_visibility), GpxSettingsData.SettingsTypes.visibility));
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_style_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_style_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_gpx_manager_settings_sizes), GpxSettingsData.SettingsTypes.style));
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_defaults_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_defaults_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_theme), GpxSettingsData.SettingsTypes.defaults));
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_load_poi_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_load_poi_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_poi), GpxSettingsData.SettingsTypes.auto_poi));
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_closest_point_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_closest_point_desc), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_gpx_manager_settings_line_point), GpxSettingsData.SettingsTypes.line_to_point));
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_auto_waypoint_distance_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_auto_waypoint_distance_desc), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_gpx_manager_settings_auto_waypoint), GpxSettingsData.SettingsTypes.distance_waypoint));
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_warnings_setting), mapInstance.getContext().getString(R.string.gpx_warnings_setting_desc), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_warning), GpxSettingsData.SettingsTypes.warnings));
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.map_gpx_real_time_instructions_title), mapInstance.getContext().getString(R.string.map_gpx_real_time_instructions_desc), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_gpx_manager_settings_instructions), GpxSettingsData.SettingsTypes.instruction));
            settingsArray.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_routes_settings), mapInstance.getContext().getString(R.string.gpx_manager_settings_routes_settings_desc), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_gpx_manager_settings_routes), GpxSettingsData.SettingsTypes.routes));
            settingsList.setAdapter(new GpxSettingsAdapter(mapInstance.getContext(), R.layout.map_layers_root, settingsArray));
            // Posted with zero delay so it runs after this call has added the view to the
            // container; performItemClick fires the item listener for position 0, which fills the
            // preview and description before the user taps anything.
            inflatedView.postDelayed(() -> {
                settingsList.requestFocusFromTouch();
                settingsList.performItemClick(settingsList.getAdapter().getView(0, null, null), 0, settingsList.getItemIdAtPosition(0));
                settingsList.getAdapter().getView(0, null, null).setActivated(true);
                settingsList.setItemChecked(0, true);
                settingsList.setSelectionFromTop(0, 0);
            }, 0);
            ConstraintLayout widget_image_preview = inflatedView.findViewById(R.id.widget_image_preview);
            AppCompatTextView widget_description_text = inflatedView.findViewById(R.id.widget_description_text);
            // Removing the previous entry's layer before adding the new view keeps a single
            // preview when entries are tapped in turn; this panel is passed as the
            // LayoutInvisibleInterface.
            settingsList.setOnItemClickListener((adapterView, view, i, l) -> {
                if (selectedGpxSetting != null) {
                    selectedGpxSetting.removeLayer();
                }
                GpxSettingsData slb = (GpxSettingsData) adapterView.getItemAtPosition(i);
                selectedGpxSetting = slb;
                widget_description_text.setText(slb.getLayerDescription());
                widget_image_preview.addView(slb.getView(mapInstance, widget_image_preview, this));
            });
            ConstraintLayout button_1 = inflatedView.findViewById(R.id.button_1);
            ConstraintLayout button_2 = inflatedView.findViewById(R.id.button_2);
            // Reset button: highlights itself and un-highlights the other, using left/right shapes
            // in landscape and top/bottom shapes in portrait.
            button_1.setOnClickListener(view -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left_red);
                } else {
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top_red);
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    // A dialog left open from an earlier tap is closed first, so at most one
                    // confirmation is tracked.
                    if (confirmReset != null) {
                        confirmReset.close();
                        confirmReset = null;
                    }
                    // Gets the pressed button's label: the dialog is closed in every case, and
                    // settings reset only when the label equals the localized yes string, so
                    // cancel just dismisses.
                    dialogOutput toggleCallback = s -> {
                        if (confirmReset != null) {
                            confirmReset.close();
                            confirmReset = null;
                        }
                        if (s.equals(mapInstance.getContext().getString(R.string.yes))) {
                            resetAllSettings();
                        }
                    };
                    confirmReset = mapInstance.getUiManager().getDialogManager().twoButtonDialog(toggleCallback, mapInstance.getContext().getResources().getString(R.string.gpx_manager_settings_reset_title), mapInstance.getContext().getResources().getString(R.string.gpx_manager_settings_reset_message), mapInstance.getContext().getResources().getString(R.string.yes), mapInstance.getContext().getResources().getString(R.string.cancel), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_redflag), true);
                }), button_1);
            });
            // Close button: the same highlight swap toward its own side, then close after the
            // press animation.
            button_2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                } else {
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                }
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::close), button_2);
            });
        } else {
            // The cached view may still be attached from a previous show; removing it first avoids
            // adding a view that already has a parent, which ViewGroup rejects.
            mapInstance.getDialogsContainer().removeView(inflatedView);
        }
        mapInstance.getDialogsContainer().addView(inflatedView);
    }

    @Override
    public void setBoxVisibility(boolean visibility) {
    }

    /**
     * Where a GPX manager call exists it follows the preference write, so stored defaults and
     * tracks already on the map change together; colour overrides, POI loading, line-to-track,
     * auto-waypoint and the navigation and warning options are written to preferences only.
     */
    private void resetAllSettings() {
        mapInstance.getPreferencesManagerMap().setShowTracks(true);
        mapInstance.getGpxManager().setAllTracksVisibility(true);
        mapInstance.getPreferencesManagerMap().setShowTrackArrows(true);
        mapInstance.getGpxManager().setAllTracksArrowVisibility(true);
        mapInstance.getPreferencesManagerMap().setShowWaypoints(true);
        mapInstance.getGpxManager().setAllWaypointsVisibility(true);
        mapInstance.getPreferencesManagerMap().setShowWaypointsTitles(true);
        mapInstance.getGpxManager().setAllWaypointsTitleVisibility(true);
        mapInstance.getPreferencesManagerMap().setHideWaypointsLowZoom(true);
        mapInstance.getGpxManager().setAllWaypointsVisibility(true);
        // Width, transparency and arrow size are stored before the matching argument-less setAll
        // calls run, whereas the waypoint size call is given 0.6 directly.
        mapInstance.getPreferencesManagerMap().setTrackWidth(7f);
        mapInstance.getGpxManager().setAllTrackWidth();
        mapInstance.getPreferencesManagerMap().setTrackTransparency(1f);
        mapInstance.getGpxManager().setAllTrackTransparency();
        mapInstance.getPreferencesManagerMap().setTrackArrowSize(4f);
        mapInstance.getGpxManager().setAllArrowWidth();
        mapInstance.getPreferencesManagerMap().setWaypointSize(0.6f);
        mapInstance.getGpxManager().setAllWaypointSize(0.6f);
        mapInstance.getPreferencesManagerMap().setOverwriteFileColor(false);
        mapInstance.getPreferencesManagerMap().setOverwriteUserColor(false);
        mapInstance.getPreferencesManagerMap().setDefaultTrackColor(1);
        mapInstance.getGpxManager().setDefaultTrackColorOnNoColorFile("Green");
        mapInstance.getPreferencesManagerMap().setAutoLoadPoiOnTrack(true);
        mapInstance.getPreferencesManagerMap().setShowLineToTrack(true);
        mapInstance.getPreferencesManagerMap().setShowStartEndWaypoint(false);
        mapInstance.getPreferencesManagerMap().setShowAutoDistanceWaypoint(false);
        mapInstance.getPreferencesManagerMap().setShowAutoDistanceInterval(4);
        // Navigation & warnings defaults
        mapInstance.getPreferencesManagerMap().setShowWrongDirectionWarning(true);
        mapInstance.getPreferencesManagerMap().setShowAwayFromTrackWarning(true);
        mapInstance.getPreferencesManagerMap().setShowWaypointTrackProximity(false);
        mapInstance.getPreferencesManagerMap().setShowScreenFlashWarning(false);
        mapInstance.getPreferencesManagerMap().setPlayVoiceWarning(false);
        mapInstance.getPreferencesManagerMap().setGPXInstructions(false);
        mapInstance.getPreferencesManagerMap().setGPXInstructionsTurnByTurn(false);
        mapInstance.getPreferencesManagerMap().setGPXInstructionsFlash(false);
        mapInstance.getPreferencesManagerMap().setGPXInstructionsVoice(false);
        mapInstance.getPreferencesManagerMap().setShowRoutesInstructionsIcons(true);
        mapInstance.getPreferencesManagerMap().setRouteInstructionSize(0.6f);
        mapInstance.getPreferencesManagerMap().setRoutesScreenFlash(false);
        mapInstance.getPreferencesManagerMap().setRoutesPlayVoice(false);

        // A short toast confirms the reset once every value is written.
        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_layers_reset), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing if the panel is not shown. Clearing inflatedView makes the next show rebuild
     * the list and its listeners from scratch.
     */
    public void close() {
        if (inflatedView != null) {
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView = null;
            gpxBoxInterface.backToRoot(0);
        }
    }
}
