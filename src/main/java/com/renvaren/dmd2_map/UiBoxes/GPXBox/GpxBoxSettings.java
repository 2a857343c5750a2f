/*
 * Builds and shows the GPX settings dialog: a list of eight settings beside a preview area, plus a
 * reset button and a close button. Picking a list item removes the previous setting's layer and
 * fills the preview and description with the new one; the first item is picked automatically when
 * the dialog is built. Reset writes default values both to the map preferences and to the GPX
 * manager. Close detaches the dialog and calls backToRoot(0). The built view stays cached in
 * inflatedView until close clears it.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox;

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

public class GpxBoxSettings implements LayoutInvisibleInterface {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private final GpxBoxInterface gpxBoxInterface;

    /**
     * Null while the dialog is not built. show builds it then, and close sets it back to null so
     * the next show rebuilds the list and its listeners.
     */
    private View inflatedView;
    private ConstraintLayout dialogBox;

    /**
     * The setting whose view is in the preview area; null until the first item click, and replaced
     * on each click.
     */
    private GpxSettingsData  selectedGpxSetting;

    public GpxBoxSettings(MapInstance mi, ViewGroup mapsSensorsLayout, GpxBoxInterface gpxBoxInterface) {
        this.mapInstance = mi;
        this.toAttachBoxes = mapsSensorsLayout;
        this.gpxBoxInterface = gpxBoxInterface;

    }

    public void show() {

        // This block runs once per build; later show calls made without a close in between only
        // reattach the cached view.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings,this.toAttachBoxes,false);

            dialogBox = inflatedView.findViewById(R.id.dialog_box);

            ListView list = inflatedView.findViewById(R.id.appsGrid);

            // List order sets the positions: visibility is position 0, the item selected
            // automatically below.
            List<GpxSettingsData> items = new ArrayList<>();
            items.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_visibility_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_visibility_message), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_gpxmanager_settings_visibility), GpxSettingsData.SettingsTypes.visibility));
            items.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_style_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_style_message), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_gpx_manager_settings_sizes), GpxSettingsData.SettingsTypes.style));
            items.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_defaults_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_defaults_message), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_theme), GpxSettingsData.SettingsTypes.defaults));
            items.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_load_poi_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_load_poi_message), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_poi), GpxSettingsData.SettingsTypes.auto_poi));
            items.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_closest_point_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_closest_point_desc), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_gpx_manager_settings_line_point), GpxSettingsData.SettingsTypes.line_to_point));
            items.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_manager_settings_auto_waypoint_distance_title), mapInstance.getContext().getString(R.string.gpx_manager_settings_auto_waypoint_distance_desc), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_gpx_manager_settings_auto_waypoint), GpxSettingsData.SettingsTypes.distance_waypoint));
            items.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.gpx_warnings_setting), mapInstance.getContext().getString(R.string.gpx_warnings_setting_desc), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.global_icon_warning), GpxSettingsData.SettingsTypes.warnings));
            items.add(new GpxSettingsData(mapInstance.getContext().getString(R.string.map_gpx_real_time_instructions_title), mapInstance.getContext().getString(R.string.map_gpx_real_time_instructions_desc), AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_gpx_manager_settings_instructions), GpxSettingsData.SettingsTypes.instruction));

            list.setAdapter(new GpxSettingsAdapter(mapInstance.getContext(), R.layout.map_layers_root, items));
            // Posted so it runs after show returns. By then the item click listener set further
            // down is in place, so the simulated click at position 0 loads the first preview
            // through it.
            inflatedView.postDelayed(() -> {

                list.requestFocusFromTouch();
                list.performItemClick(list.getAdapter().getView(0, null, null), 0, list.getItemIdAtPosition(0));
                // highlight first item
                list.getAdapter().getView(0, null, null).setActivated(true);
                list.setItemChecked(0, true);
                list.setSelectionFromTop(0, 0);

            },0);


            ConstraintLayout widgetPreview = inflatedView.findViewById(R.id.widget_image_preview);
            AppCompatTextView widgetDescription = inflatedView.findViewById(R.id.widget_description_text);

            // Each click first lets the previous setting remove its layer, then adds the new
            // setting's view to widgetPreview. Clicking the same item twice repeats both steps.
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (selectedGpxSetting!=null){
                    selectedGpxSetting.removeLayer();
                }
                selectedGpxSetting = (GpxSettingsData) parent.getItemAtPosition(position);
                widgetDescription.setText(selectedGpxSetting.getLayerDescription());
                widgetPreview.addView(selectedGpxSetting.getView(mapInstance,widgetPreview,this));
            });


            ConstraintLayout button1 = inflatedView.findViewById(R.id.button_1);
            ConstraintLayout button2 = inflatedView.findViewById(R.id.button_2);

            // Reset highlights itself in red and unselects close, using left/right drawables when
            // the is_landscape resource is true and top/bottom ones otherwise. The defaults apply
            // only in the press animation callback.
            button1.setOnClickListener(v -> {
                //Reset to default
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    button1.setBackgroundResource(R.drawable.dialog_button_selected_left_red);
                }else{
                    button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    button1.setBackgroundResource(R.drawable.dialog_button_selected_top_red);
                }
                Animate.buttonPressCallback(() -> {

                    // Most defaults are set twice, once in the preferences and once on the
                    // GpxManager, so stored and current state agree.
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

                    mapInstance.getPreferencesManagerMap().setTrackWidth(7.0f);
                    mapInstance.getGpxManager().setAllTrackWidth(7.0f);

                    mapInstance.getPreferencesManagerMap().setTrackTransparency(1.0f);
                    mapInstance.getGpxManager().setAllTrackTransparency(1.0f);

                    mapInstance.getPreferencesManagerMap().setTrackArrowSize(4.0f);
                    mapInstance.getGpxManager().setAllArrowWidth(4.0f);

                    // UserOnMap scales its marker bitmap by getWaypointSize(), so after this reset
                    // a user marker created from a 200-pixel-wide render comes out 130 pixels
                    // wide.
                    mapInstance.getPreferencesManagerMap().setWaypointSize(0.65f);
                    mapInstance.getGpxManager().setAllWaypointSize(0.65f);

                    // The two override flags, auto POI loading and the line to track are written
                    // to preferences only, with no GpxManager call here.
                    mapInstance.getPreferencesManagerMap().setOverwriteFileColor(false);

                    mapInstance.getPreferencesManagerMap().setOverwriteUserColor(false);

                    // The preference gets the number 1 while the GpxManager gets the color name
                    // "Green"; both are set here together.
                    mapInstance.getPreferencesManagerMap().setDefaultTrackColor(1);
                    mapInstance.getGpxManager().setDefaultTrackColorOnNoColorFile("Green");

                    mapInstance.getPreferencesManagerMap().setAutoLoadPoiOnTrack(false);
                    mapInstance.getPreferencesManagerMap().setShowLineToTrack(true);

                    // The toast is shown only after all values are written.
                    Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_layers_reset), Toast.LENGTH_SHORT).show();


                },button1);
            });

            //Click on Close
            button2.setOnClickListener(v ->{
                // Close mirrors reset: it highlights itself, unselects reset with the same
                // orientation rule, and closes after the press animation.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                    button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                }else{
                    button2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    button1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                }
                Animate.buttonPressCallback(this::close,button2);
            });
        }

        // Runs on every show. Removing before adding avoids adding a view that already has this
        // parent and leaves the dialog as the last child; removeView ignores a view that is not
        // attached.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);
        // Posted so the 150 ms one-time fade starts after the view is attached. The box stays
        // invisible until then, so it never shows a full frame before the fade.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }


    /**
     * The inflatedView check makes a second close do nothing, so backToRoot(0) is called once per
     * shown dialog.
     */
    public void close(){
        if (inflatedView!=null){
            toAttachBoxes.removeView(inflatedView);
            inflatedView = null;
            this.gpxBoxInterface.backToRoot(0);
        }
    }

    /**
     * Dims rather than hides: false sets half opacity and true restores full opacity. It does
     * nothing when the dialog is not built.
     */
    @Override
    public void setBoxVisibility(boolean visibility) {
        if (inflatedView!=null){
            if (!visibility){
                inflatedView.setAlpha(0.5f);
            }else{
                inflatedView.setAlpha(1f);
            }
        }
    }
}
