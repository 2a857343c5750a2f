/*
 * Represents one GPX source (path, title, type, tracks, waypoints) and mirrors it onto the vector
 * map as layers. The constructor sorts the tracks by sort number. For each track it builds a line
 * layer and an arrow layer, adds both to the map, and grows the file's bounding box. setWaypoints
 * rebuilds a single marker layer that is created lazily. enable and disable set the on/off state,
 * toggle the waypoint and track layers on a background thread, and persist the state in GpxFiles
 * rows matched by file path. removeFromMap detaches every layer. Most mutators end with updateMap
 * and reorder layers so POIs and the location marker stay above.
 */
package com.renvaren.dmd2_map.DataTypes;

import android.graphics.Color;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2_map.DBmodels.GpxFiles;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.utils.GpxSettings;
import com.renvaren.dmd2_map.utils.GpxUtils;
import com.renvaren.dmd2_utils.LitePal;
import com.renvaren.dmd2_utils.Screen;
import com.renvaren.gpxparser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.renderer.bucket.TextureItem;

public class GpxFile {
    private final MapInstance mapInstance;
    private Collection<GpxTrack> tracks;
    private Collection<GpxWaypoint> waypoints;
    /**
     * Enabled flag. setState also writes it to the database.
     */
    private boolean state;
    private final String filePath;
    private final gpxType type;
    private final String title;
    private ItemizedLayer waypointItemizedMarkers;
    private final File parsedFile;
    /**
     * The union of all track extents; null until the first track has been processed.
     */
    private BoundingBox boundingBox;

    public boolean isEnabled() {
        return state;
    }

    public String getFilePath() {
        return filePath;
    }

    public Collection<GpxTrack> getTracks() {
        return tracks;
    }

    public void setTracks(Collection<GpxTrack> tracks) {
        this.tracks = tracks;
    }

    public String getTitle() {
        return title;
    }

    public gpxType getType() {
        return type;
    }

