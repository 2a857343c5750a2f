/*
 * Declares the data-access operations for saved locations: inserting one location, changing a
 * single field of the row with a given id, deleting all rows or one row, and listing every
 * location, only those shown on the map, or those for a given icon name.
 */
package com.renvaren.dmd2launcher.Database.dao;

import com.renvaren.dmd2launcher.Database.entity.EntityLocations;

import java.util.List;

public interface DaoLocations {

    void insert(EntityLocations location);

    void updateLatitude(double latitude, long id);

    void updateLongitude(double longitude, long id);

    void updateTitle(String title, long id);

    void updateDescription(String description, long id);

    void updateIcon(String icon, long id);

    void updatePhotoPath(String photoPath, long id);

    void updateShowOnMap(boolean showOnMap, long id);

    void deleteAll();

    void deleteById(long id);

    List<EntityLocations> getAllLocations();

    List<EntityLocations> getAllLocationsShownOnMap();

    List<EntityLocations> getAllLocationsForIcon(String iconName);
}
