/*
 * Loads a GPX file into a route drawn on the map, and keeps the layers, waypoint markers and
 * per-point distances that other code reads back. loadTrack parses the file, flattens and
 * resamples every track point, and computes the bounding box and cumulative distances. It then
 * stacks three path layers (a wide dark back line, a narrower tappable front line and a chevron
 * arrow layer), snaps each GPX waypoint to its nearest track point and adds a marker for it. The
 * arrow layer's points double as the stored track, so getTrackPoints, addWaypoint and the resize
 * methods all read from it. The set methods rebuild layers when size preferences change, copying
 * points from the layers they replace, and clearMapElements removes them again.
 */
package com.renvaren.dmd2_map.Router;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2_map.GpxManager.GpxCalculations;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapAnimator;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.gpxparser.GpxParser;
import com.renvaren.gpxparser.domain.Gpx;
import com.renvaren.gpxparser.domain.Track;
import com.renvaren.gpxparser.domain.TrackPoint;
import com.renvaren.gpxparser.domain.TrackSegment;
import com.renvaren.gpxparser.domain.WayPoint;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Color;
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

public class RouteCalculatorMapManager {
    /**
     * Box around all resampled track points, replaced on each successful loadTrack and null before
     * the first one.
     */
    public BoundingBox boundingBox;
    /**
     * loadTrack posts its UI calls (progress dialog, camera animation) through this handler
     * instead of calling the UI directly.
     */
    private final Handler mainThreadHandler; // Handler del main
    /**
     * Nearest track point for each loaded waypoint, where index i matches index i of
     * waypointIndexed; an entry is null when the track had no points.
     */
    private List<GeoPoint> waypointToTrackPoint;
    /**
     * GPX waypoints in load order, kept so setWaypointSize can rebuild their markers.
     */
    private List<WayPoint> waypointIndexed;
    /**
     * Marker layer for waypoints, created lazily by getWaypointItemizedMarkers and never set back
     * to null.
     */
    private ItemizedLayer pointPin;
    private final MapInstance mapInstance;
    private double trackTotalDistance;
    /**
     * Cumulative distance for each resampled track point, index-aligned with the arrow layer's
     * points; the first entry is 0.0.
     */
    private List<Double> trackPointsDistancesFromStart;
    /**
     * Display density, used to turn preference sizes into pixel widths.
     */
    private final float density;
    /**
     * The three route layers, drawn back to front in field order; after loadTrack all three hold
     * the same point list.
     */
    private PathLayer pathLayesBack = null;
    private PathLayer pathLayerFront = null;
    private PathLayer pathLayerArrows = null;

    public RouteCalculatorMapManager(MapInstance mapInstance, Handler mainThreadHandler) {
        this.mapInstance = mapInstance;
        this.mainThreadHandler = mainThreadHandler;
        density = mapInstance.getContext().getResources().getDisplayMetrics().density;
    }

    public double getTrackTotalDistance() {
        return trackTotalDistance;
    }


    /**
     * Returns the arrow layer's point list, or a new empty list when no track is loaded; callers
     * treat an empty result as no route.
     */
    public List<GeoPoint> getTrackPoints() {
        if (pathLayerArrows != null && !pathLayerArrows.getPoints().isEmpty()) {
            return pathLayerArrows.getPoints();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the stored list itself when present, so the caller sees later clears and additions
     * made by loadTrack.
     */
    public List<GeoPoint> getWaypointToTrackPoint() {
        if (waypointToTrackPoint == null) {
            return new ArrayList<>();
        } else {
            return waypointToTrackPoint;
        }
    }


    /**
     * Both branches behave alike: the stored list, or a fresh empty list while no track has
     * loaded.
     */
    public List<WayPoint> getWaypointIndexed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Objects.requireNonNullElseGet(waypointIndexed, () -> new ArrayList<>());
        } else {
            if (waypointIndexed == null) {
                return new ArrayList<>();
            } else {
                return waypointIndexed;
            }
        }
    }