    public File getParsedFile() {
        return parsedFile;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public ItemizedLayer getWaypointItemizedMarkers() {
        // Created on first use and added to the map hidden. Its default symbol is always
        // overridden, because every generated item receives its own marker.
        if(waypointItemizedMarkers ==null){
            Bitmap bitmap= new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.gpx_pin_other)));
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            waypointItemizedMarkers = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, mapInstance);
            mapInstance.getMapView().map().layers().add(waypointItemizedMarkers);

            waypointItemizedMarkers.setEnabled(false);
        }
        return waypointItemizedMarkers;
    }

    public Collection<GpxWaypoint> getWaypoints() {
        return waypoints;
    }

    /**
     * All markers are replaced. Markers are added one at a time in input order, and the
     * stored list keeps the input order.
     */
    public void setWaypoints(Collection<GpxWaypoint> waypoints) {
        // Clearing first keeps repeated calls from stacking duplicate markers.
        getWaypointItemizedMarkers().removeAllItems();
        this.waypoints = waypoints.stream().map(this::generateMapWaypoint).collect(Collectors.toList());
        mapInstance.getMapView().map().updateMap();
        // Order matters: the POI layer is moved up first and the location marker after it, so the
        // location marker ends up topmost.
        mapInstance.getPoiLoader().moveLayerToTop();
        mapInstance.getMapLoader().putMyLocationOnTop();
    }

    public GpxFile(MapInstance mapInstance, String filePath, boolean state, Collection<GpxTrack> tracks, String title, gpxType type, File parsedFile) {
        this.filePath = filePath;
        this.state = state;
        this.mapInstance = mapInstance;
        this.title = title;
        this.type = type;
        this.parsedFile = parsedFile;
        // Tracks are mapped in ascending sort number, so their layers are added in that order and
        // later tracks are drawn above earlier ones.
        setTracks(tracks.stream().sorted(Comparator.comparingInt(GpxTrack::getSortNumber)).map(this::generateMapTracks).collect(Collectors.toList()));

        // setState runs only for a disabled file. It hides the layers and writes the database row;
        // an enabled file skips that write.
        if (!state) {
            setState(false);
        }

        mapInstance.getMapView().map().updateMap();
        mapInstance.getMapLoader().putMyLocationOnTop();
    }

    /**
     * User-file waypoints use the user icon set and fall back to "other" when the icon is null.
     * Other waypoints pass their icon straight to the community icon set.
     */
    private GpxWaypoint generateMapWaypoint(GpxWaypoint gpxWaypoint) {
        MarkerItem item = new MarkerItem(gpxWaypoint.getTitle(), gpxWaypoint.getDescription(), gpxWaypoint.getLocation());
        Bitmap bitmap;
        if (gpxWaypoint.getType() == gpxType.userFile) {
            if (gpxWaypoint.getIcon() == null) {
                bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getActivity(), GpxUtils.ReturnDrawableWaypointUser("other"))));
            } else {
                bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getActivity(), GpxUtils.ReturnDrawableWaypointUser(gpxWaypoint.getIcon()))));
            }
        } else {
            bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getActivity(), GpxUtils.ReturnDrawableWaypointCommunity(gpxWaypoint.getIcon()))));
        }
        // Marker size is the screen scale factor divided by 5, the same divisor used for
        // non-sponsored POIs.
        bitmap.scaleTo(Screen.getScreenScaleFactor(mapInstance.getActivity()) / 5, Screen.getScreenScaleFactor(mapInstance.getActivity()) / 5);
        item.setMarker(new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));
        getWaypointItemizedMarkers().addItem(item);
        return gpxWaypoint;
    }

    private GpxTrack generateMapTracks(GpxTrack gpxTrack) {
        // Any layer this track already owns is removed before its replacement is added, so a
        // rebuild leaves no stale line or arrow layer on the map.
        mapInstance.getMapView().map().layers().remove(gpxTrack.getPathMainLine());
        gpxTrack.setPathMainLine(getTrackLineOnMap(GpxFile.this,gpxTrack));
        mapInstance.getMapView().map().layers().add(gpxTrack.getPathMainLine());

        mapInstance.getMapView().map().layers().remove(gpxTrack.getPathArrows());
        gpxTrack.setPathArrows(getTrackArrowsOnMap(gpxTrack));
        mapInstance.getMapView().map().layers().add(gpxTrack.getPathArrows());


        // Each bound starts at 0, takes the first point's value, and is then widened. For example,
        // points (48.1, 11.5) and (48.3, 11.2) give latitudes 48.1 to 48.3 and longitudes 11.2 to
        // 11.5. A track with no points yields an all-zero box, which is still merged.
        double minLatitude = 0, minLongitude = 0, maxLatitude = 0, maxLongitude = 0;

        for (GeoPoint gP : gpxTrack.getTrackPoints()) {
            if (minLongitude == 0) {
                minLongitude = gP.getLongitude();
            } else {
                if (gP.getLongitude() < minLongitude) {
                    minLongitude = gP.getLongitude();
                }
            }
            if (maxLongitude == 0) {
                maxLongitude = gP.getLongitude();
            } else {
                if (gP.getLongitude() > maxLongitude) {
                    maxLongitude = gP.getLongitude();
                }
            }
            if (maxLatitude == 0) {
                maxLatitude = gP.getLatitude();
            } else {
                if (gP.getLatitude() > maxLatitude) {
                    maxLatitude = gP.getLatitude();
                }
            }
            if (minLatitude == 0) {
                minLatitude = gP.getLatitude();
            } else {
                if (gP.getLatitude() < minLatitude) {
                    minLatitude = gP.getLatitude();
                }
            }
        }
        // The first track sets the box and each later track extends it.
        if (this.getBoundingBox() == null) {
            setBoundingBox(new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude));
        } else {
            setBoundingBox(this.getBoundingBox().extendBoundingBox(new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude)));
        }

        // The track state starts as true here. For a disabled file, the constructor's later
        // setState(false) turns it off again.
        gpxTrack.setState(true);

        return gpxTrack;
    }

    private PathLayer getTrackLineOnMap(GpxFile gpxFile, GpxTrack gpxTrack) {

        // A fixed-width line in the track's own color. The width comes from preferences, with
        // round caps and light generalization.
        Style style = Style.builder()
                .strokeWidth(GpxSettings.getTrackWidth(mapInstance.getPreferences()))
                .strokeColor(gpxTrack.getColor())
                .fixed(true)
                .randomOffset(false)
                .generalization(1)
                .cap(Paint.Cap.ROUND)
                .build();
        PathLayer pathLayer = new PathLayer(mapInstance.getMapView().map(), style) {

            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                // A tap that lands on the line is reported to the map instance and consumed. Taps
                // elsewhere and all other gestures pass through to lower layers.
                if (g instanceof Gesture.Tap) {
                    if (contains(e.getX(), e.getY())) {
                        mapInstance.TrackTap(gpxFile, gpxTrack);
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        };

        pathLayer.setPoints(gpxTrack.getTrackPoints());
        // Visibility follows the file state at the moment the layer is built.
        pathLayer.setEnabled(isEnabled());
        return pathLayer;
    }

    private PathLayer getTrackArrowsOnMap(GpxTrack gpxTrack) {
        // A chevron texture repeated along the line with a transparent fill. With canvas scale 2
        // and arrow size 1, the stipple is (int)(2·2·45)·1 = 180 and the stroke width is 1·6·2 =
        // 12.
        Style style = Style.builder()
                .stippleColor(ContextCompat.getColor(mapInstance.getActivity(), R.color.stipple))
                .stipple((int) (CanvasAdapter.getScale() * 2 * 45) * GpxSettings.getTrackArrowSize(mapInstance.getPreferences()))
                .strokeWidth(GpxSettings.getTrackArrowSize(mapInstance.getPreferences()) * 6 * CanvasAdapter.getScale())
                .strokeColor(Color.WHITE)
                .fillColor(Color.WHITE)
                .fillAlpha(0.0f)
                .generalization(10)
                .fixed(true)
                .texture(new TextureItem(AndroidGraphics.drawableToBitmap(Objects.requireNonNull(AppCompatResources.getDrawable(mapInstance.getActivity(), R.drawable.chevron)))))
                .randomOffset(false)
                .build();

        PathLayer pathLayer = new PathLayer(mapInstance.getMapView().map(), style);
        pathLayer.setPoints(gpxTrack.getTrackPoints());
        pathLayer.setEnabled(isEnabled());
        return pathLayer;
    }


    /**
     * Only the layers are detached; the track and waypoint objects stay. The result is always
     * true.
     */
    public boolean removeFromMap() {
        if (waypointItemizedMarkers != null) {
            waypointItemizedMarkers.removeAllItems();
            mapInstance.getMapView().map().layers().remove(waypointItemizedMarkers);
        }
        for (GpxTrack gpxTrack : getTracks()) {
            if (gpxTrack.getPathMainLine() != null) {
                mapInstance.getMapView().map().layers().remove(gpxTrack.getPathMainLine());
            }
            if (gpxTrack.getPathArrows() != null) {
                mapInstance.getMapView().map().layers().remove(gpxTrack.getPathArrows());
            }
        }
        return true;
    }

    public void setWaypointState(boolean state) {

        // Has no effect until the marker layer has been created.
        if (waypointItemizedMarkers != null) {
            waypointItemizedMarkers.setEnabled(state);
            mapInstance.getMapView().map().updateMap();
        }
    }

    public void disable() {
        setState(false);
    }

    public void enable() {
        setState(true);
    }

    private void setState(final boolean state) {
        // The field changes at once on the caller's thread. Toggling the layers and the database
        // write happen on a new thread, and updateMap is requested right after that thread starts,
        // without waiting for it.
        this.state = state;

        new Thread(() -> {
            setWaypointState(state);
            if (getTracks() != null && !getTracks().isEmpty()) {
                for (GpxTrack gpxTrack : getTracks()) {
                    gpxTrack.setState(state);
                }
            }
            List<GpxFiles> gpxFilesData = LitePal.findAll(GpxFiles.class);
            // Every row whose path matches is updated. A new row is inserted only when the table
            // is completely empty; if rows exist but none match, nothing is saved.
            if (gpxFilesData != null && !gpxFilesData.isEmpty()) {
                for (GpxFiles gpxFileData : gpxFilesData) {
                    if (gpxFileData.getFilePath().equals(getFilePath())) {
                        gpxFileData.setState(state);
                        gpxFileData.save();
                    }
                }
            } else {
                GpxFiles gpxFileData = new GpxFiles();
                gpxFileData.setFilePath(getFilePath());
                gpxFileData.setState(state);
                if (getType() == gpxType.userFile) {
                    gpxFileData.setUserFile(true);
                } else {
                    gpxFileData.setUserFile(false);
                }
                gpxFileData.save();
            }
        }).start();
        mapInstance.getMapView().map().updateMap();

    }

    public enum gpxType {
        communityTrack, userFile
    }
}
