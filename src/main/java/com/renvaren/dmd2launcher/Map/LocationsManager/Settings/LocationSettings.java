/*
 * Builds the location-settings panel and shows it inside the map's dialogs container. The panel
 * lists two entries, my locations visibility and hub sync, and the selected entry's settings view
 * goes into a preview area next to its description. The panel is inflated once and cached in
 * inflatedView, so later show calls only re-add it, while close drops it so the next show rebuilds
 * it. The reset button confirms through a two-button dialog, then restores default preferences and
 * reloads both location sets. The return button closes the panel and notifies the locations
 * manager.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.Settings;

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

/**
 * Passed as the visibility callback to each settings view, so slider touches in those views call
 * setBoxVisibility here.
 */
public class LocationSettings implements LayoutInvisibleInterface {


    private final MapInstance mapInstance;
    /**
     * Entry whose settings view currently sits in the preview area; its view is detached before
     * another entry's view replaces it.
     */
    private LocationSettingsData selectedGpxSetting;
    private View inflatedView;
    /**
     * Reset confirmation dialog that is open, or null; kept so a repeated press or the dialog's
     * own answer can close it.
     */
    private DMDDialog confirmReset=null;

    public LocationSettings(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    public void show() {

        // Already built: detach it first, because adding a view that still has a parent fails;
        // re-adding makes it the container's last child.
        if (inflatedView!=null){
            mapInstance.getDialogsContainer().removeView(inflatedView);
        }else{
            inflatedView= mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings,mapInstance.getDialogsContainer() ,false);
            AppCompatTextView title = inflatedView.findViewById(R.id.dialog_title);
            title.setText(mapInstance.getContext().getString(R.string.location_manager_settings_title));
            ListView settingsListView = inflatedView.findViewById(R.id.appsGrid);

            // List order matters: index 0 is the my locations entry, which the delayed block below
            // selects by default.
            ArrayList<LocationSettingsData> layerList = new ArrayList<>();

            LocationSettingsData myLocations = new LocationSettingsData(mapInstance.getContext().getString(R.string.location_manager_settings_my_locations_visibility),"",AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_gpxmanager_settings_visibility), LocationSettingsData.SettingsTypes.my_locations_visibility);
            layerList.add(myLocations);

            LocationSettingsData hubPublicLocations = new LocationSettingsData(mapInstance.getContext().getString(R.string.location_manager_settings_hub_public_settings),"",AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.dmd_hub_logo), LocationSettingsData.SettingsTypes.hub_sync);
            layerList.add(hubPublicLocations);
            LocationSettingsAdapter adapter= new LocationSettingsAdapter(mapInstance.getContext(),R.layout.map_layers_root,layerList);
            settingsListView.setAdapter(adapter);

            // Posted rather than run at once, so it executes after show returns, when the item
            // click listener set further down is already registered; the click on position 0 loads
            // the first entry's settings view into the preview.
            inflatedView.postDelayed(() -> {
                settingsListView.requestFocusFromTouch();

                settingsListView.performItemClick(
                        settingsListView.getAdapter().getView(0,null,null),
                        0,
                        settingsListView.getItemIdAtPosition(0));

                settingsListView.getAdapter().getView(0,null,null).setActivated(true);
                settingsListView.setItemChecked(0,true);
                settingsListView.setSelectionFromTop(0,0);
            },0);



            ConstraintLayout previewImage = inflatedView.findViewById(R.id.widget_image_preview);
            final AppCompatTextView layerDescription = inflatedView.findViewById(R.id.widget_description_text);

            // Swaps the preview content: the previous entry's view is removed first so the preview
            // holds one settings view at a time; each entry builds its view on first use and
            // reuses it on later clicks.
            settingsListView.setOnItemClickListener((parent, view, position, id) -> {
                if (selectedGpxSetting!=null){
                    selectedGpxSetting.removeLayer();
                }
                selectedGpxSetting=(LocationSettingsData)parent.getItemAtPosition(position);
                layerDescription.setText(selectedGpxSetting.getLayerDescription());
                previewImage.addView(selectedGpxSetting.getView(mapInstance,previewImage,this));
            });



