/*
 * Shows the user's saved places as tappable markers on a map layer and opens, closes and feeds the
 * saved-places dialog. loadLocationsToMap reads every row on the single worker thread and, for
 * each visible, undeleted row, addPinToMap builds an icon: a cached circular photo or a category
 * icon. From that icon it builds a base bitmap without a title and optionally one with a title,
 * scales the chosen base for the current zoom bucket, caches everything by row id and adds a
 * marker to a layer created on first use. Photos not yet cached are downloaded on a shared
 * two-thread pool, written to a disk cache keyed by URL, and swapped into the existing marker by
 * updateMarkerWithPhoto. adjustLocationWithZoom re-skins all markers only when the zoom crosses a
 * bucket boundary, and the destroyed flag makes queued work and most entry points stop once
 * destroy has run.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.LocationsManager.HUB.LocationsLoader;
import com.renvaren.dmd2launcher.Map.LocationsManager.MapPOI.PoiInterface;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Implements the dialog callbacks from PoiInterface; they all act on the single MyLocationsRoot
 * held in myLocationsRoot.
 */
public class MyLocationsManager implements PoiInterface {

    /**
     * Set once by destroy and never cleared; queued tasks re-check it when they run, because
     * destroy can happen while they wait.
     */
    private boolean destroyed=false;

    private final MapInstance mapInstance;

    /**
     * The open dialog, or null. It is created on demand by the show methods and set back to null
     * whenever it is closed, so the next show builds a fresh one.
     */
    private MyLocationsRoot myLocationsRoot = null;
    /**
     * Created on first use by getWaypointItemizedMarkers, so getMyLocationsOnMapItems returns null
     * until a pin has been added.
     */
    private ItemizedLayer myLocationsOnMap;

    /**
     * Marker per database id, kept so zoom changes and late photos can replace a marker's symbol
     * in place instead of rebuilding the layer.
     */
    private final HashMap<Long, MarkerItem> myLocationMarkerById = new HashMap<>();
    /**
     * Holds a title variant only while the title preference is on; the entry is removed when a
     * base is rebuilt without it.
     */
    private final HashMap<Long, Bitmap> myLocationBaseBitmapById = new HashMap<>();
    /**
     * Every pinned id has an entry here, because addPinToMap returns before adding the marker when
     * this bitmap cannot be built.
     */
    private final HashMap<Long, Bitmap> myLocationBaseBitmapNoTitleById = new HashMap<>();
    /**
     * Three slots per id, indexed by zoom bucket 0 to 2 and filled lazily; the whole entry is
     * dropped when the id's base bitmaps change, so the scaled copies are rebuilt.
     */
    private final HashMap<Long, Bitmap[]> myLocationBucketBitmapById = new HashMap<>();
    /**
     * A value of -1 means no bucket has been computed since the last reload.
     */
    private int currentMyLocationsZoomBucket = -1;

    /**
     * Image paths that do not start with "http" are appended to this prefix by toHubAbsoluteUrl.
     */
    private static final String HUB_BASE_URL = "https://hub.maps-service.example";
    // Size multipliers per zoom bucket: small (0.65), medium (0.85), large (1.0)
    private static final float MYLOC_ZOOM_BUCKET_0_6_MULT = 0.65f;
    private static final float MYLOC_ZOOM_BUCKET_6_12_MULT = 0.85f;
    private static final float MYLOC_ZOOM_BUCKET_12P_MULT = 1.0f;
    /**
     * Static, so all instances share the same two download threads.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Ids with a download queued or running. The set is concurrent because ids are added on the
     * calling thread and removed on a pool thread.
     */
    private final Set<Long> imageFetchInFlight = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public MyLocationsManager(MapInstance mapInstance) {
        this.mapInstance=mapInstance;
    }

    /**
     * Creates the dialog on first use, shows it with the given arguments, then asks the locations
     * manager to sync saved places.
     */
    public void showMyLocations(int designedPos,boolean show_main,boolean null_marker){
        if(destroyed)return;
        if(myLocationsRoot==null) myLocationsRoot= new MyLocationsRoot(mapInstance,mapInstance.getDialogsContainer(),this);
        myLocationsRoot.show(designedPos,show_main,null_marker);
        mapInstance.getLocationsManager().syncMyLocations();
    }
    /**
     * A null point opens the plain list at position 0; otherwise the dialog opens with the
     * location at that point selected.
     */
    public void showMyLocationsAt(GeoPoint marker, boolean show_main){
        if(destroyed)return;
        if(myLocationsRoot==null) myLocationsRoot= new MyLocationsRoot(mapInstance,mapInstance.getDialogsContainer(),this);
        if(marker==null){
            myLocationsRoot.show(0,show_main,false);
        }else {
            myLocationsRoot.showAndSelectLocation(marker, show_main);
        }
        mapInstance.getLocationsManager().syncMyLocations();
    }

