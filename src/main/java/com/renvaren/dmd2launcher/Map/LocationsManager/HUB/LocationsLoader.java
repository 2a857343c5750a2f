/*
 * Fetches public locations from a remote proxy, turns them into map markers and keeps their icon
 * size in step with the map zoom. getLocationsFromHub builds a grid query from the active map
 * bounding boxes and downloads a JSON array on a background task. It drops entries owned by the
 * current user, already saved as favorites, with unparseable coordinates or outside the active
 * boxes, and stores the rest as EntityLocations. loadLocationsToMap then draws each one as a photo
 * or category icon, optionally with a title, in a lazily created itemized layer. Base bitmaps and
 * up to three zoom variants per marker are cached under a title-and-coordinate key, all guarded by
 * the hubMarkerByKey lock. reloadLocations gates reloads with an atomic flag that the background
 * task resets when it ends, and onDestroy cancels registered HTTP calls and tears the layer down.
 */
package com.renvaren.dmd2launcher.Map.LocationsManager.HUB;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2launcher.Map.LocationsManager.MyLocations.MyLocationIcons;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.HubHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Loads public HUB locations from the proxy for the active map areas,
 * filters them by the active map bounding boxes and renders them as markers
 * in an {@link org.oscim.layers.marker.ItemizedLayer}.
 */
public class LocationsLoader {
    /**
     * Base of the proxy endpoint; getLocationsFromHub appends the script path and, when cells
     * exist, a grid query parameter.
     */
    private static final String PROXY_BASE_URL = "https://locations-proxy.example/api";
    /**
     * Width in kilometres of one Grid1 column; collectGrid1Cells converts it to degrees of
     * longitude at each latitude.
     */
    private static final double GRID1_KM = 1000.0;
    /**
     * Used as kilometres per degree, multiplied by cos(latitude) in collectGrid1Cells to get
     * kilometres per degree of longitude.
     */
    private static final double KM_PER_DEG_LAT = 111.32;

    private final MapInstance mapInstance;
    private OkHttpClient client;
    private ItemizedLayer myLocationsOnMap;
    /**
     * Replaced as a whole list by each fetch rather than edited in place, so readers see either
     * the old or the new result; onDestroy clears it and sets it back to null.
     */
    private volatile List<EntityLocations> hubLocations = null;
    /**
     * True while the background fetch task runs; reloadLocations reads it to decide whether to
     * clear markers now or defer clearing to that task through removeLocations.
     */
    private boolean startedWorking;

    /**
     * Set by reloadLocations and reset in the fetch task's finally block, so at most one reload is
     * in flight from reloadLocations.
     */
    private final AtomicBoolean isReloading = new AtomicBoolean(false);
    /**
     * Once set by onDestroy it is never cleared; execBody, loadLocationsToMap and the zoom methods
     * check it to stop work on a torn-down instance.
     */
    private volatile boolean destroyed = false;
    /**
     * Calls currently executing in execBody, kept so onDestroy can cancel them from another
     * thread.
     */
    private final ConcurrentLinkedQueue<Call> activeCalls = new ConcurrentLinkedQueue<>();

    /**
     * Consumed by the next getLocationsFromHub run, which clears all markers and caches instead of
     * fetching, then resets it to false.
     */
    public boolean removeLocations = false;

    /**
     * Marker per key from buildHubMarkerKey; this map also serves as the lock for the three bitmap
     * caches below and for currentHubZoomBucket.
     */
    private final HashMap<String, MarkerItem> hubMarkerByKey = new HashMap<>();
    /**
     * Base bitmap with the title drawn in, present only when titles were enabled at load time.
     */
    private final HashMap<String, Bitmap> hubBaseBitmapByKey = new HashMap<>();
    /**
     * Base bitmap without a title, stored for every marker that was loaded.
     */
    private final HashMap<String, Bitmap> hubBaseBitmapNoTitleByKey = new HashMap<>();
    /**
     * Three slots per key, one scaled bitmap for each zoom bucket 0, 1 and 2, filled lazily by
     * getOrCreateHubBucketBitmap.
     */
    private final HashMap<String, Bitmap[]> hubBucketBitmapByKey = new HashMap<>();
    /**
     * -1 matches no bucket, so after any cache clear the next adjustLocationWithZoom call always
     * rescales the markers.
     */
    private int currentHubZoomBucket = -1;

    /**
     * Size multipliers applied to the base bitmap per zoom bucket; the bucket thresholds in
     * getHubZoomBucket are zoom 8 and 12.5.
     */
    private static final float HUB_ZOOM_BUCKET_0_6_MULT = 0.65f;
    private static final float HUB_ZOOM_BUCKET_6_12_MULT = 0.85f;
    private static final float HUB_ZOOM_BUCKET_12P_MULT = 1.0f;

