/*
 * Loads a GPX file and draws its track on the map as three layers sharing one point list: a wide
 * background line, a narrower front line that opens navigation options when tapped, and a textured
 * chevron line. Waypoints are shown as markers on a separate layer. loadTrack flattens and
 * resamples the track, keeps each point's cumulative distance and a bounding box, and snaps each
 * waypoint to its nearest track point for the getters to return. The resize methods rebuild a
 * layer from the points the old one already holds, and onDestroy sets a flag that makes loadTrack
 * and the restyling and visibility methods return early.
 */
package com.renvaren.dmd2launcher.Map.Router;

import android.os.Build;
import android.os.Handler;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.GpxCalculations;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.GpxParser;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Gpx;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Track;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackPoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackSegment;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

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
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;

public class RouteCalculatorMapManager {
    /**
     * Set only by onDestroy and read at the top of most methods; volatile makes the change visible
     * at once to a thread other than the one that calls onDestroy.
     */
    private volatile boolean destroyed = false;
    private final MapInstance mapInstance;
    private final Handler mainThreadHandler;


    /**
     * Sum of the distances between consecutive drawn points, in whatever unit GpxUtils.Distance
     * returns; reset by loadTrack and onDestroy.
     */
    private double trackTotalDistance;
    /**
     * Copied once from MapInstance.DPIScaled; every stroke width and stipple length below is
     * multiplied by it.
     */
    private final float density;
    /**
     * One entry per drawn point, in the same order; entry i is the distance from the first point
     * to point i, so the first entry is 0. Created on the first successful load, cleared and
     * refilled on later loads, and null before the first load and after onDestroy.
     */
    private List<Double> trackPointsDistancesFromStart;
    /**
     * The three path layers hold the same points; moveToTop re-adds them as back, front, arrows,
     * so each later one ends up after the earlier ones in the map's layer list.
     */
    private PathLayer pathLayesBack = null;
    private PathLayer pathLayerFront = null;
    private PathLayer pathLayerArrows = null;
    /**
     * Southwest and northeast corners of the drawn points, set by loadTrack and used for its
     * camera animation; null after onDestroy.
     */
    public BoundingBox boundingBox;
    /**
     * Marker layer for waypoints, created on demand by getWaypointItemizedMarkers and started
     * disabled.
     */
    private ItemizedLayer pointPin;
    /**
     * Parallel to waypointIndexed: index i of both lists refers to the same waypoint, this one
     * holding its nearest track point. Both are appended to only in addWaypoint.
     */
    private List<GeoPoint> waypointToTrackPoint;
    private List<WayPoint> waypointIndexed;

    /**
     * Only stores references; the handler is later used to run every UI manager and animator call
     * from loadTrack.
     */
    public RouteCalculatorMapManager(MapInstance mapInstance, Handler mainThreadHandler) {
        this.mapInstance = mapInstance;
        this.mainThreadHandler = mainThreadHandler;
        density = MapInstance.DPIScaled;
    }

    public double getTrackTotalDistance() {
        return trackTotalDistance;
    }

    /**
     * The arrow layer's points stand for the whole track, since all three layers get the same list
     * and setTrackArrowSize copies it to the new arrow layer. With no track loaded it returns a
     * new empty list, so callers can test isEmpty without a null check.
     */
    public List<GeoPoint> getTrackPoints() {
        if (pathLayerArrows != null && !pathLayerArrows.getPoints().isEmpty()) {
            return pathLayerArrows.getPoints();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Before the first load and after onDestroy the field is null, and a new empty list is
     * returned.
     */
    public List<GeoPoint> getWaypointToTrackPoint() {
        if (waypointToTrackPoint == null) {
            return new ArrayList<>();
        }
        return waypointToTrackPoint;
    }

    /**
     * Both branches give the same result; Objects.requireNonNullElseGet is available on Android
     * only from API 30, so older devices use the explicit null check.
     */
    public List<WayPoint> getWaypointIndexed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Objects.requireNonNullElseGet(waypointIndexed, ArrayList::new);
        } else {
            if (waypointIndexed == null) {
                return new ArrayList<>();
            }
            return waypointIndexed;
        }
    }

    /**
     * Unlike the other list getters, this one can return null before the first load and after
     * onDestroy.
     */
    public List<Double> getPointsDistancesFromStart() {
        return trackPointsDistancesFromStart;
    }