    /**
     * Has an empty body, so backToRoot ends up only closing the dialog.
     */
    @Override
    public void showMyLocations() {

    }

    /**
     * Does nothing when no dialog is open. The reference is cleared so later calls build a new
     * dialog.
     */
    public void closeMyLocation(){
        if(myLocationsRoot!=null) {
            myLocationsRoot.closeBox();
            myLocationsRoot = null;
        }
    }

    @Override
    public void nullifyRoot() {
        myLocationsRoot=null;
    }

    @Override
    public void closeRoot() {
        closeMyLocation();
    }

    @Override
    public void backToRoot() {
        if(myLocationsRoot!=null) {
            myLocationsRoot.closeBox();
            myLocationsRoot = null;
        }
        showMyLocations();
    }

    /**
     * After closing, optionally returns to the locations manager's main view.
     */
    @Override
    public void closeMyLocation(boolean show_map) {
        closeMyLocation();
        if(show_map){
            mapInstance.getLocationsManager().showLocationManagerRoot();
        }
    }

    /**
     * notifyChanges runs on the main thread through the handler. The field is read again inside
     * the runnable, since the dialog can be closed between posting and running.
     */
    public void notifyMyLocationsDialog(){
        if(destroyed) return;
        if(myLocationsRoot!=null) {
            mapInstance.getMainThreadHandler().post(() -> {
                MyLocationsRoot root = myLocationsRoot;
                if (root != null) root.notifyChanges();
            });
        }
    }

    /**
     * Closes any open dialog before starting the save flow, and turns null title or description
     * into empty strings.
     */
    public void saveMyLocation(GeoPoint geoPoint, String title, String description){

        if(destroyed) return;

        if(myLocationsRoot!=null) {
            myLocationsRoot.closeBox();
            myLocationsRoot = null;
        }
        if(title==null) title="";
        if(description==null) description="";

        LocationSaveEdit locationSaveEdit = new LocationSaveEdit(mapInstance);
        // Without a point, only a toast is shown and nothing is saved.
        if(geoPoint==null) {
            Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
            return;
        }
        // Copies the point into a Location stamped with the current time. Each setter sits in its
        // own try, so one failure leaves only that field at its default.
        Location toSave = new Location("GeoPoint");
        try { toSave.setLatitude(geoPoint.getLatitude()); } catch (Throwable ignored) {}
        try { toSave.setLongitude(geoPoint.getLongitude()); } catch (Throwable ignored) {}
        try { toSave.setTime(System.currentTimeMillis()); } catch (Throwable ignored) {}
        // Passes false as the last flag; saveMyLocationQuick passes true.
        locationSaveEdit.SaveNewLocation(toSave,title,description,false);
    }

