package com.renvaren.dmd2launcher.NEW.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;

import com.renvaren.dmd2launcher.RoomDB.EntityApps;

import java.util.List;

/**
 * The apps table of DBMain, the same table the launcher's DaoApps serves: its queries are used,
 * and the notification state is the row's show_notification flag.
 */
public final class DaoApps_Impl implements DaoApps {
    private final com.renvaren.dmd2launcher.RoomDB.DaoApps_Impl apps;

    public DaoApps_Impl(@NonNull final RoomDatabase db) {
        apps = new com.renvaren.dmd2launcher.RoomDB.DaoApps_Impl(db);
    }

    @Override
    public void insert(EntityApps app) {
        apps.insert(app);
    }

    @Override
    public void deleteAll() {
        apps.deleteAll();
    }

    @Override
    public List<EntityApps> getAllApps() {
        return apps.getAllApps();
    }

    @Override
    public List<EntityApps> getFavoriteApps() {
        return apps.getFavoriteApps();
    }

    @Override
    public List<EntityApps> getShowOnDrawer() {
        return apps.getShowOnDrawer();
    }

    @Override
    public List<EntityApps> getEnabledApps() {
        return apps.getEnabledApps();
    }

    @Override
    public EntityApps findByPackageName(String packageName) {
        return apps.findByPackageName(packageName);
    }

    @Override
    public void updateStateByPackageName(String packageName, boolean state) {
        apps.updateNotificationStateByPackageName(packageName, state);
    }

    public static List<Class<?>> getRequiredConverters() {
        return com.renvaren.dmd2launcher.RoomDB.DaoApps_Impl.getRequiredConverters();
    }
}
