/*
 * Builds the GPX visibility settings pane once and caches it, with five switches. Each switch is
 * loaded from its stored preference before its listener is attached, so loading fires nothing.
 * Four of the switches save the preference and at once apply it to all tracks, arrows, waypoints
 * or waypoint titles through the GPX manager. The low-zoom switch only saves, and calls the
 * manager only when turned off. removeView detaches the cached view and keeps it for the next
 * getView.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class SettingsVisibilityView extends SettingsView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;
    private View inflatedView;

    public SettingsVisibilityView(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView=toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null){
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_visibility, toAttachView,false);


            MaterialSwitch enable_altitudes_lines = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // Found by R.id.enable_altitudes_lines_switch, this switch reads getShowTrack and
            // writes setShowTracks, then applies the value to all tracks.
            enable_altitudes_lines.setChecked(mapInstance.getPreferencesManagerMap().getShowTrack());
            enable_altitudes_lines.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowTracks(b);
                mapInstance.getGpxManager().setAllTracksVisibility(b);});


            MaterialSwitch trackArrows = inflatedView.findViewById(R.id.off_road_highlight_switch);
            // Found by R.id.off_road_highlight_switch, this switch controls track arrow
            // visibility.
            trackArrows.setChecked(mapInstance.getPreferencesManagerMap().getShowTrackArrows());
            trackArrows.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowTrackArrows(b);
                mapInstance.getGpxManager().setAllTracksArrowVisibility(b);});


            MaterialSwitch showWaypoints = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            showWaypoints.setChecked(mapInstance.getPreferencesManagerMap().getShowWaypoints());
            showWaypoints.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowWaypoints(b);
                mapInstance.getGpxManager().setAllWaypointsVisibility(b);});


            MaterialSwitch showWaypointsTitle = inflatedView.findViewById(R.id.off_road_hide_primary_switch);
            // Waypoint titles are toggled apart from the waypoints themselves, each with its own
            // preference and GPX manager call.
            showWaypointsTitle.setChecked(mapInstance.getPreferencesManagerMap().getShowWaypointsTitles());
            showWaypointsTitle.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setShowWaypointsTitles(b);
                mapInstance.getGpxManager().setAllWaypointsTitleVisibility(b);});


            MaterialSwitch hideLowZoom = inflatedView.findViewById(R.id.off_road_hide_secundary_switch);
            hideLowZoom.setChecked(mapInstance.getPreferencesManagerMap().getHideWaypointsLowZoom());
            hideLowZoom.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setHideWaypointsLowZoom(b);
                // Turning the option on only saves it. Turning it off also calls
                // resetWaypointVisibilityOnZoom, the only GPX manager call here that runs for just
                // one switch state.
                if (!b){
                    mapInstance.getGpxManager().resetWaypointVisibilityOnZoom();
                }
            });
        }
        // Returned as cached on later calls, without reloading switch states from preferences.
        return inflatedView;
    }

    @Override
    public void removeView() {
        if (inflatedView!=null&&toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
