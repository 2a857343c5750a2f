package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;

import java.util.List;

/**
 * Data access for the GPX files the legacy map loads. Each update takes the new value first and
 * the row id last.
 */
public interface DaoGpxToLoad {

    void insert(EntityGpxToLoad gpxToLoad);

    void updateState(boolean gpxState, long id);

    void updateMergedVisibleTracks(boolean mergedTracks, long id);

    void updateMergedVisibleTrackColor(String mergedTracksColor, long id);

    void updateDeleteHiddenTracks(boolean deleteHiddenTracks, long id);

    void updateDeleteWaypoints(boolean deleteWaypoints, long id);

    void updateReverseDirection(boolean reverseDirection, long id);

    void deleteAll();

    void deleteById(long id);

    List<EntityGpxToLoad> getAllGpxToLoad();
}
