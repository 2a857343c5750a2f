/*
 * Builds a visibility panel of five switches once, each set from a stored preference. Four of them
 * save their flag and at once show or hide tracks, track arrows, waypoints or waypoint titles on
 * every loaded GPX item. The fifth stores the hide-waypoints-at-low-zoom flag. The view is
 * inflated on the first getView, cached, and detached by removeView.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

public class SettingsVisibilityView extends SettingsView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;

    private View inflatedView=null;

    public SettingsVisibilityView(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if(inflatedView==null) {
            LayoutInflater inflater= mapInstance.getLayoutInflater();
            inflatedView=inflater.inflate(R.layout.gpxbox_settings_visibility, toAttachView,false);
            // The ids come from the layout; which preference each switch drives is set by this
            // code, not by the id name.
            SwitchMaterial materialSwitch=inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // The checked state is set before the listener is attached, so the initial value does
            // not fire a save. There is no user check, so any later setChecked from code would
            // also write the preference.
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowTrack());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setShowTracks(isChecked);
                // The flag is saved first, then applied to every track.
                mapInstance.getGpxManager().setAllTracksVisibility(isChecked);
            });
            materialSwitch=inflatedView.findViewById(R.id.off_road_highlight_switch);
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowTrackArrows());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setShowTrackArrows(isChecked);
                // Arrow visibility is saved and applied to all tracks, separately from track
                // visibility.
                mapInstance.getGpxManager().setAllTracksArrowVisibility(isChecked);
            });

            materialSwitch=inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowWaypoints());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setShowWaypoints(isChecked);
                mapInstance.getGpxManager().setAllWaypointsVisibility(isChecked);
            });

            materialSwitch=inflatedView.findViewById(R.id.off_road_hide_primary_switch);
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getShowWaypointsTitles());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setShowWaypointsTitles(isChecked);
                mapInstance.getGpxManager().setAllWaypointsTitleVisibility(isChecked);
            });


            materialSwitch=inflatedView.findViewById(R.id.off_road_hide_secundary_switch);
            // Turning this off makes waypoints follow the show-waypoints setting again. Turning it on only stores the
            // flag; nothing on the map changes here.
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getHideWaypointsLowZoom());
            materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mapInstance.getPreferencesManagerMap().setHideWaypointsLowZoom(isChecked);
                if(!isChecked){
                    // This re-reads the show-waypoints flag instead of forcing true, so waypoints
                    // the user switched off stay hidden.
                    mapInstance.getGpxManager().setAllWaypointsVisibility(mapInstance.getPreferencesManagerMap().getShowWaypoints());
                }
            });

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // Nothing is detached before the first getView; the cached view is kept for reuse.
        if(inflatedView!=null && toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
