/*
 * Updates the settings screen's update status from a check result. The update-available path is
 * the same as in UpdateDialogListener. The up-to-date and error paths each write a status line and
 * colour and then clear the settings selection. Every settings write is skipped when
 * appSettingsModule is null.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.utils.AppUpdateManager;

 class VersionCheckListener implements AppUpdateManager.CheckCallback {
   final MapScreen owner;

   VersionCheckListener(MapScreen $owner) {
       owner = $owner;
   }

   @Override
   public void onUpdateAvailable(String versionName) {
      owner.availableUpdateVersion = versionName;
      if (owner.appSettingsModule != null) {
         owner.appSettingsModule.setUpdateStatus(owner.activity.getString(R.string.app_settings_update_available, versionName));
         owner.appSettingsModule.setUpdateStatusColor(0xff4caf50);
      }
      owner.showUpdateDialog(versionName);
   }

   @Override
   public void onUpToDate() {
      // Stays "?" if the package lookup throws, so the up-to-date message still has a value to
      // format.
      String versionName = "?";
      try {
         versionName = owner.activity.getPackageManager().getPackageInfo(owner.activity.getPackageName(), 0).versionName;
      } catch (Exception ignored) {}
      if (owner.appSettingsModule != null) {
         owner.appSettingsModule.setUpdateStatus(owner.activity.getString(R.string.app_settings_update_up_to_date, versionName));
         owner.appSettingsModule.setUpdateStatusColor(0xff4caf50);
         owner.appSettingsModule.clearSelection();
      }
   }

   @Override
   public void onError(String error) {
      // The error text passed in is not shown; the status uses a fixed resource string and a
      // colour value that differs from the other branches.
      if (owner.appSettingsModule != null) {
         owner.appSettingsModule.setUpdateStatus(owner.activity.getString(R.string.app_settings_update_error));
         owner.appSettingsModule.setUpdateStatusColor(0xfff44336);
         owner.appSettingsModule.clearSelection();
      }
   }
}
