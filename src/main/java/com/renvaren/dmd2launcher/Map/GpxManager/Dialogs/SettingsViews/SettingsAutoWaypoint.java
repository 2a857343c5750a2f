/*
 * Builds a settings panel once, on first request, with controls bound to three map preferences:
 * showing start/end waypoints, showing automatic distance waypoints, and the interval between
 * those waypoints. Each switch saves its preference and then asks the GPX manager to reload files
 * so the change is drawn. The interval is stored as an index into a string-array resource, and the
 * same array supplies the button label and the picker choices. The picker writes the index right
 * away and reloads only when auto waypoints are on. removeView detaches the cached view from the
 * container given at construction.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class SettingsAutoWaypoint extends SettingsView {

    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    /**
     * Null until the first getView call; later calls return this same view, so the listeners are
     * attached only once.
     */
    private View inflatedView;


    public SettingsAutoWaypoint(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView == null) {
            // With attachToRoot false, the container only supplies layout parameters; adding the
            // view to it is left to the caller.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_auto_waypoint, toAttachView, false);
            final MaterialSwitch startEndSwitch = inflatedView.findViewById(R.id.start_end_enable_switch);
            startEndSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowStartEndWaypoint());
            startEndSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setShowStartEndWaypoint(isChecked);
                mapInstance.getGpxManager().reloadFiles();
            });

            final MaterialSwitch autoSwitch = inflatedView.findViewById(R.id.enable_switch);
            autoSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint());
            autoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setShowAutoDistanceWaypoint(isChecked);
                mapInstance.getGpxManager().reloadFiles();
            });
            final AppCompatTextView buton = inflatedView.findViewById(R.id.distance_selection_button_text);
            final String[] distances = mapInstance.getContext().getResources().getStringArray(R.array.gpx_manager_settings_auto_waypoint_distance_entries);
            // The stored interval is used directly as an array index and must be below the array
            // length; for example, a stored 2 shows the third entry.
            buton.setText(distances[mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval()]);
            final ConstraintLayout layout = inflatedView.findViewById(R.id.distance_selection_button);
            layout.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                // The dialog preselects the stored index. Picking an item applies it at once, and
                // OK and Cancel only close the dialog, so Cancel does not undo a choice already
                // made.
                new AlertDialog.Builder(mapInstance.getContext())
                        .setTitle(mapInstance.getContext().getResources().getString(R.string.gpx_manager_settings_auto_waypoint_distance_distance))
                        .setSingleChoiceItems(distances, mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval(), (dialog, which) -> {
                            buton.setText(distances[which]);
                            mapInstance.getPreferencesManagerMap().setShowAutoDistanceInterval(which);
                            // When auto-distance waypoints are hidden, the new index is only
                            // stored and takes effect the next time files are reloaded with them
                            // on.
                            if (mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint()) {
                                mapInstance.getGpxManager().reloadFiles();
                            }
                        })
                        .setPositiveButton(mapInstance.getContext().getResources().getString(R.string.ok), null)
                        .setNegativeButton(mapInstance.getContext().getResources().getString(R.string.cancel), null)
                        .show();

            }, layout));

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