            final ConstraintLayout buttonCloseReset = inflatedView.findViewById(R.id.button_1);
            final ConstraintLayout buttonReturn = inflatedView.findViewById(R.id.button_2);


            // Reset button: marks itself with the red selected shape and the other button
            // unselected (left/right in landscape, top/bottom otherwise), then opens the
            // confirmation on the main thread after the press animation.
            buttonCloseReset.setOnClickListener(v -> {

                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    buttonReturn.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                    buttonCloseReset.setBackgroundResource(R.drawable.dialog_button_selected_left_red);
                } else {
                    buttonReturn.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                    buttonCloseReset.setBackgroundResource(R.drawable.dialog_button_selected_top_red);
                }
                Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(()-> {

                    // Closes any confirmation still open, so at most one exists at a time.
                    if (confirmReset!=null){
                        confirmReset.close();
                        confirmReset=null;
                    }

                    dialogOutput confirmResetCallback= result -> {

                        if (confirmReset!=null){
                            confirmReset.close();
                            confirmReset=null;
                        }

                        // The dialog reports the label of the chosen button, so the check compares
                        // against the localized yes string; cancel or any other answer leaves
                        // settings unchanged.
                        if (result.equals(mapInstance.getContext().getString(R.string.yes))){
                            resetAllSettings();
                        }

                    };

                    confirmReset=mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                            confirmResetCallback,
                            mapInstance.getContext().getResources().getString(R.string.location_manager_settings_reset),
                            mapInstance.getContext().getResources().getString(R.string.location_manager_settings_reset_message),
                            mapInstance.getContext().getResources().getString(R.string.yes),
                            mapInstance.getContext().getResources().getString(R.string.cancel),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.location_notification_icon),true

                    );
                }),buttonCloseReset);

            });

            //buttonReturn
            buttonReturn.setOnClickListener(view1 -> {
                // Return button: highlights itself, clears the reset button's highlight, and
                // closes the panel after the press animation.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    buttonReturn.setBackgroundResource(R.drawable.dialog_button_selected_right);
                    buttonCloseReset.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                } else {
                    buttonReturn.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                    buttonCloseReset.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                }
                Animate.buttonPressCallback(()-> {

                    mapInstance.getMainThreadHandler().post( ()-> {
                        close();
                    });

                },buttonReturn);

            });

        }
        mapInstance.getDialogsContainer().addView(inflatedView);
    }

    /**
     * Writes defaults for both preference groups, my locations first and hub public locations
     * second. It then reloads both location sets so the map shows the new values, and confirms
     * with a short toast.
     */
    private void resetAllSettings() {

        mapInstance.getPreferencesManagerMap().setShowOnMapNewLocationDefault(true);
        mapInstance.getPreferencesManagerMap().setShowLocationIconTitle(true);
        mapInstance.getPreferencesManagerMap().setShowLocationPhoto(true);
        mapInstance.getPreferencesManagerMap().setMyLocationIconSize(0.6f);

        mapInstance.getPreferencesManagerMap().setShowHubPublicLocation(true);

        mapInstance.getPreferencesManagerMap().setShowHUBLocationPhoto(false);
        mapInstance.getPreferencesManagerMap().setShowHUBLocationTitle(true);
        mapInstance.getPreferencesManagerMap().setHUBLocationIconSize(0.5f);

        mapInstance.getLocationsManager().getMyLocationsManager().loadLocationsToMap();

        mapInstance.getLocationsManager().getHubPublicLocations().reloadLocations();

        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_layers_reset),Toast.LENGTH_SHORT).show();

    }

    /**
     * Removes the panel and nulls inflatedView so the next show inflates a fresh panel with new
     * entries; a second call does nothing because inflatedView is already null.
     */
    public void close(){

        if (inflatedView!=null){
            mapInstance.getDialogsContainer().removeView(inflatedView);
            inflatedView=null;
            mapInstance.getLocationsManager().closeLocationSettings();
        }
    }

    @Override
    public void setBoxVisibility(boolean visibility) {

    }
}
