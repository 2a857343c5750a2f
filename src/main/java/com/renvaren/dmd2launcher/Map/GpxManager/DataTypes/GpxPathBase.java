package com.renvaren.dmd2launcher.Map.GpxManager.DataTypes;

import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.POIsTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityDownloadedMaps;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxWaypoint;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.poi.android.storage.AndroidPoiPersistenceManagerFactory;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PoiCategoryManager;
import org.mapsforge.poi.storage.PoiFileInfo;
import org.mapsforge.poi.storage.PoiPersistenceManager;
import org.mapsforge.poi.storage.PointOfInterest;
import org.mapsforge.poi.storage.WhitelistPoiCategoryFilter;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;

/**
 * Shared layer/waypoint/POI rendering for a parsed GPX track.
 */
public abstract class GpxPathBase implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {

    /**
     * Search distance passed to findNearPosition for every category that getPoiSearchRadius does
     * not list by title.
     */
    public static final int POI_SEARCH_RADIUS = 5 * 1000;
    /**
     * Base for the longer per-category radii: camping and car repair get 10000, and border
     * controls and hospitals get 10000 * 2 + 10000 / 2 = 25000.
     */
    public static final int POI_SEARCH_DISTANCE_INTERVAL = 10 * 1000;
    /**
     * Limit passed to findNearPosition, so one search point yields at most 5 POIs per category per
     * POI file; with 3 categories and 2 files that is up to 30 before duplicates are removed.
     */
    public static final int POI_AMOUNT = 5;

    /**
     * Owning file; its isDestroyed flag is checked before almost every change, and its waypoint
     * list receives the start/end and distance waypoints.
     */
    protected final GpxFile gpxFile;
    protected final MapInstance mapInstance;
    /**
     * Stored by reference, so the list emptied in clear is the same list the caller passed in.
     */
    protected final List<EntityGpxWaypoint> entityGpxWaypointsForFile;

    /**
     * Created lazily by getDistanceWaypoints; clear sets it back to null, and the next getter call
     * recreates it empty.
     */
    protected List<GpxWaypoint> distanceWayPoints;
    protected GpxWaypoint startWayPoint;
    protected GpxWaypoint endWayPoint;

    protected List<SurfaceSegment> surfaceSegments;

    protected BoundingBox boundingBox;

    /**
     * Colored track line; its points feed getTrackPoints and are also copied into the arrow layer
     * by setArrowTheme.
     */
    protected PathLayer pathLayer;
    /**
     * Outline drawn in Black at 1.15 times the track width, so it shows as a border around the
     * colored line.
     */
    protected PathLayer pathLayerBack;
    protected PathLayer pathArrows;
    /**
     * Created lazily by getPOIItemizedMarkers, which registers this object as its tap listener.
     */
    protected ItemizedLayer poiItemizedMarkers;

    protected List<Double> trackPointsDistancesFromStart;
    /**
     * Each entry becomes one background POI search, and the size of the list seeds
     * pendingPOIsearch.
     */
    protected List<GeoPoint> pointsForSearch;

    protected double trackTotalDistance;
    protected GeoPoint firstPoint;
    protected GeoPoint lastPoint;

    /**
     * Filled only from tasks run on the GPX thread and replaced by its de-duplicated contents in
     * removePoiDuplicates.
     */
    protected List<GpxTrackPOI> collectedPoiWrapped;
    protected List<File> poiFiles;
    /**
     * Category titles that were enabled when calculatePOI last ran; recheckPOICats compares them
     * with the current preferences.
     */
    protected List<String> poiCatIds;

    protected final boolean trackColorAvailableInFile;
    protected boolean wasInverted = false;
    /**
     * Effective color name read by getTrackStyle and isLightTrackColor; changing it has no visible
     * effect until setTrackTheme rebuilds the style.
     */
    protected String color;

    /**
     * Stays "Green" when the file gives no color, but it is then never used, because
     * trackColorAvailableInFile is false.
     */
    protected String trackColorInFile = "Green";
    protected String trackColorByUser = "Green";
    protected boolean trackColorSetByUser;


    /**
     * Set on the first calculatePOI and reset only by clear; setPendingPOIrecalc checks it.
     */
    public boolean poiCalculated = false;
    /**
     * True only after poiDBSearchFinished completes, or at once when there are no search points.
     */
    public boolean isPOIReady = false;
    /**
     * Number of addPOIForLocation tasks not yet finished; it is decremented under
     * synchronized(this), so two tasks finishing together cannot both miss the zero.
     */
    public int pendingPOIsearch = 0;
    public boolean waitingForPOIrecalc = false;
    /**
     * Volatile so that background searches see a clear() made on another thread without locking.
     */
    protected volatile boolean isCleared = false;

