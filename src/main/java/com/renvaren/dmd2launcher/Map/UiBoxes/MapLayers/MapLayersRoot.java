/*
 * Builds and shows the map-layers box: a list of layer categories, and a description and preview
 * area that the selected entry fills. show inflates the layout and wires its listeners once per
 * inflation, then re-attaches and fades the box in on every call. The selected entry is told to
 * remove its layer before another is chosen and when the box closes. The reset button asks for
 * confirmation in a two-button dialog, then writes default values to the map preferences and
 * pushes most of them to the source manager. setTopoOptionsState adds or removes the topo entry in
 * the live list.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;

public class MapLayersRoot implements LayoutInvisibleInterface
{
    /**
     * Null until the first show and again after close, so the next show rebuilds the list, adapter
     * and listeners from scratch.
     */
    private View inflatedView;
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private ConstraintLayout dialogBox;
    private final MapLayersInterface mapLayersInterface;
    private List<MapLayersRootData> mapLayersDataList;
    /**
     * The entry whose preview currently sits in the preview area; it is asked to remove its layer
     * before the next entry takes its place.
     */
    private MapLayersRootData selectedMapLayer;
    /**
     * Holds the open confirmation dialog so that it is closed and cleared before a new one opens
     * and again once it is answered, which keeps at most one open.
     */
    private DMDDialog confirmReset = null;
    private MapLayersRootAdapter mapLayersRootAdapter;
    /**
     * Kept as a field even when it is not in the list, so setTopoOptionsState can put the same
     * object back in.
     */
    private MapLayersRootData topoRootData;

    public MapLayersRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, MapLayersInterface mapLayersInterface)
    {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.mapLayersInterface = mapLayersInterface;
    }

    public void show()
    {
        // All building and wiring happens inside this branch; later calls with the view still
        // alive only re-attach and animate it.
        if (inflatedView == null)
        {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_root, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);


            // Main list of map layer categories
            final ListView appsGrid = inflatedView.findViewById(R.id.appsGrid);
            // The order of the adds below is the display order: base map is index 0 and theme is
            // index 10, so topo (when present) is 11 and the online layers entry comes last.
            mapLayersDataList = new ArrayList<>();


            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_base_map_title), mapInstance.getContext().getString(R.string.map_layers_base_map_description),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_base), MapLayersRootData.MapLayerTypes.base_map));
            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_scale_visibility_title), mapInstance.getContext().getString(R.string.map_layers_scale_visibility_description),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_labels), MapLayersRootData.MapLayerTypes.labels));
            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_user_interface_title), mapInstance.getContext().getString(R.string.map_layers_user_interface_message),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_map_layers_interface), MapLayersRootData.MapLayerTypes.ui));
            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_location_title), mapInstance.getContext().getString(R.string.map_layers_location_description),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_nav_arrow_icon), MapLayersRootData.MapLayerTypes.mylocationicon));
            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_settings_auto_zoom_cat_title), mapInstance.getContext().getString(R.string.map_layers_location_description),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_map_layers_auto_zoom), MapLayersRootData.MapLayerTypes.auto_zoom));

            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_speed_cameras_title), mapInstance.getContext().getString(R.string.map_layers_speed_cameras_message),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.speed_camera), MapLayersRootData.MapLayerTypes.speed_camera));
            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_fire_alerts_title), mapInstance.getContext().getString(R.string.map_layers_fire_alerts_message),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.global_icon_fire), MapLayersRootData.MapLayerTypes.firealerts));

            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_3D_buildings_title), mapInstance.getContext().getString(R.string.map_layers_3D_buildings_description),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_3dbuildings), MapLayersRootData.MapLayerTypes.buildings));
            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_hillshading_title), mapInstance.getContext().getString(R.string.map_layers_hillshading_description),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_hillshading), MapLayersRootData.MapLayerTypes.hillshading));

            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_poi_highlight_title), mapInstance.getContext().getString(R.string.map_layers_poi_highlight_description),AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_poi), MapLayersRootData.MapLayerTypes.poi_highlight));

            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_theme_title), mapInstance.getContext().getString(R.string.map_layers_theme_description), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_theme), MapLayersRootData.MapLayerTypes.theme));

            topoRootData = new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_topo_advanced_title), mapInstance.getContext().getString(R.string.map_layers_topo_advanced_description), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_topo_settings), MapLayersRootData.MapLayerTypes.topo_options);

            // topo options only if topo theme is selected
            if(mapInstance.getPreferencesManagerMap().getMapTheme().contains("topo")) {
                mapLayersDataList.add(topoRootData);
            }

            mapLayersDataList.add(new MapLayersRootData(mapInstance.getContext().getString(R.string.map_layers_online_layer_toggle_title), mapInstance.getContext().getString(R.string.map_layers_online_layer_toggle_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_cloud), MapLayersRootData.MapLayerTypes.online_layers));



            // The layout id is passed to ArrayAdapter, but the adapter's own getView inflates
            // list_line_icon_text, so that id is not used to build rows.
            mapLayersRootAdapter = new MapLayersRootAdapter(mapInstance.getContext(), R.layout.map_layers_root, mapLayersDataList);
            appsGrid.setAdapter(mapLayersRootAdapter);
            // Making sure that the first item is clicked
            inflatedView.postDelayed(() ->
            {
                appsGrid.requestFocusFromTouch();
                // Simulates a tap on position 0, which runs the listener and fills the description
                // and preview without user input; the listener reads only parent and position.
                appsGrid.performItemClick(appsGrid.getAdapter().getView(0, null, null), 0, appsGrid.getItemIdAtPosition(0));
                appsGrid.getAdapter().getView(0, null, null).setActivated(true);
                // Marks row 0 in the list's checked state so it shows as selected, in addition to
                // the simulated click.
                appsGrid.setItemChecked(0, true);
                appsGrid.setSelectionFromTop(0, 0);
            },0);



            final ConstraintLayout imagePreview = inflatedView.findViewById(R.id.widget_image_preview);
            final AppCompatTextView descriptionText = inflatedView.findViewById(R.id.widget_description_text);
            // On each selection the old entry is cleaned up first, then the new entry's
            // description is shown and its preview view is added to imagePreview.
            appsGrid.setOnItemClickListener((parent, view, position, id) ->
            {
                if(selectedMapLayer != null)
                {
                    // Lets the previous entry drop what it added before the new one adds its own
                    // view to the same container.
                    selectedMapLayer.removeLayer();
                }

                selectedMapLayer = (MapLayersRootData) parent.getItemAtPosition(position);

                descriptionText.setText(selectedMapLayer.getLayerDescription());
                // Passes this root to the entry so it can call back into the box; a null result
                // means the entry adds nothing to the preview area.
                View previewView = selectedMapLayer.getView(mapInstance, imagePreview, this);
                if (previewView != null) imagePreview.addView(previewView);
            });

            final ConstraintLayout buttonReset = inflatedView.findViewById(R.id.button_1);
            final ConstraintLayout buttonClose = inflatedView.findViewById(R.id.button_2);


            // Reset button, asks for confirmation first
            buttonReset.setOnClickListener(v ->
            {
                // The is_landscape resource chooses between the left/right drawables and the
                // top/bottom drawables, to match how the two buttons are laid out.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
                {
                    buttonClose.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    buttonReset.setBackgroundResource(R.drawable.dialog_button_selected_left_red);
                }
                else
                {
                    buttonClose.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    buttonReset.setBackgroundResource(R.drawable.dialog_button_selected_top_red);
                }
                // The dialog work runs after the press animation and is posted to the main thread
                // handler, since it creates and closes views.
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    // Closes any dialog left from an earlier press so two confirmations never
                    // stack.
                    if (confirmReset != null) {
                        confirmReset.close();
                        confirmReset = null;
                    }

                    dialogOutput buttonPressed = s -> {
                        if (confirmReset != null) {
                            confirmReset.close();
                            confirmReset = null;
                        }
                        // The answer is compared with the localized "yes" text; any other answer,
                        // including cancel, only closes the dialog.
                        if (s.equals(mapInstance.getContext().getString(R.string.yes))) {
                            resetAllSettings();
                        }
                    };

                    // The returned dialog is stored so the callback above, or a later press, can
                    // close it.
                    confirmReset = mapInstance.getUiManager().getDialogManager().twoButtonDialog(buttonPressed, mapInstance.getContext().getResources().getString(R.string.map_settings_reset_title), mapInstance.getContext().getResources().getString(R.string.map_layers_dialog_reset_message), mapInstance.getContext().getResources().getString(R.string.yes), mapInstance.getContext().getResources().getString(R.string.cancel), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_redflag), true);
                }), buttonReset);
            });

            // Close button
            buttonClose.setOnClickListener(v -> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
                {
                    buttonClose.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    buttonReset.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                }
                else
                {
                    buttonClose.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    buttonReset.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                }
                // Closing is deferred until the press animation ends and then posted to the main
                // thread.
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::close), buttonClose);
            });
        }
        // Hidden before attaching so the fade-in starts from an invisible box; removing first
        // avoids adding a view that already has a parent and places it last among the container's
        // children.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);

        // Posting waits until the view is attached, then plays a single 150 ms fade-in on the
        // dialog box.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Moves the topo entry in or out of the list while the box is open; it does nothing before the
     * first show has built the adapter.
     */
    public void setTopoOptionsState(boolean show)
    {
        if(mapLayersRootAdapter != null && topoRootData != null)
        {
            mapLayersRootAdapter.notifyDataSetChanged();
            if(show)
            {
                // Removing first means a repeated show call never leaves two topo entries; index
                // 11 is directly after the theme entry, and the list still holds 12 entries
                // without topo, so the index is in range.
                mapLayersDataList.remove(topoRootData);
                mapLayersDataList.add(11, topoRootData);
            }
            else
            {
                // When hiding, the entry is only dropped from the list; topoRootData stays for a
                // later show.
                mapLayersDataList.remove(topoRootData);
            }
            mapLayersRootAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Writes default values to the map preferences, then applies most of them to the source
     * manager so the map changes at once, with the theme applied last.
     */
    private void resetAllSettings()
    {
        mapInstance.getPreferencesManagerMap().setAutoZoom(false);
        mapInstance.getPreferencesManagerMap().setAutoTilt(false);

        // Set 3d buildings
        mapInstance.getPreferencesManagerMap().set3dBuildingsLayer(true);
        mapInstance.getPreferencesManagerMap().set3dBuildingsLayerShadows(true);

        mapInstance.getPreferencesManagerMap().setHillShading(false);
        mapInstance.getPreferencesManagerMap().setHillShadingTransparency(0.1f);

        // Set Map Scale
        mapInstance.getPreferencesManagerMap().setMapScale(1.5f);

        mapInstance.getPreferencesManagerMap().setLabelsLayers(true);
        mapInstance.getPreferencesManagerMap().setLabelsScale(0.9f);

        mapInstance.getPreferencesManagerMap().setPoiLayers(true);
        mapInstance.getPreferencesManagerMap().setPoiScale(0.9f);

        mapInstance.getPreferencesManagerMap().setLocationIconScale(5f);

        mapInstance.getPreferencesManagerMap().setScaleBarLayer(true);
        // Customise Visibility settings


        mapInstance.getPreferencesManagerMap().getMapPreferences()
                .edit()
                .putBoolean("map_follow_1", true).apply();
        mapInstance.getPreferencesManagerMap().getMapPreferences()
                .edit()
                .putBoolean("map_follow_2", true).apply();
        mapInstance.getPreferencesManagerMap().getMapPreferences()
                .edit()
                .putBoolean("map_follow_3", false).apply();
        mapInstance.getPreferencesManagerMap().getMapPreferences()
                .edit()
                .putBoolean("map_follow_4", false).apply();
        mapInstance.getPreferencesManagerMap().getMapPreferences()
                .edit()
                .putBoolean("map_follow_5", false).apply();
        mapInstance.getPreferencesManagerMap().getMapPreferences()
                .edit()
                .putBoolean("map_follow_6", false).apply();
        mapInstance.getPreferencesManagerMap().setEnableSatView(true);
        mapInstance.getPreferencesManagerMap().setEnableOsUK(false);
        mapInstance.getPreferencesManagerMap().setEnableWeatherRain(false);
        mapInstance.getPreferencesManagerMap().setEnableWeatherWind(false);
        mapInstance.getPreferencesManagerMap().setEnableWeatherTemp(false);


        // Customise POI Display settings
        mapInstance.getPreferencesManagerMap().setPoiPriorityFuel(true);
        mapInstance.getPreferencesManagerMap().setPoiPriorityHospital(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityPeaks(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityParking(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityRestaurant(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityCafe(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityPub(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityHotel(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityHostel(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityCamping(false);
        mapInstance.getPreferencesManagerMap().setPoiPrioritySuperMarket(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityAttraction(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityViewPoint(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityMonument(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityAtm(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityBank(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityGates(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityWater(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityToilets(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityBorderControl(false);
        mapInstance.getPreferencesManagerMap().setPoiPriorityPicnic(false);
        mapInstance.getPreferencesManagerMap().setPoiPrioritySwimming(false);

        // Map themes
        mapInstance.getPreferencesManagerMap().setMapTheme("topo_light");
        mapInstance.getPreferencesManagerMap().setMapStyle(3);
        mapInstance.getPreferencesManagerMap().setTopoHighContrast(false);
        mapInstance.getPreferencesManagerMap().setTopoContourLines(true);
        mapInstance.getPreferencesManagerMap().setTopoUnpavedHighlight(false);
        mapInstance.getPreferencesManagerMap().setTopoShowMotorWay(true);
        mapInstance.getPreferencesManagerMap().setTopoBurnDevice(false);

        mapInstance.getPreferencesManagerMap().setSpeedCameras(true);
        mapInstance.getPreferencesManagerMap().setSpeedCameraWarning(true);
        mapInstance.getPreferencesManagerMap().setSpeedCameraVoiceWarning(true);
        mapInstance.getPreferencesManagerMap().setSpeedCameraBlinkWarning(false);

        mapInstance.getPreferencesManagerMap().setBearingSensor(true);


        mapInstance.getSourceManager().setScaleBar(true);
        mapInstance.getSourceManager().setBuildingsState(true);
        mapInstance.getSourceManager().setBuildingsShadow(true);
        mapInstance.getSourceManager().setHillShade(false);
        mapInstance.getSourceManager().setHillShadeTransparency(0.1f);
        mapInstance.getSourceManager().setMapScale(1.5f);
        mapInstance.getSourceManager().setLabelsScale(0.9f);
        mapInstance.getSourceManager().setLabelsState(true);
        mapInstance.getSourceManager().setPoiState(true);
        // Reads the POI scale back from the preferences, which were set to 0.9 above, so the
        // source manager gets the same value.
        mapInstance.getSourceManager().setPoiScale(mapInstance.getPreferencesManagerMap().getPoiScale());
        mapInstance.getSourceManager().setLocationIconScale(5f);


        mapInstance.getPreferencesManagerMap().setFireAlerts(true);
        mapInstance.getPreferencesManagerMap().setFireAlertsMapIcon(true);
        mapInstance.getPreferencesManagerMap().setFireAlertsDangerAreas(true);
        mapInstance.getPreferencesManagerMap().setFireAlertsProximityAlert(true);
        mapInstance.getPreferencesManagerMap().setFireAlertsProximityAlertVoice(true);
        mapInstance.getPreferencesManagerMap().setFireAlertsProximityFlash(false);

        // The theme is read back from the preferences, so it is the "topo_light" value written
        // above.
        mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(),0);


    }

    /**
     * The body is empty, so calls through this interface have no effect on this box.
     */
    @Override
    public void setBoxVisibility(boolean show)
    {
    }

    /**
     * Only acts while the box is inflated, so a second close call does nothing.
     */
    public void close()
    {
        if (inflatedView != null)
        {
            if(selectedMapLayer != null)
            {
                selectedMapLayer.removeLayer();
                // After removing its layer the selected entry is also cleared, since the whole box
                // is going away rather than switching entries.
                selectedMapLayer.clear();
            }
            toAttachBoxes.removeView(inflatedView);
            // Dropping the view makes the next show rebuild the list and reread the theme for the
            // topo entry.
            inflatedView = null;
            // The owner is notified only after the view has left the container.
            mapLayersInterface.closeRootBox();
        }
    }
}