    /**
     * May return null until a track with at least one point has loaded; after that the same list
     * is cleared and refilled on each load.
     */
    public List<Double> getPointsDistancesFromStart(){
        return trackPointsDistancesFromStart;
    }

    /**
     * Parses the file, builds the three route layers and the waypoint markers, and posts the
     * progress dialog around the work. Any parse or I/O failure leaves parsedGpx null and only
     * hides the dialog. Layers from an earlier load are not removed here, so clearMapElements has
     * to run first.
     */
    public void loadTrack(File fileStream, boolean isHome) {
        //Mostramos un cuadro de dialogo de calculando ruta
        mainThreadHandler.post(() -> mapInstance.getUiManager().showCalculatingRoute(1));


        GpxParser gpxParser = new GpxParser();
        Gpx parsedGpx = null;

        try {

            InputStream stream;
            // From API 26 (O) the NIO Files stream is used; older versions fall back to
            // FileInputStream, and both are wrapped the same way.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                stream = new DataInputStream(new BufferedInputStream(Files.newInputStream(fileStream.toPath())));

            } else {
                stream = new DataInputStream(new BufferedInputStream(new FileInputStream(fileStream)));
            }

            // The finally closes the stream even when parsing throws; the exception then lands in
            // the outer catch.
            try {
                parsedGpx = gpxParser.parse(stream);
            } finally {
                stream.close();
            }

        } catch (Exception ignored) {
        }

        // A file with waypoints but no tracks takes the else branch and draws nothing.
        if (parsedGpx != null && parsedGpx.getTracks() != null && !parsedGpx.getTracks().isEmpty()) {
            //Hemos cargado el track

            PathLayer path1;
            PathLayer path;
            PathLayer pathChevron;


            //Primero obtenemos las medidas de pintado de linea
            double routingSize = mapInstance.getPreferencesManagerMap().getRoutingSize();
            double routingArrowsSize = mapInstance.getPreferencesManagerMap().getRoutingArrowsSize();
            // The fill line is 80% of the outline width, so the darker back line shows as a border
            // around it.
            double routingFillSize = routingSize / 1.25;
            double multiplyFactor = 1.0;
            // Tablets widen both lines by 1.4 and the arrows by 1.3.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
                multiplyFactor = 1.4;
                routingArrowsSize *= 1.3;
            }


            // Example: routingSize 5 and density 2 on a tablet give (int)(5*1.4*2) = 14 px for
            // this back line.
            Style styleRoutingBack = Style.builder()
                    .strokeWidth((int) (routingSize * multiplyFactor * density))
                    .strokeColor(Color.fade(mapInstance.getContext().getResources().getColor(R.color.colorAccentDarker), mapInstance.getPreferencesManagerMap().getRoutingTransparency()))
                    .fixed(true)
                    .randomOffset(false)
                    .generalization(1)
                    .cap(Paint.Cap.ROUND)
                    .build();

            path1 = new PathLayer(mapInstance.getMapView().map(), styleRoutingBack);
            pathLayesBack = path1;

            // Here the cast applies before the density multiply: with routingSize 5 the fill is 4,
            // (int)(4*1.4) = 5, and times density 2 that gives 10 px, under the 14 px back line.
            Style styleRouting = Style.builder()
                    .strokeWidth((int) (routingFillSize * multiplyFactor) * density)
                    .strokeColor(Color.fade(mapInstance.getContext().getResources().getColor(R.color.accent_blue), mapInstance.getPreferencesManagerMap().getRoutingTransparency()))
                    .fixed(true)
                    .randomOffset(false)
                    .generalization(1)
                    .cap(Paint.Cap.ROUND)
                    .build();
            Style stylePathWay1;
            TextureItem myShapeTexture1 = null;
            // A missing or unreadable chevron asset is swallowed, leaving the texture null and the
            // style built without it.
            try {
                myShapeTexture1 = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
            } catch (Exception e) {
            }
            // Stipple spacing and width scale with the arrow preference: size 1.3 and density 2
            // give a 98 px stipple and a 5.2 px stroke.
            stylePathWay1 = Style.builder()
                    .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                    .stipple((int) (38 * routingArrowsSize * density))
                    .strokeWidth(((float) routingArrowsSize * density * 2))
                    .fixed(true)
                    .texture(myShapeTexture1)
                    .randomOffset(false)
                    .build();

