/*
 * Builds the warnings settings pane once and caches it, with five switches for wrong-direction,
 * away-from-track, waypoint-track proximity, screen-flash and voice warnings. Each switch is
 * loaded from its stored preference before its listener is attached, and each listener only saves
 * the new value. Unlike the visibility pane, nothing is pushed to the GPX manager here. removeView
 * detaches the cached view but keeps it for reuse.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class SettingsWarnings extends SettingsView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;
    private View inflatedView;

    public SettingsWarnings(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView=toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null){
            // Inflated without attaching, so the caller is responsible for adding the returned
            // view to a parent.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_warnings, toAttachView,false);


            MaterialSwitch enable_wrong_direction = inflatedView.findViewById(R.id.enable_altitudes_lines_switch);
            // Setting the checked state before the listener keeps the initial load from saving the
            // same value back.
            enable_wrong_direction.setChecked(mapInstance.getPreferencesManagerMap().getShowWrongDirectionWarning());
            enable_wrong_direction.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setShowWrongDirectionWarning(b));


            MaterialSwitch enable_away_track = inflatedView.findViewById(R.id.off_road_highlight_switch);
            enable_away_track.setChecked(mapInstance.getPreferencesManagerMap().getShowAwayFromTrackWarning());
            enable_away_track.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setShowAwayFromTrackWarning(b));


            MaterialSwitch waypointsTracks = inflatedView.findViewById(R.id.waypoints_tracks_switch);
            waypointsTracks.setChecked(mapInstance.getPreferencesManagerMap().getShowWaypointTrackProximity());
            waypointsTracks.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setShowWaypointTrackProximity(b));


            MaterialSwitch screen_flash = inflatedView.findViewById(R.id.off_road_hide_motorway_switch);
            // Ids such as off_road_hide_motorway_switch are looked up inside this pane's own
            // inflated layout, so the same ids in the routes and visibility panes resolve to
            // different switches.
            screen_flash.setChecked(mapInstance.getPreferencesManagerMap().getShowScreenFlashWarning());
            screen_flash.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setShowScreenFlashWarning(b));


            MaterialSwitch play_voice = inflatedView.findViewById(R.id.off_road_hide_primary_switch);
            play_voice.setChecked(mapInstance.getPreferencesManagerMap().getPlayVoiceWarning());
            play_voice.setOnCheckedChangeListener((compoundButton, b) -> mapInstance.getPreferencesManagerMap().setPlayVoiceWarning(b));

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        if (inflatedView!=null&&toAttachView!=null){
            // Detaches only; inflatedView stays set, so the next getView skips inflation.
            toAttachView.removeView(inflatedView);
        }
    }
}
