package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityGpxRecorderPoints;

import java.util.List;

/** Data access for the points the legacy GPX recorder stores. Each update takes the new value first and the row id last. */
public interface DaoGpxRecorderPoints {

    void insert(EntityGpxRecorderPoints p);

    void deleteAll();

    void deleteById(long id);

    List<EntityGpxRecorderPoints> getAllPoints();
}