            // Only the front line answers taps: a tap inside its drawn path opens the navigation
            // options and consumes the gesture, and anything else passes on.
            path = new PathLayer(mapInstance.getMapView().map(), styleRouting) {
                @Override
                public boolean onGesture(Gesture g, MotionEvent e) {
                    if (g instanceof Gesture.Tap && contains(e.getX(), e.getY())) {

                        mapInstance.getUiManager().NavOptions();

                        return true;
                    }
                    return false;
                }
            };
            pathLayerFront = path;

            pathChevron = new PathLayer(mapInstance.getMapView().map(), stylePathWay1);
            pathLayerArrows = pathChevron;


            // Zero marks a bound as not yet set, so the first point seeds all four values and
            // later points only widen them.
            double maxLat = 0, minLat = 0;
            double minLon = 0, maxLon = 0;
            // Reset so that the first resampled point records 0.0 and each later point records its
            // running sum.
            trackTotalDistance = 0;

            List<GeoPoint> geoPointList = new ArrayList<>();
            // All segments of all tracks are joined into one line in file order, so a gap between
            // segments is drawn as a straight link.
            for (Track track : parsedGpx.getTracks()) {
                for (TrackSegment trackSegment : track.getTrackSegments()) {
                    for (TrackPoint trackPoint : trackSegment.getTrackPoints()) {
                        geoPointList.add(new GeoPoint(trackPoint.getLatitude(), trackPoint.getLongitude()));
                    }
                }


            }

            // Reuses the list from an earlier load; on the first load it is created at the first
            // point below.
            if (trackPointsDistancesFromStart != null) trackPointsDistancesFromStart.clear();

            //Procesamos la lista de puntos en tramos de 5m
            geoPointList = GpxCalculations.pointsProcessedAtDistance(geoPointList, 5);

            Log.v("RouteProgressX", "Number of points: " + geoPointList.size());
            GeoPoint geoPointPrevious = null;
            for (GeoPoint geoPoint : geoPointList) {

                if (minLon == 0) {
                    minLon = geoPoint.getLongitude();
                } else {
                    if (geoPoint.getLongitude() < minLon) minLon = geoPoint.getLongitude();
                }
                if (maxLon == 0) {
                    maxLon = geoPoint.getLongitude();
                } else {
                    if (geoPoint.getLongitude() > maxLon) maxLon = geoPoint.getLongitude();
                }
                if (maxLat == 0) {
                    maxLat = geoPoint.getLatitude();
                } else {
                    if (geoPoint.getLatitude() > maxLat) maxLat = geoPoint.getLatitude();
                }
                if (minLat == 0) {
                    minLat = geoPoint.getLatitude();
                } else {
                    if (geoPoint.getLatitude() < minLat) minLat = geoPoint.getLatitude();
                }
                //Obtenemos la distancia del track
                if (geoPointPrevious != null) {

                    // Each point after the first adds its distance from the previous one; with
                    // steps of 5 the list reads 0.0, 5.0, 10.0 and so on, one entry per point.
                    double tsl = GpxUtils.Distance(geoPointPrevious.getLatitude(), geoPointPrevious.getLongitude(), 0, geoPoint.getLatitude(), geoPoint.getLongitude(), 0);
                    trackTotalDistance += tsl;

                    if (trackTotalDistance == 0.0) {
                        trackPointsDistancesFromStart.add(trackTotalDistance);
                    } else {
                        trackPointsDistancesFromStart.add(trackTotalDistance);
                    }



                } else {
                    // primer punto
                    if (trackPointsDistancesFromStart == null) trackPointsDistancesFromStart = new ArrayList<>();
                    // trackTotalDistance is still 0 here, so the first point always records 0.0.
                    if (trackTotalDistance == 0.0) {
                        trackPointsDistancesFromStart.add(0.0);
                    } else {
                        trackPointsDistancesFromStart.add(trackTotalDistance);

                    }
                }
                geoPointPrevious = geoPoint;

            }

