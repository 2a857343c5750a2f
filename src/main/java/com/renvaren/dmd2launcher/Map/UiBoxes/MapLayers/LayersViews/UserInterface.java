/*
 * Builds the map user-interface settings panel once: four switches and a map-language chooser.
 * Each switch is seeded from its saved preference before its listener is attached. The listener
 * then saves the new value and applies it at once through the UI manager, the callbacks interface
 * or the source manager. The language chooser opens a single-choice dialog whose picks update the
 * label, the saved mode and the loaded map language.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class UserInterface extends LayerView {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    private View inflatedView;

    public UserInterface(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView(){
        if(inflatedView==null){

            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_user_interface, toAttachView,false);
            // Despite its id, this switch controls street-name display.
            MaterialSwitch enable_burn_mode_switch = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            enable_burn_mode_switch.setChecked(mapInstance.getPreferencesManagerMap().getShowStreetNAme());
            enable_burn_mode_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setShowStreetNAme(isChecked);
                mapInstance.getUiManager().setStreetNameVisibility(isChecked);
            });

            // This switch controls hiding widget titles; isChecked is passed unchanged to
            // setWidgetsTitleVisibility.
            MaterialSwitch enable_contrast_switch = inflatedView.findViewById(R.id.enable_contrast_switch);
            enable_contrast_switch.setChecked(mapInstance.getPreferencesManagerMap().getHideWidgetTitles());
            enable_contrast_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setHideWidgetTitles(isChecked);
                mapInstance.getCallbacksInterface().setWidgetsTitleVisibility(isChecked);
            });

            // This switch means "hide zoom buttons", so the visibility call gets the inverse.
            // Checked gives false, which hides them.
            MaterialSwitch enable_altitudes_lines_switch = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            enable_altitudes_lines_switch.setChecked(mapInstance.getPreferencesManagerMap().getHideZoomButtons());
            enable_altitudes_lines_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setHideZoomButtons(isChecked);
                mapInstance.getUiManager().setZoomButtonsVisibility(!isChecked);
            });

            // Saves the scale-bar flag and turns the scale bar on or off in the source manager.
            MaterialSwitch scale_bar_switch = inflatedView.findViewById(R.id.scale_bar_switch);
            scale_bar_switch.setChecked(mapInstance.getPreferencesManagerMap().getScaleBarLayer());
            scale_bar_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setScaleBarLayer(isChecked);
                mapInstance.getSourceManager().setScaleBar(isChecked);
            });

            AppCompatTextView distance_selection_button_text = inflatedView.findViewById(R.id.distance_selection_button_text);
            String[] languages_options = mapInstance.getContext().getResources().getStringArray(R.array.map_settings_language_load_mode_entries);
            // The saved language mode is used directly as an index into the entries array, so it
            // must lie within that array. For example, mode 1 shows the second entry.
            distance_selection_button_text.setText(languages_options[mapInstance.getPreferencesManagerMap().getMapLanguageMode()]);
            ConstraintLayout distance_selection_button = inflatedView.findViewById(R.id.distance_selection_button);
            // A new dialog is built on every click, preselecting the saved mode.
            // Animate.buttonPressCallback receives the dialog code and the pressed button.
            distance_selection_button.setOnClickListener(v -> {
                Animate.buttonPressCallback(() -> new AlertDialog.Builder(mapInstance.getContext())
                        .setTitle(mapInstance.getContext().getResources().getString(R.string.map_settings_language_load_mode_title))
                        .setSingleChoiceItems(languages_options, mapInstance.getPreferencesManagerMap().getMapLanguageMode(), (dialog, item) -> {
                            // Each pick applies immediately: label, saved mode and language
                            // reload. The dialog stays open until the close button, whose null
                            // listener just dismisses it.
                            distance_selection_button_text.setText(languages_options[item]);
                            mapInstance.getPreferencesManagerMap().setMapLanguageMode(item);
                            mapInstance.getSourceManager().reloadLanguage();
                        })
                        .setPositiveButton(mapInstance.getContext().getResources().getString(R.string.close), null).show(), distance_selection_button);
            });
        }
        return inflatedView;
    }

    @Override
    public void removeView(){
        // Does nothing if the view was never inflated or there is no parent; the cached view is
        // kept for reuse.
        if(inflatedView!=null){
            if(toAttachView !=null){
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
