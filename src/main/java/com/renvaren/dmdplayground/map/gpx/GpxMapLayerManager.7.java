package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import com.renvaren.dmdplayground.hub.HubLocationIcons;
import com.renvaren.dmdplayground.hub.groups.GroupDrawingHitTest;
import com.renvaren.dmdplayground.map.marker.AtlasItemizedLayer;
import com.renvaren.dmdplayground.riderreports.RiderReport;
import com.renvaren.dmdplayground.riderreports.RiderReportIcons;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;

/**
 * Manages GPX-related VTM layers and map pins.
 */
public class GpxMapLayerManager {

    private final org.oscim.map.Map vtmMap;
    private final Context context;
    private final float dpiScaled;

    private final Map<String, Layer> waypointMarkerLayerByFile = new HashMap<>();

    // Tapped-point pin layer
    private ItemizedLayer tappedPointPinLayer;

    // Cached chevron texture for the arrow layer
    private TextureItem chevronTexture;
    private boolean chevronTextureLoaded = false;

    // Opacity (0-100) applied to colored GPX lines
    private int lineOpacity = 100;
    private int arrowSizePercent = 100;

    // Track/route line tap listener
    public interface GpxLineTapListener {
        boolean onTrackRouteLineTapped(TappedLinePoint point);
    }

    private GpxLineTapListener gpxLineTapListener;
    private GroupDrawingTapListener groupDrawingTapListener;
    private MeasureLineTapListener measureTapListener;

    // When set, taps on the measure line are captured for point selection
    // instead of toggling the measure panel
    private LineTapCapture lineTapCapture;
    private boolean measureTapSwallowsMisses;

    public interface LineTapCapture {
        /** Return true if the tap was consumed by the capture mode. */
        boolean onCapturedLineTap(TappedLinePoint point);
    }

    // ===================== VIC Incidents =====================

    private ItemizedLayer vicIncidentLayer;
    private VicIncidentTapListener vicIncidentTapListener;

    public void updateVicIncidentMarkers(List<double[]> positions, List<String> eventIds) {
        if (vtmMap == null) return;

        // An empty or null list removes the layer entirely. The next non-empty call recreates it
        // with its listener.
        if (positions == null || positions.isEmpty()) {
            if (vicIncidentLayer != null) {
                vtmMap.layers().remove(vicIncidentLayer);
                vicIncidentLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        MarkerSymbol marker = getRouteAlertSymbol("fire");
        // The gesture listener is attached only when the layer is created. Later calls just swap
        // items.
        boolean first = vicIncidentLayer == null;
        if (first) {
            vicIncidentLayer = new ItemizedLayer(vtmMap, marker);
            vicIncidentLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Object id = markerUid(item);
                    if (vicIncidentTapListener != null && id instanceof String) {
                        vicIncidentTapListener.onIncidentTap((String) id);
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            });
        }

        List<MarkerInterface> items = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            double[] pos = positions.get(i);
            // Entries shorter than two values are skipped. Index 0 is latitude and index 1 is
            // longitude.
            if (pos == null || pos.length < 2) continue;
            // A missing id leaves the uid null, and a tap on that marker is then not handled
            // (returns false).
            String uid = (eventIds != null && i < eventIds.size()) ? eventIds.get(i) : null;
            MarkerItem item = new MarkerItem(uid, "", "", new GeoPoint(pos[0], pos[1]));
            item.setMarker(marker);
            items.add(item);
        }

        // Items are replaced in place. If every position was skipped, the layer stays on the map
        // with no markers.
        vicIncidentLayer.removeAllItems();
        vicIncidentLayer.addItems(items);
        vicIncidentLayer.update();

        // The layer is added and reordered only when it is new. Updates to an existing layer keep
        // its place in the stack.
        if (first) {
            vtmMap.layers().add(vicIncidentLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    // ===================== Catalunya Incidents =====================

    private ItemizedLayer catalunyaIncidentLayer;
    private CatalunyaIncidentTapListener catalunyaIncidentTapListener;

    public interface CatalunyaIncidentTapListener {
        void onIncidentTap(String incidentId);
    }

    public void setCatalunyaIncidentTapListener(CatalunyaIncidentTapListener listener) {
        this.catalunyaIncidentTapListener = listener;
    }

    public void updateCatalunyaIncidentMarkers(List<double[]> positions, List<String> incidentIds) {
        if (vtmMap == null) return;

        // An empty or null list drops this layer. As with the VIC layer, ids that are absent leave
        // taps unhandled.
        if (positions == null || positions.isEmpty()) {
            if (catalunyaIncidentLayer != null) {
                vtmMap.layers().remove(catalunyaIncidentLayer);
                catalunyaIncidentLayer = null;
                vtmMap.updateMap(true);
            }
            return;
        }

        MarkerSymbol marker = getRouteAlertSymbol("fire");
        boolean first = catalunyaIncidentLayer == null;
        if (first) {
            catalunyaIncidentLayer = new ItemizedLayer(vtmMap, marker);
            catalunyaIncidentLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                @Override
                public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                    Object id = markerUid(item);
                    if (catalunyaIncidentTapListener != null && id instanceof String) {
                        catalunyaIncidentTapListener.onIncidentTap((String) id);
                        return true;
                    }
                    return false;
                }
                @Override public boolean onItemLongPress(int index, MarkerInterface item) {
                    return false;
                }
            });
        }

        List<MarkerInterface> items = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            double[] pos = positions.get(i);
            if (pos == null || pos.length < 2) continue;
            String id = (incidentIds != null && i < incidentIds.size()) ? incidentIds.get(i) : null;
            MarkerItem item = new MarkerItem(id, "", "", new GeoPoint(pos[0], pos[1]));
            item.setMarker(marker);
            items.add(item);
        }