    /**
     * Runs in order: show the progress indicator, parse, build the three line styles and layers,
     * flatten and resample the points, compute distances and bounds, add the layers, snap
     * waypoints, optionally animate, then hide the indicator.
     */
    public void loadTrack(File fileTrack, boolean animateAndPause) {
        if (destroyed) {
            return;
        }
        // UI manager calls are posted to the main-thread handler, here and at each exit, so the
        // indicator is shown and hidden on that thread whatever thread runs this method.
        mainThreadHandler.post(() -> mapInstance.getUiManager().showCalculatingRoute(1));
        GpxParser parser = new GpxParser();
        Gpx gpx = null;

        // Files.newInputStream needs API 26, so older devices open a FileInputStream.
        // Try-with-resources closes the stream, and any I/O or parse exception leaves gpx null for
        // the check below.
        try (InputStream in = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new DataInputStream(new BufferedInputStream(Files.newInputStream(fileTrack.toPath())))
                : new DataInputStream(new BufferedInputStream(new FileInputStream(fileTrack)))) {
            gpx = parser.parse(in);
        } catch (Exception ignored) {
        }
        // On a failed parse or a file without tracks the indicator is hidden and every field keeps
        // its previous value.
        if (gpx == null || gpx.getTracks() == null || gpx.getTracks().isEmpty()) {
            mainThreadHandler.post(() -> mapInstance.getUiManager().hideCalculatingRoute());
            return;
        }
        double backLineWidth = mapInstance.getPreferencesManagerMap().getRoutingSize();
        double frontLineWidth = mapInstance.getPreferencesManagerMap().getRoutingArrowsSize();
        double transparency = mapInstance.getPreferencesManagerMap().getRoutingTransparency();

        // The front line is 1/1.25 of the background width. Example: routing size 10 gives 10 and
        // 8; on a tablet 14 and 11.2, while the arrow size is scaled by 1.3 instead. These are
        // later multiplied by density.
        double arrowSize = frontLineWidth;
        double Width = backLineWidth;
        double FWidth = Width / 1.25;
        if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
            Width = Width * 1.4;
            FWidth = FWidth * 1.4;
            arrowSize = arrowSize * 1.3;
        }

        // fixed(true) keeps the stroke width in screen pixels instead of scaling it with zoom; the
        // colour is faded by the transparency preference.
        LineStyle lineTrackArrows = LineStyle.builder()
                .fixed(true)
                .strokeWidth((float) (FWidth * density))
                .color(Color.fade(mapInstance.getContext().getResources().getColor(R.color.accent_blue), transparency))
                .randomOffset(false)
                .cap(Paint.Cap.ROUND)
                .build();

