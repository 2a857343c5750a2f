/*
 * Builds the group GPX settings panel. One switch turns the loading of group GPX on or off, and
 * another stores the group GPX warning preference. The panel is inflated on the first getView call
 * and cached, and removeView detaches it from the container without discarding it.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.Settings;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews.LayerView;
import com.renvaren.dmd2launcher.R;

public class GroupSettingsGPX extends LayerView {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public GroupSettingsGPX(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {

        if (inflatedView == null) {


            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.group_manager_settings_gpx, toAttachView, false);

            MaterialSwitch ternarySwitchEnableSIDE = inflatedView.findViewById(R.id.enable_labels_switch);
            ternarySwitchEnableSIDE.setChecked(mapInstance.getPreferencesManagerMap().getLoadGroupGPX());

            // A change is persisted only on API level 26 (Android 8) and newer; on older versions
            // a toast about the Android 8 requirement is shown and no preference is changed.
            ternarySwitchEnableSIDE.setOnCheckedChangeListener((compoundButton, b) -> {
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                    mapInstance.getPreferencesManagerMap().setLoadGroupGPX(b);
                    // Turning loading off also has the GPX manager delete its group GPX, while
                    // turning it on only touches the preferences.
                    if (!b) {
                        mapInstance.getGpxManager().deleteAllGroupGPX();
                    } else {
                        // Turning loading on writes the fixed value 2 under
                        // webapi_last_group_file_date in the map preferences, replacing whatever
                        // was stored there.
                        mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putLong("webapi_last_group_file_date", 2).apply();
                    }
                }else{
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.group_manager_group_gpx_android8_required), Toast.LENGTH_SHORT).show();

                }

            });


            MaterialSwitch ternarySwitchEnablePOI = inflatedView.findViewById(R.id.enable_poi_switch);
            // The stored value is applied before the listener exists, so setting up the switch
            // does not write the preference back.
            ternarySwitchEnablePOI.setChecked(mapInstance.getPreferencesManagerMap().getLoadGroupGPXWarning());
            ternarySwitchEnablePOI.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setLoadGroupGPXWarning(b);

            });
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }
    }
}
