/*
 * Refreshes the map screen's profile UI when the active profile changes, or when changed sections
 * affect routing or the map. The refresh runs inline on the main thread and is posted to the main
 * handler from any other thread.
 */
package com.renvaren.dmdplayground;

import android.os.Looper;

import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.ProfileSets;

import java.util.Set;

public class ProfileRefreshHandler implements ProfileManager.Listener {
    public final MapScreen screen;

    public ProfileRefreshHandler(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onActiveSectionsChanged(int activeProfileId, Set sections) {
        if (ProfileSets.affectsRouting(sections) || ProfileSets.affectsMap(sections)) {
            // The same id is passed as old and new because only the sections changed.
            onActiveProfileChanged(activeProfileId, activeProfileId);
        }
    }

    @Override
    public void onActiveProfileChanged(int previousId, int newId) {
        Runnable refresh = () -> MapScreen.refreshProfileUi(this.screen);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refresh.run();
        } else {
            MapScreen.getMainHandler(this.screen).post(refresh);
        }
    }
}