    /**
     * A null argument falls back to the map's current fix in mapInstance.location; when both are
     * null, a toast is shown instead.
     */
    public void saveMyLocation(Location location){
        if(myLocationsRoot!=null) {
            myLocationsRoot.closeBox();
            myLocationsRoot = null;
        }
        LocationSaveEdit locationSaveEdit = new LocationSaveEdit(mapInstance);
        if(location == null) {
            if(mapInstance.location==null){
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_poi_no_valid_location_yet), Toast.LENGTH_SHORT).show();
                return;
            }else{
                locationSaveEdit.SaveNewLocation(mapInstance.location,"","",false);
                return;
            }
        }

        locationSaveEdit.SaveNewLocation(location,"","",false);
    }
    /**
     * Saves with the given title, an empty description and the flag set to true; a null location
     * only closes the dialog.
     */
    public void saveMyLocationQuick(Location location, String title){
        if(myLocationsRoot!=null) {
            myLocationsRoot.closeBox();
            myLocationsRoot = null;
        }
        LocationSaveEdit locationSaveEdit = new LocationSaveEdit(mapInstance);
        if(location == null) {
        } else {
            locationSaveEdit.SaveNewLocation(location,title,"", true);
        }
    }
    public ItemizedLayer getMyLocationsOnMapItems() {
        return myLocationsOnMap;
    }

    /**
     * Builds the layer once, with a green-flag default symbol that each marker replaces with its
     * own. A tap opens the dialog at the tapped marker's point and consumes the event; long
     * presses are not consumed. The layer is registered through the source manager.
     */
    private ItemizedLayer getWaypointItemizedMarkers() {
        if (myLocationsOnMap == null) {
            AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag)));
            MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
            ItemizedLayer.OnItemGestureListener gestureListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    if (item != null) {
                        mapInstance.getLocationsManager().showMyLocationsAt(item.getPoint());
                    } else {
                        mapInstance.getLocationsManager().showMyLocationsAt(null);
                    }
                    return true;
                }

                @Override
                public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            };
            myLocationsOnMap = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<MarkerInterface>(), markerSymbol, gestureListener);
            mapInstance.getSourceManager().addLayer(myLocationsOnMap);
        }

        return myLocationsOnMap;
    }

    /**
     * All work runs as one task on the single worker thread, so a reload does not interleave with
     * other tasks queued on that thread, such as marker updates.
     */
    public void loadLocationsToMap() {
        android.util.Log.v("MyLocationsManager", "loadLocationsToMap called");

        mapInstance.runInSingleThread_1(() -> {
            if(destroyed) return;

            if (myLocationsOnMap != null) {
                try {
                    myLocationsOnMap.removeAllItems();
                } catch (Exception ignored) {
                }
                try {
                    myLocationsOnMap.update();
                } catch (Exception ignored) {
                }
            }
            // Caches are emptied before the rows are read, so edited or removed rows leave no old
            // bitmaps behind, and the bucket is marked unknown so addPinToMap sets it again.
            myLocationMarkerById.clear();
            myLocationBaseBitmapById.clear();
            myLocationBaseBitmapNoTitleById.clear();
            myLocationBucketBitmapById.clear();
            currentMyLocationsZoomBucket = -1;

            List<EntityLocations> myLocations = mapInstance.getDatabase().daoEntityLocations().getAllLocations();
            // Checked again because the database read can take long enough for destroy to run
            // meanwhile.
            if(destroyed) return;
            // With no rows, the layer stays empty after being cleared above.
            if (myLocations == null || myLocations.isEmpty()) return;

            for (EntityLocations location : myLocations) {
                if (location.getShowOnMap() && !location.getIs_deleted()) {
                    addPinToMap(location);
                }
            }
        });
    }

    /**
     * Removing the layer and adding it again moves it to the end of the map's layer list, after
     * any layers added since it was first registered.
     */
    public void setMyLocationsOrder(){
        if(destroyed)return;
        if(myLocationsOnMap==null){return;}
        if(mapInstance==null) return;
        if(mapInstance.getMapView()==null)return;
        try {
            mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
        }catch (Exception ignored){}
        try {
            mapInstance.getMapView().map().layers().add(myLocationsOnMap);
        }catch (Exception ignored){}
    }

    /**
     * Runs on the worker thread from loadLocationsToMap. It picks an icon, builds and caches the
     * base bitmaps, adds a marker scaled for the current zoom, and starts a photo download only
     * when the photo is not cached yet.
     */
    private void addPinToMap(EntityLocations entityLocation) {
        if(destroyed)return;
        if (entityLocation == null) return;

        // Prefer location photo (image1_url) when enabled.
        Bitmap bitmapIcon = null;
        boolean needsImageFetch = false;
        // This stays empty unless the photo preference is on and the row has an image URL, which
        // also keeps the download step below from running.
        String absUrl = "";
        if (mapInstance.getPreferencesManagerMap().getShowLocationPhoto()) {
            try {
                absUrl = toHubAbsoluteUrl(entityLocation.getImage1_url());
                if (!absUrl.isEmpty()) {
                    Bitmap cachedPhoto = getCachedLocationPhotoBitmap(absUrl);
                    if (cachedPhoto != null) {
                        bitmapIcon = cachedPhoto;
                    } else {
                        // The marker is shown with the category icon for now; the photo replaces
                        // it once fetchAndCacheLocationImage finishes.
                        needsImageFetch = true;
                    }
                }
            } catch (Throwable ignored) {
                // ignore, fallback to icon
            }
        }

        if (bitmapIcon == null) {
            bitmapIcon = getCategoryIconBitmap(entityLocation);
        }

        Bitmap baseBitmapNoTitle = buildBaseBitmap(entityLocation, bitmapIcon, false);
        // Without this bitmap no marker is created for the row.
        if (baseBitmapNoTitle == null) return;
        Bitmap baseBitmap = null;
        if (mapInstance.getPreferencesManagerMap().getShowLocationIconTitle()) {
            baseBitmap = buildBaseBitmap(entityLocation, bitmapIcon, true);
        }

        long id = entityLocation.getId();
        myLocationBaseBitmapNoTitleById.put(id, baseBitmapNoTitle);
        if (baseBitmap != null) myLocationBaseBitmapById.put(id, baseBitmap);
        else myLocationBaseBitmapById.remove(id);

        // Storing the bucket lets adjustLocationWithZoom skip work when the zoom stays in the same
        // range. For example, zoom 10 gives bucket 1, so the untitled base is scaled by 0.85.
        double zoom = mapInstance.getMapView().map().getMapPosition().getZoomLevel();
        int bucket = getMyLocationsZoomBucket(zoom);
        currentMyLocationsZoomBucket = bucket;
        Bitmap scaledForZoom = getOrCreateBucketBitmap(id, bucket);
        Bitmap baseForMarker = scaledForZoom != null ? scaledForZoom : baseBitmapNoTitle;
        MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(baseForMarker), MarkerSymbol.HotspotPlace.CENTER, true);
        MarkerItem markerItem = new MarkerItem(entityLocation.getTitle(), entityLocation.getDescription(), new GeoPoint(entityLocation.getLatitude(), entityLocation.getLongitude()));
        markerItem.setMarker(markerSymbol);
        myLocationMarkerById.put(id, markerItem);
        // The layer is updated after every pin, so a reload redraws once per row.
        getWaypointItemizedMarkers().addItem(markerItem);
        getWaypointItemizedMarkers().update();

        // The download starts only after the marker is stored, so updateMarkerWithPhoto can find
        // it by id.
        if (needsImageFetch && !absUrl.isEmpty()) {
            fetchAndCacheLocationImage(entityLocation, absUrl);
        }
    }

    /**
     * For example, "/img/a.jpg" becomes the prefix plus "/img/a.jpg", while anything starting with
     * "http", including https URLs, is returned trimmed. Null or blank input gives "".
     */
    private String toHubAbsoluteUrl(String imageUrl) {
        if (imageUrl == null) return "";
        String url = imageUrl.trim();
        if (url.isEmpty()) return "";
        if (url.startsWith("http")) return url;
        return HUB_BASE_URL + url;
    }

    /**
     * Returns a "location_images" folder under the app cache directory, creating it if absent, or
     * null when there is no context or the lookup throws.
     */
    private File getLocationImageCacheDir() {
        try {
            Context ctx = mapInstance != null ? mapInstance.getContext() : null;
            if (ctx == null) return null;
            File dir = new File(ctx.getCacheDir(), "location_images");
            if (!dir.exists()) dir.mkdirs();
            return dir;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The file name comes only from the trimmed URL's hashCode, so the same URL always maps to the
     * same file, as "img_<hash>.bin".
     */
    private File getCachedImageFileForUrl(String absUrl) {
        if (absUrl == null) return null;
        String url = absUrl.trim();
        if (url.isEmpty()) return null;
        File dir = getLocationImageCacheDir();
        if (dir == null) return null;
        int h = url.hashCode();
        return new File(dir, "img_" + h + ".bin");
    }

    /**
     * Returns a circular, white-bordered version of the cached file, or null when there is no
     * usable file.
     */
    private Bitmap getCachedLocationPhotoBitmap(String absUrl) {
        try {
            File f = getCachedImageFileForUrl(absUrl);
            if (f == null || !f.exists() || f.length() <= 0) return null;
            Bitmap src = BitmapFactory.decodeFile(f.getAbsolutePath());
            // The undecodable file is deleted, so the next fetch for that URL finds no file and
            // downloads it again.
            if (src == null) {
                // Corrupt cache entry
                try { f.delete(); } catch (Throwable ignored) {}
                return null;
            }
            return LocationsLoader.getCircularBitmapForLocationsWithBorder(src, Color.WHITE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Picks the category used to choose an icon. For a comma list with a non-blank main category,
     * the main category wins: "cafe,bar" with main "bar" gives "bar". Otherwise the first entry is
     * used, so "cafe" gives "cafe". A blank category, or any exception, leaves "" for
     * MyLocationIcons.getIcon.
     */
    private Bitmap getCategoryIconBitmap(EntityLocations entityLocation) {
        String categoryName = "";
        try {
            String category = entityLocation.getCategory();
            String mainCategory = entityLocation.getMain_category();
            if (category != null && !category.trim().isEmpty()) {
                String[] parts = category.split(",");
                if (parts.length > 1 && mainCategory != null && !mainCategory.trim().isEmpty()) {
                    categoryName = mainCategory.trim();
                } else if (parts.length > 0 && parts[0] != null) {
                    categoryName = parts[0].trim();
                }
            }
        } catch (Throwable ignored) {
        }

        int iconId = MyLocationIcons.getIcon(categoryName);
        return GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), iconId));
    }

    /**
     * The icon is first scaled to a 95 * DPIScaled square, gets the favorite heart, optionally the
     * title drawn by GpxUtils.textAsBitmap, and finally the user's icon-size factor. For example,
     * DPIScaled 2 and factor 1.2 give 190 px and then 228 px without a title.
     */
    private Bitmap buildBaseBitmap(EntityLocations entityLocation, Bitmap bitmapIcon, boolean includeText) {
        if (bitmapIcon == null) return null;

        Bitmap result = Bitmap.createScaledBitmap(bitmapIcon, (int) (95 * MapInstance.DPIScaled), (int) (95 * MapInstance.DPIScaled), true);
        if (entityLocation != null && entityLocation.getIs_favorite()) {
            result = overlayFavoriteHeart(result);
        }

        if (includeText) {
            String textToShow = entityLocation != null ? entityLocation.getTitle() : "";
            // Titles are cut by getSafeSubstring to at most 17 characters plus "...".
            result = GpxUtils.textAsBitmap(mapInstance.getContext(), result, getSafeSubstring(textToShow, 17), 34 * MapInstance.DPIScaled);
        }

        float scale = mapInstance.getPreferencesManagerMap().getMyLocationIconSize();
        return Bitmap.createScaledBitmap(result, (int) (result.getWidth() * scale), (int) (result.getHeight() * scale), true);
    }

    /**
     * Draws on a mutable ARGB_8888 copy, so the input bitmap is left unchanged. A missing heart
     * drawable or any error returns the input as it is.
     */
    private Bitmap overlayFavoriteHeart(Bitmap baseBitmap) {
        if (baseBitmap == null) return null;
        try {
            Bitmap out = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(out);
            Bitmap heart = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.icon_favorite_heart));
            if (heart == null) return baseBitmap;
            // ~35% of the base icon size, anchored at bottom-right.
            int heartSize = (int) (baseBitmap.getWidth() * 0.35f);
            Bitmap heartScaled = Bitmap.createScaledBitmap(heart, heartSize, heartSize, true);
            int x = out.getWidth() - heartScaled.getWidth();
            int y = out.getHeight() - heartScaled.getHeight();
            canvas.drawBitmap(heartScaled, x, y, null);
            return out;
        } catch (Throwable e) {
            Log.v("MyLocationsManager", "overlayFavoriteHeart error: " + e.getMessage());
            return baseBitmap;
        }
    }

    /**
     * Checks its preconditions on the calling thread; these repeat the checks addPinToMap already
     * made, so the method stays usable on its own.
     */
    private void fetchAndCacheLocationImage(EntityLocations entityLocation, String absUrl) {
        if (destroyed) return;
        if (entityLocation == null) return;
        if (!mapInstance.getPreferencesManagerMap().getShowLocationPhoto()) return;
        if (absUrl == null) return;
        String url = absUrl.trim();
        if (url.isEmpty()) return;

        final long id = entityLocation.getId();
        // A failed add means this id already has a fetch queued or running, so no second download
        // is started.
        if (!imageFetchInFlight.add(id)) return;

        IMAGE_EXECUTOR.execute(() -> {
            try {
                // The flag and the photo preference are checked again because either can change
                // while the task waits in the pool.
                if (destroyed) return;
                if (!mapInstance.getPreferencesManagerMap().getShowLocationPhoto()) return;

                File cacheFile = getCachedImageFileForUrl(url);
                if (cacheFile == null) return;

                // The file may have been written since addPinToMap looked, for example by another
                // pin with the same URL. If it exists but cannot be decoded, the task returns
                // without downloading, and the category icon stays.
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    Bitmap cached = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                    if (cached != null) {
                        Bitmap circular = LocationsLoader.getCircularBitmapForLocationsWithBorder(cached, Color.WHITE);
                        if (circular != null) updateMarkerWithPhoto(entityLocation, circular);
                    }
                    return;
                }

                // A failed or empty download leaves the marker on its category icon.
                byte[] bytes = downloadImageBytes(url);
                if (bytes == null || bytes.length == 0) return;

                // The cache write is best effort; the bitmap is decoded from the bytes in memory,
                // not from the file.
                try {
                    File parent = cacheFile.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                } catch (Throwable ignored) {
                    // If cache write fails, still use it in memory.
                }

                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (decoded == null) return;
                Bitmap circular = LocationsLoader.getCircularBitmapForLocationsWithBorder(decoded, Color.WHITE);
                if (circular == null) return;

                updateMarkerWithPhoto(entityLocation, circular);
            } catch (Throwable ignored) {
            } finally {
                // Runs for every outcome, including the early returns, so a later reload can try
                // this id again.
                imageFetchInFlight.remove(id);
            }
        });
    }

    /**
     * Uses a 6 s connect timeout and an 8 s read timeout, follows redirects, and reads the whole
     * body into memory in 8 KB chunks. HTTP error statuses make getInputStream throw, so they,
     * like any other failure, return null. The stream and connection are closed in finally in
     * every case.
     */
    private byte[] downloadImageBytes(String absUrl) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL u = new URL(absUrl);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            in = conn.getInputStream();
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) bos.write(buf, 0, r);
                return bos.toByteArray();
            }
        } catch (Throwable ignored) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Called from a pool thread. The marker and bitmap maps are changed only inside a task on the
     * single worker thread, the same thread loadLocationsToMap uses.
     */
    private void updateMarkerWithPhoto(EntityLocations entityLocation, Bitmap circularBitmap) {
        if (destroyed) return;
        if (entityLocation == null || circularBitmap == null) return;
        long id = entityLocation.getId();

        mapInstance.runInSingleThread_1(() -> {
            if (destroyed) return;
            MarkerItem mi = myLocationMarkerById.get(id);
            // The marker is gone when its row was hidden or deleted, or a reload is in progress,
            // so the photo is dropped.
            if (mi == null) return;

            Bitmap baseNoTitle = buildBaseBitmap(entityLocation, circularBitmap, false);
            if (baseNoTitle == null) return;
            Bitmap base = null;
            if (mapInstance.getPreferencesManagerMap().getShowLocationIconTitle()) {
                base = buildBaseBitmap(entityLocation, circularBitmap, true);
            }

            myLocationBaseBitmapNoTitleById.put(id, baseNoTitle);
            if (base != null) myLocationBaseBitmapById.put(id, base);
            else myLocationBaseBitmapById.remove(id);
            // Removing the scaled copies makes getOrCreateBucketBitmap rebuild them from the photo
            // base instead of returning the old icon versions.
            myLocationBucketBitmapById.remove(id);

            int bucket = currentMyLocationsZoomBucket;
            // The bucket is still -1 after a reload, so it is computed from the current zoom;
            // without a map view, bucket 0 is used.
            if (bucket < 0 && mapInstance.getMapView() != null) {
                double zoom = mapInstance.getMapView().map().getMapPosition().getZoomLevel();
                bucket = getMyLocationsZoomBucket(zoom);
                currentMyLocationsZoomBucket = bucket;
            }
            Bitmap scaledForZoom = getOrCreateBucketBitmap(id, bucket >= 0 ? bucket : 0);
            Bitmap baseForMarker = scaledForZoom != null ? scaledForZoom : baseNoTitle;

            MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(baseForMarker), MarkerSymbol.HotspotPlace.CENTER, true);
            mi.setMarker(markerSymbol);
            try {
                getWaypointItemizedMarkers().update();
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Text of 17 or more characters is cut to its first 17 plus "...", so a 17-character title
     * also gets the ellipsis. Shorter text, "" and null are returned unchanged.
     */
    private String getSafeSubstring(String text, int length) {
        if (!TextUtils.isEmpty(text) && text.length() >= length) {
            return text.substring(0, length) + "...";
        }
        return text;
    }

    /**
     * Symbols are swapped only when the zoom crosses 8.0 or 12.5. Moving from 7.9 to 8.1 changes
     * bucket 0 to 1 and re-skins every marker, while 9 to 12 returns here.
     */
    public void adjustLocationWithZoom(double zoom) {
        if (destroyed) return;
        if (myLocationsOnMap == null) return;
        int bucket = getMyLocationsZoomBucket(zoom);
        if (bucket == currentMyLocationsZoomBucket) return;
        currentMyLocationsZoomBucket = bucket;

        mapInstance.runInSingleThread_1(() -> {
            if (destroyed) return;
            if (myLocationsOnMap == null) return;
            try {
                for (Map.Entry<Long, MarkerItem> e : myLocationMarkerById.entrySet()) {
                    Long locId = e.getKey();
                    MarkerItem mi = e.getValue();
                    if (locId == null || mi == null) continue;
                    // Scaled copies are cached per id and bucket, so zooming back to an earlier
                    // range reuses them.
                    Bitmap scaled = getOrCreateBucketBitmap(locId, bucket);
                    if (scaled == null) continue;
                    mi.setMarker(new MarkerSymbol(new AndroidBitmap(scaled), MarkerSymbol.HotspotPlace.CENTER, true));
                }
            } catch (Throwable ignored) {}
            try {
                myLocationsOnMap.update();
            } catch (Throwable ignored) {}
        });
    }

    /**
     * The slot array is created on first use for each id. A bucket outside 0 to 2 still gets a
     * bitmap, scaled by 1.0, but it is not cached. For example, a 228 px base in bucket 0 becomes
     * 148 px (228 * 0.65 = 148.2, truncated).
     */
    private Bitmap getOrCreateBucketBitmap(long locId, int bucket) {
        try {
            Bitmap[] arr = myLocationBucketBitmapById.computeIfAbsent(locId, k -> new Bitmap[3]);
            if (bucket >= 0 && bucket < arr.length && arr[bucket] != null) return arr[bucket];

            Bitmap base = getMyLocationBaseBitmapForBucket(locId, bucket);
            if (base == null) return null;

            float mult = getBucketMultiplier(bucket);
            Bitmap scaled = Bitmap.createScaledBitmap(
                    base,
                    Math.max(1, (int) (base.getWidth() * mult)),
                    Math.max(1, (int) (base.getHeight() * mult)),
                    true
            );
            if (bucket >= 0 && bucket < arr.length) arr[bucket] = scaled;
            return scaled;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Gives the titled base only for bucket 2 with the title preference on. Otherwise it gives the
     * untitled base, falling back to the titled one when the untitled base is missing; with
     * neither, it returns null.
     */
    private Bitmap getMyLocationBaseBitmapForBucket(long locId, int bucket) {
        Bitmap noTitle = myLocationBaseBitmapNoTitleById.get(locId);
        boolean showTitle = mapInstance.getPreferencesManagerMap().getShowLocationIconTitle();

        // Only the largest bucket (zoom > 12.5) shows the name label; mid + small omit it.
        if (bucket == 2 && showTitle) {
            Bitmap withTitle = myLocationBaseBitmapById.get(locId);
            if (withTitle != null) return withTitle;
        }

        if (noTitle != null) return noTitle;
        return myLocationBaseBitmapById.get(locId);
    }

    /**
     * Any bucket other than 0 or 1 uses the full size of 1.0.
     */
    private float getBucketMultiplier(int bucket) {
        switch (bucket) {
            case 0:
                return MYLOC_ZOOM_BUCKET_0_6_MULT;
            case 1:
                return MYLOC_ZOOM_BUCKET_6_12_MULT;
            case 2:
            default:
                return MYLOC_ZOOM_BUCKET_12P_MULT;
        }
    }

    /**
     * Both limits are inclusive: zoom 8.0 is bucket 0, 12.5 is bucket 1 and 12.6 is bucket 2.
     */
    private int getMyLocationsZoomBucket(double zoom) {
        // <=8 -> small, up to 12.5 -> medium, else large
        if (zoom <= 8.0) return 0;
        if (zoom <= 12.5) return 1;
        return 2;
    }

    /**
     * The in-memory flag changes at once, so callers reading this entity see the new value before
     * the database write on the worker thread.
     */
    public void setMyPlaceVisible(EntityLocations entityLocation, boolean visible) {
        if (destroyed) return;
        if (entityLocation == null) return;
        // Update the in-memory entity immediately.
        entityLocation.setShowOnMap(visible);

        // The timestamp is taken when the request is made, not when the queued task runs.
        long now = System.currentTimeMillis();
        mapInstance.runInSingleThread_1(() -> {
            mapInstance.getDatabase().daoEntityLocations().updateShowOnMap(entityLocation.getId(), visible);
            entityLocation.setShowOnMap(visible);
            // Favorites are synced through their favorite id; a favorite with a blank id is only
            // updated locally.
            if (entityLocation.getIs_favorite()) {
                String favoriteId = entityLocation.getFavorite_id();
                if (favoriteId != null && !favoriteId.trim().isEmpty()) {
                    mapInstance.getLocationsManager().getLocationsSync().updateFavoriteShowOnMap(favoriteId, visible);
                }
            } else {
                String serverId = entityLocation.getServer_id();
                // A row never sent to the server is marked for CREATE, one with a server id for
                // UPDATE, and a sync is then requested.
                String action = (serverId == null || serverId.trim().isEmpty()) ? "CREATE" : "UPDATE";
                try {
                    mapInstance.getDatabase().daoEntityLocations().markDirty(entityLocation.getId(), true, action, now);
                } catch (Throwable ignored) {}
                mapInstance.getLocationsManager().syncMyLocations();
            }
            // Refresh map to hide/show immediately
            try {
                // Items are removed first so the pins disappear at once; loadLocationsToMap then
                // rebuilds only the rows still marked visible.
                getWaypointItemizedMarkers().removeAllItems();
            } catch (Throwable ignored) {}
            loadLocationsToMap();
        });
    }

    /**
     * Each step runs in its own try, so a failure in one step, such as removing the line, does not
     * stop the later steps.
     */
    public void deleteMyLocation(EntityLocations entityLocation) {
        if (destroyed) return;
        if (entityLocation == null) return;
        long now = System.currentTimeMillis();
        mapInstance.runInSingleThread_1(() -> {
            try {
                if (entityLocation.getShowLineOnMap()) {
                    mapInstance.getGpxManager().removeLocationLineOnMap(entityLocation);
                }
            } catch (Throwable ignored) {}
            try {
                // A visible row is hidden in memory and in the database and the pins are reloaded,
                // so its marker disappears even while the row still exists.
                if (entityLocation.getShowOnMap()) {
                    try {
                        getWaypointItemizedMarkers().removeAllItems();
                    } catch (Throwable ignored) {}
                    entityLocation.setShowOnMap(false);
                    mapInstance.getDatabase().daoEntityLocations().updateShowOnMap(entityLocation.getId(), false);
                    loadLocationsToMap();
                }
            } catch (Throwable ignored) {}
            String serverId = entityLocation.getServer_id();
            // A row known to the server is kept as a soft delete: it is flagged deleted, dirty and
            // pending DELETE, written back with insert, and synced. The reload leaves it off the
            // map because is_deleted is set.
            if (serverId != null && !serverId.trim().isEmpty()) {
                try {
                    entityLocation.setIs_deleted(true);
                    entityLocation.setDeleted_at(now);
                    entityLocation.setIs_dirty(true);
                    entityLocation.setPending_action("DELETE");
                    entityLocation.setLocal_updated_at(now);
                    mapInstance.getDatabase().daoEntityLocations().insert(entityLocation);
                    mapInstance.getLocationsManager().syncMyLocations();
                    loadLocationsToMap();
                } catch (Throwable ignored) {}
            } else {
                try {
                    // A row never sent to the server has nothing to report, so it is removed from
                    // the database directly.
                    mapInstance.getDatabase().daoEntityLocations().deleteById(entityLocation.getId());
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * A second call returns at once. Queued worker and pool tasks see the flag and exit, and the
     * layer is emptied and removed from the map before the caches and layer reference are cleared.
     */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;

        try {
            if (myLocationsRoot != null) {
                myLocationsRoot.closeBox();
            }
        } catch (Exception ignored) {}
        myLocationsRoot = null;

        try {
            if (myLocationsOnMap != null) {
                try { myLocationsOnMap.removeAllItems(); } catch (Exception ignored) {}
                try { myLocationsOnMap.update(); } catch (Exception ignored) {}

                if (mapInstance != null && mapInstance.getMapView() != null) {
                    mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
                }
            }
        } catch (Exception ignored) {}

        try {
            myLocationMarkerById.clear();
            myLocationBaseBitmapById.clear();
            myLocationBaseBitmapNoTitleById.clear();
            myLocationBucketBitmapById.clear();
        } catch (Throwable ignored) {}

        myLocationsOnMap = null;
    }
}