    /**
     * Resolves the starting color in three steps: the file color or the default, then the user
     * color if set, then the overwrite preferences. For example, file "Red", no user color,
     * overwrite-file on and overwrite-user off gives the default color; file "Red", user "Blue"
     * and both overwrites off gives "Blue".
     */
    protected GpxPathBase(GpxFile gpxFile, MapInstance mapInstance, String trackColor, String userTrackColor, List<EntityGpxWaypoint> entityGpxWaypointsForFile) {
        this.gpxFile = gpxFile;
        this.mapInstance = mapInstance;
        this.entityGpxWaypointsForFile = entityGpxWaypointsForFile;
        // A null or empty file color counts as no color, and the preferred default color name is
        // used instead.
        if (trackColor != null && !trackColor.isEmpty()) {
            trackColorAvailableInFile = true;
            trackColorInFile = trackColor;
            color = trackColor;
        }else{
            trackColorAvailableInFile = false;
            color = GpxUtils.getColorString(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
        }

        // "notset" is treated like null or empty, so a stored placeholder never becomes the track
        // color.
        if (userTrackColor != null && !userTrackColor.equals("notset") && !userTrackColor.isEmpty()) {
            trackColorSetByUser = true;
            trackColorByUser = userTrackColor;
            color = userTrackColor;
        }else{
            trackColorSetByUser = false;
        }

        // Both overwrites on force the default; overwrite-file alone forces it only when no user
        // color exists; overwrite-user alone forces it only when one does; both off leave the
        // earlier pick.
        if(mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            color = GpxUtils.getColorString(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
        }else if(mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && !mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            if(!trackColorSetByUser){
                color = GpxUtils.getColorString(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
            }
        }else if(!mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            if(trackColorSetByUser){
                color = GpxUtils.getColorString(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
            }
        }
    }


    /**
     * Called by addPOIForLocation when the GPX file was destroyed while a search was running.
     */
    protected abstract void removeFromMapFallback();
    /**
     * Called from setUserColor on the GPX thread, before the color compare, so the color is stored
     * even when it is unchanged.
     */
    protected abstract void saveColorToDb(String color);
    public abstract String getPathid();
    public abstract int getOrder();

    /**
     * Enabled flag of this path; every visibility method combines it with gpxFile.getState().
     */
    public abstract boolean getState();
    public abstract boolean getIsInverted();
    public abstract String getName();
    public abstract String getDescription();
    public abstract String getComment();

    public abstract void setTrackOrder(int trackOrder);

    public GpxFile getGpxFile() {
        return gpxFile;
    }

    public String getColor() {
        return color;
    }

    /**
     * Returns a new empty list when no track layer exists, so callers can call isEmpty without a
     * null check.
     */
    public List<GeoPoint> getTrackPoints() {
        return pathLayer != null ? pathLayer.getPoints() : new ArrayList<>();
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public double getTrackTotalDistance() {
        return trackTotalDistance;
    }

    public GeoPoint getFirstGeoPoint() {
        return firstPoint;
    }

    public GeoPoint getLastGeoPoint() {
        return lastPoint;
    }

    public List<EntityGpxWaypoint> getEntityGpxWaypointsForFile() {
        return entityGpxWaypointsForFile;
    }

    /**
     * Never returns null, because the list is created on demand, even after clear has set the
     * field back to null.
     */
    public List<GpxWaypoint> getDistanceWaypoints() {
        if (distanceWayPoints == null) {
            distanceWayPoints = new ArrayList<>();
        }
        return distanceWayPoints;
    }

    public abstract void setInverted(boolean isInverted);

    public abstract void setDescription(String description);

    public abstract void setName(String name);

    /**
     * Adds the distance waypoints to the file only when the auto-distance preference is on and
     * there is at least one waypoint.
     */
    public void addDistanceWaypoints() {
        if (gpxFile != null && !gpxFile.isDestroyed) {
            if (mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint()) {
                if (distanceWayPoints != null && !distanceWayPoints.isEmpty()) {
                    gpxFile.getWaypoints().addAll(getDistanceWaypoints());
                }
            }
        }
    }

    /**
     * Removes each marker from the map before taking the objects out of the file's list, then
     * empties the local list so addDistanceWaypoints has nothing left to add back.
     */
    protected void removeDistanceWaypoints() {
        if (distanceWayPoints != null && !distanceWayPoints.isEmpty()) {
            for (GpxWaypoint gpxWaypoint : distanceWayPoints) {
                gpxWaypoint.removeMarker();
            }
            gpxFile.getWaypoints().removeAll(getDistanceWaypoints());
            distanceWayPoints.clear();
        }
    }

    /**
     * Each of start and end is added on its own when it is non-null, and only while the start/end
     * preference is on.
     */
    public void addStartEndWaypoint() {
        if (gpxFile != null && !gpxFile.isDestroyed) {
            if (mapInstance.getPreferencesManagerMap().getShowStartEndWaypoint()) {
                if (startWayPoint != null) {
                    gpxFile.getWaypoints().add(startWayPoint);
                }
                if (endWayPoint != null) {
                    gpxFile.getWaypoints().add(endWayPoint);
                }
            }
        }
    }

    /**
     * Each waypoint's marker is removed before the waypoint leaves the file's list; the fields
     * keep their objects until clear.
     */
    protected void removeStartEndWaypoint() {
        if (startWayPoint != null) {
            startWayPoint.removeMarker();
            gpxFile.getWaypoints().remove(startWayPoint);
        }

        if (endWayPoint != null) {
            endWayPoint.removeMarker();
            gpxFile.getWaypoints().remove(endWayPoint);
        }
    }

    /**
     * Width is the scaled value truncated to int: setTrackBackTheme passes 1.15 × 4 = 4.6, and
     * with DPIScaled 2 that gives 9.2, which becomes 9.
     */
    protected LineStyle getTrackBackStyle(float trackWidth, float trackTransparency) {
        int trackWidthInt = (int) (trackWidth * MapInstance.DPIScaled);
        return LineStyle.builder().strokeWidth(trackWidthInt).color(GpxUtils.GetColorInt("Black", trackTransparency)).fixed(true).blur(0.25f).randomOffset(false).cap(Paint.Cap.ROUND).build();
    }

    /**
     * Same width rule as the outline but unblurred, with the color taken from getColor at call
     * time.
     */
    protected LineStyle getTrackStyle(float trackWidth, float trackTransparency) {
        int trackWidthInt = (int) (trackWidth * MapInstance.DPIScaled);
        return LineStyle.builder().strokeWidth(trackWidthInt).color(GpxUtils.GetColorInt(getColor(), trackTransparency)).fixed(true).randomOffset(false).cap(Paint.Cap.ROUND).build();
    }

    /**
     * Stroke width is arrowSize × 4 × DPIScaled kept as a float, so size 1 at DPIScaled 2 gives 8;
     * a failed asset load is ignored and leaves the texture null.
     */
    protected LineStyle getArrowStyle() {
        TextureItem textureItem = null;
        try {
            textureItem = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        } catch (Exception e) {
        }

        // The stipple spacing is arrowSize × 75 × DPIScaled, so size 1 at DPIScaled 2 gives 150.
        // If the chevron asset fails to load, the texture stays null.
        return LineStyle.builder().stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white)).
                stipple((int) (mapInstance.getPreferencesManagerMap().getTrackArrowSize() * 75 * MapInstance.DPIScaled)).
                strokeWidth(mapInstance.getPreferencesManagerMap().getTrackArrowSize() * 4 * MapInstance.DPIScaled).
                fixed(true).
                texture(textureItem)
                .randomOffset(false).build();
    }

    /**
     * Matches exact color names and is case sensitive; null or any other name gives false.
     */
    protected boolean isLightTrackColor() {
        String track_color = getColor();

        if (track_color == null)
            return false;

        switch (track_color) {
            case "Green":
            case "Orange":
            case "Yellow":
            case "Light Gray":
            case "Gray":
            case "White":
            case "Dark Yellow":
            case "Cyan":
                return true;
        }
        return false;
    }

    //THEME SETTINGS
    protected void setTrackTheme() {
        if (pathLayer != null && !getTrackPoints().isEmpty()) {
            LineStyle lineStyle = getTrackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth(), mapInstance.getPreferencesManagerMap().getTrackTransparency());
            List<GeoPoint> geoPoints = new ArrayList<>(pathLayer.getPoints());

            pathLayer.clearPath();
            pathLayer.setStyle(lineStyle);
            pathLayer.addPoints(geoPoints);
        }
    }

    /**
     * The arrow line always takes its points from pathLayer rather than from itself, so the arrows
     * follow the current track geometry.
     */
    protected void setArrowTheme() {
        if (pathLayer != null && !getTrackPoints().isEmpty()) {
            LineStyle arrowStyle = getArrowStyle();
            List<GeoPoint> geoPoints = new ArrayList<>(pathLayer.getPoints());

            pathArrows.clearPath();
            pathArrows.setStyle(arrowStyle);
            pathArrows.addPoints(geoPoints);
        }
    }

    /**
     * Uses the same copy, clear and re-add order as setTrackTheme, with the width multiplied by
     * 1.15 before DPI scaling.
     */
    protected void setTrackBackTheme() {
        if (pathLayerBack != null && !getTrackPoints().isEmpty()) {
            LineStyle trackBackStyle = getTrackBackStyle(1.15f * mapInstance.getPreferencesManagerMap().getTrackWidth(), mapInstance.getPreferencesManagerMap().getTrackTransparency());
            List<GeoPoint> geoPoints = new ArrayList<>(pathLayerBack.getPoints());

            pathLayerBack.clearPath();
            pathLayerBack.setStyle(trackBackStyle);
            pathLayerBack.addPoints(geoPoints);
        }
    }


    /**
     * Width feeds both the outline and the track style, so both are rebuilt from the current
     * preferences.
     */
    public void setTrackWidth() {
        if (pathLayer != null && !getTrackPoints().isEmpty()) {
            setTrackBackTheme();
            setTrackTheme();
        }
    }

    /**
     * Transparency feeds both line styles, so this runs the same two rebuilds as setTrackWidth.
     */
    public void setTrackTransparency() {
        if (pathLayer != null && !getTrackPoints().isEmpty()) {
            setTrackBackTheme();
            setTrackTheme();
        }
    }


    /**
     * Rebuilds the arrow style only when the arrow layer already holds points, so arrow size
     * changes are skipped for an empty arrow layer.
     */
    public void setArrowWidth() {
        if (pathArrows != null && pathArrows.getPoints() != null && !pathArrows.getPoints().isEmpty()) {
            setArrowTheme();
        }
    }


    /**
     * New default for files without a color: tracks with neither file nor user color take
     * colorName, tracks with only a file color go back to it, and user-colored tracks are left
     * alone. For example, a file color "Red" with no user color resets to "Red" even if colorName
     * is "Blue".
     */
    public void setDefaultTrackColorOnNoColorFile(String colorName) {

        if (trackColorAvailableInFile || trackColorSetByUser) {
            if (!trackColorSetByUser) {
                if (!color.equals(trackColorInFile)) {
                    color = trackColorInFile;
                    setTrackTheme();
                }
            }
        } else {
            if (!color.equals(colorName)) {
                color = colorName;
                setTrackTheme();
            }
        }
    }


    /**
     * Every track without a user color takes colorName; user-colored tracks are reset to their
     * user color in case an earlier overwrite replaced it.
     */
    public void setDefaultTrackColorOnAllNonUserSpecified(String colorName) {
        if (!trackColorSetByUser) {
            if (!color.equals(colorName)) {//overwrite everything else. Regardless of if file contains color or not.
                color = colorName;
                setTrackTheme();
            }
        } else {
            if (!color.equals(trackColorByUser)) {
                color = trackColorByUser;
                setTrackTheme();
            }
        }
    }

    /**
     * User-colored tracks take colorName; the rest go back to their file color, and tracks with
     * neither keep their current color.
     */
    public void setDefaultTrackColorOnAllUserSpecified(String colorName) {
        if (trackColorSetByUser) {
            if (!color.equals(colorName)) {
                color = colorName;
                setTrackTheme();
            }
        } else {
            if (trackColorAvailableInFile) {
                if (!color.equals(trackColorInFile)) {
                    color = trackColorInFile;
                    setTrackTheme();
                }
            }
        }
    }

    /**
     * Applies colorName to this track whatever its file or user color; restyles only when the
     * color actually changes.
     */
    public void setDefaultTrackColorOnAll(String colorName) {
        if (!color.equals(colorName)) {//overwrite everything else. Regardless of if file contains color or not.
            color = colorName;
            setTrackTheme();
        }
    }


    /**
     * Runs on the GPX thread, so the color fields change on the same thread as the other color and
     * POI updates posted there; the user flag is set even if the color was already shown.
     */
    public void setUserColor(String colorName) {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            if (gpxFile != null && !gpxFile.isDestroyed) {
                trackColorByUser = colorName;
                trackColorSetByUser = true;
                saveColorToDb(colorName);
                if (!color.equals(colorName)) {
                    color = colorName;
                    setTrackTheme();
                }
            }
        });
    }


