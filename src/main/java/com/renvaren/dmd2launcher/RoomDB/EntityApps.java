/*
 * Room entity for app_table, with one row per app keyed by its package name. Each row holds a
 * display label and three per-app flags: show notification, show on drawer and favourite. The
 * constructor sets only the key, so the label starts null and the flags start false until their
 * setters are called.
 */
package com.renvaren.dmd2launcher.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "app_table")
public class EntityApps {

    /**
     * Primary key; it is final and non-null, so an entry's package cannot change after creation.
     */
    @PrimaryKey
    @NonNull
    private final String packageName;
    private String appLabel;
    private boolean showNotification;
    private boolean showOnDrawer;
    private boolean isFavorite;

    public EntityApps(@NonNull String packageName) {
        this.packageName = packageName;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public boolean getShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean show) {
        this.showNotification = show;
    }

    public boolean getShowOnDrawer() {
        return showOnDrawer;
    }

    public void setShowOnDrawer(boolean show) {
        this.showOnDrawer = show;
    }

    public boolean getFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean show) {
        this.isFavorite = show;
    }
}
