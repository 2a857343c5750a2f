/*
 * Keeps MapScreen's live trip, unit and display state in line with the active profile. Before a
 * switch, the current trip is reset and published. After a switch, every section is re-applied.
 * When the slot really changed, a tracking session only records marks in TripResetPrefs, while an
 * idle one resets trip state and restarts routing. Both change handlers do their work on the main
 * thread.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import android.os.Looper;

import com.renvaren.dmdplayground.map.LocationProvider;
import com.renvaren.dmdplayground.map.TripResetPrefs;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.ProfileSets;

import java.util.Set;

public class ProfileChangeListener implements ProfileManager.Listener {
    public final MapScreen mapScreen;

    public ProfileChangeListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public void onActiveSectionsChanged(int slot, Set<String> sections) {
        // Re-applies the live session when all sections or a trip, unit or display section changed.
        boolean allSections = ProfileSets.isAllSectionsChanged(sections);
        boolean trip = allSections
                || sections.contains("TripData");
        boolean units = allSections
                || sections.contains("unit_utils_prefs");
        boolean display = allSections
                || sections.contains("display_utils_prefs");
        // Changes touching none of the three areas return here, so nothing is applied or posted.
        if (!(trip || units || display)) return;
        Runnable apply = () -> applyProfileChanges(mapScreen, trip, units, display);
        // Already on the main thread, the work runs inline; any other thread, including one with
        // no looper where myLooper is null, posts it to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            mainHandler(mapScreen).post(apply);
        }
    }

    @Override
    public void onActiveProfileChanged(int newSlot, int oldSlot) {
        Runnable apply = () -> {
            applyProfileChanges(mapScreen, true, true, true);
            if (newSlot != oldSlot) {
                TripResetPrefs.markProfileUsedFor(contextOf(mapScreen), newSlot);
                boolean tracking = locationProvider(mapScreen) != null
                        && locationProvider(mapScreen).isTracking();
                if (tracking) {
                    TripResetPrefs.markProfileUsed(contextOf(mapScreen));
                    if (TripResetPrefs.getScheduleMode(contextOf(mapScreen)) != 0) {
                        TripResetPrefs.markTripResetScheduled(contextOf(mapScreen));
                    }
                } else {
                    resetTripState(mapScreen, "profile switch");
                    restartRouting(mapScreen, "profile switch");
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            mainHandler(mapScreen).post(apply);
        }
    }

    @Override
    public void onBeforeActiveProfileChange(int newSlot, int oldSlot) {
        LocationProvider p = locationProvider(mapScreen);
        if (p == null) return;

        // The published values are read after resetTrip, and elapsed milliseconds are divided by
        // 1000.0 to give seconds; for example, 90500 ms is published as 90.5.
        p.resetTrip();
        if (tripStatsListener(mapScreen) != null) {
            tripStatsListener(mapScreen).publishTrip(
                    p.getElapsedMillis() / 1000.0,
                    p.getDistance());
        }
    }
}
