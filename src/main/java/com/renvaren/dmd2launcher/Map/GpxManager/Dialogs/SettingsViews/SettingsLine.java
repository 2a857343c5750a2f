/*
 * Builds a panel once, on first request, with a single switch bound to the show-line-to-track
 * preference. Toggling it only stores the value and triggers no reload here. removeView detaches
 * the cached view from the container given at construction.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class SettingsLine extends SettingsView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public SettingsLine(final MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        // Inflated only once; later calls return the same view, so the listener is attached a
        // single time.
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_line_to_point, toAttachView, false);
            final MaterialSwitch gpxSwitch = inflatedView.findViewById(R.id.enable_switch);
            gpxSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowLineToTrack());
            gpxSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setShowLineToTrack(isChecked));
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Guards a call made before getView, when nothing has been inflated yet.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }

    }
}
