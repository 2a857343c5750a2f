package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityWaypointStates;

import java.util.List;

/** Data access for the shown/hidden state of each waypoint of a loaded GPX file. Each update takes the new value first and the row id last. */
public interface DaoWaypointStates {

    void insert(EntityWaypointStates w);

    void updateState(boolean state, long id);

    void deleteById(long id);

    List<EntityWaypointStates> getAllWaypoints();
}
