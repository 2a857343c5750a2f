/*
 * Builds the map-updates panel with an auto-update switch and a Wi-Fi-only switch, both backed by
 * map preferences. Turning auto-update on also starts an update right away through the downloader
 * manager, using the server map list. Turning it off only stores the flag and disables the
 * Wi-Fi-only switch. The view is inflated once and cached.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class MapUpdates extends LayerView{
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public MapUpdates(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if(inflatedView==null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_map_updates,toAttachView,false);
            MaterialSwitch enableAutoMaps = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            MaterialSwitch wifiOnly = inflatedView.findViewById(R.id.enable_contrast_switch);

            enableAutoMaps.setChecked(mapInstance.getPreferencesManagerMap().getMapAutoUpdate());
            // The lambda captures wifiOnly, which is looked up just above, so the lookup must come
            // first.
            enableAutoMaps.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                mapInstance.getPreferencesManagerMap().setMapAutoUpdate(isChecked);
                wifiOnly.setEnabled(isChecked);
                // An update starts on each switch-on, not when the panel opens. For example,
                // toggling off, on, off, on starts two updates.
                if(isChecked){mapInstance.getDownloaderManager().doMapUpdate(mapInstance.getServerMapList());}
            });

            // The Wi-Fi-only switch's enabled state mirrors the stored auto-update flag, because
            // the listener above fires only on later toggles.
            wifiOnly.setEnabled(mapInstance.getPreferencesManagerMap().getMapAutoUpdate());
            wifiOnly.setChecked(mapInstance.getPreferencesManagerMap().getMapAutoUpdateWifiOnly());
            wifiOnly.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setMapAutoUpdateWifiOnly(isChecked));
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Detaches without clearing the cached view.
        if(inflatedView!=null&&toAttachView!=null)
        {
            toAttachView.removeView(inflatedView);
        }
    }
}
