package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderTracks;

import java.util.List;

/** Data access for the tracks the legacy GPX recorder stores. Each update takes the new value first and the row id last. */
public interface DaoGpxRecorderTracks {

    long insert(EntityGpxRecorderTracks t);

    void updateTitle(String title, long id);

    void updateDescription(String description, long id);

    void updateColor(String color, long id);

    void updateColorAllTracks(String color);

    void updateDistance(double distance, long id);

    void updateMostEst(double est, long id);

    void updateMostWest(double west, long id);

    void updateMostNorth(double north, long id);

    void updateMostSouth(double south, long id);

    void deleteAll();

    void deleteById(long id);

    List<EntityGpxRecorderTracks> getAllTracks();

    EntityGpxRecorderTracks getTrackById(long id);
}
