/*
 * While the tracker is active, posts a refresh and stop prompt to the UI thread, rechecking
 * activity there, and reschedules itself on the poll handler every 30 seconds.
 */
package com.renvaren.dmdplayground.hub.trips;

public class AutoRefresher implements Runnable {
   public final TripTracker tracker;

   public AutoRefresher(TripTracker tracker) {
      this.tracker = tracker;
   }

   public void run() {
      if (TripTracker.isActive(this.tracker)) {
         AutoRefresher r = this;
         TripTracker.getHost(this.tracker).runOnUi(() -> {
            if (TripTracker.isActive(r.tracker)) {
               TripTracker.refreshAll(r.tracker);
               TripTracker.showStopPrompt(r.tracker);
            }
         });
         TripTracker.getPollHandler(this.tracker).postDelayed(this, 30000L);
      }
   }
}
