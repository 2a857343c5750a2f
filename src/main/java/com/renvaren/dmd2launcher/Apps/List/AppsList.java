/*
 * Finds every launchable app on a background thread and matches each one to its database row,
 * creating rows for apps seen for the first time. It also keeps the notification service's filter
 * in step with each app's stored notification setting. The results are sorted by label. On the
 * main thread, the one shared list is cleared and refilled, then published through the view model.
 * working is true from the start of a scan until that main-thread publish, and the filter dialog
 * reads it to decide whether to wait.
 */
package com.renvaren.dmd2launcher.Apps.List;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.renvaren.dmd2launcher.Apps.AppData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RoomDB.DaoApps;
import com.renvaren.dmd2launcher.RoomDB.EntityApps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

public class AppsList {

    /**
     * Created on first request and then kept as the same object, so anything holding it sees each
     * refill.
     */
    private List<AppData> appsList;
    private AppsListViewModel viewModel;
    private final ModulesController modulesController;
    /**
     * Set true when a scan starts. It is reset only by the main-thread publish or by onDestroy.
     */
    private boolean working = false;
    private final Object handlerToken = new Object();
    /**
     * Handle of the latest scan, used to cancel it.
     */
    private Future<?> generateAppsList = null;

    public AppsList(ModulesController modulesController) {
        this.modulesController = modulesController;

        viewModel = new ViewModelProvider((ViewModelStoreOwner) modulesController.getContext()).get(AppsListViewModel.class);
    }


    @NonNull
    public List<AppData> getAppsList() {
        // Never returns null; before the first scan it is empty.
        if (appsList == null) {
            appsList = new ArrayList<>();
        }
        return appsList;
    }

    public boolean getIsWorking() {
        return working;
    }


