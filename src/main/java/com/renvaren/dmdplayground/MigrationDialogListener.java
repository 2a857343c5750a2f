/*
 * Handles the profile migration conflict dialog. Showing or answering the dialog clears
 * MapScreen's "dialog showing" flag. The answers resolve the conflict through ProfileSyncManager
 * by keeping the device data or using the HUB data, and dismissing it notifies MapScreen.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.profile.ProfileSyncManager;
import com.renvaren.dmdplayground.views.DialogManager;

public class MigrationDialogListener implements DialogManager.DialogCallback {
   private final MapScreen screen;
   public MigrationDialogListener(MapScreen screen) { this.screen = screen; }
      @Override
      public void onShown() {
         // When the dialog is shown, the flag is cleared and a sync tagged
         // "migration-conflict-reoffer" is scheduled 5000 ms later; any failure in that sync is
         // swallowed.
         MapScreen.setMigrationDialogShowing(screen, false);
         // Re-offer the migration conflict after five seconds.
         MapScreen.getMainHandler(screen).postDelayed(() -> {
            try { ProfileSyncManager.getInstance(MapScreen.getHostContext(screen)).syncNow("migration-conflict-reoffer"); } catch (Throwable ignored) {}
         }, 5000);
      }
      @Override
      public void onPositive() {
         MapScreen.setMigrationDialogShowing(screen, false);
         // The positive answer keeps the device's profile data.
         ProfileSyncManager.getInstance(MapScreen.getHostContext(screen)).resolveMigrationKeepDevice();
      }
      @Override
      public void onNegative() {
         MapScreen.setMigrationDialogShowing(screen, false);
         // The negative answer resolves the conflict in favour of the HUB data.
         ProfileSyncManager.getInstance(MapScreen.getHostContext(screen)).resolveMigrationUseHub();
      }
      @Override
      public void onDismiss() {
         MapScreen.onDialogDismissed(screen);
      }
}
