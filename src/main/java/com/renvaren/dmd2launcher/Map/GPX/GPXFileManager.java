/*
 * Turns GPX files on disk into layers for the oscim map and keeps a list of the loaded files, with
 * track and waypoint visibility restored from, and cleared in, the app database. LoadGPX parses a
 * file on the UI thread through the pin view's post queue and converts routes into tracks. It
 * builds a stroked path and a chevron-stippled path per track, plus one marker layer for the
 * start, waypoint and end pins, then stores a GPXFile in GPXFiles. RemoveGPX reverses this. A
 * second marker layer holds saved user locations, built by loadUserLocation and extended by
 * loadTempLocation. Loads in flight are counted in GPXLoadQueue, and the map layers are reordered
 * once it drains.
 */
package com.renvaren.dmd2launcher.Map.GPX;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityLocations;
import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;
import com.renvaren.dmd2launcher.Database.entity.EntityWaypointStates;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.GpxParser;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Extensions;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Gpx;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Point;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.RoutePoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Track;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackPoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackSegment;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.FilesBrowser.DataClasses.userLocation;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.renderer.bucket.TextureItem;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds state shared by all calls: the loaded files, the pending-load counter and the
 * user-location marker layer with its parallel list. Callers read GPXFiles and PostBounding
 * directly, and RemoveGPX removes from the GPXFiles of whichever manager it is passed.
 */
public class GPXFileManager {
    /**
     * Created lazily on the first shown or temporary user location and added to the map layers at
     * creation. Items are added in the same order as userLocations, so an item index maps to a
     * list index.
     */
    public ItemizedLayer userLocationMarkers = null;
    /**
     * Null until the first successful parse. Each successful LoadGPX appends one GPXFile, and
     * RemoveGPX removes it.
     */
    public List<GPXFile> GPXFiles = null;
    /**
     * Bounding box of the last file loaded without resume. The camera-fit step posted at the end
     * of LoadGPX reads it when that step runs, not when it was posted.
     */
    public BoundingBox PostBounding = null;
    /**
     * Incremented for each accepted LoadGPX call and decremented when its posted work finishes.
     * Reaching zero triggers OrganizeMapLayers(true) and clears Loading. Calls rejected by the
     * early return do not touch it.
     */
    public int GPXLoadQueue=0;
    public boolean Loading=false;
    /**
     * Last location added by loadTempLocation, kept so removePendingLocation can take its marker
     * and list entry back out.
     */
    private userLocation tempLocation;

    /**
     * Created by loadUserLocation. loadTempLocation appends to it, so loadUserLocation has to have
     * run first, and getUserLocationByIndex indexes it in marker order.
     */
    private List<userLocation> userLocations=null;

    /**
     * Receives load errors and successes, track taps and layer-reordering requests. It is also
     * handed to every loaded GPXFile as its tap interface.
     */
    private final MapInterface SendDataInterface;
    public MapInterface getInterFace() {return SendDataInterface;}

    public GPXFileManager(MapInterface sendDataInterface){
        SendDataInterface=sendDataInterface;
    }

