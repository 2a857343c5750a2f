/*
 * Drives a once-per-second countdown label from an expiry, in epoch seconds, held in a shared
 * one-element array, and re-posts itself on the controller's display handler after each run. Every
 * fifth run it also polls invite availability. When under two minutes remain and a map centre
 * exists, it first asks the server to extend availability at that centre. Both callbacks write any
 * new expiry back into the same array. The loop ends through stopCountdown once the anchor view
 * has no parent.
 */
package com.renvaren.dmdplayground.hub;

import android.location.Location;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.Locale;

/**
 * Updates the remaining-time label every second and polls the server every
 * fifth tick; stops once the anchor view is detached.
 */
public class CountdownTask implements Runnable {
    public final TextView anchor;
    /**
     * One-element array, so LocationUpdateCallback and RefreshEntriesCallback can replace the
     * expiry that the next tick reads.
     */
    public final long[] expiry;
    public final TextView countdownView;
    public final LinearLayout container;
    public final HubController controller;
    /**
     * Starts at 0, so the very first run already polls the server.
     */
    public int ticks = 0;

    public CountdownTask(HubController controller, TextView anchor, long[] expiry, TextView countdownView, LinearLayout container) {
        this.anchor = anchor;
        this.expiry = expiry;
        this.countdownView = countdownView;
        this.container = container;
        this.controller = controller;
    }

    @Override
    public void run() {
        // Checked first, so a detached screen gets no label update or network call, and the task
        // is not re-posted.
        if (anchor.getParent() == null) { HubController.stopCountdown(controller); return; }

        long secondsLeft = expiry[0] - System.currentTimeMillis() / 1000;
        if (secondsLeft <= 0) {
            countdownView.setText(ResourceIds2.countdownExpired);
        } else {
            // E.g. expiry 1000 and now 875 gives 125 seconds, formatted "2:05".
            countdownView.setText(HubController.getAppContext(controller).getString(ResourceIds2.countdownRemainingFormat, String.format(Locale.US, "%d:%02d", secondsLeft / 60, secondsLeft % 60)));
        }

        if (ticks % 5 == 0) {
            Location mapCenter = HubController.getMapCenter(controller) != null ? HubController.getMapCenter(controller).getLocation() : null;
            if (secondsLeft < 120 && mapCenter != null) {
                HubController.getApiProvider(controller).setInviteAvailability(true, mapCenter.getLatitude(), mapCenter.getLongitude(),
                        new LocationUpdateCallback(this));
            }
            HubController.getApiProvider(controller).pollInviteAvailability(new RefreshEntriesCallback(this));
        }
        ticks++;
        // Re-posting at the end is what keeps the loop alive; an early return stops it.
        HubController.getDisplayHandler(controller).postDelayed(this, 1000);
    }
}
