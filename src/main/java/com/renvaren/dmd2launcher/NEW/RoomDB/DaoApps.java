/*
 * Declares the data operations on installed-app records: insert, clear all, list all or filtered
 * subsets, find one by package name, and set a boolean state by package name.
 */
package com.renvaren.dmd2launcher.NEW.RoomDB;

import com.renvaren.dmd2launcher.RoomDB.EntityApps;

import java.util.List;

public interface DaoApps {
    void insert(EntityApps app);

    void deleteAll();

    List<EntityApps> getAllApps();

    List<EntityApps> getFavoriteApps();

    List<EntityApps> getShowOnDrawer();

    List<EntityApps> getEnabledApps();

    EntityApps findByPackageName(String packageName);

    void updateStateByPackageName(String packageName, boolean state);
}
