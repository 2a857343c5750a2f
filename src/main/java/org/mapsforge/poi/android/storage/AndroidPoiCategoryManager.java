/*
 * Builds the in-memory POI category tree from the poi_categories SQLite table. The constructor
 * sets up an ID-ordered map and calls loadCategories, which first turns each row into a category
 * with no parent. Once every row has been read, it links each category to its parent. Loading
 * errors are logged and not passed to the caller.
 */
package org.mapsforge.poi.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapsforge.poi.storage.AbstractPoiCategoryManager;
import org.mapsforge.poi.storage.DoubleLinkedPoiCategory;
import org.mapsforge.poi.storage.PoiCategory;
import org.mapsforge.poi.storage.UnknownPoiCategoryException;

class AndroidPoiCategoryManager extends AbstractPoiCategoryManager {
	private static final Logger LOGGER = Logger.getLogger(AndroidPoiCategoryManager.class.getName());

	/**
	 * Creates a new category manager and load all available categories.
	 * 
	 * @param database
	 *            a reference to the database.
	 */
	AndroidPoiCategoryManager(SQLiteDatabase database) {
		super();
		// loadCategories fills this map by ID, so the map must exist before the call; TreeMap
		// keeps its entries in ascending ID order.
		this.categoryMap = new TreeMap<Integer, PoiCategory>();

		try {
			loadCategories(database);
		} catch (UnknownPoiCategoryException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}

	private void loadCategories(SQLiteDatabase database)
			throws UnknownPoiCategoryException {
		Cursor cursor = null;
		int highestID = 0;
		// Parent IDs are held per category and resolved only after the whole table is read,
		// because a parent row can come after its child, as the highest-ID root does.
		HashMap<PoiCategory, Integer> parentMap = new HashMap<PoiCategory, Integer>();

		try {
			cursor = database.rawQuery("SELECT * FROM poi_categories ORDER BY id ASC;", null);
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String title = cursor.getString(1);
				int parentID = cursor.getInt(2);
				PoiCategory poiCategory = new DoubleLinkedPoiCategory(title, null, id);
				this.categoryMap.put(Integer.valueOf(id), poiCategory);
				parentMap.put(poiCategory, Integer.valueOf(parentID));
				if (id > highestID) {
					highestID = id;
				}
			}
		} catch (Exception e) {
			// A failed query or read is logged, and loading goes on with whatever rows were read
			// before the failure.
			LOGGER.log(Level.SEVERE, e.toString(), e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
			}
		}

		// Highest is root category
		this.rootCategory = getPoiCategoryByID(highestID);
		// The root is removed here so that the linking pass leaves it without a parent.
		parentMap.remove(this.rootCategory);

		for (PoiCategory ammCat : parentMap.keySet()) {
			ammCat.setParent(getPoiCategoryByID(parentMap.get(ammCat).intValue()));
		}
	}
}
