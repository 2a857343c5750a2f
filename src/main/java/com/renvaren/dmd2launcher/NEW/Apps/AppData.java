/*
 * Holds one launchable app as a package name, display label, icon and the database row that
 * carries its notification setting. All four fields are final and set once in the constructor.
 */
package com.renvaren.dmd2launcher.NEW.Apps;

import android.graphics.drawable.Drawable;

import com.renvaren.dmd2launcher.RoomDB.EntityApps;

public class AppData {
    private final String packageName, label;
    private final Drawable icon;
    private final EntityApps notificationApp;

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public EntityApps getNotificationDbEntry() {
        return notificationApp;
    }

    public AppData(String packageName, Drawable icon, String label, EntityApps notificationApp) {
        this.packageName = packageName;
        this.icon = icon;
        this.label = label;
        this.notificationApp = notificationApp;
    }
}
