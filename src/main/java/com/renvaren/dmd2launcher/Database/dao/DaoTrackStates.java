package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;

import java.util.List;

/** Data access for the shown/hidden state and colour of each track of a loaded GPX file. Each update takes the new value first and the row id last. */
public interface DaoTrackStates {

    void insert(EntityTrackStates t);

    void updateState(boolean state, long id);

    void updateColor(String color, long id);

    void deleteById(long id);

    List<EntityTrackStates> getAllTracks();
}
