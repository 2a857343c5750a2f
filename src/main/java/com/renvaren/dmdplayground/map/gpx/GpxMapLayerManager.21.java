package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingHitTest;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingShape;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingStyle;
import com.renvaren.dmdplayground.hub.groups.HubGroupDrawing;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import java.util.ArrayList;
import java.util.List;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.theme.styles.LineStyle;

public class GpxMapLayerManager {

    // Track colour palette (ARGB).
    private static final int[] TRACK_COLORS = {
            0xFF00B4FF,  // 0 light blue
            0xFFFF5722,  // 1 orange
            0xFF4CAF50,  // 2 green
            0xFFFF9800,  // 3 amber
            0xFF9C27B0,  // 4 purple
            0xFFE91E63,  // 5 pink
            0xFF00BCD4,  // 6 cyan
            0xFFFFEB3B,  // 7 yellow
    };

    private final Context context;
    private final org.oscim.map.Map vtmMap;

    private final float dpiScaled;
    private float lineThickness = 5f;

    private boolean showWaypointLabels = false;
    /**
     * volatile, so a value written on another thread is seen by this one.
     */
    private volatile boolean waypointLabelsHiddenByZoom;

    private final List<Layer> drawingPreviewLayers;
    private final List<Layer> appearancePreviewLayers;

    private AtlasItemizedLayer groupDrawingMarkerLayer;
    private MeasureLineTapListener measureTapListener;
    private LineTapCapture lineTapCapture;

    private final List<Layer> groupDrawingLayers;
    private List<GroupDrawingShape> groupDrawingShapes;
    private final List<String> groupDrawingMarkerIds;
    private GroupDrawingTapListener groupDrawingTapListener;

