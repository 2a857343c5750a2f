/*
 * Builds, on first request, a speed camera settings panel with one main switch and three dependent
 * warning switches. The main switch stores the speed camera preference and enables or disables the
 * other three to match; while it is off they stay visible but cannot be toggled, and their stored
 * values are kept. Only the main switch is gated by the license check. The view is inflated once
 * and cached; removeView only detaches it.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class SpeedCameras extends LayerView {

    private View inflatedView;
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;

    public SpeedCameras(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {

        if (inflatedView==null)
        {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_speed_cameras, toAttachView,false);

            // All four switches are looked up before any listener is attached, because the main
            // switch's listener captures the other three.
            MaterialSwitch sw1 = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            MaterialSwitch sw2 = inflatedView.findViewById(R.id.enable_contrast_switch);
            MaterialSwitch sw3 = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            MaterialSwitch sw4 = inflatedView.findViewById(R.id.off_road_highlight_switch);

            sw1.setChecked(mapInstance.getPreferencesManagerMap().getSpeedCameras());
            // The dependents' enabled state follows the stored main value at inflation; a stored
            // false leaves all three disabled until the main switch is turned on.
            sw2.setEnabled(sw1.isChecked());
            sw3.setEnabled(sw1.isChecked());
            sw4.setEnabled(sw1.isChecked());
            sw1.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                // When unlicensed, the listener returns before both the save and the setEnabled
                // calls, so the dependents keep their current enabled state.
                if (!mapInstance.getLicensed()) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.license_limitation_message), Toast.LENGTH_LONG).show();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();

                    return;
                }
                mapInstance.getPreferencesManagerMap().setSpeedCameras(isChecked);
                sw2.setEnabled(isChecked);
                sw3.setEnabled(isChecked);
                sw4.setEnabled(isChecked);
            });

            // These three save without a license check; the user can only toggle them while the
            // main switch has them enabled.
            sw2.setChecked(mapInstance.getPreferencesManagerMap().getSpeedCameraWarning());
            sw2.setOnCheckedChangeListener((buttonView, isChecked) ->
                    mapInstance.getPreferencesManagerMap().setSpeedCameraWarning(isChecked));


            sw3.setChecked(mapInstance.getPreferencesManagerMap().getSpeedCameraVoiceWarning());
            sw3.setOnCheckedChangeListener((buttonView, isChecked) ->
                    mapInstance.getPreferencesManagerMap().setSpeedCameraVoiceWarning(isChecked));


            sw4.setChecked(mapInstance.getPreferencesManagerMap().getSpeedCameraBlinkWarning());
            sw4.setOnCheckedChangeListener((buttonView, isChecked) ->
                    mapInstance.getPreferencesManagerMap().setSpeedCameraBlinkWarning(isChecked));

        }
        return inflatedView;
    }


    @Override
    public void removeView() {
        // A no-op before the first getView call; the cached view is kept, so a later getView
        // returns it without inflating again.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }
    }
}