        catalunyaIncidentLayer.removeAllItems();
        catalunyaIncidentLayer.addItems(items);
        catalunyaIncidentLayer.update();

        if (first) {
            vtmMap.layers().add(catalunyaIncidentLayer);
            requestLayerReorder();
        }
        vtmMap.updateMap(true);
    }

    // ===================== Tapped-point pin =====================

    /**
     * Show a pin at a tapped map location.
     */
    public void showTappedPointPin(double lat, double lon) {
        // Clears any earlier pin first, so at most one tapped-point pin exists.
        removeTappedPointPin();
        if (vtmMap == null) return;
        int dp = 28;
        // For example, dpiScaled 2 gives 56px. The halo radius is 28, the white ring 16.8 and the
        // blue dot about 12.3.
        int size = (int) (dpiScaled * dp);
        // On a scale that rounds below one pixel, no pin is shown, and the old one has already
        // been removed.
        if (size < 1) return;

        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        float radius = size / 2f;

        // Translucent halo, white ring, blue dot
        paint.setColor(0x3300B4FF); // semi-transparent blue
        paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.drawCircle(center, center, radius, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(center, center, radius * 0.6f, paint);
        paint.setColor(0xFF00B4FF);
        canvas.drawCircle(center, center, radius * 0.44f, paint);

        org.oscim.android.canvas.AndroidBitmap androidBmp = new org.oscim.android.canvas.AndroidBitmap(bmp);
        MarkerSymbol symbol = new MarkerSymbol(androidBmp, MarkerSymbol.HotspotPlace.CENTER);
        tappedPointPinLayer = new ItemizedLayer(vtmMap, symbol);
        tappedPointPinLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        vtmMap.layers().add(tappedPointPinLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    /**
     * Remove the tapped-point pin from the map.
     */
    public void removeTappedPointPin() {
        if (tappedPointPinLayer != null && vtmMap != null) {
            vtmMap.layers().remove(tappedPointPinLayer);
            tappedPointPinLayer = null;
            requestLayerReorder();
            vtmMap.updateMap(true);
        }
    }

    // ===================== Quick-Save pin =====================

    private ItemizedLayer quickSavePinLayer;

    public void showQuickSavePin(double lat, double lon, String category) {
        // The previous pin is removed first. If the bitmap below comes back null, no pin remains
        // afterwards.
        if (quickSavePinLayer != null) {
            vtmMap.layers().remove(quickSavePinLayer);
            quickSavePinLayer = null;
        }
        // A null category falls back to "Other".
        android.graphics.Bitmap bmp = HubLocationIcons.createPinBitmap(context, category != null ? category : "Other", 40, dpiScaled);
        if (bmp == null) return;
        org.oscim.android.canvas.AndroidBitmap androidBmp = new org.oscim.android.canvas.AndroidBitmap(bmp);
        MarkerSymbol symbol = new MarkerSymbol(androidBmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        quickSavePinLayer = new ItemizedLayer(vtmMap, symbol);
        quickSavePinLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        vtmMap.layers().add(quickSavePinLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void updateQuickSavePinPosition(double lat, double lon) {
        // Only moves an existing pin. Without a prior showQuickSavePin this does nothing.
        if (quickSavePinLayer == null) return;
        quickSavePinLayer.removeAllItems();
        quickSavePinLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        vtmMap.updateMap(true);
    }

    public void removeQuickSavePin() {
        if (quickSavePinLayer != null) {
            vtmMap.layers().remove(quickSavePinLayer);
            quickSavePinLayer = null;
            requestLayerReorder();
            vtmMap.updateMap(true);
        }
    }

    private ItemizedLayer discoverPreviewPinLayer;

    public void showDiscoverPreviewPin(double lat, double lon, String category) {
        // Replaces any earlier preview pin. A null bitmap leaves no preview pin shown.
        if (discoverPreviewPinLayer != null) {
            vtmMap.layers().remove(discoverPreviewPinLayer);
            discoverPreviewPinLayer = null;
        }
        android.graphics.Bitmap bmp = HubLocationIcons.createPinBitmap(context, category != null ? category : "Other", 40, dpiScaled);
        if (bmp == null) return;
        org.oscim.android.canvas.AndroidBitmap androidBmp = new org.oscim.android.canvas.AndroidBitmap(bmp);
        MarkerSymbol symbol = new MarkerSymbol(androidBmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        discoverPreviewPinLayer = new ItemizedLayer(vtmMap, symbol);
        discoverPreviewPinLayer.addItem(new MarkerItem("", "", new GeoPoint(lat, lon)));
        vtmMap.layers().add(discoverPreviewPinLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

    public void removeDiscoverPreviewPin() {
        if (discoverPreviewPinLayer != null) {
            vtmMap.layers().remove(discoverPreviewPinLayer);
            discoverPreviewPinLayer = null;
            requestLayerReorder();
            vtmMap.updateMap(true);
        }
    }

    // ===================== Helpers =====================

    private Style buildCasingStyle(float lineWidth) {
        return buildCasingStyle(lineWidth, Color.BLACK);
    }

    private Style buildCasingStyle(float lineWidth, int colorArgb) {
        // The casing is 1.6 wider than the colored line, so it shows as an outline. For example,
        // width 4 at dpiScaled 2 gives 11.2px against 8px, which is 1.6px per side. The casing
        // color also gets the line opacity.
        return Style.builder()
                .strokeWidth((lineWidth + 1.6f) * dpiScaled)
                .strokeColor(applyOpacity(colorArgb))
                .fixed(true)
                .generalization(1)
                .cap(org.oscim.backend.canvas.Paint.Cap.ROUND)
                .build();
    }

    private Style buildColorStyle(int colorArgb, float lineWidth) {
        return Style.builder()
                .strokeWidth(lineWidth * dpiScaled)
                .strokeColor(applyOpacity(colorArgb))
                .fixed(true)
                .generalization(1)
                .cap(org.oscim.backend.canvas.Paint.Cap.ROUND)
                .build();
    }

    /**
     * Apply the user-configured line opacity to a color.
     * When opacity < 100, the alpha channel is replaced by that percentage of full opacity.
     */
    private int applyOpacity(int colorArgb) {
        if (lineOpacity >= 100) return colorArgb;
        // With opacity 50, alpha becomes (int)(50*255/100.0) = 127 (0x7F). The color's own alpha
        // is discarded. At 100 or above, the color is returned untouched, including its alpha.
        int newAlpha = (int)(lineOpacity * 255 / 100.0);
        return (newAlpha << 24) | (colorArgb & 0x00FFFFFF);
    }

    private TextureItem getChevronTexture() {
        if (chevronTextureLoaded) return chevronTexture;
        // Set before the load attempt, so a failed load is never retried and null stays cached.
        // Callers fall back to the untextured style.
        chevronTextureLoaded = true;
        try {
            chevronTexture = new TextureItem(
                    CanvasAdapter.getBitmapAsset("", "chevron_white.png", null));
        } catch (Exception e) {
            Log.w("GpxMapLayers", "Failed to load chevron_white.png: " + e.getMessage());
            chevronTexture = null;
        }
        return chevronTexture;
    }

    /**
     * Vector style for the arrow direction layer.
     * Uses the chevron texture when it is available.
     */
    private Style buildArrowVectorStyle() {
        TextureItem tex = getChevronTexture();
        float scale = arrowSizePercent / 100f;
        // For example, dpiScaled 2 at 100% gives a margin of 480. The vector style stipples at 60%
        // of it (288), while the PathLayer variant uses the full 480.
        float stippleMargin = 240f * dpiScaled * scale;
        float stippleWidth = 1.0f;
        float lineWidth = 12f * dpiScaled * scale;

        Style.Builder builder = Style.builder()
                .stippleColor(Color.WHITE)
                .stipple((int) (stippleMargin * 0.6f))
                .stippleWidth(stippleWidth);

        // Both branches set the same stroke and differ only in the texture.
        if (tex != null) {
            builder.strokeWidth(lineWidth)
                    .strokeColor(Color.BLACK)
                    .fixed(true)
                    .texture(tex)
                    .randomOffset(false);
        } else {
            builder.strokeWidth(lineWidth)
                    .strokeColor(Color.BLACK)
                    .fixed(true)
                    .randomOffset(false);
        }
        return builder.build();
    }

    /**
     * PathLayer for the arrow direction layer.
     * Uses chevron texture if available, falls back to the plain stipple pattern.
     */
    private org.oscim.layers.PathLayer createArrowLayer() {
        TextureItem tex = getChevronTexture();
        float scale = arrowSizePercent / 100f;
        float stippleMargin = 240f * dpiScaled * scale;
        float lineWidth = 12f * dpiScaled * scale;

        LineStyle.LineBuilder<?> builder = LineStyle.builder()
                .stippleColor(Color.WHITE)
                .stipple((int) stippleMargin)
                .strokeWidth(lineWidth)
                .fixed(true);

        if (tex != null) {
            builder.texture(tex).randomOffset(false);
        } else {
            builder.randomOffset(false);
        }
        return new org.oscim.layers.PathLayer(vtmMap, builder.build());
    }

    // ===================== Slope heatmap + colored dash overlay =====================

    /** Cache for per-color slope style (cleared when line width changes). */
    private final Map<Integer, Style> slopeStyleCache;
    private float slopeStyleCacheWidth;

    /**
     * Solid-color style for slope heatmap item groups (no stipple).
     * Cached per color to avoid re-allocation on every style rebuild.
     */
    private Style buildSlopeSegmentStyle(int colorArgb, float lineWidth) {
        // The cache key is color only, so it is flushed whenever the width changes. dpiScaled is
        // final and needs no key. These styles skip applyOpacity.
        if (lineWidth != slopeStyleCacheWidth) {
            slopeStyleCache.clear();
            slopeStyleCacheWidth = lineWidth;
        }
        Style cached = slopeStyleCache.get(colorArgb);
        if (cached != null) return cached;

        Style style = Style.builder()
                .strokeWidth(lineWidth * 1.0f * dpiScaled)
                .strokeColor(colorArgb)
                .fixed(true)
                .generalization(1)
                .cap(org.oscim.backend.canvas.Paint.Cap.ROUND)
                .build();
        slopeStyleCache.put(colorArgb, style);
        return style;
    }

    /**
     * Colored dash style for the dash overlay.
     * Uses the opaque route color or a contrast-adapted color; the stipple pattern creates the dash effect.
     */
    private Style buildColoredDashStyle(float baseLineWidth, int colorArgb, int trackColor, boolean useRouteColor) {
        // The route color is forced fully opaque here, so the line opacity setting never affects
        // these dashes.
        int strokeColor = useRouteColor ? (colorArgb & 0x00FFFFFF) | 0xFF000000
                : adaptDashColor(colorArgb, trackColor);
        // Dash widths scale from the base width: 0.65 for colored dashes and 0.95 for the white
        // caution dashes. Both use a period of 24 with half the period drawn.
        float w = baseLineWidth * 0.65f * dpiScaled;
        int stipplePeriod = 24;
        float stippleFg = 0.5f;
        return Style.builder()
                .strokeWidth(w)
                .strokeColor(strokeColor)
                .stipple(stipplePeriod)
                .stippleColor(Color.TRANSPARENT)
                .stippleWidth(stippleFg)
                .fixed(true)
                .generalization(1)
                .randomOffset(false)
                .cap(org.oscim.backend.canvas.Paint.Cap.BUTT)
                .build();
    }

    /**
     * Caution line style — white dashes with transparent gaps over the colored track.
     */
    private Style buildDashOutlineStyle(float baseLineWidth) {
        // Gap color is transparent so the map background shows through.
        int dashColor = 0xFFFFFFFF;
        int gapColor = Color.TRANSPARENT;
        float w = baseLineWidth * 0.95f * dpiScaled;
        int stipplePeriod = 24;
        float stippleFg = 0.5f;
        return Style.builder()
                .strokeWidth(w)
                .strokeColor(dashColor)
                .stipple(stipplePeriod)
                .stippleColor(gapColor)
                .stippleWidth(stippleFg)
                .fixed(true)
                .generalization(1)
                .randomOffset(false)
                .cap(org.oscim.backend.canvas.Paint.Cap.BUTT)
                .build();
    }

    /**
     * Adapt route color dashes for contrast against the track color.
     * Light tracks → darken the dash color. Dark tracks → lighten it.
     */
    private static int adaptDashColor(int routeColor, int trackColor) {
        boolean trackLight = isLightTrackColor(trackColor);
        int r = (routeColor >> 16) & 0xFF;
        int g = (routeColor >> 8) & 0xFF;
        int b = routeColor & 0xFF;
        int a = (routeColor >> 24) & 0xFF;
        // A fully transparent route color is treated as opaque, so the dash never disappears.
        if (a == 0) a = 255;

        if (trackLight) {
            // Light track → darken dashes by 30%
            r = (int)(r * 0.7f);
            g = (int)(g * 0.7f);
            b = (int)(b * 0.7f);
        } else {
            // Dark track → lighten dashes by 40%
            r = r + (int)((255 - r) * 0.4f);
            g = g + (int)((255 - g) * 0.4f);
            b = b + (int)((255 - b) * 0.4f);
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ===================== Tap handlers =====================

    public void setGpxLineTapListener(GpxLineTapListener listener) {
        this.gpxLineTapListener = listener;
    }

    private GpxLineTapLayer lineTapLayer;

    public Layer getLineTapLayer() {
        return lineTapLayer;
    }

    private boolean handleLineTap(float x, float y) {
        // When measure or capture mode is active, only the measure line is hit-tested.
        if (measureTapListener != null || lineTapCapture != null) {
            TappedLinePoint point = findTappedPointOnMeasureLine(x, y, DisplayUtils.getScaledPx(26));
            if (point != null) {
                if (lineTapCapture != null) {
                    return lineTapCapture.onCapturedLineTap(point);
                }
                measureTapListener.onMeasureLineTap(point);
                return true;
            }
            // A miss is either swallowed or passed on to the map's other gesture handling,
            // depending on this flag.
            return measureTapSwallowsMisses;
        }
        if (gpxLineTapListener == null) return false;

        // Priority 1: waypoint markers (let ItemizedLayer handle them first).
        if (tapHitsWaypointMarker(x, y)) {
            // Returning false leaves the tap unconsumed so the marker layer can handle it. The
            // same applies to the next two checks.
            return false;
        }

        // Priority 2: rider report markers
        if (tapHitsRiderReport(x, y)) {
            return false;
        }

        // Priority 3: last-position pin
        if (tapHitsLastPositionPin(x, y)) {
            return false;
        }

        // Track lines use a 20dp tolerance, narrower than the 26dp used for the measure line.
        float thresholdPx = DisplayUtils.getScaledPx(20);

        // Priority 4: group drawings
        if (tapHitsGroupDrawingMarker(x, y)) return false;
        if (groupDrawingTapListener != null) {
            GroupDrawingHitTest.Hit dhit = groupDrawingHit(x, y, false, false);
            if (dhit != null) {
                // any map marker present? give it priority
                if (tapHitsAnyMarkerItem(x, y)) return false;
                if (groupDrawingTapListener.onGroupDrawingTapped(dhit.drawing(), false)) return true;
            }
        }

        // Priority 5: route/line tap
        TappedLinePoint tappedLinePoint = findTappedLinePoint(x, y, thresholdPx);

        if (tappedLinePoint == null) return false;

        return gpxLineTapListener.onTrackRouteLineTapped(tappedLinePoint);
    }

    private boolean tapHitsWaypointMarker(float x, float y) {
        if (vtmMap == null || waypointMarkerLayerByFile.isEmpty()) return false;

        // The tap is shifted to centre-relative coordinates so it lies in the same frame as the
        // marker points from toScreenPoint. isInside then gets the tap's offset from each marker's
        // hotspot.
        float mapCX = vtmMap.getWidth() / 2f;
        float mapCY = vtmMap.getHeight() / 2f;
        float relX = x - mapCX;
        float relY = y - mapCY;

        Point pt = new Point();
        for (Layer layer : waypointMarkerLayerByFile.values()) {
            // Hidden or non-itemized waypoint layers never block a line tap.
            if (!(layer instanceof ItemizedLayer) || !layer.isEnabled()) continue;

            ItemizedLayer markerLayer = (ItemizedLayer) layer;
            // Iterates while holding the layer's monitor, so code that edits items under the same
            // lock cannot change the list mid-loop.
            synchronized (markerLayer) {
                var items = markerLayer.getItemList();
                for (MarkerInterface item : items) {
                    MarkerSymbol symbol = item.getMarker();
                    if (symbol == null) continue;
                    if (item.getPoint() == null) continue;

                    vtmMap.viewport().toScreenPoint(item.getPoint(), pt);
                    if (symbol.isInside(
                            (float) (relX - pt.x),
                            (float) (relY - pt.y))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // ===================== Rider position report markers =====================

    private AtlasItemizedLayer riderReportLayer;
    private RiderReportTapListener riderReportTapListener;
    private List<RiderReport> riderReportList;
    private String riderReportSignature;

    public interface RiderReportTapListener {
        void onRiderReportTap(RiderReport report);
    }

    public void setRiderReportTapListener(RiderReportTapListener listener) {
        this.riderReportTapListener = listener;
    }

    public void setRiderReportMarkers(List<RiderReport> reports) {
        if (vtmMap == null) return;

        // Skip if data hasn't changed
        StringBuilder sig = new StringBuilder();
        if (reports != null) {
            for (RiderReport r : reports) {
                sig.append(r.id).append(':').append(r.conf).append(':').append(r.sub).append(';');
            }
        }
        String newSig = sig.toString();
        // Skips the rebuild only when the data is unchanged and the layer's presence already
        // matches it: a layer must exist for a non-empty signature and must not exist for an empty
        // one. Only id, conf and sub feed the signature, so a change in any other field alone does
        // not redraw the markers.
        if (newSig.equals(riderReportSignature) && (riderReportLayer != null) == !newSig.isEmpty()) {
            return;
        }
        riderReportSignature = newSig;

        if (riderReportLayer != null) {
            vtmMap.layers().remove(riderReportLayer);
            riderReportLayer = null;
        }

        // The tap handler resolves taps by index into this copy. Items are built from it in the
        // same order with nothing skipped, so marker index i always maps to report i, even if the
        // caller later mutates its own list.
        this.riderReportList = reports != null ? new ArrayList<>(reports) : new ArrayList<>();
        if (riderReportList.isEmpty()) {
            requestLayerReorder();
            vtmMap.updateMap(true);
            return;
        }

        int dp = DisplayUtils.getScaledPx(30);
        MarkerSymbol defaultSymbol = null;
        List<MarkerInterface> mItems = new ArrayList<>(riderReportList.size());
        for (RiderReport r : riderReportList) {
            boolean unconfirmed = "unconfirmed".equals(r.conf);
            android.graphics.Bitmap bmp = RiderReportIcons.badge(r.type, r.sub, dp, unconfirmed);
            org.oscim.android.canvas.AndroidBitmap aBmp = new org.oscim.android.canvas.AndroidBitmap(bmp);
            MarkerSymbol sym = new MarkerSymbol(aBmp, MarkerSymbol.HotspotPlace.CENTER, true);
            // The first report's badge becomes the layer default. Every item still carries its own
            // symbol.
            if (defaultSymbol == null) defaultSymbol = sym;

            MarkerItem mi = new MarkerItem(r.id, "", "", new GeoPoint(r.lat, r.lon));
            mi.setMarker(sym);
            mItems.add(mi);
        }

        riderReportLayer = new AtlasItemizedLayer(vtmMap, mItems, defaultSymbol,
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                        if (riderReportTapListener != null && index >= 0 && index < riderReportList.size()) {
                            riderReportTapListener.onRiderReportTap(riderReportList.get(index));
                        }
                        // A single tap always counts as consumed, even when no listener is set or
                        // the index is out of range.
                        return true;
                    }
                    @Override public boolean onItemLongPress(int index, MarkerInterface item) { return false; }
                });

        vtmMap.layers().add(riderReportLayer);
        requestLayerReorder();
        vtmMap.updateMap(true);
    }

}
