/*
 * Reacts to profile manager events by reloading the route planner and the views that depend on it
 * on the main thread. Section changes are turned into a profile change with the same id as old and
 * new, so both paths share one refresh sequence.
 */
package com.renvaren.dmdplayground;

import android.os.Looper;

import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.ProfileSets;

import java.util.Set;

public class ProfileChangeHandler implements ProfileManager.Listener {
    public final MapScreen screen;

    public ProfileChangeHandler(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onActiveSectionsChanged(int activeProfileId, Set sections) {
        // Only sections that affect routing or include the planner section trigger a refresh.
        if (ProfileSets.affectsRouting(sections) || ProfileSets.containsSection(sections, ProfileSets.PLANNER_SECTION)) {
            onActiveProfileChanged(activeProfileId, activeProfileId);
        }
    }

    @Override
    public void onActiveProfileChanged(int previousId, int newId) {
        // The whole refresh is skipped when no route planner exists. Settings are applied with the
        // screen's current active profile id, not newId.
        Runnable applyChange = () -> { if (MapScreen.getRoutePlanner(this.screen) != null) {
            MapScreen.getRoutePlanner(this.screen).reloadProfile();
            MapScreen.refreshMapState(this.screen);
            if (MapScreen.getRoadbookPanel(this.screen) != null) {
                MapScreen.getRoadbookPanel(this.screen).refreshProfile();
            }
            if (MapScreen.getProfileRefresher(this.screen) != null) {
                MapScreen.getProfileRefresher(this.screen).refresh();
            }
            MapScreen.reloadRoadbookLegs(this.screen);
            MapScreen.applyProfileSettings(this.screen, MapScreen.getActiveProfileId(this.screen));
            if ((MapScreen.isMapVisible(this.screen) ? 1 : 0) != 0 && MapScreen.getMapLegend(this.screen) != null) {
                MapScreen.getMapLegend(this.screen).refreshLegend();
            }
        } };
        // Runs inline when already on the main looper, otherwise posts to the main handler, so the
        // view updates happen on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyChange.run();
        } else {
            MapScreen.getMainHandler(this.screen).post(applyChange);
        }
    }
}
