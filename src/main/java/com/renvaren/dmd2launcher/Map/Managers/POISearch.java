/*
 * Opens a fixed .poi database under the app's external files directory and logs its header and
 * bounds. It then runs one exact-category query for restaurants over the file's whole bounds, logs
 * each named result, and closes the database. PoiSearchTask runs a similar query for a given vtm
 * bounding box on a background thread. It uses the same manager field and closes it when done.
 */
package com.renvaren.dmd2launcher.Map.Managers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.ExactMatchPoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.oscim.layers.marker.ItemizedLayer;

public class POISearch {

    private ItemizedLayer mMarkerLayer;

    /**
     * Opened in Start. Closed at the end of Start and in the task's onPostExecute.
     */
    private PoiPersistenceManager mPersistenceManager;


    public void Start(Activity act){
        String pth=act.getExternalFilesDir(null)+"/Maps/SpainPortugal.poi";
        File f= new File(act.getExternalFilesDir(null)+"/Maps/SpainPortugal.poi");
        // The existence check only logs. The code opens the path whether or not the file exists.
        if(f.exists()){
            Log.v("POIS","POI File Exists");
        }

        // The second argument opens the database read-only.
        mPersistenceManager = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(pth, true);
        PoiFileInfo info = mPersistenceManager.getPoiFileInfo();
        String comment = info.comment;
        String writer = info.writer;
        BoundingBox bbox = info.bounds;
        Log.v("POIS","Comment: "+comment);
        Log.v("POIS","Writer: "+writer);
        Log.v("POIS","minLatitude: "+bbox.minLatitude);
        Log.v("POIS","maxLatitude: "+bbox.maxLatitude);
        Log.v("POIS","minLongitude: "+bbox.minLongitude);
        Log.v("POIS","maxLongitude: "+bbox.maxLongitude);
        Log.v("POIS","Valid DB: "+mPersistenceManager.isValidDataBase());

        PoiCategoryManager categoryManager = mPersistenceManager.getCategoryManager();
        // An exact-match filter accepts only the categories added to it, not their subcategories.
        PoiCategoryFilter filter = new ExactMatchPoiCategoryFilter();



        // Any exception in the lookup or the query, including an unknown category title, is logged
        // and dropped.
        try {
            filter.addCategory(categoryManager.getPoiCategoryByTitle("Restaurant / Restaurant"));
            List<Tag> patterns = new ArrayList<Tag>();
            patterns.add(new Tag("*","restaurant"));
            // Copies the file's own bounds, so the search covers the whole database.
            BoundingBox bb =new BoundingBox(bbox.minLatitude,bbox.minLongitude,bbox.maxLatitude,bbox.maxLongitude);
            // No ordering point is given, and at most 100 results come back.
            Collection<PointOfInterest> results = mPersistenceManager.findInRect( bb,filter, patterns, null, 100, true);
            for (PointOfInterest poi : results) {
                // POIs without a name are skipped in the log.
                if(poi.getName()!=null) {
                    Log.v("POIS", "Name: " + poi.getName());
                    Log.v("POIS", "Location: " + poi.getLatLong());
                    Log.v("POIS", "Categories: " + poi.getCategory());
                    for (Tag t : poi.getTags()) {
                        Log.v("POIS", t.key + ": " + t.value);
                    }
                    Log.v("POIS", "---------------------");
                }
            }
        }catch (Exception e){
            Log.v("POIS",""+e.toString());
        }


        // Placed after the try, so the manager is closed whether the query succeeded or its
        // exception was caught.
        mPersistenceManager.close();
    }

    /**
     * Runs a category and tag query for one bounding box off the UI thread and logs how many
     * results came back.
     */
    private class PoiSearchTask extends AsyncTask<org.oscim.core.BoundingBox, Void, Collection<PointOfInterest>> {

        /**
         * Weak, so a pending task does not keep the POISearch alive. onPostExecute stops early if
         * it has been collected.
         */
        private final WeakReference<POISearch> weakActivity;

        private PoiSearchTask(POISearch activity, String category, List<Tag> patterns) {
            this.weakActivity = new WeakReference<POISearch>(activity);
            this.category = category;
            this.patterns = patterns;
        }

        private final String category;
        private final List<Tag> patterns;

        @Override
        protected Collection<PointOfInterest> doInBackground(org.oscim.core.BoundingBox... bboxes) {
            Collection<PointOfInterest> results=null;
            try {
                PoiCategoryManager categoryManager = mPersistenceManager.getCategoryManager();
                PoiCategoryFilter filter = new ExactMatchPoiCategoryFilter();

                // With a null category no category is added, leaving the tag patterns to narrow
                // the search.
                if (this.category != null) {
                    filter.addCategory(categoryManager.getPoiCategoryByTitle(this.category));
                }
                BoundingBox bb =new BoundingBox(bboxes[0].getMinLatitude(),bboxes[0].getMinLongitude(),bboxes[0].getMaxLatitude(),bboxes[0].getMaxLongitude());
                // Integer.MAX_VALUE removes the result cap that Start applies.
                results = mPersistenceManager.findInRect( bb,filter, patterns, null, Integer.MAX_VALUE, true);


            }catch (Throwable e){
                Log.v("POIS",e.toString());
            }

            return results;
        }

        @Override
        protected void onPostExecute(Collection<PointOfInterest> pointOfInterests) {
            POISearch a = weakActivity.get();
            // Closed before the weak reference is checked, so the manager is released even when
            // the owner is gone.
            mPersistenceManager.close();


            if (a == null) {
                return;
            }

            // Logs the category, or "Results" when it is null, followed by the count.
            Log.v("POIS",(category != null ? this.category: "Results")+ ": " + (pointOfInterests != null ? pointOfInterests.size(): 0));





        }
    }
}