            // All three layers get the same resampled points; getTrackPoints later reads them back
            // from the arrow layer.
            path1.addPoints(geoPointList);
            path.addPoints(geoPointList);
            pathChevron.addPoints(geoPointList);


            // BoundingBox takes min latitude, min longitude, max latitude and max longitude, in
            // that order.
            boundingBox = new BoundingBox(minLat, minLon, maxLat, maxLon);


            //Guardamos path y chevron en el mapa
            mapInstance.getSourceManager().addLayer(pathLayesBack);
            // With the back line added just before, the order back, front, arrows puts the
            // chevrons above both lines.
            mapInstance.getSourceManager().addLayer(pathLayerFront);
            mapInstance.getSourceManager().addLayer(pathLayerArrows);

            // Both waypoint lists are emptied together so their indices stay aligned for the new
            // track.
            if (waypointToTrackPoint != null) {
                waypointToTrackPoint.clear();
            } else {
                waypointToTrackPoint = new ArrayList<>();
            }

            if (waypointIndexed != null) {
                waypointIndexed.clear();
            } else {
                waypointIndexed = new ArrayList<>();
            }

            //Ahora todo esto mismo para cada uno de los puntos.
            if (parsedGpx.getWayPoints() != null && !parsedGpx.getWayPoints().isEmpty()) {
                //Recorremos todos los puntos
                for (WayPoint waypoint : parsedGpx.getWayPoints()) {
                    // Must run after the arrow layer has its points, since addWaypoint snaps
                    // against getTrackPoints.
                    addWaypoint(waypoint);
                }
                // pointPin exists here because addWaypoint created it through
                // getWaypointItemizedMarkers.
                mapInstance.getSourceManager().moveLayerToTop(pointPin);


                // The marker layer starts disabled; it is enabled only when the preference is on
                // and the current zoom is above the router waypoint threshold.
                if (mapInstance.getPreferencesManagerMap().getShowCalcWaypoint()) {
                    if (mapInstance.getMapView().map().getMapPosition().getZoom() > MapAnimator.MIN_ROUTER_WAYPOINTS_ELEMENTS) {
                        setOnWaypointsZoomVisible(true);
                    }
                } else {
                    setOnWaypointsZoomVisible(false);
                }
            }





            // Only the home case moves the camera to frame the whole route.
            if (isHome) {
                mainThreadHandler.post(() -> mapInstance.getMapAnimator().animateToBoundingBox(boundingBox, true));
            }

