/*
 * Builds a one-switch panel that turns on or off the line drawn from the current point to the
 * track. The view is inflated once and then reused, and the switch writes only the preference.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

public class SettingsLine extends SettingsView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public SettingsLine(MapInstance mapInstance, ViewGroup toAttachView){
        this.mapInstance=mapInstance;
        this.toAttachView=toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_line_to_point, toAttachView, false);

            SwitchMaterial switchMaterial = inflatedView.findViewById(R.id.enable_switch);
            // The stored value is applied before the listener is set, so opening the panel does
            // not write the preference again.
            switchMaterial.setChecked(mapInstance.getPreferencesManagerMap().getShowLineToTrack());
            switchMaterial.setOnCheckedChangeListener((compoundButton, b) -> {
                // Nothing is redrawn here; any effect on the map depends on where this preference
                // is read.
                mapInstance.getPreferencesManagerMap().setShowLineToTrack(b);
            });

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // This only detaches from the parent; the cached view is kept for reuse.
        if(inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
