package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.map.marker.MarkerClusterer;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.UnitUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;

public class GpxMapLayerManager {


    /**
     * Pin spacing choices, picked by clamped distancePinsIntervalIdx. A pin's label is the chosen
     * entry times the pin's 1-based index, followed by the distance unit.
     */
    public static final int[] DISTANCE_PIN_INTERVALS = {25, 50, 100, 250, 500};

    private final Context context;
    private final org.oscim.map.Map vtmMap;
    private final float dpiScaled;

    private final Map<String, Layer> waypointMarkerLayerByFile = new HashMap<>();
    private final Map<String, WaypointClusterState> waypointClustersByFile = new HashMap<>();
    private GpxWaypointTapListener gpxWaypointTapListener;

    private MarkerSymbol routePointGreenSymbol;
    private MarkerSymbol routePointBlueSymbol;
    private MarkerSymbol routePointGreySymbol;

    private final Map<String, DistancePinState> distancePinsByFile = new HashMap<>();
    private int distancePinsIntervalIdx;
    private final HashMap<String, MarkerSymbol> distancePinSymbols;
    private MarkerSymbol distancePinSymbol;

    private final Map<String, WaypointLabelSet> waypointLabelsByFile = new LinkedHashMap<>();
    private boolean showWaypointLabels = false;

    private boolean showRoutePoints = true;

    private boolean suppressMapUpdate = false;

    private volatile boolean waypointLabelsHiddenByZoom;


    /**
     * Result of one dash build. It holds either ready-made layers, one outline/dash pair per run,
     * or loose drawables for a shared layer. Which one depends on collectShared.
     */
    private static final class DashBuild {
        final List<org.oscim.layers.Layer> layers = new ArrayList<>();
        final List<LineDrawable> outlines = new ArrayList<>();
        final List<LineDrawable> dashes = new ArrayList<>();
    }

    /**
     * Null surface data, or a null or empty track, yields an empty DashBuild. In shared mode no
     * layers are created and only the drawable lists are filled.
     */
    private DashBuild buildDashOverlayLayers(List<GeoPoint> full,
                                             List<SurfaceSegment> surf,
                                             float width,
                                             int hueSeed,
                                             boolean wantOutline,
                                             boolean collectShared) {
        DashBuild out = new DashBuild();
        List<org.oscim.layers.Layer> layers = out.layers;
        if (surf == null || full == null || full.isEmpty()) return out;

        Style outlineStyle = wantOutline ? buildDashOutlineStyle(width) : null;

        int n = full.size();
        // Cumulative haversine distance in metres up to each point, with cum[0] = 0. For example,
        // three points 100 m apart give {0, 100, 200}.
        double[] cum = new double[n];
        for (int k = 1; k < n; k++) {
            GeoPoint a = full.get(k - 1);
            GeoPoint b = full.get(k);
            cum[k] = cum[k - 1] + SurfaceRules.haversineM(a.getLatitude(), a.getLongitude(),
                    b.getLatitude(), b.getLongitude());
        }
        // One outline/dash layer pair per unpaved run, unless drawables are collected for sharing.
        for (SurfaceRules.Run run : SurfaceRules.unpavedRuns(surf, cum)) {
            VectorLayer outlines = (!collectShared && outlineStyle != null) ? new DmdVectorLayer(vtmMap) : null;
            VectorLayer dashes = collectShared ? null : new DmdVectorLayer(vtmMap);
            boolean any = false;
            for (int s = run.firstSeg; s <= run.lastSeg; s++) {
                SurfaceSegment seg = surf.get(s);
                // Segment indices are clamped to the track. A segment that collapses to a single
                // point is skipped.
                int start = Math.max(0, seg.startIdx);
                int end = Math.min(full.size() - 1, seg.endIdx);
                if (start >= end) continue;
                List<GeoPoint> sub = new ArrayList<>(end - start + 1);
                for (int k = start; k <= end; k++) sub.add(full.get(k));
                if (sub.size() < 2) continue;
                Style dashStyle = buildColoredDashStyle(width, surfaceQualityColor(seg), hueSeed,
                        wantOutline);
                if (collectShared) {
                    if (outlineStyle != null) out.outlines.add(new LineDrawable(sub, outlineStyle));
                    out.dashes.add(new LineDrawable(sub, dashStyle));
                } else {
                    if (outlines != null) outlines.add(new LineDrawable(sub, outlineStyle));
                    dashes.add(new LineDrawable(sub, dashStyle));
                    any = true;
                }
            }
            // any is only set in per-run mode, so shared mode never adds layers here. Runs that
            // produced no line add no empty layers.
            if (any) {
                // Outline layer added first so it draws below the dashes.
                if (outlines != null) layers.add(outlines);
                layers.add(dashes);
            }
        }

        Log.d("GpxMapLayers", "Built " + layers.size() + " unpaved dash overlay layers, "
                + out.dashes.size() + " shared dash drawables");
        return out;
    }

