/*
 * Builds, on first request, the panel of online map layer options: five switches that each mirror
 * one boolean map preference, plus a button that opens a single-choice dialog for the extra raster
 * layer index. getView inflates the layout once and caches it, so later calls return the same view
 * with its listeners already wired; removeView only detaches that cached view from the parent.
 * Each switch gets its stored value before its listener is attached. Each switch listener refuses
 * the change while the map instance reports no license, showing a message and the purchase dialog
 * instead of writing the preference.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

/**
 * The parent passed in is used only to supply layout params during inflation and as the container
 * removeView detaches from; this class never adds the view to it.
 */
public class OnlineLayerToggle extends LayerView {

    /**
     * Null until the first getView call and never cleared afterwards, so a later getView after
     * removeView reuses the same view instead of inflating again.
     */
    private View inflatedView;
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    public OnlineLayerToggle(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null)
        {
            // attachToRoot is false, so the returned view is not yet in the parent and the caller
            // must add it.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_online_toggle, toAttachView,false);


            MaterialSwitch sw1 = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            // The initial state is set before the listener exists so that restoring the stored
            // value does not fire the listener, which would otherwise run the license check or
            // rewrite the preference during setup.
            sw1.setChecked(mapInstance.getPreferencesManagerMap().getEnableSatView());
            sw1.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                // Without a license the listener returns before the setter, so the stored
                // preference is left unchanged; the toast and the purchase dialog are its only
                // effects.
                if (!mapInstance.getLicensed()) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.license_limitation_message), Toast.LENGTH_LONG).show();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();
                    return;
                }
                mapInstance.getPreferencesManagerMap().setEnableSatView(isChecked);
            });


            // Same pattern, bound to the OsUK preference through this id; which preference each
            // switch controls is fixed only by these findViewById and getter/setter pairings.
            MaterialSwitch sw2 = inflatedView.findViewById(R.id.enable_contrast_switch);
            sw2.setChecked(mapInstance.getPreferencesManagerMap().getEnableOsUK());
            sw2.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                if (!mapInstance.getLicensed()) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.license_limitation_message), Toast.LENGTH_LONG).show();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();
                    return;
                }
                mapInstance.getPreferencesManagerMap().setEnableOsUK(isChecked);
            });


            MaterialSwitch sw3 = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            sw3.setChecked(mapInstance.getPreferencesManagerMap().getEnableWeatherRain());
            sw3.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                if (!mapInstance.getLicensed()) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.license_limitation_message), Toast.LENGTH_LONG).show();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();
                    return;
                }
                mapInstance.getPreferencesManagerMap().setEnableWeatherRain(isChecked);
            });

            MaterialSwitch sw4 = inflatedView.findViewById(R.id.off_road_highlight_switch);
            sw4.setChecked(mapInstance.getPreferencesManagerMap().getEnableWeatherWind());
            sw4.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                if (!mapInstance.getLicensed()) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.license_limitation_message), Toast.LENGTH_LONG).show();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();
                    return;
                }
                mapInstance.getPreferencesManagerMap().setEnableWeatherWind(isChecked);
            });

            MaterialSwitch sw5 = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            sw5.setChecked(mapInstance.getPreferencesManagerMap().getEnableWeatherTemp());
            sw5.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                if (!mapInstance.getLicensed()) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.license_limitation_message), Toast.LENGTH_LONG).show();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();
                    return;
                }
                mapInstance.getPreferencesManagerMap().setEnableWeatherTemp(isChecked);
            });


            AppCompatTextView distanceText = inflatedView.findViewById(R.id.distance_selection_button_text);
            // The stored preference is used directly as an index into this array, so it must lie
            // between 0 and the array length minus one; a stored 1 shows the array's second entry,
            // while a value past the end throws ArrayIndexOutOfBoundsException here.
            String[] extraLayers = mapInstance.getContext().getResources().getStringArray(R.array.extra_raster_layers_entries);
            distanceText.setText(extraLayers[mapInstance.getPreferencesManagerMap().getOnlineExtraLayer()]);
            ConstraintLayout extraLayerSelection = inflatedView.findViewById(R.id.distance_selection_button);
            // Unlike the switches, this selection has no license check.
            extraLayerSelection.setOnClickListener((View view) ->
            {

                Animate.buttonPressCallback(() -> {
                    // The checked item is re-read from preferences each time the dialog opens, so
                    // it reflects the last choice. Tapping an item updates the button text and
                    // saves the index at once without closing the dialog; Close has no listener
                    // and only dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mapInstance.getContext())
                            .setTitle(mapInstance.getContext().getResources().getString(R.string.extra_raster_layer))
                            .setSingleChoiceItems(extraLayers, mapInstance.getPreferencesManagerMap().getOnlineExtraLayer(), (dialog, which) -> {
                                distanceText.setText(extraLayers[which]);
                                mapInstance.getPreferencesManagerMap().setOnlineExtraLayer(which);
                            })
                            .setPositiveButton(mapInstance.getContext().getResources().getString(R.string.close), null);
                    //display dialog
                    builder.show();
                }, extraLayerSelection);


            });
        }
        return inflatedView;
    }


    @Override
    public void removeView() {
        // A no-op before the first getView call or when no parent was given.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }
    }
}
