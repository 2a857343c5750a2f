/*
 * Watches the active overlay view and clears MapScreen's active-overlay state once that view has
 * left the window. The handler removes the listener, then on the main handler checks that the view
 * is still active and still detached before releasing the overlay host.
 */
package com.renvaren.dmdplayground;

import android.view.View;

public class ViewDetachListener implements View.OnAttachStateChangeListener {
   private final MapScreen screen;
   public ViewDetachListener(MapScreen screen) { this.screen = screen; }

      @Override
      public void onViewAttachedToWindow(View v) {}
      @Override
      public void onViewDetachedFromWindow(View v) {
         // The listener removes itself, so each registration handles at most one detach.
         v.removeOnAttachStateChangeListener(this);
         MapScreen.getMainHandler(screen).post(() -> {
            // The check is re-run after the post. If the view was re-attached or replaced in the
            // meantime, nothing is cleared.
            if (MapScreen.getActiveOverlayView(screen) == v && !v.isAttachedToWindow()) {
               MapScreen.setActiveOverlayView(screen, null);
               MapScreen.onActiveOverlayRemoved(screen);
               // The overlay host is released only after the active view is cleared and the
               // removal has been reported.
               if (MapScreen.getOverlayHost(screen) != null) MapScreen.getOverlayHost(screen).release();
            }
         });
      }
}