            mainThreadHandler.post(() -> mapInstance.getUiManager().hideCalculatingRoute());



        } else {
            mainThreadHandler.post(() -> mapInstance.getUiManager().hideCalculatingRoute());
        }


    }

    /**
     * Snaps the waypoint to its nearest track point by a linear scan, stopping early once a point
     * lies within 0.1, then records both lists and adds a centred marker. Example: track points at
     * distances 40, 12 and 0.05 from the waypoint pick the third and stop. With no track points
     * the stored match is null.
     */
    private void addWaypoint(WayPoint waypoint) {
        // Large start value, so the first track point always becomes the first candidate.
        double distAllowed = 999999999;
        GeoPoint geoPointMarker = null;
        for (GeoPoint geoPoint : getTrackPoints()) {
            double distance = GpxUtils.Distance(geoPoint.getLatitude(), geoPoint.getLongitude(), 0.0, waypoint.getLatitude(), waypoint.getLongitude(), 0.0);
            if (distance < distAllowed) {
                geoPointMarker = geoPoint;
                distAllowed = distance;
                if (distAllowed < 0.1) {
                    break;
                }
            }
        }
        waypointToTrackPoint.add(geoPointMarker);
        waypointIndexed.add(waypoint);


        //Leemos el drawable usando android graphics para despues meterlo en Bitmap Oscim.
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(RouteCalculator.getDrawableInstruction(mapInstance.getContext(), waypoint.getName()));

        // The icon is chosen from the waypoint name and scaled by the waypoint size preference, so
        // a 64 x 64 icon at 1.5 becomes 96 x 96.
        float origWidth = bitmap.getWidth();
        float origHeight = bitmap.getHeight();

        bitmap.scaleTo((int) (origWidth * mapInstance.getPreferencesManagerMap().getRoutingWaypointSize()), (int) (origHeight * mapInstance.getPreferencesManagerMap().getRoutingWaypointSize()));
        // CENTER anchors the middle of the icon on the waypoint, unlike the layer's default flag,
        // which sits on its bottom centre.
        MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
        // The marker sits at the waypoint's own position, not at the snapped track point.
        MarkerItem markerItem = new MarkerItem(waypoint.getName(), waypoint.getDesc(), new GeoPoint(waypoint.getLatitude(), waypoint.getLongitude()));
        markerItem.setMarker(symbol);


        // The first call to getWaypointItemizedMarkers creates the layer; update refreshes it
        // after every item.
        getWaypointItemizedMarkers().addItem(markerItem);
        getWaypointItemizedMarkers().update();


    }


    /**
     * Creates the marker layer once, with the green flag as its default symbol and the UI manager
     * as its item listener. It registers the layer and leaves it disabled until
     * setOnWaypointsZoomVisible enables it.
     */
    public ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) {
            Drawable drawable = AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.gpx_pin_greenflag);
            Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(drawable));
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, mapInstance.getUiManager());
            pointPin.setEnabled(false);
            mapInstance.getSourceManager().addLayer(pointPin);

        }
        return pointPin;
    }

    /**
     * Removes from the map only the layers that hold points, nulling those fields so the resize
     * methods skip them. The pin layer is emptied and removed, but its field is kept, so
     * getWaypointItemizedMarkers returns the same object later.
     */
    public void clearMapElements() {
        if (pathLayesBack != null && !pathLayesBack.getPoints().isEmpty()) {
            mapInstance.getSourceManager().removeLayer(pathLayesBack);
            pathLayesBack = null;
        }
        if (pathLayerFront != null && !pathLayerFront.getPoints().isEmpty()) {
            mapInstance.getSourceManager().removeLayer(pathLayerFront);
            pathLayerFront = null;
        }
        if (pathLayerArrows != null && !pathLayerArrows.getPoints().isEmpty()) {
            mapInstance.getSourceManager().removeLayer(pathLayerArrows);
            pathLayerArrows = null;
        }

        if (pointPin != null && !pointPin.getItemList().isEmpty()) {
            pointPin.removeAllItems();
            mapInstance.getSourceManager().removeLayer(pointPin);
        }
        mapInstance.getMapView().map().updateMap();


    }

    //Mueve todas las capas de mapa al top
    public void moveToTop() {
        // Does nothing once the map instance is marked destroyed.
        if (!MapInstance.DESTROYED) {

            // Each non-empty layer is pulled out and appended to the map's layer list directly;
            // doing them in this order leaves back, front, arrows and then pins on top.
            if (pathLayesBack != null && pathLayesBack.getPoints() != null && !pathLayesBack.getPoints().isEmpty()) {
                if (mapInstance.getMapView().map().layers().contains(pathLayesBack))
                    mapInstance.getMapView().map().layers().remove(pathLayesBack);
                mapInstance.getMapView().map().layers().add(pathLayesBack);
            }

            if (pathLayerFront != null && pathLayerFront.getPoints() != null && !pathLayerFront.getPoints().isEmpty()) {
                if (mapInstance.getMapView().map().layers().contains(pathLayerFront))
                    mapInstance.getMapView().map().layers().remove(pathLayerFront);
                mapInstance.getMapView().map().layers().add(pathLayerFront);
            }

            if (pathLayerArrows != null && pathLayerArrows.getPoints() != null && !pathLayerArrows.getPoints().isEmpty()) {
                if (mapInstance.getMapView().map().layers().contains(pathLayerArrows))
                    mapInstance.getMapView().map().layers().remove(pathLayerArrows);
                mapInstance.getMapView().map().layers().add(pathLayerArrows);
            }
            if (pointPin != null && pointPin.getItemList() != null && !pointPin.getItemList().isEmpty()) {
                if (mapInstance.getMapView().map().layers().contains(pointPin))
                    mapInstance.getMapView().map().layers().remove(pointPin);
                mapInstance.getMapView().map().layers().add(pointPin);
            }
        }
    }

    /**
     * The preference wins: with it off, the layer stays disabled whatever show says. This has no
     * effect before a marker layer exists.
     */
    public void setOnWaypointsZoomVisible(boolean show) {
        if (pointPin != null) {
            if (mapInstance.getPreferencesManagerMap().getShowCalcWaypoint()) {
                pointPin.setEnabled(show);
            } else {
                pointPin.setEnabled(false);
            }
            mapInstance.getMapView().map().updateMap();

        }
    }

    /**
     * Toggles only the chevrons; the two lines stay visible.
     */
    public void setOnArrowsZoomVisible(boolean show) {
        if (pathLayerArrows != null) {
            pathLayerArrows.setEnabled(show);
            mapInstance.getMapView().map().updateMap();
        }
    }

    /**
     * Rebuilds the back and front lines from the current size and transparency preferences, using
     * the same width rules as loadTrack.
     */
    public void setTrackLineWidth() {
        // getTrackPoints checks the arrow layer, so this needs both a back layer and a non-empty
        // arrow layer.
        if (pathLayesBack != null && !getTrackPoints().isEmpty()) {
            mapInstance.getSourceManager().removeLayer(pathLayesBack);
            mapInstance.getSourceManager().removeLayer(pathLayerFront);
            PathLayer pathLayerBckn;
            PathLayer pathLayerforn;

            double routingSize = mapInstance.getPreferencesManagerMap().getRoutingSize();
            double routingFillSize = routingSize / 1.25;
            double multiplyFactor = 1.0;
            if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
                multiplyFactor = 1.4;
            }


            Style styleRoutingBack = Style.builder()
                    .strokeWidth((int) (routingSize * multiplyFactor * density))
                    .strokeColor(Color.fade(mapInstance.getContext().getResources().getColor(R.color.colorAccentDarker), mapInstance.getPreferencesManagerMap().getRoutingTransparency()))
                    .fixed(true)
                    .randomOffset(false)
                    .generalization(1)
                    .cap(Paint.Cap.ROUND)
                    .build();
            pathLayerBckn = new PathLayer(mapInstance.getMapView().map(), styleRoutingBack);

            Style styleRouting = Style.builder()
                    .strokeWidth((int) (routingFillSize * multiplyFactor) * density)
                    .strokeColor(Color.fade(mapInstance.getContext().getResources().getColor(R.color.accent_blue), mapInstance.getPreferencesManagerMap().getRoutingTransparency()))
                    .fixed(true)
                    .randomOffset(false)
                    .generalization(1)
                    .cap(Paint.Cap.ROUND)
                    .build();

            pathLayerforn = new PathLayer(mapInstance.getMapView().map(), styleRouting) {
                @Override
                public boolean onGesture(Gesture g, MotionEvent e) {
                    if (g instanceof Gesture.Tap && contains(e.getX(), e.getY())) {

                        mapInstance.getUiManager().NavOptions();

                        return true;
                    }
                    return false;
                }
            };

            // Points are read from the old layers, which are still referenced here even though
            // they were removed from the source manager.
            pathLayerBckn.addPoints(pathLayesBack.getPoints());
            pathLayerforn.addPoints(pathLayerFront.getPoints());

            pathLayesBack = pathLayerBckn;
            pathLayerFront = pathLayerforn;

            mapInstance.getSourceManager().addLayer(pathLayesBack);
            mapInstance.getSourceManager().addLayer(pathLayerFront);
            // The new lines were added after the arrows and pins, so those are moved back on top.
            mapInstance.getSourceManager().moveLayerToTop(pathLayerArrows);
            if (pointPin != null) {
                mapInstance.getSourceManager().moveLayerToTop(pointPin);
            }

        }
    }

    /**
     * Rebuilds the chevron layer from the current arrow size preference, copying the old layer's
     * points; unlike loadTrack, this style sets generalization 10.
     */
    public void setTrackArrowSize() {
        if (pathLayerArrows != null && !getTrackPoints().isEmpty()) {
            mapInstance.getSourceManager().removeLayer(pathLayerArrows);

            PathLayer pathChevron;


            //Primero obtenemos las medidas de pintado de linea
            double routingArrowsSize = mapInstance.getPreferencesManagerMap().getRoutingArrowsSize();
            if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
                routingArrowsSize *= 1.3;
            }

            Style stylePathWay1;
            TextureItem myShapeTexture1 = null;
            try {
                myShapeTexture1 = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
            } catch (Exception e) {
            }
            stylePathWay1 = Style.builder()
                    .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                    .stipple((int) (38 * routingArrowsSize * density))
                    .strokeWidth(((float) routingArrowsSize * density * 2))
                    .fixed(true)
                    .texture(myShapeTexture1)
                    .generalization(10)
                    .randomOffset(false)
                    .build();
            pathChevron = new PathLayer(mapInstance.getMapView().map(), stylePathWay1);

            pathChevron.addPoints(pathLayerArrows.getPoints());

            pathLayerArrows = pathChevron;

            mapInstance.getSourceManager().addLayer(pathLayerArrows);

        }
    }

    /**
     * Rebuilds every marker from waypointIndexed with the current size preference, leaving
     * waypointToTrackPoint unchanged since the positions do not move. With no waypoints loaded, it
     * still creates the empty marker layer.
     */
    public void setWaypointSize() {
        getWaypointItemizedMarkers().removeAllItems();
        getWaypointItemizedMarkers().update();

        if (waypointIndexed != null && !waypointIndexed.isEmpty()) {
            //Recorremos todos los puntos
            for (WayPoint waypoint : waypointIndexed) {

                //Leemos el drawable usando android graphics para despues meterlo en Bitmap Oscim.
                Bitmap bitmap = AndroidGraphics.drawableToBitmap(RouteCalculator.getDrawableInstruction(mapInstance.getContext(), waypoint.getName()));

                float origWidth = bitmap.getWidth();
                float origHeight = bitmap.getHeight();

                bitmap.scaleTo((int) (origWidth * mapInstance.getPreferencesManagerMap().getRoutingWaypointSize()), (int) (origHeight * mapInstance.getPreferencesManagerMap().getRoutingWaypointSize()));
                MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
                MarkerItem markerItem = new MarkerItem(waypoint.getName(), waypoint.getDesc(), new GeoPoint(waypoint.getLatitude(), waypoint.getLongitude()));
                markerItem.setMarker(symbol);


                getWaypointItemizedMarkers().addItem(markerItem);
                getWaypointItemizedMarkers().update();

            }
        }

        // Moved to the top only when markers exist, so they stay above the route lines.
        if (pointPin != null) {
            if (pointPin.size() > 0) {
                mapInstance.getSourceManager().moveLayerToTop(pointPin);
            }
        }

    }


}