    /**
     * Pin is an inflated marker view: its post queue runs the work, and its title and icon are
     * restyled and rendered for each marker. resume means no new load-table row is written and the
     * camera is not moved. state is copied into GPXFile.State. The method returns at once when
     * there is no context or map view, without counting the load.
     */
    public void LoadGPX(Context activity, View Pin, String Path,boolean resume,boolean state,ItemizedLayer.OnItemGestureListener<MarkerInterface> GestureListener) {
        if(activity==null||MapInstance.getInstance().mapView==null){
            return;
        }
        // Loading goes true and the counter rises before posting, so callers see a pending load
        // straight away.
        Loading=true;
        GPXLoadQueue++;
        // All parsing and layer building runs later on the UI thread from the pin view's queue, so
        // the caller returns before the file reaches GPXFiles.
        Pin.post(() -> {

            // Handler on the main looper, used to defer the error callback and the camera move
            // until after this runnable has finished.
            Looper mainLooper = Looper.getMainLooper();
            Handler myHandler = new Handler(mainLooper);
            Gpx parsedGpx = null;
            GpxParser parser = new GpxParser();
            try {
                // Both stream errors and XML errors leave parsedGpx null, which sends control into
                // the cleanup branch below.
                try (FileInputStream in = new FileInputStream(Path)) {
                    BufferedInputStream bis = new BufferedInputStream(in);
                    DataInputStream stream = new DataInputStream(bis);
                    parsedGpx = parser.parse(stream);
                    stream.close();
                }
            } catch (IOException | XmlPullParserException e) {
                Log.v("DMD2",e.toString());
                e.printStackTrace();
            }
            // A file that could not be read or parsed is forgotten. Its first matching row in the
            // load table and its first matching row in the track-state table are deleted on the
            // database writer, then GPXLoadError is posted.
            if (parsedGpx == null) {
                List<EntityGpxToLoad> DbLoadFiles = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
                if (DbLoadFiles.size() > 0) {
                    for (int i = 0; i < DbLoadFiles.size(); i++) {
                        if (DbLoadFiles.get(i).getGPXPath().equals(Path)) {
                            long id=DbLoadFiles.get(i).getId();
                            // id is copied into an effectively final local so the lambda can
                            // capture it. The delete runs asynchronously, and the loop stops at
                            // the first match.
                            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxToLoadDb().deleteById(id));
                            break;
                        }
                    }
                }

                List<EntityTrackStates> dbTracksStates = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
                if (dbTracksStates.size() > 0) {
                    for (int i = 0; i < dbTracksStates.size(); i++) {
                        if (dbTracksStates.get(i).getGPXPath().equals(Path)) {
                            long id=dbTracksStates.get(i).getId();
                            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getTracksStatesDb().deleteById(id));
                            break;
                        }
                    }
                }
                myHandler.post(() -> {
                    try {
                        SendDataInterface.GPXLoadError();
                    } catch (Exception e) {
                        Log.v("DMD2",e.toString());
                    }
                });
            } else {
                // Built up in place and added to GPXFiles only at the end, after all layers and
                // stored options are set.
                GPXFile GPXFileCreate = new GPXFile();
                GPXFileCreate.PinIcon = Pin;

                GPXFileCreate.FilePath = Path;
                GPXFileCreate.State = state;
                // Routes are folded into the track list. Each route becomes one Green track with a
                // single segment, holding copies of its points reduced to name, description,
                // symbol and coordinates. These tracks are appended after the file's own tracks,
                // so the indices of real tracks stay unchanged.
                if (parsedGpx.getRoutes() != null && parsedGpx.getRoutes().size() > 0) {
                    List<Track> toAdd = new ArrayList<>();
                    for (int t = 0; t < parsedGpx.getRoutes().size(); t++) {
                        List<RoutePoint> points = parsedGpx.getRoutes().get(t).getRoutePoints();
                        List<TrackPoint> TrackPoints = new ArrayList<>();
                        for (int i = 0; i < points.size(); i++) {
                            TrackPoints.add(new TrackPoint.Builder().setDesc(points.get(i).getDesc()).setLatitude(points.get(i).getLatitude()).setLongitude(points.get(i).getLongitude()).setName(points.get(i).getName()).setSym(points.get(i).getSym()).build());
                        }
                        List<TrackSegment> segments = new ArrayList<>();
                        segments.add(new TrackSegment.Builder().setTrackPoints(TrackPoints).build());
                        toAdd.add(new Track.Builder().setTrackName(parsedGpx.getRoutes().get(t).getRouteName()).setTrackCmt(parsedGpx.getRoutes().get(t).getRouteCmt()).setExtensions(new Extensions.Builder().setColor("Green").build()).setTrackSegments(segments).build());
                    }
                    parsedGpx.getTracks().addAll(toAdd);
                }


                // File-wide bounds, with 0 doubling as "not yet set", so the first added point
                // seeds each bound. Example: a first point at lat -12, lon 30 gives MinLat =
                // MaxLat = -12 and MinLng = MaxLng = 30.
                double MaxLat = 0;
                double MinLat = 0;
                double MinLng = 0;
                double MaxLng = 0;
                // start is the very first point of the first non-empty track. end is overwritten
                // by every later point, so it ends as the last point overall and stays null when
                // the file holds a single point.
                GeoPoint start = null;
                GeoPoint end = null;

                if (parsedGpx.getTracks().size() > 0) {
                    for (int i = 0; i < parsedGpx.getTracks().size(); i++) {
                        // The map view and map are rechecked before use at several steps; when
                        // either is null, the track is skipped rather than built.
                        if (MapInstance.getInstance() == null||MapInstance.getInstance().mapView == null || MapInstance.getInstance().mapView.map() == null) {
                            continue;
                        }
                        String TrackName;
                        String TrackDesc;

                        TrackName = (parsedGpx.getTracks().get(i).getTrackName() != null) ? parsedGpx.getTracks().get(i).getTrackName() : "";
                        TrackDesc = (parsedGpx.getTracks().get(i).getTrackDesc() != null) ? parsedGpx.getTracks().get(i).getTrackDesc() : "";

                        // One GPXTrack per parsed track, holding its two layers, bounds, distance
                        // and stored state. It is what TrackTap reports when the path is tapped.
                        GPXTrack track = new GPXTrack();
                        track.trackGPXFilePath = Path;
                        // trackIndex is the position in the parsed list, routes included, and is
                        // the key matched against the stored track states.
                        track.trackIndex = i;
                        boolean saved = false;
                        String color = "";
                        // Visibility and color come from the first track-state row whose path and
                        // position match. When no row matches, or the table is empty, the track is
                        // shown (saved = true) and color stays empty. Example: rows exist only for
                        // other files → saved true, color "".
                        List<EntityTrackStates> dbTracksStates = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
                        if (dbTracksStates.size() > 0) {
                            for (int i2 = 0; i2 < dbTracksStates.size(); i2++) {
                                if (dbTracksStates.get(i2).getGPXPath().equals(Path) && dbTracksStates.get(i2).getTrackPosition() == i) {
                                    saved = dbTracksStates.get(i2).getTrackState();
                                    color = dbTracksStates.get(i2).getTrackColor();
                                    color=(color!=null)?color:"";
                                    break;
                                } else {
                                    saved = true;
                                }
                            }
                        } else {
                            saved = true;
                        }

                        // Color precedence: the stored color first, then the track's own non-empty
                        // color from the file, then Green.
                        if (color.equals("")) {
                            color = (parsedGpx.getTracks().get(i).getTrackColor() != null && !parsedGpx.getTracks().get(i).getTrackColor().equals("")) ? parsedGpx.getTracks().get(i).getTrackColor() : "Green";
                        }
                        if (MapInstance.getInstance().mapView == null||MapInstance.getInstance().mapView.map() == null) {
                            continue;
                        }
                        track.state = saved;
                        track.color = color;
                        SharedPreferences DMD2Preferences = PreferencesInstance.getInstance().getPreferences(activity);
                        // Combines the chosen color with the transparency preference (default 0.9)
                        // into an int through GPXTools.GetColorInt.
                        int colorFinal = GPXTools.GetColorInt(color, DMD2Preferences.getFloat("gpx_track_transparency", 0.9f));
                        int mPrimaryDark = ContextCompat.getColor(activity, R.color.stipple);

                        // The width preference (default 4) is multiplied by the display scale. For
                        // example, 4 at scale 2.5 gives a stroke width of 10.
                        int width = PreferencesInstance.getInstance().Preferences.getInt("gpx_track_width", 4);
                        Style.Builder styleBuilder = Style.builder().strokeWidth(width*CanvasAdapter.getScale()).strokeColor(colorFinal).fixed(true).randomOffset(false).generalization(1).cap(Paint.Cap.ROUND);
                        // The arrow layer draws the chevron drawable as a stippled texture over a
                        // transparent fill. Stipple length is int(45 × 2 × scale) times the
                        // arrow-size preference, and stroke width is 6 × arrow size × scale. With
                        // scale 2 and the default size 3, that gives 180 × 3 = 540 and 36.
                        Style.Builder styleBuilderStipple = Style.builder().stippleColor(mPrimaryDark).stipple((int) (45 * (2* CanvasAdapter.getScale())) * PreferencesInstance.getInstance().Preferences.getInt("gpx_track_arrow_size", 3)).strokeWidth((6*PreferencesInstance.getInstance().Preferences.getInt("gpx_track_arrow_size", 3))*CanvasAdapter.getScale()).strokeColor(-1).fillColor(-1).fillAlpha(0).generalization(10).fixed(true).texture(new TextureItem(AndroidGraphics.drawableToBitmap(Objects.requireNonNull(AppCompatResources.getDrawable(activity, R.drawable.chevron_big12))))).randomOffset(false);
                        if (MapInstance.getInstance() == null|| MapInstance.getInstance().mapView == null || MapInstance.getInstance().mapView.map() == null) {
                            continue;
                        }
                        // Assigned on every track pass, so the GPXFile forwards taps through the
                        // same interface as this manager.
                        GPXFileCreate.TapInterface=SendDataInterface;
                        PathLayer PathLayerArrow = new PathLayer(MapInstance.getInstance().mapView.map(), styleBuilderStipple.build());
                        // Only the main path layer reacts to gestures. A tap whose screen position
                        // lies on the path reports this GPXFile and GPXTrack through TrackTap and
                        // consumes the gesture. Other gestures, and taps off the path, are not
                        // consumed.
                        PathLayer PathLayer = new PathLayer(MapInstance.getInstance().mapView.map(), styleBuilder.build()) {
                            @Override
                            public boolean onGesture(Gesture g, MotionEvent e) {
                                if (g instanceof Gesture.Tap) {
                                    if(contains(e.getX(),e.getY())) {
                                        SendDataInterface.TrackTap(GPXFileCreate,track);
                                        return true;
                                    }else{
                                        return false;
                                    }
                                }
                                return false;
                            }
                        };


                        // Both layers start enabled or disabled according to the stored
                        // visibility.
                        PathLayerArrow.setEnabled(saved);
                        PathLayer.setEnabled(saved);

                        // geoPoints gathers the points of every segment of this track into one
                        // path, so separate segments are joined by a straight line.
                        List<GeoPoint> geoPoints = new ArrayList<>();
                        double totalDistance = 0;
                        // Bounds of this track only; MinLat etc. cover the whole file
                        double TrackMaxLat = 0;
                        double TrackMinLat = 0;
                        double TrackMinLng = 0;
                        double TrackMaxLng = 0;
                        if (parsedGpx.getTracks().get(i).getTrackSegments().size() > 0) {
                            // lastTrackPoint survives across segments, so the distance includes
                            // the gap from one segment's last point to the next segment's first
                            // point. It is reset for each track.
                            TrackPoint lastTrackPoint = null;

                            for (int i2 = 0; i2 < parsedGpx.getTracks().get(i).getTrackSegments().size(); i2++) {
                                if (parsedGpx.getTracks().get(i).getTrackSegments().get(i2).getTrackPoints().size() > 0) {
                                    List<TrackPoint> trackPoints = parsedGpx.getTracks().get(i).getTrackSegments().get(i2).getTrackPoints();
                                    if (trackPoints.size() > 0) {
                                        // lastTrackPointAdded is reset per segment and only drops
                                        // back-to-back duplicate coordinates. A point repeated
                                        // consecutively is drawn once, while a point revisited
                                        // later is kept.
                                        TrackPoint lastTrackPointAdded = null;
                                        for (int i3 = 0; i3 < trackPoints.size(); i3++) {
                                            TrackPoint TrackPoint = trackPoints.get(i3);
                                            if (start == null) {
                                                start = new GeoPoint(TrackPoint.getLatitude(), TrackPoint.getLongitude());
                                            } else {
                                                end = new GeoPoint(TrackPoint.getLatitude(), TrackPoint.getLongitude());
                                            }
                                            if (lastTrackPoint != null) {
                                                // Distance is summed with GPXTools.Distance over
                                                // consecutive raw points, before duplicate
                                                // filtering.
                                                totalDistance += GPXTools.Distance(lastTrackPoint.getLatitude(), lastTrackPoint.getLongitude(), TrackPoint.getLatitude(), TrackPoint.getLongitude());
                                            }
                                            // The coordinates are boxed, so equals compares
                                            // values. A point is kept when it is the segment's
                                            // first or differs in latitude or longitude from the
                                            // last kept point.
                                            if (lastTrackPointAdded == null || !lastTrackPointAdded.getLatitude().equals(TrackPoint.getLatitude()) || !lastTrackPointAdded.getLongitude().equals(TrackPoint.getLongitude())) {
                                                geoPoints.add(new GeoPoint(TrackPoint.getLatitude(), TrackPoint.getLongitude()));
                                                // Per-track bounds, again using 0 as the unset
                                                // marker.
                                                if (TrackMinLng == 0) {
                                                    TrackMinLng = TrackPoint.getLongitude();
                                                } else if (TrackPoint.getLongitude() < TrackMinLng) {
                                                    TrackMinLng = TrackPoint.getLongitude();
                                                }

                                                if (TrackMaxLng == 0) {
                                                    TrackMaxLng = TrackPoint.getLongitude();
                                                } else if (TrackPoint.getLongitude() > TrackMaxLng) {
                                                    TrackMaxLng = TrackPoint.getLongitude();
                                                }

                                                if (TrackMaxLat == 0) {
                                                    TrackMaxLat = TrackPoint.getLatitude();
                                                } else if (TrackPoint.getLatitude() > TrackMaxLat) {
                                                    TrackMaxLat = TrackPoint.getLatitude();
                                                }

                                                if (TrackMinLat == 0) {
                                                    TrackMinLat = TrackPoint.getLatitude();
                                                } else if (TrackPoint.getLatitude() < TrackMinLat) {
                                                    TrackMinLat = TrackPoint.getLatitude();
                                                }

                                                // The same update is applied to the file-wide
                                                // bounds, which carry over from track to track.
                                                if (MinLng == 0) {
                                                    MinLng = TrackPoint.getLongitude();
                                                } else if (TrackPoint.getLongitude() < MinLng) {
                                                    MinLng = TrackPoint.getLongitude();
                                                }

                                                if (MaxLng == 0) {
                                                    MaxLng = TrackPoint.getLongitude();
                                                } else if (TrackPoint.getLongitude() > MaxLng) {
                                                    MaxLng = TrackPoint.getLongitude();
                                                }

                                                if (MaxLat == 0) {
                                                    MaxLat = TrackPoint.getLatitude();
                                                } else if (TrackPoint.getLatitude() > MaxLat) {
                                                    MaxLat = TrackPoint.getLatitude();
                                                }

                                                if (MinLat == 0) {
                                                    MinLat = TrackPoint.getLatitude();
                                                } else if (TrackPoint.getLatitude() < MinLat) {
                                                    MinLat = TrackPoint.getLatitude();
                                                }
                                                lastTrackPointAdded = TrackPoint;
                                            }
                                            lastTrackPoint = TrackPoint;
                                        }
                                    }
                                }
                            }
                        }
                        // A track without points is dropped entirely. GPXTracks can therefore hold
                        // fewer entries than the file has tracks, while each entry keeps its
                        // original trackIndex.
                        if (geoPoints.size() > 0) {
                            PathLayer.setPoints(geoPoints);
                            PathLayerArrow.setPoints(geoPoints);
                            track.pathLayer = PathLayer;
                            track.pathLayerArrow = PathLayerArrow;
                            // BoundingBox takes min latitude, min longitude, max latitude, max
                            // longitude, in that order.
                            track.boundingBox = new BoundingBox(TrackMinLat, TrackMinLng, TrackMaxLat, TrackMaxLng);
                            track.distance = totalDistance;
                            track.trackname = TrackName;
                            track.description = TrackDesc;
                            if (GPXFileCreate.GPXTracks == null) {
                                GPXFileCreate.GPXTracks = new ArrayList<>();
                            }
                            GPXFileCreate.GPXTracks.add(track);
                        }
                    }
                    // The file's bounds are set only when the file has at least one track.
                    // PostBounding is updated only for fresh loads, so the camera step below fits
                    // the new file.
                    if(MapInstance.getInstance() != null && MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null){
                        GPXFileCreate.BoundBox = new BoundingBox(MinLat, MinLng, MaxLat, MaxLng);
                        if (!resume) {
                            PostBounding = GPXFileCreate.BoundBox;
                        }
                    }
                }
                if(MapInstance.getInstance() != null && MapInstance.getInstance().mapView != null && MapInstance.getInstance().mapView.map() != null) {
                    // The marker layer is built once per file, with the gpx_pin_other drawable as
                    // its default symbol sized to one twenty-fourth of the larger screen side.
                    // Example: 2400 px gives 100 × 100.
                    if (GPXFileCreate.mMarkers == null) {
                        Drawable drawable = AppCompatResources.getDrawable(activity, R.drawable.gpx_pin_other);
                        Bitmap PinIcon = GPXTools.drawableToBitmap(drawable);
                        org.oscim.backend.canvas.Bitmap bitmap = new AndroidBitmap(PinIcon);
                        int size=Math.max(MainActivity.Sheight,MainActivity.Swidth)/24;
                        bitmap.scaleTo(size,size);
                        MarkerSymbol bitmapPoint = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                        List<MarkerInterface> geoPointList = new ArrayList<>();
                        GPXFileCreate.mMarkers = new ItemizedLayer(MapInstance.getInstance().mapView.map(), geoPointList, bitmapPoint, GestureListener);
                    }

                    if (GPXFileCreate.WayPoints == null) {
                        GPXFileCreate.WayPoints = new ArrayList<>();
                    }
                    if(GPXFileCreate.HiddenWayPoints==null){
                        GPXFileCreate.HiddenWayPoints=new ArrayList<>();
                    }

                    // Waypoint visibility rows are keyed by position among the file's markers: 0
                    // is the start pin, file waypoints follow from 1, and the end pin comes last.
                    List<EntityWaypointStates> dbWeypointStates = DbInstance.getInstance().getWaypointsStatesDb().getAllWaypoints();
                    // The start pin is created only when the file has at least one track point.
                    if (start != null) {
                        boolean waypointSaved=false;
                        boolean waypointSavedState=true;
                        if (dbWeypointStates.size() > 0) {
                            for (int i2 = 0; i2 < dbWeypointStates.size(); i2++) {
                                if(dbWeypointStates.get(i2).getGPXPath().equals(Path) && dbWeypointStates.get(i2).getWaypointPosition()==0){
                                    waypointSavedState=dbWeypointStates.get(i2).getWaypointState();
                                    waypointSaved=true;
                                    break;
                                }
                            }
                        }

                        String name = activity.getResources().getString(R.string.track_start_title);
                        String desc = activity.getResources().getString(R.string.track_start_description);
                        MarkerItem trackPoint = new MarkerItem(name, desc, start);
                        Point WayPoint = new WayPoint.Builder()
                                .setName(activity.getResources().getString(R.string.track_start_title))
                                .setDesc(activity.getResources().getString(R.string.track_start_description))
                                .setLatitude(start.getLatitude())
                                .setLongitude(start.getLongitude())
                                .setSym("Start")
                                .build();
                        // The shared Pin view is restyled and then rendered to a bitmap. Its title
                        // and icon are overwritten for each marker, so each bitmap must be taken
                        // before the next marker changes them.
                        ImageView image = Pin.findViewById(R.id.pin_icon_img);
                        TextView title=Pin.findViewById(R.id.title_text);
                        title.setText(activity.getResources().getString(R.string.track_start_title));
                        // A pin stored as hidden is still added to the marker layer and to
                        // WayPoints, but with the invisible icon and no title, and it is also
                        // listed in HiddenWayPoints.
                        if(waypointSaved&&!waypointSavedState){
                            Drawable drawable = AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint("invisible"));
                            image.setImageDrawable(drawable);
                            title.setText("");
                            GPXFileCreate.HiddenWayPoints.add((WayPoint) WayPoint);
                        }else {
                            Drawable drawable = AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint("Start"));
                            image.setImageDrawable(drawable);
                        }
                        // Each marker gets its own bitmap snapshot at the view's measured size,
                        // not the layer's default symbol size.
                        Bitmap icon = getBitmapFromView(Pin);
                        org.oscim.backend.canvas.Bitmap mIconRed = new AndroidBitmap(icon);
                        MarkerSymbol symbol = new MarkerSymbol(mIconRed, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                        trackPoint.setMarker(symbol);
                        GPXFileCreate.mMarkers.addItem(trackPoint);
                        GPXFileCreate.WayPoints.add((WayPoint) WayPoint);
                    }

                    try {
                        // File waypoints use positions i2 + 1. A missing name or description
                        // becomes empty, and a missing symbol becomes "default". A waypoint
                        // lacking either coordinate gets no marker and is left out of WayPoints.
                        // Any exception here is logged and ends the loop, keeping the markers
                        // already added.
                        if (parsedGpx.getWayPoints().size() > 0) {
                            for (int i2 = 0; i2 < parsedGpx.getWayPoints().size(); i2++) {
                                boolean waypointSaved = false;
                                boolean waypointSavedState = true;
                                if (dbWeypointStates.size() > 0) {
                                    for (int i3 = 0; i3 < dbWeypointStates.size(); i3++) {
                                        if (dbWeypointStates.get(i3).getGPXPath().equals(Path) && dbWeypointStates.get(i3).getWaypointPosition() == i2 + 1) {
                                            waypointSavedState = dbWeypointStates.get(i3).getWaypointState();
                                            waypointSaved = true;
                                            break;
                                        }
                                    }
                                }
                                String name = (parsedGpx.getWayPoints().get(i2).getName() != null) ? parsedGpx.getWayPoints().get(i2).getName() : null;
                                String description = (parsedGpx.getWayPoints().get(i2).getDesc() != null) ? parsedGpx.getWayPoints().get(i2).getDesc() : null;
                                String sym = (parsedGpx.getWayPoints().get(i2).getSym() != null) ? parsedGpx.getWayPoints().get(i2).getSym() : null;
                                GeoPoint geoPoint = null;
                                if (parsedGpx.getWayPoints().get(i2).getLatitude() != null && parsedGpx.getWayPoints().get(i2).getLongitude() != null) {
                                    geoPoint = new GeoPoint(parsedGpx.getWayPoints().get(i2).getLatitude(), parsedGpx.getWayPoints().get(i2).getLongitude());
                                }
                                if (geoPoint != null) {
                                    name = (name != null) ? name : "";
                                    description = (description != null) ? description : "";
                                    sym = (sym != null) ? sym : "default";
                                    MarkerItem trackPoint = new MarkerItem(name, description, geoPoint);
                                    TextView title = Pin.findViewById(R.id.title_text);
                                    title.setText(name);
                                    ImageView image = Pin.findViewById(R.id.pin_icon_img);
                                    if (waypointSaved && !waypointSavedState) {
                                        Drawable drawable = AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint("invisible"));
                                        image.setImageDrawable(drawable);
                                        title.setText("");
                                        GPXFileCreate.HiddenWayPoints.add(parsedGpx.getWayPoints().get(i2));
                                    } else {
                                        Drawable drawable = AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint(sym));
                                        image.setImageDrawable(drawable);
                                    }
                                    Bitmap icon = getBitmapFromView(Pin);
                                    org.oscim.backend.canvas.Bitmap mIconRed = new AndroidBitmap(icon);
                                    MarkerSymbol symbol = new MarkerSymbol(mIconRed, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                                    trackPoint.setMarker(symbol);
                                    GPXFileCreate.mMarkers.addItem(trackPoint);
                                    GPXFileCreate.WayPoints.add(parsedGpx.getWayPoints().get(i2));
                                }
                            }
                        }
                    }catch (Exception e){
                        Log.v("DMD2",e.toString());
                    }
                    // The end pin's position key is the marker count before the end pin is added.
                    // For example, a start pin plus 3 placed waypoints gives 4.
                    if (end != null) {
                        boolean waypointSaved=false;
                        boolean waypointSavedState=true;
                        if (dbWeypointStates.size() > 0) {
                            for (int i2 = 0; i2 < dbWeypointStates.size(); i2++) {
                                if(dbWeypointStates.get(i2).getGPXPath().equals(Path) && dbWeypointStates.get(i2).getWaypointPosition()==GPXFileCreate.mMarkers.size()){
                                    waypointSavedState=dbWeypointStates.get(i2).getWaypointState();
                                    waypointSaved=true;
                                    break;
                                }
                            }
                        }

                        TextView title=Pin.findViewById(R.id.title_text);
                        title.setText(activity.getResources().getString(R.string.track_end_title));
                        ImageView image = Pin.findViewById(R.id.pin_icon_img);
                        String name = activity.getResources().getString(R.string.track_end_title);
                        String desc = activity.getResources().getString(R.string.track_end_description);
                        MarkerItem trackPoint = new MarkerItem(name, desc, end);
                        Point WayPoint = new WayPoint.Builder()
                                .setName(activity.getResources().getString(R.string.track_end_title))
                                .setDesc(activity.getResources().getString(R.string.track_end_description))
                                .setLatitude(end.getLatitude())
                                .setLongitude(end.getLongitude())
                                .setSym("End")
                                .build();
                        if(waypointSaved&&!waypointSavedState){
                            Drawable drawable = AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint("invisible"));
                            image.setImageDrawable(drawable);
                            title.setText("");
                            GPXFileCreate.HiddenWayPoints.add((WayPoint) WayPoint);
                        }else {
                            Drawable drawable = AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint("End"));
                            image.setImageDrawable(drawable);
                        }
                        Bitmap icon = getBitmapFromView(Pin);
                        org.oscim.backend.canvas.Bitmap mIconRed = new AndroidBitmap(icon);
                        MarkerSymbol symbol = new MarkerSymbol(mIconRed, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                        trackPoint.setMarker(symbol);
                        GPXFileCreate.mMarkers.addItem(trackPoint);
                        GPXFileCreate.WayPoints.add((WayPoint) WayPoint);
                    }