    /** Rebuilds the group drawing layers: areas, lines and pins. */
    private void rebuildGroupDrawingLayers() {
        // Old layers are removed first, so repeated rebuilds never stack copies. An empty shape
        // list still clears the map.
        removeGroupDrawingLayers();
        if (vtmMap == null || groupDrawingShapes.isEmpty()) return;

        // All areas share one tappable vector layer.
        MarkerSymbol defaultSymbol = null;
        GroupDrawingAreaLayer areaLayer = null;
        for (GroupDrawingShape shape : groupDrawingShapes) {
            if (!shape.isArea()) continue;
            try {
                double[][] ring = shape.ring(48);
                // Row 0 holds latitudes and row 1 longitudes. Fewer than three vertices cannot
                // make a polygon, so the shape is skipped.
                if (ring == null || ring[0].length < 3) continue;
                List<GeoPoint> pts = new ArrayList<>(ring[0].length);
                for (int i = 0; i < ring[0].length; i++) {
                    // If row 1 is shorter than row 0, the exception is caught and only this area
                    // is dropped.
                    pts.add(new GeoPoint(ring[0][i], ring[1][i]));
                }
                // The layer is created lazily, so no empty area layer is added when every area
                // fails or none exist.
                if (areaLayer == null) {
                    areaLayer = new GroupDrawingAreaLayer(vtmMap, this::handleGroupDrawingAreaTap);
                }
                areaLayer.add(new PolygonDrawable(pts,
                        groupDrawingAreaStyle(GroupDrawingStyle.parseColor(shape.drawing.getColor()))));
            } catch (Exception e) {
                // A failing shape is logged and skipped, and the remaining shapes are still drawn.
                Log.w("GpxMapLayers", "Failed to draw group area " + shape.drawing.getId() + ": " + e.getMessage());
            }
        }
        if (areaLayer != null) {
            areaLayer.update();
            vtmMap.layers().add(areaLayer);
            groupDrawingLayers.add(areaLayer);
        }

        // One PathLayer per line.
        for (GroupDrawingShape shape : groupDrawingShapes) {
            if (!shape.isLine()) continue;
            try {
                // If lons is shorter than lats, the exception is caught and only this line is
                // skipped.
                List<GeoPoint> pts = new ArrayList<>(shape.lats.length);
                for (int i = 0; i < shape.lats.length; i++) {
                    pts.add(new GeoPoint(shape.lats[i], shape.lons[i]));
                }
                LineStyle s = new LineStyle.LineBuilder<>()
                        .color(GroupDrawingStyle.parseColor(shape.drawing.getColor()))
                        .strokeWidth(dpiScaled * 4f)
                        .fixed(true)
                        .cap(Paint.Cap.ROUND)
                        .build();
                PathLayer path = new PathLayer(vtmMap, s);
                path.setPoints(pts);
                vtmMap.layers().add(path);
                groupDrawingLayers.add(path);
            } catch (Exception e) {
                Log.w("GpxMapLayers", "Failed to draw group line " + shape.drawing.getId() + ": " + e.getMessage());
            }
        }

        // Pins share one marker layer; groupDrawingMarkerIds maps item index -> drawing id.
        List<MarkerInterface> items = new ArrayList<>();
        // Ids are added in the same order as items and only after the item is added, so the
        // gesture index maps directly to a drawing id. A pin whose build throws adds neither.
        groupDrawingMarkerIds.clear();
        for (GroupDrawingShape shape : groupDrawingShapes) {
            if (!shape.isMarker()) continue;
            try {
                HubGroupDrawing d = shape.drawing;
                Bitmap bmp = buildGroupMarkerBitmap(d.getTitle(),
                        GroupDrawingStyle.parseColor(d.getColor()), d.getIcon());
                MarkerSymbol sym = new MarkerSymbol(new AndroidBitmap(bmp),
                        MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                // The first built pin's symbol becomes the layer default; every item still sets
                // its own marker.
                if (defaultSymbol == null) defaultSymbol = sym;
                // A null title becomes an empty string for the marker item.
                String title = d.getTitle() != null ? d.getTitle() : "";
                MarkerItem item = new MarkerItem(d.getId(), title, "",
                        new GeoPoint(shape.lats[0], shape.lons[0]));
                item.setMarker(sym);
                items.add(item);
                groupDrawingMarkerIds.add(d.getId());
            } catch (Exception e) {
                Log.w("GpxMapLayers", "Failed to draw group pin " + shape.drawing.getId() + ": " + e.getMessage());
            }
        }
        if (!items.isEmpty()) {
            groupDrawingMarkerLayer = new AtlasItemizedLayer(vtmMap, items, defaultSymbol,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                            // The index can point past the id list if the layer outlives a
                            // rebuild; out-of-range taps are ignored.
                            if (groupDrawingTapListener == null || index < 0
                                    || index >= groupDrawingMarkerIds.size()) return false;
                            HubGroupDrawing d = getGroupDrawing(groupDrawingMarkerIds.get(index));
                            return d != null && groupDrawingTapListener.onGroupDrawingTapped(d, true);
                        }
                        @Override public boolean onItemLongPress(int index, MarkerInterface item) {
                            return false;
                        }
                    });
            vtmMap.layers().add(groupDrawingMarkerLayer);
            groupDrawingLayers.add(groupDrawingMarkerLayer);
        }
        // Runs after all group layers are added, so their stacking is settled against the other
        // overlays.
        requestLayerReorder();
        vtmMap.updateMap(true);
        Log.d("GpxMapLayers", "Group drawings: " + groupDrawingShapes.size() + " elements, "
                + groupDrawingLayers.size() + " layers");
    }

    private Style groupDrawingAreaStyle(int color) {
        return Style.builder()
                .fillAlpha(0.3f)
                .fillColor(color)
                .strokeColor(color)
                .strokeWidth(dpiScaled * 1.5f)
                .fixed(true)
                .build();
    }

    /**
     * 40 dp pin height, used to hit-test the body of a pin above its anchor point.
     */
    private int groupDrawingPinHeightPx() {
        return DisplayUtils.getScaledPx(40);
    }

    /** Hit-tests the group drawings at a screen position (px from the top-left corner). */
    private GroupDrawingHitTest.Hit groupDrawingHit(float px, float py, boolean includePins, boolean includeAreas) {
        if (vtmMap == null || groupDrawingShapes.isEmpty()) return null;
        int mapW = vtmMap.getWidth();
        int mapH = vtmMap.getHeight();
        if (mapW <= 0 || mapH <= 0) return null;
        double halfH = mapH / 2.0;
        double halfW = mapW / 2.0;
        Point screen = new Point();
        // Projects lat/lon to top-left based screen coordinates.
        GroupDrawingHitTest.Projector projector = (lat, lon, out) -> {
            vtmMap.viewport().toScreenPoint(MercatorProjection.longitudeToX(lon),
                    MercatorProjection.latitudeToY(lat), screen);
            // toScreenPoint gives pixels relative to the map centre, so adding half the width and
            // height moves them to the top-left origin that px and py use.
            out[0] = (float) (screen.x + halfW);
            out[1] = (float) (screen.y + halfH);
            return true;
        };
        // Pin height counts only when pins are included, so an area-only test never matches the
        // space above a pin.
        return GroupDrawingHitTest.hitTest(groupDrawingShapes, projector, px, py, DisplayUtils.getScaledPx(20),
                includePins ? groupDrawingPinHeightPx() : 0f, includePins, includeAreas);
    }

    public HubGroupDrawing findGroupDrawingAt(GeoPoint point) {
        if (vtmMap == null || point == null) return null;
        Point screen = new Point();
        vtmMap.viewport().toScreenPoint(point, screen);
        // Converts the geo point to top-left pixels, the form groupDrawingHit expects.
        GroupDrawingHitTest.Hit h = groupDrawingHit((float) (screen.x + vtmMap.getWidth() / 2.0),
                (float) (screen.y + vtmMap.getHeight() / 2.0), true, true);
        return h != null ? h.drawing() : null;
    }

    private boolean handleGroupDrawingAreaTap(float px, float py) {
        // Area taps are ignored while a measurement or line capture is running, so those tools get
        // the tap.
        if (groupDrawingTapListener == null || groupDrawingShapes.isEmpty()
                || measureTapListener != null || lineTapCapture != null) {
            return false;
        }
        // Only areas are tested here, because pins already have a tap handler on their marker
        // layer.
        GroupDrawingHitTest.Hit h = groupDrawingHit(px, py, false, true);
        return h != null && groupDrawingTapListener.onGroupDrawingTapped(h.drawing(), false);
    }

    /** True when the tap (screen px) hits a pin of the group drawing marker layer. */
    private boolean tapHitsGroupDrawingMarker(float px, float py) {
        AtlasItemizedLayer layer = groupDrawingMarkerLayer;
        if (vtmMap == null || layer == null || !layer.isEnabled()) return false;
        // The reverse of the projector in groupDrawingHit: the top-left tap position becomes
        // centre-relative, to match toScreenPoint output in tapHitsMarkerItems.
        float x = px - vtmMap.getWidth() / 2f;
        float y = py - vtmMap.getHeight() / 2f;
        return tapHitsMarkerItems(layer, x, y);
    }

    /** True when the tap lands on any marker of an enabled ItemizedLayer. */
    private boolean tapHitsAnyMarkerItem(float px, float py) {
        if (vtmMap == null) return false;
        float x = px - vtmMap.getWidth() / 2f;
        float y = py - vtmMap.getHeight() / 2f;
        for (Layer l : vtmMap.layers()) {
            if (l instanceof ItemizedLayer il && l.isEnabled()
                    && tapHitsMarkerItems(il, x, y)) return true;
        }
        return false;
    }

    /** Hit-tests the markers of one ItemizedLayer against center-relative tap coords. */
    private boolean tapHitsMarkerItems(ItemizedLayer layer, float x, float y) {
        Point screen = new Point();
        // Holds the layer's lock while walking its item list, so a change made under the same lock
        // cannot alter the list mid-loop.
        synchronized (layer) {
            for (MarkerInterface item : layer.getItemList()) {
                MarkerSymbol sym = item.getMarker();
                if (sym == null || item.getPoint() == null) continue;
                vtmMap.viewport().toScreenPoint(item.getPoint(), screen);
                // isInside expects the tap's offset from the marker's anchor, so both values are
                // centre-relative and subtracted.
                if (sym.isInside((float) (x - screen.x), (float) (y - screen.y))) return true;
            }
        }
        return false;
    }

    /** Remove the in-progress drawing preview (polyline/shape/marker). */
    public void clearDrawingPreview() {
        for (Layer l : drawingPreviewLayers) vtmMap.layers().remove(l);
        drawingPreviewLayers.clear();
        vtmMap.updateMap(true);
    }

    /**
     * Line preview for the in-progress drawing; closed shapes with at least
     * three points are previewed as a polygon instead.
     */
    public void setDrawingPreviewPolyline(List<GeoPoint> pts, int color, boolean closedShape) {
        clearDrawingPreview();
        // With fewer than two points the old preview is still cleared, and nothing new is drawn.
        if (pts == null || pts.size() < 2) return;
        // A closed shape with only two points is still drawn as a line.
        if (closedShape && pts.size() >= 3) {
            setDrawingPreviewPolygonInternal(pts, color);
            return;
        }
        LineStyle s = new LineStyle.LineBuilder<>()
                .color(color)
                .strokeWidth(dpiScaled * 4f)
                .fixed(true)
                .cap(Paint.Cap.ROUND)
                .build();
        PathLayer path = new PathLayer(vtmMap, s);
        path.setPoints(pts);
        vtmMap.layers().add(path);
        drawingPreviewLayers.add(path);
        vtmMap.updateMap(true);
    }

    /** Semi-transparent rectangle preview between two corners. */
    public void setDrawingPreviewRectangle(GeoPoint corner1, GeoPoint corner2, int color) {
        clearDrawingPreview();
        if (corner1 == null || corner2 == null) return;
        // Sorting the corners lets any two opposite corners be given in any order.
        double top = Math.max(corner1.getLatitude(), corner2.getLatitude());
        double bottom = Math.min(corner1.getLatitude(), corner2.getLatitude());
        double right = Math.max(corner1.getLongitude(), corner2.getLongitude());
        double left = Math.min(corner1.getLongitude(), corner2.getLongitude());
        List<GeoPoint> ring = new ArrayList<>();
        ring.add(new GeoPoint(top, left));
        ring.add(new GeoPoint(top, right));
        ring.add(new GeoPoint(bottom, right));
        ring.add(new GeoPoint(bottom, left));
        setDrawingPreviewPolygonInternal(ring, color);
    }

    /** Semi-transparent circle preview around a centre, radius in metres. */
    public void setDrawingPreviewCircle(GeoPoint center, double radiusM, int color) {
        clearDrawingPreview();
        if (center == null || radiusM <= 0) return;
        double lat = center.getLatitude();
        double lon = center.getLongitude();
        // About 111320 m per degree of latitude. A longitude degree shrinks by cos(lat). For
        // example, 1000 m at lat 60° gives dLat ≈ 0.00898° and dLon ≈ 0.01797°.
        double dLat = radiusM / 111320.0;
        double dLon = radiusM / (111320.0 * Math.cos(Math.toRadians(lat)));
        // 36 segments give one vertex every 10°.
        int segments = 36;
        List<GeoPoint> ring = new ArrayList<>();
        for (int i = 0; i < segments; i++) {
            double a = Math.toRadians(360.0 * i / segments);
            // sin drives latitude and cos drives longitude, so the ring starts due east of the
            // centre.
            ring.add(new GeoPoint(lat + dLat * Math.sin(a), lon + dLon * Math.cos(a)));
        }
        setDrawingPreviewPolygonInternal(ring, color);
    }

    private void setDrawingPreviewPolygonInternal(List<GeoPoint> ring, int color) {
        // Fewer than three points cannot form a polygon, so nothing is drawn.
        if (ring == null || ring.size() < 3) return;
        VectorLayer vl = new DmdVectorLayer(vtmMap);
        // Mostly transparent fill while drawing.
        Style fill = Style.builder()
                .fillAlpha(0.20f)
                .fillColor(color)
                .strokeColor(color)
                .strokeWidth(2.5f)
                .build();
        vl.add(new PolygonDrawable(ring, fill));
        vtmMap.layers().add(vl);
        drawingPreviewLayers.add(vl);
        vtmMap.updateMap(true);
    }

    /** Circle marker preview at a drawing point. */
    public void setDrawingPreviewMarker(GeoPoint point, int color) {
        clearDrawingPreview();
        if (point == null) return;
        int size = DisplayUtils.getScaledPx(28);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(android.graphics.Paint.Style.FILL);
        // A radius of half minus one pixel keeps the anti-aliased edge inside the bitmap.
        c.drawCircle(size / 2f, size / 2f, size / 2f - 1f, p);
        p.setColor(0xFFFFFFFF);
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        // The 2 px stroke is centred on half minus two, so it spans from half minus three to half
        // minus one and lines up with the fill edge.
        c.drawCircle(size / 2f, size / 2f, size / 2f - 2f, p);
        MarkerSymbol sym = new MarkerSymbol(new AndroidBitmap(bmp),
                MarkerSymbol.HotspotPlace.CENTER);
        ItemizedLayer layer = new ItemizedLayer(
                vtmMap, new ArrayList<>(), sym,
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override public boolean onItemSingleTapUp(int index,
                            MarkerInterface item) { return true; }
                    @Override public boolean onItemLongPress(int index,
                            MarkerInterface item) { return false; }
                });
        MarkerItem m = new MarkerItem("", "", point);
        m.setMarker(sym);
        layer.addItem(m);
        layer.update();
        vtmMap.layers().add(layer);
        drawingPreviewLayers.add(layer);
        vtmMap.updateMap(true);
    }

    // ── Appearance preview ───────────────────────────────────────────────
    //
    // Synthetic GPX-like overlay (track line, arrows and one waypoint) so the
    // current line thickness and waypoint-label setting can be seen without
    // loading a real file.
    public void showAppearancePreview() {
        clearAppearancePreview();
        if (vtmMap == null) return;

        MapPosition pos = new MapPosition();
        vtmMap.getMapPosition(pos);
        int mapW = vtmMap.getWidth();
        int mapH = vtmMap.getHeight();
        if (mapW <= 0 || mapH <= 0) return; // not laid out yet

        float cx = mapW / 2f;
        float cy = mapH / 2f;

        // Layout around the map centre:
        //   - horizontal half-extent ≈ 30 % of min(mapW,mapH), at least
        //     80 % of dpiScaled * 480, but never more than 45 % of mapW.
        //   - vertical zigzag amplitude ≈ 6 % of min(mapW,mapH).
        //   - waypoint marker lifted 4× the amplitude above the centre.
        float targetHalf = Math.min(mapW, mapH) * 0.30f;
        // The floor works out to dpiScaled * 384. For example, with mapW 1080, mapH 2000 and
        // dpiScaled 2: target 324, floor 768, cap 486, so halfSpan is 486 and amp is 64.8.
        float halfSpan = Math.max(targetHalf, dpiScaled * 240f * 2f * 0.8f);
        halfSpan = Math.min(halfSpan, mapW * 0.45f); // never go off-screen
        float amp = Math.min(mapW, mapH) * 0.06f;

        // The four points alternate below and above the centre at -1, -0.33, +0.33 and +1
        // halfSpan, forming a zigzag.
        GeoPoint startPt = vtmMap.viewport().fromScreenPoint(cx - halfSpan, cy + amp);
        GeoPoint midPt   = vtmMap.viewport().fromScreenPoint(cx - halfSpan * 0.33f, cy - amp);
        GeoPoint commaPt = vtmMap.viewport().fromScreenPoint(cx + halfSpan * 0.33f, cy + amp);
        GeoPoint endPt   = vtmMap.viewport().fromScreenPoint(cx + halfSpan, cy - amp);

        List<GeoPoint> trackPreview = new ArrayList<>();
        trackPreview.add(startPt); trackPreview.add(midPt);
        trackPreview.add(commaPt); trackPreview.add(endPt);

        // The preview always uses the first palette colour.
        int seg = TRACK_COLORS[0];
        // Black casing underneath the coloured line.
        {
            // The casing is added before the colour line, so it is drawn underneath it.
            VectorLayer underlay = new DmdVectorLayer(vtmMap);
            underlay.add(new LineDrawable(trackPreview,
                    buildCasingStyle(lineThickness, 0xFF000000)));
            underlay.update();
            vtmMap.layers().add(underlay);
            appearancePreviewLayers.add(underlay);
        }
        // Coloured track line.
        {
            VectorLayer line = new DmdVectorLayer(vtmMap);
            line.add(new LineDrawable(trackPreview,
                    buildColorStyle(seg, lineThickness)));
            line.update();
            vtmMap.layers().add(line);
            appearancePreviewLayers.add(line);
        }
        // Direction arrows on top of the colour line.
        {
            // The arrows are added after the colour line, so they are drawn on top of it.
            PathLayer arrow = createArrowLayer();
            arrow.setPoints(trackPreview);
            vtmMap.layers().add(arrow);
            appearancePreviewLayers.add(arrow);
        }

        // One synthetic waypoint pin above the centre, labelled when waypoint
        // labels are on and not hidden at the current zoom.
        GeoPoint labelPt = vtmMap.viewport().fromScreenPoint(cx, cy - (amp * 4f));
        if (showWaypointLabels) {
            // The zoom check runs before the symbol is chosen, so the hidden flag reflects the
            // current zoom.
            evaluateWaypointLabelZoom(pos);
        }
        MarkerSymbol markerSym;
        if (showWaypointLabels && !waypointLabelsHiddenByZoom) {
            markerSym = getLabeledSymbolForWaypoint(R.drawable.gpx_pin_other, context.getString(R.string.gpx_waypoint_label_preview));
        } else {
            markerSym = getSymbolForDrawable(R.drawable.gpx_pin_other);
        }
        // If no symbol is available, the preview has no waypoint and the track is still shown.
        if (markerSym != null) {
            ItemizedLayer labelLayer = new ItemizedLayer(vtmMap,
                    new ArrayList<>(), markerSym,
                    new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                        @Override public boolean onItemSingleTapUp(int i, MarkerInterface it) { return true; }
                        @Override public boolean onItemLongPress(int i, MarkerInterface it) { return false; }
                    });
            MarkerItem m = new MarkerItem("", "", labelPt);
            m.setMarker(markerSym);
            labelLayer.addItem(m);
            labelLayer.update();
            vtmMap.layers().add(labelLayer);
            appearancePreviewLayers.add(labelLayer);
        }

        vtmMap.updateMap(true);
    }

    public void clearAppearancePreview() {
        // Returns early so that nothing is redrawn when no preview is shown.
        if (appearancePreviewLayers.isEmpty()) return;
        for (Layer l : appearancePreviewLayers) vtmMap.layers().remove(l);
        appearancePreviewLayers.clear();
        vtmMap.updateMap(true);
    }

}
