/*
 * Builds a navigation settings panel once and caches it. Three switches each show a boolean from
 * the map preferences and write it back when toggled. A button opens a single-choice dialog that
 * picks the route recalculation distance. getView inflates and wires the panel on its first call
 * and returns the same cached view after that. removeView only detaches that view from its parent,
 * so a later getView call hands back the same wired panel.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class RoutingSettings extends LayerView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;

    /**
     * Null until the first getView call; after that it holds the single panel instance returned to
     * every caller.
     */
    private View inflatedView;

    public RoutingSettings(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView == null) {
            // Inflated with attachToRoot false, so the caller must add the view to a parent
            // itself; removeView later takes it off toAttachView.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_routing_settings, toAttachView, false);

            SwitchMaterial switchMaterial = inflatedView.findViewById(R.id.enable_burn_mode_switch);
            // The stored value is applied before the listener is attached, so this initial
            // setChecked does not write the preference back.
            switchMaterial.setChecked(mapInstance.getPreferencesManagerMap().getNavAskExternalApp());
            switchMaterial.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setNavAskExternalApp(isChecked));

            SwitchMaterial switchMaterial1 = inflatedView.findViewById(R.id.enable_contrast_switch);
            switchMaterial1.setChecked(mapInstance.getPreferencesManagerMap().getNavUseVoice());
            switchMaterial1.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setNavUseVoice(isChecked));

            SwitchMaterial switchMaterial2 = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            switchMaterial2.setChecked(mapInstance.getPreferencesManagerMap().getMuteMusicOnVoice());
            switchMaterial2.setOnCheckedChangeListener((buttonView, isChecked) -> mapInstance.getPreferencesManagerMap().setMuteMusicOnVoice(isChecked));

            AppCompatTextView distanceText = inflatedView.findViewById(R.id.distance_selection_button_text);

            // Paired by index with the names array read below: values[i] is what gets stored, and
            // names[i] is what the user sees.
            String[] values = mapInstance.getContext().getResources().getStringArray(R.array.map_settings_navigation_recalculation_distance_values);
            // Stays 0, the first entry, when the stored distance matches no value.
            int distPos = 0;
            for (int i = 0; i < values.length; i++) {
                // Compares the stored distance as a string. If it prints as 100 and values holds
                // "50", "100" and "200", distPos becomes 1. The loop does not break, so the last
                // match wins.
                if (values[i].equals("" + mapInstance.getPreferencesManagerMap().getRoutingRecalDistance())) {
                    distPos = i;
                }
            }

            String[] text = mapInstance.getContext().getResources().getStringArray(R.array.map_settings_navigation_recalculation_distance_names);
            // Assumes the names array is at least as long as the values array.
            distanceText.setText(text[distPos]);

            ConstraintLayout distanceButton = inflatedView.findViewById(R.id.distance_selection_button);
            // A one-element array lets the dialog listener update the selection from inside the
            // lambda, so reopening the dialog checks the last choice.
            int[] finalDistPos = {distPos};
            distanceButton.setOnClickListener(view -> {
                Animate.buttonPressCallback(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mapInstance.getContext());
                    builder.setTitle(mapInstance.getContext().getResources().getString(R.string.map_settings_navigation_recalculation_distance))
                            .setSingleChoiceItems(text, finalDistPos[0], (dialogInterface, i) -> {
                                finalDistPos[0] = i;
                                distanceText.setText(text[i]);
                                mapInstance.getPreferencesManagerMap().setRoutingRecalDistance(values[i]);
                            }).setPositiveButton(mapInstance.getContext().getResources().getString(R.string.close), null).show();
                }, distanceButton);
            });


        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        if (inflatedView != null) {
            // Does nothing if the panel was never inflated or has no parent to detach from.
            if (toAttachView != null) {
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