    public void updateAppsList() {

        working = true;

        //Stop a possible running apps list job
        if (generateAppsList != null && !generateAppsList.isDone() && !generateAppsList.isCancelled()) {
            // cancel(false) does not interrupt a running task, so an older scan may still finish
            // and post its own result.
            generateAppsList.cancel(false);
        }

        generateAppsList = modulesController.runMultiThread(() -> {

            Log.v("DMD2", "Apps List - Generating the list of device apps");
            PackageManager packageManager = modulesController.getPackageManager();
            DaoApps daoApps = modulesController.getDatabase().daoApps();
            // Local list, so the shared list is never touched off the main thread.
            final List<AppData> newAppsList = new ArrayList<>();
            try {
                // MAIN plus LAUNCHER matches launcher entry activities. One package can have
                // several, which seenPkgs removes.
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);


                List<ResolveInfo> ril = packageManager.queryIntentActivities(i, 0);
                Set<String> seenPkgs = new HashSet<>();
                // Built in a local list; the shared list is cleared and refilled on the main thread.

                for (final ResolveInfo ri : ril) {
                    if (ri.activityInfo == null) {
                        continue;
                    }


                    if (ri.activityInfo.applicationInfo == null) {
                        continue;
                    }

                    String packageName = ri.activityInfo.packageName;

                    //Skip our own launcher, or duplicate packageNames
                    if ("com.renvaren.dmd2launcher".equals(packageName) || !seenPkgs.add(packageName)) {
                        continue;
                    }

                    try {
                        String label = ri.activityInfo.applicationInfo.loadLabel(packageManager).toString();
                        Drawable icon = ri.activityInfo.applicationInfo.loadIcon(packageManager);

                        if (icon == null) {
                            // Falls back to a bundled drawable when the app gives no icon.
                            icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_dialogs_notification_icon);
                        }

                        // Package dates; fall back to 0 on failure
                        long firstInstallTime = 0L;
                        long lastUpdateTime = 0L;
                        try {
                            PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
                            firstInstallTime = pi.firstInstallTime;
                            lastUpdateTime = pi.lastUpdateTime;
                        } catch (Exception e) {
                            // Do not rethrow; just log so one broken package can't crash the whole list
                            Log.v("AppsList.java", "Apps List Warn -> getPackageInfo failed for " + packageName + ": " + e);
                        }

                        try {
                            EntityApps entityApps = daoApps.findByPackageName(packageName);

                            // First sighting: the row starts with notifications and drawer both
                            // on, the app joins the notification filter, and the row is then
                            // inserted.
                            if (entityApps == null) {
                                entityApps = new EntityApps(packageName);
                                entityApps.setShowNotification(true);
                                entityApps.setAppLabel(label);
                                entityApps.setShowOnDrawer(true);

                                newAppsList.add(new AppData(packageName, Objects.requireNonNull(icon), label, entityApps, firstInstallTime, lastUpdateTime));

                                //Add this app to the notification service
                                if (modulesController.getNotificationServiceManager() != null) {
                                    modulesController.getNotificationServiceManager().addFilteredApp(packageName);
                                }

                                daoApps.insert(entityApps);
                            }
                            else {
                                newAppsList.add(new AppData(packageName, Objects.requireNonNull(icon), label, entityApps, firstInstallTime, lastUpdateTime));

                                if (modulesController.getNotificationServiceManager() != null) {
                                    // Known app: the stored notification setting decides whether
                                    // it is added to or removed from the filter.
                                    if (entityApps.getShowNotification()) {
                                        modulesController.getNotificationServiceManager().addFilteredApp(packageName);
                                    }
                                    else {
                                        modulesController.getNotificationServiceManager().removeFilteredApp(packageName);
                                    }
                                }
                            }
                        } catch (Throwable db) {
                            Log.v("AppsList.java", "Apps List Critical -> Per-app processing failed for " + packageName + ": " + db);
                        }

                    } catch (Throwable appLoad) {
                        // Catch any runtime/linkage/JVM-level error during icon/label load or other steps
                        Log.v("AppsList.java", "Apps List Critical -> Per-app processing failed for " + packageName + ": " + appLoad);
                    }
                }


                try {
                    // Case-insensitive, so "apple" sorts before "Banana". If sorting fails, the
                    // unsorted list is still published.
                    newAppsList.sort(Comparator.comparing(AppData::getLabel, String.CASE_INSENSITIVE_ORDER));

                } catch (Throwable sortEx) {
                    Log.v("AppsList.java", "Apps List Warn -> sort failed: " + sortEx);

                }

            } catch (Throwable e) {
                    // Even after a failure, the finally block below still publishes whatever was
                    // collected.
                    Log.v("AppsList.java","Apps List Critical -> Update Apps List Exception: " + e);
            }
            finally {
                // Publishing runs on the main thread, where LiveData.setValue must be called.
                modulesController.getMainThreadHandler().postAtTime(() -> {
                    // After onDestroy the view model is null, so a late result is dropped.
                    if (viewModel != null) {
                        Log.v("AppsList.java","Apps List -> Sending List Update on the view model");
                        working = false;

                        List<AppData> sharedList = getAppsList();
                        // The list is refilled in place rather than replaced, so the dialog's
                        // adapter, which holds this list, sees the new contents on redraw.
                        sharedList.clear();
                        sharedList.addAll(newAppsList);
                        viewModel.setList(sharedList);
                    }
                }, handlerToken, SystemClock.uptimeMillis());
            }
        });
    }

    /**
     * Order matters here: cancel the scan, drop pending posts, then clear state. A post that is
     * already queued then finds a null view model.
     */
    public void onDestroy() {
        // Cancel background job if running
        if (generateAppsList != null && !generateAppsList.isDone() && !generateAppsList.isCancelled()) {
            generateAppsList.cancel(false);
        }
        generateAppsList = null;

        // Remove any pending callbacks posted with our token
        try {
            modulesController.getMainThreadHandler().removeCallbacksAndMessages(handlerToken);
        } catch (Throwable e) {
            // Defensive: do not let callback removal throw during teardown
            Log.v("DMD2", "Apps List Warn -> removeCallbacks failed: " + e);
        }

        // Clear data structures to release references
        if (appsList != null) {
            appsList.clear();
            appsList = null;
        }

        // Reset state
        working = false;

        // Reset the view model
        if (viewModel != null) {
            // Push an empty list to observers
            viewModel.setList(new ArrayList<>());
            // Clear the view model
            viewModel.clear$lifecycle_viewmodel_release();
        }
        viewModel = null;
    }
}