                    // Options stored with the file's load row are applied after all layers exist.
                    // Merging and reversing call into GPXFile immediately, while the two delete
                    // flags are only copied. Only true values are applied, so the GPXFile defaults
                    // stand otherwise.
                    List<EntityGpxToLoad> DbLoadFiles = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
                    if (DbLoadFiles.size() > 0) {
                        for (int i = 0; i < DbLoadFiles.size(); i++) {
                            if (DbLoadFiles.get(i).getGPXPath().equals(Path)) {
                                if (DbLoadFiles.get(i).getMergedVisibleTracks()) {
                                    GPXFileCreate.MergedTracks = DbLoadFiles.get(i).getMergedVisibleTracks();
                                    GPXFileCreate.MergedTrackColor = DbLoadFiles.get(i).getMergedTrackColor();
                                    GPXFileCreate.MergeVisibleTracks();
                                }

                                if (DbLoadFiles.get(i).getDeleteHiddenTracks()) {
                                    GPXFileCreate.DeleteHiddenTracks = DbLoadFiles.get(i).getDeleteHiddenTracks();
                                }

                                if (DbLoadFiles.get(i).getDeleteHiddenWaypoints()) {
                                    GPXFileCreate.DeleteHiddenWaypoints = DbLoadFiles.get(i).getDeleteHiddenWaypoints();
                                }

                                if (DbLoadFiles.get(i).getReverseDirection()) {
                                    GPXFileCreate.InvertDirection = DbLoadFiles.get(i).getReverseDirection();
                                    GPXFileCreate.InvertDirection(activity);
                                }
                                break;
                            }
                        }
                    }

