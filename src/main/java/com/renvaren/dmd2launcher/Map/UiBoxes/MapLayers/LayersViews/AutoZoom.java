/*
 * Builds, once, a settings panel of three switches bound to the map preferences: auto zoom, auto
 * tilt and the bearing sensor. Each switch starts from the stored value and writes every change
 * straight back through the preferences manager. removeView detaches the panel but keeps it, so a
 * later getView returns the same view with its listeners still in place.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class AutoZoom  extends LayerView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public AutoZoom(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }
    @Override
    public View getView()
    {
        if (inflatedView == null)
        {
            // Inflated with attachToRoot false, so the caller decides when to add it to
            // toAttachView; the switch states are read from preferences only here, on first
            // inflation.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_auto_zoom, toAttachView, false);

            MaterialSwitch enable_burn_mode_switch = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            // setChecked runs before the listener is attached, so restoring the stored value does
            // not write it back.
            enable_burn_mode_switch.setChecked(mapInstance.getPreferencesManagerMap().getAutoZoom());
            enable_burn_mode_switch.setOnCheckedChangeListener((view, isChecked) -> mapInstance.getPreferencesManagerMap().setAutoZoom(isChecked));

            MaterialSwitch enable_contrast_switch = inflatedView.findViewById(R.id.enable_contrast_switch);
            enable_contrast_switch.setChecked(mapInstance.getPreferencesManagerMap().getAutoTilt());
            enable_contrast_switch.setOnCheckedChangeListener((view, isChecked) -> mapInstance.getPreferencesManagerMap().setAutoTilt(isChecked));

            MaterialSwitch bearing_sensor_switch = inflatedView.findViewById(R.id.bearing_state_switch);
            bearing_sensor_switch.setChecked(mapInstance.getPreferencesManagerMap().getBearingSensor());
            bearing_sensor_switch.setOnCheckedChangeListener((view, isChecked) -> mapInstance.getPreferencesManagerMap().setBearingSensor(isChecked));


        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        if (inflatedView!=null && toAttachView!=null)
        {
            toAttachView.removeView(inflatedView);
        }
    }
}
