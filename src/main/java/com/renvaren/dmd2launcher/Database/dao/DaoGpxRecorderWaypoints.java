package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderWaypoints;

import java.util.List;

/** Data access for the waypoints the legacy GPX recorder stores. Each update takes the new value first and the row id last. */
public interface DaoGpxRecorderWaypoints {

    void insert(EntityGpxRecorderWaypoints w);

    void updateTitle(String title, long id);

    void updateDescription(String description, long id);

    void updateSymbol(String symbol, long id);

    void deleteAll();

    void deleteById(long id);

    List<EntityGpxRecorderWaypoints> getAllWaypoints();
}