                    if (GPXFiles == null) {
                        GPXFiles = new ArrayList<>();
                    }
                    // The file is added to GPXFiles even when it ended up with no tracks or
                    // markers.
                    GPXFiles.add(GPXFileCreate);
                    // A fresh load records the file in the load table on the database writer, then
                    // posts a camera move.
                    if (!resume) {
                        EntityGpxToLoad newGPXToLoad=new EntityGpxToLoad(Path,true);
                        DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxToLoadDb().insert(newGPXToLoad));
                        // The camera is reset to north-up with no tilt, fitted to PostBounding
                        // within 85% of the map's width and height, and animated over 500 ms.
                        // GPXLoadSuccess is reported only when a bounding box exists.
                        myHandler.post(() -> {
                            try {
                                if (PostBounding != null) {
                                    MapPosition mapPosition = MapInstance.getInstance().mapView.map().getMapPosition();
                                    mapPosition.setBearing(0);
                                    mapPosition.setTilt(0);
                                    mapPosition.setByBoundingBox(PostBounding, (int) (MapInstance.getInstance().mapView.map().getWidth() * 0.85), (int) (MapInstance.getInstance().mapView.map().getHeight() * 0.85));
                                    MapInstance.getInstance().mapView.map().animator().animateTo(500, mapPosition);
                                    SendDataInterface.GPXLoadSuccess();
                                }
                            } catch (Exception e) {
                                Log.v("DMD2",e.toString());
                            }
                        });
                    }
                }
            }

            // Runs after failed and successful parses alike, so every accepted call decrements
            // exactly once. The last load to finish reorders the layers with
            // OrganizeMapLayers(true).
            GPXLoadQueue--;
            if (GPXLoadQueue == 0) {
                SendDataInterface.OrganizeMapLayers(true);
                Loading=false;
            }

        });
    }

    /**
     * Removes a loaded file. It drops the file's first matching load-table row and first matching
     * track-state row on the database writer, and takes its track and waypoint layers off the map.
     * It then removes the file from the given manager's GPXFiles and, when removeFile is set,
     * deletes it from storage, logging a failed delete.
     */
    public void RemoveGPX(GPXFileManager Activity,GPXFile FileToRemove,boolean removeFile){
        List<EntityGpxToLoad> DbLoadFiles = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(DbLoadFiles.size()>0){
            for(int i=0;i<DbLoadFiles.size();i++){
                if(DbLoadFiles.get(i).getGPXPath().equals(FileToRemove.FilePath)){
                    long id=DbLoadFiles.get(i).getId();
                    DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxToLoadDb().deleteById(id));
                    break;
                }
            }
        }
        List<EntityTrackStates> dbTracks = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
        if(dbTracks.size()>0){
            for(int i=0;i<dbTracks.size();i++){
                if(dbTracks.get(i).getGPXPath().equals(FileToRemove.FilePath)){
                    long id=dbTracks.get(i).getId();
                    DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getTracksStatesDb().deleteById(id));
                    break;
                }
            }
        }
        FileToRemove.RemoveAllTrackLayersFromMap();
        FileToRemove.RemoveWaypointsLayerFromMap();
        Activity.GPXFiles.remove(FileToRemove);
        if(removeFile){
            File fileToDelete=new File(FileToRemove.FilePath);
            if(fileToDelete.exists()){
                if(!fileToDelete.delete()){
                    Log.v("DMD2","Error deleting GPX file");
                }
            }
        }
    }

    /**
     * Adds one location marker alongside the shown user locations, creating and attaching the
     * layer when absent. The default symbol is a sixteenth and the icon a twentieth of the larger
     * screen side; for example, 2400 gives 150 and 120. Unlike loadUserLocation, the icon is the
     * plain drawable scaled, not the rendered pin view.
     */
    public void loadTempLocation(Context context, ItemizedLayer.OnItemGestureListener<MarkerInterface> GestureListener, EntityLocations location) {
        int size=Math.max(MainActivity.Sheight,MainActivity.Swidth);
        if(userLocationMarkers==null){
            Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.gpx_pin_other);
            Bitmap PinIcon = GPXTools.drawableToBitmap(drawable);
            org.oscim.backend.canvas.Bitmap bitmap = new AndroidBitmap(PinIcon);
            int size2=size/16;
            bitmap.scaleTo(size2,size2);
            MarkerSymbol bitmapPoint = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            List<MarkerInterface> geoPointList = new ArrayList<>();
            userLocationMarkers = new ItemizedLayer(MapInstance.getInstance().mapView.map(), geoPointList, bitmapPoint, GestureListener);
            MapInstance.getInstance().mapView.map().layers().add(userLocationMarkers);
        }


        String name = location.getTitle();
        String desc = location.getDescription();
        MarkerItem point = new MarkerItem(name, desc, new GeoPoint(location.getLatitude(), location.getLongitude()));
        Drawable drawable = AppCompatResources.getDrawable(context, GPXTools.ReturnDrawableWaypoint(location.getIcon()));
        Bitmap icon = GPXTools.drawableToBitmap(drawable);
        org.oscim.backend.canvas.Bitmap mIconRed = new AndroidBitmap(icon);
        int size3=size/20;
        mIconRed.scaleTo(size3,size3);
        MarkerSymbol symbol = new MarkerSymbol(mIconRed, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        point.setMarker(symbol);
        userLocationMarkers.addItem(point);
        // Remembered so removePendingLocation can undo this addition.
        tempLocation=new userLocation(point,location);
        // userLocations must already exist at this point; loadUserLocation is what creates it.
        userLocations.add(tempLocation);
        // false is passed here, whereas the drained load queue passes true.
        SendDataInterface.OrganizeMapLayers(false);
    }

    /**
     * Undoes the last loadTempLocation by removing its marker and list entry, then redraws the
     * map. Does nothing when no temporary location was added or the layer was never built.
     */
    public void removePendingLocation(){
        if(tempLocation!=null && userLocationMarkers!=null){
            userLocationMarkers.removeItem(tempLocation.getMarker());
            userLocations.remove(tempLocation);
            MapInstance.getInstance().mapView.map().updateMap();
        }
    }

    /**
     * Rebuilds the user-location markers from the locations table on the UI thread. Each location
     * flagged to show gets a marker rendered from the Pin view with its title and icon. Layers are
     * reordered only when the table returned rows.
     */
    public void loadUserLocation(Activity activity, View Pin, ItemizedLayer.OnItemGestureListener<MarkerInterface> GestureListener){
        Pin.post(() -> {
            // Existing markers are cleared first, so locations no longer flagged to show
            // disappear.
            if(userLocationMarkers!=null){
                userLocationMarkers.removeAllItems();
                MapInstance.getInstance().mapView.map().layers().remove(userLocationMarkers);
            }
            // Recreated on every call so list indices match the fresh marker order.
            userLocations=new ArrayList<>();

            List<EntityLocations> LocationsList = DbInstance.getInstance().getLocationsDb().getAllLocations();
            if(LocationsList!=null&&!LocationsList.isEmpty()){
                for (EntityLocations location:LocationsList){
                    if(location.getShowOnMap()){
                        int size=Math.max(MainActivity.Sheight,MainActivity.Swidth);
                        if(userLocationMarkers==null){
                            Drawable drawable2 = AppCompatResources.getDrawable(activity, R.drawable.gpx_pin_other);
                            Bitmap PinIcon2 = GPXTools.drawableToBitmap(drawable2);
                            org.oscim.backend.canvas.Bitmap bitmap = new AndroidBitmap(PinIcon2);
                            int size2=size/16;
                            bitmap.scaleTo(size2,size2);
                            MarkerSymbol bitmapPoint2 = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                            List<MarkerInterface> geoPointList2 = new ArrayList<>();
                            userLocationMarkers = new ItemizedLayer(MapInstance.getInstance().mapView.map(), geoPointList2, bitmapPoint2, GestureListener);
                            MapInstance.getInstance().mapView.map().layers().add(userLocationMarkers);
                        }
                        String name = location.getTitle();
                        String desc = location.getDescription();
                        MarkerItem point = new MarkerItem(name, desc, new GeoPoint(location.getLatitude(), location.getLongitude()));
                        TextView title=Pin.findViewById(R.id.title_text);
                        title.setText(location.getTitle());
                        ImageView image = Pin.findViewById(R.id.pin_icon_img);
                        Drawable drawable = AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint(location.getIcon()));
                        image.setImageDrawable(drawable);

                        Bitmap icon = getBitmapFromView(Pin);
                        org.oscim.backend.canvas.Bitmap mIconRed = new AndroidBitmap(icon);
                        MarkerSymbol symbol = new MarkerSymbol(mIconRed, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                        point.setMarker(symbol);
                        userLocationMarkers.addItem(point);
                        userLocation newLocation=new userLocation(point,location);
                        userLocations.add(newLocation);
                    }
                }
                SendDataInterface.OrganizeMapLayers(false);
            }
        });
    }

    /**
     * Renders a view into a new ARGB bitmap of its measured size. The view must therefore have
     * been measured with non-zero dimensions, since Bitmap.createBitmap rejects zero sizes. The
     * layout call reapplies the view's current bounds before drawing.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(),view.getBottom());
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Returns the database row behind the marker at position, or null when the list has not been
     * built. position follows marker order because markers and userLocations are filled together.
     * An index outside the list makes List.get throw.
     */
    public EntityLocations getUserLocationByIndex(int position) {
        EntityLocations personalLocations=null;
        if(userLocations!=null&&userLocations.get(position)!=null){
            personalLocations=userLocations.get(position).getDBObject();
        }
        return personalLocations;
    }
}
