package com.renvaren.dmdplayground.hub.trips;

import android.view.View;

/**
 * Resets and restarts the polling state when the view is attached, and removes the pending
 * refresh when it is detached.
 */
public class WindowAttachListener implements View.OnAttachStateChangeListener {
   public final TripTracker tracker;

   public WindowAttachListener(TripTracker tracker) {
      this.tracker = tracker;
   }

   public void onViewAttachedToWindow(View v) {
      WindowAttachListener r = this;
      // Posted rather than run inline, so it runs on the poll handler's thread after attach.
      TripTracker.getPollHandler(this.tracker).post(() -> {
         TripTracker.resetPollingState(r.tracker);
         TripTracker.restartPolling(r.tracker);
      });
   }

   public void onViewDetachedFromWindow(View v) {
      // Removes the pending refresh so no refresh stays queued while detached.
      TripTracker.getPollHandler(this.tracker).removeCallbacks(TripTracker.getRefreshRunnable(this.tracker));
   }
}