    /**
     * Square bitmap 32 dp wide. It has a translucent outer disc at full radius, a solid centre
     * disc at a quarter of the size, and a white ring around that centre.
     */
    private MarkerSymbol createRoutePointSymbol(int centerColor, int outerColor) {
        int size = (int)(dpiScaled * 32);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        paint.setColor(outerColor);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setColor(centerColor);
        canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dpiScaled);
        canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint);

        AndroidBitmap androidBitmap = new AndroidBitmap(bitmap);
        return new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * Symbols are built lazily and cached. A disabled point shows grey even if it was user-added.
     */
    private MarkerSymbol getRoutePointSymbol(GpxPoint point) {
        if (!point.isEnabled()) {
            if (routePointGreySymbol == null) {
                routePointGreySymbol = createRoutePointSymbol(0xFF888888, 0x40888888);
            }
            return routePointGreySymbol;
        } else if (point.isUserAdded()) {
            if (routePointBlueSymbol == null) {
                routePointBlueSymbol = createRoutePointSymbol(0xFF00B4FF, 0x4000B4FF);
            }
            return routePointBlueSymbol;
        } else {
            if (routePointGreenSymbol == null) {
                routePointGreenSymbol = createRoutePointSymbol(0xFF4CAF50, 0x404CAF50);
            }
            return routePointGreenSymbol;
        }
    }

    /**
     * True only for a non-null route with a point list of more than 500 entries.
     */
    public static boolean isOversizedRoute(GpxRoute route) {
        return route != null && route.getPoints() != null
                && route.getPoints().size() > 500;
    }

    private void addRoutePointMarkers(GpxRoute route, List<Layer> layers) {
        if (!showRoutePoints) return;
        if (routePointGreenSymbol == null) {
            routePointGreenSymbol = createRoutePointSymbol(0xFF4CAF50, 0x404CAF50);
        }
        ItemizedLayer markerLayer =
                new AtlasItemizedLayer(vtmMap, routePointGreenSymbol);

        List<GpxPoint> pts = route.getPoints();
        int total = pts.size();

        // Above the budget, start/end, user-added and disabled points are always kept
        // and the remaining points are thinned to every N-th one.
        boolean capped = total > 600;
        int keepEveryN = 1;
        if (capped) {
            int mandatory = 0;
            for (int i = 0; i < total; i++) {
                GpxPoint p = pts.get(i);
                if (i == 0 || i == total - 1 || p.isUserAdded() || !p.isEnabled()) mandatory++;
            }
            // Kept at least 1 so the division below never divides by zero when mandatory points
            // alone reach 600.
            int budgetForNonMandatory = Math.max(1, 600 - mandatory);
            int eligible = total - mandatory;
            // Ceiling division. For example, 1500 points with 3 mandatory give eligible 1497 and
            // budget 597, so N = 3. That keeps 499 eligible points, 502 markers in all.
            keepEveryN = (eligible + budgetForNonMandatory - 1) / budgetForNonMandatory;
            if (keepEveryN < 1) keepEveryN = 1;
        }
        // Only a presize hint. The list can still grow past 601 when mandatory points exceed the
        // budget.
        int capacity = capped ? Math.min(total, 600 + 1) : total;
        List<MarkerInterface> markers = new ArrayList<>(capacity);
        int eligibleIdx = 0;

        for (int i = 0; i < total; i++) {
            GpxPoint point = pts.get(i);

            boolean isStartEnd = (i == 0 || i == total - 1);
            boolean isSpecial = point.isUserAdded() || !point.isEnabled();
            boolean mandatory = isStartEnd || isSpecial;

            if (capped && !mandatory) {
                // eligibleIdx counts non-mandatory points only, so the first eligible point is
                // always kept.
                if (eligibleIdx++ % keepEveryN != 0) continue;
            }

            MarkerSymbol symbol = getRoutePointSymbol(point);
            // The fallback title uses a 1-based position.
            String title = point.getName() != null ? point.getName() : "Point " + (i + 1);

            MarkerItem markerItem = new MarkerItem(title, "",
                    new GeoPoint(point.getLat(), point.getLon()));
            markerItem.setMarker(symbol);
            markers.add(markerItem);
        }

        markerLayer.addItems(markers);
        if (capped) {
            Log.d("GpxMapLayers", "Route points decimated " + total + " → " + markers.size()
                    + " markers (budget 600)");
        }

        markerLayer.update();
        vtmMap.layers().add(markerLayer);
        layers.add(markerLayer);
    }

    private MarkerSymbol getDistancePinSymbol() {
        if (distancePinSymbol == null) {
            distancePinSymbol = createRoutePointSymbol(0xFFFFB300, 0x40FFB300);
        }
        return distancePinSymbol;
    }

    /**
     * One symbol is cached per label text. Pins with the same label on different tracks or routes
     * share a bitmap.
     */
    private MarkerSymbol getDistancePinSymbol(String label) {
        MarkerSymbol cached = distancePinSymbols.get(label);
        if (cached != null) return cached;
        Bitmap bmp = createDistancePinBitmap(label);
        MarkerSymbol sym = new MarkerSymbol(new AndroidBitmap(bmp), MarkerSymbol.HotspotPlace.CENTER);
        distancePinSymbols.put(label, sym);
        return sym;
    }

    private String distancePinLabel(int pinIndex) {
        // Example: with entry 50 and pin index 3, the label is "150" plus the unit. The unit falls
        // back to "km" when UnitUtils is not initialized.
        int intervalM = DISTANCE_PIN_INTERVALS[clampIntervalIdx(distancePinsIntervalIdx)] * pinIndex;
        String unit = UnitUtils.isInitialized() ? UnitUtils.getInstance().getDistanceUnit() : "km";
        return intervalM + " " + unit;
    }

    /**
     * Pill-shaped label. The width is text width plus 2 × padding plus 2 × stroke, at least 1 px.
     * At density 2 the padding is 18/8 px and the stroke is 3 px.
     */
    private Bitmap createDistancePinBitmap(String text) {

        float density = dpiScaled;
        final float textSp = 14f;
        final int fillColor = 0xFFFFB300;
        final int textColor = 0xFF1A1A2A;
        final int strokeColor = 0xFFFFFFFF;

        android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSp * density);
        textPaint.setTypeface(FontCache.getBold(context));
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

        float textWidth = textPaint.measureText(text);
        android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;

        int paddingH = Math.round(9 * density);
        int paddingV = Math.round(4 * density);
        int strokeW = Math.max(1, Math.round(1.5f * density));
        int w = Math.max(1, Math.round(textWidth) + paddingH * 2 + strokeW * 2);
        int h = Math.max(1, Math.round(textHeight) + paddingV * 2 + strokeW * 2);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Paint bgPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        float radius = h / 2f;
        bgPaint.setStyle(android.graphics.Paint.Style.FILL);

        // The white full-size round rect is drawn first. The fill inset by strokeW then leaves
        // only a white border of that width.
        bgPaint.setColor(strokeColor);
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, bgPaint);

        bgPaint.setColor(fillColor);
        canvas.drawRoundRect(new RectF(strokeW, strokeW, w - strokeW, h - strokeW),
                radius - strokeW, radius - strokeW, bgPaint);

        // ascent is negative, so this baseline puts the text top just inside the stroke and
        // vertical padding.
        canvas.drawText(text, w / 2f, strokeW + paddingV - fm.ascent, textPaint);

        return bitmap;
    }

    private void addDistancePinMarkers(GpxFile file, List<Layer> layers) {
        double intervalM = distancePinIntervalMeters();
        // A non-positive interval turns distance pins off for this file.
        if (intervalM <= 0) return;

        ItemizedLayer pinLayer = new AtlasItemizedLayer(vtmMap, getDistancePinSymbol());
        List<MarkerItem> pinMarkers = new ArrayList<>();

        if (file.getTracks() != null) {
            for (GpxTrack track : file.getTracks()) {
                if (!track.isVisible()) continue;
                List<List<GpxPoint>> segments = track.getSegments();
                if (segments == null) continue;
                for (List<GpxPoint> segment : segments) {
                    if (segment == null || segment.size() < 2) continue;
                    List<GpxPoint> pts = segment;
                    // A reversed track is measured on a reversed copy, so pins count from the
                    // displayed start. The segment list itself is left in its order.
                    if (track.isReversed()) {
                        pts = new ArrayList<>(segment);
                        Collections.reverse(pts);
                    }
                    addDistancePinsAlong(pts, pinMarkers, intervalM);
                }
            }
        }

        if (file.getRoutes() != null) {
            for (GpxRoute route : file.getRoutes()) {
                if (!route.isVisible()) continue;

                // A calculated route, when present, is measured instead of the raw route points.
                List<GpxPoint> pts = route.hasCalculatedRoute()
                        ? route.getCalculatedPoints() : route.getPoints();
                if (pts == null || pts.size() < 2) continue;

                addDistancePinsAlong(pts, pinMarkers, intervalM);
            }
        }

        // With no pins, the layer is neither registered nor added to the map.
        if (pinMarkers.isEmpty()) return;

        DistancePinState state = new DistancePinState(pinLayer, pinMarkers,
                Math.max(1, Math.round(dpiScaled * 4f)));
        // The state is registered before the bucket is applied, so later zoom changes find it.
        distancePinsByFile.put(file.getId(), state);
        applyDistancePinBucket(state, currentZoomBucket());

        pinLayer.update();
        vtmMap.layers().add(pinLayer);
        layers.add(pinLayer);
    }

    /**
     * Each call restarts at distance 0 and pin index 1, so every segment and route is numbered on
     * its own.
     */
    private void addDistancePinsAlong(List<GpxPoint> points, List<MarkerItem> out, double intervalM) {
        double nextAtM = intervalM;
        double accumulated = 0.0;
        int pinIndex = 0;

        for (int i = 0; i < points.size() - 1; i++) {
            GpxPoint a = points.get(i);
            GpxPoint b = points.get(i + 1);
            double segLen = haversineM(a.getLat(), a.getLon(), b.getLat(), b.getLon());
            // Zero-length steps are skipped to avoid dividing by zero below.
            if (segLen <= 0) continue;

            // One step can hold several pins. For example, with a 100 m interval and a 250 m first
            // step, pins fall at t = 0.4 and 0.8, and the next target becomes 300 m.
            while (accumulated + segLen >= nextAtM) {

                double t = (nextAtM - accumulated) / segLen;
                // The clamp keeps rounding from placing a pin outside the step. Position is
                // interpolated linearly in latitude/longitude.
                if (t < 0) t = 0;
                if (t > 1) t = 1;
                double lat = a.getLat() + (b.getLat() - a.getLat()) * t;
                double lon = a.getLon() + (b.getLon() - a.getLon()) * t;
                pinIndex++;
                String label = distancePinLabel(pinIndex);

                MarkerItem pin = new MarkerItem(pinIndex, label, "", new GeoPoint(lat, lon));
                pin.setMarker(getDistancePinSymbol(label));
                out.add(pin);
                nextAtM += intervalM;
            }
            accumulated += segLen;
        }
    }

    /**
     * Cluster markers carry a WaypointCluster as uid and waypoint markers carry their Integer
     * index. Anything else yields null.
     */
    private static Object markerUid(MarkerInterface item) {
        if (item instanceof MarkerItem) {
            return ((MarkerItem) item).getUid();
        }
        return null;
    }

    private void addWaypointLayers(GpxFile file, List<Layer> layers) {
        // Re-evaluated first so waypointLabelsHiddenByZoom is current before wantLabels is
        // computed below.
        if (showWaypointLabels && vtmMap != null) {
            MapPosition mp = new MapPosition();
            vtmMap.getMapPosition(mp);
            evaluateWaypointLabelZoom(mp);
        }

        int fallbackDrawable = R.drawable.gpx_pin_other;
        MarkerSymbol fallbackSymbol = getSymbolForDrawable(fallbackDrawable);
        org.oscim.map.Map map = vtmMap;
        ItemizedLayer waypointLayer = new AtlasItemizedLayer(map, new ArrayList<MarkerInterface>(), fallbackSymbol, new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                Object uid = markerUid(item);
                if (uid instanceof WaypointCluster) {
                    // A tap on a cluster zooms in and is consumed without notifying the waypoint
                    // listener.
                    zoomIntoCluster((WaypointCluster) uid);
                    return true;
                }
                if (gpxWaypointTapListener != null && uid instanceof Integer) {
                    int wIndex = (Integer) uid;
                    // The index is checked against the file's current waypoint list before it is
                    // reported.
                    if (wIndex >= 0 && wIndex < file.getWaypoints().size()) {
                        gpxWaypointTapListener.onWaypointTapped(file, wIndex);
                    }
                }
                return true;
            }

            @Override
            public boolean onItemLongPress(int index, MarkerInterface item) {
                return false;
            }
        });
        // The marker uid is the index into the full waypoint list, hidden ones included, so a tap
        // maps back to the right waypoint.
        List<MarkerInterface> waypoints = new ArrayList<>(file.getWaypoints().size());
        boolean wantLabels = showWaypointLabels && !waypointLabelsHiddenByZoom;
        List<MarkerItem> labelItems = wantLabels ? new ArrayList<>() : null;
        List<MarkerSymbol> labelSymbols = wantLabels ? new ArrayList<>() : null;
        List<Integer> labelSymbolIds = wantLabels ? new ArrayList<>() : null;
        List<String> labelTexts = wantLabels ? new ArrayList<>() : null;
        List<Boolean> labelPriorities = wantLabels ? new ArrayList<>() : null;

        List<GpxWaypoint> gwpts = file.getWaypoints();
        for (int i = 0; i < gwpts.size(); i++) {
            GpxWaypoint wpt = gwpts.get(i);
            if (!wpt.isVisible()) continue;
            int drawable = GpxSymbolUtils.getDrawableForSym(wpt.getSym());
            // The label is trimmed. A blank or missing name still gets a marker but no label.
            String label = wpt.getName() != null ? wpt.getName().trim() : "";
            String title = wpt.getName() != null ? wpt.getName() : "";
            String desc = wpt.getDesc() != null ? wpt.getDesc() : "";
            MarkerItem markerItem = new MarkerItem(i, title, desc, new GeoPoint(wpt.getLat(), wpt.getLon()));
            MarkerSymbol markerSymbol = getSymbolForDrawable(drawable);
            markerItem.setMarker(markerSymbol);
            if (wantLabels && !label.isEmpty()) {
                labelItems.add(markerItem);
                labelSymbols.add(markerSymbol);
                labelSymbolIds.add(drawable);
                labelTexts.add(label);
                labelPriorities.add(wpt.isPriority());
            }
            waypoints.add(markerItem);
        }

        // Old cluster state is dropped first. 100 or more waypoints are clustered per zoom bucket,
        // while fewer are added as plain items.
        waypointClustersByFile.remove(file.getId());
        if (waypoints.size() >= 100) {

            WaypointClusterState state = new WaypointClusterState(file.getId(), waypointLayer, waypoints);
            waypointClustersByFile.put(file.getId(), state);
            applyWaypointBucket(state, currentZoomBucket());
        } else {

            waypointLayer.addItems(waypoints);
        }
        waypointLayer.update();
        vtmMap.layers().add(waypointLayer);
        layers.add(waypointLayer);
        waypointMarkerLayerByFile.put(file.getId(), waypointLayer);

        // The previous label set is always dropped. A new one is stored only when labels are
        // wanted and at least one waypoint has a name.
        waypointLabelsByFile.remove(file.getId());
        if (labelItems != null && !labelItems.isEmpty()) {
            waypointLabelsByFile.put(file.getId(),
                    new WaypointLabelSet(file.getId(), waypointLayer, labelItems, labelSymbols,
                            labelSymbolIds, labelTexts, labelPriorities));
        }

        // The map is redrawn only if labels near the view were placed and updates are not
        // suppressed.
        if (vtmMap != null && hasNearViewLabels()
                && placeLabels(labelPassBox()) && !suppressMapUpdate) {
            vtmMap.updateMap(true);
        }
    }


    /**
     * Mercator x/y are computed once per item, in item order, for the clusterer. appliedBucket
     * starts at MIN_VALUE to mean no bucket applied yet, and byBucket caches the marker list built
     * for each bucket.
     */
    private static final class WaypointClusterState {
        final String fileId;
        final ItemizedLayer layer;
        final List<MarkerInterface> items;
        final MarkerClusterer clusterer;

        int appliedBucket = Integer.MIN_VALUE;
        final HashMap<Integer, List<MarkerInterface>> byBucket = new HashMap<>();

        WaypointClusterState(String fileId, ItemizedLayer layer, List<MarkerInterface> items) {
            this.fileId = fileId;
            this.layer = layer;
            this.items = items;
            double[] xs = new double[items.size()];
            double[] ys = new double[items.size()];
            for (int i = 0; i < items.size(); i++) {
                GeoPoint p = items.get(i).getPoint();
                xs[i] = MercatorProjection.longitudeToX(p.getLongitude());
                ys[i] = MercatorProjection.latitudeToY(p.getLatitude());
            }
            this.clusterer = new MarkerClusterer(xs, ys);
        }
    }

    /**
     * Used as the uid of a cluster marker. This lets a tap recognise the cluster and read its
     * count and bounds.
     */
    static final class WaypointCluster {
        final String fileId;
        final int count;
        final double minX;
        final double minY;
        final double maxX;
        final double maxY;

        WaypointCluster(String fileId, int count, double minX, double minY, double maxX, double maxY) {
            this.fileId = fileId;
            this.count = count;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }
    }

}
