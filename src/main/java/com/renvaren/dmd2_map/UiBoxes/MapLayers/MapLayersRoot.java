/*
 * Builds the map layers panel: a list of setting categories beside a preview area, plus a reset
 * button and a close button. Picking an entry removes the previous entry's content, shows the new
 * entry's description and adds its settings view to the preview, and the first entry is selected
 * automatically when the panel is built. The topo options entry is listed only when the stored
 * theme name contains "topo", and it can be toggled later with setTopoOptionsState. Closing tears
 * down the selected entry and the view and tells the owner through MapLayersInterface.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.LayoutInvisibleInterface;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;

import java.util.ArrayList;
import java.util.List;

public class MapLayersRoot implements LayoutInvisibleInterface {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;

    /**
     * Null before the first show and after close; show builds the list and binds its listeners
     * only while this is null.
     */
    private View inflatedView;
    private final MapLayersInterface mapLayersInterface;

    private ConstraintLayout dialogBox;

    /**
     * List order: base map, labels, location icon, buildings, hillshading, POI highlight, theme,
     * then topo options when present, with routing always last.
     */
    private List<MapLayersRootData> mapLayersDataList;

    /**
     * The entry whose settings view is in the preview; its removeLayer runs before another entry
     * replaces it and again on close.
     */
    private MapLayersRootData selectedMapLayer;
    private MapLayersRootAdapter mapLayersRootAdapter;
    /**
     * Kept outside the list so setTopoOptionsState can add or remove this same instance.
     */
    private MapLayersRootData topoRootData;

    public MapLayersRoot(MapInstance mapInstance, ViewGroup boxes, MapLayersInterface mapLayersInterface) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = boxes;
        this.mapLayersInterface = mapLayersInterface;
    }

    /**
     * Reuses an already built panel; otherwise it inflates the panel, fills the list and binds all
     * listeners before attaching.
     */
    public void show() {

        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_root, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_box);

            ListView gridView = inflatedView.findViewById(R.id.appsGrid);

            mapLayersDataList = new ArrayList<>();

            mapLayersDataList.add(new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_base_map_title),
                    mapInstance.getContext().getString(R.string.map_layers_base_map_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_base), MapLayersRootData.MapLayerTypes.base_map));


            mapLayersDataList.add(new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_scale_visibility_title),
                    mapInstance.getContext().getString(R.string.map_layers_scale_visibility_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_labels), MapLayersRootData.MapLayerTypes.labels));


            mapLayersDataList.add(new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_location_title),
                    mapInstance.getContext().getString(R.string.map_layers_location_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_nav_arrow_icon), MapLayersRootData.MapLayerTypes.mylocationicon));

            mapLayersDataList.add(new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_3D_buildings_title),
                    mapInstance.getContext().getString(R.string.map_layers_3D_buildings_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_3dbuildings), MapLayersRootData.MapLayerTypes.buildings));


            mapLayersDataList.add(new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_hillshading_title),
                    mapInstance.getContext().getString(R.string.map_layers_hillshading_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_hillshading), MapLayersRootData.MapLayerTypes.hillshading));


            mapLayersDataList.add(new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_poi_highlight_title),
                    mapInstance.getContext().getString(R.string.map_layers_poi_highlight_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_poi), MapLayersRootData.MapLayerTypes.poi_highlight));

            mapLayersDataList.add(new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_theme_title),
                    mapInstance.getContext().getString(R.string.map_layers_theme_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_theme), MapLayersRootData.MapLayerTypes.theme));


            topoRootData = new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_topo_advanced_title),
                    mapInstance.getContext().getString(R.string.map_layers_topo_advanced_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_topo_settings), MapLayersRootData.MapLayerTypes.topo_options);
            // Checked once, when the list is built; later theme changes reach the list through
            // setTopoOptionsState.
            if (mapInstance.getPreferencesManagerMap().getMapTheme().contains("topo")) {
                mapLayersDataList.add(topoRootData);
            }

            mapLayersDataList.add(new MapLayersRootData(
                    mapInstance.getContext().getString(R.string.map_layers_routing_title),
                    mapInstance.getContext().getString(R.string.map_layers_theme_description),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon), MapLayersRootData.MapLayerTypes.routing_options));


            mapLayersRootAdapter = new MapLayersRootAdapter(mapInstance.getContext(), R.layout.map_layers_root, mapLayersDataList);
            gridView.setAdapter(mapLayersRootAdapter);

            // Posted with no delay so it runs after show returns, when the click listener below is
            // already set; performItemClick then opens the first entry's settings in the preview.
            inflatedView.postDelayed(() -> {
                gridView.requestFocusFromTouch();
                gridView.performItemClick(gridView.getAdapter().getView(0, null, null), 0, gridView.getItemIdAtPosition(0));
                gridView.getAdapter().getView(0, null, null).setActivated(true);
                gridView.setItemChecked(0, true);
                gridView.setSelectionFromTop(0, 0);
            }, 0);


            ConstraintLayout map_layer_preview = inflatedView.findViewById(R.id.widget_image_preview);
            AppCompatTextView map_layer_description = inflatedView.findViewById(R.id.widget_description_text);

            // The previous entry's removeLayer runs first, so the preview holds only the new
            // entry's view. Example: with base map shown, tapping hillshading runs base map's
            // removeLayer, switches the description, then adds the hillshading view.
            gridView.setOnItemClickListener((adapterView, view, i, l) -> {
                if (selectedMapLayer != null) {
                    selectedMapLayer.removeLayer();
                }

                MapLayersRootData mapLayersRootData = (MapLayersRootData) adapterView.getItemAtPosition(i);
                selectedMapLayer = mapLayersRootData;

                map_layer_description.setText(mapLayersRootData.getLayerDescription());


                map_layer_preview.addView(mapLayersRootData.getView(mapInstance, map_layer_preview, this));

            });


            ConstraintLayout button_1 = inflatedView.findViewById(R.id.button_1);
            ConstraintLayout button_2 = inflatedView.findViewById(R.id.button_2);

            // The background pair depends on orientation: left and right drawables in landscape,
            // top and bottom in portrait.
            button_1.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                } else {
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                }

                // The reset runs after the press animation. Stored preferences are written and the
                // matching source manager states are applied, with the theme set to vtm_light,
                // style 0, in both.
                Animate.buttonPressCallback(() -> {

                    mapInstance.getPreferencesManagerMap().set3dBuildingsLayer(true);
                    mapInstance.getPreferencesManagerMap().set3dBuildingsLayerShadows(false);
                    mapInstance.getPreferencesManagerMap().setLabelsLayers(true);
                    mapInstance.getPreferencesManagerMap().setLabelsScale(1.1f);
                    mapInstance.getPreferencesManagerMap().setPoiLayers(true);
                    mapInstance.getPreferencesManagerMap().setPoiScale(1.65f);
                    mapInstance.getSourceManager().setBuildingsState(true);
                    mapInstance.getSourceManager().setBuildingsShadow(false);
                    mapInstance.getSourceManager().setLabelsState(true);
                    mapInstance.getSourceManager().setPoiState(true);
                    mapInstance.getSourceManager().setHillShade(false);
                    mapInstance.getPreferencesManagerMap().setHillShading(false);

                    mapInstance.getPreferencesManagerMap().setPoiPriorityRestaurant(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityCafe(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityPub(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityHotel(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityHostel(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityCamping(false);
                    mapInstance.getPreferencesManagerMap().setPoiPrioritySuperMarket(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityAttraction(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityViewPoint(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityAtm(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityBank(false);
                    mapInstance.getPreferencesManagerMap().setPoiPriorityMonument(false);
                    mapInstance.getPreferencesManagerMap().setMapTheme("vtm_light");
                    mapInstance.getPreferencesManagerMap().setMapStyle(0);

                    // Topo preferences are reset too, even though the theme just stored is not a
                    // topo one.
                    mapInstance.getPreferencesManagerMap().setTopoContourLines(true);
                    mapInstance.getPreferencesManagerMap().setTopoUnpavedHighlight(false);
                    mapInstance.getPreferencesManagerMap().setTopoShowMotorWay(true);
                    mapInstance.getPreferencesManagerMap().setTopoShowPrimary(true);
                    mapInstance.getPreferencesManagerMap().setTopoShowSecondary(true);

                    mapInstance.getPreferencesManagerMap().setMapScale(1.0f);
                    mapInstance.getPreferencesManagerMap().setTopoHighContrast(false);
                    mapInstance.getPreferencesManagerMap().setLocationIconScale(5.0f);
                    mapInstance.getSourceManager().setLocationIconScale(5.0f);

                    // The theme is applied on the source manager with the same name and style just
                    // stored.
                    mapInstance.getSourceManager().setTheme("vtm_light", 0);

                    // Selects the first entry again so the preview reflects the reset values,
                    // using the same steps as the initial selection.
                    gridView.requestFocusFromTouch();
                    gridView.performItemClick(gridView.getAdapter().getView(0, null, null), 0, gridView.getItemIdAtPosition(0));
                    gridView.getAdapter().getView(0, null, null).setActivated(true);
                    gridView.setItemChecked(0, true);
                    gridView.setSelectionFromTop(0, 0);

                    // superDestroy on the callbacks runs before the toast that confirms the reset.
                    mapInstance.getCallbacksInterface().superDestroy();
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_layers_reset), Toast.LENGTH_SHORT).show();

                }, button_1);

            });


            button_2.setOnClickListener(v -> {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {

                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                } else {
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                }
                // close runs only after the press animation has finished.
                Animate.buttonPressCallback(this::close, button_2);
            });


        }

        // Runs on every call: the view is hidden, then detached and re-added. Removing it first
        // avoids adding a view that already has a parent and places it last among toAttachBoxes'
        // children, and the post fades it in after layout.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);

        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);

        });

    }

    /**
     * Does nothing before the first show. With isTopo true the entry ends up at index 7, right
     * after theme and before routing; with false it is removed, and removing an absent entry
     * leaves the list unchanged.
     */
    public void setTopoOptionsState(boolean isTopo) {
        if (mapLayersRootAdapter != null && topoRootData != null) {
            mapLayersRootAdapter.notifyDataSetChanged();
            if (isTopo) {
                // Removing first keeps a single copy. add(7, ...) needs at least seven items, which
                // the fixed entries always provide.
                mapLayersDataList.remove(topoRootData);
                mapLayersDataList.add(7, topoRootData);
            } else {
                mapLayersDataList.remove(topoRootData);
            }
            mapLayersRootAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only while a view exists, so a repeated close neither removes the view again nor calls
     * closeBox twice. The selected entry gets removeLayer and clear before the view goes, and
     * nulling inflatedView makes the next show rebuild the list.
     */
    public void close() {
        if (inflatedView != null) {
            if (selectedMapLayer != null) {
                selectedMapLayer.removeLayer();
                selectedMapLayer.clear();
            }
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            mapLayersInterface.closeBox();
        }
    }

    /**
     * Dims the panel to half opacity instead of hiding it, so it stays attached; there is no
     * effect before show or after close.
     */
    @Override
    public void setBoxVisibility(boolean isVisible) {
        if (inflatedView != null) {
            if (!isVisible) {
                inflatedView.setAlpha(0.5f);
            } else {
                inflatedView.setAlpha(1f);
            }
        }

    }
}