    /**
     * Changes arrows only while path and file are both enabled, tracks are shown and the arrow
     * layer has points; otherwise the arrow layer keeps its current state.
     */
    public void setArrowsState(boolean state) {
        if (gpxFile != null && !gpxFile.isDestroyed) {

            if (getState() && gpxFile.getState()) {
                if (mapInstance.getPreferencesManagerMap().getShowTrack()) {
                    if (pathArrows != null && pathArrows.getPoints() != null && !pathArrows.getPoints().isEmpty()) {
                        pathArrows.setEnabled(state);
                    }
                }
            }
        }
    }


    /**
     * Hook for subclasses; it runs after the base layers and waypoints have been switched.
     */
    protected void onGpxFileStateChanged(boolean state) {

    }

    /**
     * Acts only while this path itself is enabled. Switching the file off hides every layer and
     * waypoint; switching it on restores them by the show-track preference. The map redraw at the
     * end runs even when no branch applied.
     */
    public void setGpxFileState(boolean state) {
        if (gpxFile != null && !gpxFile.isDestroyed) {
            if (!state && getState()) {
                if (pathLayer != null) {
                    pathLayerBack.setEnabled(false);
                    pathLayer.setEnabled(false);

                    if (distanceWayPoints != null) {
                        for (int i = 0; i < distanceWayPoints.size(); i++) {
                            distanceWayPoints.get(i).setState(false);
                        }
                    }

                    if (startWayPoint != null) {
                        startWayPoint.setState(false);
                    }

                    if (endWayPoint != null) {
                        endWayPoint.setState(false);
                    }
                }

                if (pathArrows != null) {
                    pathArrows.setEnabled(false);
                }

                // POI markers are switched only when auto-loading POIs is on, so markers added by
                // other means keep their state.
                if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack()) {
                    if (poiItemizedMarkers != null) {
                        poiItemizedMarkers.setEnabled(false);
                    }
                }

                onGpxFileStateChanged(false);
            } else if (state && getState()) {
                boolean showTracks = mapInstance.getPreferencesManagerMap().getShowTrack();
                if (pathLayer != null) {
                    pathLayerBack.setEnabled(showTracks);
                    pathLayer.setEnabled(showTracks);

                    if (distanceWayPoints != null) {
                        for (int i = 0; i < distanceWayPoints.size(); i++) {
                            distanceWayPoints.get(i).setState(showTracks);
                        }
                    }

                    if (startWayPoint != null) {
                        startWayPoint.setState(showTracks);
                    }

                    if (endWayPoint != null) {
                        endWayPoint.setState(showTracks);
                    }
                }

                if (pathArrows != null) {
                    // Hidden tracks always hide the arrows; shown tracks enable them only if the
                    // arrow preference is on, and otherwise leave them as they are.
                    if (!showTracks) {
                        pathArrows.setEnabled(false);
                    } else {
                        if (mapInstance.getPreferencesManagerMap().getShowTrackArrows()) {
                            pathArrows.setEnabled(true);
                        }
                    }
                }

                if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack()) {
                    if (poiItemizedMarkers != null) {
                        poiItemizedMarkers.setEnabled(true);
                    }
                }

                onGpxFileStateChanged(true);
            }
            if (mapInstance.VTMMapView != null) {
                mapInstance.getMapView().map().updateMap();
            }
        }
    }

    /**
     * Hook for subclasses, called after setTracksVisibility has applied the base changes.
     */
    protected void onTracksVisibilityChanged(boolean showTrack) {

    }

    /**
     * Applies only while both path and file are enabled; lines, waypoints and auto-loaded POIs
     * follow shouldBeVisible, and arrows are on only when shouldBeVisible and the arrow preference
     * are both true.
     */
    public void setTracksVisibility(boolean shouldBeVisible) {
        if (gpxFile != null && !gpxFile.isDestroyed) {
            if (getState() && gpxFile.getState()) {
                if (pathLayer != null) {
                    pathLayerBack.setEnabled(shouldBeVisible);
                    pathLayer.setEnabled(shouldBeVisible);
                    if (distanceWayPoints != null) {
                        for (int i = 0; i < distanceWayPoints.size(); i++) {
                            distanceWayPoints.get(i).setState(shouldBeVisible);
                        }
                    }

                    if (startWayPoint != null) {
                        startWayPoint.setState(shouldBeVisible);
                    }

                    if (endWayPoint != null) {
                        endWayPoint.setState(shouldBeVisible);
                    }
                }

                if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack()) {
                    if (poiItemizedMarkers != null) {
                        poiItemizedMarkers.setEnabled(shouldBeVisible);
                        poiItemizedMarkers.update();
                    }
                }

                if (!shouldBeVisible) {
                    if (pathArrows != null) {
                        pathArrows.setEnabled(false);
                    }
                } else {
                    if (!mapInstance.getPreferencesManagerMap().getShowTrackArrows()) {
                        if (pathArrows != null) {
                            pathArrows.setEnabled(false);
                        }
                    } else {
                        if (pathArrows != null) {
                            // getState() is always true here because of the outer check, so this
                            // enables the arrows.
                            pathArrows.setEnabled(getState());
                        }
                    }
                }

                onTracksVisibilityChanged(shouldBeVisible);
            }

            if (mapInstance.VTMMapView != null) {
                mapInstance.getMapView().map().updateMap();
            }
        }
    }

    /**
     * Removes only the markers; collectedPoiWrapped and the POI flags are kept, so the list still
     * holds the last results.
     */
    public void removePOIs() {
        if (poiItemizedMarkers != null) {
            poiItemizedMarkers.removeAllItems();
        }
    }

    /**
     * The layer is forced off when path or file is disabled, whatever shouldBeVisible says.
     */
    public void setPOIvisibility(boolean shouldBeVisible) {
        if (gpxFile != null && !gpxFile.isDestroyed)
            if (poiItemizedMarkers != null) {
                if (gpxFile.getState() && getState()) {
                    poiItemizedMarkers.setEnabled(shouldBeVisible);
                } else {
                    poiItemizedMarkers.setEnabled(false);
                }
                poiItemizedMarkers.update();
            }
    }

    /**
     * Flags a wanted recalculation only when a POI run has started and not finished yet.
     */
    public void setPendingPOIrecalc() {
        if (gpxFile != null && !gpxFile.isDestroyed)
            if (poiCalculated) {
                if (!isPOIReady) {
                    waitingForPOIrecalc = true;
                }
            }
    }


    /**
     * Recalculates when an enabled type has a category missing from poiCatIds, or a disabled type
     * contains a category in poiCatIds. For example, poiCatIds [A, B] with enabled type [A, C]
     * adds C. With no marker layer, no results or no category list, it always recalculates.
     */
    public void recheckPOICats() {
        if (!mapInstance.getGpxManager().destroyed) {
            if (gpxFile != null && !gpxFile.isDestroyed) {
                if (poiItemizedMarkers != null && !collectedPoiWrapped.isEmpty()) {//Need to remove some or add some
                    if (poiCatIds != null && !poiCatIds.isEmpty()) {//makes sure poi is done
                        boolean needToAdd = false; //local so no thread sync required
                        boolean needToRemove = false; //local so no thread sync required
                        List<POIsTypes> poiType = mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs();
                        for (POIsTypes poiSearchType : poiType) {
                            if (poiSearchType.getState()) {
                                //Check if we have to add some cats
                                for (String checkingCat : poiSearchType.getPOICatIds()) {
                                    if (!poiCatIds.contains(checkingCat)) {
                                        needToAdd = true;
                                        break;
                                    }
                                }
                            }
                        }

                        for (String checkingCat : poiCatIds) {
                            for (POIsTypes poiSearchType : poiType) {
                                if (!poiSearchType.getState()) {
                                    //Check if we have to remove some cats
                                    if (poiSearchType.getPOICatIds().contains(checkingCat)) {
                                        needToRemove = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (needToAdd || needToRemove) {
                            calculatePOI();
                        }

                    } else {
                        calculatePOI();
                    }
                } else {
                    calculatePOI();
                }
            }
        }
    }


    /**
     * Creates the layer once with the gpx_pin_other pin anchored at its bottom center, sets it
     * enabled only when file and path are both enabled, and adds it to the source manager; later
     * calls return the same layer.
     */
    public ItemizedLayer getPOIItemizedMarkers() {
        if (poiItemizedMarkers == null) {
            AndroidBitmap markerItem = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_other)));
            MarkerSymbol markerSymbol = new MarkerSymbol(markerItem, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            poiItemizedMarkers = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<MarkerInterface>(), markerSymbol, this);
            if (gpxFile.getState() && getState()) {
                poiItemizedMarkers.setEnabled(true);
            } else {
                poiItemizedMarkers.setEnabled(false);
            }

            poiItemizedMarkers.update();
            mapInstance.getSourceManager().addLayer(poiItemizedMarkers);

        }

        return poiItemizedMarkers;
    }

    /**
     * Long presses are not consumed, so they reach the map's own handling.
     */
    @Override
    public boolean onItemLongPress(int i, MarkerInterface markerInterface) {

        return false;
    }

    /**
     * Centers the map on the tapped POI and opens the long-press screen there; returns true even
     * for a destroyed file, so the tap is always consumed.
     */
    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
        if (gpxFile != null && !gpxFile.isDestroyed) {
            GeoPoint selectedCoords = new GeoPoint(item.getPoint().getLatitude(), item.getPoint().getLongitude());
            mapInstance.getMapAnimator().animateToLocationAndPause(selectedCoords, false);
            mapInstance.getUiManager().showLongPressScreen(selectedCoords);
        }
        return true;
    }

    public List<GpxTrackPOI> getTrackPOIs() {
        return collectedPoiWrapped;
    }

    /**
     * Starts a new POI run: clears the markers, re-reads the POI files, resets the results and
     * categories, then schedules one background search per search point. For example, 12 search
     * points set pendingPOIsearch to 12 before any task is scheduled, so an early finisher cannot
     * reach zero.
     */
    public void calculatePOI() {

        if (isCleared) return;
        if (gpxFile != null && !gpxFile.isDestroyed) {
            poiCalculated = true;
            isPOIReady = false;

            if (poiItemizedMarkers != null) {
                poiItemizedMarkers.removeAllItems();
            }

            if (pointsForSearch != null && !pointsForSearch.isEmpty()) {
                // Setting the cache to null makes getPoiFiles rescan the downloaded maps, so maps
                // added since the last run are searched.
                poiFiles = null;
                getPoiFiles();
                pendingPOIsearch = pointsForSearch.size();

                if (collectedPoiWrapped == null) {
                    collectedPoiWrapped = new ArrayList<>();
                } else {
                    collectedPoiWrapped.clear();
                }

                if (poiCatIds == null) {
                    poiCatIds = new ArrayList<>();
                } else {
                    poiCatIds.clear();
                }

                // Two enabled types that share a category both add it, so poiCatIds can contain
                // duplicates, and the category is then searched twice.
                List<POIsTypes> poiType = mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs();
                for (POIsTypes poiSearchType : poiType) {
                    if (gpxFile != null && !gpxFile.isDestroyed) {
                        if (mapInstance.getGpxManager().destroyed){
                            return;
                        }
                        if (poiSearchType.getState()) {
                            poiCatIds.addAll(poiSearchType.getPOICatIds());
                        }
                    }
                }

                for (GeoPoint geoPoint : pointsForSearch) {
                    if (gpxFile != null && !gpxFile.isDestroyed) {
                        if (mapInstance.getGpxManager().destroyed){
                            return;
                        }
                        // Each task gets its own GeoPoint copy of the search point.
                        mapInstance.runInBackgroundSlowMulti(() -> addPOIForLocation(new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude())));
                    }
                }
            } else {
                // With no search points, nothing is scheduled, so the run is marked ready at once.
                isPOIReady = true;
            }
        }
    }


    /**
     * Builds the POI file list from the downloaded maps: only completed, loaded maps whose URL has
     * a '/' are used, and the name after the last '/' is joined to the map path. Files that don't
     * exist or whose path contains "world" are skipped, and "osm.map" becomes "osm.poi" in the
     * path. A POI file is not checked for existence here; an unusable one fails later in
     * isValidDataBase or the persistence manager.
     */
    protected List<File> getPoiFiles() {
        if (poiFiles == null) {
            poiFiles = new ArrayList<>();

            List<EntityDownloadedMaps> downloadedMaps = mapInstance.getDatabase().daoDownloadedMaps().getAllDownloadedCompletedMaps();
            if (downloadedMaps != null && !downloadedMaps.isEmpty()) {
                for (EntityDownloadedMaps entityDownloadedMap : downloadedMaps) {
                    if (!entityDownloadedMap.getDownloading() && entityDownloadedMap.getUrl() != null && entityDownloadedMap.getUrl().contains("/") && entityDownloadedMap.getLoad()) {
                        String mapName = entityDownloadedMap.getUrl().substring(entityDownloadedMap.getUrl().lastIndexOf('/') + 1).trim();

                        File mapFile = new File(mapInstance.getSourceManager().getMapPath() + mapName);
                        if (mapFile.exists() && !mapFile.getAbsolutePath().contains("world")) {
                            File poiFile = new File(mapFile.getAbsolutePath().replace("osm.map", "osm.poi"));//Always need to be mapforge type of course
                            poiFiles.add(poiFile);
                        }

                    }
                }
            }
        }
        return poiFiles;
    }

    /**
     * Matches the exact category titles; for example "Hospital / Krankenhäuser" gives 25000 and an
     * unlisted title gives 5000.
     */
    private int getPoiSearchRadius(String poiCatId) {
        switch (poiCatId) {
            case "Camping Sites / Campingpl\u00e4tze":
            case "Car Repair / Autowerkst.":
                return POI_SEARCH_DISTANCE_INTERVAL;
            case "Border Controls / Grenzposten":
            case "Hospital / Krankenh\u00e4user":
                return POI_SEARCH_DISTANCE_INTERVAL * 2 + POI_SEARCH_DISTANCE_INTERVAL / 2;
            case "Caravan Sites / WOMO Stellpl\u00e4tze":
            case "Motorcycle Repair / Motorradwerkst.":
                return 15000;
            default:
                return POI_SEARCH_RADIUS;
        }
    }

    /**
     * Background search for one point. After clear it only counts itself down, with a floor of
     * zero because clear has already reset the counter. Otherwise each POI file is opened
     * read-only and searched per category only when the point lies inside the file's bounds. The
     * finds are posted to the GPX thread.
     */
    protected void addPOIForLocation(GeoPoint locationToSearch) {
        if(isCleared){
            synchronized (this) {
                if (pendingPOIsearch > 0) {
                    pendingPOIsearch--;
                }
            }
            return;
        }

        if (poiCatIds != null && !getPoiFiles().isEmpty() && !poiCatIds.isEmpty()) {
            if (poiFiles != null && !poiFiles.isEmpty()) {

                for (File poiFile : poiFiles) {
                    if (mapInstance.getGpxManager().destroyed){
                        return;
                    }
                    if (gpxFile != null && !gpxFile.isDestroyed) {
                        Collection<PointOfInterest> foundPoisForFile = new ArrayList<>();

                        PoiPersistenceManager persistenceManager = AndroidPoiPersistenceManagerFactory.getPoiPersistenceManager(poiFile.getAbsolutePath(), true);
                        try {
                            PoiFileInfo fileInfo = persistenceManager.getPoiFileInfo();
                            if (persistenceManager.isValidDataBase()) {
                                if (fileInfo.bounds.contains(locationToSearch.getLatitude(), locationToSearch.getLongitude())) {
                                    PoiCategoryManager categoryManager = persistenceManager.getCategoryManager();

                                    for (String catId : poiCatIds) {
                                        if (mapInstance.getGpxManager().destroyed){
                                            // Closes the open file before returning, so stopping
                                            // partway does not leave the POI database open.
                                            persistenceManager.close();
                                            return;
                                        }
                                        try {
                                            int poiSearchRadius = getPoiSearchRadius(catId);

                                            PoiCategoryFilter categoryFilter = new WhitelistPoiCategoryFilter();
                                            // One whitelist filter per category, so each category
                                            // gets its own radius and its own POI_AMOUNT limit.
                                            categoryFilter.addCategory(categoryManager.getPoiCategoryByTitle(catId));
                                            Collection<PointOfInterest> foundPOIs = persistenceManager.findNearPosition(new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), poiSearchRadius, categoryFilter, null,
                                                    new LatLong(locationToSearch.getLatitude(), locationToSearch.getLongitude()), POI_AMOUNT, true);
                                            if (foundPOIs != null && !foundPOIs.isEmpty()) {
                                                foundPoisForFile.addAll(foundPOIs);
                                            }
                                        } catch (Exception e) {
                                            // A failing category is logged and skipped, and the
                                            // remaining categories of this file are still
                                            // searched.
                                            Log.v("DMD2", "Cat Exception: " + e.getMessage());
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Log.v("DMD2", "Exception: " + e.getMessage());
                        }


                        // Runs after both try blocks, so the file is closed whether the search
                        // succeeded or threw.
                        persistenceManager.close();

                        if (!foundPoisForFile.isEmpty()) {
                            for (PointOfInterest poi : foundPoisForFile) {
                                // Each POI is added on the GPX thread, and the list is read again
                                // there, so a clear that runs before the task drops the POI
                                // instead of adding it to a nulled list.
                                mapInstance.getGpxManager().runInGPXThread(() -> {
                                    List<GpxTrackPOI> target = collectedPoiWrapped;
                                    if (target != null && !isCleared) {
                                        target.add(wrapPOI(poi));
                                    }
                                });

                            }
                        }
                    }
                }
            } else {
                Log.v("DMD2", "POI files are null or empty!!");
            }
        }

        // The search that brings the counter to zero schedules poiDBSearchFinished; with 3 pending
        // searches, only the third to finish does.
        if (gpxFile != null && !gpxFile.isDestroyed) {
            boolean searchDone;
            synchronized (this) {
                pendingPOIsearch--;
                searchDone = pendingPOIsearch <= 0;
            }
            if (searchDone) {
                if (!isCleared) {
                    mapInstance.getGpxManager().runInGPXThread(this::poiDBSearchFinished);
                }
            }
        } else {
            // The file was destroyed during the search, so the subclass removes what it has left
            // on the map.
            removeFromMapFallback();
        }
    }

    /**
     * Called on the GPX thread for each POI found; the wrapper must provide getPointOfInterest and
     * loadToMap for the later steps.
     */
    protected abstract GpxTrackPOI wrapPOI(PointOfInterest poi);

    /**
     * Runs on the GPX thread after the last search: duplicates are removed first, then each POI is
     * drawn. If the manager is destroyed during the loop it returns before isPOIReady is set.
     */
    protected void poiDBSearchFinished() {
        if (isCleared) return;

        if (gpxFile != null && !gpxFile.isDestroyed) {
            removePoiDuplicates();

            if (collectedPoiWrapped != null && !collectedPoiWrapped.isEmpty()) {
                for (GpxTrackPOI poiWrapped : collectedPoiWrapped) {
                    if (mapInstance.getGpxManager().destroyed){
                        return;
                    }
                    poiWrapped.loadToMap();
                }
            }
            isPOIReady = true;
        }
    }

    /**
     * Keeps the first of any POIs with the same name and exactly the same latitude and longitude,
     * and drops POIs with a null or empty name. For example, [A at 1,1; A at 1,1; B at 2,2;
     * unnamed] becomes [A, B]. Each POI is compared with every kept one, so the cost grows with
     * the square of the count.
     */
    protected void removePoiDuplicates() {
        if (gpxFile != null && !gpxFile.isDestroyed) {
            List<GpxTrackPOI> uniquePois = new ArrayList<>();
            if (!collectedPoiWrapped.isEmpty()) {
                for (GpxTrackPOI poiWrapped : collectedPoiWrapped) {
                    if (mapInstance.getGpxManager().destroyed){
                        return;
                    }
                    if (poiWrapped.getPointOfInterest().getName() != null && !poiWrapped.getPointOfInterest().getName().isEmpty()) {
                        if (uniquePois.isEmpty()) {
                            uniquePois.add(poiWrapped);
                        } else {
                            boolean isDuplicate = false;
                            for (GpxTrackPOI uniquePoi : uniquePois) {
                                if (gpxFile != null && !gpxFile.isDestroyed) {
                                    if (uniquePoi.getPointOfInterest().getName().equals(poiWrapped.getPointOfInterest().getName())) {
                                        if (uniquePoi.getPointOfInterest().getLatitude() == poiWrapped.getPointOfInterest().getLatitude() &&
                                                uniquePoi.getPointOfInterest().getLongitude() == poiWrapped.getPointOfInterest().getLongitude()) {
                                            isDuplicate = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (gpxFile != null && !gpxFile.isDestroyed) {
                                if (!isDuplicate) {
                                    uniquePois.add(poiWrapped);
                                }
                            }
                        }
                    }
                }
                // Replaces the contents in place, so anyone holding the list from getTrackPOIs
                // sees the de-duplicated list.
                if (gpxFile != null && !gpxFile.isDestroyed) {
                    collectedPoiWrapped.clear();
                    collectedPoiWrapped.addAll(uniquePois);
                }
            }
        }
    }

    /**
     * isCleared is set before any teardown so background searches and GPX-thread tasks stop adding
     * results at once. Each layer's clear and removal sits in its own try block, so one failure
     * does not stop the rest.
     */
    public void clear(){
        isCleared = true;

        if (pathLayerBack != null) {
            try {
                pathLayerBack.clearPath();
            }catch (Exception e){

            }

            try{
                mapInstance.getSourceManager().removeLayer(pathLayerBack);
            }catch (Exception e){

            }
        }

        if (pathLayer != null) {
            try {
                pathLayer.clearPath();
            }catch (Exception e){

            }

            try{
                mapInstance.getSourceManager().removeLayer(pathLayer);
            }catch (Exception e){

            }
        }

        if (pathArrows != null) {
            try {
                pathArrows.clearPath();
            }catch (Exception e){

            }

            try{
                mapInstance.getSourceManager().removeLayer(pathArrows);
            }catch (Exception e){

            }
        }

        if (poiItemizedMarkers != null) {
            try {
                poiItemizedMarkers.removeAllItems();
            }catch (Exception e){

            }

            try{
                mapInstance.getSourceManager().removeLayer(poiItemizedMarkers);
            }catch (Exception e){

            }
        }


        if(distanceWayPoints != null){
            distanceWayPoints.clear();
        }
        distanceWayPoints = null;

        if(trackPointsDistancesFromStart != null){
            trackPointsDistancesFromStart.clear();
        }
        trackPointsDistancesFromStart = null;

        if(pointsForSearch != null){
            pointsForSearch.clear();
        }
        pointsForSearch = null;

        if(collectedPoiWrapped != null){
            collectedPoiWrapped.clear();
        }
        collectedPoiWrapped = null;

        if(poiFiles != null){
            poiFiles.clear();
        }
        poiFiles = null;

        if(poiCatIds != null){
            poiCatIds.clear();
        }
        poiCatIds = null;

        // The field is final, so the list is only emptied; this also empties the list the caller
        // passed to the constructor.
        if(entityGpxWaypointsForFile != null){
            entityGpxWaypointsForFile.clear();
        }

        startWayPoint = null;
        endWayPoint = null;
        pathLayerBack = null;
        pathLayer = null;
        pathArrows = null;
        poiItemizedMarkers = null;
        waitingForPOIrecalc = false;
        poiCalculated = false;
        isPOIReady = false;
        // Searches still running after this take the isCleared path, where the greater-than-zero
        // check keeps the counter from going negative.
        pendingPOIsearch = 0;


        firstPoint = null;
        lastPoint = null;
        // The subclass hook runs last, after all shared state has been reset.
        clearTypeSpecificState();
    }

    /**
     * Subclasses release their own state here; clear calls it once at the end.
     */
    protected abstract void clearTypeSpecificState();
}
