package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityMapsToLoad;

import java.util.List;

/** Data access for the map files the legacy map loads (state: load it or not). Each update takes the new value first and the row id last. */
public interface DaoMapsToLoad {

    void insert(EntityMapsToLoad m);

    void updateState(boolean state, long id);

    List<EntityMapsToLoad> findByName(String filePath);

    List<EntityMapsToLoad> getEnabledMaps();
}