        // Only this layer reacts to touches: a tap inside the drawn line opens navigation options
        // and consumes the event, and every other gesture returns false so it passes on.
        pathLayerFront = new PathLayer(mapInstance.getMapView().map(), lineTrackArrows) {
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                if (g instanceof Gesture.Tap && contains(e.getX(), e.getY())) {
                    mapInstance.getUiManager().NavOptions();
                    return true;
                }
                return false;
            }
        };

        // The width is cast to int here, so for example 14 × 2.05 = 28.7 becomes 28, while the
        // front line keeps its float width.
        LineStyle lineTrackBackground = LineStyle.builder()
                .fixed(true)
                .strokeWidth((int) (Width * density))
                .color(Color.fade(mapInstance.getContext().getResources().getColor(R.color.colorAccentDarker), transparency))
                .randomOffset(false)
                .cap(Paint.Cap.ROUND)
                .build();

        pathLayesBack = new PathLayer(mapInstance.getMapView().map(), lineTrackBackground);

        // If the chevron asset fails to load, textureItem stays null and the style is still built
        // with the stipple colour and width.
        TextureItem textureItem = null;
        try {
            textureItem = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        } catch (Exception ignored) {
        }
        // Stipple length and stroke width both follow the arrow size: with arrow size 1 and
        // density 2, the stipple is 76 and the stroke 4.
        LineStyle lineTrackArrow = LineStyle.builder()
                .fixed(true)
                .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                .stipple((int) (arrowSize * 38 * density))
                .strokeWidth(2 * (float) arrowSize * density)
                .texture(textureItem)
                .randomOffset(false)
                .build();

        pathLayerArrows = new PathLayer(mapInstance.getMapView().map(), lineTrackArrow);

        // lastPoint stays null until the first point is handled, and that marks where distance
        // accumulation starts.
        trackTotalDistance = 0;
        GeoPoint lastPoint = null;
        List<GeoPoint> listTrackPoints = new ArrayList<>();
        // Every segment of every track is put into one list in file order, so the gap between the
        // end of one segment and the start of the next is drawn as a straight join and counted in
        // the distance.
        for (Track track : gpx.getTracks()) {
            for (TrackSegment trkseg : track.getTrackSegments()) {
                for (TrackPoint trkpt : trkseg.getTrackPoints()) {
                    listTrackPoints.add(new GeoPoint(trkpt.getLatitude(), trkpt.getLongitude()));
                }
            }
        }

        // The existing list is cleared rather than replaced, so a list returned earlier by
        // getPointsDistancesFromStart stays the live one.
        if (trackPointsDistancesFromStart != null) {
            trackPointsDistancesFromStart.clear();
        }

        // The flattened list is replaced by the result of
        // GpxCalculations.pointsProcessedAtDistance with a spacing value of 5.
        int metersBetweenPoints = 5;
        listTrackPoints = GpxCalculations.pointsProcessedAtDistance(listTrackPoints, metersBetweenPoints);


        // When a current location exists and its reported speed is below 3, it becomes the first
        // point, so the line, the distances and the bounds all start at the user's position.
        if (mapInstance.location != null && mapInstance.location.getSpeed() < 3)
            listTrackPoints.add(0, new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));

        // A value of 0 also means "not yet set", so whenever a running minimum or maximum equals 0
        // it is overwritten by the next point's coordinate without comparison.
        double Left = 0;
        double Right = 0;
        double Top = 0;
        double Bottom = 0;

        for (GeoPoint point : listTrackPoints) {
            if (Left == 0) {
                Left = point.getLongitude();
            } else {
                if (point.getLongitude() < Left) {
                    Left = point.getLongitude();
                }
            }
            if (Right == 0) {
                Right = point.getLongitude();
            } else {
                if (point.getLongitude() > Right) {
                    Right = point.getLongitude();
                }
            }

            if (Top == 0) {
                Top = point.getLatitude();
            } else {
                if (point.getLatitude() > Top) {
                    Top = point.getLatitude();
                }
            }
            if (Bottom == 0) {
                Bottom = point.getLatitude();
            } else {
                if (point.getLatitude() < Bottom) {
                    Bottom = point.getLatitude();
                }
            }

            // Altitudes are passed as 0, so only horizontal distance counts. Both branches append
            // the same running total, which keeps one entry per point.
            if (lastPoint != null) {
                double d = GpxUtils.Distance(lastPoint.getLatitude(), lastPoint.getLongitude(), 0, point.getLatitude(), point.getLongitude(), 0);
                trackTotalDistance = trackTotalDistance + d;

                if (trackTotalDistance == 0) {
                    trackPointsDistancesFromStart.add(trackTotalDistance);
                } else {
                    trackPointsDistancesFromStart.add(trackTotalDistance);
                }

            } else {
                // On the first point the total is still 0 from the reset above, so 0 is appended.
                // Example: three points 5 and 4 apart give [0, 5, 9] and a total of 9.
                if (trackPointsDistancesFromStart == null) {
                    trackPointsDistancesFromStart = new ArrayList<>();
                }

                if (trackTotalDistance == 0) {
                    trackPointsDistancesFromStart.add((double) 0);
                } else {
                    trackPointsDistancesFromStart.add(trackTotalDistance);
                }
            }
            lastPoint = point;

        }

        // The same list object is handed to all three layers.
        pathLayesBack.addPoints(listTrackPoints);
        pathLayerFront.addPoints(listTrackPoints);
        pathLayerArrows.addPoints(listTrackPoints);

        // Corners are passed as (minimum latitude, minimum longitude, maximum latitude, maximum
        // longitude).
        boundingBox = new BoundingBox(Bottom, Left, Top, Right);

        mapInstance.getSourceManager().addLayer(pathLayesBack);
        mapInstance.getSourceManager().addLayer(pathLayerFront);
        mapInstance.getSourceManager().addLayer(pathLayerArrows);

        // Both parallel lists are emptied, or created on the first load, before any waypoint is
        // added, so their indexes stay matched.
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
        // Waypoints are snapped only after the arrow layer has its points, because addWaypoint
        // searches getTrackPoints. moveLayerToTop is called once after the loop.
        if (gpx.getWayPoints() != null && !gpx.getWayPoints().isEmpty()) {

            for (WayPoint waypoint : gpx.getWayPoints()) {
                addWaypoint(waypoint);
            }
            mapInstance.getSourceManager().moveLayerToTop(pointPin);

        }
        // Handler messages run in the order posted, so the camera animation starts before the
        // indicator is hidden.
        if (animateAndPause) {
            mainThreadHandler.post(() -> mapInstance.getMapAnimator().animateToBoundingBoxAndPause(boundingBox, true, false));
        }
        mainThreadHandler.post(() -> mapInstance.getUiManager().hideCalculatingRoute());
    }

    /**
     * Finds the nearest track point with a linear scan, stopping early once a point is closer than
     * 0.1. It records that point and the waypoint at the same index of the parallel lists, then
     * adds a marker at the waypoint's own coordinates, not at the snapped point.
     */
    private void addWaypoint(WayPoint waypoint) {
        if (destroyed || waypoint == null || getTrackPoints().isEmpty()) {
            return;
        }

        // The large starting value makes the first point's distance the initial best; geoPoint
        // stays null only if no point is nearer than it.
        double dist, lastDist = 999999999;
        GeoPoint geoPoint = null;

        for (GeoPoint pointOnTrack : getTrackPoints()) {
            dist = GpxUtils.Distance(pointOnTrack.getLatitude(), pointOnTrack.getLongitude(), 0
                    , waypoint.getLatitude(), waypoint.getLongitude(), 0);
            if (dist < lastDist) {
                lastDist = dist;
                geoPoint = pointOnTrack;
                if (dist < 0.1) {
                    break;
                }
            }
            if (getTrackPoints().isEmpty()) {
                break;
            }
        }
        waypointToTrackPoint.add(geoPoint);
        waypointIndexed.add(waypoint);
        // The icon is chosen from the waypoint's name. It is scaled by the size preference times
        // DPIDiff: a 48×48 icon with size 1.5 and DPIDiff 1 becomes 72×72.
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(RouteCalculator.getDrawableInstruction(mapInstance.getContext(), waypoint.getName()));

        float sizeW = bitmap.getWidth();
        float sizeH = bitmap.getHeight();
        bitmap.scaleTo((int) (sizeW * mapInstance.getPreferencesManagerMap().getRoutingWaypointSize() * MapInstance.DPIDiff), (int) (sizeH * mapInstance.getPreferencesManagerMap().getRoutingWaypointSize() * MapInstance.DPIDiff));
        // Markers added here use their own centred symbol instead of the layer's default flag.
        MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
        MarkerItem markerItem = new MarkerItem(waypoint.getName(), waypoint.getDesc(), new GeoPoint(waypoint.getLatitude(), waypoint.getLongitude()));
        markerItem.setMarker(symbol);

        // Calling the getter creates the pin layer on the first waypoint; update is called after
        // every added item.
        getWaypointItemizedMarkers().addItem(markerItem);
        getWaypointItemizedMarkers().update();
    }
    /**
     * Creates the pin layer on first use, with a green-flag default symbol anchored at its
     * upper-right corner, and adds it to the source manager. It starts disabled until
     * setOnWaypointsZoomVisible turns it on.
     */
    public ItemizedLayer getWaypointItemizedMarkers() {
        if (pointPin == null) { //DrawableResource to Drawable, Drawable.getBitmap, Bitmap to AndroidBitmap
            AndroidBitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag)));
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.UPPER_RIGHT_CORNER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, null);
            pointPin.setEnabled(false);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Each layer is removed in its own try block, so a failure on one still lets the rest be
     * removed, and a field is nulled only after its removal returns. Distances, waypoint lists,
     * bounds and the destroyed flag are left as they are, and this method runs even after
     * onDestroy.
     */
    public void clearMapElements() {
        try {
            if (pathLayesBack != null) {
                mapInstance.getSourceManager().removeLayer(pathLayesBack);
                pathLayesBack = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (pathLayerFront != null) {
                mapInstance.getSourceManager().removeLayer(pathLayerFront);
                pathLayerFront = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (pathLayerArrows != null) {
                mapInstance.getSourceManager().removeLayer(pathLayerArrows);
                pathLayerArrows = null;
            }
        } catch (Exception ignored) {
        }
        // Items are removed first; if that throws, the layer itself is still removed.
        try {
            if (pointPin != null) {
                try {
                    pointPin.removeAllItems();
                } catch (Exception ignored) {
                }
                mapInstance.getSourceManager().removeLayer(pointPin);
                pointPin = null;
            }
        } catch (Exception ignored) {
        }
        try {
            mapInstance.getMapView().map().updateMap();
        } catch (Exception ignored) {
        }
    }

    /**
     * Works directly on the map's layer list: each non-empty layer is removed if present and
     * appended, in the order back, front, arrows, pins, so they end up last in that order. Empty
     * or null layers are skipped.
     */
    public void moveToTop() {
        if (destroyed) {
            return;
        }
        if (pathLayesBack != null) {
            if (pathLayesBack.getPoints() != null && !pathLayesBack.getPoints().isEmpty()) {
                if (mapInstance.getMapView().map().layers().contains(pathLayesBack)) {
                    mapInstance.getMapView().map().layers().remove(pathLayesBack);
                }
                mapInstance.getMapView().map().layers().add(pathLayesBack);
            }
        }
        if (pathLayerFront != null) {
            if (pathLayerFront.getPoints() != null && !pathLayerFront.getPoints().isEmpty()) {
                if (mapInstance.getMapView().map().layers().contains(pathLayerFront)) {
                    mapInstance.getMapView().map().layers().remove(pathLayerFront);
                }
                mapInstance.getMapView().map().layers().add(pathLayerFront);

            }
        }
        if (pathLayerArrows != null) {
            if (pathLayerArrows.getPoints() != null && !pathLayerArrows.getPoints().isEmpty()) {
                if (mapInstance.getMapView().map().layers().contains(pathLayerArrows)) {
                    mapInstance.getMapView().map().layers().remove(pathLayerArrows);
                }
                mapInstance.getMapView().map().layers().add(pathLayerArrows);

            }
        }

        if (pointPin != null) {
            if (pointPin.getItemList() != null && !pointPin.getItemList().isEmpty()) {
                if (mapInstance.getMapView().map().layers().contains(pointPin)) {
                    mapInstance.getMapView().map().layers().remove(pointPin);
                }
                mapInstance.getMapView().map().layers().add(pointPin);

            }
        }
    }


    /**
     * When the show-waypoints preference is off, the layer stays disabled whatever is passed; with
     * no pin layer yet, nothing happens.
     */
    public void setOnWaypointsZoomVisible(boolean on) {
        if (destroyed || pointPin == null) {
            return;
        }
        if (mapInstance.getPreferencesManagerMap().getShowCalcWaypoint()) {
            pointPin.setEnabled(on);
        } else {
            pointPin.setEnabled(false);
        }
        mapInstance.getMapView().map().updateMap();
    }

    public void setOnArrowsZoomVisible(boolean on) {
        if (destroyed) {
            return;
        }
        if (pathLayerArrows != null) {
            pathLayerArrows.setEnabled(on);
            mapInstance.getMapView().map().updateMap();
        }
    }


    /**
     * Rebuilds the background and front layers with the current width and transparency
     * preferences, reusing the old layers' points. The arrow and pin layers are then moved to the
     * top so they stay above the new lines.
     */
    public void setTrackLineWidth() {
        if (destroyed || pathLayesBack == null || getTrackPoints().isEmpty()) {
            return;
        }
        mapInstance.getSourceManager().removeLayer(pathLayesBack);
        mapInstance.getSourceManager().removeLayer(pathLayerFront);

        double Width = mapInstance.getPreferencesManagerMap().getRoutingSize();
        double FWidth = Width / 1.25;
        if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
            Width = Width * 1.4;
            FWidth = FWidth * 1.4;
        }

        LineStyle lineTrackBackground = LineStyle.builder()
                .fixed(true)
                .strokeWidth((int) (Width * density))
                .color(Color.fade(mapInstance.getContext().getResources().getColor(R.color.colorAccentDarker), mapInstance.getPreferencesManagerMap().getRoutingTransparency()))
                .randomOffset(false)
                .cap(Paint.Cap.ROUND)
                .build();
        PathLayer newPathLayesBack = new PathLayer(mapInstance.getMapView().map(), lineTrackBackground);

        LineStyle lineTrackArrows = LineStyle.builder()
                .fixed(true)
                .strokeWidth((float) (FWidth * density))
                .color(Color.fade(mapInstance.getContext().getResources().getColor(R.color.accent_blue), mapInstance.getPreferencesManagerMap().getRoutingTransparency()))
                .randomOffset(false)
                .cap(Paint.Cap.ROUND)
                .build();
        PathLayer newPathLayerFront = new PathLayer(mapInstance.getMapView().map(), lineTrackArrows) {
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                if (g instanceof Gesture.Tap && contains(e.getX(), e.getY())) {
                    mapInstance.getUiManager().NavOptions();
                    return true;
                }
                return false;
            }
        };

        // The points are read from the old layers before the fields are reassigned below;
        // reversing these steps would copy from the new, empty layers.
        newPathLayesBack.addPoints(pathLayesBack.getPoints());
        newPathLayerFront.addPoints(pathLayerFront.getPoints());

        pathLayesBack = newPathLayesBack;
        pathLayerFront = newPathLayerFront;


        mapInstance.getSourceManager().addLayer(pathLayesBack);
        mapInstance.getSourceManager().addLayer(pathLayerFront);
        mapInstance.getSourceManager().moveLayerToTop(pathLayerArrows);
        if (pointPin != null) {
            mapInstance.getSourceManager().moveLayerToTop(pointPin);
        }
    }

    /**
     * Rebuilds only the arrow layer with the current arrow size, using the tablet factor 1.3 as
     * loadTrack does. The new layer is added last, and the pin layer is not moved here.
     */
    public void setTrackArrowSize() {
        if (destroyed || pathLayerArrows == null || getTrackPoints().isEmpty()) {
            return;
        }
        mapInstance.getSourceManager().removeLayer(pathLayerArrows);

        double frontLineWidth = mapInstance.getPreferencesManagerMap().getRoutingArrowsSize();
        if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
            frontLineWidth = frontLineWidth * 1.3;
        }
        TextureItem textureItem = null;
        try {
            textureItem = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        } catch (Exception ignored) {
        }
        LineStyle lineTrackArrow = LineStyle.builder()
                .fixed(true)
                .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                .stipple((int) (frontLineWidth * 38 * density))
                .strokeWidth(2 * (float) frontLineWidth * density)
                .texture(textureItem)
                .randomOffset(false)
                .build();
        PathLayer newPathLayerArrows = new PathLayer(mapInstance.getMapView().map(), lineTrackArrow);

        newPathLayerArrows.addPoints(pathLayerArrows.getPoints());

        pathLayerArrows = newPathLayerArrows;
        mapInstance.getSourceManager().addLayer(pathLayerArrows);
    }

    /**
     * Recreates every marker from waypointIndexed with the current size preference. The snapped
     * points in waypointToTrackPoint are left alone because positions do not change. The getter
     * creates the pin layer even when there are no waypoints.
     */
    public void setWaypointSize() {
        if (destroyed) {
            return;
        }
        getWaypointItemizedMarkers().removeAllItems();
        getWaypointItemizedMarkers().update();

        if (waypointIndexed != null && !waypointIndexed.isEmpty()) {
            for (WayPoint waypoint : waypointIndexed) {
                Bitmap bitmap = AndroidGraphics.drawableToBitmap(RouteCalculator.getDrawableInstruction(mapInstance.getContext(), waypoint.getName()));

                float sizeW = bitmap.getWidth();
                float sizeH = bitmap.getHeight();
                bitmap.scaleTo((int) (sizeW * mapInstance.getPreferencesManagerMap().getRoutingWaypointSize() * MapInstance.DPIDiff), (int) (sizeH * mapInstance.getPreferencesManagerMap().getRoutingWaypointSize() * MapInstance.DPIDiff));
                MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
                MarkerItem markerItem = new MarkerItem(waypoint.getName(), waypoint.getDesc(), new GeoPoint(waypoint.getLatitude(), waypoint.getLongitude()));
                markerItem.setMarker(symbol);

                getWaypointItemizedMarkers().addItem(markerItem);
                getWaypointItemizedMarkers().update();
            }
            mapInstance.getMapView().map().updateMap();
        }
        if (pointPin != null && pointPin.size() > 0) {
            mapInstance.getSourceManager().moveLayerToTop(pointPin);
        }
    }

    /**
     * Running it again does nothing. The flag is set first so guarded methods stop at once, and
     * lists are cleared before being dropped, so callers still holding them see them empty. After
     * this, getPointsDistancesFromStart returns null while the other list getters return new empty
     * lists.
     */
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        try {
            clearMapElements();
        } catch (Exception ignored) {
        }
        try {
            if (trackPointsDistancesFromStart != null) {
                trackPointsDistancesFromStart.clear();
            }
        } catch (Exception ignored) {
        }
        trackPointsDistancesFromStart = null;
        try {
            if (waypointToTrackPoint != null) {
                waypointToTrackPoint.clear();
            }
        } catch (Exception ignored) {
        }
        waypointToTrackPoint = null;
        try {
            if (waypointIndexed != null) {
                waypointIndexed.clear();
            }
        } catch (Exception ignored) {

        }
        waypointIndexed = null;
        boundingBox = null;
        trackTotalDistance = 0;
    }
}
