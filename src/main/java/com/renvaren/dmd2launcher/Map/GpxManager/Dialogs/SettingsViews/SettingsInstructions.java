/*
 * Builds, on first request, a panel of five switches bound to GPX instruction preferences:
 * turn-by-turn, general instructions, angle text, flash and voice. Whether the dependent switches
 * are enabled comes from the two master preferences. The angle switch is enabled only while
 * general instructions is on, and the flash and voice switches are enabled while either master is
 * on. Each master listener saves its value first and then reads both preferences back to recompute
 * these states. The same rules are applied once at build time, because the listeners run only on
 * change.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class SettingsInstructions extends SettingsView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public SettingsInstructions(final MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_instructions, toAttachView, false);

            // The flash and voice switches are looked up before the master listeners are set,
            // because those listeners change whether these switches are enabled.
            final MaterialSwitch gpxSwitch = inflatedView.findViewById(R.id.enable_turnbyturn_switch);
            final MaterialSwitch offPrimarySwitch = inflatedView.findViewById(R.id.off_road_hide_primary_switch);
            final MaterialSwitch offMotorwaySwitch = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);

            gpxSwitch.setChecked(mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn());
            gpxSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setGPXInstructionsTurnByTurn(isChecked);
                // The other master's state is read from preferences rather than from its switch.
                // The two ifs are exact opposites, so exactly one of them runs.
                if (mapInstance.getPreferencesManagerMap().getGPXInstructions() || mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn()) {
                    offPrimarySwitch.setEnabled(true);
                    offMotorwaySwitch.setEnabled(true);
                }
                if (!mapInstance.getPreferencesManagerMap().getGPXInstructions() && !mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn()) {
                    offPrimarySwitch.setEnabled(false);
                    offMotorwaySwitch.setEnabled(false);
                }
            });

            // Despite its id, this switch is bound to the general instructions preference and is
            // the second master switch.
            final MaterialSwitch altitudeSwitch = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            final MaterialSwitch anglesSwitch = inflatedView.findViewById(R.id.enable_curve_angle_switch);

            altitudeSwitch.setChecked(mapInstance.getPreferencesManagerMap().getGPXInstructions());
            altitudeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setGPXInstructions(isChecked);
                // The angle-text switch depends only on this master, not on turn-by-turn.
                anglesSwitch.setEnabled(isChecked);
                if (mapInstance.getPreferencesManagerMap().getGPXInstructions() || mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn()) {
                    offPrimarySwitch.setEnabled(true);
                    offMotorwaySwitch.setEnabled(true);
                }
                if (!mapInstance.getPreferencesManagerMap().getGPXInstructions() && !mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn()) {
                    offPrimarySwitch.setEnabled(false);
                    offMotorwaySwitch.setEnabled(false);
                }
            });

            // Startup state follows the listener rules; for example, with instructions off and
            // turn-by-turn on, the angle switch is disabled while flash and voice are enabled.
            anglesSwitch.setEnabled(mapInstance.getPreferencesManagerMap().getGPXInstructions());
            anglesSwitch.setChecked(mapInstance.getPreferencesManagerMap().getGPXAngleText());
            anglesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setGPXAngleText(isChecked);
            });


            // Despite its id, offMotorwaySwitch is bound to the flash preference.
            offMotorwaySwitch.setEnabled(mapInstance.getPreferencesManagerMap().getGPXInstructions() || mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn());
            offPrimarySwitch.setEnabled(mapInstance.getPreferencesManagerMap().getGPXInstructions() || mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn());
            offMotorwaySwitch.setChecked(mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash());
            offMotorwaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setGPXInstructionsFlash(isChecked);

            });

            // Despite its id, offPrimarySwitch is bound to the voice preference; toggling it only
            // stores the value.
            offPrimarySwitch.setChecked(mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice());
            offPrimarySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setGPXInstructionsVoice(isChecked);

            });


        }

        return inflatedView;


    }

    @Override
    public void removeView() {
        // Guards a call made before getView; otherwise detaches the cached view.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }

    }
}
