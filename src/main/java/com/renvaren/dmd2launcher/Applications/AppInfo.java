package com.renvaren.dmd2launcher.Applications;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * One launchable app of the legacy launcher: its label, icon and package, read from the package manager.
 */
public class AppInfo {
    private final String name;
    private final String packageName;
    private final Drawable icon;

    public AppInfo(PackageManager manager, ResolveInfo info) {
        name = info.loadLabel(manager).toString();
        packageName = info.activityInfo.packageName;
        icon = info.loadIcon(manager);
    }

    public AppInfo(PackageManager manager, ApplicationInfo info) {
        name = info.loadLabel(manager).toString();
        packageName = info.packageName;
        icon = info.loadIcon(manager);
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
