/*
 * Builds the settings panel for automatic track waypoints. It has two switches, one for start/end
 * markers and one for markers at a fixed distance interval, plus a button that opens a
 * single-choice dialog for that interval. Each change is written to the map preferences and then
 * triggers a reload of the track POIs. getView inflates the layout once and reuses it, and
 * removeView detaches it from the parent.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;

public class SettingsAutoWaypoint extends SettingsView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public SettingsAutoWaypoint(MapInstance mapInstance, ViewGroup toAttachView){
        this.mapInstance=mapInstance;
        this.toAttachView=toAttachView;
    }

    @Override
    public View getView() {
        // The view is built only on the first call; later calls return the same instance with its
        // listeners already attached.
        if (inflatedView==null) {
            // attachToRoot is false, so the caller decides when to add the view to toAttachView.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_auto_waypoint, toAttachView, false);


            SwitchMaterial startEndSwitchMaterial = inflatedView.findViewById(R.id.start_end_enable_switch);
            // setChecked runs before the listener is attached, so showing the stored value does
            // not write it back or reload the POIs.
            startEndSwitchMaterial.setChecked(mapInstance.getPreferencesManagerMap().getShowStartEndWaypoint());
            startEndSwitchMaterial.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowStartEndWaypoint(b);
                mapInstance.getGpxManager().reloadTrackPOI();
            });


            SwitchMaterial autoDistanceSwitchMaterial = inflatedView.findViewById(R.id.enable_switch);
            autoDistanceSwitchMaterial.setChecked(mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint());
            autoDistanceSwitchMaterial.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowAutoDistanceWaypoint(b);
                mapInstance.getGpxManager().reloadTrackPOI();
            });

            AppCompatTextView distanceText = inflatedView.findViewById(R.id.distance_selection_button_text);
            String[] distanceOptions=mapInstance.getContext().getResources().getStringArray(R.array.gpx_manager_settings_auto_waypoint_distance_entries);
            // The stored interval is used as an index into the entries array, so the preference
            // values must stay in step with the array order.
            distanceText.setText(distanceOptions[mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval()]);

            ConstraintLayout languageButton = inflatedView.findViewById(R.id.distance_selection_button);
            languageButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                AlertDialog dialog = new AlertDialog.Builder(mapInstance.getContext())
                        .setTitle(mapInstance.getContext().getResources().getString(R.string.gpx_manager_settings_auto_waypoint_distance_distance))
                        .setSingleChoiceItems(distanceOptions, mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval(), (dialogInterface, i) -> {
                            distanceText.setText(distanceOptions[i]);
                            mapInstance.getPreferencesManagerMap().setShowAutoDistanceInterval(i);
                            // Reloading is skipped while distance waypoints are off, because a new
                            // interval has nothing visible to change.
                            if(mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint())mapInstance.getGpxManager().reloadTrackPOI();
                        })
                        .setPositiveButton(mapInstance.getContext().getResources().getString(R.string.ok), null)
                        .setNegativeButton(mapInstance.getContext().getResources().getString(R.string.cancel), null)
                        .show();

            }, languageButton));

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Both checks allow calling this before getView or without a parent; the inflated view is
        // kept for reuse.
        if(inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
