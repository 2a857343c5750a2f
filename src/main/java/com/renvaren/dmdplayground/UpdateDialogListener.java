/*
 * Responds to the result of an update check. When a newer version exists, it stores the version on
 * the MapScreen, sets the settings module's status text and colour if that module exists, and then
 * shows the update dialog. Up-to-date and error results are only logged.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.utils.AppUpdateManager;

 class UpdateDialogListener implements AppUpdateManager.CheckCallback {
   final MapScreen owner;

   UpdateDialogListener(MapScreen $owner) {
       owner = $owner;
   }

   @Override
   public void onUpdateAvailable(String versionName) {
      owner.availableUpdateVersion = versionName;
      if (owner.appSettingsModule != null) {
         owner.appSettingsModule.setUpdateStatus(owner.activity.getString(R.string.app_settings_update_available, versionName));
         owner.appSettingsModule.setUpdateStatusColor(0xff4caf50);
      }
      // Runs even when the settings module is null, because only the status text and colour depend
      // on that module.
      owner.showUpdateDialog(versionName);
   }

   @Override
   public void onUpToDate() {
      Log.d("ModulesManager", "App is up to date");
   }

   @Override
   public void onError(String error) {
      Log.e("ModulesManager", "Update check failed: " + error);
   }
}
