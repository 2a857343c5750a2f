/*
 * Builds the fire-alert settings panel once and links six switches to map preferences. The master,
 * marker and area switches also drive the fire alert manager's pin and danger-area visibility. The
 * master switch controls the other five: while it is off they stay disabled, and toggling it
 * enables or disables them and shows or hides pins and areas. Changing the master switch needs a
 * licence; without one the preference stays as it was and the purchase dialog opens. getView
 * inflates lazily and caches the result, and removeView only detaches it from the container.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class FireAlerts extends LayerView{
    private final MapInstance mapInstance;
    /**
     * Parent used for the inflated view's layout params and as the container removeView detaches
     * from.
     */
    private final ViewGroup toAttachView;
    /**
     * Null until the first getView; after that it holds the one panel instance with its listeners.
     */
    private View inflatedView;

    public FireAlerts(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        // Only the first call inflates and wires listeners; later calls return the cached view, so
        // listeners are never registered twice.
        if(inflatedView==null) {
            // attachToRoot is false: the container supplies layout params, but the caller must add
            // the returned view itself.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_fire_alerts,toAttachView,false);
            MaterialSwitch enableSwitch = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            MaterialSwitch markerSwitch = inflatedView.findViewById(R.id.enable_contrast_switch);
            MaterialSwitch areaSwitch = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            MaterialSwitch highlightSwitch = inflatedView.findViewById(R.id.off_road_highlight_switch);
            MaterialSwitch voiceSwitch = inflatedView.findViewById(R.id.alert_voice_switch);
            MaterialSwitch flashSwitch = inflatedView.findViewById(R.id.flash_screen_switch);

            enableSwitch.setChecked(mapInstance.getPreferencesManagerMap().getFireAlerts());
            // The sub-switches still receive their stored checked state below; only their enabled
            // state depends on the master preference.
            if(!mapInstance.getPreferencesManagerMap().getFireAlerts())
            {
                markerSwitch.setEnabled(false);
                areaSwitch.setEnabled(false);
                highlightSwitch.setEnabled(false);
                voiceSwitch.setEnabled(false);
                flashSwitch.setEnabled(false);
            }

            // This listener is set after setChecked, so restoring the stored state does not fire
            // it.
            enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(mapInstance.getLicensed()) {
                    mapInstance.getPreferencesManagerMap().setFireAlerts(isChecked);
                    markerSwitch.setEnabled(isChecked);
                    areaSwitch.setEnabled(isChecked);
                    highlightSwitch.setEnabled(isChecked);
                    voiceSwitch.setEnabled(isChecked);
                    flashSwitch.setEnabled(isChecked);

                    // Turning on shows pins and danger areas only where their own preferences are
                    // on. For example, map icon on and danger areas off shows pins only. Turning
                    // off hides both whatever those preferences say.
                    if(isChecked)
                    {
                        if(mapInstance.getPreferencesManagerMap().getFireAlertsMapIcon())
                        {
                            mapInstance.getFireAlertManager().setPinVisibility(true);
                        }
                        if(mapInstance.getPreferencesManagerMap().getFireAlertsDangerAreas())
                        {
                            mapInstance.getFireAlertManager().setDangerAreasVisibility(true);
                        }
                    }
                    else{
                        mapInstance.getFireAlertManager().setPinVisibility(false);
                        mapInstance.getFireAlertManager().setDangerAreasVisibility(false);
                    }
                }
                else{
                    // Without a licence the master preference and the sub-switches' enabled state
                    // stay unchanged; the user sees the limitation message and is sent to the
                    // purchase dialog.
                    Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.license_limitation_message),
                            Toast.LENGTH_LONG).show();
                    mapInstance.getModulesController().getMap().startPurchaseDialog();
                }
            });

            markerSwitch.setChecked(mapInstance.getPreferencesManagerMap().getFireAlertsMapIcon());
            // Stores the choice and applies pin visibility at once. It can only be toggled while
            // the master switch has it enabled.
            markerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setFireAlertsMapIcon(isChecked);
                mapInstance.getFireAlertManager().setPinVisibility(isChecked);
            });

            areaSwitch.setChecked(mapInstance.getPreferencesManagerMap().getFireAlertsDangerAreas());
            // Same pattern as the marker switch, but for danger-area visibility.
            areaSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setFireAlertsDangerAreas(isChecked);
                mapInstance.getFireAlertManager().setDangerAreasVisibility(isChecked);
            });

            highlightSwitch.setChecked(mapInstance.getPreferencesManagerMap().getFireAlertsProximityAlert());
            // The last three switches only store preferences; nothing on the map changes here when
            // they are toggled.
            highlightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setFireAlertsProximityAlert(isChecked));

            voiceSwitch.setChecked(mapInstance.getPreferencesManagerMap().getFireAlertsProximityAlertVoice());
            voiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setFireAlertsProximityAlertVoice(isChecked));

            flashSwitch.setChecked(mapInstance.getPreferencesManagerMap().getFireAlertsProximityFlash());
            flashSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setFireAlertsProximityFlash(isChecked));
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Detaching keeps inflatedView, so a later getView returns the same panel with its
        // listeners still attached.
        if(inflatedView!=null&&toAttachView!=null)
        {
            toAttachView.removeView(inflatedView);
        }
    }

}