    /**
     * Reads an id that may be a plain string, a JSON string like {"$oid":"..."} or a JSON object.
     */
    static String extractId(JSONObject obj, String key) {
        // Null input or a missing key gives an empty string, which callers treat as "no id".
        if (obj == null || key == null) return "";
        Object value = obj.opt(key);
        if (value == null) return "";
        if (value instanceof String) {
            String s = ((String) value).trim();
            // A string that looks like JSON is parsed for $oid; for example {"$oid":"abc"} gives
            // abc, while unparseable text or a missing $oid falls through and returns the trimmed
            // string as is.
            if (s.startsWith("{")) {
                try {
                    String oid = new JSONObject(s).optString("$oid", "").trim();
                    if (!oid.isEmpty()) return oid;
                } catch (JSONException ignore) {}
            }
            return s;
        }
        // A nested object without $oid is returned as its JSON text; any other type, such as a
        // number 42, becomes "42".
        if (value instanceof JSONObject) {
            String oid = ((JSONObject) value).optString("$oid", "").trim();
            if (!oid.isEmpty()) return oid;
            return value.toString();
        }
        return value.toString();
    }

    /**
     * Stores only the map instance; the HTTP client and the marker layer are created lazily on
     * first use.
     */
    public LocationsLoader(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * Lazily creates an empty list so callers never get null; after onDestroy sets the field to
     * null, the next call creates a fresh empty list.
     */
    public List<EntityLocations> getHUBLocations() {
        if (hubLocations == null) {
            hubLocations = new ArrayList<>();
        }
        return hubLocations;
    }

    /**
     * Flattens a JSON array into comma-separated text, skipping blank entries: ["a", " ", "b"]
     * gives "a, b". Null or JSON null gives "", and any other value uses its string form.
     */
    private static String jsonValueToCsv(Object v) {
        if (v == null || v == JSONObject.NULL) return "";
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length(); i++) {
                String s = a.optString(i, "");
                if (s == null) s = "";
                s = s.trim();
                if (s.isEmpty()) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append(s);
            }
            return sb.toString();
        }
        return String.valueOf(v);
    }

    /**
     * Parse "lat, lon" into {lat, lon}.
     */
    private static double[] parseLatLon(String coordinates) {
        // NaN marks a failed part, and callers drop the location when either part is NaN.
        double[] out = new double[]{Double.NaN, Double.NaN};
        if (coordinates == null) return out;
        // Only the first two parts are read, so "1,2,3" gives {1, 2}; "48.1" has one part and
        // gives {NaN, NaN}; "x, 11.5" gives {NaN, 11.5}.
        String[] parts = coordinates.split(",");
        if (parts.length < 2) return out;
        try { out[0] = Double.parseDouble(parts[0].trim()); } catch (Throwable ignore) {}
        try { out[1] = Double.parseDouble(parts[1].trim()); } catch (Throwable ignore) {}
        return out;
    }

    /**
     * Builds a grid1 filter expression matching the Grid1 cells intersecting the
     * active map rectangles, with a +0.5 degree latitude buffer.
     */
    private String buildBoundsGridFilter() {
        List<BoundingBox> boxes = mapInstance.getSourceManager().getActiveMapBoundingBoxes();
        // No active boxes means no filter text at all.
        if (boxes.isEmpty()) {
            return "";
        }

        Set<String> uniqueGrids = new HashSet<>();

        for (BoundingBox box : boxes) {
            double southLatitude = box.getMinLatitude();
            double northLatitude = box.getMaxLatitude();
            double westLongitude = box.getMinLongitude();
            double eastLongitude = box.getMaxLongitude();

            // The +0.5 lets one extra step land just past the north edge, where Math.min clamps it
            // to the edge itself; for south 47.2 and north 48.9 the sampled latitudes are 47.2,
            // 48.2 and 48.9, so the northern row is always included.
            for (double currentLatitude = southLatitude; currentLatitude <= northLatitude + 0.5; currentLatitude += 1.0) {
                collectGrid1Cells(
                        uniqueGrids,
                        Math.min(currentLatitude, northLatitude),
                        westLongitude,
                        eastLongitude
                );
            }
        }

        if (uniqueGrids.isEmpty()) {
            return "";
        }

        Log.v("HUBLocations", "Grid1 filter cells: " + uniqueGrids);

        // The result starts with a comma so it can be appended to an existing JSON object text:
        // one cell gives ,"grid1":"10:21", and several give ,"grid1":{"$in":["10:21","10:22"]}.
        if (uniqueGrids.size() == 1) {
            return ",\"grid1\":\"" + uniqueGrids.iterator().next() + "\"";
        }

        StringBuilder filter = new StringBuilder(",\"grid1\":{\"$in\":[");
        boolean first = true;
        for (String gridId : uniqueGrids) {
            if (!first) {
                filter.append(",");
            }
            filter.append("\"").append(gridId).append("\"");
            first = false;
        }
        filter.append("]}");
        return filter.toString();
    }

    /**
     * Collects the same Grid1 cells as buildBoundsGridFilter but joins them as plain
     * comma-separated ids, such as 10:21,10:22, for the proxy's grid query parameter; HashSet
     * order means the id order is not fixed.
     */
    private String buildGridParam() {
        List<BoundingBox> boxes = mapInstance.getSourceManager().getActiveMapBoundingBoxes();
        if (boxes.isEmpty()) {
            return "";
        }

        Set<String> uniqueGrids = new HashSet<>();

        for (BoundingBox box : boxes) {
            double southLatitude = box.getMinLatitude();
            double northLatitude = box.getMaxLatitude();
            double westLongitude = box.getMinLongitude();
            double eastLongitude = box.getMaxLongitude();

            for (double currentLatitude = southLatitude; currentLatitude <= northLatitude + 0.5; currentLatitude += 1.0) {
                collectGrid1Cells(
                        uniqueGrids,
                        Math.min(currentLatitude, northLatitude),
                        westLongitude,
                        eastLongitude
                );
            }
        }

        if (uniqueGrids.isEmpty()) {
            return "";
        }

        return String.join(",", uniqueGrids);
    }

    /**
     * Adds the "row:column" ids of the Grid1 cells covering the longitude range at the given latitude.
     * Rows have a fixed height in degrees; columns are GRID1_KM wide, so they widen in degrees towards the poles.
     */
    private void collectGrid1Cells(Set<String> cells, double latitude, double westLongitude, double eastLongitude) {
        // Row index counts fixed-height bands upward from the south pole; at latitude 0 it is
        // floor(90 / 8.983...) = 10.
        int gridLat = (int) Math.floor((latitude + 90.0) / 8.983111749910169);
        double latRad = Math.toRadians(latitude);
        double cosLat = Math.cos(latRad);
        // The 1e-6 floor keeps the divisor above zero near the poles, so gridSizeDegrees stays
        // finite instead of dividing by zero.
        double kmPerDegLon = KM_PER_DEG_LAT * Math.max(1e-6, cosLat);
        // At latitude 0 a column is 1000 / 111.32 ≈ 8.98 degrees wide; at latitude 60, with cos =
        // 0.5, it is ≈ 17.97 degrees.
        double gridSizeDegrees = GRID1_KM / kmPerDegLon;
        // Longitudes are shifted by 180 so indexes start at 0; longitude 11.5 at latitude 0 gives
        // floor(191.5 / 8.98) = 21, so the cell id is "10:21".
        int westGrid = (int) Math.floor((westLongitude + 180.0) / gridSizeDegrees);
        int eastGrid = (int) Math.floor((eastLongitude + 180.0) / gridSizeDegrees);

        for (int gridLon = westGrid; gridLon <= eastGrid; gridLon++) {
            cells.add(gridLat + ":" + gridLon);
        }
    }

    /**
     * With no active boxes every point is rejected, so a fetch with empty bounds would keep
     * nothing; getLocationsFromHub checks for that case before fetching.
     */
    private boolean isInActiveMapBounds(double lat, double lon) {
        List<BoundingBox> activeBoxes = mapInstance.getSourceManager().getActiveMapBoundingBoxes();
        if (activeBoxes.isEmpty()) {
            return false;
        }
        GeoPoint point = new GeoPoint(lat, lon);
        for (BoundingBox box : activeBoxes) {
            if (box.contains(point)) {
                return true;
            }
        }
        return false;
    }
    public void getLocationsFromHub() {
        Log.v("HUBLocations","getLocationsFromHub called");

        // All network, database and bitmap work below runs on the map's background executor, not
        // on the caller's thread.
        mapInstance.runInBackgroundSlowMulti(() -> {
            try {
                startedWorking = true;
                // A pending removal wins over fetching: markers and caches are cleared and the run
                // ends without any request.
                if (removeLocations) {
                    if (myLocationsOnMap != null) {
                        myLocationsOnMap.removeAllItems();
                        try { myLocationsOnMap.update(); } catch (Exception ignored) {}
                    }
                    try {
                        synchronized (hubMarkerByKey) {
                            hubMarkerByKey.clear();
                            hubBaseBitmapByKey.clear();
                            hubBaseBitmapNoTitleByKey.clear();
                            hubBucketBitmapByKey.clear();
                            currentHubZoomBucket = -1;
                        }
                    } catch (Exception ignored) {}
                    removeLocations = false;
                    return;
                }
                Log.v("HUBLocations", "1");

                // Ensure we have active map bounds before querying
                if (mapInstance.getSourceManager().getActiveMapBoundingBoxes().isEmpty()) {
                    Log.v("HUBLocations", "No active map bounds available, skipping fetch");
                    return;
                }

                // The shared client from HubHttpClient is fetched on first use, and execBody
                // relies on it being set by this point.
                if (client == null) {
                    client = HubHttpClient.getInstance();
                }

                String gridParam = buildGridParam();
                String url = PROXY_BASE_URL + "/hub_locations_proxy.php" +
                             (gridParam.isEmpty() ? "" : "?grid=" + gridParam);
                Log.v("HUBLocations", "Proxy grid filter: " + gridParam);

                Request req = new Request.Builder().url(url).get().build();

                try {
                    Log.v("HUBLocations", "2");
                    // A body that is not a JSON array becomes an empty array, which ends in
                    // clearing the markers below.
                    JSONArray json = WebApiManager.toArrayOrEmpty(execBody(req));
                    List<EntityLocations> tmp = new ArrayList<>(json.length());

                    // Entries whose owner equals this id are the user's own and are skipped; if
                    // the id is null, equals never matches and every entry passes.
                    String currentUser = mapInstance.getGroupManager().getWebApiManager().getSavedUserId();

                    // Load favorite IDs to skip already saved locations
                    java.util.Set<String> favoriteIds = new java.util.HashSet<>();
                    // Failing to read favorites is only logged, and the fetch goes on with an
                    // empty set, so favorites are then not filtered out.
                    try {
                        List<EntityLocations> allFavorites = mapInstance.getDatabase().daoEntityLocations().getAllFavoriteLocations();
                        if (allFavorites != null) {
                            for (EntityLocations fav : allFavorites) {
                                String original_id = fav.getFavorite_original_id();
                                if (original_id != null && !original_id.isEmpty()) {
                                    favoriteIds.add(original_id);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.v("HUBLocations", "Could not load favorite IDs: " + e.getMessage());
                    }

                    Log.v("HUBLocations", "3 " + json.length());
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject obj = json.optJSONObject(i);
                        if (obj == null) continue;

                        String owner = obj.optString("owner", "");
                        if (!owner.equals(currentUser)) {
                            Log.v("HUBLocations", "Location found: " + obj.optString("title", ""));

                            // Skip if this location is in favorites
                            String locationId = extractId(obj, "_id");
                            // An empty id can never match a favorite, so entries without _id are
                            // kept.
                            if (!locationId.isEmpty() && favoriteIds.contains(locationId)) {
                                Log.v("HUBLocations", "Skipping favorite location: " + obj.optString("title", ""));
                                continue;
                            }

                            String coords = obj.optString("coordinates", "");
                            double[] lalo = parseLatLon(coords);
                            if (Double.isNaN(lalo[0]) || Double.isNaN(lalo[1])) continue;
                            // Points outside every active map box are dropped here, after the
                            // server-side grid filter, because grid cells cover more area than the
                            // boxes themselves.
                            if (!isInActiveMapBounds(lalo[0], lalo[1])) continue;

                            EntityLocations e = new EntityLocations();
                            e.setTitle(obj.optString("title", ""));
                            e.setImage1_url(obj.optString("image1_url", ""));

                            // Array-valued fields are stored as comma-separated text;
                            // loadLocationsToMap later splits the category text again to choose an
                            // icon.
                            e.setCategory(jsonValueToCsv(obj.opt("category")));
                            e.setMain_category(obj.optString("main_category", ""));
                            e.setTags(jsonValueToCsv(obj.opt("tags")));
                            e.setCountry(obj.optString("country", ""));
                            e.setContinent(obj.optString("continent", ""));
                            e.setDescription(obj.optString("description", ""));
                            e.setGround(jsonValueToCsv(obj.opt("ground")));
                            e.setCrowded(jsonValueToCsv(obj.opt("crowded")));
                            e.setBest_time(jsonValueToCsv(obj.opt("best_time")));
                            e.setVehicle(jsonValueToCsv(obj.opt("vehicle")));

                            e.setAddress(obj.optString("address", ""));
                            e.setWebsite(obj.optString("website", ""));
                            e.setPhone(obj.optString("phone", ""));
                            e.setWarnings(obj.optString("warnings", ""));

                            e.setLatitude(lalo[0]);
                            e.setLongitude(lalo[1]);

                            tmp.add(e);
                        }
                    }

                    // The new list is published in one assignment before the layer is rebuilt from
                    // it.
                    hubLocations = tmp;

                    // An empty result skips both the dialog notification and the marker rebuild,
                    // and removes the markers from the previous load from the map.
                    if (hubLocations != null && !hubLocations.isEmpty()) {
                        mapInstance.getLocationsManager().notifyHUBLocationsDialog();
                        loadLocationsToMap();
                    } else if (myLocationsOnMap != null) {
                        myLocationsOnMap.removeAllItems();
                        try { myLocationsOnMap.update(); } catch (Exception ignored) {}
                    }

                } catch (IOException e) {
                    Log.v("HUBLocations", "Exception 1: " + e.getMessage());
                }
            } finally {
                startedWorking = false;
                // This is where a reload started by reloadLocations ends, so reloads become
                // possible again here.
                isReloading.set(false); // Always reset, even if early return happened
            }
        });
    }

    /**
     * Creates the call without starting it and registers it so onDestroy can cancel it while it
     * runs.
     */
    private Call enqueueCall(Request req) {
        Call c = client.newCall(req);
        activeCalls.add(c);
        return c;
    }

    private String execBody(Request req) throws IOException {
        // Destroyed is checked both before and after registration: if onDestroy runs in between,
        // either it finds the call in activeCalls and cancels it, or this thread sees the flag and
        // throws.
        if (destroyed) throw new IOException("Destroyed");
        Call c = enqueueCall(req);
        if (destroyed && !c.isCanceled()) c.cancel();
        if (destroyed) throw new IOException("Destroyed");
        // A non-2xx status becomes an IOException carrying the code; try-with-resources closes the
        // response, and the call is deregistered on every path.
        try (Response r = c.execute()) {
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            return r.body().string();
        } finally {
            activeCalls.remove(c);
        }
    }

    /**
     * Sets the flag first so background work that checks it stops, then cancels the calls still
     * running in execBody.
     */
    public void onDestroy() {
        destroyed = true;

        for (Call c : activeCalls) if (c != null && !c.isCanceled()) c.cancel();
        activeCalls.clear();

        if (hubLocations != null) {
            hubLocations.clear();
            hubLocations = null;
        }

        // The marker caches are cleared only when a layer existed, which is the only case in which
        // they can hold entries.
        if (myLocationsOnMap != null) {
            myLocationsOnMap.removeAllItems();
            myLocationsOnMap.setEnabled(false);
            try {
                mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
            } catch (Exception ignored) {}
            myLocationsOnMap = null;

            try {
                hubMarkerByKey.clear();
                hubBaseBitmapByKey.clear();
                hubBaseBitmapNoTitleByKey.clear();
                hubBucketBitmapByKey.clear();
                currentHubZoomBucket = -1;
            } catch (Exception ignored) {}
        }

        removeLocations = false;
        startedWorking = false;
    }

    /**
     * Returns at once if a reload is in flight; otherwise the flag stays set until the fetch task
     * finishes or one of the branches below resets it.
     */
    public void reloadLocations() {
        // Prevent concurrent reloads
        if (!isReloading.compareAndSet(false, true)) {
            Log.v("HUBLocations", "Reload already in progress, skipping");
            return;
        }

        try {
            boolean enabled = mapInstance.getPreferencesManagerMap().getShowHubPublicLocation();
            if (!enabled) {
                // While a fetch is running, clearing now could be undone by that run's results, so
                // clearing is deferred through removeLocations instead.
                if (!startedWorking) {
                    // Safe to hide the currently enabled HUB layer
                    if (myLocationsOnMap != null) {
                        myLocationsOnMap.removeAllItems();
                        try { myLocationsOnMap.update(); } catch (Exception ignored) {}
                    }
                    try {
                        synchronized (hubMarkerByKey) {
                            hubMarkerByKey.clear();
                            hubBaseBitmapByKey.clear();
                            hubBaseBitmapNoTitleByKey.clear();
                            hubBucketBitmapByKey.clear();
                            currentHubZoomBucket = -1;
                        }
                    } catch (Exception ignored) {}
                    isReloading.set(false);
                } else {
                    // Will be hidden by the next getLocationsFromHub() run
                    removeLocations = true;
                    isReloading.set(false);
                }
            } else {
                Log.v("HUBLocations","getLocationsFromHub called");
                // isReloading is not reset here; the background task resets it in its finally
                // block.
                getLocationsFromHub();
            }
        } catch (Exception e) {
            Log.e("HUBLocations", "Error in reloadLocations: " + e.getMessage());
            isReloading.set(false);
        }
    }

    /**
     * Skips the isReloading gate, so it can run alongside a reload; the task it starts only clears
     * and returns.
     */
    public void removeLocations(){
        removeLocations = true;
        getLocationsFromHub();
    }

    /**
     * Creates the layer once, with a default flag symbol for items that lack their own marker, and
     * registers it with the source manager.
     */
    private ItemizedLayer getWaypointItemizedMarkers(){
        if(myLocationsOnMap == null){
            Bitmap bitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag));
            AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
            MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);

            ItemizedLayer.OnItemGestureListener<MarkerInterface> listener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int i, MarkerInterface markerInterface) {
                    if (markerInterface != null) mapInstance.getLocationsManager().showHUBLocationsAt(markerInterface.getPoint());
                    else mapInstance.getLocationsManager().showHUBLocations();
                    return true;
                }
                @Override
                public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
                    return false;
                }
            };

            myLocationsOnMap = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), markerSymbol, listener);
            myLocationsOnMap.setEnabled(true);
            mapInstance.getSourceManager().addLayer(myLocationsOnMap);
        }
        return myLocationsOnMap;
    }

    public void moveLayersToTop() {
        if (!destroyed && myLocationsOnMap != null) {
            // Removing and re-adding the layer moves it to the end of the map's layer list; the
            // layer must already be created, otherwise nothing happens.
            mapInstance.getMapView().map().layers().remove(myLocationsOnMap);
            mapInstance.getMapView().map().layers().add(myLocationsOnMap);
        }
    }

    /**
     * Key has the form "Title_48.1_11.5", using "" and 0.0 for missing parts; two locations with
     * the same title and point share one key, so only the later one stays in the caches.
     */
    private String buildHubMarkerKey(EntityLocations entity, GeoPoint geoPoint) {
        try {
            String title = entity != null ? entity.getTitle() : "";
            title = title == null ? "" : title;
            double latitude = geoPoint != null ? geoPoint.getLatitude() : 0.0;
            double longitude = geoPoint != null ? geoPoint.getLongitude() : 0.0;
            return title + "_" + latitude + "_" + longitude;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Any bucket outside 0 and 1, including -1, gets the full-size multiplier.
     */
    private float getHubBucketMultiplier(int bucket) {
        switch (bucket) {
            case 0: return HUB_ZOOM_BUCKET_0_6_MULT;
            case 1: return HUB_ZOOM_BUCKET_6_12_MULT;
            case 2:
            default: return HUB_ZOOM_BUCKET_12P_MULT;
        }
    }

    /**
     * The titled bitmap is used only in bucket 2 with titles enabled; each branch falls back to
     * the other bitmap, so null comes back only when neither exists.
     */
    private Bitmap getHubBaseBitmapForBucket(String markerKey, int bucket) {
        Bitmap baseNoTitle = hubBaseBitmapNoTitleByKey.get(markerKey);
        if (bucket == 2 && mapInstance.getPreferencesManagerMap().getShowHUBLocationTitle()) {
            Bitmap baseTitle = hubBaseBitmapByKey.get(markerKey);
            return baseTitle != null ? baseTitle : baseNoTitle;
        }
        return baseNoTitle != null ? baseNoTitle : hubBaseBitmapByKey.get(markerKey);
    }

    private Bitmap getOrCreateHubBucketBitmap(String markerKey, int bucket) {
        try {
            // Cached scaled bitmaps are returned directly; an out-of-range bucket is still scaled
            // but never cached.
            Bitmap[] buckets = hubBucketBitmapByKey.computeIfAbsent(markerKey, key -> new Bitmap[3]);
            if (bucket >= 0 && bucket < buckets.length && buckets[bucket] != null) {
                return buckets[bucket];
            }

            Bitmap baseBitmap = getHubBaseBitmapForBucket(markerKey, bucket);
            if (baseBitmap == null) {
                return null;
            }

            float multiplier = getHubBucketMultiplier(bucket);
            // Math.max(1, ...) keeps both sides at least 1 pixel; for a 120x150 base in bucket 0
            // the result is 78x97, since 150 * 0.65 = 97.5 truncates to 97.
            Bitmap scaled = Bitmap.createScaledBitmap(
                    baseBitmap,
                    Math.max(1, (int) (baseBitmap.getWidth() * multiplier)),
                    Math.max(1, (int) (baseBitmap.getHeight() * multiplier)),
                    true
            );

            if (bucket >= 0 && bucket < buckets.length) {
                buckets[bucket] = scaled;
            }
            return scaled;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rescales only when the zoom crosses into another bucket; for example, going from zoom 10 to
     * 11 stays in bucket 1 and does nothing.
     */
    public void adjustLocationWithZoom(double zoomLevel) {
        if (!destroyed && (myLocationsOnMap != null)) {
            int center = getHubZoomBucket(zoomLevel);

            if (center != currentHubZoomBucket) {
                // The bucket is recorded before the task runs, so repeated calls within the same
                // bucket do not queue duplicate rescaling tasks.
                currentHubZoomBucket = center;
                mapInstance.runInSingleThread_1(() -> {
                    // Checked again inside the task because onDestroy may have run while the task
                    // was waiting in the queue.
                    if (destroyed || myLocationsOnMap == null) {
                        return;
                    }
                    try {
                        synchronized (hubMarkerByKey) {
                            for (Map.Entry<String, MarkerItem> entry : hubMarkerByKey.entrySet()) {
                                String key = entry.getKey();
                                MarkerItem markerItem = entry.getValue();
                                if (key == null || markerItem == null) {
                                    continue;
                                }
                                Bitmap scaledBitmap = getOrCreateHubBucketBitmap(key, center);
                                if (scaledBitmap == null) {
                                    continue;
                                }
                                markerItem.setMarker(new MarkerSymbol(new AndroidBitmap(scaledBitmap), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        myLocationsOnMap.update();
                    } catch (Throwable ignored) {
                    }
                });
            }
        }
    }

    /**
     * Rebuilds every marker from hubLocations; it also downloads photos, so it blocks the calling
     * thread for the whole load.
     */
    public void loadLocationsToMap() {
        if (!destroyed && hubLocations != null && !hubLocations.isEmpty()) {
            if (myLocationsOnMap != null) {
                myLocationsOnMap.removeAllItems();
            }

            // All caches are emptied so keys from an earlier load cannot keep stale bitmaps.
            try {
                synchronized (hubMarkerByKey) {
                    hubMarkerByKey.clear();
                    hubBaseBitmapByKey.clear();
                    hubBaseBitmapNoTitleByKey.clear();
                    hubBucketBitmapByKey.clear();
                    currentHubZoomBucket = -1;
                }
            } catch (Exception ignored) {}

            ItemizedLayer itemizedLayer = getWaypointItemizedMarkers();

            boolean added = false;
            for (EntityLocations entity : hubLocations) {
                // Destroyed mid-load returns without calling update, leaving any items already
                // added unrendered.
                if (destroyed) return;
                try {
                    double latitude = entity.getLatitude();
                    double longitude = entity.getLongitude();
                    if (Double.isNaN(latitude) || Double.isNaN(longitude)) continue;

                    GeoPoint geoPoint = new GeoPoint(latitude, longitude);
                    Bitmap resultBitmap;
                    if (mapInstance.getPreferencesManagerMap().getShowHUBLocationPhoto()) {
                        // The photo is fetched synchronously, and a failure throws into the
                        // per-entity catch below, so only this location is skipped.
                        URL url = new URL("https://images.example" + entity.getImage1_url());
                        Bitmap bitmap;
                        try (InputStream in = url.openConnection().getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }

                        if (bitmap == null || bitmap.isRecycled()) continue;

                        resultBitmap = getCircularBitmapForLocationsWithBorder(bitmap, Color.WHITE);
                        // The circular output is always a new bitmap, so the downloaded source is
                        // recycled once it has been drawn.
                        if (resultBitmap != bitmap && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } else {
                        String iconName = "";
                        try {
                            String categoryForIcon = entity.getCategory();
                            String mainCategory = entity.getMain_category();

                            if (categoryForIcon != null && !categoryForIcon.trim().isEmpty()) {
                                // Several categories use main_category when it is set, otherwise
                                // the first one: "a, b" with main "b" gives "b", "a," gives "a",
                                // and "," splits to nothing and gives "".
                                if (categoryForIcon.contains(",")) {
                                    String[] cats = categoryForIcon.split(",");
                                    if (cats.length > 1 && mainCategory != null && !mainCategory.trim().isEmpty()) {
                                        categoryForIcon = mainCategory.trim();
                                        Log.v("HUBLocations", "Using main_category for icon: " + categoryForIcon +
                                                " (categories: " + entity.getCategory() + ")");
                                    } else if (cats.length > 0 && cats[0] != null) {
                                        categoryForIcon = cats[0].trim();
                                    } else {
                                        categoryForIcon = "";
                                    }
                                }
                                iconName = categoryForIcon.trim();
                            }
                        } catch (Throwable ignored) {}

                        int icon = MyLocationIcons.getIcon(iconName);
                        Drawable drawable = AppCompatResources.getDrawable(mapInstance.getContext(), icon);
                        resultBitmap = GpxUtils.drawableToBitmap(drawable);
                    }

                    if (resultBitmap != null) {
                        // Every icon is first normalised to a 95x95 square scaled by screen
                        // density, whatever the size of the photo or drawable.
                        Bitmap bitmap = Bitmap.createScaledBitmap(resultBitmap, (int) (95 * MapInstance.DPIScaled), (int) (95 * MapInstance.DPIScaled), true);
                        Bitmap textBase = null;

                        if (mapInstance.getPreferencesManagerMap().getShowHUBLocationTitle()) {
                            textBase = GpxUtils.textAsBitmap(
                                    mapInstance.getContext(),
                                    bitmap,
                                    GpxUtils.getSafeSubstring(entity.getTitle(), 14),
                                    (32 * MapInstance.DPIScaled)
                            );
                        }

                        // A user scale that truncates a side to 0 makes createScaledBitmap throw,
                        // and the per-entity catch then drops this location.
                        float scale = mapInstance.getPreferencesManagerMap().getHUBLocationIconSize();
                        Bitmap baseNoTitle = Bitmap.createScaledBitmap(
                                bitmap,
                                (int) (bitmap.getWidth() * scale),
                                (int) (bitmap.getHeight() * scale),
                                true
                        );

                        if (textBase != null) {
                            textBase = Bitmap.createScaledBitmap(
                                    textBase,
                                    (int) (textBase.getWidth() * scale),
                                    (int) (textBase.getHeight() * scale),
                                    true
                            );
                        }

                        String markerKey = buildHubMarkerKey(entity, geoPoint);
                        synchronized (hubMarkerByKey) {
                            hubBaseBitmapNoTitleByKey.put(markerKey, baseNoTitle);
                            if (textBase != null) {
                                hubBaseBitmapByKey.put(markerKey, textBase);
                            }

                            // The bucket comes from the live zoom, so new markers start at the
                            // size a later adjustLocationWithZoom call would give them.
                            currentHubZoomBucket = getHubZoomBucket(mapInstance.getMapView().map().getMapPosition().getZoomLevel());
                            Bitmap resizedBitmap = getOrCreateHubBucketBitmap(markerKey, currentHubZoomBucket);
                            // If no bucket bitmap could be made, the unscaled no-title base is
                            // used instead.
                            if (resizedBitmap == null) resizedBitmap = baseNoTitle;
                            MarkerSymbol markerSymbol = new MarkerSymbol(new AndroidBitmap(resizedBitmap), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

                            MarkerItem markerItem = new MarkerItem(entity.getTitle(), "", geoPoint);
                            markerItem.setMarker(markerSymbol);
                            hubMarkerByKey.put(markerKey, markerItem);
                            itemizedLayer.addItem(markerItem);
                        }
                        added = true;
                    }
                } catch (Exception ignored) {}
            }

            // The layer and map are redrawn only when at least one marker was added.
            if (added && !destroyed) {
                itemizedLayer.update();
                mapInstance.getMapView().map().updateMap();
            }
        }
    }

    /**
     * Returns a new square bitmap of the center-cropped photo drawn as a disc with a border ring
     * of the given color; returns null for a null or recycled input.
     */
    public static android.graphics.Bitmap getCircularBitmapForLocationsWithBorder(android.graphics.Bitmap bitmap, int color) {
        android.graphics.Bitmap scaledSrcBmp;

        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        int diameter;
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        // A 200x120 photo becomes a 120x120 crop starting at x 40, y 0; if the crop fails, the
        // uncropped bitmap is used.
        if (bmpWidth != bmpHeight) {
            diameter = Math.min(bmpWidth, bmpHeight);

            // Crop the rectangular bitmap to create a square one.
            android.graphics.Bitmap squareBitmap;

            int startX = (bmpWidth - diameter) / 2;
            int startY = (bmpHeight - diameter) / 2;

            try {
                squareBitmap =
                        android.graphics.Bitmap.createBitmap(bitmap, startX, startY, diameter, diameter);
            } catch (IllegalArgumentException e) {
                squareBitmap = bitmap;
            }

            scaledSrcBmp = squareBitmap;
        } else {
            scaledSrcBmp = bitmap;
        }

        // A fixed 38-pixel border widens the canvas: a 120 source gives a 158x158 output with
        // radius 79.
        int strokeWidth = 190 / 5;
        int bitmapWidth =scaledSrcBmp.getWidth() + strokeWidth;
        int bitmapHeight =scaledSrcBmp.getHeight() + strokeWidth;

        android.graphics.Bitmap output =
                android.graphics.Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                        android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.BitmapShader shader;
        // The shader is not offset, so the source sits at the top-left corner and CLAMP repeats
        // its edge pixels across the extra right and bottom strip.
        shader = new android.graphics.BitmapShader(
                scaledSrcBmp, android.graphics.Shader.TileMode.CLAMP,
                android.graphics.Shader.TileMode.CLAMP);

        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        android.graphics.Canvas canvas = new android.graphics.Canvas(output);

        float radius = (bitmapWidth > bitmapHeight) ?
                bitmapHeight / 2f :
                bitmapWidth / 2f;

        float centerX = bitmapWidth / 2f;
        float centerY = bitmapHeight / 2f;

        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setShader(null);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        // The stroke is centred at radius 79 - 19 = 60, so for a 120 source the ring covers radii
        // 41 to 79 and hides the clamped strip; the photo shows only inside radius 41.
        canvas.drawCircle(
                centerX,
                centerY,
                radius - strokeWidth / 2f,
                paint);

        return output;
    }

    /**
     * Zoom up to 8 gives bucket 0, above 8 up to 12.5 gives bucket 1, and above 12.5 gives bucket
     * 2: for example 7 → 0, 12.5 → 1, 13 → 2.
     */
    private int getHubZoomBucket(double zoom) {
        if (zoom <= 8) {
            return 0;
        }
        if (zoom <= 12.5) {
            return 1;
        }
        return 2;
    }
}
