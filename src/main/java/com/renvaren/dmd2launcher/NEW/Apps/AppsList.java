/*
 * Builds the list of launchable apps on a background thread and publishes it through a view model
 * shared with the activity. The constructor starts the scan at once. The worker merges each app
 * with its stored database row, creating rows for new apps, and updates the notification filter.
 * Results are appended on the main thread, where the working flag is also cleared.
 */
package com.renvaren.dmd2launcher.NEW.Apps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.NEW.RoomDB.DaoApps;
import com.renvaren.dmd2launcher.RoomDB.EntityApps;
import com.renvaren.dmd2launcher.NEW.Utility.NotificationListener.NotificationService;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

public class AppsList {
    /**
     * True from the start of the scan until the results are published on the main thread; volatile
     * so callers on any thread see the change.
     */
    private volatile boolean working = false;
    private final ModulesController modulesController;
    private List<AppData> appsList;
    private final AppsListViewModel viewModel;

    /**
     * Creates the list on first access so callers never get null; before the scan publishes, the
     * returned list is empty.
     */
    public List<AppData> getAppsList() {
        if (appsList == null) {
            appsList = new ArrayList<>();
        }
        return appsList;
    }

    public boolean getIsWorking() {
        return working;
    }

    public AppsList(ModulesController modulesController) {
        this.modulesController = modulesController;
        // The cast requires the activity to implement ViewModelStoreOwner. The view model is
        // scoped to that activity, so every observer there receives the same list.
        viewModel = new ViewModelProvider((ViewModelStoreOwner) modulesController.getActivity()).get(AppsListViewModel.class);
        updateAppsList();
    }

    private void updateAppsList() {
        // Tied to the main looper so the result step can touch LiveData and the shared list on the
        // UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        working = true;
        Thread thread = new Thread(() -> {

            PackageManager pm = modulesController.getActivity().getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> resInfos = pm.queryIntentActivities(mainIntent, 0);
            DaoApps daoApps = modulesController.getDatabase().daoApps();
            // Built in a local list; the shared list is filled on the main thread.
            final List<AppData> newAppsList = new ArrayList<>();

            boolean isDuplicate;
            String duplicateString = "", currentPackage;

            for (ResolveInfo resolveInfo : resInfos) {
                isDuplicate = false;
                boolean validApp = true;

                // Entries lacking activity or application info are skipped, and two hard-coded
                // package names are never listed.
                if (resolveInfo.activityInfo == null || resolveInfo.activityInfo.applicationInfo == null) {
                    validApp = false;
                } else if (resolveInfo.activityInfo.packageName.equals("com.topjohnwu.magisk") || resolveInfo.activityInfo.packageName.equals("com.renvaren.dmd2launcher")) {
                    validApp = false;
                }

                if (validApp) {
                    currentPackage = resolveInfo.activityInfo.packageName;

                    // Compares only with the previous accepted package, so a repeat is dropped
                    // when it comes right after its twin: A, A, B yields A and B.
                    if (currentPackage.equals(duplicateString)) {
                        isDuplicate = true;
                    } else {
                        duplicateString = currentPackage;
                    }

                    if (!isDuplicate) {
                        String appName = resolveInfo.activityInfo.applicationInfo.loadLabel(pm).toString();
                        Drawable icon = null;

                        if (resolveInfo.activityInfo.applicationInfo.loadIcon(pm) != null) {
                            try {
                                icon = resolveInfo.activityInfo.applicationInfo.loadIcon(pm);
                            } catch (Exception e) {
                                Log.v("DMD2", "Exception: " + e);
                            }
                        }
                        if (icon == null) {
                            icon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.dialog_notification_icon);
                        }

                        // Runs on this worker thread because Room rejects queries on the main
                        // thread by default.
                        EntityApps app = daoApps.findByPackageName(currentPackage);
                        // A package with no stored row gets a new one with notifications shown,
                        // and is added to the notification filter. The insert runs later on the
                        // database executor, so the AppData holds the row before it is saved.
                        if (app == null) {
                            app = new EntityApps(currentPackage);
                            app.setShowNotification(true);
                            app.setAppLabel(appName);
                            AppData appData = new AppData(currentPackage, icon, appName, app);
                            newAppsList.add(appData);
                            NotificationService.addFilteredApp(currentPackage);

                            EntityApps finalApp = app;
                            modulesController.getDatabase().databaseWriteExecutor.execute(() -> daoApps.insert(finalApp));
                        } else {
                            AppData appData = new AppData(currentPackage, icon, appName, app);
                            newAppsList.add(appData);
                            // Known apps follow their stored choice, either adding or removing the
                            // package from the notification filter.
                            if (app.getShowNotification()) {
                                NotificationService.addFilteredApp(currentPackage);
                            } else {
                                NotificationService.removeFilteredApp(currentPackage);
                            }
                        }
                    }
                }
            }

            // LiveData setValue must run on the main thread, hence the post. The constructor is
            // the only caller of this scan, so the list is filled once.
            handler.post(() -> {
                working = false;
                getAppsList().addAll(newAppsList);
                viewModel.setList(getAppsList());
            });
        });

        thread.start();
    }
}
