/*
 * Builds the advanced remote-controller settings panel, where each of three switches shows one
 * boolean preference and writes it back as soon as it is toggled. The panel is inflated on first
 * use and cached in inflatedView until removeView detaches it. The next getView then inflates a
 * fresh copy that reads the current preference values.
 */
package com.renvaren.dmd2launcher.RemoteController.ControllerSettings;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

// Option for the remote control page, shows the advanced setup settings
public class ControllerAdvancedSettings extends ControllerSettings {

    private final ModulesController modulesController;
    private final ViewGroup toAttachView;
    /**
     * Null until getView first runs and again after removeView; it serves as the cache for the
     * inflated panel.
     */
    private View inflatedView;

    public ControllerAdvancedSettings(ModulesController modulesController, ViewGroup toAttachView)
    {
        this.modulesController = modulesController;
        this.toAttachView = toAttachView;
    }

    @Override
    public void removeView() {
        if (inflatedView!=null) {
            toAttachView.removeView(inflatedView);
            inflatedView = null;
        }
    }

    @Override
    public View getView() {
        if (inflatedView == null) {
            // With attachToRoot false, the panel only takes toAttachView's layout params here and
            // is not added to it.
            inflatedView = modulesController.getInflater().inflate(R.layout.controller_settings_advanced, toAttachView, false);
            @SuppressLint("UseSwitchCompatOrMaterialCode") MaterialSwitch enable_burn_mode_switch = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            // The initial state is set before the listener exists, so restoring it does not write
            // the preference back.
            enable_burn_mode_switch.setChecked(modulesController.getPreferencesHelper().getControllerAdvancedDisablePanning());
            enable_burn_mode_switch.setOnCheckedChangeListener((buttonView, isChecked) -> modulesController.getPreferencesHelper().setControllerAdvancedDisablePanning(isChecked));

            // This switch is bound to the double-tap preference, with the same read-then-listen
            // order.
            @SuppressLint("UseSwitchCompatOrMaterialCode") MaterialSwitch enable_contrast_switch = inflatedView.findViewById(R.id.enable_contrast_switch);
            enable_contrast_switch.setChecked(modulesController.getPreferencesHelper().getControllerDoubleTap());
            enable_contrast_switch.setOnCheckedChangeListener((buttonView, isChecked) -> modulesController.getPreferencesHelper().setControllerDoubleTap(isChecked));

            @SuppressLint("UseSwitchCompatOrMaterialCode") MaterialSwitch enable_contrast_switch2 = inflatedView.findViewById(R.id.enable_contrast_switch2);
            enable_contrast_switch2.setChecked(modulesController.getPreferencesHelper().getControllerAutoZoomDisable());
            enable_contrast_switch2.setOnCheckedChangeListener((buttonView, isChecked) -> modulesController.getPreferencesHelper().setControllerAutoZoomDisable(isChecked));

        }
        return inflatedView;
    }

    /**
     * Key presses are ignored on this page.
     */
    @Override
    public void setKey(int keyCode) {

    }
}
